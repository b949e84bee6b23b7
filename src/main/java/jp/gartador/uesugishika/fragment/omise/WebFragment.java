/*
 * Shows a web page in a WebView below a navigation bar that holds a back button and the current
 * shop's logo. onCreate reads the target URL from the MOVE_URL argument and shows the loading
 * dialog. onCreateView inflates the layout, creates an ImageLoader with this fragment as its
 * listener, and starts a thread that posts buildLayout to the main thread. buildLayout lays out
 * the bar, requests the logo when a positive shop id is stored, configures the WebView and loads
 * the URL. onImageLoaded later fits the returned logo into the bar, and onDestroy stops and
 * destroys the WebView.
 */
package jp.gartador.uesugishika.fragment.omise;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.File;
import java.lang.reflect.Field;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.network.image.ImageLoader;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.storage.AppStorage;

public class WebFragment extends BaseFragment implements Runnable,ImageLoader.ImageLoadListener {

    // fragment
    FrameLayout rootView;

    // Activity参照
    RootActivityImpl activity;

    // 画像参照用API
    ImageLoader apiClient;
    /**
     * Created in buildLayout before the logo request is made, and filled in by onImageLoaded.
     */
    ImageView shopImage;

    DisplayMetrics metrics;

    // 推奨リソースファイル
    Resources resources;

    // 使用するwebView
    WebView webView;

    // url
    String url;

    // WebViewClient　自作
    private WebViewClient webViewClient = new WebViewClient() {
        // Returning false lets the WebView load http and https links itself. Any other scheme
        // returns true, so that link is not opened.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ( url.startsWith("http:") || url.startsWith("https:") ) {
                return false;
            }
            // http/https以外は読み込まない
            return true;
        }

    };


    // ウェブページ内の個別データで位置情報の取得を禁止/許可/位置情報取得務許可
    private  void buildLayout(){
        FrameLayout topNavi = (FrameLayout)rootView.findViewById(R.id.frame_navigation);
        ScrollView scrolweView = (ScrollView)rootView.findViewById(R.id.web_scroll);

        // 画像ファイル用パス
        String categotyPath;
        // Same spacing unit as the shop details screen: one dp in pixels, times getScale, over
        // activity.density, truncated.
        int margine = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) * activity.getScale()/activity.density);


		/* ****** トップナビ部の生成 ****** */

        // レイアウトにイメージ設定
        File navi_back_file = new File(AppStorage.getInstance(activity.getApplicationContext()).getDataDirectory() +  "omiseapp/" + "nav_bar_bg.png");
        Bitmap navi_back_bitmap = BitmapFactory.decodeFile(navi_back_file.getAbsolutePath());
        // The bar background is resized only when the scale factor differs from 1.0.
        if(activity.getScale() != 1.0f){
            navi_back_bitmap = BitmapScaler.resize(navi_back_bitmap,navi_back_bitmap.getWidth() * activity.getScale(),navi_back_bitmap.getHeight() * activity.getScale());
        }
        // レイアウトのナビ部にイメージ設定(xml readにて)
        topNavi.setBackground(new BitmapDrawable(getResources(), navi_back_bitmap));

        // The back icon comes from a different tree than the bar background. Its path is the
        // external files dir, then the app name, an underscore and the session's directory suffix,
        // then template/ja.
        categotyPath = activity.getExternalFilesDir(null) + "/" + getResources().getString(R.string.app_name)+ "_" +AppSession.getInstance().getDirectorySuffix();

        // 戻るボタン
        String left_item_title = "nav_icon_back";
        File leftItem = new File(categotyPath + "/" + "template/ja/" + left_item_title + ".png");
        Bitmap navi_back_icon_bitmap = BitmapFactory.decodeFile(leftItem.getAbsolutePath());


        if(activity.getScale() != 1.0f){
            navi_back_icon_bitmap = BitmapScaler.resize(navi_back_icon_bitmap,navi_back_icon_bitmap.getWidth() * activity.getScale(),navi_back_icon_bitmap.getHeight() * activity.getScale());
        }


        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(navi_back_icon_bitmap);
        // ImageViewのレイアウトを設定
        FrameLayout.LayoutParams lpLeft = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpLeft.gravity = Gravity.CENTER_VERTICAL;
        // Placed 7 units from the left and centred vertically, as on the shop details screen.
        lpLeft.leftMargin = margine * 7;
        imageView.setLayoutParams(lpLeft);

        // 戻るボタンにClickEventリスナーを設定
        imageView.setOnClickListener(new View.OnClickListener() {
            // Sends page_back with this fragment's tag to the activity; no data is passed.
            @Override
            public void onClick(View v) {
                // １つ前の（自分のフラグメント）用のトランザクションを
                // 終了(navigationControllerを前の状態に変更して表示する)
                activity.handleAppCommand(fragmentTag, "page_back", null);
            }
        });
        topNavi.addView(imageView);

        // ShopImageView
        shopImage = new ImageView(getActivity());
        shopImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Logo box is 55% by 10% of getScreenWidth, in dp converted to pixels.
        FrameLayout.LayoutParams shopImLayouParams = new FrameLayout.LayoutParams((int) (activity.getScreenWidth()*0.55 * activity.density) , (int) (activity.getScreenWidth()*0.10 * activity.density) );
        shopImLayouParams.gravity = Gravity.CENTER;
        shopImage.setLayoutParams(shopImLayouParams);
        // The stored id must be numeric. Null or empty leaves shopId at 0 and skips the request,
        // while a non-numeric string makes Integer.valueOf throw.
        String shopIdStr = AppStorage.getInstance(getContext()).getShopId();
        int shopId = 0;
        if (shopIdStr != null && !shopIdStr.equals("")){
            shopId = Integer.valueOf(shopIdStr);
        }
        if( shopId > 0 ){ //shop_idが設定されている時のみロード
            // Requests with the query id= followed by the id, passing the id as the key. The
            // result arrives in onImageLoaded.
            apiClient.load(getActivity(),"id="+shopIdStr, shopIdStr);
        }
        topNavi.addView(shopImage);
        /* ****** トップナビ部の生成（ここまで） ****** */

		/* ****** webView部の生成 ****** */

        Bitmap webNaviBg =  BitmapFactory.decodeFile(navi_back_file.getAbsolutePath());

        // The height is scaled only on API 24 (N) and later; earlier versions use the file's own
        // height. A 60 px image at scale 1.5 gives a 90 px offset on N and later, and 60 px
        // before.
        if( Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.N){
            if(activity.getScale() != 1.0f){
                webNaviBg = BitmapScaler.resize(webNaviBg,webNaviBg.getWidth() * activity.getScale() , webNaviBg.getHeight() * activity.getScale());

            }
        }

        FrameLayout.LayoutParams lpWeb = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A top margin equal to the bar height keeps the scroll view, and so the page, from
        // starting under the bar.
        lpWeb.topMargin = webNaviBg.getHeight();
        scrolweView.setLayoutParams(lpWeb);

        webView = (WebView)scrolweView.findViewById(R.id.webView1);
        webView.setWebViewClient(webViewClient);

        // 位置情報の許可/拒否に連動して、ダイアログを表示
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // ウェブページ内の位置情報の許可を拒否時にAlartDisplay
                String errorTitle = getActivity().getResources().getString(R.string.dialog_error_title);
                String errorMessage =getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String errorOkMessage = getActivity().getResources().getString(R.string.dialog_button_close);
                BitmapScaler.showAlertDialog(getActivity(), errorTitle ,errorMessage, errorOkMessage);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // ウェブページ内の位置情報の許可を求められる場合にAlartDisplay
                String errorTitle = getActivity().getResources().getString(R.string.dialog_error_title);
                String errorMessage =getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String errorOkMessage = getActivity().getResources().getString(R.string.dialog_button_yes);
                String errorNoMessage = getActivity().getResources().getString(R.string.dialog_button_no);
                // Yes grants this origin location access without retaining the choice; No only
                // closes the dialog. setCancelable(false) keeps the dialog from being dismissed by
                // back or an outside touch.
                new AlertDialog.Builder(getActivity()).setTitle(errorTitle)
                        .setMessage(errorMessage)
                        .setPositiveButton(errorOkMessage, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(errorNoMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show().setCancelable(false);



            }
        });

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // JavaScript and DOM storage are on. The wide viewport with overview mode fits pages to
        // the width, rendering uses a software layer, and a fixed token is appended to the default
        // user agent.
        webView.getSettings().setJavaScriptEnabled(true); //Allows WebView to support Javascript
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);  //local storageを有効化
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent + " PalletApp");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // Zoom stays enabled while a private settings field for the built-in zoom controls is set
        // to false by reflection. Any failure, such as the field not existing, is ignored.
        try {
            Field zoomControlsField = webView.getSettings().getClass().
                    getDeclaredField("mBuiltInZoomControls");
            zoomControlsField.setAccessible(true);
            zoomControlsField.set(webView.getSettings(), false);
        } catch (Exception e) {
        }

        // Webviewのロケーション情報を取得できるようにする
        if( Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.N) {
            File path = getActivity().getDir( "localstorage", Context.MODE_PRIVATE );
            if (!path.exists())
                path.mkdirs();
            webView.getSettings().setGeolocationDatabasePath(path.getPath());
            webView.getSettings().setGeolocationEnabled(true);
        }else{
            webView.getSettings().setGeolocationEnabled(true);
        }

        // When MOVE_URL was missing or empty, nothing is loaded and the WebView stays blank.
        if (url != null && ! url.equals("")) {
            webView.loadUrl(url);
        }

        webView.setScrollContainer(true);
        /* ****** webView部の生成（ここまで）******* */

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The back button passes this tag to handleAppCommand.
        fragmentTag = "WebFragment";
        // Activity設定
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // 遷移先のURL取得
        Bundle args = getArguments();
        metrics =  getActivity().getResources().getDisplayMetrics();

        // url stays null when the key is absent.
        if(args.containsKey("MOVE_URL") == true){
            url =  args.getString("MOVE_URL");
        }

        // Indicatior表示
        activity.showLoadingDialog(true);

    }



    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        // On a first call rootView is null. When the instance keeps its view across saved state,
        // that view is returned without a new build.
        if (savedInstanceState == null || rootView == null) {
            // xmlレイアウトファイルを使って新しいViewツリーを生成
            rootView = (FrameLayout) (getActivity()).getLayoutInflater().
                    inflate(R.layout.fragment_web_omise_search, null);

            // Activity設定
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();
            // Each newly inflated view gets its own ImageLoader, with this fragment set as its
            // listener.
            apiClient = new ImageLoader(getActivity());

            // ImageLoader完了イベントのIFを{this}にする(自身のonImageLoadedメソッドをCallbackにする)
            apiClient.setListener(this);

            // Builds are posted for a fresh view, or on a restore when no view was kept.
            new Thread(this).start();
        }

        return rootView;
    }

    //  API 引き渡し　API 戻り　画像読み込み完了時コールバック
    //    ※ImageLoader.ImageLoadListenerのインターフェース
    @Override
    public void onImageLoaded(Bitmap bmp,String shopId) {

        // A null bitmap leaves the logo view empty.
        if(bmp != null) {

            // Fits the logo inside a square 44% of getScreenWidth while keeping its aspect. For
            // example, 200x100 into 110 gives a ratio of 0.55, so 110x55.
            float imageWidth = (int)(0.44 * activity.getScreenWidth());
            float imageHeight = (int)(0.44 * activity.getScreenWidth());

            float scaleWidth = imageWidth  / (float)bmp.getWidth();
            float scaleHeight = imageHeight /(float) bmp.getHeight();

            float addRatio = Math.min(scaleWidth, scaleHeight);
            bmp = BitmapScaler.resize(bmp,bmp.getWidth() * addRatio,bmp.getHeight() * addRatio);

            shopImage.setImageBitmap(bmp);
        }

    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroy() {

        // Stops loading, detaches both clients and destroys the WebView. Setting it to null
        // afterwards keeps a later call from touching the destroyed view.
        if(webView != null){
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();

        // activityのUIBuilding共通設定設定
        if(activity != null){
            //処理中フラグクリア
            activity.clearPendingLoad();
            activity.callCount = 0;

            // ヘッダー部
            activity.setHeaderVisible(false);
            // Unlike the shop details screen, the header is hidden here and both buttons get style
            // 5.
            if(activity.headerFragment != null){
                activity.headerFragment.setLeftButtonType(3);
                activity.headerFragment.setRightButtonType(3);

                activity.headerFragment.setLeftButtonStyle(5);
                activity.headerFragment.setRightButtonStyle(5);

            }
            // フッター部
            if(activity.footerFragment != null){
                activity.setFooterVisible(false);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }



    // fragmentのUI構築のrun
    @Override
    public void run() {
        try{
            // The build is posted at once, with no delay; afterwards the loading dialog shown in
            // onCreate is hidden. Any exception in posting is ignored.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {// UIスレッド
                @Override
                public void run() {
                    buildLayout() ;
                    activity.showLoadingDialog(false);
                }
            });

        }
        catch(Exception e){
        }
    }
}
