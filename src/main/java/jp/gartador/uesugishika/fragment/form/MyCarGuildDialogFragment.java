/*
 * Shows a full-screen popup holding only the login_popup.png artwork, in a fixed-size panel over a
 * translucent white overlay, with a close button. The Dialog and its views are built in onCreate,
 * and onCreateDialog returns that Dialog. The dialog takes no arguments and leaves other
 * fragments' state untouched.
 */
package jp.gartador.uesugishika.fragment.form;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.File;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.storage.AppStorage;

public class MyCarGuildDialogFragment extends DialogFragment {

    private RootActivityImpl activity;				// 親Activityにキャストしたもの
    Resources resources;
    private Dialog dialog;

    int screenWidth;

    /**
     * No arguments are needed, since the popup shows only fixed artwork.
     */
    public static MyCarGuildDialogFragment newInstance() {	// ダイアログ生成用
        MyCarGuildDialogFragment frag = new MyCarGuildDialogFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 親Activityをキャストしてセット
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        dialog=new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // FLAG_FULLSCREEN hides the status bar while this dialog is shown.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_mycar_guild);

        screenWidth = getResources().getDisplayMetrics().widthPixels;

        setupViews();
    }

    // Dialog作成（オーバーライド）
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 生成済みDialogを返す
        return dialog;
    }

    FrameLayout dialogFrame;
    private void setupViews() {

        dialogFrame = dialog.findViewById(R.id.mycar_dialog_fragment);
        //初期化
        ScrollView scrollView = dialog.findViewById(R.id.scrollView1);
        FrameLayout mycarFrame = scrollView.findViewById(R.id.dialog_mycar_guild_frame);
        //pixelをdpに変換
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()); //1dp
        int _1dp;
        // 1dp in pixels times the activity scale over activity.density, truncated to an int.
        // Pixels 3.0, scale 1.5 and density 3.0 give 1; a result below 1 becomes 0 and removes the
        // panel margins.
        float dp = (pixels * activity.getScale() / activity.density);
        _1dp = (int) dp;
        File file = new File(AppStorage.getInstance(activity.getApplicationContext()).getNavigationPath() + "nav_bar_bg.png");
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if( activity.getScale() != 1){
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
        }
        //レイアウト作成
        //白色を半透明にした背景
        FrameLayout.LayoutParams dialogFrame_Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The overlay starts at the nav bar image's height minus 2% of the screen width, e.g. 150
        // − 21 = 129 on a 1080 px screen.
        dialogFrame_Params.topMargin = bitmap.getHeight() - (int) (activity.getScreenWidth() * 0.02);

        dialogFrame.setLayoutParams(dialogFrame_Params);
        // Alpha 229 of 255 gives a white overlay about 90% opaque.
        dialogFrame.setBackgroundColor(Color.argb(229, 255, 255, 255));

        //ダイアログ枠作成
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is 0.22 screen widths, which is 237 px on a 1080 px screen.
        frameParams.topMargin = (int) (activity.getScreenWidth() * 0.22);
        frameParams.gravity = Gravity.CENTER_HORIZONTAL;
        mycarFrame.setLayoutParams(frameParams);

        // This local shadows the dialogFrame field; below, dialogFrame is the popup panel.
        FrameLayout dialogFrame = new FrameLayout(getActivity());
        // The panel has a fixed size of 0.8 × 1.1 screen widths, 864 × 1188 px at a width of 1080,
        // so login_popup.png is stretched to that box.
        FrameLayout.LayoutParams dialogFrame_Params1 = new FrameLayout.LayoutParams(
                (int)(0.8 * activity.getScreenWidth()),
                (int)(1.1 * activity.getScreenWidth()));
        dialogFrame_Params1.topMargin = 3 * _1dp;
        dialogFrame_Params1.leftMargin = 4 * _1dp;
        dialogFrame_Params1.rightMargin = 4 * _1dp;

        dialogFrame.setLayoutParams(dialogFrame_Params1);

        bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(getContext()).getContentsPath() + "gnote/login_popup.png").getAbsolutePath());
        if (activity.getScale() != 1) {
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
        }
        Drawable popupDrawable = new BitmapDrawable(getResources(), bitmap);
        dialogFrame.setBackground(popupDrawable);

        mycarFrame.addView(dialogFrame);

        //背景と画像
        //closeボタン
        bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(getContext()).getBasePath() + "beacon/pop_close.png").getAbsolutePath());
        if( activity.getScale() != 1){
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
        }
        ImageView imageView = new ImageView(getActivity());
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Added after the panel, the close button is drawn over its top end corner.
        buttonParams.gravity = Gravity.END;

        imageView.setLayoutParams(buttonParams);
        imageView.setImageBitmap(bitmap);

        //イベント設定
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ダイアログ閉じる
                dialog.dismiss();
            }
        });
        mycarFrame.addView(imageView);

    }
}
