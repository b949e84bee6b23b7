/*
 * Hosts fragment screens, a hidden in-layout web view for a link/authorization flow, and a set of
 * helpers that other classes call on this activity: fragment-based web pages opened with slide
 * animations, back-key routing driven by mode flags, maintenance of the stored card list,
 * analytics, a phone-call confirmation, gating of beacon ads, and archive extraction. State is
 * shared through fields, including the static appInfo, userInfo and beaconAdInfo, rather than
 * passed between methods. openLinkWeb stores its URL before loading so that PageWebViewClient can
 * substitute it on redirect. checkBeaconAds sets alertShown when it shows an ad, and the timer
 * started in dismissLoadingAndTimer clears it once adIntervalSeconds have passed, so another ad
 * can show only after that.
 */
package jp.gartador.uesugishika;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.beacon.model.BeaconInfo;
import jp.gartador.uesugishika.common.alert.AlertPresenter;
import jp.gartador.uesugishika.common.base.BaseFragment;
import jp.gartador.uesugishika.common.favorite.NavigationDrawerView;
import jp.gartador.uesugishika.common.method.ReceiveActivity;
import jp.gartador.uesugishika.fragment.BackStackFragment;
import jp.gartador.uesugishika.fragment.FooterFragment;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.FriendsFragment;
import jp.gartador.uesugishika.fragment.NavigationController;
import jp.gartador.uesugishika.network.api.ApiRequester;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppConfig2;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.BeaconAd;
import jp.gartador.uesugishika.shop.BeaconAdInfo;
import jp.gartador.uesugishika.shop.ShopInfo2;
import jp.gartador.uesugishika.storage.AppStorage;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements several listener interfaces so that sensor, Play services connection, beacon, dialog,
 * fragment and API callbacks all arrive at this one activity.
 */
public class RootActivityImpl extends FragmentActivity
        implements SensorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        BeaconHost.BeaconCallback, BaseFragment.ActionDialogCallback, FragmentCallback.FragmentListener,
        ApiRequester.ApiResponseCallback {

    /**
     * Used by every open*Web method and by dispatchKeyEvent, so it must be set before any of them
     * runs.
     */
    private FragmentManager       fragmentManager;

    //読み込み中表示ダイアログ
    private FragmentCallback loadingDialog;
    /**
     * Static, so it is shared by all instances; checkBeaconAds sets it to true.
     */
    public static boolean                   isReady;
    public boolean                          active;

    public boolean                          isLoading;
    public boolean                          isPaused;
    public boolean                          isForeground;
    public boolean 				                showCouponOnStart;
    public boolean 								          dialogShowing;

    public static String                    language;
    public static boolean                   activityResultPending;
    public final String                  logTag;


    boolean                                 couponRequested;
    public String                        appId;
    public DrawerLayout                   drawerLayout;
    public ApiRequester                 networkClient;
    public FooterFragment                        footerFragment;
    private BackStackFragment                 backStackFragment;

    public static AppConfig2                appInfo;
    public static AccountInfo               userInfo;
    /**
     * Parsed with Integer.valueOf in dismissLoadingAndTimer, so it must hold decimal integer text;
     * for example, "30" keeps alertShown true for about 30 seconds.
     */
    public String                        adIntervalSeconds;
    private Context 										appContext;

    /**
     * Created eagerly so that checkBeaconAds can query it before anything else has replaced it.
     */
    public static BeaconAdInfo               beaconAdInfo=new BeaconAdInfo();

    public final int REQUEST_CODE_PLAY_SERVICES;
    public final int REQUEST_CODE_LOCATION;

    public int itemCount;
    int retryCount;
    public FriendsFragment friendsFragment;
    public NavigationController headerFragment;

    public int callCount;

    private WebView webView;
    private boolean callPending;
    private boolean callDialogShowing;
    private AlertDialog callDialog;
    private AlertDialog activeDialog;
    public boolean isLoggedIn;
    /**
     * Gates beacon ads. checkBeaconAds sets it when it shows an ad, and the timer in
     * dismissLoadingAndTimer clears it after the interval.
     */
    private boolean alertShown;
    private String   adTitle;
    private String   beaconUuid;
    private String   beaconMinor;

    private String languageSetting;
    private boolean isAppStarted;
    /**
     * Holds the URL last passed to openLinkWeb; PageWebViewClient loads it in place of the fixed
     * authorize address.
     */
    private String                          twitterAuthUrl;

    private Tracker analyticsTracker;
    /**
     * Read through the getTouchStartX/Y and getTouchEndX/Y accessors.
     */
    private float firstX,firstY,endX,endY;
    public jp.gartador.uesugishika.fragment.applecar.EditShopFragment appleCarEditShopFragment;
    public jp.gartador.uesugishika.fragment.applecar.AppleCarSearchFragment appleCarSearchFragment;
    public jp.gartador.uesugishika.fragment.applecar.AppleCarWebFragment appleCarWebFragment;
    public jp.gartador.uesugishika.fragment.form.MyCarWebFragment myCarWebFragment;
    private jp.gartador.uesugishika.fragment.wagamachi.WagamachiWebFragment wagamachiWebFragment;
    public jp.gartador.uesugishika.fragment.omise.WebFragment omiseSearchFragment;
    public jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment omiseSearchListFragment;
    public jp.gartador.uesugishika.fragment.omise.EditShopFragment omiseEditShopFragment;
    public AlertPresenter alertPresenter;
    Dialog languageDialog;
    public NavigationDrawerView navigationDrawer;
    public boolean analyticsOptOut;
    boolean couponPending;
    public boolean allowWithoutUser;
    public boolean finishOnBack;
    /**
     * dispatchKeyEvent reads these flags in a fixed priority: appBackAvailable, then
     * pageBackAvailable, then moveBackAvailable. The two mode flags choose which command is sent.
     */
    public boolean omiseSearchMode;
    public boolean appleCarMode;
    public boolean appBackAvailable;
    public boolean moveBackAvailable;
    public boolean pageBackAvailable;
    /**
     * Replaced in removeCardAccount by the list that remains after filtering.
     */
    List<ShopInfo2> cardList;


    //ページ読み込み開始、終了時のダイアログ表示、消去設定
    private class PageWebViewClient extends WebViewClient {

        /**
         * Created lazily on the first page start and reused for later loads through the same
         * client; each openLinkWeb call installs a new client and therefore gets a new dialog.
         */
        private ProgressDialog mProgressDialog;

        public PageWebViewClient() {}

        // ページ読み込みが開始された
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(mProgressDialog == null) {

                String dialog_load_message=resources.getString(R.string.dialog_load_message);
                mProgressDialog = new ProgressDialog(view.getContext());
                mProgressDialog.setMessage(dialog_load_message);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            mProgressDialog.show();
        }

        // ページ読み込みが終了
        @Override
        public void onPageFinished(WebView view, String url) {
            // Uses hide rather than dismiss so that the same dialog can be shown again at the next
            // onPageStarted.
            mProgressDialog.hide();
            // Injects script that reads the text of the first <code> element and passes it to
            // alert(). JsAlertChromeClient intercepts that alert, so a page ending the flow with a
            // code delivers its text to friendsFragment.
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0];"
                    + " if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matches the exact string only. A link to the bare authorize address is swapped for
            // the stored URL, and any other URL loads unchanged.
            if (twitterAuthUrl != null && url.equals("https://twitter.com/oauth/authorize")) {
                url = twitterAuthUrl;
            }
            view.loadUrl(url);
            // Loading the URL into the same view and returning true keeps navigation inside this
            // web view rather than handing it to another app.
            return true;
        }
    }

    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Any alert ends the link flow by hiding the web view. Returning true after
            // result.confirm() means no browser dialog is shown.
            webView.setVisibility(View.INVISIBLE);
            result.confirm();
            // A null or empty message hides the view but sends nothing to friendsFragment.
            if (message != null && message.length() != 0) {
                // friendsFragment must be non-null whenever an alert can fire.
                friendsFragment.showMessage(message);
            }
            return true;
        }
    }

    /**
     * Stores the URL first so the client's redirect substitution can use it. It then shows the
     * link_web view, installs a new page client and enables JavaScript, which the injected alert
     * script needs.
     */
    @Override
    public void openLinkWeb(String url) {
        twitterAuthUrl = url;

        webView = (WebView) findViewById(R.id.link_web);
        webView.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new PageWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebChromeClient(new JsAlertChromeClient());
    }

    /**
     * Starts a thread only to post work to the main looper, so it can be called from any thread.
     * The header and layout change later on the main thread, after this method has returned.
     */
    public void setHeaderVisible(final boolean isVisible) {
  		  new Thread(new Runnable() {

  		            @Override
  		            public void run() {
  		                final Handler handler = new Handler(Looper.getMainLooper());
  		                Runnable r = new Runnable() {

  		                    @Override
  		                    public void run() {



  		                  	headerFragment.setVisible(isVisible);


  		  				    	// A visible header puts the drawer below R.id.header. An anchor of
  		  				    	// 0 is how RelativeLayout stores "no rule", so a hidden header
  		  				    	// lets the drawer sit at the top.
  		  				    	if(isVisible){
  		  						 ((RelativeLayout.LayoutParams)drawerLayout.getLayoutParams()).addRule
  		  						  (RelativeLayout.BELOW, R.id.header);
  		  					   }else{
  		  						((RelativeLayout.LayoutParams)drawerLayout.getLayoutParams()).addRule
  		  						  (RelativeLayout.BELOW, 0);
  		  		  			   }

  		  					// Setting the same params object again requests a layout, so the
  		  					// changed rule takes effect.
  		  					drawerLayout.setLayoutParams((RelativeLayout.LayoutParams)drawerLayout.getLayoutParams());

  		  					LinearLayout take=(LinearLayout)findViewById(R.id.left_drawer_linear);

  		                    }
  		                };
  		                handler.post(r);
  		            }
  		        }).start();
    }


    public float getTouchStartX(){
    	return firstX;
    }

    public float getTouchStartY(){
  	  return firstY;
    }

    public float getTouchEndX(){
    	return endX;
    }

    public float getTouchEndY(){
  	  return endY;
    }

    /**
     * A val of 1 gives full brightness (1.0). A val of 0 gives -1.0, which tells the window to
     * follow the system setting. Any other value leaves 0.0, the dimmest override.
     */
    public void setScreenBrightness( int val) {
    	float brightness=0.0F;
    	if(val==1)brightness=1.0F;
  	  if(val==0)brightness=-1.0F;

  		WindowManager.LayoutParams attrib = getWindow().getAttributes();
  		attrib.screenBrightness = brightness;
  		this.getWindow().setAttributes(attrib);

  	}

      /**
       * Passes the URL as the MOVE_URL argument and replaces the container with the new fragment.
       * The fragment is added to the back stack under its tag, so a back press pops it.
       */
      public void openOmiseSearchWeb(String url) {

         	Bundle args = new Bundle();
         	args.putString("MOVE_URL", url);

         	omiseSearchFragment = new jp.gartador.uesugishika.fragment.omise.WebFragment();
         	omiseSearchFragment.setArguments(args);
         	omiseSearchFragment.setRootActivity(this);

         	FragmentTransaction ft = fragmentManager.beginTransaction();
              // The first pair of animations runs when this page is pushed, and the second pair
              // runs when the back stack pops it.
              ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                  R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
              ft.replace(R.id.container, omiseSearchFragment, "fragment_omise_search_web").addToBackStack("fragment_omise_search_web")
                  .commit();

  	}


      /**
       * Follows the same pattern as openOmiseSearchWeb, using its own fragment class, field and
       * tag.
       */
      public void openAppleCarWeb(String url) {

         	Bundle args = new Bundle();
         	args.putString("MOVE_URL", url);

         	appleCarWebFragment = new jp.gartador.uesugishika.fragment.applecar.AppleCarWebFragment();
         	appleCarWebFragment.setArguments(args);
         	appleCarWebFragment.setRootActivity(this);

         	FragmentTransaction ft = fragmentManager.beginTransaction();
              ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                  R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
              ft.replace(R.id.container, appleCarWebFragment, "fragment_apple_car_web").addToBackStack("fragment_apple_car_web")
                  .commit();

  	}

      /**
       * Follows the same pattern as openOmiseSearchWeb, using its own fragment class, field and
       * tag.
       */
      public void openWagamachiWeb(String url) {

        	Bundle args = new Bundle();
        	args.putString("MOVE_URL", url);
        	wagamachiWebFragment = new jp.gartador.uesugishika.fragment.wagamachi.WagamachiWebFragment();
        	wagamachiWebFragment.setArguments(args);
        	wagamachiWebFragment.setRootActivity(this);
        	FragmentTransaction ft = fragmentManager.beginTransaction();
             ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                 R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
             ft.replace(R.id.container, wagamachiWebFragment, "fragment_web_wagamachi").addToBackStack("fragment_web_wagamachi")
                 .commit();
      }

      /**
       * Follows the same pattern as openOmiseSearchWeb, using its own fragment class, field and
       * tag.
       */
      public void openMyCarWeb(String url) {

        	Bundle args = new Bundle();
        	args.putString("MOVE_URL", url);
        	myCarWebFragment = new jp.gartador.uesugishika.fragment.form.MyCarWebFragment();
        	myCarWebFragment.setArguments(args);
        	myCarWebFragment.setRootActivity(this);
        	FragmentTransaction ft = fragmentManager.beginTransaction();
             ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                 R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
             ft.replace(R.id.container, myCarWebFragment, "fragment_web_mycar").addToBackStack("fragment_web_mycar")
                 .commit();
      }
      /**
       * Rewrites the stored cards JSON without the entries whose admission number matches, then
       * reloads cardList and itemCount from the result. If no remaining card carries
       * receiveUserCouponId, it also clears that coupon's stored info, its two preference keys and
       * isLoggedIn.
       */
      public void removeCardAccount(String couponAdmissionNumber,String receiveUserCouponId ) {
  				    	Gson gson = new Gson();

  					    JSONArray couponArray = new JSONArray();
  	  			    	String aCArray=AppStorage.getInstance(appContext).getCardsJson();
  	  			    	Type listType_c = new TypeToken<List<ShopInfo2>>() {}.getType();
  				    ArrayList<ShopInfo2> couponArray2 = new Gson().fromJson(aCArray, listType_c);

  				    // An empty stored string skips the loop, so "[]" is written back.
  				    if(aCArray.length()!=0){

  				    	 for(int i=0;i<couponArray2.size();i++){
  				    		 // Drops every entry with a matching admission number, duplicates
  				    		 // included; all others are kept in their original order.
  				    		 if(couponArray2.get(i).getAdmissionNumber().equals(couponAdmissionNumber)!=true){
  				    			// Each kept entry goes through Gson and then JSONObject so it can
  				    			// be added to the JSONArray. An entry that fails to parse is left
  				    			// out.
  				    			String json2=gson.toJson(couponArray2.get(i));
  				    			try {
  				    				couponArray.put(new JSONObject(json2));
  				    			} catch (JSONException e) {
  				    			}
  				    		 }
  				    	 }
  				    }
  				    AppStorage.getInstance(this).setCardsJson(couponArray.toString());

  					if(couponArray!=null) {

  						Gson gson2 = new Gson();
  						Type listType_c2 = new TypeToken<List<ShopInfo2>>() {}.getType();
  						List<ShopInfo2> couponList = gson2.fromJson(couponArray.toString(), listType_c2);
  						cardList=couponList;
  		    		}

  				// For example, three stored cards with one match leave itemCount at 2.
  				itemCount=cardList.size();


  					boolean find = false;
  			    	 for(ShopInfo2 item : cardList){
  			    		 // receiveUserCouponId is parsed as an int on each pass, so non-numeric
  			    		 // text throws NumberFormatException.
  			    		 if(item.getReceiveUserCouponId()==Integer.parseInt(receiveUserCouponId)) {
  			    			 find = true;
  			    		 }
  			    	 }
  			    	 if(find==false){
  			    		AppStorage.getInstance(this).saveCardInfo(receiveUserCouponId, "");

  				        // Each coupon has its own preference file, named prefix + "_" + id. Only
  				        // the two listed keys are removed from it.
  				        SharedPreferences pref =getSharedPreferences(AppSession.getInstance().getPreferencePrefix()+"_"+receiveUserCouponId,MODE_PRIVATE);
  				        SharedPreferences.Editor localEditor = pref.edit();

  				        localEditor.remove("INSTALL_TAG_" + receiveUserCouponId);
  				        localEditor.remove("FuturePayRegist_" + receiveUserCouponId);
  				        localEditor.apply();
  			    		isLoggedIn=false;
  			    		AppStorage.getInstance(this).saveCardState(receiveUserCouponId, "");
  			    	}

      }

    /**
     * Only the release of the back key is routed here; the link web view is checked first, then
     * the mode flags. Other keys and key-down events go to default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                clearPendingLoad();
                // Hides a visible link web view and returns without calling super, so the
                // activity's default back handling does not run.
                if (webView != null && webView.getVisibility() == View.VISIBLE) {
                    webView.setVisibility(View.INVISIBLE);
                    friendsFragment.linkWebVisible = false;
                    return false;
                }
                if (fragmentManager.getFragments() != null) {
                    // Highest priority. If neither mode flag is set, the event is consumed and
                    // nothing else happens.
                    if (appBackAvailable) {
                        String method;
                        if (omiseSearchMode) {
                            method = "back_omise_search_app";
                        } else {
                            if (!appleCarMode) {
                                return true;
                            }
                            method = "back_apple_car_app";
                        }
                        handleAppCommand("RootActivity", method, null);
                        return true;
                    }
                    // Before page_back is sent, the current search list is saved as the cards
                    // JSON, and the matching edit fragment's reload is called after storage is
                    // updated.
                    if (pageBackAvailable) {
                        if (omiseSearchMode) {
                            String json = new Gson().toJson(omiseSearchListFragment.shopList);
                            AppStorage.getInstance(getApplicationContext()).setCardsJson(json);
                            if (omiseEditShopFragment != null) {
                                omiseEditShopFragment.reload();
                            }
                        } else {
                            if (!appleCarMode) {
                                return true;
                            }
                            String json = new Gson().toJson(appleCarSearchFragment.shopList);
                            AppStorage.getInstance(getApplicationContext()).setCardsJson(json);
                            if (appleCarEditShopFragment != null) {
                                appleCarEditShopFragment.reload();
                            }
                        }
                        handleAppCommand("RootActivity", "page_back", null);
                        return true;
                    }
                    // Uses navigate rather than handleAppCommand, and the command name depends on
                    // the mode.
                    if (moveBackAvailable) {
                        String method;
                        if (omiseSearchMode) {
                            method = "move_omise_search_app";
                        } else {
                            if (!appleCarMode) {
                                return true;
                            }
                            method = "move_apple_car_app";
                        }
                        navigate("RootActivity", method, null);
                        return true;
                    }
                    // finish() does not return early, so the checks below still run.
                    if (finishOnBack) {
                        finish();
                    }
                    // With no signed-in user (an empty id) and allowWithoutUser false, back closes
                    // the activity.
                    if (!allowWithoutUser && (userInfo.getUserId().isEmpty() || userInfo.getUserId().equals(""))) {
                        finish();
                        return false;
                    }
                    // With an empty tracked back stack, the activity closes instead of taking the
                    // default handling.
                    if (backStackFragment != null && backStackFragment.getStackCount() == 0) {
                        finish();
                        return false;
                    }
                    return super.dispatchKeyEvent(event);
                }
            }
        } catch (Exception e) {
        }
        // Non-back keys, key-down events and any exception thrown above end up in default
        // dispatch.
        return super.dispatchKeyEvent(event);
    }

      /**
       * Packs the URL as MOVE_URL and hands both the URL and the bundle to openPage.
       */
      public void openMoveWeb(String url) {

    		  Bundle args = new Bundle();
    		  args.putString("MOVE_URL", url);

    		  openPage(url, args);
      }

      /**
       * Does nothing while the user id is null or empty. Each fragment is refreshed only if it
       * exists.
       */
      public void refreshFragments() {


    	  if(userInfo.getUserId()!=null) {
	          if (userInfo.getUserId().equals("")) return;
	    	  if(navigationDrawer!=null)navigationDrawer.refresh();
	    	  if(headerFragment!=null)headerFragment.refresh();
	    	  if(footerFragment!=null)footerFragment.refresh();

    	  }

      }

      /**
       * Builds JSON by string concatenation; for example, user "u1", tag "t" and id "5" give
       * {"u1":{"t" : [5]}}. The id goes in unquoted, so non-numeric text fails to parse, which
       * leaves jsonObject null and sends the text "null".
       */
      public void sendInstallTag(String tag,String receiveUserCouponId) {
        	String installTag = "{\""+userInfo.getUserId()+"\":{\"" + tag + "\" : [" + receiveUserCouponId + "]}}";
        	JSONObject jsonObject = null;
      		try {
      			jsonObject = new JSONObject(installTag);
      		} catch (JSONException e) {
      		}
        	new PostInstallTagTask().execute(new String[]{String.valueOf(jsonObject),"1"});
      }

    public void callPhoneNumber(final String number) {
        /**
         * 電話をおぼす関数
         */
        if (number != null && number.length() > 0) {
            // Builds a dialog whose message is the confirmation text followed by the number.
            Resources res = getResources();
            String confirm_title = res.getString(R.string.dialog_confirm_title);
            String message = res.getString(R.string.dialog_call_confirm);
            String yes = res.getString(R.string.dialog_button_yes);
            String no = res.getString(R.string.dialog_button_no);
            callDialog = new AlertDialog.Builder(RootActivityImpl.this)
                    .setTitle(confirm_title)
                    .setMessage(message + number)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons reset callPending, callCount, callDialogShowing and
                            // callDialog, so a later request starts from clean state.
                            callPending = false;
                            callCount = 0;
                            // ACTION_CALL dials directly without a dialer screen, which requires
                            // the CALL_PHONE permission.
                            Uri telUri = Uri.parse("tel:" + number);
                            Intent intent = new Intent(Intent.ACTION_CALL, telUri);
                            startActivity(intent);
                            callDialogShowing = false;
                            callDialog = null;
                        }
                    })
                    .setNegativeButton(no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callDialogShowing = false;
                            callDialog = null;
                            callPending = false;
                            callCount = 0;
                        }
                    })
                    .create();
            // A non-cancelable dialog can't be dismissed by back or an outside touch, so one of
            // the two buttons always runs its reset.
            callDialog.setCancelable(false);
            showCallDialog();
        } else {
            // A null or empty number shows a toast with fixed literal text instead of a dialog.
            Toast toast = Toast.makeText(this, "callingnumber_out", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * While an ad shown earlier is still within its interval, this only logs the stored ad fields.
     * Otherwise, with beacons enabled and ads available, it shows the first active ad and sets
     * alertShown.
     */
    public void checkBeaconAds() {
        if (alertShown) {
            logBeaconEvent(adTitle, beaconUuid, beaconMinor);
        } else if (appInfo.isBeaconEnabled()) {
            if (!beaconAdInfo.hasAds(this)) {
                return;
            }
            BeaconAd activeAd = null;
            // Ads are checked in list order, and the first active one wins.
            for (BeaconAd ad : beaconAdInfo.getAds()) {
                if (ad.isActive()) {
                    activeAd = ad;
                    break;
                }
            }
            if (activeAd != null) {
                alertShown = true;
                showOpenAd("-1", String.valueOf(activeAd.getId()));
            }
        }
        // Reached on every path except the early return when there are no ads.
        isReady = true;
    }

    // 広告表示後、指定秒数が経過するまでは再表示しない
    public void dismissLoadingAndTimer() {

        // loadingDialog must be non-null here. It is nulled afterwards, so a second call without a
        // new dialog throws.
        loadingDialog.dismiss();
        loadingDialog=null;

        int duration=Integer.valueOf(adIntervalSeconds);

        // For example, "30" gives 30000 ms.
        final long timeoutMs = duration * 1000;
        final long startTime = System.currentTimeMillis();
        final Timer timer = new Timer(false); //タイマー処理
        // Polls every 100 ms after a 100 ms delay. Once the elapsed time exceeds the timeout, it
        // clears alertShown and cancels itself, so the reset lands up to about 100 ms after the
        // interval, on the timer's thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long diff = System.currentTimeMillis() - startTime;
                if (timeoutMs < diff) {
                    alertShown=false;
                    timer.cancel();
                }

            }
        }, 100, 100);
    }

    /**
     * The tracker is created on first use by this method or by sendScreenView. Opt-out is applied
     * only at that moment, so later changes to analyticsOptOut are not passed on here.
     */
    public void sendAnalyticsEvent(String cat, String act, String name) {
    	if(analyticsTracker==null){
    		GoogleAnalytics analytics = GoogleAnalytics.getInstance(RootActivityImpl.this);
	        analytics.setAppOptOut(analyticsOptOut);
	        analyticsTracker = analytics.newTracker(AppSession.getInstance().getTrackingId());
    	}

        analyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(cat)
                    .setAction(act)
                    .setLabel(name)
                    .build());
    }

    /**
     * Shares the lazily created tracker with sendAnalyticsEvent, and sets the screen name before
     * sending the view hit.
     */
    public void sendScreenView(String screenName) {
    	if(analyticsTracker==null){
    		GoogleAnalytics analytics = GoogleAnalytics.getInstance(RootActivityImpl.this);
	        analytics.setAppOptOut(analyticsOptOut);

	        analyticsTracker = analytics.newTracker(AppSession.getInstance().getTrackingId());
    	}
    	// Set screen name
        analyticsTracker.setScreenName(screenName);
        // Send a screen view
        analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Matches exact "r,g,b" text with no spaces. Anything else, such as "255, 255, 255", returns
     * "#000000".
     */
    public String rgbToHex(String rgb_color) {
        String hex="#000000";
        /*黒背景*/
        if(rgb_color.equals("62,62,62"))hex="#3E3E3E";
        if(rgb_color.equals("44,44,44"))hex="#2C2C2C";

        if(rgb_color.equals("27,20,20"))hex="#1B1414";
        if(rgb_color.equals("21,21,21"))hex="#151515";

        /*白背景*/
        if(rgb_color.equals("255,255,255"))hex="#FFFFFF";
        return hex;
    }

    public CharSequence formatLinks(String url) {


        String [] result=url.split("[\n]");

        String   obj   =   "";

        for(String str : result){

            String [] resultL=str.split("[ ]");
            for(String linkStr : resultL){
            	if (linkStr.startsWith("http")) {
            		obj+="<a href=\"" + linkStr + "\">" + linkStr + "</a> ";
            	}
            	else {
            		obj+=linkStr + " ";
            	}
            }
            obj+="<br>";
        }

        // Words are inserted as raw HTML, so any markup already in the text is interpreted by
        // fromHtml.
        return Html.fromHtml(obj);
    }

    /**
     * With no stored language, it requests GET_LANGUAGE with this activity as the callback;
     * otherwise it applies the stored language. Because the method is synchronized, notifyAll
     * wakes threads waiting on this activity's monitor once either branch has run.
     */
    public synchronized void loadLanguage() {
        if(languageDialog!=null&&languageDialog.isShowing())languageDialog.dismiss();
        languageSetting = AppStorage.getInstance(this).getLanguage(appId);
        if(languageSetting.equals("")) {
        	networkClient.request("GET_LANGUAGE",this,null,"GET_LANGUAGE");
        }else{
        	isAppStarted = true;
        	language=AppStorage.getInstance(this).getLanguage(appId);
    		setLocale(language);
        }
        notifyAll();
    }

    public void openReceiveActivity() {
        ReceiveActivity.start(this);
    }

	//ビーコン受信
	@Override
	public void onBeaconEvent(BeaconInfo beacon) {
	}

    /**
     * A partial wake lock keeps the CPU running, not the screen, and is released automatically
     * after 1500 ms.
     */
    public void acquireWakeLock() {
        ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PalletBiz").acquire(1500l);
    }

    /**
     * A raw AsyncTask: extraction runs in doInBackground on a worker thread, and
     * continueAfterExtract runs on the main thread.
     */
    public class ZipExtractTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return extractCommonArchive((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            continueAfterExtract((String) result);
        }

        /**
         * Sets the password only when the archive is encrypted, then extracts everything into the
         * base directory. It returns null on both success and failure, so the result cannot tell
         * them apart.
         */
        protected String extractCommonArchive(String... strParams) {
            String zipFile = RootActivityImpl.downloadDir + "/common.zip";
            String outFolder = RootActivityImpl.baseDir;
            String password = AppSession.getInstance().getZipPassword();
            try {
                ZipFile zip4j = new ZipFile(zipFile);
                if (zip4j.isEncrypted()) {
                    zip4j.setPassword(password);
                }
                zip4j.extractAll(outFolder);
                return null;
            } catch (ZipException e) {
                return null;
            }
        }

        protected void continueAfterExtract(String strMessage) {
            super.onPostExecute(strMessage);
            // After more than 3 extraction retries it shows the network error and stops. Otherwise
            // it starts TemplateUnzipTask, so the two archives are handled in sequence.
            if (extractRetryCount > 3) {
                showNetworkError();
                return;
            }
            new TemplateUnzipTask().execute(new String[0]);
        }
    }

    /**
     * Shows a single-button dialog that closes the activity when pressed. Because it can't be
     * cancelled, that button is the only way out, and the progress display is hidden at the same
     * time.
     */
    public void showConfirmDialog(String title, String message, String buttonLabel) {
        activeDialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
                activeDialog.setCancelable(false);
                setProgressVisible(false);
    }
}
