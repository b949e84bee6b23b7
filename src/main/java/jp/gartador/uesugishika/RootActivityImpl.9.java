/*
 * Holds activity state for a web view flow and for removing saved items. PageWebViewClient shows a
 * spinner while each page loads, swaps one fixed authorize URL for the stored twitterAuthUrl, and
 * after each page runs script that raises a JS alert with the text of the first code element.
 * JsAlertChromeClient, when installed as the chrome client, handles such alerts by hiding the web
 * view and passing the text to friendsFragment. Each of the three showConfirmDialog overloads
 * builds a non-cancelable dialog whose positive button calls removeStoredItem with the item's code
 * and id, then reloads the list fragment that matches that item type.
 */
package jp.gartador.uesugishika;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.common.base.BaseFragment;
import jp.gartador.uesugishika.common.helper.CommonDialogHelper;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.applecar.AppleCarSearchFragment;
import jp.gartador.uesugishika.fragment.myshop.MyShopListFragment;
import jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment;
import jp.gartador.uesugishika.fragment.wagamachi.BottomBarHandler;
import jp.gartador.uesugishika.fragment.wagamachi.WagamachiShopListFragment;
import jp.gartador.uesugishika.network.api.ApiRequester;
import jp.gartador.uesugishika.shop.AppItem;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.shop.ShopInfo2;

// This file shows part of the class RootActivityImpl. This part holds fields of the activity,
// its inner web client classes and the confirm dialog helpers.
// Members used here, declared in other parts:
//   public MessageDisplayer friendsFragment
//   Resources resources
//   private WebView webView
//   private String twitterAuthUrl
//   public void removeStoredItem(String s1, String s2)
public class RootActivityImpl extends FragmentActivity
		implements SensorListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		BeaconHost.BeaconCallback,
		BaseFragment.ActionDialogCallback,
		FragmentCallback.FragmentListener, ApiRequester.ApiResponseCallback {

	public final String logTag;

	public float scale;

	boolean flagR = false;

	public CommonDialogHelper commonDialogHelper;

	/**
	 * Static, so one value is shared by every instance of this activity.
	 */
	public static boolean isReady = false;

	public String lastUrl;
	public boolean flagI = false;
	public boolean flagS = false;
	public boolean flagX = false;
	public boolean flagZ = false;
	public BottomBarHandler contentFragment2;
	public MyShopListFragment dialogFragment;
	/**
	 * Reloaded after a Shop is removed, but only when not null.
	 */
	public OmiseSearchFragment omiseSearchFragment2;
	/**
	 * Reloaded after a ShopInfo2 is removed, but only when not null.
	 */
	public AppleCarSearchFragment appleCarBackFragment;
	public WagamachiShopListFragment fragmentV;
	/**
	 * Read by the AppItem dialog: if both are true, branchTypeOne wins and dialogFragment reloads;
	 * if neither is true, nothing reloads.
	 */
	public boolean branchTypeOne = false;
	public boolean branchTypeTwo = false;


	CookieManager cookieManager;

	/** JSのalertを受けてWebViewを隠し、メッセージを表示する */
	private class JsAlertChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// The web view is hidden on every alert, even an empty one, while only a non-empty
			// message is shown. Returning true means the default alert dialog is never shown, and
			// result is confirmed here.
			webView.setVisibility(View.INVISIBLE);
			if (message != null && message.length() != 0) {
				friendsFragment.showMessage(message);
			}
			result.confirm();
			return true;
		}
	}

	/**
	 * 読み込み中ダイアログの表示と認証URLの差し替え.
	 */
	private class PageWebViewClient extends WebViewClient {
		/**
		 * Created lazily on the first page start and reused for every later page; onPageFinished
		 * only hides it, so the same instance is shown again next time.
		 */
		private ProgressDialog progressDialog;

		public PageWebViewClient() {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressDialog.hide();
			// If the page has no code element, the script does nothing, so no alert and no message
			// follow.
			String js = "javascript:var elem = document.getElementsByTagName('code')[0]; " +
					"if(elem) alert(elem.childNodes[0].nodeValue);";
			view.loadUrl(js);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
			if (twitterAuthUrl != null
					&& url.equals("https://twitter.com/oauth/authorize")) {
				url = twitterAuthUrl;
			}

			// Every navigation is loaded by hand into the same WebView, and returning true stops
			// the WebView from also loading the original URL itself.
			webView.loadUrl(url);


			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onPageStarted(final WebView view, final String url,
								  final Bitmap favicon) {
			if (progressDialog == null) {
				String msg = resources
						.getString(R.string.dialog_load_message);
				progressDialog = new ProgressDialog(view.getContext());
				progressDialog.setMessage(msg);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			// Shown on each page start and hidden in onPageFinished, so a redirect chain shows and
			// hides it once per page.
			progressDialog.show();
		}

	}

	/**
	 * Removes the item by its code and its numeric id as text, so id 42 is passed as "42", then
	 * refreshes appleCarBackFragment if it is set.
	 */
	public void showConfirmDialog(String title, String message, String POSITIVE_TEXT,
								  String NEGATIVE_TEXT, final ShopInfo2 shopInfo2) {
		AlertDialog.Builder newAlert = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(POSITIVE_TEXT,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int whichButton) {
								removeStoredItem(shopInfo2.getCode(), String.valueOf(shopInfo2.getId()));

								if (appleCarBackFragment != null){
									appleCarBackFragment.reloadShopList();
								}

							}
						}
				)
				.setNegativeButton(NEGATIVE_TEXT, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button needs no dismiss call, because AlertDialog closes
						// itself after either button's listener runs.
						dialog.dismiss();
					}
				});

		AlertDialog alert = newAlert.show();
		// Applied after show(), so the back key and taps outside do not close the dialog; only the
		// two buttons do.
		alert.setCancelable(false);

		// The message view is looked up only after show(), because the dialog builds its views
		// when it is shown.
		final TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	public void showConfirmDialog(String title, String message, String POSITIVE_TEXT,
								  String NEGATIVE_TEXT, final AppItem appItem) {
		AlertDialog.Builder newAlert = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(POSITIVE_TEXT,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int whichButton) {
								// Removes by item code and id; which list reloads depends only on
								// the branch flags, not on the item.
								removeStoredItem(appItem.getItemCode(), String.valueOf(appItem.getItemId()));
								if(branchTypeOne){
									dialogFragment.reload();
								}else if(branchTypeTwo){
									fragmentV.reload();
								}

							}
						}
				)
				.setNegativeButton(NEGATIVE_TEXT, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = newAlert.show();
		alert.setCancelable(false);

		TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}


	public void showConfirmDialog(String title, String message, String POSITIVE_TEXT,
								  String NEGATIVE_TEXT, final Shop shop) {
		AlertDialog.Builder newAlert = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(POSITIVE_TEXT,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int whichButton) {
								// Removes by shop code and app id, then refreshes
								// omiseSearchFragment2 if it is set.
								removeStoredItem(shop.getShopCode(), String.valueOf(shop.getAppId()));
								if(omiseSearchFragment2 != null)
									omiseSearchFragment2.reload();
							}
						}
				)
				.setNegativeButton(NEGATIVE_TEXT, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = newAlert.show();
		alert.setCancelable(false);

		// Centres the message text, the same as in the other two overloads.
		TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

}
