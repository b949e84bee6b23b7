/*
 * Keeps the app's main activity state in fields and builds the data it sends, saves and shows.
 * Several methods turn stored saved items, settings or a member number into a JSON object and hand
 * its text, usually with an entry count, to PostXmlTask. Other methods decrypt a stored customize
 * file into the shared customizeData, build a load-service mail body from the form fragments and
 * member cards, and trim the fragment back stack. The WebView clients pair a progress dialog with
 * page loads and route script alerts to a message view. CsvDownloadTask fetches a CSV file with
 * Basic authentication, reports its progress and retries up to a stored limit.
 */
package jp.gartador.uesugishika;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;
import jp.gartador.uesugishika.beacon.BeaconManager;
import jp.gartador.uesugishika.common.dialog.ActionDialog;
import jp.gartador.uesugishika.common.helper.CommonDialogHelper;
import jp.gartador.uesugishika.common.method.CryptoUtil;
import jp.gartador.uesugishika.common.method.NetworkUtil;
import jp.gartador.uesugishika.fragment.BaseFragment;
import jp.gartador.uesugishika.fragment.content.ContentFragment;
import jp.gartador.uesugishika.fragment.loadservice.AddressFormFragment;
import jp.gartador.uesugishika.fragment.loadservice.ContactFormFragment;
import jp.gartador.uesugishika.fragment.menu.MenuFragment;
import jp.gartador.uesugishika.network.api.ApiClient;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppConfig;
import jp.gartador.uesugishika.shop.AppInfo;
import jp.gartador.uesugishika.shop.AppItem;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.CustomizeData;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.shop.ShopEntry;
import jp.gartador.uesugishika.storage.AppStorage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers as the callback target for sensor, Google API, beacon, dialog, fragment
 * and API-response events, so handlers for all of them run on this one instance.
 */
public class RootActivityImpl
        extends FragmentActivity
        implements
                   SensorListener,
                   GoogleApiClient.ConnectionCallbacks,
                   GoogleApiClient.OnConnectionFailedListener,
                   BeaconManager.BeaconCallback,
                   ActionDialog.ActionDialogCallback,
                   BaseFragment.FragmentListener,
                   ApiClient.ApiResponseCallback
{
    public static AppInfo appInfo;
    public static AccountInfo userInfo;
    public static String appDataDir;
    public static boolean isReady;
    /**
     * Static and created once per class load, so every activity instance shares it and
     * loadCustomize fills this same object.
     */
    public static CustomizeData customizeData = new CustomizeData();
    /**
     * Static and shared across instances; createLoadServiceMailBody reads its memberCards list by
     * index.
     */
    public static AppConfig sessionStore = new AppConfig();
    public ContentFragment contentFragment;
    public MenuFragment menuFragment;
    public AddressFormFragment addressForm;
    public ContactFormFragment contactForm;
    public String customizeJson;
    private Context appContext;
    /**
     * Counts back-to-back CSV download failures. It is set to zero on success and raised before
     * each retry check in onPostExecute.
     */
    private int csvDownloadErrorCount;
    Resources resources;
    public CommonDialogHelper commonDialogHelper;
    CookieManager cookieManager;
    public int currentTab;
    public boolean firstLaunch;
    public final String logTag;
    private String appVersion;
    public boolean active;
    public boolean started;
    public boolean loading;
    public float density;
    public float scale;
    public boolean isLocked;
    public final boolean isDebugBuild;
    boolean restored;
    /**
     * Chooses the branch in sendStoredData: when false, only the user's own member number is sent.
     */
    public boolean customizeEnabled;
    /**
     * Checked before branchTypeFour, so if both are true, saved items are parsed as Shop.
     */
    public boolean branchTypeThree;
    public boolean branchTypeFour;

    /**
     * Handles page alerts by hiding the WebView and sending any non-empty message to a message
     * view instead of a browser dialog.
     */
    private class JsAlertChromeClient
            extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // メッセージダイアログは表示するがWebViewは見えないものとする

            webView.setVisibility(View.INVISIBLE);
            // A null or empty alert shows no message, but the alert is still confirmed below.
            if(message != null && message.length() != 0) {
                friendsFragment.showMessage(message);
            }

            // Confirming the result lets the page's script continue after the alert.
            result.confirm();
            return true;
        }
    }

    /**
     * Shows a spinner dialog while a page loads, probes the finished page for a code element, and
     * keeps every link inside the same WebView.
     */
    private class PageWebViewClient
            extends WebViewClient {
        private ProgressDialog progressDialog;

        /**
         * ・読み込み開始時点でprogressDialog表示
         * ・読み込み終了時点でprogressDialogを隠す
         * ・読み込み終了後、最初のcode要素の内容をalertさせる
         */

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is built on the first page start only and then reused for every later
            // load, so its message comes from the first call.
            if (progressDialog == null) {
                String loadText = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(loadText);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hidden rather than dismissed, so the same dialog can be shown again on the next page
            // start.
            progressDialog.hide();

            // code要素の内容をalertで通知
            view.loadUrl(
                  "javascript:var elem = document.getElementsByTagName('code')[0];"
                            + " if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        /**
         * Every navigation is loaded in this view and true is returned, so no external browser
         * handles the link.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Twitterの認証URIを保持している認証URLに差し替え
            if (twitterAuthUrl != null) {
                // The swap happens only on an exact string match, so a URL with a query string or
                // a trailing slash is loaded as is.
                if (url.equals("https://twitter.com/oauth/authorize")) {
                    url = twitterAuthUrl;
                }
            }

            view.loadUrl(url);

            return true;
        }
    }

    /**
     * Builds a JSON object whose keys are member keys and whose values are empty strings, then
     * posts it with a count. The source is the saved-items JSON in storage, and the type it is
     * parsed into depends on the branch flags. An empty or unparsable list sends nothing in the
     * three customize branches.
     */
    public void sendStoredData() {
        if (customizeEnabled) {
            String result = AppStorage.getInstance(appContext).getSavedItemsJson();
            Gson gson = new Gson();
            JSONObject jsonObject = new JSONObject();
            if (branchTypeThree) {
                ArrayList<Shop> shopArrayList = gson.fromJson(result, new TypeToken<List<Shop>>() {
                }.getType());
                List<Integer> saveIdList = new ArrayList<>();
                String appId = "";
                if (shopArrayList != null && shopArrayList.size() > 0) {
                    for (Shop shop : shopArrayList) {
                        // indexOf on a List<Integer> compares with equals, so ids match by value
                        // and not by boxed identity. For app ids 5, 7, 5 the list becomes [5, 7]
                        // and the third entry goes to the continue below.
                        if (saveIdList.indexOf(shop.getAppId()) == -1) {
                            saveIdList.add(shop.getAppId());
                        } else if (saveIdList.indexOf(shop.getAppId()) != -1)
                            continue;
                        // Each distinct app id is turned into a member key through storage, and
                        // that key, not the id, becomes the JSON key.
                        appId = AppStorage.getInstance(appContext).getMemberKey(String.valueOf(shop.getAppId()));
                        try {
                            jsonObject.put(appId, "");
                        } catch (JSONException e) {

                        }
                    }
                    // The count sent is the number of distinct ids, for example "2" for ids 5, 7,
                    // 5.
                    new PostXmlTask().execute(String.valueOf(jsonObject), String.valueOf(saveIdList.size()));
                }
            } else if (branchTypeFour){
                // Follows the same dedupe-and-post steps as the Shop branch, but keys on the shop
                // id of each ShopEntry.
                ArrayList<ShopEntry> shopArrayList = gson.fromJson(result, new TypeToken<List<ShopEntry>>() {
                }.getType());
                List<Integer> saveIdList = new ArrayList<>();
                String appId = "";
                if (shopArrayList != null && shopArrayList.size() > 0) {
                    for (ShopEntry shopEntry : shopArrayList) {
                        if (saveIdList.indexOf(shopEntry.getShopId()) == -1) {
                            saveIdList.add(shopEntry.getShopId());
                        } else if (saveIdList.indexOf(shopEntry.getShopId()) != -1)
                            continue;
                        appId = AppStorage.getInstance(appContext).getMemberKey(String.valueOf(shopEntry.getShopId()));
                        try {
                            jsonObject.put(appId, "");
                        } catch (JSONException e) {

                        }
                    }
                    new PostXmlTask().execute(String.valueOf(jsonObject), String.valueOf(saveIdList.size()));
                }
            } else {
                // This branch does not dedupe: the count is the full list size, while a JSONObject
                // keeps one entry for each distinct member key.
                ArrayList<AppItem> appItemList = gson.fromJson(result, new TypeToken<List<AppItem>>() {
                }.getType());
                String appId = "";
                if (appItemList != null && appItemList.size() > 0) {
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
            // Without customization, the single key is the user's own member number and the count
            // is fixed at one.
            JSONObject jsonObject = new JSONObject();
            String uuid = userInfo.getMemberNumber();
            try {
                jsonObject.put(uuid, "");
            } catch (JSONException e) {

            }
            new PostXmlTask().execute(String.valueOf(jsonObject), String.valueOf(1));
        }
    }

    /**
     * Reads the encrypted file app_customize_<id>.dat from appDataDir. For id 12 the path is
     * appDataDir + "/app_customize_12.dat". The file is decrypted with the session key, the result
     * is kept in customizeJson, and the shared customizeData is filled from it. If the file is
     * missing or any step throws, customizeData is returned with whatever it already held.
     */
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
                byte[] decrypted_bytes = CryptoUtil.decryptFile(keyAlgorithm, keyString, customizePath);
                customizeJson = new String(decrypted_bytes, "UTF-8");
                json = new JSONObject(customizeJson);
                customizeData.setFromJson(json);
                // The file is deleted only after parsing succeeds. A failed decrypt or parse
                // leaves it on disk for the next call.
                removeDataFile(customizePath);
            } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | JSONException e) {
            }
        }
        return customizeData;
    }

    public void sendDefaultSettings() {
        // The member number is spliced into the JSON text unescaped. For member A1 this gives
        // {"A1":{"news":true,"timeline":true}}. If parsing throws, jsonObject stays null and
        // String.valueOf sends the text "null".
        String dataJson = "{\"" + userInfo.getMemberNumber() + "\":{\"news\" : true , \"timeline\" : true }}";
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(dataJson);
        } catch (JSONException e) {

        }
        new PostXmlTask().execute(String.valueOf(jsonObject), String.valueOf(1));
    }

    // 通信できない場合はエラーダイアログを表示する
    public void checkNetwork() {
        if (!NetworkUtil.isConnected(this)) {
            showAlertDialog(getResources().getString(R.string.dialog_error_title),
                    getResources().getString(R.string.communication_can_not_performed),
                    getResources().getString(R.string.dialog_button_close));
        }
    }

    public void sendSetting(String settingName) {
        // For a setting named coupon this gives {"<member>":{"coupon":true}}. Only true is ever
        // sent, and the name is inserted unescaped.
        String dataJson = "{\"" + userInfo.getMemberNumber() + "\":{\"" + settingName + "\": true}}";
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(dataJson);
        } catch (JSONException e) {

        }
        new PostXmlTask().execute(String.valueOf(jsonObject), "1");
    }

    // ロードサービス依頼メールの本文を作成する
    public String createLoadServiceMailBody() {
        // The owner name comes from the first member card, or is empty when no card exists.
        String ownerName = sessionStore.memberCards.size() > 0 ? sessionStore.memberCards.get(0).getOwnerName() : "";
        // Opens with a fixed header, then adds the stored request content, the address text and a
        // map link built from the address form's latitude and longitude, then the owner name and
        // phone number. Both form fragments must already be set.
        String body = "\u30a2\u30d7\u30ea\u304b\u3089\u3001\u30ed\u30fc\u30c9\u30b5\u30fc\u30d3\u30b9\u4f9d\u983c\u304c\u5c4a\u304d\u307e\u3057\u305f\u3002\n\n\u4e0b\u8a18\u306e\u5185\u5bb9\u3092\u3054\u78ba\u8a8d\u306e\u3046\u3048\u3001\u3054\u5bfe\u5fdc\u304a\u9858\u3044\u3044\u305f\u3057\u307e\u3059\u3002\n\n----------------------------------\n\u25a0\u4f9d\u983c\u5185\u5bb9\uff1a "
                + AppStorage.getInstance(appContext).getRequestContent() + "\n\u25a0\u4f4f\u6240\uff1a " + addressForm.addressText.getText().toString()
                + "\nGoogle map\u30ea\u30f3\u30af : https://maps.google.com/maps?q=" + addressForm.latitude + "," + addressForm.longitude
                + "\n\u25a0\u304a\u540d\u524d\uff1a " + ownerName + "\n\u25a0\u9023\u7d61\u5148\uff1a"
                + contactForm.phoneText.getText().toString() + "\n";
        // The comma list is matched to memberCards by position: a non-empty entry at index i adds
        // card i. For "1,,1", cards 0 and 2 are added. memberCards must be at least as long as the
        // last non-empty position.
        String[] cardFlags = AppStorage.getInstance(appContext).getCheckedCardList().split(",");
        for (int i = 0; i < cardFlags.length; i++) {
            if (!cardFlags[i].equals("")) {
                body = body + "----------------------------------\n\u25a0\u4f1a\u54e1\u756a\u53f7  :" + sessionStore.memberCards.get(i).getMemberNumber()
                        + "\n\u25a0\u30d7\u30e9\u30f3\u540d  :" + sessionStore.memberCards.get(i).getPlanName() + "\n\u25a0\u6c0f\u540d  :   "
                        + sessionStore.memberCards.get(i).getOwnerName() + "\n\u25a0\u6709\u52b9\u671f\u9650  :" + sessionStore.memberCards.get(i).getExpiryYear() + "/"
                        + sessionStore.memberCards.get(i).getExpiryMonth() + "/" + sessionStore.memberCards.get(i).getExpiryDay() + "\n\u25a0\u8eca\u7a2e   :  " + sessionStore.memberCards.get(i).getCarModel()
                        + "\n\u25a0\u30ca\u30f3\u30d0\u30fc  :" + sessionStore.memberCards.get(i).getPlateNumber() + "\n";
            }
        }
        // The closing block adds the OS release, device model, the user's member number, app name
        // and appVersion.
        String mailBody = body + "----------------------------------\n\u6a5f\u7a2eOS\uff1a Android " + Build.VERSION.RELEASE
                + "\n\u6a5f\u7a2e\u60c5\u5831\uff1a " + Build.MODEL
                + "\n\u30e2\u30d0\u30a4\u30eb\u4f1a\u54e1\u756a\u53f7\uff1a" + userInfo.getMemberNumber()
                + "\n\u30a2\u30d7\u30ea\u540d\uff1a" + appInfo.getAppName()
                + "\n\u30a2\u30d7\u30ea\u30d0\u30fc\u30b8\u30e7\u30f3\uff1a" + appVersion
                + "\n----------------------------------";
        Log.d("mail", "load service mail body created");
        return mailBody;
    }

    /**
     * Unlike the other senders, this one passes only the JSON text to PostXmlTask, with no count
     * argument.
     */
    public void sendData(String dataJson) {
        userInfo.getMemberNumber();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(dataJson);
        } catch (JSONException e) {

        }
        new PostXmlTask().execute(String.valueOf(jsonObject));
    }

    // ロードサービス画面をバックスタックから取り除く
    public void popLoadServiceFragments() {
        // The top entry is always popped first. The loop then looks for an entry named
        // fragment_load_service and pops it together with every entry above it. The count is read
        // again on each pass.
        getSupportFragmentManager().popBackStack();
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_load_service")) {
                getSupportFragmentManager().popBackStack("fragment_load_service", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Gives a path of the form <external files>/<app_name>_<appId>/common/<common dir name>/,
     * where the last part is looked up in storage for the current app id. The path always ends
     * with a slash.
     */
    public String getCommonDataDir() {
        return new StringBuffer().append(getExternalFilesDir(null)).append("/")
                .append(resources.getString(R.string.app_name)).append("_")
                .append(AppSession.getInstance().getAppId()).append("/common").append("/")
                .append(AppStorage.getInstance(getApplicationContext())
                .getCommonDirName(AppSession.getInstance().getAppId())).append("/").toString();
    }

    /**
     * Same root as getCommonDataDir, but with the fixed leaf common/common/ shared by all callers.
     */
    public String getSharedCommonDir() {
        return new StringBuffer().append(getExternalFilesDir(null)).append("/")
                .append(resources.getString(R.string.app_name)).append("_")
                .append(AppSession.getInstance().getAppId()).append("/common/common/").toString();
    }

    /**
     * Downloads the shop CSV on a background thread into appDataDir and passes the file to
     * importCsvFile on the UI thread. onPostExecute starts a new task for each retry.
     */
    class CsvDownloadTask
            extends AsyncTask<Void, Integer, File> {
        @SuppressLint("StaticFieldLeak")
        private ProgressDialog downloadDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set up as a determinate horizontal bar with a maximum of 100, matching the
            // percentages published in doInBackground. It cannot be cancelled by the user.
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
                // NO_WRAP keeps the Base64 output on one line, because a line break would corrupt
                // the header value.
                String credentials = "Basic " + Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);

                // Open connection
                String urlStr = AppSession.getInstance().getBaseUrl()
                      + getResources()
                      .getString(R.string.csv_url);
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", credentials);
                // Connecting and reading each time out after 30 seconds, and a timeout surfaces as
                // an IOException.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                connection.setDoInput(true);
                // Output stays disabled so the request remains the GET set above.
                connection.setDoOutput(false);

                input = connection.getInputStream();

                // Get source file size
                long fileSize = connection.getContentLength();

                // The fixed file name means each download overwrites the previous shop_db.csv.
                String databaseName = "shop_db.csv";
                String path = appDataDir + "/" + databaseName;
                output = new FileOutputStream(path);

                byte data[] = new byte[1024];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    // 読み込み
                    total += count;

                    // 進捗をUIスレッドへ通知
                    publishProgress((int)(total*100/fileSize));

                    // 書き込み
                    output.write(data, 0, count);
                }
                input.close();
                output.close();
                return new File(path);
            }
            catch (IOException e) {
                // Any I/O failure returns null, which onPostExecute treats as a failed attempt.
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
                // A success resets the counter, so a later download starts with the full retry
                // budget.
                csvDownloadErrorCount = 0;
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
}
