/*
 * Main screen activity that turns commands from its fragments and dialogs into actions.
 * handleAppCommand first matches the command string alone, then the calling screen's name, then a
 * few more commands. Each match becomes a back-stack change, a delayed search of a local shop
 * database, an Intent, an alert, or a sendEvent call with a request key and a body built from the
 * activity's fields. State is shared through public fields: location, app id, branch flags,
 * fragment references, and two static result holders that the search runnables clear and refill
 * before navigating. Inner classes turn page alerts into messages, show a spinner while WebView
 * pages load, and unpack common.zip before starting TemplateUnzipTask.
 */
package jp.gartador.uesugishika;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;
import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.common.app.AppInfo;
import jp.gartador.uesugishika.common.dialog.BaseFragment;
import jp.gartador.uesugishika.common.dialog.ImageMagnifyDialog;
import jp.gartador.uesugishika.common.favorite.NavigationButton;
import jp.gartador.uesugishika.database.ShopDatabase;
import jp.gartador.uesugishika.database.ShopSearchHelper;
import jp.gartador.uesugishika.fragment.CategoryFragment;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.HistoryFragment;
import jp.gartador.uesugishika.fragment.applecar.AppGuideFragment;
import jp.gartador.uesugishika.fragment.applecar.AppleCarBaseFragment;
import jp.gartador.uesugishika.fragment.applecar.AppleCarMapFragment;
import jp.gartador.uesugishika.fragment.applecar.AppleCarSearchFragment;
import jp.gartador.uesugishika.fragment.member.DialogHelper;
import jp.gartador.uesugishika.fragment.omise.AdvancedSearchFragment;
import jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment;
import jp.gartador.uesugishika.fragment.omise.OmiseSearchGuideFragment;
import jp.gartador.uesugishika.fragment.omise.OmiseSearchMapFragment;
import jp.gartador.uesugishika.fragment.ticket.TicketListFragment;
import jp.gartador.uesugishika.fragment.ticket.TicketQrCodeFragment;
import jp.gartador.uesugishika.network.api.ApiRequester;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppConfig2;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.shop.ShopInfo2;
import jp.gartador.uesugishika.storage.AppStorage;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * メイン画面のActivity
 */
public class RootActivityImpl extends FragmentActivity implements
        SensorListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
        BeaconHost.BeaconCallback,
        BaseFragment.ActionDialogCallback,
        FragmentCallback.FragmentListener,
        ApiRequester.ApiRequesterCallback
{

    /**
     * App-level settings, read here for the stamp-complete coupon check and for the coupon
     * screen's URL and phone number.
     */
    public static AppConfig2 appInfo;
    /**
     * Current user; its user ID is put into most request bodies built below, for example
     * users_id=U&shops_id=42.
     */
    public static AccountInfo userInfo;
	public static boolean isReady = false;

	/**
	 * Static holder for the current page of shop search results, shared across instances. Each
	 * search command clears it, fills it with one page of up to 10 shops from dataStore and sets
	 * its page number before any navigation.
	 */
	public static Shop omiseSearchResults = new Shop();
	/**
	 * Same role as omiseSearchResults, filled from appleCarSearchRepository by the apple-car
	 * search commands.
	 */
	public static ShopInfo2 appleCarSearchResults = new ShopInfo2();

	public String receiverBar;
	public int currentScreen;

	/**
	 * Latest instances of the search, list, guide and detail screens. The delayed search runnables
	 * reset the searching flag on some of them after a search finishes, and each detail or guide
	 * command replaces the matching field with a new instance.
	 */
	public AppleCarSearchFragment appleCarBackFragment;
	public AppleCarMapFragment appleCarListFragment;
	public AppleCarBaseFragment appleCarGuideFragment;
	public AppGuideFragment appleCarGuideFragmentNew;
	public jp.gartador.uesugishika.fragment.applecar.ShopDetailsFragment appleCarDetailNotRegistered;
	public jp.gartador.uesugishika.fragment.applecar.ShopDetailsRegisteredFragment appleCarDetailRegistered;
	public OmiseSearchFragment omiseSearchFragment2;
	public OmiseSearchMapFragment omiseListFragment;
	public AdvancedSearchFragment omiseShopListFragment;
	public OmiseSearchGuideFragment omiseGuideFragment;
	public jp.gartador.uesugishika.fragment.omise.ShopDetailsFragment omiseDetailNotRegistered;
	public jp.gartador.uesugishika.fragment.omise.ShopDetailsRegisteredFragment omiseDetailRegistered;

	/**
	 * App identifier, used in the SharedPreferences file name for invite counters and in the QR
	 * stamp request body.
	 */
	public String appId;
    /**
     * Current position; every search key built below starts with latitude=…&longitude=….
     */
    public double latitude;
    public double longitude;
	/**
	 * Member key reloaded from AppStorage by navigation_left id 7; an empty key there pops one
	 * back-stack entry instead of returning to the barcode screen.
	 */
	public String membersKeyB;
    /**
     * Last search word. The delayed runnables read this field when they run, not when they are
     * posted, so a second search command within the 500 ms delay changes the word the first one
     * searches with.
     */
    public String searchWord;

	private Context appContext;
	Resources resources;
    private FragmentManager fragmentManager;
	/**
	 * Closed by the close button of the invite-limit dialog.
	 */
	private DialogHelper dialogHelper;
	/**
	 * Opened by the history buttons of the navigation bar.
	 */
	private HistoryFragment historyFragment;
	/**
	 * Local shop store for the in-app search: search(lat, lng, word, industry) sets the query, and
	 * getPage(n, 10) then returns the n-th page of up to 10 shops.
	 */
	public ShopDatabase dataStore;
	/**
	 * Local store for the apple-car search, used the same way as dataStore.
	 */
	public ShopSearchHelper appleCarSearchRepository;
	private TicketListFragment ticketListFragment;
	/**
	 * When true, the member button in the navigation bar opens settings instead of the member
	 * screen.
	 */
	public boolean hasPendingRequest = false;
	/**
	 * Public handle on an AppInfo object; nothing in handleAppCommand reads it.
	 */
	public AppInfo alertPresenter;
    /**
     * Left drawer; several navigation ids toggle it or close it before acting.
     */
    public DrawerLayout drawerLayout;
	CookieManager cookieManager;
	public int currentTab;

	public final String logTag;
	public boolean active;
	public boolean isLoading2;
	public final int requestCode;
	private final int REQUEST_CODE_PLAY_SERVICES;
    private final int REQUEST_CODE_LOCATION;
	public boolean flagS = false;
	public boolean isMemberCardMode;
	public String senderBar;
	boolean flagR;
	public int callCount = 0;

	/**
	 * Reset to 0 before every FuturePay request sent from this class.
	 */
	private int futurePayState;

	//スタンプ
	private boolean forceAd;
	/**
	 * Set by complete_stamp before the coupon request; if still set afterwards and the app has no
	 * stamp-complete coupon, it is cleared and onStampComplete runs.
	 */
	private boolean stampAddPending = false;
	/**
	 * Set when a stamp add request is sent. While it is true, a later stamp add from NEC or a QR
	 * code shows a network error instead of sending again.
	 */
	private boolean alertPending = false;

	/**
	 * Set and counted by navigation_left id 4 each time it is pressed.
	 */
	public boolean drawerInteracted = false;
	public int drawerOpenCount = 0;
	/**
	 * Industry category of the last category search; like searchWord, the delayed runnables read
	 * it when they run.
	 */
	public String industryCategory;
	/**
	 * While true, the three navigation commands return early without acting.
	 */
	public boolean isPaused = false;
	/**
	 * Chooses how the branch-app back commands pop: 0 removes the search entry itself, any other
	 * value keeps it.
	 */
	public int itemCount = 0;

	/**
	 * Branch flags, checked in the order One, Two, Three, Four; the first true flag picks the
	 * branch top screen. When none is true, the branch buttons do nothing.
	 */
	public boolean branchTypeOne = false;
	public boolean branchTypeTwo = false;

	/**
	 * Car ID saved by pick_car_image before the image chooser starts with request code 1003.
	 */
	private String carId;

	public boolean branchTypeThree = false;
	public boolean branchTypeFour = false;
	/**
	 * Set to true after a ticket QR code is scanned and its request is sent.
	 */
	public boolean qrTicketCooldown = false;

	// ページ内の alert をメッセージとして表示する
	private class JsAlertChromeClient extends WebChromeClient {
		/**
		 * Hides the loading view and shows a non-empty alert text through messageDialog. It then
		 * confirms the JsResult so the page's script continues, and returns true so the WebView
		 * shows no dialog of its own.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			loadingView.setVisibility(View.INVISIBLE);
			if (message != null && message.length() != 0) {
				messageDialog.showMessage(message);
			}
			result.confirm();
			return true;
		}
	}

	/**
	 * WebView client that keeps page loads inside the same WebView and shows one spinner dialog
	 * while each page loads.
	 */
	private class PageWebViewClient extends WebViewClient {

		/**
		 * Created on the first onPageStarted and reused for every later page of this client.
		 */
		private ProgressDialog progressDialog;

		public PageWebViewClient() {
			super();
		}

		@Override
		public void onPageFinished(WebView view, String url ) {
			// Hides the spinner, so onPageStarted must have run first for this client to have
			// created it. The injected script then raises an alert with the text of the page's
			// first code element; it reaches onJsAlert of the WebChromeClient set on the view.
			progressDialog.hide();
			// ページ内の最初の code 要素の内容を alert で通知させる
			view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon ) {
			// The dialog is built once with the WebView's context and then only shown and hidden.
			if (progressDialog == null) {
				String message = resources.getString(R.string.dialog_load_message);
				progressDialog = new ProgressDialog(view.getContext());
				progressDialog.setMessage(message);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			progressDialog.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			// Only the exact authorize URL is swapped for twitterAuthUrl, and only when that field
			// is set. Every URL is loaded by this view itself, and returning true stops the
			// WebView from loading it a second time.
			if (twitterAuthUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
				view.loadUrl(twitterAuthUrl);
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	}

	// common.zip を展開する
	public class ZipExtractTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Reads common.zip from downloadDir and extracts all its entries into baseDir.
			String zipFile = downloadDir + "/common.zip";
			String destinationDirectory = baseDir;
			// The password from AppSession is applied only when the archive reports itself as
			// encrypted; plain archives extract without it.
			String passwordOmise = AppSession.getInstance().getZipPassword();
			try {
				ZipFile zip = new ZipFile(zipFile);
				if (zip.isEncrypted()) {
					zip.setPassword(passwordOmise);
				}
				// Any ZipException, including a missing file or a wrong password, makes the task
				// return the error message instead of null.
				zip.extractAll(destinationDirectory);
			} catch (ZipException e) {
				return String.valueOf(e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A failed extraction, or extractRetryCount above 3, gives the user a network error and
			// the template unzip is never started.
			if (result != null || extractRetryCount > 3) {
				showNetworkError();
				return;
			}
			// TemplateUnzipTask starts only after a successful extraction, so templates are
			// unpacked after the common files.
			new TemplateUnzipTask().execute();
		}
	}

	// フラグメントやダイアログから送られたコマンドを処理する
	@Override
	public void handleAppCommand(String screenName, String command, Object parameter){
		// Commands that need no screen name are checked first. maintenance and page_back return at
		// once, and the four back_* commands are separate if statements, so control still falls
		// into the else-if chain that starts at search_app_omise.
		if (command.equals("maintenance")) {
			// The maintenance request carries no body.
			sendEvent("BASE_THEMA_REQUEST_START", (String) null);
			return;
		} else if (command.equals("page_back")) {
			getSupportFragmentManager().popBackStack();
			return;
		}
		if (command.equals("back_omise_app")) {
			// Scans the back stack from the oldest entry upward and acts on the first entry named
			// fragment_app_search_omise or MOVE_OMISEAPP. For a stack of fragment_top,
			// fragment_app_search_omise and a detail with itemCount 2, it pops to the search entry
			// and keeps it; with itemCount 0 the search entry is removed too.
			for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); ++i) {
				if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_app_search_omise") ||
				getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_OMISEAPP"))
				{
				    if (itemCount == 0) {
                        // POP_BACK_STACK_INCLUSIVE also removes the named entry itself, so the
                        // omise app's search screen leaves the stack entirely.
                        getSupportFragmentManager().popBackStack("fragment_app_search_omise", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            		} else if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_OMISEAPP")) {
                        getSupportFragmentManager().popBackStack("MOVE_OMISEAPP", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        getSupportFragmentManager().popBackStack("fragment_app_search_omise", 0);
                    }
                    break;
				}
			}
		}
		if (command.equals("back_wagamachi_app")) {
			// Same rule as back_omise_app, applied to the wagamachi search entry and
			// MOVE_WAGAMACHIAPP.
			for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); ++i) {
				if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_app_search_wagamachi") ||
				getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_WAGAMACHIAPP"))
				{
                    if (itemCount == 0) {
                        getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_WAGAMACHIAPP")) {
                        getSupportFragmentManager().popBackStack("MOVE_WAGAMACHIAPP", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", 0);
                    }
                    break;

				}
			}
		}
		if (command.equals("back_omise_search_app")) {
            // Walks from the newest entry down and pops each entry until it reaches
            // fragment_omise_search_top or MOVE_OMISE_SEARCH, which stay. For fragment_top,
            // fragment_omise_search_top, list and detail, it pops detail, then list.
            for (int i = (getSupportFragmentManager().getBackStackEntryCount() - 1); i >= 0; --i) {
                String fragName = getSupportFragmentManager().getBackStackEntryAt(i).getName();
                if (fragName.equals("fragment_omise_search_top") || fragName.equals("MOVE_OMISE_SEARCH")){
                    break;
                } else {
                    // The flag 1 is POP_BACK_STACK_INCLUSIVE, so the named entry and everything
                    // above it are removed. popBackStack is asynchronous, so the loop keeps
                    // reading the unchanged stack while the pops are queued.
                    getSupportFragmentManager().popBackStack(fragName, 1);
                }
            }
		}
		if (command.equals("back_apple_car_app")) {
            // Same top-down unwinding as back_omise_search_app, stopping at fragment_apple_car_top
            // or MOVE_APPLE_CAR.
            for (int i = (getSupportFragmentManager().getBackStackEntryCount() - 1); i >= 0; --i) {
                String fragName = getSupportFragmentManager().getBackStackEntryAt(i).getName();
                if (fragName.equals("fragment_apple_car_top") || fragName.equals("MOVE_APPLE_CAR")){
                    break;
                } else {
                    getSupportFragmentManager().popBackStack(fragName, 1);
                }
            }
		}
		if(command.equals("search_app_omise")){
            Bundle searchWordBundle = (Bundle)parameter;
            searchWord = searchWordBundle.getString("SEARCH_WORD");
            // Server-side word search. For latitude 35.0, longitude 139.0 and word ramen the key
            // is latitude=35.0&longitude=139.0&search_word=ramen&page=1, sent under
            // GET_LIST_SHOP_SEARCH_WORD.
            String omiseKey = "latitude=" + latitude + "&longitude=" + longitude + "&search_word=" + searchWord + "&page=1";
			String lastRequestKey = "GET_LIST_SHOP_SEARCH_WORD";

			//ここでsendEvent
			sendEvent(lastRequestKey, omiseKey);
		}
		/**
		 * オミセサーチアプリ内のオミセ検索対応
		 */
		else if(command.equals("search_app_omise_search")){
			Bundle searchWordBundle = (Bundle)parameter;
			searchWord = searchWordBundle.getString("SEARCH_WORD");
			// The Handler binds to the looper of the calling thread, and the search runs 500 ms
			// later on that thread rather than inside this call.
			final Handler handler = new Handler();
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				// Clears the shared results, runs the word search, copies page 1 of up to 10 shops
				// and stores page 0. Stored pages count from 0 while getPage counts from 1, which
				// load_more_app_shop_omise_search relies on.
				omiseSearchResults.clear();
				dataStore.search(latitude, longitude, searchWord, null);
				omiseSearchResults.getShops().addAll(dataStore.getPage(1,10));
				omiseSearchResults.setPage(0);
				// A non-empty page opens the result list. An empty page shows the shop-code error
				// alert and stays on the current screen. Both outcomes clear the search fragment's
				// searching flag when it is set.
				if(omiseSearchResults.getShops().size() > 0){
					navigate(screenName, "move_list_shop_omise_search", (Object) null);
					handler.removeCallbacks(this);
					if(omiseSearchFragment2!=null && omiseSearchFragment2.searching){
						omiseSearchFragment2.searching = false;
					}
				}
				else{
					final String errorTitle = resources.getString(R.string.error_title);
					String message = resources.getString(R.string.app_search_shopcode_error);
					final String btn = resources.getString(R.string.dialog_button_close);
					showAlertDialog(errorTitle, message, btn);
					if(omiseSearchFragment2!=null && omiseSearchFragment2.searching){
						omiseSearchFragment2.searching = false;
					}
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		else if(command.equals("search_app_apple_car")){
			Bundle searchWordBundle = (Bundle)parameter;
			searchWord = searchWordBundle.getString("SEARCH_WORD");
			final Handler handler = new Handler();
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				// Same delayed word search as the in-app omise one, against
				// appleCarSearchRepository, ending on the apple-car list or the same error alert.
				appleCarSearchResults.clear();
				appleCarSearchRepository.search(latitude, longitude, searchWord, null);
				appleCarSearchResults.getShops().addAll(appleCarSearchRepository.getPage(1,10));
				appleCarSearchResults.setPage(0);
				if(appleCarSearchResults.getShops().size() > 0){
					navigate(screenName, "move_list_shop_apple_car", (Object) null);
					handler.removeCallbacks(this);
					if(appleCarBackFragment!=null && appleCarBackFragment.searching){
						appleCarBackFragment.searching = false;
					}
				}
				else{
					final String errorTitle = resources.getString(R.string.error_title);
					String message = resources.getString(R.string.app_search_shopcode_error);
					final String btn = resources.getString(R.string.dialog_button_close);
					showAlertDialog(errorTitle, message, btn);
					if(appleCarBackFragment!=null && appleCarBackFragment.searching){
						appleCarBackFragment.searching = false;
					}
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		else if(command.equals("move_guide_omise_search_fragment")){
			Bundle bundle = (Bundle)parameter;
			// Each guide or detail command builds a new fragment with this activity as listener
			// and the caller's Bundle as arguments, then stores it in the matching field.
			omiseGuideFragment = new OmiseSearchGuideFragment();
			omiseGuideFragment.setListener(this);
			omiseGuideFragment.setArguments(bundle);
			showFragment(omiseGuideFragment, "fragment_omise_search_guide", true, true);
			// The guide screen opening also ends any search still marked as running on the search
			// screen.
			if(omiseSearchFragment2!=null){
				omiseSearchFragment2.searching = false;
			}
		}
		else if(command.equals("move_shop_details")){
			// Registered and not-registered shops open different detail fragments under different
			// back-stack tags; the caller chooses which by the command it sends.
			Bundle bundle = (Bundle)parameter;
			omiseDetailRegistered = new jp.gartador.uesugishika.fragment.omise.ShopDetailsRegisteredFragment();
			omiseDetailRegistered.setListener(this);
			omiseDetailRegistered.setArguments(bundle);
			showFragment(omiseDetailRegistered, "fragment_omise_search_shop_details_registered", true, true);
		}
		else if(command.equals("move_shop_details_not_registered")){
			Bundle bundle = (Bundle)parameter;
			omiseDetailNotRegistered = new jp.gartador.uesugishika.fragment.omise.ShopDetailsFragment();
			omiseDetailNotRegistered.setListener(this);
			omiseDetailNotRegistered.setArguments(bundle);
			showFragment(omiseDetailNotRegistered, "fragment_omise_search_shop_details", true, true);
		}
		else if(command.equals("move_guide_apple_car_fragment")){
			Bundle bundle = (Bundle)parameter;
			appleCarGuideFragmentNew = new AppGuideFragment();
			appleCarGuideFragmentNew.setListener(this);
			appleCarGuideFragmentNew.setArguments(bundle);
			showFragment(appleCarGuideFragmentNew, "fragment_apple_car_guide", true, true);
			if(appleCarBackFragment!=null){
				appleCarBackFragment.searching = false;
			}
		}
		else if(command.equals("move_shop_details_apple_car")){
			Bundle bundle = (Bundle)parameter;
			appleCarDetailRegistered = new jp.gartador.uesugishika.fragment.applecar.ShopDetailsRegisteredFragment();
			appleCarDetailRegistered.setListener(this);
			appleCarDetailRegistered.setArguments(bundle);
			showFragment(appleCarDetailRegistered, "fragment_apple_car_shop_details_registered", true, true);
		}
		else if(command.equals("move_shop_details_not_registered_apple_car")){
			Bundle bundle = (Bundle)parameter;
			appleCarDetailNotRegistered = new jp.gartador.uesugishika.fragment.applecar.ShopDetailsFragment();
			appleCarDetailNotRegistered.setListener(this);
			appleCarDetailNotRegistered.setArguments(bundle);
			showFragment(appleCarDetailNotRegistered, "fragment_apple_car_shop_details", true, true);
		}
		else if (command.equals("load_app_omise")) {
			Bundle bundle = (Bundle)parameter;
			int shopId = bundle.getInt("SHOP_ID");
			// Downloads settings for one shop; the integer SHOP_ID goes to DownloadLocalTask as a
			// string, followed by the names app_setting and app_customize.
			new DownloadLocalTask().execute(String.valueOf(shopId), "app_setting", "app_customize");
		}
		else if (command.equals("search_all_app_omise")) {
			// Lists all nearby shops without a word. The wagamachi variant builds the same key and
			// sends it under the same request key.
			String allSearchKey = "latitude=" + latitude + "&longitude=" + longitude + "&page=1";
			String lastRequestKey = "GET_LIST_SHOP_CODE";
			//ここでsendEvent
			sendEvent(lastRequestKey, allSearchKey);
		}
		/**
		 * おいせんアプリ内のオミセ検索対応
		 */
		else if(command.equals("search_all_app_omise_search")){
			// Same flow as search_app_omise_search with no word and no category. Both outcomes
			// also clear the list fragment's searching flag.
			final Handler handler = new Handler();
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				omiseSearchResults.clear();
				dataStore.search(latitude, longitude, null, null);
				omiseSearchResults.getShops().addAll(dataStore.getPage(1,10));
				omiseSearchResults.setPage(0);
				if(omiseSearchResults.getShops().size() > 0){
					navigate(screenName, "move_list_shop_omise_search", (Object) null);
					handler.removeCallbacks(this);
					if(omiseSearchFragment2!=null && omiseSearchFragment2.searching){
						omiseSearchFragment2.searching = false;
					}
					if(omiseListFragment!=null && omiseListFragment.searching){
						omiseListFragment.searching = false;
					}
				}
				else{
					final String errorTitle = resources.getString(R.string.error_title);
					String message = resources.getString(R.string.app_search_shopcode_error);
					final String btn = resources.getString(R.string.dialog_button_close);
					showAlertDialog(errorTitle, message, btn);
					if(omiseSearchFragment2!=null && omiseSearchFragment2.searching){
						omiseSearchFragment2.searching = false;
					}
					if(omiseListFragment!=null && omiseListFragment.searching){
						omiseListFragment.searching = false;
					}
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		
		else if(command.equals("search_all_app_apple_car")){
			final Handler handler = new Handler();
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				appleCarSearchResults.clear();
				appleCarSearchRepository.search(latitude, longitude, null, null);
				appleCarSearchResults.getShops().addAll(appleCarSearchRepository.getPage(1,10));
				appleCarSearchResults.setPage(0);
				if(appleCarSearchResults.getShops().size() > 0){
					navigate(screenName, "move_list_shop_apple_car", (Object) null);
					handler.removeCallbacks(this);
					if(appleCarBackFragment!=null && appleCarBackFragment.searching){
						appleCarBackFragment.searching = false;
					}
					if(appleCarListFragment!=null && appleCarListFragment.searching){
						appleCarListFragment.searching = false;
					}
				}
				else{
					final String errorTitle = resources.getString(R.string.error_title);
					String message = resources.getString(R.string.app_search_shopcode_error);
					final String btn = resources.getString(R.string.dialog_button_close);
					showAlertDialog(errorTitle, message, btn);
					if(appleCarBackFragment!=null && appleCarBackFragment.searching){
						appleCarBackFragment.searching = false;
					}
					if(appleCarListFragment!=null && appleCarListFragment.searching){
						appleCarListFragment.searching = false;
					}
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		else if (command.equals("search_all_app_wagamachi")) {
			String allSearchKey = "latitude=" + latitude + "&longitude=" + longitude + "&page=1";
			String lastRequestKey = "GET_LIST_SHOP_CODE";
			//ここでsendEvent
			sendEvent(lastRequestKey, allSearchKey);
		}
		
		else if(command.equals("search_all_app_omise_search_map")){
			// Map variant: it only runs the search on dataStore and opens the map with TYPE
			// default and an empty TYPE_VALUE. The shared results are not refilled, and an empty
			// result shows no alert.
			final Handler handler = new Handler();
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				Bundle bundle = new Bundle();
				bundle.putString("TYPE", "default");
				bundle.putString("TYPE_VALUE", "");
				dataStore.search(latitude, longitude, null, null);
				navigate(screenName, "move_map_search_omise_search", bundle);
				handler.removeCallbacks(this);
				if(omiseSearchFragment2!=null && omiseSearchFragment2.searching){
					omiseSearchFragment2.searching = false;
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		else if(command.equals("search_all_app_apple_car_map")){
			final Handler handler = new Handler();
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				Bundle bundle = new Bundle();
				bundle.putString("TYPE", "default");
				bundle.putString("TYPE_VALUE", "");
				appleCarSearchRepository.search(latitude, longitude, null, null);
				navigate(screenName, "move_map_apple_car", bundle);
				handler.removeCallbacks(this);
				if(appleCarBackFragment!=null && appleCarBackFragment.searching){
					appleCarBackFragment.searching = false;
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		//業種タグ対応
		else if (command.equals("search_app_shop")) {
			// Category search on the server. INDUSTRY_CATEGORY becomes &industry_type=… and the
			// request is sent under GET_LIST_SHOP_INDUSTRY_CATEGORY.
			Bundle industryBundle = (Bundle)parameter;
			industryCategory = industryBundle.getString("INDUSTRY_CATEGORY");
			String allSearchKey = "latitude=" + latitude + "&longitude=" + longitude + "&industry_type=" + industryCategory + "&page=1";
			String lastRequestKey = "GET_LIST_SHOP_INDUSTRY_CATEGORY";
			//ここでsendEvent
			sendEvent(lastRequestKey, allSearchKey);
		}
		//業種タグ対応
		else if(command.equals("search_app_shop_omise_search")){
			// Local category search. Unlike the word searches, only the empty case resets a
			// searching flag here, and it is omiseShopListFragment's.
			Bundle industryBundle = (Bundle)parameter;
			industryCategory = industryBundle.getString("INDUSTRY_CATEGORY");
			final Handler handler = new Handler();
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				omiseSearchResults.clear();
				dataStore.search(latitude, longitude, null, industryCategory);
				omiseSearchResults.getShops().addAll(dataStore.getPage(1,10));
				omiseSearchResults.setPage(0);
				if(omiseSearchResults.getShops().size() > 0){
					navigate(screenName, "move_list_shop_omise_search", (Object) null);
					handler.removeCallbacks(this);
				}
				else{
					final String errorTitle = resources.getString(R.string.error_title);
					String message = resources.getString(R.string.app_search_shopcode_error);
					final String btn = resources.getString(R.string.dialog_button_close);
					showAlertDialog(errorTitle, message, btn);
					if(omiseShopListFragment!=null){
						omiseShopListFragment.searching = false;
					}
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		else if(command.equals("search_app_shop_apple_car")){
			// Local category search for apple cars. On an empty result it resets
			// appleCarGuideFragment's searching flag.
			Bundle industryBundle = (Bundle)parameter;
			industryCategory = industryBundle.getString("INDUSTRY_CATEGORY");
			final Handler handler = new Handler();
			final Runnable delayedFunction = new Runnable() {
            @Override
            public void run() {
				appleCarSearchResults.clear();
				appleCarSearchRepository.search(latitude, longitude, null, industryCategory);
				appleCarSearchResults.getShops().addAll(appleCarSearchRepository.getPage(1,10));
				appleCarSearchResults.setPage(0);
				if(appleCarSearchResults.getShops().size() > 0){
					navigate(screenName, "move_list_shop_apple_car", (Object) null);
					handler.removeCallbacks(this);
				}
				else{
					final String errorTitle = resources.getString(R.string.error_title);
					String message = resources.getString(R.string.app_search_shopcode_error);
					final String btn = resources.getString(R.string.dialog_button_close);
					showAlertDialog(errorTitle, message, btn);
					if(appleCarGuideFragment!=null){
						appleCarGuideFragment.searching = false;
					}
				}
            }
			};
			handler.postDelayed(delayedFunction, 500);
		}
		else if (command.equals("load_more_app_shop")) {
			// Next page of a server search. TYPE chooses the key: default, search_word or
			// industry_category. For search_word with TYPE_VALUE cafe and Page 3 it gives
			// latitude=…&longitude=…&search_word=cafe&page=3. Any other TYPE leaves the key null,
			// and null is sent.
			Bundle industryBundle = (Bundle)parameter;
			String type = industryBundle.getString("TYPE");
			String word = industryBundle.getString("TYPE_VALUE");
			// The page comes in as a String under the key Page, unlike the integer PAGE used by
			// the local load-more commands.
			String page = industryBundle.getString("Page");
			String searchWordKey = null;

			if (type.equals("default")){
				searchWordKey = "latitude=" + latitude + "&longitude=" + longitude + "&page=" + page;
			} else if (type.equals("search_word")){
				searchWordKey = "latitude=" + latitude + "&longitude=" + longitude + "&search_word=" + word + "&page=" + page;
			} else if (type.equals("industry_category")){
				searchWordKey = "latitude=" + latitude + "&longitude=" + longitude + "&industry_type=" + word + "&page=" + page;
			}

			String lastRequestKey = "LOAD_MORE_APP_SHOP";
			//ここでsendEvent
			sendEvent(lastRequestKey, searchWordKey);
		}
		else if (command.equals("load_more_app_shop_omise_search")) {
			// Local paging with no delay and no navigation. PAGE 2 refills the shared results with
			// getPage(3, 10) and stores page 2, keeping the stored page one below getPage's
			// number.
			Bundle load_more_bundle = (Bundle)parameter;
			int page = load_more_bundle.getInt("PAGE");
			omiseSearchResults.clear();
			omiseSearchResults.getShops().addAll(dataStore.getPage(page + 1,10));
			omiseSearchResults.setPage(page);
		}
		else if (command.equals("load_more_app_shop_apple_car")) {
			Bundle load_more_bundle = (Bundle)parameter;
			int page = load_more_bundle.getInt("PAGE");
			appleCarSearchResults.clear();
			appleCarSearchResults.getShops().addAll(appleCarSearchRepository.getPage(page + 1,10));
			appleCarSearchResults.setPage(page);
		}
		else if(command.equals("request_app_data")){
			Bundle appIdBundle = (Bundle)parameter;
			// This local appId shadows the field, so the app's own appId is not the one requested
			// here.
			String appId = appIdBundle.getString("APP_ID");
			String lastRequestKey = "GET_DATA_APP_SETING";
			sendEvent(lastRequestKey, appId);
		}
		else if(command.equals("member_transfer")) {
			Bundle bundle = (Bundle) parameter;
			String transcode = bundle.getString("TRANSFER");
			// Transfer code check; code ABC gives the body name=TRANSFER_CODE&value=ABC.
			String key = "name=" + "TRANSFER_CODE" + "&value=" + transcode;
			String lastRequestKey = "MOVE_USER_CHECK_REQUEST_START";
			sendEvent(lastRequestKey, key);
		}
		else if(command.equals("member_introduce")) {
			Bundle bundle = (Bundle) parameter;
			String invite = bundle.getString("INVITE");
			// Per-app preferences named by the AppSession prefix, an underscore and appId. Once
			// INVITE_FAILE reaches 5, invite codes are refused with a dialog. Below that, the code
			// is saved as INVITE_TAG and registration opens. This branch only reads the counter.
			SharedPreferences sp = getSharedPreferences(AppSession.getInstance().getPreferencePrefix() + "_" + appId, Context.MODE_PRIVATE);
			int retryCount = sp.getInt("INVITE_FAILE", 0);
			if (retryCount >= 5) {
				final String errorTitle = resources.getString(R.string.dialog_confirm_title);
				final String message = resources.getString(R.string.dialog_invite_enabled);
				final String btn = resources.getString(R.string.dialog_button_close);
				// setCancelable(false) is applied to the dialog returned by show(), so only the
				// close button dismisses it, and that button also closes dialogHelper.
				new AlertDialog.Builder(this).
					setTitle(errorTitle).
					setMessage(message).
					setPositiveButton(btn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialogHelper.close();
							}

						}
					).show().
					setCancelable(false);
			} else {
				SharedPreferences.Editor editor
					= sp.edit();
				editor.putString("INVITE_TAG", invite);
				editor.commit();
				navigate(screenName, "move_registration", (Object) null);
			}

		}
		else if(command.equals("change_transcode")) {
			String lastRequestKey = "CHANGE_TRANSFER_REQUEST_START";
			sendEvent(lastRequestKey, (String) null);
		}
		else if(command.equals("member_regist")) {
			// A missing TRANSFER or INVITE becomes a single space, so the checks below treat
			// absent and blank the same way. Missing ATTR_SET and ATTR_REGIST default to false.
			Bundle bundle = (Bundle) parameter;
			String event = null;

			if (bundle.containsKey("TRANSFER")) {
				event = bundle.getString("TRANSFER");
			} else {
				event = " ";
			}

			String invite = " ";
			if (bundle.containsKey("INVITE")) {
				invite = bundle.getString("INVITE");
			} else {
				invite = " ";
			}
			boolean attr_set = false;
			if (bundle.containsKey("ATTR_SET")) {
				attr_set = bundle.getBoolean("ATTR_SET");
			} else {
				attr_set = false;
			}
			boolean attr_regist = false;
			if (bundle.containsKey("ATTR_REGIST")) {
				attr_regist = bundle.getBoolean("ATTR_REGIST");
			} else {
				attr_regist = false;
			}
			// With no transfer code, an invite of -, a blank invite or attr_regist leads to
			// registration. attr_set opens the attribute screen first; otherwise
			// ATTR_REGIST_REQUEST or USER_REGIST_REQUEST_START is sent. Any other invite takes the
			// same invite-limit path as member_introduce.
			if (event.equals(" ")) {
				if (invite.equals("-") || invite.equals(" ") || attr_regist ){
					if (attr_set) {
						navigate(screenName, "move_attr", (Object) null);
					} else {
						String lastRequestKey;
						if (attr_regist) {
							lastRequestKey = "ATTR_REGIST_REQUEST";
						} else {
							lastRequestKey = "USER_REGIST_REQUEST_START";
						}
						sendEvent(lastRequestKey, (String) null);
					}
				} else {
					SharedPreferences sp = getSharedPreferences(AppSession.getInstance().getPreferencePrefix() + "_" + appId, Context.MODE_PRIVATE);
					int retryCount = sp.getInt("INVITE_FAILE", 0);
					if (retryCount >= 5) {
						final String errorTitle = resources.getString(R.string.dialog_confirm_title);
						final String message = resources.getString(R.string.dialog_invite_enabled);
						final String btn = resources.getString(R.string.dialog_button_close);
						new AlertDialog.Builder(this).
							setTitle(errorTitle).
							setMessage(message).
							setPositiveButton(btn,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialogHelper.close();
									}

								}
							).show().
							setCancelable(false);
					} else {
						SharedPreferences.Editor editor
							= sp.edit();
						editor.putString("INVITE_TAG", invite);
						editor.commit();
						navigate(screenName, "move_registration", (Object) null);
					}

				}
			} else {
				// A transfer code takes priority over every invite and attribute flag and sends
				// the same check as member_transfer.
				String key = "name=" + "TRANSFER_CODE" + "&value=" + event;
				String lastRequestKey = "MOVE_USER_CHECK_REQUEST_START";
				sendEvent(lastRequestKey, key);
			}
		}
		else if (command.equals("member_user")) {
			futurePayState = 0;
			String lastRequestKey = "FUTURE_PAY_USER_REQUEST_START";
			sendEvent(lastRequestKey, (String) null);
		} else if (command.equals("ATTR_ALERT")) {
			String title = resources.getString(R.string.dialog_error_title);
			String message = resources.getString(R.string.dialog_attribute_notenter);
			String close = resources.getString(R.string.dialog_button_close);
			// Error dialog whose close button does nothing beyond dismissing it.
			new AlertDialog.Builder(this).
				setTitle(title).
				setMessage(message).
				setPositiveButton(close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}

					}
				).show().
				setCancelable(false);
		}
		else if (command.equals("update_card_number")) {
			String number = (String) parameter;
			sendEvent("MEMBER_CARD_NUMBER_REQUEST_START", number);
		} else if (command.equals("insert_membership_number")) {
			String param = (String) parameter;
			sendEvent("MEMBERSHIP_NUMBER_INSERT_START", param);
		} else if (command.equals("delete_membership_number")) {
			String param = (String) parameter;
			sendEvent("MEMBERSHIP_NUMBER_DELETE_START", param);
		} else if (command.equals("update_membership_name")) {
			Bundle bundle = (Bundle) parameter;
			String index = bundle.getString("position");
			String shopId = bundle.getString("shop_id");
			String number = bundle.getString("number");
			String memberId = bundle.getString("member_id");
			String name = bundle.getString("name");
			// Comma-joined in the order position, shop_id, number, name, member_id, so 0, 5, 123,
			// Gold and 9 become 0,5,123,Gold,9. A comma inside any value shifts the later fields.
			// The loading dialog is shown before the request is sent.
			String param = index + "," + shopId + "," + number + "," + name + "," + memberId;
			showLoadingDialog(true);
			sendEvent("MEMBERSHIP_NUMBER_UPDATE_NAME_START", param);
		} else if (command.equals("CALL_RESERVE")){
			callReservation();
		}
		/**
		 * 以下、NabigationFragmentからのイベント
		 */
		else if (screenName.equals("NavigationFragment")) {
			//左ボタンの処理
			if (command.equals("navigation_left")) {
				// The keyboard is hidden before the isPaused check, so it closes even when the
				// press is then ignored.
				int id = (int) parameter;
				hideKeyboard(RootActivityImpl.this);
				if(isPaused){
					return;
				}
				switch (id) {
					case 0: //メニューボタン
						// Id 0 toggles the left drawer; ids 1 and 2 pop one entry; id 3 has no
						// case and does nothing.
						if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
							drawerLayout.closeDrawer(Gravity.LEFT);
						} else {
							drawerLayout.openDrawer(Gravity.LEFT);
						}
						break;
					case 1:
					case 2: //戻るボタン
						getSupportFragmentManager().popBackStack();;
						break;
					case 4:
                        // Id 4 records the drawer interaction even when no branch flag is set and
                        // the switch then leaves without navigating.
                        drawerInteracted = true;
                        drawerOpenCount++;

                        String branchMenuPage= "";
                        if (branchTypeOne) {
                            branchMenuPage="move_app_omise";
                        } else if (branchTypeTwo) {
                            branchMenuPage="move_app_wagamachi";
                        } else if (branchTypeThree) {
                            branchMenuPage="move_omise_search_app";
                        } else if (branchTypeFour) {
                            branchMenuPage="move_apple_car_app";
                        } else {
							break;
						}

						navigate(screenName, branchMenuPage, (Object) null);
						break;
					case 5:
						String branchTopPage="";

						if (branchTypeOne) {
							branchTopPage="move_app_omise";
						} else if (branchTypeTwo) {
							branchTopPage="move_app_wagamachi";
						} else if (branchTypeThree) {
							branchTopPage="move_omise_search_app";
						} else if (branchTypeFour) {
							branchTopPage="move_apple_car_app";
						} else {
							break;
						}

						navigate(screenName, branchTopPage, (Object) null);
						break;
					case 6: //トップ
						// Flag 0 pops everything above fragment_top and keeps fragment_top itself.
						getSupportFragmentManager().popBackStack("fragment_top", 0);
						break;
					case 7:
						membersKeyB = AppStorage.getInstance(appContext).getMembersKey();
						if (membersKeyB.equals("")) {
							getSupportFragmentManager().popBackStack();;
						} else {
							getSupportFragmentManager().popBackStack("fragment_member_barcode", 0);
						}
						break;
				}
			}//右ボタンの処理
			else if (command.equals("navigation_right")) {
				int id = (int) parameter;
				hideKeyboard(RootActivityImpl.this);
				// The right buttons close the drawer before the isPaused check, so it closes even
				// while paused.
				if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					drawerLayout.closeDrawer(Gravity.LEFT);
				}
				if(isPaused){
					return;
				}
				switch (id) {
					case 0:
						try {
							// With a pending request the member button opens settings through the
							// Drawer screen name and returns. Otherwise isMemberCardMode chooses
							// between move_member and move_member_card.
							if (hasPendingRequest) {
								navigate("Drawer", "move_setting", (Object) null);

								if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
									drawerLayout.closeDrawer(Gravity.LEFT); // close drawer
								}

								return;
							}
						
					navigate(screenName, !isMemberCardMode ? "move_member" : "move_member_card", (Object) null);
					if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
						drawerLayout.closeDrawer(Gravity.LEFT); // close drawer
					}

					} catch (Exception e) {
						break;
					}
					break;
					case 1:
					try {
						historyFragment.open();
						if (drawerLayout.isDrawerOpen(Gravity.LEFT))
							drawerLayout.closeDrawer(Gravity.LEFT); // close drawer
					} catch (Exception e) {
						break;
					}
					break;
					case 2:
					try {
						getSupportFragmentManager().popBackStack("fragment_top", 0);
						break;
					} catch (Exception e) {
						break;
					}

					case 3:
						try {
							// Id 3 starts the image-add request for the timeline with no body.
							sendEvent("TIMELINE_ADD_IMAGE_REQUEST_START", (String) null);
							break;
						} catch (Exception e) {
							break;
						}


					case 5:
					try {
						getSupportFragmentManager().popBackStack();;
						break;
					} catch (Exception e) {
						break;
					}
					case 6:
						try {
							String branchTopPage="";

							if (branchTypeOne) {
								branchTopPage="move_app_omise";
							} else if (branchTypeTwo) {
								branchTopPage="move_app_wagamachi";
							} else if (branchTypeThree) {
								branchTopPage="move_omise_search_app";
							} else if (branchTypeFour) {
								branchTopPage="move_apple_car_app";
							} else {
								break;
							}
							navigate(screenName, branchTopPage, (Object) null);
							break;
						} catch (Exception e) {
							break;
						}

					case 7:
					try {
						// Id 7 unwinds to the branch app's search entry like back_omise_app, but
						// only for branches One and Two; Three and Four do nothing.
						if (branchTypeOne) {
							for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); ++i) {
								if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_app_search_omise") ||
								getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_OMISEAPP"))
								{
                                    if (itemCount == 0) {
										getSupportFragmentManager().popBackStack("fragment_app_search_omise", i + 1);
                                    } else if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_OMISEAPP")){
										getSupportFragmentManager().popBackStack("MOVE_OMISEAPP", i+1);
                                    } else {
                                        getSupportFragmentManager().popBackStack("fragment_app_search_omise", i);
                                    }
                                    break;
								}
							}
						} else if (branchTypeTwo) {
							for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); ++i) {
								if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("fragment_app_search_wagamachi") ||
								getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_WAGAMACHIAPP"))
								{
                                    if (itemCount == 0) {
                                        getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", i + 1);
                                    } else if (getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("MOVE_WAGAMACHIAPP")) {
                                        getSupportFragmentManager().popBackStack("MOVE_WAGAMACHIAPP", i + 1);
                                    } else {
                                        getSupportFragmentManager().popBackStack("fragment_app_search_wagamachi", i);
                                    }
                                    break;
								}
							}
						}
						break;
					} catch (Exception e) {
						break;
					}
					case 10:
						try {
							// Builds a drawer-style NavigationButton for the MYPAGE entry and
							// passes it to onNavigate as if the user had chosen it; any exception
							// is ignored.
							NavigationButton button = new NavigationButton(this);
							button.setup("MYPAGE,,", NavigationButton.NavigationStyle.NAVIGATION_DRAWER, false);
							onNavigate(screenName, button);

						} catch (Exception e) {
						}
						break;
				}
			} else if (command.equals("navigation_custom")) {
				int id = (int) parameter;
				if (isPaused){
					return;
				}
				// Every custom id except 1 closes the drawer first, because id 1 is the button
				// that toggles it.
				if (id != 1) {
					if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
						drawerLayout.closeDrawer(Gravity.LEFT);
					}
				}
				switch (id) {
					case 1: //メニューボタン
						if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
							drawerLayout.closeDrawer(Gravity.LEFT);
						} else {
							drawerLayout.openDrawer(Gravity.LEFT);
						}
						break;
					case 2:
						CategoryFragment categoryFragment = new CategoryFragment();

						Bundle bundle = new Bundle();
						// Id 2 ends by popping one back-stack entry.
						getSupportFragmentManager().popBackStack();;
						break;
					case 3://戻るボタン
						getSupportFragmentManager().popBackStack();
						break;
					case 4:
						// Same member-button rule as navigation_right id 0, without the try/catch.
						if (hasPendingRequest) {
							navigate("Drawer", "move_setting", (Object) null);

							if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
								drawerLayout.closeDrawer(Gravity.LEFT); // close drawer
							}

							return;
						}

						navigate(screenName, !isMemberCardMode ? "move_member" : "move_member_card", (Object) null);
						if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
							drawerLayout.closeDrawer(Gravity.LEFT); // close drawer
						}
						break;
					case 5:
						getSupportFragmentManager().popBackStack("fragment_top", 0);
						break;
					case 6:
						historyFragment.open();
						if (drawerLayout.isDrawerOpen(Gravity.LEFT))
							drawerLayout.closeDrawer(Gravity.LEFT); // close drawer
						break;


					case 7:
						sendEvent("TIMELINE_ADD_IMAGE_REQUEST_START", (String) null);
						break;

					case 9:
						// Id 9 opens settings whatever hasPendingRequest holds.
						navigate("Drawer", "move_setting", (Object) null);

						if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
							drawerLayout.closeDrawer(Gravity.LEFT); // close drawer
						}

						break;
					case 10:
						NavigationButton button = new NavigationButton(this);
						button.setup("MYPAGE,,", NavigationButton.NavigationStyle.NAVIGATION_DRAWER, false);
						onNavigate(screenName, button);
						break;
				}
			}
		} else if (screenName.equals("StampFragment")) {
			if (command.equals("complete_stamp")){
				// forceAd lets this run only once. The coupon request is sent first. If the app
				// has a stamp-complete coupon the method returns; otherwise onStampComplete runs
				// if stampAddPending is still set after sendEvent.
				if (forceAd == false) {
					forceAd = true;
					stampAddPending = true;
					sendEvent("STAMP_COMPLETE_COUPON_REQUEST", (String) null);

					if (appInfo.hasStampCompleteCoupon()) return;

					if (!stampAddPending) return;
					stampAddPending = false;
					onStampComplete();
				}
			} else if (command.equals("unread_stamp_update")) {
				sendEvent("UNREAD_STAMP_REQUEST_START", (String) null);
			} else if (command.equals("nec_stamp_add")) {
				Bundle bundle = (Bundle) parameter;
				// A false RESULT shows the add error. A true RESULT is sent as
				// STAMP_NEC_ADD_REQUEST_START only when no add is pending and forceAd is false;
				// otherwise it shows the network error.
				boolean result = bundle.getBoolean("RESULT");
				if (!result) {
					String title = resources.getString(R.string.dialog_error_title);
					String message = resources.getString(R.string.dialog_stamp_add_error);
					String btn = resources.getString(R.string.dialog_button_ok);
					showAlertDialog(title, message, btn);
				} else {
					if (alertPending || forceAd) {
						String title = resources.getString(R.string.dialog_error_title);
						String message = resources.getString(R.string.dialog_stamp_network_error);
						String btn = resources.getString(R.string.dialog_button_ok);
						showAlertDialog(title, message, btn);
					} else {
						alertPending = true;
						sendEvent("STAMP_NEC_ADD_REQUEST_START", "StampPlus");
					}
				}
			}
		} else if (screenName.equals("FuturePayRegistFragment")) {
			if (command.equals("futurepay_regist_number")) {
				futurePayState = 0;
				sendEvent("FUTURE_PAY_REGIST_NUMBER", (String) null);
			} else if (command.equals("futurepay_activate")) {
				futurePayState = 0;
				sendEvent("FUTURE_PAY_ACTIVATE_START", (String) null);
			}
		} else if (screenName.equals("QRCodeCameraFragment")) {
			if (command.equals("qrcode_stamp")) {
				// Pops the camera screen before deciding, so it closes whether or not the stamp is
				// sent.
				fragmentManager.popBackStack();
				Bundle bundle = (Bundle) parameter;
				if (alertPending || forceAd) {
					String title = resources.getString(R.string.dialog_error_title);
					String message = resources.getString(R.string.dialog_stamp_network_error);
					String btn = resources.getString(R.string.dialog_button_ok);
					showAlertDialog(title, message, btn);
				} else {
					alertPending = true;
					String appId = this.appId;
					String qrcodeId = bundle.getString("QRCODE_ID", "");
					// Stamp body, for example apps_id=A&users_id=U&qr_codes_id=Q, with QRCODE_ID
					// defaulting to an empty string.
					String request = "apps_id=" + appId + "&users_id=" + userInfo.getUserId() + "&qr_codes_id=" + qrcodeId;
					sendEvent("QRCODE_STAMP_ADD_REQUEST_START", request);
				}

			}
		} else if (screenName.equals("ReserveFragment")) {
			if (command.equals("reserve_add")) {
				Bundle bundle = (Bundle) parameter;
				int reserveId = bundle.getInt("RESERVE_ID", -1);
				String reserveContent = bundle.getString("RESERVE_CONTENT", "");
				String reserveDate = bundle.getString("RESERVE_DATE", "");
				String reserveStart = bundle.getString("RESERVE_START", "");
				String reserveEnd = bundle.getString("RESERVE_END", "");

				String users_id = userInfo.getUserId();
				// A null or empty user ID means the user is not registered, so an error alert is
				// shown and nothing is sent.
				if (users_id == null || users_id.length() <= 0) {
					String title = resources.getString(R.string.dialog_error_title);
					String message = resources.getString(R.string.dialog_regist_error);
					String button = resources.getString(R.string.dialog_button_close);

					showAlertDialog(title, message, button);
				} else {
					String request = "users_id=" + users_id;

					if (reserveId != -1) {
						request = request + "&id=" + String.valueOf(reserveId);
					}

					// RESERVE_DATE must hold three parts separated by slashes, which become year,
					// month and date. Fewer parts throw ArrayIndexOutOfBoundsException.
					String[] dateString = reserveDate.split("/");
					request = request + "&year=" + dateString[0] + "&month=" + dateString[1] + "&date=" + dateString[2];

					// Both branches append start, so an empty RESERVE_START still gives &start= in
					// the body.
					if (reserveStart.isEmpty() || reserveStart.equals("")) {
						request = request + "&start=" + reserveStart;
					} else {
						request = request + "&start=" + reserveStart;
					}

					// end is added only when non-empty, while content is always present and
					// becomes a single space when empty. Id 7 with no end and no content gives
					// users_id=U&id=7&year=…&month=…&date=…&start=…&content= followed by a space.
					if (!reserveEnd.isEmpty() && !reserveEnd.equals("")) {
						request = request + "&end=" + reserveEnd;
						;
					}

					if (!reserveContent.isEmpty() && !reserveContent.equals("")) {
						request = request + "&content=" + reserveContent;
					} else {
						request = request + "&content= ";
					}

					sendEvent("RESERVE_ADD_REQUEST_START", request);
				}
			}
		} else if (screenName.equals("TimelineDetailFragment")) {
			if (command.equals("timeline_detail_magnify")){
				// Shows the image magnifier with the raw parameter as its data, tagged close.
				ImageMagnifyDialog dialog = new ImageMagnifyDialog();
				dialog.setData(parameter);
				dialog.show(fragmentManager, "close");
			} else if (command.equals("update_unread_timeline")) {
				Bundle bundle = (Bundle) parameter;
				// Sends an empty UNREAD_TIMELINE_LIST together with the user's current unread add
				// count.
				String params = "id=" + userInfo.getUserId() + "&UNREAD_TIMELINE_LIST=&UNREAD_TIMELINE_ADDNUM=" + String.valueOf(userInfo.getUnreadTimelineAddNum());
				sendEvent("UPDATE_UNREAD_TIMELINE_START", params);
			}
		} else if (screenName.equals("TimelineEditFragment")) {
            if (command.equals("timeline_edit_get")) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1000 marks a timeline image pick. Settings uses 1001, WebFragment
                // 1002 and car images 1003, so each result can be told apart.
                startActivityForResult(intent, 1000);
            } else if (command.equals("timeline_edit_remove")) {
                sendEvent("TIMELINE_REMOVE_REQUEST_START", (String) null);
            }

        } else if (screenName.equals("TicketListFragment")) {
            if (command.equals("update_ticket")) {
                sendEvent("TICKET_REQUEST", (String) null);
            } else if (command.equals("move_qrcode")) {
                // The ticket QR screen gets this activity as listener and is shown under the
                // fragment_ticket_qrcode tag.
                TicketQrCodeFragment fragment = new TicketQrCodeFragment();
                fragment.setListener(this);
                showTaggedFragment(fragment, "fragment_ticket_qrcode");
            }
        } else if (screenName.equals("TicketDetailFragment")) {
            if (command.equals("update_ticket")) {
                sendEvent("TICKET_DETAIL_REQUEST", (String) null);
            } else if (command.equals("update_read_ticket")) {
                Bundle bundle = (Bundle) parameter;
                String id = bundle.getString("TICKET_ID", "");
                String request = "users_id=" + userInfo.getUserId() + "&id=" + id;
                sendEvent("TICKET_READ_REQUEST", request);
            } else if (command.equals("ticket_use_ticket")) {
                Bundle bundle = (Bundle) parameter;
                // ID and NUMBER default to 0, and either being 0 ends the command without a
                // request.
                String users_tickets_id = String.valueOf(bundle.getInt("ID", 0));
                String use_quantity = String.valueOf(bundle.getInt("NUMBER", 0));
                if (use_quantity.equals("0") || users_tickets_id.equals("0"))
                    return;
                String request = "users_id=" + userInfo.getUserId() + "&users_tickets_id=" + users_tickets_id + "&use_quantity=" + use_quantity;
                sendEvent("TICKET_USE_REQUEST_START", request);
            }
        } else if (screenName.equals("TicketQRCodeCameraFragment")) {
            if (command.equals("qrcode_ticket")){
                // Pops the camera screen, clears the list's scanning flag and sets
                // qrTicketCooldown before sending the scanned code as qr_code.
                fragmentManager.popBackStack();
                ticketListFragment.scanning = false;
                qrTicketCooldown = true;
                Bundle bundle = (Bundle) parameter;
                String appId = this.appId;
                String qrcodeId = bundle.getString("QRCODE_ID", "");
                String request = "users_id=" + userInfo.getUserId() + "&qr_code=" + qrcodeId;
                sendEvent("QRCODE_TICKET_ADD_REQUEST_START", request);
            }

        } else if (screenName.equals("NewsDetailFragment")) {
            if (command.equals("open_news")){
                Bundle bundle = (Bundle) parameter;
                // NEWS_ID is read as an int and sent as news_id, so a missing key gives news_id=0.
                String news_id = String.valueOf(bundle.getInt("NEWS_ID"));
                String data = "news_id=" + news_id;
                sendEvent("OPEN_NEWS_REQUEST_START", data);
            } else if (command.equals("news_unread_update")) {
                Bundle bundle = (Bundle) parameter;
                String news_id = String.valueOf(bundle.getInt("NEWS_ID"));
                sendInstallTag("news", news_id);
            }
        } else if (screenName.equals("WebFragment")) {
            if (command.equals("open_file")) {
                // Image picker chooser titled with the file_selection string; the result returns
                // under request code 1002.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                Intent chooser = Intent.createChooser(intent, resources.getString(R.string.file_selection));
                startActivityForResult(chooser, 1002);
            }
        } else if(screenName.equals("CouponDetailFragment")){
			if (command.equals("scratch_clear")){
				Bundle args = (Bundle) parameter;
				// COUPON_ID is read with get() and concatenated as is, so an Integer 12 gives
				// id=12&scratched_flag=1 whatever its type.
				Object id = args.get("COUPON_ID");
				String request = "id=" + id + "&scratched_flag=" + "1";
				sendEvent("COUPON_SCRATCH_CLEAR_REQUEST_START",request);
			}else if (command.equals("COUPON_USE")){
				Bundle arg = (Bundle)parameter;
				String data = "id=" + String.valueOf(arg.getInt("COUPON_ID"));
				sendEvent("COUPON_USE_REQUEST_START", data);
			}else if (command.equals("OPEN_URL")) {
				// Opens the app-level URL in whatever app handles ACTION_VIEW for it.
				Uri uri = Uri.parse(appInfo.getUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else if (command.equals("CALLING")) {
				// ACTION_CALL dials at once instead of opening the dialer, and requires the
				// CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + appInfo.getTel()));
				startActivity(intent);
			} else if (command.equals("update_unread_coupon")) {

			} else if (command.equals("coupon_stamp_end")) {
				// The main-looper post runs after 5 seconds without blocking the calling
				// thread.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// After the delay, sets callCount to 9, returns to fragment_top and opens
						// the coupon screen from the Drawer screen name.
						callCount = 9;
						fragmentManager.popBackStack("fragment_top", 0);
						navigate("Drawer", "move_coupon", (Object) null);
					}
				}, 5000L);
			}
		} else if(screenName.equals("AccessFragment")){
			if (command.equals("FAVORITE_CHANGE")) {
				Bundle args = (Bundle)parameter;
				int shopId = args.getInt("FAVORITE_ID");
				boolean increase = args.getBoolean("FAVORITE_REGIST");
				// FAVORITE_REGIST chooses between adding and removing the favorite. The body is
				// users_id=U&shops_id=42 for shop 42, the same as in ShopFragment and
				// SettingFragment.
				String typeValue = increase ? "FAVORITE_CHANGE_REGIST_START" : "FAVORITE_CHANGE_DELETE_START";
				StringBuilder sb = new StringBuilder();
				sb.append("users_id=").append(userInfo.getUserId()).append("&shops_id=").append(String.valueOf(shopId));
				String params = sb.toString();
				sendEvent(typeValue, params);
			} else if (command.equals("CALLING")){
				String number = (String) parameter;
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
				startActivity(intent);
			} else if (command.equals("open_map")) {
				try{
					Bundle args = (Bundle)parameter;
					String location = args.getString("LOCATION");
					String shopName = args.getString("SHOP_NAME");
					StringBuilder builder = new StringBuilder();
					// Builds geo:LOC?q=…&z=16. For location 35.1,139.2 and name Shop the query is
					// 35.1%2C139.2(Shop), because Uri.encode escapes the comma but leaves
					// parentheses. Any failure, including no map app, is swallowed.
					builder.append("geo:").append(location).append("?q=").append(Uri.encode(location + "(" + shopName + ")")).append("&z=16");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString()));
					startActivity(intent);
				} catch(Exception ignored) {}
			} else if (command.equals("open_url")) {

			} else if(command.equals("open_mail")){
				Bundle args = (Bundle)parameter;
				// A null or empty SHOP_MAIL ends the command; otherwise an ACTION_SEND mail Intent
				// is started with that address.
				String address = args.getString("SHOP_MAIL", null);
				if (address == null)
					return;
				if (address.length() == 0)
					return;
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
				startActivity(intent);

			}
		} else if (screenName.equals("ShopFragment")){
			if (command.equals("FAVORITE_CHANGE")) {
				Bundle args = (Bundle)parameter;
				int shopId = args.getInt("FAVORITE_ID");
				boolean increase = args.getBoolean("FAVORITE_REGIST");
				String typeValue = increase ? "FAVORITE_CHANGE_REGIST_START" : "FAVORITE_CHANGE_DELETE_START";
				StringBuilder sb = new StringBuilder();
				sb.append("users_id=").append(userInfo.getUserId()).append("&shops_id=").append(String.valueOf(shopId));
				String params = sb.toString();
				sendEvent(typeValue, params);
			}
		} else if (screenName.equals("MemberCardNewFragment")) {
			// Any command from this screen other than update_timeline sends the name-setting
			// request.
			if (command.equals("update_timeline"))
				sendEvent("UPDATE_TIMELINE_LIST", (String) null);
			else
				sendEvent("SETTING_NAME_REQUEST_START", (String) null);
		} else if (screenName.equals("CustomMyCarDataAdapter")){
			if (command.equals("pick_car_image")) {
				Bundle bundle = (Bundle) parameter;
				carId = bundle.getString("CAR_ID");
				Intent fileIntent;
				// Below API 19 a plain GET_CONTENT picker is used; from 19 on, OPEN_DOCUMENT with
				// the openable category. A gallery pick is added as an extra choice in the
				// chooser.
				if (Build.VERSION.SDK_INT < 19) {
					fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
				} else {
					fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
				}
				fileIntent.setType("image/*");
				Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				galleryIntent.setType("image/*");
				Intent chooser = Intent.createChooser(fileIntent, "Select Image");
				Intent[] intentArray = {galleryIntent};
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
				startActivityForResult(chooser, 1003);
			}
		} else if (screenName.equals("SettingFragment")) {
			// Each settings command maps to its own request key with no body; FAVORITE_CHANGE
			// builds the same body as in AccessFragment.
			if (command.equals("setting_regist_birth")){
				sendEvent("SETTING_BIRTH_REQUEST_START", (String) null);
			}else if (command.equals("setting_img_get")) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 1001);
			}else if (command.equals("setting_img_regist")) {
				sendEvent("SETTING_IMAGE_REQUEST_START", (String) null);
			}else if (command.equals("update_name")){
				sendEvent("SETTING_NAME_REQUEST_START", (String) null);
			}else if (command.equals("update_gender")){
				sendEvent("SETTING_GENDER_REQUEST_START", (String) null);
			}else if (command.equals("update_age")){
				sendEvent("SETTING_AGE_REQUEST_START", (String) null);
			}else if (command.equals("update_work")){
				sendEvent("SETTING_WORK_REQUEST_START", (String) null);
			}else if (command.equals("update_attr1")){
				sendEvent("SETTING_ATTR1_REQUEST_START", (String) null);
			}else if (command.equals("update_attr2")){
				sendEvent("SETTING_ATTR2_REQUEST_START", (String) null);
			}else if (command.equals("PUBLISH_UPDATE")){
				sendEvent("SETTING_PUBLISH_REQUEST_START", (String) null);
			}else if(command.equals("FAVORITE_CHANGE")){
				Bundle args = (Bundle)parameter;
				int shopId = args.getInt("FAVORITE_ID");
				boolean increase = args.getBoolean("FAVORITE_REGIST");
				String typeValue = increase ? "FAVORITE_CHANGE_REGIST_START" : "FAVORITE_CHANGE_DELETE_START";
				StringBuilder sb = new StringBuilder();
				sb.append("users_id=").append(userInfo.getUserId()).append("&shops_id=").append(String.valueOf(shopId));
				String params = sb.toString();
				sendEvent(typeValue, params);
			}
		}else if(screenName.equals("DatePickerDialog")){
			if(command.equals("setting_regist_birth")){
				sendEvent("SETTING_BIRTH_REQUEST_START", (String) null);
			}
		}else if (command.equals("beacon_notice")) {
			Bundle bundle = (Bundle)parameter;
			int beacon_id = bundle.getInt("BEACON_ID");
			String body = "users_id=" + userInfo.getUserId() + "&ibeacons_id=" + String.valueOf(beacon_id);
			sendEvent("BEACON_NOTICE_REQUEST", body);
		} else if(command.equals("zuttoride_login")) {
			Bundle bundle = (Bundle) parameter;
			String member_cd = bundle.getString("USER_MOBILE");
			String member_name = bundle.getString("USER_NAME");
			// The body starts with &, and mobile_number carries the user ID. USER_MOBILE is sent
			// as member_cd and USER_NAME as member_name.
			String param = "&member_cd=" + member_cd + "&member_name=" + member_name + "&mobile_number=" + userInfo.getUserId();
			sendEvent("ZUTTORIDE_LOGIN", param);
		} else if (command.equals("get_zuttoride_member_info")) {
			sendEvent("GET_ZUTTORIDE_MEMBER_INFO", (String) null);
		} else if (command.equals("MYCAR_LOGIN")) {
			Bundle bundle = (Bundle)parameter;
			String mycar_number = bundle.getString("USER_CAR_NUMBER");
			String mycar_phone = bundle.getString("USER_PHONE_NUMBER");
			// Builds a JSON object by concatenation, for example {"car_no":"X","phone_no":"Y"},
			// with the values inserted as given.
			String param = "{\"car_no\":\"" + mycar_number + "\",\"phone_no\":\"" + mycar_phone + "\"}";
			sendEvent("DO_MYCAR_LOGIN", param);
		} else if (command.equals("MYCAR_UPDATE_LIST")) {
			Bundle bundle = (Bundle)parameter;
			String car_id = bundle.getString("car_id");
			StringBuilder sb = new StringBuilder();
			// Body for the car list update, for example users_id=U&users_car_id=C.
			sb.append("users_id=").append(userInfo.getUserId()).append("&users_car_id=").append(car_id);
			String params = sb.toString();
			sendEvent("DO_MYCAR_UPDATE_LIST", params);
		}

    }
}
