package jp.gartador.uesugishika;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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
import android.webkit.WebView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import jp.gartador.uesugishika.shop.AppConfig2;
import jp.gartador.uesugishika.shop.SettingsStore;
import jp.gartador.uesugishika.shop.SettingsHolder;
import jp.gartador.uesugishika.shop.BeaconAdInfo;
import jp.gartador.uesugishika.shop.CarInfo;
import jp.gartador.uesugishika.shop.CautionInfo;
import jp.gartador.uesugishika.shop.ShopInfo;
import jp.gartador.uesugishika.shop.ItemListHolder;
import jp.gartador.uesugishika.shop.ShopMenu;
import jp.gartador.uesugishika.shop.CallbackTask;
import jp.gartador.uesugishika.shop.FooterStateHolder;
import jp.gartador.uesugishika.shop.ShopHelper;
import jp.gartador.uesugishika.shop.TicketHelper;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.fragment.FooterFragment;
import jp.gartador.uesugishika.fragment.MemberCardNewFragment;
import jp.gartador.uesugishika.fragment.MemberCardNewFragment2;
import jp.gartador.uesugishika.fragment.form.MyCarDataFragment;
import jp.gartador.uesugishika.fragment.form.MyCarLoginFragment;
import jp.gartador.uesugishika.fragment.form.MyCarMaintenanceHistoryFragment;
import jp.gartador.uesugishika.shop.MyCarData;
import jp.gartador.uesugishika.shop.MyCarLoginResult;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;
import org.w3c.dom.NodeList;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import javax.crypto.NoSuchPaddingException;
import jp.gartador.uesugishika.common.favorite.NavigationButton;
import jp.gartador.uesugishika.common.favorite.NavigationDrawerView;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.common.method.CryptoUtil;
import jp.gartador.uesugishika.common.method.CsvParser;
import jp.gartador.uesugishika.common.method.LocationProvider;
import jp.gartador.uesugishika.common.method.TokenCipher;
import jp.gartador.uesugishika.database.ShopDatabase;
import jp.gartador.uesugishika.database.ShopSearchHelper;
import jp.gartador.uesugishika.fragment.NavigationController;
import jp.gartador.uesugishika.fragment.applecar.AppGuideFragment;
import jp.gartador.uesugishika.fragment.applecar.AppleCarListShopFragment;
import jp.gartador.uesugishika.fragment.applecar.AppleCarSearchFragment;
import jp.gartador.uesugishika.network.api.ApiRequester;
import jp.gartador.uesugishika.network.api.VersionChecker;
import jp.gartador.uesugishika.shop.AppItem;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.CouponItem;
import jp.gartador.uesugishika.shop.CouponListInfo;
import jp.gartador.uesugishika.shop.CustomizeData;
import jp.gartador.uesugishika.shop.LanguageInfo;
import jp.gartador.uesugishika.shop.ListItem;
import jp.gartador.uesugishika.shop.MemberItem;
import jp.gartador.uesugishika.shop.PaymentInfo;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.shop.ShopCategory;
import jp.gartador.uesugishika.storage.AppStorage;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.StringReader;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import jp.gartador.uesugishika.shop.ResponseParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import jp.gartador.uesugishika.fragment.SettingFragment;
import jp.gartador.uesugishika.fragment.ticket.TicketDetailFragment;
import jp.gartador.uesugishika.fragment.ticket.TicketUseResult;
import jp.gartador.uesugishika.shop.NewsItem;
import jp.gartador.uesugishika.shop.ResponseStatus;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.XML;
import com.bumptech.glide.Glide;
import jp.gartador.uesugishika.shop.FavoriteInfo;

import jp.gartador.uesugishika.common.favorite.NavigationButton.MoveTarget;
import jp.gartador.uesugishika.common.fragment.BaseFragment;

public class RootActivityImpl extends FragmentActivity implements SensorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        jp.gartador.uesugishika.network.api.ApiRequester.ApiResponseCallback {

    /**
     * common.zip を展開する
     */
    public class CommonExtractTask extends AsyncTask {
        protected String extractCommonZip(String... params) {
            String zipPath = RootActivityImpl.downloadDir + "/common.zip";
            String destDir = RootActivityImpl.commonDir;
            String password = AppSession.getInstance().getZipPassword();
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
                RootActivityImpl.this.showNetworkError();
                return;
            }
            new TemplateUnzipTask().execute();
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

    /* request codes */
    private static final int REQ_LOCATION_ON = 1001;
    private static final int REQ_CAR_IMAGE = 1003;

    /**
     * Static state is shared by every instance of this activity and lasts as long as the process.
     * A new activity sees the values left by the previous one.
     */
    public static boolean isReady;
    public static AppConfig2 appInfo;
    public static AccountInfo userInfo;
    public static AccountInfo registUserInfo;
    public static SettingsStore appSettings = new SettingsStore();
    public static String language;
    public static String commonDir;
    public static String downloadDir;
    public static String templateDir;
    /**
     * Timeout for network requests, in milliseconds: 30000 ms = 30 s.
     */
    /**
     * These shared data holders are created once when the class loads and are never replaced here.
     * Code elsewhere reads and fills them through these references.
     */
    public static ItemListHolder itemList = new ItemListHolder();
    public static CautionInfo cutionInfo = new CautionInfo();
    public static SettingsHolder baseInfo = new SettingsHolder();
    public static CarInfo carInfoStore = new CarInfo();
    public static FooterStateHolder sessionHolder = new FooterStateHolder();
    public static CallbackTask prefsHolder = new CallbackTask();
    public static ShopInfo couponInfo = new ShopInfo();
    public static PaymentInfo shopList = new PaymentInfo();
    public static ShopMenu menuInfo = new ShopMenu();
    public static ShopHelper shopHelper = new ShopHelper();
    public static TicketHelper ticketHelper = new TicketHelper();
    public static BeaconAdInfo beaconAdInfo = new BeaconAdInfo();
    public jp.gartador.uesugishika.network.api.ApiRequester networkClient;
    public FooterFragment footerFragment;
    public MemberCardNewFragment2 memberFragment;
    private MemberCardNewFragment memberBarcodeFragment;
    public boolean useZuttorideMember;
    /** The card the member card pager opens on; 0 is the member's own card. */
    public int selectedCardIndex;
    ProgressDialog progressDialog;
    Dialog dialog;
    NodeList rootNodes;
    String menuUrl;
    AlertDialog alertDialog;
    public String shopUrl;
    public String newsId;
    SensorManager sensorManager;
    public String reserveUrl;
    public double latitude;
    public double longitude;
    public String shareUrl;
    public String appId;
    public String pushNewsId;
    public String pushCouponId;
    public String transferCode;
    private Context appContext;
    Resources resources;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    public jp.gartador.uesugishika.database.ShopDatabase dataStore;
    List<Shop> articleList;
    private AlertDialog updateDialog;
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
    private float appVersionValue;
    private String assetVersion;
    private WebView webView;
    private String twitterAuthUrl;
    private GoogleCloudMessaging gcm;
    private float menuVersionValue;
    private float templateLocalVersion;
    private jp.gartador.uesugishika.common.method.LocationProvider locationProvider;
    private Location lastLocation;
    private GoogleApiClient apiClient;
    public boolean isLoaded;
    public DrawerLayout drawerLayout;
    CookieManager cookieManager;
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
    public static Shop omiseSearchResults = new Shop();
    public String searchWord;
    public jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment omiseSearchFragment2;
    private jp.gartador.uesugishika.fragment.HomeFragment homeFragment3;

    private jp.gartador.uesugishika.fragment.registration.RegistrationFragment dialogHelper;
    public jp.gartador.uesugishika.fragment.omise.OmiseSearchMapFragment omiseListFragment;
    public jp.gartador.uesugishika.fragment.omise.AdvancedSearchFragment omiseShopListFragment;
    public jp.gartador.uesugishika.fragment.omise.OmiseSearchGuideFragment omiseGuideFragment;
    public jp.gartador.uesugishika.fragment.omise.ShopDetailsFragment omiseDetailNotRegistered;
    public jp.gartador.uesugishika.fragment.omise.ShopDetailsRegisteredFragment omiseDetailRegistered;
    public jp.gartador.uesugishika.fragment.omise.OmiseSearchListShopFragment omiseSearchListShopFragment;
    public jp.gartador.uesugishika.fragment.omise.EditShopFragment omiseSearchEditShopFragment;
    public jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment omiseSearchFragment;
    public jp.gartador.uesugishika.fragment.omise.WebFragment omiseSearchWebFragment;
    public jp.gartador.uesugishika.fragment.omise.WebFragment webFragment;
    public boolean searchDetailShown;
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
    public boolean isMemberScreen;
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
    public boolean allowWithoutUser;
    public boolean omiseSearchMode;
    public boolean appleCarMode;
    public boolean appBackAvailable;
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
	public boolean isPaused = false;
    private float lastSensorX;
    private float lastSensorY;
    private float lastSensorZ;
    private VersionChecker updateChecker;
    /** The drawer's and footer's buttons, from the app's settings (loadSettings). */
    public String footerItem1, footerItem2, footerItem3, footerItem4, footerItem5;
    public String menuButton1, menuButton2, menuButton3, menuButton4, menuButton5;
    public String customDrawerItem1, customDrawerItem2, customDrawerItem3, customDrawerItem4,
            customDrawerItem5, customDrawerItem6, customDrawerItem7, customDrawerItem8;
    public boolean customDrawerEnabled, drawerCompactMode;
    private int downloadErrorCount;
    private int csvDownloadErrorCount;
    String remoteFileName;
    int remoteSize;
    private float firstX,firstY,endX,endY;
    private  int extractRetryCount=0;
    public static SettingsStore accountSettings = new SettingsStore();
    public boolean active;
    public int activeAppType;
    private Intent alertIntent;
    public static SettingsStore appConfig = appSettings;
    public static String appDataDir;
    public boolean appIdFromExtras;
    public JSONArray appJsonArray;
    List<AppItem> appList;
    private String appVersion2;
    public ShopSearchHelper appleCarSearchRepository;
    public static Shop appleCarSearchResults = new Shop();
    public AppleCarSearchFragment appleCarBackFragment;
    public AppGuideFragment appleCarGuideFragmentNew;
    public jp.gartador.uesugishika.fragment.applecar.ShopDetailsFragment appleCarDetailNotRegistered;
    public jp.gartador.uesugishika.fragment.applecar.ShopDetailsRegisteredFragment appleCarDetailRegistered;
    public jp.gartador.uesugishika.fragment.applecar.EditShopFragment appleCarEditShopFragment;
    public AppleCarListShopFragment appleCarListShopFragment;
    private float assetVersionValue;
    public static String baseDir;
    private boolean beaconReady;
    public static String bgColorMenu;
    public static String bgOpacityMenu;
    public String blogUrl;
    public static String broadcastAction;
    private IntentFilter broadcastFilter;
    public boolean calendarEnabled;
    public String calendarUrl;
    public int callCount;
    private boolean callPending;
    private String carId;
    List<Shop> cardList;
    public String checkInImage;
    public String checkInMessage;
    public String checkInTitle;
    public String checkInUrl;
    public static String colorText;
    public NavigationDrawerView commonDialogHelper;
    String commonZipPath;
    public String contactUrl;
    public boolean couponEnabled;
    public static CouponListInfo couponListInfo = new CouponListInfo();
    boolean couponPending;
    public String couponUrl;
    public static AppItem currentApp = new AppItem();
    public int currentPage;
    public String currentScreen;
    public String currentSecName;
    public static Shop currentShop = new Shop();
    public static Shop currentShopInfo = new Shop();
    public static jp.gartador.uesugishika.shop.CustomizeData customizeData = new jp.gartador.uesugishika.shop.CustomizeData();
    public String customizeJson;
    public float density;
    private static String deviceResolution;
    public jp.gartador.uesugishika.fragment.myshop.MyShopListFragment dialogFragment;
    public static CouponItem eventRouter = new CouponItem();
    public static ShopCategory extraInfo = new ShopCategory();
    public String faqUrl;
    public static FavoriteInfo favoriteInfo = new FavoriteInfo();
    public boolean flagI;
    public boolean flagS;
    public boolean flagZ;
    public boolean futurePayRegist;
    public String galleryUrl;
    private GoogleCloudMessaging gcmClient;
    public NavigationController headerFragment;
    public String headerImage;
    public String headerSubtitle;
    public String headerTitle;
    public boolean isExtraApp;
    public boolean isFinishing;
    public boolean isLoading2;
    boolean isPaymentEnabled;
    public boolean isSubApp;
    public int itemCount;
    public boolean keepLoadingDialog;
    Dialog languageDialog;
    public static LanguageInfo languageInfo = new LanguageInfo();
    public String lastDate;
    public String lastImage;
    public String lastMessage;
    public String lastRequestKey;
    public String lastTitle;
    public String lastUrl;
    private ProgressDialog mLoading;
    public MyCarMaintenanceHistoryFragment maintenanceHistoryFragment;
    public boolean mapEnabled;
    public String mapUrl;
    public String memberApiKey;
    public String memberApiSecret;
    public String memberApiToken;
    public static MyCarData myCarInfo = new MyCarData();
    private MyCarLoginFragment myCarLoginFragment;
    public MyCarDataFragment mycarDataFragment;
    public jp.gartador.uesugishika.fragment.omise.WebFragment myCarWebFragment;
    public static MyCarLoginResult mycarLoginResult = new MyCarLoginResult();
    public static MyCarLoginResult mycarUpdateResult = new MyCarLoginResult();
    public boolean needsPhoneStatePermission;
    public String newsUrl;
    private View.OnClickListener onClickListener;
    public String optionButton;
    public String optionColor;
    public String optionImage;
    public String optionLink;
    public String optionMessage;
    public String optionNote;
    public String optionTitle;
    public String optionUrl;
    private static String ownerCode;
    public boolean pointEnabled;
    public static ListItem pointInfo = new ListItem();
    String pushTicketId;
    public String recruitUrl;
    public boolean reserveEnabled;
    public static jp.gartador.uesugishika.shop.CustomizeData secondaryData= new jp.gartador.uesugishika.shop.CustomizeData();
    public int selectedPosition;
    public boolean shareEnabled;
    public String shareImage;
    public String shareMessage;
    public String shareTitle;
    int sizeTolerance;
    public boolean stampEnabled;
    public String stampUrl;
    public String storeAccess;
    public String storeAddress;
    public String storeHoliday;
    public String storeHours;
    public String storeName;
    public String storeNote;
    public String storeParking;
    public String storePhone;
    public String storeStaff;
    public String storeSubject;
    public static MemberItem syncWorker;
    int templateUpdateVersion;
    int themeVersion;
    public String topUrl;
    String updateCheckUrl;
    // Settings screen (SettingFragment) and ticket screen (TicketDetailFragment).
    public SettingFragment settingFragment;
    private TicketDetailFragment ticketDetailFragment;
    public static NewsItem ticketInfo = new NewsItem();
    /** Settings screen parts the app's settings turn on (loadSettings). */
    public boolean attributeEnabled, privacyEnabled, profileEnabled, ruleEnabled, memberNumberOnly;
    /** The user's font scale; the settings screen divides its font sizes by it. */
    public float textScale = 1.0f;
    private Tracker analyticsTracker;
    public boolean analyticsOptOut;
    public boolean alertPending;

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
                // The drawer is closed before navigating, and the source is reported as "Drawer".
                RootActivityImpl.this.drawerLayout.closeDrawer(Gravity.LEFT);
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
                RootActivityImpl.userInfo.setPushToken(pushDeviceId);
                // The update goes to the server only for a user with a non-null, non-empty ID.
                // Without a user ID there is nothing to attach the token to.
                if (RootActivityImpl.userInfo.getId() != null && !RootActivityImpl.userInfo.getId().equals("")) {
                    // The request body is form-encoded by hand, and the values are not escaped.
                    // The server call is queued under the key "USER_UPDATE_REQUEST", and this
                    // activity receives the response callback.
                    String params = "id=" + RootActivityImpl.userInfo.getId() + "&push_device_id_fcm=" + RootActivityImpl.userInfo.getPushToken()
                            + "&device_type=android";
                    RootActivityImpl.this.networkClient.sendRequest("USER_UPDATE_REQUEST", RootActivityImpl.this, params, null);
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_root);
        AppSession.init(this);
        currentScreen = AppSession.getInstance().getCurrentScreen();
        // The external files directory is created up front, because every later path in this class
        // is built under it.
        externalFilesDir = new File(getExternalFilesDir(null) + "");
        appDataDir = getExternalFilesDir(null) + "";
        if (!externalFilesDir.exists()) {
            externalFilesDir.mkdirs();
        }
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        dataStore = new ShopDatabase(this);
        appleCarSearchRepository = new ShopSearchHelper(this);
        broadcastAction = getPackageName() + ".broadcastToken";
        broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(broadcastAction);
        sensorManager = (SensorManager) (getSystemService(SENSOR_SERVICE));
        // Without a network, the dialog's only action is to finish the activity. onCreate returns
        // early, so none of the components below are set up.
        if (!BitmapScaler.isNetworkAvailable(this)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.error_title))
                    .setMessage(getResources().getString(R.string.communication_can_not_performed))
                    .setPositiveButton(getResources().getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alert.show().setCancelable(false);
            return;
        }
        // Intents typed "notification" are routed through onNewIntent, so a cold start from a
        // notification is handled the same way as one delivered while running.
        if (getIntent() != null) {
            String type = getIntent().getType();
            if (type != null && type.equals("notification")) {
                onNewIntent(getIntent());
            }
        }
        Resources res = getResources();
        applyConfigFlags();
        if (!customizeEnabled) {
            migrateLegacyInstall();
        }

        appVersion = BitmapScaler.getAppVersion(this);
        if (res == null) {
            res = getResources();
        }

        try {
            // On restore, fragments recreated by the framework are released before
            // initDisplayAndComponents builds fresh ones.
            if (icicle != null) {
                fragmentManager = this.getSupportFragmentManager();
                if (fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0) {
                    releaseAllComponents();
                }
            }
            initDisplayAndComponents();
            migrateTokenEncryption();
            // cookieManager is used directly here, so initDisplayAndComponents is expected to
            // assign it. Any exception in this block is swallowed, and onCreate continues.
            cookieManager.setAcceptCookie(true);
            cookieManager.removeExpiredCookie();

        } catch (Exception e) {
        }

        String list = AppStorage.getInstance(RootActivityImpl.this).loadAppList();
        // The stored JSON is decoded into one of three list types chosen by the branch flags. An
        // empty string leaves all three lists null.
        if (!list.equals("")) {
            if (branchTypeThree) {
                Gson gson = new Gson();
                Type rsType = new TypeToken<List<Shop>>() {
                }.getType();
                articleList = gson.fromJson(list, rsType);
            } else if (branchTypeFour) {
                Gson gson = new Gson();
                Type rsType = new TypeToken<List<Shop>>() {
                }.getType();
                cardList = gson.fromJson(list, rsType);
            } else {
                Gson gson = new Gson();
                Type rsType = new TypeToken<List<AppItem>>() {
                }.getType();
                appList = gson.fromJson(list, rsType);
            }
        }
        // Preferences are scoped per appId, so install tags for different apps never collide.
        SharedPreferences sp = getSharedPreferences(AppSession.getInstance().getPreferenceKey() + "_" + appId, this.MODE_PRIVATE);
        installTag = sp.getString("INSTALL_TAG_" + appId, "");
        try {
            // The tag is cleared only once installation has reached INSTALL_END. An IOException
            // from clearing is ignored.
            if (installTag.equals("INSTALL_END")) {
                BitmapScaler.clearInstallTag(this, "");
            }
        } catch (IOException e) {
        }
        gcmClient = GoogleCloudMessaging.getInstance(this);
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    @Override
    public void onStart(){
        super.onStart();
        // The client is connected before the App Indexing view starts. onStop ends the view before
        // disconnecting, so start and end stay paired.
        this.apiClient.connect();

        alertIntent = null;
        // These static flags mark the activity as visible. onPause clears them.
        activityResultPending = true;
        isReady = true;
        permissionRequested = false;
        acquireWakeLock();

        Action action = Action.newAction(Action.TYPE_VIEW, "RootActivityImpl Page", Uri.parse("http://host/path"), Uri.parse("android-app://" + getPackageName() + "/http/host/path"));
        AppIndex.AppIndexApi.start(this.apiClient, action);
    }

    public void onResume(){
        super.onResume();

        // The receiver and the accelerometer listener are registered on every resume. onPause
        // unregisters both.
        registerReceiver(this.broadcastReceiver, this.broadcastFilter);
        this.sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);

        // Runtime permissions apply only from API 23. Older devices go straight to loading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {"android.permission.READ_CONTACTS", "android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.BLUETOOTH", "android.permission.ACCESS_FINE_LOCATION"};
            // READ_PHONE_STATE is asked for only when needsPhoneStatePermission is set.
            if (needsPhoneStatePermission)
                permissions = new String[]{"android.permission.READ_CONTACTS", "android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.BLUETOOTH", "android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.READ_PHONE_STATE"};

            boolean granted = hasPermissions(RootActivityImpl.this, permissions);
            boolean needsExternal = ContextCompat.checkSelfPermission(RootActivityImpl.this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0;
            // Loading starts only when every listed permission is held. Write storage is checked
            // again on its own.
            if (!needsExternal && granted){
                if (callDialogShowing) {
                    showCallDialog();
                }
                else {
                    startAppLoad();
                }
            }
            else if(ActivityCompat.shouldShowRequestPermissionRationale(RootActivityImpl.this, "android.permission.WRITE_EXTERNAL_STORAGE") || !permissionRequested){
                permissionRequested = true;
                ActivityCompat.requestPermissions(RootActivityImpl.this, permissions, retryCount);
            }
        }
        else {
            startAppLoad();
        }

        // These are cleared after the load decision, so code started above still sees their
        // earlier values.
        this.isAppStarted = false;
        this.hasActivityResult = false;
        this.callCount = 0;
		CookieSyncManager.getInstance().startSync();
	}

	public void onPause(){
        super.onPause();
        activityResultPending = false;
        isReady = false;
		CookieSyncManager.getInstance().stopSync();
        this.sensorManager.unregisterListener(this);
        unregisterReceiver(broadcastReceiver);
	}

    @Override
    public void onStop(){
        super.onStop();
        Action action = Action.newAction(Action.TYPE_VIEW, "RootActivityImpl Page", Uri.parse("http://host/path"), Uri.parse("android-app://" + getPackageName() + "/http/host/path"));
        AppIndex.AppIndexApi.end(this.apiClient, action);
        this.apiClient.disconnect();

    }

    @Override
    public void onDestroy() {
        Glide.get(this).clearMemory();
        networkClient = null;
        if (webView != null) {
            // Loading is stopped and both clients are detached before destroy, so no page
            // callbacks reach this activity after teardown begins.
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }

        if (fragmentManager != null) {
            if (fragmentManager.getFragments() != null) {
                fragmentManager.getFragments().size();
            }
        }

        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        String intentType = intent.getType();

        // Lets a notification-launched screen show over the lock screen.
        getWindow().setFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED,  LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if ((intentType != null) && (intentType.equals("notification"))){
            Resources localResources = getResources();
            String dialogTitle = localResources.getString(R.string.dialog_notification_title);
            String dialogCloseButton = localResources.getString(R.string.dialog_button_close);

            String notificationMessage = intent.getStringExtra("message");

            String message = "[" + intent.getStringExtra("app_name") + "]  ";
            message += notificationMessage;

            String targetAppId = intent.getStringExtra("app_id");
            String newsId = intent.getStringExtra("news_id");
            String couponsId = intent.getStringExtra("coupons_id");
            String ticketsId = intent.getStringExtra("tickets_id");

            // The ids are stored before the message check, so they are kept even when no dialog is
            // shown.
            if (newsId != null){
                AppStorage.getInstance(getApplicationContext()).saveNewsId(targetAppId, newsId);
            }
            if (couponsId != null){
                AppStorage.getInstance(getApplicationContext()).saveCouponId(targetAppId, couponsId);
            }
            if (ticketsId != null){
                AppStorage.getInstance(getApplicationContext()).saveTicketId(targetAppId, ticketsId);
            }
            if ((message == null) || (message.length() == 0) || message.equals(""))
                return;
            // The dialog is not cancelable, so only the close button dismisses it and schedules
            // the reload.
            this.alertDialog = new AlertDialog.Builder(this).setTitle(dialogTitle).setMessage(message).setPositiveButton(dialogCloseButton, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt){
                    Handler localHandler = new Handler();
                    Runnable r = new Runnable(){
                        public void run(){
                            // Runs 2000 ms after close, and only when storage reports the app
                            // ready. Otherwise the tap has no further effect.
                            if (AppStorage.getInstance(appContext).isAppReady()){
                                //テーマ情報の再取得
                                if (customizeEnabled){
                                    // An app_id extra on the launch intent overrides the current
                                    // appId before settings are downloaded again.
                                    if ((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("app_id")){
                                        appId = getIntent().getExtras().getString("app_id");
                                    }
                                    AppStorage.getInstance(getApplicationContext()).setFromNotification(true);
                                    DownloadLocalTask dlt = new DownloadLocalTask();
                                    String[] params = {String.valueOf(appId), "app_setting", "app_customize"};
                                    dlt.execute(params);
                                } else{
                                    // Flag 0 pops down to the "fragment_top" entry but keeps it on
                                    // the stack.
                                    getSupportFragmentManager().popBackStack("fragment_top", 0);
                                    acquireWakeLock();
                                    sendEvent("BASE_THEMA_REQUEST_START", (String) null);
                                }
                            }
                        }
                    };
                    localHandler.postDelayed(r, 2000);
                }
            }).show();
            this.alertDialog.setCancelable(false);
        } else{
            // Any non-notification intent restarts the theme request, but only for an app id that
            // storage reports as registered.
            AppStorage.getInstance(appContext).setFromNotification(true);
            acquireWakeLock();
            boolean validated = AppStorage.getInstance(RootActivityImpl.this).isAppRegistered(appId);
            if (validated){
                sendEvent("BASE_THEMA_REQUEST_START", (String) null);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Setting this flag makes later setLocale calls skip the automatic download retry.
        hasActivityResult = true;
        try {
            if (requestCode == REQ_LOCATION_ON) {
                if (resultCode == Activity.RESULT_OK) {
                    InputStream inputStream = this.getContentResolver().openInputStream(data.getData());
                    Bitmap image = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (settingFragment != null) {
                        settingFragment.updateProfileImage(image, data.getData());
                    }
                }
                return;
            } else if (requestCode == REQ_CAR_IMAGE) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = data.getData();
                    Bitmap bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                    // The URI string is stored under the current carId, so carId must already be
                    // set when this request is started.
                    AppStorage.getInstance(this).saveCarImagePath(carId, imageUri.toString());
                    if (mycarDataFragment != null) {
                        mycarDataFragment.updateCarImage(carId, bmp);
                    }
                }
                return;
            }
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean granted = false;
        switch (requestCode){
            // Each request code checks its own permission. Any other code, including the
            // retryCount used by onResume, checks external storage.
            case 1000:
                granted = (ContextCompat.checkSelfPermission(RootActivityImpl.this, "android.permission.CAMERA") == 0) || ActivityCompat.shouldShowRequestPermissionRationale(RootActivityImpl.this, "android.permission.CAMERA");
                break;
            case 1001:
                granted = (ContextCompat.checkSelfPermission(RootActivityImpl.this, "android.permission.CALL_PHONE") == 0) || ActivityCompat.shouldShowRequestPermissionRationale(RootActivityImpl.this, "android.permission.CALL_PHONE");
                break;
            case 1002:
                granted = (ContextCompat.checkSelfPermission(RootActivityImpl.this, "android.permission.READ_PHONE_STATE") == 0) || ActivityCompat.shouldShowRequestPermissionRationale(RootActivityImpl.this, "android.permission.READ_PHONE_STATE");
                break;
            default:
                granted = (ContextCompat.checkSelfPermission(RootActivityImpl.this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) || ActivityCompat.shouldShowRequestPermissionRationale(RootActivityImpl.this, "android.permission.WRITE_EXTERNAL_STORAGE");
                break;
        }
        // continues only when the permission is denied and no rationale is to be shown
        if(granted){
            return;
        }

        // Reached only when the permission is denied and the user asked not to be asked again.
        showPermissionError();
    }

    /**
     * Same as releaseCachedResources, but also releases baseInfo and appInfo. After this,
     * initDisplayAndComponents must run again before any shared holder is used.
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
        if (couponInfo != null) couponInfo.clearShops();
        couponInfo = null;
        if (shopList != null) shopList.release();
        shopList = null;
        if (extraInfo != null) extraInfo.clearShops();
        extraInfo = null;
        if (menuInfo != null) menuInfo.clear();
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

    private void applyConfigFlags() {
        Resources r = getResources();

        // Each flag here is only ever set to true, never cleared. Calling this again can't turn a
        // flag back off.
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
        if (AppSession.getInstance().isSettingEnabled()) {
            favoriteMode = false;
        } else {
            favoriteMode = true;
        }
        // currentScreen must be non-null here. A null ownerCode simply never matches.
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

        int branchType = AppSession.getInstance().getBranchType();
        // Any nonzero branch type enables customizeEnabled. Only the values 1 to 4 also set a
        // specific branch flag.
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

    private void checkAppVersion() {
        // Skips a new check while the update dialog is already on screen, so repeated resumes
        // don't stack checks or dialogs.
        if (this.updateDialog != null && updateDialog.isShowing())
            return;

        this.updateChecker = new VersionChecker(this);
        updateChecker.setCallback(new VersionChecker.VersionCallback() {
            @Override
            public void onVersionResult(int result) {
                // A result of 1 shows a blocking update dialog, 0 continues to language loading,
                // and any other value shows a generic data error.
                if (result == 1) {
                    // The dialog is posted through a Handler so it is built on the thread that
                    // created the Handler, not directly inside the callback.
                    Handler h = new Handler();
                    h.post(new Runnable() {
                        public void run() {
                            String strTitle = resources.getString(R.string.dialog_update_title);
                            String strMsg = resources.getString(R.string.dialog_app_version_error);
                            String strBtnTxt1 = resources.getString(R.string.dialog_button_exit);
                            String strBtnTxt2 = resources.getString(R.string.dialog_button_googlestore);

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
                                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(i);
                                            dialog.dismiss();
                                            updateDialog = null;
                                        }
                                    })
                                    // ボタン2の設定
                                    .setPositiveButton(strBtnTxt1, new DialogInterface.OnClickListener() {
                                            // ボタンをクリックしたときの動作
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                finish();
                                                }
                                                }).show();

                            // 戻るボタンを無視する
                            updateDialog.setCancelable(false);
                            }
                    });
                } else if (result == 0) {
                        loadLanguage();
                } else {

                    String strTitle = resources.getString(R.string.dialog_error_title);
                    String strMsg = resources.getString(R.string.dialog_error_get_data);
                    String strClose = resources.getString(R.string.dialog_button_close);

                    showAlertDialog(strTitle, strMsg, strClose);

                }
            }
        });
        updateChecker.check(this);
    }

    private void migrateLegacyInstall() {
        // The preference file name depends on appId, so applyConfigFlags must have set appId
        // before this runs.
        SharedPreferences appPref = getSharedPreferences(AppSession.getInstance().getPrefix() + "_" + appId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = appPref.edit();
        // The whole migration runs once per install: IS_UPDATE_INSTALL is written at the end and
        // checked here first.
        if (appPref.contains("IS_UPDATE_INSTALL")) {
            return;
        }
        installTag = appPref.getString("INSTALL_TAG","");
        // Moves the legacy INSTALL_TAG value to a key suffixed with appId, then removes the old
        // key. An IOException from the install-end report is ignored, so the move still happens.
        if (installTag != null && installTag.length() > 0) {
            editor.putString("INSTALL_TAG_" + appId, installTag);
            try {
                if (installTag.equals("INSTALL_END")) {
                    BitmapScaler.reportInstallEnd(this, "", appId);
                }
            } catch (IOException e) { }
            editor.remove("INSTALL_TAG");
            editor.commit();
        }
        // 保存済みのユーザーIDを復元
        final String userId = appPref.getString("USERS_ID","");
        if(userId != null && userId.length() > 0) {
            String bkId = AppStorage.getInstance(this).getBackupId(appId);
            // If a backup ID already exists, the user is asked before the stored user ID is
            // restored. Without a backup, the restore happens silently.
            if (bkId != null && bkId.length() > 0) {
                String strTitle = getResources().getString(R.string.dialog_confirm_title);
                String strMsg = getResources().getString(R.string.dialog_transfer_error);
                String strOK = getResources().getString(R.string.dialog_button_yes);
                String strNO = getResources().getString(R.string.dialog_button_no);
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

        // Written even when the user declines the restore dialog, so the prompt is never shown
        // again.
        editor.putBoolean("IS_UPDATE_INSTALL", true).commit();

    }

    private void initDisplayAndComponents() {
        callPending = false;

        appContext = this;
        resources = appContext.getResources();

        fragmentManager = getSupportFragmentManager();

        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        scale = point.x;
        screenHeight = point.y;

        float dnstyFactor = getResources().getDisplayMetrics().density;
        textScale = getResources().getConfiguration().fontScale;
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        int deviceDpi = dm.densityDpi;
        // Holds the horizontal dpi, truncated to an int.
        currentTab = (int) dm.xdpi;

        // 画面密度ごとの基準幅
        int screenRes = 0;
        // Picks a reference width per density bucket. For example, a device 1080 px wide at
        // density 3.0 gets screenRes 1080, so widthRatio = 1080 / 1080 = 1.0 and density =
        // densityDpi / 480. At density 1.5 or below, the density field is not assigned here and
        // keeps its previous value.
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
        // Row spacing is 15.3% of the screen width. For example, 1080 px gives 165.24.
        rowSpacing = scale * 0.153f;
        heightRatio = scale / screenRes;
        // Each shared object is created only when null. This rebuilds whatever the release methods
        // cleared and leaves existing instances in place.
        if (networkClient == null) {
            networkClient = new ApiRequester(this);
            networkClient.setCallback(this);
        }
        if (itemList == null) {
            itemList = new ItemListHolder();
        }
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
        // CookieSyncManager is initialised before the CookieManager instance is first taken.
        if (cookieManager == null) {
            CookieSyncManager.createInstance(this);
            cookieManager = CookieManager.getInstance();
        }
        audioPlayer = MediaPlayer.create(this, R.raw.push_sound);
        alertPlayer = MediaPlayer.create(this, R.raw.shake_sound);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        SharedPreferences appPref = getSharedPreferences(AppSession.getInstance().getPrefix() + "_" + appId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit();
        installTag = appPref.getString("INSTALL_TAG_" + appId, "");
        // Registration is considered done only when the per-app install tag equals "INSTALL_END".
        // The result is mirrored into preferences as FuturePayRegist.
        futurePayRegist = installTag.equals("INSTALL_END");
        editor.putBoolean("FuturePayRegist", futurePayRegist);
        editor.commit();
    }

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
            // apply() writes asynchronously, so the new CRYPT_TYPE is in memory at once but may
            // not be on disk yet.
            editor.apply();
        }
    }

    /**
     * Builds the header, footer and top screen and then picks the first content screen. The work
     * is posted to the main looper, so it runs after this method returns and after beaconReady is
     * set below. Each screen is added only when its tag is missing, so a second call or a
     * recreated activity does not stack duplicates.
     */
    private void setupFragments() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Any exception thrown inside this block is caught below and dropped. The rest of
                // the setup is then skipped, including the final commit.
                try {
                    initLocation();

                    // ヘッダーに画面を設定（すでにある場合は何もしない）
                    if (fragmentManager.findFragmentByTag("fragment_navigation") == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();

                        headerFragment = new jp.gartador.uesugishika.fragment.NavigationController();
                        headerFragment.setRootActivity(RootActivityImpl.this);
                        fragmentTransaction.add(R.id.header, headerFragment, "fragment_navigation");
                        fragmentTransaction.addToBackStack("fragment_navigation");
                        fragmentTransaction.commit();
                    }
                    // フッターに画面を設定（すでにある場合は何もしない）
                    if (fragmentManager.findFragmentByTag("fragment_footer") == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();

                        footerFragment = new FooterFragment();
                        if(isInsideMenuFooter){
                            footerFragment.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.add(R.id.footer_inside_menu, footerFragment, "fragment_footer");
                        } else {
                            footerFragment.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.add(R.id.footer, footerFragment, "fragment_footer");
                        }
                        fragmentTransaction.addToBackStack("fragment_footer");
                        fragmentTransaction.commit();
                    }
                    // コンテンツ表示領域にトップ画面を設定（すでにある場合は何もしない）
                    if (fragmentManager.findFragmentByTag("fragment_top") == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        // The home screen takes its left and right navigation button types from
                        // the first slide menu entry that starts with "HOME," or "0,". If no entry
                        // matches, it gets an empty argument bundle.
                        homeFragment3 = new jp.gartador.uesugishika.fragment.HomeFragment();
                        homeFragment3.setRootActivity(RootActivityImpl.this);
                        final Bundle data = new Bundle();

                        for (int i=0;i<commonDialogHelper.getmSlideMenuContents().size();i++){

                            final String content = commonDialogHelper.getmSlideMenuContents().get(i);

                            if(content.startsWith("HOME,") ||
                                    content.startsWith("0,")){

                                final NavigationButton button = new NavigationButton(RootActivityImpl.this);
                                button.applyConfig(content,
                                        NavigationButton.NavigationStyle.NAVIGATION_DRAWER,
                                        false);

                                data.putInt("LEFT_NAVIGATION", button.leftButtonType.getValue());
                                data.putInt("RIGHT_NAVIGATION", button.rightButtonType.getValue());

                                homeFragment3.setArguments(data);
                                // Only the first matching entry is used.
                                break;

                            }
                        }

                        fragmentTransaction.add(R.id.container, homeFragment3, "fragment_top");
                        fragmentTransaction.addToBackStack("fragment_top");
                        fragmentTransaction.commit();
                    }

                    // The push launch flag is reset first, so a later setup does not replay the
                    // same notification.
                    if (AppStorage.getInstance(appContext).isPushLaunched()) {
                        AppStorage.getInstance(getApplicationContext()).setPushLaunched(false);
                        pushNewsId = AppStorage.getInstance(appContext).getPushNewsId(appId);
                        pushCouponId = AppStorage.getInstance(appContext).getPushCouponId(appId);
                        pushTicketId = AppStorage.getInstance(appContext).getPushTicketId(appId);

                        // Stored ids use the literal text "null" when absent. Only the first
                        // present id is handled, in the order news, coupon, ticket. Its value is
                        // not kept. A non-numeric id throws, and the catch below then skips the
                        // rest of the setup.
                        if (!pushNewsId.equals("null")) {
                            Integer.parseInt(pushNewsId);
                            sendEvent("PUSH_NOTIFICATION_NEWS_REQUEST", (String) null);
                        } else if (!pushCouponId.equals("null")) {
                            Integer.parseInt(pushCouponId);
                            sendEvent("PUSH_NOTIFICATION_COUPON_REQUEST", (String) null);
                        } else if (!pushTicketId.equals("null")) {
                            Integer.parseInt(pushTicketId);
                            sendEvent("PUSH_NOTIFICATION_TICKET_REQUEST", (String) null);
                        }
                    }

                    // The preference file name joins the session preference name and the app id.
                    // For a preference name "p" and appId "7", it is "p_7".
                    String mCurrentId = AppSession.getInstance().getPreferenceName() + "_" + appId;

                    SharedPreferences pref = getSharedPreferences(mCurrentId, Context.MODE_PRIVATE);
                    installTag = pref.getString("INSTALL_TAG_" + appId, "");
                    // A non-empty stored check-in code counts as set up, the same as a finished
                    // install tag.
                    boolean hasCheckedIn = !AppStorage.getInstance(appContext)
                            .getCheckInCode(appId)
                            .equals("");

                    if (installTag.equals("INSTALL_END") || hasCheckedIn) {
                        // Without a user id, an error dialog is shown and no content screen is
                        // chosen.
                        if (userInfo.getId().equals("")) {
                            String title = getString(R.string.dialog_error_title);
                            String message = getString(R.string.dialog_error_get_data);
                            String buttonTitle = getString(R.string.dialog_button_close);
                            showAlertDialog(title, message, buttonTitle);
                            return;
                        }


                        // The flags are read as one chain, so only the list of the set flag
                        // feeds itemCount. A null list leaves itemCount unchanged.
                        if (branchTypeThree) {
                            if (articleList != null) {
                                itemCount = articleList.size();
                            }
                        } else if (branchTypeFour) {
                            if (cardList != null) {
                                itemCount = cardList.size();
                            }
                        } else {
                            if (appList != null) {
                                itemCount = appList.size();
                            }
                        }

                        // Logged-in users stay on the top screen, and stored data is not sent.
                        if(isLoggedIn){
                            return;
                        }

                        sendStoredData();

                        // A single item, or an app id passed in through extras, keeps the top
                        // screen. The shop list is only offered when there is more than one item
                        // to choose from.
                        if(appIdFromExtras || itemCount <= 1){
                            return;
                        }

                        fragmentTransaction = fragmentManager.beginTransaction();

                        // Flags are checked in the order one, two, three, four, and the first one
                        // set wins. Each screen returns early if its tag is already present, which
                        // also skips the final commit.
                        if(branchTypeThree){
                            if (fragmentManager.findFragmentByTag("fragment_omise_search_top") != null) {
                                return;
                            }
                            omiseSearchFragment2 = new jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment();
                            omiseSearchFragment2.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.replace(R.id.container, omiseSearchFragment2, "fragment_omise_search_top");
                            fragmentTransaction.addToBackStack("fragment_omise_search_top");

                        } else {
                            // This last branch does something only when branchTypeFour is set.
                            // With no flag set, nothing replaces the top screen.
                            if (!branchTypeFour || fragmentManager.findFragmentByTag("fragment_apple_car_top") != null) {
                                return;
                            }
                            appleCarBackFragment = new jp.gartador.uesugishika.fragment.applecar.AppleCarSearchFragment();
                            appleCarBackFragment.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.replace(R.id.container, appleCarBackFragment, "fragment_apple_car_top");
                            fragmentTransaction.addToBackStack("fragment_apple_car_top");
                        }

                    } else {
                        // フッターを非表示に
                        getSupportFragmentManager().beginTransaction().hide(footerFragment).commit();
                        SharedPreferences.Editor editor = pref.edit();
                        editor.remove("INSTALL_TAG");
                        editor.apply();

                        fragmentTransaction = fragmentManager.beginTransaction();

                        // With customizing turned off, every user goes to registration, which is
                        // the else branch below.
                        if(customizeEnabled){

                            if(isLoggedIn){

                                if (fragmentManager.findFragmentByTag("fragment_registration") != null) {
                                    return;
                                }

                                dialogHelper = new jp.gartador.uesugishika.fragment.registration.RegistrationFragment();
                                dialogHelper.setRootActivity(RootActivityImpl.this);
                                fragmentTransaction.replace(R.id.container, dialogHelper, "fragment_registration");
                                fragmentTransaction.addToBackStack("fragment_registration");

                            } else {

                                // Here too the flags are read as one chain, so only one list
                                // feeds itemCount.
                                if(branchTypeThree){
                                    if(articleList != null){
                                        itemCount = articleList.size();
                                    }
                                } else if(branchTypeFour){
                                    if(cardList != null){
                                        itemCount = cardList.size();
                                    }
                                } else {
                                    if(appList != null){
                                        itemCount = appList.size();
                                    }
                                }
                                // With more than one item, the list screens are shown. Otherwise
                                // the search screens are shown and back finishes the activity.
                                if(itemCount > 1){

                                    if(branchTypeThree){
                                        if (fragmentManager.findFragmentByTag("fragment_omise_search_top") != null) {
                                            return;
                                        }
                                        omiseSearchFragment2 = new jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment();
                                        omiseSearchFragment2.setRootActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, omiseSearchFragment2, "fragment_omise_search_top");
                                        fragmentTransaction.addToBackStack("fragment_omise_search_top");
                                    } else {
                                        if (!branchTypeFour || fragmentManager.findFragmentByTag("fragment_apple_car_top") != null) {
                                            return;
                                        }
                                        appleCarBackFragment = new jp.gartador.uesugishika.fragment.applecar.AppleCarSearchFragment();
                                        appleCarBackFragment.setRootActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, appleCarBackFragment, "fragment_apple_car_top");
                                        fragmentTransaction.addToBackStack("fragment_apple_car_top");
                                    }

                                } else {
                                    // Set before the tag checks, so it stays true even when a
                                    // screen already exists and the method returns.
                                    finishOnBack = true;

                                    if(branchTypeThree){
                                        if (fragmentManager.findFragmentByTag("fragment_omise_search_top") != null) {
                                            return;
                                        }
                                        omiseSearchFragment2 = new jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment();
                                        omiseSearchFragment2.setRootActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, omiseSearchFragment2, "fragment_omise_search_top");
                                        fragmentTransaction.addToBackStack("fragment_omise_search_top");
                                    } else {
                                        if (!branchTypeFour || fragmentManager.findFragmentByTag("fragment_apple_car_top") != null) {
                                            return;
                                        }
                                        appleCarBackFragment = new jp.gartador.uesugishika.fragment.applecar.AppleCarSearchFragment();
                                        appleCarBackFragment.setRootActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, appleCarBackFragment, "fragment_apple_car_top");
                                        fragmentTransaction.addToBackStack("fragment_apple_car_top");
                                    }
                                }
                            }

                        } else {

                            if (fragmentManager.findFragmentByTag("fragment_registration") != null) {
                                return;
                            }

                            dialogHelper = new jp.gartador.uesugishika.fragment.registration.RegistrationFragment();
                            dialogHelper.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.replace(R.id.container, dialogHelper, "fragment_registration");
                            fragmentTransaction.addToBackStack("fragment_registration");
                        }

                    }
                    // Commits whatever replace was queued above. The early returns never reach
                    // this line.
                    fragmentTransaction.commit();
                } catch(Exception ex){
                }
            }
        });

        // Set right away, before the posted setup has run.
        beaconReady = true;

    }

    private void setupDrawer() {
        try {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.isDrawerOpen(Gravity.LEFT);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            LinearLayout leftDrawer = (LinearLayout) findViewById(R.id.left_drawer_linear);
            // The drawer width is the pixel value in scale, cut to an int.
            DrawerLayout.LayoutParams layoutParams = new DrawerLayout.LayoutParams((int) (scale), LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.LEFT;
            leftDrawer.setLayoutParams(layoutParams);

            if (commonDialogHelper == null) {
                commonDialogHelper = new NavigationDrawerView(this);
                commonDialogHelper.setOnClickListener(drawerClickListener);
            }
            commonDialogHelper.buildMenuContents();

            ArrayList<String> mSlideMenuContents = commonDialogHelper.getmSlideMenuContents();

            if (mSlideMenuContents != null) {
                Gson gson = new Gson();
                String menuJsonStr = gson.toJson(mSlideMenuContents);
                // The menu is stored as JSON per appId so it can be rebuilt later without
                // setupMenu.
                AppStorage.getInstance(appContext).saveSlideMenu(appId, menuJsonStr);
            }

            commonDialogHelper.populate(leftDrawer);

        } catch (Exception e) {
        }
    }

    /**
     * The first requests are answered: the drawer and the frame are set up, then the first screen.
     */
    private void finishInitialRequests() {
        setupDrawer();
        restoreAppState();
    }

    private void restoreAppState() {
        installTag = getSharedPreferences(AppSession.getInstance().getPreferencePrefix() + "_" + appId, Context.MODE_PRIVATE)
                .getString("INSTALL_TAG_" + appId, "");

        // An app transferred from another install is marked finished first, so the transfer branch
        // runs only once per install tag.
        if (installTag.equals("APP_TRANSFER")) {

            saveInstallTag(appId, "INSTALL_END");

            if (appJsonArray != null){
                if(appJsonArray.length() != 0){
                    AppStorage.getInstance(appContext).saveAppJson(appJsonArray.toString());
                }
            }

            // Posting defers the move home until after the current call returns, so fragment work
            // is not started mid-restore.
            final Handler handler = new Handler();
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            navigate("RootActivity", "move_home", (Object) null);
                        }
                    }
            );

        } else {
            setupFragments();
        }

        if (isAppSearchMode) {
            for (Shop item : articleList) {
                // appId must parse as an integer; the matching item becomes the shared current
                // shop, and if none matches the previous value is kept.
                if (item.getAppId() == Integer.valueOf(appId).intValue()) {
                    currentShop = item;
                    break;
                }
            }
        }

        if (branchTypeFour) {
            for (Shop item : cardList) {
                if (item.getAppId() == Integer.valueOf(appId).intValue()) {
                    currentShopInfo = item;
                    break;
                }
            }
        } else {
            // get Current App Instance
            for (AppItem item : appList) {
                if (item.getStoreId() == Integer.valueOf(appId).intValue()) {
                    currentApp = item;
                    break;
                }
            }
        }

        // The device check here runs only after registration set isFromBackground, and the flag is
        // cleared so it fires once.
        if(installTag.equals("INSTALL_END") && isFromBackground){
            isFromBackground = false;
            sendEvent("CHECK_DEVICE_REQUEST_START", (String) null);
        }
    }

    public static int directorySize(File dir) {

        File[] files = dir.listFiles();
        int size = 0;
        // Sizes are summed into an int, so a tree whose files total more than Integer.MAX_VALUE
        // bytes wraps to a wrong value; listFiles on a path that is not a readable directory
        // returns null and this loop then throws.
        for (File file : files) {
            if (file.isFile()) {
                size += file.length();
            } else {
                size += directorySize(file);
            }
        }
        return size;
    }

    private String readXmlValue(String qName, Element xml) {
        NodeList elm = xml.getElementsByTagName(qName);
        // Assumes the tag exists and has a child node; otherwise item(0) is null and this throws.
        Node node = elm.item(0);
        NodeList children = node.getChildNodes();
        node = children.item(0);
        return node.getNodeValue();
    }

    private static String toHex(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            result +=
                    Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;

    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view has focus, and this call then throws.
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    private void showFragment(Fragment fragment, String tag) {
        showFragment(fragment, tag, true, true);
    }

    public static void deleteStoredFile(String fileName) {
        File file = new File(baseDir + "/" + fileName);
        file.delete();
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23 permissions are granted at install time, so true is returned without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    // MD5 of a file as a hex string, or null on failure
    public static String fileMd5(String file) {
        byte[] b = new byte[1024];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // use md5
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Reads until read returns -1; a read of 0 bytes updates nothing and the loop goes on.
            for (int len = 0;(len != -1);) {
                len = in.read(b);
                if (len > 0) {
                    md5.update(b, 0, len);
                }
            }

            // MD5 yields 16 bytes, which are passed to toHexString.
            return RootActivityImpl.toHex(md5.digest());

        } catch (Exception e) {
            // Any failure, including a missing file or no MD5 provider, gives null instead of an
            // exception.
            return null;
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    public static void deleteFileAt(String path) {
        File file = new File(path);
        file.delete();
    }

    private void setLanguage(String language) {
        // The tests use contains, so a locale such as "ja_JP" maps to "ja". "zh_TW" must match
        // exactly, and anything unmatched falls back to "en".
        if (language.contains("vi")) {
            // Vietnamese
            language = "vi";
        } else if (language.contains("ja")) {
            // Japanese
            language = "ja";
        } else if (language.contains("th")) {
            // Thai
            language = "th";
        } else if (language.equals("zh_TW")) {
            // Chinese traditional stays as it is
        } else if (language.equals("yo")) {
            // Yoruba
            language = "yo";
        } else {
            // English
            language = "en";
        }

        RootActivityImpl.language = language;
    }

    private static boolean deleteRecursively(File file) {
        File[] children;
        if (file.exists()) {
            children = file.listFiles();
            // listFiles gives null when the path is not a directory, so it returns true at this
            // point.
            if (children == null) {
                // no children
                return true;
            }
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    // recursive delete
                    RootActivityImpl.deleteRecursively(children[i]);
                } else {
                    children[i].delete();
                }
            }
        }

        // A path that does not exist reaches this delete, which then returns false.
        return file.delete();
    }

    private void importCsvFile(File file) {
        // reading csv file and save to database
        String str;

        List<String> strList = new ArrayList<>();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

            // check shop information version
            str = br.readLine();
            // The first line is read as "something,version"; only its second field is compared
            // with the stored shop version.
            String versionInfo = str.split(",")[1];
            // An unchanged version returns here, and the finally block still deletes the file.
            if (versionInfo.equals(AppStorage.getInstance(getApplicationContext()).getShopVersion())) {
                // shop info is not changed
                return;
            }
            // The new version is stored before any row is imported, so a later bad row does not
            // cause the same file to be imported again.
            AppStorage.getInstance(getApplicationContext()).setShopVersion(versionInfo);

            // skip the header line of the CSV
            str = br.readLine();
            while ((str = br.readLine()) != null) {
                strList.add(str);
            }
        } catch (IOException e) {
            // if the CSV file can't be read, delete it and run the download task again
            if (file.delete()) {
                final CsvDownloadTask task = new CsvDownloadTask();
                task.execute();
            }
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                // The CSV is deleted in every case: on success, on an unchanged version and on a
                // read error.
                file.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < strList.size(); i++) {

            StringBuffer temp = new StringBuffer();
            // when line is broken at LF code in CSV
            while (true) {
                temp.append(strList.get(i));
                List<String> items = CsvParser.parse(temp.toString());
                // Rejoins physical lines until the parser sees at least 20 fields or no lines
                // remain, so a quoted field holding a line break is read as one record. For
                // example, a row broken after field 8 gives 8 fields, and the next line supplies
                // the other 12.
                if (items.size() >= 20 || i + 1 >= strList.size()) {
                    break;
                }
                i++;
                temp.append("\n");
            }

            List<String> list = CsvParser.parse(temp.toString());
            // replace all double quote
            if (list != null) {
                List<String> unquoted = new ArrayList<>();
                for (String field : list) {
                    unquoted.add(field.replace("\"", ""));
                }
                list = unquoted;
            }

            // Only records with exactly 20 fields are imported; shorter or longer ones are skipped
            // quietly.
            if (list == null || list.size() != 20) {
                continue;
            }

            // create data to save
            Shop shop = new Shop();
            shop.setId(Integer.parseInt(list.get(0)));
            shop.setShopName(list.get(1));
            shop.setKeyword(list.get(2));
            shop.setLatitude(Float.parseFloat(list.get(3)));
            shop.setLongitude(Float.parseFloat(list.get(4)));
            // Column 5 is the shop code, "" for a shop without a member app (the shop screens
            // tell the two apart by it, and a code left unset would be null).
            shop.setShopCode(list.get(5));
            // The CSV names no app: a shop's member app goes by the shop's id, which
            // load_app_omise loads and a restart with one saved shop starts.
            shop.setAppId(shop.getId());
            shop.setAddress(list.get(6));
            shop.setPhoneNumber(list.get(7));
            shop.setWorkTime(list.get(8));
            shop.setDayOff(list.get(9));
            shop.setUrl(list.get(10));
            shop.setImage1(list.get(11));
            shop.setTextExplain(list.get(12));
            // An empty category column leaves the shop's category unset instead of failing in
            // parseInt.
            if (!list.get(17).equals("")) {
                shop.setIdCategory(String.valueOf(Integer.parseInt(list.get(17))));
            }

            // if similar information is stored in db, update new data, if not, add as new data
            if (dataStore.existsShop(shop.getId())) {
                // update data
                dataStore.updateShop(shop);
            } else {
                // insert data
                dataStore.insertShop(shop);
            }

        }
    }

    /**
     * Before a new member is registered, the device's push token goes to the user, as the
     * USER_REQUEST answer does for a stored member; the device check after registration reads it.
     */
    private void prepareUserRegist() {
        userInfo.setPushToken(FirebaseInstanceId.getInstance().getToken());
    }

    /** The new member is recorded as the device's logged-in user, with the running version. */
    private void onUserRegistered() {
        BitmapScaler.onLogin(this, userInfo.getUserId());
    }

    /**
     * The install ends: INSTALL_END is stored for a known user and the top shows. (The FuturePay,
     * check-in, first guide and mypage starts, RootActivityImpl.5, open screens that the first
     * commit does not hold.)
     */
    private void moveToStartScreen(boolean isMypage) {

        // save install tag if not exists
        if (userInfo.getUserId() != null && !userInfo.getUserId().equals("")) {
            saveInstallTag(appId, "INSTALL_END");
        }

        // Navigation happens only when the back stack has entries. It is posted to the main looper
        // so fragment transactions run on the UI thread.
        if (fragmentManager.getFragments() != null && fragmentManager.getBackStackEntryCount() != 0) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isMypageRequested) {
                        navigate("RootActivity", "move_home", null);
                    }
                }
            });
        }
    }

    // stores the install tag; on LOGIN_END the user id is passed on
    private void saveInstallTag(String targetAppId, String installTag) {
        // Saving any install tag also resets adCounter to 0.
        adCounter = 0;
        String prefKey = AppSession.getInstance().getPreferencePrefix() + "_" + appId;
        SharedPreferences sharedPref =
                getSharedPreferences(prefKey, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("INSTALL_TAG_" + targetAppId, installTag);
        editor.commit();

        this.installTag = installTag;
        // Only the LOGIN_END tag passes the user id to BitmapScaler.onLogin.
        if (this.installTag.equals("LOGIN_END")) {
            BitmapScaler.onLogin(this, userInfo.getUserId());
        }
    }

	/**
	 * Copies the shared static appConfig into instance fields. appId and currentScreen must be
	 * non-null before this runs, or the equals calls below throw.
	 */
	public void loadSettings(){
        this.isMemberCardMode = appConfig.memberCardMode;
        couponEnabled = appConfig.isCouponEnabled();
        stampEnabled = appConfig.isStampEnabled();

        // These flags are only ever set to true here, never reset, so calling this again after the
        // config changes cannot clear them.
        if (this.appId.equals(appConfig.getActiveAppId())) active = true;
        if (this.appId.equals(appConfig.getLoadingAppId())) isLoading2 = true;
        if (this.appId.equals(appConfig.getSubAppId())) isSubApp = true;
        if (this.appId.equals(appConfig.getExtraAppId())) isExtraApp = true;

        pointEnabled = appConfig.isPointEnabled();
        reserveEnabled = appConfig.isReserveEnabled();

        headerTitle = appConfig.getHeaderTitle();
        headerSubtitle = appConfig.getHeaderSubtitle();

        headerImage = appConfig.getHeaderImage();
        appDebug = appConfig.debugMode;
        if (this.currentScreen.equals(appConfig.getPendingScreenName())) this.hasPendingRequest = true;
        if (this.currentScreen.equals(appConfig.getCouponScreenName())) {
            this.couponPending = true;
        }
        this.lastRequestKey = appConfig.getLastRequestKey();
        this.transferCode = appConfig.getTransferCode();
        this.currentUrl = appConfig.getCurrentUrl();
        this.isMemberScreen = appConfig.isMemberScreen();
        // Throws NumberFormatException if the active app type is null or not an integer string.
        this.activeAppType = Integer.parseInt(appConfig.getActiveAppType());
        this.hasCheckIn = appConfig.hasCheckIn();
        this.checkInTitle = appConfig.getCheckInTitle();
        this.checkInMessage = appConfig.getCheckInMessage();
        this.checkInUrl = appConfig.getCheckInUrl();
        this.checkInImage = appConfig.getCheckInImage();
        this.topUrl = appConfig.getTopUrl();
        newsUrl = appConfig.getNewsUrl();
        couponUrl = appConfig.getCouponUrl();
        stampUrl = appConfig.getStampUrl();
        shopUrl = appConfig.getShopUrl();
        this.currentSecName = appConfig.getCurrentSecName();
        this.menuUrl = appConfig.getMenuUrl();
        this.reserveUrl = appConfig.getReserveUrl();
        this.mapUrl = appConfig.getMapUrl();
        this.galleryUrl = appConfig.getGalleryUrl();
        this.contactUrl = appConfig.getContactUrl();
        this.recruitUrl = appConfig.getRecruitUrl();
        this.blogUrl = appConfig.getBlogUrl();
        this.faqUrl = appConfig.getFaqUrl();
        this.shareTitle = appConfig.getShareTitle();
        this.shareMessage = appConfig.getShareMessage();
        this.shareUrl = appConfig.getShareUrl();
        this.shareImage = appConfig.getShareImage();
        this.shareEnabled = appConfig.isShareEnabled();
        this.mapEnabled = appConfig.isMapEnabled();
        this.calendarEnabled = appConfig.isCalendarEnabled();
        this.calendarUrl = appConfig.getCalendarUrl();
        this.storeName = appConfig.getStoreName();
        this.storeAddress = appConfig.getStoreAddress();
        this.storePhone = appConfig.getStorePhone();
        this.storeHours = appConfig.getStoreHours();
        this.storeHoliday = appConfig.getStoreHoliday();
        this.storeAccess = appConfig.getStoreAccess();
        this.storeStaff = appConfig.getStoreStaff();
        this.storeSubject = appConfig.getStoreSubject();
        this.storeParking = appConfig.getStoreParking();
        this.storeNote = appConfig.getStoreNote();

        // Option fields are copied only for the extra app; otherwise they keep their earlier
        // values.
        if (isExtraApp) {
            this.optionTitle = appConfig.getOptionTitle();
            this.optionUrl = appConfig.getOptionUrl();
            this.optionImage = appConfig.getOptionImage();
            this.optionMessage = appConfig.getOptionMessage();
            this.optionButton = appConfig.getOptionButton();
            this.optionColor = appConfig.getOptionColor();
            this.optionLink = appConfig.getOptionLink();
            this.optionNote = appConfig.getOptionNote();
        }

        memberApiKey = appConfig.getMemberApiKey();
        memberApiSecret = appConfig.getMemberApiSecret();
        memberApiToken = appConfig.getMemberApiToken();
        this.lastUrl = appConfig.getLastUrl();
        this.lastTitle = appConfig.getLastTitle();
        lastMessage = appConfig.getLastMessage();
        lastImage = appConfig.getLastImage();
        lastDate = appConfig.getLastDate();
        // Always clears the mypage request on every settings load.
        this.isMypageRequested = false;
        this.previousScreenId = appConfig.getPreviousScreenId();
        footerItem1 = appConfig.footerItems[0];
        footerItem2 = appConfig.footerItems[1];
        footerItem3 = appConfig.footerItems[2];
        footerItem4 = appConfig.footerItems[3];
        footerItem5 = appConfig.footerItems[4];
        menuButton1 = appConfig.menuButtons[0];
        menuButton2 = appConfig.menuButtons[1];
        menuButton3 = appConfig.menuButtons[2];
        menuButton4 = appConfig.menuButtons[3];
        menuButton5 = appConfig.menuButtons[4];
        customDrawerItem1 = appConfig.customDrawerItems[0];
        customDrawerItem2 = appConfig.customDrawerItems[1];
        customDrawerItem3 = appConfig.customDrawerItems[2];
        customDrawerItem4 = appConfig.customDrawerItems[3];
        customDrawerItem5 = appConfig.customDrawerItems[4];
        customDrawerItem6 = appConfig.customDrawerItems[5];
        customDrawerItem7 = appConfig.customDrawerItems[6];
        customDrawerItem8 = appConfig.customDrawerItems[7];
        customDrawerEnabled = appConfig.customDrawerEnabled;
        drawerCompactMode = appConfig.drawerCompactMode;
        profileEnabled = appConfig.isProfileEnabled();
        attributeEnabled = appConfig.isAttributeEnabled();
        memberNumberOnly = appConfig.isMemberNumberOnly();
        // The rule and privacy rows are shown when their pages are set.
        ruleEnabled = appConfig.termsUrl.length() > 0;
        privacyEnabled = appConfig.privacyPolicyUrl.length() > 0;
	}

	/**
	 * Replaces the container's fragment and always adds it to the back stack under name.
	 * pushbackstack only chooses between commitAllowingStateLoss and commit, and commit throws if
	 * called after the activity state is saved.
	 */
	public void showFragment(final Fragment target, final String name, final boolean pushbackstack, boolean beFade){
		prepareForTransaction(this);

		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		if(beFade){
			// The slide animations are applied only when beFade is true, with enter and exit for
			// forward navigation and separate pop animations for back.
			transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
		}
			
		if (pushbackstack) {
			transaction.replace(R.id.container, target, name).addToBackStack(name).commitAllowingStateLoss();
		}
		else {
			transaction.replace(R.id.container, target, name).addToBackStack(name).commit();
		}
	}

	public void sendEvent(String key, String value){
        this.dispatchRequest(key, value, (Object)null);
    }

	/**
	 * Records a visit to the shop whose shop code matches itemTypeCode and whose id is
	 * itemIndex, giving it the current visit counter as its order.
	 */
	public void recordVisitedItem(int itemIndex, String itemTypeCode){

		boolean isExist = false;
		Gson gson = new Gson();
		// Reset on every call, so a failed parse below leaves only the new entry in the array.
		appJsonArray = new JSONArray();

		Shop targetItem = null;
		int coefficient = AppStorage.getInstance(this.appContext).getVisitCounter();
		String itemJson = AppStorage.getInstance(this.appContext).getVisitedItemsJson();

		List<Shop> recentItems = (ArrayList<Shop>) new Gson().fromJson(itemJson, new TypeToken<List<Shop>>(){}.getType());
		// Gson returns null for an empty or "null" stored string; both cases fall back to an empty
		// history.
		if (recentItems == null || recentItems.size() == 0) {
			recentItems = new ArrayList<Shop>();
		}

		// 履歴に登録済みか確認
		Shop visitedItem = null;
		for (Shop itemProp : recentItems) {
			String currentItem = String.valueOf(itemProp.getShopCode());
			if (currentItem.equals(itemTypeCode) == false) continue;

			visitedItem = itemProp;
			break;
		}
		
		// 履歴に無い場合は店舗一覧から探す
		if (visitedItem == null) {
			List<Shop> itemList = this.dataStore.getShops();

			for (Shop shopItem : itemList) {
				String storeId = String.valueOf(shopItem.getShopCode());
				if (storeId.equals(itemTypeCode) == false) continue;
				// The shop list match needs both the shop code and the id, while the
				// history check above uses only the shop code.
				if (shopItem.getId() != itemIndex) continue;

				targetItem = shopItem;
				break;
			}
		}

		if (targetItem != null) {
			targetItem.setVisitOrder(coefficient);
			// Counter example: a stored value of 5 stamps this shop with order 5 and saves 6 for
			// the next visit.
			coefficient ++;
			AppStorage.getInstance(this.appContext).setVisitCounter(coefficient);

			// 取得したデータをJSONファイルに
			String shopJson = gson.toJson(targetItem);

			try {
				JSONObject jsonObj = null;

				// Keeps the existing history entries and appends the new one; the literal "null"
				// check covers the empty history that Gson serialises as null.
				if(itemJson.length() != 0 && itemJson.equals("null") == false) {
					this.appJsonArray = new JSONArray(itemJson);					
				}
				jsonObj = new JSONObject(shopJson);
				this.appJsonArray.put(jsonObj);

			} catch (JSONException e) {
			}
			
			// The updated history is persisted both when a history entry has the same id as the
			// target and on a first visit, and articleList is refreshed in both cases.
			for (Shop shopItem : recentItems) {
				if (shopItem.getId() != targetItem.getId()) continue;

                AppStorage.getInstance(getApplicationContext()).setVisitedItemsJson(this.appJsonArray.toString());
				this.articleList = (List<Shop>) new Gson().fromJson(this.appJsonArray.toString(), new TypeToken<List<Shop>>(){}.getType());
				isExist = true;
				break;
			}

			//初アクセス
			if (isExist == false) {
                AppStorage.getInstance(getApplicationContext()).setVisitedItemsJson(this.appJsonArray.toString());
				this.articleList = (List<Shop>) new Gson().fromJson(this.appJsonArray.toString(), new TypeToken<List<Shop>>(){}.getType());
				
			}	
			
		}	
		
	}

    /**
     * Shows one non-cancelable spinner; a second show request while one exists does nothing.
     * Hiding is skipped while keepLoadingDialog is set, so the dialog persists.
     */
    public void showLoadingDialog(boolean flag) {
        if (flag) {
            if (mLoading == null) {
                String title = getResources().getString(jp.gartador.uesugishika.R.string.dialog_load_message);
                mLoading = new ProgressDialog(this);
                mLoading.setMessage(title);
                mLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mLoading.show();
                mLoading.setCancelable(false);
            }
        } else {
            if (keepLoadingDialog) return;
            if (mLoading != null) {
                mLoading.dismiss();
                mLoading = null;
            }
        }
    }

    public void clearPendingLoad() {
        callPending = false;
    }

    /**
     * 通常Alertを表示する.
     * @param text タイトル
     * @param message メッセージ
     * @param buttonText　ボタンに表示するテキスト
     */
    public void showAlertDialog(String text, String message,
                                String buttonText) {

        // The dialog is made non-cancelable, so the button is the only way to close it. Its
        // handler is what clears the dialogShowing flags of both fragments.
        activeDialog = new AlertDialog.Builder(this).setTitle(text)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        activeDialog = null;
                    }
                })
                .show();

        activeDialog.setCancelable(false);

        // Any loading dialog is hidden so that it does not stay over the alert.
        this.showLoadingDialog(false);
    }

    /**
     * フッタの選択項目を切り替える.
     */
    public void showFooterDialog(String toString,
                                 jp.gartador.uesugishika.common.favorite.NavigationButton navigationButton) {

        // With no button given, a footer-style button is built from the text only so that its
        // index can be looked up among the footer items.
        if(navigationButton==null) {
            navigationButton = new jp.gartador.uesugishika.common.favorite.NavigationButton(this);
            navigationButton.applyConfig(toString, jp.gartador.uesugishika.common.favorite.NavigationButton.NavigationStyle.NAVIGATION_FOOTER, false);
        }
        int check = this.commonDialogHelper.indexOfFooterItem(navigationButton);
        this.footerFragment.selectItem(check);

    }
    /**footer の表示を切り替える.*/
    public void setFooterVisible(boolean isVisible) {

        // The image is shown only while callCount is 0, and this check runs only when itemList has
        // items.
        if( itemList.count !=0 ) {

            ImageView fragmentView = (ImageView) this.drawerLayout.findViewById(R.id.imageView1);
            fragmentView.setVisibility(((this.callCount == 0) ? View.VISIBLE : View.INVISIBLE));
        }
        // The fragment's own flag is set before it is shown and after it is hidden.
        if(isVisible) {
            this.footerFragment.setVisible(isVisible);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.show(footerFragment).commit();
        }else{
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.hide(footerFragment).commit();
            footerFragment.setVisible(isVisible) ;
        }
    }

      public void openMyCarWeb(String url) {

        	Bundle args = new Bundle();
        	args.putString("MOVE_URL", url);
        	myCarWebFragment = new jp.gartador.uesugishika.fragment.omise.WebFragment();
        	myCarWebFragment.setArguments(args);
        	myCarWebFragment.setRootActivity(this);
        	FragmentTransaction ft = fragmentManager.beginTransaction();
             ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                 R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
             ft.replace(R.id.container, myCarWebFragment, "fragment_web_mycar").addToBackStack("fragment_web_mycar")
                 .commit();
      }

    /**
     * The header and layout changes are posted to the main looper because views may only be
     * touched on the UI thread; the worker thread only does the posting, so callers may invoke
     * this from any thread.
     */
    public void setHeaderVisible(final boolean isVisible) {
  		  new Thread(new Runnable() {

  		            @Override
  		            public void run() {
  		                final Handler handler = new Handler(Looper.getMainLooper());
  		                Runnable r = new Runnable() {

  		                    @Override
  		                    public void run() {



  		                  	headerFragment.setVisible(isVisible);


  		  				    	if(isVisible){
  		  						 ((RelativeLayout.LayoutParams)drawerLayout.getLayoutParams()).addRule
  		  						  (RelativeLayout.BELOW, R.id.header);
  		  					   }else{
  		  						((RelativeLayout.LayoutParams)drawerLayout.getLayoutParams()).addRule
  		  						  (RelativeLayout.BELOW, 0);
  		  		  			   }

  		  					// Re-assigning the same params object forces a new layout pass so the
  		  					// changed rule takes effect.
  		  					drawerLayout.setLayoutParams((RelativeLayout.LayoutParams)drawerLayout.getLayoutParams());

  		  					LinearLayout take=(LinearLayout)findViewById(R.id.left_drawer_linear);

  		                    }
  		                };
  		                handler.post(r);
  		            }
  		        }).start();
    }

    public float getTouchStartX(){
    	return firstX;
    }

    public float getTouchStartY(){
  	  return firstY;
    }

    public float getTouchEndY(){
  	  return endY;
    }

      public void openOmiseSearchWeb(String url) {

         	Bundle args = new Bundle();
         	args.putString("MOVE_URL", url);

         	omiseSearchWebFragment = new jp.gartador.uesugishika.fragment.omise.WebFragment();
         	omiseSearchWebFragment.setArguments(args);
         	omiseSearchWebFragment.setRootActivity(this);

         	FragmentTransaction ft = fragmentManager.beginTransaction();
              ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                  R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
              // Each open call creates a fresh fragment and pushes it under its own tag, so back
              // returns to the previous page with the reverse slide.
              ft.replace(R.id.container, omiseSearchWebFragment, "fragment_omise_search_web").addToBackStack("fragment_omise_search_web")
                  .commit();

  	}

    /**
     * The web screen of a move (the drawer's and footer's web buttons, the terms and privacy rows):
     * the url goes into the caller's bundle as MOVE_URL. The external browser of the browser
     * setting (useExternalBrowser, appDebug here, with the member parameter) stays in
     * RootActivityImpl.4.java.
     */
    private void openWebPage(String url, Bundle bundle) {
        // The caller's bundle is modified and reused as the fragment arguments, so it must not be
        // null on this path.
        bundle.putString("MOVE_URL", url);
        jp.gartador.uesugishika.fragment.omise.WebFragment webFragment = new jp.gartador.uesugishika.fragment.omise.WebFragment();
        webFragment.setArguments(bundle);
        webFragment.setRootActivity(this);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
        // Adding to the back stack under "fragment_web" lets the back key return to the previous
        // screen with the reverse slide animation.
        transaction.replace(R.id.container, webFragment, "fragment_web")
                .addToBackStack("fragment_web").commit();
    }

    /**
     * 1 gives full brightness and 0 gives -1, which means follow the system setting. Any other
     * value leaves 0.0, the dimmest window brightness.
     */
    public void setScreenBrightness( int val) {
    	float brightness=0.0F;
    	if(val==1)brightness=1.0F;
  	  if(val==0)brightness=-1.0F;

  		WindowManager.LayoutParams attrib = getWindow().getAttributes();
  		attrib.screenBrightness = brightness;
  		this.getWindow().setAttributes(attrib);

  	}

    /**
     * Synchronized so that notifyAll is legal. It wakes threads waiting on this activity once a
     * language is known or has been requested.
     */
    public synchronized void loadLanguage() {
        if(languageDialog!=null&&languageDialog.isShowing())languageDialog.dismiss();
        languageSetting = AppStorage.getInstance(this).getLanguage(appId);
        // No stored language for appId means fetching it from the server; the result arrives
        // through the API callback.
        if(languageSetting.equals("")) {
        	networkClient.request("GET_LANGUAGE",this,null,"GET_LANGUAGE");
        }else{
        	isAppStarted = true;
        	language=AppStorage.getInstance(this).getLanguage(appId);
    		setLocale(language);
        }
        notifyAll();
    }


    /**
     * The 1500 ms timeout releases the lock by itself, so no release call is needed.
     */
    public void acquireWakeLock() {
        ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PalletBiz").acquire(1500l);
    }

    /**
     * 電波無エラーダイアログ
     */
    public void showNetworkError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("通信電波の良い場所で再度お試し下さい");
        builder.setPositiveButton("OK",null);
        builder.show();
    }

    /**
     * Any open language dialog is dismissed before a new one is built, so repeated calls never
     * stack dialogs. The dialog is not cancelable, so the user must pick a language.
     */
    public void showLanguageDialog() {
        if (languageDialog != null && languageDialog.isShowing()) {
            languageDialog.dismiss();
        }
        languageDialog = new Dialog(this);
        View myView = getLayoutInflater().inflate(R.layout.custom_dialog_language, null);
        languageDialog.setContentView(myView);
        languageDialog.setTitle("Choose language");
        languageDialog.setCancelable(false);
        RadioGroup radio_group = myView.findViewById(R.id.radio_group);
        Button languageBtn = myView.findViewById(R.id.btn_dialog_language);
        RadioButton rb_VN = myView.findViewById(R.id.rd_btn_Vn);
        RadioButton rb_En = myView.findViewById(R.id.rd_btn_En);
        RadioButton rb_Ja = myView.findViewById(R.id.rd_btn_Ja);
        RadioButton rb_Th = myView.findViewById(R.id.rd_btn_Th);
        RadioButton rb_china = myView.findViewById(R.id.rd_btn_china);
        RadioButton rd_btn_yo = myView.findViewById(R.id.rd_btn_yo);

        // Only languages listed in languageInfo stay visible. Codes must match exactly, for
        // example "zh_TW" and not "zh".
        if (!languageInfo.getLanguages().contains("vi")) {
            rb_VN.setVisibility(View.GONE);
        }
        if (!languageInfo.getLanguages().contains("ja")) {
            rb_Ja.setVisibility(View.GONE);
        }
        if (!languageInfo.getLanguages().contains("th")) {
            rb_Th.setVisibility(View.GONE);
        }
        if (!languageInfo.getLanguages().contains("en")) {
            rb_En.setVisibility(View.GONE);
        }
        if (!languageInfo.getLanguages().contains("zh_TW")) {
            rb_china.setVisibility(View.GONE);
        }
        if (!languageInfo.getLanguages().contains("yo")) {
            rd_btn_yo.setVisibility(View.GONE);
        }
        languageDialog.show();
        languageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCheckedRadioButtonId returns -1 when nothing is checked. In that case the
                // dialog stays open and shows a toast.
                int selectedId = radio_group.getCheckedRadioButtonId();
                // If nothing is selected from Radio Group, then it return -1
                if (selectedId == -1) {
                    Toast.makeText(RootActivityImpl.this, "Choose language!!", Toast.LENGTH_SHORT).show();
                    return;
                } else if (selectedId == rb_VN.getId()) {
                    setLanguage("vi");
                } else if (selectedId == rb_Ja.getId()) {
                    setLanguage("ja");
                } else if (selectedId == rb_Th.getId()) {
                    setLanguage("th");
                } else if (selectedId == rb_china.getId()) {
                    setLanguage("zh_TW");
                } else if (selectedId == rd_btn_yo.getId()) {
                    setLanguage("yo");
                } else {
                    setLanguage("en");
                }
                languageDialog.dismiss();
                // setLanguage is expected to update the static language field, which is then
                // applied as the locale.
                setLocale(language);
            }
        });

    }

    /**
     * Maps the app's language code to a Locale, rebuilds every per-language storage path under an
     * app-specific directory, and decides whether a fresh download is needed.
     */
    public void setLocale(String langCode) {
        final Locale locale;
        // "zh_TW" needs the predefined Traditional Chinese locale, because new Locale("zh_TW")
        // would treat the whole string as a language code. "yo" deliberately uses Japanese
        // resources.
        if (langCode.equals("zh_TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (langCode.equals("yo")) {
            locale = new Locale("ja");
        } else {
            locale = new Locale(langCode);
        }
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
        } else {
            //noinspection deprecation
            config.locale = locale;
        }
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());


        // Both roots are keyed by app name and appId, so each appId gets its own tree. Example:
        // app name "X" and appId "7" give ".../X_7" for content and ".../X_zip_7" for downloads.
        baseDir = getExternalFilesDir(null) + "/" + resources.getString(R.string.app_name) + "_" + appId;
        downloadDir = getExternalFilesDir(null) + "/" + resources.getString(R.string.app_name) + "_zip_" + appId;

        appDir = new File(baseDir + "/");
        noMediaDir = new File(downloadDir + "/");
        cacheFileA = new File(baseDir + "/template");
        cacheFileB = new File(baseDir + "/common");
        imageFileA = new File(baseDir + "/template/" + langCode);
        imageFileB = new File(baseDir + "/common/" + langCode);
        commonZipPath = baseDir + "/common.zip";
        String appDir2 = appDir.getAbsolutePath();
        AppStorage.getInstance(this).setAppDir(appDir2);
        AppStorage.getInstance(this).setTemplateDir(appDir2 + "/template/" + langCode + "/");
        AppStorage.getInstance(this).setCommonDir(appDir2 + "/common/" + langCode + "/");
        AppStorage.getInstance(this).setCommonTemplateDir(appDir2 + "/template/common/");
        AppStorage.getInstance(this).setCommonCommonDir(appDir2 + "/common/common/");
        AppStorage.getInstance(this).saveLanguage(appId, langCode);
        // The installed flag is cleared if the app directory is missing, if neither the template
        // nor the common root exists, or if neither language folder for langCode exists. Switching
        // to a language that was never downloaded therefore counts as not installed.
        if (!appDir.exists()) {
            AppStorage.getInstance(this).setInstalled(appId, false);
        }
        if (!cacheFileA.exists() && !cacheFileB.exists()) {
            AppStorage.getInstance(this).setInstalled(appId, false);
        }
        if (!imageFileA.exists() && !imageFileB.exists()) {
            AppStorage.getInstance(this).setInstalled(appId, false);
        }
        // When installed, a download is retried only while online, after the app has started, and
        // when no activity result has been seen. Offline, the existing files are used silently.
        if (AppStorage.getInstance(this).isInstalled(appId)) {
            if (BitmapScaler.isNetworkAvailable(this)) {
                if (hasActivityResult || !isAppStarted) {//hasActivityResult -> exit app after logging in
                    return;
                }
            } else {
                return;
            }
        } else {
            showLoadingDialog(false);
            // When not installed and offline, the only way out is a non-cancelable dialog that
            // closes the activity.
            if (!BitmapScaler.isNetworkAvailable(this)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.error_title))
                        .setMessage(getResources().getString(R.string.communication_can_not_performed))
                        .setPositiveButton(getResources().getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                alert.show().setCancelable(false);
                return;
            } else {
                // When not installed but online, isLoaded stops a second download from starting if
                // one has already been done in this session.
                if (isLoaded) {
                    return;
                }
            }
        }
        networkClient.sendRequest("RETRY_DOWNLOAD", this, null, "RETRY_DOWNLOAD");
    }

    /**
     * The coordinates keep their previous values, initially 0, when no last known location exists.
     */
    public void initLocation(){

        locationProvider = new LocationProvider(getApplicationContext());
        lastLocation = locationProvider.getLastKnownLocation();
        if (lastLocation != null){
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }

    }

    /**
     * A list with exactly one entry fixes appId. An empty or null list falls back to the default
     * id. A list with several entries leaves appId as it was.
     */
    public void startAppLoad(){
        if (this.branchTypeThree){
            if ((this.articleList != null) && (this.articleList.size() > 0)){
                if (this.articleList.size() == 1)
                    this.appId = String.valueOf(this.articleList.get(0).getAppId());
            } else{
                this.appId = AppSession.getInstance().getDefaultAppId();
            }
            // When customizing is needed, an app_id extra wins over the list choice, and settings
            // are marked not loaded so they are fetched again.
            if (AppStorage.getInstance(this.appContext).needsCustomize()){
                if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("app_id"))){
                    this.appId = getIntent().getExtras().getString("app_id");
                }
                this.appIdFromExtras = true;
                AppStorage.getInstance(this.appContext).setSettingsLoaded(false);
            }
        } else if (this.branchTypeFour) {
            if ((this.cardList != null) && (this.cardList.size() > 0)) {
                if (this.cardList.size() == 1)
                    this.appId = String.valueOf(this.cardList.get(0).getAppId());
            } else {
                this.appId = AppSession.getInstance().getDefaultAppId();
            }
            if (AppStorage.getInstance(this.appContext).needsCustomize()) {
                if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("app_id"))) {
                    this.appId = getIntent().getExtras().getString("app_id");
                }
                this.appIdFromExtras = true;
                AppStorage.getInstance(this.appContext).setSettingsLoaded(false);
            }
        } else{
            if ((this.appList != null) && (this.appList.size() > 0)){
                if (this.appList.size() == 1)
                    this.appId = String.valueOf(this.appList.get(0).getAppCode());
            } else{
                this.appId = AppSession.getInstance().getDefaultAppId();
            }

            if ( AppStorage.getInstance(this.appContext).needsCustomize()){
                if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("app_id"))){
                    this.appId = getIntent().getExtras().getString("app_id");
                }
                this.appIdFromExtras = true;
                AppStorage.getInstance(this.appContext).setSettingsLoaded(false);
            }

            // The default branch returns after the data task, so only the branchTypeThree and
            // branchTypeFour types start the CSV download.
            DownloadDataTask ddt = new DownloadDataTask();
            String[] params = {this.appId, "app_setting", "app_customize"};
            ddt.execute(params);
            return;
        }

        DownloadDataTask downloadDataTask = new DownloadDataTask();
        String[] params = { appId, "app_setting", "app_customize" };
        downloadDataTask.execute(params);

        CsvDownloadTask csvDownloadTask = new CsvDownloadTask();
        csvDownloadTask.execute(new Void[0]);
    }

    /**
     * Decrypts the settings file for sectionId with the session key and IV, and loads the result
     * into the shared appSettings.
     */
    public SettingsStore loadSettingsFile(String sectionId){
        String settingsPath = appDataDir + "/app_setting_" + sectionId + ".dat";
        String cryptKey = AppSession.getInstance().getCryptKey();
        String cryptIv = AppSession.getInstance().getCryptIv();
        try{
            byte[] contentBytes = CryptoUtil.decryptFile(cryptKey, cryptIv, settingsPath);
            this.customizeJson = new String(contentBytes, "UTF-8");
            JSONObject json = new JSONObject(customizeJson);
            appSettings.loadFromJson(json);
            // The file is deleted only after decrypting and parsing succeed. On any listed failure
            // it stays, and appSettings is returned unchanged.
            deleteFileAt(settingsPath);
        } catch (IOException localIOException){
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException){
        } catch (NoSuchPaddingException localNoSuchPaddingException){
        } catch (InvalidKeyException localInvalidKeyException){
        } catch (JSONException localJSONException){
        }
        return appSettings;
    }

    public CustomizeData loadCustomize(String customizeId) {
        String customizePath = null;
        File customizeFile = null;
        customizePath = appDataDir + "/" + "app_customize_" + customizeId + ".dat";
        customizeFile = new File(customizePath);
        if (customizeFile.exists()) {
            String keyAlgorithm = AppSession.getInstance().getKeyAlgorithm();
            String keyString = AppSession.getInstance().getKeyString();
            try {
                JSONObject json = null;
                // The decrypted file is removed only after its JSON parses and applies; on any
                // failure the file is kept and the current static customizeData is returned
                // unchanged.
                byte[] decrypted_bytes = CryptoUtil.decryptFile(keyAlgorithm, keyString, customizePath);
                customizeJson = new String(decrypted_bytes, "UTF-8");
                json = new JSONObject(customizeJson);
                customizeData.setFromJson(json);
                // Because the file is deleted after one load, a second call with the same id finds
                // nothing and returns the data already held.
                deleteFileAt(customizePath);
            } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | JSONException e) {
            }
        }
        return customizeData;
    }

    // 通信できない場合はエラーダイアログを表示する
    public void checkNetwork() {
        if (!BitmapScaler.isConnected(this)) {
            showAlertDialog(getResources().getString(R.string.dialog_error_title),
                    getResources().getString(R.string.communication_can_not_performed),
                    getResources().getString(R.string.dialog_button_close));
        }
    }

    public String getCommonDataDir() {
        // The path is the external files dir, then app name and app id, then common, then a
        // per-app directory name, and it ends with a slash.
        return new StringBuffer().append(getExternalFilesDir(null)).append("/")
                .append(resources.getString(R.string.app_name)).append("_")
                .append(AppSession.getInstance().getAppId()).append("/common").append("/")
                .append(AppStorage.getInstance(getApplicationContext())
                .getCommonDirName(AppSession.getInstance().getAppId())).append("/").toString();
    }

    public String getSharedCommonDir() {
        // This is the shared common folder for the same app name and id, ending with a slash.
        return new StringBuffer().append(getExternalFilesDir(null)).append("/")
                .append(resources.getString(R.string.app_name)).append("_")
                .append(AppSession.getInstance().getAppId()).append("/common/common/").toString();
    }

    class CsvDownloadTask
            extends AsyncTask<Void, Integer, File> {
        @SuppressLint("StaticFieldLeak")
        private ProgressDialog downloadDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is configured but never shown here, so the dismiss in onPostExecute only
            // runs if it was shown elsewhere.
            downloadDialog = new ProgressDialog(RootActivityImpl.this);
            downloadDialog.setMessage(getResources().getString(R.string.app_search_update_database_text));
            downloadDialog.setMax(100);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setIndeterminate(false);
            downloadDialog.setCancelable(false);
        }

        @Override
        protected File doInBackground(Void... params) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                // Set authorization
                String username = AppSession.getInstance().getAuthUser();
                String password = AppSession.getInstance().getAuthPassword();
                String authStr = username + ":" + password;
                // NO_WRAP keeps the Base64 credential on one line, since a newline would break the
                // Authorization header.
                String credentials = "Basic " + Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);

                // Open connection
                String urlStr = AppSession.getInstance().getBaseUrl()
                      + getResources()
                      .getString(R.string.csv_url);
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", credentials);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                connection.setDoInput(true);
                // Output stays disabled so the request remains the GET set above.
                connection.setDoOutput(false);

                input = connection.getInputStream();

                // Get source file size
                long fileSize = connection.getContentLength();

                String databaseName = "shop_db.csv";
                String path = appDataDir + "/" + databaseName;
                output = new FileOutputStream(path);

                byte data[] = new byte[1024];
                long total = 0;
                int count;

                // Progress is total*100/fileSize; e.g. 512 of 2048 bytes gives 25.
                // getContentLength returns -1 when the length is unknown, which makes the
                // percentage negative, and 0 would throw ArithmeticException out of this loop.
                while ((count = input.read(data)) != -1) {
                    // 読み込み
                    total += count;

                    // 進捗をUIスレッドへ通知
                    publishProgress((int)(total*100/fileSize));

                    // 書き込み
                    output.write(data, 0, count);
                }
                // The streams are also closed in finally, so closing them again there is harmless.
                input.close();
                output.close();
                return new File(path);
            }
            catch (IOException e) {
                return null;
            }
            finally {
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... n) {
            super.onProgressUpdate(n);

            // 進捗をプログレスバーに表示する
            downloadDialog.setProgress(n[0]);
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            // ファイルが存在すれば読み込み
            // ダウンロード中のダイアログを閉じる
            if (file != null) {
                csvDownloadErrorCount = 0;
                // The dialog is dismissed only after the import returns, so it stays up while the
                // file is imported.
                importCsvFile(file);
                if(downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
            }
            else if (++csvDownloadErrorCount <= AppStorage.getInstance(appContext).getRetryLimit(appId)) {
                // 失敗時は再ダウンロード（リトライ上限まで）
                new CsvDownloadTask().execute();
            }
        }

    }

    public class DownloadDataTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String downloadDataFiles(String... fileDat) {
            try {
                // Index 0 of the arguments is not a file name and is skipped; downloading starts
                // at index 1.
                int data = 1;

                while (data < fileDat.length) {
                    // The request URL and the local file name share the pattern
                    // "<name>_<appId>.dat", so the file for "menu" and app "42" is saved as
                    // "menu_42.dat" under appDataDir.
                    String urlStr = AppSession.getInstance().getServerUrl() + AppSession.getInstance().getTemplatePath() + appId + "/" + fileDat[data] + "_" + appId + ".dat";
                    String authUser = AppSession.getInstance().getAuthUser();
                    String authPassword = AppSession.getInstance().getAuthPassword();

                    //通信のためのオブジェクト
                    HttpURLConnection conn = null;

                    //URLクラスのオブジェクトを作成
                    URL url = new URL(urlStr);
                    //URLに接続
                    conn = (HttpURLConnection) url.openConnection();

                    // Set methods and timeouts
                    conn.setRequestMethod("GET");

                    // BasicAuth configuration
                    String signature = authUser + ":" + authPassword;
                    String basicAuth = "Basic " + Base64.encodeToString(signature.getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", basicAuth);

                    conn.setConnectTimeout(30000);//30秒でタイムアウトさせる
                    conn.setReadTimeout(30000);//30秒でタイムアウトさせる

                    conn.setAllowUserInteraction(false);
                    conn.setDoInput(true); // 受信（InputStream）
                    conn.setDoOutput(true); // 送信（OutputStream）

                    int responseCode = conn.getResponseCode();

                    //responseCodeは200以外の値がくる場合もあるので
                    if (responseCode == 200 || !fileDat[data].startsWith("app_customize")) {
                        int total = conn.getContentLength();

                        //受信したデータをローカルに保存する処理。
                        final InputStream receivedFile = conn.getInputStream();
                        FileOutputStream output = new FileOutputStream(appDataDir + "/" + fileDat[data] + "_" + appId + ".dat");
                        byte[] data01 = new byte[1024];
                        long totalRead = 0;
                        int readSize;

                        while ((readSize = receivedFile.read(data01)) != -1) {
                            totalRead += readSize;

                            // The percentage is measured against the reported Content-Length, so
                            // 512 bytes read out of 2048 publishes 25.
                            int percentComplete = (int) (totalRead * 100 / total);
                            publishProgress(percentComplete);
                            output.write(data01, 0, readSize);
                        }
                        output.flush();
                        output.close();
                        receivedFile.close();
                    } else {
                        // app_customize が取得できなかった場合
                        customizeData.reset();
                    }

                    data++;
                }

                // Settings are loaded again only after the whole loop has finished; an IOException
                // on any file skips both the rest of the loop and this reload.
                accountSettings = loadSettingsFile(appId);
                secondaryData = loadCustomize(appId);

                loadSettings();
            } catch (IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);

            // The version check runs after the background step whether or not the downloads
            // succeeded.
            checkAppVersion();
        }

        @Override
        protected String doInBackground(String... params) {
            return this.downloadDataFiles(params);
        }
    }

    private static void extractArchive(ZipFile zipFile, String destination) throws ZipException {
        String basePath;
        try {
            basePath = new File(destination).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            for (Object item : zipFile.getFileHeaders()) {
                FileHeader header = (FileHeader) item;
                String targetPath = new File(basePath, header.getFileName()).getCanonicalPath();
                if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
                    throw new ZipException("Entry outside destination: " + header.getFileName());
                }
            }
        } catch (IOException e) {
            throw new ZipException(e.getMessage());
        }
        zipFile.extractAll(destination);
    }

    public class TemplateUnzipTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... data) {


            String zipLocation = downloadDir + "/template.zip";
            String destination = baseDir;
            String zipPassword = AppSession.getInstance().getZipPassword();

            try {
                ZipFile zipFile = new ZipFile(zipLocation);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(zipPassword);
                }
                extractArchive(zipFile, destination);
            } catch (ZipException e) {
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if(extractRetryCount>3)
            {
                showNetworkError();
            }
            else{
                if (directorySize(appDir) >= (remoteSize + sizeTolerance)) {
                    if (assetVersionValue > templateLocalVersion) {
                        new ThemeUpdateTask().execute(themeUpdateUrl);
                    } else {
                        if (menuVersionValue > appVersionValue) {
                            new TemplateUpdateTask().execute(appUpdateUrl);
                        }
                        else
                            {
                            sendEvent("BASE_THEMA_REQUEST_START", null);

                            AppStorage.getInstance(RootActivityImpl.this)
                                    .setAssetVersion(appId, assetVersion);

                                AppStorage.getInstance(RootActivityImpl.this)
                                        .setReady(appId, true);
                                AppStorage.getInstance(RootActivityImpl.this)
                                        .setTemplateDir(appId, templateDir);
                                AppStorage.getInstance(RootActivityImpl.this)
                                        .setColorText(appId, colorText);
                            downloadErrorCount=0;
                            deleteRecursively(noMediaDir);
                        }
                    }
                } else {
                    extractRetryCount++;
                    deleteRecursively(appDir);
                    appDir.mkdir();
                    new ZipExtractTask().execute();
                }
            }

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.dialog_error_unzip));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public class ZipExtractTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... data) {

            String zipLocation = downloadDir
                    + "/common.zip";
            String destination = baseDir;
            String zipPassword = AppSession.getInstance().getZipPassword();

            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(zipLocation);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(zipPassword);
                }
                extractArchive(zipFile, destination);
            } catch (ZipException e) {
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(extractRetryCount>3)
            {
                showNetworkError();
            }
            else
                {
                new TemplateUnzipTask().execute();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public class ThemeUpdateInstallTask extends AsyncTask<String, Void, String> {
        private boolean extractFailed;

        @Override
        protected String doInBackground(String... data) {
            String zipLocation = baseDir + "/theme_update.zip";
            String destination = baseDir;
            String zipPassword = AppSession.getInstance().getZipPassword();

            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(zipLocation);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(zipPassword);
                }
                extractArchive(zipFile, destination);
            } catch (ZipException e) {
                extractFailed = true;
            }


            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();


            appVersion2 = AppStorage.getInstance(appContext)
                    .getAppVersion(appId);

            if (!extractFailed) {
                AppStorage.getInstance(appContext)
                        .setAssetVersion(appId, assetVersion);
            }

            deleteStoredFile("theme_update.zip");

            if (menuVersionValue > appVersionValue) {
                appUpdateUrl =AppSession.getInstance().getBaseUrl()
                        +AppSession.getInstance().getPathSuffix()
                            + "apps_id" + "/" + appId + "/" + "device_type"
                            + "/" + "android" + "/"
                            + "device_resolution" + "/"
                            + deviceResolution + "/"
                            + "apps_version" + "/" + appVersion2 + "/"
                            + "language" + "/" + language;

                new TemplateUpdateTask().execute(appUpdateUrl);
            } else {
                sendEvent("BASE_THEMA_REQUEST_START", null);

                    AppStorage.getInstance(RootActivityImpl.this)
                            .setReady(appId, true);
                    AppStorage.getInstance(RootActivityImpl.this)
                            .setTemplateDir(appId, templateDir);
                AppStorage.getInstance(RootActivityImpl.this)
                        .setColorText(appId, colorText);

                downloadErrorCount=0;
                deleteRecursively(noMediaDir);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public class TemplateUpdateInstallTask extends AsyncTask<String, Void, String> {
        private boolean extractFailed;

        @Override
        protected String doInBackground(String... data) {
            String zipLocation = baseDir + "/template_update.zip";
            String destination = baseDir;
            String zipPassword = AppSession.getInstance().getZipPassword();

            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(zipLocation);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(zipPassword);
                }

                extractArchive(zipFile, destination);
            } catch (ZipException e) {
                extractFailed = true;
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            deleteStoredFile("template_update.zip");

            sendEvent("BASE_THEMA_REQUEST_START", null);
            if (!extractFailed) {
                AppStorage.getInstance(RootActivityImpl.this)
                        .setLastKnownImage(appId, lastKnownImage);

                AppStorage.getInstance(RootActivityImpl.this)
                        .setReady(appId, true);
            }
                AppStorage.getInstance(RootActivityImpl.this)
                        .setTemplateDir(appId, templateDir);
            AppStorage.getInstance(RootActivityImpl.this)
                    .setColorText(appId, colorText);


            downloadErrorCount=0;
            deleteRecursively(noMediaDir);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public class TemplateExtractTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... data) {
            String zipLocation = downloadDir + "/template.zip";
            String destination = baseDir;
            String zipPassword = AppSession.getInstance().getZipPassword();

            try {
                ZipFile zipFile = new ZipFile(zipLocation);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(zipPassword);
                }
                extractArchive(zipFile, destination);
            } catch (ZipException e) {
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (directorySize(appDir) >= (remoteSize + sizeTolerance)) {
                if (assetVersionValue > templateLocalVersion) {
                    new ThemeUpdateTask().execute(themeUpdateUrl);
                } else if (menuVersionValue > appVersionValue) {
                    new TemplateUpdateTask().execute(appUpdateUrl);
                } else {
                    sendEvent("BASE_THEMA_REQUEST_START", null);
                    AppStorage.getInstance(RootActivityImpl.this)
                            .setReady(appId, true);
                    AppStorage.getInstance(RootActivityImpl.this)
                            .setTemplateDir(appId, templateDir);
                    AppStorage.getInstance(RootActivityImpl.this)
                            .setColorText(appId, colorText);
                    deleteRecursively(noMediaDir);
                }
            } else {
                downloadErrorCount++;
                deleteRecursively(appDir);
                appDir.mkdir();
                new ZipExtractTask().execute();
            }
            downloadErrorCount = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    // Common assets unzip task
    public class CommonUnzipRegisterTask extends AsyncTask<String, Void, String> {
        private boolean extractFailed;

        @Override
        protected String doInBackground(String... data) {
            String zipLocation = downloadDir + "/common.zip";
            String destination = baseDir;
            String zipPassword = AppSession.getInstance().getZipPassword();

            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(zipLocation);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(zipPassword);
                }

                extractArchive(zipFile, destination);
            } catch (ZipException e) {
                extractFailed = true;
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (!extractFailed) {
                AppStorage.getInstance(RootActivityImpl.this)
                        .setCommonReady(appId, true);
            }

            new TemplateDownloadTask().execute(languageUrl);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public class CommonDownloadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... data) {
            try {
                String user = AppSession.getInstance().getAuthUser();
                String pass = AppSession.getInstance().getAuthPassword();
                URL url = new URL(data[0]);
                HttpURLConnection conection = (HttpURLConnection) url.openConnection();
                conection.setRequestMethod("GET");
                // Basic認証を行う
                conection.setRequestProperty("Authorization", "Basic " +
                        Base64.encodeToString((user + ":" + pass).getBytes(),
                                Base64.NO_WRAP));
                conection.setConnectTimeout(30000);
                conection.setReadTimeout(30000);
                conection.setAllowUserInteraction(false);
                conection.setDoInput(true);
                conection.setDoOutput(false);
                int lenghtOfFile = conection.getContentLength();

                // read the zip from the server
                InputStream input = conection.getInputStream();

                String filename = conection.getHeaderField("Content-Disposition");
                if (filename == null) {
                    input.close();
                    downloadErrorCount++;
                    return null;
                }
                String[] filenameSplit = filename.split("filename=");

                for (String output : filenameSplit) {
                    remoteFileName = output;
                }

                String[] tempName = remoteFileName.split("_");
                remoteFileName = tempName[1];

                String[] tempSize = tempName[0].split("\"");

                remoteSize = Integer.parseInt(tempSize[1]);

                // stream the file to the target destination
                OutputStream output = new FileOutputStream(downloadDir + "/common.zip");

                byte data1[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data1)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) (total * 100 / lenghtOfFile));
                    output.write(data1, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                downloadErrorCount = 0;

            } catch (SocketTimeoutException e) {
                downloadErrorCount++;
            } catch (MalformedURLException e) {

            } catch (Exception e) {
                String message = e.getMessage();
                if (message != null
                        && (message.contains("ETIMEDOUT")
                        || message.contains("ENETUNREACH")
                        || message.contains("associated"))) {
                    downloadErrorCount++;
                }
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (downloadErrorCount > 0) {

                progressDialog.dismiss();
                if(downloadErrorCount > AppStorage.getInstance(appContext).getRetryLimit(appId))
                {
                    progressDialog.dismiss();
                    showNetworkError();
                }
                else {
                    Toast.makeText(appContext, "" + downloadErrorCount, Toast.LENGTH_LONG).show();
                    if (!cacheFileB.exists()) {
                        new CommonDownloadTask().execute(appsUrl);
                    }
                }

            } else {
                // when download is complete compare for md5 values
                String packageFile = downloadDir + "/common.zip";
                String md5 = fileMd5(packageFile);

                if (remoteFileName.contains(md5)) {
                    // checksum matches, start unzipping
                    new CommonUnzipRegisterTask().execute("/registration_id");
                } else {
                    new CommonDownloadTask().execute(appsUrl);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Create progress dialog
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources()
                    .getString(R.string.download_template_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... data) {

            // Set progress percentage
            progressDialog.setProgress(data[0]);
            super.onProgressUpdate(data);
        }
    }

    public class ThemeUpdateTask extends AsyncTask<String, Integer, String> {

        // Do the long-running work in here
        protected String downloadThemeUpdate(String... params) {
            int count;
            try {
                String userName = AppSession.getInstance().getUserName();
                String password = AppSession.getInstance().getPassword();
                URL url = new URL(params[0]);// Create a new HTTP URL
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();// Use the URL to create a HTTP connection.
                String userpass = userName + ":" + password;
                String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", basicAuth);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                int lenghtOfFile = urlConnection.getContentLength();
                String loc = urlConnection.getHeaderField("Content-Disposition");
                String[] tokens = loc.split("filename=");
                for (String index : tokens) {
                    remoteFileName = index;
                }
                String[] patch = remoteFileName.split("_");
                remoteFileName = patch[1];
                patch = patch[0].split("\"");
                themeVersion = Integer.parseInt(patch[1]);
                InputStream in = urlConnection.getInputStream();
                // Instream is the inputstream to download the file
                OutputStream output = new FileOutputStream(baseDir + "/theme_update.zip");
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = in.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                in.close();
                downloadErrorCount = 0;
            } catch (SocketTimeoutException ste) {
                downloadErrorCount += 1;
            } catch (MalformedURLException mue) {
                downloadErrorCount += 1;
            } catch (Exception e) {
                if (e.getMessage() == null || e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH") || e.getMessage().contains("associated")) {
                    downloadErrorCount += 1;
                }
            }
            return null;
        }

        // This is called each time you call publishProgress()
        protected void updateProgress(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        // This is called when doInBackground() is finished
        protected void handleThemeResult(String result) {
            super.onPostExecute(result);
            if (downloadErrorCount > 0) {
                progressDialog.dismiss();
                if (downloadErrorCount > AppStorage.getInstance(appContext).getRetryLimit(appId)) {
                    progressDialog.dismiss();
                    showNetworkError();
                    return;
                } else {
                    Toast.makeText(appContext, downloadErrorCount + "", Toast.LENGTH_LONG).show();
                }
                if (!cacheFileB.exists())
                    return;
                new ThemeUpdateTask().execute(themeUpdateUrl);
            } else {
                /*once file is downloaded*/
                String downloadedFileMd5 = fileMd5(baseDir + "/theme_update.zip");
                if (remoteFileName.contains(downloadedFileMd5)) {
                    new ThemeUpdateInstallTask().execute(updateCheckUrl);
                } else
                    new ThemeUpdateTask().execute(themeUpdateUrl);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadThemeUpdate(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleThemeResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.download_template_update_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }
    }

    public class TemplateUpdateTask extends AsyncTask<String, Integer, String> {

        // Do the long-running work in here
        protected String downloadTemplateUpdate(String... params) {
            int count;
            try {
                String userName = AppSession.getInstance().getUserName();
                String password = AppSession.getInstance().getPassword();
                URL url = new URL(params[0]);// Create a new HTTP URL
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();// Use the URL to create a HTTP connection.
                String userpass = userName + ":" + password;
                String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);

                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", basicAuth);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                int lenghtOfFile = urlConnection.getContentLength();
                String loc = urlConnection.getHeaderField("Content-Disposition");
                String[] tokens = loc.split("filename=");
                for (String index : tokens) {
                    remoteFileName = index;
                }
                String[] patch = remoteFileName.split("_");
                remoteFileName = patch[1];
                patch = patch[0].split("\"");
                templateUpdateVersion = Integer.parseInt(patch[1]);
                InputStream in = urlConnection.getInputStream();
                // Instream is the inputstream to download the file
                OutputStream output = new FileOutputStream(baseDir + "/template_update.zip");
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = in.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                in.close();
                downloadErrorCount = 0;
            } catch (SocketTimeoutException ste) {
                downloadErrorCount += 1;
            } catch (MalformedURLException mue) {
                downloadErrorCount += 1;
            } catch (Exception e) {
                if (e.getMessage() == null || e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH") || e.getMessage().contains("associated")) {
                    downloadErrorCount += 1;
                }
            }
            return null;
        }

        // This is called each time you call publishProgress()
        protected void updateProgress(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        // This is called when doInBackground() is finished
        protected void handleTemplateUpdateResult(String result) {
            super.onPostExecute(result);
            if (downloadErrorCount > 0) {
                progressDialog.dismiss();
                if (downloadErrorCount > AppStorage.getInstance(appContext).getRetryLimit(appId)) {
                    progressDialog.dismiss();
                    showNetworkError();
                    return;
                } else {
                    Toast.makeText(appContext, downloadErrorCount + "", Toast.LENGTH_LONG).show();
                }
                if (!cacheFileB.exists())
                    return;
                new TemplateUpdateTask().execute(appUpdateUrl);
            } else {
                /*once file is downloaded*/
                String downloadedFileMd5 = fileMd5(baseDir + "/template_update.zip");
                if (remoteFileName.contains(downloadedFileMd5)) {
                    new TemplateUpdateInstallTask().execute(updateCheckUrl);
                } else
                    new TemplateUpdateTask().execute(appUpdateUrl);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadTemplateUpdate(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleTemplateUpdateResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.download_template_update_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }
    }

    public class TemplateDownloadTask extends AsyncTask<String, Integer, String> {

        // Do the long-running work in here
        protected String downloadTemplate(String... params) {
            int count;
            try {
                String userName = AppSession.getInstance().getUserName();
                String password = AppSession.getInstance().getPassword();
                URL url = new URL(params[0]);// Create a new HTTP URL
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();// Use the URL to create a HTTP connection.
                String userpass = userName + ":" + password;
                String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", basicAuth);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                int lenghtOfFile = urlConnection.getContentLength();
                String loc = urlConnection.getHeaderField("Content-Disposition");
                String[] tokens = loc.split("filename=");

                for (String index : tokens)
                    remoteFileName = index;
                String[] patch = remoteFileName.split("_");
                remoteFileName = patch[1];
                patch = patch[0].split("\"");
                sizeTolerance = Integer.parseInt(patch[1]);
                InputStream in = urlConnection.getInputStream();
                // Instream is the inputstream to download the file
                OutputStream output = new FileOutputStream(downloadDir + "/template.zip");
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = in.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                in.close();
                downloadErrorCount = 0;
            } catch (SocketTimeoutException ste) {
                downloadErrorCount += 1;
            } catch (MalformedURLException mue) {
                downloadErrorCount += 1;
            } catch (Exception e) {
                if (e.getMessage() == null || e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH") || e.getMessage().contains("associated")) {
                    downloadErrorCount += 1;
                }
            }
            return null;
        }

        // This is called each time you call publishProgress()
        protected void updateProgress(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        // This is called when doInBackground() is finished
        protected void handleTemplateResult(String result) {
            super.onPostExecute(result);
            if (downloadErrorCount > 0) {
                progressDialog.dismiss();
                if (downloadErrorCount > AppStorage.getInstance(appContext).getRetryLimit(appId)) {
                    showNetworkError();
                    return;
                } else {
                    Toast.makeText(appContext, downloadErrorCount + "", Toast.LENGTH_LONG).show();
                }
                if (cacheFileA.exists())
                    return;
                new TemplateDownloadTask().execute(languageUrl);
                return;
            }
            /*once file is downloaded*/
            String downloadedFileMd5 = fileMd5(downloadDir + "/template.zip");/*get downloaded file md5 code*/
            if (remoteFileName.contains(downloadedFileMd5))
                new TemplateExtractTask().execute(updateCheckUrl);
            else
                new TemplateDownloadTask().execute(languageUrl);
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadTemplate(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleTemplateResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.download_template_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }
    }

    // Handles one step of the server request chain: action names the step, response carries the
    // server's answer or the parameters for the next request.
    public void dispatchRequest(String action, String response, Object any) {

        try {
            ApiRequester networkClient;

            if (action.equals("BASE_THEMA_REQUEST_START")) {

                // スピナー追加
                flagS = true;
                flagZ = false;
                showLoadingDialog(true);

                networkClient = this.networkClient;
                networkClient.request("BASE_REQUEST", this, null, "BASE_THEMA_REQUEST");

            } else if (action.equals("BASE_THEMA_REQUEST")) {

                networkClient = this.networkClient;
                networkClient.request("APPS_REQUEST", this, null, "APP_INFO_REQUEST");

            } else if (action.equals("APP_INFO_REQUEST")) {

                AppStorage appFilemanager = AppStorage.getInstance(this);
                String storedUserId = appFilemanager.getUserId(appId);

                // An empty stored id means no user exists on this device yet. In that case the
                // user, language and badge steps are skipped and the chain goes straight to the
                // menu.
                if (!storedUserId.equals("")) {

                    String param = "id=" + storedUserId;
                    networkClient = this.networkClient;
                    networkClient.request("USER_REQUEST", this, param, "USER_INFO_REQUEST");

                    // The "Z" pattern gives the device's offset as a sign plus four digits, for
                    // example "+0900" for UTC+9. The GMT calendar is used only to get the current
                    // instant.
                    Date time = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
                    String timezone = new SimpleDateFormat("Z").format(time);

                    String userId = userInfo.getUserId();
                    String value = "id=" + userId + "&apps_id=" + appId + "&language=" + language + "&timezone=" + timezone;
                    networkClient = this.networkClient;
                    networkClient.request("UPDATE_LANGUAGE", this, value, "UPDATE_LANGUAGE");

                } else {

                    // スピナー制御
                    flagS = false;

                    networkClient = this.networkClient;
                    networkClient.request("MENU_REQUEST", this, null, "MENU_INFO_REQUEST");
                }

            } else if (action.equals("USER_REGIST_REQUEST_START")) {
                // スピナー制御
                flagS = true;
                showLoadingDialog(true);

                prepareUserRegist();

                String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

                String params = "&device_id=" + androidId + "&device_type=android" + "&app_version=" + userInfo.getAppVersion() + "&combined_app=" + AppSession.getInstance().getCombinedApp();

                // プッシュ通知用のデバイストークン
                if (userInfo.getPushToken() != null && !userInfo.getPushToken().equals("")) {

                    params = params + "&push_device_id_fcm=" + userInfo.getPushToken();

                } else {

                    if (FirebaseInstanceId.getInstance().getToken() != null) {

                        params = params + "&push_device_id_fcm=" + FirebaseInstanceId.getInstance().getToken();

                    }
                }

                networkClient = this.networkClient;
                networkClient.request("USER_REGIST", this, params, "USER_REGIST_REQUEST");

            } else if (action.equals("USER_REGIST_REQUEST")) {

                ResponseParser list = new ResponseParser();
                list.parse(response);

                // エラー発生
                if (list.hasError()) {

                    // 招待コードの失敗回数保存
                    SharedPreferences prefs = getSharedPreferences(AppSession.getInstance().getPrefix() + "_" + appId, Context.MODE_PRIVATE);
                    int inviteFaile = prefs.getInt("INVITE_FAILE", 1);
                    inviteFaile++;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("INVITE_FAILE", inviteFaile);
                    editor.commit();

                    Resources resources = getResources();
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String message = resources.getString(R.string.dialog_invite_notfound);
                    String button = resources.getString(R.string.dialog_button_close);

                    // Only one error dialog is kept at a time. activeDialog is cleared only by its
                    // button, so further errors stay silent until it is closed.
                    if (activeDialog == null) {

                        activeDialog = new AlertDialog.Builder(this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Clearing activeDialog first lets the next error show its
                                        // own dialog.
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
                    String params = "id=" + id + "&USER_NUMBER=" + userInfo.getUserId();
                    networkClient = this.networkClient;
                    // The user-number update and the favorite request both name
                    // USER_REGIST_REQUEST_END as their next step, so that step may run more than
                    // once.
                    networkClient.request("USER_UPDATE_REQUEST", this, params, "USER_REGIST_REQUEST_END");

                    if (appInfo.isFavoriteEnabled() || appInfo.isShopSelectable()) {

                        String user_id = userInfo.getUserId();
                        String value = "users_id=" + user_id;
                        networkClient = this.networkClient;
                        networkClient.request("FAVORITE_REQUEST", this, value, "USER_REGIST_REQUEST_END");

                    } else {
                        // Without favorites, the end step is called right away with an empty
                        // response.
                        String jsonStatus = "";
                        dispatchRequest("USER_REGIST_REQUEST_END", jsonStatus, null);
                    }

                    // The device check starts right after registration succeeds, without waiting
                    // for the end step.
                    dispatchRequest("CHECK_DEVICE_REQUEST_START", "", null);
                }

            } else if (action.equals("USER_REGIST_REQUEST_END")) {

                onUserRegistered();

                // スピナー制御
                flagS = false;
                showLoadingDialog(false);

                Date time = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
                String timezone = new SimpleDateFormat("Z").format(time);

                String id = userInfo.getUserId();
                String value = "id=" + id + "&apps_id=" + appId + "&language=" + language + "&timezone=" + timezone;
                networkClient = this.networkClient;
                networkClient.request("UPDATE_LANGUAGE", this, value, "UPDATE_LANGUAGE");

                if (!userInfo.getUserId().equals("") && userInfo.getUserId() != null) {

                    // The app JSON and item count are saved only when the array is present and not
                    // empty.
                    if (appJsonArray != null && appJsonArray.length() != 0 && !userInfo.getUserId().equals("")) {

                        // アプリ初期化 + JSON保存
                        AppStorage.getInstance(appContext).saveAppJson(appJsonArray.toString());
                        AppStorage.getInstance(appContext).saveUserId(appId, userInfo.getUserId());
                        itemCount = appJsonArray.length();

                        // 進捗リクエスト(2重リクエスト防止）
                        if (!installTag.equals("INSTALL_END")) {
                            moveToStartScreen(false);
                        }

                    }

                    if (!customizeEnabled) {

                        AppStorage.getInstance(appContext).saveUserId(appId, userInfo.getUserId());

                        // 進捗リクエスト(2重リクエスト防止）
                        if (!installTag.equals("INSTALL_END")) {
                            moveToStartScreen(false);
                        }

                    }

                }

                // The connection check runs one second after the end step, on the looper of the
                // thread that posted it.
                final Handler checkHandler = new Handler();
                checkHandler.postDelayed(new Runnable() {
                    public void run() {

                        checkNetwork();

                    }

                }, 1000);

            } else if (action.equals("CHECK_DEVICE_REQUEST_START")) {

                // No check runs without both a user id and an FCM token. Both are used as request
                // values below.
                if (userInfo.getUserId().isEmpty()) {
                    return;
                } else {

                    if (userInfo.getUserId().equals("")) {
                        return;
                    }

                    if (userInfo.getPushToken().isEmpty()) {
                        return;
                    } else {
                        if (userInfo.getPushToken().equals("")) {
                            return;
                        }
                    }

                    String params = "apps_id=" + accountSettings.getAccountId() + "&name=push_device_id_fcm&value=" + userInfo.getPushToken();
                    ApiRequester request = this.networkClient;
                    request.request("USER_CHECK_REQUEST", this, params, "CHECK_DEVICE_REQUEST");

                }

            } else if (action.equals("CHECK_DEVICE_REQUEST")) {

                ResponseParser list = new ResponseParser();
                list.parse(response);

                if (list.getUsers().size() == 1) {

                    for (String userId : list.getUsers()) {

                        if (userInfo.getUserId().equals(userId) && userInfo.getPushToken().equals(userInfo.getSavedFcmToken())) {

                            // 自分のユーザーで同じトークンなら何もしない
                        } else {

                            // 他ユーザーに登録されたトークンを削除
                            String params = "id=" + userId + "&push_device_id=&push_device_id_fcm=&device_type=android";
                            networkClient = this.networkClient;
                            networkClient.request("USER_UPDATE_REQUEST", this, params, "CHECK_DEVICE_REQUEST_START");

                        }

                        break;

                    }

                } else {

                    for (String userId : list.getUsers()) {

                        if (!userId.equals(userInfo.getUserId())) {

                            String params = "id=" + userId + "&push_device_id=&push_device_id_fcm=&device_type=android";
                            networkClient = this.networkClient;
                            networkClient.request("USER_UPDATE_REQUEST", this, params, "CHECK_DEVICE_REQUEST_START");

                            break;

                        }

                    }
                }

            } else if (action.equals("USER_INFO_REQUEST")) {

                String version = BitmapScaler.getStoredVersion(this);

                // The badge JSON is sent only when two things are true: the locally stored version
                // is missing or older than 3.8.5, and the saved app version on the user is missing
                // or at least 3.8.5.
                if ((version == null || VersionChecker.isOlder(version, "3.8.5"))
                        && (userInfo.getSavedAppVersion() == null || !VersionChecker.isOlder(userInfo.getSavedAppVersion(), "3.8.5"))) {
                    String id = userInfo.getUserId();

                    String setBadgeOn = "{" + "\"" + id + "\":{\"stamp\" : true, \"news\" : true, \"coupon\" : true, \"timeline\" : true, \"ticket\" : true }}";
                    sendData(setBadgeOn);
                }

                String userId = userInfo.getUserId();
                String param = "id=" + userId + "&device_type=android" + "&push_message_badge=" + 0 + "&APP_VERSION=" + userInfo.getAppVersion();
                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, param, "BADGE_UPDATE_REQUEST");

            } else if (action.equals("BADGE_UPDATE_REQUEST")) {

                // A missing or empty transfer code means a new one is made and checked for
                // uniqueness. Only users that already have a code go straight to the reservation
                // request.
                if (userInfo.getTransferCode() == null || userInfo.getTransferCode().equals("")) {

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

                ResponseParser list = new ResponseParser();
                list.parse(response);

                if (list.getUsers().size() == 0) {
                    // 旧ユーザーが存在しなかった場合 新しいユーザーとして登録

                    saveInstallTag(appId, "USERNUMBER_REGIST");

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

                String userId = userInfo.getUserId();
                String param = "users_id=" + userId;
                networkClient = this.networkClient;
                networkClient.request("RESERVE_REQUEST", this, param, "NEWS_INFO_REQUEST");

            } else if (action.equals("NEWS_INFO_REQUEST")) {

                flagS = false;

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

                finishInitialRequests();

            } else if (action.equals("SETTING_IMAGE_REQUEST_START")) {

                Uri imageUri = settingFragment.getImageUri();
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

                // An empty image id skips the user update and goes straight to the photo-update
                // end step.
                if (list.getImageId().equals("")) {

                    sendEvent("SETTING_PHOTO_UPDATE_REQUEST", null);

                } else {

                    // img_idを渡す
                    settingFragment.setUserNumber(Integer.valueOf(list.getImageId()).intValue());

                    String id = userInfo.getUserId();
                    // The image id sent here is read from userInfo, not from the value given to
                    // the fragment on the line above.
                    String value = "id=" + id + "&USER_IMAGE_ID=" + String.valueOf(userInfo.getUserImageId());
                    networkClient = this.networkClient;
                    networkClient.request("USER_UPDATE_REQUEST", this, value, "SETTING_PHOTO_UPDATE_REQUEST");

                }

            } else if (action.equals("SETTING_PHOTO_UPDATE_REQUEST")) {

                showLoadingDialog(false);

            } else if (action.equals("SETTING_NAME_REQUEST_START")) {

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

                // With isLoading2 set, the four membership numbers are joined with commas, for
                // example "1,2,3,4".
                if (isLoading2) {

                    value = "id=" + id + "&membership_number=" + String.valueOf(userInfo.getMembershipNumber1()) + "," + String.valueOf(userInfo.getMembershipNumber2()) + "," + String.valueOf(userInfo.getMembershipNumber3()) + "," + String.valueOf(userInfo.getMembershipNumber4());

                } else {

                    // App id "255" sends the number as card_number. Every other app sends it as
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

                // The response is a comma list: number, shop id, then an optional name. For
                // "123,45" the number is 123, the shop id is 45 and the name is empty. With fewer
                // than two fields, data[1] throws.
                String[] data = response.split(",");

                if (appInfo.isShopSelectable()) {

                    String senderId = data[1];
                    String controllerNumber = data[0];
                    String memberName;

                    // With three or more fields the third is the name, and any further fields are
                    // ignored.
                    if (data.length != 2) {
                        memberName = data[2];
                    } else {
                        memberName = "";
                    }

                    value = "id=" + id + "&membership_numbers1_shops_id=" + senderId + "&membership_numbers1_membership_number=" + controllerNumber + "&membership_numbers1_membership_name=" + memberName;

                } else {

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
                String value = "id=" + id + "&membership_numbers1_id=" + response;

                networkClient = this.networkClient;
                networkClient.request("USER_UPDATE_REQUEST", this, value, "MEMBERSHIP_NUMBER_DELETE_REQUEST");

            } else if (action.equals("MEMBERSHIP_NUMBER_UPDATE_NAME_START")) {

                String[] data = response.split(",");
                String value = "";

                // data: 番号の添字, 店舗ID, 会員番号, 会員名, ID
                String index = data[0];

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

                if (list.hasError()) {

                    // エラー発生
                    String title = resources.getString(R.string.dialog_error_title);
                    String message = resources.getString(R.string.dialog_members_duplicate_error);
                    String button = resources.getString(R.string.dialog_button_close);

                    // スピナー制御
                    showLoadingDialog(false);
                    // The registering flag is cleared so the member-number form can be sent again.
                    memberBarcodeFragment.submitting = false;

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

                        RootActivityImpl.this.navigate("RootActivity", "move_back", "MOVE_MEMBER");

                    }
                });

            } else if (action.equals("MEMBERSHIP_NUMBER_UPDATE_NAME_REQUEST_END")) {

                Handler searchHandler = new Handler(Looper.getMainLooper());
                searchHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        RootActivityImpl.this.memberFragment.refreshCards();

                    }
                });

            } else if (action.equals("MEMBERSHIP_NUMBER_DELETE_REQUEST_END")) {

                Handler searchHandler = new Handler(Looper.getMainLooper());
                searchHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        RootActivityImpl.this.memberFragment.reload();

                    }
                });
            } else if (action.equals("DO_MYCAR_LOGIN")) {

                String url = AppSession.getInstance().getBaseUrl() + getResources().getString(R.string.mycar_login_url);
                JSONObject body = new JSONObject(response);

                new CarLoginTask(url, body).execute();

            } else if (action.equals("DO_MYCAR_LOGIN_END")) {

                mycarLoginResult.parse(response);

                // Only status 100 saves the login JSON passed as the extra argument and fetches
                // the car info. Every other status stops the spinner and reports a failed login.
                if (mycarLoginResult.getStatus().equals("100")) {

                    JSONObject json = (JSONObject) any;

                    AppStorage file = AppStorage.getInstance(getApplicationContext());
                    file.saveMyCarInfo(json.toString());

                    // スピナー制御
                    flagS = false;
                    showLoadingDialog(false);

                    sendEvent("MYCAR_GET_INFO_CAR", json.toString());

                } else {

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

                    myCarLoginFragment.showError();

                }

            } else if (action.equals("DO_MYCAR_UPDATE_LIST")) {

                String url = AppSession.getInstance().getBaseUrl() + getResources().getString(R.string.mycar_update_url);
                new CarUpdateListTask(url, response).execute();

            } else if (action.equals("DO_MYCAR_UPDATE_LIST_END")) {

                mycarUpdateResult.clear();
                mycarUpdateResult.parse(response);
                // Status 203 clears the saved car info and sends the user back to login.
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

                String url = AppSession.getInstance().getBaseUrl() + getResources().getString(R.string.mycar_get_info_car_url);
                CarInfoTask mycar = new CarInfoTask("GET_INFO_CAR");
                mycar.execute(url, response);

            } else if (action.equals("MYCAR_GET_INFO_CAR_END")) {

                myCarInfo.clear();
                myCarInfo.parse(response);
                myCarInfo.update();

                // スピナー制御
                flagS = false;
                showLoadingDialog(false);

                // No cars in the response clears the saved login and car info and opens the login
                // screen.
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

                String url = AppSession.getInstance().getBaseUrl() + getResources().getString(R.string.mycar_get_info_car_url);
                CarInfoTask mycar = new CarInfoTask("GET_INFO_CAR_UPDATE");
                mycar.execute(url, response);

            } else if (action.equals("MYCAR_GET_INFO_CAR_UPDATE_END")) {

                myCarInfo.clear();
                myCarInfo.parse(response);
                myCarInfo.update();

                // スピナー制御
                flagS = false;
                showLoadingDialog(false);

                if (myCarInfo.getCars().size() > 0) {

                    mycarDataFragment.refreshCars();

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
                String savedInfo = file.getMyCarInfo();
                String url = AppSession.getInstance().getBaseUrl() + getResources().getString(R.string.mycar_get_info_car_url);
                CarInfoTask mycar = new CarInfoTask("GET_INFO_CAR");
                mycar.execute(url, savedInfo);

            } else if (action.equals("FAVORITE_CHANGE_REGIST_START")) {

                networkClient = this.networkClient;
                networkClient.request("FAVORITE_REGIST_REQUEST", this, response, "FAVORITE_CHANGE_REQUEST");

            } else if (action.equals("FAVORITE_CHANGE_DELETE_START")) {

                networkClient = this.networkClient;
                networkClient.request("FAVORITE_DELETE_REQUEST", this, response, "FAVORITE_CHANGE_REQUEST");

            } else if (action.equals("FAVORITE_CHANGE_REQUEST")) {

                String userId = userInfo.getUserId();
                String param = "users_id=" + userId;
                networkClient = this.networkClient;
                // After a favorite change, the favorites are fetched again and the chain ends in
                // the beacon step, which finishes the initial requests.
                networkClient.request("FAVORITE_REQUEST", this, param, "BEACON_INFO_REQUEST");

            } else if (action.equals("TICKET_DETAIL_REQUEST")) {
                // チケット詳細表示
                showLoadingDialog(true);

                String param = "users_id=" + userInfo.getUserId();
                networkClient = this.networkClient;
                networkClient.request("TICKET_REQUEST", this, param, "TICKET_DETAIL_REQUEST_END");
            } else if (action.equals("TICKET_DETAIL_REQUEST_END")) {
                showLoadingDialog(false);
                ticketDetailFragment.updateTicketList();
            } else if (action.equals("TICKET_READ_REQUEST")) {
                showLoadingDialog(true);

                networkClient = this.networkClient;
                networkClient.request("TICKET_READ_REQUEST", this, response, "TICKET_READ_REQUEST_END");
            } else if (action.equals("TICKET_READ_REQUEST_END")) {

                onTicketRead();

                showLoadingDialog(false);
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

                pushTicketId = storage.getPushTicketId(appId);

                // A missing id is stored as the text "null". An id that is not numeric makes
                // parseInt throw.
                if (!pushTicketId.equals("null")) {
                    openTicketDetail(Integer.parseInt(pushTicketId));
                }

            } else if (action.equals("TICKET_USE_REQUEST_START")) {
                showLoadingDialog(true);
                networkClient = this.networkClient;
                networkClient.request("TICKET_USE_REQUEST", this, response, "TICKET_USE_REQUEST_END");
            } else if (action.equals("TICKET_USE_REQUEST_END")) {

                // The extra argument must be the TicketUseResult for this request.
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

            checkNetwork();
        }

    }


    @Override
    public void onApiResponse(String requestType, String message, String tag) {
        Object responseHandler = null;

        try {
            ResponseStatus tmpBase = new ResponseStatus();
            // This parse runs before the null check, so a null message can fail here and land in
            // the catch blocks below instead of the null branch.
            tmpBase.parse(message);

            final Handler handler;
            Runnable backRunnable;

            if (message != null) {
                // Every non-null response is checked for a caution notice first, whatever its
                // request type.
                cutionInfo.clear();
                cutionInfo.parse(message);

                // A caution notice from the server replaces the normal flow
                FrameLayout layout = (FrameLayout) findViewById(R.id.cution_frame);
                if (cutionInfo.hasCaution()) {
                    // With a caution showing, the loading state is cleared and the method returns,
                    // so neither the type handling nor the dispatch runs.
                    flagS = false;
                    showLoadingDialog(false);

                    TextView cutionText = (TextView) findViewById(R.id.cution_text);
                    // A null or empty caution message keeps whatever text the TextView already
                    // holds.
                    if (cutionInfo.getMessage() != null && !cutionInfo.getMessage().isEmpty()) {
                        cutionText.setText(cutionInfo.getMessage());
                    }

                    layout.setVisibility(View.VISIBLE);
                    return;
                } else {
                    // The caution frame is hidden again once a later response carries no caution.
                    if (layout.getVisibility() != View.INVISIBLE) {
                        layout.setVisibility(View.INVISIBLE);
                    }
                }

                // Startup chain: GET_LANGUAGE, then RETRY_DOWNLOAD, then GET_VERSION_UPDATE, then
                // GET_TEMPLATE_ID, then downloads or BASE_THEMA_REQUEST_START. Each step requests
                // the next one itself.
                if (requestType.equals("GET_LANGUAGE")) {
                    languageInfo.clear();
                    languageInfo.parse(message);
                    // More than one language lets the user choose. Otherwise the first entry is
                    // used, so an empty language list throws IndexOutOfBoundsException here, and
                    // that exception is not caught in this method.
                    if (languageInfo.getLanguages().size() > 1) {
                        showLanguageDialog();
                    } else {
                        language = (String) languageInfo.getLanguages().get(0);
                        setLocale(language);
                    }
                } else if (requestType.equals("RETRY_DOWNLOAD")) {
                    try {
                        DocumentBuilderFactory dbf1 = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db1 = dbf1.newDocumentBuilder();
                        // The resolver returns empty input for every external entity, so a DOCTYPE
                        // cannot make the parser read any file or URL.
                        db1.setEntityResolver(new EntityResolver() {
                            @Override
                            public InputSource resolveEntity(String publicId, String systemId) {
                                // External entities are never loaded
                                return new InputSource(new StringReader(""));
                            }
                        });
                        StringReader sr1 = new StringReader(message);
                        InputSource is1 = new InputSource(sr1);
                        Document doc1 = db1.parse(is1);
                        doc1.getDocumentElement().normalize();
                        // rootNodes is an instance field and is overwritten by every XML step.
                        // Only the last parse stays in it.
                        rootNodes = doc1.getElementsByTagName("root");
                        for (int i1 = 0; i1 < rootNodes.getLength(); i1++) {
                            Node rootNode2 = rootNodes.item(i1);
                            if (rootNode2.getNodeType() == Node.ELEMENT_NODE) {
                                Element levelEl2 = (Element) rootNode2;
                                AppStorage.getInstance(this).setRetryMessage(appId, readXmlValue("retry_message", levelEl2));
                                // A missing or non-numeric retry_num throws NumberFormatException.
                                // The generic catch below then stores the default count and
                                // message and still moves on to GET_VERSION_UPDATE.
                                AppStorage.getInstance(this).setRetryCount(appId, Integer.parseInt(readXmlValue("retry_num", levelEl2)));
                            }
                        }
                        this.isLoaded = true;
                        String params = "apps_id=" + this.appId + "&device_type=" + "android" + "&device_resolution=" + deviceResolution;
                        this.networkClient.request("GET_VERSION_UPDATE", this, params, "GET_VERSION_UPDATE");
                    } catch (SAXException | ParserConfigurationException e) {
                        // The response is still dispatched below
                    } catch (Exception e) {
                        // Default count of 3, used when the retry settings cannot be read from the
                        // response.
                        AppStorage.getInstance(this).setRetryCount(appId, 3);
                        AppStorage.getInstance(this).setRetryMessage(appId, "通信電波の良い場所で再度お試し下さい");
                        String params = "apps_id=" + this.appId + "&device_type=" + "android" + "&device_resolution=" + deviceResolution;
                        this.networkClient.request("GET_VERSION_UPDATE", this, params, "GET_VERSION_UPDATE");
                    }
                } else if (requestType.equals("GET_VERSION_UPDATE")) {
                    try {
                        DocumentBuilderFactory dbf2 = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db2 = dbf2.newDocumentBuilder();
                        db2.setEntityResolver(new EntityResolver() {
                            @Override
                            public InputSource resolveEntity(String publicId, String systemId) {
                                // External entities are never loaded
                                return new InputSource(new StringReader(""));
                            }
                        });
                        StringReader sr2 = new StringReader(message);
                        InputSource is2 = new InputSource(sr2);
                        Document doc2 = db2.parse(is2);
                        doc2.getDocumentElement().normalize();
                        rootNodes = doc2.getElementsByTagName("root");
                        for (int i2 = 0; i2 < rootNodes.getLength(); i2++) {
                            Node rootNode3 = rootNodes.item(i2);
                            if (rootNode3.getNodeType() == Node.ELEMENT_NODE) {
                                Element levelEl3 = (Element) rootNode3;
                                // Versions are stored as strings here and read back and parsed as
                                // floats in the GET_TEMPLATE_ID step.
                                AppStorage.getInstance(this).setServerVersion(appId, readXmlValue("version", levelEl3));
                                AppStorage.getInstance(this).setServerThemeVersion(appId, readXmlValue("theme_version", levelEl3));
                            }
                        }
                        // Any exception in this block skips the GET_TEMPLATE_ID request, so the
                        // chain stops here.
                        this.networkClient.request("GET_TEMPLATE_ID", this, null, "GET_TEMPLATE_ID");
                    } catch (Exception e) {
                        // The response is still dispatched below
                    }
                } else if (requestType.equals("GET_TEMPLATE_ID")) {
                    try {
                        DocumentBuilderFactory dbf3 = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db3 = dbf3.newDocumentBuilder();
                        db3.setEntityResolver(new EntityResolver() {
                            @Override
                            public InputSource resolveEntity(String publicId, String systemId) {
                                // External entities are never loaded
                                return new InputSource(new StringReader(""));
                            }
                        });
                        StringReader sr3 = new StringReader(message);
                        InputSource is3 = new InputSource(sr3);
                        Document doc3 = db3.parse(is3);
                        doc3.getDocumentElement().normalize();
                        rootNodes = doc3.getElementsByTagName("root");
                        for (int i3 = 0; i3 < rootNodes.getLength(); i3++) {
                            Node rootNode4 = rootNodes.item(i3);
                            if (rootNode4.getNodeType() == Node.ELEMENT_NODE) {
                                Element levelEl4 = (Element) rootNode4;
                                // If the response has no <root> element, templateDir keeps its
                                // earlier value, which may be null. In that case the equals call
                                // below throws and the generic catch skips the rest of the step.
                                templateDir = readXmlValue("theme_id", levelEl4);
                                colorText = readXmlValue("color_text", levelEl4);
                                bgColorMenu = readXmlValue("bg_color_menu", levelEl4);
                                bgOpacityMenu = readXmlValue("bg_opacity_menu", levelEl4);
                            }
                        }
                        // A theme_id that differs from the stored one resets all the version and
                        // download flags to their first values and deletes the local files. That
                        // forces a full download.
                        if (!templateDir.equals(AppStorage.getInstance(this).getThemeId(this.appId))) {
                            AppStorage.getInstance(this).setDownloadComplete(appId, false);
                            AppStorage.getInstance(this).setAppsVersion(appId, "1.0");
                            AppStorage.getInstance(this).setThemeVersion(appId, "1.0");
                            AppStorage.getInstance(this).setThemeDownloaded(appId, false);
                            if (appDir.exists()) {
                                deleteRecursively(appDir);
                            }
                            // This check can only matter if the delete just above left appDir in
                            // place.
                            if (!AppStorage.getInstance(this).isDirectoryCreated(appId) && appDir.exists()) {
                                deleteRecursively(appDir);
                            }
                        }
                        this.appVersion2 = AppStorage.getInstance(appContext).getAppsVersion(appId);
                        this.lastKnownImage = AppStorage.getInstance(appContext).getServerThemeVersion(appId);
                        this.lastKnownLink = AppStorage.getInstance(appContext).getThemeVersion(appId);
                        assetVersion = AppStorage.getInstance(appContext).getServerVersion(appId);
                        // The versions are compared as floats, so "1.10" parses as 1.1 and counts
                        // as lower than "1.9". A non-numeric stored version throws, and the catch
                        // skips all downloads.
                        appVersionValue = Float.parseFloat(appVersion2);
                        menuVersionValue = Float.parseFloat(lastKnownImage);
                        templateLocalVersion = Float.parseFloat(lastKnownLink);
                        assetVersionValue = Float.parseFloat(assetVersion);
                        if (!appDir.exists()) {
                            AppStorage.getInstance(this).setDownloadComplete(appId, false);
                        }
                        // The download counts as incomplete when appDir is missing, when both
                        // cache files are missing, or when both image files are missing.
                        if (!cacheFileA.exists() && !cacheFileB.exists()) {
                            AppStorage.getInstance(this).setDownloadComplete(appId, false);
                        }
                        if (!imageFileA.exists() && !imageFileB.exists()) {
                            AppStorage.getInstance(this).setDownloadComplete(appId, false);
                        }
                        if (!AppStorage.getInstance(this).isDownloadComplete(appId)) {
                            // The URLs follow a fixed path pattern: key followed by value, for
                            // device_type, device_resolution, apps_id and, for the theme,
                            // language.
                            languageUrl = AppSession.getInstance().getBaseUrl() + AppSession.getInstance().getBaseThemePath() + "device_type/" + "android" + "/device_resolution/" + deviceResolution + "/apps_id/" + appId + "/language/" + language;
                            appsUrl = AppSession.getInstance().getBaseUrl() + AppSession.getInstance().getAppsDataPath() + "device_type/" + "android" + "/device_resolution/" + deviceResolution + "/apps_id/" + appId;
                            if (!appDir.exists()) {
                                AppStorage.getInstance(this).setAppsVersion(appId, "1.0");
                                appDir.mkdirs();
                                // noMediaDir and the .nomedia file keep the downloaded images out
                                // of the media scanner.
                                noMediaDir.mkdir();
                                File noMediumDummy = new File(baseDir + "/.nomedia");
                                if (!noMediumDummy.exists()) {
                                    try {
                                        // A failure to create the file is ignored. Only the media
                                        // scanner hint is lost.
                                        noMediumDummy.createNewFile();
                                    } catch (IOException e2) {
                                    }
                                }
                                AppStorage.getInstance(this).setDirectoryCreated(appId, true);
                                AppStorage.getInstance(this).setLanguage(appId, language);
                            }
                            // The apps data is fetched only when neither cache file exists, so a
                            // single surviving copy is enough to skip the download.
                            if (!cacheFileA.exists() && !cacheFileB.exists()) {
                                new CommonDownloadTask().execute(new String[]{appsUrl});
                            }
                            // Update URLs are built only when a version on the server is newer.
                            // Otherwise appUpdateUrl and themeUpdateUrl keep their earlier values,
                            // which may be null.
                            if (menuVersionValue > appVersionValue || assetVersionValue > templateLocalVersion) {
                                appUpdateUrl = AppSession.getInstance().getBaseUrl() + AppSession.getInstance().getUpdatePath() + "apps_id/" + appId + "/device_type/" + "android" + "/device_resolution/" + deviceResolution + "/apps_version/" + appVersion2 + "/language/" + language;
                                themeUpdateUrl = AppSession.getInstance().getBaseUrl() + AppSession.getInstance().getUpdatePath() + "apps_id/" + appId + "/device_type/" + "android" + "/device_resolution/" + deviceResolution + "/apps_version/" + appVersion2 + "/theme_version/" + lastKnownLink + "/language/" + language;
                            }
                            // BASE_THEMA_REQUEST_START needs both image files here. The
                            // completeness check above was satisfied by either one of them.
                            if (appDir.exists() && imageFileA.exists() && imageFileB.exists() && AppStorage.getInstance(this).isDownloadComplete(appId)) {
                                sendEvent("BASE_THEMA_REQUEST_START", (String) null);
                            }
                        } else {
                            if (menuVersionValue > appVersionValue || assetVersionValue > templateLocalVersion) {
                                appUpdateUrl = AppSession.getInstance().getBaseUrl() + AppSession.getInstance().getUpdatePath() + "apps_id/" + appId + "/device_type/" + "android" + "/device_resolution/" + deviceResolution + "/apps_version/" + appVersion2 + "/language/" + language;
                                themeUpdateUrl = AppSession.getInstance().getBaseUrl() + AppSession.getInstance().getUpdatePath() + "apps_id/" + appId + "/device_type/" + "android" + "/device_resolution/" + deviceResolution + "/apps_version/" + appVersion2 + "/theme_version/" + lastKnownLink + "/language/" + language;
                            }
                            // A theme update takes priority over an app-data update. Only one
                            // update task starts per response, and the base theme request is sent
                            // only when neither one is due.
                            if (assetVersionValue > templateLocalVersion) {
                                new ThemeUpdateTask().execute(new String[]{themeUpdateUrl});
                            } else if (menuVersionValue > appVersionValue) {
                                new TemplateUpdateTask().execute(new String[]{appUpdateUrl});
                            } else {
                                // The returned list is discarded. This call has no visible effect
                                // here.
                                fragmentManager.getFragments();
                                sendEvent("BASE_THEMA_REQUEST_START", (String) null);
                            }
                        }
                    } catch (Exception e3) {
                        // The response is still dispatched below
                    }
                } else if (requestType.equals("BASE_REQUEST")) {
                    baseInfo.clear();
                    // baseInfo must be loaded before APPS_REQUEST, which reads type and category
                    // names from it.
                    baseInfo.parse(message);
                } else if (requestType.equals("APPS_REQUEST")) {
                    // appInfo, userInfo, registUserInfo and syncWorker are not created in this
                    // class. If they are still null when their response arrives, this throws
                    // NullPointerException, and that exception is not caught here.
                    appInfo.clear();
                    appInfo.parse(message);
                    appInfo.prepare();
                    isPaymentEnabled = appInfo.isPaymentEnabled();

                    // The versions the server reports are stored, so the next startup compares
                    // them against the server values.
                    AppStorage.getInstance(appContext).setThemeVersion(appId, appInfo.getThemeVersion());
                    AppStorage.getInstance(appContext).setLanguage(appId, appInfo.getLanguage());
                    AppStorage.getInstance(appContext).setAppsVersion(appId, appInfo.getAppsVersion());

                    String titleText = baseInfo.getTypeName(appInfo.getTypeId());
                    String bodyText = baseInfo.getCategoryName(appInfo.getCategoryId());
                    String buttonLabel = baseInfo.getCategoryName(appInfo.getSubCategoryId());
                    // For payment apps the category label sent to tracking is replaced with the
                    // fixed text "Payment".
                    String fallbackAction = appInfo.isPaymentType() ? "Payment" : buttonLabel;
                    itemList.track(this, titleText, bodyText, fallbackAction, 0L);

                    sessionHolder.reset();
                    sessionHolder.parse(message);


                    couponInfo.clearShops();
                    couponInfo.parse(message);
                    couponInfo.reverseShops();
                    couponInfo.promoteLastShop();
                    // Shop IDs are persisted only for the main app ID from ServerConfig.
                    if (AppSession.getInstance().getMainAppsId().equals(this.appId)) {
                        AppStorage.getInstance(appContext).setShopIds(couponInfo.getShopIds());
                    }

                    extraInfo.clearShops();
                    extraInfo.parse(message);
                    appInfo.setShopCategory(extraInfo);

                    couponListInfo.reset();
                    couponListInfo.parse(message);
                    couponListInfo.buildAppCouponList();
                } else if (requestType.equals("USER_REGIST")) {
                    // Parses without clearing, so fields that are missing from this response keep
                    // their earlier values.
                    userInfo.parse(message);
                } else if (requestType.equals("USER_REQUEST")) {
                    // An invite lookup fills registUserInfo and leaves the current user's data
                    // alone.
                    if ("INVITE_USER_INFO_REQUEST".equals(tag)) {
                        registUserInfo.parse(message);
                    } else {
                        userInfo.clear();
                        userInfo.parse(message);
                        // The FCM token can be null if none has been issued yet. In that case the
                        // string "null" is sent in the update parameters.
                        String pushDeviceIdFcm = FirebaseInstanceId.getInstance().getToken();
                        userInfo.setPushToken(pushDeviceIdFcm);
                        String params2 = "id=" + userInfo.getId() + "&" + "push_device_id_fcm" + "=" + userInfo.getPushToken() + "&" + "device_type" + "=" + "android";
                        this.networkClient.request("USER_UPDATE_REQUEST", this, params2, null);
                    }
                } else if (requestType.equals("USER_CHECK_REQUEST")) {
                    // only dispatched
                } else if (requestType.equals("USER_UPDATE_REQUEST")) {
                    // only dispatched
                } else if (requestType.equals("IMAGE_REGIST")) {
                    // only dispatched
                } else if (requestType.equals("FAVORITE_REQUEST")) {
                    favoriteInfo.clear();
                    favoriteInfo.parse(message);
                } else if (requestType.equals("MENU_REQUEST")) {
                    menuInfo.clear();
                    menuInfo.parse(message);

                    menuInfo.sortRoots();
                } else if (requestType.equals("TICKET_REQUEST")) {
                    ticketInfo.clear();
                    ticketInfo.parse(message);
                    ticketInfo.buildTicketList();
                    ticketInfo.buildCategoryList();

                    ticketInfo.buildUsableList();
                    ticketInfo.buildUsedList();
                    ticketInfo.buildExpiredList();
                } else if (requestType.equals("TICKET_USE_REQUEST")) {
                    TicketUseResult ticketUseParser = new TicketUseResult();
                    responseHandler = ticketUseParser;
                    ticketUseParser.parse(message);
                }
            } else {
                // A null message means the request failed. A dialog that cannot be cancelled
                // offers only a close button, and that button ends the activity.
                this.flagS = false;
                showLoadingDialog(false);

                String title = this.resources.getString(R.string.dialog_confirm_title);
                String mes = this.resources.getString(R.string.dialog_error_mes);
                String btn = this.resources.getString(R.string.dialog_button_close);
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(mes).setPositiveButton(btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        RootActivityImpl.this.finish();
                    }
                }).show();
                dialog.setCancelable(false);
                return;
            }
        } catch (IOException e4) {
            this.flagS = false;
            showLoadingDialog(false);
            showAlertDialog(this.resources.getString(R.string.dialog_confirm_title), this.resources.getString(R.string.dialog_error_mes), this.resources.getString(R.string.dialog_button_close));
            return;
        } catch (XmlPullParserException e5) {
            showAlertDialog(this.resources.getString(R.string.dialog_confirm_title), this.resources.getString(R.string.dialog_error_mes), this.resources.getString(R.string.dialog_button_close));
            return;
        }
        // Every handled response, including one of an unknown type, reaches dispatchRequest. A
        // null tag becomes "".
        showLoadingDialog(false);
        if (tag == null) {
            dispatchRequest("", message, responseHandler);
        } else {
            dispatchRequest(tag, message, responseHandler);
        }
    }

    public void sendStoredData() {
        if (customizeEnabled) {
            String result = AppStorage.getInstance(appContext).getSavedItemsJson();
            Gson gson = new Gson();
            JSONObject jsonObject = new JSONObject();
            if (branchTypeThree) {
                // Gson returns null for an empty or null saved string, which the size check below
                // then skips, so nothing is posted in that case.
                ArrayList<Shop> shopArrayList = gson.fromJson(result, new TypeToken<List<Shop>>() {
                }.getType());
                List<Integer> saveIdList = new ArrayList<>();
                String appId = "";
                if (shopArrayList != null && shopArrayList.size() > 0) {
                    for (Shop shop : shopArrayList) {
                        // Entries are deduplicated by app id, so each member key is posted once,
                        // and the count sent is the number of distinct ids rather than the list
                        // size.
                        if (saveIdList.indexOf(shop.getAppId()) == -1) {
                            saveIdList.add(shop.getAppId());
                        } else if (saveIdList.indexOf(shop.getAppId()) != -1)
                            continue;
                        appId = AppStorage.getInstance(appContext).getMemberKey(String.valueOf(shop.getAppId()));
                        try {
                            jsonObject.put(appId, "");
                        } catch (JSONException e) {

                        }
                    }
                    new PostXmlTask().execute(String.valueOf(jsonObject), String.valueOf(saveIdList.size()));
                }
            } else if (branchTypeFour){
                ArrayList<Shop> shopArrayList = gson.fromJson(result, new TypeToken<List<Shop>>() {
                }.getType());
                List<Integer> saveIdList = new ArrayList<>();
                String appId = "";
                if (shopArrayList != null && shopArrayList.size() > 0) {
                    for (Shop shopEntry : shopArrayList) {
                        // Entries are deduplicated by shop id in the same way, and the count sent
                        // is the number of distinct shop ids.
                        if (saveIdList.indexOf(shopEntry.getAppId()) == -1) {
                            saveIdList.add(shopEntry.getAppId());
                        } else if (saveIdList.indexOf(shopEntry.getAppId()) != -1)
                            continue;
                        appId = AppStorage.getInstance(appContext).getMemberKey(String.valueOf(shopEntry.getAppId()));
                        try {
                            jsonObject.put(appId, "");
                        } catch (JSONException e) {

                        }
                    }
                    new PostXmlTask().execute(String.valueOf(jsonObject), String.valueOf(saveIdList.size()));
                }
            } else {
                ArrayList<AppItem> appItemList = gson.fromJson(result, new TypeToken<List<AppItem>>() {
                }.getType());
                String appId = "";
                if (appItemList != null && appItemList.size() > 0) {
                    // Entries are not deduplicated here, so the count sent is the full list size
                    // even when two items map to the same member key and JSONObject.put overwrites
                    // one.
                    for (AppItem appItem : appItemList) {
                        appId = AppStorage.getInstance(appContext).getMemberKey(String.valueOf(appItem.getId()));
                        try {
                            jsonObject.put(appId, "");
                        } catch (JSONException e) {

                        }
                    }
                    new PostXmlTask().execute(String.valueOf(jsonObject), String.valueOf(appItemList.size()));
                }
            }
        } else {
            JSONObject jsonObject = new JSONObject();
            String uuid = String.valueOf(userInfo.getMemberNumber());
            try {
                // When customization is off, a single member number key is posted with a count of
                // 1.
                jsonObject.put(uuid, "");
            } catch (JSONException e) {

            }
            new PostXmlTask().execute(String.valueOf(jsonObject), String.valueOf(1));
        }
    }

    public void sendData(String dataJson) {
        userInfo.getMemberNumber();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(dataJson);
        } catch (JSONException e) {

        }
        // This is the only post without a count argument; a parse failure here also sends "null".
        new PostXmlTask().execute(String.valueOf(jsonObject));
    }

    /**
     * POSTs the user id, car number and phone number to url. The response body goes to
     * DO_MYCAR_LOGIN_END together with carInfo. Any failure arrives there as an empty string.
     */
    public class CarLoginTask extends AsyncTask<String, Void, String>{

        private String url = "";
        private JSONObject carInfo;

        CarLoginTask(String url, JSONObject info)
        {
            this.url = url;
            this.carInfo = info;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showLoadingDialog(true);
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // An empty result means the request failed or the reply had no body; the two cases are
            // not told apart.
            dispatchRequest("DO_MYCAR_LOGIN_END", result, carInfo);
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpURLConnection conn = null;
            StringBuilder sb= null;

            try{
                URL connectUrl = new URL(this.url);

                conn = (HttpURLConnection)connectUrl.openConnection();

                conn.setRequestMethod("POST");       //HTTPメソッド指定
                // Basic credentials built from "clientId:clientSecret". NO_WRAP keeps Base64 from
                // adding a line break inside the header.
                String auth = Base64.encodeToString((AppSession.getInstance().getClientId() + ":" + AppSession.getInstance().getClientSecret()).getBytes(),Base64.NO_WRAP);
                conn.setRequestProperty("Authorization","Basic " + auth);
                conn.setRequestProperty("language",AppStorage.getInstance(getApplicationContext()).getLanguage(appId));
                conn.setDoOutput(true);               //データを送信
                // Connect and read each give up after 10 seconds; a timeout ends in the
                // SocketTimeoutException branch.
                conn.setConnectTimeout(10000);//接続タイムアウト10秒
                conn.setReadTimeout(10000);//読み込みタイムアウト10秒
                conn.setUseCaches(true);

                // A missing car_no or phone_no in carInfo throws JSONException, and the task then
                // returns "".
                String postParameter = "users_id=" + RootActivityImpl.userInfo.getUserId() + "&car_no=" + carInfo.getString("car_no") + "&phone_no=" + carInfo.getString("phone_no");

                if(!(postParameter.isEmpty() || postParameter.equals("")))   //送信データがある場合
                {
                    OutputStream out = conn.getOutputStream();    //送信データを書き込むためのストリームを取得
                    out.write(postParameter.getBytes());          //送信データ書き込み
                    out.flush();  //ストリームを解放
                    out.close();
                }

                InputStream in = conn.getInputStream();

                // getContentLength is -1 when the length is unknown, and ensureCapacity ignores a
                // negative value.
                int fileSize = conn.getContentLength();

                InputStreamReader reader = new InputStreamReader(in);
                sb = new StringBuilder();
                sb.ensureCapacity(fileSize);

                char[] buf = new char[1024];
                int len = 0;
                while((len = reader.read(buf)) >= 0){;
                    sb.append(buf,0,len);
                }

                in.close();
            }
            catch(SocketTimeoutException e)
            {
                // a timeout discards whatever was read so far
                sb = null;
            }
            catch(MalformedURLException ex)
            {
            }
            catch(IOException e)
            {
            }
            catch(OutOfMemoryError ex)
            {
                // Running out of memory while reading ends the whole process rather than returning
                // a result.
                System.exit(-1);
            }
            catch(JSONException e){
                e.printStackTrace();
            }
            finally
            {
                // sb is null when nothing was read or after a timeout, so it is checked before
                // trimming.
                if (sb != null){
                    sb.trimToSize();
                }

                // The connection is released on every path, including failures.
                if(conn != null){
                    conn.disconnect();
                }

            }

            // Both an error and an empty body come back as "".
            if(sb != null)
            {
                if(sb.length() != 0)
                {
                    return sb.toString();
                }

            }
            return "";
        }
    }

	/**
	 * Same request flow as CarLoginTask, but it sends the caller-built body as-is. The response
	 * goes to DO_MYCAR_UPDATE_LIST_END together with that body.
	 */
	public class CarUpdateListTask extends AsyncTask<String, Void, String>{

        private String url = "";
        private String body;

        CarUpdateListTask(String url, String body)
        {
            this.url = url;
            this.body = body;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showLoadingDialog(true);
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // The original body is passed on so the handler can relate the response to what was
            // sent.
            dispatchRequest("DO_MYCAR_UPDATE_LIST_END", result, (Object) this.body);
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpURLConnection conn = null;
            StringBuilder sb= null;

            try{
                URL connectUrl = new URL(this.url);

                conn = (HttpURLConnection)connectUrl.openConnection();

                conn.setRequestMethod("POST");       //HTTPメソッド指定
                String auth = Base64.encodeToString((AppSession.getInstance().getClientId() + ":" + AppSession.getInstance().getClientSecret()).getBytes(),Base64.NO_WRAP);
                conn.setRequestProperty("Authorization","Basic " + auth);
                conn.setRequestProperty("language",AppStorage.getInstance(getApplicationContext()).getLanguage(appId));
                conn.setDoOutput(true);               //データを送信
                conn.setConnectTimeout(10000);		//接続タイムアウト10秒
				conn.setReadTimeout(10000);			//読み込みタイムアウト10秒
                conn.setUseCaches(true);

                // The body is posted without further encoding, so it must already be in the form
                // the server expects.
                String postParameter = this.body;

                if(!((postParameter.isEmpty()) || postParameter.equals("")))  	//送信データがある場合
                {
                    OutputStream out = conn.getOutputStream();    				//送信データを書き込むためのストリームを取得
                    out.write(postParameter.getBytes());          				//送信データ書き込み
                    out.flush();  											//ストリームを解放
                    out.close();
                }

                InputStream in = conn.getInputStream();
                int fileSize = conn.getContentLength();
                InputStreamReader reader = new InputStreamReader(in);

                sb = new StringBuilder();
                sb.ensureCapacity(fileSize);

                char[] buf = new char[1024];
                int len = 0;
                while((len = reader.read(buf)) >= 0){
                    sb.append(buf,0,len);
                }

                in.close();
			}
            catch(SocketTimeoutException e)
            {
                // a timeout discards whatever was read so far
                sb = null;
            }
            catch(MalformedURLException ex)
            {
            }
            catch(IOException e)
            {
            }
            catch(OutOfMemoryError ex)
            {
                // Running out of memory ends the process, as in CarLoginTask.
                System.exit(-1);
            }
            finally
            {
				if (sb != null){
                    sb.trimToSize();
				}

				if(conn != null){
                    conn.disconnect();
				}
				
			}

			if(sb != null)
			{
				if(sb.length() != 0)
				{
			        return sb.toString();
				}
				
			}
			return "";
        }
    }

    // 愛車情報の取得リクエスト
    public class CarInfoTask extends AsyncTask<String, Void, String> {
        private JSONObject carJson;
        private String requestType = "";

        CarInfoTask(String caller) {   //コンストラクター
            requestType = caller;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(true);
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);

            // The request type given to the constructor decides which completion event is sent;
            // any other value finishes without sending anything.
            if(this.requestType.equals("GET_INFO_CAR")){
                dispatchRequest("MYCAR_GET_INFO_CAR_END", data, carJson);
            }
            else if (requestType.equals("GET_INFO_CAR_UPDATE")) {
                sendEvent("MYCAR_GET_INFO_CAR_UPDATE_END", data);
            }
        }

        protected String requestCarInfo(String... urlStr) {
            //通信のためのオブジェクト
            HttpURLConnection conn = null;
            InputStream in = null;
            InputStreamReader inReader = null;
            StringBuilder body = null;

            try {
                //URLクラスのオブジェクトを作成
                URL url = new URL(urlStr[0]);
                //URLに接続
                conn = (HttpURLConnection) url.openConnection();

                // Set methods and timeouts
                conn.setRequestMethod("POST");

                // BasicAuth configuration
                String authUser = AppSession.getInstance().getAuthUser();
                String authPassword = AppSession.getInstance().getAuthPassword();
                String authorization = authUser + ":" + authPassword;
                String basicAuth = "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty ("Authorization", basicAuth);
                conn.setRequestProperty("language", AppStorage.getInstance(getApplicationContext()).getLanguage(appId));

                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(true);

                // The second argument has to be JSON; if it cannot be parsed, the catch below
                // leaves the body null and the method returns an empty string.
                carJson = new JSONObject(urlStr[1]);

                String parameters = "users_id=" + userInfo.getUserId();
                String postParameters = parameters;

                // The body always holds at least "users_id=", so this check never skips the write.
                if (!parameters.isEmpty() && !parameters.equals("")) {
                    OutputStream postOut = conn.getOutputStream();
                    postOut.write(postParameters.getBytes());
                    postOut.flush();
                    postOut.close();
                }

                //データを読み取るためのInputStreamクラス
                in = conn.getInputStream();
                // Content-Length is -1 when the server does not send it; ensureCapacity ignores
                // values that are not positive.
                int contentLength = conn.getContentLength();
                //読み取るための文字列っぽくするクラス
                inReader = new InputStreamReader(in);
                //バッファクラス
                body = new StringBuilder();

                //バッファサイズ確保
                body.ensureCapacity(contentLength);
                //読み込むための配列
                char[] buffer = new char[1024];

                //読み取り用
                int size = 0;

                //読み取りデータが無くなるまでループ
                while (true) {
                    //読み取り
                    size = inReader.read(buffer);
                    //もし-1（データ無し）ならループ終了
                    if (size < 0)
                        break;
                    //バッファに追記
                    body.append(buffer, 0, size);
                }
                in.close();

            } catch (SocketTimeoutException e) {
                // 通信タイムアウト
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } catch (OutOfMemoryError e) {
                // Running out of memory while reading the reply ends the whole process instead of
                // handing back a partial body.
                System.exit(-1);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (body != null) {
                    body.trimToSize();
                }

                //HttpURLConnectionの解放
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Every failure path, including a timeout or a malformed URL, comes back as an empty
            // string rather than null.
            if (body == null || body.length() == 0) {
                // null or empty. 処理終了...
                return "";
            }

            return body.toString();
        }

        // 非同期処理
        @Override
        protected String doInBackground(String... params) {
            return this.requestCarInfo(params);
        }
    }

    // 愛車情報の送信リクエスト
    public class PostXmlTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag stays false while the post runs and is set to true in onPostExecute
            // whatever the outcome.
            downloadFinished = false;
        }

        protected String postXmlRequest(String... values) {
            try {

                String authorization = AppSession.getInstance().getAuthUser() + ":" + AppSession.getInstance().getAuthPassword();
                String basicAuth = "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                OkHttpClient client = new OkHttpClient();

                String url = AppSession.getInstance().getServerUrl() + AppSession.getInstance().getCarInfoPath();

                RequestBody body = RequestBody.create(JSON, values[0]);
                Request request = new Request.Builder().url(url)
                        .header("authorization", basicAuth)
                        .header("content-type", "application/json")
                        .header("language", AppStorage.getInstance(appContext).getLanguage(appId))
                        .post(body)
                        .build();

                Response response = client.newCall(request).execute();
                // The server answers in XML, which is converted to JSON before it is parsed into
                // the car info store.
                String xmlString = response.body().string();

                JSONObject json = XML.toJSONObject(xmlString);

                // The store is cleared just before parsing, so a failure in the request leaves the
                // old contents in place; a failure during parsing can leave it partly filled.
                carInfoStore.clear();
                // The second argument must be an integer string; otherwise the exception is
                // swallowed and the store stays empty.
                carInfoStore.parse(json, Integer.parseInt(values[1]));
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            downloadFinished = true;

            final Handler handler = new Handler();
            // The fragment refresh is deferred by 200 ms on the thread that created this Handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshFragments();
                }
            }, 200);
        }

        @Override
        protected String doInBackground(String... params) {
            return this.postXmlRequest(params);
        }
    }

      public void refreshFragments() {


    	  // Refresh is skipped when there is no user id; an empty id returns early as well.
    	  if(userInfo.getUserId()!=null) {
	          if (userInfo.getUserId().equals("")) return;
	    	  if(commonDialogHelper!=null)commonDialogHelper.refreshBadges();
	    	  if(headerFragment!=null)headerFragment.refresh();
	    	  if(footerFragment!=null)footerFragment.refresh();

    	  }

      }

    // 指定アプリIDのデータファイルのダウンロード
    public class DownloadLocalTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String downloadLocalFiles(String... fileDat) {
            try {
                // Here the first argument is the app id, and it shadows the activity field for
                // every URL and file name in this task.
                String appId = fileDat[0];
                int data = 1;

                while (data < fileDat.length) {
                    String urlStr = AppSession.getInstance().getServerUrl() + AppSession.getInstance().getTemplatePath() + appId + "/" + fileDat[data] + "_" + appId + ".dat";
                    String authUser = AppSession.getInstance().getAuthUser();
                    String authPassword = AppSession.getInstance().getAuthPassword();

                    //通信のためのオブジェクト
                    HttpURLConnection conn = null;

                    //URLクラスのオブジェクトを作成
                    URL url = new URL(urlStr);
                    //URLに接続
                    conn = (HttpURLConnection) url.openConnection();

                    // Set methods and timeouts
                    conn.setRequestMethod("GET");

                    // BasicAuth configuration
                    String signature = authUser + ":" + authPassword;
                    String basicAuth = "Basic " + Base64.encodeToString(signature.getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", basicAuth);

                    conn.setConnectTimeout(30000);//30秒でタイムアウトさせる
                    conn.setReadTimeout(30000);//30秒でタイムアウトさせる

                    conn.setAllowUserInteraction(false);
                    conn.setDoInput(true); // 受信（InputStream）
                    conn.setDoOutput(true); // 送信（OutputStream）

                    // The content length is read before the status code here; both calls make the
                    // request, so the order does not change what is sent.
                    int total = conn.getContentLength();

                    int responseCode = conn.getResponseCode();

                    //responseCodeは200以外の値がくる場合もあるので
                    if (responseCode == 200 || !fileDat[data].startsWith("app_customize")) {
                        //受信したデータをローカルに保存する処理。
                        final InputStream receivedFile = conn.getInputStream();
                        FileOutputStream output = new FileOutputStream(appDataDir + "/" + fileDat[data] + "_" + appId + ".dat");
                        byte[] data01 = new byte[1024];
                        long totalRead = 0;
                        int readSize;

                        while ((readSize = receivedFile.read(data01)) != -1) {
                            totalRead += readSize;

                            int percentComplete = (int) (totalRead * 100 / total);
                            publishProgress(percentComplete);
                            output.write(data01, 0, readSize);
                        }
                        output.flush();
                        output.close();
                        receivedFile.close();
                    } else {
                        // app_customize が取得できなかった場合
                        customizeData.reset();
                    }

                    data++;
                }

                accountSettings = loadSettingsFile(appId);
                secondaryData = loadCustomize(appId);
            } catch (IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);

            // ここでアクションキック
            resetAppState();
            loadSettings();
            loadLanguage();
        }

        @Override
        protected String doInBackground(String... params) {
            return this.downloadLocalFiles(params);
        }
    }

    private void showPermissionError() {
        Resources res = getResources();
        String error = res.getString(R.string.dialog_error_title);
        String message = res.getString(R.string.dialog_permission_error);
        String action = res.getString(R.string.dialog_button_permission_set);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(error)
                .setMessage(message)
                .setPositiveButton(action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //設定画面を表示させる
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(android.net.Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                }).create();
        alertDialog.show();
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(int sensor, float[] values){
        // Sensor id 2 is the legacy accelerometer constant that onResume registers for. Shake
        // handling needs the feature enabled and a non-empty user id.
        if (appInfo.isShakeEnabled() && userInfo.getUserId() != null && !userInfo.getUserId().equals("") && sensor == 2){
            long currentTime = System.currentTimeMillis();

            // Readings are sampled at most once per 100 ms. Readings in between are dropped and do
            // not update the stored last values.
            if ((currentTime - this.lastShakeTime) > 1E2D){
                long timeStamp = currentTime - this.lastShakeTime;
                this.lastShakeTime = currentTime;
                float sensorX = values[0];
                float sensorY = values[1];
                float sensorZ = values[2];

                // This is the change in the summed axes since the last sample, per elapsed
                // millisecond, scaled by 10000. For example, a summed change of 40 over 110 ms
                // gives about 3636, which passes the 3500 threshold.
                float intensity = Math.abs(sensorX + sensorY + sensorZ - this.lastSensorX - this.lastSensorY - this.lastSensorZ) / (float)timeStamp * 1.0E4F;

                // A callCount of 8 suppresses the shake move. onResume resets the count to 0.
                if ((intensity > 3500.0F) && (this.callCount != 8)){
                    Bundle params = new Bundle();
                    params.putString("MOVE_URL", appInfo.getMoveUrl());
                    params.putBoolean("IS_SHAKE", true);
                    navigate("RootActivity", "move_web_shake", params);
                }
                // The baseline is updated whether or not a move fired, so the next sample compares
                // against this reading.
                this.lastSensorZ = sensorZ;
                this.lastSensorY = sensorY;
                this.lastSensorX = sensorX;
            }
        }
    }

    /**
     * Releases and nulls the shared static holders and the WebView, but keeps baseInfo and
     * appInfo. releaseAllComponents below also drops those two.
     */
    private void releaseCachedResources() {
        networkClient = null;
        if (userInfo != null) userInfo.release();
        userInfo = null;
        if (sessionHolder != null) sessionHolder.release();
        sessionHolder = null;
        if (prefsHolder != null) prefsHolder.release();
        prefsHolder = null;
        if (syncWorker != null) syncWorker.release();
        syncWorker = null;
        if (couponInfo != null) couponInfo.clearShops();
        couponInfo = null;
        if (shopList != null) shopList.release();
        shopList = null;
        if (extraInfo != null) extraInfo.clearShops();
        extraInfo = null;
        if (menuInfo != null) menuInfo.clear();
        menuInfo = null;
        if (eventRouter != null) eventRouter.release();
        eventRouter = null;
        if (couponListInfo != null) couponListInfo.clear();
        couponListInfo = null;

        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }

        FragmentManager fm = getSupportFragmentManager();
        int backCount = fm.getBackStackEntryCount();
        // The entry count is read once, and one popBackStack is queued per entry. The pops are
        // asynchronous, so the stack isn't empty yet when this loop exits.
        while (backCount-->0){
            fm.popBackStack();
        }
        System.gc();

    }

    /**
     * Switches to the account's id and marks it logged in, then releases the cached resources
     * before rebuilding the display.
     */
    public void resetAppState(){
        this.appId = String.valueOf(accountSettings.getAccountId());
        this.isLoaded = false;
        isLoggedIn = true;

        releaseCachedResources();

        initDisplayAndComponents();
    }

    /**
     * Called before the container's fragment is replaced: the keyboard of the screen being left
     * is hidden.
     */
    private void prepareForTransaction(Activity activity) {
        if (activity.getCurrentFocus() != null) {
            hideKeyboard(activity);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Acts on key release only. The checks below run in priority order: app back, page
            // back, move back, then the finish rules. (The friends screen's link web view, which
            // takes back first, is not in the first commit: RootActivityImpl.15.)
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                clearPendingLoad();
                if (fragmentManager.getFragments() != null) {
                    if (appBackAvailable) {
                        String method;
                        if (omiseSearchMode) {
                            method = "back_omise_search_app";
                        } else {
                            if (!appleCarMode) {
                                // With none of the two modes set, back is consumed and does
                                // nothing.
                                return true;
                            }
                            method = "back_apple_car_app";
                        }
                        handleAppCommand("RootActivity", method, null);
                        return true;
                    }
                    if (pageBackAvailable) {
                        // (With a mode set, the edited shop list is first saved for the edit
                        // screen to reload, RootActivityImpl.15: the members it calls stand in no
                        // file, and no file sets a mode.)
                        if (!omiseSearchMode) {
                            if (!appleCarMode) {
                                return true;
                            }
                        }
                        handleAppCommand("RootActivity", "page_back", null);
                        return true;
                    }
                    if (moveBackAvailable) {
                        String method;
                        if (omiseSearchMode) {
                            method = "move_omise_search_app";
                        } else {
                            if (!appleCarMode) {
                                return true;
                            }
                            method = "move_apple_car_app";
                        }
                        navigate("RootActivity", method, null);
                        return true;
                    }
                    // finish() here does not return, so the checks below still run in the same
                    // event.
                    if (finishOnBack) {
                        finish();
                    }
                    // Without a logged-in user, back closes the activity unless allowWithoutUser
                    // is set.
                    if (!allowWithoutUser && (userInfo.getUserId().isEmpty() || userInfo.getUserId().equals(""))) {
                        finish();
                        return false;
                    }
                    // The top as the back stack's last entry is the last page, so back closes the
                    // activity.
                    if ("fragment_top".equals(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName())) {
                        finish();
                        return false;
                    }
                    return super.dispatchKeyEvent(event);
                }
            }
        } catch (Exception e) {
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Central navigation handler for every NavigationButton. Each branch either chooses a fragment
     * as scene, starts an API request whose response finishes the move, or launches an outside
     * app. Code after the chain then shows the scene, opens a web view or browser, or clears the
     * pending state.
     */
    public void onNavigate(String title, final NavigationButton button) {
        // Drops taps that arrive while a move is still in progress. callPending is set just below;
        // in the code shown here only the early-return branches for mail and telephone leave it
        // set, so clearing it falls to clearPendingLoad or other code.
        if(this.callPending)
            return;

        this.callPending = true;
        BaseFragment scene = null;
        boolean flag = false;
        final Bundle args = new Bundle();
        // Both navigation button types go into args, and args is handed to whichever fragment is
        // shown. MOVE_AD and MOVE_SHOPNEWS override them with -1 when they send the user to a web
        // link.
        args.putInt("LEFT_NAVIGATION", button.leftButtonType.getValue());
        args.putInt("RIGHT_NAVIGATION", button.rightButtonType.getValue());

        if(button.moveTarget == MoveTarget.MOVE_HOME) { // ホーム
            // A true result pops the back stack down to the top screen without removing it (flag
            // 0); on the top screen already, checkNavigationBack has cleared the pending state.
            if(checkNavigationBack(button, "fragment_top")) {
                this.clearPendingLoad();
                getSupportFragmentManager().popBackStack("fragment_top", 0);
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_MEMBER) { // 会員
            if(checkNavigationBack(button, "fragment_member")) {
                if(this.memberFragment == null) {
                    this.memberFragment = new MemberCardNewFragment2();
                    this.memberFragment.setRootActivity(this);
                }
                args.putInt("MEMBER_ID", 1);
                scene = this.memberFragment;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_OPENWEB) { // 外部ブラウザ起動
            // 起動は下の共通処理で行う
        }
        else if(button.moveTarget == MoveTarget.MOVE_DRAWER) { // ドロワー開閉
            // This toggles the drawer on the left edge. The method returns early so that the
            // shared code at the end does not run for a drawer toggle.
            if(this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                this.drawerLayout.closeDrawer(Gravity.LEFT);
            }
            else {
                this.drawerLayout.openDrawer(Gravity.LEFT);
            }
            this.clearPendingLoad();
            return;
        }
        else if(button.moveTarget == MoveTarget.MOVE_SETTING) { // 設定
            if(checkNavigationBack(button, "fragment_setting")) {
                this.settingFragment = new SettingFragment();
                this.settingFragment.setRootActivity(this);
                scene = this.settingFragment;
                flag = true;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_MAIL) { // メール起動
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{button.link});
            // This starts ACTION_SEND without a chooser. If no mail app handles message/rfc822, an
            // ActivityNotFoundException is thrown.
            startActivity(intent);
            return;
        }
        else if(button.moveTarget == MoveTarget.MOVE_TEL) { // TEL起動
            // callDialogShowing is true when CALL_PHONE has not been granted yet, so
            // callPhoneNumber can ask for permission first.
            this.callDialogShowing = !hasPermissions(this, new String[]{"android.permission.CALL_PHONE"});
            this.callPhoneNumber(button.link);
            return;
        }
        else if(button.moveTarget == MoveTarget.MOVE_OMISE_SEARCH) { // お店検索
            sendStoredData();

            if(checkNavigationBack(button, "fragment_omise_search_top")) {
                if(this.omiseSearchFragment2 == null) {
                    this.omiseSearchFragment2 = new jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment();
                    this.omiseSearchFragment2.setRootActivity(this);
                }

                this.drawerInteracted = true;
                this.isSearchMode = true;
                this.searchDetailShown = false;

                scene = this.omiseSearchFragment2;
                this.drawerOpenCount++;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_APPLE_CAR) { // apple car
            sendStoredData();

            if(checkNavigationBack(button, "fragment_apple_car_top")) {
                if(this.appleCarBackFragment == null) {
                    this.appleCarBackFragment = new AppleCarSearchFragment();
                    this.appleCarBackFragment.setRootActivity(this);
                }

                this.drawerInteracted = true;
                this.isSearchMode = true;
                this.searchDetailShown = false;

                scene = this.appleCarBackFragment;
                this.drawerOpenCount++;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_MYCARDATA) { // my car data
            if (checkNavigationBack(button, title)) {
                String str = AppStorage.getInstance(this.getApplicationContext()).getCarDataJson();
                // Empty saved car data or an empty JSON object means the user has not logged in
                // yet. Otherwise a car-info event is sent and no scene is set.
                if (str.length()<=0 || str.equals("{}")) { // get after login
                    if(this.myCarLoginFragment == null) {
                        this.myCarLoginFragment = new MyCarLoginFragment();
                        this.myCarLoginFragment.setRootActivity(this);
                    }
                    scene = this.myCarLoginFragment;
                } else { // get car data
                    this.sendEvent("MYCAR_GET_INFO_CAR_LOGINED", (String) null);
                }
            }
        }

        if(scene != null) {
            // Arguments are set only while the fragment is not visible. Fragments that are reused
            // and already showing keep the arguments they were first given.
            if (!scene.isVisible()) scene.setArguments(args);
            // flag is set for access, setting and category screens, which use the four-argument
            // showFragment(scene, tag, false, true). All other screens use the two-argument form.
            if(flag)
                this.showFragment(scene, button.moveTarget.name(), false, true);
            else
                this.showFragment(scene, button.moveTarget.name());
        }
        else {
            // WEB 表示系の遷移
            if (button.moveTarget == MoveTarget.MOVE_WEB ||
                    (button.moveTarget == MoveTarget.MOVE_AD && button.link!=null && button.link.length()>0) ||
                    (button.moveTarget == MoveTarget.MOVE_SHOPNEWS && button.link!=null && button.link.length()>0) ||
                    (button.moveTarget == MoveTarget.MOVE_APILINK)) {
                this.openWebPage(button.link, args);
            }
            else if (button.moveTarget == MoveTarget.MOVE_OPENWEB) { // 外部ブラウザ起動
                // MOVE_OPENWEB passes button.link straight to ACTION_VIEW. A link that no
                // installed app can open makes startActivity throw.
                Uri uri = Uri.parse(button.link);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            else {
                // Moves that show nothing and are not waiting on an API response still clear the
                // pending state here, so a later tap is not blocked by callPending.
                this.clearPendingLoad();
            }
        }
    }

    // 遷移要求を受けて各画面へ遷移する
    public void navigate(String moveFrom, String moveTo, Object data) {
        // Every transition is gated by callPending, so a second request arriving before this one
        // has finished is dropped silently. Branches that end without showing anything reset it to
        // false; the rest leave it set, so something outside this method has to clear it before
        // the next transition can run.
        if (callPending) return;
        callPending = true;
        // Activity-level state is cleared before any branch runs, so every transition, including
        // move_back, starts from a cleared state.
        prepareForTransaction(this);
        // 戻る
        if (moveTo.equals("move_back")) {
            String stackName = (String) data;
            // With flag 0, only entries above the named one are popped, and the named entry stays.
            // If no entry has that name, nothing is popped.
            getSupportFragmentManager().popBackStack(stackName, 0);
            clearPendingLoad();
        } else if (moveFrom.equals("FooterFragment")) {
            // The topmost fragment is assumed to be the last entry in getFragments. An empty list
            // makes count - 1 equal to -1, and get throws. A top fragment without a tag makes
            // getTag return null, and equals then throws.
            int count = fragmentManager.getFragments().size();
            Fragment top = fragmentManager.getFragments().get(count - 1);
            if (null != top) {
                // A footer tap pops back to the "fragment_top" entry unless that fragment is
                // already on top, in which case only the pending load is cleared.
                if (!top.getTag().equals("fragment_top")) {
                    getSupportFragmentManager().popBackStack("fragment_top", 0);
                } else {
                    clearPendingLoad();
                }
            }
        }

        // 各画面に遷移
        BaseFragment nextFragment = null;
        String nextTag = null;

        if (moveTo.equals("move_home")) { // トップへ戻る
            clearPendingLoad();
            // Going home sends stored data, and then pops to "fragment_top" while keeping that
            // entry. (The installFlag it also marks serves only the FuturePay screens, out of the
            // build.)
            sendStoredData();
            getSupportFragmentManager().popBackStack("fragment_top", 0);
            return;
        } else if (moveTo.equals("move_member")) { // 会員画面へ遷移
            // When Zuttoride membership is off, the cached MemberCardNewFragment2 is reused and
            // keeps the MEMBER_ID argument it got on first creation.
            if (!useZuttorideMember) {
                if (memberFragment == null) {
                    memberFragment = new MemberCardNewFragment2();
                    memberFragment.setRootActivity(this);
                    Bundle bundle = new Bundle();
                    bundle.putInt("MEMBER_ID", 1);
                    memberFragment.setArguments(bundle);
                }
                showFragment(memberFragment, "MOVE_MEMBER");
                return;
            }
            // The Zuttoride member screens are not in the build (README); nothing sets
            // useZuttorideMember.
            return;
        } else if (moveTo.equals("move_member_barcode")) { // 会員バーコードへ遷移
            // A null or empty barcode is stored as "", so the barcode fragment always gets a
            // non-null value. Resetting submitting lets the reused fragment submit again.
            String barcode = (String) data;

            if (memberBarcodeFragment == null) {
                memberBarcodeFragment = new MemberCardNewFragment();
                memberBarcodeFragment.setRootActivity(this);
            }

            if (barcode != null && !barcode.equals("")) {
                memberBarcodeFragment.barcodeValue = barcode;
            } else {
                memberBarcodeFragment.barcodeValue = "";
            }

            memberBarcodeFragment.submitting = false;
            replaceFragment(memberBarcodeFragment, "fragment_member_barcode", false, true);
            return;
        } else if (moveTo.equals("move_list_shop_omise_search")) { // お店検索 一覧へ遷移
            omiseSearchListShopFragment = new jp.gartador.uesugishika.fragment.omise.OmiseSearchListShopFragment();
            omiseSearchListShopFragment.setRootActivity(this);
            replaceFragment(omiseSearchListShopFragment, "fragment_omise_search_list_shop", false, true);
            // The busy flag is reset after replaceFragment so that a flag left set by an earlier
            // list instance does not block the new one.
            omiseSearchListShopFragment.busy = false;
            return;
        } else if (moveTo.equals("move_edit_shop_omise_search")) { // お店検索 店舗設定へ遷移
            Bundle b = (Bundle) data;
            omiseSearchEditShopFragment = new jp.gartador.uesugishika.fragment.omise.EditShopFragment();
            omiseSearchEditShopFragment.setRootActivity(this);
            omiseSearchEditShopFragment.setArguments(b);
            replaceFragment(omiseSearchEditShopFragment, "fragment_omise_search_edit_shop", false, true);
            return;
        } else if (moveTo.equals("move_list_shop_apple_car")) { // アップルカー 一覧へ遷移
            appleCarListShopFragment = new AppleCarListShopFragment();
            appleCarListShopFragment.setRootActivity(this);
            replaceFragment(appleCarListShopFragment, "fragment_apple_car_list_shop", false, true);
            appleCarListShopFragment.clicking = false;
            return;
        } else if (moveTo.equals("move_edit_shop_apple_car")) { // アップルカー 店舗設定へ遷移
            Bundle b = (Bundle) data;
            appleCarEditShopFragment = new jp.gartador.uesugishika.fragment.applecar.EditShopFragment();
            appleCarEditShopFragment.setRootActivity(this);
            appleCarEditShopFragment.setArguments(b);
            // This edit screen is pushed with the tag "fragment_app_search_omise", the same tag
            // used by the shop search app screen. A lookup or pop by that name can therefore reach
            // either one.
            replaceFragment(appleCarEditShopFragment, "fragment_app_search_omise", false, true);
            return;
        } else if (moveTo.equals("move_advanced_search")) { // お店検索 詳細条件へ遷移
            if (omiseShopListFragment == null) {
                omiseShopListFragment = new jp.gartador.uesugishika.fragment.omise.AdvancedSearchFragment();
                omiseShopListFragment.setRootActivity(this);
            }
            replaceFragment(omiseShopListFragment, "fragment_omise_search_advanced_search", true, true);
            return;
        } else if (moveTo.equals("move_map_search_omise_search")) { // Map検索へ遷移
            if (omiseListFragment == null) {
                omiseListFragment = new jp.gartador.uesugishika.fragment.omise.OmiseSearchMapFragment();
                omiseListFragment.setRootActivity(this);
                // The map fragment is created once and cached, so its arguments come from the
                // first call only. Later calls reuse it and ignore the new data.
                omiseListFragment.setArguments((Bundle) data);
            }
            replaceFragment(omiseListFragment, "fragment_omise_search_map", true, true);
            // The map branch assumes the top fragment already exists. If the shop search top has
            // not been shown first, omiseSearchFragment2 is null and this line throws.
            omiseSearchFragment2.clickLocked = false;
            return;
        } else if (moveTo.equals("move_ticket_detail")) { // チケット詳細へ遷移
            ticketDetailFragment = new TicketDetailFragment();
            ticketDetailFragment.setArguments((Bundle) data);
            ticketDetailFragment.setRootActivity(this);
            showFragment(ticketDetailFragment, "fragment_ticket_detail");
            return;
        } else if (moveTo.equals("move_setting")) { // 設定へ遷移
            settingFragment = new SettingFragment();
            settingFragment.setRootActivity(this);
            nextFragment = settingFragment;
            nextTag = "fragment_setting";
        } else if (moveTo.equals("move_web")) { // Web画面へ遷移
            Bundle bundle = (Bundle) data;

            // The external browser of appDebug or OPENWEB (with resolveUrl, written nowhere, and its
            // error dialog), the lastNotice dismissal and the reuse at callCount 10 stay in
            // RootActivityImpl.12.java; nothing built sets lastNotice or a callCount of 10.

            webFragment = new jp.gartador.uesugishika.fragment.omise.WebFragment();
            webFragment.setArguments(bundle);
            webFragment.setRootActivity(this);
            // From mypage the web screen comes in with the slide sideways (showFragment), otherwise
            // with the slide up (replaceFragment); both put it on the back stack once.
            if (!isMypageRequested) {
                replaceFragment(webFragment, "fragment_web", false, true);
            } else {
                showFragment(webFragment, "fragment_web", false, true);
            }
            return;
        } else if (moveTo.equals("move_rule")) { // 利用規約へ遷移
            Bundle bundle = new Bundle();
            bundle.putInt("ACCESS", 1);
            String url = accountSettings.termsUrl;
            openWebPage(url, bundle);
            return;
        } else if (moveTo.equals("move_privacy")) { // プライバシーポリシーへ遷移
            Bundle bundle = new Bundle();
            bundle.putInt("ACCESS", 1);
            String url = accountSettings.privacyPolicyUrl;
            openWebPage(url, bundle);
            return;
        } else if (moveTo.equals("move_contact")) { // 問い合わせへ遷移
            Bundle bundle = (Bundle) data;
            String address = appSettings.contactAddress;
            // fromParts builds a mailto URI from the configured address, so ACTION_SENDTO offers
            // only mail apps in the chooser.
            Uri uriData = Uri.fromParts("mailto", address, null);

            Intent mail = new Intent(Intent.ACTION_SENDTO, uriData);
            mail.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.subject_email));

            StringBuilder builder = new StringBuilder();
            builder.append(appSettings.contactBody);
            builder.append("\n \n"
                    + resources.getString(R.string.username_email)
                    + userInfo.getUserName());
            builder.append("\n"
                    + resources.getString(R.string.content_email));
            builder.append("\n\n_____________________________");
            builder.append("\n"
                    + resources.getString(R.string.info_phone));
            builder.append("\n\n"
                    + resources.getString(R.string.os_phone)
                    + "Android - "
                    + Build.VERSION.RELEASE);
            builder.append("\n"
                    + resources.getString(R.string.info_version)
                    + Build.MANUFACTURER
                    + " - "
                    + Build.MODEL);

            // For the shop search app, the user number is left out of the mail body and only the
            // app name is added. A null bundle takes the normal path.
            if (bundle != null && bundle.getBoolean("IS_APP_OMISE_SEARCH")) {
                builder.append("\n"
                        + resources.getString(R.string.name_app)
                        + appConfig.getAppName());
            } else {
                builder.append("\n"
                        + resources.getString(R.string.usernumber_phone)
                        + userInfo.getId());
                builder.append("\n"
                        + resources.getString(R.string.name_app)
                        + appConfig.getAppName());
            }

            StringBuilder versionText = new StringBuilder();
            versionText.append("\n")
                    .append(resources.getString(R.string.version_app))
                    .append(updateChecker.versionName);
            builder.append(versionText.toString()).append("\n");

            mail.putExtra(Intent.EXTRA_TEXT, builder.toString());
            startActivity(Intent.createChooser(mail, null));
            return;
        } else if (moveTo.equals("move_mycar_login")) { // マイカーデータ ログインへ遷移
            myCarLoginFragment = new MyCarLoginFragment();
            myCarLoginFragment.setRootActivity(this);
            replaceFragment(myCarLoginFragment, "fragment_mycar_member_login", false, true);
            return;
        } else if (moveTo.equals("move_mycar_data")) { // マイカーデータ 内容表示へ遷移
            if (mycarDataFragment == null) {
                mycarDataFragment = new MyCarDataFragment();
                mycarDataFragment.setRootActivity(this);
            }
            replaceFragment(mycarDataFragment, "fragment_mycar_data", false, true);
            return;
        } else if (moveTo.equals("move_history_car")) { // 整備履歴へ遷移
            maintenanceHistoryFragment = new MyCarMaintenanceHistoryFragment();
            maintenanceHistoryFragment.setArguments((Bundle) data);
            maintenanceHistoryFragment.setRootActivity(this);
            replaceFragment(maintenanceHistoryFragment, "fragment_mycar_maintenance_history", true, true);
            return;
        } else {
            return;
        }

        // Branches that set nextFragment and nextTag instead of returning end here.
        showFragment(nextFragment, nextTag, false, true);
    }

    public void callPhoneNumber(final String number) {
        /**
         * 電話をおぼす関数
         */
        if (number != null && number.length() > 0) {
            Resources res = getResources();
            String confirm_title = res.getString(R.string.dialog_confirm_title);
            String message = res.getString(R.string.dialog_call_confirm);
            String yes = res.getString(R.string.dialog_button_yes);
            String no = res.getString(R.string.dialog_button_no);
            callDialog = new AlertDialog.Builder(RootActivityImpl.this)
                    .setTitle(confirm_title)
                    .setMessage(message + number)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callPending = false;
                            callCount = 0;
                            Uri telUri = Uri.parse("tel:" + number);
                            // ACTION_CALL dials at once without the dialer screen, which is why
                            // the confirmation dialog comes first.
                            Intent intent = new Intent(Intent.ACTION_CALL, telUri);
                            startActivity(intent);
                            callDialogShowing = false;
                            callDialog = null;
                        }
                    })
                    .setNegativeButton(no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callDialogShowing = false;
                            callDialog = null;
                            callPending = false;
                            callCount = 0;
                        }
                    })
                    .create();
            // Not cancelable, so only the two buttons can reset callPending, callCount and the
            // dialog fields.
            callDialog.setCancelable(false);
            showCallDialog();
        } else {
            // An empty or null number only shows a toast; no dialog is created.
            Toast toast = Toast.makeText(this, "callingnumber_out", Toast.LENGTH_LONG);
            toast.show();
        }
    }


    /**
     * Shows the call confirmation that callPhoneNumber made; without the CALL_PHONE permission it
     * is asked for first, and onResume comes back here once the user has answered.
     */
    private void showCallDialog() {
        callDialogShowing = !hasPermissions(this, new String[]{"android.permission.CALL_PHONE"});
        if (callDialogShowing) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CALL_PHONE"}, 1001);
        } else if (callDialog != null) {
            callDialog.show();
        }
    }

	// フラグメントやダイアログから送られたコマンドを処理する
	public void handleAppCommand(String screenName, String command, Object parameter){
		// These two commands return at once and skip the rest of the dispatch below.
		if (command.equals("maintenance")) {
			sendEvent("BASE_THEMA_REQUEST_START", (String) null);
			return;
		} else if (command.equals("page_back")) {
			getSupportFragmentManager().popBackStack();
			return;
		}
		if (command.equals("back_omise_search_app")) {
            // This walks from the top of the back stack downward and pops each entry by name with
            // the inclusive flag, stopping at the omise search top or its marker. That top entry
            // stays on the stack.
            for (int i = (getSupportFragmentManager().getBackStackEntryCount() - 1); i >= 0; --i) {
                String fragName = getSupportFragmentManager().getBackStackEntryAt(i).getName();
                if (fragName.equals("fragment_omise_search_top") || fragName.equals("MOVE_OMISE_SEARCH")){
                    break;
                } else {
                    getSupportFragmentManager().popBackStack(fragName, 1);
                }
            }
		}
		if (command.equals("back_apple_car_app")) {
            // Same top-down unwinding as the omise search branch, stopping at the apple car top
            // entry.
            for (int i = (getSupportFragmentManager().getBackStackEntryCount() - 1); i >= 0; --i) {
                String fragName = getSupportFragmentManager().getBackStackEntryAt(i).getName();
                if (fragName.equals("fragment_apple_car_top") || fragName.equals("MOVE_APPLE_CAR")){
                    break;
                } else {
                    getSupportFragmentManager().popBackStack(fragName, 1);
                }
            }
		}
		/**
		 * オミセサーチアプリ内のオミセ検索対応
		 */
		if(command.equals("search_app_omise_search")){
			Bundle searchWordBundle = (Bundle)parameter;
			searchWord = searchWordBundle.getString("SEARCH_WORD");
			// The local search runs 500 ms later on this thread's looper. The results go into the
			// static omiseSearchResults that the list screen reads.
			final Handler handler = new Handler();
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				omiseSearchResults.clearShopList();
				dataStore.searchShops(latitude, longitude, searchWord, null);
				// getShopPage is 1-based while the stored page index is 0-based. Here page 1 is
				// fetched and 0 is stored.
				omiseSearchResults.getShopList().addAll(dataStore.getShopPage(1,10));
				omiseSearchResults.setCurrentPage(0);
				// On an empty result the app stays on the current screen and shows an error. In
				// both outcomes the searching flag is cleared so the search can be run again.
				if(omiseSearchResults.getShopList().size() > 0){
					navigate(screenName, "move_list_shop_omise_search", (Object) null);
					handler.removeCallbacks(this);
					if(omiseSearchFragment2!=null && omiseSearchFragment2.clickLocked){
						omiseSearchFragment2.clickLocked = false;
					}
				}
				else{
					final String errorTitle = resources.getString(R.string.error_title);
					String message = resources.getString(R.string.app_search_shopcode_error);
					final String btn = resources.getString(R.string.dialog_button_close);
					showAlertDialog(errorTitle, message, btn);
					if(omiseSearchFragment2!=null && omiseSearchFragment2.clickLocked){
						omiseSearchFragment2.clickLocked = false;
					}
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		else if(command.equals("search_app_apple_car")){
			Bundle searchWordBundle = (Bundle)parameter;
			searchWord = searchWordBundle.getString("SEARCH_WORD");
			final Handler handler = new Handler();
			// Mirror of the omise word search, using appleCarSearchRepository and the static
			// appleCarSearchResults.
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				appleCarSearchResults.clearShopList();
				appleCarSearchRepository.searchShops(latitude, longitude, searchWord, null);
				appleCarSearchResults.getShopList().addAll(appleCarSearchRepository.getShopPage(1,10));
				appleCarSearchResults.setCurrentPage(0);
				if(appleCarSearchResults.getShopList().size() > 0){
					navigate(screenName, "move_list_shop_apple_car", (Object) null);
					handler.removeCallbacks(this);
					if(appleCarBackFragment!=null && appleCarBackFragment.searching){
						appleCarBackFragment.searching = false;
					}
				}
				else{
					final String errorTitle = resources.getString(R.string.error_title);
					String message = resources.getString(R.string.app_search_shopcode_error);
					final String btn = resources.getString(R.string.dialog_button_close);
					showAlertDialog(errorTitle, message, btn);
					if(appleCarBackFragment!=null && appleCarBackFragment.searching){
						appleCarBackFragment.searching = false;
					}
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		else if(command.equals("move_guide_omise_search_fragment")){
			Bundle bundle = (Bundle)parameter;
			omiseGuideFragment = new jp.gartador.uesugishika.fragment.omise.OmiseSearchGuideFragment();
			omiseGuideFragment.setRootActivity(this);
			omiseGuideFragment.setArguments(bundle);
			showFragment(omiseGuideFragment, "fragment_omise_search_guide", true, true);
			if(omiseSearchFragment2!=null){
				omiseSearchFragment2.clickLocked = false;
			}
		}
		else if(command.equals("move_shop_details")){
			Bundle bundle = (Bundle)parameter;
			omiseDetailRegistered = new jp.gartador.uesugishika.fragment.omise.ShopDetailsRegisteredFragment();
			omiseDetailRegistered.setRootActivity(this);
			omiseDetailRegistered.setArguments(bundle);
			showFragment(omiseDetailRegistered, "fragment_omise_search_shop_details_registered", true, true);
		}
		else if(command.equals("move_shop_details_not_registered")){
			Bundle bundle = (Bundle)parameter;
			omiseDetailNotRegistered = new jp.gartador.uesugishika.fragment.omise.ShopDetailsFragment();
			omiseDetailNotRegistered.setRootActivity(this);
			omiseDetailNotRegistered.setArguments(bundle);
			showFragment(omiseDetailNotRegistered, "fragment_omise_search_shop_details", true, true);
		}
		else if(command.equals("move_guide_apple_car_fragment")){
			Bundle bundle = (Bundle)parameter;
			appleCarGuideFragmentNew = new AppGuideFragment();
			appleCarGuideFragmentNew.setRootActivity(this);
			appleCarGuideFragmentNew.setArguments(bundle);
			setHeaderVisible(false);
			showFragment(appleCarGuideFragmentNew, "fragment_apple_car_guide", true, true);
			if(appleCarBackFragment!=null){
				appleCarBackFragment.searching = false;
			}
		}
		else if(command.equals("move_shop_details_apple_car")){
			Bundle bundle = (Bundle)parameter;
			appleCarDetailRegistered = new jp.gartador.uesugishika.fragment.applecar.ShopDetailsRegisteredFragment();
			appleCarDetailRegistered.setRootActivity(this);
			appleCarDetailRegistered.setArguments(bundle);
			setHeaderVisible(false);
			showFragment(appleCarDetailRegistered, "fragment_apple_car_shop_details_registered", true, true);
		}
		else if(command.equals("move_shop_details_not_registered_apple_car")){
			Bundle bundle = (Bundle)parameter;
			appleCarDetailNotRegistered = new jp.gartador.uesugishika.fragment.applecar.ShopDetailsFragment();
			appleCarDetailNotRegistered.setRootActivity(this);
			appleCarDetailNotRegistered.setArguments(bundle);
			setHeaderVisible(false);
			showFragment(appleCarDetailNotRegistered, "fragment_apple_car_shop_details", true, true);
		}
		else if (command.equals("load_app_omise")) {
			Bundle bundle = (Bundle)parameter;
			int shopId = bundle.getInt("SHOP_ID");
			// The shop id travels as a string together with the two setting names the download
			// task takes.
			new DownloadLocalTask().execute(String.valueOf(shopId), "app_setting", "app_customize");
		}
		/**
		 * おいせんアプリ内のオミセ検索対応
		 */
		else if(command.equals("search_all_app_omise_search")){
			// Search with no word and no category, which lists all local shops near latitude and
			// longitude.
			final Handler handler = new Handler();
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				omiseSearchResults.clearShopList();
				dataStore.searchShops(latitude, longitude, null, null);
				omiseSearchResults.getShopList().addAll(dataStore.getShopPage(1,10));
				omiseSearchResults.setCurrentPage(0);
				if(omiseSearchResults.getShopList().size() > 0){
					navigate(screenName, "move_list_shop_omise_search", (Object) null);
					handler.removeCallbacks(this);
					if(omiseSearchFragment2!=null && omiseSearchFragment2.clickLocked){
						omiseSearchFragment2.clickLocked = false;
					}
					if(omiseListFragment!=null && omiseListFragment.searchAllRequested){
						omiseListFragment.searchAllRequested = false;
					}
				}
				else{
					final String errorTitle = resources.getString(R.string.error_title);
					String message = resources.getString(R.string.app_search_shopcode_error);
					final String btn = resources.getString(R.string.dialog_button_close);
					showAlertDialog(errorTitle, message, btn);
					if(omiseSearchFragment2!=null && omiseSearchFragment2.clickLocked){
						omiseSearchFragment2.clickLocked = false;
					}
					if(omiseListFragment!=null && omiseListFragment.searchAllRequested){
						omiseListFragment.searchAllRequested = false;
					}
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		else if(command.equals("search_all_app_omise_search_map")){
			// The map screen reads the search state directly, so only search is called here and no
			// page is copied into omiseSearchResults. TYPE "default" with an empty TYPE_VALUE
			// marks an unfiltered search.
			final Handler handler = new Handler();
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				Bundle bundle = new Bundle();
				bundle.putString("TYPE", "default");
				bundle.putString("TYPE_VALUE", "");
				dataStore.searchShops(latitude, longitude, null, null);
				navigate(screenName, "move_map_search_omise_search", bundle);
				handler.removeCallbacks(this);
				if(omiseSearchFragment2!=null && omiseSearchFragment2.clickLocked){
					omiseSearchFragment2.clickLocked = false;
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		else if(command.equals("search_all_app_apple_car_map")){
			final Handler handler = new Handler();
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				Bundle bundle = new Bundle();
				bundle.putString("TYPE", "default");
				bundle.putString("TYPE_VALUE", "");
				appleCarSearchRepository.searchShops(latitude, longitude, null, null);
				navigate(screenName, "move_map_apple_car", bundle);
				handler.removeCallbacks(this);
				if(appleCarBackFragment!=null && appleCarBackFragment.searching){
					appleCarBackFragment.searching = false;
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		//業種タグ対応
		else if(command.equals("search_app_shop_omise_search")){
			// Filtering is by industry category instead of a search word. Only
			// omiseShopListFragment has its searching flag cleared, and only on failure.
			Bundle industryBundle = (Bundle)parameter;
			industryCategory = industryBundle.getString("INDUSTRY_CATEGORY");
			final Handler handler = new Handler();
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				omiseSearchResults.clearShopList();
				dataStore.searchShops(latitude, longitude, null, industryCategory);
				omiseSearchResults.getShopList().addAll(dataStore.getShopPage(1,10));
				omiseSearchResults.setCurrentPage(0);
				if(omiseSearchResults.getShopList().size() > 0){
					navigate(screenName, "move_list_shop_omise_search", (Object) null);
					handler.removeCallbacks(this);
				}
				else{
					final String errorTitle = resources.getString(R.string.error_title);
					String message = resources.getString(R.string.app_search_shopcode_error);
					final String btn = resources.getString(R.string.dialog_button_close);
					showAlertDialog(errorTitle, message, btn);
					if(omiseShopListFragment!=null){
						omiseShopListFragment.searching = false;
					}
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		else if (command.equals("load_more_app_shop_omise_search")) {
			Bundle load_more_bundle = (Bundle)parameter;
			int page = load_more_bundle.getInt("PAGE");
			omiseSearchResults.clearShopList();
			// The stored page is one below the fetched page. For example PAGE=2 fetches
			// getShopPage(3,10) and stores 2.
			omiseSearchResults.getShopList().addAll(dataStore.getShopPage(page + 1,10));
			omiseSearchResults.setCurrentPage(page);
		}
		else if (command.equals("load_more_app_shop_apple_car")) {
			Bundle load_more_bundle = (Bundle)parameter;
			int page = load_more_bundle.getInt("PAGE");
			appleCarSearchResults.clearShopList();
			appleCarSearchResults.getShopList().addAll(appleCarSearchRepository.getShopPage(page + 1,10));
			appleCarSearchResults.setCurrentPage(page);
		}
		else if (screenName.equals("NavigationFragment")) {
            if (command.equals("navigation_custom")) {
				int id = (int) parameter;
				if (isPaused){
					return;
				}
				// Id 1 toggles the drawer itself, so it must skip the close that every other id
				// does first.
				if (id != 1) {
					if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
						drawerLayout.closeDrawer(Gravity.LEFT);
					}
				}
				switch (id) {
					case 1: //メニューボタン
						if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
							drawerLayout.closeDrawer(Gravity.LEFT);
						} else {
							drawerLayout.openDrawer(Gravity.LEFT);
						}
						break;
					case 2:
						getSupportFragmentManager().popBackStack();;
						break;
					case 3://戻るボタン
						getSupportFragmentManager().popBackStack();
						break;
					case 4:
						if (hasPendingRequest) {
							navigate("Drawer", "move_setting", (Object) null);

							if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
								drawerLayout.closeDrawer(Gravity.LEFT); // close drawer
							}

							return;
						}

						navigate(screenName, !isMemberCardMode ? "move_member" : "move_member_card", (Object) null);
						if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
							drawerLayout.closeDrawer(Gravity.LEFT); // close drawer
						}
						break;
					case 5:
						getSupportFragmentManager().popBackStack("fragment_top", 0);
						break;


					case 7:
						sendEvent("TIMELINE_ADD_IMAGE_REQUEST_START", (String) null);
						break;

					case 9:
						navigate("Drawer", "move_setting", (Object) null);

						if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
							drawerLayout.closeDrawer(Gravity.LEFT); // close drawer
						}

						break;
					case 10:
						NavigationButton button = new NavigationButton(this);
						button.applyConfig("MYPAGE,,", NavigationButton.NavigationStyle.NAVIGATION_DRAWER, false);
						onNavigate(screenName, button);
						break;
				}
			}
        } else if (screenName.equals("TicketDetailFragment")) {
            if (command.equals("update_ticket")) {
                sendEvent("TICKET_DETAIL_REQUEST", (String) null);
            } else if (command.equals("update_read_ticket")) {
                Bundle bundle = (Bundle) parameter;
                String id = bundle.getString("TICKET_ID", "");
                String request = "users_id=" + userInfo.getUserId() + "&id=" + id;
                sendEvent("TICKET_READ_REQUEST", request);
            } else if (command.equals("ticket_use_ticket")) {
                Bundle bundle = (Bundle) parameter;
                String users_tickets_id = String.valueOf(bundle.getInt("ID", 0));
                String use_quantity = String.valueOf(bundle.getInt("NUMBER", 0));
                // The bundle defaults are 0, so a missing ID or NUMBER skips the request.
                if (use_quantity.equals("0") || users_tickets_id.equals("0"))
                    return;
                String request = "users_id=" + userInfo.getUserId() + "&users_tickets_id=" + users_tickets_id + "&use_quantity=" + use_quantity;
                sendEvent("TICKET_USE_REQUEST_START", request);
            }
		} else if (screenName.equals("CustomMyCarDataAdapter")){
			if (command.equals("pick_car_image")) {
				Bundle bundle = (Bundle) parameter;
				// The car id is stored on the activity so the request-1003 result can be linked to
				// this car.
				carId = bundle.getString("CAR_ID");
				Intent fileIntent;
				// ACTION_OPEN_DOCUMENT needs API 19 and CATEGORY_OPENABLE. Older devices use
				// GET_CONTENT. The gallery picker is added as an extra chooser option.
				if (Build.VERSION.SDK_INT < 19) {
					fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
				} else {
					fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
				}
				fileIntent.setType("image/*");
				Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				galleryIntent.setType("image/*");
				Intent chooser = Intent.createChooser(fileIntent, "Select Image");
				Intent[] intentArray = {galleryIntent};
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
				// Image pick request codes are 1000 for timeline, 1001 for setting, 1002 for web
				// file and 1003 for car image.
				startActivityForResult(chooser, 1003);
			}
		} else if (screenName.equals("SettingFragment")) {
			if (command.equals("setting_regist_birth")){
				sendEvent("SETTING_BIRTH_REQUEST_START", (String) null);
			}else if (command.equals("setting_img_get")) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 1001);
			}else if (command.equals("setting_img_regist")) {
				sendEvent("SETTING_IMAGE_REQUEST_START", (String) null);
			}else if (command.equals("update_name")){
				sendEvent("SETTING_NAME_REQUEST_START", (String) null);
			}else if (command.equals("update_gender")){
				sendEvent("SETTING_GENDER_REQUEST_START", (String) null);
			}else if (command.equals("update_age")){
				sendEvent("SETTING_AGE_REQUEST_START", (String) null);
			}else if (command.equals("update_work")){
				sendEvent("SETTING_WORK_REQUEST_START", (String) null);
			}else if (command.equals("update_attr1")){
				sendEvent("SETTING_ATTR1_REQUEST_START", (String) null);
			}else if (command.equals("update_attr2")){
				sendEvent("SETTING_ATTR2_REQUEST_START", (String) null);
			}else if (command.equals("PUBLISH_UPDATE")){
				sendEvent("SETTING_PUBLISH_REQUEST_START", (String) null);
			}else if(command.equals("FAVORITE_CHANGE")){
				Bundle args = (Bundle)parameter;
				int shopId = args.getInt("FAVORITE_ID");
				boolean increase = args.getBoolean("FAVORITE_REGIST");
				String typeValue = increase ? "FAVORITE_CHANGE_REGIST_START" : "FAVORITE_CHANGE_DELETE_START";
				StringBuilder sb = new StringBuilder();
				sb.append("users_id=").append(userInfo.getUserId()).append("&shops_id=").append(String.valueOf(shopId));
				String params = sb.toString();
				sendEvent(typeValue, params);
			}
		} else if (command.equals("MYCAR_LOGIN")) {
			Bundle bundle = (Bundle)parameter;
			String mycar_number = bundle.getString("USER_CAR_NUMBER");
			String mycar_phone = bundle.getString("USER_PHONE_NUMBER");
			// The JSON is built by concatenation. A quote or backslash in either value would break
			// it.
			String param = "{\"car_no\":\"" + mycar_number + "\",\"phone_no\":\"" + mycar_phone + "\"}";
			sendEvent("DO_MYCAR_LOGIN", param);
		} else if (command.equals("MYCAR_UPDATE_LIST")) {
			Bundle bundle = (Bundle)parameter;
			String car_id = bundle.getString("car_id");
			StringBuilder sb = new StringBuilder();
			sb.append("users_id=").append(userInfo.getUserId()).append("&users_car_id=").append(car_id);
			String params = sb.toString();
			sendEvent("DO_MYCAR_UPDATE_LIST", params);
		}
		else if(command.equals("member_regist")) {
			// Without a transfer code, an invite or attributes, the flow goes straight to
			// registration. (The transfer, invite and attribute branches, RootActivityImpl.14,
			// open screens that the first commit does not hold.)
			sendEvent("USER_REGIST_REQUEST_START", (String) null);
		}
		else if (command.equals("update_card_number")) {
			String number = (String) parameter;
			sendEvent("MEMBER_CARD_NUMBER_REQUEST_START", number);
		} else if (command.equals("insert_membership_number")) {
			String param = (String) parameter;
			sendEvent("MEMBERSHIP_NUMBER_INSERT_START", param);
		} else if (command.equals("delete_membership_number")) {
			String param = (String) parameter;
			sendEvent("MEMBERSHIP_NUMBER_DELETE_START", param);
		} else if (command.equals("update_membership_name")) {
			Bundle bundle = (Bundle) parameter;
			String index = bundle.getString("position");
			String shopId = bundle.getString("shop_id");
			String number = bundle.getString("number");
			String memberId = bundle.getString("member_id");
			String name = bundle.getString("name");
			// The fields are joined with commas, so a comma inside the name would shift the fields
			// that follow it.
			String param = index + "," + shopId + "," + number + "," + name + "," + memberId;
			// The loading dialog is shown before the request and is expected to be closed by the
			// response handling.
			showLoadingDialog(true);
			sendEvent("MEMBERSHIP_NUMBER_UPDATE_NAME_START", param);
		} else if (screenName.equals("MemberCardNewFragment")) {
			// In this screen, any command other than update_timeline sends a name update.
			if (command.equals("update_timeline"))
				sendEvent("UPDATE_TIMELINE_LIST", (String) null);
			else
				sendEvent("SETTING_NAME_REQUEST_START", (String) null);
		}
    }

    // returns false when the requested screen is already shown,
    // otherwise pops the back stack to the top screen if needed and returns true
    private boolean checkNavigationBack(final NavigationButton item, final String tag) {
        // Only footer and drawer navigation is checked; every other style always returns true.
        if (item.navigationStyle == NavigationButton.NavigationStyle.NAVIGATION_FOOTER
                || item.navigationStyle == NavigationButton.NavigationStyle.NAVIGATION_DRAWER) {
            List<Fragment> fragList = fragmentManager.getFragments();
            // The first visible fragment that is not the navigation bar or the footer decides the
            // result; the remaining fragments are not examined.
            for (Fragment f : fragList) {
                if(f != null && f.isVisible()) {
                    String fragTag = f.getTag();
                    if (fragTag.equals("fragment_navigation") || fragTag.equals("fragment_footer")) {
                        continue;
                    }
                    if (fragTag.equals(item.moveTarget.name())) {
                        clearPendingLoad();
                        return false;
                    } else if (fragTag.equals(tag)) {
                        clearPendingLoad();
                        return false;
                    } else {
                        // clear fragments in back stack
                        if (!fragTag.equals("fragment_top")) {
                            // popBackStack with flags 0 keeps the "fragment_top" entry and pops
                            // only the entries above it.
                            getSupportFragmentManager().popBackStack("fragment_top", 0);
                        }
                        return true;
                    }
                }
            }
            return true;
        }
        return true;
    }

    public void replaceFragment(Fragment fragment, String tag, boolean isInclusive, boolean withAnimation) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (withAnimation) {
            fragmentTransaction.setCustomAnimations(jp.gartador.uesugishika.R.anim.fragment_slide_up_enter,
                                                    jp.gartador.uesugishika.R.anim.fragment_slide_up_exit,
                                                    jp.gartador.uesugishika.R.anim.fragment_slide_down_enter,
                                                    jp.gartador.uesugishika.R.anim.fragment_slide_down_exit);
        }

        // State loss is allowed, so this can run after onSaveInstanceState, at the cost of the
        // change possibly being lost on restore. The tag doubles as the back stack entry name.
        fragmentTransaction.replace(jp.gartador.uesugishika.R.id.container, fragment, tag)
          .addToBackStack(tag)
          .commitAllowingStateLoss();
    }

	/**
	 * Shows a confirm dialog with a centred message. On confirm it removes the given shop's stored
	 * entry and reloads the apple car top's and the omise search top's lists when those screens
	 * are set.
	 */
	public void showConfirmDialog(String title, String message, String POSITIVE_TEXT,
								  String NEGATIVE_TEXT, final Shop shopInfo2) {
		AlertDialog.Builder newAlert = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(POSITIVE_TEXT,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int whichButton) {
								// The positive button removes the stored item by its id and clears
								// its app's data, then reloads each top that is set.
								removeStoredItem(String.valueOf(shopInfo2.getId()), String.valueOf(shopInfo2.getAppId()));

								if (appleCarBackFragment != null){
									appleCarBackFragment.refresh();
								}
								if (omiseSearchFragment2 != null){
									omiseSearchFragment2.refreshFavourites();
								}

							}
						}
				)
				.setNegativeButton(NEGATIVE_TEXT, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// setCancelable is applied after show(), so the back key cannot dismiss the dialog; only
		// the two buttons close it.
		AlertDialog alert = newAlert.show();
		alert.setCancelable(false);

		// The message view can only be looked up once the dialog is shown, because its layout is
		// inflated by show().
		final TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * The same dialog for a shop-list app's row (ShopListAdapter2). The lists it reloads after the
	 * removal (dialogFragment, fragmentV: the shop-list apps' screens) are not in the build.
	 */
	public void showConfirmDialog(String title, String message, String POSITIVE_TEXT,
								  String NEGATIVE_TEXT, final AppItem appItem) {
		AlertDialog.Builder newAlert = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(POSITIVE_TEXT,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int whichButton) {
								removeStoredItem(appItem.getItemCode(), String.valueOf(appItem.getItemId()));
							}
						}
				)
				.setNegativeButton(NEGATIVE_TEXT, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = newAlert.show();
		alert.setCancelable(false);

		TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

    /**
     * Keeps every stored item whose shop id differs from shopId, then clears the data, extras and
     * install and payment keys kept for toBeDeletedId.
     */
    public void removeStoredItem(String shopId, String toBeDeletedId) {
        Gson gson = new Gson();
        JSONArray storedJsonArray = new JSONArray();
        String storedJson = AppStorage.getInstance(appContext).loadAppList();

        ArrayList<Shop> sarray = new Gson().fromJson(storedJson,
                new TypeToken<List<Shop>>() {
                }.getType());

        // sarray is null when storedJson is empty or "null" text, and the loop is then skipped.
        if (sarray != null) {
            for (int i = 0; i < sarray.size(); i++) {
                if (!String.valueOf(sarray.get(i).getId()).equals(shopId)) {
                    String storeItemString = gson.toJson(sarray.get(i));
                    try {
                        storedJsonArray.put(new JSONObject(storeItemString));
                    } catch (JSONException e) {
                    }
                }
            }
        }

        AppStorage.getInstance(this).saveAppJson(storedJsonArray.toString());
        if (storedJsonArray != null) {
            Gson gson2 = new Gson();
            articleList = gson2.fromJson(storedJsonArray.toString(), new TypeToken<List<Shop>>() {
            }.getType());
        }
        // itemCount becomes the number of items left after removal, e.g. 3 stored with one
        // matching gives 2.
        itemCount = articleList.size();

        AppStorage.getInstance(this).setAppData(toBeDeletedId, "");

        String preKey = "INSTALL_TAG_" + toBeDeletedId;
        String futurePayTranId = "FuturePayRegist" + "_" + toBeDeletedId;
        // The preferences file is per app code and id, so only keys for toBeDeletedId are removed
        // here.
        SharedPreferences pref = getSharedPreferences(AppSession.getInstance().getAppCode() + "_"+ toBeDeletedId, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(preKey);
        editor.remove(futurePayTranId);
        editor.apply();
        AppStorage.getInstance(this).setAppExtra(toBeDeletedId, "");
    }

    /** The UI scale: the screen's width over the width the art is drawn for. */
    public float getScale() {
        return widthRatio;
    }

    public float getImageScale() {
        return widthRatio;
    }

    /** The screen's width in pixels. */
    public float getScreenWidth() {
        return scale;
    }

    public float getScreenHeight() {
        return screenHeight;
    }

    /** The folder of the unpacked common images for the app's language. */
    public String getCommonPath() {
        return getCommonDataDir();
    }

    public String getCommonDirPath() {
        return getCommonDataDir();
    }

    /**
     * The art's design factor: multiplied by getScale it turns design-pixel offsets into screen
     * pixels (the density bucket's scale, 1.0 for xhdpi).
     */
    public float getDesignRatio() {
        return densityScale;
    }

    public void openTicketDetail(int number) {
        // 指定されたチケットIDの項目を探す
        NewsItem.TicketEntry entry = null;
        List<NewsItem.TicketEntry> entries = ticketInfo.getEntries();
        // The first entry with a matching ticket ID is used. An unknown ID returns without
        // navigating.
        for (NewsItem.TicketEntry temp : entries) {
            if (temp.getTicketId()==number) {
                entry = temp;
                break;
            }
        }

        if (entry==null) {
            return;
        }

        int tempId = entry.getTicketId();
        int id = entry.getId();

        Bundle bundle = new Bundle();
        bundle.putInt("TICKET_ID", tempId);
        bundle.putInt("ID", id);

        // チケット詳細画面に遷移
        this.navigate("RootActivity", "move_ticket_detail", bundle);

    }

    /**
     * The server has marked a ticket read: the badges of the drawer, header and footer are drawn
     * again.
     */
    private void onTicketRead() {
        refreshFragments();
    }

    public void sendScreenView(String screenName) {
    	if(analyticsTracker==null){
    		GoogleAnalytics analytics = GoogleAnalytics.getInstance(RootActivityImpl.this);
	        analytics.setAppOptOut(analyticsOptOut);

	        analyticsTracker = analytics.newTracker(AppSession.getInstance().getTrackingId());
    	}
    	// Set screen name
        analyticsTracker.setScreenName(screenName);
        // Send a screen view
        analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
