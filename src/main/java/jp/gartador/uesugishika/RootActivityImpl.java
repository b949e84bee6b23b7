package jp.gartador.uesugishika;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import jp.gartador.uesugishika.shop.AppConfig;
import jp.gartador.uesugishika.shop.AppConfig2;
import jp.gartador.uesugishika.shop.AppSettings;
import jp.gartador.uesugishika.shop.AreaData;
import jp.gartador.uesugishika.shop.ArticleData;
import jp.gartador.uesugishika.shop.BaseInfo;
import jp.gartador.uesugishika.shop.BeaconAdInfo;
import jp.gartador.uesugishika.shop.BeaconInfo;
import jp.gartador.uesugishika.shop.CarInfo;
import jp.gartador.uesugishika.shop.CategoryData;
import jp.gartador.uesugishika.shop.CategoryList;
import jp.gartador.uesugishika.shop.CautionInfo;
import jp.gartador.uesugishika.shop.CouponInfo;
import jp.gartador.uesugishika.shop.EventData;
import jp.gartador.uesugishika.shop.GalleryData;
import jp.gartador.uesugishika.shop.ItemList;
import jp.gartador.uesugishika.shop.LinkData;
import jp.gartador.uesugishika.shop.MenuInfo;
import jp.gartador.uesugishika.shop.MessageData;
import jp.gartador.uesugishika.shop.NewsData;
import jp.gartador.uesugishika.shop.NoticeData;
import jp.gartador.uesugishika.shop.NotificationData;
import jp.gartador.uesugishika.shop.PointData;
import jp.gartador.uesugishika.shop.PrefsHolder;
import jp.gartador.uesugishika.shop.RankingData;
import jp.gartador.uesugishika.shop.ReserveData;
import jp.gartador.uesugishika.shop.SectionStore;
import jp.gartador.uesugishika.shop.SessionHolder;
import jp.gartador.uesugishika.shop.ShopHelper;
import jp.gartador.uesugishika.shop.ShopList;
import jp.gartador.uesugishika.shop.StampData;
import jp.gartador.uesugishika.shop.TicketHelper;
import jp.gartador.uesugishika.shop.TicketInfo;
import jp.gartador.uesugishika.shop.TicketItem;
import jp.gartador.uesugishika.shop.TopicData;
import jp.gartador.uesugishika.shop.UserInfo;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.CouponScratchFragment;
import jp.gartador.uesugishika.fragment.CouponFragment;
import jp.gartador.uesugishika.fragment.FooterFragment;
import jp.gartador.uesugishika.fragment.BackStackFragment;
import jp.gartador.uesugishika.fragment.HistoryFragment;
import jp.gartador.uesugishika.fragment.FriendsFragment;
import jp.gartador.uesugishika.fragment.MemberCardNewFragment;
import jp.gartador.uesugishika.fragment.MemberCardFragment;
import jp.gartador.uesugishika.fragment.MemberCardNewFragment2;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.w3c.dom.NodeList;

public class RootActivityImpl extends FragmentActivity implements SensorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        jp.gartador.uesugishika.beacon.BeaconHost.BeaconCallback,
        jp.gartador.uesugishika.common.dialog.BaseFragment.ActionDialogCallback,
        FragmentCallback.FragmentListener, jp.gartador.uesugishika.network.api.ApiRequester.ApiResponseCallback {

    /**
     * WebViewのalertで受け取ったメッセージをFriendsFragmentへ渡す
     */
    private class AlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Value 4 is View.INVISIBLE. The WebView is hidden on every alert, even an empty one,
            // before the message is passed on.
            RootActivityImpl.this.webView.setVisibility(4);
            // Null or empty messages are not forwarded to FriendsFragment.
            if (message != null && message.length() != 0) {
                RootActivityImpl.this.friendsFragment.showAlertMessage(message);
            }
            // Returning true tells the WebView the alert has been handled. The browser's own
            // dialog is never shown, and the JsResult is left unconfirmed.
            return true;
        }
    }

    /**
     * 読み込み中ダイアログを表示し、読み込み後にcodeタグの値をalertで通知する
     */
    private class LoadingWebViewClient extends WebViewClient {
        private ProgressDialog pageLoadingDialog;

        public LoadingWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageStarted always runs before this, so the dialog exists by the time it is hidden
            // here.
            pageLoadingDialog.hide();
            // After each page load, this injects script that reads the text of the first <code>
            // element and passes it to alert(). AlertChromeClient picks up that alert, so this is
            // how the page hands a value back to the app. Pages with no <code> element raise no
            // alert.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is created once, on the first page start, and then reused. It is hidden
            // rather than dismissed, so later page loads show the same instance.
            if (pageLoadingDialog == null) {
                String message = RootActivityImpl.this.resources.getString(jp.gartador.uesugishika.R.string.dialog_load_message);
                pageLoadingDialog = new ProgressDialog(view.getContext());
                pageLoadingDialog.setMessage(message);
                // Style 0 is ProgressDialog.STYLE_SPINNER, an indeterminate spinner.
                pageLoadingDialog.setProgressStyle(0);
            }
            pageLoadingDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only a URL equal to this exact string is swapped for twitterAuthUrl, and only when
            // that URL has been set. Every other URL loads unchanged inside this same WebView,
            // never in an outside browser.
            view.loadUrl(RootActivityImpl.this.twitterAuthUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ? RootActivityImpl.this.twitterAuthUrl : url);
            // Returning true means this method has already started the load itself.
            return true;
        }
    }

    /**
     * common.zip を展開する
     */
    public class CommonExtractTask extends AsyncTask {
        protected String extractCommonZip(String... params) {
            String zipPath = RootActivityImpl.downloadDir + "/common.zip";
            String destDir = RootActivityImpl.commonDir;
            String password = AppConfig.getInstance().getZipPassword();
            try {
                ZipFile file = new ZipFile(zipPath);
                // The password is applied only when the archive reports encryption. An unencrypted
                // common.zip is read the same way with no password.
                if (file.isEncrypted()) {
                    file.setPassword(password);
                }
                // The destination is resolved to its canonical form once, so the per-entry checks
                // compare like with like after symlinks and "." or ".." parts are resolved.
                String basePath = new File(destDir).getCanonicalPath();
                List headers = file.getFileHeaders();
                // When the archive has no header list, nothing is extracted and the task still
                // goes on to its post-execute step.
                if (headers != null) {
                    for (Object header : headers) {
                        FileHeader fileHeader = (FileHeader) header;
                        // Each entry is checked one by one before extraction, so a single entry
                        // that escapes the destination is skipped while the rest of the archive is
                        // still unpacked.
                        if (isInsideDir(basePath, fileHeader.getFileName())) {
                            file.extractFile(fileHeader, destDir);
                        }
                    }
                }
            } catch (ZipException e1) {
            } catch (IOException e2) {}
            // The result is always null. The post-execute step ignores it and decides only from
            // retryCount.
            return null;
        }

        private boolean isInsideDir(String basePath, String entryName) throws IOException {
            // A header with no file name cannot be placed, so it is treated as outside the
            // destination and skipped.
            if (entryName == null) {
                return false;
            }
            String entryPath = new File(basePath, entryName).getCanonicalPath();
            // An entry is kept only if its canonical path is the destination itself or lies under
            // it. The separator is appended so that a sibling such as "commonX" does not pass a
            // prefix test against "common". Entries with "../" or absolute names are skipped, not
            // extracted.
            return entryPath.equals(basePath) || entryPath.startsWith(basePath + File.separator);
        }

        protected void onExtracted(String result) {
            super.onPostExecute(result);
            // With more than three retries recorded, the chain stops here and reports a failed
            // download. Otherwise the next step, CommonFileTask, always runs after extraction,
            // whatever the extraction returned.
            if (RootActivityImpl.this.retryCount > 3) {
                RootActivityImpl.this.onDownloadFailed();
                return;
            }
            new CommonFileTask().execute(new String[0]);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return extractCommonZip((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onExtracted((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    /**
     * Static state is shared by every instance of this activity and lasts as long as the process.
     * A new activity sees the values left by the previous one.
     */
    public static boolean isReady;
    public static AppConfig2 appInfo;
    public static UserInfo userInfo;
    public static UserInfo registUserInfo;
    public static AppSettings appSettings;
    public static String language;
    public static String commonDir;
    public static String downloadDir;
    public static String templateDir;
    public static String imageDir;
    public static String cacheDir;
    public static String dataDir;
    public static String tempDir;
    public static String deviceId;
    /**
     * Timeout for network requests, in milliseconds: 30000 ms = 30 s.
     */
    public static int REQUEST_TIMEOUT_MS = 30000;
    public static boolean isLaunched;
    public static boolean isBackground;
    private static String gcmToken;
    private static String appVersionName;
    /**
     * These shared data holders are created once when the class loads and are never replaced here.
     * Code elsewhere reads and fills them through these references.
     */
    public static ItemList itemList = new ItemList();
    public static CautionInfo cutionInfo = new CautionInfo();
    public static BaseInfo baseInfo = new BaseInfo();
    public static CarInfo carInfoStore = new CarInfo();
    public static SessionHolder sessionHolder = new SessionHolder();
    public static GalleryData galleryData = new GalleryData();
    public static PrefsHolder prefsHolder = new PrefsHolder();
    public static CouponInfo couponInfo = new CouponInfo();
    public static ShopList shopList = new ShopList();
    public static AreaData areaData = new AreaData();
    public static NotificationData notificationData = new NotificationData();
    public static MenuInfo menuInfo = new MenuInfo();
    public static EventData eventData = new EventData();
    public static TicketItem ti = new TicketItem();
    public static ShopHelper shopHelper = new ShopHelper();
    public static TicketHelper ticketHelper = new TicketHelper();
    public static BeaconAdInfo beaconAdInfo = new BeaconAdInfo();
    public static BeaconInfo beaconInfo = new BeaconInfo();
    public static NewsData newsData = new NewsData();
    public static PointData pointData = new PointData();
    public static NoticeData noticeData = new NoticeData();
    public static TicketInfo ticketInfo = new TicketInfo();
    public static SectionStore sectionStore = new SectionStore();
    public static CategoryList categoryList = new CategoryList();
    public static CategoryData categoryData = new CategoryData();
    public static CategoryList subCategoryList = new CategoryList();
    public static CategoryData subCategoryData = new CategoryData();
    public static SectionStore subSectionStore = new SectionStore();
    public static LinkData linkData = new LinkData();
    public static MessageData messageData = new MessageData();
    public static RankingData rankingData = new RankingData();
    public static TopicData topicData = new TopicData();
    public static StampData stampData = new StampData();
    public static ArticleData articleData = new ArticleData();
    public static ArticleData subArticleData = new ArticleData();
    public static ReserveData reserveData = new ReserveData();
    public static ReserveData subReserveData = new ReserveData();
    public boolean isShopMode;
    public boolean isCouponMode;
    public boolean isStampMode;
    public boolean isTicketMode;
    public String currentFragmentTag;
    public boolean isDrawerEnabled;
    public int tabIndex;
    public jp.gartador.uesugishika.fragment.navigation.NavigationController navigationController;
    public jp.gartador.uesugishika.fragment.web.WebBrowserFragment webBrowserFragment;
    public jp.gartador.uesugishika.fragment.town.TownDetailFragment townDetailFragment;
    public jp.gartador.uesugishika.fragment.web.SearchSelector searchSelector;
    public jp.gartador.uesugishika.fragment.town.PageHandler pageHandler;
    public jp.gartador.uesugishika.fragment.navigation.NavigationState navigationState;
    public jp.gartador.uesugishika.fragment.web.WebMenuFragment webMenuFragment;
    public jp.gartador.uesugishika.fragment.omise.OmiseWebFragment omiseWebFragment;
    public jp.gartador.uesugishika.fragment.carshop.CarInquiryFragment carInquiryFragment;
    public jp.gartador.uesugishika.fragment.carshop.CarMenuFragment carMenuFragment;
    public jp.gartador.uesugishika.fragment.carshop.CarTopFragment carTopFragment;
    public jp.gartador.uesugishika.fragment.carshop.CarListFragment carListFragment;
    public jp.gartador.uesugishika.fragment.carshop.CarDetailFragment carDetailFragment;
    public jp.gartador.uesugishika.fragment.carshop.CarSearchFragment carSearchFragment;
    public jp.gartador.uesugishika.fragment.carshop.CarFavoriteFragment carFavoriteFragment;
    public jp.gartador.uesugishika.fragment.carshop.CarHistoryFragment carHistoryFragment;
    public jp.gartador.uesugishika.fragment.carshop.CarWebFragment carWebFragment;
    public jp.gartador.uesugishika.network.api.ApiRequester networkClient;
    public jp.gartador.uesugishika.fragment.town.TownListFragment townListFragment;
    public MemberCardNewFragment2 memberCardNewFragment2;
    public FriendsFragment friendsFragment;
    public jp.gartador.uesugishika.fragment.SettingFragment settingFragment;
    public jp.gartador.uesugishika.fragment.UserFragment userFragment;
    public FooterFragment footerFragment;
    public jp.gartador.uesugishika.fragment.TutorialFragment tutorialFragment;
    public jp.gartador.uesugishika.fragment.member.MemberTopFragment memberTopFragment;
    public jp.gartador.uesugishika.fragment.ShopListFragment shopListFragment;
    public jp.gartador.uesugishika.fragment.ShopDetailFragment shopDetailFragment;
    public jp.gartador.uesugishika.fragment.member.MemberInfoFragment memberInfoFragment;
    public jp.gartador.uesugishika.fragment.member.MemberPasswordFragment memberPasswordFragment;
    public jp.gartador.uesugishika.fragment.member.MemberEditFragment memberEditFragment;
    public jp.gartador.uesugishika.fragment.member.MemberLoginFragment memberLoginFragment;
    public jp.gartador.uesugishika.fragment.member.MemberRegisterFragment memberRegisterFragment;
    public jp.gartador.uesugishika.fragment.form.FormConfirmFragment formConfirmFragment;
    public jp.gartador.uesugishika.fragment.form.FormInputFragment formInputFragment;
    public jp.gartador.uesugishika.fragment.form.FormCompleteFragment formCompleteFragment;
    public jp.gartador.uesugishika.fragment.omise.OmiseReserveFragment omiseReserveFragment;
    public jp.gartador.uesugishika.fragment.omise.OmiseMenuFragment omiseMenuFragment;
    public jp.gartador.uesugishika.fragment.omise.OmiseTopFragment omiseTopFragment;
    public jp.gartador.uesugishika.fragment.omise.OmiseListFragment omiseListFragment;
    public jp.gartador.uesugishika.fragment.omise.OmiseDetailFragment omiseDetailFragment;
    public jp.gartador.uesugishika.fragment.omise.OmiseMapFragment omiseMapFragment;
    public jp.gartador.uesugishika.fragment.omise.OmiseCouponFragment omiseCouponFragment;
    public jp.gartador.uesugishika.fragment.omise.OmiseNewsFragment omiseNewsFragment;
    public boolean isBackPressed;
    boolean isVibrating;
    ProgressDialog progressDialog;
    Dialog dialog;
    NodeList rootNodes;
    String currentSection;
    public jp.gartador.uesugishika.common.favorite.NavigationMenu navigationMenu;
    String menuId;
    String menuTitle;
    String menuUrl;
    AlertDialog alertDialog;
    String pushMessage;
    public String headerColor;
    public boolean isHeaderVisible;
    public boolean isFooterVisible;
    public String footerColor;
    public String backgroundColor;
    public String textColor;
    public String titleColor;
    public boolean isTitleVisible;
    public boolean isBackVisible;
    public boolean isMenuVisible;
    public String shopId;
    public String shopName;
    public String shopTel;
    public String shopAddress;
    public String shopUrl;
    public String shopMail;
    public String shopImage;
    public String couponId;
    public String couponTitle;
    public String couponImage;
    public String stampId;
    public String stampTitle;
    public String ticketId;
    public String ticketTitle;
    public String newsId;
    public String newsTitle;
    String appType;
    int displayWidth;
    int displayHeight;
    int statusBarHeight;
    int actionBarHeight;
    SensorManager sensorManager;
    public String pushType;
    List<SectionStore> sectionList;
    public String categoryId;
    public String categoryName;
    public String reserveUrl;
    public String reserveId;
    public String menuImage;
    public String memberId;
    public String memberName;
    public String memberPoint;
    public String memberRank;
    public String memberBarcode;
    public String memberCardImage;
    public String pointCardId;
    public String pointTitle;
    public String pointImage;
    public double latitude;
    public double longitude;
    public String eventId;
    public String eventTitle;
    public String eventUrl;
    public String articleId;
    public String articleTitle;
    public String articleUrl;
    public String linkUrl;
    public String linkTitle;
    public String shareText;
    public String shareUrl;
    public String searchWord;
    public String searchCategory;
    public String appId;
    public String pushNewsId;
    public String pushCouponId;
    public String transferCode;
    public String beaconId;
    public String beaconMessage;
    public String friendCode;
    public JSONArray stampCouponItems;
    private Context appContext;
    Resources resources;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private jp.gartador.uesugishika.fragment.navigation.DialogHelper dialogHelper;
    private jp.gartador.uesugishika.fragment.web.PageSelector pageSelector;
    private jp.gartador.uesugishika.fragment.town.CardHandler cardHandler;
    private jp.gartador.uesugishika.fragment.shopcode.ShopCodeFragment shopCodeFragment;
    private jp.gartador.uesugishika.fragment.changecode.ChangeCodeFragment changeCodeFragment;
    private jp.gartador.uesugishika.fragment.PageFragment pageFragment;
    private MemberCardNewFragment memberCardNewFragment;
    private jp.gartador.uesugishika.fragment.PageFragment subPageFragment;
    private MemberCardFragment memberCardFragment;
    private BackStackFragment backStackFragment;
    private jp.gartador.uesugishika.fragment.HomeFragment homeFragment;
    private jp.gartador.uesugishika.fragment.StampFragment stampFragment;
    private HistoryFragment historyFragment;
    private jp.gartador.uesugishika.fragment.PendingFragment pendingFragment;
    public jp.gartador.uesugishika.database.ShopDatabase dataStore;
    public jp.gartador.uesugishika.database.ShopSearchHelper shopSearchHelper;
    List<ArticleData> articleList;
    List<ReserveData> reserveList;
    private jp.gartador.uesugishika.network.api.UpdateChecker updateChecker;
    private AlertDialog updateDialog;
    private jp.gartador.uesugishika.beacon.BeaconHost beaconHost;
    private File appDir;
    private File imageFileA;
    private File imageFileB;
    private File cacheFileA;
    private File cacheFileB;
    private File noMediaDir;
    private File externalFilesDir;
    private String themeUpdateUrl;
    private String appUpdateUrl;
    private String languageUrl;
    private String appsUrl;
    private String appVersion;
    private String appVersionValue;
    private String assetVersion;
    private jp.gartador.uesugishika.network.social.SocialLoginHelper socialLoginHelper;
    private jp.gartador.uesugishika.fragment.NewsFragment newsFragment;
    private jp.gartador.uesugishika.fragment.NewsFragment2 newsFragment2;
    private CouponScratchFragment couponScratchFragment;
    private FragmentCallback fragmentCallback;
    private jp.gartador.uesugishika.fragment.ticket.TicketDetailFragment ticketDetailFragment;
    private jp.gartador.uesugishika.fragment.ticket.TicketListFragment ticketListFragment;
    private jp.gartador.uesugishika.fragment.futurepay.FuturePayFragment futurePayFragment;
    private CouponFragment couponFragment;
    private jp.gartador.uesugishika.fragment.mypage.FavoriteFragment favoriteFragment;
    private jp.gartador.uesugishika.fragment.mypage.MypageFragment mypageFragment;
    private jp.gartador.uesugishika.fragment.omise.WebFragment webFragment;
    private jp.gartador.uesugishika.fragment.town.TownWebFragment townWebFragment;
    private jp.gartador.uesugishika.fragment.member.MemberCardViewFragment memberCardViewFragment;
    private jp.gartador.uesugishika.fragment.form.MyCarLoginFragment myCarLoginFragment;
    private WebView webView;
    private String twitterAuthUrl;
    private GoogleCloudMessaging gcm;
    private Tracker analyticsTracker;
    private String checkUrl;
    private float menuVersionValue;
    private float templateLocalVersion;
    private float templateVersionValue;
    private float themeVersionValue;
    private IntentFilter intentFilter;
    private float lastSensorX;
    private float lastSensorY;
    private float lastSensorZ;
    private jp.gartador.uesugishika.common.method.LocationProvider locationProvider;
    private Location lastLocation;
    private GoogleApiClient apiClient;
    public boolean isLoaded;
    public jp.gartador.uesugishika.common.app.AppInfo alertPresenter;
    public DrawerLayout drawerLayout;
    public jp.gartador.uesugishika.common.favorite.NavigationDrawerView navigationDrawerView;
    CookieManager cookieManager;
    public int menuCount;
    public boolean isLoggedIn;
    private final String logTag2;
    public final String logTag;
    private String installTag;
    private String pendingAction;
    private boolean isFirstLaunch;
    private boolean isUpdating;
    private boolean isDownloading;
    private AlertDialog activeDialog;
    private ReentrantLock stateLock;
    private AlertDialog callDialog;
    public boolean isActive;
    public boolean isForeground;
    public boolean isNotificationOpened;
    boolean permissionRequested;
    int pageNumber;
    public final int REQUEST_CODE_PLAY_SERVICES;
    public final int REQUEST_CODE_LOCATION;
    public final int REQUEST_CODE_SETTINGS;
    public boolean isSearchMode;
    private ProgressDialog loadingDialog;
    public float scale;
    private float screenHeight;
    private float widthRatio;
    private float rowSpacing;
    private float heightRatio;
    private float densityScale;
    public float displayScale;
    private boolean isMenuOpen;
    private boolean isMenuAnimating;
    private boolean isSplashShown;
    private boolean isTutorialShown;
    public boolean isPendingNavigation;
    public boolean isLoading;
    public final boolean isDebug;
    public boolean isAppSearchMode;
    public boolean isMemberCardMode;
    public boolean isMypageRequested;
    public boolean favoriteMode;
    public boolean langChanged;
    public boolean couponShowPending;
    public String currentScreenId;
    public String previousScreenId;
    public String pendingScreenId;
    private boolean forceAd;
    boolean isFirstStart;
    public int adCounter;
    private int tabNavigateCounter;
    private boolean isRestoring;
    private boolean hasCheckIn;
    private boolean isMemberScreen;
    public boolean isRdmReload;
    private boolean isRdmUpdatePending;
    private boolean isPushReceived;
    public boolean isAppStarted;
    private boolean isAppFinishing;
    private String lastKnownImage;
    private String lastKnownLink;
    private String currentPageId;
    private Intent launchIntent;
    private String latitudeStr;
    private String longitudeStr;
    public MediaPlayer audioPlayer;
    public MediaPlayer alertPlayer;
    private Vibrator vibrator;
    private boolean vibrateEnabled;
    boolean callDialogShowing;
    private int downloadCount;
    private int retryCount;
    public boolean downloadFinished;
    private long lastShakeTime;
    private boolean isShaking;
    public boolean timelineRemoving;
    public boolean maxShopFlag;
    public boolean omiseBackAvailable;
    public boolean moveBackAvailable;
    public int drawerOpenCount;
    public boolean pageBackAvailable;
    public String industryCategory;
    public boolean registerNameFlag;
    public boolean pendingTicketOffFlag;
    public boolean needsPopToTop;
    public int backStackNumber;
    public boolean isCategoryForced;
    public boolean qrTicketCooldown;
    public boolean finishOnBack;
    public boolean isInsideMenuFooter;
    public boolean salesOnlineFlag;
    public boolean branchTypeOne;
    public boolean branchTypeTwo;
    public boolean customizeEnabled;
    public boolean salesOnlineFlag2;
    public String selectedItemId;
    public String selectedItemName;
    public boolean branchTypeThree;
    public boolean branchTypeFour;
    public boolean drawerInteracted;
    public boolean appDebug;
    public String currentRequestKey;
    public boolean activityResultPending;
    public boolean isFromBackground;
    public String currentLocation;
    public String debugText;
    public ArrayList<Integer> selectedIds;
    private String languageSetting;
    public int currentTab;
    public int currentNavigationTab;
    public boolean isSendRequest;
    public boolean hasActivityResult;
    public boolean activityStart;
    public boolean isPendingNavigation2;
    public boolean isAppComplete;
    public boolean hasPendingRequest;
    public boolean isCategoryLinked;
    private View.OnClickListener drawerClickListener;
    private String currentUrl;
    private BroadcastReceiver broadcastReceiver;

    /**
     * All instance defaults are set here instead of in the field declarations. Flags start false,
     * strings start empty rather than null, and counters start at zero. The exceptions are
     * pageNumber 1, displayScale 1.0, isFirstStart true and industryCategory "default".
     */
    public RootActivityImpl() {
        logTag2 = "RootActivity";
        logTag = "255";
        installTag = "";
        pendingAction = "";
        isFirstLaunch = false;
        isUpdating = false;
        isDownloading = false;
        activeDialog = null;
        // This lock is created together with the instance, so each activity has its own and it is
        // never null.
        stateLock = new ReentrantLock();
        callDialog = null;
        isActive = false;
        isForeground = false;
        isNotificationOpened = false;
        permissionRequested = false;
        pageNumber = 1;
        // These request codes, 1000 to 1002, must be distinct so results coming back to this
        // activity can be told apart.
        REQUEST_CODE_PLAY_SERVICES = 1000;
        REQUEST_CODE_LOCATION = 1001;
        REQUEST_CODE_SETTINGS = 1002;
        isSearchMode = false;
        loadingDialog = null;
        scale = 0.0F;
        screenHeight = 0.0F;
        widthRatio = 0.0F;
        rowSpacing = 0.0F;
        heightRatio = 0.0F;
        densityScale = 0.0F;
        displayScale = 1.0F;
        isMenuOpen = false;
        isMenuAnimating = false;
        isSplashShown = false;
        isTutorialShown = false;
        isPendingNavigation = false;
        isLoading = false;
        isDebug = false;
        isAppSearchMode = false;
        isMemberCardMode = false;
        isMypageRequested = false;
        favoriteMode = false;
        langChanged = false;
        couponShowPending = false;
        currentScreenId = "";
        previousScreenId = "";
        pendingScreenId = "";
        forceAd = false;
        isFirstStart = true;
        adCounter = 0;
        tabNavigateCounter = 0;
        isRestoring = false;
        hasCheckIn = false;
        isMemberScreen = false;
        isRdmReload = false;
        isRdmUpdatePending = false;
        isPushReceived = false;
        isAppStarted = false;
        isAppFinishing = false;
        lastKnownImage = "";
        lastKnownLink = "";
        currentPageId = "";
        launchIntent = null;
        latitudeStr = "";
        longitudeStr = "";
        audioPlayer = null;
        alertPlayer = null;
        vibrator = null;
        vibrateEnabled = false;
        callDialogShowing = false;
        downloadCount = 0;
        retryCount = 0;
        downloadFinished = false;
        lastShakeTime = 0L;
        isShaking = false;
        timelineRemoving = false;
        maxShopFlag = false;
        omiseBackAvailable = false;
        moveBackAvailable = false;
        drawerOpenCount = 0;
        pageBackAvailable = false;
        industryCategory = "default";
        registerNameFlag = false;
        pendingTicketOffFlag = false;
        needsPopToTop = false;
        backStackNumber = 0;
        isCategoryForced = false;
        qrTicketCooldown = false;
        finishOnBack = false;
        isInsideMenuFooter = false;
        salesOnlineFlag = false;
        branchTypeOne = false;
        branchTypeTwo = false;
        customizeEnabled = false;
        salesOnlineFlag2 = false;
        selectedItemId = "";
        selectedItemName = "";
        branchTypeThree = false;
        branchTypeFour = false;
        drawerInteracted = false;
        appDebug = false;
        currentRequestKey = "";
        activityResultPending = false;
        isFromBackground = false;
        currentLocation = "";
        debugText = "";
        selectedIds = null;
        languageSetting = "";
        currentTab = 0;
        currentNavigationTab = 0;
        isSendRequest = false;
        hasActivityResult = false;
        activityStart = false;
        isPendingNavigation2 = false;
        isAppComplete = false;
        hasPendingRequest = false;
        isCategoryLinked = false;
        drawerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every view given this listener must be a NavigationButton, or this cast throws.
                jp.gartador.uesugishika.common.favorite.NavigationButton button = (jp.gartador.uesugishika.common.favorite.NavigationButton) view;
                // Value 3 is Gravity.LEFT. The drawer is closed before navigating, and the source
                // is reported as "Drawer".
                RootActivityImpl.this.drawerLayout.closeDrawer(3);
                RootActivityImpl.this.onNavigate("Drawer", button);
            }
        };
        currentUrl = "";
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // プッシュ用デバイスIDを更新してサーバーへ送信する
                String pushDeviceId = jp.gartador.uesugishika.storage.AppStorage.getInstance(RootActivityImpl.this.getApplication()).getPushDeviceId();
                // The push device ID from storage is copied into the shared userInfo every time,
                // even when it is not sent to the server.
                RootActivityImpl.userInfo.setPushDeviceId(pushDeviceId);
                // The update goes to the server only for a user with a non-null, non-empty ID.
                // Without a user ID there is nothing to attach the token to.
                if (RootActivityImpl.userInfo.getId() != null && !RootActivityImpl.userInfo.getId().equals("")) {
                    // The request body is form-encoded by hand, and the values are not escaped.
                    // The server call is queued under the key "USER_UPDATE_REQUEST", and this
                    // activity receives the response callback.
                    String params = "id=" + RootActivityImpl.userInfo.getId() + "&push_device_id_fcm=" + RootActivityImpl.userInfo.getPushDeviceId()
                            + "&device_type=android";
                    RootActivityImpl.this.networkClient.sendRequest("USER_UPDATE_REQUEST", RootActivityImpl.this, params, null);
                }
                // The favorites sync runs only while isMypageRequested is set. Its listener
                // ignores every stage, so its outcome does not affect this activity.
                if (RootActivityImpl.this.isMypageRequested) {
                    jp.gartador.uesugishika.fragment.mypage.FavoriteSyncTask task = new jp.gartador.uesugishika.fragment.mypage.FavoriteSyncTask(RootActivityImpl.this,
                            new jp.gartador.uesugishika.fragment.mypage.FavoriteSyncTask.Listener() {
                        @Override
                        public void onStart(String request) {}

                        @Override
                        public void onProgress(String request) {}

                        @Override
                        public void onSuccess(String request) {}

                        @Override
                        public void onFailure(String request) {}

                        @Override
                        public void onCancel(String request) {}

                        @Override
                        public void onFinish(String request) {}
                    });
                    // The task starts only when it reports that it can. This call is skipped
                    // otherwise, and nothing is retried.
                    if (task.canStart()) {
                        task.start();
                    }
                }
            }
        };
    }
}
