/*
 * Part of the app's root activity: it sets up the navigation drawer, restores per-app state from
 * preferences and picks the current app, shop or card record by store id, and registers for push
 * messaging in the background. It also opens pages in an embedded WebView or an external browser,
 * and runs the beacon stamp alert, the stamp-complete animation, the news dialog and the
 * phone-call permission prompt. Static fields hold configuration and the selected records that
 * other screens read. Instance flags such as isFromBackground, alertPending, overlayShowing and
 * stampShowing carry state between these steps, and several paths post work to the main looper so
 * view and fragment changes run on the UI thread.
 */
package jp.gartador.uesugishika;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.beacon.BeaconNotifier;
import jp.gartador.uesugishika.common.app.AppHelper;
import jp.gartador.uesugishika.common.base.BaseFragment;
import jp.gartador.uesugishika.common.favorite.NavigationDrawerView;
import jp.gartador.uesugishika.common.method.BitmapUtil;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.StampFragment;
import jp.gartador.uesugishika.fragment.WebFragment;
import jp.gartador.uesugishika.fragment.content.ContentFragment;
import jp.gartador.uesugishika.fragment.extra.ExtraContentFragment;
import jp.gartador.uesugishika.network.api.ApiRequester;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppConfig;
import jp.gartador.uesugishika.shop.AppConfig2;
import jp.gartador.uesugishika.shop.AppItem;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.shop.ShopInfo2;
import jp.gartador.uesugishika.storage.AppStorage;

import org.json.JSONArray;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Besides being the host activity, it receives sensor, Google API connection, beacon, fragment
 * dialog and API response callbacks, so those listeners all end up calling back into this one
 * instance.
 */
public class RootActivityImpl extends FragmentActivity implements SensorListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, BeaconHost.BeaconCallback, BaseFragment.ActionDialogCallback,
        FragmentCallback.FragmentListener, ApiRequester.ApiResponseCallback {
    /**
     * Checked by openWebPage: when true, http links leave the app through an ACTION_VIEW intent
     * instead of loading in a WebFragment.
     */
    public static boolean useExternalBrowser;
    public static AppConfig2 appInfo;
    public static AccountInfo userInfo;
    public static String baseDir;
    public static boolean isReady;
    /**
     * The selected records start as empty objects so readers never see null before restoreAppState
     * finds a match; when no store id matches, the previous object stays in place.
     */
    public static AppItem currentApp = new AppItem();
    public static AppConfig sessionStore = new AppConfig();
    public static Shop currentShop = new Shop();
    public static ShopInfo2 currentShopInfo = new ShopInfo2();
    public boolean hasPendingRequest;
    public int activeAppType;
    public ContentFragment contentFragment;
    public ExtraContentFragment contentFragment2;
    public WebFragment homeFragment2;
    /**
     * Searched by restoreAppState for the entry whose store id equals appId when branchTypeFour is
     * false.
     */
    List<AppItem> appList;
    /**
     * Parsed with Integer.valueOf in restoreAppState, so it must hold a decimal number; it also
     * forms the preferences file name and storage keys.
     */
    public String appId;
    /**
     * Holds the vibration window in whole seconds as text; startVibrationTimer parses it, so "3"
     * gives 3000 ms.
     */
    public String settingDk;
    public JSONArray appJsonArray;
    private Context appContext;
    Resources resources;
    private FragmentManager fragmentManager;
    private StampFragment stampFragment;
    List<Shop> articleList;
    List<ShopInfo2> cardList;
    private BeaconHost beaconManager;
    private FragmentCallback newsDialog;
    private GoogleCloudMessaging gcmClient;
    public boolean couponPending;
    public AppHelper appHelper;
    public DrawerLayout drawerLayout;
    public NavigationDrawerView commonDialogHelper;
    public boolean isPendingReset;
    public final String logTag;
    private String installTag;
    private boolean callDialogShowing;
    private boolean callPermissionAsked;
    private AlertDialog callDialog;
    public boolean isMemberScreen;
    public boolean isPaused;
    boolean callPending;
    int callCount;
    public boolean isLocked;
    public float scale;
    private float densityScale;
    private float heightRatio;
    /**
     * Set by the push registration task and read once in restoreAppState, where it is cleared
     * after the device check event has been sent.
     */
    private boolean isFromBackground;
    private boolean overlayShowing;
    public boolean active;
    public final boolean isDebugBuild;
    public boolean isMypageRequested;
    public boolean favoriteMode;
    public boolean needsPopToTop;
    public boolean branchTypeThree;
    public String lastRequestKey;
    public String currentUrl;
    public String transferCode;
    boolean retryPending;
    public int retryCount;
    /**
     * Guards initBeacon so the beacon host is created at most once per activity instance.
     */
    private boolean beaconStarted;
    private boolean dismissLocked;
    /**
     * Cleared by the vibration timer once the configured window has passed.
     */
    private boolean alertPending;
    private String adTitle;
    public MediaPlayer audioPlayer;
    private Vibrator vibrator;
    public boolean stampShowing;
    public boolean openedBrowser;
    public boolean isAppSearchMode;
    public boolean branchTypeFour;
    private View.OnClickListener onClickListener;

    /**
     * Receives the alert raised by the script that PageWebViewClient injects, which is how the
     * page text reaches native code.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            // Hides the web view once the page has handed over its text.
            webView.setVisibility(View.INVISIBLE);
            // Confirming the result lets the page script continue; returning true below tells the
            // WebView the alert was handled, so no system alert dialog appears.
            result.confirm();

            // An empty alert carries nothing to pass on, so only non-empty text reaches the auth
            // code handler.
            if (message != null && message.length() != 0) {
                friendsFragment.onAuthCode(message);
            }
            return true;
        }
    }

    /**
     * Keeps every navigation inside this WebView and shows a spinner from page start to page
     * finish.
     */
    private class PageWebViewClient extends WebViewClient {

        /**
         * Built on the first page start and reused for every later page, so only one dialog
         * instance exists per client.
         */
        private ProgressDialog progressDialog;

        public PageWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides rather than dismisses, so the same dialog can be shown again by the next
            // onPageStarted.
            progressDialog.hide();

            // Reads the first <code> element of the page and hands it over through an alert
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            if (progressDialog == null) {
                String strMessage = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(strMessage);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // When an auth URL has been supplied, a request for the exact Twitter authorize
            // address is swapped for it; every other URL loads unchanged.
            String loadUrl = url;
            if (twitterAuthUrl == null) {
                loadUrl = url;
            } else if (url.equals("https://twitter.com/oauth/authorize")) loadUrl = twitterAuthUrl;
            // Loading the URL here and returning true keeps navigation in this WebView instead of
            // handing it to another app.
            view.loadUrl(loadUrl);

            return true;
        }
    }

    /**
     * Prepares the left navigation drawer: it is locked closed, its width is taken from scale, the
     * menu is built once and reused, and the menu entries are stored per app.
     */
    private void setupDrawer() {
        try {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.isDrawerOpen(Gravity.LEFT);
            // Locked closed, the drawer cannot be opened by a swipe.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            LinearLayout leftDrawer = (LinearLayout) findViewById(R.id.left_drawer_linear);
            // Width is scale truncated to an int, for example 280.7 gives 280 px; the height wraps
            // its content.
            DrawerLayout.LayoutParams layoutParams = new DrawerLayout.LayoutParams((int) (scale), LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.LEFT;
            leftDrawer.setLayoutParams(layoutParams);

            // The menu view is created and wired to the click listener only on the first call;
            // later calls rebuild its menu in place.
            if (commonDialogHelper == null) {
                commonDialogHelper = new NavigationDrawerView(this);
                commonDialogHelper.setOnClickListener(onClickListener);
            }
            commonDialogHelper.setupMenu();

            ArrayList<String> mSlideMenuContents = commonDialogHelper.getmSlideMenuContents();

            // The menu entries are stored as a JSON array string under the current appId, for
            // example two entries become ["A","B"].
            if (mSlideMenuContents != null) {
                Gson gson = new Gson();
                String menuJsonStr = gson.toJson(mSlideMenuContents);
                AppStorage.getInstance(appContext).saveSlideMenu(appId, menuJsonStr);
            }

            commonDialogHelper.attachTo(leftDrawer);

        } catch (Exception e) {
        }
    }

    private void moveHome() {
        moveToStartScreen(true);
    }

    /**
     * Reads the install tag kept in preferences for this app and either finishes an app transfer
     * or builds the normal fragments, then selects the current record by store id and opens the
     * receive activity.
     */
    private void restoreAppState() {
        // Both the preferences file name and the key include appId; an absent tag reads as an
        // empty string, which matches neither branch below.
        installTag = getSharedPreferences(AppSession.getInstance().getPreferencePrefix() + "_" + appId, Context.MODE_PRIVATE)
                .getString("INSTALL_TAG_" + appId, "");

        // After a transfer the tag is moved to INSTALL_END so the transfer path runs only once,
        // and the downloaded app list is stored only when it has entries.
        if (installTag.equals("APP_TRANSFER")) {

            saveInstallTag(appId, "INSTALL_END");

            if (appJsonArray != null){
                if(appJsonArray.length() != 0){
                    AppStorage.getInstance(appContext).saveAppJson(appJsonArray.toString());
                }
            }

            // Posting delays the move home until the current message, including the rest of this
            // method, has finished.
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

        // Search mode looks up the shop list in addition to the branch chosen below; each loop
        // stops at the first store id match.
        if (isAppSearchMode) {
            for (Shop item : articleList) {
                if (item.getStoreId() == Integer.valueOf(appId).intValue()) {
                    currentShop = item;
                    break;
                }
            }
        }

        if (branchTypeFour) {
            for (ShopInfo2 item : cardList) {
                if (item.getStoreId() == Integer.valueOf(appId).intValue()) {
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

        // The device check is sent here only when push registration has flagged isFromBackground;
        // clearing the flag first keeps it to one send per registration.
        if(installTag.equals("INSTALL_END") && isFromBackground){
            isFromBackground = false;
            sendEvent("CHECK_DEVICE_REQUEST_START", (String) null);
        }

        openReceiveActivity();
    }

    /**
     * Runs push registration off the main thread: it gets a registration id for the sender id and
     * the Firebase token, stores both on userInfo, then flags isFromBackground and sends the
     * device check event.
     */
    private void registerGcm() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {

                // Resources are loaded lazily here because the task can start before the field has
                // been set.
                if (resources == null) {
                    resources = getResources();
                }

                String msg;
                try {
                    if (gcmClient == null) {
                        gcmClient = GoogleCloudMessaging.getInstance(appContext);
                    }
                    String regId = gcmClient.register(AppSession.getInstance().getSenderId());
                    userInfo.setRegistrationId(regId);

                    String token = FirebaseInstanceId.getInstance().getToken();
                    userInfo.setFcmToken(token);

                    isFromBackground = true;
                    sendEvent("CHECK_DEVICE_REQUEST_START", (String) null);
                    msg = "";
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                onRegistered(msg);
            }

            protected void onRegistered(String msg) {
            }

        }.execute(null, null, null);

    }

    /**
     * Returns the tag of the first visible fragment that is neither the navigation bar nor the
     * footer, or an empty string when only those or nothing are visible.
     */
    private String currentVisibleTag() {
        List<Fragment> fragments = fragmentManager.getFragments();
        String tag = "";
        for (Fragment f : fragments) {
            if (f != null && f.isVisible()) {
                tag = f.getTag();
                if (tag.equals("fragment_navigation") || tag.equals("fragment_footer")){
                    continue;
                }else {
                    return tag;
                }
            }
        }
        return "";
    }

    private void showNormalStamp() {
        showStampAnimation(false, "normal");
    }

    /**
     * A non-empty move URL wins and opens in the web screen; a phone number is used only when no
     * URL is set, and with neither nothing happens.
     */
    private void openMoveTarget() {

        if (appInfo.getMoveUrl() != null && !appInfo.getMoveUrl().equals("")) {

            Bundle bundle = new Bundle();
            bundle.putString("MOVE_URL", appInfo.getMoveUrl());
            bundle.putString("ACCESS", "1");

            navigate("RootActivity", "move_web", bundle);
        } else if (appInfo.getPhoneNumber() != null && !appInfo.getPhoneNumber().equals("")) {
            callPhoneNumber(appInfo.getPhoneNumber());
        }
    }

    /**
     * Beacon start-up runs on the main looper; the guard flag is set before posting, so a second
     * call made before the runnable runs is still ignored.
     */
    private void initBeacon() {
        // ビーコンの初期化は一度だけ行う
        if (beaconStarted) return;
        beaconStarted = true;
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // ビーコンレシーバーの初期化
                BeaconNotifier.init(RootActivityImpl.this);
                beaconManager = new BeaconHost(RootActivityImpl.this);    // インスタンスの生成
                beaconManager.setCallback(RootActivityImpl.this);
                // Only result 2 triggers the system prompt to enable Bluetooth; result 1 and any
                // other value are left without action.
                int errorCode = beaconManager.start();
                if (errorCode == 1) {
                } else if (errorCode == 2) {
                    // Bluetooth is off: ask the user to turn it on
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    RootActivityImpl.this.startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * Shows a non-cancelable confirmation when a beacon stamp is found and plays the alert sound;
     * the vibration and stamp update start only when the user presses close.
     */
    private void showBeaconAlert() {

        Resources resources = getResources();
        String dialog_confirm_title = resources.getString(R.string.dialog_confirm_title);
        String beacon_stamp_deafult = resources.getString(R.string.beacon_stamp_deafult);

        String dialog_button_close = resources.getString(R.string.dialog_button_close);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(dialog_confirm_title)
                .setMessage(beacon_stamp_deafult)
                .setPositiveButton(dialog_button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startVibrationTimer();
                    }
                })
                .show();
        alertDialog.setCancelable(false);

        // The player is started only if it is not already playing, so repeated alerts do not
        // restart the sound.
        if (!audioPlayer.isPlaying()) {
            audioPlayer.start();
        }
    }

    /**
     * Vibrates for one second, clears alertPending once the configured window has passed, and
     * marks the beacon stamp as acquired on the stamp screen.
     */
    private void startVibrationTimer() {
        //振動時間の設定（秒）
        final long vibrationTime = Integer.valueOf(settingDk).intValue() * 1000;
        final long startTime = System.currentTimeMillis();
        // A non-daemon timer thread keeps ticking until the task cancels it.
        Timer mainTimer = new Timer(false);
        final Timer timerInstance = mainTimer;
        //TimerTaskをインスタンス化
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                long runTime = currentTime - startTime;
                if (vibrationTime < runTime) {
                    alertPending = false;
                    timerInstance.cancel();
                }
            }
        };

        //TimerTaskを作動させる
        mainTimer.schedule(timerTask, 100, 100);

        //振動開始
        vibrator.vibrate(1 * 1000);

        // スタンプ画面の更新をメインスレッドで行う
        final Handler handler = new Handler(getMainLooper());
        // Stamp fragment changes touch views, so they are posted to the main looper.
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        stampFragment.acquireBeaconStamp();
                        stampFragment.setStampEnabled(false);
                    }
                }
        );
    }

    /**
     * Shows the call dialog when CALL_PHONE is granted or the device is below Android M; otherwise
     * it asks for the permission, with the answer arriving in the permission result callback under
     * request code 1001.
     */
    private void requestCallPermission() {
        callDialogShowing = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //電話発信の権限
            String[] permissions = {Manifest.permission.CALL_PHONE};
            //電話発信の許可確認
            if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                //許可を求めるダイアログを表示
                final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);

                // A missing rationale means either a first request or a request that should not be
                // repeated; the callPermissionAsked flag tells the two apart, so after one request
                // with no rationale the method returns silently.
                if (!showRationale && callPermissionAsked) {
                    return;
                }

                callPermissionAsked = true;
                ActivityCompat.requestPermissions(this, permissions, 1001);
                return;
            }
        }
        //許可済みの場合
        callDialog.show();
        // callDialogShowing is cleared only on this path; the early returns leave it set.
        callDialogShowing = false;
    }

    /**
     * Explains that a permission is missing and offers a button that opens this app's system
     * settings page, where the user can grant it.
     */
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

    /**
     * Adds up file lengths in bytes, recursing into each subdirectory, so nested files count
     * toward the total.
     */
    public static int directorySize(File dir) {

        File[] files = dir.listFiles();
        int size = 0;
        for (File file : files) {
            if (file.isFile()) {
                size += file.length();
            } else {
                size += directorySize(file);
            }
        }
        return size;
    }

    /**
     * Reads only the first element named qName and the value of its first child node, for example
     * "x" from <name>x</name>; no null checks are made.
     */
    private String readXmlValue(String qName, Element xml) {
        NodeList elm = xml.getElementsByTagName(qName);
        Node node = elm.item(0);
        NodeList children = node.getChildNodes();
        node = children.item(0);
        return node.getNodeValue();
    }

    /**
     * Adding 0x100 before formatting and dropping the first digit gives every byte two hex digits:
     * 0x0A becomes 266, then "10a", then "0a".
     */
    private static String toHex(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            result +=
                    Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;

    }

    /**
     * The window token comes from the currently focused view, so the activity must have a focused
     * view when this is called.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Uses the defaults of true for both flags of the four-argument overload.
     */
    private void showFragment(Fragment fragment, String tag) {
        showFragment(fragment, tag, true, true);
    }

    /**
     * The file is resolved as baseDir, a slash and fileName, so baseDir must be set before this is
     * called.
     */
    public static void deleteStoredFile(String fileName) {
        File file = new File(baseDir + "/" + fileName);
        file.delete();
    }

    /**
     * Opens a URL either in the external browser, with a members parameter added, or in a new
     * WebFragment that replaces the container and can be popped off the back stack.
     */
    private void openWebPage(String url, Bundle bundle) {
        if (useExternalBrowser) {
            if (url.startsWith("http")) {
                if (isMemberScreen) {
                    // The member number is zero-padded to seven digits, so 42 becomes 0000042.
                    String memberNo = String.format("%1$07d", Integer.valueOf(userInfo.getMemberNo()));
                    // URLs that already mention member are left unchanged; others get the
                    // parameter after an ampersand, so the URL is expected to carry a query string
                    // already.
                    if (!url.contains("member")) {
                        url = url + "&members=" + memberNo;
                    }
                } else {
                    url = appendMembersParam(url);
                }
                // Marks that the app handed off to a browser before the intent is started.
                openedBrowser = true;
                Uri uri = Uri.parse(url);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            }
            // Non-http URLs cannot go to the external browser, so an error dialog with title,
            // message and close label is shown instead.
            overlayShowing = false;
            navigate(resources.getString(R.string.dialog_error_title),
                    resources.getString(R.string.dialog_address_enabled),
                    resources.getString(R.string.dialog_button_close));
            return;
        }
        bundle.putString("MOVE_URL", url);
        WebFragment webFragment = new WebFragment();
        webFragment.setArguments(bundle);
        webFragment.setActivity(this);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Slide animations are given for entering, exiting and for the back-stack pop in both
        // directions.
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
        transaction.replace(R.id.container, webFragment, "fragment_web")
                .addToBackStack("fragment_web").commit();
    }

    /**
     * Shows the ad or news dialog once: while a dialog object exists later calls return at once,
     * and the sound is started if it is not already playing.
     */
    private void showNewsDialog(String uuid, String newsId, String uuidSuffix, String text) {
        if (newsDialog != null) {
            return;
        }
        // An id of -1 also posts a system notification instead of saving the date; in both cases
        // the dialog below is still shown.
        if (newsId.equals("-1")) {
            BeaconNotifier.showNotification(this, uuid, uuidSuffix, text);
        } else {
            // 広告ダイアログの表示日をロケールに合わせた書式で保存
            String prefName = AppSession.getInstance().getPreferencePrefix() + "_" + appId;
            SharedPreferences.Editor editor = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            Date time = calendar.getTime();
            String locale = Locale.getDefault().toString();
            SimpleDateFormat dateFormat;
            // The locale string chooses the date order: ja_JP contains ja and gives
            // 2024/05/01-style yyyy/MM/dd, th_TH gives dd/MM/yyyy, and en_US falls through to
            // MM/dd/yyyy.
            if (locale.contains("ja") || locale.equals("zh_TW") || locale.equals("yo")) {
                dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            } else if (locale.contains("th") || locale.contains("vi")) {
                dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            } else {
                dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            }
            editor.putString("DIALOG_AD_DATE", dateFormat.format(time));
            editor.apply();
        }
        newsDialog = new FragmentCallback();
        adTitle = "";
        newsDialog.setCancelable(false);
        newsDialog.setListener(this);
        // The dialog receives the beacon UUID joined with its suffix, together with the news id.
        String newsUuid = uuid + uuidSuffix;
        Bundle bundle = new Bundle();
        bundle.putString("NEWS_UUID", newsUuid);
        bundle.putString("NEWS_ID", newsId);
        if (!audioPlayer.isPlaying()) {
            audioPlayer.start();
        }
        newsDialog.setArguments(bundle);
        newsDialog.show(getSupportFragmentManager(), "open_ad");
    }

    /**
     * Covers the screen with a dimmed layer and animates the stamp-complete image above it; a tap,
     * allowed only after the animation ends, removes both views and reports the rank to the stamp
     * screen.
     */
    private void showStampAnimation(final boolean withRank, final String rank) {
        final RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        final ImageView overlay = new ImageView(this);
        overlay.setBackgroundColor(Color.BLACK);
        overlay.setAlpha(0.6F);
        // -1 is MATCH_PARENT, so the 60% black layer covers the whole root layout.
        overlay.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        rootLayout.addView(overlay);
        String imagePath = AppStorage.getInstance(appContext.getApplicationContext()).getBasePath() + "stamp/stamp_complete.png";
        // Only the four named ranks swap the image; any other rank, or no rank, keeps the default
        // stamp image.
        if (withRank) {
            if (rank.equals("bronze")) {
                imagePath = AppStorage.getInstance(appContext.getApplicationContext()).getBasePath() + "stamp/stamp_complete_bronze.png";
            } else if (rank.equals("silver")) {
                imagePath = AppStorage.getInstance(appContext.getApplicationContext()).getBasePath() + "stamp/stamp_complete_silver.png";
            } else if (rank.equals("gold")) {
                imagePath = AppStorage.getInstance(appContext.getApplicationContext()).getBasePath() + "stamp/stamp_complete_gold.png";
            } else if (rank.equals("platinum")) {
                imagePath = AppStorage.getInstance(appContext.getApplicationContext()).getBasePath() + "stamp/stamp_complete_platinum.png";
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
        // The bitmap is resized only when densityScale differs from 1.0, for example a 200 px wide
        // image at 1.5 becomes 300 px.
        Bitmap scaledBitmap = densityScale != 1.0F
                ? BitmapUtil.resize(bitmap, bitmap.getWidth() * densityScale, bitmap.getHeight() * densityScale)
                : bitmap;
        float ratio = heightRatio * densityScale;
        final ImageView stampImage = new ImageView(this);
        stampImage.setImageBitmap(scaledBitmap);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        double margin = ratio;
        // Margins scale with heightRatio times densityScale; a ratio of 1.5 gives a left margin of
        // 28 px and a top margin of 375 px.
        params.leftMargin = (int) (19.0 * margin);
        params.topMargin = (int) (250.0 * margin);
        stampImage.setLayoutParams(params);
        // タップはアニメーション終了後に有効にする
        stampImage.setEnabled(false);
        rootLayout.addView(stampImage);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.stamp_complete_anim);
        // Cancelling clears any earlier state before the listener is attached and the animation
        // started.
        animation.cancel();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
                stampImage.setEnabled(true);
                stampFragment.onCompleteAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation anim) {}

            // The flags are set when the animation starts, so other code sees the overlay as shown
            // during the animation too.
            @Override
            public void onAnimationStart(Animation anim) {
                overlayShowing = true;
                stampShowing = true;
            }
        });
        stampImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // While dismissLocked is set, taps leave the stamp on screen.
                        if (dismissLocked) {
                            return;
                        }
                        overlayShowing = false;
                        stampShowing = false;
                        rootLayout.removeView(stampImage);
                        rootLayout.removeView(overlay);
                        // A rank passed in is reported as-is; the normal stamp reports the user's
                        // current rank instead.
                        stampFragment.onCompleteClosed(true, withRank ? rank : userInfo.getRank());
                    }
                });
            }
        });
        stampImage.startAnimation(animation);
    }

    /**
     * Returns false at the first permission that is not granted; below API 23, or with a null
     * context or permission array, it returns true without checking.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
