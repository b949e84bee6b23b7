/*
 * Shows web pages in a WebView and runs two HTTPS POST requests for car data. PageWebViewClient
 * shows a progress dialog while a page loads. When loading ends, it injects script that alerts the
 * text of the page's first code element. JsAlertChromeClient catches that alert, hides the web
 * view and passes the text to friendsFragment. CarLoginTask and CarUpdateListTask show the loading
 * dialog, POST with Basic auth and a stored language header, then pass the response text to
 * dispatchRequest with a tag.
 */
package jp.gartador.uesugishika;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.common.app.AppInfo;
import jp.gartador.uesugishika.common.ui.BaseFragment;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.navigation.NavigationController;
import jp.gartador.uesugishika.network.api.ApiRequester;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.storage.AppStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity implements
        SensorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconHost.BeaconCallback,
        BaseFragment.ActionDialogCallback,
        FragmentCallback.FragmentListener,
        ApiRequester.ApiResponseCallback {

	/**
	 * Static, so every instance shares it; CarLoginTask reads the user id from it, so it must be
	 * set before that task runs.
	 */
	public static AccountInfo userInfo;

	public static boolean isReady;

	public final String logTag;

	/**
	 * Key for the stored value that both tasks send as the "language" header.
	 */
	public String appId;

    public String currentSection;

    public boolean active;

	public AppInfo alertPresenter;

	public NavigationController contentFragment;

	public boolean isLoading2;

    public boolean futurePayFromDetail;

    boolean couponPending;

	/**
	 * Receives the alerts raised by the script that PageWebViewClient injects after each page
	 * load.
	 */
	private class JsAlertChromeClient extends WebChromeClient
	{

		@Override
		public boolean onJsAlert(WebView aWebview,String aUrl,String aMessage,JsResult result){

			webView.setVisibility(webView.INVISIBLE);

			// A null or empty message skips showMessage, but the alert is still confirmed below.
			if(aMessage != null && aMessage.length() != 0)	friendsFragment.showMessage(aMessage);

			// Confirming closes the JavaScript dialog so the page's script goes on, and returning
			// true stops WebView from showing its own dialog.
			result.confirm();
			return true;
		}

	}

	private class PageWebViewClient extends WebViewClient {

		/**
		 * Created on the first page start and reused for every later load; it is hidden between
		 * loads, not dismissed.
		 */
		private ProgressDialog progressDialog;

		public PageWebViewClient() {}

		@Override
		public void onPageStarted(WebView view,String url, Bitmap favicon) {
			if(progressDialog == null){
				String lMessage = resources.getString(R.string.dialog_load_message);
				progressDialog = new ProgressDialog(view.getContext());
				progressDialog.setMessage(lMessage);
				// Style 0 is the ProgressDialog spinner style.
				progressDialog.setProgressStyle(0);
            }
			progressDialog.show();
		}
		
		@Override
		public void onPageFinished(WebView view,String url) {
			// Relies on onPageStarted having already created the dialog for this client.
			progressDialog.hide();
			// Runs in the loaded page: if a code element exists, the text of its first child node
			// is alerted. Pages without one raise no alert.
			view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0];"	+
						 " if(elem) alert(elem.childNodes[0].nodeValue);"
			);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,String url)
		{
			// Only this exact URL is replaced, and only while twitterAuthUrl is set. Loading every
			// URL here and returning true keeps all navigation inside this WebView.
			if(twitterAuthUrl != null && url.equals("https://twitter.com/oauth/authorize")){
                url = twitterAuthUrl;
            }

			view.loadUrl(url);
			return true;
		}
		
	}

    public class CarLoginTask extends AsyncTask<String, Void, String>{

        private String url = "";
        private JSONObject carInfo;

        CarLoginTask(String url, JSONObject info)
        {
            this.url = url;
            this.carInfo = info;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts.
            showLoadingDialog(true);
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Runs on the UI thread; result is the response text or "" after any failure, and
            // carInfo is passed back with it.
            dispatchRequest("DO_MYCAR_LOGIN_END", result, carInfo);
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpsURLConnection conn = null;
            StringBuilder sb= null;

            try{
                URL connectUrl = new URL(this.url);

                conn = (HttpsURLConnection)connectUrl.openConnection();

                conn.setRequestMethod("POST");       //HTTPメソッド指定
                // Client id and secret are joined as "id:secret" and Base64-encoded. NO_WRAP keeps
                // line breaks out of the header value.
                String auth = Base64.encodeToString((AppSession.getInstance().getClientId() + ":" + AppSession.getInstance().getClientSecret()).getBytes(),Base64.NO_WRAP);
                conn.setRequestProperty("Authorization","Basic " + auth);
                conn.setRequestProperty("language",AppStorage.getInstance(getApplicationContext()).getStoredValue(appId));
                conn.setDoOutput(true);               //データを送信
                // Both limits are 10000 ms; passing either one throws SocketTimeoutException.
                conn.setConnectTimeout(10000);//接続タイムアウト10秒
                conn.setReadTimeout(10000);//読み込みタイムアウト10秒
                conn.setUseCaches(true);

                // carInfo must hold "car_no" and "phone_no"; a missing key throws JSONException,
                // sb stays null and "" is returned.
                String postParameter = "users_id=" + RootActivityImpl.userInfo.getUserId() + "&car_no=" + carInfo.getString("car_no") + "&phone_no=" + carInfo.getString("phone_no");

                if(!(postParameter.isEmpty() || postParameter.equals("")))   //送信データがある場合
                {
                    OutputStream out = conn.getOutputStream();    //送信データを書き込むためのストリームを取得
                    out.write(postParameter.getBytes());          //送信データ書き込み
                    out.flush();  //ストリームを解放
                    out.close();
                }

                // HttpURLConnection throws IOException here for error statuses, so those responses
                // also end as "".
                InputStream in = conn.getInputStream();

                int fileSize = conn.getContentLength();

                InputStreamReader reader = new InputStreamReader(in);
                sb = new StringBuilder();
                // getContentLength is -1 when the length is unknown; ensureCapacity then does
                // nothing.
                sb.ensureCapacity(fileSize);

                char[] buf = new char[1024];
                int len = 0;
                while((len = reader.read(buf)) >= 0){;
                    sb.append(buf,0,len);
                }

                in.close();
            }
            catch(SocketTimeoutException e)
            {
                // a timeout discards whatever was read so far
                sb = null;
            }
            catch(MalformedURLException ex)
            {
            }
            catch(IOException e)
            {
            }
            catch(OutOfMemoryError ex)
            {
                // Ends the whole process with status -1.
                System.exit(-1);
            }
            catch(JSONException e){
                // The connection, if opened, is still closed in finally.
                e.printStackTrace();
            }
            finally
            {
                // Frees the spare capacity left by ensureCapacity.
                if (sb != null){
                    sb.trimToSize();
                }

                if(conn != null){
                    conn.disconnect();
                }

            }

            // An empty body and every failure both return "". After a non-timeout IOException
            // during the read, sb keeps the text read so far, and that text is returned.
            if(sb != null)
            {
                if(sb.length() != 0)
                {
                    return sb.toString();
                }

            }
            return "";
        }
    }

	/**
	 * Works like CarLoginTask, but POSTs the caller's body as given and returns that body to
	 * dispatchRequest with the result.
	 */
	public class CarUpdateListTask extends AsyncTask<String, Void, String>{

        private String url = "";
        private String body;

        CarUpdateListTask(String url, String body)
        {
            this.url = url;
            this.body = body;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showLoadingDialog(true);
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // The request body goes back with the result, so the handler sees what was sent.
            dispatchRequest("DO_MYCAR_UPDATE_LIST_END", result, (Object) this.body);
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpsURLConnection conn = null;
            StringBuilder sb= null;

            try{
                URL connectUrl = new URL(this.url);

                conn = (HttpsURLConnection)connectUrl.openConnection();

                conn.setRequestMethod("POST");       //HTTPメソッド指定
                String auth = Base64.encodeToString((AppSession.getInstance().getClientId() + ":" + AppSession.getInstance().getClientSecret()).getBytes(),Base64.NO_WRAP);
                conn.setRequestProperty("Authorization","Basic " + auth);
                conn.setRequestProperty("language",AppStorage.getInstance(getApplicationContext()).getStoredValue(appId));
                conn.setDoOutput(true);               //データを送信
                conn.setConnectTimeout(10000);		//接続タイムアウト10秒
				conn.setReadTimeout(10000);			//読み込みタイムアウト10秒
                conn.setUseCaches(true);

                // body must be non-null; an empty body sends the POST with nothing written.
                String postParameter = this.body;

                if(!((postParameter.isEmpty()) || postParameter.equals("")))  	//送信データがある場合
                {
                    OutputStream out = conn.getOutputStream();    				//送信データを書き込むためのストリームを取得
                    out.write(postParameter.getBytes());          				//送信データ書き込み
                    out.flush();  											//ストリームを解放
                    out.close();
                }

                InputStream in = conn.getInputStream();
                int fileSize = conn.getContentLength();
                InputStreamReader reader = new InputStreamReader(in);

                sb = new StringBuilder();
                // As in CarLoginTask, a content length of -1 leaves the capacity unchanged.
                sb.ensureCapacity(fileSize);

                char[] buf = new char[1024];
                int len = 0;
                // Reads 1024 chars at a time until read returns -1.
                while((len = reader.read(buf)) >= 0){
                    sb.append(buf,0,len);
                }

                in.close();
			}
            catch(SocketTimeoutException e)
            {
                // a timeout discards whatever was read so far
                sb = null;
            }
            catch(MalformedURLException ex)
            {
            }
            catch(IOException e)
            {
            }
            catch(OutOfMemoryError ex)
            {
                // Ends the whole process with status -1.
                System.exit(-1);
            }
            finally
            {
				if (sb != null){
                    sb.trimToSize();
				}

				// Runs on every path once openConnection has succeeded.
				if(conn != null){
                    conn.disconnect();
				}
				
			}

			// A timeout set sb to null, so it returns "" even if some text had been read.
			if(sb != null)
			{
				if(sb.length() != 0)
				{
			        return sb.toString();
				}
				
			}
			return "";
        }
    }
}
