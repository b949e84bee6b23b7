package jp.gartador.uesugishika.shop;

import android.content.Context;
import android.content.res.Resources;

import jp.gartador.uesugishika.R;

/**
 * The app's fixed configuration: its app id and branch, the server address and the paths under
 * it, the credentials, and the names of its preference files.
 *
 * The server address is the system property {@value #SERVER_URL_PROPERTY} when it is set, else
 * the string resource server_url. Call {@link #init(Context)} once at start so the resource can
 * be read; without it the built-in default {@value #DEFAULT_SERVER_URL} is used.
 */
public class AppSession {

    /** System property that overrides the server address. */
    public static final String SERVER_URL_PROPERTY = "uesugishika.server_url";
    /** Server address used when neither the property nor the resource is available. */
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:18080/";

    /** Id of this app on the server; the app's directories and preferences are keyed by it. */
    private static final String APP_ID = "1";
    /** 3 is the shop search (omise search) branch. */
    private static final int BRANCH_TYPE = 3;
    /** Client code of the app's owner, read into the activity's currentScreen. */
    private static final String CLIENT_CODE = "1";
    /** Prefix of every preference file the app names itself ("<prefix>_<appId>"). */
    private static final String PREFS_PREFIX = "uesugishika";

    private static final String AUTH_USER = "uesugishika";
    private static final String AUTH_PASSWORD = "uesugi-pass";
    /** The downloaded zips share the Basic-auth password. */
    private static final String ZIP_PASSWORD = AUTH_PASSWORD;
    /** AES key and IV of the settings files: 16 ASCII characters each. */
    private static final String CRYPT_KEY = "UesugiShikaKey16";
    private static final String CRYPT_IV = "UesugiShikaIv016";

    private static final String TRACKING_ID = "UA-00000000-1";

    private static final String TEMPLATE_PATH = "template/";
    private static final String BASE_THEME_PATH = "base_theme/";
    private static final String APPS_DATA_PATH = "apps_data/";
    private static final String UPDATE_PATH = "update/";
    private static final String CAR_INFO_PATH = "car_info/";
    private static final String IMAGE_PATH = "image/";
    private static final String MEMBER_ICON_PATH = "member_icon/";

    private static AppSession instance;

    private Context context;

    private AppSession(Context context) {
        this.context = context;
    }

    /** Creates the session, or gives the existing one the context; safe to call again. */
    public static synchronized void init(Context context) {
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null) {
            instance = new AppSession(appContext);
        } else if (appContext != null) {
            instance.context = appContext;
        }
    }

    /** Returns the session; one without a context is created when init has not run. */
    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession(null);
        }
        return instance;
    }

    /** True once init has given the session a context. */
    public static synchronized boolean isInitialized() {
        return instance != null && instance.context != null;
    }

    // ---- app id and branch

    /** The app's id ("1"). */
    public String getCode() {
        return APP_ID;
    }

    public String getAppId() {
        return getCode();
    }

    public String getAppCode() {
        return getCode();
    }

    /** App id used when no registered shop chooses one. */
    public String getDefaultAppId() {
        return getCode();
    }

    /** Suffix of the app's data directory "<app_name>_<suffix>": the app id. */
    public String getDirectorySuffix() {
        return getCode();
    }

    /** Id of the main app, whose shop ids are kept in storage. */
    public String getMainAppsId() {
        return getCode();
    }

    /** The app the shops' apps are combined in, sent with a new member: this app's id. */
    public String getCombinedApp() {
        return getCode();
    }

    /** Branch of the app: 1 my shop, 2 wagamachi, 3 shop search, 4 apple car. */
    public int getBranchType() {
        return BRANCH_TYPE;
    }

    /** The owner's client code; never null. */
    public String getCurrentScreen() {
        return CLIENT_CODE;
    }

    /** Whether the settings screen is offered (false puts the app in favourite mode). */
    public boolean isSettingEnabled() {
        return true;
    }

    // ---- preference file names

    /** Prefix of the app's preference files; every synonym below returns the same value. */
    public String getPrefix() {
        return PREFS_PREFIX;
    }

    public String getPreferencePrefix() {
        return getPrefix();
    }

    public String getPreferencesPrefix() {
        return getPrefix();
    }

    public String getPrefsPrefix() {
        return getPrefix();
    }

    public String getPrefPrefix() {
        return getPrefix();
    }

    public String getPreferenceKey() {
        return getPrefix();
    }

    public String getPreferenceName() {
        return getPrefix();
    }

    // ---- server

    /** Server address, always ending with "/". */
    public String getBaseUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY);
        if (url == null || url.trim().length() == 0) {
            url = readServerUrlResource();
        }
        if (url == null || url.trim().length() == 0) {
            url = DEFAULT_SERVER_URL;
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    public String getServerUrl() {
        return getBaseUrl();
    }

    private String readServerUrlResource() {
        Context c = context;
        if (c == null) {
            return null;
        }
        try {
            return c.getString(R.string.server_url);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** Settings files: base + this + "<appId>/<name>_<appId>.dat". */
    public String getTemplatePath() {
        return TEMPLATE_PATH;
    }

    /** template.zip: base + this + "device_type/android/...". */
    public String getBaseThemePath() {
        return BASE_THEME_PATH;
    }

    /** common.zip: base + this + "device_type/android/...". */
    public String getAppsDataPath() {
        return APPS_DATA_PATH;
    }

    /** Theme and template updates: base + this + "apps_id/...". */
    public String getUpdatePath() {
        return UPDATE_PATH;
    }

    public String getPathSuffix() {
        return getUpdatePath();
    }

    /** Badge and car info, posted as JSON: base + this. */
    public String getCarInfoPath() {
        return CAR_INFO_PATH;
    }

    /** Server images: base + this + "id/<imageId>". */
    public String getApiPath() {
        return IMAGE_PATH;
    }

    /** Member icons: base + this + "id/<userId>". */
    public String getMemberIconPath() {
        return MEMBER_ICON_PATH;
    }

    // ---- credentials

    /** User of the server's Basic auth. */
    public String getAuthUser() {
        return AUTH_USER;
    }

    public String getBasicAuthUser() {
        return getAuthUser();
    }

    public String getUserName() {
        return getAuthUser();
    }

    public String getLoginId() {
        return getAuthUser();
    }

    public String getUserId() {
        return getAuthUser();
    }

    /** Password of the server's Basic auth. */
    public String getAuthPassword() {
        return AUTH_PASSWORD;
    }

    public String getBasicAuthPassword() {
        return getAuthPassword();
    }

    public String getPassword() {
        return getAuthPassword();
    }

    /** Client of the car service's Basic auth: the server's auth user. */
    public String getClientId() {
        return getAuthUser();
    }

    public String getClientSecret() {
        return getAuthPassword();
    }

    /** Password of encrypted zips (the same as the Basic-auth password). */
    public String getZipPassword() {
        return ZIP_PASSWORD;
    }

    /** AES key of the settings files (16 ASCII characters). */
    public String getCryptKey() {
        return CRYPT_KEY;
    }

    /** AES IV of the settings files (16 ASCII characters). */
    public String getCryptIv() {
        return CRYPT_IV;
    }

    public String getKeyAlgorithm() {
        return getCryptKey();
    }

    public String getKeyString() {
        return getCryptIv();
    }

    /** Analytics tracking id. */
    public String getTrackingId() {
        return TRACKING_ID;
    }
}
