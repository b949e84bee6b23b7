/*
 * Holds a fragment activity's shared state and its start-up, migration and teardown helpers.
 * Static fields keep app-wide holders that initDisplayAndComponents recreates whenever they are
 * null, while the two release methods release and null them and tear down the WebView and the
 * fragment back stack. applyConfigFlags turns session codes and string resources into boolean
 * flags and sets appId, which the preference-file names in migrateLegacyInstall and
 * initDisplayAndComponents are built from. checkAppVersion, the WebView clients and ZipExtractTask
 * drive asynchronous steps: a version check that leads to an update dialog, loadLanguage or an
 * error alert; page loads whose code-element text reaches friendsFragment; and extraction of the
 * common archive followed by TemplateUnzipTask.
 */
package jp.gartador.uesugishika;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.SensorListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.File;
import java.io.IOException;
import java.util.List;
import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.common.alert.AppInfo;
import jp.gartador.uesugishika.common.dialog.ActionDialog;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.common.method.TokenCipher;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppConfig2;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.BeaconAdInfo;
import jp.gartador.uesugishika.shop.CallbackTask;
import jp.gartador.uesugishika.shop.CouponItem;
import jp.gartador.uesugishika.shop.CouponListInfo;
import jp.gartador.uesugishika.shop.FooterStateHolder;
import jp.gartador.uesugishika.shop.ItemListHolder;
import jp.gartador.uesugishika.shop.ListItem;
import jp.gartador.uesugishika.shop.MemberItem;
import jp.gartador.uesugishika.shop.PaymentInfo;
import jp.gartador.uesugishika.shop.SettingsHolder;
import jp.gartador.uesugishika.shop.ShopCategory;
import jp.gartador.uesugishika.shop.ShopHelper;
import jp.gartador.uesugishika.shop.ShopInfo;
import jp.gartador.uesugishika.shop.ShopMenu;
import jp.gartador.uesugishika.shop.TicketHelper;
import jp.gartador.uesugishika.fragment.FooterFragment;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.FriendsFragment;
import jp.gartador.uesugishika.fragment.NavigationController;
import jp.gartador.uesugishika.fragment.PageFragment;
import jp.gartador.uesugishika.fragment.PointInfoFragment;
import jp.gartador.uesugishika.fragment.SettingFragment;
import jp.gartador.uesugishika.fragment.pages.CouponFragment;
import jp.gartador.uesugishika.fragment.pages.CouponListFragment;
import jp.gartador.uesugishika.fragment.pages.DetailData;
import jp.gartador.uesugishika.network.api.ApiRequester;
import jp.gartador.uesugishika.network.api.VersionChecker;
import jp.gartador.uesugishika.storage.AppStorage;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * <pre>
 * スマホアプリ用のメインActivityクラスです。
 * </pre>
 */
public class RootActivityImpl extends FragmentActivity implements SensorListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, BeaconHost.BeaconCallback,
        ActionDialog.ActionDialogCallback, FragmentCallback.FragmentListener, ApiRequester.ApiResponseCallback {

    /** shareAppPref */
    public static AppConfig2 appInfo;
    /** shareUserInfo */
    public static AccountInfo userInfo;
    /** shareRegistInfo */
    public static AccountInfo registUserInfo;
    /** shareMbrSynchronizer */
    public static MemberItem syncWorker;
    public static boolean globalFlag;
    /**
     * Compared against currentScreen in applyConfigFlags; a match sets hasPendingRequest.
     */
    private static String ownerCode;
    /**
     * Set by initDisplayAndComponents to the density bucket name ("hdpi" through "xxxhdpi") chosen
     * from the display density factor.
     */
    private static String deviceResolution;

    /** shareHomeInfo */
    public static ItemListHolder itemList = new ItemListHolder();
    /** shareBaseInfo */
    public static SettingsHolder baseInfo = new SettingsHolder();
    /** shareSessionHolder */
    public static FooterStateHolder sessionHolder = new FooterStateHolder();
    /** shareValueHolder */
    public static CallbackTask prefsHolder = new CallbackTask();
    /** shareShopInfo */
    public static ShopInfo couponInfo = new ShopInfo();
    /** sharedCardInfo */
    public static PaymentInfo shopList = new PaymentInfo();
    /** shareCouponGroupInfo */
    public static ShopCategory extraInfo = new ShopCategory();
    /** shareCouponInfo */
    public static ShopMenu menuInfo = new ShopMenu();
    /** shareEventListInfo */
    public static CouponItem eventRouter = new CouponItem();
    /**
     * Cleared and nulled by both release methods, and recreated by initDisplayAndComponents when
     * null.
     */
    public static CouponListInfo couponListInfo = new CouponListInfo();
    /** shareShopHelper */
    public static ShopHelper shopHelper = new ShopHelper();
    /** shareTicketInfo */
    public static TicketHelper ticketHelper = new TicketHelper();
    /**
     * Recreated by initDisplayAndComponents when null; neither release method touches it, so it
     * keeps its contents across a release.
     */
    public static BeaconAdInfo beaconAdInfo = new BeaconAdInfo();
    /** sharePointInfo */
    public static ListItem pointInfo = new ListItem();

    /** Session Expired Flag */
    public boolean futurePayFromDetail;
    /** Extra Page Flag */
    public boolean futurePayFromShop;
    /** pending flag */
    public boolean isLoading;
    /** bussy link flag */
    public boolean busy;

    /** app type info */
    public String currentScreen;

    /** 共有clientオブジェクトです。 */
    public ApiRequester networkClient;

    /**
     * Receives the non-empty text of every JavaScript alert raised in the WebView, through
     * JsAlertChromeClient.
     */
    public FriendsFragment friendsFragment;
    /** ヘッダーFragment */
    public NavigationController headerFragment;
    public SettingFragment homeFragment;
    /** フッターFragment */
    public FooterFragment footerFragment;
    public CouponListFragment couponFragment;
    /** infoFragments */
    public PointInfoFragment infoFragment;
    public DetailData detailFragment;
    public CouponFragment addressForm;

    /** インストール完了済みかどうか */
    public boolean futurePayRegist;

    /**
     * Copied from the session code in applyConfigFlags and used to name preference files and keys,
     * so it must be set before migrateLegacyInstall or initDisplayAndComponents runs; string
     * concatenation with a null value would otherwise yield a file name ending in "null".
     */
    public String appId;
    /** latest loaded html */
    public String lastUrl;

    /**
     * Set to this activity in initDisplayAndComponents; only used there to reach resources and
     * display metrics.
     */
    private Context appContext;
    /**
     * Filled by initDisplayAndComponents; the update dialog, error alert and page-load spinner all
     * read strings from it, so that method must run before any of them.
     */
    Resources resources;
    /** FragmentManager */
    private FragmentManager fragmentManager;
    /**
     * Created once and kept for the activity's lifetime; only the null check in
     * initDisplayAndComponents assigns it.
     */
    private PageFragment pageFragment;

    /** update check */
    private VersionChecker updateChecker;
    /** update dialog */
    private AlertDialog updateDialog;

    /** back flag */
    public boolean hasPendingRequest;
    public AppInfo alertPresenter;
    /**
     * Obtained only after CookieSyncManager.createInstance has run, since the sync manager must
     * exist before cookie access on older platform versions.
     */
    CookieManager cookieManager;
    /**
     * Holds the display's horizontal dpi truncated to an int, assigned in
     * initDisplayAndComponents.
     */
    public int currentTab;
    public final String logTag;

    /** プッシュ関連情報(インストールID) */
    private String installTag;

    /**
     * Set true in applyConfigFlags when the session code matches one fixed value; never reset
     * there.
     */
    public boolean active;
    public boolean isLoading2;
    /** 商品登録フラグ */
    public boolean flagI;
    /**
     * Set true in applyConfigFlags when currentScreen equals "200".
     */
    boolean couponPending;
    public final int mainFeedId;

    /** 画面サイズ横サイズ */
    public float scale;
    /** 画面サイズ縦サイズ */
    private float screenHeight;
    /** 画面横サイズレート */
    private float widthRatio;
    /**
     * 15.3% of the screen width in pixels; for a 1080-pixel-wide screen this is 1080 × 0.153 =
     * 165.24.
     */
    private float rowSpacing;
    /**
     * Computed from the width, exactly like widthRatio, so both always hold the same value.
     */
    private float heightRatio;
    /** デバイス解像度スケール */
    private float densityScale;
    /**
     * Only assigned when the density factor is above 1.5; on lower densities it keeps whatever
     * value it already had.
     */
    public float density;

    /**
     * Reset to false at the start of every initDisplayAndComponents call.
     */
    private boolean callPending;
    public boolean isDialogShown;
    public final boolean isDebugBuild;
    /** サーチモードフラグ */
    public boolean isAppSearchMode;
    /** お気に入りフラグ */
    public boolean favoriteMode;
    boolean isDataReady;

    /**
     * 音楽鳴動クラスです。
     */
    public MediaPlayer audioPlayer;
    /**
     * Created from the shake sound resource, alongside audioPlayer, which uses the push sound.
     */
    public MediaPlayer alertPlayer;
    /**
     * バイブレータークラスです。
     */
    private Vibrator vibrator;

    /**
     * customizeEnabledフラグ
     */
    public boolean customizeEnabled;

    /**
     * menuFooterImage
     */
    public boolean isInsideMenuFooter;

    /**
     * maxSyopFlag
     */
    public boolean maxShopFlag;
    /**
     * register name & mail flag
     */
    public boolean registerNameFlag;

    /**
     * branchTypeOne
     */
    public boolean branchTypeOne;
    /**
     * branchTypeTwo
     */
    public boolean branchTypeTwo;
    /**
     * branchTypeThree
     */
    public boolean branchTypeThree;
    /**
     * branchTypeFour
     */
    public boolean branchTypeFour;

    /**
     * salesOnlineFlag
     */
    public boolean salesOnlineFlag;

    /**
     * Releases and nulls most shared holders, destroys the WebView and empties the back stack, but
     * keeps baseInfo and appInfo; releaseAllComponents does the same and also drops those two.
     * registUserInfo, itemList, shopHelper, ticketHelper, beaconAdInfo and pointInfo stay
     * untouched by both methods. Every holder nulled here is rebuilt by the null checks in
     * initDisplayAndComponents.
     */
    private void releaseCachedResources() {
        networkClient = null;
        // Each holder is released before its field is nulled, and the null guard lets the method
        // run twice without a NullPointerException.
        if (userInfo != null) userInfo.release();
        userInfo = null;
        if (sessionHolder != null) sessionHolder.release();
        sessionHolder = null;
        if (prefsHolder != null) prefsHolder.release();
        prefsHolder = null;
        if (syncWorker != null) syncWorker.release();
        syncWorker = null;
        if (couponInfo != null) couponInfo.release();
        couponInfo = null;
        if (shopList != null) shopList.release();
        shopList = null;
        if (extraInfo != null) extraInfo.release();
        extraInfo = null;
        if (menuInfo != null) menuInfo.release();
        menuInfo = null;
        if (eventRouter != null) eventRouter.release();
        eventRouter = null;
        // The coupon list is emptied with clear() rather than release(), then dropped like the
        // others.
        if (couponListInfo != null) couponListInfo.clear();
        couponListInfo = null;

        if (webView != null) {
            // Loading is stopped and both clients are detached before destroy(), so no page or
            // alert callback can reach this activity while the view is torn down.
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }

        FragmentManager fm = getSupportFragmentManager();
        // popBackStack only queues a pop, so the entry count is read once up front and one pop is
        // queued per entry; re-reading the count inside the loop would not see it drop.
        int backCount = fm.getBackStackEntryCount();
        while (backCount-->0){
            fm.popBackStack();
        }
        // Only a hint to the runtime to collect the objects just dropped; nothing here depends on
        // it running.
        System.gc();

    }

    /**
     * Full teardown: the same steps as releaseCachedResources plus releasing and nulling baseInfo
     * and appInfo, so a following initDisplayAndComponents call rebuilds those as well.
     */
    private void releaseAllComponents() {
        networkClient = null;
        if (baseInfo != null) baseInfo.release();
        baseInfo = null;
        if (appInfo != null) appInfo.release();
        appInfo = null;
        if (userInfo != null) userInfo.release();
        userInfo = null;
        if (sessionHolder != null) sessionHolder.release();
        sessionHolder = null;
        if (prefsHolder != null) prefsHolder.release();
        prefsHolder = null;
        if (syncWorker != null) syncWorker.release();
        syncWorker = null;
        if (couponInfo != null) couponInfo.release();
        couponInfo = null;
        if (shopList != null) shopList.release();
        shopList = null;
        if (extraInfo != null) extraInfo.release();
        extraInfo = null;
        if (menuInfo != null) menuInfo.release();
        menuInfo = null;
        if (eventRouter != null) eventRouter.release();
        eventRouter = null;
        if (couponListInfo != null) couponListInfo.clear();
        couponListInfo = null;
        if (webView != null){
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }

        FragmentManager fm = getSupportFragmentManager();
        int backCount = fm.getBackStackEntryCount();
        while (backCount-->0){
            fm.popBackStack();
        }
        System.gc();
    }

    /**
     * Derives boolean flags from the session code, the branch type, currentScreen and string
     * resources that hold "1" for on. Apart from favoriteMode, flags are only ever set to true, so
     * repeated calls keep earlier values. currentScreen must be non-null, or the equals calls
     * throw.
     */
    private void applyConfigFlags() {
        Resources r = getResources();

        if (AppSession.getInstance().getCode().equals("104")) {
            active = true;
        }
        if (AppSession.getInstance().getCode().equals("10")) {
            isLoading2 = true;
        }

        if (AppSession.getInstance().getCode().equals("700")) {
            flagI = true;
        }
        String mbr_flag = r.getString(R.string.custom_member_flag);
        if (mbr_flag.equals("1")) {
            isAppSearchMode = true;
        }
        // favoriteMode is the inverse of the session's setting switch: enabled gives false,
        // disabled gives true.
        if (AppSession.getInstance().isSettingEnabled()) {
            favoriteMode = false;
        } else {
            favoriteMode = true;
        }
        if (currentScreen.equals(ownerCode)) {
            hasPendingRequest = true;
        }
        if (currentScreen.equals("200")) {
            couponPending = true;
        }
        String strSaleOnlineFlag = r.getString(R.string.ticket_display_btn_sales_online);
        if (strSaleOnlineFlag.equals("1")) {
            salesOnlineFlag = true;
        }

        // Any non-zero branch type sets customizeEnabled; 1 to 4 each also set their own flag,
        // while another non-zero value such as 5 sets only customizeEnabled.
        int branchType = AppSession.getInstance().getBranchType();
        if (branchType != 0) {
            customizeEnabled = true;
            if (branchType == 1) {
                branchTypeOne = true;
            } else if(branchType == 2) {
                branchTypeTwo = true;
            } else if(branchType == 3) {
                branchTypeThree = true;
            } else if(branchType == 4) {
                branchTypeFour = true;
            }
        }

        // Assigned here, so applyConfigFlags has to run before any method that builds preference
        // names from appId.
        appId = AppSession.getInstance().getCode();

        if (appId.equals("976")) {
            isInsideMenuFooter = true;
        }

        String max_shop_flg = r.getString(R.string.max_shop_flg);
        if (max_shop_flg.equals("1")) {
            maxShopFlag = true;
        }

        String register_name_flg = r.getString(R.string.register_name_flg);
        if (register_name_flg.equals("1")) {
            registerNameFlag = true;
        }
    }

    /**
     * Starts an asynchronous version check unless an update dialog is already on screen, which
     * stops a second check from stacking dialogs. A result of 1 shows a non-cancelable dialog
     * offering the store page or exit; 0 continues with loadLanguage; any other value shows a
     * generic data error.
     */
    private void checkAppVersion() {
        if (this.updateDialog != null && updateDialog.isShowing())
            return;

        this.updateChecker = new VersionChecker(this);
        updateChecker.setCallback(new VersionChecker.VersionCallback() {
            @Override
            public void onVersionResult(int result) {
                if (result == 1) {
                    // The dialog is built inside a posted Runnable on a Handler tied to the
                    // calling thread's looper, rather than directly in the callback.
                    Handler h = new Handler();
                    h.post(new Runnable() {
                        public void run() {
                            String strTitle = resources.getString(R.string.dialog_update_title);
                            String strMsg = resources.getString(R.string.dialog_app_version_error);
                            String strBtnTxt1 = resources.getString(R.string.dialog_button_exit);
                            String strBtnTxt2 = resources.getString(R.string.dialog_button_googlestore);

                            // An already visible update dialog is dismissed before the new one is
                            // assigned, so at most one is ever shown.
                            if (updateDialog != null && updateDialog.isShowing()) {
                                updateDialog.dismiss();
                            }
                            updateDialog = new AlertDialog.Builder(RootActivityImpl.this).setTitle(strTitle)
                                    .setMessage(strMsg)
                                    // ボタン1の設定
                                    .setNegativeButton(strBtnTxt2, new DialogInterface.OnClickListener() {
                                        // ボタンをクリックしたときの動作
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // GooglePlay起動
                                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                                            // Opens this app's store listing; the URI is built
                                            // from getPackageName(), so it follows whatever
                                            // package the app is installed as.
                                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(i);
                                            dialog.dismiss();
                                            // Clearing the field lets the next checkAppVersion
                                            // call pass its guard and check again.
                                            updateDialog = null;
                                        }
                                    })
                                    // ボタン2の設定
                                    .setPositiveButton(strBtnTxt1, new DialogInterface.OnClickListener() {
                                            // ボタンをクリックしたときの動作
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Exiting simply finishes the activity, because the
                                                // dialog cannot be dismissed any other way.
                                                finish();
                                                }
                                                }).show();

                            // 戻るボタンを無視する
                            updateDialog.setCancelable(false);
                            }
                    });
                } else if (result == 0) {
                        // Only the up-to-date result continues start-up.
                        loadLanguage();
                } else {

                    String strTitle = resources.getString(R.string.dialog_error_title);
                    String strMsg = resources.getString(R.string.dialog_error_get_data);
                    String strClose = resources.getString(R.string.dialog_button_close);

                    // Covers every result other than 0 and 1, for example a failed request.
                    showAlertDialog(strTitle, strMsg, strClose);

                }
            }
        });
        updateChecker.check(this);
    }

    // カスタムWebChromeClient
    private class JsAlertChromeClient extends WebChromeClient
    {

        /**
         * Hides the WebView on every alert, forwards a non-empty message to friendsFragment and
         * confirms the result so the page's alert() call returns. Returning true stops the
         * platform from showing its own alert dialog; an empty or null message hides the view and
         * shows nothing.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            webView.setVisibility(View.INVISIBLE);
            if(message == null || message.length() == 0){
                // 空のメッセージは表示しない
            } else {
                friendsFragment.showMessage(message);
            }
            result.confirm();
            return true;
        }

    }
    // カスタムWebViewClient
    private class PageWebViewClient extends WebViewClient
    {
        /**
         * Created lazily on the first page start and reused for every later page, since
         * onPageFinished only hides it and never dismisses it.
         */
        private ProgressDialog progressDialog;

        public PageWebViewClient() {}

        /**
         * ページが読み込まれたときに呼ばれる
         * ここではProgressDialogを閉じる
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {

            // Expects onPageStarted to have created the dialog first. After hiding it, the
            // injected script reads the first text node of the page's first code element and
            // passes it to alert(), which JsAlertChromeClient then routes to friendsFragment;
            // pages with no code element raise no alert.
            progressDialog.hide();
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        /**
         * ページ読み込みが開始されたときに呼ばれる
         * ここではProgressDialogを開く
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            if (progressDialog == null)
            {
                String strMsg = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(strMsg);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            // Shown on every page start and hidden on every finish, so the spinner stays up for
            // the whole load.
            progressDialog.show();
        }

        /**
         * WebView上でURLをロードするときに呼ばれる
         * ここではロードするURLを調整してからロードする
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // The address is swapped only when twitterAuthUrl is set and the requested URL equals
            // the fixed authorize address exactly; any other URL, including one that differs only
            // in its query, loads unchanged.
            String authUrl;
            if (twitterAuthUrl == null) {
                authUrl = url;
            } else if (url.equals("https://twitter.com/oauth/authorize")){
                authUrl = twitterAuthUrl;
            } else {
                authUrl = url;
            }
            // Loading the URL here and returning true keeps every navigation inside this WebView
            // instead of handing it to another app.
            view.loadUrl(authUrl);
            return true;
        }
    }
    // 共通ZIP展開
    public class ZipExtractTask extends AsyncTask<String, Void, String> {

        /**
         * Extracts common.zip from downloadDir into baseDir, using the session key as the password
         * when the archive is encrypted. If any entry would resolve outside baseDir, nothing is
         * extracted. Read errors, including an IOException from the path check, are swallowed, and
         * the task always returns null, so onPostExecute cannot tell success from failure.
         */
        @Override
        protected String doInBackground(String... params) {
            String extraImg = downloadDir + "/common.zip";
            String extractTarget = baseDir;
            String encKey = AppSession.getInstance().getKey();

            try {
                ZipFile z = new ZipFile(extraImg);
                if (z.isEncrypted()) z.setPassword(encKey);
                File targetDir = new File(extractTarget);
                List headers = z.getFileHeaders();
                if (headers != null) {
                    // Every entry is checked before extractAll, so a single bad name such as
                    // "../x" blocks the whole archive rather than just that file.
                    for (Object header : headers) {
                        if (!isInsideDir(targetDir, ((FileHeader) header).getFileName())) {
                            return null;
                        }
                    }
                }
                z.extractAll(extractTarget);
            } catch (ZipException e) {
                // cannot read zip data
            } catch (IOException e) {
                // cannot read zip data
            }
            return null;
        }

        /**
         * Compares canonical paths so "..", "." and symbolic links are resolved first. With base
         * /base/dir, the entry "img/a.png" gives /base/dir/img/a.png and passes, while "../a.png"
         * gives /base/a.png and fails. A trailing separator is added to the base, so
         * /base/dir2/a.png is not mistaken for a child of /base/dir.
         */
        private boolean isInsideDir(File base, String name) throws IOException {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, name).getCanonicalPath();
            return targetPath.equals(basePath)
                    || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs after every outcome of doInBackground; once extractRetryCount exceeds 3, for
            // example 4, it shows the network error instead of going on, and this task never
            // changes the count itself.
            if (extractRetryCount > 3) {
                showNetworkError();
                return;
            }
            // Chains straight into template extraction, so the two archives are unpacked one after
            // the other.
            new TemplateUnzipTask().execute(new String[0]);
        }

    }

    /**
     * Runs once per preference file: the IS_UPDATE_INSTALL key written at the end makes every
     * later call return at once. It moves INSTALL_TAG to an appId-suffixed key, reporting install
     * completion when the tag is "INSTALL_END", then restores a saved user ID. The restore asks
     * first when a backup ID already exists, and runs silently otherwise.
     */
    private void migrateLegacyInstall() {
        SharedPreferences appPref = getSharedPreferences(AppSession.getInstance().getPrefix() + "_" + appId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = appPref.edit();
        if (appPref.contains("IS_UPDATE_INSTALL")) {
            return;
        }
        // getString returns "" when the key is absent, so the length check skips the move for
        // installs that never stored a tag.
        installTag = appPref.getString("INSTALL_TAG","");
        if (installTag != null && installTag.length() > 0) {
            editor.putString("INSTALL_TAG_" + appId, installTag);
            try {
                if (installTag.equals("INSTALL_END")) {
                    BitmapScaler.reportInstallEnd(this, "", appId);
                }
            } catch (IOException e) { }
            editor.remove("INSTALL_TAG");
            // Committed right away so the renamed key is on disk even if the restore step below
            // throws.
            editor.commit();
        }
        // 保存済みのユーザーIDを復元
        final String userId = appPref.getString("USERS_ID","");
        if(userId != null && userId.length() > 0) {
            String bkId = AppStorage.getInstance(this).getBackupId(appId);
            if (bkId != null && bkId.length() > 0) {
                String strTitle = getResources().getString(R.string.dialog_confirm_title);
                String strMsg = getResources().getString(R.string.dialog_transfer_error);
                String strOK = getResources().getString(R.string.dialog_button_yes);
                String strNO = getResources().getString(R.string.dialog_button_no);
                // The prompt is non-cancelable, so the user has to choose; Yes restores the saved
                // ID, and No leaves both IDs as they are. The method still marks the migration
                // done, so the prompt never comes back.
                new AlertDialog.Builder(this)
                        // set title
                        .setTitle(strTitle)
                        // set message
                        .setMessage("復元可能なモバイル会員番号、" + userId + "が存在します。復元しますか?\nタップ後はアプリを再起動ください。")
                        // button
                        .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // restore
                                AppStorage.getInstance(RootActivityImpl.this).restoreUser(appId,userId);
                            }
                        })
                        .setNegativeButton(strNO, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show()
                        // キャンセル不可
                        .setCancelable(false);
            } else {
                AppStorage.getInstance(this).restoreUser(appId,userId);
            }

        }

        // Written whether or not anything was migrated, which is what makes the early return above
        // stop later runs.
        editor.putBoolean("IS_UPDATE_INSTALL", true).commit();

    }

    /**
     * Measures the display, picks a density bucket and scale ratios, then creates every shared
     * holder, fragment and helper that is still null, so the teardown methods can be followed by
     * this one. It also creates both media players and the vibrator, and records from the
     * appId-named preferences whether installation finished, storing that as FuturePayRegist.
     */
    private void initDisplayAndComponents() {
        callPending = false;

        appContext = this;
        resources = appContext.getResources();

        fragmentManager = getSupportFragmentManager();

        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Despite its name, scale holds the screen width in pixels, and every ratio below is
        // derived from it.
        scale = point.x;
        screenHeight = point.y;

        float dnstyFactor = getResources().getDisplayMetrics().density;
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        int deviceDpi = dm.densityDpi;
        currentTab = (int) dm.xdpi;

        // 画面密度ごとの基準幅
        int screenRes = 0;
        if (dnstyFactor <= 1.5) {
            screenRes = 540;
            deviceResolution = "hdpi";
            densityScale = 0.75f;
        } else if (dnstyFactor > 1.5 && dnstyFactor < 2.5) {
            screenRes = 720;
            deviceResolution = "xhdpi";
            densityScale = 1.0f;
            density = deviceDpi / 320.0f;
        } else if (dnstyFactor >= 2.5 && dnstyFactor < 3.5) {
            screenRes = 1080;
            deviceResolution = "xxhdpi";
            densityScale = 1.5f;
            density = deviceDpi / 480.0f;
        } else if (dnstyFactor >= 3.5) {
            screenRes = 1440;
            deviceResolution = "xxxhdpi";
            densityScale = 2.0f;
            density = deviceDpi / 560.0f;
        }
        widthRatio = scale / screenRes;
        rowSpacing = scale * 0.153f;
        heightRatio = scale / screenRes;
        if (networkClient == null) {
            networkClient = new ApiRequester(this);
            networkClient.setCallback(this);
        }
        if (itemList == null) {
            itemList = new ItemListHolder();
        }
        // Runs on every call, even when itemList already exists, so the holder always has the
        // current display size.
        itemList.setDisplaySize(scale, screenHeight);
        if (baseInfo == null) {
            baseInfo = new SettingsHolder();
        }
        if (appInfo == null) {
            appInfo = new AppConfig2(this);
        }
        if (userInfo == null) {
            userInfo = new AccountInfo(this);
        }
        if (registUserInfo == null) {
            registUserInfo = new AccountInfo(this);
        }
        if (sessionHolder == null) {
            sessionHolder = new FooterStateHolder();
        }
        if (prefsHolder == null) {
            prefsHolder = new CallbackTask();
        }
        if (syncWorker == null) {
            syncWorker = new MemberItem(this);
        }
        if (couponInfo == null) {
            couponInfo = new ShopInfo();
        }
        if (shopList == null) {
            shopList = new PaymentInfo();
        }
        if (extraInfo == null) {
            extraInfo = new ShopCategory();
        }
        if (menuInfo == null) {
            menuInfo = new ShopMenu();
        }
        if (eventRouter == null) {
            eventRouter = new CouponItem();
        }
        if (couponListInfo == null) {
            couponListInfo = new CouponListInfo();
        }
        if (shopHelper == null) {
            shopHelper = new ShopHelper();
        }
        if (ticketHelper == null) {
            ticketHelper = new TicketHelper();
        }
        if (beaconAdInfo == null) {
            beaconAdInfo = new BeaconAdInfo();
        }
        if (pointInfo == null) {
            pointInfo = new ListItem();
        }
        if (pageFragment == null) {
            pageFragment = new PageFragment();
        }
        if (addressForm == null) {
            addressForm = new CouponFragment();
        }
        if (alertPresenter == null) {
            alertPresenter = new AppInfo(this);
        }
        if (cookieManager == null) {
            CookieSyncManager.createInstance(this);
            cookieManager = CookieManager.getInstance();
        }
        // New players are created on every call without releasing earlier ones held in these
        // fields.
        audioPlayer = MediaPlayer.create(this, R.raw.push_sound);
        alertPlayer = MediaPlayer.create(this, R.raw.shake_sound);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        SharedPreferences appPref = getSharedPreferences(AppSession.getInstance().getPrefix() + "_" + appId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit();
        // Reads the key that migrateLegacyInstall writes, so install status is only true after
        // that migration has moved an "INSTALL_END" tag.
        installTag = appPref.getString("INSTALL_TAG_" + appId, "");
        futurePayRegist = installTag.equals("INSTALL_END");
        editor.putBoolean("FuturePayRegist", futurePayRegist);
        editor.commit();
    }

    /**
     * Runs only while CRYPT_TYPE is 0 or absent. Each stored OAuth value is Base64-decoded,
     * decrypted with the current cryptType, encrypted again with that same cryptType and
     * Base64-encoded back. CRYPT_TYPE is then set to 1, so later calls skip the block. The
     * preference name uses the session code directly, which matches appId once applyConfigFlags
     * has run.
     */
    private void migrateTokenEncryption() {
        SharedPreferences appPref = getSharedPreferences(AppSession.getInstance().getPrefix() + "_" + AppSession.getInstance().getCode(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = appPref.edit();

        // 暗号タイプ取得
        int cryptType = appPref.getInt("CRYPT_TYPE", 0);

        if(cryptType == 0){
            // 旧形式で保存された値を読み直して保存し直す
            String accessSecret = null;

            // アクセストークンの取得
            String storedToken = appPref.getString("OAUTH_TOKEN", null);
            String accessToken;
            if (storedToken != null) {
                // b64デコード => 復号
                accessToken = new String(new TokenCipher(getApplicationContext()).decrypt(Base64.decode(storedToken, Base64.DEFAULT), cryptType));
            } else {
                accessToken = null;
            }

            String storedSecret = appPref.getString("OAUTH_TOKEN_SECRET", null);
            if (storedSecret != null) {
                // b64デコード => 復号
                accessSecret = new String(new TokenCipher(getApplicationContext()).decrypt(Base64.decode(storedSecret, Base64.DEFAULT), cryptType));
            } else {
                accessSecret = null;
            }

            // 保存
            if (accessToken != null) {
                editor.putString("OAUTH_TOKEN", Base64.encodeToString(new TokenCipher(getApplicationContext()).encrypt(accessToken, cryptType), Base64.DEFAULT));
            }
            if (accessSecret != null) {
                editor.putString("OAUTH_TOKEN_SECRET", Base64.encodeToString(new TokenCipher(getApplicationContext()).encrypt(accessSecret, cryptType), Base64.DEFAULT));
            }
            editor.putInt("CRYPT_TYPE", 1);
            // apply() writes to disk asynchronously, unlike the commit() calls elsewhere, so the
            // new values are visible in memory at once but may not be on disk yet.
            editor.apply();
        }
    }
}
