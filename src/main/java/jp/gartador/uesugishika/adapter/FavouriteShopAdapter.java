/*
 * Shows a list of favourite shops in swipeable rows, each with an icon, name, address, shop code,
 * distance from the current location, company name, a badge count and an open button. The
 * RecyclerView creates rows through onCreateViewHolder, which also caches the activity, resources,
 * display metrics and registered-shop list that onBindViewHolder reads, so binding depends on a
 * holder having been created first. Each bind lays out the row in code from screen width, scale
 * and dpUnit. It then posts runnables that move parts once text line counts are known and that
 * fill the badge after car info has downloaded. Taps hand a Bundle to activity.handleAppCommand,
 * while moves and dismissals edit the shops list in place and report it to the list callback when
 * one is set.
 */
package jp.gartador.uesugishika.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import jp.gartador.uesugishika.callback.DragCallback;
import jp.gartador.uesugishika.callback.ShopListCallback;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.common.favorite.NavigationButton;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.CarInfo;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * Swipe state per row comes from RecyclerSwipeAdapter's item manager, and row moves and dismissals
 * arrive through the ItemTouchHelperAdapter methods below.
 */
public class FavouriteShopAdapter extends RecyclerSwipeAdapter<FavouriteShopAdapter.ShopViewHolder>
        implements ItemTouchHelperAdapter
{
    /**
     * Holds the caller's list by reference, so onItemMove and onItemDismiss change the caller's
     * list too, and every position the adapter is given indexes into it.
     */
    private List<Shop> shops;

    /**
     * Leaves context and listCallback unset; context is filled in by onCreateViewHolder, and with
     * no callback the rows cannot be swiped and a tap on the delete frame shows a confirm dialog
     * instead of removing the row.
     */
    public FavouriteShopAdapter(List<Shop> shops)
    {
        this.shops = shops;
    }

    /**
     * Set by the edit screen only: it hears of each change to the list, and there a row can be
     * dragged to another place and swiped open to remove it. Drags start on a long press
     * (ShopTouchCallback), so the edit screen's dragCallback is not called from here.
     */
    private ShopListCallback listCallback;

    /**
     * With a non-null listCallback the rows can be swiped and the delete frame removes the row at
     * once; the context given here is replaced by the parent's context in onCreateViewHolder.
     */
    public FavouriteShopAdapter(List<Shop> shops, Context context, ShopListCallback listCallback, DragCallback dragCallback)
    {
        this.shops = shops;
        this.context = context;
        this.listCallback = listCallback;
    }

    /** Shows the list again after its shops changed. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Removing first and then inserting at toPosition moves one item: with [A, B, C], moving 0
        // to 2 removes A to leave [B, C] and inserts it at index 2 for [B, C, A].
        shops.add(toPosition, shops.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        // The callback receives the whole reordered list rather than the two positions, and is
        // skipped when no callback was given.
        if (listCallback != null) listCallback.onShopsLoaded(shops);
    }

    @Override
    public void onItemDismiss(int position) {
        // The list is shortened before notifyItemRemoved, so getItemCount already matches the new
        // size when the RecyclerView asks for it.
        shops.remove(position);
        notifyItemRemoved(position);
        if (listCallback != null) listCallback.onShopsLoaded(shops);
    }

    /**
     * context, activity, resources and displayMetrics are all set in onCreateViewHolder, where
     * activity is the parent's context cast to RootActivityImpl; until a holder is created they
     * may be null.
     */
    private Context context;
    RootActivityImpl activity;
    private Resources resources;
    /**
     * Recomputed at every bind as the display's pixels per dp divided by activity.density, then
     * cast to int; with a display density of 3.0 and activity.density of 3.0 it is 1, and any
     * quotient below 1 truncates to 0, collapsing every dp-based margin.
     */
    int dpUnit;
    DisplayMetrics displayMetrics;
    /**
     * Parsed from the registered-shops JSON in storage each time onCreateViewHolder runs; it stays
     * null until then and is null whenever the parse yields nothing.
     */
    List<Shop> registeredShops = null;
    /**
     * One flag shared by every row: a tap handler sets it, does its work, and clears it before
     * returning, so a tap that arrives while another handler is running is ignored;
     * onCreateViewHolder also clears it.
     */
    public boolean clickBusy = false;


    /**
     * Degrees to radians; 180 degrees gives π.
     */
    private double toRadians(double degrees)
    {
        return degrees * (Math.PI / 180);
    }

    /**
     * Haversine great-circle distance in metres from the activity's current location to the given
     * point, on a sphere of radius 6371.01 km. For a point one degree of latitude due north, a is
     * sin²(0.008727) ≈ 7.6e-5, c ≈ 0.017453 rad, and the result is about 111,195 m.
     */
    private double distanceMeters(double lat2, double lon2)
    {
        // initLocation runs before every read, so latitude and longitude here are whatever it
        // leaves in the activity at the moment of binding.
        activity.initLocation();

        double lat1 = activity.latitude;
        double lon1 = activity.longitude;

        // 緯度差
        double latDiff = toRadians(lat2 - lat1);

        // 経度差
        double lngDiff = toRadians(lon2 - lon1);

        // 2点間の球面距離[rad]
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
        // c is the central angle in radians; taking atan2 of sqrt(a) and sqrt(1 - a) keeps it
        // between 0 and π for a between 0 and 1.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double R = 6371.01;
        // R is in kilometres, so R times the angle is multiplied by 1000 to give metres.
        double distance = R * c * 1000; // 2点間の距離[m]

        return distance;
    }
	/**
	 * Scratch value for the running vertical position inside onBindViewHolder; each block that
	 * uses it sets it afresh, so nothing from an earlier bind carries over.
	 */
	int topOffset = 0;

    /**
     * Tells whether the app's drawer menu has a button leading to the named category: STAMP
     * matches MOVE_STAMP or MOVE_M3M, NEWS matches MOVE_NEWS or MOVE_M5M, and HISTORY, COUPON and
     * TICKET match only their own targets. Any other name, a missing activity, dialog helper or
     * slide menu contents, or a menu that parses to null gives false.
     */
    private boolean hasCategoryItems(String name,String appId) {
        if(activity == null){return false;}
        if(activity.commonDialogHelper == null ){return false;}
        if(activity.commonDialogHelper.getmSlideMenuContents() == null){return false;}
        // The drawer menu is stored per app id as a JSON array of strings, and each string is the
        // config for one navigation button.
        String categoryString =  AppStorage.getInstance(context).getDrawerMenuJson(appId);
        Gson gson = new Gson();
        List<String> strings =
                gson.fromJson(categoryString, new TypeToken<List<String>>(){}.getType());
        if(strings == null){return false;}
        // Writes this app id into the activity before any match is known, so after a call
        // activity.appId holds the last app asked about, whatever the answer.
        activity.appId = appId;

        for(String s : strings){
            if(context.getApplicationContext()== null){continue;}
            // A new NavigationButton is configured from each entry only to read its moveTarget;
            // the first entry that matches returns true and ends the loop.
            NavigationButton mCurrentButton = new NavigationButton(context);
            mCurrentButton.applyConfig(s, NavigationButton.NavigationStyle.NAVIGATION_DRAWER,false);

            if(name.equals("STAMP")
                    &&(mCurrentButton.moveTarget == NavigationButton.MoveTarget.MOVE_STAMP||mCurrentButton.moveTarget == NavigationButton.MoveTarget.MOVE_M3M)){
                return true;
            }
            if(name.equals("HISTORY")
                    &&(mCurrentButton.moveTarget == NavigationButton.MoveTarget.MOVE_HISTORY)){
                return true;
            }
            if(name.equals("NEWS")
                    &&(mCurrentButton.moveTarget == NavigationButton.MoveTarget.MOVE_NEWS || mCurrentButton.moveTarget == NavigationButton.MoveTarget.MOVE_M5M)){
                return true;
            }
            if(name.equals("COUPON")
                    &&(mCurrentButton.moveTarget == NavigationButton.MoveTarget.MOVE_COUPON)){
                return true;
            }
            if(name.equals("TICKET")
                    &&(mCurrentButton.moveTarget == NavigationButton.MoveTarget.MOVE_TICKET)){
                return true;
            }

        }

        return false;
    }
    @Override
    public int getItemCount() {
        // Reads the size of the shared list, so the count follows edits made by onItemMove and
        // onItemDismiss at once.
        return shops.size();
    }

    @Override
    public void onBindViewHolder(final ShopViewHolder holder, int pos) {

        // 対象レコードを抽出
        final Shop shop = shops.get(pos);

        /**
         * ★★★★★★★★★1つのリスト★★★★★★★★★★★
         */
        // 1dpに相当するピクセル数を取得
        dpUnit = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)/activity.density);

        // リスト全体のレイアウト設定
        FrameLayout.LayoutParams frameLayoutListParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.listRowFrame.setLayoutParams(frameLayoutListParams);

        // shop_list_rowレイアウト設定
        FrameLayout.LayoutParams frameLayoutShopParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The 5dp top margin separates each row from the one above it.
        frameLayoutShopParams.topMargin = dpUnit * 5;
        holder.listShopFrame.setLayoutParams(frameLayoutShopParams);
        // リスト全体 タップイベント
        holder.listShopFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while clickBusy is true does nothing.
                if(clickBusy == false){
                    clickBusy = true;
                    // A shop without a shop code has no member app: it opens the plain details.
                    if (shop.getShopCode() == null || shop.getShopCode().equals("")) {
                        Bundle args = new Bundle();
                        args.putSerializable("SHOP", shop);
                        // Only the shop itself goes with this command, without REGISTER, SHOP_CODE
                        // or APP_ID.
                        activity.handleAppCommand("FavouriteShopAdapter", "move_shop_details_not_registered_apple_car", args);
                        clickBusy = false;
                        return;
                    }

                    // クリックしたアイテムの各種情報をBundleに設定して、そのインデックス値を確認
                    Bundle args = new Bundle();
                    args.putSerializable("SHOP",shop);
                    // REGISTER starts false and turns true if any registered shop has the same
                    // shop code; the loop does not stop at a match, so duplicate entries just set
                    // it again.
                    args.putBoolean("REGISTER",false);
                    args.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                    args.putInt("APP_ID", shop.getAppId());
                    if(registeredShops != null && !registeredShops.equals("")){
                        for(int i=0; i<registeredShops.size(); i++){
                            String registeredString = shop.getShopCode();
                            if(registeredString.equals(registeredShops.get(i).getShopCode())){
                                args.putBoolean("REGISTER",true);
                            }
                        }
                    }

                    // clickBusy is cleared right after this call returns.
                    activity.handleAppCommand("FavouriteShopAdapter", "move_shop_details_apple_car",args);
                    clickBusy = false;
                }

            }
        });



        /**
         * ★★★★★★★★★アイコン★★★★★★★★★★★
         */
        // 画像フレームレイアウト設定
        FrameLayout.LayoutParams frameLayoutIConParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutIConParams.gravity = Gravity.LEFT;
        // 10dp on each side of the icon; the text block's left margin further down adds these 20dp
        // to the icon width.
        frameLayoutIConParams.setMargins(dpUnit * 10, dpUnit * 5, dpUnit * 10, dpUnit * 5);
        holder.iconFrame.setLayoutParams(frameLayoutIConParams);
        // The placeholder is decoded on every bind, whether or not a remote icon replaces it.
        Bitmap imageBitmap = BitmapFactory.decodeFile(new File(activity.getCommonDirPath() + "news/news_list_no_img.png").getAbsolutePath());
        // 拡縮率
        if(activity.getScale()!=1){
            // Both sides are multiplied by the activity scale: a 100 by 80 image at scale 1.5
            // becomes 150 by 120.
            imageBitmap = BitmapScaler.scale(imageBitmap,
                    imageBitmap.getWidth() * activity.getScale(),
                    imageBitmap.getHeight() * activity.getScale());
        }

        // 画像レイアウト設定
        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageLayoutParams.gravity = Gravity.CENTER;
        holder.shopImage.setLayoutParams(imageLayoutParams);

        // A non-empty icon URL is fetched through Glide; an empty one shows the placeholder
        // bitmap.
        if(!shop.getAppIcon().equals("")){
            // Basic authentication: the "user:password" pair from AppSession is Base64-encoded
            // with NO_WRAP so the header value holds no line breaks.
            String headerName = AppSession.getInstance().getAuthUser() + ":" + AppSession.getInstance().getAuthPassword();
            String credentials = Base64.encodeToString(headerName.getBytes(), Base64.NO_WRAP);
            String url = shop.getAppIcon();
            LazyHeaders.Builder headers = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + credentials);
            GlideUrl imageUrl = new GlideUrl(url, headers.build());
            // The icon is requested as a square 24% of screen width, 259 px on a 1080 px screen,
            // and skipMemoryCache keeps it out of Glide's memory cache.
            Glide.with(context)
                .load(imageUrl)
                    .skipMemoryCache(true)
                    .override((int)(activity.getScreenWidth()*0.24), (int)(activity.getScreenWidth()*0.24))
                    .into(holder.shopImage);
        }else{
            // Clearing first cancels any load still pending for this recycled ImageView, so it
            // cannot overwrite the placeholder afterwards.
            Glide.clear(holder.shopImage);
            holder.shopImage.setImageBitmap(imageBitmap);
        }
        // アイコン タップイベント
        holder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same steps as a tap on the whole row, so the icon and the row open the
                // same details.
                if(clickBusy == false){
                    clickBusy = true;
                    // A shop without a shop code has no member app: it opens the plain details.
                    if (shop.getShopCode() == null || shop.getShopCode().equals("")) {
                        Bundle args = new Bundle();
                        args.putSerializable("SHOP", shop);
                        activity.handleAppCommand("FavouriteShopAdapter", "move_shop_details_not_registered_apple_car", args);
                        clickBusy = false;
                        return;
                    }
                    // クリックしたアイテムの各種情報をBundleに設定して、そのインデックス値を確認
                    Bundle args = new Bundle();
                    args.putSerializable("SHOP",shop);
                    args.putBoolean("REGISTER",false);
                    args.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                    args.putInt("APP_ID", shop.getAppId());
                    if(registeredShops != null && !registeredShops.equals("")){
                        for(int i=0; i<registeredShops.size(); i++){
                            String registeredString = shop.getShopCode();
                            if(registeredString.equals(registeredShops.get(i).getShopCode())){
                                args.putBoolean("REGISTER",true);
                            }
                        }
                    }
                    activity.handleAppCommand("FavouriteShopAdapter", "move_shop_details_apple_car",args);
                    clickBusy = false;
                }
            }
        });

        // The badge count depends on downloaded car info. This runnable checks again every 200 ms
        // until activity.downloadFinished is set, and the first check runs 500 ms after binding. A
        // new Handler and runnable are made on every bind, and a runnable stops once its holder
        // no longer shows this shop.
        final Handler 	handler = new Handler();
        final Runnable 		runner = new Runnable() {
            @Override
            public void run() {
                int current = holder.getAdapterPosition();
                // The Shop compared is the same object, not an equal one, so a holder rebound to
                // another shop, removed, or moved past the end of the list stops its runnable
                // without touching the badge.
                if(current == RecyclerView.NO_POSITION || current >= shops.size() || shops.get(current) != shop){
                    return;
                }
                if(!activity.downloadFinished){
                    // Retries every 200 ms for as long as downloadFinished stays false and the
                    // holder still shows this shop; there is no retry count.
                    handler.postDelayed(this,200);
                }else{
                    // The member number is stored per app id and is the key into carInfoStore.
                    String memberNumber = AppStorage.getInstance(context).getMemberNumber(String.valueOf(shop.getAppId()));
                    String appId = String.valueOf(shop.getAppId());
                    CarInfo carinfo = RootActivityImpl.carInfoStore.find(memberNumber);

                    // With 2 coupons, 3 news items, 1 visit, 4 stamps and no tickets, and all five
                    // categories in the menu, num is 2 + 3 + 1 + 1 + 0 = 7.
                    int num = 0;
                    if(carinfo!=null) {
                        //クーポン
                        if (carinfo.coupons != null) {
                            // Each category counts only if the app's drawer menu shows it, and
                            // each check parses the menu JSON again.
                            if(hasCategoryItems("COUPON",appId))
                            {
                                num += carinfo.coupons.size();
                            }
                        }
                        // NEWS
                        if (carinfo.news != null) {
                            if(hasCategoryItems("NEWS",appId)) {
                                num += carinfo.news.size();
                            }
                        }
                        // 来店
                        if (carinfo.visits != null) {
                            if(hasCategoryItems("HISTORY",appId)) {
                                num += carinfo.visits.size();
                            }
                        }

                        //スタンプ
                        if (carinfo.stamps != null) {
                            // Stamps add 1 however many there are, and only when the list is
                            // non-empty.
                            if(hasCategoryItems("STAMP",appId)&&carinfo.stamps.size()>0) {
                                num += 1;
                            }
                        }

                        //チケット
                        if (carinfo.tickets != null) {
                            if(hasCategoryItems("TICKET",appId)) {
                                num += carinfo.tickets.size();
                            }
                        }
                    }
                    //セット
                    // バッジ
                    holder.badgeText.setTextSize(13 * activity.getScale());

                    // The badge is pinned to the top-right corner of its parent.
                    FrameLayout.LayoutParams textFrameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    textFrameLayoutParams.gravity = Gravity.END|Gravity.TOP;
                    holder.badgeText.setLayoutParams(textFrameLayoutParams);
                    holder.badgeText.setPadding(dpUnit * 7, dpUnit * 1,
                            dpUnit * 7, dpUnit * 1);
                    holder.badgeText.setTextColor(Color.WHITE);
                    holder.badgeText.setText(String.valueOf(num));


                    // Counts of 1 to 9 move the icon 5dp from the right and 3dp down; 10 or more
                    // move it 8dp and 5dp; zero leaves the centred params from earlier in the
                    // bind.
                    if(num > 0 && num < 10 ) {
                        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        imageParams.rightMargin = dpUnit * 5;
                        imageParams.topMargin = dpUnit * 3;
                        // These new params replace the centred ones, so the icon loses its CENTER
                        // gravity once a count is shown.
                        holder.shopImage.setLayoutParams(imageParams);
                    }else if(num >= 10){
                        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        imageParams.rightMargin = dpUnit * 8;
                        imageParams.topMargin = dpUnit * 5;
                        holder.shopImage.setLayoutParams(imageParams);

                    }
                    if(num!=0){
                        holder.badgeText.setVisibility(View.VISIBLE);
                    }else{
                        // INVISIBLE keeps the badge's space in the layout while hiding a zero
                        // count.
                        holder.badgeText.setVisibility(View.INVISIBLE);

                    }
                    // Removing this runnable drops any copy still queued on the handler, so after
                    // the badge is filled nothing runs again.
                    handler.removeCallbacks(this);
                }
            }
        };
        handler.postDelayed(runner,500);


        /**
         * ★★★★★★★★★テキスト★★★★★★★★★★★
         */
        // tv_frameレイアウト設定
        FrameLayout.LayoutParams frameLayoutTxtParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The text starts after the icon's 24% of screen width plus its 10dp side margins: 259 +
        // 20 = 279 px on a 1080 px screen with dpUnit 1.
        frameLayoutTxtParams.leftMargin = (int)(activity.getScreenWidth()*0.24)+ (dpUnit * 20);
        holder.textFrame.setLayoutParams(frameLayoutTxtParams);

        String name = shop.getShopName();
        // テキスト 大きさ
        holder.detailText.setTextSize(14 * activity.getScale());
        // テキスト 太字
        holder.detailText.setTypeface(null, Typeface.BOLD);
        // テキスト 色
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        // テキスト コンテンツ
        holder.detailText.setText(name);

        // 高さ算出
        holder.detailText.setMaxLines(2);
        // Names longer than two lines end in an ellipsis.
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams frameLayoutTxtSizeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // topOffset starts the text block 5dp from the top.
        topOffset = dpUnit * 5;
        frameLayoutTxtSizeParams.topMargin = topOffset;
        holder.detailText.setLayoutParams(frameLayoutTxtSizeParams);
        holder.detailText.invalidate();

        // 1行・2行で高さを変更
        holder.detailText.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = holder.detailText.getLineCount();
                // getLineCount gives a real value only after layout, which is why this check is
                // posted; two lines move bottomFrame to 28dp plus 20dp on screens at least 1440 px
                // wide, else 10dp, so 38 px at 1080 px with dpUnit 1.
                if(lineCount == 2)
                {
                    FrameLayout.LayoutParams frameLayoutBottomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    int textSize = activity.getScreenWidth()>=1440?20:10;
                    frameLayoutBottomParams.topMargin = (lineCount * 14) * dpUnit + (dpUnit * textSize);
                    holder.bottomFrame.setLayoutParams(frameLayoutBottomParams);
                }
            }
        });

        // tv_frame_bottomレイアウト設定
        FrameLayout.LayoutParams frameLayoutBottomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The one-line position of bottomFrame is 5dp plus 4% of screen width: 5 + 43 = 48 px at
        // 1080 px with dpUnit 1.
        int offset = (int)(activity.getScreenWidth()*0.04);
        topOffset = topOffset + offset;
        frameLayoutBottomParams.topMargin = topOffset;
        holder.bottomFrame.setLayoutParams(frameLayoutBottomParams);

        // テキスト 高さ
        topOffset = dpUnit * 5;
        String sub_name = shop.getAddress();
        // テキスト 大きさ
        holder.addressText.setTextSize(11 * activity.getScale());
        // テキスト スペーシング
        holder.addressText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.2f, resources.getDisplayMetrics()), 1);
        // テキスト 太字なし
        holder.addressText.setTypeface(null, Typeface.NORMAL);
        // テキスト 色
        holder.addressText.setTextColor(Color.rgb(34, 34, 34));
        // テキスト コンテンツ
        holder.addressText.setText(sub_name);
        // テキスト 高さ
        holder.addressText.setMaxLines(2);
        // The 6dp right padding keeps the address off the row's right edge.
        holder.addressText.setPadding(0, 0, dpUnit * 6, 0);
        holder.addressText.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams frameLayoutTxtHeightParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutTxtHeightParams.topMargin = topOffset;
        holder.addressText.setLayoutParams(frameLayoutTxtHeightParams);
        holder.addressText.invalidate();

        // The shop code row sits 4.5% of screen width below the address start: 5 + 48 = 53 px at
        // 1080 px with dpUnit 1.
        offset = (int)(activity.getScreenWidth()*0.045);
        topOffset = topOffset + offset;

        FrameLayout.LayoutParams frameLayoutShopCodeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutShopCodeParams.topMargin = topOffset;
        holder.shopCodeFrame.setLayoutParams(frameLayoutShopCodeParams);
        // 1行・2行で高さを変更
        holder.shopCodeFrame.post(new Runnable() {
            @Override
            public void run() {
                // The address line count decides here, not the name's: two lines put the shop code
                // frame at 10% of screen width, 108 px at 1080 px.
                int lineCount = holder.addressText.getLineCount();
                if(lineCount == 2)
                {
                    FrameLayout.LayoutParams frameLayoutBottomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    frameLayoutBottomParams.topMargin = (int)(activity.getScreenWidth()*0.1);
                    holder.shopCodeFrame.setLayoutParams(frameLayoutBottomParams);
                }
            }
        });


        //shop code
        // 画像設定
        Bitmap categoryImageBitMap = BitmapFactory.decodeFile(new File(activity.getCommonPath() + "omiseapp/shopcode-ttl_ver3.png").getAbsolutePath());
        // 拡縮率
        if(activity.getScale()!=1){
            // Scaled by the activity scale like the other images, so the text margins below follow
            // the scaled size.
            categoryImageBitMap = BitmapScaler.scale(categoryImageBitMap,
                    categoryImageBitMap.getWidth() * activity.getScale(),
                    categoryImageBitMap.getHeight() * activity.getScale());
        }
        holder.shopCodeImage.setImageBitmap(categoryImageBitMap);
        FrameLayout.LayoutParams shopCodeImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.shopCodeImage.setLayoutParams(shopCodeImageParams);
        // 表示
        String text = String.valueOf(shop.getShopCode());
        // String.valueOf shows "null" for a null code, and the leading space separates the code
        // from its label image.
        holder.shopCodeText.setText(" " + text);

        holder.shopCodeText.setTextColor(Color.rgb(67, 187, 7));
        holder.shopCodeText.setTextSize(13 * activity.getScale());
        holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
        FrameLayout.LayoutParams shopCodeTxtParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The code text starts right of the scaled label image plus a 3dp gap.
        shopCodeTxtParams.leftMargin = categoryImageBitMap.getWidth() + (dpUnit * 3);
        holder.shopCodeText.setLayoutParams(shopCodeTxtParams);

        // topOffset moves past the shop code label's height and 5dp, to where the distance row
        // starts.
        topOffset = topOffset + categoryImageBitMap.getHeight();

        topOffset = topOffset + (dpUnit * 5);

        FrameLayout.LayoutParams frameLayoutShopDistanceTopParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutShopDistanceTopParams.topMargin = topOffset;
        holder.distanceFrame.setLayoutParams(frameLayoutShopDistanceTopParams);

        // 1行・2行で高さを変更
        holder.distanceFrame.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = holder.addressText.getLineCount();
                if (lineCount == 2) {
                    FrameLayout.LayoutParams frameLayoutBottomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // With a two-line address the distance row moves to 15.5% of screen width on
                    // screens 1080 px or wider, else 15%: 167 px at 1080 px, 108 px at 720 px.
                    frameLayoutBottomParams.topMargin = (int) ((activity.getScreenWidth() >= 1080
                            ? activity.getScreenWidth() * 0.155
                            : activity.getScreenWidth() * 0.15));
                    holder.distanceFrame.setLayoutParams(frameLayoutBottomParams);
                }
            }
        });
        //shop distance
        // 画像設定
        Bitmap categoryImageBitMaps = BitmapFactory.decodeFile(new File(activity.getCommonPath() + "omiseapp/distance-ttl.png").getAbsolutePath());
        // 拡縮率
        if(activity.getScale()!=1){
            categoryImageBitMaps = BitmapScaler.scale(categoryImageBitMaps,
                    categoryImageBitMaps.getWidth() * activity.getScale(),
                    categoryImageBitMaps.getHeight() * activity.getScale());
        }
        holder.distanceImage.setImageBitmap(categoryImageBitMaps);
        FrameLayout.LayoutParams shopCodeImageParamss = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.distanceImage.setLayoutParams(shopCodeImageParamss);
        // 表示
        double dis = distanceMeters(shop.getLatitude(), shop.getLongitude());
        // Under 1000 m the distance shows as whole metres, such as "850m"; from 1000 m on it shows
        // kilometres with two decimals, so 111,195 m shows "111.20km".
        String meter = dis < 1000 ? String.format("%.0fm",dis) : String.format("%.2fkm",dis/1000);

        holder.distanceText.setText(" " + meter);
        holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.distanceText.setTextSize(13 * activity.getScale());
        holder.distanceText.setTextColor(Color.rgb(237, 2, 2));
        FrameLayout.LayoutParams shopDistanceParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Same layout as the shop code text: right of the scaled label image plus 3dp.
        shopDistanceParams.leftMargin = categoryImageBitMaps.getWidth() + (dpUnit * 3);
        holder.distanceText.setLayoutParams(shopDistanceParams);

        // After the distance label's height and 5dp, topOffset marks the line below the distance
        // row, used by the open button and company name.
        topOffset = topOffset + categoryImageBitMaps.getHeight();

        topOffset = topOffset + (dpUnit * 5);

        // 詳細ボタン画像設定
        Bitmap buttonImg = BitmapFactory.decodeFile(new File(activity.getCommonPath() + "omiseapp/btn_open.png").getAbsolutePath());
        // 拡縮率
        if(activity.getScale()!=1){
            buttonImg = BitmapScaler.scale(buttonImg,
                    buttonImg.getWidth() * activity.getScale(),
                    buttonImg.getHeight() * activity.getScale());
        }


        holder.buttonImage.setImageBitmap(buttonImg);
        FrameLayout.LayoutParams frameLayoutButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int topDis = (int)(activity.getScreenWidth()*0.045);
        // The open button's top is the running offset minus 4.5% of screen width, and its right
        // margin is 10dp.
        frameLayoutButtonParams.topMargin = topOffset - topDis;
        frameLayoutButtonParams.gravity = Gravity.RIGHT;
        frameLayoutButtonParams.rightMargin = dpUnit * 10;
        holder.buttonImage.setLayoutParams(frameLayoutButtonParams);

        // ボタン画像 タップイベント
        holder.buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //ドロワーカウントをセットする
                if(clickBusy == false){
                    clickBusy = true;

                    // Before opening the shop's app, the stored item keyed by shop id and shop
                    // code is removed and the activity's drawer open count is raised by one.
                    activity.removeStoredItem(String.valueOf(shop.getId()), String.valueOf(shop.getShopCode()));
                    activity.drawerOpenCount++;
                    Bundle args = new Bundle();
                    args.putInt("SHOP_ID", shop.getAppId());
                    // The app id goes under SHOP_ID, and this command is sent with the tag
                    // "FavouriteShopAppleCarAdapter" rather than this adapter's name.
                    activity.handleAppCommand("FavouriteShopAppleCarAdapter", "load_app_omise",args);
                    clickBusy = false;
                }
            }
        });

        holder.categoryText.setText(shop.getCompanyName());
        holder.categoryText.setTextSize(10 * activity.getScale());
        holder.categoryText.setTextColor(Color.rgb(171, 171, 171));

        FrameLayout.LayoutParams categoryParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        categoryParams.topMargin = topOffset;
        // The right margin keeps the company name clear of the open button plus 6dp.
        categoryParams.rightMargin = buttonImg.getWidth() + (dpUnit * 6);
        holder.categoryText.setLayoutParams(categoryParams);

        // 1行・2行で高さを変更
        holder.categoryText.post(new Runnable() {
            @Override
            public void run() {
                // A two-line address moves the company name to 21% of screen width, 226 px at 1080
                // px; the new params have no right margin.
                int lineCount = holder.addressText.getLineCount();
                if(lineCount == 2)
                {
                    FrameLayout.LayoutParams frameLayoutBottomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    frameLayoutBottomParams.topMargin = (int)(activity.getScreenWidth()*0.21);
                    holder.categoryText.setLayoutParams(frameLayoutBottomParams);
                }
            }
        });

        holder.buttonImage.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams swipeLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The swipe layout fills the whole row so the delete frame can slide out under it.
        holder.swipeLayout.setLayoutParams(swipeLayoutParams);
        // Swiping is turned off on the lists, so the delete frame cannot be revealed there by a
        // swipe gesture; on the edit screen a swipe reveals it.
        holder.swipeLayout.setSwipeEnabled(listCallback != null);

        holder.deleteFrame.setBackgroundColor(Color.rgb(235,104,104));
        // The delete frame revealed by a swipe is 100dp wide.
        FrameLayout.LayoutParams deleteFrameLayoutParams = new FrameLayout.LayoutParams(100 * dpUnit, FrameLayout.LayoutParams.MATCH_PARENT);

        holder.deleteFrame.setLayoutParams(deleteFrameLayoutParams);
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the edit screen the row is taken out of the list, which 完了 then saves.
                if (listCallback != null) {
                    // The position is read at tap time because rows may have moved since this
                    // holder was bound.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The row is closed before it is removed so the next shop bound to this holder
                    // does not start open.
                    holder.swipeLayout.close();
                    onItemDismiss(position);
                    return;
                }
                // クリックしたアイテムの各種情報を確認
                String memberNumber = AppStorage.getInstance(context).getMemberNumber(String.valueOf(shop.getAppId()));
                String dialogTitle = resources.getString(R.string.dialog_confirm_title);
                // The message joins the delete notice, the shop name and the member number stored
                // for the shop's app.
                String dialogMessage =  resources.getString(R.string.app_delete_attention) + "\nAPP :" + shop.getShopName() + "\nモバイル会員番号 :" + memberNumber;
                String yesBtnString = resources.getString(R.string.dialog_button_yes);
                String cancelBtnString = resources.getString(R.string.dialog_button_cancel);
                // 確認ダイアログ画面表示
                activity.showConfirmDialog(dialogTitle,dialogMessage,yesBtnString,cancelBtnString,shop);

                // Only the dialog is shown here; the row closes and the list is not changed by
                // this tap.
                holder.swipeLayout.close();
            }
        });


        // 削除ボタン画像設定
        Bitmap buttonDeleteImg = BitmapFactory.decodeFile(new File(activity.getCommonPath() + "omiseapp/icon_list_delete.png").getAbsolutePath());
        // 拡縮率
        if(activity.getScale()!=1){
            // Scaled by the activity scale like the other row images.
            buttonDeleteImg = BitmapScaler.scale(buttonDeleteImg,
                    buttonDeleteImg.getWidth() * activity.getScale(),
                    buttonDeleteImg.getHeight() * activity.getScale());
        }

        holder.deleteImage.setImageBitmap(buttonDeleteImg);
        FrameLayout.LayoutParams frameLayoutDeleteButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutDeleteButtonParams.gravity = Gravity.CENTER;
        // The delete icon is centred in the delete frame.
        holder.deleteImage.setLayoutParams(frameLayoutDeleteButtonParams);


        /**
         * ★★★★★★★★★ライン★★★★★★★★★★★
         */
        // 画像設定
        Bitmap imageLineBitMap = BitmapFactory.decodeFile(new File(activity.getCommonDirPath() + "common/common_dot_line.png").getAbsolutePath());
        // Dot Line
        // 拡縮率
        if(activity.getScale()!=1){
            // With a scale other than 1 the dot line is stretched to screen width at its own
            // height; FIT_XY then fits it to the 2dp high view.
            imageLineBitMap = BitmapScaler.scale(imageLineBitMap, activity.getScreenWidth(), imageLineBitMap.getHeight());
        }
        holder.lineImage.setImageBitmap(imageLineBitMap);
        // ラインレイアウト設定
        FrameLayout.LayoutParams frameLayoutLineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2 * dpUnit);
        // The line sits on the row's bottom edge as a separator.
        frameLayoutLineParams.gravity = Gravity.BOTTOM;
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(frameLayoutLineParams);

        // Save states and resolve open/close.
        mItemManger.bindView(holder.itemView, pos);
    }

	/**
	 * The swipe library uses this id to find the SwipeLayout inside each row; it is the same for
	 * every position.
	 */
	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe_layout;
	}

	/**
	 * Inflates one row and, as a side effect, caches the activity, resources and display metrics
	 * and reloads the registered shops from storage, so a change saved there reaches rows created
	 * after it. The cast requires the host context to be a RootActivityImpl.
	 */
	@Override
	public ShopViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
		View view =
				LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_favourite_list_row, parent, false);

		context = parent.getContext();
        activity = (RootActivityImpl)context;
        resources = context.getResources();
        displayMetrics = context.getResources().getDisplayMetrics();
        Gson gson = new Gson();
        String shopStrings = AppStorage.getInstance(context).getRegisteredShops();
        Gson shopGson = new Gson();
        registeredShops =
                shopGson.fromJson(shopStrings, new TypeToken<List<Shop>>(){}.getType());
        // clickBusy is cleared whenever a holder is created.
        clickBusy = false;

		return new ShopViewHolder(view);
	}

	/**
	 * ★★★★★★★★★ViewHolder★★★★★★★★★★
	 */
	public class ShopViewHolder extends RecyclerView.ViewHolder implements SwipeActionListener {
        SwipeLayout swipeLayout;
        FrameLayout listRowFrame;
        FrameLayout listShopFrame;
        FrameLayout shopCodeFrame;
        FrameLayout distanceFrame;
        FrameLayout textFrame;
        FrameLayout bottomFrame;
        FrameLayout deleteFrame;
        FrameLayout iconFrame;
        TextView detailText;
        TextView addressText;
        TextView shopCodeText;
        TextView distanceText;
        TextView categoryText;
        TextView badgeText;
        ImageView shopImage;
        ImageView shopCodeImage;
        ImageView distanceImage;
        ImageView buttonImage;
        ImageView deleteImage;
        ImageView lineImage;

        /**
         * Looks up each view once per row so binds reuse the references instead of searching
         * again.
         */
        public ShopViewHolder(View view) {
			super(view);
			swipeLayout = (SwipeLayout)view.findViewById(R.id.swipe_layout);
			listRowFrame = (FrameLayout)view.findViewById(R.id.list_shop_frame_row);
			listShopFrame = (FrameLayout)view.findViewById(R.id.list_shop_frame);
			shopCodeFrame = (FrameLayout)view.findViewById(R.id.frame_shopcode);
			distanceFrame = (FrameLayout)view.findViewById(R.id.frame_shop_distance);
			textFrame = (FrameLayout)view.findViewById(R.id.frame_text);
			bottomFrame = (FrameLayout)view.findViewById(R.id.frame_bottom);
			deleteFrame = (FrameLayout)view.findViewById(R.id.frame_delete);
            iconFrame = (FrameLayout)view.findViewById(R.id.frame_icon);
			detailText = (TextView)view.findViewById(R.id.text_detail);
            addressText = (TextView)view.findViewById(R.id.text_address);
            shopCodeText = (TextView)view.findViewById(R.id.text_shop_code);
            distanceText = (TextView)view.findViewById(R.id.text_distance);
            categoryText = (TextView)view.findViewById(R.id.text_category);
            badgeText = (TextView)view.findViewById(R.id.txt_badge);
            shopImage = (ImageView)view.findViewById(R.id.img_shop);
            shopCodeImage = (ImageView)view.findViewById(R.id.img_shopcode);
            distanceImage = (ImageView)view.findViewById(R.id.img_shop_distance);
            buttonImage = (ImageView)view.findViewById(R.id.img_button);
            deleteImage = (ImageView)view.findViewById(R.id.img_delete);
            lineImage = (ImageView)view.findViewById(R.id.img_line);
        }

        /** The row is dimmed while it is dragged on the edit screen. */
        @Override
        public void onSwipeStart() {
            // Start lowers the row's alpha and end restores it, so every start must be followed by
            // an end or the row stays faded.
            itemView.setAlpha(0.6f);
        }

        @Override
        public void onSwipeEnd() {
            itemView.setAlpha(1.0f);
        }
    }
}
