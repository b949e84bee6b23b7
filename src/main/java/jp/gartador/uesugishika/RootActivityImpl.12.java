/*
 * Routes screen-change requests through navigate(moveFrom, moveTo, data), a long chain of string
 * comparisons on moveTo. Each branch either builds a fresh fragment or reuses one cached in a
 * field, attaches this activity as its root listener, and passes arguments in a Bundle taken from
 * data or built on the spot. It then hands the fragment to showFragment, replaceFragment,
 * addFragment or a raw FragmentTransaction. Other branches start an external Intent, or send a
 * NetworkClient request and switch screens from a delayed Handler callback. Static fields such as
 * appConfig, userInfo and pointInfo carry state shared with the fragments, and callPending blocks
 * a second navigation until it is cleared.
 */
package jp.gartador.uesugishika;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.SensorListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.webkit.CookieManager;
import com.google.android.gms.common.api.GoogleApiClient;
import jp.gartador.uesugishika.beacon.BeaconManager;
import jp.gartador.uesugishika.common.app.AppManager;
import jp.gartador.uesugishika.common.base.BaseFragment;
import jp.gartador.uesugishika.common.data.DataManager;
import jp.gartador.uesugishika.fragment.AccessFragment;
import jp.gartador.uesugishika.fragment.CategoryFragment;
import jp.gartador.uesugishika.fragment.ContentFragment;
import jp.gartador.uesugishika.fragment.CouponDetailFragment;
import jp.gartador.uesugishika.fragment.CouponFragment;
import jp.gartador.uesugishika.fragment.FirstGuideFragment;
import jp.gartador.uesugishika.fragment.FooterFragment;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.FriendsFragment;
import jp.gartador.uesugishika.fragment.HistoryFragment;
import jp.gartador.uesugishika.fragment.MemberCardFragment;
import jp.gartador.uesugishika.fragment.MemberCardNewFragment;
import jp.gartador.uesugishika.fragment.MemberCardNewFragment2;
import jp.gartador.uesugishika.fragment.MemberInfoFragment;
import jp.gartador.uesugishika.fragment.MenuDetailFragment;
import jp.gartador.uesugishika.fragment.MenuFragment;
import jp.gartador.uesugishika.fragment.MenuListFragment;
import jp.gartador.uesugishika.fragment.NewsDetailFragment;
import jp.gartador.uesugishika.fragment.NewsFragment;
import jp.gartador.uesugishika.fragment.PointDetailFragment;
import jp.gartador.uesugishika.fragment.PointFragment;
import jp.gartador.uesugishika.fragment.ReserveFragment;
import jp.gartador.uesugishika.fragment.SettingDetailFragment;
import jp.gartador.uesugishika.fragment.SettingFragment;
import jp.gartador.uesugishika.fragment.SettingTableFragment;
import jp.gartador.uesugishika.fragment.ShopFragment;
import jp.gartador.uesugishika.fragment.ShopMemberFragment;
import jp.gartador.uesugishika.fragment.StampFragment;
import jp.gartador.uesugishika.fragment.TimelineDetailFragment;
import jp.gartador.uesugishika.fragment.TimelineFragment;
import jp.gartador.uesugishika.fragment.WebFragment;
import jp.gartador.uesugishika.fragment.applecar.AppleCarAdvancedSearchFragment;
import jp.gartador.uesugishika.fragment.applecar.AppleCarEditShopFragment;
import jp.gartador.uesugishika.fragment.applecar.AppleCarListShopFragment;
import jp.gartador.uesugishika.fragment.applecar.AppleCarMapFragment;
import jp.gartador.uesugishika.fragment.applecar.AppleCarTopFragment;
import jp.gartador.uesugishika.fragment.changetrans.ChangeTransFragment;
import jp.gartador.uesugishika.fragment.futurepay.FuturePayDetailFragment;
import jp.gartador.uesugishika.fragment.futurepay.FuturePayHistoryFragment;
import jp.gartador.uesugishika.fragment.futurepay.FuturePayRegistFragment;
import jp.gartador.uesugishika.fragment.futurepay.FuturePayTopFragment;
import jp.gartador.uesugishika.fragment.gmocheckin.GMOCheckInView;
import jp.gartador.uesugishika.fragment.license.LicenseFragment;
import jp.gartador.uesugishika.fragment.mycar.MaintenanceHistoryFragment;
import jp.gartador.uesugishika.fragment.form.MyCarDataFragment;
import jp.gartador.uesugishika.fragment.form.MyCarLoginFragment;
import jp.gartador.uesugishika.fragment.mypage.CoopLauncher;
import jp.gartador.uesugishika.fragment.mypage.CtcTutorialFragment;
import jp.gartador.uesugishika.fragment.mypage.LinkPageFragment;
import jp.gartador.uesugishika.fragment.omise.OmiseEditShopFragment;
import jp.gartador.uesugishika.fragment.omise.OmiseListShopFragment;
import jp.gartador.uesugishika.fragment.omise.OmiseMyListShopFragment;
import jp.gartador.uesugishika.fragment.omise.OmiseSearchAppFragment;
import jp.gartador.uesugishika.fragment.omisesearch.OmiseSearchAdvancedFragment;
import jp.gartador.uesugishika.fragment.omisesearch.OmiseSearchEditShopFragment;
import jp.gartador.uesugishika.fragment.omise.OmiseSearchListShopFragment;
import jp.gartador.uesugishika.fragment.omise.OmiseSearchMapFragment;
import jp.gartador.uesugishika.fragment.omisesearch.OmiseSearchTopFragment;
import jp.gartador.uesugishika.fragment.registration.MypageRegistUserFragment;
import jp.gartador.uesugishika.fragment.registration.RegistUserFragment;
import jp.gartador.uesugishika.fragment.scan.BarcodeFragment;
import jp.gartador.uesugishika.fragment.scan.QrCodeFragment;
import jp.gartador.uesugishika.fragment.settingtrans.SettingTransFragment;
import jp.gartador.uesugishika.fragment.ticket.TicketDetailFragment;
import jp.gartador.uesugishika.fragment.transfer.TransferFragment;
import jp.gartador.uesugishika.fragment.wagamachi.WagamachiEditShopFragment;
import jp.gartador.uesugishika.fragment.wagamachi.WagamachiListShopFragment;
import jp.gartador.uesugishika.fragment.wagamachi.WagamachiMyListShopFragment;
import jp.gartador.uesugishika.fragment.wagamachi.WagamachiSearchAppFragment;
import jp.gartador.uesugishika.fragment.zuttoride.LoadServiceFragment;
import jp.gartador.uesugishika.fragment.zuttoride.MemberCarListFragment;
import jp.gartador.uesugishika.fragment.zuttoride.MemberCarMenuDialogFragment;
import jp.gartador.uesugishika.fragment.zuttoride.RoadServiceFragment;
import jp.gartador.uesugishika.fragment.zuttoride.RoadServiceInputFragment;
import jp.gartador.uesugishika.fragment.zuttoride.ZuttorideMemberLoginFragment;
import jp.gartador.uesugishika.fragment.zuttoride.ZuttorideWebFragment;
import jp.gartador.uesugishika.network.api.NetworkClient;
import jp.gartador.uesugishika.network.api.UpdateChecker;
import jp.gartador.uesugishika.network.sns.FacebookFragment;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppConfig;
import jp.gartador.uesugishika.shop.AppConfig2;
import jp.gartador.uesugishika.shop.ListItem;
import jp.gartador.uesugishika.shop.SettingsHolder;
import jp.gartador.uesugishika.shop.SettingsStore;
import jp.gartador.uesugishika.storage.AppStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the fragments and receives their callbacks. Besides FragmentActivity it
 * takes sensor, Google API client connection, beacon, root-listener, fragment-callback and
 * network-response callbacks. Fragments created in navigate get this instance through
 * setRootListener, so their navigation requests come back here. NetworkClient.send is given this
 * as the callback for replies such as GET_POINT, STAMP_REQUEST, NEWS_REQUEST, USER_REQUEST and
 * ZUTTORIDE_MEMBER_INFO.
 */
public class RootActivityImpl extends FragmentActivity implements
        SensorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconManager.Listener,
        BaseFragment.RootListener,
        FragmentCallback.Listener,
        NetworkClient.ApiResponseCallback {

    /**
     * When true, the move_web, move_web_zuttoride and move_web_shake branches and plain-link
     * banners open links in the external browser through ACTION_VIEW instead of an in-app web
     * fragment. Links that do not start with http get an error dialog instead.
     */
    public static boolean appDebug;
    /**
     * Shared configuration read by several branches: isSignedIn picks the point or stamp flow,
     * isDisplayEnabled decides whether move_access forwards a shop id, getTopImages supplies the
     * banners and getAppName fills the contact mail. navigate dereferences it without a null
     * check, so it has to be set before any of those branches run.
     */
    public static AppConfig2 appConfig;
    /**
     * Current user. getId is appended to the query strings of the point, stamp, news, member-info
     * and user requests and written into the contact mail; getUserName goes into the mail body.
     */
    public static AccountInfo userInfo;
    public static boolean isReady;
    public static SettingsHolder baseInfo = new SettingsHolder();
    /**
     * Holds the latest point result. move_stamp sets status to null before sending GET_POINT, and
     * its polling Runnable keeps waiting until status is non-null again, so the poll only ends
     * once a reply has filled status.
     */
    public static ListItem pointInfo = new ListItem();
    /**
     * Supplies contactAddress and contactBody for the mail built by move_contact.
     */
    public static SettingsStore appSettings = new SettingsStore();
    /**
     * Supplies termsUrl and privacyUrl, which move_rule and move_privacy pass to openUrl.
     */
    public static SettingsStore accountSettings = new SettingsStore();
    /**
     * Reset at the start of move_member whenever the zuttoride member path is taken;
     * move_zuttoride_login does not reset it.
     */
    public static AppConfig sessionStore = new AppConfig();
    public boolean busy;
    /**
     * Overwritten by move_access from appConfig.isDisplayEnabled() when accessShopEnabled is set.
     * True forwards the shop_id from data to the access screen; false sends INFO_ID -1 instead.
     */
    public boolean isFooterVisible;
    public int currentTab;
    /**
     * Fragment references kept so a later navigation can reuse an instance (the branches that test
     * for null first) or reach into one, as the map branches do with actionLocked on the top
     * fragments. Branches that assign a new instance replace the cached reference.
     */
    public MypageRegistUserFragment mypageRegistUserFragment;
    public OmiseMyListShopFragment omiseMyListShopFragment;
    public WagamachiMyListShopFragment wagamachiMyListShopFragment;
    public OmiseEditShopFragment omiseEditShopFragment;
    public WagamachiEditShopFragment wagamachiEditShopFragment;
    public RegistUserFragment registUserFragment;
    public OmiseSearchAppFragment omiseSearchAppFragment;
    public AppleCarTopFragment appleCarTopFragment;
    public AppleCarMapFragment appleCarMapFragment;
    public AppleCarAdvancedSearchFragment appleCarAdvancedSearchFragment;
    public AppleCarEditShopFragment appleCarEditShopFragment;
    public AppleCarListShopFragment appleCarListShopFragment;
    /**
     * Sends named requests. Each call in navigate passes this activity as the response callback
     * and a query string built by concatenating key=value pairs; only USER_REQUEST passes a
     * non-null fourth argument.
     */
    public NetworkClient networkClient;
    public WagamachiSearchAppFragment wagamachiSearchAppFragment;
    /**
     * Created once with MEMBER_ID 1 by move_member when useZuttorideMember is false, then reused
     * on every later visit with its first Bundle.
     */
    public MemberCardNewFragment2 memberFragment;
    public FriendsFragment friendsFragment;
    public SettingFragment settingFragment;
    public ContentFragment contentFragment;
    public FooterFragment footerFragment;
    public WebFragment webFragment;
    public ZuttorideWebFragment zuttorideWebFragment;
    public PointFragment pointFragment;
    public PointDetailFragment pointDetailFragment;
    public RoadServiceFragment roadServiceFragment;
    public RoadServiceInputFragment roadServiceInputFragment;
    public ZuttorideMemberLoginFragment zuttorideMemberLoginFragment;
    public MemberCarListFragment memberCarListFragment;
    public MemberCarMenuDialogFragment memberCarMenuFragment;
    public MaintenanceHistoryFragment maintenanceHistoryFragment;
    public MyCarDataFragment myCarDataFragment;
    public OmiseSearchTopFragment omiseSearchTopFragment;
    public OmiseSearchMapFragment omiseSearchMapFragment;
    public OmiseSearchAdvancedFragment omiseSearchAdvancedFragment;
    public OmiseSearchEditShopFragment omiseSearchEditShopFragment;
    public OmiseSearchListShopFragment omiseSearchListShopFragment;
    /**
     * Passed as the INSTALL argument to the FuturePay top and registration screens. move_home sets
     * it to true before rewinding to the top screen.
     */
    public boolean installFlag;
    /**
     * Gates move_access: when false the access screen always receives INFO_ID -1 and the Bundle in
     * data is ignored.
     */
    boolean accessShopEnabled;
    /**
     * Serves two roles: the AppStorage key whose empty value sends signed-in users straight to
     * PointFragment in move_stamp, and the apps_id value in the news request.
     */
    public String appId;
    /**
     * Passed to AppStorage.getInstance to read the member setting list, the per-entry tokens and
     * the value stored under appId.
     */
    private Context appContext;
    Resources resources;
    /**
     * Separate from the getSupportFragmentManager() calls used elsewhere; the footer check and the
     * move_scratch Runnable dereference it, so it must be assigned before those paths run.
     */
    private FragmentManager fragmentManager;
    private OmiseListShopFragment omiseListShopFragment;
    private WagamachiListShopFragment wagamachiListShopFragment;
    private TransferFragment transferFragment;
    private ChangeTransFragment changeTransFragment;
    private MemberInfoFragment memberOldFragment;
    private MemberCardNewFragment memberBarcodeFragment;
    private MemberInfoFragment memberAttrFragment;
    private MemberCardFragment memberCardFragment;
    /**
     * Holds the first-run guide built by move_first_guide with GUIDE_ID 0; each visit replaces it
     * with a new instance.
     */
    private FirstGuideFragment backStackFragment;
    private StampFragment stampFragment;
    private HistoryFragment historyFragment;
    private TimelineFragment timelineFragment;
    private UpdateChecker updateChecker;
    private FacebookFragment facebookFragment;
    private NewsFragment newsFragment;
    private NewsDetailFragment newsDetailFragment;
    /**
     * Replaced by move_coupon_detail and again by move_scratch, which rebuilds the detail screen
     * with the same data.
     */
    private CouponDetailFragment couponScratchFragment;
    /**
     * When non-null at the time of a move_web request, dismissLoadingAndTimer runs before the
     * in-app web screen is reused or created.
     */
    private FragmentCallback lastNotice;
    private TicketDetailFragment ticketDetailFragment;
    private FuturePayRegistFragment futurePayRegistFragment;
    private LoadServiceFragment loadServiceFragment;
    private MyCarLoginFragment myCarLoginFragment;
    /**
     * Read only by move_web: together with callCount being exactly 10 and no Drawer key in the
     * Bundle, a false value lets the existing WebFragment be reused.
     */
    public boolean hasPendingRequest;
    public AppManager appManager;
    public DrawerLayout drawerLayout;
    public DataManager dataManager;
    CookieManager cookieManager;
    public int activeAppType;
    public boolean active;
    public final String logTag;
    public boolean isMemberCardRequested;
    public boolean settingButton;
    public boolean isInitialized;
    boolean couponPending;
    int retryCount;
    public final int REQUEST_CODE_PLAY_SERVICES;
    public final int REQUEST_CODE_LOCATION;
    public final int requestCode;
    public boolean sensorEnabled;
    public float scale;
    public float density;
    /**
     * Entry guard for navigate; while it is true any further navigate call returns at once. Inside
     * navigate it is cleared only by the QR network alert, the invalid-URL dialogs, the coop
     * user-info handler and the banner early exits; every other branch leaves it set.
     */
    private boolean callPending;
    public boolean isLocked;
    public final boolean isDebugBuild;
    public boolean isLoading;
    public boolean isMypageRequested;
    boolean resumeRequested;
    public int callCount;
    public boolean isFinishing;
    /**
     * When true, move_qrcode shows a network-error dialog instead of opening the QR scanner.
     */
    private boolean alertPending;
    /**
     * Started by move_web_shake outside debug mode unless it is already playing; navigate calls it
     * without a null check there.
     */
    public MediaPlayer alertPlayer;
    /**
     * Set by move_news before NEWS_REQUEST is sent; that branch shows no screen itself.
     */
    public boolean isPendingNavigation;
    public boolean skipRefresh;
    public boolean useZuttorideMember;
    /**
     * Written by the zuttoride token walk, true when a request is sent and false when a token is
     * empty, and read one second later by the delayed Runnable that decides whether to show the
     * car list.
     */
    public boolean isMemberInfoFetching;
    public boolean isMemberCardVisible;
    /**
     * Set to true just before the system browser is started by move_web and by plain-link banners
     * in debug mode; move_web_zuttoride and move_web_shake do not set it.
     */
    public boolean openedBrowser;

    // 遷移要求を受けて各画面へ遷移する
    @Override
    public void navigate(String moveFrom, String moveTo, Object data) {
        // Drops a request while an earlier navigation still holds the guard, which stops double
        // taps from opening a screen twice; any path that leaves callPending set keeps later calls
        // blocked until it is cleared.
        if (callPending) return;
        callPending = true;
        // 該当画面に遷移時にクリア処理を実行
        if (timelineFragment != null) timelineFragment = null;
        clearActivity(this);
        // 戻る
        if (moveTo.equals("move_back")) {
            // For move_back, data must be the String name of a back-stack entry; popBackStack with
            // flag 0 pops everything above that entry and keeps the entry itself. No later branch
            // matches move_back, so the call ends in a branch that returns without showing
            // anything.
            String stackName = (String) data;
            getSupportFragmentManager().popBackStack(stackName, 0);
            clearPendingLoad();
        } else if (moveFrom.equals("FooterFragment")) {
            // When the footer asks for a screen, the stack is first rewound to fragment_top unless
            // the last fragment in the manager's list already carries that tag. This assumes at
            // least one fragment is attached: with an empty list get(count - 1) throws, while a
            // null last entry skips the check.
            int count = fragmentManager.getFragments().size();
            Fragment top = fragmentManager.getFragments().get(count - 1);
            if (null != top) {
                if (!top.getTag().equals("fragment_top")) {
                    getSupportFragmentManager().popBackStack("fragment_top", 0);
                } else {
                    clearPendingLoad();
                }
            }
        }

        // 各画面に遷移
        BaseFragment nextFragment = null;
        String nextTag = null;

        if (moveTo.equals("move_app_omise")) { // お店検索アプリへ遷移
            omiseSearchAppFragment = new OmiseSearchAppFragment();
            omiseSearchAppFragment.setRootListener(this);
            nextFragment = omiseSearchAppFragment;
            nextTag = "fragment_app_search_omise";
        } else if (moveTo.equals("move_list_shop")) { // 店舗一覧へ遷移
            // Each list visit builds a new fragment with the Bundle from data as its arguments, so
            // nothing from an earlier list is carried over; skipRefresh is cleared once the
            // replace has been requested.
            omiseListShopFragment = new OmiseListShopFragment();
            omiseListShopFragment.setRootListener(this);
            omiseListShopFragment.setArguments((Bundle) data);
            replaceFragment(omiseListShopFragment, "fragment_list_shop", false, true);
            skipRefresh = false;
            return;
        } else if (moveTo.equals("move_my_list_shop")) { // マイ店舗一覧へ遷移
            sendStoredData();
            omiseMyListShopFragment = new OmiseMyListShopFragment();
            omiseMyListShopFragment.setRootListener(this);
            replaceFragment(omiseMyListShopFragment, "fragment_my_list_shop", false, true);
            return;
        } else if (moveTo.equals("move_edit_shop")) { // 店舗設定へ遷移
            omiseEditShopFragment = new OmiseEditShopFragment();
            omiseEditShopFragment.setRootListener(this);
            replaceFragment(omiseEditShopFragment, "fragment_edit_shop", false, true);
            return;
        } else if (moveTo.equals("move_app_wagamachi")) { // 我が街アプリへ遷移
            wagamachiSearchAppFragment = new WagamachiSearchAppFragment();
            wagamachiSearchAppFragment.setRootListener(this);
            nextFragment = wagamachiSearchAppFragment;
            nextTag = "fragment_app_search_wagamachi";
        } else if (moveTo.equals("move_list_shop_wagamachi")) { // 我が街 一覧へ遷移
            wagamachiListShopFragment = new WagamachiListShopFragment();
            wagamachiListShopFragment.setRootListener(this);
            wagamachiListShopFragment.setArguments((Bundle) data);
            replaceFragment(wagamachiListShopFragment, "fragment_list_shop_wagamachi", false, true);
            skipRefresh = false;
            return;
        } else if (moveTo.equals("move_my_list_shop_wagamachi")) { // 我が街 マイ一覧へ遷移
            sendStoredData();
            wagamachiMyListShopFragment = new WagamachiMyListShopFragment();
            wagamachiMyListShopFragment.setRootListener(this);
            replaceFragment(wagamachiMyListShopFragment, "fragment_my_list_shop_wagamachi", false, true);
            return;
        } else if (moveTo.equals("move_edit_shop_wagamachi")) { // 我が街 店舗設定へ遷移
            wagamachiEditShopFragment = new WagamachiEditShopFragment();
            wagamachiEditShopFragment.setRootListener(this);
            replaceFragment(wagamachiEditShopFragment, "fragment_edit_shop_wagamachi", false, true);
            return;
        } else if (moveTo.equals("move_registration")) { // ユーザ登録へ遷移
            // isMypageRequested picks which registration screen is built; both variants share the
            // fragment_regist_user tag and go through the shared addFragment at the end.
            if (isMypageRequested) {
                mypageRegistUserFragment = new MypageRegistUserFragment();
                mypageRegistUserFragment.setRootListener(this);
                nextFragment = mypageRegistUserFragment;
            } else {
                registUserFragment = new RegistUserFragment();
                registUserFragment.setRootListener(this);
                nextFragment = registUserFragment;
            }
            nextTag = "fragment_regist_user";
        } else if (moveTo.equals("move_transfer")) { // ユーザ情報引継ぎ
            transferFragment = new TransferFragment();
            transferFragment.setRootListener(this);
            nextFragment = transferFragment;
            nextTag = "fragment_transfer";
        } else if (moveTo.equals("move_omise_search_app")) { // お店検索トップへ遷移
            sendStoredData();
            // The search top and apple car top fragments are created once and reused, so their
            // state survives repeat visits; the map branches below dereference these fields and
            // rely on them having been set here first.
            if (omiseSearchTopFragment == null) {
                omiseSearchTopFragment = new OmiseSearchTopFragment();
                omiseSearchTopFragment.setRootListener(this);
            }
            showFragment(omiseSearchTopFragment, "fragment_omise_search_top");
            return;
        } else if (moveTo.equals("move_apple_car_app")) { // アップルカー アプリへ遷移
            sendStoredData();
            if (appleCarTopFragment == null) {
                appleCarTopFragment = new AppleCarTopFragment();
                appleCarTopFragment.setRootListener(this);
            }
            showFragment(appleCarTopFragment, "fragment_apple_car_top");
            return;
        } else if (moveTo.equals("move_list_shop_omise_search")) { // お店検索 一覧へ遷移
            omiseSearchListShopFragment = new OmiseSearchListShopFragment();
            omiseSearchListShopFragment.setRootListener(this);
            replaceFragment(omiseSearchListShopFragment, "fragment_omise_search_list_shop", false, true);
            omiseSearchListShopFragment.busy = false;
            return;
        } else if (moveTo.equals("move_edit_shop_omise_search")) { // お店検索 店舗設定へ遷移
            Bundle b = (Bundle) data;
            omiseSearchEditShopFragment = new OmiseSearchEditShopFragment();
            omiseSearchEditShopFragment.setRootListener(this);
            omiseSearchEditShopFragment.setArguments(b);
            replaceFragment(omiseSearchEditShopFragment, "fragment_omise_search_edit_shop", false, true);
            return;
        } else if (moveTo.equals("move_list_shop_apple_car")) { // アップルカー 一覧へ遷移
            appleCarListShopFragment = new AppleCarListShopFragment();
            appleCarListShopFragment.setRootListener(this);
            replaceFragment(appleCarListShopFragment, "fragment_apple_car_list_shop", false, true);
            appleCarListShopFragment.clicking = false;
            return;
        } else if (moveTo.equals("move_edit_shop_apple_car")) { // アップルカー 店舗設定へ遷移
            Bundle b = (Bundle) data;
            appleCarEditShopFragment = new AppleCarEditShopFragment();
            appleCarEditShopFragment.setRootListener(this);
            appleCarEditShopFragment.setArguments(b);
            replaceFragment(appleCarEditShopFragment, "fragment_app_search_omise", false, true);
            return;
        } else if (moveTo.equals("move_advanced_search")) { // お店検索 詳細条件へ遷移
            // The advanced-search fragments are cached, so repeat visits show the same instance
            // with whatever conditions it already holds.
            if (omiseSearchAdvancedFragment == null) {
                omiseSearchAdvancedFragment = new OmiseSearchAdvancedFragment();
                omiseSearchAdvancedFragment.setRootListener(this);
            }
            replaceFragment(omiseSearchAdvancedFragment, "fragment_omise_search_advanced_search", true, true);
            return;
        } else if (moveTo.equals("move_advanced_search_apple_car")) { // アップルカー 詳細条件へ遷移
            if (appleCarAdvancedSearchFragment == null) {
                appleCarAdvancedSearchFragment = new AppleCarAdvancedSearchFragment();
                appleCarAdvancedSearchFragment.setRootListener(this);
            }
            replaceFragment(appleCarAdvancedSearchFragment, "fragment_apple_car_advanced_search", true, true);
            return;
        } else if (moveTo.equals("move_map_search_omise_search")) { // Map検索へ遷移
            // The map fragment receives data as arguments only on first creation; later visits
            // reuse it with its first Bundle. Afterwards the search top screen's actionLocked flag
            // is released, which needs omiseSearchTopFragment to have been created by
            // move_omise_search_app.
            if (omiseSearchMapFragment == null) {
                omiseSearchMapFragment = new OmiseSearchMapFragment();
                omiseSearchMapFragment.setRootListener(this);
                omiseSearchMapFragment.setArguments((Bundle) data);
            }
            replaceFragment(omiseSearchMapFragment, "fragment_omise_search_map", true, true);
            omiseSearchTopFragment.actionLocked = false;
            return;
        } else if (moveTo.equals("move_map_apple_car")) { // アップルカー Map検索へ遷移
            // Same pattern as the search map: data becomes the arguments only when the fragment is
            // first built, and appleCarTopFragment must already exist for its actionLocked flag to
            // be released.
            if (appleCarMapFragment == null) {
                appleCarMapFragment = new AppleCarMapFragment();
                appleCarMapFragment.setRootListener(this);
                appleCarMapFragment.setArguments((Bundle) data);
            }
            replaceFragment(appleCarMapFragment, "fragment_apple_car_map", true, true);
            appleCarTopFragment.actionLocked = false;
            return;
        } else if (moveTo.equals("move_attr") || moveTo.equals("move_attr_shop")) { // 会員属性へ遷移
            // Both move_attr and move_attr_shop build a new MemberInfoFragment with MEMBER_ID 3;
            // move_member_old uses the same class with MEMBER_ID 1 and caches it.
            memberAttrFragment = new MemberInfoFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("MEMBER_ID", 3);
            memberAttrFragment.setArguments(bundle);
            memberAttrFragment.setRootListener(this);
            nextFragment = memberAttrFragment;
            nextTag = "fragment_member_attr";
        } else if (moveTo.equals("move_futurepay_top")) { // FuturePay トップへ遷移
            // Each FuturePay screen is built fresh. The top and registration screens receive
            // installFlag as INSTALL, and the registration screen's REGISTRATION flag is false for
            // move_futurepay_carduser and true for move_futurepay_regist, though both share the
            // fragment_futurepay_regist tag.
            FuturePayTopFragment futurePayTopFragment = new FuturePayTopFragment();
            futurePayTopFragment.setRootListener(this);
            Bundle bundle = new Bundle();
            bundle.putBoolean("INSTALL", installFlag);
            futurePayTopFragment.setArguments(bundle);
            showFragment(futurePayTopFragment, "fragment_futurepay_top");
            return;
        } else if (moveTo.equals("move_futurepay_carduser")) { // カード登録済会員へ遷移
            futurePayRegistFragment = new FuturePayRegistFragment();
            futurePayRegistFragment.setRootListener(this);
            Bundle bundle = new Bundle();
            bundle.putBoolean("REGISTRATION", false);
            bundle.putBoolean("INSTALL", installFlag);
            futurePayRegistFragment.setArguments(bundle);
            showFragment(futurePayRegistFragment, "fragment_futurepay_regist");
            return;
        } else if (moveTo.equals("move_futurepay_regist")) { // カード情報登録へ遷移
            futurePayRegistFragment = new FuturePayRegistFragment();
            futurePayRegistFragment.setRootListener(this);
            Bundle bundle = new Bundle();
            bundle.putBoolean("INSTALL", installFlag);
            bundle.putBoolean("REGISTRATION", true);
            futurePayRegistFragment.setArguments(bundle);
            showFragment(futurePayRegistFragment, "fragment_futurepay_regist");
            return;
        } else if (moveTo.equals("move_futurepay_detail")) { // カード情報詳細へ遷移
            FuturePayDetailFragment detailFragment = new FuturePayDetailFragment();
            detailFragment.setRootListener(this);
            showFragment(detailFragment, "fragment_futurepay_detail");
            return;
        } else if (moveTo.equals("move_futurepay_history")) { // 利用履歴一覧へ遷移
            FuturePayHistoryFragment historyListFragment = new FuturePayHistoryFragment();
            historyListFragment.setRootListener(this);
            showFragment(historyListFragment, "fragment_futurepay_history");
            return;
        } else if (moveTo.equals("move_home")) { // トップへ戻る
            // Clears pending loads, marks installFlag, runs sendStoredData and then rewinds to
            // fragment_top while keeping that entry on the stack.
            clearPendingLoad();
            installFlag = true;
            sendStoredData();
            getSupportFragmentManager().popBackStack("fragment_top", 0);
            return;
        } else if (moveTo.equals("move_member")) { // 会員画面へ遷移
            // Without the zuttoride member flag the member screen is one cached
            // MemberCardNewFragment2 built with MEMBER_ID 1 and shown under MOVE_MEMBER.
            if (!useZuttorideMember) {
                if (memberFragment == null) {
                    memberFragment = new MemberCardNewFragment2();
                    memberFragment.setRootListener(this);
                    Bundle bundle = new Bundle();
                    bundle.putInt("MEMBER_ID", 1);
                    memberFragment.setArguments(bundle);
                }
                showFragment(memberFragment, "MOVE_MEMBER");
                return;
            }

            // Zuttoride path: the comma-separated setting list from AppStorage is walked entry by
            // entry, and each entry's stored token decides between showing the login screen and
            // sending ZUTTORIDE_MEMBER_INFO with that token and the user id.
            sessionStore.reset();
            String[] list = AppStorage.getInstance(appContext).getSettingList().split(",");
            final Bundle bundle = new Bundle();

            // String.split returns one empty entry for an empty string and drops trailing empty
            // entries, so this array is empty only when the stored list consists solely of commas;
            // only then is the fallback login screen after the loop reached.
            if (list.length != 0) {
                // With several entries the loop can both show the login screen and send requests,
                // each request also showing the loading dialog. isMemberInfoFetching ends with the
                // result of the last entry: tokens for entries [a, b] of "t1" and "" send one
                // request and then leave the flag false.
                for (int i = 0; i < list.length; i++) {
                    String exId = list[i];
                    String value = AppStorage.getInstance(appContext).getToken(exId);
                    if (value.equals("")) {
                        isMemberInfoFetching = false;
                        isMemberCardVisible = false;
                        bundle.putBoolean("ICON_MENU", true);
                        zuttorideMemberLoginFragment = new ZuttorideMemberLoginFragment();
                        zuttorideMemberLoginFragment.setArguments(bundle);
                        zuttorideMemberLoginFragment.setRootListener(this);
                        showFragment(zuttorideMemberLoginFragment, "fragment_zuttoride_member_login");
                    } else {
                        isMemberInfoFetching = true;
                        showLoadingDialog(true);
                        String query = "&token=" + value + "&mobile_number=" + userInfo.getId();
                        networkClient.send("ZUTTORIDE_MEMBER_INFO", this, query, null);
                    }
                }
                // One second after the loop, the car list is shown only if the last entry had a
                // token. The delay is fixed and does not wait for the ZUTTORIDE_MEMBER_INFO reply.
                // The list fragment is cached, so the shared bundle, which holds ICON_MENU only if
                // some entry lacked a token, becomes its arguments on first creation only.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isMemberInfoFetching) {
                            if (memberCarListFragment == null) {
                                memberCarListFragment = new MemberCarListFragment();
                                memberCarListFragment.setArguments(bundle);
                                memberCarListFragment.setRootListener(RootActivityImpl.this);
                            }
                            showFragment(memberCarListFragment, "fragment_list_member_car");
                        }
                    }
                }, 1000);
                return;
            }

            // Reached only when the split produced no entries; the login screen then gets the
            // bundle as created above, without ICON_MENU.
            zuttorideMemberLoginFragment = new ZuttorideMemberLoginFragment();
            zuttorideMemberLoginFragment.setArguments(bundle);
            zuttorideMemberLoginFragment.setRootListener(this);
            showFragment(zuttorideMemberLoginFragment, "fragment_zuttoride_member_login");
            return;
        } else if (moveTo.equals("move_member_old")) { // 会員画面へ遷移
            // Cached like the card screen, with MEMBER_ID 1 and the MOVE_MEMBER_OLD tag.
            if (memberOldFragment == null) {
                memberOldFragment = new MemberInfoFragment();
                memberOldFragment.setRootListener(this);
                Bundle bundle = new Bundle();
                bundle.putInt("MEMBER_ID", 1);
                memberOldFragment.setArguments(bundle);
            }
            showFragment(memberOldFragment, "MOVE_MEMBER_OLD");
            return;
        } else if (moveTo.equals("move_first_guide")) { // 初回ガイドへ遷移
            // Pauses the calling thread for 200 ms before the guide opens; an interrupt only cuts
            // the pause short and is otherwise ignored, so the guide still opens.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

            isFinishing = true;
            Bundle bundle = new Bundle();
            // GUIDE_ID 0 selects the first-run guide; move_guide builds the same fragment class
            // with GUIDE_ID 1 and adds it instead of showing it.
            bundle.putInt("GUIDE_ID", 0);
            backStackFragment = new FirstGuideFragment();
            backStackFragment.setArguments(bundle);
            backStackFragment.setRootListener(this);
            showFragment(backStackFragment, "fragment_first_guide");
            return;
        } else if (moveTo.equals("move_stamp")) { // スタンプ・ポイントへ遷移
            // Signed-in users go through the point flow, everyone else through the stamp flow.
            if (appConfig.isSignedIn()) {
                // An empty AppStorage value under appId shows PointFragment at once without any
                // network call.
                if (AppStorage.getInstance(appContext).getStringValue(appId).equals("")) {
                    if (pointFragment == null) {
                        pointFragment = new PointFragment();
                        pointFragment.setRootListener(this);
                    }
                    showFragment(pointFragment, "fragment point");
                    return;
                }

                if (pointDetailFragment == null) {
                    pointDetailFragment = new PointDetailFragment();
                    pointDetailFragment.setRootListener(this);
                }

                // The loading dialog stays up while the point request is in flight; the detail
                // fragment is prepared beforehand so the poll can show it directly.
                showLoadingDialog(true);

                String pointData = "&users_id=" + userInfo.getId();
                pointInfo.status = null;
                networkClient.send("GET_POINT", this, pointData, null);

                final Handler handler = new Handler();

                // ポイント取得結果が届くまで待って画面を切り替える
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // pointInfo is static, so its status is cleared before the request and
                        // the poll waits for the new GET_POINT reply.
                        if (pointInfo.status != null) {
                            // Removing this Runnable from the handler before switching screens
                            // keeps any queued repeat from showing a second screen.
                            handler.removeCallbacks(this);

                            // Status "100" opens the point detail screen; any other non-null
                            // status falls back to PointFragment, created here if none is cached.
                            if (pointInfo.status.equals("100")) {
                                showFragment(pointDetailFragment, "fragment_point_detail");
                            } else {
                                if (pointFragment == null) {
                                    pointFragment = new PointFragment();
                                    pointFragment.setRootListener(RootActivityImpl.this);
                                }
                                showFragment(pointFragment, "fragment_point");
                            }
                            return;
                        }
                        // Until a status arrives the check repeats every 200 ms with no upper
                        // bound, so a reply that never sets status keeps the poll running.
                        // Timeline: first check 800 ms after sending, then at 1000, 1200, 1400 ms
                        // and so on.
                        handler.postDelayed(this, 200);
                    }
                };

                // The first check waits 800 ms so the reply has a chance to arrive before polling
                // starts.
                long delay = 800;
                handler.postDelayed(r, delay);
                return;
            } else {
                if (stampFragment == null) {
                    stampFragment = new StampFragment();
                    stampFragment.setRootListener(this);
                }

                showLoadingDialog(true);

                // The stamp screen is shown a fixed 2000 ms after STAMP_REQUEST is sent, whether
                // or not the reply has arrived; nothing in this branch waits on the response.
                String stampData = "users_id=" + userInfo.getId();
                networkClient.send("STAMP_REQUEST", this, stampData, null);

                Handler handler = new Handler();

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        showFragment(stampFragment, "fragment_stamp");
                    }
                };

                long delay = 2000;
                handler.postDelayed(r, delay);
            }

            return;
        } else if (moveTo.equals("move_point_detail")) { // ポイント詳細へ遷移
            // The point detail and point screens are cached, so these direct branches reuse the
            // instances also used by the stamp flow's poll.
            if (pointDetailFragment == null) {
                pointDetailFragment = new PointDetailFragment();
                pointDetailFragment.setRootListener(this);
            }
            showFragment(pointDetailFragment, "fragment_point_detail");
            return;
        } else if (moveTo.equals("move_point")) { // ポイントへ遷移
            if (pointFragment == null) {
                pointFragment = new PointFragment();
                pointFragment.setRootListener(this);
            }
            showFragment(pointFragment, "fragment_point");
            return;
        } else if (moveTo.equals("move_member_barcode")) { // 会員バーコードへ遷移
            // data must be a String or null. A null or empty barcode stores an empty barcodeValue
            // on the cached MemberCardNewFragment, and submitting is cleared before each replace.
            String barcode = (String) data;

            if (memberBarcodeFragment == null) {
                memberBarcodeFragment = new MemberCardNewFragment();
                memberBarcodeFragment.setRootListener(this);
            }

            if (barcode != null && !barcode.equals("")) {
                memberBarcodeFragment.barcodeValue = barcode;
            } else {
                memberBarcodeFragment.barcodeValue = "";
            }

            memberBarcodeFragment.submitting = false;
            replaceFragment(memberBarcodeFragment, "fragment_member_barcode", false, true);
            return;
        } else if (moveTo.equals("move_qrcode")) { // QRコードへ遷移
            if (alertPending) {
                // No screen opens on this path, so the guard is released here to let the user
                // retry once the dialog is closed.
                callPending = false;
                String errorTitle = resources.getString(R.string.dialog_error_title);
                String errorText = resources.getString(R.string.dialog_stamp_network_error);
                String errorCancel = resources.getString(R.string.dialog_button_ok);

                showAlertDialog(errorTitle, errorText, errorCancel);
                return;
            }

            // The QR and barcode scanners are built fresh on every visit rather than cached.
            QrCodeFragment qrCodeFragment = new QrCodeFragment();
            qrCodeFragment.setRootListener(this);
            showFragment(qrCodeFragment, "fragment_qrcode");
            return;
        } else if (moveTo.equals("move_barcode")) { // バーコードへ遷移
            BarcodeFragment barcodeFragment = new BarcodeFragment();
            barcodeFragment.setRootListener(this);
            showFragment(barcodeFragment, "fragment_barcode");
            return;
        } else if (moveTo.equals("move_timeline")) { // タイムラインへ遷移
            if (timelineFragment == null) {
                timelineFragment = new TimelineFragment();
                timelineFragment.setRootListener(this);
            }
            // Arguments are set on each visit, so the Bundle in data is what the new timeline
            // fragment receives.
            timelineFragment.setArguments((Bundle) data);
            showFragment(timelineFragment, "fragment_timeline");
            return;
        } else if (moveTo.equals("move_reserve")) { // 予約へ遷移
            ReserveFragment reserveFragment = new ReserveFragment();
            reserveFragment.setArguments((Bundle) data);
            reserveFragment.setRootListener(this);
            showFragment(reserveFragment, "fragment_reserve");
            return;
        } else if (moveTo.equals("move_timeline_detail")) { // タイムライン詳細へ遷移
            TimelineDetailFragment timelineDetailFragment = new TimelineDetailFragment();
            timelineDetailFragment.setRootListener(this);
            showFragment(timelineDetailFragment, "fragment_timeline_detail");
            return;
        } else if (moveTo.equals("move_timeline_editor")) { // タイムラインへ遷移
            // Unlike move_timeline, the editor variant builds a fresh fragment and adds it instead
            // of going through showFragment.
            timelineFragment = new TimelineFragment();
            timelineFragment.setArguments((Bundle) data);
            timelineFragment.setRootListener(this);
            addFragment(timelineFragment, "fragment_timeline", false, false);
            return;
        } else if (moveTo.equals("move_ticket_detail")) { // チケット詳細へ遷移
            ticketDetailFragment = new TicketDetailFragment();
            ticketDetailFragment.setArguments((Bundle) data);
            ticketDetailFragment.setRootListener(this);
            showFragment(ticketDetailFragment, "fragment_ticket_detail");
            return;
        } else if (moveTo.equals("move_news")) { // ニュース一覧へ遷移
            if (newsFragment == null) {
                newsFragment = new NewsFragment();
                newsFragment.setRootListener(this);
            }
            // The cached news fragment is not shown by this branch; it only flags the pending
            // navigation and sends NEWS_REQUEST with apps_id and users_id.
            isPendingNavigation = true;
            String newsData = "apps_id=" + appId + "&users_id=" + userInfo.getId();
            networkClient.send("NEWS_REQUEST", this, newsData, null);
            return;
        } else if (moveTo.equals("move_facebook")) { // Facebookへ遷移
            if (facebookFragment == null) {
                facebookFragment = new FacebookFragment();
                facebookFragment.setRootListener(this);
            }
            showFragment(facebookFragment, "fragment_facebook");
            return;
        } else if (moveTo.equals("move_news_detail")) { // ニュース詳細へ遷移
            newsDetailFragment = new NewsDetailFragment();
            newsDetailFragment.setArguments((Bundle) data);
            newsDetailFragment.setRootListener(this);
            showFragment(newsDetailFragment, "fragment_news_detail");
            return;
        } else if (moveTo.equals("move_web")) { // Web画面へ遷移
            // data must be a Bundle carrying MOVE_URL. With OPENWEB or appDebug, the resolved URL
            // goes to the system browser when it starts with http, which also covers https; any
            // other value shows an error dialog and releases the guard.
            Bundle bundle = (Bundle) data;

            if (appDebug || bundle.containsKey("OPENWEB")) {
                // 外部ブラウザで開く
                String url = resolveUrl(bundle.getString("MOVE_URL"));

                if (url.startsWith("http")) {
                    openedBrowser = true;
                    Uri uri = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                    return;
                }

                callPending = false;
                String errorTitle = resources.getString(R.string.dialog_error_title);
                String errorText = resources.getString(R.string.dialog_address_enabled);
                String errorCancel = resources.getString(R.string.dialog_button_close);

                // setCancelable(false) is applied to the shown dialog, so it closes only through
                // its button, whose listener adds nothing beyond the default dismiss. The same
                // dialog is built by the zuttoride, shake and banner branches.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(errorTitle);
                alertDialog.setMessage(errorText);
                alertDialog.setPositiveButton(errorCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show().setCancelable(false);
                return;
            }

            // A pending notice's loading indicator and timer are stopped before the in-app web
            // screen is reused or created.
            if (lastNotice != null) {
                dismissLoadingAndTimer();
            }

            // Reuse path: with no pending request, callCount exactly 10 and no Drawer key, the
            // existing WebFragment receives the new Bundle through updateArguments, or openUrl
            // opens MOVE_URL if none exists yet. Any other combination, such as callCount 9 or a
            // Drawer key, builds a new WebFragment below.
            if (!hasPendingRequest && callCount == 10 && !bundle.containsKey("Drawer")) {
                if (webFragment == null) {
                    openUrl(bundle.getString("MOVE_URL"), bundle);
                    return;
                }
                webFragment.updateArguments(bundle);
                return;
            }

            webFragment = new WebFragment();
            webFragment.setArguments(bundle);
            webFragment.setRootListener(this);
            // A new WebFragment replaces the current screen normally but is added on top when
            // isMypageRequested is set.
            if (!isMypageRequested) {
                replaceFragment(webFragment, "fragment_web", false, true);
            } else {
                addFragment(webFragment, "fragment_web", false, true);
            }
            // The web screen has been shown above, so the common addFragment call at the end of
            // the method is not reached.
            return;
        } else if (moveTo.equals("move_web_zuttoride")) { // Web画面へ遷移
            // Outside debug mode a ZuttorideWebFragment is queued for the shared addFragment at
            // the end; in debug mode the resolved URL goes to the external browser as in move_web,
            // without setting openedBrowser.
            if (!appDebug) {
                zuttorideWebFragment = new ZuttorideWebFragment();
                zuttorideWebFragment.setArguments((Bundle) data);
                zuttorideWebFragment.setRootListener(this);
                nextFragment = zuttorideWebFragment;
                nextTag = "fragment_web_zuttoride";
            } else {
                String url = resolveUrl(((Bundle) data).getString("MOVE_URL"));

                if (url.startsWith("http")) {
                    Uri uri = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                    return;
                }

                callPending = false;
                String errorTitle = resources.getString(R.string.dialog_error_title);
                String errorText = resources.getString(R.string.dialog_address_enabled);
                String errorCancel = resources.getString(R.string.dialog_button_close);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(errorTitle);
                alertDialog.setMessage(errorText);
                alertDialog.setPositiveButton(errorCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show().setCancelable(false);
                return;
            }
        } else if (moveTo.equals("move_web_shake")) { // Web画面へ遷移
            // Outside debug mode the web screen replaces the current one and alertPlayer starts
            // unless already playing. In debug mode MOVE_URL is checked and opened as given,
            // without resolveUrl.
            if (!appDebug) {
                Bundle bundle = (Bundle) data;
                webFragment = new WebFragment();
                webFragment.setArguments(bundle);
                webFragment.setRootListener(this);

                replaceFragment(webFragment, "fragment_web", false, true);

                if (!alertPlayer.isPlaying()) {
                    alertPlayer.start();
                }
                return;
            }

            String url = ((Bundle) data).getString("MOVE_URL");

            if (url.startsWith("http")) {
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                return;
            }

            callPending = false;
            String errorTitle = resources.getString(R.string.dialog_error_title);
            String errorText = resources.getString(R.string.dialog_address_enabled);
            String errorCancel = resources.getString(R.string.dialog_button_close);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(errorTitle);
            alertDialog.setMessage(errorText);
            alertDialog.setPositiveButton(errorCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show().setCancelable(false);
            return;
        } else if (moveTo.equals("move_introduce")) { // ともだち紹介へ遷移
            // The friends screen is cached and reused; the coupon list below is built fresh on
            // every visit.
            if (friendsFragment == null) {
                friendsFragment = new FriendsFragment();
                friendsFragment.setRootListener(this);
            }
            showFragment(friendsFragment, "fragment_introduce");
            return;
        } else if (moveTo.equals("move_coupon")) { // クーポンへ遷移
            CouponFragment couponFragment = new CouponFragment();
            couponFragment.setRootListener(this);
            showFragment(couponFragment, "fragment_coupon");
            return;
        } else if (moveTo.equals("move_coupon_detail")) { // クーポン詳細へ遷移
            couponScratchFragment = new CouponDetailFragment();
            couponScratchFragment.setArguments((Bundle) data);
            couponScratchFragment.setRootListener(this);
            showFragment(couponScratchFragment, "fragment_coupon_detail");
            return;
        } else if (moveTo.equals("move_scratch")) { // スクラッチ後にクーポン詳細を開き直す
            // Posted to the main looper so the pop and re-add run after the current call returns.
            // popBackStack removes the topmost back-stack entry, then a new CouponDetailFragment
            // with the same data is added. The Runnable can read data because the parameter is
            // never reassigned, which makes it effectively final.
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            fragmentManager.popBackStack();
                            couponScratchFragment = new CouponDetailFragment();
                            couponScratchFragment.setArguments((Bundle) data);
                            couponScratchFragment.setRootListener(RootActivityImpl.this);
                            addFragment(couponScratchFragment, "fragment_coupon_detail", false, true);
                        }
                    });
            return;
        } else if (moveTo.equals("move_shop_member")) { // 店舗へ遷移
            // move_shop_member and move_shop queue different fragment classes under the same
            // fragment_shop tag through the shared addFragment.
            Bundle bundle = (Bundle) data;
            ShopMemberFragment shopMemberFragment = new ShopMemberFragment();
            nextFragment = shopMemberFragment;
            shopMemberFragment.setArguments(bundle);
            shopMemberFragment.setRootListener(this);
            nextTag = "fragment_shop";
        } else if (moveTo.equals("move_shop")) { // 店舗へ遷移
            Bundle bundle = (Bundle) data;

            ShopFragment shopFragment = new ShopFragment();
            nextFragment = shopFragment;
            shopFragment.setArguments(bundle);
            shopFragment.setRootListener(this);

            bundle.getInt("CATEGORY_ID");

            nextTag = "fragment_shop";
        } else if (moveTo.equals("move_category")) { // 店舗カテゴリーへ遷移
            Bundle bundle = (Bundle) data;
            CategoryFragment categoryFragment = new CategoryFragment();
            nextFragment = categoryFragment;
            categoryFragment.setArguments(bundle);
            categoryFragment.setRootListener(this);
            nextTag = "fragment_category";
        } else if (moveTo.equals("move_access")) { // アクセスへ遷移
            Bundle bundle2;
            // The shop id is forwarded only when accessShopEnabled and
            // appConfig.isDisplayEnabled() are both true. For example, enabled with display off
            // gives INFO_ID -1 and data is ignored. The access screen is added directly rather
            // than through the shared call.
            if (accessShopEnabled) {
                isFooterVisible = appConfig.isDisplayEnabled();
                Bundle bundle = (Bundle) data;

                int id = isFooterVisible ? bundle.getInt("shop_id") : 0;

                if (isFooterVisible) {
                    bundle2 = new Bundle();
                    bundle2.putInt("shop_id", id);
                } else {
                    bundle2 = new Bundle();
                    bundle2.putInt("INFO_ID", -1);
                }
            } else {
                bundle2 = new Bundle();
                bundle2.putInt("INFO_ID", -1);
            }

            AccessFragment accessFragment = new AccessFragment();
            accessFragment.setArguments(bundle2);
            accessFragment.setRootListener(this);
            addFragment(accessFragment, "fragment_access", false, true);
            return;
        } else if (moveTo.equals("move_access_branch")) { // アクセス支店へ遷移
            // move_access_branch and move_branch queue the same AccessFragment class with data as
            // arguments, differing only in tag.
            AccessFragment accessFragment = new AccessFragment();
            nextFragment = accessFragment;
            accessFragment.setArguments((Bundle) data);
            accessFragment.setRootListener(this);
            nextTag = "fragment_access_branch";
        } else if (moveTo.equals("move_branch")) { // 支店へ遷移
            AccessFragment accessFragment = new AccessFragment();
            nextFragment = accessFragment;
            accessFragment.setArguments((Bundle) data);
            accessFragment.setRootListener(this);
            nextTag = "fragment_branch";
        } else if (moveTo.equals("move_menu_category")) { // メニューカテゴリーへ遷移
            // moveFrom is used as the tag, so the entry is named after the calling screen rather
            // than the menu list.
            MenuListFragment menuListFragment = new MenuListFragment();
            menuListFragment.setRootListener(this);
            addFragment(menuListFragment, moveFrom, false, true);
            return;
        } else if (moveTo.equals("move_menu_detail")) { // メニュー詳細へ遷移
            MenuDetailFragment menuDetailFragment = new MenuDetailFragment();
            nextFragment = menuDetailFragment;
            menuDetailFragment.setArguments((Bundle) data);
            menuDetailFragment.setRootListener(this);
            nextTag = "fragment_menu_detail";
        } else if (moveTo.equals("move_menu")) { // メニューへ遷移
            MenuFragment menuFragment = new MenuFragment();
            nextFragment = menuFragment;
            menuFragment.setArguments((Bundle) data);
            menuFragment.setRootListener(this);
            nextTag = "fragment_menu";
        } else if (moveTo.equals("move_setting")) { // 設定へ遷移
            settingFragment = new SettingFragment();
            settingFragment.setRootListener(this);
            nextFragment = settingFragment;
            nextTag = "fragment_setting";
        } else if (moveTo.equals("move_settingtrans")) { // 受取方法変更へ遷移
            // move_settingtrans and move_changetrans queue different fragments under the same
            // fragment_changetrans tag.
            SettingTransFragment settingTransFragment = new SettingTransFragment();
            nextFragment = settingTransFragment;
            settingTransFragment.setRootListener(this);
            nextTag = "fragment_changetrans";
        } else if (moveTo.equals("move_changetrans")) {
            changeTransFragment = new ChangeTransFragment();
            changeTransFragment.setRootListener(this);
            nextFragment = changeTransFragment;
            nextTag = "fragment_changetrans";
        } else if (moveTo.equals("move_faq")) { // FAQへ遷移
            // FAQ and how-to share SettingTableFragment and the fragment_setting_table tag;
            // SETTING_ID 0 selects FAQ and 1 the how-to, and the last addFragment flag differs
            // between them.
            Bundle bundle = new Bundle();
            bundle.putInt("SETTING_ID", 0);
            SettingTableFragment settingTableFragment = new SettingTableFragment();
            settingTableFragment.setArguments(bundle);
            settingTableFragment.setRootListener(this);
            addFragment(settingTableFragment, "fragment_setting_table", false, true);
            return;
        } else if (moveTo.equals("move_howto")) { // 使い方ガイドへ遷移
            Bundle bundle = new Bundle();
            bundle.putInt("SETTING_ID", 1);
            SettingTableFragment settingTableFragment = new SettingTableFragment();
            settingTableFragment.setArguments(bundle);
            settingTableFragment.setRootListener(this);
            addFragment(settingTableFragment, "fragment_setting_table", false, false);
            return;
        } else if (moveTo.equals("move_guide")) { // ガイド用画像画面へ遷移
            Bundle bundle = new Bundle();
            bundle.putInt("GUIDE_ID", 1);
            FirstGuideFragment guideFragment = new FirstGuideFragment();
            guideFragment.setArguments(bundle);
            guideFragment.setRootListener(this);
            addFragment(guideFragment, "fragment_guide", false, false);
            return;
        } else if (moveTo.equals("move_rule")) { // 利用規約へ遷移
            Bundle bundle = new Bundle();
            bundle.putInt("ACCESS", 1);
            // The terms and privacy branches pass the URL from accountSettings to openUrl with
            // ACCESS stored as the int 1.
            String url = accountSettings.termsUrl;
            openUrl(url, bundle);
            return;
        } else if (moveTo.equals("move_privacy")) { // プライバシーポリシーへ遷移
            Bundle bundle = new Bundle();
            bundle.putInt("ACCESS", 1);
            String url = accountSettings.privacyUrl;
            openUrl(url, bundle);
            return;
        } else if (moveTo.equals("move_license")) { // ライセンスへ遷移
            Bundle bundle = new Bundle();
            bundle.putInt("SETTING_ID", 1);
            // The license screen is added with SETTING_ID 1, the same value the how-to and
            // timeline how-to screens use for their own fragment classes.
            LicenseFragment licenseFragment = new LicenseFragment();
            licenseFragment.setArguments(bundle);
            licenseFragment.setRootListener(this);
            addFragment(licenseFragment, "fragment_license", false, false);
            return;
        } else if (moveTo.equals("move_contact")) { // 問い合わせへ遷移
            Bundle bundle = (Bundle) data;
            String address = appSettings.contactAddress;
            // Builds a mailto Intent to appSettings.contactAddress and opens a chooser. The body
            // is the configured contactBody, then the user name, a content heading, a separator,
            // the OS release, manufacturer and model, and the app name.
            Uri uriData = Uri.fromParts("mailto", address, null);

            Intent mail = new Intent(Intent.ACTION_SENDTO, uriData);
            mail.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.subject_email));

            StringBuilder builder = new StringBuilder();
            builder.append(appSettings.contactBody);
            builder.append("\n \n"
                    + resources.getString(R.string.username_email)
                    + userInfo.getUserName());
            builder.append("\n"
                    + resources.getString(R.string.content_email));
            builder.append("\n\n_____________________________");
            builder.append("\n"
                    + resources.getString(R.string.info_phone));
            builder.append("\n\n"
                    + resources.getString(R.string.os_phone)
                    + "Android - "
                    + Build.VERSION.RELEASE);
            builder.append("\n"
                    + resources.getString(R.string.info_version)
                    + Build.MANUFACTURER
                    + " - "
                    + Build.MODEL);

            // When data is a Bundle with IS_APP_OMISE_SEARCH true, the user number is left out of
            // the body; null data gives the full form that includes it.
            if (bundle != null && bundle.getBoolean("IS_APP_OMISE_SEARCH")) {
                builder.append("\n"
                        + resources.getString(R.string.name_app)
                        + appConfig.getAppName());
            } else {
                builder.append("\n"
                        + resources.getString(R.string.usernumber_phone)
                        + userInfo.getId());
                builder.append("\n"
                        + resources.getString(R.string.name_app)
                        + appConfig.getAppName());
            }

            // The app version from updateChecker is appended last, followed by a newline.
            StringBuilder versionText = new StringBuilder();
            versionText.append("\n")
                    .append(resources.getString(R.string.version_app))
                    .append(updateChecker.versionName);
            builder.append(versionText.toString()).append("\n");

            mail.putExtra(Intent.EXTRA_TEXT, builder.toString());
            startActivity(Intent.createChooser(mail, null));
            return;
        } else if (moveTo.equals("move_timeline_howto")) { // タイムライン使い方ガイドへ遷移
            Bundle bundle = new Bundle();
            bundle.putInt("SETTING_ID", 1);
            SettingDetailFragment settingDetailFragment = new SettingDetailFragment();
            settingDetailFragment.setArguments(bundle);
            settingDetailFragment.setRootListener(this);
            // The timeline how-to uses SettingDetailFragment with SETTING_ID 1 and differs from
            // move_setting_detail in the addFragment flags and in building its own Bundle instead
            // of taking data.
            addFragment(settingDetailFragment, "fragment_setting_detail", true, true);
            return;
        } else if (moveTo.equals("move_web_a2w")) { // a2wウェブページへ遷移
            Bundle bundle = new Bundle();
            // The a2w and c2w pages open fixed URLs from string resources with an empty Bundle.
            String url = this.resources.getString(R.string.a2w_url_976);
            openUrl(url, bundle);
            return;
        } else if (moveTo.equals("move_web_c2w")) { // c2wウェブページへ遷移
            Bundle bundle = new Bundle();
            String url = this.resources.getString(R.string.c2w_url_976);
            openUrl(url, bundle);
            return;
        } else if (moveTo.equals("move_setting_detail")) { // 設定詳細へ遷移
            SettingDetailFragment settingDetailFragment = new SettingDetailFragment();
            settingDetailFragment.setArguments((Bundle) data);
            settingDetailFragment.setRootListener(this);
            addFragment(settingDetailFragment, "fragment_setting_detail", false, false);
            return;
        } else if (moveTo.equals("move_mypage")) { // マイページチュートリアルへ遷移
            CtcTutorialFragment tutorialFragment = new CtcTutorialFragment();
            tutorialFragment.setRootListener(this);
            addFragment(tutorialFragment, "fragment_ctc_tutorial", false, false);
            return;
        } else if (moveTo.equals("move_loadservice")) { // ロードサービスへ遷移
            // Load and road service screens, and the road service input, are rebuilt on every
            // visit with data as arguments, replacing the cached references.
            loadServiceFragment = new LoadServiceFragment();
            loadServiceFragment.setArguments((Bundle) data);
            loadServiceFragment.setRootListener(this);
            showFragment(loadServiceFragment, "fragment_load_service");
            return;
        } else if (moveTo.equals("move_road_service")) { // ロードサービスへ遷移
            roadServiceFragment = new RoadServiceFragment();
            roadServiceFragment.setArguments((Bundle) data);
            roadServiceFragment.setRootListener(this);
            showFragment(roadServiceFragment, "fragment_road_service");
            return;
        } else if (moveTo.equals("move_road_service_input")) { // ロードサービス入力へ遷移
            roadServiceInputFragment = new RoadServiceInputFragment();
            roadServiceInputFragment.setArguments((Bundle) data);
            roadServiceInputFragment.setRootListener(this);
            showFragment(roadServiceInputFragment, "fragment_road_service_input");
            return;
        } else if (moveTo.equals("move_zuttoride_login")) { // ずっとライド会員の確認
            // Same token walk as move_member, but without resetting sessionStore. Each empty-token
            // entry gets a fresh Bundle holding ICON_MENU, while data itself becomes the arguments
            // of the cached car list and of the fallback login screen.
            String[] list = AppStorage.getInstance(appContext).getSettingList().split(",");

            if (list.length != 0) {
                for (int i = 0; i < list.length; i++) {
                    String exId = list[i];
                    String value = AppStorage.getInstance(appContext).getToken(exId);
                    if (value.equals("")) {
                        isMemberInfoFetching = false;
                        isMemberCardVisible = false;

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ICON_MENU", true);
                        zuttorideMemberLoginFragment = new ZuttorideMemberLoginFragment();
                        zuttorideMemberLoginFragment.setArguments(bundle);
                        zuttorideMemberLoginFragment.setRootListener(this);
                        showFragment(zuttorideMemberLoginFragment, "fragment_zuttoride_member_login");
                    } else {
                        isMemberInfoFetching = true;
                        showLoadingDialog(true);
                        String query = "&token=" + value + "&mobile_number=" + userInfo.getId();
                        networkClient.send("ZUTTORIDE_MEMBER_INFO", this, query, null);
                    }
                }
                // The car list is cached, so data becomes its arguments only when it is first
                // created here or in move_member.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isMemberInfoFetching) {
                            if (memberCarListFragment == null) {
                                memberCarListFragment = new MemberCarListFragment();
                                memberCarListFragment.setArguments((Bundle) data);
                                memberCarListFragment.setRootListener(RootActivityImpl.this);
                            }
                            showFragment(memberCarListFragment, "fragment_list_member_car");
                        }
                    }
                }, 1000);
                return;
            }

            zuttorideMemberLoginFragment = new ZuttorideMemberLoginFragment();
            zuttorideMemberLoginFragment.setArguments((Bundle) data);
            zuttorideMemberLoginFragment.setRootListener(this);
            showFragment(zuttorideMemberLoginFragment, "fragment_zuttoride_member_login");
            return;
        } else if (moveTo.equals("move_zuttoride_member_login")) { // ずっとライド会員ログインへ遷移
            zuttorideMemberLoginFragment = new ZuttorideMemberLoginFragment();
            zuttorideMemberLoginFragment.setArguments((Bundle) data);
            zuttorideMemberLoginFragment.setRootListener(this);
            showFragment(zuttorideMemberLoginFragment, "fragment_zuttoride_member_login");
            return;
        } else if (moveTo.equals("move_list_car")) { // 会員車両一覧へ遷移
            // Always builds a new car list, replacing the cached instance that the delayed checks
            // in move_member and move_zuttoride_login would otherwise reuse.
            memberCarListFragment = new MemberCarListFragment();
            memberCarListFragment.setArguments((Bundle) data);
            memberCarListFragment.setRootListener(this);
            showFragment(memberCarListFragment, "fragment_list_member_car");
            return;
        } else if (moveTo.equals("move_member_car_menu")) { // 会員車両 メニューを表示
            // The car menu is shown as a dialog through its own transaction tagged "Tag"; unlike
            // the other screens it gets no root listener here.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            memberCarMenuFragment = MemberCarMenuDialogFragment.newInstance();
            memberCarMenuFragment.setArguments((Bundle) data);
            memberCarMenuFragment.show(ft, "Tag");
            return;
        } else if (moveFrom.equals("NavigationFragment")) {
            // The member card fragment is cached; MEMBER_ID 1 is set only while it has no
            // arguments, so a reused instance keeps its first Bundle.
            if (moveTo.equals("move_member_card")) {
                if (memberCardFragment == null) {
                    memberCardFragment = new MemberCardFragment();
                }

                Bundle bundle2 = new Bundle();
                bundle2.putInt("MEMBER_ID", 1);

                if (memberCardFragment.getArguments() == null)
                    memberCardFragment.setArguments(bundle2);

                memberCardFragment.setRootListener(this);
                addFragment(memberCardFragment, "MOVE_MEACA", false, false);
                // After the card is added, USER_REQUEST is sent with the user id and the extra
                // UPDATE_LANGUAGE argument.
                String userData = "id=" + userInfo.getId();
                networkClient.send("USER_REQUEST", this, userData, "UPDATE_LANGUAGE");
                return;
            }
            if (moveTo.equals("move_timeline")) { // タイムラインへ遷移
                timelineFragment = new TimelineFragment();
                timelineFragment.setArguments((Bundle) data);
                timelineFragment.setRootListener(this);
                addFragment(timelineFragment, "fragment_timeline", false, false);
            }
            return;
        } else if (moveTo.equals("move_mycar_login")) { // マイカーデータ ログインへ遷移
            myCarLoginFragment = new MyCarLoginFragment();
            myCarLoginFragment.setRootListener(this);
            replaceFragment(myCarLoginFragment, "fragment_mycar_member_login", false, true);
            return;
        } else if (moveTo.equals("move_mycar_data")) { // マイカーデータ 内容表示へ遷移
            // The car data fragment is cached, while the login and maintenance history screens are
            // rebuilt on each visit.
            if (myCarDataFragment == null) {
                myCarDataFragment = new MyCarDataFragment();
                myCarDataFragment.setRootListener(this);
            }
            replaceFragment(myCarDataFragment, "fragment_mycar_data", false, true);
            return;
        } else if (moveTo.equals("move_history_car")) { // 整備履歴へ遷移
            maintenanceHistoryFragment = new MaintenanceHistoryFragment();
            maintenanceHistoryFragment.setArguments((Bundle) data);
            maintenanceHistoryFragment.setRootListener(this);
            replaceFragment(maintenanceHistoryFragment, "fragment_mycar_maintenance_history", true, true);
            return;
        } else if (moveTo.equals("move_top_image")) { // トップバナーへ遷移
            // data is the banner id as a String; Integer.valueOf throws NumberFormatException for
            // non-numeric text. The loop keeps the name and link of the last top image whose id
            // matches. With no match both stay empty, which reaches the plain-link case and
            // returns there because the link is empty.
            int bannerId = Integer.valueOf((String) data);
            String bannerType = "";
            String bannerLink = "";

            for (AppConfig2.TopImage topImage : appConfig.getTopImages()) {
                if (bannerId == topImage.getId()) {
                    bannerType = topImage.getName();
                    boolean ctcCoupon = couponPending;
                    bannerLink = topImage.getLink();
                }
            }

            if (bannerType == null) {
                callPending = false;
                return;
            }

            FragmentTransaction transaction;
            String backStackName;

            // The list, news, menu, friends and history banners replace the container content
            // under a tag and record the same name for the shared commit at the end.
            if (bannerType.equals("クーポン一覧表")) {
                CouponFragment couponFragment = new CouponFragment();
                couponFragment.setRootListener(this);
                transaction = getSupportFragmentManager().beginTransaction().replace(
                        R.id.container, couponFragment, "fragment_coupon");
                backStackName = "fragment_coupon";
            } else if (bannerType.equals("ニュース一覧表")) {
                // News, friends and history fragments are cached and shared with their direct
                // navigation branches, so the banner shows the same instance.
                if (newsFragment == null) {
                    newsFragment = new NewsFragment();
                    newsFragment.setRootListener(this);
                }
                transaction = getSupportFragmentManager().beginTransaction().replace(
                        R.id.container, newsFragment, "fragment_news");
                backStackName = "fragment_news";
            } else if (bannerType.equals("メニュー一覧表")) {
                MenuListFragment menuListFragment = new MenuListFragment();
                menuListFragment.setRootListener(this);
                transaction = getSupportFragmentManager().beginTransaction().replace(
                        R.id.container, menuListFragment, "fragment_menu");
                backStackName = "fragment_menu";
            } else if (bannerType.equals("お友達に紹介の最初の画面")) {
                if (friendsFragment == null) {
                    friendsFragment = new FriendsFragment();
                    friendsFragment.setRootListener(this);
                }
                transaction = getSupportFragmentManager().beginTransaction().replace(
                        R.id.container, friendsFragment, "fragment_introduce");
                backStackName = "fragment_introduce";
            } else if (bannerType.equals("来店履歴の最初の画面")) {
                if (historyFragment == null) {
                    historyFragment = new HistoryFragment();
                    historyFragment.setRootListener(this);
                }
                transaction = getSupportFragmentManager().beginTransaction().replace(
                        R.id.container, historyFragment, "fragment_history");
                backStackName = "fragment_history";
            } else if (bannerType.equals("GMOCheckIn")) {
                // GMOCheckIn opens a separate Activity instead of a fragment.
                Intent intent = new Intent(this, GMOCheckInView.class);
                startActivity(intent);
                return;
            } else if (bannerType.equals("生協")) {
                // For this banner type the link holds a JSON array of objects with code and url
                // fields, parsed once the launcher reports the user.
                final String coopData = new String(bannerLink);

                // Only onUserInfo acts; the other callbacks are empty.
                CoopLauncher coopLauncher = new CoopLauncher(this, new CoopLauncher.Callback() {
                    @Override
                    public void onStatus(String code) {
                    }

                    @Override
                    public void onData(String value) {
                    }

                    @Override
                    public void onCancel(String code) {
                    }

                    @Override
                    public void onUserInfo(String userJson) {
                        try {
                            JSONArray array = new JSONArray(coopData);
                            JSONObject user = new JSONObject(userJson);
                            if (array != null && user != null) {
                                // A user without coopCode skips the lookup and ends with the guard
                                // released.
                                if (!user.isNull("coopCode")) {
                                    String url = "";
                                    String code = user.getString("coopCode");
                                    String base = "";

                                    // 会員の生協コードに合うURLを探し、無ければコード"0"のURLを使う
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject coop = array.getJSONObject(i);

                                        // Example: entries [{code "0", url A}, {code "12", url B}]
                                        // with coopCode "12" give B, while coopCode "7" gives A
                                        // from the fallback. When the matching entry comes before
                                        // the "0" entry the loop stops early, which is harmless
                                        // because url is already set.
                                        String value = coop.getString("code");

                                        if (value.equals(code)) {
                                            url = coop.getString("url");
                                            break;
                                        }
                                        if (value.equals("0")) {
                                            base = coop.getString("url");
                                        }
                                    }

                                    // An empty match falls back to the code "0" URL, which stays
                                    // empty when no such entry exists; openUrl is then called with
                                    // that value.
                                    String originalUrl = (url == null || url.length() == 0) ? base : url;
                                    final String localUrl = new String(originalUrl);
                                    // Posted to the main looper so openUrl runs on the UI thread
                                    // whichever thread delivers onUserInfo.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("MOVE_URL", localUrl);
                                            bundle.putString("ACCESS", "1");

                                            openUrl(localUrl, bundle);
                                        }
                                    });

                                    return;
                                }
                            }

                            callPending = false;
                            return;
                        } catch (JSONException jex) {
                        } finally {
                            // The finally block clears callPending on every exit from onUserInfo,
                            // including the successful return above and a JSONException, which is
                            // otherwise swallowed; the posted openUrl therefore runs with the
                            // guard already released.
                            callPending = false;
                        }
                    }

                    @Override
                    public void onError(String code) {
                    }

                    @Override
                    public void onRegistered(String code) {
                    }
                });

                // When the coop launcher is not available, a LinkPageFragment gets the raw banner
                // link as TARGET_URL and is pushed under fragment_linkpage; otherwise launch()
                // starts the flow whose user info is handled above.
                if (!coopLauncher.isAvailable()) {
                    LinkPageFragment linkPageFragment = new LinkPageFragment();
                    linkPageFragment.setRootListener(this);
                    Bundle bundle = new Bundle();
                    bundle.putString("TARGET_URL", bannerLink);
                    linkPageFragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, linkPageFragment,
                            "fragment_linkpage").addToBackStack("fragment_linkpage").commit();
                    return;
                }
                coopLauncher.launch();
                return;
            } else {
                // Any other banner name is treated as a plain link: an empty link ends the
                // navigation, debug mode opens it externally, and otherwise it opens in a new
                // WebFragment.
                if (bannerLink == null || bannerLink.equals("")) {
                    callPending = false;
                    return;
                }

                // In debug mode the guard is released before either the browser launch or the
                // error dialog; the browser gets the resolveUrl form of the link, while the http
                // check uses the raw link.
                if (appDebug) {
                    callPending = false;

                    if (bannerLink.startsWith("http")) {
                        openedBrowser = true;
                        Uri uri = Uri.parse(resolveUrl(bannerLink));
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                        return;
                    }

                    String errorTitle = resources.getString(R.string.dialog_error_title);
                    String errorText = resources.getString(R.string.dialog_address_enabled);
                    String errorCancel = resources.getString(R.string.dialog_button_close);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(errorTitle);
                    alertDialog.setMessage(errorText);
                    alertDialog.setPositiveButton(errorCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show().setCancelable(false);
                    return;
                }

                if (!bannerLink.startsWith("http") && !bannerLink.startsWith("https")) {
                    callPending = false;
                    return;
                }

                // Only MOVE_URL is passed; the web fragment is pushed under fragment_web by the
                // shared commit below.
                Bundle bundle = new Bundle();
                bundle.putString("MOVE_URL", bannerLink);
                WebFragment bannerWebFragment = new WebFragment();
                bannerWebFragment.setArguments(bundle);
                bannerWebFragment.setRootListener(this);

                transaction = getSupportFragmentManager().beginTransaction().replace(
                        R.id.container, bannerWebFragment, "fragment_web");
                backStackName = "fragment_web";
            }

            // Shared commit for the list, news, menu, friends, history and plain-link banners;
            // each is recorded under its own name, so move_back can pop back to it by that name.
            transaction.addToBackStack(backStackName).commit();
            return;
        } else {
            // Unknown moveTo values end here without a screen change and leave callPending set.
            return;
        }

        // Reached only by branches that set nextFragment and nextTag without returning: the two
        // app search screens, registration, transfer, member attributes, zuttoride web outside
        // debug mode, shop, shop member, category, access branch, branch, menu, menu detail,
        // setting, setting trans and change trans.
        addFragment(nextFragment, nextTag, false, true);
    }
}
