/*
 * Downloads template and theme archives over HTTP with Basic authentication, and runs an in-app
 * web page whose result is read back through a JavaScript alert. Each download task streams a file
 * into downloadDir or baseDir and publishes percentage progress to the shared progressDialog. It
 * also parses a number and a digest-bearing name from the Content-Disposition header. When a task
 * finishes, it starts an install task if the file's MD5 appears in that name, starts a fresh copy
 * of itself to retry, or shows a network error once downloadErrorCount passes the stored retry
 * limit. The tasks share downloadErrorCount, remoteFileName and progressDialog, so each task reads
 * whatever the most recently run task wrote into them.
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import jp.gartador.uesugishika.shop.AppConfig;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.common.favorite.NavigationDrawerView;
import jp.gartador.uesugishika.common.ui.BaseFragment;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.network.api.ApiRequester;
import jp.gartador.uesugishika.storage.AppStorage;

public class RootActivityImpl extends FragmentActivity implements SensorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, BeaconHost.BeaconCallback, BaseFragment.ActionDialogCallback, FragmentCallback.FragmentListener, ApiRequester.ApiResponseCallback {

    /**
     * Directory that receives template.zip from TemplateDownloadTask; it is static, so every
     * instance of the activity sees one value.
     */
    public static String downloadDir;
    /**
     * Directory that receives theme_update.zip and template_update.zip from the two update tasks.
     */
    public static String baseDir;
    public static AppConfig sessionStore = new AppConfig();
    /**
     * Set to the number parsed from the Content-Disposition name by TemplateDownloadTask, the same
     * way the update tasks fill templateUpdateVersion and themeVersion.
     */
    int sizeTolerance;
    int templateUpdateVersion;
    int themeVersion;
    public boolean hasPendingRequest;
    public DrawerLayout drawerLayout;
    public NavigationDrawerView commonDialogHelper;
    private String appUpdateUrl;
    private String themeUpdateUrl;
    /**
     * Failure count shared by all three tasks. Each counted failure adds one, a fully written
     * download resets it to zero, and the result handlers compare it with the retry limit stored
     * for appId.
     */
    private int downloadErrorCount;
    public boolean active;
    /**
     * Replaced in every task's onPreExecute, so progress and dismiss calls go to the dialog of the
     * most recently started task.
     */
    ProgressDialog progressDialog;
    /**
     * A retry of TemplateDownloadTask goes ahead only while this file does not exist.
     */
    private File cacheFileA;
    /**
     * Retries of both update tasks go ahead only while this file exists.
     */
    private File cacheFileB;
    /**
     * Scratch value written during header parsing. After a download it holds the part of the file
     * name after the first underscore, which the result handlers search for the archive's MD5.
     */
    String remoteFileName;
    /**
     * Address that TemplateDownloadTask is re-run with on every retry.
     */
    private String languageUrl;
    public static boolean isReady = false;
    /**
     * Passed to each install task once a downloaded archive passes the MD5 check.
     */
    String updateCheckUrl;
    /**
     * Context used for the retry-count toasts and for looking up AppStorage.
     */
    private Context appContext;
    public final String logTag;
    boolean isBusy;
    public boolean isLoading2;
    public final int requestCode;
    /**
     * Key under which AppStorage holds the retry limit the result handlers compare against.
     */
    public String appId;

    // Hides the web view and shows the text of any JavaScript alert
    private class AuthChromeClient extends WebChromeClient {
        /**
         * Returning true tells the WebView the alert is handled, so it draws no dialog of its own.
         * confirm() is still needed so the page's alert() call returns. A null or empty message
         * only hides the view.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            webView.setVisibility(View.INVISIBLE);
            result.confirm();
            if (message != null && message.length() != 0) {
                friendsFragment.showMessage(message);
            }
            return true;
        }
    }

    /**
     * Shows a spinner while each page loads, then injects script that raises the first <code>
     * element's text as an alert, which AuthChromeClient catches and forwards.
     */
    private class AuthWebViewClient extends WebViewClient {
        /**
         * Created on the first page start and reused for every later page of this client.
         */
        private ProgressDialog loadingDialog;

        public AuthWebViewClient() {
        }

        /**
         * If the page has no <code> element, the script does nothing, so no alert fires and the
         * web view stays visible. The dialog is hidden rather than dismissed so onPageStarted can
         * show it again.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            loadingDialog.hide();
            // Report the text of the page's first <code> element through an alert
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Lazy creation keeps one dialog per client instead of one per page.
            if (loadingDialog == null) {
                String message = resources.getString(R.string.dialog_load_message);
                loadingDialog = new ProgressDialog(view.getContext());
                loadingDialog.setMessage(message);
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            loadingDialog.show();
        }

        /**
         * Every navigation is loaded in this same view, and true is returned so the WebView does
         * not load it a second time. Only an exact match on the authorize address is swapped for
         * twitterAuthUrl; a URL with a query string, for example, does not match and loads as is.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(twitterAuthUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ? twitterAuthUrl : url);
            return true;
        }
    }

    /**
     * Downloads the theme archive named by params[0] into baseDir/theme_update.zip and records its
     * number in themeVersion. On success it hands off to ThemeUpdateInstallTask; counted failures
     * and MD5 mismatches start a new ThemeUpdateTask with themeUpdateUrl.
     */
    public class ThemeUpdateTask extends AsyncTask<String, Integer, String> {

        // Do the long-running work in here
        protected String downloadThemeUpdate(String... params) {
            int count;
            try {
                // The session credentials become an HTTP Basic header. NO_WRAP keeps the Base64
                // text on one line, since a line break inside a header value would corrupt the
                // request.
                String userName = AppSession.getInstance().getUserName();
                String password = AppSession.getInstance().getPassword();
                URL url = new URL(params[0]);// Create a new HTTP URL
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();// Use the URL to create a HTTP connection.
                String userpass = userName + ":" + password;
                String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", basicAuth);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                // Used below as the denominator for the percentage passed to publishProgress.
                int lenghtOfFile = urlConnection.getContentLength();
                String loc = urlConnection.getHeaderField("Content-Disposition");
                // Example: for attachment; filename="12_3f9a.zip" the loop keeps the last piece,
                // "12_3f9a.zip" with its quotes. Splitting on the underscore leaves 3f9a.zip" in
                // remoteFileName and "12 in patch[0]. Splitting that on the quote gives an empty
                // string and 12, so themeVersion becomes 12.
                String[] tokens = loc.split("filename=");
                // Only the last piece survives the loop: the text after the final filename=, or
                // the whole header value if the marker is absent.
                for (String index : tokens) {
                    remoteFileName = index;
                }
                String[] patch = remoteFileName.split("_");
                remoteFileName = patch[1];
                patch = patch[0].split("\"");
                themeVersion = Integer.parseInt(patch[1]);
                InputStream in = urlConnection.getInputStream();
                // Instream is the inputstream to download the file
                OutputStream output = new FileOutputStream(baseDir + "/theme_update.zip");
                byte data[] = new byte[1024];
                long total = 0;
                // total is a long, so total * 100 cannot overflow int for large files. After 512
                // of 2048 bytes this publishes 25.
                while ((count = in.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                in.close();
                // Reached only after the whole body is written and closed, so only a completed
                // download resets the shared failure count.
                downloadErrorCount = 0;
            } catch (SocketTimeoutException ste) {
                downloadErrorCount += 1;
            } catch (MalformedURLException mue) {
                downloadErrorCount += 1;
            } catch (Exception e) {
                // Other exceptions count as a failure only when their message is null or contains
                // one of these three fragments. Any other exception leaves downloadErrorCount as
                // it was, and the result handler then decides from that earlier value.
                if (e.getMessage() == null || e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH") || e.getMessage().contains("associated")) {
                    downloadErrorCount += 1;
                }
            }
            return null;
        }

        // This is called each time you call publishProgress()
        protected void updateProgress(Integer... progress) {
            // Runs on the UI thread through onProgressUpdate, so touching the dialog here is
            // allowed.
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        // This is called when doInBackground() is finished
        protected void handleThemeResult(String result) {
            super.onPostExecute(result);
            // With a nonzero count past the retry limit, the error is shown and nothing restarts.
            // Otherwise the count is toasted and, if cacheFileB exists, a fresh task is started,
            // because an AsyncTask instance can execute only once.
            if (downloadErrorCount > 0) {
                progressDialog.dismiss();
                if (downloadErrorCount > AppStorage.getInstance(appContext).getRetryLimit(appId)) {
                    progressDialog.dismiss();
                    showNetworkError();
                    return;
                } else {
                    Toast.makeText(appContext, downloadErrorCount + "", Toast.LENGTH_LONG).show();
                }
                if (!cacheFileB.exists())
                    return;
                new ThemeUpdateTask().execute(themeUpdateUrl);
            } else {
                /*once file is downloaded*/
                String downloadedFileMd5 = fileMd5(baseDir + "/theme_update.zip");
                // The MD5 string of the saved archive must appear inside the name taken from the
                // header. On a mismatch the archive is downloaded again while downloadErrorCount
                // stays at zero.
                if (remoteFileName.contains(downloadedFileMd5)) {
                    new ThemeUpdateInstallTask().execute(updateCheckUrl);
                } else
                    new ThemeUpdateTask().execute(themeUpdateUrl);
            }
        }

        /**
         * Runs on a worker thread; the null it returns is ignored by the result handler.
         */
        @Override
        protected String doInBackground(String... params) {
            return downloadThemeUpdate(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleThemeResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new non-cancelable dialog for each run, with a 0 to 100 horizontal bar matching
            // the percentages from publishProgress.
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            progressDialog.setMessage(getResources().getString(R.string.download_template_update_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }
    }

    /**
     * Same flow as ThemeUpdateTask, but saves baseDir/template_update.zip, stores the parsed
     * number in templateUpdateVersion, retries with appUpdateUrl and hands off to
     * TemplateUpdateInstallTask.
     */
    public class TemplateUpdateTask extends AsyncTask<String, Integer, String> {

        // Do the long-running work in here
        protected String downloadTemplateUpdate(String... params) {
            int count;
            try {
                String userName = AppSession.getInstance().getUserName();
                String password = AppSession.getInstance().getPassword();
                URL url = new URL(params[0]);// Create a new HTTP URL
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();// Use the URL to create a HTTP connection.
                String userpass = userName + ":" + password;
                String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);

                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", basicAuth);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                int lenghtOfFile = urlConnection.getContentLength();
                String loc = urlConnection.getHeaderField("Content-Disposition");
                String[] tokens = loc.split("filename=");
                for (String index : tokens) {
                    remoteFileName = index;
                }
                String[] patch = remoteFileName.split("_");
                remoteFileName = patch[1];
                patch = patch[0].split("\"");
                // The digits between the opening quote and the first underscore; a name such as
                // "abc.zip" has no underscore, so patch[1] does not exist and the catch blocks
                // below decide whether it counts.
                templateUpdateVersion = Integer.parseInt(patch[1]);
                InputStream in = urlConnection.getInputStream();
                // Instream is the inputstream to download the file
                OutputStream output = new FileOutputStream(baseDir + "/template_update.zip");
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = in.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                in.close();
                // Resets the count shared with the other tasks, so an earlier failure elsewhere no
                // longer counts toward this limit.
                downloadErrorCount = 0;
            } catch (SocketTimeoutException ste) {
                downloadErrorCount += 1;
            } catch (MalformedURLException mue) {
                downloadErrorCount += 1;
            } catch (Exception e) {
                if (e.getMessage() == null || e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH") || e.getMessage().contains("associated")) {
                    downloadErrorCount += 1;
                }
            }
            return null;
        }

        // This is called each time you call publishProgress()
        protected void updateProgress(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        // This is called when doInBackground() is finished
        protected void handleTemplateUpdateResult(String result) {
            super.onPostExecute(result);
            // Failure handling matches the theme task: an error past the limit, otherwise a toast
            // and a possible restart.
            if (downloadErrorCount > 0) {
                progressDialog.dismiss();
                if (downloadErrorCount > AppStorage.getInstance(appContext).getRetryLimit(appId)) {
                    progressDialog.dismiss();
                    showNetworkError();
                    return;
                } else {
                    Toast.makeText(appContext, downloadErrorCount + "", Toast.LENGTH_LONG).show();
                }
                // Retries continue only while cacheFileB exists, the same gate the theme task
                // uses.
                if (!cacheFileB.exists())
                    return;
                new TemplateUpdateTask().execute(appUpdateUrl);
            } else {
                /*once file is downloaded*/
                String downloadedFileMd5 = fileMd5(baseDir + "/template_update.zip");
                // Passes the same updateCheckUrl the theme task uses to start its install task.
                if (remoteFileName.contains(downloadedFileMd5)) {
                    new TemplateUpdateInstallTask().execute(updateCheckUrl);
                } else
                    new TemplateUpdateTask().execute(appUpdateUrl);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadTemplateUpdate(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleTemplateUpdateResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            // Uses the same message string as ThemeUpdateTask, so the two update downloads look
            // alike to the user.
            progressDialog.setMessage(getResources().getString(R.string.download_template_update_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }
    }

    /**
     * Downloads the template archive into downloadDir/template.zip and parses the header number
     * into sizeTolerance. Once the MD5 matches, it hands off to TemplateInstallTask; every retry
     * uses languageUrl.
     */
    public class TemplateDownloadTask extends AsyncTask<String, Integer, String> {

        // Do the long-running work in here
        protected String downloadTemplate(String... params) {
            int count;
            try {
                String userName = AppSession.getInstance().getUserName();
                String password = AppSession.getInstance().getPassword();
                URL url = new URL(params[0]);// Create a new HTTP URL
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();// Use the URL to create a HTTP connection.
                String userpass = userName + ":" + password;
                String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", basicAuth);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);

                int lenghtOfFile = urlConnection.getContentLength();
                String loc = urlConnection.getHeaderField("Content-Disposition");
                String[] tokens = loc.split("filename=");

                for (String index : tokens)
                    remoteFileName = index;
                String[] patch = remoteFileName.split("_");
                remoteFileName = patch[1];
                patch = patch[0].split("\"");
                // The number before the underscore goes to sizeTolerance here, where the update
                // tasks store it as a version.
                sizeTolerance = Integer.parseInt(patch[1]);
                InputStream in = urlConnection.getInputStream();
                // Instream is the inputstream to download the file
                OutputStream output = new FileOutputStream(downloadDir + "/template.zip");
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = in.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                in.close();
                // A completed stream resets the count, so the next failure starts again from one.
                downloadErrorCount = 0;
            } catch (SocketTimeoutException ste) {
                downloadErrorCount += 1;
            } catch (MalformedURLException mue) {
                downloadErrorCount += 1;
            } catch (Exception e) {
                if (e.getMessage() == null || e.getMessage().contains("ETIMEDOUT") || e.getMessage().contains("ENETUNREACH") || e.getMessage().contains("associated")) {
                    downloadErrorCount += 1;
                }
            }
            return null;
        }

        // This is called each time you call publishProgress()
        protected void updateProgress(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        // This is called when doInBackground() is finished
        protected void handleTemplateResult(String result) {
            super.onPostExecute(result);
            if (downloadErrorCount > 0) {
                // Unlike the update tasks, the dialog is dismissed once, before the limit check,
                // and the limit branch shows the error directly.
                progressDialog.dismiss();
                if (downloadErrorCount > AppStorage.getInstance(appContext).getRetryLimit(appId)) {
                    showNetworkError();
                    return;
                } else {
                    Toast.makeText(appContext, downloadErrorCount + "", Toast.LENGTH_LONG).show();
                }
                // This is the inverse of the update tasks' gate: the retry is skipped when
                // cacheFileA already exists. The explicit return keeps the MD5 path below from
                // running after a failed download.
                if (cacheFileA.exists())
                    return;
                new TemplateDownloadTask().execute(languageUrl);
                return;
            }
            /*once file is downloaded*/
            String downloadedFileMd5 = fileMd5(downloadDir + "/template.zip");/*get downloaded file md5 code*/
            // A matching digest starts the install with updateCheckUrl; otherwise the template is
            // fetched again from languageUrl.
            if (remoteFileName.contains(downloadedFileMd5))
                new TemplateInstallTask().execute(updateCheckUrl);
            else
                new TemplateDownloadTask().execute(languageUrl);
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadTemplate(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleTemplateResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RootActivityImpl.this);
            // Uses its own message string, unlike the two update tasks, which share one.
            progressDialog.setMessage(getResources().getString(R.string.download_template_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Delegates to updateProgress, which moves the shared dialog's bar on the UI thread.
            updateProgress(progress);
        }
    }
}
