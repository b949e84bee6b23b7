/*
 * Part of the main activity that runs its network and file work on AsyncTask subclasses and hands
 * each result back on the UI thread. Data files are fetched with Basic auth into appDataDir, then
 * settings are reloaded and either the version check or a state reset follows. The common archive
 * is unpacked into baseDir, and the template step starts afterwards. Car information is either
 * fetched over HTTPS and routed by request type, or posted as JSON with the XML reply parsed into
 * the static carInfoStore, followed by a delayed fragment refresh. A WebView client injects script
 * that alerts the text of a page's first code element, and the chrome client forwards alert text
 * to friendsFragment.
 */
package jp.gartador.uesugishika;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.common.ui.BaseFragment;
import jp.gartador.uesugishika.common.favorite.NavigationDrawerView;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.FriendsFragment;
import jp.gartador.uesugishika.network.api.ApiRequester;
import jp.gartador.uesugishika.shop.AppConfig;
import jp.gartador.uesugishika.shop.UserInfo;
import jp.gartador.uesugishika.storage.AppStorage;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class RootActivityImpl extends FragmentActivity implements SensorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconHost.BeaconCallback,
        BaseFragment.ActionDialogCallback,
        FragmentCallback.FragmentListener,
        ApiRequester.ApiResponseCallback {

    public final String LOG_TAG;
    Resources resources;
    private WebView webView;
    private String twitterAuthUrl;

    public jp.gartador.uesugishika.fragment.content.ContentFragment contentFragment = null;
    public jp.gartador.uesugishika.fragment.subcontent.SubContentFragment contentFragment2 = null;
    public jp.gartador.uesugishika.fragment.PointFragment pointFragment = null;
    public jp.gartador.uesugishika.fragment.coupon.CouponFragment couponFragment = null;
    public boolean futurePayFromDetail = false;
    public FriendsFragment friendsFragment = null;

    public NavigationDrawerView commonDialogHelper = null;

    public String appId;
    private Context appContext;
    public String currentSection;

    public boolean flagS = false;
    boolean flagR = false;
    public boolean flagI = false;
    public float scale = 0;
    public boolean isLocked = false;
    public boolean sensorRegistered;
    public boolean sensorEnabled;

    /**
     * Static, so every instance of the activity shares this value and it outlives any single one.
     */
    public static boolean isReady = false;
    public boolean busy = false;
    /**
     * Cleared when PostXmlTask starts and set again when it finishes, whether or not the post
     * succeeded, so it only marks that no post is in flight.
     */
    public boolean downloadFinished;

    public boolean active = false;

    public final int REQUEST_CODE_PLAY_SERVICES;

    public static jp.gartador.uesugishika.shop.CarInfoStore carInfoStore = new jp.gartador.uesugishika.shop.CarInfoStore(); // 愛車情報 (API取得)
    /**
     * The download tasks reset this when an app_customize file can't be fetched.
     */
    public static jp.gartador.uesugishika.shop.CustomizeData customizeData = new jp.gartador.uesugishika.shop.CustomizeData();
    /**
     * Replaced with loadSettingsFile's result at the end of each download run, as is secondaryData
     * with loadCustomize's result.
     */
    public static jp.gartador.uesugishika.shop.AccountSettings accountSettings = new jp.gartador.uesugishika.shop.AccountSettings();
    public static jp.gartador.uesugishika.shop.CustomizeData secondaryData= new jp.gartador.uesugishika.shop.CustomizeData();

    /**
     * Directory the download tasks write each <name>_<appId>.dat file into; if it is unset, string
     * concatenation makes the paths begin with "null/".
     */
    public static String appDataDir;

    public static jp.gartador.uesugishika.shop.SessionStore sessionStore = new jp.gartador.uesugishika.shop.SessionStore();

    public static UserInfo userInfo; // ユーザーモデル

    /**
     * Unpacks downloadDir/common.zip into baseDir on a worker thread, then hands over to
     * TemplateUnzipTask unless the retry limit is exceeded.
     */
    public class ZipExtractTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String extractCommonArchive(String... strings) {
            String zipDownloadPath = downloadDir + "/common.zip";
            String zipExtractPath = baseDir;
            // The password is applied only when the archive reports that it is encrypted.
            String pwd = AppConfig.getInstance().getZipPassword();

            try {
                ZipFile z = new ZipFile(zipDownloadPath);

                if (z.isEncrypted()) {
                    z.setPassword(pwd);
                }

                // A null baseDir becomes an empty path so that the File constructor never receives
                // null.
                File extractDir = new File(zipExtractPath == null ? "" : zipExtractPath);
                boolean entriesInside = true;
                // Every entry is checked before anything is written. A single entry that resolves
                // outside the target directory cancels the whole extraction, not just that entry.
                for (Object header : z.getFileHeaders()) {
                    if (!isInsideDir(extractDir, ((FileHeader) header).getFileName())) {
                        entriesInside = false;
                        break;
                    }
                }

                if (entriesInside) {
                    // An archive with no entries passes the check, so extractAll still runs.
                    z.extractAll(zipExtractPath);
                }
            } catch (ZipException e) {
                // 展開失敗時はそのまま続行
            } catch (IOException e) {
                // 展開失敗時はそのまま続行
            }

            // The result is always null and failures are swallowed, so onPostExecute proceeds the
            // same way after success or failure.
            return null;
        }

        /**
         * Both paths are made canonical, so ".." segments and symlinks are resolved before they
         * are compared.
         */
        private boolean isInsideDir(File base, String name) throws IOException {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, name).getCanonicalPath();
            // The separator is appended so a sibling such as /d/base2 does not count as inside
            // /d/base. Example: with base /d/base, name ../x resolves to /d/x and fails, while a/b
            // resolves to /d/base/a/b and passes.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);

            // Above 3 the chain stops with the network error. At 3 or below, the template step
            // runs even if the extraction failed.
            if (extractRetryCount > 3) {
                // retry abort.
                showNetworkError();
                return;
            }

            TemplateUnzipTask t = new TemplateUnzipTask();

            t.execute();
        }

        @Override
        protected String doInBackground(String... params) {
            return this.extractCommonArchive(params);
        }
    }

    // 愛車情報の取得リクエスト
    public class CarInfoTask extends AsyncTask<String, Void, String> {
        /**
         * Parsed from the second parameter and passed along with the reply to dispatchRequest; it
         * stays null if parsing fails or is never reached.
         */
        private JSONObject carJson;
        private String requestType = "";

        /**
         * The caller string chooses which completion event fires. Values other than the two
         * handled in onPostExecute produce no event.
         */
        CarInfoTask(String caller) {   //コンストラクター
            requestType = caller;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is shown before the request; this task does not hide it itself.
            showLoadingDialog(true);
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);

            // GET_INFO_CAR goes through dispatchRequest together with the parsed request JSON,
            // while GET_INFO_CAR_UPDATE only sends the raw reply as an event.
            if(this.requestType.equals("GET_INFO_CAR")){
                dispatchRequest("MYCAR_GET_INFO_CAR_END", data, carJson);
            }
            else if (requestType.equals("GET_INFO_CAR_UPDATE")) {
                sendEvent("MYCAR_GET_INFO_CAR_UPDATE_END", data);
            }
        }

        /**
         * urlStr[0] is the endpoint and must be an https URL, because the connection is cast to
         * HttpsURLConnection. urlStr[1] is a JSON string.
         */
        protected String requestCarInfo(String... urlStr) {
            //通信のためのオブジェクト
            HttpsURLConnection conn = null;
            InputStream in = null;
            InputStreamReader inReader = null;
            StringBuilder body = null;

            try {
                //URLクラスのオブジェクトを作成
                URL url = new URL(urlStr[0]);
                //URLに接続
                conn = (HttpsURLConnection) url.openConnection();

                // Set methods and timeouts
                conn.setRequestMethod("POST");

                // BasicAuth configuration
                String authUser = AppConfig.getInstance().getAuthUser();
                String authPassword = AppConfig.getInstance().getAuthPassword();
                String authorization = authUser + ":" + authPassword;
                // NO_WRAP keeps the encoded credentials on a single line; a line break would
                // corrupt the header value.
                String basicAuth = "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty ("Authorization", basicAuth);
                conn.setRequestProperty("language", AppStorage.getInstance(getApplicationContext()).getLanguage(appId));

                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(true);

                // Parsing happens before getOutputStream opens the connection, so malformed JSON
                // ends the task before any request is sent and the result is "".
                carJson = new JSONObject(urlStr[1]);

                // userInfo must be set by now; a NullPointerException is not among the caught
                // exceptions.
                String parameters = "users_id=" + userInfo.getUserId();
                String postParameters = parameters;

                // parameters always starts with the literal "users_id=", so this check always
                // passes and the body is always written.
                if (!parameters.isEmpty() && !parameters.equals("")) {
                    OutputStream postOut = conn.getOutputStream();
                    postOut.write(postParameters.getBytes());
                    postOut.flush();
                    postOut.close();
                }

                //データを読み取るためのInputStreamクラス
                in = conn.getInputStream();
                // getContentLength returns -1 when the length is unknown, and ensureCapacity
                // leaves the builder unchanged for a negative value.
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
                // Running out of memory while buffering the reply ends the whole process with
                // status -1 instead of returning.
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

            // Every caught failure leaves body null or empty, so callers get "" rather than null.
            // An empty server reply looks the same as a failure.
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
            downloadFinished = false;
        }

        /**
         * values[0] is the JSON request body and values[1] a decimal integer that is passed to
         * carInfoStore.parse.
         */
        protected String postXmlRequest(String... values) {
            try {

                String authorization = AppConfig.getInstance().getAuthUser() + ":" + AppConfig.getInstance().getAuthPassword();
                String basicAuth = "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
                MediaType JSON = MediaType.a("application/json; charset=utf-8");

                OkHttpClient client = new OkHttpClient();

                // The endpoint is the configured server URL joined with the car info path.
                String url = AppConfig.getInstance().getServerUrl() + AppConfig.getInstance().getCarInfoPath();

                RequestBody body = RequestBody.create(JSON, values[0]);
                Request request = new Request.Builder().a(url)
                        .b("authorization", basicAuth)
                        .b("content-type", "application/json")
                        .b("language", AppStorage.getInstance(appContext).getLanguage(appId))
                        .a(body)
                        .a();

                Response response = client.newCall(request).b();
                // The reply body is read as XML text and converted with org.json's
                // XML.toJSONObject before the store parses it.
                String xmlString = response.h().string();

                JSONObject json = XML.toJSONObject(xmlString);

                // The store is cleared only after a reply has arrived and converted, so a network
                // or XML failure keeps the previous contents. A failure inside parse, or a
                // non-numeric values[1], leaves the store empty.
                carInfoStore.clear();
                carInfoStore.parse(json, Integer.parseInt(values[1]));
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);
            // Set even when the post failed, since all exceptions were swallowed in the background
            // step.
            downloadFinished = true;

            // A Handler created here is bound to the UI thread's looper, so refreshFragments runs
            // there 200 ms later.
            final Handler handler = new Handler();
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

    /**
     * Handles JavaScript alerts by treating their text as data rather than showing a dialog.
     */
    private class JsAlertChromeClient extends WebChromeClient {

        // JavaScriptのalert呼び出し時のイベント
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // This hides the activity's webView field, not the view argument that raised the
            // alert.
            webView.setVisibility(View.INVISIBLE);
            // Confirming releases the script that is blocked on alert(), so the page keeps
            // running.
            result.confirm();

            if (message != null && message.length() != 0) {
                // friendsFragment must be set before a page alerts a non-empty message.
                friendsFragment.handleMessage(message);
            }

            // Returning true tells the WebView the alert was handled, so no default dialog
            // appears.
            return true;
        }
    }

    private class PageWebViewClient extends WebViewClient {

        /**
         * Created on the first onPageStarted and reused for later pages.
         */
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // Relies on onPageStarted having run for this client first; otherwise progressDialog
            // is still null.
            progressDialog.hide();

            // The script alerts the text of the first child of the page's first code element and
            // does nothing if there is no such element. With JsAlertChromeClient installed, this
            // is how that text reaches friendsFragment.
            String js = "javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);";

            webView.loadUrl(js);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            if (progressDialog == null) {
                String message = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(webView.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Only an exact match with the fixed authorize address is swapped for twitterAuthUrl.
            // Any other URL, including that address with a query string, loads unchanged.
            if (twitterAuthUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                url = twitterAuthUrl;
            }

            // Loading in the same view and returning true keeps every navigation inside this
            // WebView.
            webView.loadUrl(url);
            return true;
        }
    }

    /**
     * Downloads the named data files for the activity's appId, reloads settings, and then runs the
     * version check.
     */
    public class DownloadDataTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * fileDat[0] is skipped, and each later entry is a base name fetched as
         * <name>_<appId>.dat. Example: with params {x, app_customize} and appId 12, it requests
         * <template path>12/app_customize_12.dat and saves appDataDir/app_customize_12.dat.
         */
        protected String downloadDataFiles(String... fileDat) {
            try {
                int data = 1;

                while (data < fileDat.length) {
                    String urlStr = AppConfig.getInstance().getServerUrl() + AppConfig.getInstance().getTemplatePath() + appId + "/" + fileDat[data] + "_" + appId + ".dat";
                    String authUser = AppConfig.getInstance().getAuthUser();
                    String authPassword = AppConfig.getInstance().getAuthPassword();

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

                            // Progress is based on the Content-Length header. With total 2048, the
                            // first 1024-byte read reports 50 and the second reports 100.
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

                // Reached only if every file was handled without an IOException; otherwise these
                // reloads and loadSettings are skipped.
                accountSettings = loadSettingsFile(appId);
                secondaryData = loadCustomize(appId);

                // Here loadSettings runs on the worker thread.
                loadSettings();
            } catch (IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String value) {
            super.onPostExecute(value);

            // checkAppVersion runs after every run, including failed ones.
            checkAppVersion();
        }

        @Override
        protected String doInBackground(String... params) {
            return this.downloadDataFiles(params);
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
                // fileDat[0] supplies the app id and shadows the field, so the URLs, file names
                // and loaders below use the requested id rather than the activity's.
                String appId = fileDat[0];
                int data = 1;

                while (data < fileDat.length) {
                    String urlStr = AppConfig.getInstance().getServerUrl() + AppConfig.getInstance().getTemplatePath() + appId + "/" + fileDat[data] + "_" + appId + ".dat";
                    String authUser = AppConfig.getInstance().getAuthUser();
                    String authPassword = AppConfig.getInstance().getAuthPassword();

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

                    // Read before the status code, unlike DownloadDataTask; the percentage is
                    // computed from it in the same way.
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

}
