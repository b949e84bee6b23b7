/*
 * Acts as the app's central screen and response hub. Static holders keep the parsed server data
 * that the rest of the app reads, and onApiResponse fills them. It picks a branch by request type,
 * parses the message into the matching holder, may send a follow-up request or open a screen, and
 * then hides the loading dialog and passes the response to dispatchRequest. Startup runs as a
 * chain: a RETRY_DOWNLOAD response requests GET_VERSION_UPDATE, and its response requests
 * GET_TEMPLATE_ID. That branch compares stored and server versions and then starts a full
 * download, a theme or template update task, or the base theme event. Two inner classes drive a
 * WebView login: one injects a script that alerts the first code element's text, and the other
 * catches that alert and forwards the text as a PIN code.
 */
package jp.gartador.uesugishika;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.beacon.BeaconNotifier;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.util.CommonUtil;
import jp.gartador.uesugishika.fragment.CouponFragment;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.HistoryFragment;
import jp.gartador.uesugishika.fragment.NewsFragment;
import jp.gartador.uesugishika.fragment.ShopDetailFragment;
import jp.gartador.uesugishika.fragment.ShopListFragment;
import jp.gartador.uesugishika.fragment.StampFragment;
import jp.gartador.uesugishika.fragment.address.AddressFormFragment;
import jp.gartador.uesugishika.fragment.myshop.MyShopListFragment;
import jp.gartador.uesugishika.fragment.stamp.QRCodeStampFragmentImpl;
import jp.gartador.uesugishika.fragment.ticket.QRCodeTicketFragmentImpl;
import jp.gartador.uesugishika.fragment.ticket.TicketListFragment;
import jp.gartador.uesugishika.fragment.ticket.TicketUseFragmentImpl;
import jp.gartador.uesugishika.network.api.ApiRequester;
import jp.gartador.uesugishika.prefs.AppStorage;
import jp.gartador.uesugishika.response.ResponseHandler;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppConfig;
import jp.gartador.uesugishika.shop.AppConfig3;
import jp.gartador.uesugishika.shop.AppItem;
import jp.gartador.uesugishika.shop.AppsInfo;
import jp.gartador.uesugishika.shop.BaseInfo;
import jp.gartador.uesugishika.shop.BeaconAdInfo;
import jp.gartador.uesugishika.shop.BeaconRegistry;
import jp.gartador.uesugishika.shop.CallbackTask;
import jp.gartador.uesugishika.shop.CautionInfo;
import jp.gartador.uesugishika.shop.CouponItem;
import jp.gartador.uesugishika.shop.CouponListInfo;
import jp.gartador.uesugishika.shop.FavoriteInfo;
import jp.gartador.uesugishika.shop.FooterStateHolder;
import jp.gartador.uesugishika.shop.ItemListHolder;
import jp.gartador.uesugishika.shop.LanguageInfo;
import jp.gartador.uesugishika.shop.MemberItem;
import jp.gartador.uesugishika.shop.MenuData;
import jp.gartador.uesugishika.shop.MenuItemData;
import jp.gartador.uesugishika.shop.MyCarInfo;
import jp.gartador.uesugishika.shop.NewsItem;
import jp.gartador.uesugishika.shop.PaymentInfo;
import jp.gartador.uesugishika.shop.ResponseStatus;
import jp.gartador.uesugishika.shop.ServerConfig;
import jp.gartador.uesugishika.shop.ShopCategory;
import jp.gartador.uesugishika.shop.ShopInfo;
import jp.gartador.uesugishika.shop.ShopInfo2;
import jp.gartador.uesugishika.shop.ShopMenu;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Registers as the listener for sensor, Google API client, beacon, dialog, fragment and
 * ApiRequester callbacks. Every request sent with this activity as its callback comes back to
 * onApiResponse below.
 */
public class RootActivityImpl extends FragmentActivity implements
        SensorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconHost.BeaconCallback,
        BaseFragment.ActionDialogCallback,
        FragmentCallback.FragmentListener,
        ApiRequester.ApiResponseCallback {
    /**
     * These static holders outlive any single activity instance and are shared app-wide. appInfo,
     * userInfo, registUserInfo and syncWorker have no initializer, so they must be assigned before
     * a response of their type arrives. Otherwise the clear or parse call on them throws a
     * NullPointerException.
     */
    public static AppsInfo appInfo;
    public static AccountInfo userInfo;
    public static AccountInfo registUserInfo;
    public static MemberItem syncWorker;
    /**
     * Language code used in the download and update URLs. It is set by GET_LANGUAGE when the
     * server offers exactly one language.
     */
    public static String language;
    /**
     * Folder in which the .nomedia marker file is created on first download.
     */
    public static String baseDir;
    /**
     * Set from theme_id in GET_TEMPLATE_ID and compared with the stored theme id to decide whether
     * local content is stale.
     */
    public static String templateDir;
    /**
     * Set from color_text in GET_TEMPLATE_ID, together with the two menu style values below.
     */
    public static String colorText;
    public static String bgColorMenu;
    public static String bgOpacityMenu;
    public static boolean globalFlag;
    /**
     * Sent as device_resolution in the version request parameters and built into every download
     * URL.
     */
    private static String deviceResolution;
    /**
     * These holders are created eagerly. Most response branches clear or reset a holder before
     * parsing into it, so entries from an earlier response do not mix with the new ones.
     */
    public static ItemListHolder itemList = new ItemListHolder();
    public static CautionInfo cutionInfo = new CautionInfo();
    public static BaseInfo baseInfo = new BaseInfo();
    public static FooterStateHolder sessionHolder = new FooterStateHolder();
    public static MenuItemData stampQuantityInfo = new MenuItemData();
    public static AppItem prefsHolder = new AppItem();
    public static ShopInfo couponInfo = new ShopInfo();
    public static ShopInfo2 appsDetailInfo = new ShopInfo2();
    public static ShopCategory extraInfo = new ShopCategory();
    public static FavoriteInfo favoriteInfo = new FavoriteInfo();
    public static ShopMenu menuInfo = new ShopMenu();
    public static CouponItem eventRouter = new CouponItem();
    public static CouponListInfo couponListInfo = new CouponListInfo();
    public static BeaconAdInfo beaconAdInfo = new BeaconAdInfo();
    public static AppConfig3 beaconInfo = new AppConfig3();
    public static CallbackTask stampCouponInfo = new CallbackTask();
    public static LanguageInfo languageInfo = new LanguageInfo();
    public static MenuData pointInfo = new MenuData();
    public static NewsItem ticketInfo = new NewsItem();
    public static PaymentInfo shopCodeList = new PaymentInfo();
    public static AppConfig memberStatus = new AppConfig();
    public static BeaconRegistry sessionStore = new BeaconRegistry();
    public static MyCarInfo myCarInfo = new MyCarInfo();
    public boolean flagC;
    public boolean flagD;
    public MyShopListFragment dialogFragment;
    /**
     * Sends the follow-up requests. Passing this activity as the callback routes each answer back
     * into onApiResponse.
     */
    public ApiRequester networkClient;
    public ShopDetailFragment shopDetailFragment;
    public ShopListFragment shopListFragment;
    public AddressFormFragment addressForm;
    /**
     * Copied from appInfo each time an APPS_REQUEST response is parsed.
     */
    boolean isPaymentEnabled;
    /**
     * Holds the root elements of the most recently parsed XML response. Each of the three XML
     * branches overwrites it.
     */
    NodeList rootNodes;
    /**
     * Key under which AppStorage keeps this app's values. It is also sent as apps_id in requests
     * and URLs.
     */
    public String appId;
    private Context appContext;
    Resources resources;
    private FragmentManager fragmentManager;
    private StampFragment stampFragment;
    private HistoryFragment historyFragment;
    /**
     * GET_TEMPLATE_ID checks whether these local files exist. A missing appDir, both cache files
     * missing, or both image files missing marks the download as incomplete.
     */
    private File appDir;
    private File cacheFileA;
    private File cacheFileB;
    private File imageFileA;
    private File imageFileB;
    private File noMediaDir;
    /**
     * Built only on the full-download path of GET_TEMPLATE_ID.
     */
    private String languageUrl;
    private String appsUrl;
    /**
     * Update URLs, rebuilt only when a server version is ahead of a stored one. Otherwise they
     * keep their previous values.
     */
    private String appUpdateUrl;
    private String themeUpdateUrl;
    /**
     * Filled in GET_TEMPLATE_ID. appVersion2 gets the stored apps version, lastKnownImage the
     * server theme version, and lastKnownLink the stored theme version.
     */
    private String appVersion2;
    private String lastKnownImage;
    private String lastKnownLink;
    private NewsFragment newsFragment;
    private TicketListFragment ticketListFragment;
    private CouponFragment couponFragment2;
    /**
     * Server version string from the last GET_VERSION_UPDATE, as stored in AppStorage.
     */
    private String assetVersion;
    /**
     * Float forms of the four version strings. menuVersionValue (server theme) is compared with
     * appVersionValue (stored apps), and assetVersionValue (server) with templateLocalVersion
     * (stored theme).
     */
    private float appVersionValue;
    private float menuVersionValue;
    private float templateLocalVersion;
    private float assetVersionValue;
    public boolean flagH;
    public DrawerLayout drawerLayout;
    public CommonUtil commonUtil;
    CookieManager cookieManager;
    public int valueV;
    public boolean flagZ;
    public final String fixedText;
    public boolean flagF;
    public boolean flagG;
    public boolean flagI;
    boolean flagJ;
    int valueL;
    public final int valueM;
    public final int valueN;
    public final int valueO;
    public boolean flagS;
    public float valueT;
    public boolean isLoaded;
    public boolean flagX;
    public final boolean flagY;
    public boolean flagK;
    public String textO;
    public String textP;
    /**
     * When true, each APPS_REQUEST response also calls appInfo.checkIn.
     */
    private boolean hasCheckIn;
    boolean flagR;
    public int valueS;
    /**
     * When true, the STAMP_QUANTITY, TIMELINE_REQUEST, NEWS_REQUEST, COUPON_REQUEST and
     * TICKET_REQUEST branches open their screen after parsing. The posted Runnable resets this
     * flag to false.
     */
    public boolean isPendingNavigation;
    /**
     * Key that ZUTTORIDE_LOGIN uses to store the member id and to add to the saved list of login
     * ids.
     */
    public String currentScreenId;

    /**
     * Catches the alert raised by the script that onPageFinished injects. It hides the WebView,
     * confirms the alert so the page's script can continue, and forwards any non-empty message as
     * the PIN code.
     */
    private class TwitterChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The WebView is hidden whether or not a PIN follows, so the login page disappears
            // once any alert fires.
            RootActivityImpl.this.twitterWebView.setVisibility(View.INVISIBLE);
            result.confirm();
            // A null or empty alert text is not forwarded, so onPinCodeReceived never sees an
            // empty PIN.
            if (message != null && message.length() != 0) {
                RootActivityImpl.this.twitterLogin.onPinCodeReceived(message);
            }
            // Returning true after result.confirm() means the WebView shows no alert dialog of its
            // own.
            return true;
        }
    }

    /**
     * Shows a progress dialog while each page loads. After every load it runs the script that
     * reports the PIN, and it keeps all navigation inside this WebView.
     */
    private class TwitterWebViewClient extends WebViewClient {
        /**
         * Created lazily on the first page start and reused for every later page in this client.
         */
        private ProgressDialog progressDialog;

        public TwitterWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // The dialog is hidden before the script runs, so it is already gone if the alert
            // hides the WebView.
            progressDialog.hide();
            // Hands the text of the page's first <code> element to onJsAlert
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Built once with the WebView's context and the localized loading message. Later page
            // starts only show it again.
            if (progressDialog == null) {
                String loadMessage = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(loadMessage);
                // Style 0 is ProgressDialog's spinner style, which has no percentage bar.
                progressDialog.setProgressStyle(0);
            }
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only an exact match with the bare authorize address is replaced, and only when
            // twitterAuthUrl is non-null. Every other URL, including the authorize address with a
            // query string, loads unchanged in the same WebView.
            view.loadUrl(RootActivityImpl.this.twitterAuthUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ? RootActivityImpl.this.twitterAuthUrl : url);
            // Returning true tells the WebView that the load was handled here, so the link never
            // opens in an outside app.
            return true;
        }
    }

    /**
     * Handles every API answer. requestType selects the branch, message is the raw response body,
     * and tag is passed to dispatchRequest. The method returns without dispatching on a caution
     * notice, on a null message, and on an IOException or XmlPullParserException. On every other
     * path it hides the loading dialog and dispatches, even when an inner XML branch has swallowed
     * its own failure.
     */
    @Override
    public void onApiResponse(String requestType, String message, String tag) {
        // Stays null unless a QR stamp, QR ticket or ticket-use branch creates its own parser.
        // dispatchRequest then receives that parser so the screen can read its parsed result.
        ResponseHandler responseHandler = null;

        try {
            // tmpBase is not read afterwards. Any IOException or XmlPullParserException thrown by
            // a parse in this try block lands in the catch blocks at the end, which show an error
            // alert and skip dispatch.
            ResponseStatus tmpBase = new ResponseStatus();
            tmpBase.parse(message);

            // new Handler() binds to the looper of the thread running this method. Posted
            // Runnables therefore run later on that thread, after this method and its
            // dispatchRequest call have returned.
            final Handler handler;
            Runnable backRunnable;

            if (message != null) {
                // Every non-null response is checked for a caution notice first, whatever its
                // request type.
                cutionInfo.clear();
                cutionInfo.parse(message);

                // A caution notice from the server replaces the normal flow
                FrameLayout layout = (FrameLayout) findViewById(R.id.cution_frame);
                // A caution stops everything: the loading dialog is hidden, the notice frame is
                // shown, and neither the type branch nor dispatchRequest runs.
                if (cutionInfo.hasCaution()) {
                    flagS = false;
                    showLoadingDialog(false);

                    TextView cutionText = (TextView) findViewById(R.id.cution_text);
                    // If the notice has no message, the text view keeps whatever text it already
                    // had.
                    if (cutionInfo.getMessage() != null && !cutionInfo.getMessage().isEmpty()) {
                        cutionText.setText(cutionInfo.getMessage());
                    }

                    layout.setVisibility(View.VISIBLE);
                    return;
                } else {
                    // Hides a notice frame left visible by an earlier caution, so a normal
                    // response clears it.
                    if (layout.getVisibility() != View.INVISIBLE) {
                        layout.setVisibility(View.INVISIBLE);
                    }
                }

                // With more than one language the user chooses in a dialog. Otherwise the single
                // entry is applied directly. For example, a list of ja and en opens the dialog,
                // while a list of just ja sets language to ja and calls setLocale with it.
                if (requestType.equals("GET_LANGUAGE")) {
                    languageInfo.clear();
                    languageInfo.parse(message);
                    if (languageInfo.getLanguages().size() > 1) {
                        showLanguageDialog();
                    } else {
                        language = (String) languageInfo.getLanguages().get(0);
                        setLocale(language);
                    }
                } else if (requestType.equals("RETRY_DOWNLOAD")) {
                    // Saves retry_message and retry_num from each root element into AppStorage,
                    // then requests GET_VERSION_UPDATE, whose response continues the startup
                    // chain.
                    try {
                        DocumentBuilderFactory dbf1 = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db1 = dbf1.newDocumentBuilder();
                        // Each entity the document refers to resolves to an empty input, so a
                        // DOCTYPE in the response parses without any network or file access.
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
                        // normalize merges adjacent text nodes, so getElementValue reads a value
                        // split across several text nodes as one string.
                        doc1.getDocumentElement().normalize();
                        rootNodes = doc1.getElementsByTagName("root");
                        for (int i1 = 0; i1 < rootNodes.getLength(); i1++) {
                            Node rootNode2 = rootNodes.item(i1);
                            if (rootNode2.getNodeType() == Node.ELEMENT_NODE) {
                                Element levelEl2 = (Element) rootNode2;
                                // retry_num must be an integer. A non-numeric value throws
                                // NumberFormatException, which the general handler below catches;
                                // it then stores 3 retries and a fixed message instead.
                                AppStorage.getInstance(this).setRetryMessage(appId, getElementValue("retry_message", levelEl2));
                                AppStorage.getInstance(this).setRetryCount(appId, Integer.parseInt(getElementValue("retry_num", levelEl2)));
                            }
                        }
                        // Set only when the retry settings were read without an exception.
                        this.isLoaded = true;
                        // Example with appId 12 and resolution R:
                        // apps_id=12&device_type=android&device_resolution=R.
                        String params = "apps_id=" + this.appId + "&device_type=" + "android" + "&device_resolution=" + deviceResolution;
                        // The tag equals the request type, so the response is later dispatched
                        // under GET_VERSION_UPDATE rather than the empty tag.
                        this.networkClient.request("GET_VERSION_UPDATE", this, params, "GET_VERSION_UPDATE");
                    } catch (SAXException | ParserConfigurationException e) {
                        // The response is still dispatched below
                    } catch (Exception e) {
                        // Any failure that is not a SAX or parser-configuration error, such as an
                        // IOException from parse or a bad retry_num, falls back to 3 retries and a
                        // fixed message. The chain still continues here, whereas a SAX or
                        // configuration error sends no GET_VERSION_UPDATE request.
                        AppStorage.getInstance(this).setRetryCount(appId, 3);
                        AppStorage.getInstance(this).setRetryMessage(appId, "通信電波の良い場所で再度お試し下さい");
                        String params = "apps_id=" + this.appId + "&device_type=" + "android" + "&device_resolution=" + deviceResolution;
                        this.networkClient.request("GET_VERSION_UPDATE", this, params, "GET_VERSION_UPDATE");
                    }
                } else if (requestType.equals("GET_VERSION_UPDATE")) {
                    // Stores the server version and server theme version from each root element,
                    // then requests GET_TEMPLATE_ID. Any exception stops the chain at this step,
                    // but the response is still dispatched.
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
                                AppStorage.getInstance(this).setServerVersion(appId, getElementValue("version", levelEl3));
                                AppStorage.getInstance(this).setServerThemeVersion(appId, getElementValue("theme_version", levelEl3));
                            }
                        }
                        // Sent with no parameters. The tag makes the response dispatch under
                        // GET_TEMPLATE_ID.
                        this.networkClient.request("GET_TEMPLATE_ID", this, null, "GET_TEMPLATE_ID");
                    } catch (Exception e) {
                        // The response is still dispatched below
                    }
                } else if (requestType.equals("GET_TEMPLATE_ID")) {
                    // Reads the theme id and menu colors, then decides how to bring local content
                    // up to date: a full download, a theme update, a template update, or the base
                    // theme request if everything is current.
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
                                // With several root elements the last one wins. With none, the
                                // four static values keep what they held before.
                                templateDir = getElementValue("theme_id", levelEl4);
                                colorText = getElementValue("color_text", levelEl4);
                                bgColorMenu = getElementValue("bg_color_menu", levelEl4);
                                bgOpacityMenu = getElementValue("bg_opacity_menu", levelEl4);
                            }
                        }
                        // A theme id different from the stored one invalidates the local content.
                        // Both versions are reset to 1.0, the download and theme flags are
                        // cleared, and appDir is deleted, so the checks below see a missing
                        // directory and take the full-download path.
                        if (!templateDir.equals(AppStorage.getInstance(this).getThemeId(this.appId))) {
                            AppStorage.getInstance(this).setDownloadComplete(appId, false);
                            AppStorage.getInstance(this).setAppsVersion(appId, "1.0");
                            AppStorage.getInstance(this).setThemeVersion(appId, "1.0");
                            AppStorage.getInstance(this).setThemeDownloaded(appId, false);
                            if (appDir.exists()) {
                                deleteDirectory(appDir);
                            }
                            if (!AppStorage.getInstance(this).isDirectoryCreated(appId) && appDir.exists()) {
                                deleteDirectory(appDir);
                            }
                        }
                        // The stored and server versions are strings in AppStorage, parsed here as
                        // floats. For example, 1.10 becomes 1.1 and compares lower than 1.2, and a
                        // non-numeric value throws, ending in the catch below.
                        this.appVersion2 = AppStorage.getInstance(appContext).getAppsVersion(appId);
                        this.lastKnownImage = AppStorage.getInstance(appContext).getServerThemeVersion(appId);
                        this.lastKnownLink = AppStorage.getInstance(appContext).getThemeVersion(appId);
                        assetVersion = AppStorage.getInstance(appContext).getServerVersion(appId);
                        appVersionValue = Float.parseFloat(appVersion2);
                        menuVersionValue = Float.parseFloat(lastKnownImage);
                        templateLocalVersion = Float.parseFloat(lastKnownLink);
                        assetVersionValue = Float.parseFloat(assetVersion);
                        // Any one of three missing pieces clears the download flag: appDir itself,
                        // both cache files, or both image files. One file of each pair is enough
                        // to keep the flag.
                        if (!appDir.exists()) {
                            AppStorage.getInstance(this).setDownloadComplete(appId, false);
                        }
                        if (!cacheFileA.exists() && !cacheFileB.exists()) {
                            AppStorage.getInstance(this).setDownloadComplete(appId, false);
                        }
                        if (!imageFileA.exists() && !imageFileB.exists()) {
                            AppStorage.getInstance(this).setDownloadComplete(appId, false);
                        }
                        // Full-download path. It builds the language and apps data URLs, creates
                        // the folders on first run, and fetches apps data when neither cache file
                        // exists.
                        if (!AppStorage.getInstance(this).isDownloadComplete(appId)) {
                            // For example, base B and theme path T/ give B followed by
                            // T/device_type/android/device_resolution/R/apps_id/12/language/ja.
                            languageUrl = ServerConfig.getInstance().getBaseUrl() + ServerConfig.getInstance().getBaseThemePath() + "device_type/" + "android" + "/device_resolution/" + deviceResolution + "/apps_id/" + appId + "/language/" + language;
                            appsUrl = ServerConfig.getInstance().getBaseUrl() + ServerConfig.getInstance().getAppsDataPath() + "device_type/" + "android" + "/device_resolution/" + deviceResolution + "/apps_id/" + appId;
                            // On first run the apps version restarts at 1.0 and the app folder,
                            // the noMediaDir folder and the marker file are created.
                            if (!appDir.exists()) {
                                AppStorage.getInstance(this).setAppsVersion(appId, "1.0");
                                appDir.mkdirs();
                                noMediaDir.mkdir();
                                // A .nomedia file tells the Android media scanner to skip this
                                // folder tree. A failure to create it is ignored.
                                File noMediumDummy = new File(baseDir + "/.nomedia");
                                if (!noMediumDummy.exists()) {
                                    try {
                                        noMediumDummy.createNewFile();
                                    } catch (IOException e2) {
                                    }
                                }
                                // Records that the folders were made and which language they were
                                // downloaded for.
                                AppStorage.getInstance(this).setDirectoryCreated(appId, true);
                                AppStorage.getInstance(this).setLanguage(appId, language);
                            }
                            if (!cacheFileA.exists() && !cacheFileB.exists()) {
                                // The apps data download runs only when neither cached copy
                                // exists, with appsUrl as its single argument.
                                new CommonDownloadTask().execute(new String[]{appsUrl});
                            }
                            // Example: stored apps version 1.0 and server theme version 1.2 give
                            // 1.2 > 1.0, so both update URLs are built. themeUpdateUrl differs
                            // from appUpdateUrl only by an extra theme_version segment carrying
                            // the stored theme version.
                            if (menuVersionValue > appVersionValue || assetVersionValue > templateLocalVersion) {
                                appUpdateUrl = ServerConfig.getInstance().getBaseUrl() + ServerConfig.getInstance().getUpdatePath() + "apps_id/" + appId + "/device_type/" + "android" + "/device_resolution/" + deviceResolution + "/apps_version/" + appVersion2 + "/language/" + language;
                                themeUpdateUrl = ServerConfig.getInstance().getBaseUrl() + ServerConfig.getInstance().getUpdatePath() + "apps_id/" + appId + "/device_type/" + "android" + "/device_resolution/" + deviceResolution + "/apps_version/" + appVersion2 + "/theme_version/" + lastKnownLink + "/language/" + language;
                            }
                            // The base theme request starts here only if the folder, both image
                            // files and the complete flag are all in place at this moment.
                            if (appDir.exists() && imageFileA.exists() && imageFileB.exists() && AppStorage.getInstance(this).isDownloadComplete(appId)) {
                                sendEvent("BASE_THEMA_REQUEST_START", (String) null);
                            }
                        } else {
                            // Content is already marked complete. The same two comparisons as
                            // above decide whether the update URLs need refreshing before a task
                            // is chosen.
                            if (menuVersionValue > appVersionValue || assetVersionValue > templateLocalVersion) {
                                appUpdateUrl = ServerConfig.getInstance().getBaseUrl() + ServerConfig.getInstance().getUpdatePath() + "apps_id/" + appId + "/device_type/" + "android" + "/device_resolution/" + deviceResolution + "/apps_version/" + appVersion2 + "/language/" + language;
                                themeUpdateUrl = ServerConfig.getInstance().getBaseUrl() + ServerConfig.getInstance().getUpdatePath() + "apps_id/" + appId + "/device_type/" + "android" + "/device_resolution/" + deviceResolution + "/apps_version/" + appVersion2 + "/theme_version/" + lastKnownLink + "/language/" + language;
                            }
                            // A theme update takes priority, so only one task runs per response.
                            // For example, server version 2.0 with stored theme 1.0 starts
                            // ThemeUpdateTask even if the template is also behind.
                            // TemplateUpdateTask runs only when the theme is current, and the base
                            // theme request starts only when neither is behind.
                            if (assetVersionValue > templateLocalVersion) {
                                new ThemeUpdateTask().execute(new String[]{themeUpdateUrl});
                            } else if (menuVersionValue > appVersionValue) {
                                new TemplateUpdateTask().execute(new String[]{appUpdateUrl});
                            } else {
                                fragmentManager.getFragments();
                                sendEvent("BASE_THEMA_REQUEST_START", (String) null);
                            }
                        }
                    } catch (Exception e3) {
                        // The response is still dispatched below
                    }
                } else if (requestType.equals("BASE_REQUEST")) {
                    // APPS_REQUEST looks up type and category names in baseInfo, so those names
                    // come from whichever BASE_REQUEST response was parsed last.
                    baseInfo.clear();
                    baseInfo.parse(message);
                } else if (requestType.equals("APPS_REQUEST")) {
                    // Loads the full app data. It then refreshes the footer state, detail info,
                    // shop list, categories and coupon list from the same message.
                    appInfo.clear();
                    appInfo.parse(message);
                    appInfo.prepare();
                    isPaymentEnabled = appInfo.isPaymentEnabled();

                    // Storing these versions makes the next GET_TEMPLATE_ID compare the server
                    // against what was just received.
                    AppStorage.getInstance(appContext).setThemeVersion(appId, appInfo.getThemeVersion());
                    AppStorage.getInstance(appContext).setLanguage(appId, appInfo.getLanguage());
                    AppStorage.getInstance(appContext).setAppsVersion(appId, appInfo.getAppsVersion());

                    if (hasCheckIn) {
                        appInfo.checkIn(this);
                    }

                    // Tracking event: the title is the type name and the body is the category
                    // name. The action is Payment for payment-type apps and otherwise the
                    // sub-category name. The value is 0.
                    String titleText = baseInfo.getTypeName(appInfo.getTypeId());
                    String bodyText = baseInfo.getCategoryName(appInfo.getCategoryId());
                    String buttonLabel = baseInfo.getCategoryName(appInfo.getSubCategoryId());
                    String fallbackAction = appInfo.isPaymentType() ? "Payment" : buttonLabel;
                    itemList.track(this, titleText, bodyText, fallbackAction, 0L);

                    // reset rather than clear is used here. STAMP_REQUEST and STAMP_COUPON_REQUEST
                    // use clear on the same holder.
                    sessionHolder.reset();
                    sessionHolder.parse(message);

                    appsDetailInfo.clear();
                    appsDetailInfo.parse(message);

                    couponInfo.clear();
                    couponInfo.parse(message);
                    // The list is prepared before the groups, and both are built from the message
                    // just parsed.
                    couponInfo.prepareList();
                    couponInfo.prepareGroups();
                    // Only the main app, as named by ServerConfig, records its shop ids in
                    // AppStorage. Other app ids leave the saved ids untouched.
                    if (ServerConfig.getInstance().getMainAppsId().equals(this.appId)) {
                        AppStorage.getInstance(appContext).setShopIds(couponInfo.getShopIds());
                    }

                    extraInfo.clear();
                    extraInfo.parse(message);
                    // The categories are parsed first and then attached to appInfo, so appInfo
                    // holds this response's categories.
                    appInfo.setShopCategory(extraInfo);

                    // Same three coupon steps as APPS_REQUEST_COUPON, so both request types leave
                    // couponListInfo in the same form.
                    couponListInfo.reset();
                    couponListInfo.parse(message);
                    couponListInfo.buildAppCouponList();
                } else if (requestType.equals("APPS_REQUEST_COUPON")) {
                    // Refreshes only the coupon list. The rest of the app data stays as it was.
                    couponListInfo.reset();
                    couponListInfo.parse(message);
                    couponListInfo.buildAppCouponList();
                } else if (requestType.equals("LIST_SHOP_CODE")) {
                    // A first page clears the list. LOAD_MORE_APP below skips clear, so earlier
                    // content is still in shopCodeList when the next page is parsed.
                    shopCodeList.clear();
                    shopCodeList.parse(message);
                } else if (requestType.equals("LOAD_MORE_APP")) {
                    shopCodeList.parse(message);
                } else if (requestType.equals("USER_REGIST")) {
                    // Parses into userInfo without clearing it first. FUTUREPAY_REGIST does the
                    // same.
                    userInfo.parse(message);
                } else if (requestType.equals("USER_REQUEST")) {
                    // An invite lookup fills registUserInfo and leaves the signed-in user
                    // untouched. Any other tag refreshes userInfo and sends its push token back to
                    // the server.
                    if ("INVITE_USER_INFO_REQUEST".equals(tag)) {
                        registUserInfo.parse(message);
                    } else {
                        userInfo.clear();
                        userInfo.parse(message);
                        String pushDeviceIdFcm = FirebaseInstanceId.getInstance().getToken();
                        userInfo.setPushToken(pushDeviceIdFcm);
                        // Example with user id 5 and token K:
                        // id=5&push_device_id_fcm=K&device_type=android.
                        String params2 = "id=" + userInfo.getId() + "&" + "push_device_id_fcm" + "=" + userInfo.getPushToken() + "&" + "device_type" + "=" + "android";
                        // The null tag means the update response is later dispatched with the
                        // empty tag.
                        this.networkClient.request("USER_UPDATE_REQUEST", this, params2, null);
                    }
                } else if (requestType.equals("CHECK_DEVICE_REQUEST")) {
                    // only dispatched
                } else if (requestType.equals("USER_CHECK_REQUEST")) {
                    // only dispatched
                } else if (requestType.equals("USER_UPDATE_REQUEST")) {
                    // only dispatched
                } else if (requestType.equals("IMAGE_REGIST")) {
                    // only dispatched
                } else if (requestType.equals("IMAGE_REQUEST")) {
                    // only dispatched
                } else if (requestType.equals("STAMP_REQUEST")) {
                    // The stamp count is taken from userInfo, not from this message, and then
                    // STAMP_QUANTITY is requested for the same user.
                    sessionHolder.clear();
                    sessionHolder.parse(message);
                    sessionHolder.setStampNumber(userInfo.getStampNumber());

                    String params3 = "users_id=" + userInfo.getId();
                    this.networkClient.request("STAMP_QUANTITY", this, params3, null);
                } else if (requestType.equals("STAMP_QUANTITY")) {
                    // Opens the stamp screen only after both the stamp data and the quantity have
                    // arrived, because the navigation is posted from this second response.
                    stampQuantityInfo.parse(message);

                    if (this.isPendingNavigation) {
                        handler = new Handler();
                        backRunnable = new Runnable() {
                            @Override
                            public void run() {
                                isPendingNavigation = false;
                                flagS = false;

                                // A new StampFragment is built each time and given this activity
                                // before it is shown.
                                stampFragment = new StampFragment();
                                stampFragment.setRootActivity(RootActivityImpl.this);
                                showFragment(stampFragment, "fragment_stamp");
                            }
                        };
                        handler.post(backRunnable);
                    }
                } else if (requestType.equals("STAMP_COUPON_REQUEST")) {
                    // Both holders are parsed from the same message. The stamp count changes only
                    // on success, and it is copied to userInfo first and then into sessionHolder
                    // so the two agree. On failure userInfo keeps its old count.
                    stampCouponInfo.clear();
                    stampCouponInfo.parse(message);

                    sessionHolder.clear();
                    sessionHolder.parse(message);

                    if (stampCouponInfo.isSuccess()) {
                        userInfo.setStampNumber(stampCouponInfo.getStampNumber());
                        sessionHolder.setStampNumber(userInfo.getStampNumber());
                    }
                } else if (requestType.equals("RESERVE_REQUEST")) {
                    // The reserve list and calendar are built before onReservationsLoaded runs, so
                    // that call sees finished data.
                    prefsHolder.clear();
                    prefsHolder.parse(message);

                    prefsHolder.buildReserveList();
                    prefsHolder.buildCalendar();

                    onReservationsLoaded();
                } else if (requestType.equals("RESERVE_ADD_REQUEST")) {
                    // only dispatched
                } else if (requestType.equals("TIMELINE_REQUEST")) {
                    // The latest id is read from the first entry in server order, before
                    // sortEntries reorders the list. For example, entries user 42 then shop 41
                    // save 42 under timeline. A list whose first entry is not a user entry saves
                    // nothing.
                    syncWorker.clear();
                    syncWorker.parse(message);
                    if (syncWorker.getEntries().size() > 0) {
                        MemberItem.TimelineEntry temoTimelineInfo = (MemberItem.TimelineEntry) syncWorker.getEntries().get(0);
                        if (temoTimelineInfo.getType().equals("user")) {
                            saveLatestId("timeline", String.valueOf(temoTimelineInfo.getId()));
                        }
                    }
                    syncWorker.sortEntries();
                    syncWorker.buildSections();

                    // Unlike the stamp screen, the history screen reuses the existing
                    // historyFragment instance.
                    if (this.isPendingNavigation) {
                        handler = new Handler();
                        backRunnable = new Runnable() {
                            @Override
                            public void run() {
                                isPendingNavigation = false;
                                flagS = false;

                                showFragment(historyFragment, "fragment_history");
                            }
                        };
                        handler.post(backRunnable);
                    }
                } else if (requestType.equals("TIMELINE_ADD_REQUEST")) {
                    // only dispatched
                } else if (requestType.equals("NEWS_REQUEST")) {
                    // The four attributes keep a fixed order: gender, age group, area, occupation.
                    // An empty value becomes the localized not-selected label. For example, gender
                    // female with the rest empty gives female followed by three not-selected
                    // labels.
                    String[] userAttributes = new String[4];
                    String notSelected = getResources().getString(R.string.attribute_not_selected);

                    if (!userInfo.getGender().isEmpty() && !userInfo.getGender().equals("")) {
                        userAttributes[0] = userInfo.getGender();
                    } else {
                        userAttributes[0] = notSelected;
                    }
                    if (!userInfo.getAgeGroup().isEmpty() && !userInfo.getAgeGroup().equals("")) {
                        userAttributes[1] = userInfo.getAgeGroup();
                    } else {
                        userAttributes[1] = notSelected;
                    }
                    if (!userInfo.getArea().isEmpty() && !userInfo.getArea().equals("")) {
                        userAttributes[2] = userInfo.getArea();
                    } else {
                        userAttributes[2] = notSelected;
                    }
                    if (!userInfo.getOccupation().isEmpty() && !userInfo.getOccupation().equals("")) {
                        userAttributes[3] = userInfo.getOccupation();
                    } else {
                        userAttributes[3] = notSelected;
                    }

                    // Filtering happens before sorting and sectioning, so the sections hold only
                    // the news that matches the user's attributes.
                    eventRouter.clear();
                    eventRouter.parse(message);
                    eventRouter.prepare();
                    eventRouter.filterByAttributes(userAttributes);
                    eventRouter.sort();
                    eventRouter.buildSections();

                    if (this.isPendingNavigation) {
                        handler = new Handler();
                        backRunnable = new Runnable() {
                            @Override
                            public void run() {
                                isPendingNavigation = false;
                                flagS = false;

                                showFragment(newsFragment, "fragment_news");
                            }
                        };
                        handler.post(backRunnable);
                    }
                } else if (requestType.equals("NEWS_READ_REQUEST")) {
                    // only dispatched
                } else if (requestType.equals("FAVORITE_REQUEST")) {
                    favoriteInfo.clear();
                    favoriteInfo.parse(message);
                } else if (requestType.equals("BEACON_REQUEST")) {
                    // API level 18 is the first Android level with Bluetooth LE support. On older
                    // devices the response is only dispatched.
                    if (Build.VERSION.SDK_INT >= 18) {
                        beaconInfo.clear();
                        beaconInfo.parse(message);
                        // Regions are registered and the notifier is initialized before monitoring
                        // starts.
                        beaconInfo.register(this);
                        BeaconNotifier.init(this);

                        startBeaconMonitoring();
                    }
                } else if (requestType.equals("BEACON_AD_REQUEST")) {
                    beaconAdInfo.clear();
                    beaconAdInfo.parse(message);
                } else if (requestType.equals("MENU_REQUEST")) {
                    menuInfo.clear();
                    menuInfo.parse(message);

                    menuInfo.buildMenu();
                } else if (requestType.equals("COUPON_REQUEST")) {
                    // Uses clear rather than reset, then builds the four lists in order: all
                    // coupons, categories, usable and used.
                    couponListInfo.clear();
                    couponListInfo.parse(message);
                    couponListInfo.buildCouponList();
                    couponListInfo.buildCategoryList();
                    couponListInfo.buildUsableList();
                    couponListInfo.buildUsedList();

                    if (this.isPendingNavigation) {
                        handler = new Handler();
                        backRunnable = new Runnable() {
                            @Override
                            public void run() {
                                isPendingNavigation = false;
                                flagS = false;

                                showFragment(couponFragment2, "fragment_coupon");
                            }
                        };
                        handler.post(backRunnable);
                    }
                } else if (requestType.equals("COUPON_ADD_REQUEST")) {
                    // only dispatched
                } else if (requestType.equals("COUPON_USE_REQUEST")) {
                    // only dispatched
                } else if (requestType.equals("COUPON_SCRATCH_REQUEST")) {
                    // only dispatched
                } else if (requestType.equals("GET_POINT")) {
                    pointInfo.clear();
                    pointInfo.parse(message);
                    // A response with no point leaves the previously stored point unchanged.
                    if (pointInfo.getPoint() != null) {
                        AppStorage.getInstance(appContext).setPoint(this.appId, pointInfo.getPoint());
                    }
                } else if (requestType.equals("QRCODE_STAMP_REQUEST")) {
                    // The parser is built with this activity and becomes the handler given to
                    // dispatchRequest. Its stamp result is also copied into appInfo.
                    QRCodeStampFragmentImpl stampParser = new QRCodeStampFragmentImpl(this);
                    responseHandler = stampParser;
                    stampParser.parse(message);
                    appInfo.setStampResult(stampParser.getStampResult());
                } else if (requestType.equals("TICKET_REQUEST")) {
                    // Builds the full, category, usable, used and expired ticket lists before any
                    // posted navigation can show them.
                    ticketInfo.clear();
                    ticketInfo.parse(message);
                    ticketInfo.buildTicketList();
                    ticketInfo.buildCategoryList();

                    ticketInfo.buildUsableList();
                    ticketInfo.buildUsedList();
                    ticketInfo.buildExpiredList();

                    if (this.isPendingNavigation) {
                        handler = new Handler();
                        backRunnable = new Runnable() {
                            @Override
                            public void run() {
                                isPendingNavigation = false;
                                flagS = false;

                                showFragment(ticketListFragment, "fragment_ticket_list");
                            }
                        };
                        handler.post(backRunnable);
                    }
                } else if (requestType.equals("FUTUREPAY_REGIST")) {
                    userInfo.parse(message);
                } else if (requestType.equals("ZUTTORIDE_LOGIN")) {
                    // A non-empty member id with status 1 is stored under currentScreenId, and
                    // that key is added to a comma-separated list. For example, an empty list
                    // becomes 7, and a list of 7 becomes 7,9. Nothing checks whether the key is
                    // already in the list, so a repeated login adds it again.
                    memberStatus.parse(message);

                    if (memberStatus.getMemberId() != null && !memberStatus.getMemberId().equals("")) {
                        if (memberStatus.getStatus().equals("1")) {
                            AppStorage.getInstance(appContext).setMemberId(currentScreenId, memberStatus.getMemberId());

                            String appIdArray = AppStorage.getInstance(appContext).getLoginIds();
                            if (appIdArray.equals("")) {
                                AppStorage.getInstance(appContext).setLoginIds(currentScreenId);
                            } else {
                                appIdArray += "," + currentScreenId;
                                AppStorage.getInstance(appContext).setLoginIds(appIdArray);
                            }
                        }
                    }
                } else if (requestType.equals("ZUTTORIDE_MEMBER_INFO")) {
                    // Both member info request types run the same steps, and so do the two car
                    // data types below.
                    sessionStore.clear();
                    sessionStore.parse(message);

                    sessionStore.buildInfo();
                    sessionStore.applyInfo();
                } else if (requestType.equals("GET_ZUTTORIDE_MEMBER_INFO")) {
                    sessionStore.clear();
                    sessionStore.parse(message);

                    sessionStore.buildInfo();
                    sessionStore.applyInfo();
                } else if (requestType.equals("MYCAR_CAR_DATA")) {
                    myCarInfo.clear();
                    myCarInfo.parse(message);
                } else if (requestType.equals("GET_MYCAR_CAR_DATA")) {
                    myCarInfo.clear();
                    myCarInfo.parse(message);
                } else if (requestType.equals("QRCODE_TICKET_REQUEST")) {
                    // The parsed ticket data reaches the screen through responseHandler in
                    // dispatchRequest.
                    QRCodeTicketFragmentImpl ticketParser = new QRCodeTicketFragmentImpl();
                    responseHandler = ticketParser;
                    ticketParser.parse(message);
                } else if (requestType.equals("TICKET_USE_REQUEST")) {
                    TicketUseFragmentImpl ticketUseParser = new TicketUseFragmentImpl();
                    responseHandler = ticketUseParser;
                    ticketUseParser.parse(message);
                }
            } else {
                // A null message ends the screen. The alert cannot be cancelled, so its only
                // button finishes the activity, and the response is not dispatched.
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
            // A read failure hides the loading dialog and shows a generic alert. The activity
            // stays open and nothing is dispatched.
            this.flagS = false;
            showLoadingDialog(false);
            showAlertDialog(this.resources.getString(R.string.dialog_confirm_title), this.resources.getString(R.string.dialog_error_mes), this.resources.getString(R.string.dialog_button_close));
            return;
        } catch (XmlPullParserException e5) {
            // This case shows the same alert but leaves flagS and the loading dialog as they are.
            showAlertDialog(this.resources.getString(R.string.dialog_confirm_title), this.resources.getString(R.string.dialog_error_mes), this.resources.getString(R.string.dialog_button_close));
            return;
        }
        // Normal end: every parsed or skipped branch reaches here. A null tag is replaced by the
        // empty string, so dispatchRequest never receives null.
        showLoadingDialog(false);
        if (tag == null) {
            dispatchRequest("", message, responseHandler);
        } else {
            dispatchRequest(tag, message, responseHandler);
        }
    }
}
