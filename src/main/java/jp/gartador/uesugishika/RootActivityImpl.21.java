/*
 * Downloads, verifies and unpacks password-protected asset archives for an app, then records in
 * AppStorage that the app is ready. CommonDownloadTask fetches an archive with Basic
 * authentication and reads its expected size and checksum from the Content-Disposition header. It
 * streams the body to downloadDir/common.zip and, on an MD5 match, starts CommonUnzipRegisterTask,
 * which goes on to TemplateDownloadTask. Every extraction task goes through extractArchive, which
 * rejects entries that resolve outside the destination. After a template is extracted, a size
 * check and version floats decide whether to chain into a theme update or a template update, or to
 * finish by writing the ready flag, template dir and color text. The tasks share the activity's
 * progressDialog, retry counters and URL fields, so each chain depends on the fields set by the
 * step before it.
 */
package jp.gartador.uesugishika;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.common.event.FragmentEvents;
import jp.gartador.uesugishika.common.favorite.NavigationDrawerView;
import jp.gartador.uesugishika.fragment.BaseFragment;
import jp.gartador.uesugishika.network.api.ApiRequest;
import jp.gartador.uesugishika.shop.AppConfig;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.storage.AppStorage;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * Activity that hosts a WebView for an OAuth-style page flow and drives the asset download and
 * extraction chain through the inner AsyncTask classes below.
 */
public class RootActivityImpl extends FragmentActivity implements SensorListener

        , GoogleApiClient.ConnectionCallbacks
        , GoogleApiClient.OnConnectionFailedListener
        , BeaconHost.BeaconCallback
        , FragmentEvents.FragmentListener
        , BaseFragment.ActionDialogCallback
        , ApiRequest.ApiResponseCallback
{
    //--------------------
    // Constants
    //--------------------
    public final String logTag;



    /**
     * Receives the alert raised by the script that PageWebViewClient injects, and hands the
     * alerted text to friendsFragment instead of showing a browser dialog.
     */
    private class JsAlertChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(
                WebView view,
                String url,
                String message,
                JsResult result) {

            // The page has served its purpose once it alerts, so the view is hidden before the
            // message is handled.
            webView.setVisibility(View.INVISIBLE);
            // Confirming resolves the pending alert so the page's script does not stay blocked.
            result.confirm();

            // An empty or null alert text is dropped, so showMessage only ever receives a
            // non-empty string.
            if (message != null && message.length() != 0) {
                friendsFragment.showMessage(message);
            }
            // Returning true tells the WebView the alert was handled, which suppresses its default
            // dialog.
            return true;
        }
    }

    /**
     * Keeps every navigation inside the same WebView, shows a spinner while pages load, and after
     * each load probes the page for a result inside a code element.
     */
    private class PageWebViewClient extends WebViewClient {

        /**
         * Created lazily on the first page start and reused for later loads, because
         * onPageFinished only hides it.
         */
        private ProgressDialog progressDialog;

        public PageWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Only an exact match on the authorize URL is swapped for twitterAuthUrl; the same URL
            // with a query string is loaded unchanged.
            if (twitterAuthUrl != null
                    && url.equals("https://twitter.com/oauth/authorize")) {
                url = twitterAuthUrl;
            }
            // Loading the URL here and returning true keeps navigation in this view instead of
            // handing it to an external app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            if (progressDialog == null) {
                String loadMessage = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(loadMessage);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // hide rather than dismiss keeps the dialog instance alive for the next onPageStarted.
            progressDialog.hide();

            // The script alerts the text of the first child node of the first code element, if
            // there is one, which arrives in onJsAlert of a chrome client such as
            // JsAlertChromeClient.
            view.loadUrl("javascript:var elem = "
                    + "document.getElementsByTagName('code')[0];"
                    + " if(elem) alert(elem.childNodes[0].nodeValue);");
        }
    }
    public static boolean isReady ;


    /**
     * Static, so it is shared by every instance of this activity.
     */
    public static AppConfig sessionStore = new AppConfig();
    public static String language;

    /**
     * baseDir is the extraction target for every archive; downloadDir holds common.zip and
     * template.zip as they are downloaded.
     */
    public static String baseDir;
    public static String downloadDir;
    public static String templateDir;
    public static String colorText;
    private Context appContext;
    /**
     * sizeTolerance is added to remoteSize when the extracted appDir size is checked after
     * template extraction.
     */
    private String languageUrl; private String appsUrl; int sizeTolerance;
    private String appUpdateUrl; private String appVersion2; private String themeUpdateUrl;
    private String assetVersion; private String lastKnownImage; private float assetVersionValue;
    /**
     * remoteFileName and remoteSize are parsed from the Content-Disposition header in
     * CommonDownloadTask and read later by the checksum and size checks.
     */
    private float menuVersionValue; private File appDir; String remoteFileName; int remoteSize;
    /**
     * progressDialog is shared: each task that shows one overwrites this field, and later tasks
     * dismiss whichever instance it currently holds.
     */
    private static String deviceResolution; private File cacheFileB; int retryCount=0;ProgressDialog progressDialog; private File noMediaDir;  private float templateLocalVersion;  private float appVersionValue;
    /**
     * downloadErrorCount counts retryable download failures against AppStorage's retry limit;
     * extractRetryCount counts re-extractions after a failed size check.
     */
    public String appId; private int downloadErrorCount=0; private  int extractRetryCount=0; public boolean hasPendingRequest;
    public   DrawerLayout drawerLayout;
    public NavigationDrawerView commonDialogHelper;


    public boolean isLoading; public boolean isLoading2; public boolean flagI;
    boolean stateFlag;

    public final int REQUEST_CODE_PLAY_SERVICES;
    public final int REQUEST_CODE_LOCATION;
    public final int requestCode;

    /**
     * Canonicalizes the destination and every entry path before extracting anything, so one bad
     * entry throws before any file is written.
     */
    private static void extractArchive(ZipFile zipFile, String destination) throws ZipException {
        String basePath;
        try {
            basePath = new File(destination).getCanonicalPath();
            // The trailing separator stops a sibling directory from passing the prefix test: with
            // base /data/app, /data/app2/x does not start with /data/app/ and is rejected.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            for (Object item : zipFile.getFileHeaders()) {
                FileHeader header = (FileHeader) item;
                String targetPath = new File(basePath, header.getFileName()).getCanonicalPath();
                // An entry that resolves to the base directory itself, such as "./", is allowed;
                // entries like "../x" resolve outside and throw.
                if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
                    throw new ZipException("Entry outside destination: " + header.getFileName());
                }
            }
        } catch (IOException e) {
            // I/O failures during canonicalization are rethrown as ZipException, so callers only
            // handle that one exception type.
            throw new ZipException(e.getMessage());
        }
        zipFile.extractAll(destination);
    }

    /**
     * Unzips template.zip into baseDir, then checks the result's size and either chains into a
     * theme or template update, finishes setup, or wipes appDir and retries via ZipExtractTask.
     */
    public class TemplateUnzipTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... data) {


            String zipLocation = downloadDir + "/template.zip";
            String destination = baseDir;
            String zipPassword = AppSession.getInstance().getZipPassword();

            try {
                ZipFile zipFile = new ZipFile(zipLocation);
                // The password from AppSession is applied only when the archive reports
                // encryption.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(zipPassword);
                }
                // Extraction failures are swallowed here; the outcome is judged in onPostExecute
                // by the size of appDir.
                extractArchive(zipFile, destination);
            } catch (ZipException e) {
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // With the counter starting at zero, a failed size check raises it on each round; once
            // ZipExtractTask sees 4, it shows the network error, so the template unzip runs at
            // most four times.
            if(extractRetryCount>3)
            {
                showNetworkError();
            }
            else{
                // fileSize(appDir) must reach remoteSize plus sizeTolerance: for example,
                // remoteSize 5000 and tolerance 100 need at least 5100.
                if (fileSize(appDir) >= (remoteSize + sizeTolerance)) {
                    // A newer asset version takes priority and goes through ThemeUpdateTask; a
                    // newer menu version is handled only when the theme is current.
                    if (assetVersionValue > templateLocalVersion) {
                        new ThemeUpdateTask().execute(themeUpdateUrl);
                    } else {
                        if (menuVersionValue > appVersionValue) {
                            new TemplateUpdateTask().execute(appUpdateUrl);
                        }
                        else
                            {
                            // With no update pending, setup completes: the event is sent, then the
                            // asset version, ready flag, template dir and color text are stored
                            // for appId.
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
                    // appDir is emptied and recreated so the next extraction starts from an empty
                    // directory, then common.zip is re-extracted before the template.
                    deleteRecursively(appDir);
                    appDir.mkdir();
                    new ZipExtractTask().execute();
                }
            }

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Non-cancelable, so the user cannot leave while the extraction runs; onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.dialog_error_unzip));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    /**
     * Re-extracts common.zip into baseDir and, unless the retry cap is exceeded, follows it with
     * TemplateUnzipTask.
     */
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
            // Reads the same extractRetryCount that TemplateUnzipTask increments, which closes the
            // retry loop between the two tasks.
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
    /**
     * Extracts theme_update.zip from baseDir, stores the new asset version only on success, and
     * then chains into a template update or completes setup.
     */
    public class ThemeUpdateInstallTask extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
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
            // Dismisses whichever dialog the progressDialog field currently holds.
            progressDialog.dismiss();


            // The stored app version is reread so the update URL reflects what is on the device.
            appVersion2 = AppStorage.getInstance(appContext)
                    .getAppVersion(appId);

            // On a failed extraction the asset version is left unchanged, so a later comparison
            // still sees the theme as outdated.
            if (!extractFailed) {
                AppStorage.getInstance(appContext)
                        .setAssetVersion(appId, assetVersion);
            }

            // The archive is cleared whether or not the extraction succeeded.
            clearArchive("theme_update.zip");

            if (menuVersionValue > appVersionValue) {
                // The URL is a run of key/value path segments: base, suffix, then
                // apps_id/<appId>/device_type/android/device_resolution/<res>/apps_version/<ver>/language/<lang>.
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
    /**
     * Extracts template_update.zip from baseDir and completes setup; the ready flag and last image
     * are stored only when extraction succeeded.
     */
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
            clearArchive("template_update.zip");

            // The start event is sent and the template dir and color text are written even when
            // extraction failed; only setLastKnownImage and setReady depend on success.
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
    /**
     * Extracts template.zip with the same size and version decisions as TemplateUnzipTask, but
     * without the extractRetryCount cap and without storing the asset version.
     */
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
            if (fileSize(appDir) >= (remoteSize + sizeTolerance)) {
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
                // A failed size check wipes appDir and restarts with ZipExtractTask.
                downloadErrorCount++;
                deleteRecursively(appDir);
                appDir.mkdir();
                new ZipExtractTask().execute();
            }
            // Runs after both branches, so downloadErrorCount is zero whenever this method
            // returns.
            downloadErrorCount = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    // Common assets unzip task
    public class CommonUnzipRegisterTask extends AsyncTask<String, Void, String> {
        /**
         * Records whether common.zip failed to extract; only the common-ready flag depends on it.
         */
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

            // The template download starts regardless of extractFailed, using languageUrl.
            new TemplateDownloadTask().execute(languageUrl);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    /**
     * Downloads the common archive with Basic authentication to downloadDir/common.zip, parses the
     * expected size and checksum from the response header, and verifies the file before unzipping.
     */
    public class CommonDownloadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... data) {
            try {
                // The credentials are joined as user:pass, Base64-encoded without line wraps, and
                // sent as a Basic Authorization header.
                String user = AppSession.getInstance().getAuthUser();
                String pass = AppSession.getInstance().getAuthPassword();
                URL url = new URL(data[0]);
                HttpURLConnection conection = (HttpURLConnection) url.openConnection();
                conection.setRequestMethod("GET");
                // Basic認証を行う
                conection.setRequestProperty("Authorization", "Basic " +
                        Base64.encodeToString((user + ":" + pass).getBytes(),
                                Base64.NO_WRAP));
                // Both timeouts are 30 seconds; a timeout surfaces as SocketTimeoutException,
                // which counts as a retryable error.
                conection.setConnectTimeout(30000);
                conection.setReadTimeout(30000);
                conection.setAllowUserInteraction(false);
                conection.setDoInput(true);
                conection.setDoOutput(true);
                // Used as the denominator for the progress percentage.
                int lenghtOfFile = conection.getContentLength();

                // read the zip from the server
                InputStream input = conection.getInputStream();

                // A response without Content-Disposition counts as a download error, and nothing
                // is written.
                String filename = conection.getHeaderField("Content-Disposition");
                if (filename == null) {
                    input.close();
                    downloadErrorCount++;
                    return null;
                }
                // Only the text after the last "filename=" is kept, because the loop assigns every
                // piece in turn.
                String[] filenameSplit = filename.split("filename=");

                for (String output : filenameSplit) {
                    remoteFileName = output;
                }

                // For filename="12345_abcdef.zip", splitting on "_" gives "\"12345" and
                // "abcdef.zip\"", so remoteFileName becomes abcdef.zip followed by a quote.
                String[] tempName = remoteFileName.split("_");
                remoteFileName = tempName[1];

                // Splitting "\"12345" on the quote gives "" and "12345", so remoteSize parses to
                // 12345.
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
                    // Progress is total*100/length: 512 of 2048 bytes publishes 25.
                    output.write(data1, 0, count);
                }

                output.flush();
                output.close();
                input.close();

            } catch (SocketTimeoutException e) {
                downloadErrorCount++;
            } catch (MalformedURLException e) {

            } catch (Exception e) {
                // Only messages mentioning a timeout, an unreachable network or "associated" count
                // as retryable; other failures leave the counter unchanged, and onPostExecute goes
                // on to the checksum branch.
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

            // Any counted error skips the checksum check and either retries or gives up.
            if (downloadErrorCount > 0) {

                progressDialog.dismiss();
                // The retry limit is stored per app; once the count exceeds it, the user sees the
                // network error.
                if(downloadErrorCount > AppStorage.getInstance(appContext).getRetryLimit(appId))
                {
                    progressDialog.dismiss();
                    showNetworkError();
                }
                else {
                    // Shows the current error count to the user before a possible retry.
                    Toast.makeText(appContext, "" + downloadErrorCount, Toast.LENGTH_LONG).show();
                    // A retry is started only when cacheFileB does not exist.
                    if (!cacheFileB.exists()) {
                        new CommonDownloadTask().execute(appsUrl);
                    }
                }

            } else {
                // when download is complete compare for md5 values
                String packageFile = downloadDir + "/common.zip";
                // The downloaded file's MD5 must appear inside the filename from the header, which
                // embeds the checksum.
                String md5 = fileMd5(packageFile);

                // A match starts extraction; a mismatch downloads the archive again from appsUrl.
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
            // A horizontal bar from 0 to 100 matches the percentages published by doInBackground.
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


}
