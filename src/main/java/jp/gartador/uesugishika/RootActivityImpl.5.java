/*
 * Routes the user between fragment screens, imports shop rows from a downloaded CSV into the local
 * database, and reacts to beacon sightings with notices or advertisement dialogs. Static fields
 * (userInfo, appInfo, extraInfo, favoriteInfo, beaconInfo) hold data that navigation, beacon and
 * settings lookups read. The CSV path compares a version line with the stored version, collects
 * the remaining lines, rejoins records split across lines and upserts each 20-field record by id.
 * Beacon and start-screen work is posted to the main looper. Per-app flags go to a
 * SharedPreferences file named by the session prefix plus "_" plus appId.
 */
package jp.gartador.uesugishika;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.beacon.BeaconNotifier;
import jp.gartador.uesugishika.common.app.AppInfo;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.common.method.CsvParser;
import jp.gartador.uesugishika.common.favorite.NavigationButton;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppConfig;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.data.AppSettings;
import jp.gartador.uesugishika.shop.BeaconRegistry;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.shop.ShopCategory;
import jp.gartador.uesugishika.shop.ShopList;
import jp.gartador.uesugishika.database.ShopDatabase;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.ShopDetailFragment;
import jp.gartador.uesugishika.fragment.bottombar.BottomBarHandler;
import jp.gartador.uesugishika.fragment.gmocheckin.CheckInHelper;
import jp.gartador.uesugishika.fragment.menu.MenuFragment;
import jp.gartador.uesugishika.network.api.ApiClient;
import jp.gartador.uesugishika.storage.AppStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity implements
        SensorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BeaconHost.BeaconCallback, BaseFragment.ActionDialogCallback, FragmentCallback.FragmentListener,
        ApiClient.ApiResponseCallback {
    /**
     * When true, checkNavigationBackWithTag leaves the back stack as it is instead of popping to
     * the top screen.
     */
    public static boolean appDebug = false;
    // current language (set by OS setting)
    public static String language;
    public static boolean isReady = false;
    public String appId;
    public final int requestCode;
    public final String logTag;
    /**
     * When true, moveToStartScreen runs CheckInHelper.check before it routes to the guide or home
     * screen.
     */
    private boolean hasCheckIn;

    // support fragment manager
    private FragmentManager fragmentManager;
    public AppInfo alertPresenter;
    public BottomBarHandler bottomBarHandler;
    public MenuFragment menuFragment;

    public boolean isLocked = false;
    public boolean isLoading = false;
    // shows at most one beacon notice unless forced
    private boolean alertPending;
    /**
     * Read inside moveToStartScreen's posted runnable; true sends the user to "move_mypage" and
     * skips every FuturePay, check-in and home decision.
     */
    public boolean isMypageRequested;
    /**
     * Set to true whenever moveToStartScreen routes to the guide or home screen.
     */
    public boolean futurePayFromDetail;
    // cookie manager
    CookieManager cookieManager;

    public boolean busy = false;
    public boolean active = false;
    public boolean isStarted = false;

    /**
     * Lets showBeaconNotice show another notice even after alertPending has been set.
     */
    private boolean forceAd;
    private String adTitle;
    /**
     * While this is non-null, showOpenAd returns at once, so only one open-ad dialog is opened
     * through this field.
     */
    private FragmentCallback openAdDialog;
    /**
     * beaconUuid and beaconMinor are passed to BeaconNotifier.report when showOpenAd gets the ad
     * id "-1".
     */
    private String beaconUuid;
    private String beaconMinor;

    /**
     * Must be ready before showOpenAd runs; it is started as the ad dialog opens, unless it is
     * already playing.
     */
    public MediaPlayer audioPlayer;
    // user info
    public static AccountInfo userInfo;

    // data storage
    public ShopDatabase dataStore;
    /**
     * showOpenAd reads the preferences through this context, so it must be assigned before an ad
     * is shown.
     */
    private Context appContext;

    private String installTag;
    /**
     * Reset to 0 each time saveInstallTag stores a tag.
     */
    private int adCounter;

    public boolean hasPendingRequest = false;

    /**
     * findSettingValue uses these two together: favoriteInfo supplies shop ids, and extraInfo
     * resolves each id to a shop and its extension JSON.
     */
    public static ShopCategory extraInfo = new ShopCategory();
    public static ShopList favoriteInfo = new ShopList();
    /**
     * showBeaconNotice scans this registry to decide whether a sighted beacon is known.
     */
    public static BeaconRegistry beaconInfo = new BeaconRegistry();
    /**
     * Has no initial value; moveToStartScreen calls isFuturePayEnabled and isFirstLaunch on it, so
     * it must be assigned first.
     */
    public static AppSettings appInfo;
    public static AppConfig sessionStore = new AppConfig();

    /**
     * Turns a page's JavaScript alert() into an in-app message; PageWebViewClient.onPageFinished
     * injects the script that raises such alerts. Returning true tells the WebView the alert is
     * handled, so no default dialog appears.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The WebView is hidden on every alert, even one with an empty message.
            webView.setVisibility(View.INVISIBLE);
            // pass the page's message on
            if (message != null && message.length() != 0) {
                friendsFragment.showMessage(message);
            }
            // Confirming releases the page script, which is blocked until the JsResult is
            // answered.
            result.confirm();
            return true;
        }
    }

    /**
     * Keeps every navigation inside this WebView, swaps the fixed authorize URL for
     * twitterAuthUrl, and shows a spinner while pages load.
     */
    private class PageWebViewClient extends WebViewClient {
        private ProgressDialog progressDialog;

        public PageWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // twitter auth
            if(twitterAuthUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                // The match is exact, so the authorize URL with a query string appended is loaded
                // as it is.
                view.loadUrl(twitterAuthUrl);
                return true;
            }
            view.loadUrl(url);

            // Returning true after loadUrl tells the WebView the client has handled the URL, so it
            // does not load it a second time.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is built once per client and then shown again at each page start.
            if (progressDialog == null) {
                String message = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // hide rather than dismiss keeps the same dialog for the next onPageStarted.
            progressDialog.hide();
            // If the page has a code element, the text of its first child node is alerted, which
            // reaches JsAlertChromeClient.onJsAlert and then friendsFragment.showMessage; pages
            // without one raise no alert.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }
    }

    // MD5 of a file as a hex string, or null on failure
    public static String fileMd5(String file) {
        // The file is read in 1024-byte chunks, so its size does not bound memory use.
        byte[] b = new byte[1024];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // use md5
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The loop ends when read returns -1; a read of 0 bytes is skipped by the len > 0
            // check.
            for (int len = 0;(len != -1);) {
                len = in.read(b);
                if (len > 0) {
                    md5.update(b, 0, len);
                }
            }

            // An MD5 digest is 16 bytes, turned into text by toHexString.
            return RootActivityImpl.toHexString(md5.digest());

        } catch (Exception e) {
            // Any failure, such as a missing file or no MD5 provider, gives null instead of a
            // hash.
            return null;
        } finally {
            // The stream is closed on success and failure alike; close errors are swallowed so
            // they cannot replace the result.
            if(in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * The result of delete is ignored, so a caller cannot tell whether anything was removed.
     */
    public static void deleteFileAt(String path) {
        File file = new File(path);
        file.delete();
    }

    /**
     * Maps an OS locale string to a supported code with contains, so "ja_JP" gives "ja" and
     * "vi_VN" gives "vi". "zh_TW" is kept only on an exact match, and anything else, such as
     * "zh_CN", becomes "en".
     */
    private void setLanguage(String language) {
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

        // The class name is needed because the parameter shadows the static field of the same
        // name.
        RootActivityImpl.language = language;
    }

    // returns false when the requested screen is already shown,
    // otherwise pops the back stack to the top screen if needed and returns true
    private boolean checkNavigationBack(final NavigationButton item, final String tag) {
        // Only footer and drawer buttons check the visible screen; other styles always return true
        // and leave the back stack untouched.
        if (item.navigationStyle == NavigationButton.NavigationStyle.NAVIGATION_FOOTER
                || item.navigationStyle == NavigationButton.NavigationStyle.NAVIGATION_DRAWER) {
            // The first visible fragment other than the navigation and footer chrome decides the
            // result.
            List<Fragment> fragList = fragmentManager.getFragments();
            for (Fragment f : fragList) {
                if(f != null && f.isVisible()) {
                    String fragTag = f.getTag();
                    // Navigation and footer fragments stay visible over every screen, so they are
                    // skipped.
                    if (fragTag.equals("fragment_navigation") || fragTag.equals("fragment_footer")) {
                        continue;
                    }
                    // The target is already shown, whether matched by the enum name or by the tag,
                    // so the pending load is cleared and false tells the caller not to navigate.
                    if (fragTag.equals(item.moveTarget.name())) {
                        clearPendingLoad();
                        return false;
                    } else if (fragTag.equals(tag)) {
                        clearPendingLoad();
                        return false;
                    } else {
                        // clear fragments in back stack
                        if (!fragTag.equals("fragment_top")) {
                            // popBackStack with the name "fragment_top" and flags 0 removes the
                            // entries above that entry and leaves it on top; FragmentManager runs
                            // the pop asynchronously.
                            getSupportFragmentManager().popBackStack("fragment_top", 0);
                        }
                        return true;
                    }
                }
            }
            // With no visible content fragment, navigation goes ahead.
            return true;
        }
        return true;
    }

    /**
     * Detail screens share one tag, so a matching tag alone does not stop navigation. For example,
     * a visible detail showing link A with a button for link A returns false, while a button for
     * link B pops to the top screen and returns true. The visible fragment with that tag is cast
     * to ShopDetailFragment.
     */
    private boolean checkNavigationBackWithTag(final NavigationButton item, final String tag) {
        if (item.navigationStyle == NavigationButton.NavigationStyle.NAVIGATION_FOOTER
                || item.navigationStyle == NavigationButton.NavigationStyle.NAVIGATION_DRAWER) {
            List<Fragment> fragList = fragmentManager.getFragments();
            for (Fragment f : fragList) {
                if(f != null && f.isVisible()) {
                    String fragTag = f.getTag();
                    if (fragTag.equals("fragment_navigation") || fragTag.equals("fragment_footer")) {
                        continue;
                    }
                    if (fragTag.equals(tag)) {
                        ShopDetailFragment fragment = (ShopDetailFragment) f;
                        if (item.link.equals(fragment.getLink())) {
                            clearPendingLoad();
                            return false;
                        }
                        // else clear fragments in back stack
                    }
                    // In debug mode the back stack is kept even when another screen is visible.
                    if (!fragTag.equals("fragment_top") && !appDebug) {
                        getSupportFragmentManager().popBackStack("fragment_top", 0);
                    }
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries. The
     * results of child deletes are ignored, and the return value is the delete of the given path
     * itself. For a path that does not exist, that final delete returns false.
     */
    private static boolean deleteRecursively(File file) {
        File[] children;
        if (file.exists()) {
            children = file.listFiles();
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

        return file.delete();
    }

    private void importCsvFile(File file) {
        // reading csv file and save to database
        String str;

        List<String> strList = new ArrayList<>();
        BufferedReader br = null;

        try {
            // The file is decoded explicitly as UTF-8 instead of with the platform charset.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

            // check shop information version
            str = br.readLine();
            // The first line must hold at least two comma-separated fields, and the second is the
            // version; for "version,42" the stored value is compared with "42".
            String versionInfo = str.split(",")[1];
            // An unchanged version returns early; the finally block still closes and deletes the
            // file.
            if (versionInfo.equals(AppStorage.getInstance(getApplicationContext()).getShopVersion())) {
                // shop info is not changed
                return;
            }
            // The new version is stored before any row is parsed or saved.
            AppStorage.getInstance(getApplicationContext()).setShopVersion(versionInfo);

            // skip the header line of the CSV
            str = br.readLine();
            // All remaining lines are buffered, because the reader is closed in finally before the
            // rows are parsed.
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
                // The CSV is deleted after every outcome: imported, skipped as unchanged, or
                // failed.
                file.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The inner loop advances i as it merges lines, so the outer loop resumes after the last
        // line it consumed.
        for (int i = 0; i < strList.size(); i++) {

            StringBuffer temp = new StringBuffer();
            // when line is broken at LF code in CSV
            while (true) {
                // A field holding a line break splits one record over several lines. If the first
                // line parses to fewer than 20 fields, the next line is appended after "\n" and
                // parsed again, until 20 or more fields appear or the lines run out.
                temp.append(strList.get(i));
                List<String> items = CsvParser.parse(temp.toString());
                // At the last line the loop stops even when there are fewer than 20 fields; the
                // size check below then drops that record.
                if (items.size() >= 20 || i + 1 >= strList.size()) {
                    break;
                }
                i++;
                temp.append("\n");
            }

            List<String> list = CsvParser.parse(temp.toString());
            // replace all double quote
            if (list != null) {
                // Every double quote is removed from each field, including quotes inside a value.
                List<String> unquoted = new ArrayList<>();
                for (String field : list) {
                    unquoted.add(field.replace("\"", ""));
                }
                list = unquoted;
            }

            // Only records with exactly 20 fields are stored; any other count is skipped without
            // notice.
            if (list == null || list.size() != 20) {
                continue;
            }

            // create data to save
            Shop shop = new Shop();
            // Column order: 0 id, 1 name, 2 kana, 3 and 4 latitude and longitude as floats, 5 to
            // 16 text fields, 17 category id, 18 released and 19 updated timestamps.
            shop.setId(Integer.parseInt(list.get(0)));
            shop.setName(list.get(1));
            shop.setKana(list.get(2));
            shop.setLatitude(Float.parseFloat(list.get(3)));
            shop.setLongitude(Float.parseFloat(list.get(4)));
            shop.setPostalCode(list.get(5));
            shop.setAddress(list.get(6));
            shop.setTel(list.get(7));
            shop.setBusinessHours(list.get(8));
            shop.setHoliday(list.get(9));
            shop.setUrl(list.get(10));
            shop.setImageUrl(list.get(11));
            shop.setComment(list.get(12));
            shop.setAccess(list.get(13));
            shop.setParking(list.get(14));
            shop.setArea(list.get(15));
            shop.setPrefecture(list.get(16));
            // An empty category column leaves the category unset instead of parsing it.
            if (!list.get(17).equals("")) {
                shop.setCategoryId(Integer.parseInt(list.get(17)));
            }
            shop.setReleasedAt(list.get(18));
            shop.setUpdatedAt(list.get(19));

            // if similar information is stored in db, update new data, if not, add as new data
            if (dataStore.exists(shop.getId())) {
                // update data
                dataStore.update(shop);
            } else {
                // insert data
                dataStore.insert(shop);
            }

        }
    }

    /**
     * Records INSTALL_END when a user id is known, then routes only if the back stack is not
     * empty. The posted choice goes to mypage when requested; otherwise to the FuturePay top when
     * FuturePay is enabled, payment id and token are non-empty and isMypage is true; otherwise to
     * the tutorial or home, after setting the FuturePayRegist flag.
     */
    private void moveToStartScreen(boolean isMypage) {

        // save install tag if not exists
        if (userInfo.getUserId() != null && !userInfo.getUserId().equals("")) {
            saveInstallTag(appId, "INSTALL_END");
        }

        // With an empty back stack no screen is chosen at all.
        if (fragmentManager.getFragments() != null && fragmentManager.getBackStackEntryCount() != 0) {

            // Posting to the main looper runs the navigation on the UI thread after the current
            // work, whatever thread calls this method.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isMypageRequested) {
                        // start application
                        if (appInfo.isFuturePayEnabled() && userInfo.getPaymentId() != null && userInfo.getPaymentId().length() > 0
                                && userInfo.getPaymentToken() != null && userInfo.getPaymentToken().length() > 0 && isMypage) {

                            // All four conditions must hold; with isMypage false the app falls
                            // through to the guide or home route.
                            navigate("RootActivity", "move_futurepay_top", null);

                        } else {

                            // The check-in runs before the guide or home screen is chosen.
                            if (hasCheckIn) {
                                CheckInHelper.check(RootActivityImpl.this);
                            }

                            if (appInfo.isFirstLaunch()) {
                                // tutorial screen
                                navigate("RootActivity", "move_first_guide", null);
                            } else {
                                navigate("RootActivity", "move_home", null);

                                // Pending actions are handled only after the home route, not after
                                // the tutorial.
                                processPendingAction();
                            }
                            futurePayFromDetail = true;
                            // The preference file is named session prefix + "_" + appId, the same
                            // scheme used by saveInstallTag and showOpenAd.
                            String key = AppSession.getInstance().getPreferencePrefix();
                            key += "_"+appId;
                            SharedPreferences sharedPreferences = getSharedPreferences(key, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("FuturePayRegist_" + appId, true);
                            // commit writes synchronously, so the flag is on disk before the
                            // runnable ends.
                            editor.commit();

                        }
                    } else {
                        navigate("RootActivity", "move_mypage", null);
                    }
                }
            });
        }
    }

    private void logBeaconEvent(final String uuid, final String apiName, final String result) {
        // "-1" is the ad id that showOpenAd treats as a beacon report rather than a dated
        // advertisement.
        requestOpenAd(uuid, "-1", apiName, result);
    }

    // stores the install tag; on LOGIN_END the user id is passed on
    private void saveInstallTag(String targetAppId, String installTag) {
        adCounter = 0;
        // The file name uses this activity's appId, but the key uses targetAppId: for appId "A"
        // and target "B", the file is "<prefix>_A" and the key is "INSTALL_TAG_B".
        String prefKey = AppSession.getInstance().getPreferencePrefix() + "_" + appId;
        SharedPreferences sharedPref =
                getSharedPreferences(prefKey, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("INSTALL_TAG_" + targetAppId, installTag);
        editor.commit();

        this.installTag = installTag;
        // Only LOGIN_END passes the user id on; the INSTALL_END stored by moveToStartScreen does
        // not.
        if (this.installTag.equals("LOGIN_END")) {
            BitmapScaler.onLogin(this, userInfo.getUserId());
        }
    }

    // show a notice when a registered beacon is found
    private void showBeaconNotice(String uuid, String major, String minor) {

        // alertPending is set only once a registered beacon is found, so an unregistered beacon
        // does not block later notices.
        if (alertPending && !forceAd) {
            return;
        }

        // check whether applicable element in beacon list
        BeaconRegistry.BeaconEntry entry = null;
        // uuid, major and minor must all match as strings, and the first matching entry wins.
        for (BeaconRegistry.BeaconEntry info : beaconInfo.getBeacons()) {
            if (info.getUuid().equals(uuid) &&
                    info.getMajor().equals(major) &&
                    info.getMinor().equals(minor)) {
                entry = info;
                break;
            }
        }

        // An unknown beacon returns before alertPending is set.
        if (entry == null) {
            return;
        }
        // Set before posting, so a second sighting that arrives before the dialog appears is
        // already blocked.
        alertPending = true;

        BeaconNotifier.report(this, uuid, major, minor);

        final int beaconId = entry.getId();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // show dialog
                Bundle data = new Bundle();
                data.putInt("BEACON_ID", beaconId);
                handleAppCommand("RootActivity", "beacon_notice", data);

                // logging
                String label = "beacon.";
                // For beacon id 7 the label is "beacon.7".
                label += String.valueOf(beaconId);
                sendEvent("STAMP_BEACON_ADD_REQUEST_START", label);
            }
        });
    }

    private void showOpenAd(String openUuid, String adId) {
        // The ad dialog is not opened again while openAdDialog is set.
        if (openAdDialog != null) { // do not show open ad dialog when already showing dialog
            return;
        }

        // The beacon case reports the sighting with the remembered beaconUuid and beaconMinor and
        // stores no date.
        if (adId.equals("-1")) {
            BeaconNotifier.report(this, openUuid, beaconUuid, beaconMinor);
        } else {
            String key = AppSession.getInstance().getPreferencePrefix();
            key += "_" + appId;
            SharedPreferences sharedPreferences = appContext.getSharedPreferences(key, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // register show date of advertisement
            String format = "MM/dd/yyyy";
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTimeInMillis(System.currentTimeMillis());
            Date today = currentDate.getTime();
            // change date format by language
            if (!Locale.getDefault().toString().contains("ja") && !Locale.getDefault().toString().equals("zh_TW") && !Locale.getDefault().toString().equals("yo")) {
                if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    format = "dd/MM/yyyy";
                }
            } else {
                format = "yyyy/MM/dd";
            }
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            String date = formatter.format(today);
            editor.putString("DIALOG_AD_DATE", date);
            // apply writes asynchronously, unlike the commit calls used elsewhere.
            editor.apply();
        }

        openAdDialog = new FragmentCallback();
        adTitle = "";
        // A non-cancelable dialog is not closed by the back button or an outside touch.
        openAdDialog.setCancelable(false);
        // set listener to fragment
        openAdDialog.setListener(this);

        // The dialog reads the uuid and the ad id from these arguments.
        Bundle data = new Bundle();
        data.putString("NEWS_UUID", openUuid);
        data.putString("NEWS_ID", adId);

        if (!audioPlayer.isPlaying()) {
            audioPlayer.start();
        }

        openAdDialog.setArguments(data);
        // The dialog is added under the tag "open_ad" in the support fragment manager.
        openAdDialog.show(getSupportFragmentManager(), "open_ad");
    }

    private boolean isAppInstalled(String uriPrefix, String uriPrefix2) {
        boolean isInstalled = false;

        PackageManager manager = getPackageManager();
        // Every installed application is scanned, loading each label, and the scan stops at the
        // first match.
        List<ApplicationInfo> applications = manager.getInstalledApplications(0);
        if (applications != null) {
            for (ApplicationInfo info : applications) {
                String name = info.loadLabel(manager).toString();
                if (name.equals(uriPrefix) || name.equals(uriPrefix2)) {
                    isInstalled = true;
                    break;
                }

                // Only the first argument is compared with package names; the second is matched
                // against labels alone.
                if (info.packageName.toString().equals(uriPrefix)) {
                    isInstalled = true;
                    break;
                }
            }
        }

        return isInstalled;
    }

    // value under key in the favorite shops' extension data;
    // "MULTI" if more than one shop has one, null if none has
    private String findSettingValue(String key) {

        // value keeps the last non-empty value seen and count the favorites that have one. For
        // favorites 1, 2 and 3 with only shop 2 holding "x", the result is "x"; with shops 2 and 3
        // both set, it is "MULTI" even if the values are equal; with none set, it is null.
        String value = "";
        int count = 0;

        for (int id : favoriteInfo.getShopIds()) {
            // Each favorite id must resolve to a shop in extraInfo, because the result is
            // dereferenced without a check.
            JSONObject extension = extraInfo.findShopById(id).getExtension();
            if (extension != null && !extension.isNull(key)) {
                try {
                    // JSONObject.getString coerces non-string values such as numbers to text; a
                    // JSONException skips that shop.
                    String v = extension.getString(key);
                    if (v != null && v.length() > 0) {
                        value = new String(v);
                        count++;
                    }
                }
                catch (JSONException e) {
                    // do nothing
                }
            }
        }

        if(count == 0 || value == null || value.length() == 0) {
            return null;
        }
        else if (count > 1) {
            return "MULTI";
        }
        else {
            return value;
        }
    }
}
