/*
 * Hosts the app's fragments and reacts to beacon ranging callbacks, deciding through a chain of
 * checks whether a nearby beacon should lead to a stored alert, an immediate-beacon action or an
 * on-screen notice. Its two WebView clients work as a pair: PageWebViewClient injects a script
 * after each page load that raises a JavaScript alert holding the page's first code element text,
 * and JsAlertChromeClient catches that alert and hands the text to friendsFragment. It keeps a
 * JSON list of shop entries in AppStorage, which updateEntryAndCoupon appends to and
 * removeStoredItem filters, each then refreshing an in-memory list from the saved text. A single
 * blocking loading dialog is shown and dismissed through showLoadingDialog.
 */
package jp.gartador.uesugishika;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import jp.gartador.uesugishika.beacon.BeaconHost;
import jp.gartador.uesugishika.beacon.BeaconNotifier;
import jp.gartador.uesugishika.beacon.model.BeaconData;
import jp.gartador.uesugishika.common.dialog.ActionDialog;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.network.api.ApiClient;
import jp.gartador.uesugishika.network.service.SleepAlertDialogActivity;
import jp.gartador.uesugishika.database.ShopSearchHelper;
import jp.gartador.uesugishika.shop.AccountInfo;
import jp.gartador.uesugishika.shop.AppItem;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.CouponListInfo;
import jp.gartador.uesugishika.shop.ShopEntry;
import jp.gartador.uesugishika.storage.AppStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl extends FragmentActivity
        implements SensorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BeaconHost.BeaconCallback,
        ActionDialog.ActionDialogCallback,
        FragmentCallback.FragmentListener,
        ApiClient.ApiResponseCallback {

    /**
     * Static, so shared by every instance; onBeaconRanged ignores beacons while its user id is the
     * empty string.
     */
    public static AccountInfo userInfo;
    /**
     * While true, a proximity-3 beacon goes down the immediate-beacon path instead of the stored
     * sleep alert path.
     */
    public static boolean activityResultPending;
    public static boolean isReady;
    /**
     * Static coupon list that openCouponDetail searches by code.
     */
    public static CouponListInfo couponListInfo = new CouponListInfo();
    List<AppItem> storedAppList;
    public String appId;
    public JSONArray appJsonArray;
    private Context appContext;
    private FragmentManager fragmentManager;
    public ShopSearchHelper appleCarSearchRepository;
    List<ShopEntry> cardList;
    public boolean active;
    public final String logTag;
    /**
     * Beacon handling goes ahead only when this equals "INSTALL_END".
     */
    private String installTag;
    public boolean isLocked;
    public boolean keepLoadingDialog;
    /**
     * Non-null exactly while a dialog created by showLoadingDialog is on screen.
     */
    private ProgressDialog mLoading;
    private boolean isApiPending;
    public boolean enabled;
    public boolean isFinishing;
    private boolean beaconFlag;
    /**
     * Once true, any later proximity-3 beacon seen while activityResultPending is ignored.
     */
    private boolean sentBeaconFlag;
    public boolean beaconTitleCheck;
    private boolean beaconNoticeShown;
    private String beaconMajor;
    private String beaconMinor;
    /**
     * Stays null until the first proximity-3 beacon outside the pending state; once set, later
     * such beacons store nothing.
     */
    private Intent sleepAlertIntent;
    private String alertBeaconUuid;
    private String alertBeaconMajor;
    public int itemCount;

    /**
     * Catches JavaScript alerts so the text raised by PageWebViewClient's injected script is shown
     * through friendsFragment, not in a browser dialog.
     */
    private class JsAlertChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
            webView.setVisibility(View.INVISIBLE);
            if (message != null && message.length() != 0) {
                friendsFragment.showMessage(message);
            }
            // Confirming lets the page's alert call return; returning true tells the WebView the
            // alert was handled, so it draws no default dialog.
            result.confirm();

            return true;
        }
    }

    private class PageWebViewClient extends WebViewClient {

        /**
         * Built on the first page start and reused; onPageFinished only hides it, so the next page
         * start shows the same dialog again.
         */
        private ProgressDialog loading;

        public PageWebViewClient() {
            super();
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            loading.hide();
            // Shows the text of the page's first <code> element through a JS alert
            final String contentParser = "javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);";
            // A javascript: URL runs the script inside the loaded page; its alert reaches
            // onJsAlert of whichever chrome client the view has.
            view.loadUrl(contentParser);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            if (loading == null) {
                final String title = resources.getString(jp.gartador.uesugishika.R.string.dialog_load_message);
                loading = new ProgressDialog(view.getContext());
                loading.setMessage(title);
                loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            loading.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Returning true stops the WebView's own handling; the chosen URL is loaded via
            // loadUrl, so onPageStarted runs again for it.
            view.loadUrl(twitterAuthUrl != null && url.equals("https://twitter.com/oauth/authorize") ? twitterAuthUrl : url);
            return true;
        }
    }

    @Override
    public void onBeaconEnter(BeaconData beacon) {
    }

    /**
     * Checks run in a fixed order and any failure returns early: install tag, user id, finishing
     * flag, target beacon, range code and proximity, schedule, interval, permission; only then are
     * the proximity-3 and proximity-2 branches reached.
     */
    @Override
    public void onBeaconRanged(BeaconData beacon, int i) {
        if (!installTag.equals("INSTALL_END")) {
            return;
        }

        if (userInfo.getUserId().equals("")) {
            return;
        }

        if (isFinishing) {
            return;
        }

        // Any exception thrown inside, such as a NumberFormatException from parsing major or
        // minor, is caught here and the callback returns silently.
        try {
            boolean isTarget = BeaconNotifier.isTargetBeacon(this, beacon);
            String beaconUuid = beacon.getUuid();


            if (!isTarget) {
                return;
            }
            switch (i) {
                case 2:
                // For range codes 2 and 3, a beacon whose stored proximity is 2 is dropped; other
                // codes pass through.
                case 3: {
                    if (BeaconNotifier.getProximity(this, beacon) == 2) {
                        return;
                    }
                    break;
                }
                default:
                    break;
            }

            if (isTarget) {
                if (!BeaconNotifier.isWithinSchedule(this, beacon)) {
                    return;
                }

                if (!BeaconNotifier.isIntervalElapsed(this, beacon)) {
                    return;
                }

                if (!BeaconNotifier.isNotificationAllowed(this, beacon)) {
                    return;
                }

                if (BeaconNotifier.getProximity(this, beacon) == 3) {
                    // Only the first qualifying beacon in the pending state counts, since
                    // sentBeaconFlag becomes true on both branches; parsing to int and back
                    // normalises text, so a major of "007" is passed on as "7".
                    if (activityResultPending) {
                        if (sentBeaconFlag) {
                            return;
                        }
                        if (beaconFlag) {
                            sentBeaconFlag = true;
                            int major = Integer.parseInt(beacon.getMajor());
                            int minor = Integer.parseInt(beacon.getMinor());
                            beaconMajor = String.valueOf(major);
                            beaconMinor = String.valueOf(minor);
                            handleImmediateBeacon(beaconUuid, beaconMajor, beaconMinor);
                        } else {
                            sentBeaconFlag = true;
                        }
                        return;
                    }
                    // Records the beacon under appId in AppStorage, marks it as notified in
                    // BeaconNotifier and builds the alert intent; parsing major to int and back
                    // strips leading zeros the same way.
                    if (sleepAlertIntent == null) {
                        alertBeaconUuid = beacon.getUuid();
                        alertBeaconMajor = beacon.getMajor();
                        alertBeaconMajor = String.valueOf(Integer.parseInt(beacon.getMajor()));
                        AppStorage.getInstance(appContext).setBeaconUuid(appId, alertBeaconUuid);
                        AppStorage.getInstance(appContext).setBeaconMajor(appId, alertBeaconMajor);
                        AppStorage.getInstance(appContext).setBeaconDetected(appId, true);
                        BeaconNotifier.markNotified(this, beacon);
                        sleepAlertIntent = new Intent(this, SleepAlertDialogActivity.class);
                        return;
                    }
                } else if (BeaconNotifier.getProximity(this, beacon) == 2) {
                    if (!beaconFlag) {
                        return;
                    }
                    // The notice needs both beaconFlag, checked just above, and beaconTitleCheck,
                    // and is skipped once beaconNoticeShown is true.
                    if (beaconTitleCheck && !beaconNoticeShown) {
                        String bUuid = beacon.getUuid();
                        int major = Integer.parseInt(beacon.getMajor());
                        int minor = Integer.parseInt(beacon.getMinor());
                        showBeaconNotice(bUuid, String.valueOf(major), String.valueOf(minor));
                    }
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Passing true creates and shows a dialog only when none exists, so repeated calls never stack
     * dialogs; passing false dismisses it unless keepLoadingDialog is set, and clears the field so
     * the next true call builds a fresh one.
     */
    public void showLoadingDialog(boolean flag) {
        if (flag) {
            if (mLoading == null) {
                String title = getResources().getString(jp.gartador.uesugishika.R.string.dialog_load_message);
                mLoading = new ProgressDialog(this);
                mLoading.setMessage(title);
                mLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mLoading.show();
                // Not cancelable, so the back key cannot close it; only showLoadingDialog(false)
                // can.
                mLoading.setCancelable(false);
            }
        } else {
            if (keepLoadingDialog) return;
            if (mLoading != null) {
                mLoading.dismiss();
                mLoading = null;
            }
        }
    }

    /**
     * Resets only the pending-API flag; no dialog or request is touched.
     */
    public void clearPendingLoad() {
        isApiPending = false;
    }

    /**
     * Finds the first coupon whose code matches and passes its id, not its code, to the detail
     * screen; for example code 12 on a coupon with id 340 sends COUPON_ID 340.
     */
    public void openCouponDetail(int couponCode) {
        CouponListInfo.Coupon found = null;
        for (CouponListInfo.Coupon coupon : couponListInfo.getCoupons()) {
            if (coupon.getCode() == couponCode) {
                found = coupon;
                break;
            }
        }
        int couponId = found.getId();
        Bundle args = new Bundle();
        args.putInt("COUPON_ID", couponId);

        navigate("RootActivity", "move_coupon_detail", args);
    }


    /**
     * Adds a shop entry only when the stored list has no entry for shopId; otherwise it returns
     * with nothing saved. The entry comes from the repository by matching both shopId and entryId,
     * gets the next local id, is appended to the stored JSON, and then both AppStorage and
     * cardList are refreshed.
     */
    public void updateEntryAndCoupon(int entryId, String shopId) {
        Gson gson = new Gson();
        // Reset first, so on the early return this public array is left empty.
        appJsonArray = new JSONArray();

        int appleCarId = 0;
        appleCarId = AppStorage.getInstance(appContext).getNextLocalId();
        String storedJson = AppStorage.getInstance(appContext).getStoredJson();

        ArrayList<ShopEntry> sarray = new Gson().fromJson(storedJson,
                new TypeToken<List<ShopEntry>>() {
                }.getType());
        // A missing or empty stored list becomes an empty list so the search below can run.
        if (sarray == null || sarray.size() == 0) {
            sarray = new ArrayList<ShopEntry>();
        }

        ShopEntry storedItm = null;
        for (ShopEntry itm : sarray) {
            // Matching goes through String.valueOf, so shop ids compare by their text.
            if (String.valueOf(itm.getShopId()).equals(shopId)) {
                storedItm = itm;
                break;
            }
        }

        ShopEntry effectedShop = null;

        if (storedItm == null) {
            List<ShopEntry> list = appleCarSearchRepository.getShops();
            for (ShopEntry itm : list) {
                if (String.valueOf(itm.getShopId()).equals(shopId) && itm.getEntryId() == entryId) {
                    effectedShop = itm;
                    itm.setLocalId(appleCarId);
                    // Pre-increment stores the following id; with a counter of 5 the entry gets
                    // localId 5 and the counter becomes 6.
                    AppStorage.getInstance(appContext).setNextLocalId(++appleCarId);
                    break;
                }
            }
        }

        if (effectedShop != null) {
            String newEntryItemStr = gson.toJson(effectedShop);
            try {

                // Existing entries are parsed only when the stored text is non-empty and not
                // Gson's "null" text; otherwise the array holds just the new entry.
                if (storedJson.length() != 0 && !storedJson.equals("null")) {
                    appJsonArray = new JSONArray(storedJson);
                }
                // A JSONException is swallowed here, leaving appJsonArray as it stood when the
                // error occurred.
                appJsonArray.put(new JSONObject(newEntryItemStr));
            } catch (JSONException e) {
            }
        } else {

            return;
        }

        // The stored list is rewritten here when it already holds an item with the same id
        for (ShopEntry itm : sarray) {
            if (itm.getItemId() == effectedShop.getItemId()) {
                AppStorage.getInstance(getApplicationContext()).setStoredJson(appJsonArray.toString());
                cardList = new Gson().fromJson(appJsonArray.toString(), new TypeToken<List<ShopEntry>>() {
                }.getType());
                break;
            }
        }
        // The stored list is always saved, and cardList always ends up as the in-memory array.
        AppStorage.getInstance(getApplicationContext()).setStoredJson(appJsonArray.toString());
        Gson gson2 = new Gson();
        cardList = gson2.fromJson(appJsonArray.toString(), new TypeToken<List<ShopEntry>>() {
        }.getType());
    }

    /**
     * Swaps the fragment in R.id.container and pushes the tag on the back stack, so the back key
     * brings back the prior fragment.
     */
    public void replaceFragment(Fragment fragment, String tag, boolean isInclusive, boolean withAnimation) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (withAnimation) {
            // Arguments follow setCustomAnimations order: enter, exit, then the pop enter and pop
            // exit used when going back.
            fragmentTransaction.setCustomAnimations(jp.gartador.uesugishika.R.anim.fragment_slide_up_enter,
                                                    jp.gartador.uesugishika.R.anim.fragment_slide_up_exit,
                                                    jp.gartador.uesugishika.R.anim.fragment_slide_down_enter,
                                                    jp.gartador.uesugishika.R.anim.fragment_slide_down_exit);
        }

        // commitAllowingStateLoss lets the transaction commit even after the state is saved,
        // without an IllegalStateException, but it may be lost if the activity is later restored.
        fragmentTransaction.replace(jp.gartador.uesugishika.R.id.container, fragment, tag)
          .addToBackStack(tag)
          .commitAllowingStateLoss();
    }

    /**
     * Rewrites the stored list without any item for shopId, refreshes storedAppList and itemCount,
     * then clears the per-app data kept for toBeDeletedId in AppStorage and in its own
     * SharedPreferences file.
     */
    public void removeStoredItem(String shopId, String toBeDeletedId) {
        Gson gson = new Gson();
        JSONArray storedJsonArray = new JSONArray();
        String storedJson = AppStorage.getInstance(appContext).getStoredJson();

        ArrayList<AppItem> sarray = new Gson().fromJson(storedJson,
                new TypeToken<List<AppItem>>() {
                }.getType());

        // sarray is null when storedJson is empty or "null" text, and the loop is then skipped.
        if (sarray != null) {
            for (int i = 0; i < sarray.size(); i++) {
                // Every item with this shop id is dropped, not only the first; kept items are
                // copied back through Gson and JSONObject.
                if (!sarray.get(i).getShopId().equals(shopId)) {
                    String storeItemString = gson.toJson(sarray.get(i));
                    try {
                        storedJsonArray.put(new JSONObject(storeItemString));
                    } catch (JSONException e) {
                    }
                }
            }
        }

        AppStorage.getInstance(this).setStoredJson(storedJsonArray.toString());
        if (storedJsonArray != null) {
            Gson gson2 = new Gson();
            storedAppList = gson2.fromJson(storedJsonArray.toString(), new TypeToken<List<AppItem>>() {
            }.getType());
        }
        itemCount = storedAppList.size();

        AppStorage.getInstance(this).setAppData(toBeDeletedId, "");

        String preKey = "INSTALL_TAG_" + toBeDeletedId;
        String futurePayTranId = "FuturePayRegist" + "_" + toBeDeletedId;
        // The file name joins the app code and the id; with code "X" and id "42" it opens "X_42"
        // and removes "INSTALL_TAG_42" and "FuturePayRegist_42".
        SharedPreferences pref = getSharedPreferences(AppSession.getInstance().getAppCode() + "_"+ toBeDeletedId, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(preKey);
        editor.remove(futurePayTranId);
        // apply writes in the background, so this call does not wait on disk.
        editor.apply();
        AppStorage.getInstance(this).setAppExtra(toBeDeletedId, "");
    }

}
