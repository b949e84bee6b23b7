/*
 * Hosts the app's main screen. It picks which app id to load, downloads and decrypts that app's
 * settings, and turns shake gestures, notification intents and permission results into navigation
 * or reload events. Lifecycle callbacks come in pairs: onStart connects the Google API client and
 * starts app indexing, and onStop ends both. onResume registers the broadcast receiver and
 * accelerometer listener and then either requests runtime permissions or calls startAppLoad;
 * onPause unregisters both. Static fields such as appInfo, userInfo, appSettings and sectionStore
 * are shared across the process and read by the shake, URL and app-list helpers.
 */
package jp.gartador.uesugishika;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.NoSuchPaddingException;
import jp.gartador.uesugishika.beacon.BeaconScanner;
import jp.gartador.uesugishika.common.dialog.BaseFragment;
import jp.gartador.uesugishika.common.method.CryptoUtil;
import jp.gartador.uesugishika.common.method.LocationProvider;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.navigation.NavigationController;
import jp.gartador.uesugishika.network.api.ApiClient;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppConfig;
import jp.gartador.uesugishika.shop.AppInfo;
import jp.gartador.uesugishika.shop.AppItem;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.SettingsStore;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.shop.ShopCard;
import jp.gartador.uesugishika.storage.AppStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SensorListener is the legacy sensor interface, so readings arrive as an int sensor id plus a
 * float array rather than as SensorEvent objects.
 */
public class RootActivityImpl extends FragmentActivity implements SensorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, BeaconScanner.BeaconCallback
                                                                    , BaseFragment.ActionDialogCallback, FragmentCallback.FragmentListener, ApiClient.ApiResponseCallback{

    /**
     * Persisted under the key "isBrowser" in a SharedPreferences file named after the session key
     * and appId. onSaveInstanceState writes it; onRestoreInstanceState reads it and then deletes
     * the key.
     */
    public static boolean appDebug;
	/**
	 * onSensorChanged reads the shake flag and move URL from here with no null check, so it must
	 * be set before the accelerometer listener delivers readings.
	 */
	public static AppInfo appInfo;
    /**
     * Set true in onStart and false in onPause, so it reflects the visible span of the activity.
     */
    public static boolean activityResultPending;
    public static boolean isReady;
	/**
	 * updateAppEntry searches these items for a key match when the target app is not yet in the
	 * stored list.
	 */
	public static AppItem sectionStore = new AppItem();
	/**
	 * Filled by loadSettingsFile from decrypted JSON; appendMembersParam reads its memberUrls
	 * array.
	 */
	public static SettingsStore appSettings = new SettingsStore();
	/**
	 * resetAppState takes the new appId from this store's account id.
	 */
	public static SettingsStore accountSettings = new SettingsStore();
	public static AppConfig sessionStore = new AppConfig();
	/**
	 * The user id must be non-empty for shakes to navigate, and it must parse as an integer for
	 * appendMembersParam.
	 */
	public static AccountInfo userInfo;
    /**
     * Directory that holds the encrypted settings files named app_setting_<id>.dat.
     */
    public static String appDataDir;

    //ログタグ
    public final String logTag;

    public NavigationController contentFragment;

    public boolean isLocked;

    public String currentScreen;

    /**
     * Holds the non-cancellable notification dialog built in onNewIntent.
     */
    AlertDialog alertDialog;

    /**
     * Must be non-null by the first onResume, which registers the accelerometer on it; onPause
     * unregisters it.
     */
    SensorManager sensorManager;

    /**
     * When null, onSaveInstanceState skips persisting; showErrorDialog and the page client read
     * their strings from it.
     */
    Resources resources;

    /**
     * Read by the runnable that onRestart posts to inspect the top fragment.
     */
    private FragmentManager fragmentManager;

    /**
     * Chosen by startAppLoad, resetAppState or the notification flow. It also forms part of the
     * SharedPreferences file name used for instance state.
     */
    public String appId;

    /**
     * In startAppLoad, a list with exactly one entry supplies the appId. updateAppEntry rebuilds
     * appList from JSON.
     */
    List<AppItem> appList;
    List<Shop> articleList;
    List<ShopCard> cardList;

    /**
     * appendMembersParam treats any URL containing one of these keys as a member URL.
     * String.contains throws on a null argument, so all three must be set before it runs.
     */
    public String membersKeyA;
    public String membersKeyB;
    public String membersKeyC;

    /**
     * Registered on every onResume and unregistered on every onPause, so each registration is
     * paired with exactly one removal.
     */
    private IntentFilter broadcastFilter;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Passed as the request code to requestPermissions. Unless it equals 1000, 1001 or 1002,
     * onRequestPermissionsResult re-checks the storage permission.
     */
    int retryCount;

    //Android6.0以上の許可
    private boolean permissionRequested;
    /**
     * When permissions are already granted, true makes onResume call showStartContent instead of
     * startAppLoad.
     */
    private boolean callDialogShowing;

    /**
     * Select the list startAppLoad uses: articleList (shop app ids) when branchTypeThree is set,
     * checked first; otherwise cardList (shop ids) when branchTypeFour is set; otherwise appList.
     */
    public boolean branchTypeThree;
    public boolean branchTypeFour;

    /* Analytics */
    private Tracker analyticsTracker;

	public boolean flagS;
    /**
     * onRestart clears isFromBackground and sets isAppStarted; onResume clears isAppStarted and
     * hasActivityResult at its end.
     */
    private boolean isFromBackground;
    private boolean isAppStarted;
    private boolean hasActivityResult;

	public boolean isMypageRequested;

    public boolean isLoaded;
    public boolean isLoggedIn;
    public boolean needsPhoneStatePermission;

    public boolean isForeground;
    boolean isInitialized;
    boolean isRefreshing;

    public final int REQUEST_CODE_PLAY_SERVICES;
    public final int REQUEST_CODE_RESOLUTION;

    /**
     * Reset to 0 on each onResume; shake navigation is skipped while it equals 8.
     */
    public int callCount;

    /**
     * Decides what the notification dialog's delayed action does: download settings through
     * DownloadLocalTask, or pop to the top fragment and send BASE_THEMA_REQUEST_START.
     */
    public boolean customizeEnabled;
    /**
     * Set by startAppLoad whenever AppStorage reports needsCustomize, even if the intent carried
     * no app_id.
     */
    public boolean appIdFromExtras;
    /**
     * A one-shot request that onRestart consumes and clears before popping back to fragment_top.
     */
    public boolean needsPopToTop;

    /**
     * Context for every AppStorage lookup here; it must be non-null before onNewIntent or
     * startAppLoad runs.
     */
    private Context appContext;
    private Intent alertIntent;

    /**
     * Rebuilt by updateAppEntry as the stored list plus the newly added item.
     */
    public JSONArray appJsonArray;
    /**
     * Keeps the last decrypted settings text from loadSettingsFile.
     */
    public String customizeJson;
    /**
     * Set by appendMembersParam whenever a URL is recognised as a member URL.
     */
    private boolean membersAppended;

    CookieManager cookieManager;

    public jp.gartador.uesugishika.common.favorite.NavigationDrawerView commonDialogHelper;

    /**
     * Both flags are cleared on every onRestart.
     */
    private boolean alertShown;
    private boolean dialogShown;

    public DrawerLayout drawerLayout;

    //################################################################################################
    // override methods
    //################################################################################################

    @Override
    public void onSensorChanged(int sensor, float[] values){
        // Sensor id 2 is SensorManager.SENSOR_ACCELEROMETER in the legacy API. Shakes count only
        // when shaking is enabled and a user id is present.
        if (appInfo.isShakeEnabled() && userInfo.getUserId() != null && !userInfo.getUserId().equals("") && sensor == 2){
            long currentTime = System.currentTimeMillis();

            // Throttles sampling to readings more than 100 ms apart. lastShakeTime starts at 0, so
            // the first sample passes with a huge elapsed time and therefore a tiny intensity.
            if ((currentTime - this.lastShakeTime) > 1E2D){
                long timeStamp = currentTime - this.lastShakeTime;
                this.lastShakeTime = currentTime;
                float sensorX = values[0];
                float sensorY = values[1];
                float sensorZ = values[2];

                // Intensity is the change in the signed sum of the three axes per millisecond,
                // scaled by 10000. For example, a sum change of 45 over 120 ms gives 45/120*10000
                // = 3750, which exceeds 3500. Opposite changes on different axes cancel out in the
                // sum.
                float intensity = Math.abs(sensorX + sensorY + sensorZ - this.lastSensorX - this.lastSensorY - this.lastSensorZ) / (float)timeStamp * 1.0E4F;

                // Navigation passes the move URL and an IS_SHAKE flag, with "RootActivity" as the
                // source and "move_web_shake" as the action.
                if ((intensity > 3500.0F) && (this.callCount != 8)){
                    Bundle params = new Bundle();
                    params.putString("MOVE_URL", appInfo.getMoveUrl());
                    params.putBoolean("IS_SHAKE", true);
                    navigate("RootActivity", "move_web_shake", params);
                }
                // The stored readings are updated whether or not navigation fired, so the next
                // interval compares against this sample.
                this.lastSensorZ = sensorZ;
                this.lastSensorY = sensorY;
                this.lastSensorX = sensorX;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // An intent type of "notification" marks push-originated intents; every other intent takes
        // the else branch below.
        String intentType = intent.getType();

        // FLAG_SHOW_WHEN_LOCKED lets the window appear over the keyguard, so the notification
        // dialog is visible on a locked device.
        getWindow().setFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED,  LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if ((intentType != null) && (intentType.equals("notification"))){
            Resources localResources = getResources();
            String dialogTitle = localResources.getString(R.string.dialog_notification_title);
            String dialogCloseButton = localResources.getString(R.string.dialog_button_close);

            String notificationMessage = intent.getStringExtra("message");

            // Prefixes the app name in brackets. For example, app_name "Shop" and message "Sale"
            // give "[Shop]  Sale". A missing extra appears as the text "null" through string
            // concatenation.
            String message = "[" + intent.getStringExtra("app_name") + "]  ";
            message += notificationMessage;

            String targetAppId = intent.getStringExtra("app_id");
            String newsId = intent.getStringExtra("news_id");
            String couponsId = intent.getStringExtra("coupons_id");
            String ticketsId = intent.getStringExtra("tickets_id");

            // Each id is saved against the notification's target app only when that extra is
            // present.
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
            // The close button schedules the follow-up work 2 seconds later on a Handler bound to
            // the current thread's looper.
            this.alertDialog = new AlertDialog.Builder(this).setTitle(dialogTitle).setMessage(message).setPositiveButton(dialogCloseButton, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt){
                    Handler localHandler = new Handler();
                    Runnable r = new Runnable(){
                        public void run(){
                            // Nothing happens unless AppStorage reports that the app is ready.
                            if (AppStorage.getInstance(appContext).isAppReady()){
                                //テーマ情報の再取得
                                if (customizeEnabled){
                                    // Reads app_id from getIntent(), the activity's stored intent.
                                    // The notification's own app_id went only to AppStorage above.
                                    if ((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("app_id")){
                                        appId = getIntent().getExtras().getString("app_id");
                                    }
                                    AppStorage.getInstance(getApplicationContext()).setFromNotification(true);
                                    DownloadLocalTask dlt = new DownloadLocalTask();
                                    // Task arguments are the app id followed by the setting and
                                    // customize names.
                                    String[] params = {String.valueOf(appId), "app_setting", "app_customize"};
                                    dlt.execute(params);
                                } else{
                                    // popBackStack with a name and flags 0 pops everything above
                                    // the fragment_top entry but keeps that entry.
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
            // Non-notification intents also set the from-notification flag. The theme request is
            // resent only if the current appId is registered.
            AppStorage.getInstance(appContext).setFromNotification(true);
            acquireWakeLock();
            boolean validated = AppStorage.getInstance(RootActivityImpl.this).isAppRegistered(appId);
            if (validated){
                sendEvent("BASE_THEMA_REQUEST_START", (String) null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The settings item is consumed with no further action.
        if (item.getItemId() == R.id.action_settings){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean granted = false;
        // The request code selects which permission to re-check. grantResults is not read; the
        // current state comes from checkSelfPermission, where 0 means granted.
        switch (requestCode){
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

        // Reached only when the permission is missing and the system reports no rationale to show.
        proceedAfterPermissions();
    }

    public void onRestart(){
        super.onRestart();
        isFromBackground = false;
        isAppStarted = true;
        alertShown = false;
        dialogShown = false;
        // Counters and dialog flags start fresh each time the activity comes back from stopped.
        adCounter  = 0;

        if(needsPopToTop) {
            needsPopToTop = false;
            Handler handler = new Handler(Looper.getMainLooper()); //メインスレッドのハンドラ
            // Posted to the main looper so the pop runs after onRestart returns. It inspects the
            // last fragment in the manager's list and pops to fragment_top only if that fragment
            // has a different, non-null tag.
            handler.post(new Runnable() {
                public void run() {

                    int fragmentIndex = fragmentManager.getFragments().size();
                    Fragment currentTop = (Fragment) fragmentManager.getFragments().get(fragmentIndex-1);
                    if (currentTop != null)
                    {
                        String s = currentTop.getTag();
                        if ((s != null) && (!s.equals("fragment_top")))
                            fragmentManager.popBackStack("fragment_top", 0);
                    }
                }
            });
        }
    }

    protected void onRestoreInstanceState(Bundle paramBundle){
        super.onRestoreInstanceState(paramBundle);

        // Mode 0 is MODE_PRIVATE. The file name must match the one onSaveInstanceState used, which
        // depends on appId being the same at both calls.
        SharedPreferences localSharedPreferences = getSharedPreferences(AppSession.getInstance().getSessionKey() + "_" + this.appId, 0);
        SharedPreferences.Editor editor = localSharedPreferences.edit();
        appDebug = localSharedPreferences.getBoolean("isBrowser", false);
        // Removing the key makes the saved flag a one-time value; apply writes asynchronously.
        editor.remove("isBrowser");
        editor.apply();
    }

    public void onResume(){
        super.onResume();

        // The receiver and the accelerometer listener are registered on every resume. onPause
        // unregisters both.
        registerReceiver(this.broadcastReceiver, this.broadcastFilter);
        this.sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);

        // Runtime permissions exist only from API 23, so older devices go straight to
        // startAppLoad.
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() >= 23) {
            String[] permissions = {"android.permission.READ_CONTACTS", "android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.BLUETOOTH", "android.permission.ACCESS_FINE_LOCATION"};
            // READ_PHONE_STATE is requested only when needsPhoneStatePermission is set.
            if (needsPhoneStatePermission)
                permissions = new String[]{"android.permission.READ_CONTACTS", "android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.BLUETOOTH", "android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.READ_PHONE_STATE"};

            boolean granted = hasPermissions(RootActivityImpl.this, permissions);
            // Storage write access is checked on its own as well, and loading starts only when
            // both checks pass.
            boolean needsExternal = ContextCompat.checkSelfPermission(RootActivityImpl.this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0;
            if (!needsExternal && granted){
                if (callDialogShowing) {
                    showStartContent();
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

        // These resets run after loading has been started above, so isAppStarted, set by
        // onRestart, stays true only during this onResume.
        this.isAppStarted = false;
        this.hasActivityResult = false;
        this.callCount = 0;
		// Cookie syncing runs only between onResume and onPause, where stopSync is called.
		CookieSyncManager.getInstance().startSync();
	}

    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Nothing is persisted while resources is null.
        if (this.resources == null){
            return;
        }

        SharedPreferences localSharedPreferences = getSharedPreferences(AppSession.getInstance().getSessionKey() + "_" + this.appId, 0);
        SharedPreferences.Editor editor = localSharedPreferences.edit();
        // Mirrors onRestoreInstanceState, which reads and then deletes this key.
        editor.putBoolean("isBrowser", appDebug);

        editor.apply();
    }

    @Override
    public void onStart(){
        super.onStart();
        // The client is connected before AppIndex starts on it; onStop ends indexing and then
        // disconnects.
        this.apiClient.connect();

        alertIntent = null;
        activityResultPending = true;
        isReady = true;
        // Cleared here so onResume may issue one permission request per start.
        permissionRequested = false;
        acquireWakeLock();

        // onStop builds an action with the same values so that end pairs with this start.
        Action action = Action.newAction(Action.TYPE_VIEW, "RootActivityImpl Page", Uri.parse("http://host/path"), Uri.parse("android-app://" + getPackageName() + "/http/host/path"));
        AppIndex.AppIndexApi.start(this.apiClient, action);
    }

    @Override
    public void onStop(){
        super.onStop();
        Action action = Action.newAction(Action.TYPE_VIEW, "RootActivityImpl Page", Uri.parse("http://host/path"), Uri.parse("android-app://" + getPackageName() + "/http/host/path"));
        AppIndex.AppIndexApi.end(this.apiClient, action);
        this.apiClient.disconnect();

    }

	public void onPause(){
        super.onPause();
        activityResultPending = false;
        isReady = false;
		CookieSyncManager.getInstance().stopSync();
        this.sensorManager.unregisterListener(this);
        // Matches the registration made in onResume.
        unregisterReceiver(broadcastReceiver);
	}

//################################################################################################
// location
// ################################################################################################

    private GoogleApiClient apiClient;

    private Location lastLocation;
    private LocationProvider locationProvider;
    public double latitude;
    public double longitude;


    /**
     * Reset on every onRestart.
     */
    private int adCounter;
    /**
     * Shake state carried between accelerometer callbacks: the time of the last accepted sample
     * and its three axis readings.
     */
    private long lastShakeTime;
    private float lastSensorZ;
    private float lastSensorX;
    private float lastSensorY;

    /**
     * Reads only the last known location and requests no updates. When none exists, latitude and
     * longitude keep their previous values, which are 0.0 before any fix.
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
	 * Script alerts are shown through friendsFragment instead of the default dialog. The web view
	 * is hidden first and the alert confirmed, even when the message is empty.
	 */
	private class JsAlertChromeClient extends WebChromeClient{
		@Override
		public boolean onJsAlert(WebView paramWebView, String paramString1, String paramString2, JsResult paramJsResult){
			RootActivityImpl.this.webView.setVisibility(View.INVISIBLE);
			// Confirming first releases the page script blocked on the alert. Returning true stops
			// the WebView from showing its own dialog.
			paramJsResult.confirm();
			if ((paramString2 == null) || (paramString2.length() == 0))
				return true;
			RootActivityImpl.this.friendsFragment.showMessage(paramString2);
			return true;
		}
	}

	/**
	 * Shows a spinner while each page loads, hides it when the page finishes, and then runs a
	 * script that raises an alert.
	 */
	private class PageWebViewClient extends WebViewClient {
		private ProgressDialog progressDialog;

		public PageWebViewClient() { }

		public void onPageFinished(WebView view, String paramString){
			// Assumes onPageStarted has already created the dialog for this client.
			progressDialog.hide();
			//--- JavaScript
			view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
		}

		public void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap){
            // The dialog is created once per client and reused for later pages.
            if (this.progressDialog == null) {
				String msg = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);
				this.progressDialog = new ProgressDialog(paramWebView.getContext());
				this.progressDialog.setMessage(msg);
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			this.progressDialog.show();
        }

		public boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString){
			// Only an exact match on this authorize URL is replaced, and only when twitterAuthUrl
			// is set.
			if ((RootActivityImpl.this.twitterAuthUrl != null) && (paramString.equals("https://twitter.com/oauth/authorize"))){
				paramString = RootActivityImpl.this.twitterAuthUrl;
			}
			// Every URL is loaded in the same view, and returning true stops the system from
			// opening it elsewhere.
			paramWebView.loadUrl(paramString);
			return true;
        }
	}

    public void showErrorDialog(String errorMessage){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(this.resources.getString(R.string.error_title));
        dialog.setMessage(errorMessage);
        // A null listener means the OK button simply dismisses the dialog.
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }

    public String appendMembersParam(String paramString){
        boolean bMember = false;
        try{
            // A URL counts as a member URL if it contains any entry of memberUrls as a substring.
            if (appSettings.memberUrls != null){
                int i = appSettings.memberUrls.length();
                for (int j = 0; i > j; j++){
                    String url = appSettings.memberUrls.getString(j);
                    if (paramString.contains(url)){
                        bMember = true;
                        break;
                    }
                }
            }
        } catch (JSONException localJSONException){
            // A JSON error leaves the result false, but the member-key checks below still run.
            bMember = false;
        }
        if ((paramString.contains(this.membersKeyA)) || (paramString.contains(this.membersKeyB)) || (paramString.contains(this.membersKeyC))){
            bMember = true;
        }
        if (bMember){
            this.membersAppended = true;
            // Zero-pads the user id to seven digits, so "42" becomes "0000042". Integer.valueOf
            // throws NumberFormatException if the id is not numeric.
            String membersParam = String.format("%1$07d", new Object[]{Integer.valueOf(userInfo.getUserId())});
            // Worked cases: "a/b?x=1" becomes "a/b?x=1&members=0000042", and "a/b" becomes
            // "a/b?members=0000042". A URL with "?" that already has "&members" is returned
            // unchanged.
            if ((paramString.contains("?")) && (!paramString.contains("&members")))
                return paramString + "&members=" + membersParam;
            return ((paramString.contains("?")) || (paramString.contains("?members"))) ? paramString : paramString + "?members=" + membersParam;
        }
        return paramString;
    }

    /**
     * Cached resources are released before the display and components are set up again for the new
     * account.
     */
    public void resetAppState(){
        this.appId = String.valueOf(accountSettings.getAccountId());
        this.isLoaded = false;
        isLoggedIn = true;

        releaseCachedResources();

        initDisplayAndComponents();
    }

    public void startAppLoad(){
        if (this.branchTypeThree){
            // In each branch, exactly one entry supplies appId; several entries leave appId as it
            // was; an empty or null list falls back to the session default.
            if ((this.articleList != null) && (this.articleList.size() > 0)){
                if (this.articleList.size() == 1)
                    this.appId = String.valueOf(this.articleList.get(0).getAppId());
            } else{
                this.appId = AppSession.getInstance().getDefaultAppId();
            }
            // When AppStorage reports that customizing is needed, an app_id extra in the launch
            // intent overrides the choice above, and settings are marked as not loaded.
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
                    this.appId = String.valueOf(this.cardList.get(0).getShopId());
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

            // The default branch starts only the data download; the branchTypeThree and
            // branchTypeFour branches also start the CSV task below.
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

    public void updateAppEntry(String targetAppId){
        Gson gson = new Gson();
        this.appJsonArray = new JSONArray();
        int count = AppStorage.getInstance(this.appContext).getStoredCount();
        String appListJson = AppStorage.getInstance(this.appContext).getStoredList();
        Type type = new TypeToken<List<AppItem>>(){
        }.getType();
        // Parses the stored JSON list; a null or empty result becomes an empty list.
        List<AppItem> existingApps = (ArrayList)new Gson().fromJson(appListJson, type);
        if ((existingApps == null) || (existingApps.size() == 0))
            existingApps = new ArrayList();
        Iterator localIterator = existingApps.iterator();
        AppItem filteredApp1;
        // Stops at the first stored item whose key equals targetAppId, or ends with null if none
        // matches.
        do{
            if (!localIterator.hasNext()){
                filteredApp1 = null;
                break;
            }
            filteredApp1 = (AppItem)localIterator.next();
        } while (!filteredApp1.getKey().equals(targetAppId));
        // only an app that is not stored yet is added
        AppItem appItem = null;
        // sectionStore is searched only when the app is not already stored, so an existing entry
        // is never added twice.
        if (filteredApp1 == null){
            localIterator = sectionStore.getItems().iterator();
            do{
                if (!localIterator.hasNext()){
                    appItem = null;
                    break;
                }
                appItem = (AppItem)localIterator.next();
            } while (!appItem.getKey().equals(targetAppId));
        }
        if (appItem != null){
            // The new item takes the current count as its order, and the count is then incremented
            // and saved. For example, a count of 3 gives order 3 and a stored count of 4.
            appItem.setOrder(count);

            count += 1;
            AppStorage.getInstance(this.appContext).setStoredCount(count);

            String appJson = gson.toJson(appItem);
            try{
                // The stored JSON is reused unless it is empty or the literal text "null";
                // otherwise the new item starts a fresh array.
                if ((appListJson.length() != 0) && (!appListJson.equals("null")))
                    this.appJsonArray = new JSONArray(appListJson);
                this.appJsonArray.put(new JSONObject(appJson));
            } catch (JSONException localJSONException){
            }
            // appList is rebuilt from the combined array so it includes the new item.
            this.appList = ((List)new Gson().fromJson(this.appJsonArray.toString(), new TypeToken<List<AppItem>>(){
            }.getType()));
        }
    }


    public SettingsStore loadSettingsFile(String sectionId){
        // For example, section "12" reads appDataDir + "/app_setting_12.dat".
        String settingsPath = appDataDir + "/app_setting_" + sectionId + ".dat";
        String cryptKey = AppSession.getInstance().getCryptKey();
        String cryptIv = AppSession.getInstance().getCryptIv();
        try{
            // Decrypted with the session's key and IV, then read as UTF-8 JSON.
            byte[] contentBytes = CryptoUtil.decryptFile(cryptKey, cryptIv, settingsPath);
            this.customizeJson = new String(contentBytes, "UTF-8");
            JSONObject json = new JSONObject(customizeJson);
            appSettings.loadFromJson(json);
            // The file is deleted only after decryption and parsing succeed. Any exception skips
            // the deletion and is swallowed.
            removeFile(settingsPath);
        } catch (IOException localIOException){
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException){
        } catch (NoSuchPaddingException localNoSuchPaddingException){
        } catch (InvalidKeyException localInvalidKeyException){
        } catch (JSONException localJSONException){
        }
        // Returns the shared static appSettings whether or not loading succeeded.
        return appSettings;
    }

}
