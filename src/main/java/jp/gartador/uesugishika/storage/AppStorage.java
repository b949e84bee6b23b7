package jp.gartador.uesugishika.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Collection;

/**
 * The app's persistent state, kept in one SharedPreferences file: the unpacked data
 * directories, the install and version state of each app id, the user, push and notice ids, the
 * saved shop list and small per-screen values.
 *
 * Values that belong to one app id are stored under "KEY_<appId>". Several names stand for one
 * value (for example isInstalled, isDownloadComplete and isAppRegistered); each group shares one
 * key.
 *
 * Image directories: the activity's setLocale stores the four unpacked directories, and every
 * image-dir getter returns one of them (with a trailing "/"):
 * <ul>
 * <li>template/&lt;lang&gt;/ (theme images: drawer, tab bar and top buttons):
 * getImageDirectory, getMenuImagePath</li>
 * <li>template/common/ (language-free theme images: bar backgrounds):
 * getBarImagePath, getNavigationPath</li>
 * <li>common/common/ (language-free parts: switches, arrows, cell backgrounds, lines):
 * getCommonImagePath, getCommonImageDir, getCommonPath, getCommonResourcePath</li>
 * <li>common/&lt;lang&gt;/ (screen images under omiseapp/, setting/, member/, gnote/, news/,
 * ticket/, beacon/, stamp/, common/): every other getter</li>
 * </ul>
 */
public class AppStorage {

    private static final String PREFS_NAME = "app_storage";

    // directories
    private static final String KEY_APP_DIR = "APP_DIR";
    private static final String KEY_TEMPLATE_DIR = "TEMPLATE_DIR";
    private static final String KEY_COMMON_DIR = "COMMON_DIR";
    private static final String KEY_TEMPLATE_COMMON_DIR = "TEMPLATE_COMMON_DIR";
    private static final String KEY_COMMON_COMMON_DIR = "COMMON_COMMON_DIR";

    // per app id
    private static final String KEY_LANGUAGE = "LANGUAGE";
    private static final String KEY_INSTALLED = "INSTALLED";
    private static final String KEY_COMMON_READY = "COMMON_READY";
    private static final String KEY_DIRECTORY_CREATED = "DIRECTORY_CREATED";
    private static final String KEY_THEME_DOWNLOADED = "THEME_DOWNLOADED";
    private static final String KEY_SERVER_VERSION = "SERVER_VERSION";
    private static final String KEY_SERVER_THEME_VERSION = "SERVER_THEME_VERSION";
    private static final String KEY_THEME_VERSION = "THEME_VERSION";
    private static final String KEY_APPS_VERSION = "APPS_VERSION";
    private static final String KEY_THEME_ID = "THEME_ID";
    private static final String KEY_COLOR_TEXT = "COLOR_TEXT";
    private static final String KEY_RETRY_MESSAGE = "RETRY_MESSAGE";
    private static final String KEY_RETRY_COUNT = "RETRY_COUNT";
    private static final String KEY_USER_ID = "USER_ID";
    private static final String KEY_MEMBER_ID = "MEMBER_ID";
    private static final String KEY_CHECK_IN_CODE = "CHECK_IN_CODE";
    private static final String KEY_PUSH_NEWS_ID = "PUSH_NEWS_ID";
    private static final String KEY_PUSH_COUPON_ID = "PUSH_COUPON_ID";
    private static final String KEY_PUSH_TICKET_ID = "PUSH_TICKET_ID";
    private static final String KEY_SLIDE_MENU = "SLIDE_MENU";
    private static final String KEY_BADGE_SETTING = "BADGE_SETTING";
    private static final String KEY_BADGE_COUNT = "BADGE_COUNT";
    private static final String KEY_TICKET_BADGE = "TICKET_BADGE";
    private static final String KEY_POINT_ENABLED = "POINT_ENABLED";
    private static final String KEY_FUTUREPAY_ENABLED = "FUTUREPAY_ENABLED";
    private static final String KEY_TICKET_ENABLED = "TICKET_ENABLED";

    // whole app
    private static final String KEY_APP_READY = "APP_READY";
    private static final String KEY_FROM_NOTIFICATION = "FROM_NOTIFICATION";
    private static final String KEY_SETTINGS_LOADED = "SETTINGS_LOADED";
    private static final String KEY_PUSH_LAUNCHED = "PUSH_LAUNCHED";
    private static final String KEY_PUSH_DEVICE_ID = "PUSH_DEVICE_ID";
    private static final String KEY_SAVED_SHOPS = "SAVED_SHOPS";
    private static final String KEY_SHOP_ORDER = "SHOP_ORDER";
    private static final String KEY_SHOP_IDS = "SHOP_IDS";
    private static final String KEY_SHOP_VERSION = "SHOP_VERSION";
    private static final String KEY_SHOP_ID = "SHOP_ID";
    private static final String KEY_SELECTED_SHOP = "SELECTED_SHOP";
    private static final String KEY_CUSTOMER_IDS = "CUSTOMER_IDS";
    private static final String KEY_CAR_IMAGE = "CAR_IMAGE";
    private static final String KEY_VISIT_COUNTER = "VISIT_COUNTER";
    private static final String KEY_APP_DATA = "APP_DATA";
    private static final String KEY_APP_EXTRA = "APP_EXTRA";
    private static final String KEY_MYCAR_INFO = "MYCAR_INFO";

    /** Version strings are parsed as floats, so an unknown version reads as this. */
    private static final String DEFAULT_VERSION = "1.0";
    /** Download retries allowed when the server named no other count. */
    private static final int DEFAULT_RETRY_COUNT = 3;

    private static AppStorage instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AppStorage(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Returns the storage of the context's application. */
    public static synchronized AppStorage getInstance(Context context) {
        // The application context lives as long as the process, so the static instance holds no
        // activity. When getApplicationContext gives null, the passed context is kept as it is.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // A new instance is made only when the stored one was built for a different context. Both
        // instances read the same "app_storage" file.
        if (instance == null || instance.context != appContext) {
            instance = new AppStorage(appContext);
        }
        return instance;
    }

    // ---- plain access

    private static String key(String name, String appId) {
        // Builds the per-app key: key("INSTALLED", "12") gives "INSTALLED_12". A null app id gives
        // "INSTALLED_null" and "" gives "INSTALLED_", each a separate key. The same helper builds
        // the car keys, for example "CAR_IMAGE_<carId>".
        return name + "_" + appId;
    }

    private String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Null removes the key, so the getter's default comes back: after setServerVersion(id,
        // null), getServerVersion returns "1.0". An empty string is stored as it is, and the same
        // getter then returns "".
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply updates the in-memory values at once and writes to disk later. Each put uses its
        // own editor, so two puts in a row, as in setInstalled, are two separate writes rather
        // than one.
        editor.apply();
    }

    private boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** Stores a value under its own key (the maintenance dates use this). */
    public void saveValue(String key, String value) {
        // The key is used exactly as given, with no app id suffix. A key equal to one of the names
        // above, such as "SHOP_ID", would overwrite that value.
        putString(key, value);
    }

    /** The value saved under key by saveValue, or "". */
    private String getValue(String key) {
        return getString(key, "");
    }

    // ---- directories (set by the activity's setLocale)

    public void setAppDir(String path) {
        putString(KEY_APP_DIR, path);
    }

    /** Stores the template/&lt;lang&gt;/ directory. */
    public void setTemplateDir(String path) {
        putString(KEY_TEMPLATE_DIR, path);
    }

    /** Stores the common/&lt;lang&gt;/ directory. */
    public void setCommonDir(String path) {
        putString(KEY_COMMON_DIR, path);
    }

    /** Stores the template/common/ directory. */
    public void setCommonTemplateDir(String path) {
        putString(KEY_TEMPLATE_COMMON_DIR, path);
    }

    /** Stores the common/common/ directory. */
    public void setCommonCommonDir(String path) {
        putString(KEY_COMMON_COMMON_DIR, path);
    }

    private String templateDir() {
        return getString(KEY_TEMPLATE_DIR, "");
    }

    private String templateCommonDir() {
        return getString(KEY_TEMPLATE_COMMON_DIR, "");
    }

    private String commonDir() {
        return getString(KEY_COMMON_DIR, "");
    }

    private String commonCommonDir() {
        return getString(KEY_COMMON_COMMON_DIR, "");
    }

    /** Name of the app's language folder under common/: its language. */
    public String getCommonDirName(String appId) {
        // This reads the same key as getLanguage, so it is "" before setLanguage and then gives no
        // folder name.
        return getLanguage(appId);
    }

    // template/<lang>/

    public String getImageDirectory() {
        return templateDir();
    }

    public String getMenuImagePath() {
        return templateDir();
    }

    // template/common/

    public String getBarImagePath() {
        return templateCommonDir();
    }

    public String getNavigationPath() {
        return templateCommonDir();
    }

    // common/common/

    public String getCommonImagePath() {
        return commonCommonDir();
    }

    public String getCommonImageDir() {
        return commonCommonDir();
    }

    public String getCommonPath() {
        return commonCommonDir();
    }

    public String getCommonResourcePath() {
        return commonCommonDir();
    }

    // common/<lang>/

    public String getImagePath() {
        return commonDir();
    }

    public String getImageDir() {
        return commonDir();
    }

    public String getImageDirPath() {
        return commonDir();
    }

    public String getImageRootPath() {
        return commonDir();
    }

    public String getAppImagePath() {
        return commonDir();
    }

    public String getBaseImageDir() {
        return commonDir();
    }

    public String getBasePath() {
        return commonDir();
    }

    public String getCachePath() {
        return commonDir();
    }

    public String getContentsPath() {
        return commonDir();
    }

    public String getDataDirectory() {
        return commonDir();
    }

    public String getDataPath() {
        return commonDir();
    }

    public String getDir() {
        return commonDir();
    }

    public String getIconDir() {
        return commonDir();
    }

    public String getOmiseImageDir() {
        return commonDir();
    }

    public String getResourceDirPath() {
        return commonDir();
    }

    public String getResourceDirectory() {
        return commonDir();
    }

    public String getResourcePath() {
        return commonDir();
    }

    public String getResourceRootPath() {
        return commonDir();
    }

    public String getRootDir() {
        return commonDir();
    }

    public String getShopPath() {
        return commonDir();
    }

    // ---- language

    /** The app's language code, or "" when none has been chosen. */
    public String getLanguage(String appId) {
        return getString(key(KEY_LANGUAGE, appId), "");
    }

    public void setLanguage(String appId, String language) {
        putString(key(KEY_LANGUAGE, appId), language);
    }

    public void saveLanguage(String appId, String language) {
        setLanguage(appId, language);
    }

    // ---- install state

    /** Whether the app's template and common data are unpacked and complete. */
    public boolean isInstalled(String appId) {
        // Returns false for an app id that was never marked, as every boolean here does.
        return getBoolean(key(KEY_INSTALLED, appId));
    }

    /** Marks the app's data complete or not; it also sets the flag read by isAppReady. */
    public void setInstalled(String appId, boolean installed) {
        putBoolean(key(KEY_INSTALLED, appId), installed);
        // APP_READY is one whole-app key, so the last call for any app id decides isAppReady.
        // setInstalled("A", true) followed by setInstalled("B", false) leaves isAppReady false
        // even though A is installed.
        putBoolean(KEY_APP_READY, installed);
    }

    public boolean isDownloadComplete(String appId) {
        // isDownloadComplete, setDownloadComplete, setReady and isAppRegistered all use
        // INSTALLED_<appId>, and the setters among them also change APP_READY.
        return isInstalled(appId);
    }

    public void setDownloadComplete(String appId, boolean complete) {
        setInstalled(appId, complete);
    }

    public void setReady(String appId, boolean ready) {
        setInstalled(appId, ready);
    }

    public boolean isAppRegistered(String appId) {
        return isInstalled(appId);
    }

    /** Whether the app whose install state changed last is complete. */
    public boolean isAppReady() {
        return getBoolean(KEY_APP_READY);
    }

    /** Marks the common data unpacked. */
    public void setCommonReady(String appId, boolean ready) {
        putBoolean(key(KEY_COMMON_READY, appId), ready);
    }

    public boolean isDirectoryCreated(String appId) {
        return getBoolean(key(KEY_DIRECTORY_CREATED, appId));
    }

    public void setDirectoryCreated(String appId, boolean created) {
        putBoolean(key(KEY_DIRECTORY_CREATED, appId), created);
    }

    public void setThemeDownloaded(String appId, boolean downloaded) {
        putBoolean(key(KEY_THEME_DOWNLOADED, appId), downloaded);
    }

    // ---- versions (strings that are parsed as floats)

    /** Asset version the server announced (GET_VERSION_UPDATE "version"). */
    public String getServerVersion(String appId) {
        // A missing or removed version reads as "1.0", the same default the installed versions
        // have, so the two read as equal until one side is stored.
        return getString(key(KEY_SERVER_VERSION, appId), DEFAULT_VERSION);
    }

    public void setServerVersion(String appId, String version) {
        putString(key(KEY_SERVER_VERSION, appId), version);
    }

    /** Theme version the server announced (GET_VERSION_UPDATE "theme_version"). */
    public String getServerThemeVersion(String appId) {
        return getString(key(KEY_SERVER_THEME_VERSION, appId), DEFAULT_VERSION);
    }

    public void setServerThemeVersion(String appId, String version) {
        putString(key(KEY_SERVER_THEME_VERSION, appId), version);
    }

    /** Installed asset version, compared with getServerVersion. */
    public String getThemeVersion(String appId) {
        return getString(key(KEY_THEME_VERSION, appId), DEFAULT_VERSION);
    }

    public void setThemeVersion(String appId, String version) {
        putString(key(KEY_THEME_VERSION, appId), version);
    }

    public void setAssetVersion(String appId, String version) {
        // setAssetVersion writes THEME_VERSION_<appId>, the same value getThemeVersion returns.
        setThemeVersion(appId, version);
    }

    /** Installed app-data version, compared with getServerThemeVersion. */
    public String getAppsVersion(String appId) {
        return getString(key(KEY_APPS_VERSION, appId), DEFAULT_VERSION);
    }

    public void setAppsVersion(String appId, String version) {
        putString(key(KEY_APPS_VERSION, appId), version);
    }

    public String getAppVersion(String appId) {
        return getAppsVersion(appId);
    }

    public void setLastKnownImage(String appId, String version) {
        // setLastKnownImage writes APPS_VERSION_<appId>, the value that getAppsVersion and
        // getAppVersion return.
        setAppsVersion(appId, version);
    }

    /** Stores the installed theme id. */
    public void setTemplateDir(String appId, String themeId) {
        // Unlike the one-argument setTemplateDir, this overload leaves TEMPLATE_DIR alone. It
        // writes THEME_ID_<appId>, which getThemeId reads back.
        putString(key(KEY_THEME_ID, appId), themeId);
    }

    /** The installed theme id, or "" before the first install. */
    public String getThemeId(String appId) {
        return getString(key(KEY_THEME_ID, appId), "");
    }

    public void setColorText(String appId, String colorText) {
        putString(key(KEY_COLOR_TEXT, appId), colorText);
    }

    // ---- download retries

    public void setRetryMessage(String appId, String message) {
        putString(key(KEY_RETRY_MESSAGE, appId), message);
    }

    public void setRetryCount(String appId, int count) {
        // The count is stored as an int, and reading RETRY_COUNT_<appId> with getString would
        // throw ClassCastException.
        prefs.edit().putInt(key(KEY_RETRY_COUNT, appId), count).apply();
    }

    /** Download failures allowed before the network error shows (3 unless the server said). */
    public int getRetryLimit(String appId) {
        return prefs.getInt(key(KEY_RETRY_COUNT, appId), DEFAULT_RETRY_COUNT);
    }

    // ---- settings reload

    /**
     * Marks that the app was opened from a notification (or another new intent), which asks for
     * the settings to be loaded again for the app id it carries.
     */
    public void setFromNotification(boolean fromNotification) {
        // Both flags go through one editor, so they are written together. SETTINGS_LOADED is set
        // to true here so the request counts at once, even when an earlier load left it false.
        prefs.edit()
                .putBoolean(KEY_FROM_NOTIFICATION, fromNotification)
                .putBoolean(KEY_SETTINGS_LOADED, true)
                .apply();
    }

    /** Whether a notification asked for the settings and no load has taken that request yet. */
    public boolean needsCustomize() {
        // SETTINGS_LOADED defaults to true, so before any load the notification flag alone
        // decides. setFromNotification(true) followed by setSettingsLoaded(false) makes this
        // false. FROM_NOTIFICATION stays set, so a later setSettingsLoaded(true) makes it true
        // again until setFromNotification(false) is called.
        return getBoolean(KEY_FROM_NOTIFICATION) && prefs.getBoolean(KEY_SETTINGS_LOADED, true);
    }

    /**
     * Records whether the current settings are loaded; false (a load for the request has
     * started) ends the request made by setFromNotification.
     */
    public void setSettingsLoaded(boolean loaded) {
        putBoolean(KEY_SETTINGS_LOADED, loaded);
    }

    // ---- the saved shop (app) list, a JSON array

    /** The user's saved shops as a JSON array, or "" when none were saved. */
    public String loadAppList() {
        return getString(KEY_SAVED_SHOPS, "");
    }

    public void saveAppJson(String json) {
        // Every shop-list getter and setter below reads or writes this one SAVED_SHOPS key. Null
        // removes it, so loadAppList returns "" again.
        putString(KEY_SAVED_SHOPS, json);
    }

    public String getSavedItemsJson() {
        return loadAppList();
    }

    public String getRegisteredShops() {
        return loadAppList();
    }

    public String getRegisteredShopsJson() {
        return loadAppList();
    }

    public String getFavouriteShopsJson() {
        return loadAppList();
    }

    public String getFavouriteStoreList() {
        return loadAppList();
    }

    public String getFavouriteJson() {
        return loadAppList();
    }

    public String getShopList() {
        return loadAppList();
    }

    public String getShopListJson() {
        return loadAppList();
    }

    public String loadShopList() {
        return loadAppList();
    }

    public void setShopList(String json) {
        saveAppJson(json);
    }

    public void setShopListJson(String json) {
        saveAppJson(json);
    }

    /** Stores the order of the saved shops (a JSON array of ids). */
    public void setShopOrderJson(String json) {
        // SHOP_ORDER is kept apart from SAVED_SHOPS, and setShopList leaves it unchanged.
        putString(KEY_SHOP_ORDER, json);
    }

    public void setShopSortOrder(String json) {
        setShopOrderJson(json);
    }

    /** The saved shops are the shops the user visited and registered. */
    public String getVisitedItemsJson() {
        return loadAppList();
    }

    public void setVisitedItemsJson(String json) {
        saveAppJson(json);
    }

    /** The order the next visited shop takes, counting up from 0. */
    public int getVisitCounter() {
        // The counter starts at 0 when nothing was stored, and it is stored as an int.
        return prefs.getInt(KEY_VISIT_COUNTER, 0);
    }

    public void setVisitCounter(int counter) {
        prefs.edit().putInt(KEY_VISIT_COUNTER, counter).apply();
    }

    /** Stores an app's own data; "" clears it (a removed shop's app). */
    public void setAppData(String appId, String data) {
        putString(key(KEY_APP_DATA, appId), data);
    }

    /** Stores an app's extra data; "" clears it. */
    public void setAppExtra(String appId, String extra) {
        putString(key(KEY_APP_EXTRA, appId), extra);
    }

    /** Stores the main app's shop ids as a JSON array. */
    public void setShopIds(Collection<?> shopIds) {
        // Null removes SHOP_IDS. Anything else is stored as Gson's JSON: a list of "3" and "7"
        // gives ["3","7"], and a list of 3 and 7 gives [3,7].
        putString(KEY_SHOP_IDS, shopIds == null ? null : new Gson().toJson(shopIds));
    }

    /** Version of the imported shop CSV, or "". */
    public String getShopVersion() {
        return getString(KEY_SHOP_VERSION, "");
    }

    public void setShopVersion(String version) {
        putString(KEY_SHOP_VERSION, version);
    }

    /** Id of the shop whose logo the header shows, or "". */
    public String getShopId() {
        return getString(KEY_SHOP_ID, "");
    }

    public String getFavoriteStoreId() {
        return getShopId();
    }

    /** The member card's chosen shop as "id,name", or "". */
    public String getSelectedShop() {
        return getString(KEY_SELECTED_SHOP, "");
    }

    public void setCustomerIds(String ids) {
        putString(KEY_CUSTOMER_IDS, ids);
    }

    // ---- user and members

    /** The app's user id, or "" when no user is registered on this device. */
    public String getUserId(String appId) {
        return getString(key(KEY_USER_ID, appId), "");
    }

    public void saveUserId(String appId, String userId) {
        putString(key(KEY_USER_ID, appId), userId);
    }

    /** The user id already stored for the app, which a restore would replace. */
    public String getBackupId(String appId) {
        // This reads the same USER_ID_<appId> key that restoreUser writes, so it returns the id a
        // restore replaces.
        return getUserId(appId);
    }

    /** Makes userId the app's user again. */
    public void restoreUser(String appId, String userId) {
        saveUserId(appId, userId);
    }

    /** The member number (member id) the server gave for an app, or "". */
    public String getMemberNumber(String appId) {
        return getString(key(KEY_MEMBER_ID, appId), "");
    }

    public String loadMemberNumber(String appId) {
        return getMemberNumber(appId);
    }

    public String getMemberKey(String appId) {
        return getMemberNumber(appId);
    }

    /** The check-in code of the app, or "". */
    public String getCheckInCode(String appId) {
        return getString(key(KEY_CHECK_IN_CODE, appId), "");
    }

    // ---- push and notices

    /** The push device token, or "". */
    public String getPushDeviceId() {
        return getString(KEY_PUSH_DEVICE_ID, "");
    }

    /** Stores a pushed news id and marks the app as launched by a push. */
    public void saveNewsId(String appId, String newsId) {
        putString(key(KEY_PUSH_NEWS_ID, appId), newsId);
        // PUSH_LAUNCHED is a whole-app flag. It stays true until setPushLaunched(false), whichever
        // of the three saves set it.
        setPushLaunched(true);
    }

    public void saveCouponId(String appId, String couponId) {
        putString(key(KEY_PUSH_COUPON_ID, appId), couponId);
        setPushLaunched(true);
    }

    public void saveTicketId(String appId, String ticketId) {
        putString(key(KEY_PUSH_TICKET_ID, appId), ticketId);
        setPushLaunched(true);
    }

    /** The pushed news id, or the text "null" when there is none. */
    public String getPushNewsId(String appId) {
        // The default is the four-letter text "null", not "" or Java null. Storing null removes
        // the key and brings this default back.
        return getString(key(KEY_PUSH_NEWS_ID, appId), "null");
    }

    public String getPushCouponId(String appId) {
        return getString(key(KEY_PUSH_COUPON_ID, appId), "null");
    }

    public String getPushTicketId(String appId) {
        return getString(key(KEY_PUSH_TICKET_ID, appId), "null");
    }

    public boolean isPushLaunched() {
        return getBoolean(KEY_PUSH_LAUNCHED);
    }

    public void setPushLaunched(boolean launched) {
        putBoolean(KEY_PUSH_LAUNCHED, launched);
    }

    // ---- menus and badges

    /** Stores the app's drawer menu (a JSON array of button configs). */
    public void saveSlideMenu(String appId, String json) {
        putString(key(KEY_SLIDE_MENU, appId), json);
    }

    /** The app's drawer menu JSON, or "". */
    public String getSlideMenuJson(String appId) {
        return getString(key(KEY_SLIDE_MENU, appId), "");
    }

    public String getDrawerMenuJson(String appId) {
        return getSlideMenuJson(appId);
    }

    public String loadMenuJson(String appId) {
        return getSlideMenuJson(appId);
    }

    /** The app's badge setting; "" turns the drawer badges off. */
    public String getBadgeSetting(String appId) {
        return getString(key(KEY_BADGE_SETTING, appId), "");
    }

    public void setBadgeCount(String appId, int count) {
        prefs.edit().putInt(key(KEY_BADGE_COUNT, appId), count).apply();
    }

    /** Stores the ticket badge; null clears it. */
    public void setTicketBadge(String appId, String badge) {
        // putString removes the key when the badge is null.
        putString(key(KEY_TICKET_BADGE, appId), badge);
    }

    public boolean isPointEnabled(String appId) {
        return getBoolean(key(KEY_POINT_ENABLED, appId));
    }

    public boolean isFuturePayEnabled(String appId) {
        return getBoolean(key(KEY_FUTUREPAY_ENABLED, appId));
    }

    public boolean isTicketEnabled(String appId) {
        return getBoolean(key(KEY_TICKET_ENABLED, appId));
    }

    // ---- my car

    /** The saved car login, {"car_no": ..., "phone_no": ...}; "" or "{}" while logged out. */
    public String getMyCarInfo() {
        return getString(KEY_MYCAR_INFO, "");
    }

    public String getCarDataJson() {
        return getMyCarInfo();
    }

    public void saveMyCarInfo(String json) {
        putString(KEY_MYCAR_INFO, json);
    }

    /** The picked image URI of a car, or "". */
    public String getCarImagePath(String carId) {
        return getString(key(KEY_CAR_IMAGE, carId), "");
    }

    public void saveCarImagePath(String carId, String uri) {
        putString(key(KEY_CAR_IMAGE, carId), uri);
    }

    public void setCarImage(String carId, String uri) {
        saveCarImagePath(carId, uri);
    }

    /** Maintenance dates, stored by saveValue under "DATE_..._MYCAR_<carId>"; "" when unset. */
    public String getAirFilterDate(String key) {
        // The key is taken whole and is not built with an app id, so it must match the key given
        // to saveValue. The six getters differ only in name.
        return getValue(key);
    }

    public String getBatteryDate(String key) {
        return getValue(key);
    }

    public String getEngineOilDate(String key) {
        return getValue(key);
    }

    public String getOilFilterDate(String key) {
        return getValue(key);
    }

    public String getWasherDate(String key) {
        return getValue(key);
    }

    public String getWiperDate(String key) {
        return getValue(key);
    }
}
