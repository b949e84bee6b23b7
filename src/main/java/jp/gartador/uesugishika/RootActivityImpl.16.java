/*
 * Hosts the app's screens and prepares its per-app download area, locale and picked-image
 * handling. onCreate restores state, checks connectivity, reads the saved JSON item list and the
 * install tag. The language dialog stores a choice and calls setLocale, which switches the locale,
 * rebuilds the static baseDir/downloadDir paths, registers them with AppStorage and, depending on
 * install state, connectivity and the two start flags, sends a RETRY_DOWNLOAD request.
 * ZipExtractTask reads the static paths that setLocale sets, so setLocale has to run before it,
 * and then chains to TemplateUnzipTask. onActivityResult sends picked images to whichever fragment
 * asked for them, based on the request code.
 */
package jp.gartador.uesugishika;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.common.cache.ImageCache;
import jp.gartador.uesugishika.common.dialog.BaseFragment;
import jp.gartador.uesugishika.common.helper.AppPreferences;
import jp.gartador.uesugishika.common.favorite.NavigationDrawerView;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.database.ShopDatabase;
import jp.gartador.uesugishika.database.ShopSearchHelper;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.PendingFragment;
import jp.gartador.uesugishika.fragment.SettingFragment;
import jp.gartador.uesugishika.fragment.ShopDetailFragment;
import jp.gartador.uesugishika.fragment.form.MyCarDataFragment;
import jp.gartador.uesugishika.fragment.content.BottomBarHandler;
import jp.gartador.uesugishika.fragment.form.CouponFragment;
import jp.gartador.uesugishika.network.api.ApiRequester;
import jp.gartador.uesugishika.network.social.SocialLoginHelper;
import jp.gartador.uesugishika.shop.AppItem;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.LanguageInfo;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.shop.ShopInfo2;
import jp.gartador.uesugishika.storage.AppStorage;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * Most of the sensor and Google API callbacks it implements are empty here; the work happens in
 * the lifecycle methods, the language flow and the image-result routing.
 */
public class RootActivityImpl extends FragmentActivity implements SensorListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BeaconHost.BeaconCallback, BaseFragment.ActionDialogCallback,
        FragmentCallback.FragmentListener, ApiRequester.ApiResponseCallback {

    /* ----- constants ----- */

    /* request codes */
    private static final int GPS_REQUEST_ID = 1000;
    /**
     * Request code GPS_REQUEST_ID and this one both come back with an image Uri. The first is
     * decoded downsampled for the avatar fragment; this one is decoded at full size for
     * homeFragment.
     */
    private static final int REQ_LOCATION_ON = 1001;
    /**
     * Drives the image/file pick flow of homeFragment2 and is the only code whose non-OK result
     * reaches the cancel handling.
     */
    private static final int REQ_IMAGE_PICK = 1002;
    /**
     * The returned image Uri is stored against carId and shown in mycarDataFragment.
     */
    private static final int REQ_CAR_IMAGE = 1003;

    /* singleton state */
    public static String language;
    /**
     * getLanguages() decides which radio buttons stay visible in the language dialog.
     */
    public static LanguageInfo languageInfo = new LanguageInfo();
    /**
     * Set in onCreate to the app's external files directory as a string.
     */
    public static String appDataDir;
    /**
     * Built in onCreate as the package name plus ".broadcastToken" and added to broadcastFilter.
     */
    public static String broadcastAction;
    /**
     * Set to true in onActivityResult whenever the beacon conditions hold, even when restoring
     * skips starting the beacon.
     */
    public static boolean activityResultPending;
    public static boolean globalFlag;

    /* ----- fields ----- */
    List<AppItem> appList;
    List<ShopInfo2> cardList;
    /**
     * Only one of the three lists is filled from the stored JSON, chosen by branchTypeThree, then
     * branchTypeFour, then the default.
     */
    List<Shop> articleList;

    public AppPreferences appPreferences;

    public boolean isLocked;

    public boolean isLoading;

    public boolean modeFlag;
    public boolean statusFlag;
    public boolean optionFlag;
    public boolean extraFlag;

    public final String identifier;

    public String appId;
    private String appVersion;

    // Path定義
    public static String baseDir;
    /**
     * setLocale sets it to the zip folder next to baseDir; ZipExtractTask reads common.zip from
     * here.
     */
    public static String downloadDir;
    private File appDir;
    private File noMediaDir;
    /**
     * These template/common folders and their per-language subfolders are only checked for
     * existence in setLocale to decide whether the app counts as installed.
     */
    private File cacheFileA;
    private File cacheFileB;
    private File imageFileA;
    private File imageFileB;
    private File externalFilesDir;

    // 言語リソース
    Resources resources;

    /**
     * Has to be true before onActivityResult will restart beacon monitoring.
     */
    private boolean beaconReady;

    public ApiRequester networkClient;

    private FragmentManager fragmentManager;
    public SettingFragment homeFragment;
    /**
     * Receives REQ_IMAGE_PICK results; its pickingImage flag picks between the image path and the
     * file path.
     */
    public ShopDetailFragment homeFragment2;

    public BottomBarHandler contentFragment2;

    public boolean isLoggedIn;

    public String currentScreen;

    private GoogleCloudMessaging gcmClient;

    private IntentFilter broadcastFilter;
    private GoogleApiClient apiClient;

    private BroadcastReceiver broadcastReceiver;

    public boolean hasPendingRequest;

    SensorManager sensorManager;

    public DrawerLayout drawerLayout;
    private String installTag;

    /**
     * When true, onActivityResult does not restart beacon monitoring.
     */
    public boolean isFinishing;

    public CouponFragment addressForm;

    public NavigationDrawerView commonDialogHelper;

    /**
     * Kept so that a dialog already showing is dismissed before a new one is built, which keeps
     * only one on screen.
     */
    Dialog languageDialog;

    public boolean customizeEnabled;

    private PendingFragment avatarFragment;

    CookieManager cookieManager;

    /**
     * Set in setLocale to common.zip inside baseDir, not inside downloadDir.
     */
    String commonZipPath;

    public ShopDatabase dataStore;
    public ShopSearchHelper appleCarSearchRepository;

    private BeaconHost beaconManager;
    private SocialLoginHelper socialLoginHelper;
    private WebView webView;

    int count;
    public final int baseCode;
    public final int stepCode;
    public final int limitCode;

    public boolean active;
    public boolean isLoaded;
    public boolean displayFlag;
    public boolean updateFlag;
    public String pendingValue;
    boolean reloadFlag;
    /**
     * While true, onActivityResult marks a pending result but does not start beacon monitoring.
     */
    private boolean isRestoring;

    public MyCarDataFragment mycarDataFragment;
    /**
     * Key under which the car image Uri is saved for REQ_CAR_IMAGE results.
     */
    private String carId;

    /**
     * Decide which element type the stored JSON list is parsed into in onCreate; branchTypeThree
     * wins if both are set.
     */
    public boolean branchTypeThree;
    public boolean branchTypeFour;

    /**
     * Together with hasActivityResult, decides whether an installed app that is online skips the
     * download request in setLocale.
     */
    private boolean isAppStarted;
    /**
     * Set at the start of every onActivityResult so that a later setLocale call does not
     * re-download after returning from another screen.
     */
    private boolean hasActivityResult;


    /* ===================================================================== */
    /*                               電波無エラー                            */
    /* ===================================================================== */

    /**
     * 電波無エラーダイアログ
     */
    public void showNetworkError() {
        // Also shown by ZipExtractTask once the extraction retry count goes above three.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("通信電波の良い場所で再度お試し下さい");
        builder.setPositiveButton("OK",null);
        builder.show();
    }

    /**
     * The dialog can't be cancelled, so the user has to confirm a language; the listener is
     * attached after show() but before any tap can arrive.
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

        // Each option is hidden unless its code is listed in languageInfo; "zh_TW" and "yo" go
        // through the same check as the two-letter codes.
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
                    // Any checked id not matched above, including the English button, falls back
                    // to "en".
                    setLanguage("en");
                }
                languageDialog.dismiss();
                // setLocale gets the static language field, not the code picked above.
                setLocale(language);
            }
        });

    }

    /**
     * Maps the code to a Locale: "zh_TW" becomes Locale.TRADITIONAL_CHINESE, "yo" uses Japanese,
     * and any other code such as "th" becomes new Locale("th").
     */
    public void setLocale(String langCode) {
        final Locale locale;
        if (langCode.equals("zh_TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (langCode.equals("yo")) {
            locale = new Locale("ja");
        } else {
            locale = new Locale(langCode);
        }
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        // From API 24 the setter is used; older versions assign the public locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
        } else {
            //noinspection deprecation
            config.locale = locale;
        }
        // Updating the base context's resources means strings loaded from now on use the new
        // locale.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());


        // Reads the resources field, so it has to be set before this runs. With appId "42" this
        // gives <external files>/<app_name>_42, and downloadDir becomes <external
        // files>/<app_name>_zip_42.
        baseDir = getExternalFilesDir(null) + "/" + resources.getString(R.string.app_name) + "_" + appId;
        downloadDir = getExternalFilesDir(null) + "/" + resources.getString(R.string.app_name) + "_zip_" + appId;

        appDir = new File(baseDir + "/");
        noMediaDir = new File(downloadDir + "/");
        cacheFileA = new File(baseDir + "/template");
        cacheFileB = new File(baseDir + "/common");
        // For langCode "th" these are baseDir/template/th and baseDir/common/th.
        imageFileA = new File(baseDir + "/template/" + langCode);
        imageFileB = new File(baseDir + "/common/" + langCode);
        commonZipPath = baseDir + "/common.zip";
        String appDir2 = appDir.getAbsolutePath();
        AppStorage.getInstance(this).setAppDir(appDir2);
        // Per-language folders end with a slash; the shared template/common and common/common
        // folders do not depend on the language.
        AppStorage.getInstance(this).setTemplateDir(appDir2 + "/template/" + langCode + "/");
        AppStorage.getInstance(this).setCommonDir(appDir2 + "/common/" + langCode + "/");
        AppStorage.getInstance(this).setCommonTemplateDir(appDir2 + "/template/common/");
        AppStorage.getInstance(this).setCommonCommonDir(appDir2 + "/common/common/");
        // The language is saved before the install checks, so it is kept even when the method
        // returns early below.
        AppStorage.getInstance(this).saveLanguage(appId, langCode);
        // Each of the three checks can only clear the installed flag, never set it. A missing base
        // folder, both missing top folders, or both missing language folders are each enough to
        // force a fresh download.
        if (!appDir.exists()) {
            AppStorage.getInstance(this).setInstalled(appId, false);
        }
        if (!cacheFileA.exists() && !cacheFileB.exists()) {
            AppStorage.getInstance(this).setInstalled(appId, false);
        }
        if (!imageFileA.exists() && !imageFileB.exists()) {
            AppStorage.getInstance(this).setInstalled(appId, false);
        }
        // Installed and offline returns; installed and online returns unless the app has started
        // and no activity result came in. Not installed shows the loading dialog, then finishes
        // via an alert if offline, or returns if already loaded. Every other case sends the
        // download request.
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
                // Setting the shown dialog non-cancelable leaves the close button as the only way
                // out, and that button finishes the activity.
                alert.show().setCancelable(false);
                return;
            } else {
                if (isLoaded) {
                    return;
                }
            }
        }
        // The response comes back through this activity's ApiResponseCallback with the same
        // "RETRY_DOWNLOAD" tag.
        networkClient.sendRequest("RETRY_DOWNLOAD", this, null, "RETRY_DOWNLOAD");
    }

    /**
     * Catches page alert() calls. It hides the WebView, confirms the JsResult so the script can go
     * on, passes any non-empty text to messageDisplayer, and returns true so no default alert
     * dialog appears.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            webView.setVisibility(View.INVISIBLE);
            result.confirm();
            if (message != null && message.length() != 0) {
                messageDisplayer.showMessage(message);
            }
            return true;
        }
    }

    /**
     * Shows a spinner while pages load, reads back the first code element's text when a page
     * finishes, and keeps every navigation inside this WebView.
     */
    private class AuthWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public AuthWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The dialog is created in onPageStarted, so this relies on a start having come before
            // the finish. hide() keeps it so it can be shown again on the next page.
            progressDialog.hide();
            // read the first <code> element of the page and hand it over through an alert
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Built once on the first page start, then reused for later pages.
            if (progressDialog == null) {
                String message = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A request for exactly the authorize URL is swapped for twitterAuthUrl when that is
            // set; every other URL loads unchanged. Returning true means the WebView does not load
            // the original itself.
            view.loadUrl(twitterAuthUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ? twitterAuthUrl : url);
            return true;
        }
    }

    /**
     * Raw AsyncTask: doInBackground casts its arguments and runs extract, and onPostExecute passes
     * the result to onExtracted on the UI thread.
     */
    public class ZipExtractTask extends AsyncTask {
        protected String extract(String... params) {
            // Both paths come from the static fields set in setLocale: the archive is read from
            // downloadDir and unpacked into baseDir.
            String path = downloadDir + "/common.zip";
            String outDir = baseDir;
            // The session password is only applied when the archive reports encryption.
            String zipFilePass = AppSession.getInstance().getPassword();
            try {

                ZipFile file = new ZipFile(path);
                if (file.isEncrypted()) {
                    file.setPassword(zipFilePass);
                }

                // If even one entry would land outside outDir, nothing is extracted.
                if (!entriesStayInside(file, outDir)) {
                    return null;
                }
                file.extractAll(outDir);
            } catch (ZipException e) {
            } catch (IOException e) {
            }
            // Exceptions are swallowed and every path returns null, so onExtracted always receives
            // null and moves on to the next step.
            return null;
        }

        /**
         * Compares canonical paths with a trailing separator. With outDir /x/app, entry "a/b.png"
         * gives /x/app/a/b.png/, which starts with /x/app/ and passes; "../evil" gives /x/evil/
         * and fails. The separator also keeps a sibling such as /x/app2/ from matching. A null
         * header list counts as passing.
         */
        private boolean entriesStayInside(ZipFile file, String outDir) throws ZipException, IOException {
            List headers = file.getFileHeaders();
            if (headers == null) {
                return true;
            }
            String base = new File(outDir).getCanonicalPath() + File.separator;
            for (Object header : headers) {
                String name = ((FileHeader) header).getFileName();
                String target = new File(outDir, name).getCanonicalPath() + File.separator;
                if (!target.startsWith(base)) {
                    return false;
                }
            }
            return true;
        }

        protected void onExtracted(String result) {
            super.onPostExecute(result);
            // Shows the network error from a count of four upward; otherwise template extraction
            // follows in TemplateUnzipTask.
            if (extractRetryCount > 3) {
                showNetworkError();
                return;
            }
            new TemplateUnzipTask().execute(new String[0]);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return extract((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onExtracted((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set before any branch, including failures, so a later setLocale call knows the user
        // returned from another screen.
        hasActivityResult = true;
        try {
            // Decodes twice: first bounds only, then a sampled bitmap. The stream is opened again
            // because the first decode reads it up. For 1600x1200, scale goes 2 to 4 to 8 and
            // stops because 1200/8/2 = 75 is under 100, which gives a 200x150 bitmap. Scale is
            // never below 2.
            if (requestCode == GPS_REQUEST_ID) {
                if (resultCode == Activity.RESULT_OK) {
                    InputStream is = this.getContentResolver().openInputStream(data.getData());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    is = this.getContentResolver().openInputStream(data.getData());
                    int scale = 2;
                    while (options.outWidth / scale / 2 >= 100 && options.outHeight / scale / 2 >= 100) {
                        scale *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scale;
                    Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    if (avatarFragment != null) {
                        avatarFragment.setAvatar(bitmap, data.getData());
                    }
                }
                return;
            } else if (requestCode == REQ_LOCATION_ON) {
                if (resultCode == Activity.RESULT_OK) {
                    InputStream inputStream = this.getContentResolver().openInputStream(data.getData());
                    // Decoded at full size, with no sampling.
                    Bitmap image = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (homeFragment != null) {
                        homeFragment.updateProfileImage(image, data.getData());
                    }
                }
                return;
            } else if (requestCode == REQ_IMAGE_PICK) {
                // Unlike the other branches, a non-OK result here does not return, so it falls
                // through to the cancel handling below.
                if (resultCode == Activity.RESULT_OK) {

                    if (homeFragment2 != null) {
                        if (homeFragment2.pickingImage) {
                            Uri imageUri = null;
                            if (data != null) {
                                imageUri = data.getData();
                            }
                            homeFragment2.setPickedImage(imageUri);
                        } else {
                            String path = null;
                            Uri uri;
                            if (!data.getData().toString().startsWith("file://")) {
                                if (data == null || data.getData() == null) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(this)
                                            .setTitle(resources.getString(R.string.dialog_error_title))
                                            .setMessage(resources.getString(R.string.dialog_error_get_data))
                                            .setPositiveButton(resources.getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    homeFragment2.setPickedFile((String) null, (Uri) null);
                                                }
                                            });
                                    alert.show().setCancelable(false);
                                    return;
                                }
                                uri = data.getData();
                                ContentResolver resolver = this.getContentResolver();
                                path = BitmapScaler.getFilePathFromUri(this.getApplicationContext(), data.getData(), resolver);
                                if (path != null && path.length() != 0) {
                                    path = URLDecoder.decode(path, "utf-8");
                                } else {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(this)
                                            .setTitle(resources.getString(R.string.dialog_error_title))
                                            .setMessage(resources.getString(R.string.dialog_error_get_data))
                                            .setPositiveButton(resources.getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    homeFragment2.setPickedFile((String) null, (Uri) null);
                                                }
                                            });
                                    alert.show().setCancelable(false);
                                    return;
                                }
                            } else {
                                uri = data.getData();
                                path = data.getData().toString().replace("file://", "");
                                path = URLDecoder.decode(path, "utf-8");
                            }

                            homeFragment2.setPickedFile(path, uri);
                        }
                    }
                    return;
                }
            } else if (requestCode == REQ_CAR_IMAGE) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = data.getData();
                    Bitmap bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                    // The Uri string is saved under carId before the fragment is updated, so the
                    // choice is stored even when mycarDataFragment is null.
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
        // Reached only for a non-OK pick result; the fragment gets nulls so it can leave its
        // waiting state.
        if (requestCode == REQ_IMAGE_PICK) {//cancel
            if (homeFragment2.pickingImage) {
                homeFragment2.setPickedImage((Uri) null);
            } else {
                homeFragment2.setPickedFile((String) null, (Uri) null);
            }
            return;
        }
        // Results for other request codes are passed to the social login callback manager.
        if (socialLoginHelper != null) {
            socialLoginHelper.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
        // Beacon monitoring restarts only when the activity isn't finishing, beacons are ready and
        // the API level is 18 or higher.
        if (!isFinishing && beaconReady && Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            activityResultPending = true;
            if (!isRestoring) {
                startBeaconMonitoring();
            }
        }
    }

    /**
     * The Google API connection callbacks are no-ops.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // Storage, preferences and the database come first; while offline, the method stops at the
        // alert before the components, cookies and stored list are set up.
        super.onCreate(icicle);
        setContentView(R.layout.activity_root);
        appPreferences = new AppPreferences(this);
        AppSession.init(this);
        currentScreen = AppSession.getInstance().getCurrentScreen();
        // Creates the external files directory if it is missing, since setLocale builds every path
        // under it.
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
        // Intents of type "notification" that start the activity are handled the same way as ones
        // delivered later.
        if (getIntent() != null) {
            String type = getIntent().getType();
            if (type != null && type.equals("notification")) {
                onNewIntent(getIntent());
            }
        }
        Resources res = getResources();
        // Has to run before customizeEnabled is read just below.
        applyConfigFlags();
        if (!customizeEnabled) {
            migrateLegacyInstall();
        }

        appVersion = BitmapScaler.getAppVersion(this);
        if (res == null) {
            res = getResources();
        }

        try {
            // On a restore, fragments that were brought back are released before
            // initDisplayAndComponents builds them again.
            if (icicle != null) {
                fragmentManager = this.getSupportFragmentManager();
                if (fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0) {
                    releaseAllComponents();
                }
            }
            initDisplayAndComponents();
            migrateTokenEncryption();
            // cookieManager is used only after initDisplayAndComponents and the token migration;
            // any exception in this block is swallowed.
            cookieManager.setAcceptCookie(true);
            cookieManager.removeExpiredCookie();

        } catch (Exception e) {
        }

        // The stored list is parsed only when it is non-empty; its element type follows the branch
        // flags.
        String list = AppStorage.getInstance(RootActivityImpl.this).loadAppList();
        if (!list.equals("")) {
            if (branchTypeThree) {
                Gson gson = new Gson();
                Type rsType = new TypeToken<List<Shop>>() {
                }.getType();
                articleList = gson.fromJson(list, rsType);
            } else if (branchTypeFour) {
                Gson gson = new Gson();
                Type rsType = new TypeToken<List<ShopInfo2>>() {
                }.getType();
                cardList = gson.fromJson(list, rsType);
            } else {
                Gson gson = new Gson();
                Type rsType = new TypeToken<List<AppItem>>() {
                }.getType();
                appList = gson.fromJson(list, rsType);
            }
        }
        // The preference file is named after the session's preference key plus appId; an
        // "INSTALL_END" tag is cleared on start.
        SharedPreferences sp = getSharedPreferences(AppSession.getInstance().getPreferenceKey() + "_" + appId, this.MODE_PRIVATE);
        installTag = sp.getString("INSTALL_TAG_" + appId, "");
        try {
            if (installTag.equals("INSTALL_END")) {
                BitmapScaler.clearInstallTag(this, "");
            }
        } catch (IOException e) {
        }
        gcmClient = GoogleCloudMessaging.getInstance(this);
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.root, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public void onDestroy() {
        // Clears the image cache and drops the network client. The WebView is stopped and its
        // clients are detached before destroy(), so no further callbacks reach this activity.
        ImageCache.clear();
        networkClient = null;
        if (webView != null) {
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

        // Requests a garbage collection before the superclass finishes tearing down.
        System.gc();
        super.onDestroy();
    }


}
