/*
 * Shows the details of one shop, namely its name, address, phone number and genres, under a
 * navigation bar with a back button. onCreate takes the Shop from the arguments under "SHOP" and
 * the genre names from a string array resource. onCreateView inflates an empty layout once and
 * starts this class on a background thread. run waits 500 ms, then posts buildContent to the main
 * thread, which adds each row as views created in code, and then hides the loading dialog. The
 * inflated tree is cached in container and returned on later onCreateView calls until onDestroy
 * clears it; that null check also stops a late build.
 */
package jp.gartador.uesugishika.fragment.applecar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.network.image.ImageLoader;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Shop;

/**
 * Implements Runnable so that the fragment itself is the body of the background thread started in
 * onCreateView.
 */
public class ShopDetailsFragment extends BaseFragment implements Runnable, ImageLoader.ImageLoadListener {

    /**
     * メイン画面レイアウト
     * */
    LinearLayout container;
    /**
     * rootactivity
     * */
    RootActivityImpl activity;

    /**
     * アサインされたメトリックス
     * */
    android.util.DisplayMetrics metrics;

    /**
     * 渡されたパラメータ（bundle種類）
     */
    public Bundle arguments = null;

    /**
     * ジャンル
     */
    private String[] categories = null;

    /**
     * 渡された店舗
     */
    Shop shop = null;

    /**
     * テキスト
     * */
    TextView textView;

    /**
     * 画像
     * **/
    ImageView imageView;

    /**
     * Scales by getScale and returns the same bitmap when the factor is exactly 1. For
     * example, with a factor of 1.5, a 40x40 icon becomes 60x60.
     */
    private Bitmap scaleBitmap(Bitmap origBit){
        float scaleTemp = activity.getScale();
        if(scaleTemp == 1)
            return origBit;
        else
            return BitmapScaler.scale(origBit, origBit.getWidth() * scaleTemp, origBit.getHeight() * scaleTemp);
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String s) {

    }

    /**
     * Must run on the main thread, after onCreate has set activity, metrics, shop and categories
     * and after container is inflated; run calls it that way. Views are appended to R.id.content
     * in code order, so the blocks below appear on screen in that order, and a second call would
     * add every row again.
     */
    private void buildContent(){
        String path;
        Bitmap img = null;
        BitmapDrawable bd;

        LinearLayout contentContainer = (LinearLayout) container.findViewById(R.id.content);

        // dp->px変換式必須のためピクセル1取得
        final int onedp = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.density);


        //ナビゲーションバー設定 背景
        FrameLayout frame = (FrameLayout)container.findViewById(R.id.navi);
        path = activity.getCommonDirPath() + "omiseapp/nav_bar_bg.png";// OMISEアプリ　ナビゲーションバー背景画像取得
        img = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        img = scaleBitmap(img);
        bd = new BitmapDrawable(getResources(), img);
        frame.setBackground(bd);

        // 画面タイトル
        textView = new TextView(getActivity());
        textView.setText(R.string.app_shop_details_registered_navi);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(12f* activity.getScale());
        textView.setTextColor(Color.rgb(255, 255, 255));
        FrameLayout.LayoutParams titleLP = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleLP.gravity = Gravity.CENTER;
        textView.setLayoutParams(titleLP);
        frame.addView(textView);

        // 前画面に戻るボタン追加
        path = activity.getCommonDirPath() + "omiseapp/nav_icon_back.png";// OMISEアプリ　ナビゲーションバー戻るボタン取得
        // Unlike the other images, this back icon is not passed through scaleBitmap and keeps its
        // decoded size.
        img = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        ImageView backBtnImgView = new ImageView(getActivity());
        backBtnImgView.setImageBitmap(img);

        FrameLayout.LayoutParams backBtnMargin = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        backBtnMargin.gravity = Gravity.CENTER_VERTICAL;
        backBtnMargin.leftMargin = 7*onedp;
        backBtnImgView.setLayoutParams(backBtnMargin);
        backBtnImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends page_back with no payload and no repeat guard.
                activity.handleAppCommand(fragmentTag, "page_back", (Object) null);
            }
        });
        frame.addView(backBtnImgView);

        // 画面要素コンテナ設定 その１

        // 共通　大枠コンテナ
        LinearLayout.LayoutParams lp = null;

        LinearLayout contentFrontContainer = new LinearLayout(getActivity());
        // This lp goes both to the outer container here and to shopNameTV below. The name
        // therefore gets the 10 dp top, 10 dp left and 8 dp bottom margins twice: once outside the
        // white container and once inside it.
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = onedp * 10;
        lp.leftMargin = onedp * 10;
        lp.bottomMargin = onedp * 8;
        contentFrontContainer.setLayoutParams(lp);
        contentFrontContainer.setOrientation(LinearLayout.VERTICAL);
        contentFrontContainer.setBackgroundColor(Color.rgb(255, 255, 255));

        // 店名
        TextView shopNameTV = new TextView(getActivity());
        shopNameTV.setText(shop.getShopName());
        shopNameTV.setTextSize(20f* activity.getScale());
        shopNameTV.setTextColor(Color.rgb(237, 2, 2));
        shopNameTV.setTypeface(null, Typeface.BOLD);
        shopNameTV.setLayoutParams(lp);
        contentFrontContainer.addView(shopNameTV);
        contentContainer.addView(contentFrontContainer);

        imageView = new ImageView(getActivity());

        // A 1 dp tall gray bar, inset 20 dp on both sides, separates the name from the address.
        // The imageView field is reused for the icons that follow.
        LinearLayout.LayoutParams lpv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1*onedp);
        lpv.leftMargin = onedp * 20;
        lpv.rightMargin = onedp * 20;
        imageView.setLayoutParams(lpv);
        imageView.setBackgroundColor(Color.rgb(209, 209, 209));
        contentContainer.addView(imageView);

        // 住所部分
        LinearLayout addressContainer = new LinearLayout(getActivity());
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = onedp*20;
        addressContainer.setLayoutParams(lp);
        addressContainer.setOrientation(LinearLayout.HORIZONTAL);

        // 地図ピン画像
        path = activity.getCommonDirPath() + "omiseapp/shop_icon-pin.png";// OMISEアプリ　店詳細　地図ピン画像取得
        img = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        img = scaleBitmap(img);
        lpv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpv.topMargin = 12*onedp;

        imageView = new ImageView(getActivity());
        imageView.setLayoutParams(lpv);
        imageView.setImageBitmap(img);
        addressContainer.addView(imageView);

        // 住所
        textView = new TextView(getActivity());
        textView.setText(shop.getAddress());
        textView.setTextColor(Color.rgb(34,34,34));
        textView.setTextSize(activity.getScale() * 14F);
        lpv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpv.leftMargin = onedp*8;
        lpv.topMargin = onedp*10;
        textView.setLayoutParams(lpv);
        addressContainer.addView(textView);
        contentContainer.addView(addressContainer);

        // 電話番号
        LinearLayout phoneNumContainer = new LinearLayout(getActivity());
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = onedp*20;
        phoneNumContainer.setLayoutParams(lp);
        phoneNumContainer.setOrientation(LinearLayout.HORIZONTAL);

        // 受話器アイコン画像
        path = activity.getCommonDirPath() + "omiseapp/shop_icon-co.png";// OMISEアプリ　店詳細　受話器アイコン画像取得
        img = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
        img = scaleBitmap(img);
        lpv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpv.topMargin = onedp*10;
        imageView = new ImageView(getActivity());
        imageView.setLayoutParams(lpv);
        imageView.setImageBitmap(img);
        phoneNumContainer.addView(imageView);

        // 電話番号
        textView = new TextView(getActivity());
        textView.setText(shop.getPhoneNumber());
        textView.setTextColor(Color.rgb(34,34,34));
        textView.setTextSize(activity.getScale() * 14F);
        lpv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpv.leftMargin = onedp*8;
        // The 15 dp bottom margin sets the gap between the phone row and the genre box.
        lpv.bottomMargin = onedp * 15;
        lpv.topMargin = onedp * 5;
        textView.setLayoutParams(lpv);
        phoneNumContainer.addView(textView);

        contentContainer.addView(phoneNumContainer);

        // 選択されたジャンル表示ボーダー

        LinearLayout genreFrontContainer = new LinearLayout(getActivity());
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        genreFrontContainer.setLayoutParams(lp);
        genreFrontContainer.setOrientation(LinearLayout.VERTICAL);
        // These margins are set after setLayoutParams but still apply, because the view holds this
        // same params object and reads it at layout time.
        lp.leftMargin = onedp*20;
        lp.rightMargin = onedp*20;

        genreFrontContainer.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));

        // ジャンルエリア
        LinearLayout genreBackContainer = new LinearLayout(getActivity());
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        genreBackContainer.setOrientation(LinearLayout.HORIZONTAL);
        lp.topMargin = onedp*10;
        lp.bottomMargin = onedp*10;
        genreBackContainer.setLayoutParams(lp);

        // ジャンルテキスト
        textView = new TextView(getActivity());
        textView.setText(R.string.apple_car_category);
        textView.setTextColor(Color.rgb(60,60,60));
        textView.setTextSize(13f* activity.getScale());
        // The padding is in raw pixels, not multiples of onedp, so it does not follow density. The
        // label column is a fixed 120 dp wide.
        textView.setPadding(40,0,20, 0);
        lpv = new LinearLayout.LayoutParams(120 * onedp, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lpv);
        genreBackContainer.addView(textView);

        // 選択されたジャンルアイコン
        LinearLayout genreIconBackContainer = new LinearLayout(getActivity());
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        genreIconBackContainer.setOrientation(LinearLayout.VERTICAL);
        genreIconBackContainer.setLayoutParams(lp);


        // ジャンルアイコン
        String genre_array = shop.getIdCategory();
        // getIdCategory holds 1-based genre ids joined by '+', which are split here on a literal
        // plus sign. For "1+3", the loop loads pop_icon_1.png and pop_icon_3.png and labels them
        // categories[0] and categories[2]. Each part must parse as an integer from 1 to the length
        // of categories.
        String[] geare_digit = genre_array.split("\\+");
        for(String digit : geare_digit) {
            path = activity.getCommonDirPath() + "omiseapp/pop_icon_"+digit+".png";// OMISE アプリ　店ジャンルアイコンセレクト時(小)　画像取得
            img = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
            img = scaleBitmap(img);
            // After scaleBitmap the icon is halved, with sizes truncated to int: a 40x40 file at
            // factor 1.5 becomes 60x60, then 30x30.
            img = Bitmap.createScaledBitmap(img, (int)(img.getWidth() * 0.5), (int)(img.getHeight() * 0.5), true);
            lpv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpv.bottomMargin = onedp*3;

            textView = new TextView(getActivity());
            textView.setText(categories[Integer.parseInt(digit) - 1]);
            textView.setTextColor(Color.rgb(60,60,60));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextSize(11f* activity.getScale());
            textView.setLayoutParams(lpv);

            bd = new BitmapDrawable(getResources(), img);
            // The icon sits left of its genre name as a compound drawable at its intrinsic size,
            // 10 dp from the text.
            textView.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);
            textView.setCompoundDrawablePadding(10*onedp);
            genreIconBackContainer.addView(textView);
        }
        genreBackContainer.addView(genreIconBackContainer);

        genreFrontContainer.addView(genreBackContainer);

        contentContainer.addView(genreFrontContainer);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "ShopDeatails";

        // Fields are set on a fresh start, and again after state is restored.
        if (savedInstanceState == null || activity == null) {
            activity = (RootActivityImpl)getActivity();
            this.metrics = getResources().getDisplayMetrics();

            this.arguments = getArguments();
            // The fragment must be created with arguments that hold a Shop under "SHOP".
            // buildContent reads that shop's name, address, phone number and category ids.
            this.shop = (Shop) this.arguments.getSerializable("SHOP");
            // ジャンルを取得
            categories = getResources().getStringArray(R.array.array_catelogy);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        // A cached tree is detached from its old parent before it is returned, since a view with a
        // parent cannot be added to another. No new thread starts, so content built earlier stays
        // as it is.
        if(this.container != null){

            ViewGroup parent = (ViewGroup) this.container.getParent();
            if(parent !=null) {
                parent.removeView(this.container);
            }

            return this.container;

        }

        // First build only. The tree starts empty and run later fills it from its own thread, so
        // the view returned here has no shop rows yet.
        if (this.container == null) {

            // Inflate the layout for this fragment
            this.container = (LinearLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_shop_details, null);
            this.container.setBackgroundColor(Color.WHITE);

            (new Thread(this)).start();
        }

        return this.container;
    }

    @Override
    public void onDestroy() {
        // Clearing container also makes a pending run callback skip buildContent when the fragment
        // is destroyed during the 500 ms wait.
        if (container != null) {
            container = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The result of this preferences lookup is not used. activity is dereferenced here, before
        // the null check below; onCreate sets it on a fresh start and after a restore alike.
        String fileName = AppSession.getInstance().getPreferenceName() + "_" + activity.appId;
        getActivity().getSharedPreferences(fileName, android.content.Context.MODE_PRIVATE);

        if (activity != null) {

            // The pending load is cleared, and isFinishing and callCount are reset. Header buttons
            // get type 3 and style 4 and the footer is hidden, as on the shop list screen.
            activity.isFinishing = false;

            activity.clearPendingLoad();

            activity.callCount = 0;

            if(activity.headerFragment!=null){
                activity.headerFragment.setLeftButtonType(3);
                activity.headerFragment.setRightButtonType(3);
                activity.headerFragment.setLeftButtonStyle(4);// ヘッダ画像非表示
                activity.headerFragment.setRightButtonStyle(4);
            }

            if(activity.footerFragment!=null){
                activity.setFooterVisible(false);
            }
        }
        // Set outside the null check above, so it relies on activity having been set by onCreate.
        activity.isSearchMode = true;
    }

    @Override
    public void run() {

        // The sleep blocks only the background thread, so the UI keeps running during the 500 ms.
        // The post then moves the build onto the main looper, where views may be touched.
        try {
            // 意図的に遅らせる
            Thread.sleep(500);
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    if (container != null) {
                        buildContent();
                    }
                    // The loading dialog is hidden whether or not content was built.
                    activity.showLoadingDialog(false);
                }
            });

        } catch (InterruptedException e) {
            // If the sleep is interrupted, nothing is posted, so neither buildContent nor the
            // dialog hide runs from this path.
            e.printStackTrace();
        }
    }
}
