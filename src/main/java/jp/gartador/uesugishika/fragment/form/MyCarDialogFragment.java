/*
 * Builds a full-screen confirmation popup for one car, identified by the car_id and position
 * arguments, over a translucent white overlay. The Dialog and all its views are created in
 * onCreate, and onCreateDialog only returns that Dialog. Yes forwards car_id and position to the
 * activity as MYCAR_UPDATE_LIST, while No and close just dismiss. Every exit, cancel included,
 * clears dialogOpen on the adapter of activity.mycarDataFragment, so that fragment and its adapter
 * must exist while this dialog is open.
 */
package jp.gartador.uesugishika.fragment.form;

import android.app.Dialog;
import android.content.DialogInterface;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.File;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.storage.AppStorage;

public class MyCarDialogFragment extends DialogFragment {

    private RootActivityImpl activity;				// 親Activityにキャストしたもの
    Resources resources;
    private Dialog dialog;

    /**
     * carId and position are read from the arguments and returned unchanged with the Yes command.
     */
    String carId;
    int position;
    int screenWidth;

    /**
     * No arguments are attached here; the caller must set a Bundle with car_id and position before
     * showing, because onCreate reads them from getArguments.
     */
    public static MyCarDialogFragment newInstance() {	// ダイアログ生成用
        MyCarDialogFragment frag = new MyCarDialogFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 親Activityをキャストしてセット
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        // The Dialog is built here rather than in onCreateDialog, so its views are ready as soon
        // as onCreate finishes.
        dialog=new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // These flags let the dialog appear over the lock screen, dismiss a non-secure keyguard,
        // turn the screen on, and keep it on while shown.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A transparent window background lets the layout's own translucent overlay show through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_mycar);

        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Argumentから値を取得
        Bundle bundle = this.getArguments();
        carId = bundle.getString("car_id");
        position = bundle.getInt("position");

        setupViews();
    }

    // Dialog作成（オーバーライド）
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 生成済みDialogを返す
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Cancelling by back key or outside touch also clears dialogOpen, so the flag is reset on
        // every way out of the dialog.
        activity.mycarDataFragment.adapter.dialogOpen = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    FrameLayout dialogFrame;
    private void setupViews() {

        dialogFrame = dialog.findViewById(R.id.mycar_fragment_dialog);
        //初期化
        ScrollView scrollView = dialog.findViewById(R.id.scrollView1);
        FrameLayout mycarFrame = scrollView.findViewById(R.id.dialog_mycar_frame);
        //pixelをdpに変換
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()); //1dp
        int _1dp;
        // _1dp is 1dp in pixels times the activity scale over activity.density, truncated. Pixels
        // 3.0, scale 1.5 and density 3.0 give 1.5, stored as 1; anything below 1 becomes 0 and the
        // margins built from it vanish.
        float dp = (pixels * activity.getScale() / activity.density);
        _1dp = (int) dp;
        File file = new File(AppStorage.getInstance(activity.getApplicationContext()).getNavigationPath() + "nav_bar_bg.png");
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if( activity.getScale() != 1){
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
        }
        //レイアウト作成
        FrameLayout.LayoutParams dialogFrame_Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The overlay starts at the nav bar image's height minus 2% of the screen width: a 150 px
        // bar on a 1080 px screen gives 150 − 21 = 129.
        dialogFrame_Params.topMargin = bitmap.getHeight() - (int) (activity.getScreenWidth() * 0.02);

        dialogFrame.setLayoutParams(dialogFrame_Params);

        // Alpha 229 of 255 makes the white overlay about 90% opaque.
        dialogFrame.setBackgroundColor(Color.argb(229, 255, 255, 255));

        //ダイアログ枠作成
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The popup is centred horizontally with a top margin of 0.45 screen widths, which is 486
        // px on a 1080 px screen.
        frameParams.topMargin = (int) (activity.getScreenWidth() * 0.45);
        frameParams.gravity = Gravity.CENTER_HORIZONTAL;
        mycarFrame.setLayoutParams(frameParams);

        // This local shadows the dialogFrame field; from here on dialogFrame names the popup
        // panel, not the overlay.
        FrameLayout dialogFrame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams dialogFrame_Params1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dialogFrame_Params1.topMargin = 3 * _1dp;
        dialogFrame_Params1.leftMargin = 4 * _1dp;
        dialogFrame_Params1.rightMargin = 4 * _1dp;

        dialogFrame.setLayoutParams(dialogFrame_Params1);

        bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(getContext()).getContentsPath() + "gnote/mycardate_popup.png").getAbsolutePath());
        if (activity.getScale() != 1) {
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
        }
        // The panel wraps its content, so its size is at least that of this background bitmap.
        Drawable popupDrawable = new BitmapDrawable(getResources(), bitmap);
        dialogFrame.setBackground(popupDrawable);

        //背景と画像
        //Noボタン
        bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(getContext()).getContentsPath() + "gnote/mycardate_button_no.png").getAbsolutePath());
        if( activity.getScale() != 1){
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
        }
        ImageView imageView = new ImageView(getActivity());
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.LEFT;
        // No and Yes share a top margin of 0.3 screen widths and sit 0.06 widths in from the left
        // and right edges; on a 1080 px screen that is 324 px and 64 px.
        buttonParams.topMargin = (int)(0.3 * activity.getScreenWidth());
        buttonParams.leftMargin = (int)(0.06 * activity.getScreenWidth());
        imageView.setLayoutParams(buttonParams);
        imageView.setImageBitmap(bitmap);

        //イベント設定
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //ダイアログ閉じる
                dialog.dismiss();
                activity.mycarDataFragment.adapter.dialogOpen = false;
            }
        });
        dialogFrame.addView(imageView);

        //Yesボタン
        bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(getContext()).getContentsPath() + "gnote/mycardate_button_yes.png").getAbsolutePath());
        if( activity.getScale() != 1){
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
        }
        imageView = new ImageView(getActivity());
        buttonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.RIGHT;
        buttonParams.topMargin = (int)(0.3 * activity.getScreenWidth());
        buttonParams.rightMargin = (int)(0.06 * activity.getScreenWidth());
        imageView.setLayoutParams(buttonParams);
        imageView.setImageBitmap(bitmap);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putString("car_id", carId);
                // Yes hands position and car_id to the activity before dismissing; the dialog
                // itself changes no car data.
                activity.handleAppCommand("", "MYCAR_UPDATE_LIST", bundle);

                //ダイアログ閉じる
                dialog.dismiss();
                activity.mycarDataFragment.adapter.dialogOpen = false;
            }
        });

        dialogFrame.addView(imageView);

        mycarFrame.addView(dialogFrame);

        //背景と画像
        //closeボタン
        bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(getContext()).getBasePath() + "beacon/pop_close.png").getAbsolutePath());
        if( activity.getScale() != 1){
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
        }
        imageView = new ImageView(getActivity());
        buttonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Added to mycarFrame after the panel, the close button is drawn on top of it at the
        // frame's top end corner.
        buttonParams.gravity = Gravity.END;

        imageView.setLayoutParams(buttonParams);
        imageView.setImageBitmap(bitmap);

        //イベント設定
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ダイアログ閉じる
                dialog.dismiss();
                activity.mycarDataFragment.adapter.dialogOpen = false;
            }
        });
        mycarFrame.addView(imageView);

        // Started before the dialog is shown, the bounce plays on the whole popup, buttons
        // included, once it is first drawn.
        Animation topAnime = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_dialog);
        mycarFrame.startAnimation(topAnime);

    }
}
