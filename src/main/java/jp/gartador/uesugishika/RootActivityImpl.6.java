/*
 * Holds the root activity's settings, copied from the static appConfig by loadSettings, and drives
 * a WebView code exchange, a stored visit history and fragment navigation. The two WebView clients
 * work as a pair: when a page finishes loading, PageWebViewClient injects a script that raises an
 * alert with the text of the page's first code element, and JsAlertChromeClient catches that
 * alert, hides myWebView and passes the text to friendsFragment.receiveAuthCode. recordVisitedItem
 * keeps a JSON list of shops in AppPreferences, with a running visit counter that orders them.
 * openNewsDetail and showFragment move between screens through navigate and the fragmentManager
 * field.
 */
package jp.gartador.uesugishika;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;
import jp.gartador.uesugishika.beacon.BeaconScanner;
import jp.gartador.uesugishika.common.util.Notifier;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.shop.CallbackTask;
import jp.gartador.uesugishika.preference.AppPreferences;
import jp.gartador.uesugishika.shop.AppConfig;
import jp.gartador.uesugishika.shop.CouponItem;
import jp.gartador.uesugishika.shop.Shop;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity acts as listener for sensor, Google API client, beacon, notifier, fragment and task
 * callbacks, so those events all arrive on this instance.
 */
public class RootActivityImpl extends FragmentActivity implements SensorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, BeaconScanner.Listener, Notifier.Listener, FragmentCallback.Listener, CallbackTask.CallbackInterface {
	/**
	 * Overwritten from appConfig.debugMode on every loadSettings call; being static, all instances
	 * see the value from the last call.
	 */
	public static boolean appDebug;
	public static boolean isReady;
    /**
     * Shared by all instances; openNewsDetail searches its news list by id.
     */
    public static CouponItem couponRouter = new CouponItem();
    /**
     * Static source read by loadSettings; changes reach the instance fields only when loadSettings
     * runs again.
     */
    public static AppConfig appConfig = new AppConfig();

    public String currentScrName;

    public int activeAppType;

    public jp.gartador.uesugishika.fragment.bottombar.BottomBarHandler contentFragment2;

    public jp.gartador.uesugishika.fragment.PointsFragment pointFragment;

    public String faqUrl;

    public boolean couponEnabled;

    public boolean stampEnabled;

    public String shareTitle;

    public String shareMessage;

    public String shareUrl;

    public String shareImage;

    public boolean shareEnabled;

    public boolean mapEnabled;

    public boolean calendarEnabled;

    public String calendarUrl;

    public String headerImage;

    public String checkInTitle;

    public String checkInUrl;

    public String checkInImage;

    public String checkInMessage;

    public String storeName;

    public String storeAddress;

    public String storePhone;

    public String storeHours;

    public String storeHoliday;

    public String storeAccess;

    public String storeStaff;

    public String storeSubject;

    public String storeParking;

    public String storeNote;

	/**
	 * アプリID
	 */
	public String appId;

    public String topUrl;

    public String newsUrl;

    public String couponUrl;

    public String stampUrl;

    public String shopUrl;

    public String currentSecName;

    public String menuUrl;

    public String reserveUrl;

    public String mapUrl;

    public String galleryUrl;

    public String contactUrl;

    public String recruitUrl;

    public String blogUrl;

    public String optionTitle;

    public String optionUrl;

    public String optionImage;

    public String optionMessage;

    public String optionButton;

    public String optionColor;

    public String optionLink;

    public String optionNote;

    public String lastUrl;

    public String lastMessage;

    public String lastTitle;

    public String lastImage;

    public String lastDate;

    public String headerTitle;

    public String headerSubtitle;

    public String memberApiKey;

    public String memberApiSecret;

    public String memberApiToken;

	/**
	 * Replaced with an empty array at the start of every recordVisitedItem call, then refilled
	 * from the stored history plus the new shop; its string form is what gets saved.
	 */
	public JSONArray appJsonArray;

	private Context appContext;

	// フラグメントマネージャ
	private FragmentManager fragmentManager;

	public jp.gartador.uesugishika.database.ShopDatabase dataStore;

	/**
	 * Set only by recordVisitedItem, by parsing the history string it has just saved.
	 */
	List<Shop> articleList;

    public boolean hasPendingRequest;

	/**
	 * getClass() is resolved at runtime, so a subclass instance gets the subclass's simple name.
	 */
	public final String TAG = getClass().getSimpleName();

    public boolean active;

    public boolean isLoading2;

    public boolean isSubApp;

    boolean couponPending;

    public boolean isMemberCardMode;

    public boolean isMypageRequested;

    public boolean isMemberScreen;

    public String lastRequestKey;

    public String currentUrl;

    public String transferCode;

    private boolean hasCheckIn;

    public boolean pointEnabled;

    public boolean reserveEnabled;

    public boolean isExtraApp;

    public String previousScreenId;

    /**
	 * Twitter認証等のWebChromeClient
	 * 
	 */
	private class JsAlertChromeClient extends WebChromeClient {

        /**
         * onJsAlertをoverrideして独自の処理にする。
         * 
         * @see android.webkit.WebChromeClient#onJsAlert(android.webkit.WebView,
         *      java.lang.String, java.lang.String, android.webkit.JsResult)
         * 
         * @param view WebView
         * @param url String - コードが入っているソースページのURL
         * @param message String - コードを含むメッセージ文字列
         * @param result JsResult
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                JsResult result) {
            // The view is hidden whether or not a code arrives, and confirm() releases the script
            // waiting on the alert.
            myWebView.setVisibility(View.INVISIBLE);
            result.confirm();
            // A null or empty message is dropped, so receiveAuthCode only ever gets non-empty
            // text.
            if (message == null || message.length() == 0) {
            } else {
                friendsFragment.receiveAuthCode(message);
            }
            // Returning true marks the alert as handled, so WebView shows no dialog of its own.
            return true;
        }	
	}

	private class PageWebViewClient extends WebViewClient {

		/**
		 * Created on the first page start and reused for every later load in this client.
		 */
		private ProgressDialog progressDialog;

		public PageWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.hide();
            // The script alerts the first text node of the first code element; that alert is what
            // JsAlertChromeClient.onJsAlert receives. A page without a code element raises no
            // alert.
            view.loadUrl
                    ("javascript:" +
                     "var elem = document.getElementsByTagName('code')[0]; " +
                     "if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog is built once, using the WebView's context, and only shown again on later
            // starts.
            if (progressDialog == null) {
                String msg = resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(msg);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // くるくる

            }
            progressDialog.show();
        }

        /**
         * Twitter認証ページへの遷移は保持しているURLに差し替えてロードする。
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Only an exact match of this URL string is swapped; a query string or trailing slash
        	// leaves it unchanged, and a null mAccessToken turns the swap off.
        	if ( mAccessToken != null && url.equals("https://twitter.com/oauth/authorize") ) {
        		url = mAccessToken;
        	}
        	// Every URL, swapped or not, loads in this same view, and returning true stops
        	// WebView's default handling.
        	view.loadUrl(url);
            return true;
        }
    }

	/**
	 * appId and currentScrName must be set before this runs, since equals is called on them. The
	 * active, isLoading2, isSubApp, isExtraApp, hasPendingRequest and couponPending flags are only
	 * ever set to true here, so a flag raised by an earlier call stays raised.
	 */
	public void loadSettings(){
        this.isMemberCardMode = appConfig.memberCardMode;
        couponEnabled = appConfig.isCouponEnabled();
        stampEnabled = appConfig.isStampEnabled();

        if (this.appId.equals(appConfig.getActiveAppId())) active = true;
        if (this.appId.equals(appConfig.getLoadingAppId())) isLoading2 = true;
        if (this.appId.equals(appConfig.getSubAppId())) isSubApp = true;
        if (this.appId.equals(appConfig.getExtraAppId())) isExtraApp = true;

        pointEnabled = appConfig.isPointEnabled();
        reserveEnabled = appConfig.isReserveEnabled();

        headerTitle = appConfig.getHeaderTitle();
        headerSubtitle = appConfig.getHeaderSubtitle();

        headerImage = appConfig.getHeaderImage();
        appDebug = appConfig.debugMode;
        if (this.currentScrName.equals(appConfig.getPendingScreenName())) this.hasPendingRequest = true;
        if (this.currentScrName.equals(appConfig.getCouponScreenName())) {
            this.couponPending = true;
        }
        this.lastRequestKey = appConfig.getLastRequestKey();
        this.transferCode = appConfig.getTransferCode();
        this.currentUrl = appConfig.getCurrentUrl();
        this.isMemberScreen = appConfig.isMemberScreen();
        // parseInt throws NumberFormatException if the configured type is not a decimal integer,
        // which stops every assignment after this one.
        this.activeAppType = Integer.parseInt(appConfig.getActiveAppType());
        this.hasCheckIn = appConfig.hasCheckIn();
        this.checkInTitle = appConfig.getCheckInTitle();
        this.checkInMessage = appConfig.getCheckInMessage();
        this.checkInUrl = appConfig.getCheckInUrl();
        this.checkInImage = appConfig.getCheckInImage();
        this.topUrl = appConfig.getTopUrl();
        newsUrl = appConfig.getNewsUrl();
        couponUrl = appConfig.getCouponUrl();
        stampUrl = appConfig.getStampUrl();
        shopUrl = appConfig.getShopUrl();
        this.currentSecName = appConfig.getCurrentSecName();
        this.menuUrl = appConfig.getMenuUrl();
        this.reserveUrl = appConfig.getReserveUrl();
        this.mapUrl = appConfig.getMapUrl();
        this.galleryUrl = appConfig.getGalleryUrl();
        this.contactUrl = appConfig.getContactUrl();
        this.recruitUrl = appConfig.getRecruitUrl();
        this.blogUrl = appConfig.getBlogUrl();
        this.faqUrl = appConfig.getFaqUrl();
        this.shareTitle = appConfig.getShareTitle();
        this.shareMessage = appConfig.getShareMessage();
        this.shareUrl = appConfig.getShareUrl();
        this.shareImage = appConfig.getShareImage();
        this.shareEnabled = appConfig.isShareEnabled();
        this.mapEnabled = appConfig.isMapEnabled();
        this.calendarEnabled = appConfig.isCalendarEnabled();
        this.calendarUrl = appConfig.getCalendarUrl();
        this.storeName = appConfig.getStoreName();
        this.storeAddress = appConfig.getStoreAddress();
        this.storePhone = appConfig.getStorePhone();
        this.storeHours = appConfig.getStoreHours();
        this.storeHoliday = appConfig.getStoreHoliday();
        this.storeAccess = appConfig.getStoreAccess();
        this.storeStaff = appConfig.getStoreStaff();
        this.storeSubject = appConfig.getStoreSubject();
        this.storeParking = appConfig.getStoreParking();
        this.storeNote = appConfig.getStoreNote();

        // Option fields are read only for the extra app; otherwise they keep their previous
        // values, null if never set.
        if (isExtraApp) {
            this.optionTitle = appConfig.getOptionTitle();
            this.optionUrl = appConfig.getOptionUrl();
            this.optionImage = appConfig.getOptionImage();
            this.optionMessage = appConfig.getOptionMessage();
            this.optionButton = appConfig.getOptionButton();
            this.optionColor = appConfig.getOptionColor();
            this.optionLink = appConfig.getOptionLink();
            this.optionNote = appConfig.getOptionNote();
        }

        memberApiKey = appConfig.getMemberApiKey();
        memberApiSecret = appConfig.getMemberApiSecret();
        memberApiToken = appConfig.getMemberApiToken();
        this.lastUrl = appConfig.getLastUrl();
        this.lastTitle = appConfig.getLastTitle();
        lastMessage = appConfig.getLastMessage();
        lastImage = appConfig.getLastImage();
        lastDate = appConfig.getLastDate();
        // Unlike the flags above, this one is cleared on every call.
        this.isMypageRequested = false;
        this.previousScreenId = appConfig.getPreviousScreenId();
	}

    /**
     * Finds the news entry whose id equals articleId and opens the news detail screen with its
     * date and id. articleId must match an entry in couponRouter's news list, because the found
     * entry is used directly.
     */
    public void openNewsDetail(int articleId){

        List<CouponItem.Entry> coupons = couponRouter.getNewsList();
        CouponItem.Entry article = null;

        for (CouponItem.Entry item : coupons) {
            if (item.getId() != articleId) continue;

            article = item;
            break;
        }

        // Parts are joined with slashes as returned, e.g. month 3 and day 7 end in /3/7; no zero
        // padding is added here.
        String date = article.getYear() + "/" + article.getMonth() + "/" + article.getDay();
        int identifier = article.getId();

        Bundle param = new Bundle();
        param.putString("NEWS_DATE", date);
        param.putInt("NEWS_ID", identifier);
        this.navigate("RootActivity", "move_news_detail", param);

    }

	/**
	 * Appends the shop matching itemTypeCode and itemIndex to the stored history, stamped with the
	 * next visit number, then saves the history and reloads articleList from it. A shop whose
	 * store id is already in history is not recorded again.
	 */
	public void recordVisitedItem(int itemIndex, String itemTypeCode){

		boolean isExist = false;
		Gson gson = new Gson();
		appJsonArray = new JSONArray();

		Shop targetItem = null;
		// Example: a stored counter of 5 stamps this visit with 5 and saves 6 for the next one.
		int coefficient = AppPreferences.getInstance(this.appContext).getVisitCounter();
		String itemJson = AppPreferences.getInstance(this.appContext).getVisitedItemsJson();

		// Gson returns null for an empty string or the text null, so both fall through to an empty
		// list.
		List<Shop> recentItems = (ArrayList<Shop>) new Gson().fromJson(itemJson, new TypeToken<List<Shop>>(){}.getType());
		if (recentItems == null || recentItems.size() == 0) {
			recentItems = new ArrayList<Shop>();
		}

		// 履歴に登録済みか確認
		Shop visitedItem = null;
		// History entries match on storeId alone, compared as a string with itemTypeCode.
		for (Shop itemProp : recentItems) {
			String currentItem = String.valueOf(itemProp.getStoreId());
			if (currentItem.equals(itemTypeCode) == false) continue;

			visitedItem = itemProp;
			break;
		}
		
		// 履歴に無い場合は店舗一覧から探す
		if (visitedItem == null) {
			List<Shop> itemList = this.dataStore.getShops();

			// Shop list entries need both the store id and the index to match, e.g. itemTypeCode
			// "12" with itemIndex 3 picks only the shop with store id 12 at index 3.
			for (Shop shopItem : itemList) {
				String storeId = String.valueOf(shopItem.getStoreId());
				if (storeId.equals(itemTypeCode) == false) continue;
				if (shopItem.getItemIndex() != itemIndex) continue;

				targetItem = shopItem;
				break;
			}
		}

		// When the shop is already in history or no shop matches, targetItem stays null, so
		// nothing is written and the counter does not advance.
		if (targetItem != null) {
			targetItem.setVisitOrder(coefficient);
			coefficient ++;
			AppPreferences.getInstance(this.appContext).setVisitCounter(coefficient);

			// 取得したデータをJSONファイルに
			String shopJson = gson.toJson(targetItem);

			// A JSONException from either parse is caught and ignored, leaving appJsonArray as it
			// stood when the exception was thrown.
			try {
				JSONObject jsonObj = null;

				// Reparsing the stored string with org.json keeps the earlier entries so the new
				// shop is appended after them; an empty string or the text null keeps the fresh
				// empty array.
				if(itemJson.length() != 0 && itemJson.equals("null") == false) {
					this.appJsonArray = new JSONArray(itemJson);					
				}
				jsonObj = new JSONObject(shopJson);
				this.appJsonArray.put(jsonObj);

			} catch (JSONException e) {
			}
			
			// The updated history is persisted both when a history entry has the same id as the
			// target and on a first visit, and articleList is refreshed in both cases.
			for (Shop shopItem : recentItems) {
				if (shopItem.getId() != targetItem.getId()) continue;

                AppPreferences.getInstance(getApplicationContext()).setVisitedItemsJson(this.appJsonArray.toString());
				// Parsing the saved string back gives articleList Shop objects equal to what was
				// just stored.
				this.articleList = (List<Shop>) new Gson().fromJson(this.appJsonArray.toString(), new TypeToken<List<Shop>>(){}.getType());
				isExist = true;
				break;
			}

			//初アクセス
			if (isExist == false) {
                AppPreferences.getInstance(getApplicationContext()).setVisitedItemsJson(this.appJsonArray.toString());
				this.articleList = (List<Shop>) new Gson().fromJson(this.appJsonArray.toString(), new TypeToken<List<Shop>>(){}.getType());
				
			}	
			
		}	
		
	}

	/**
	 * Replaces the content of R.id.container with target under the tag name and always adds the
	 * change to the back stack under that name. pushbackstack only picks the commit call: true
	 * uses commitAllowingStateLoss, which does not throw once the activity state is saved, while
	 * false uses commit, which does. beFade sets slide animations for entering, exiting and both
	 * pop directions.
	 */
	public void showFragment(final Fragment target, final String name, final boolean pushbackstack, boolean beFade){
		// Called before beginTransaction on every call.
		prepareForTransaction(this);

		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		if(beFade){
			transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
		}
			
		if (pushbackstack) {
			transaction.replace(R.id.container, target, name).addToBackStack(name).commitAllowingStateLoss();
		}
		else {
			transaction.replace(R.id.container, target, name).addToBackStack(name).commit();
		}
	}

	/**
	 * Forwards the pair to dispatchRequest with a null third argument; the cast gives that null
	 * the static type Object for overload resolution.
	 */
	public void sendEvent(String key, String value){
        this.dispatchRequest(key, value, (Object)null);
    }
}
