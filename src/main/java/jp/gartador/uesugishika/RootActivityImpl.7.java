/*
 * Hosts the app's main screen as a fragment activity and drives its server traffic through
 * dispatchRequest, a long chain of string-named steps. Most branches build a query string from the
 * shared static account (userInfo) and app settings (appInfo), then call networkClient.request
 * with an API name, this activity, the parameters and the name of another branch of the same
 * method, so one user action runs as a series of branch calls. Branches that end a chain hide the
 * loading dialog, refresh or swap fragments, or show an alert, often posting the UI work to the
 * main looper. Two web view clients let an embedded page hand a PIN back through a JavaScript
 * alert. Any exception thrown inside dispatchRequest ends in checkConnection.
 */
package jp.gartador.uesugishika;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableStringBuilder;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.common.alert.AppInfo;
import jp.gartador.uesugishika.common.base.BaseFragment;
import jp.gartador.uesugishika.common.favorite.NavigationDrawerView;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.fragment.CouponScratchFragment;
import jp.gartador.uesugishika.fragment.MemberListFragment;
import jp.gartador.uesugishika.fragment.MemberNumberFragment;
import jp.gartador.uesugishika.fragment.NewsListFragment;
import jp.gartador.uesugishika.fragment.PendingFragment;
import jp.gartador.uesugishika.fragment.PointFragment;
import jp.gartador.uesugishika.fragment.PointInfoFragment;
import jp.gartador.uesugishika.fragment.PopupFragment;
import jp.gartador.uesugishika.fragment.SettingFragment;
import jp.gartador.uesugishika.fragment.code.ChangeCodeFragment;
import jp.gartador.uesugishika.fragment.form.MyCarDataFragment;
import jp.gartador.uesugishika.fragment.form.MyCarLoginFragment;
import jp.gartador.uesugishika.fragment.futurepay.FuturePayFragment;
import jp.gartador.uesugishika.fragment.futurepay.FuturePayShopFragment;
import jp.gartador.uesugishika.fragment.push.PushSettingHelper;
import jp.gartador.uesugishika.fragment.qrcode.QrStampFragment;
import jp.gartador.uesugishika.fragment.register.FuturePayRegisterFragment;
import jp.gartador.uesugishika.fragment.search.SearchSelector;
import jp.gartador.uesugishika.fragment.ticket.QrTicketResult;
import jp.gartador.uesugishika.fragment.ticket.TicketDetailFragment;
import jp.gartador.uesugishika.fragment.ticket.TicketListFragment;
import jp.gartador.uesugishika.fragment.ticket.TicketUseResult;
import jp.gartador.uesugishika.fragment.transfer.TransferFragment;
import jp.gartador.uesugishika.network.api.ApiRequester;
import jp.gartador.uesugishika.network.api.VersionChecker;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppConfig2;
import jp.gartador.uesugishika.shop.AppConfig3;
import jp.gartador.uesugishika.shop.AppItem;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.FooterStateHolder;
import jp.gartador.uesugishika.shop.ListItem;
import jp.gartador.uesugishika.shop.MemberStatus;
import jp.gartador.uesugishika.shop.MenuData;
import jp.gartador.uesugishika.shop.MyCarData;
import jp.gartador.uesugishika.shop.MyCarLoginResult;
import jp.gartador.uesugishika.shop.ResponseParser;
import jp.gartador.uesugishika.shop.SettingsStore;
import jp.gartador.uesugishika.storage.AppStorage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the single callback target for the sensor, the Google API client, the beacon host,
 * fragments, popups and the API requester, so replies from all of them land on this one object and
 * its fields. The public static fields below belong to the class rather than to an instance, and
 * the request branches read and write them directly.
 */
public class RootActivityImpl extends FragmentActivity
        implements
        SensorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconHost.Listener,
        BaseFragment.Listener,
        PopupFragment.Listener,
        ApiRequester.Callback {

    public static boolean isReady;
    /**
     * Feature switches for the current app; dispatchRequest reads isFavoriteEnabled,
     * isShopSelectable, isBeaconAdEnabled and isStampCouponPopup to choose between branches, and
     * the stamp quantity getters to build stamp parameters.
     */
    public static AppConfig2 appInfo;
    /**
     * The current user's account record; getUserId supplies the id or users_id value of almost
     * every request built below, and the transfer code, push token, profile fields and membership
     * numbers are also read from here.
     */
    public static AccountInfo userInfo;
    /**
     * Sent as the language parameter of every UPDATE_LANGUAGE request, together with the device's
     * UTC offset.
     */
    public static String language;
    public static boolean appDebug;
    /**
     * Read for getStampCount when a completed stamp card is exchanged for a coupon.
     */
    public static FooterStateHolder sessionHolder = new FooterStateHolder();
    /**
     * Holds an action name and its data, which STAMP_COUPON_REQUEST replays through sendEvent
     * after asking for the coupon list.
     */
    public static MenuData stampCouponInfo = new MenuData();
    /**
     * Its resultCode decides what GET_POINT_REQUEST_END and GET_POINT_RESULT show; a code of 100
     * leads to the point detail screen.
     */
    public static ListItem pointInfo = new ListItem();
    /**
     * Its shop list is checked 500 ms after each shop search reply; an empty list produces the
     * shop code error alert instead of navigation.
     */
    public static AppItem sectionStore = new AppItem();
    /**
     * Supplies appsId for the push token ownership check in CHECK_DEVICE_REQUEST_START, which does
     * not use the appId field.
     */
    public static SettingsStore accountSettings = new SettingsStore();
    /**
     * Its status string, compared with 1 and 4, decides whether ZUTTORIDE_GET_INFO fetches member
     * data or shows one of two error dialogs.
     */
    public static MemberStatus memberStatus = new MemberStatus();
    /**
     * Cleared and filled again from each car info reply; its car count chooses between the car
     * data screen and the login screen.
     */
    public static MyCarData myCarInfo = new MyCarData();
    /**
     * Cleared before each update reply is parsed, so a status left from an earlier reply is not
     * read.
     */
    public static AppConfig3 mycarUpdateResult = new AppConfig3();
    /**
     * Parsed from each login reply and cleared when a later car info fetch returns no cars.
     */
    public static MyCarLoginResult mycarLoginResult = new MyCarLoginResult();
    public boolean isAppSearchMode;
    public String transferCode;
    public int activeAppType;
    /**
     * Source of the selected shop ids added to user registration when isMypageRequested is true.
     */
    public FuturePayShopFragment contentFragment;
    public SearchSelector searchSelector;
    /**
     * Supplies extra user parameters and shop ids for registration when isMypageRequested is
     * false, and the user parameters of the FUTURE_PAY_USER steps; it is told onRegistered when
     * that update succeeds.
     */
    public FuturePayFragment futurePayFragment;
    /**
     * Sends every request in dispatchRequest; each branch copies it into a local variable just
     * before calling request.
     */
    public ApiRequester networkClient;
    /**
     * Told onNameUpdated or onNumberDeleted on the main thread after a membership number change
     * and the user re-fetch that follows it.
     */
    public MemberListFragment memberListFragment;
    /**
     * Provides the picked profile image URI and receives the uploaded image id in the settings
     * photo flow.
     */
    public SettingFragment homeFragment;
    /**
     * Created lazily on the first point result whose code is not 100, then reused.
     */
    public PointFragment pointFragment;
    /**
     * Created lazily on the first point result with code 100, then reused.
     */
    public PointInfoFragment infoFragment;
    /**
     * Reloaded when a car info update still returns at least one car.
     */
    public MyCarDataFragment myCarDataFragment;
    /**
     * Chooses where a successful FUTURE_PAY_REGIST_NUMBER reply leads: the start screen when
     * false, the future pay detail screen when true.
     */
    public boolean futurePayFromDetail;
    /**
     * Push target ids filled from AppStorage in PUSH_NOTIFICATION_END; the text null in storage
     * marks no pending target of that kind.
     */
    String pushNewsId;
    String pushCouponId;
    String pushTicketId;
    /**
     * Keys the shared preferences file name, the stored user id, the coupon time and the push ids,
     * and is sent as apps_id in several requests.
     */
    public String appId;
    /**
     * Sent as TYPE_VALUE with TYPE search_word when a word search returns shops.
     */
    public String searchWord;
    /**
     * When it holds elements after registration it is saved to AppStorage and its length is copied
     * into itemCount.
     */
    public JSONArray appJsonArray;
    private Context appContext;
    Resources resources;
    private FragmentManager fragmentManager;
    /**
     * Its input box holds the code typed for moving to an existing account; the input is reset
     * when that code is not found.
     */
    private TransferFragment shopCodeFragment;
    private ChangeCodeFragment changeCodeFragment;
    private MemberNumberFragment memberNumberFragment;
    /**
     * Holds the pending timeline post: its text, the images still to upload, the collected image
     * ids and the remove parameters, plus the busy flag checked before posting or removing.
     */
    private PendingFragment avatarFragment;
    /**
     * Reloaded after a news item is marked as read.
     */
    private NewsListFragment newsFragment2;
    /**
     * Reloaded after a scratch is cleared, and told the result of each coupon use request.
     */
    private CouponScratchFragment couponScratchFragment;
    private TicketListFragment ticketListFragment;
    private TicketDetailFragment ticketDetailFragment;
    /**
     * Supplies the number parameters of FUTURE_PAY_REGIST_NUMBER and receives onRegistered and
     * onActivated.
     */
    private FuturePayRegisterFragment futurePayFragment2;
    /**
     * Told onLoginFailed for every login reply whose status is not 100.
     */
    private MyCarLoginFragment myCarLoginFragment;
    public boolean hasPendingRequest;
    public AppInfo alertPresenter;
    public DrawerLayout drawerLayout;
    public NavigationDrawerView commonDialogHelper;
    CookieManager cookieManager;
    public int currentTab;
    public boolean favoriteMode;
    public final String logTag;
    /**
     * Compared with INSTALL_END before each sendInstallProgress call, so progress is not sent
     * again once that tag is set.
     */
    private String installTag;
    /**
     * Non-null while one of the guarded error dialogs built in dispatchRequest is open; further
     * errors of those kinds show nothing until that dialog's button sets it back to null.
     */
    private AlertDialog activeDialog;
    public boolean isForeground;
    /**
     * When true, the member card step sends all four membership number parts joined by commas
     * instead of the single card number.
     */
    public boolean isLoading2;
    public boolean flagI;
    boolean isPaused;
    int retryCount;
    public final int permissionRequestCode;
    public final int settingsRequestCode;
    /**
     * Set true in most branches that show the loading dialog and false in most that hide it, and
     * in a few branches changed without touching the dialog.
     */
    public boolean flagS;
    public float density;
    public float scale;
    public boolean flagZ;
    /**
     * When true, several registration steps show toasts carrying fixed codes as they run.
     */
    public boolean isLocked;
    /**
     * Chooses the source of registration parameters: contentFragment's shop ids when true,
     * futurePayFragment's user parameters and shop ids when false; when true a push settings
     * update may also run.
     */
    public boolean isMypageRequested;
    public boolean isDialogShown;
    public boolean isMapVisible;
    public String currentScreen;
    boolean wifiConnected;
    /**
     * Retry counter shared by the future pay user, number and activate steps; a value above 5 when
     * the next reply arrives resets it to 0 and shows the registration error alert.
     */
    private int adCounter;
    /**
     * Cleared once the unread stamp step refreshes the fragments.
     */
    private boolean forceAd;
    /**
     * One-shot: when set and stamp coupon popups are on, STAMP_COUPON_REQUEST clears it and
     * replays stampCouponInfo's action.
     */
    private boolean stampAddPending;
    /**
     * Cleared just before the QR stamp and ticket use error alerts are shown.
     */
    private boolean alertPending;
    /**
     * Set when a timeline post removal starts.
     */
    public boolean timelineRemoving;
    /**
     * When false, registration saves the user id and may send install progress even without an app
     * JSON array.
     */
    public boolean customizeEnabled;
    /**
     * Sent as TYPE_VALUE with TYPE industry_category when a category search returns shops.
     */
    public String industryCategory;
    /**
     * Set to the length of appJsonArray when that array is saved after registration.
     */
    public int itemCount;
    /**
     * One-shot: when set, ZUTTORIDE_LOGIN_END clears it and pops the back stack instead of opening
     * the car list.
     */
    public boolean popAfterZuttorideLogin;
    /**
     * Key for the stored token used in ZUTTORIDE_GET_INFO.
     */
    public String currentScreenId;
    /**
     * Chooses the move_list_shop screen after a shop search; it is tested before branchTypeTwo, so
     * it wins when both are true.
     */
    public boolean branchTypeOne;
    /**
     * Chooses move_list_shop_wagamachi after a shop search when branchTypeOne is false; with both
     * false, a search that found shops leads nowhere.
     */
    public boolean branchTypeTwo;
    /**
     * Cleared five seconds after a successful QR ticket reply, or at once after a failed one.
     */
    public boolean qrTicketCooldown;

    /**
     * Receives the PIN that TwitterWebViewClient's injected script raises as a JavaScript alert
     * once a page has finished loading.
     */
    private class TwitterChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // 4 is View.INVISIBLE, so the progress view is hidden but keeps its place in the
            // layout.
            RootActivityImpl.this.twitterProgressView.setVisibility(4);
            // Confirming completes the alert call inside the page; without it the page's script
            // would stay blocked waiting for a result.
            result.confirm();
            // Pages without a code element raise no alert, and an empty alert text is skipped, so
            // onPinReceived only ever sees a non-empty message.
            if (message != null && message.length() != 0) {
                RootActivityImpl.this.twitterHelper.onPinReceived(message);
            }
            // Returning true tells the web view the alert was handled, so it shows no dialog of
            // its own.
            return true;
        }
    }

    /**
     * Shows a spinner dialog while each page loads and, once loading finishes, runs a script that
     * looks for the PIN on the page.
     */
    private class TwitterWebViewClient extends WebViewClient {
        /**
         * Created on the first page start and reused for every later page loaded through this
         * client.
         */
        private ProgressDialog progressDialog;

        public TwitterWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // hide keeps the dialog object, so onPageStarted can show the same one again; the PIN
            // script runs after every finished page, redirects included.
            progressDialog.hide();
            // The authorization page shows the PIN in a <code> element; hand it over through an alert
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Built once per client with the loading message; style 0 is
            // ProgressDialog.STYLE_SPINNER.
            if (progressDialog == null) {
                String message = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(0);
            }
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded in this same view; a URL exactly equal to the authorize
            // address is swapped for twitterAuthorizeUrl when that is set, while any other URL,
            // including the authorize address with a query string, loads unchanged.
            view.loadUrl(RootActivityImpl.this.twitterAuthorizeUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ? RootActivityImpl.this.twitterAuthorizeUrl : url);
            // True means the web view does not also load the original URL itself.
            return true;
        }
    }

    // Handles one step of the server request chain: action names the step, response carries the
    // server's answer or the parameters for the next request.
    public void dispatchRequest(String action, String response, Object any) {

        // Every branch runs inside this try, so a parse error, an unset fragment, a bad cast of
        // any, a thread without a looper or a failed number conversion ends in checkConnection
        // instead of escaping the method.
        try {
            // Each branch copies the field here right before calling request; the local keeps
            // nothing between calls.
            ApiRequester networkClient;

            // First step of the start-up chain. With a stored user id and transfer code, and
            // favorites and beacon ads off, the chain runs BASE_THEMA_REQUEST, APP_INFO_REQUEST,
            // USER_INFO_REQUEST, BADGE_UPDATE_REQUEST, NEWS_INFO_REQUEST and MENU_INFO_REQUEST,
            // which calls finishInitialRequests.
            if (action.equals("BASE_THEMA_REQUEST_START")) {

                // スピナー追加
                flagS = true;
                // Cleared at each start of the chain; no branch of this method sets it to true.
                flagZ = false;
                showLoadingDialog(true);

                networkClient = this.networkClient;
                // The fourth argument names the branch of this method that continues the chain,
                // here BASE_THEMA_REQUEST.
                networkClient.request("BASE_REQUEST", this, null, "BASE_THEMA_REQUEST");

            } else if (action.equals("BASE_THEMA_REQUEST")) {

                networkClient = this.networkClient;
                networkClient.request("APPS_REQUEST", this, null, "APP_INFO_REQUEST");

            } else if (action.equals("APP_INFO_REQUEST")) {

                AppStorage appFilemanager = AppStorage.getInstance(this);
                // An empty stored id means this device has no account for appId yet, so the user
                // steps are skipped and the chain goes straight to the menu.
                String storedUserId = appFilemanager.getUserId(appId);

                if (!storedUserId.equals("")) {

                    String param = "id=" + storedUserId;
                    networkClient = this.networkClient;
                    // Two requests leave back to back: the user fetch continues the chain, while
                    // the continuation UPDATE_LANGUAGE matches no test in this method, so a call
                    // with it does nothing here.
                    networkClient.request("USER_REQUEST", this, param, "USER_INFO_REQUEST");

                    // The GMT calendar only supplies the current instant; SimpleDateFormat formats
                    // it in the device's default zone, so a device nine hours ahead of UTC sends
                    // +0900 and one on UTC sends +0000.
                    Date time = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
                    String timezone = new SimpleDateFormat("Z").format(time);

                    String userId = userInfo.getUserId();
                    // Uses the in-memory userInfo id, not storedUserId, for the language update.
                    String value = "id=" + userId + "&apps_id=" + appId + "&language=" + language + "&timezone=" + timezone;
                    networkClient = this.networkClient;
                    networkClient.request("UPDATE_LANGUAGE", this, value, "UPDATE_LANGUAGE");

                } else {

                    // スピナー制御
                    flagS = false;

                    // Without an account, flagS is cleared above and the chain jumps to the menu
                    // step, skipping the user, badge, reservation and favorite requests.
                    networkClient = this.networkClient;
                    networkClient.request("MENU_REQUEST", this, null, "MENU_INFO_REQUEST");
                }

            } else if (action.equals("USER_INFO_REQUEST")) {

                // Turns every badge kind on when the two version checks straddle 3.8.5: a stored
                // version of 3.8.0 with a saved app version of 3.9.0 sends the JSON, while a
                // stored 3.9.0 does not. A null on either side counts toward sending.
                String version = BitmapScaler.getStoredVersion(this);

                if ((version == null || VersionChecker.isOlder(version, "3.8.5"))
                        && (userInfo.getSavedAppVersion() == null || !VersionChecker.isOlder(userInfo.getSavedAppVersion(), "3.8.5"))) {
                    String id = userInfo.getUserId();

                    // The object is keyed by the user id and sets stamp, news, coupon, timeline
                    // and ticket to true.
                    String setBadgeOn = "{" + "\"" + id + "\":{\"stamp\" : true, \"news\" : true, \"coupon\" : true, \"timeline\" : true, \"ticket\" : true }}";
                    sendJson(setBadgeOn);
                }

                String userId = userInfo.getUserId();
                // push_message_badge is always sent as 0, and the current app version is reported
                // on every start.
                String param = "id=" + userId + "&device_type=android" + "&push_message_badge=" + 0 + "&APP_VERSION=" + userInfo.getAppVersion();
                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, param, "BADGE_UPDATE_REQUEST");

            } else if (action.equals("BADGE_UPDATE_REQUEST")) {

                // A null or empty transfer code starts the code generation loop; an existing one
                // skips ahead to the reservation fetch.
                if (userInfo.getTransferCode() == null || userInfo.getTransferCode().equals("")) {

                    // A new code is placed in userInfo and then checked against the server by
                    // searching users on TRANSFER_CODE.
                    userInfo.resetTransferCode();

                    String param = "apps_id=" + appId + "&name=TRANSFER_CODE&value=" + userInfo.getTransferCode();
                    networkClient = this.networkClient;
                    networkClient.request("USER_CHECK_REQUEST", this, param, "RETRY_TRANSFER_INFO_REQUEST");

                } else {

                    // 予約情報
                    String param = "users_id=" + userInfo.getUserId();
                    networkClient = this.networkClient;
                    networkClient.request("RESERVE_REQUEST", this, param, "NEWS_INFO_REQUEST");

                }

            } else if (action.equals("RETRY_TRANSFER_INFO_REQUEST")) {

                // Replies to the code search. An empty user list means the code is free; otherwise
                // a new code is drawn and searched again, so the loop repeats until the server
                // returns no users.
                ResponseParser list = new ResponseParser();
                list.parse(response);

                if (list.getUsers().size() == 0) {
                    // 旧ユーザーが存在しなかった場合 新しいユーザーとして登録

                    saveInstallTag(appId, "USERNUMBER_REGIST");

                    // The user number is set to the user id itself, and the continuation
                    // TIMELINE_INFO_REQUEST rejoins the normal chain at the reservation fetch.
                    String param = "id=" + userInfo.getUserId() + "&TRANSFER_CODE=" + userInfo.getTransferCode() + "&USER_NUMBER=" + userInfo.getUserId() + "&device_type=android" + "&push_message_badge=" + 0;
                    networkClient = this.networkClient;
                    networkClient.request("USER_UPDATE_REQUEST", this, param, "TIMELINE_INFO_REQUEST");

                } else {

                    // 旧ユーザーが存在する限り新しいユーザー番号を生成
                    userInfo.resetTransferCode();

                    String param = "apps_id=" + appId + "&name=TRANSFER_CODE&value=" + userInfo.getTransferCode();
                    networkClient = this.networkClient;
                    networkClient.request("USER_CHECK_REQUEST", this, param, "RETRY_TRANSFER_INFO_REQUEST");

                }

            } else if (action.equals("TIMELINE_INFO_REQUEST")) {

                // Despite its name this step fetches reservations, the same request
                // BADGE_UPDATE_REQUEST sends for users who already had a code.
                String userId = userInfo.getUserId();
                String param = "users_id=" + userId;
                networkClient = this.networkClient;
                networkClient.request("RESERVE_REQUEST", this, param, "NEWS_INFO_REQUEST");

            } else if (action.equals("NEWS_INFO_REQUEST")) {

                // Cleared here while the loading dialog is left as it is.
                flagS = false;

                // Favorites are fetched when either favorites or shop selection is enabled; both
                // routes end at MENU_INFO_REQUEST.
                if (appInfo.isFavoriteEnabled() || appInfo.isShopSelectable()) {

                    String userId = userInfo.getUserId();
                    String param = "users_id=" + userId;
                    networkClient = this.networkClient;
                    networkClient.request("FAVORITE_REQUEST", this, param, "FAVORITE_INFO_REQUEST");

                } else {

                    networkClient = this.networkClient;
                    networkClient.request("MENU_REQUEST", this, null, "MENU_INFO_REQUEST");

                }

            } else if (action.equals("FAVORITE_INFO_REQUEST")) {

                networkClient = this.networkClient;
                networkClient.request("MENU_REQUEST", this, null, "MENU_INFO_REQUEST");

            } else if (action.equals("MENU_INFO_REQUEST")) {

                // With beacon ads off the chain ends here; with them on, beacon ad data and then
                // beacon data are fetched before finishInitialRequests.
                boolean setting_flag = appInfo.isBeaconAdEnabled();

                if (!setting_flag) {

                    finishInitialRequests();

                } else {

                    networkClient = this.networkClient;
                    networkClient.request("BEACON_AD_REQUEST", this, null, "BEACON_AD_INFO_REQUEST");

                }

            } else if (action.equals("BEACON_AD_INFO_REQUEST")) {

                networkClient = this.networkClient;
                networkClient.request("BEACON_REQUEST", this, null, "BEACON_INFO_REQUEST");

            } else if (action.equals("BEACON_INFO_REQUEST")) {

                // Also reached after a favorite change, through FAVORITE_CHANGE_REQUEST, so
                // finishInitialRequests runs again then.
                finishInitialRequests();

            } else if (action.equals("COUPON_REQUEST_IN_APP")) {

                // Refreshes coupons with no continuation and stores the time the request was
                // issued, in milliseconds since the epoch, as the last coupon fetch time for
                // appId.
                String userId = userInfo.getUserId();

                String param = "users_id=" + userId;
                networkClient = this.networkClient;
                networkClient.request("COUPON_REQUEST", this, param, null);
                // 最後にクーポンデータを拾ってきたタイミングを保持
                Date nowDate = new Date();
                long nowTime = nowDate.getTime();
                AppStorage file = AppStorage.getInstance(this);
                file.setCouponTime(appId, nowTime);

            } else if (action.equals("GET_LIST_SHOP_CODE")) {

                // response here is the query string passed in by the caller, forwarded unchanged
                // to the shop list endpoint.
                networkClient = this.networkClient;
                networkClient.request("LIST_SHOP_CODE", this, response, "GET_LIST_SHOP_CODE_END");

            } else if (action.equals("GET_LIST_SHOP_CODE_END")) {

                // Waits 500 ms before reading sectionStore's shop list; new Handler() binds to the
                // calling thread's looper, so on a thread without one it throws and the catch
                // takes over.
                Handler searchHandler = new Handler();
                searchHandler.postDelayed(new Runnable() {
                    public void run() {

                        // With shops found, the target screen receives TYPE default and an empty
                        // TYPE_VALUE; with none found, the shop code error alert appears.
                        if (sectionStore.getShops().size() > 0) {

                            Bundle bundle = new Bundle();
                            bundle.putString("TYPE", "default");
                            bundle.putString("TYPE_VALUE", "");

                            if (branchTypeOne) {

                                // 店舗一覧
                                navigate("RootActivity", "move_list_shop", bundle);

                            } else if (branchTypeTwo) {

                                navigate("RootActivity", "move_list_shop_wagamachi", bundle);

                            } else {
                                // Neither flag set: nothing is shown, not even the error alert.
                                return;
                            }

                        } else {

                            String title = resources.getString(R.string.error_title);
                            String message = resources.getString(R.string.app_search_shopcode_error);
                            String button = resources.getString(R.string.dialog_button_close);
                            showAlertDialog(title, message, button);

                        }
                    }
                }, 500);

            } else if (action.equals("GET_LIST_SHOP_SEARCH_WORD")) {

                // Same shape as the shop code search; only the continuation and the TYPE values
                // handed on differ.
                networkClient = this.networkClient;
                networkClient.request("LIST_SHOP_CODE", this, response, "GET_LIST_SHOP_SEARCH_WORD_END");

            } else if (action.equals("GET_LIST_SHOP_SEARCH_WORD_END")) {

                Handler searchHandler = new Handler();
                searchHandler.postDelayed(new Runnable() {
                    public void run() {

                        if (sectionStore.getShops().size() > 0) {

                            Bundle bundle = new Bundle();
                            bundle.putString("TYPE", "search_word");
                            // searchWord is read when the delayed run fires, 500 ms after the
                            // reply, so that is the value sent.
                            bundle.putString("TYPE_VALUE", searchWord);

                            if (branchTypeOne) {

                                // 店舗一覧
                                navigate("RootActivity", "move_list_shop", bundle);

                            } else if (branchTypeTwo) {

                                navigate("RootActivity", "move_list_shop_wagamachi", bundle);

                            } else {
                                return;
                            }

                        } else {

                            String title = resources.getString(R.string.error_title);
                            String message = resources.getString(R.string.app_search_shopcode_error);
                            String button = resources.getString(R.string.dialog_button_close);
                            showAlertDialog(title, message, button);

                        }
                    }
                }, 500);

            } else if (action.equals("GET_LIST_SHOP_INDUSTRY_CATEGORY")) {

                // Same shape again, handing on the industryCategory field.
                networkClient = this.networkClient;
                networkClient.request("LIST_SHOP_CODE", this, response, "GET_LIST_SHOP_INDUSTRY_CATEGORY_END");

            } else if (action.equals("GET_LIST_SHOP_INDUSTRY_CATEGORY_END")) {

                Handler searchHandler = new Handler();
                searchHandler.postDelayed(new Runnable() {
                    public void run() {

                        if (sectionStore.getShops().size() > 0) {

                            Bundle bundle = new Bundle();
                            bundle.putString("TYPE", "industry_category");
                            bundle.putString("TYPE_VALUE", RootActivityImpl.this.industryCategory);

                            if (branchTypeOne) {

                                // 店舗一覧
                                navigate("RootActivity", "move_list_shop", bundle);

                            } else if (branchTypeTwo) {

                                navigate("RootActivity", "move_list_shop_wagamachi", bundle);

                            } else {
                                return;
                            }

                        } else {

                            String title = resources.getString(R.string.error_title);
                            String message = resources.getString(R.string.app_search_shopcode_error);
                            String button = resources.getString(R.string.dialog_button_close);
                            showAlertDialog(title, message, button);

                        }
                    }
                }, 500);

            } else if (action.equals("LOAD_MORE_APP_SHOP")) {

                // Forwards the caller's paging parameters; no continuation is named, so no branch
                // here follows the reply.
                networkClient = this.networkClient;
                networkClient.request("LOAD_MORE_APP", this, response, null);

            } else if (action.equals("MOVE_USER_CHECK_REQUEST_START")) {

                // スピナー追加
                flagS = true;
                // Starts moving to an existing account: the caller's query string is a user
                // search, and the reply is matched against the typed code.
                showLoadingDialog(true);

                networkClient = this.networkClient;
                networkClient.request("USER_CHECK_REQUEST", this, response, "MOVE_USER_CHECK_REQUEST");

            } else if (action.equals("MOVE_USER_CHECK_REQUEST")) {

                ResponseParser list = new ResponseParser();
                list.parse(response, true);

                // Exactly one matching user is required; zero or several lead to the same error
                // dialog as a code that does not match.
                if (list.getUsers().size() == 1) {

                    // The edit box text is cast to SpannableStringBuilder; any other Editable type
                    // throws and is handled by the catch.
                    String now = ((SpannableStringBuilder) shopCodeFragment.getInputView().getEditBox().getText()).toString();

                    // 入力したコードが見つかればそのユーザーへ引き継ぐ
                    if (list.getUserIds().contains(now)) {

                        getSharedPreferences(AppSession.getInstance().getPrefix() + "_" + appId, Context.MODE_PRIVATE).edit();

                        saveInstallTag(appId, "APP_TRANSFER");

                        // The typed code becomes this device's transfer code and is stored as the
                        // user id for appId, so restarting the chain at APP_INFO_REQUEST loads
                        // that account.
                        userInfo.setTransferCode(now);
                        AppStorage.getInstance(appContext).saveUserId(appId, now);

                        sendEvent("APP_INFO_REQUEST", null);

                    } else {

                        // コードが一致しない場合
                        Resources resources = getResources();
                        String title = resources.getString(R.string.dialog_confirm_title);
                        String message = resources.getString(R.string.dialog_transfer_error);
                        String button = resources.getString(R.string.dialog_button_close);

                        // setCancelable(false) is applied to the dialog returned by show, so only
                        // the button closes it; the button clears the spinner and empties the
                        // input for another try.
                        new AlertDialog.Builder(this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // スピナー制御
                                        flagS = false;
                                        showLoadingDialog(false);

                                        // 入力項目再設定
                                        shopCodeFragment.resetInput();

                                    }
                                })
                                .show()
                                //ダイアログの領域外の押下時に消えないようにする
                                .setCancelable(false);
                    }

                } else {

                    // コードが一致しない場合
                    Resources resources = getResources();
                    // Same dialog as for a code that is not in the reply.
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String message = resources.getString(R.string.dialog_transfer_error);
                    String button = resources.getString(R.string.dialog_button_close);

                    new AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // スピナー制御
                                    flagS = false;
                                    showLoadingDialog(false);

                                    // 入力項目再設定
                                    shopCodeFragment.resetInput();

                                }
                            })
                            .show()
                            //ダイアログの領域外の押下時に消えないようにする
                            .setCancelable(false);
                }

            } else if (action.equals("USER_REGIST_REQUEST_START")) {
                // スピナー制御
                flagS = true;
                // Builds the registration query piece by piece: device id, device type, app
                // version and combined app flag first, then the optional invite tag, shop ids and
                // push token.
                showLoadingDialog(true);
                if (isLocked) {
                    Toast.makeText(this, "10001", Toast.LENGTH_LONG).show();
                }

                prepareUserRegist();

                String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

                // The string begins with an ampersand rather than a key.
                String params = "&device_id=" + androidId + "&device_type=android" + "&app_version=" + userInfo.getAppVersion() + "&combined_app=" + AppSession.getInstance().getCombinedApp();

                if (!isMypageRequested) {
                    // Outside the mypage flow the future pay form's user parameters are inserted
                    // right after the device id.
                    params = "&device_id=" + androidId + futurePayFragment.getUserParams() + "&device_type=android" + "&app_version=" + userInfo.getAppVersion() + "&combined_app=" + AppSession.getInstance().getCombinedApp();
                }

                // 招待トークンが保存されていれば追加
                SharedPreferences prefs = getSharedPreferences(AppSession.getInstance().getPrefix() + "_" + appId, Context.MODE_PRIVATE);
                // An invite tag saved in preferences is sent as users_id; it is removed only when
                // registration fails.
                String invite_tag = prefs.getString("INVITE_TAG", "");
                if (invite_tag != null && invite_tag.length() > 0) {
                    params = params + "&users_id=" + invite_tag;
                }

                // 店舗IDが存在するようであれば追加
                if (appInfo.isFavoriteEnabled()) {
                    // Shop ids go only when favorites are enabled; each is appended as its own
                    // shops_id[] key, so ids 3 and 7 give &shops_id[]=3&shops_id[]=7.
                    if (isMypageRequested) {

                        if (contentFragment.getShopIds() != null) {
                            Iterator iterator = contentFragment.getShopIds().iterator();
                            while (iterator.hasNext()) {
                                // The cast expects every element to be an Integer; any other type
                                // throws and ends in the catch.
                                params = params + "&shops_id[]=" + (Integer) iterator.next();
                            }
                        }

                    } else if (futurePayFragment.getShopIds() != null) {
                        Iterator iterator = futurePayFragment.getShopIds().iterator();
                        while (iterator.hasNext()) {
                            params = params + "&shops_id[]=" + (Integer) iterator.next();
                        }
                    }
                }

                // プッシュ通知用のデバイストークン
                if (userInfo.getFcmToken() != null && !userInfo.getFcmToken().equals("")) {

                    // A saved push token is sent; in the mypage flow the push settings helper is
                    // also asked whether an update is needed.
                    params = params + "&push_device_id_fcm=" + userInfo.getFcmToken();

                    if (isMypageRequested) {

                        // All six callbacks are empty, so the outcome of the push update does not
                        // affect registration.
                        PushSettingHelper pushControl = new PushSettingHelper(this, new PushSettingHelper.Callback() {

                            @Override
                            public void onRegistered(String response) {

                            }

                            @Override
                            public void onUnregistered(String response) {

                            }

                            @Override
                            public void onUpdated(String response) {

                            }

                            @Override
                            public void onFailed(String response) {

                            }

                            @Override
                            public void onCancelled(String response) {

                            }

                            @Override
                            public void onCompleted(String response) {

                            }

                        });

                        if (pushControl.needsUpdate()) {

                            pushControl.update();

                        }

                    }

                } else {

                    // Without a saved token the current Firebase token is used if one exists;
                    // getToken returns null until a token has been issued, and then no push field
                    // is sent.
                    if (FirebaseInstanceId.getInstance().getToken() != null) {

                        params = params + "&push_device_id_fcm=" + FirebaseInstanceId.getInstance().getToken();

                    }
                }

                networkClient = this.networkClient;
                // The reply continues at USER_REGIST_REQUEST.
                networkClient.request("USER_REGIST", this, params, "USER_REGIST_REQUEST");

            } else if (action.equals("USER_REGIST_REQUEST")) {

                ResponseParser list = new ResponseParser();
                list.parse(response);

                // エラー発生
                if (list.hasError()) {

                    // 招待コードの失敗回数保存
                    SharedPreferences prefs = getSharedPreferences(AppSession.getInstance().getPrefix() + "_" + appId, Context.MODE_PRIVATE);
                    // Failed invite attempts are counted per app; the default is 1, so the first
                    // failure stores 2 and each later one adds one.
                    int inviteFaile = prefs.getInt("INVITE_FAILE", 1);
                    inviteFaile++;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("INVITE_FAILE", inviteFaile);
                    // commit writes synchronously, so the count is stored before the dialog
                    // appears.
                    editor.commit();

                    Resources resources = getResources();
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String message = resources.getString(R.string.dialog_invite_notfound);
                    String button = resources.getString(R.string.dialog_button_close);

                    // Only one error dialog at a time: while activeDialog is set a second failure
                    // shows nothing, and the branch returns either way.
                    if (activeDialog == null) {

                        activeDialog = new AlertDialog.Builder(this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Cleared first so the next failure can open a new dialog;
                                        // then the user goes back one screen, the spinner is
                                        // cleared and the invite tag is dropped so the next
                                        // attempt registers without it.
                                        activeDialog = null;

                                        // 1つ前戻る
                                        navigate("RootActivity", "move_back", null);

                                        // スピナー制御
                                        flagS = false;
                                        showLoadingDialog(false);

                                        // 招待タグの破棄
                                        SharedPreferences prefs = getSharedPreferences(AppSession.getInstance().getPrefix() + "_" + appId, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.remove("INVITE_TAG");
                                        editor.commit();
                                    }
                                })
                                .show();
                        //ダイアログの領域外の押下時に消えないようにする
                        activeDialog.setCancelable(false);

                    }
                    return;

                } else {

                    String id = userInfo.getUserId();
                    // On success the user number is set to the new user id.
                    String params = "id=" + id + "&USER_NUMBER=" + userInfo.getUserId();
                    networkClient = this.networkClient;
                    // This request and the favorite fetch both name USER_REGIST_REQUEST_END as
                    // their continuation; with favorites and shop selection off, that branch is
                    // instead called directly here with an empty response.
                    networkClient.request("USER_UPDATE_REQUEST", this, params, "USER_REGIST_REQUEST_END");

                    if (appInfo.isFavoriteEnabled() || appInfo.isShopSelectable()) {

                        String user_id = userInfo.getUserId();
                        String value = "users_id=" + user_id;
                        networkClient = this.networkClient;
                        networkClient.request("FAVORITE_REQUEST", this, value, "USER_REGIST_REQUEST_END");

                    } else {
                        String jsonStatus = "";
                        dispatchRequest("USER_REGIST_REQUEST_END", jsonStatus, null);
                    }

                    // The push token ownership check starts right away, without waiting for the
                    // requests above.
                    dispatchRequest("CHECK_DEVICE_REQUEST_START", "", null);
                }

            } else if (action.equals("USER_REGIST_REQUEST_END")) {

                if (isLocked) {
                    Toast.makeText(this, "10025", Toast.LENGTH_LONG).show();
                    Toast.makeText(this, "USER_REGIST_REQUEST spinner false", Toast.LENGTH_LONG).show();
                }
                // onUserRegistered runs before the spinner is cleared and the language and
                // timezone are sent.
                onUserRegistered();

                // スピナー制御
                flagS = false;
                showLoadingDialog(false);

                Date time = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
                String timezone = new SimpleDateFormat("Z").format(time);

                String id = userInfo.getUserId();
                // Same UTC offset format as in APP_INFO_REQUEST, for example +0900.
                String value = "id=" + id + "&apps_id=" + appId + "&language=" + language + "&timezone=" + timezone;
                networkClient = this.networkClient;
                networkClient.request("UPDATE_LANGUAGE", this, value, "UPDATE_LANGUAGE");

                // Saving and install progress happen only with a non-empty user id.
                if (!userInfo.getUserId().equals("") && userInfo.getUserId() != null) {

                    // The app JSON is saved and counted only when it holds at least one element.
                    if (appJsonArray != null && appJsonArray.length() != 0 && !userInfo.getUserId().equals("")) {

                        // アプリ初期化 + JSON保存
                        AppStorage.getInstance(appContext).saveAppJson(appJsonArray.toString());
                        AppStorage.getInstance(appContext).saveUserId(appId, userInfo.getUserId());
                        itemCount = appJsonArray.length();

                        // 進捗リクエスト(2重リクエスト防止）
                        if (!installTag.equals("INSTALL_END")) {
                            sendInstallProgress();
                        }

                    }

                    // When customizeEnabled is false the id is saved here too; with a non-empty
                    // appJsonArray both blocks run in one pass, and the installTag test guards
                    // each progress send.
                    if (!customizeEnabled) {

                        AppStorage.getInstance(appContext).saveUserId(appId, userInfo.getUserId());

                        // 進捗リクエスト(2重リクエスト防止）
                        if (!installTag.equals("INSTALL_END")) {
                            sendInstallProgress();
                        }

                    }

                }

                // checkConnection runs one second after this step, on the looper of the thread
                // that ran it.
                final Handler checkHandler = new Handler();
                checkHandler.postDelayed(new Runnable() {
                    public void run() {

                        checkConnection();

                    }

                }, 1000);

            } else if (action.equals("CHECK_DEVICE_REQUEST_START")) {

                if (isLocked) {
                    Toast.makeText(this, "10023", Toast.LENGTH_LONG).show();
                }

                // The check is skipped when the user id or the push token is empty.
                if (userInfo.getUserId().isEmpty()) {
                    return;
                } else {

                    if (userInfo.getUserId().equals("")) {
                        return;
                    }

                    if (userInfo.getFcmToken().isEmpty()) {
                        return;
                    } else {
                        if (userInfo.getFcmToken().equals("")) {
                            return;
                        }
                    }

                    // Searches for users holding this device's push token under
                    // accountSettings.appsId.
                    String params = "apps_id=" + accountSettings.appsId + "&name=push_device_id_fcm&value=" + userInfo.getFcmToken();
                    ApiRequester request = this.networkClient;
                    request.request("USER_CHECK_REQUEST", this, params, "CHECK_DEVICE_REQUEST");

                }

            } else if (action.equals("CHECK_DEVICE_REQUEST")) {

                // Clears the token from other users one at a time. With holders A, B and this
                // user, A is cleared and the check restarts; then B is cleared; then only this
                // user remains.
                ResponseParser list = new ResponseParser();
                list.parse(response);

                // With one holder, nothing is sent when it is this user and the current token
                // equals the saved one; otherwise that holder's tokens are blanked and the check
                // restarts.
                if (list.getUserIds().size() == 1) {

                    for (String userId : list.getUserIds()) {

                        if (userInfo.getUserId().equals(userId) && userInfo.getFcmToken().equals(userInfo.getSavedFcmToken())) {

                            // 自分のユーザーで同じトークンなら何もしない
                        } else {

                            // 他ユーザーに登録されたトークンを削除
                            String params = "id=" + userId + "&push_device_id=&push_device_id_fcm=&device_type=android";
                            networkClient = this.networkClient;
                            networkClient.request("USER_UPDATE_REQUEST", this, params, "CHECK_DEVICE_REQUEST_START");

                        }

                        // The list has one element here, so the loop body runs once.
                        break;

                    }

                } else {

                    // With no holders the loop does nothing; with several, only the first holder
                    // other than this user is cleared per round, and the restart finds the next.
                    for (String userId : list.getUserIds()) {

                        if (!userId.equals(userInfo.getUserId())) {

                            String params = "id=" + userId + "&push_device_id=&push_device_id_fcm=&device_type=android";
                            networkClient = this.networkClient;
                            networkClient.request("USER_UPDATE_REQUEST", this, params, "CHECK_DEVICE_REQUEST_START");

                            break;

                        }

                    }
                }

            } else if (action.equals("STAMP_COMPLETE_COUPON_REQUEST")) {

                // The quantity sent is the stamp count held in sessionHolder.
                String stampCount = sessionHolder.getStampCount();

                String id = userInfo.getUserId();
                String param = "users_id=" + id + "&quantity=" + stampCount;
                networkClient = this.networkClient;
                networkClient.request("STAMP_COUPON_REQUEST", this, param, "STAMP_COUPON_REQUEST");

            } else if (action.equals("STAMP_COUPON_REQUEST")) {

                String id = userInfo.getUserId();
                String param = "users_id=" + id;
                networkClient = this.networkClient;
                // Coupons are refreshed first; the replay below is started in this same call,
                // right after that request is issued.
                networkClient.request("COUPON_REQUEST", this, param, "UNREAD_STAMP_REQUEST_START");

                // The stored action runs at most once for each time stampAddPending is set.
                if (appInfo.isStampCouponPopup() && stampAddPending) {
                    stampAddPending = false;
                    sendEvent(stampCouponInfo.getAction(), stampCouponInfo.getData());
                }

            } else if (action.equals("UNREAD_STAMP_REQUEST_START")) {

                // スピナー制御
                flagS = false;
                // End of the stamp coupon chain despite its name: the spinner is hidden, fragments
                // are refreshed and forceAd is cleared.
                showLoadingDialog(false);

                refreshFragments();
                forceAd = false;

            } else if (action.equals("RESERVE_ADD_REQUEST_START")) {

                // スピナー追加
                showLoadingDialog(true);

                // The spinner shown here is hidden by the failure path below or after the
                // reservations reload.
                networkClient = this.networkClient;
                networkClient.request("RESERVE_ADD_REQUEST", this, response, "RESERVE_ADD_REQUEST");

            } else if (action.equals("RESERVE_ADD_REQUEST")) {

                ResponseParser list = new ResponseParser();
                list.parse(response);

                // Status ok reloads reservations; any other status hides the spinner and shows the
                // registration error alert.
                if (list.getStatus().equals("ok")) {

                    String id = userInfo.getUserId();
                    String param = "users_id=" + id;
                    networkClient = this.networkClient;
                    networkClient.request("RESERVE_REQUEST", this, param, "RESERVE_ADD_INFO_REQUEST");

                } else {

                    // スピナー制御
                    showLoadingDialog(false);

                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_regist_error);
                    String button = resources.getString(R.string.dialog_button_close);
                    showAlertDialog(title, message, button);

                }

            } else if (action.equals("RESERVE_ADD_INFO_REQUEST")) {

                // onReserveAdded runs on the calling thread; the dialog and back stack are then
                // handled on the main thread, whichever thread delivered the reply.
                onReserveAdded();

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        showLoadingDialog(false);

                        // １つ前に戻す
                        fragmentManager.popBackStack();
                    }
                });

            } else if (action.equals("IMAGE_ADD_REQUEST_START")) {

                networkClient = this.networkClient;
                // The upload reply continues at IMAGE_ADD_REQUEST, the same step that drives the
                // timeline image loop.
                networkClient.request("IMAGE_REGIST", this, response, "IMAGE_ADD_REQUEST");

            } else if (action.equals("OPEN_NEWS_REQUEST_START")) {

                networkClient = this.networkClient;
                // The read mark reply continues at OPEN_NEWS_REQUEST, which reloads the news list.
                networkClient.request("NEWS_READ_REQUEST", this, response, "OPEN_NEWS_REQUEST");

            } else if (action.equals("OPEN_NEWS_REQUEST")) {

                // リストの更新処理
                newsFragment2.reload();

            } else if (action.equals("UPDATE_UNREAD_NEWS_START")) {

                networkClient = this.networkClient;
                // Unread news: the caller's update parameters are sent, then the user is fetched
                // again; the final step is empty.
                networkClient.request("USER_UPDATE_REQUEST", this, response, "UPDATE_UNREAD_NEWS");

            } else if (action.equals("UPDATE_UNREAD_NEWS")) {

                String id = userInfo.getUserId();
                String param = "id=" + id;
                networkClient = this.networkClient;
                networkClient.request("USER_REQUEST", this, param, "UPDATE_UNREAD_NEWS_END");

            } else if (action.equals("UPDATE_UNREAD_NEWS_END")) {

            } else if (action.equals("UPDATE_UNREAD_TIMELINE_START")) {

                networkClient = this.networkClient;
                // Same update-then-refetch pattern for the timeline.
                networkClient.request("USER_UPDATE_REQUEST", this, response, "UPDATE_UNREAD_TIMELINE");

            } else if (action.equals("UPDATE_UNREAD_TIMELINE")) {

                String id = userInfo.getUserId();
                String param = "id=" + id;
                networkClient = this.networkClient;
                networkClient.request("USER_REQUEST", this, param, "UPDATE_UNREAD_TIMELINE_END");

            } else if (action.equals("UPDATE_UNREAD_TIMELINE_END")) {

            } else if (action.equals("TIMELINE_ADD_IMAGE_REQUEST_START")) {

                // Starts a timeline post. Empty text stops with an error dialog; otherwise images
                // are uploaded one per request before the post itself, so two pending images mean
                // two IMAGE_REGIST calls and then TIMELINE_ADD_REQUEST_START.
                String text = avatarFragment.getPostParams();

                if (text.isEmpty() || text.length() == 0) {

                    // スピナー制御
                    flagS = false;
                    showLoadingDialog(false);

                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_timeline_error);
                    String button = resources.getString(R.string.dialog_button_close);

                    // The button does nothing itself; the spinner was already cleared above, and
                    // only the button closes the dialog.
                    new AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .show()
                            //ダイアログの領域外の押下時に消えないようにする
                            .setCancelable(false);

                    return;

                } else {

                    // スピナー制御
                    flagS = true;
                    showLoadingDialog(true);

                    // With no images the post is started at once.
                    boolean photoFlag = avatarFragment.hasImage();

                    if (photoFlag) {

                        Uri imageUri = avatarFragment.nextImageUri();
                        String uri = "";
                        // A null URI is sent as an empty string.
                        if (imageUri != null) {
                            uri = imageUri.toString();
                        }

                        networkClient = this.networkClient;
                        networkClient.request("IMAGE_REGIST", this, uri, "IMAGE_ADD_REQUEST");

                    } else {

                        sendEvent("TIMELINE_ADD_REQUEST_START", null);
                    }

                }

            } else if (action.equals("IMAGE_ADD_REQUEST")) {

                ResponseParser list = new ResponseParser();
                // Each reply's image id is added to the post; Integer.valueOf throws on a
                // non-numeric id, which ends in the catch.
                list.parse(response);

                // img_idを渡す
                avatarFragment.addImageId(Integer.valueOf(list.getImageId()).intValue());

                // The loop ends when hasImage turns false, which then starts the post itself.
                boolean photoFlag = avatarFragment.hasImage();

                if (photoFlag) {

                    Uri imageUri = avatarFragment.nextImageUri();
                    String uri = "";
                    if (imageUri != null) {
                        uri = imageUri.toString();
                    }

                    networkClient = this.networkClient;
                    networkClient.request("IMAGE_REGIST", this, uri, "IMAGE_ADD_REQUEST");

                } else {

                    // タイムライン追加
                    sendEvent("TIMELINE_ADD_REQUEST_START", null);
                }

            } else if (action.equals("TIMELINE_ADD_REQUEST_START")) {

                // While the fragment is busy the post is not sent, and the spinner is left as it
                // is.
                boolean removeFlag = avatarFragment.isBusy();
                if (removeFlag) {
                    return;
                }

                String text = avatarFragment.getPostParams();

                if (text.isEmpty() || text.length() == 0) {

                    // スピナー制御
                    flagS = false;
                    showLoadingDialog(false);

                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_timeline_error);
                    String button = resources.getString(R.string.dialog_button_close);

                    new AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .show()
                            //ダイアログの領域外の押下時に消えないようにする
                            .setCancelable(false);

                    return;

                } else {

                    networkClient = this.networkClient;
                    // The post reply continues at TIMELINE_ADD_INFO_REQUEST, which fetches the
                    // timeline again.
                    networkClient.request("TIMELINE_ADD_REQUEST", this, text, "TIMELINE_ADD_INFO_REQUEST");

                }

            } else if (action.equals("TIMELINE_REMOVE_REQUEST_START")) {

                // The spinner is shown before the busy test, so when the fragment is busy the
                // branch returns with the spinner still visible.
                flagS = false;
                timelineRemoving = true;
                showLoadingDialog(true);

                boolean removeFlag = avatarFragment.isBusy();
                if (removeFlag) {
                    return;
                }

                networkClient = this.networkClient;
                // Removal uses the same TIMELINE_ADD_REQUEST endpoint and continuation as posting,
                // with the fragment's remove parameters.
                networkClient.request("TIMELINE_ADD_REQUEST", this, avatarFragment.getRemoveParams(), "TIMELINE_ADD_INFO_REQUEST");

            } else if (action.equals("TIMELINE_ADD_INFO_REQUEST")) {

                String id = userInfo.getUserId();
                String param = "users_id=" + id;
                networkClient = this.networkClient;
                // Here TIMELINE_ADD_REQUEST is both the API name and the continuation, so the
                // reply reaches the branch below, which ends both posting and removal.
                networkClient.request("TIMELINE_REQUEST", this, param, "TIMELINE_ADD_REQUEST");

            } else if (action.equals("TIMELINE_ADD_REQUEST")) {

                // スピナー制御
                flagS = false;
                showLoadingDialog(false);

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Leaves the post screen on the main thread after the spinner is hidden.
                        fragmentManager.popBackStack();
                    }
                });

            } else if (action.equals("UPDATE_UNREAD_COUPON_START")) {

                networkClient = this.networkClient;
                // Same update-then-refetch pattern for coupons.
                networkClient.request("USER_UPDATE_REQUEST", this, response, "UPDATE_UNREAD_COUPON");

            } else if (action.equals("UPDATE_UNREAD_COUPON")) {

                String id = userInfo.getUserId();
                String param = "id=" + id;
                networkClient = this.networkClient;
                networkClient.request("USER_REQUEST", this, param, "UPDATE_UNREAD_COUPON_END");

            } else if (action.equals("UPDATE_UNREAD_COUPON_END")) {

            } else if (action.equals("COUPON_SCRATCH_CLEAR_REQUEST_START")) {
                showLoadingDialog(true);
                networkClient = this.networkClient;
                // Clearing a scratch refreshes coupons before the scratch screen reloads.
                networkClient.request("COUPON_SCRATCH_REQUEST", this, response, "COUPON_SCRATCH_CLEAR_REQUEST");

            } else if (action.equals("COUPON_SCRATCH_CLEAR_REQUEST")) {

                String id = userInfo.getUserId();
                String param = "users_id=" + id;
                networkClient = this.networkClient;
                networkClient.request("COUPON_REQUEST", this, param, "COUPON_SCRATCH_INFO_REQUEST");

            } else if (action.equals("COUPON_SCRATCH_INFO_REQUEST")) {

                showLoadingDialog(false);
                couponScratchFragment.reload();

            } else if (action.equals("COUPON_USE_REQUEST_START")) {

                // スピナー制御
                showLoadingDialog(true);
                networkClient = this.networkClient;
                networkClient.request("COUPON_USE_REQUEST", this, response, "COUPON_USE_REQUEST");

            } else if (action.equals("COUPON_USE_REQUEST")) {

                ResponseParser list = new ResponseParser();
                list.parse(response);

                // On ok the fragment hears true and coupons are refreshed, with the spinner hidden
                // only when that refresh replies; on failure the fragment hears false and the
                // spinner is not hidden here.
                if (list.getStatus().equals("ok")) {

                    couponScratchFragment.onUseResult(true);
                    String id = userInfo.getUserId();
                    String param = "users_id=" + id;
                    networkClient = this.networkClient;
                    networkClient.request("COUPON_REQUEST", this, param, "COUPON_USE_INFO_REQUEST");

                } else {

                    couponScratchFragment.onUseResult(false);

                }

            } else if (action.equals("COUPON_USE_INFO_REQUEST")) {

                showLoadingDialog(false);

            } else if (action.equals("SETTING_IMAGE_REQUEST_START")) {

                // Uploads the picked profile image; a null URI is sent as an empty string.
                Uri imageUri = homeFragment.getImageUri();
                String uri = "";
                if (imageUri != null) {
                    uri = imageUri.toString();
                }
                showLoadingDialog(true);
                networkClient = this.networkClient;
                networkClient.request("IMAGE_REGIST", this, uri, "SETTING_REQUEST");

            } else if (action.equals("SETTING_REQUEST")) {

                ResponseParser list = new ResponseParser();
                list.parse(response);

                // No image id in the reply skips the user update and goes straight to hiding the
                // spinner.
                if (list.getImageId().equals("")) {

                    sendEvent("SETTING_PHOTO_UPDATE_REQUEST", null);

                } else {

                    // img_idを渡す
                    homeFragment.setImageId(Integer.valueOf(list.getImageId()).intValue());

                    String id = userInfo.getUserId();
                    // The id sent comes from userInfo.getUserImageId, read after the fragment
                    // receives the new id; a non-numeric id in the reply throws before this and
                    // ends in the catch.
                    String value = "id=" + id + "&USER_IMAGE_ID=" + String.valueOf(userInfo.getUserImageId());
                    networkClient = this.networkClient;
                    networkClient.request("USER_UPDATE_REQUEST", this, value, "SETTING_PHOTO_UPDATE_REQUEST");

                }

            } else if (action.equals("SETTING_PHOTO_UPDATE_REQUEST")) {

                // Both photo paths end here.
                showLoadingDialog(false);

            } else if (action.equals("SETTING_NAME_REQUEST_START")) {

                // Each profile field has its own start step that sends just that field with the
                // user id; the continuations these requests name match no test in this method.
                String id = userInfo.getUserId();
                String value = "id=" + id + "&USER_NAME=" + userInfo.getUserName();
                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "SETTING_NAME_REQUEST");

            } else if (action.equals("SETTING_BIRTH_REQUEST_START")) {

                String id = userInfo.getUserId();
                String value = "id=" + id + "&USER_BIRTHDAY=" + userInfo.getBirthday();
                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "SETTING_BIRTH_REQUEST");

            } else if (action.equals("SETTING_GENDER_REQUEST_START")) {

                String id = userInfo.getUserId();
                String value = "id=" + id + "&gender=" + userInfo.getGender();
                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "SETTING_GENDER_REQUEST");

            } else if (action.equals("SETTING_AGE_REQUEST_START")) {

                String id = userInfo.getUserId();
                String value = "id=" + id + "&age=" + userInfo.getAge();
                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "SETTING_AGE_REQUEST");

            } else if (action.equals("SETTING_WORK_REQUEST_START")) {

                String id = userInfo.getUserId();
                String value = "id=" + id + "&jobs=" + userInfo.getJobs();
                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "SETTING_WORK_REQUEST");

            } else if (action.equals("SETTING_ATTR1_REQUEST_START")) {

                String id = userInfo.getUserId();
                String value = "id=" + id + "&property_param1=" + userInfo.getPropertyParam1();
                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "SETTING_ATTR1_REQUEST");

            } else if (action.equals("SETTING_ATTR2_REQUEST_START")) {

                String id = userInfo.getUserId();
                String value = "id=" + id + "&property_param2=" + userInfo.getPropertyParam2();
                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "SETTING_ATTR2_REQUEST");

            } else if (action.equals("SETTING_PUBLISH_REQUEST_START")) {

                // The push opt-in is sent as 1 when userInfo reports push enabled and 0 otherwise.
                String optin = "0";

                if (userInfo.isPushEnabled()) {
                    optin = "1";
                }

                String id = userInfo.getUserId();
                String value = "id=" + id + "&push_message_on_flag=" + optin;
                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "SETTING_PUBLISH_REQUEST");

            } else if (action.equals("MEMBER_CARD_NUMBER_REQUEST_START")) {

                String value = "";
                String id = userInfo.getUserId();

                // With isLoading2 the four parts are joined by commas, so parts 12, 34, 56 and 78
                // give membership_number=12,34,56,78.
                if (isLoading2) {

                    value = "id=" + id + "&membership_number=" + String.valueOf(userInfo.getMembershipNumber1()) + "," + String.valueOf(userInfo.getMembershipNumber2()) + "," + String.valueOf(userInfo.getMembershipNumber3()) + "," + String.valueOf(userInfo.getMembershipNumber4());

                } else {

                    // For appId 255 the number goes in card_number; for every other app it goes in
                    // membership_number.
                    if (appId.equals("255")) {
                        value = "id=" + id + "&card_number=" + String.valueOf(userInfo.getMemberCardNumber());
                    } else {
                        value = "id=" + id + "&membership_number=" + String.valueOf(userInfo.getMemberCardNumber());
                    }

                }

                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "MEMBER_CARD_NUMBER_REQUEST");

            } else if (action.equals("MEMBER_CARD_NUMBER_REQUEST")) {

                ResponseParser list = new ResponseParser();
                list.parse(response, true);

                // An error reply clears the saved card number, hides the spinner and, if no
                // guarded dialog is open, shows the duplicate error, whose button returns to the
                // barcode screen.
                if (list.hasError()) {

                    // エラー発生
                    userInfo.setMemberCardNumber("");
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_members_duplicate_error);
                    String button = resources.getString(R.string.dialog_button_close);

                    // スピナー制御
                    showLoadingDialog(false);

                    if (activeDialog == null) {

                        activeDialog = new AlertDialog.Builder(this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        activeDialog = null;

                                        navigate("RootActivity", "move_back", "fragment_member_barcode");

                                    }
                                })
                                .show();
                        //ダイアログの領域外の押下時に消えないようにする
                        activeDialog.setCancelable(false);

                    }

                } else {

                    // Success returns to the member screen on the main thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            flagS = false;
                            showLoadingDialog(false);

                            navigate("RootActivity", "move_back", "MOVE_MEMBER");

                        }
                    });

                }

            } else if (action.equals("MEMBERSHIP_NUMBER_INSERT_START")) {

                String id = userInfo.getUserId();
                String value = "";

                // response is a comma list of number, shop id and an optional name. For example
                // A100,5,Main sends shop 5, number A100 and name Main, while A100,5 sends an empty
                // name.
                String[] data = response.split(",");

                if (appInfo.isShopSelectable()) {

                    String senderId = data[1];
                    String controllerNumber = data[0];
                    String memberName;

                    // Any length other than 2 reads a third item, so a one-item list throws and
                    // ends in the catch.
                    if (data.length != 2) {
                        memberName = data[2];
                    } else {
                        memberName = "";
                    }

                    value = "id=" + id + "&membership_numbers1_shops_id=" + senderId + "&membership_numbers1_membership_number=" + controllerNumber + "&membership_numbers1_membership_name=" + memberName;

                } else {

                    // Without shop selection the shop id in the second item is ignored.
                    String controllerNumber = data[0];
                    String memberName;

                    if (data.length != 2) {
                        memberName = data[2];
                    } else {
                        memberName = "";
                    }

                    value = "id=" + id + "&membership_numbers1_membership_number=" + controllerNumber + "&membership_numbers1_membership_name=" + memberName;

                }

                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "MEMBERSHIP_NUMBER_INSERT_REQUEST");

            } else if (action.equals("MEMBERSHIP_NUMBER_DELETE_START")) {

                String id = userInfo.getUserId();
                // response is the id of the membership entry to delete.
                String value = "id=" + id + "&membership_numbers1_id=" + response;

                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "MEMBERSHIP_NUMBER_DELETE_REQUEST");

            } else if (action.equals("MEMBERSHIP_NUMBER_UPDATE_NAME_START")) {

                String[] data = response.split(",");
                String value = "";

                // data: 番号の添字, 店舗ID, 会員番号, 会員名, ID
                String index = data[0];

                // For example 2,5,A100,Main,41 updates slot 2 with shop 5, number A100, name Main
                // and entry id 41; without shop selection the shop id is left out.
                if (appInfo.isShopSelectable()) {

                    value = "id=" + userInfo.getUserId() + "&membership_numbers" + index + "_shops_id=" + data[1] + "&membership_numbers" + index + "_membership_number=" + data[2] + "&membership_numbers" + index + "_membership_name=" + data[3] + "&membership_numbers" + index + "_id=" + data[4];

                } else {

                    value = "id=" + userInfo.getUserId() + "&membership_numbers" + index + "_membership_number=" + data[2] + "&membership_numbers" + index + "_membership_name=" + data[3] + "&membership_numbers" + index + "_id=" + data[4];

                }

                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "MEMBERSHIP_NUMBER_UPDATE_NAME_REQUEST");

            } else if (action.equals("MEMBERSHIP_NUMBER_INSERT_REQUEST")) {

                ResponseParser list = new ResponseParser();
                list.parse(response, true);

                // Error handling differs per change: an insert also clears the fragment's
                // registering flag and returns to the barcode screen, a name update only closes
                // the dialog, and a delete clears the card number and returns to the barcode
                // screen.
                if (list.hasError()) {

                    // エラー発生
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_members_duplicate_error);
                    String button = resources.getString(R.string.dialog_button_close);

                    // スピナー制御
                    showLoadingDialog(false);
                    memberNumberFragment.registering = false;

                    if (activeDialog == null) {

                        activeDialog = new AlertDialog.Builder(this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        activeDialog = null;

                                        navigate("RootActivity", "move_back", "fragment_member_barcode");

                                    }
                                })
                                .show();
                        //ダイアログの領域外の押下時に消えないようにする
                        activeDialog.setCancelable(false);

                    }

                } else {

                    String id = userInfo.getUserId();
                    String value = "id=" + id;
                    networkClient = this.networkClient;
                    // Success fetches the user again before the screen changes.
                    networkClient.request("USER_REQUEST", this, value, "MEMBERSHIP_NUMBER_INSERT_REQUEST_END");

                }

            } else if (action.equals("MEMBERSHIP_NUMBER_UPDATE_NAME_REQUEST")) {

                ResponseParser list = new ResponseParser();
                list.parse(response, true);

                if (list.hasError()) {

                    // エラー発生
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_members_duplicate_error);
                    String button = resources.getString(R.string.dialog_button_close);

                    // スピナー制御
                    showLoadingDialog(false);

                    if (activeDialog == null) {

                        activeDialog = new AlertDialog.Builder(this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Closing leaves the user on the current screen.
                                        activeDialog = null;

                                    }
                                })
                                .show();
                        //ダイアログの領域外の押下時に消えないようにする
                        activeDialog.setCancelable(false);

                    }

                } else {

                    String id = userInfo.getUserId();
                    String value = "id=" + id;
                    networkClient = this.networkClient;
                    networkClient.request("USER_REQUEST", this, value, "MEMBERSHIP_NUMBER_UPDATE_NAME_REQUEST_END");

                }

            } else if (action.equals("MEMBERSHIP_NUMBER_DELETE_REQUEST")) {

                ResponseParser list = new ResponseParser();
                list.parse(response, true);

                if (list.hasError()) {

                    // A failed delete clears the saved card number, as a failed card number update
                    // does.
                    userInfo.setMemberCardNumber("");
                    // エラー発生
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_members_duplicate_error);
                    String button = resources.getString(R.string.dialog_button_close);

                    // スピナー制御
                    showLoadingDialog(false);

                    if (activeDialog == null) {

                        activeDialog = new AlertDialog.Builder(this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        activeDialog = null;

                                        navigate("RootActivity", "move_back", "fragment_member_barcode");

                                    }
                                })
                                .show();
                        //ダイアログの領域外の押下時に消えないようにする
                        activeDialog.setCancelable(false);

                    }

                } else {

                    String id = userInfo.getUserId();
                    String value = "id=" + id;
                    networkClient = this.networkClient;
                    networkClient.request("USER_REQUEST", this, value, "MEMBERSHIP_NUMBER_DELETE_REQUEST_END");

                }

            } else if (action.equals("MEMBERSHIP_NUMBER_INSERT_REQUEST_END")) {

                Handler searchHandler = new Handler(Looper.getMainLooper());
                searchHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Each of the three END steps runs its screen update on the main thread.
                        RootActivityImpl.this.navigate("RootActivity", "move_back", "MOVE_MEMBER");

                    }
                });

            } else if (action.equals("MEMBERSHIP_NUMBER_UPDATE_NAME_REQUEST_END")) {

                Handler searchHandler = new Handler(Looper.getMainLooper());
                searchHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        RootActivityImpl.this.memberListFragment.onNameUpdated();

                    }
                });

            } else if (action.equals("MEMBERSHIP_NUMBER_DELETE_REQUEST_END")) {

                Handler searchHandler = new Handler(Looper.getMainLooper());
                searchHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        RootActivityImpl.this.memberListFragment.onNumberDeleted();

                    }
                });

            } else if (action.equals("FAVORITE_CHANGE_REGIST_START")) {

                // Adding and removing a favorite share one continuation.
                networkClient = this.networkClient;
                networkClient.request("FAVORITE_REGIST_REQUEST", this, response, "FAVORITE_CHANGE_REQUEST");

            } else if (action.equals("FAVORITE_CHANGE_DELETE_START")) {

                networkClient = this.networkClient;
                networkClient.request("FAVORITE_DELETE_REQUEST", this, response, "FAVORITE_CHANGE_REQUEST");

            } else if (action.equals("FAVORITE_CHANGE_REQUEST")) {

                String userId = userInfo.getUserId();
                String param = "users_id=" + userId;
                networkClient = this.networkClient;
                // After the favorite list is reloaded the reply continues at BEACON_INFO_REQUEST,
                // which runs finishInitialRequests again.
                networkClient.request("FAVORITE_REQUEST", this, param, "BEACON_INFO_REQUEST");

            } else if (action.equals("QRCODE_STAMP_ADD_REQUEST_START")) {

                networkClient = this.networkClient;
                // The QR payload is forwarded unchanged; the END step expects the scanning
                // fragment in any.
                networkClient.request("QRCODE_STAMP_REQUEST", this, response, "QRCODE_STAMP_ADD_REQUEST_END");

            } else if (action.equals("QRCODE_STAMP_ADD_REQUEST_END")) {

                // Any other type in any throws ClassCastException and ends in the catch.
                QrStampFragment fragment = (QrStampFragment) any;

                String title = resources.getString(R.string.dialog_error_title);
                String message = "";
                String button = resources.getString(R.string.dialog_button_close);

                if (fragment.getResult() == QrStampFragment.Result.SUCCESS) {

                    // Success skips the alert and joins the stamp refresh chain.
                    sendEvent("STAMP_BEACON_REQUEST", null);

                    return;

                } else if (fragment.getResult() == QrStampFragment.Result.NOT_EXIST) {

                    message = resources.getString(R.string.dialog_qrcode_exist_error);
                } else if (fragment.getResult() == QrStampFragment.Result.ALREADY_USED) {

                    message = resources.getString(R.string.dialog_qrcode_used_error);
                } else if (fragment.getResult() == QrStampFragment.Result.EXPIRED) {

                    message = resources.getString(R.string.dialog_qrcode_expired_error);
                }

                // A result outside the three listed failures leaves the message empty, and the
                // alert still opens.
                alertPending = false;

                showAlertDialog(title, message, button);

            } else if (action.equals("STAMP_NEC_ADD_REQUEST_START")) {

                String uuid = userInfo.getUserId();
                // The quantity is the NEC stamp quantity unless the app uses a fixed quantity, in
                // which case getStampQuantity replaces it; response is sent as the author.
                String params = "users_id=" + uuid + "&author=" + response + "&quantity=" + appInfo.getNecStampQuantity();

                if (appInfo.isFixedStampQuantity()) {
                    params = "users_id=" + userInfo.getUserId() + "&author=" + response + "&quantity=" + String.valueOf(appInfo.getStampQuantity());
                }

                networkClient = this.networkClient;
                // The stamp add reply joins the same STAMP_BEACON_REQUEST chain as beacon and QR
                // stamps.
                networkClient.request("STAMP_ADD_REQUEST", this, params, "STAMP_BEACON_REQUEST");

            } else if (action.equals("BEACON_NOTICE_REQUEST")) {

                networkClient = this.networkClient;
                // The continuation BEACON_NOTICE_REQUEST_START matches no test in this method.
                networkClient.request("BEACON_NOTICE_REQUEST", this, response, "BEACON_NOTICE_REQUEST_START");

            } else if (action.equals("STAMP_BEACON_ADD_REQUEST_START")) {

                String id = userInfo.getUserId();
                // Beacon stamps always use getStampQuantity, with response sent as the author.
                String value = "users_id=" + id + "&author=" + response + "&quantity=" + String.valueOf(appInfo.getStampQuantity());

                networkClient = this.networkClient;
                networkClient.request("STAMP_ADD_REQUEST", this, value, "STAMP_BEACON_REQUEST");

            } else if (action.equals("STAMP_BEACON_REQUEST")) {

                // Stamp refresh chain: stamps, then their quantity, then onStampAdded.
                String id = userInfo.getUserId();
                String value = "users_id=" + id;
                networkClient = this.networkClient;
                networkClient.request("STAMP_REQUEST", this, value, "STAMP_QUANTITY");

            } else if (action.equals("STAMP_QUANTITY")) {

                String id = userInfo.getUserId();
                String value = "users_id=" + id;
                networkClient = this.networkClient;
                networkClient.request("STAMP_QUANTITY", this, value, "STAMP_BEACON_REQUEST_END");

            } else if (action.equals("STAMP_BEACON_REQUEST_END")) {

                onStampAdded();

            } else if (action.equals("CHANGE_TRANSFER_REQUEST_START")) {

                // スピナー追加
                flagS = true;
                showLoadingDialog(true);

                // The code must be exactly six characters; 12345, for example, shows the length
                // error and sends nothing.
                String changeCode = BitmapScaler.getText(changeCodeFragment.getInputView().getEditBox());

                if (changeCode.length() != 6) {

                    // スピナー制御
                    flagS = false;
                    showLoadingDialog(false);
                    // 文字数足りない
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_change_code_error);
                    String button = resources.getString(R.string.dialog_button_close);

                    // ダイアログ表示
                    showAlertDialog(title, message, button);

                    return;
                }

                // テキスト未入力チェック
                if (changeCode.equals("")) {

                    // スピナー制御
                    flagS = false;
                    showLoadingDialog(false);

                    return;
                }

                String id = userInfo.getUserId();

                // The new transfer code is written to the user, then the user is fetched again
                // before the screen is left.
                String param = "id=" + id + "&TRANSFER_CODE=" + changeCode + "&device_type=android";
                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, param, "CHANGE_TRANSFER_REQUEST");

            } else if (action.equals("CHANGE_TRANSFER_REQUEST")) {

                String id = userInfo.getUserId();
                String param = "id=" + id;
                networkClient = this.networkClient;
                networkClient.request("USER_REQUEST", this, param, "CHANGE_TRANSFER_REQUEST_END");

            } else if (action.equals("CHANGE_TRANSFER_REQUEST_END")) {

                // Spinner and back stack are handled on the main thread.
                Handler searchHandler = new Handler(Looper.getMainLooper());
                searchHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // スピナー制御
                        flagS = false;
                        showLoadingDialog(false);
                        // １つ前に戻す
                        fragmentManager.popBackStack();
                    }
                });

            } else if (action.equals("GET_POINT_REQUEST_START")) {

                // ポイント照会
                Bundle bundle = (Bundle) any;
                // any must be a Bundle holding mail_address and name_kana; both are sent with the
                // user id.
                String mail_address = bundle.getString("mail_address");
                String name_kana = bundle.getString("name_kana");

                String param = "&users_id=" + userInfo.getUserId() + "&mail_address=" + mail_address + "&name_kana=" + name_kana;
                networkClient = this.networkClient;
                networkClient.request("GET_POINT", this, param, "GET_POINT_REQUEST_END");

            } else if (action.equals("GET_POINT_REQUEST_END")) {

                String title = resources.getString(R.string.dialog_error_title);
                String message = "";
                String button = resources.getString(R.string.dialog_button_close);

                // スピナー制御
                showLoadingDialog(false);

                // Code 100 opens the point detail screen; each listed error code gets a fixed
                // message, and any other code shows the alert with an empty message.
                if (pointInfo.resultCode.equals("100")) {

                    // ポイント詳細表示
                    navigate("RootActivity", "move_point_detail", null);

                    return;

                } else if (pointInfo.resultCode.equals("111")) {
                    message = "認証エラー";
                } else if (pointInfo.resultCode.equals("112")) {
                    message = "認証パラメータエラー";
                } else if (pointInfo.resultCode.equals("131")) {
                    message = "会員未登録エラー";
                } else if (pointInfo.resultCode.equals("999")) {
                    message = "エラー";
                } else if (pointInfo.resultCode.equals("1111")) {
                    message = "サーバ疎通エラー";
                }

                showAlertDialog(title, message, button);

            } else if (action.equals("GET_POINT_RESULT")) {

                // Nothing happens until a result code is present; the screen chosen depends on
                // whether that code equals 100.
                if (pointInfo.resultCode != null) {

                    BaseFragment fragment = null;
                    String tag = "";
                    if (pointInfo.resultCode.equals("100")) {
                        // Fragments are created once and reused, with setRoot called only at
                        // creation.
                        if (infoFragment == null) {
                            infoFragment = new PointInfoFragment();
                            infoFragment.setRoot(this);
                        }
                        fragment = infoFragment;
                        tag = "fragment_point_detail";

                    } else {
                        if (pointFragment == null) {
                            pointFragment = new PointFragment();
                            pointFragment.setRoot(this);
                        }
                        // ポイントを見せる
                        fragment = pointFragment;
                        tag = "fragment_point";
                    }
                    // Both cases hand the chosen fragment and its tag to showFragment.
                    showFragment(fragment, tag);

                }

            } else if (action.equals("TICKET_REQUEST")) {
                // チケットリスト表示
                showLoadingDialog(true);

                // List and detail fetch the same ticket data and differ only in which fragment
                // reloads.
                String param = "users_id=" + userInfo.getUserId();
                networkClient = this.networkClient;
                networkClient.request("TICKET_REQUEST", this, param, "TICKET_REQUEST_END");
            } else if (action.equals("TICKET_REQUEST_END")) {
                showLoadingDialog(false);
                ticketListFragment.reload();
            } else if (action.equals("TICKET_DETAIL_REQUEST")) {
                // チケット詳細表示
                showLoadingDialog(true);

                String param = "users_id=" + userInfo.getUserId();
                networkClient = this.networkClient;
                networkClient.request("TICKET_REQUEST", this, param, "TICKET_DETAIL_REQUEST_END");
            } else if (action.equals("TICKET_DETAIL_REQUEST_END")) {
                showLoadingDialog(false);
                ticketDetailFragment.reload();
            } else if (action.equals("TICKET_READ_REQUEST")) {
                showLoadingDialog(true);

                networkClient = this.networkClient;
                // Marks a ticket read; onTicketRead runs before the spinner is hidden.
                networkClient.request("TICKET_READ_REQUEST", this, response, "TICKET_READ_REQUEST_END");
            } else if (action.equals("TICKET_READ_REQUEST_END")) {

                onTicketRead();

                showLoadingDialog(false);
            } else if (action.equals("FUTURE_PAY_USER_REQUEST_START")) {

                showLoadingDialog(true);

                // The parameters begin with an ampersand and add the fragment's user parameters
                // after the id.
                String userParam = "&id=" + userInfo.getUserId() + futurePayFragment.getUserParams();
                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, userParam, "FUTURE_PAY_USER_REQUEST_END");
            } else if (action.equals("FUTURE_PAY_USER_REQUEST_END")) {
                ResponseParser list = new ResponseParser();
                list.parse(response, true);
                // Tested before the status, so the seventh reply is never examined: starting at 0,
                // six failed replies raise the counter to 6 and send a seventh request, whose
                // reply resets it and shows the registration error.
                if (adCounter > 5) {
                    adCounter = 0;
                    // リトライ回数を超えた場合
                    showLoadingDialog(false);

                    String error = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_regist_error);
                    String button = resources.getString(R.string.dialog_button_close);

                    showLoadingDialog(false);
                    showAlertDialog(error, message, button);

                    return;
                }

                if (list.getStatus().equals("ok")) {
                    showLoadingDialog(false);
                    adCounter = 0;
                    // Success resets the counter and opens the future pay top screen.
                    futurePayFragment.onRegistered();
                    navigate("RootActivity", "move_futurepay_top", null);
                } else {
                    adCounter++;
                    // A failed reply increments the counter and sends the same request again.
                    sendEvent("FUTURE_PAY_USER_REQUEST_START", null);
                }
            } else if (action.equals("FUTURE_PAY_REGIST_NUMBER")) {
                showLoadingDialog(true);

                String value = "&id=" + userInfo.getUserId() + futurePayFragment2.getNumberParams();

                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "FUTURE_PAY_REGIST_NUMBER_END");
            } else if (action.equals("FUTURE_PAY_REGIST_NUMBER_END")) {

                ResponseParser list = new ResponseParser();
                list.parse(response, true);
                // Same retry limit as the user step, using the same counter.
                if (adCounter > 5) {
                    adCounter = 0;
                    // リトライ回数を超えた場合
                    showLoadingDialog(false);

                    String error = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_regist_error);
                    String button = resources.getString(R.string.dialog_button_close);

                    showLoadingDialog(false);
                    showAlertDialog(error, message, button);

                    return;
                }

                if (list.getStatus().equals("ok")) {
                    showLoadingDialog(false);
                    adCounter = 0;
                    futurePayFragment2.onRegistered();

                    // Where success leads depends on futurePayFromDetail.
                    if (!futurePayFromDetail) {
                        moveToStartScreen(false);

                    } else {
                        navigate("RootActivity", "move_futurepay_detail", null);
                    }
                } else {
                    adCounter++;
                    sendEvent("FUTURE_PAY_REGIST_NUMBER", null);

                }
            } else if (action.equals("FUTURE_PAY_ACTIVATE_START")) {
                showLoadingDialog(true);

                String param = "&users_id=" + userInfo.getUserId();
                networkClient = this.networkClient;
                networkClient.request("FUTUREPAY_REGIST", this, param, "FUTURE_PAY_ACTIVATE_END");
            } else if (action.equals("FUTURE_PAY_ACTIVATE_END")) {
                ResponseParser list = new ResponseParser();
                list.parse(response, true);

                // Shares the retry limit test with the two steps above.
                if (adCounter > 5) {
                    // リトライ回数を超えた場合
                    adCounter = 0;
                    showLoadingDialog(false);
                    showAlertDialog(resources.getString(R.string.dialog_error_title), resources.getString(R.string.dialog_regist_error), resources.getString(R.string.dialog_button_close));

                    return;
                }

                // An empty status or an empty future pay token in userInfo shows the server error
                // alert; otherwise the fragment is told it was activated.
                if (list.getStatus().equals("empty") || userInfo.getFuturePayToken().equals("")) {
                    // サーバーエラー
                    showLoadingDialog(false);
                    showAlertDialog(resources.getString(R.string.dialog_server_error_title), resources.getString(R.string.future_pay_regist_server_error), resources.getString(R.string.dialog_button_close));

                    return;
                } else {
                    if (userInfo.getFuturePayToken().equals("")) {
                        adCounter++;
                        return;
                    }
                    showLoadingDialog(false);
                    adCounter = 0;
                    futurePayFragment2.onActivated();
                }

            } else if (action.equals("GET_DATA_APP_SETING")) {

                Bundle bundle = (Bundle) any;
                String app_id = bundle.getString("APP_ID");
                // The value joins the app id and a settings file name, so app id 12 gives
                // 12&app_setting_12.dat.
                String value = app_id + "&app_setting_" + app_id + ".dat";

                networkClient = this.networkClient;
                // No continuation is named.
                networkClient.request("APP_SETING_OMISE", this, value, null);
            } else if (action.equals("PUSH_NOTIFICATION_NEWS_REQUEST")) {

                // スピナー制御
                flagS = true;
                showLoadingDialog(true);

                getResources();

                String params = "apps_id=" + appId + "&users_id=" + userInfo.getUserId();

                networkClient = this.networkClient;
                // All three push steps continue at PUSH_NOTIFICATION_END once their list is
                // fetched.
                networkClient.request("NEWS_REQUEST", this, params, "PUSH_NOTIFICATION_END");

            } else if (action.equals("PUSH_NOTIFICATION_COUPON_REQUEST")) {

                // スピナー制御
                flagS = true;
                showLoadingDialog(true);

                String params = "&users_id=" + userInfo.getUserId();

                networkClient = this.networkClient;
                networkClient.request("COUPON_REQUEST", this, params, "PUSH_NOTIFICATION_END");

                // 最後にクーポンデータを拾ってきたタイミングを保持
                Date nowDate = new Date();
                // The coupon fetch time is stored here too, as in COUPON_REQUEST_IN_APP.
                long compareTime = nowDate.getTime();
                AppStorage file = AppStorage.getInstance(this);
                file.setCouponTime(appId, compareTime);

            } else if (action.equals("PUSH_NOTIFICATION_TICKET_REQUEST")) {

                // チケットの場合
                flagS = true;
                showLoadingDialog(true);

                String param = "&users_id=" + userInfo.getUserId();
                networkClient = this.networkClient;
                networkClient.request("TICKET_REQUEST", this, param, "PUSH_NOTIFICATION_END");
            } else if (action.equals("PUSH_NOTIFICATION_END")) {

                // スピナー制御
                flagS = false;
                showLoadingDialog(false);

                AppStorage storage = AppStorage.getInstance(appContext);

                // Ids stored as the text null mean no pending target; news is checked first, then
                // coupon, then ticket, and only the first found opens. A non-numeric id throws in
                // parseInt and ends in the catch.
                pushNewsId = storage.getPushNewsId(appId);
                pushCouponId = storage.getPushCouponId(appId);
                pushTicketId = storage.getPushTicketId(appId);

                if (!pushNewsId.equals("null")) {
                    openNewsDetail(Integer.parseInt(pushNewsId));

                } else if (!pushCouponId.equals("null")) {
                    openCouponDetail(Integer.parseInt(pushCouponId));

                } else if (!pushTicketId.equals("null")) {
                    openTicketDetail(Integer.parseInt(pushTicketId));
                }

            } else if (action.equals("UPDATE_TIMELINE_LIST")) {

                // スピナー制御
                flagS = true;
                // Refreshes the timeline and then opens the timeline detail screen.
                showLoadingDialog(true);

                String params = "&users_id=" + userInfo.getUserId();

                networkClient = this.networkClient;
                networkClient.request("TIMELINE_REQUEST", this, params, "UPDATE_TIMELINE_LIST_END");

            } else if (action.equals("UPDATE_TIMELINE_LIST_END")) {

                // スピナー制御
                flagS = false;
                showLoadingDialog(false);

                String type = "move_timeline_detail";
                navigate("RootActivity", type, null);

            } else if (action.equals("SEND_MAIL_ZUTTORIDE")) {

                Handler useHandler = new Handler();
                // The mail is sent one second later, with its body built when the delayed run
                // fires.
                useHandler.postDelayed(new Runnable() {
                    public void run() {

                        String params = "&mail_body=" + buildMailBody();
                        ApiRequester networkClient = RootActivityImpl.this.networkClient;
                        networkClient.request("SEND_MAIL_ZUTTORIDE", RootActivityImpl.this, params, null);

                    }
                }, 1000);

            } else if (action.equals("ZUTTORIDE_LOGIN")) {

                // スピナー制御
                flagS = true;
                showLoadingDialog(true);

                networkClient = this.networkClient;
                // The caller's login parameters are forwarded; the reply continues at
                // ZUTTORIDE_GET_INFO.
                networkClient.request("ZUTTORIDE_LOGIN", this, response, "ZUTTORIDE_GET_INFO");

            } else if (action.equals("ZUTTORIDE_GET_INFO")) {

                // 会員ステータスが有効な場合のみ会員情報を取得
                if (memberStatus.getStatus().equals("1")) {

                    // Member info is fetched only for status 1, using the token stored under
                    // currentScreenId and the user id as mobile_number.
                    String params = "&token=" + AppStorage.getInstance(appContext).getZuttorideToken(currentScreenId) + "&mobile_number=" + userInfo.getUserId();
                    networkClient = this.networkClient;
                    networkClient.request("ZUTTORIDE_MEMBER_INFO", this, params, "ZUTTORIDE_LOGIN_END");

                } else {
                    // Status 4 shows the expired message and any other status the not-found
                    // message, each after clearing the spinner.
                    if (memberStatus.getStatus().equals("4")) {

                        // スピナー制御
                        flagS = false;
                        showLoadingDialog(false);

                        String message = resources.getString(R.string.dialog_member_zuttoride_expired);

                        // ダイアログ表示
                        showErrorDialog(message);

                    } else {

                        // スピナー制御
                        flagS = false;
                        showLoadingDialog(false);

                        String message = resources.getString(R.string.dialog_not_info_member_zuttoride);

                        // ダイアログ表示
                        showErrorDialog(message);
                    }

                }

            } else if (action.equals("GET_ZUTTORIDE_MEMBER_INFO")) {

                AppStorage file = AppStorage.getInstance(appContext);
                // The stored ids form a comma list; empty entries are skipped, so ,7,,9 sends
                // requests for 7 and 9, each with its own stored token and no continuation.
                String favorites = file.getZuttorideIds();
                String[] split = favorites.split(",");
                for (int i = 0; i < split.length; i++) {

                    String id = split[i];
                    if (id.equals("")) {
                        // 何もしない
                    } else {
                        String zid = split[i];
                        String token = file.getZuttorideToken(zid);
                        String params = "&token=" + token + "&mobile_number=" + userInfo.getUserId();
                        networkClient = this.networkClient;
                        networkClient.request("ZUTTORIDE_MEMBER_INFO", this, params, null);
                    }

                }

            } else if (action.equals("ZUTTORIDE_LOGIN_END")) {

                // スピナー制御
                flagS = false;
                showLoadingDialog(false);

                // One-shot flag: cleared first, then the calling thread sleeps 500 ms before the
                // back stack is popped on the main thread.
                if (popAfterZuttorideLogin) {

                    // フラグクリア
                    popAfterZuttorideLogin = false;
                    try {
                        // sleep blocks whichever thread is running this branch for half a second.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            fragmentManager.popBackStack();

                        }
                    });
                } else {

                    // Without the flag the car list opens.
                    String type = "move_list_car";
                    navigate("RootActivity", type, null);
                }

            } else if (action.equals("DO_MYCAR_LOGIN")) {

                String url = getResources().getString(R.string.mycar_login_url);
                // response must be JSON text; a parse failure throws JSONException and ends in the
                // catch.
                JSONObject body = new JSONObject(response);

                // The login runs in MyCarLoginTask against the URL from resources.
                new MyCarLoginTask(url, body).execute();

            } else if (action.equals("DO_MYCAR_LOGIN_END")) {

                mycarLoginResult.parse(response);

                // Status 100 saves the JSON passed in any as the car login info and fetches the
                // car list with it.
                if (mycarLoginResult.getStatus().equals("100")) {

                    JSONObject json = (JSONObject) any;

                    AppStorage file = AppStorage.getInstance(getApplicationContext());
                    file.saveMyCarInfo(json.toString());

                    // スピナー制御
                    flagS = false;
                    showLoadingDialog(false);

                    sendEvent("MYCAR_GET_INFO_CAR", json.toString());

                } else {

                    // Every other status clears the spinner the same way, and the fragment is then
                    // told the login failed.
                    if (mycarLoginResult.getStatus().equals("111")) {

                        flagS = false;
                        showLoadingDialog(false);

                    } else if (mycarLoginResult.getStatus().equals("201")) {

                        flagS = false;
                        showLoadingDialog(false);

                    } else if (mycarLoginResult.getStatus().equals("112")) {

                        flagS = false;
                        showLoadingDialog(false);

                    } else {

                        flagS = false;
                        showLoadingDialog(false);

                    }

                    myCarLoginFragment.onLoginFailed();

                }

            } else if (action.equals("DO_MYCAR_UPDATE_LIST")) {

                String url = getResources().getString(R.string.mycar_update_url);
                // The update runs in MyCarUpdateTask with the caller's body.
                new MyCarUpdateTask(url, response).execute();

            } else if (action.equals("DO_MYCAR_UPDATE_LIST_END")) {

                mycarUpdateResult.clear();
                mycarUpdateResult.parse(response);
                // Status 100 fetches cars again with an empty JSON object, 203 clears the saved
                // info and asks for a new login, and any other status does nothing here.
                if (mycarUpdateResult.getStatus().equals("100")) {

                    sendEvent("MYCAR_GET_INFO_CAR_UPDATE", "{}");

                } else if (mycarUpdateResult.getStatus().equals("203")) {

                    // マイカーの情報を空の値に
                    AppStorage file = AppStorage.getInstance(getApplicationContext());
                    file.saveMyCarInfo("{}");

                    // 再ログインさせる
                    String type = "move_mycar_login";
                    navigate("RootActivity", type, null);

                }

            } else if (action.equals("MYCAR_GET_INFO_CAR")) {

                String url = getResources().getString(R.string.mycar_get_info_car_url);
                // The task is tagged GET_INFO_CAR.
                MyCarInfoTask mycar = new MyCarInfoTask("GET_INFO_CAR");
                mycar.execute(url, response);

            } else if (action.equals("MYCAR_GET_INFO_CAR_END")) {

                // Previous cars are cleared before parsing so none survive from an earlier reply.
                myCarInfo.clear();
                myCarInfo.parse(response);
                myCarInfo.update();

                // スピナー制御
                flagS = false;
                showLoadingDialog(false);

                // At least one car opens the car data screen; none clears the login result and the
                // saved info and returns to login.
                if (myCarInfo.getCars().size() > 0) {

                    String type = "move_mycar_data";
                    navigate("RootActivity", type, null);

                } else {

                    mycarLoginResult.clear();

                    // マイカーの情報を空の値に
                    AppStorage file = AppStorage.getInstance(getApplicationContext());
                    file.saveMyCarInfo("{}");

                    String type = "move_mycar_login";
                    navigate("RootActivity", type, null);

                }

            } else if (action.equals("MYCAR_GET_INFO_CAR_UPDATE")) {

                String url = getResources().getString(R.string.mycar_get_info_car_url);
                // The update variant reloads the data screen instead of navigating to it.
                MyCarInfoTask mycar = new MyCarInfoTask("GET_INFO_CAR_UPDATE");
                mycar.execute(url, response);

            } else if (action.equals("MYCAR_GET_INFO_CAR_UPDATE_END")) {

                myCarInfo.clear();
                myCarInfo.parse(response);
                myCarInfo.update();

                // スピナー制御
                flagS = false;
                showLoadingDialog(false);

                if (myCarInfo.getCars().size() > 0) {

                    myCarDataFragment.reload();

                } else {

                    mycarLoginResult.clear();

                    // マイカーの情報を空の値に
                    AppStorage file = AppStorage.getInstance(getApplicationContext());
                    file.saveMyCarInfo("{}");

                    String type = "move_mycar_login";
                    navigate("RootActivity", type, null);

                }

            } else if (action.equals("MYCAR_GET_INFO_CAR_LOGINED")) {

                // 保存済みのログイン情報で取得
                AppStorage file = AppStorage.getInstance(getApplicationContext());
                // Uses the saved login info; after the branches above have cleared it, that saved
                // value is {}.
                String savedInfo = file.getMyCarInfo();
                String url = getResources().getString(R.string.mycar_get_info_car_url);
                MyCarInfoTask mycar = new MyCarInfoTask("GET_INFO_CAR");
                mycar.execute(url, savedInfo);

            } else if (action.equals("QRCODE_TICKET_ADD_REQUEST_START")) {

                showLoadingDialog(true);
                networkClient = this.networkClient;
                // Shows the spinner; the reply continues at QRCODE_TICKET_ADD_REQUEST_END with the
                // result object in any.
                networkClient.request("QRCODE_TICKET_REQUEST", this, response, "QRCODE_TICKET_ADD_REQUEST_END");

            } else if (action.equals("QRCODE_TICKET_ADD_REQUEST_END")) {

                QrTicketResult fragment = (QrTicketResult) any;

                // On success a 5000 ms timer with 1000 ms ticks clears qrTicketCooldown when it
                // finishes, and the ticket list and fragments refresh; on failure the cooldown
                // clears at once and the error alert shows.
                if (fragment.isSuccess()) {

                    new CountDownTimer(1000 * 5, 1000) {
                        @Override
                        public void onTick(long leftTime) {
                        }

                        @Override
                        public void onFinish() {

                            qrTicketCooldown = false;

                        }
                    }.start();

                    ticketListFragment.onRefresh();
                    refreshFragments();

                } else {

                    String title = getResources().getString(R.string.dialog_error_title);
                    String message = getResources().getString(R.string.dialog_qrcode_exist_error);
                    String button = getResources().getString(R.string.dialog_button_close);
                    qrTicketCooldown = false;

                    showAlertDialog(title, message, button);

                }

            } else if (action.equals("TICKET_USE_REQUEST_START")) {
                showLoadingDialog(true);
                networkClient = this.networkClient;
                // The reply continues at TICKET_USE_REQUEST_END with a TicketUseResult in any;
                // success refreshes the ticket detail, failure shows the use error.
                networkClient.request("TICKET_USE_REQUEST", this, response, "TICKET_USE_REQUEST_END");
            } else if (action.equals("TICKET_USE_REQUEST_END")) {

                TicketUseResult fragment = (TicketUseResult) any;

                if (fragment.isSuccess()) {
                    ticketDetailFragment.onRefresh();
                } else {
                    String title = getResources().getString(R.string.dialog_error_title);
                    String message = getResources().getString(R.string.ticket_use_failed);
                    String button = getResources().getString(R.string.dialog_button_close);
                    alertPending = false;

                    showAlertDialog(title, message, button);

                }

            }

        } catch (Exception e) {

            // Any exception from the branches above lands here, and the connection check runs in
            // place of the step that failed.
            checkConnection();
        }

    }
}
