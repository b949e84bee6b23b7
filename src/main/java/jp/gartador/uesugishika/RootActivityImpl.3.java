/*
 * Builds the app's root screen: a FragmentActivity that fills a header, a footer and a content
 * container with fragments, then decides which screen the container shows first. setupFragments
 * queues its work on the main looper; the Runnable adds the header, footer and home fragments only
 * when their tags are absent, logs a stored pending notice, sends one push event after a push
 * launch, and then picks a content fragment. That choice depends on the install tag or stored
 * check-in code, the login flag, the item count and the four branchType flags. The shared
 * fragmentTransaction field is reassigned before each step, and one commit at the end of the
 * Runnable applies whichever replace was staged. Two inner classes drive a WebView: one keeps
 * navigation in the view and shows a spinner while pages load, and the other hides the view on a
 * JavaScript alert and passes the alert text on.
 */
package jp.gartador.uesugishika;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.List;
import jp.gartador.uesugishika.beacon.BeaconHelper;
import jp.gartador.uesugishika.common.favorite.NavigationButton;
import jp.gartador.uesugishika.common.loader.DataLoader;
import jp.gartador.uesugishika.fragment.FooterFragment;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.gmocheckin.CheckInHelper;
import jp.gartador.uesugishika.network.api.ApiRequest;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppItem;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.shop.ShopInfo2;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * Hosts the app's fragment layout and registers as the listener for sensor, Google API connection,
 * beacon, data loader, fragment callback and API request events. Each fragment it creates is
 * handed this activity through setRootActivity.
 */
public class RootActivityImpl extends FragmentActivity implements SensorListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, BeaconHelper.Listener,
        DataLoader.Listener, FragmentCallback.Listener, ApiRequest.Listener {

    /**
     * Context passed to AppStorage.getInstance for most of the stored values read during setup.
     */
    private Context appContext;
    /**
     * Item lists that supply itemCount: articleList when branchTypeThree is set, cardList when
     * only branchTypeFour is set, and appList otherwise. A null selected list leaves itemCount at
     * its previous value.
     */
    List<AppItem> appList;

    List<Shop> articleList;

    List<ShopInfo2> cardList;

    /**
     * Key that scopes the stored notice, push ids, check-in code and install-tag preference to one
     * app.
     */
    public String appId;
    public boolean isLocked;
    public boolean isAppSearchModeEnabled;
    public boolean futurePayFromDetail;

    public boolean mypageRequested;
    boolean restored;
    public boolean syncRequested;

    public int currentTab;

    private FragmentManager fragmentManager;
    /**
     * Reassigned by each setup step; the header, footer and home steps commit their own
     * transactions, while the routing step stages a replace that the single commit at the end of
     * the Runnable applies.
     */
    private FragmentTransaction fragmentTransaction;

    public boolean hasPendingRequest;
    /**
     * Cleared to null just before a stored pending notice is logged.
     */
    private FragmentCallback lastNotice;
    public DrawerLayout drawerLayout;

    public static boolean isReady;

    /**
     *  ユーザ情報
     */
    public static AccountInfo userInfo;

    /**
     * Push ids read from storage on a push launch; the literal text "null" marks an id as absent,
     * and the first id that is not "null", in news, coupon, ticket order, decides the event sent.
     */
    String pushNewsId;
    String pushCouponId;
    String pushTicketId;

    /**
     * Install state read from the per-app preference file; "INSTALL_END" sends setup down the
     * returning-user path.
     */
    private String installTag;

    public final String logTag;

    public float density;

    public boolean active;

    public boolean beaconResultVisible;

    public boolean reloadRequired;

    public boolean initialized;

    public boolean resumed;

    public boolean isLoggedIn;
    /**
     * When set, the returning-user path runs CheckInHelper.execute before choosing the content
     * screen.
     */
    private boolean hasCheckIn;
    /**
     * Set to true at the end of setupFragments, right after the setup work is queued.
     */
    private boolean beaconReady;

    public final int requestCode;

    /**
     * On the first-run path, false sends the container straight to RegistrationFragment; true lets
     * the login flag and the item count decide.
     */
    public boolean customizeEnabled;

    /**
     * Supplies the slide menu entries that the home step scans for the HOME entry.
     */
    public jp.gartador.uesugishika.common.favorite.NavigationDrawerView commonDialogHelper;

    /**
     * Size of whichever item list the branch flags select; more than one item leads to a list
     * screen, one or fewer keeps home or leads to a search screen.
     */
    public int itemCount;

    /**
     * Pick the content fragment, tested in the order One, Two, Three, Four; when none is set the
     * routing step returns without replacing anything.
     */
    public boolean branchTypeOne, branchTypeTwo, branchTypeThree, branchTypeFour;

    /**
     * Set on the first-run path when at most one item exists, before the search screen is chosen.
     */
    public boolean finishOnBack;

    public jp.gartador.uesugishika.common.core.AppInfo alertPresenter;

    public jp.gartador.uesugishika.fragment.wagamachi.BottomBarHandler contentFragment2;

    public jp.gartador.uesugishika.fragment.PointInfoFragment infoFragment;

    public jp.gartador.uesugishika.fragment.myshop.OmiseAppSearchFragment appSearchOmiseFragment;

    public jp.gartador.uesugishika.fragment.myshop.MyShopListFragment dialogFragment;

    public jp.gartador.uesugishika.fragment.wagamachi.WagamachiShopListFragment wagamachiShopListFragment;

    public jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment omiseSearchFragment2;

    public boolean isFooterVisible;

    public jp.gartador.uesugishika.fragment.applecar.AppleCarSearchFragment appleCarBackFragment;

    /**
     * Chooses the footer's container: the in-menu footer slot when true, the normal footer slot
     * otherwise.
     */
    public boolean isInsideMenuFooter;

    private jp.gartador.uesugishika.fragment.HomeFragment homeFragment3;

    public jp.gartador.uesugishika.fragment.NavigationController headerFragment;

    public FooterFragment footerFragment;

    private jp.gartador.uesugishika.fragment.registration.RegistrationFragment dialogHelper;

    /**
     * When true, the returning-user path stays on the home screen even when several items exist.
     */
    public boolean appIdFromExtras;

    /**
     * Queues the whole screen setup on the main looper and returns at once. Repeated calls do not
     * duplicate the header, footer or home fragment, because each is added only when its tag is
     * missing.
     */
    private void setupFragments() {

        // Posting keeps every fragment transaction on the UI thread whatever thread calls this,
        // and runs them only after the current main-thread message has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // One try covers every step, so an exception anywhere, such as a non-numeric push
                // id, quietly stops the rest of the setup, including the final commit.
                try {
                    openReceiveActivity();
                    initLocation();

                    // ヘッダーに画面を設定（すでにある場合は何もしない）
                    if (fragmentManager.findFragmentByTag("fragment_navigation") == null) {
                        // Each addition is put on the back stack, so a back press can pop the
                        // header, footer or home addition like any other screen change.
                        fragmentTransaction = fragmentManager.beginTransaction();

                        headerFragment = new jp.gartador.uesugishika.fragment.NavigationController();
                        headerFragment.setRootActivity(RootActivityImpl.this);
                        fragmentTransaction.add(R.id.header, headerFragment, "fragment_navigation");
                        fragmentTransaction.addToBackStack("fragment_navigation");
                        fragmentTransaction.commit();
                    }
                    // フッターに画面を設定（すでにある場合は何もしない）
                    if (fragmentManager.findFragmentByTag("fragment_footer") == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();

                        // footerFragment is assigned only here, so when the footer tag already
                        // exists the field keeps its earlier value; the first-run path later hides
                        // whatever the field holds.
                        footerFragment = new FooterFragment();
                        if(isInsideMenuFooter){
                            footerFragment.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.add(R.id.footer_inside_menu, footerFragment, "fragment_footer");
                        } else {
                            footerFragment.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.add(R.id.footer, footerFragment, "fragment_footer");
                        }
                        fragmentTransaction.addToBackStack("fragment_footer");
                        fragmentTransaction.commit();
                    }
                    // コンテンツ表示領域にトップ画面を設定（すでにある場合は何もしない）
                    if (fragmentManager.findFragmentByTag("fragment_top") == null) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        // HomeFragment takes its navigation button types from the first slide-menu
                        // entry that starts with "HOME," or "0,".
                        homeFragment3 = new jp.gartador.uesugishika.fragment.HomeFragment();
                        homeFragment3.setRootActivity(RootActivityImpl.this);
                        final Bundle data = new Bundle();

                        // Scans the entries in order and breaks at the first match. If none
                        // matches, setArguments is never called and HomeFragment starts with no
                        // arguments.
                        for (int i=0;i<commonDialogHelper.getmSlideMenuContents().size();i++){

                            final String content = commonDialogHelper.getmSlideMenuContents().get(i);

                            if(content.startsWith("HOME,") ||
                                    content.startsWith("0,")){

                                // applyConfig parses the entry in navigation-drawer style; the
                                // resulting left and right button types are stored as ints under
                                // LEFT_NAVIGATION and RIGHT_NAVIGATION.
                                final NavigationButton button = new NavigationButton(RootActivityImpl.this);
                                button.applyConfig(content,
                                        NavigationButton.NavigationStyle.NAVIGATION_DRAWER,
                                        false);

                                data.putInt("LEFT_NAVIGATION", button.leftButtonType.getValue());
                                data.putInt("RIGHT_NAVIGATION", button.rightButtonType.getValue());

                                // Set before the add below, while the fragment is not yet
                                // attached.
                                homeFragment3.setArguments(data);
                                break;

                            }
                        }

                        fragmentTransaction.add(R.id.container, homeFragment3, "fragment_top");
                        fragmentTransaction.addToBackStack("fragment_top");
                        fragmentTransaction.commit();
                    }

                    // The pending flag is cleared before the notice is logged, so the notice is
                    // handled at most once even if a later step throws.
                    if (AppStorage.getInstance(appContext).hasPendingNotice(appId)) {
                        AppStorage.getInstance(appContext).setPendingNotice(appId, false);
                        String name = AppStorage.getInstance(appContext).getNoticeName(appId);
                        String couponName = AppStorage.getInstance(appContext).getNoticeCouponName(appId);
                        lastNotice = null;
                        logBeaconEvent(name, couponName, "1");
                    }

                    // The launch flag is reset first, so a later setup does not replay the same
                    // push. Only one event is sent: news wins over coupon and coupon over ticket,
                    // e.g. news "null", coupon "15" and ticket "3" send only the coupon request.
                    if (AppStorage.getInstance(appContext).isPushLaunched()) {
                        AppStorage.getInstance(getApplicationContext()).setPushLaunched(false);
                        pushNewsId = AppStorage.getInstance(appContext).getPushNewsId(appId);
                        pushCouponId = AppStorage.getInstance(appContext).getPushCouponId(appId);
                        pushTicketId = AppStorage.getInstance(appContext).getPushTicketId(appId);

                        if (!pushNewsId.equals("null")) {
                            // The parsed value is not kept; a non-numeric id throws here, and the
                            // catch ends the setup before the event is sent.
                            Integer.parseInt(pushNewsId);
                            sendEvent("PUSH_NOTIFICATION_NEWS_REQUEST", (String) null);
                        } else if (!pushCouponId.equals("null")) {
                            Integer.parseInt(pushCouponId);
                            sendEvent("PUSH_NOTIFICATION_COUPON_REQUEST", (String) null);
                        } else if (!pushTicketId.equals("null")) {
                            Integer.parseInt(pushTicketId);
                            sendEvent("PUSH_NOTIFICATION_TICKET_REQUEST", (String) null);
                        }
                    }

                    // The preference file is per app: with preference name "main" and appId "7"
                    // the file is "main_7" and the key read is "INSTALL_TAG_7"; a missing key
                    // gives the empty string.
                    String mCurrentId = AppSession.getInstance().getPreferenceName() + "_" + appId;

                    SharedPreferences pref = getSharedPreferences(mCurrentId, Context.MODE_PRIVATE);
                    installTag = pref.getString("INSTALL_TAG_" + appId, "");
                    // A non-empty stored check-in code counts as installed even when the install
                    // tag is not "INSTALL_END".
                    boolean hasCheckedIn = !AppStorage.getInstance(appContext)
                            .getCheckInCode(appId)
                            .equals("");

                    // Returning-user path when either holds; otherwise the first-run path hides
                    // the footer and shows registration or a search screen.
                    if (installTag.equals("INSTALL_END") || hasCheckedIn) {
                        // An empty user id shows an error dialog and stops the setup, leaving the
                        // home screen in the container.
                        if (userInfo.getId().equals("")) {
                            String title = getString(R.string.dialog_error_title);
                            String message = getString(R.string.dialog_error_get_data);
                            String buttonTitle = getString(R.string.dialog_button_close);
                            showAlertDialog(title, message, buttonTitle);
                            return;
                        }

                        if (hasCheckIn) {
                            CheckInHelper.execute(RootActivityImpl.this);
                        }

                        // The flags are read as one chain, so only the list of the set flag
                        // feeds itemCount. A null list leaves itemCount unchanged.
                        if (branchTypeThree) {
                            if (articleList != null) {
                                itemCount = articleList.size();
                            }
                        } else if (branchTypeFour) {
                            if (cardList != null) {
                                itemCount = cardList.size();
                            }
                        } else {
                            if (appList != null) {
                                itemCount = appList.size();
                            }
                        }

                        // A logged-in returning user stays on home: stored data is not sent and no
                        // list screen is pushed.
                        if(isLoggedIn){
                            return;
                        }

                        // Runs only for a returning user who is not logged in, before the list
                        // screen is chosen.
                        sendStoredData();

                        // Example: itemCount 1 returns here and home stays; itemCount 3 with
                        // appIdFromExtras false goes on to replace the container.
                        if(appIdFromExtras || itemCount <= 1){
                            return;
                        }

                        // This transaction is committed only at the end of the Runnable; an early
                        // return below leaves it uncommitted, so the container keeps home.
                        fragmentTransaction = fragmentManager.beginTransaction();

                        // This chain tests One, Two, Three, Four in that order, while the count
                        // above tests Three first; with One and Three both set, articleList gives
                        // the count and MyShopListFragment is shown. Each branch returns when its
                        // tag already exists, so a repeated setup does not stack a second copy.
                        if(branchTypeOne){
                            if (fragmentManager.findFragmentByTag("fragment_my_list_shop") != null) {
                                return;
                            }
                            dialogFragment = new jp.gartador.uesugishika.fragment.myshop.MyShopListFragment();
                            dialogFragment.setRootActivity(RootActivityImpl.this);
                            // replace takes home out of the container; because the step is on the
                            // back stack, back brings home back.
                            fragmentTransaction.replace(R.id.container, dialogFragment, "fragment_my_list_shop");
                            fragmentTransaction.addToBackStack("fragment_my_list_shop");
                        } else if(branchTypeTwo){
                            if (fragmentManager.findFragmentByTag("fragment_my_list_shop_wagamachi") != null) {
                                return;
                            }
                            wagamachiShopListFragment = new jp.gartador.uesugishika.fragment.wagamachi.WagamachiShopListFragment();
                            wagamachiShopListFragment.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.replace(R.id.container, wagamachiShopListFragment, "fragment_my_list_shop_wagamachi");
                            fragmentTransaction.addToBackStack("fragment_my_list_shop_wagamachi");

                        } else if(branchTypeThree){
                            if (fragmentManager.findFragmentByTag("fragment_omise_search_top") != null) {
                                return;
                            }
                            omiseSearchFragment2 = new jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment();
                            omiseSearchFragment2.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.replace(R.id.container, omiseSearchFragment2, "fragment_omise_search_top");
                            fragmentTransaction.addToBackStack("fragment_omise_search_top");

                        } else {
                            // Reached only when One to Three are all unset; it returns when Four
                            // is unset too, so all flags false with 3 items replaces nothing.
                            if (!branchTypeFour || fragmentManager.findFragmentByTag("fragment_apple_car_top") != null) {
                                return;
                            }
                            appleCarBackFragment = new jp.gartador.uesugishika.fragment.applecar.AppleCarSearchFragment();
                            appleCarBackFragment.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.replace(R.id.container, appleCarBackFragment, "fragment_apple_car_top");
                            fragmentTransaction.addToBackStack("fragment_apple_car_top");
                        }

                    } else {
                        // フッターを非表示に
                        getSupportFragmentManager().beginTransaction().hide(footerFragment).commit();
                        SharedPreferences.Editor editor = pref.edit();
                        editor.remove("INSTALL_TAG");
                        editor.apply();

                        // Transaction for the first-run screen; as on the returning path, it is
                        // committed once at the end of the Runnable.
                        fragmentTransaction = fragmentManager.beginTransaction();

                        // Both a false customizeEnabled and a logged-in user end at
                        // RegistrationFragment; only a customized, logged-out setup looks at the
                        // item count.
                        if(customizeEnabled){

                            if(isLoggedIn){

                                if (fragmentManager.findFragmentByTag("fragment_registration") != null) {
                                    return;
                                }

                                dialogHelper = new jp.gartador.uesugishika.fragment.registration.RegistrationFragment();
                                dialogHelper.setRootActivity(RootActivityImpl.this);
                                fragmentTransaction.replace(R.id.container, dialogHelper, "fragment_registration");
                                fragmentTransaction.addToBackStack("fragment_registration");

                            } else {

                                // Here too the flags are read as one chain, so only one list
                                // feeds itemCount.
                                if(branchTypeThree){
                                    if(articleList != null){
                                        itemCount = articleList.size();
                                    }
                                } else if(branchTypeFour){
                                    if(cardList != null){
                                        itemCount = cardList.size();
                                    }
                                } else {
                                    if(appList != null){
                                        itemCount = appList.size();
                                    }
                                }
                                // More than one item shows list screens, as on the returning path;
                                // e.g. an appList of 2 with branchTypeOne gives
                                // MyShopListFragment.
                                if(itemCount > 1){

                                    if(branchTypeOne){
                                        if (fragmentManager.findFragmentByTag("fragment_my_list_shop") != null) {
                                            return;
                                        }

                                        dialogFragment = new jp.gartador.uesugishika.fragment.myshop.MyShopListFragment();
                                        dialogFragment.setRootActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, dialogFragment, "fragment_my_list_shop");
                                        fragmentTransaction.addToBackStack("fragment_my_list_shop");

                                    } else if(branchTypeTwo){
                                        if (fragmentManager.findFragmentByTag("fragment_my_list_shop") != null) {
                                            return;
                                        }
                                        wagamachiShopListFragment = new jp.gartador.uesugishika.fragment.wagamachi.WagamachiShopListFragment();
                                        wagamachiShopListFragment.setRootActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, wagamachiShopListFragment, "fragment_my_list_shop_wagamachi");
                                        fragmentTransaction.addToBackStack("fragment_my_list_shop_wagamachi");

                                    } else if(branchTypeThree){
                                        if (fragmentManager.findFragmentByTag("fragment_omise_search_top") != null) {
                                            return;
                                        }
                                        omiseSearchFragment2 = new jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment();
                                        omiseSearchFragment2.setRootActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, omiseSearchFragment2, "fragment_omise_search_top");
                                        fragmentTransaction.addToBackStack("fragment_omise_search_top");

                                    } else {
                                        if (!branchTypeFour || fragmentManager.findFragmentByTag("fragment_apple_car_top") != null) {
                                            return;
                                        }
                                        appleCarBackFragment = new jp.gartador.uesugishika.fragment.applecar.AppleCarSearchFragment();
                                        appleCarBackFragment.setRootActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, appleCarBackFragment, "fragment_apple_car_top");
                                        fragmentTransaction.addToBackStack("fragment_apple_car_top");
                                    }

                                } else {
                                    // Set before the tag checks, so it stays true even when a
                                    // check below returns without a replace.
                                    finishOnBack = true;

                                    // With one item or none, each flag gets its search screen
                                    // instead of a list: OmiseAppSearchFragment, BottomBarHandler,
                                    // OmiseSearchFragment or AppleCarSearchFragment.
                                    if(branchTypeOne){
                                        if (fragmentManager.findFragmentByTag("fragment_app_search_omise") != null) {
                                            return;
                                        }

                                        appSearchOmiseFragment = new jp.gartador.uesugishika.fragment.myshop.OmiseAppSearchFragment();
                                        appSearchOmiseFragment.setRootActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, appSearchOmiseFragment, "fragment_app_search_omise");
                                        fragmentTransaction.addToBackStack("fragment_app_search_omise");
                                    } else if(branchTypeTwo){
                                        if (fragmentManager.findFragmentByTag("fragment_app_search_wagamachi") != null) {
                                            return;
                                        }
                                        contentFragment2 = new jp.gartador.uesugishika.fragment.wagamachi.BottomBarHandler();
                                        contentFragment2.setRootActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, contentFragment2, "fragment_app_search_wagamachi");
                                        fragmentTransaction.addToBackStack("fragment_app_search_wagamachi");
                                    } else if(branchTypeThree){
                                        if (fragmentManager.findFragmentByTag("fragment_omise_search_top") != null) {
                                            return;
                                        }
                                        omiseSearchFragment2 = new jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment();
                                        omiseSearchFragment2.setRootActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, omiseSearchFragment2, "fragment_omise_search_top");
                                        fragmentTransaction.addToBackStack("fragment_omise_search_top");
                                    } else {
                                        if (!branchTypeFour || fragmentManager.findFragmentByTag("fragment_apple_car_top") != null) {
                                            return;
                                        }
                                        appleCarBackFragment = new jp.gartador.uesugishika.fragment.applecar.AppleCarSearchFragment();
                                        appleCarBackFragment.setRootActivity(RootActivityImpl.this);
                                        fragmentTransaction.replace(R.id.container, appleCarBackFragment, "fragment_apple_car_top");
                                        fragmentTransaction.addToBackStack("fragment_apple_car_top");
                                    }
                                }
                            }

                        } else {

                            // Without customization the container goes to registration unless that
                            // fragment is already present.
                            if (fragmentManager.findFragmentByTag("fragment_registration") != null) {
                                return;
                            }

                            dialogHelper = new jp.gartador.uesugishika.fragment.registration.RegistrationFragment();
                            dialogHelper.setRootActivity(RootActivityImpl.this);
                            fragmentTransaction.replace(R.id.container, dialogHelper, "fragment_registration");
                            fragmentTransaction.addToBackStack("fragment_registration");
                        }

                    }
                    // Commits whichever replace the routing step staged; reached only when no
                    // return fired above.
                    fragmentTransaction.commit();
                } catch(Exception ex){
                }
            }
        });

        // post only queues the Runnable, so when this is called on the main thread the flag is
        // true before any setup fragment exists.
        beaconReady = true;

    }

    /**
     * Keeps every navigation inside the same WebView, swapping the exact authorize URL for
     * twitterAuthUrl when that is set, and shows a spinner dialog while a page loads.
     */
    private class PageWebViewClient extends WebViewClient {

        /**
         * Created on the first page start and reused; onPageFinished hides it rather than
         * dismissing it, so the next page start can show it again.
         */
        private ProgressDialog progressDialog;

        public PageWebViewClient() {
        }

        /**
         * Returning true stops the WebView from handling the URL itself; loadUrl then loads either
         * the replacement or the same URL. The match is exact, so an authorize URL with a query
         * string loads unchanged.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 認可ページは差し替え用のURLがあればそちらを読み込む
            view.loadUrl(
                    twitterAuthUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ? twitterAuthUrl : url);
            return true;
        }

        /**
         * Builds the dialog once with the load message and spinner style, then shows it on each
         * page start.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressDialog == null){
                String message = r.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            progressDialog.show();

        }

        /**
         * After hiding the spinner, injects a script that calls alert with the text of the page's
         * first code element; a page without one raises no alert. When JsAlertChromeClient is set
         * on the same view, that alert is how the page text reaches onJsAlert.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            progressDialog.hide();

            // 最初のcodeタグの内容をアラートで通知する
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }
    }

    /**
     * Turns a JavaScript alert into a message for friendsFragment instead of a native dialog.
     */
    private class JsAlertChromeClient extends WebChromeClient {

        /**
         * Hides webView and confirms the alert before looking at the message, so the script
         * resumes and the view is hidden even for an empty or null message, which then never
         * reaches showMessage. Returning true in every case stops the WebView from showing its own
         * alert dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            webView.setVisibility(View.INVISIBLE);
            result.confirm();

            if (message == null || message.length() == 0){
                return true;
            }

            friendsFragment.showMessage(message);

            return true;
        }
    }

}
