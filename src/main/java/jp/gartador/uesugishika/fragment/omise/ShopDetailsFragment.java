/*
 * Shows one shop's details: a navigation bar with a back button, then the shop name, a divider,
 * address and company rows with icons, and a bordered list of the shop's categories. onCreate
 * reads the Shop from the arguments bundle under the key SHOP. onCreateView inflates the layout
 * once and starts a background thread. That thread's run waits 500 ms, then posts buildLayout to
 * the main thread and hides the loading dialog after it. Most icons and backgrounds are decoded
 * from PNG files under the omiseapp folder of the app data directory and resized by the activity's
 * scale factor. The inflated layout is cached in rootLayout and returned again on later
 * onCreateView calls, so the views are built once per instance.
 */
package jp.gartador.uesugishika.fragment.omise;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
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
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * Implements Runnable so onCreateView can hand this fragment to a new thread; the
 * ImageLoadListener callback below does nothing.
 */
public class ShopDetailsFragment extends BaseFragment implements Runnable,ImageLoader.ImageLoadListener {

    // *** 変数定義 ***	------------------------------------
    // xml
    LinearLayout rootLayout;
    // activity
    RootActivityImpl activity;
    /**
     * Taken from resources in onCreate; buildLayout uses it to turn 1 dp into pixels for the
     * spacing unit.
     */
    DisplayMetrics metrics;
    // TextView
    TextView textView;

    // ImageView
    ImageView imageView;

    /**
     * Captured in onCreate; the shop is read from it under the key SHOP.
     */
    public Bundle arguments;

    // 引き渡されるショップ情報
    Shop shopInfo = null;

    // カテゴリ名称
    private String[] categoryNames = {
            "リラク・ボディケア",
            "ビューティー",
            "医療",
            "趣味・教育",
            "暮らし・生活",
            "グルメ",
            "お出かけ・レジャー",
            "ショッピング",
            "ビジネス",
            "ファッション",
            "ペット",
            "エンターテーメント",
            "アプリのあるお店"
    };



    /**
     * Rescales a bitmap by the activity's getScale factor, with a factor of exactly 1.0
     * returning the input untouched. A null bitmap (missing file) is not handled and fails on
     * getWidth when scaling applies.
     */
    private Bitmap scaleBitmap(Bitmap orgBitmap){
        // For example, a 100x40 bitmap at scale 1.5 is resized to a requested 150x60; at scale 1.0
        // the same object is returned.
        if(activity.getScale() != 1.0f){
            orgBitmap = BitmapScaler.resize(orgBitmap,orgBitmap.getWidth() * activity.getScale(),orgBitmap.getHeight() * activity.getScale());
        }

        return orgBitmap;
    }

    // レイアウトの構築
    private void buildLayout(){
        // トップレベルViewを参照
        FrameLayout naviLayout = (FrameLayout)rootLayout.findViewById(R.id.navi);
        // Both containers come from the inflated fragment_shop_details layout. The bar gets a
        // background and overlaid children, and every later section is appended to the content
        // container in the order built here.
        LinearLayout contentLayout = (LinearLayout)rootLayout.findViewById(R.id.content);

        // 余白の補正比率
        int margine = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) * activity.getScale() / activity.density);
		/* ****** ナビゲーション部 ****** */
        // 保存先パス
        String categroyPath = AppStorage.getInstance(activity.getApplicationContext()).getDataDirectory() + "omiseapp/" ;

        // Bitmapの取得
        File backItem = new File(categroyPath + "nav_bar_bg.png");
        // Decoded straight from the file path with no sampling, so the bitmap has the file's full
        // pixel size before scaling.
        Bitmap navi_back_bitmap = BitmapFactory.decodeFile(backItem.getAbsolutePath());
        navi_back_bitmap = scaleBitmap(navi_back_bitmap);

        // レイアウトのナビ部にイメージ設定(xml readにて)
        naviLayout.setBackground(new BitmapDrawable(getResources(), navi_back_bitmap));

        // ナビ部タイトル
        textView = new TextView(getActivity());

        // xmlから取得
        textView.setText(R.string.app_shop_details_registered_navi);
        // The size is truncated to an int and setTextSize reads it as sp, so scale 1.5 gives 18
        // sp.
        float fFontSize = (int)(12 * activity.getScale());
        int fontSize = (int)fFontSize;
        textView.setTextSize(fontSize);
        // 背景色
        int rgr = 255;
        int rgg = 255;
        int rgb = 255;
        textView.setBackgroundColor(Color.rgb(rgr, rgg, rgb));
        // 文字の色
        int r = 34;
        int g = 34;
        int b = 34;
        textView.setTextColor(Color.rgb(r, g, b));
        // The title is centred in the navigation FrameLayout, and the back icon added after it
        // sits at the left edge of the same bar.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        textView.setLayoutParams(lp);
        naviLayout.addView(textView);

        // ナビの戻るボタン
        String left_item_title = "nav_icon_back";
        File leftItem = new File(categroyPath + left_item_title + ".png");
        // Unlike the other images, the back icon is not passed through scaleBitmap, so it is drawn
        // at its file size.
        Bitmap navi_back_icon_bitmap = BitmapFactory.decodeFile(leftItem.getAbsolutePath());

        imageView = new ImageView(getActivity());
        imageView.setImageBitmap(navi_back_icon_bitmap);
        // ImageViewのレイアウトは参照のXML設計図より(margine使う)
        FrameLayout.LayoutParams lpLeft = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpLeft.gravity = Gravity.CENTER_VERTICAL;
        // margine is the spacing unit for this method: one dp in pixels, times getScale, divided
        // by activity.density, then truncated. For example, metrics density 3.0, scale 2.0 and
        // activity.density 3.0 give 3*2/3 = 2, so the back icon sits 14 px from the left.
        lpLeft.leftMargin = margine * 7;
        imageView.setLayoutParams(lpLeft);

        // 戻るボタンにClickEventリスナーを設定
        imageView.setOnClickListener(new View.OnClickListener() {
            // Sends page_back with this fragment's tag to the activity, which handles the return;
            // no data is passed.
            @Override
            public void onClick(View v) {
                // １つ前の（自分のフラグメント）用のトランザクションを
                // 終了(navigationControllerを前の状態に変更して表示する)
                activity.handleAppCommand(fragmentTag, "page_back", null);
            }
        });

        naviLayout.addView(imageView);
        /* ****** ナビゲーション部（ここまで） ****** */

        /* ****** ショップ名 ****** */
        LinearLayout shopNameLayout = new LinearLayout(getActivity());
        // lp1 is set on both the name container and the name TextView, so its margins apply twice.
        // With a unit of 2, the text starts 20 + 20 = 40 px from the content's left edge.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // レイアウトの余白設定
        int leftMargine;
        int topMargine;
        int topRight;
        // Margins in units: 10 left, 10 top, 8 bottom. topRight and topMargine are reused below as
        // text offsets and drawable padding.
        leftMargine = 10 * margine;
        topRight = 8 * margine;
        topMargine = 10 * margine;
        lp1.topMargin = topMargine;
        lp1.leftMargin = leftMargine;
        lp1.bottomMargin = topRight;

        shopNameLayout.setLayoutParams(lp1);
        shopNameLayout.setOrientation(LinearLayout.VERTICAL);
        // 背景色
        rgr = 255;
        rgg = 255;
        rgb = 255;
        shopNameLayout.setBackgroundColor(Color.rgb(rgr, rgg, rgb));

        // ショップ名
        textView = new TextView(getActivity());
        // 参照のxmlLayoutより
        textView.setText(shopInfo.getShopName());
        // Twenty sp times the scale, truncated, and bold below; it is the largest text on this
        // screen.
        float shopNameFontSize = (int)(20 * activity.getScale());
        textView.setTextSize(shopNameFontSize);
        // 文字の色
        r = 34;
        g = 34;
        b = 34;
        textView.setTextColor(Color.rgb(r, g, b));
        textView.setTypeface(null,Typeface.BOLD);

        // レイアウト設定
        textView.setLayoutParams(lp1);
        // LinerLayoutに追加
        shopNameLayout.addView(textView);

        // コンテンツセクションに追加
        contentLayout.addView(shopNameLayout);
        /* ****** ショップ名（ここまで） ****** */

        /* ****** 境界線 ****** */
        imageView = new ImageView(getActivity());
        // レイアウトの独自設定
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1 * margine);
        // A bar one unit tall with a grey background forms the divider, inset 20 units on both
        // sides.
        lp2.leftMargin = 20 * margine;
        lp2.rightMargin = 20 * margine;
        imageView.setLayoutParams(lp2);
        // 背景色
        rgr = 209;
        rgg = 209;
        rgb = 209;
        imageView.setBackgroundColor(Color.rgb(rgr, rgg, rgb));
        // コンテンツセクションに追加
        contentLayout.addView(imageView);
        /* ****** 境界線（ここまで） ****** */

        /* ****** 所在地 ****** */
        LinearLayout addSecLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp3.leftMargin = 20 * margine;
        addSecLayout.setLayoutParams(lp3);
        addSecLayout.setOrientation(LinearLayout.HORIZONTAL);

        // 所在地のアイコン
        String file_name_2 = "shop_icon-pin.png";
        // Pin icon for the address row, scaled like the bar background and placed 2 units lower
        // than the address text's top margin.
        Bitmap address_bitmap = BitmapFactory.decodeFile(new File(categroyPath + file_name_2).getAbsolutePath());

        address_bitmap = scaleBitmap(address_bitmap);

        imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp4.topMargin = topMargine + (2 * margine);
        imageView.setLayoutParams(lp4);
        imageView.setImageBitmap(address_bitmap);
        addSecLayout.addView(imageView);

        // 所在先住所
        textView = new TextView(getActivity());
        // 参照のxmlLayoutより
        textView.setText(shopInfo.getAddress());			//ショップの住所(shop_address)
        // 文字の色
        r = 34;
        g = 34;
        b = 34;
        textView.setTextColor(Color.rgb(r, g, b));
        float adfontSize = (int)(14 * activity.getScale());
        textView.setTextSize(adfontSize);
        // レイアウト設定
        LinearLayout.LayoutParams lpace = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The address text is offset 8 units from its icon, the same value as the name block's
        // bottom margin.
        lpace.leftMargin = topRight;
        lpace.topMargin = topMargine;
        textView.setLayoutParams(lpace);
        // LinerLayoutに追加
        addSecLayout.addView(textView);

        // コンテンツセクションに追加
        contentLayout.addView(addSecLayout);
        /* ****** 所在地（ここまで） ****** */

        /* ****** 企業名 ****** */
        LinearLayout coSecLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp5.leftMargin = 20 * margine;
        coSecLayout.setLayoutParams(lp5);
        coSecLayout.setOrientation(LinearLayout.HORIZONTAL);

        // 企業名のアイコン
        String co_icon = "shop_icon-co.png";
        // Company icon, loaded from the same folder and scaled the same way as the pin.
        Bitmap companyIconBitmap = BitmapFactory.decodeFile(new File(categroyPath + co_icon).getAbsolutePath());

        companyIconBitmap = scaleBitmap(companyIconBitmap);

        imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp6.topMargin = topMargine;
        imageView.setLayoutParams(lp6);
        imageView.setImageBitmap(companyIconBitmap);
        coSecLayout.addView(imageView);

        // 企業名表示
        textView = new TextView(getActivity());
        // 参照のxmlLayoutより
        textView.setText(shopInfo.getCompanyName());
        // 文字の色
        r = 34;
        g = 34;
        b = 34;
        textView.setTextColor(Color.rgb(r, g, b));
        float cofontSize = (int)(14 * activity.getScale());
        textView.setTextSize(cofontSize);
        // レイアウト設定
        LinearLayout.LayoutParams lpft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpft.leftMargin = topRight;
        // Fifteen units of bottom margin separate the company row from the category box that
        // follows.
        lpft.bottomMargin = 15 * margine;
        lpft.topMargin = 5 * margine;
        textView.setLayoutParams(lpft);
        // LinerLayoutに追加
        coSecLayout.addView(textView);

        // コンテンツセクションに追加
        contentLayout.addView(coSecLayout);
        /* ****** 企業名（ここまで） ****** */

        /* ****** カテゴリ ****** */
        LinearLayout categoryLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        categoryLayout.setLayoutParams(lp7);
        categoryLayout.setOrientation(LinearLayout.VERTICAL);

        // The view keeps this same params object, so margins set after setLayoutParams still apply
        // when it is laid out.
        lp7.leftMargin = 20 * margine;
        lp7.rightMargin = 20 * margine;

        // A drawable resource draws the outline of the category box.
        categoryLayout.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));

        // 「カテゴリ」ガイド部分
        LinearLayout catergoryNaviLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp7a = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT) ;
        catergoryNaviLayout.setOrientation(LinearLayout.HORIZONTAL);
        lp7a.topMargin = topMargine;
        lp7a.bottomMargin = topMargine;
        catergoryNaviLayout.setLayoutParams(lp7a);

        textView = new TextView(getActivity());
        // 参照のxmlLayoutより
        textView.setText("カテゴリ");
        // 文字の色
        r = 60;
        g = 60;
        b = 60;
        textView.setTextColor(Color.rgb(r, g, b));
        float ctfontSize = (int)(13 * activity.getScale());
        textView.setTextSize(ctfontSize);
        // Padding here is in raw pixels, not spacing units, so it does not follow the scale
        // factor.
        textView.setPadding(40, 0, 20, 0);
        // レイアウト設定
        LinearLayout.LayoutParams catergoryNaviLabelLayout = new LinearLayout.LayoutParams(120 * margine, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(catergoryNaviLabelLayout);
        catergoryNaviLayout.addView(textView);

        // カテゴリ部
        LinearLayout catergoryLinerLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams catergoryLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) ;
        catergoryLinerLayout.setOrientation(LinearLayout.VERTICAL);
        catergoryLinerLayout.setLayoutParams(catergoryLayoutParams);

        // Category ids arrive as one string joined by '+'. Because split takes a regex, the plus
        // is escaped. For "1+5+8" the loop builds three rows.
        String catergory = shopInfo.getIdCategory();

        // カテゴリは＋区切り
        String[] splitCatergory = catergory.split("\\+");					//ex:shopInfo = ("1", "5", "8")

        for(int i=0; i<splitCatergory.length; i++){
            String category = splitCatergory[i];
            Bitmap bitmaps;
            Bitmap categoryBitmap;

            // Each id selects an icon file named pop_icon_ followed by the id and .png in the same
            // folder.
            bitmaps = BitmapFactory.decodeFile(new File(categroyPath,"pop_icon_" + category + ".png").getAbsolutePath());

            bitmaps = scaleBitmap(bitmaps);

            float scaleWidth_3;
            float scaleHeight_3;

            // Icons are scaled by getScale and then halved with filtering. For example, a 120x80
            // icon at scale 1.0 becomes 60x40.
            scaleWidth_3 = (float)( bitmaps.getWidth()*0.50);
            scaleHeight_3 = (float)( bitmaps.getHeight()*0.50);
            categoryBitmap = Bitmap.createScaledBitmap(bitmaps, (int)scaleWidth_3, (int)scaleHeight_3, true);

            LinearLayout.LayoutParams lp8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp8.bottomMargin = 3 * margine;

            textView = new TextView(getActivity());
            // Ids are 1-based, so id 1 picks the first of the 13 names and 13 picks the last. An
            // id outside 1 to 13 throws an index error, and a non-numeric id makes parseInt throw.
            textView.setText(categoryNames[Integer.parseInt(category) - 1]);
            // 文字の色
            r = 60;
            g = 60;
            b = 60;
            textView.setTextColor(Color.rgb(r, g, b));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            float ctfontSize_2 = (int) (11 * activity.getScale());
            textView.setTextSize(ctfontSize_2);
            // レイアウト設定
            textView.setLayoutParams(lp8);
            // The icon is drawn left of the text at its own pixel size, with topMargine pixels
            // between icon and text.
            textView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), categoryBitmap), null, null, null);
            textView.setCompoundDrawablePadding(topMargine);
            // LinerLayoutに追加
            catergoryLinerLayout.addView(textView);
        }
        // The vertical list sits beside the label in the horizontal row. That row goes into the
        // bordered box, which is appended last to the content.
        catergoryNaviLayout.addView(catergoryLinerLayout);
        categoryLayout.addView(catergoryNaviLayout);

        // コンテンツセクションに追加
        contentLayout.addView(categoryLayout);

    }


    // 画像読み込み完了時コールバック
    //    ※ImageLoader.ImageLoadListenerのインターフェース
    @Override
    public void onImageLoaded(Bitmap bmp,String fileName) {
    }

    // 生成（xmlレイアウトをInflateする前）
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The back button passes this tag to handleAppCommand.
        fragmentTag = "ShopDeatails";

        // Fields are set on a fresh create, and again after a state restore.
        if (savedInstanceState == null || activity == null) {
            // activity設定
            activity = (RootActivityImpl) getActivity();
            metrics = getResources().getDisplayMetrics();
            arguments = getArguments();

            // The cast requires a Shop under SHOP. buildLayout reads its name, address, company
            // name and category string.
            shopInfo = (Shop)arguments.getSerializable("SHOP");
        }
    }

    // フラグメントの表示
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is made and no build thread
        // starts.
        if(container == null){
            return null;
        }

        // 既存のViewがあれば親から外して再利用
        if(rootLayout != null){
            // A cached view may still be attached to an earlier parent. It has to be removed
            // first, because a view can have only one parent and adding it again would fail.
            ViewGroup parentViewGroup = (ViewGroup) rootLayout.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(rootLayout);
            }
            return rootLayout;
        }

        if (rootLayout == null) {

            // xmlレイアウトファイルを使って新しいViewツリーを生成
            rootLayout = (LinearLayout )(getActivity()).getLayoutInflater().
                    inflate(R.layout.fragment_shop_details, null);

            rootLayout.setBackgroundColor(Color.WHITE);

            // The build itself runs later on the main thread through run.
            new Thread(this).start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Clearing the cached layout makes a build still pending in run stop without creating
        // views.
        if (rootLayout != null) {
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();

        // 共通設定と、StoreKeyの設定
        String prefStKey = AppSession.getInstance().getPreferenceKey() + "_" + activity.appId;
        // The store name is the session's preference key, an underscore, and the activity's app
        // id.
        getActivity().getSharedPreferences(prefStKey,Context.MODE_PRIVATE);

        // activityのUIBuilding共通設定
        if(activity != null){
            //処理中フラグクリア
            activity.isFinishing = false;
            // Resets the activity's busy state: the finishing flag is cleared, any pending load is
            // cleared and the call counter goes back to zero.
            activity.clearPendingLoad();
            activity.callCount = 0;


            // ヘッダー部
            if(null != activity.headerFragment){
                // Both header buttons get type 3 and style 4; the web screen uses type 3 with
                // style 5.
                activity.headerFragment.setLeftButtonType(3);
                activity.headerFragment.setRightButtonType(3);

                activity.headerFragment.setLeftButtonStyle(4);
                activity.headerFragment.setRightButtonStyle(4);

            }
            // フッター部
            if(activity.footerFragment != null){
                // The footer stays hidden while this screen is shown.
                activity.setFooterVisible(false);
            }
        }

        // Set outside the null-guarded block, on every resume.
        activity.isSearchMode = true;
    }

    // fragmentのUI構築のrun
    @Override
    public void run() {
        try{
        // The build is posted half a second after the thread starts rather than at once.
        Thread.sleep(500);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {// UIスレッド
                @Override
                public void run() {
                    // Runs on the main thread because it creates and attaches views; a screen left
                    // by then, whose layout onDestroy dropped, builds nothing.
                    if (rootLayout == null) {
                        return;
                    }
                    buildLayout() ;
                    activity.showLoadingDialog(false);
                }
            });

        }
        catch(InterruptedException e){
            // If the sleep is interrupted, nothing is posted, so the layout is not built and the
            // loading dialog is not hidden.
            e.printStackTrace();
        }
    }


}
