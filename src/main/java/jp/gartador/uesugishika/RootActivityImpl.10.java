/*
 * Routes taps on navigation buttons to screens and external apps, and drives an in-app web view
 * used to obtain an authorization code. onNavigate checks the callPending guard, then branches on
 * the button's moveTarget. Most branches create or reuse a fragment and record it in scene. Others
 * send a request through networkClient with this activity as the callback while showing a loading
 * dialog, and a few launch another activity or toggle the drawer and return early. After the
 * branches, a shared tail shows scene with showFragment, opens a web fragment or external browser,
 * or calls clearPendingLoad. The static userInfo, favoriteInfo and sessionStore are read to build
 * query strings and pick screens, so userInfo must be set before any branch that reads it; the two
 * nested clients work as a pair, one injecting script when a page finishes and the other catching
 * the resulting alert.
 */
package jp.gartador.uesugishika;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.google.android.gms.common.api.GoogleApiClient;
import jp.gartador.uesugishika.beacon.BeaconScanner;
import jp.gartador.uesugishika.common.core.AppController;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.navigation.NavigationBar;
import jp.gartador.uesugishika.common.favorite.NavigationButton;
import jp.gartador.uesugishika.common.favorite.NavigationButton.MoveTarget;
import jp.gartador.uesugishika.fragment.AccessFragment;
import jp.gartador.uesugishika.fragment.AvatarFragment;
import jp.gartador.uesugishika.fragment.CategoryFragment;
import jp.gartador.uesugishika.fragment.ChoiceFragment;
import jp.gartador.uesugishika.fragment.CouponFragment;
import jp.gartador.uesugishika.fragment.ExternalWebFragment;
import jp.gartador.uesugishika.fragment.FriendsFragment;
import jp.gartador.uesugishika.fragment.HistoryFragment;
import jp.gartador.uesugishika.fragment.MemberCardFragment;
import jp.gartador.uesugishika.fragment.MemberFragment;
import jp.gartador.uesugishika.fragment.MenuFragment;
import jp.gartador.uesugishika.fragment.NewsFragment;
import jp.gartador.uesugishika.fragment.PointFragment;
import jp.gartador.uesugishika.fragment.PointInfoFragment;
import jp.gartador.uesugishika.fragment.SettingFragment;
import jp.gartador.uesugishika.fragment.StampFragment;
import jp.gartador.uesugishika.fragment.TopFragment;
import jp.gartador.uesugishika.fragment.WebViewFragment;
import jp.gartador.uesugishika.fragment.applecar.AppleCarSearchFragment;
import jp.gartador.uesugishika.fragment.ctc.CtcFavoriteFragment;
import jp.gartador.uesugishika.fragment.ctc.CtcMypageFragment;
import jp.gartador.uesugishika.fragment.futurepay.FuturePayFragment;
import jp.gartador.uesugishika.fragment.form.MyCarLoginFragment;
import jp.gartador.uesugishika.fragment.omise.MyShopListFragment;
import jp.gartador.uesugishika.fragment.omise.OmiseAppSearchFragment;
import jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment;
import jp.gartador.uesugishika.fragment.payment.FuturePayCardFragment;
import jp.gartador.uesugishika.fragment.payment.FuturePayInstallFragment;
import jp.gartador.uesugishika.fragment.ticket.TicketListFragment;
import jp.gartador.uesugishika.fragment.wagamachi.WagamachiAppSearchFragment;
import jp.gartador.uesugishika.fragment.wagamachi.WagamachiShopListFragment;
import jp.gartador.uesugishika.fragment.zuttoride.MemberCarListFragment;
import jp.gartador.uesugishika.fragment.zuttoride.ZuttorideMemberFragment;
import jp.gartador.uesugishika.fragment.zuttoride.ZuttorideMemberLoginFragment;
import jp.gartador.uesugishika.fragment.zuttoride.ZuttorideTopFragment;
import jp.gartador.uesugishika.network.api.ApiClient;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppConfig;
import jp.gartador.uesugishika.shop.ShopList;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * Implements the listener interfaces so the activity itself can be handed to collaborators; every
 * sendRequest call in onNavigate passes this as the ApiResponseCallback.
 */
public class RootActivityImpl extends FragmentActivity implements SensorListener
                        ,GoogleApiClient.ConnectionCallbacks
                        ,GoogleApiClient.OnConnectionFailedListener
                        ,BeaconScanner.BeaconCallback
                        ,BaseFragment.ActionDialogCallback
                        ,WebViewFragment.FragmentListener
                        ,ApiClient.ApiResponseCallback
{
    /**
     * Static, so it is shared by every instance of the activity; onNavigate calls getUserId on it
     * for most request queries and reads its membership code, mobile number and card number for
     * MOVE_FUTUREPAY, so a null value here makes those branches throw.
     */
    static public AccountInfo userInfo;
    static public boolean activityResultPending;
    static public boolean isReady;
    /**
     * Its shop list decides MOVE_AD and MOVE_SHOPNEWS: a null or empty list sends both of them to
     * the category screen.
     */
    public static ShopList favoriteInfo = new ShopList();
    /**
     * Reset at the start of the MOVE_M2M branch, before stored member tokens are looked up.
     */
    public static AppConfig sessionStore = new AppConfig();
    public boolean busy;
    public int selectedTab;
    public MyShopListFragment myShopListFragment;
    public WagamachiShopListFragment wagamachiShopListFragment;
    public FuturePayFragment futurePayFragment;
    public OmiseAppSearchFragment appSearchOmiseFragment;
    public AppleCarSearchFragment appleCarFragment;
    /**
     * Requests are sent with a request name, this activity as callback, a query string (null for
     * the coupon request) and an optional tag such as "UPDATE_LANGUAGE" or "GET_POINT_RESULT".
     */
    public ApiClient networkClient;
    public WagamachiAppSearchFragment wagamachiAppSearchFragment;
    public MemberFragment memberFragment;
    public FriendsFragment friendsFragment;
    public SettingFragment settingFragment;
    public ExternalWebFragment externalWebFragment;
    public PointFragment pointFragment;
    public PointInfoFragment infoFragment;
    public ZuttorideTopFragment zuttorideTopFragment;
    public ZuttorideMemberLoginFragment memberLoginFragment;
    public MemberCarListFragment memberCarListFragment;
    public OmiseSearchFragment omiseSearchFragment;
    /**
     * Copied into the "INSTALL" argument when MOVE_FUTUREPAY opens the install screen.
     */
    public boolean futurePayFromDetail;
    /**
     * Used for the "apps_id=" part of the news query and as the key for the stored point value.
     */
    public String appId;
    private Context appContext;
    Resources resources;
    private FragmentManager fragmentManager;
    private MemberCardFragment memberCardFragment;
    private TopFragment topFragment;
    private StampFragment stampFragment;
    private HistoryFragment historyFragment;
    private AvatarFragment avatarFragment;
    private NewsFragment newsFragment;
    private WebViewFragment webViewFragment;
    private TicketListFragment ticketListFragment;
    private CouponFragment couponFragment;
    private CtcFavoriteFragment ctcFavoriteFragment;
    private CtcMypageFragment ctcMypageFragment;
    private ZuttorideMemberFragment zuttorideMemberFragment;
    private MyCarLoginFragment myCarLoginFragment;
    public boolean isInitialized;
    public AppController appController;
    public DrawerLayout drawerLayout;
    public NavigationBar navigationBar;
    CookieManager cookieManager;
    public boolean isRegistered;
    public final String appTag;
    /**
     * Set in MOVE_TEL to true when the CALL_PHONE permission is not yet granted, just before
     * callPhoneNumber runs.
     */
    private boolean callDialogShowing;
    public boolean isForeground;
    public boolean isStarted;
    public boolean isLoaded;
    int launchCount;
    public final int permissionRequestCode;
    public final int settingsRequestCode;
    public boolean requestInProgress;
    public float scale;
    /**
     * Guard against overlapping navigation: onNavigate returns at once while it is true.
     */
    private boolean callPending;
    public boolean isClosing;
    public boolean isMenuShown;
    boolean hasResumed;
    /**
     * Set by branches that must fetch data before their screen can be shown, such as stamp,
     * history, news, coupon and ticket.
     */
    public boolean isPendingNavigation;
    public boolean drawerInteracted;
    /**
     * Incremented when a search or shop-list screen is entered; MOVE_SHOPCODE increments it before
     * any check, even when no screen opens.
     */
    public int drawerOpenCount;
    public boolean isSearchMode;
    public boolean searchDetailShown;
    /**
     * Chooses between the a2w_url_976 and zuttoride_a2w_url resources for MOVE_A2W.
     */
    public boolean useA2wUrl976;
    /**
     * Written once per favorite shop in MOVE_M2M and read by the delayed runnable there, so the
     * value left by the last processed shop decides whether the car list opens.
     */
    public boolean isMemberInfoFetching;
    public boolean isMemberCardVisible;
    /**
     * Checked before branchTypeTwo in MOVE_SHOPCODE, so when both are true the MyShopListFragment
     * is the one opened.
     */
    public boolean branchTypeOne;
    public boolean branchTypeTwo;
    /**
     * Cleared by MOVE_SEARCH whenever it opens the category screen.
     */
    public boolean isCategoryForced;

    /**
     * Receives the alert raised by the script that AuthWebViewClient injects, and turns its text
     * into an authorization code.
     */
    private class AlertWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The auth web view is hidden as soon as the alert arrives, before the code is handed
            // on.
            RootActivityImpl.this.authWebView.setVisibility(4);
            // Confirming the JsResult and returning true tells the WebView the alert is handled,
            // so no native dialog appears and the page script continues.
            result.confirm();
            // A null or empty message is ignored and friendsFragment is left untouched;
            // friendsFragment must be non-null whenever a non-empty alert arrives.
            if (message != null && message.length() != 0) {
                RootActivityImpl.this.friendsFragment.setAuthorizationCode(message);
            }
            return true;
        }
    }

    /**
     * Drives page loads in the auth web view: shows a progress dialog while a page loads, injects
     * script when it finishes, and keeps links inside the view.
     */
    private class AuthWebViewClient extends WebViewClient {
        /**
         * Created lazily on the first onPageStarted and reused for later loads; onPageFinished
         * relies on it having been created by then.
         */
        private ProgressDialog progressDialog;

        public AuthWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides rather than dismisses the dialog so the same instance can be shown again on
            // the next page start. The injected script reads the first text node of the first code
            // element and alerts it; if the page has no code element, nothing is alerted.
            progressDialog.hide();
            // ページ内の code 要素の内容を alert で受け取る
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressDialog == null) {
                // The message comes from the activity's resources field, which must be set before
                // the first page starts.
                String message = RootActivityImpl.this.resources.getString(R.string.dialog_load_message);
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(0);
            }
            // Shown on every page start, including redirects, and hidden again in onPageFinished.
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The swap happens only when twitterAuthorizeUrl is set and the whole URL string
            // matches exactly; for example the same URL with "?oauth_token=x" appended is loaded
            // unchanged.
            view.loadUrl(RootActivityImpl.this.twitterAuthorizeUrl != null && url.equals("https://twitter.com/oauth/authorize")
                    ? RootActivityImpl.this.twitterAuthorizeUrl : url);
            // Returning true stops the WebView's default handling, so the loadUrl call above is
            // the only load for this URL and navigation stays inside this view.
            return true;
        }
    }

    /**
     * Handles one tap on a navigation button. Branches fill scene, flag and args, and the tail
     * after the chain uses them, so a branch that leaves scene null falls through to the web,
     * browser or clearPendingLoad handling unless it returned early.
     */
    @Override
    public void onNavigate(String title, final NavigationButton button) {
        // Drops taps that arrive while a move is still in progress. callPending is set just below;
        // in the code shown here only the early-return branch for telephone leaves it set, so
        // clearing it falls to clearPendingLoad or other code.
        if(this.callPending)
            return;

        // Set before branching; MOVE_MAIL and MOVE_OPENWEB reset it themselves right before
        // startActivity, and MOVE_DRAWER calls clearPendingLoad before returning.
        this.callPending = true;
        if(this.avatarFragment != null) {
            // Any cached avatar fragment is dropped on every navigation, whatever the target.
            this.avatarFragment = null;
        }
        BaseFragment scene = null;
        // When true, the tail uses the four-argument showFragment(scene, tag, false, true); it is
        // set by MOVE_ACCESS, MOVE_SETTING, MOVE_SEARCH and the category path of MOVE_AD and
        // MOVE_SHOPNEWS.
        boolean flag = false;
        // Final because the delayed runnable in MOVE_M2M captures it and passes it to the car list
        // fragment.
        final Bundle args = new Bundle();
        // The button types go in first; the non-MULTI extension path of MOVE_AD and MOVE_SHOPNEWS
        // later overwrites both with -1.
        args.putInt("LEFT_NAVIGATION", button.leftButtonType.getValue());
        args.putInt("RIGHT_NAVIGATION", button.rightButtonType.getValue());

        if(button.moveTarget == MoveTarget.MOVE_HOME) { // ホーム
            // If checkNavigationBack returns true, the back stack is popped down to the
            // "fragment_top" entry, keeping that entry because the flag is 0; otherwise the top
            // screen reloads in place. scene stays null here, so the tail ends in
            // clearPendingLoad.
            if(checkNavigationBack(button, "fragment_top")) {
                this.clearPendingLoad();
                getSupportFragmentManager().popBackStack("fragment_top", 0);
            }
            else {
                // topFragment must already exist when this branch runs.
                this.topFragment.reload();
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_MEMBER) { // 会員
            if(checkNavigationBack(button, "fragment_member")) {
                // The member fragment is created once and reused on later taps.
                if(this.memberFragment == null) {
                    this.memberFragment = new MemberFragment();
                    this.memberFragment.setRootActivity(this);
                }
                args.putInt("MEMBER_ID", 1);
                scene = this.memberFragment;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_STAMP) { // スタンプ帳
            if(checkNavigationBack(button, "fragment_stamp")) {
                if(this.stampFragment == null) {
                    this.stampFragment = new StampFragment();
                    this.stampFragment.setRootActivity(this);
                }
                // The stamp screen is not put in scene; the request is sent with this activity as
                // callback, and the tail still runs clearPendingLoad because scene is null.
                this.isPendingNavigation = true;
                this.requestInProgress = true;
                this.showLoadingDialog(true);
                // For a user id of 123 the query is "users_id=123".
                String query = "users_id=" +userInfo.getUserId();
                this.networkClient.sendRequest("STAMP_REQUEST",this,query,null);
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_HISTORY) { // 利用history
            if(checkNavigationBack(button, "fragment_history")) {
                if(this.historyFragment == null) {
                    this.historyFragment = new HistoryFragment();
                    this.historyFragment.setRootActivity(this);
                }
                // フラグ設定
                this.isPendingNavigation = true;
                this.requestInProgress = true;
                this.showLoadingDialog(true);
                String query = "users_id=" +userInfo.getUserId();
                // Follows the same request-first pattern as the stamp branch, using the
                // "TIMELINE_REQUEST" name.
                this.networkClient.sendRequest("TIMELINE_REQUEST", this, query, null);
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_NEWS) { // お知らせ
            if(checkNavigationBack(button, "fragment_news")) {
                if(this.newsFragment == null) {
                    this.newsFragment = new NewsFragment();
                    this.newsFragment.setRootActivity(this);
                }
                this.isPendingNavigation = true;
                this.requestInProgress = true;
                this.showLoadingDialog(true);

                this.getResources();
                // For appId "7" and user id 123 the query is "apps_id=7&users_id=123".
                String query = "apps_id=" + this.appId + "&users_id=" + userInfo.getUserId();
                this.networkClient.sendRequest("NEWS_REQUEST", this, query, null);
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_WEB) { // WEB
            // Dismisses the loading dialog and timer only when a web fragment already exists; the
            // page itself is opened by showWebFragment in the tail, which handles MOVE_WEB
            // whatever this check returns.
            if(checkNavigationBackWithTag(button, "fragment_web") && this.webViewFragment != null) {
                this.dismissLoadingAndTimer();
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_OPENAPP) { // 外部アプリ起動
            // The link must contain at least one colon: the part before it is the package name
            // used for launching and for the store page, and both parts go to isAppInstalled.
            String[] tmp = button.link.split(":");
            if(this.isAppInstalled(tmp[0], tmp[1])) { // 該当アプリがインストール済みの場合
                // アプリを起動する
                try {
                    // Any exception from getting or starting the launch intent is swallowed, so a
                    // failed launch leaves the user on the current screen.
                    Intent intent = getPackageManager().getLaunchIntentForPackage(tmp[0]);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
            else {
                // アプリが未インストールの場合はPlayストアへ遷移する
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="+tmp[0]);
                // Package "com.example.app" gives a store page URL ending in
                // "details?id=com.example.app".
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_OPENWEB) { // 外部ブラウザ起動
            // 起動は下の共通処理で行う
        }
        else if(button.moveTarget == MoveTarget.MOVE_DRAWER) { // ドロワー開閉
            if(this.drawerLayout.isDrawerOpen(3)) {
                this.drawerLayout.closeDrawer(3);
            }
            else {
                this.drawerLayout.openDrawer(3);
            }
            // Returning here skips the shared tail, so clearPendingLoad is called first in its
            // place.
            this.clearPendingLoad();
            return;
        }
        else if(button.moveTarget == MoveTarget.MOVE_MENU) { // メニュー
            // The button title is used as the back-stack name, and a new MenuFragment is made on
            // each tap.
            if(checkNavigationBack(button, title)) {
                MenuFragment menuFragment = new MenuFragment();
                scene = menuFragment;
                menuFragment.setRootActivity(this);
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_MEACA) { // 会員証
            if(checkNavigationBack(button, "fragment_member_card")) {
                // A new member card fragment replaces the field on each tap.
                this.memberCardFragment = new MemberCardFragment();
                this.memberCardFragment.setRootActivity(this);
                scene = this.memberCardFragment;
            }
            // The user request is sent even when checkNavigationBack returns false, and it is
            // tagged "UPDATE_LANGUAGE".
            String query = "id=" + userInfo.getUserId();
            this.networkClient.sendRequest("USER_REQUEST", this, query, "UPDATE_LANGUAGE");
        }
        else if(button.moveTarget == MoveTarget.MOVE_MEACA) { // 上の MOVE_MEACA が先に一致するため到達しない
            if (!this.getCurrentScreen().equals("MOVE_MEMBER") && !this.getCurrentScreen().equals("fragment_member")) {
                if(checkNavigationBack(button, "fragment_member_card")) {
                    if(this.memberCardFragment == null) {
                        this.memberCardFragment = new MemberCardFragment();
                        this.memberCardFragment.setRootActivity(this);
                    }

                    args.putInt("MEMBER_ID", 1);
                    scene = memberCardFragment;
                }
            }
            else {
                this.fragmentManager.popBackStack();
                return;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_FRIENDS) { // 友達紹介
            if(checkNavigationBack(button, "fragment_introduce")) {
                // Reused across taps; it is the same friendsFragment that receives codes from
                // AlertWebChromeClient.
                if(this.friendsFragment == null) {
                    this.friendsFragment = new FriendsFragment();
                    this.friendsFragment.setRootActivity(this);
                }
                scene = friendsFragment;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_ACCESS) { // アクセス
            if(checkNavigationBack(button, "fragment_access")) {
                // -1 is passed as INFO_ID, and flag selects the four-argument showFragment.
                args.putInt("INFO_ID", -1);
                AccessFragment fragment = new AccessFragment();
                scene = fragment;
                fragment.setRootActivity(this);
                flag = true;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_ACCESS_SELECTED) { // 選択画面
            if(checkNavigationBack(button, "fragment_choice")) {
                ChoiceFragment choiceFragment = new ChoiceFragment();
                scene = choiceFragment;
                choiceFragment.setRootActivity(this);
                // The two choice branches differ only in CHOICE_ID: 2 here, and 1 for
                // MOVE_WEB_SELECTED.
                args.putInt("CHOICE_ID", 2);
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_WEB_SELECTED) { // 選択画面
            if(checkNavigationBack(button, "fragment_choice")) {
                ChoiceFragment choiceFragment = new ChoiceFragment();
                scene = choiceFragment;
                choiceFragment.setRootActivity(this);
                args.putInt("CHOICE_ID", 1);
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_A2W) { // A2W ページ
            if(checkNavigationBack(button, title)) {
                // The URL resource is chosen by useA2wUrl976; args are set on the fragment here
                // and again in the tail while it is not visible, both times with the same Bundle.
                if(useA2wUrl976) {
                    args.putString("MOVE_URL", this.resources.getString(R.string.a2w_url_976));
                } else {
                    args.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_a2w_url));
                }
                this.externalWebFragment = new ExternalWebFragment();
                this.externalWebFragment.setArguments(args);
                this.externalWebFragment.setRootActivity(this);
                scene = this.externalWebFragment;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_M2W) { // M2W ページ
            if(checkNavigationBack(button, title)) {
                // Same pattern as MOVE_A2W, but with a single fixed URL resource.
                args.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_m2w_url));
                this.externalWebFragment = new ExternalWebFragment();
                this.externalWebFragment.setArguments(args);
                this.externalWebFragment.setRootActivity(this);
                scene = this.externalWebFragment;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_M1M) { // サブメニューの会員証
            if(checkNavigationBack(button, title)) {
                // Creates a new fragment on each tap, replacing the field.
                this.zuttorideMemberFragment = new ZuttorideMemberFragment();
                this.zuttorideMemberFragment.setRootActivity(this);
                scene = this.zuttorideMemberFragment;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_M2M) { // サブメニューの会員証
            if(checkNavigationBack(button, title)) {
                // Favorites are stored as a comma-separated id string, so splitting "12,34" gives
                // two ids, each checked for a stored member token. An empty string splits into one
                // empty id, so the else branch below runs only when the split yields no elements,
                // as with a string of commas only.
                sessionStore.reset();
                String favorites = AppStorage.getInstance(this.appContext).getFavoriteIds();
                String[] shopIds = favorites.split(",");
                if(shopIds.length != 0) {
                    for (int i=0; i<shopIds.length; i++) {
                        final String shopId = shopIds[i];
                        final String token = AppStorage.getInstance(this.appContext).getMemberToken(shopId);
                        // An empty token opens the login screen, while a stored token starts a
                        // member info request. With several ids both can happen in one tap, and
                        // isMemberInfoFetching ends with the last id's value; for example "12,34"
                        // with a token only for 34 leaves it true.
                        if(token.equals("")) {
                            this.isMemberInfoFetching = false;
                            this.isMemberCardVisible = false;
                            args.putBoolean("ICON_MENU", true);
                            this.memberLoginFragment = new ZuttorideMemberLoginFragment();
                            this.memberLoginFragment.setArguments(args);
                            this.memberLoginFragment.setRootActivity(this);
                            this.showFragment(this.memberLoginFragment, "fragment_zuttoride_member_login");
                        } else {
                            this.isMemberInfoFetching = true;
                            this.showLoadingDialog(true);
                            // This query starts with "&", unlike most of the other queries here.
                            String baseQuery = "&token=" + token + "&mobile_number=" + userInfo.getUserId();
                            this.networkClient.sendRequest("ZUTTORIDE_MEMBER_INFO", this, baseQuery, null);
                        }
                    }
                    // The Handler posts to the calling thread's looper. One second later the car
                    // list opens only if isMemberInfoFetching is still true, and the list fragment
                    // is built once and reused with the args captured above.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isMemberInfoFetching) {
                                if (memberCarListFragment == null) {
                                    memberCarListFragment = new MemberCarListFragment();
                                    memberCarListFragment.setArguments(args);
                                    memberCarListFragment.setRootActivity(RootActivityImpl.this);
                                }
                                showFragment(memberCarListFragment, "fragment_list_member_car");
                            }
                        }
                    }, 1000);
                }
                else {
                    this.memberLoginFragment = new ZuttorideMemberLoginFragment();
                    this.memberLoginFragment.setArguments(args);
                    this.memberLoginFragment.setRootActivity(this);
                    this.showFragment(this.memberLoginFragment, "fragment_zuttoride_member_login");
                }
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_M3M) { // サブメニューのスタンプ帳
            // Unlike MOVE_STAMP, this branch skips checkNavigationBack, does not set
            // requestInProgress, and reports the "stamp" setting through sendSetting before
            // requesting.
            if(this.stampFragment == null) {
                this.stampFragment = new StampFragment();
                this.stampFragment.setRootActivity(this);
            }
            this.isPendingNavigation = true;
            this.showLoadingDialog(true);
            sendSetting("stamp");
            String query = "users_id=" +userInfo.getUserId();
            this.networkClient.sendRequest("STAMP_REQUEST",this,query,null);
        }
        else if(button.moveTarget == MoveTarget.MOVE_M4M) { // サブメニューのコラム
            if(checkNavigationBack(button, title)) {
                args.putString("MOVE_URL", this.resources.getString(R.string.zuttoride_column_url));
                this.externalWebFragment = new ExternalWebFragment();
                this.externalWebFragment.setArguments(args);
                this.externalWebFragment.setRootActivity(this);
                scene = this.externalWebFragment;
            }
        }
        else if (button.moveTarget == MoveTarget.MOVE_M5M) { // サブメニューのお知らせ
            if(checkNavigationBack(button, title)) {
                // Unlike MOVE_NEWS, this builds a new NewsFragment on every tap.
                this.newsFragment = new NewsFragment();
                this.newsFragment.setRootActivity(this);
                this.showLoadingDialog(true);
                this.isPendingNavigation = true;
                String query = "apps_id=" + this.appId + "&users_id=" + userInfo.getUserId();
                this.networkClient.sendRequest("NEWS_REQUEST",this,query,null);
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_C2M) { // メニュー
            if(checkNavigationBack(button, title)) {
                // Behaves the same as the MOVE_MENU branch.
                MenuFragment menuFragment = new MenuFragment();
                scene = menuFragment;
                menuFragment.setRootActivity(this);
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_C2W) { //周辺
            // Opens the web fragment directly; scene stays null and the target is not in the
            // tail's web list, so clearPendingLoad also runs.
            showWebFragment(this.resources.getString(R.string.c2w_url_976), args);
        }
        else if(button.moveTarget == MoveTarget.MOVE_SETTING) { // 設定
            if(checkNavigationBack(button, "fragment_setting")) {
                this.settingFragment = new SettingFragment();
                this.settingFragment.setRootActivity(this);
                scene = this.settingFragment;
                flag = true;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_MAIL) { // メール起動
            // Builds an ACTION_SEND intent typed as message/rfc822 with the link as the single
            // recipient address, then returns early and skips the tail.
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{button.link});
            this.callPending = false;
            startActivity(intent);
            return;
        }
        else if(button.moveTarget == MoveTarget.MOVE_TEL) { // TEL起動
            this.callDialogShowing = !hasPermissions(this, new String[]{"android.permission.CALL_PHONE"});
            this.callPhoneNumber(button.link);
            return;
        }
        else if(button.moveTarget == MoveTarget.MOVE_POINT) { //ポイントカード
            // An empty stored point value for appId opens the point card screen. Any other value
            // prepares infoFragment and requests the point data with the "GET_POINT_RESULT" tag,
            // without opening a screen here.
            String pointValue = AppStorage.getInstance(appContext).getPointValue(this.appId);
            if (pointValue.equals("")) {
                if (checkNavigationBack(button, "fragment point")) {
                    if (this.pointFragment == null) {
                        this.pointFragment = new PointFragment();
                        this.pointFragment.setRootActivity(this);
                    }
                    scene = this.pointFragment;
                }
            } else {
                if (this.infoFragment == null) {
                    this.infoFragment = new PointInfoFragment();
                    this.infoFragment.setRootActivity(this);
                }

                this.showLoadingDialog(true);
                // The query starts with "&", for example "&users_id=123".
                String query = "&users_id=" + userInfo.getUserId();
                this.networkClient.sendRequest("GET_POINT", this, query, "GET_POINT_RESULT");
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_SEARCH) { // カテゴリ
            if(checkNavigationBack(button, "fragment_category")) {
                // args has no "shop_id" yet, so Bundle.getInt returns 0 and 0 is stored.
                args.putInt("shop_id", args.getInt("shop_id"));
                args.putBoolean("memberToShop", false);
                this.isCategoryForced = false;
                CategoryFragment categoryFragment = new CategoryFragment();
                scene = categoryFragment;
                categoryFragment.setArguments(args);
                categoryFragment.setRootActivity(this);
                flag = true;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_COUPON) { // クーポン
            if(checkNavigationBack(button, "fragment_coupon")) {
                if(this.couponFragment == null) {
                    this.couponFragment = new CouponFragment();
                    this.couponFragment.setRootActivity(this);
                }
                // フラグ設定
                this.isPendingNavigation = true;
                this.requestInProgress = true;
                this.showLoadingDialog(true);

                // APIにリクエストを送信する。
                this.networkClient.sendRequest("APPS_REQUEST_COUPON", this, null, "COUPON_REQUEST_IN_APP");
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_TICKET) { // チケット
            if(checkNavigationBack(button, "fragment_ticket_list")) {
                // Creates a new fragment on each tap, with showAll set before the ticket request
                // is sent.
                this.ticketListFragment = new TicketListFragment();
                this.ticketListFragment.setRootActivity(this);
                this.ticketListFragment.showAll = true;
                // フラグ設定
                this.isPendingNavigation = true;
                this.requestInProgress = true;
                this.showLoadingDialog(true);
                String query = "users_id=" +userInfo.getUserId();
                this.networkClient.sendRequest("TICKET_REQUEST", this, query, null);
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_FUTUREPAY) { // フューチャーぺイ
            if(checkNavigationBack(button, "fragment_futurepay_detail")) {
                // Picks the screen from three user fields in order. A missing membership code or
                // mobile number opens FuturePayFragment; with both present but no card number, the
                // install screen opens with INSTALL taken from futurePayFromDetail; with all three
                // present, the card screen opens.
                if (userInfo.getMembershipCode()==null||userInfo.getMembershipCode().length()==0) { // ID無いなら詳細画面へ
                    if (this.futurePayFragment == null) {
                        this.futurePayFragment = new FuturePayFragment();
                        this.futurePayFragment.setRootActivity(this);
                    }
                    scene = this.futurePayFragment;
                } else {
                    if (userInfo.getMobileNumber()==null||userInfo.getMobileNumber().length()==0) {
                        if (this.futurePayFragment == null) {
                            this.futurePayFragment = new FuturePayFragment();
                            this.futurePayFragment.setRootActivity(this);
                        }
                        scene = this.futurePayFragment;
                    } else {
                        if (userInfo.getCardNumber()==null||userInfo.getCardNumber().length()==0) { // 電話番号まである
                            FuturePayInstallFragment futurePayInstallFragment = new FuturePayInstallFragment();
                            scene = futurePayInstallFragment;
                            futurePayInstallFragment.setRootActivity(this);
                            args.putBoolean("INSTALL", this.futurePayFromDetail);
                        } else {
                            FuturePayCardFragment futurePayCardFragment = new FuturePayCardFragment();
                            scene = futurePayCardFragment;
                            futurePayCardFragment.setRootActivity(this);
                        }
                    }
                }
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_OMISEAPP) { // お店専用アプリ
            if(checkNavigationBack(button, "fragment_app_search_omise")) {
                if(this.appSearchOmiseFragment == null) {
                    this.appSearchOmiseFragment = new OmiseAppSearchFragment();
                    this.appSearchOmiseFragment.setRootActivity(this);
                }

                // The search flags and the counter change only when checkNavigationBack returns
                // true.
                this.drawerInteracted = true;
                this.isSearchMode = true;

                scene = this.appSearchOmiseFragment;
                this.drawerOpenCount++;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_OMISE_SEARCH) { // お店検索
            // Stored data is sent before the back-stack check, so it goes out even when no screen
            // opens.
            sendStoredData();

            if(checkNavigationBack(button, "fragment_omise_search_top")) {
                if(this.omiseSearchFragment == null) {
                    this.omiseSearchFragment = new OmiseSearchFragment();
                    this.omiseSearchFragment.setRootActivity(this);
                }

                this.drawerInteracted = true;
                this.isSearchMode = true;
                // Also resets searchDetailShown, which the MOVE_OMISEAPP branch leaves unchanged.
                this.searchDetailShown = false;

                scene = this.omiseSearchFragment;
                this.drawerOpenCount++;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_APPLE_CAR) { // apple car
            sendStoredData();

            if(checkNavigationBack(button, "fragment_apple_car_top")) {
                if(this.appleCarFragment == null) {
                    this.appleCarFragment = new AppleCarSearchFragment();
                    this.appleCarFragment.setRootActivity(this);
                }

                this.drawerInteracted = true;
                this.isSearchMode = true;
                this.searchDetailShown = false;

                scene = this.appleCarFragment;
                this.drawerOpenCount++;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_APILINK) { // API リンク
            // Only marks the args; the tail opens button.link in the web fragment.
            args.putInt("IS_APILINK", 1);
        }
        else if(button.moveTarget == MoveTarget.MOVE_AD) {
            // The category screen opens when the favorite shop list is null or empty, or when the
            // "extension1" setting is missing; the first operand checks for an empty list and the
            // second for null.
            if((favoriteInfo.getShops() != null && favoriteInfo.getShops().size() == 0) ||
                    favoriteInfo.getShops() == null ||
                    this.findSettingValue("extension1") == null) {
                if(checkNavigationBack(button, "fragment_category")) {
                    args.putInt("shop_id", args.getInt("shop_id"));
                    args.putBoolean("memberToShop", false);
                    CategoryFragment categoryFragment = new CategoryFragment();
                    scene = categoryFragment;
                    categoryFragment.setArguments(args);
                    categoryFragment.setRootActivity(this);
                    flag = true;
                }
            }
            else {
                String extension = this.findSettingValue("extension1");
                // "MULTI" opens the favorite screen with isAD true; any other value becomes the
                // web link.
                if(extension.equals("MULTI")) { // ctc検索
                    if(checkNavigationBack(button, "fragment_ctc_favorite")) {
                        this.ctcFavoriteFragment = new CtcFavoriteFragment();
                        this.ctcFavoriteFragment.setRootActivity(this);

                        // MOVE_ADか否かの設定をセットする
                        args.putBoolean("isAD", true);
                        scene = this.ctcFavoriteFragment;
                    }
                }
                else {
                    // Assigned onto the button passed in, so that object keeps this link after the
                    // call. The tail then opens it in the web fragment if it is non-empty; an
                    // empty setting ends in clearPendingLoad.
                    button.link = extension;
                    args.putString("ACCESS", "1");
                    args.putInt("LEFT_NAVIGATION", -1);
                    args.putInt("RIGHT_NAVIGATION", -1);
                }
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_SHOPNEWS) {
            // Makes the same decision as MOVE_AD, but keyed on "extension2" and passing isAD
            // false.
            if((favoriteInfo.getShops() != null && favoriteInfo.getShops().size() == 0) ||
                    favoriteInfo.getShops() == null ||
                    this.findSettingValue("extension2") == null) {
                if(checkNavigationBack(button, "fragment_category")) {
                    args.putInt("shop_id", args.getInt("shop_id"));
                    args.putBoolean("memberToShop", false);
                    CategoryFragment categoryFragment = new CategoryFragment();
                    scene = categoryFragment;
                    categoryFragment.setArguments(args);
                    categoryFragment.setRootActivity(this);
                    flag = true;
                }
            }
            else {
                String extension = this.findSettingValue("extension2");
                if(extension.equals("MULTI")) { // ctc検索
                    if(checkNavigationBack(button, "fragment_ctc_favorite")) {
                        this.ctcFavoriteFragment = new CtcFavoriteFragment();
                        this.ctcFavoriteFragment.setRootActivity(this);

                        // MOVE_ADか否かの設定をセットする
                        args.putBoolean("isAD", false);
                        scene = this.ctcFavoriteFragment;
                    }
                }
                else {
                    button.link = extension;
                    args.putString("ACCESS", "1");
                    args.putInt("LEFT_NAVIGATION", -1);
                    args.putInt("RIGHT_NAVIGATION", -1);
                }
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_MYPAGE) { // ctc 会員としての意味で利用
            if(checkNavigationBack(button, "fragment_ctc_mypage")) {
                this.ctcMypageFragment = new CtcMypageFragment();
                this.ctcMypageFragment.setRootActivity(this);
                args.putBoolean("isRegist", false);
                scene = this.ctcMypageFragment;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_SHOPCODE) { // shopcode
            // sendStoredData and the counter run before any branch check, even when neither branch
            // flag is set and no screen opens.
            this.sendStoredData();
            this.drawerOpenCount++;

            // branchTypeOne is checked first; with neither flag set, scene stays null and the tail
            // calls clearPendingLoad.
            if(this.branchTypeOne) {
                if(checkNavigationBack(button, "fragment_my_list_shop")) {
                    if(this.myShopListFragment == null) {
                        this.myShopListFragment = new MyShopListFragment();
                        this.myShopListFragment.setRootActivity(this);
                    }

                    this.drawerInteracted = true;
                    scene = this.myShopListFragment;
                }
            }
            else if(this.branchTypeTwo) {
                if(checkNavigationBack(button, "fragment_my_list_shop_wagamachi")) {
                    if(this.wagamachiShopListFragment == null) {
                        this.wagamachiShopListFragment = new WagamachiShopListFragment();
                        this.wagamachiShopListFragment.setRootActivity(this);
                    }

                    this.drawerInteracted = true;
                    scene = this.wagamachiShopListFragment;
                }
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_WAGAMACHIAPP) { // wagamachi
            if(checkNavigationBack(button, "fragment_app_search_wagamachi")) {
                if(this.wagamachiAppSearchFragment == null) {
                    this.wagamachiAppSearchFragment = new WagamachiAppSearchFragment();
                    this.wagamachiAppSearchFragment.setRootActivity(this);
                }

                this.drawerInteracted = true;
                this.isSearchMode = true;

                scene = this.wagamachiAppSearchFragment;
                this.drawerOpenCount++;
            }
        }
        else if(button.moveTarget == MoveTarget.MOVE_MYCARDATA) { // my car data
            if (checkNavigationBack(button, title)) {
                String str = AppStorage.getInstance(this.getApplicationContext()).getCarDataJson();
                // Empty stored car data or "{}" opens the login screen; otherwise an event is sent
                // with no payload and no screen is set here.
                if (str.length()<=0 || str.equals("{}")) { // get after login
                    if(this.myCarLoginFragment == null) {
                        this.myCarLoginFragment = new MyCarLoginFragment();
                        this.myCarLoginFragment.setRootActivity(this);
                    }
                    scene = this.myCarLoginFragment;
                } else { // get car data
                    this.sendEvent("MYCAR_GET_INFO_CAR_LOGINED", (String) null);
                }
            }
        }

        if(scene != null) {
            // Arguments are replaced only while the fragment is not visible, so a visible reused
            // fragment keeps its earlier Bundle. The back-stack tag is the enum name, for example
            // "MOVE_MEMBER", not the "fragment_member" string given to checkNavigationBack.
            if (!scene.isVisible()) scene.setArguments(args);
            if(flag)
                this.showFragment(scene, button.moveTarget.name(), false, true);
            else
                this.showFragment(scene, button.moveTarget.name());
        }
        else {
            // WEB 表示系の遷移
            if (button.moveTarget == MoveTarget.MOVE_WEB ||
                    (button.moveTarget == MoveTarget.MOVE_AD && button.link!=null && button.link.length()>0) ||
                    (button.moveTarget == MoveTarget.MOVE_SHOPNEWS && button.link!=null && button.link.length()>0) ||
                    (button.moveTarget == MoveTarget.MOVE_APILINK)) {
                // MOVE_WEB and MOVE_APILINK open button.link regardless of its value, while
                // MOVE_AD and MOVE_SHOPNEWS need a non-empty link, which their non-MULTI path
                // supplies.
                this.showWebFragment(button.link, args);
            }
            else if (button.moveTarget == MoveTarget.MOVE_OPENWEB) { // 外部ブラウザ起動
                // Hands button.link to whatever app handles ACTION_VIEW; callPending is reset
                // before startActivity.
                Uri uri = Uri.parse(button.link);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                this.callPending = false;
                startActivity(intent);
            }
            else {
                // Every other case that leaves scene null ends here, including the request-driven
                // branches, home, MOVE_OPENAPP and MOVE_C2W.
                this.clearPendingLoad();
            }
        }
    }
}
