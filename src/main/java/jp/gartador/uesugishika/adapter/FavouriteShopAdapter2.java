/*
 * Binds each favourite shop to a swipe-capable row whose views are sized and positioned in code
 * from the hosting activity's getScale() and getScreenWidth() values. createShopViewHolder must
 * run before any bind, because it captures the context, activity, resources, display metrics and
 * the stored favourite-shop list that bindShop and its click handlers read. bindShop places views
 * from a running vertical offset, then posts runnables that move some frames once the shop name
 * and address have been laid out. It also polls the activity until its download has finished
 * before filling the badge count. Taps on the row, icon and open button share one clickLocked flag
 * and are dispatched through the activity's handleAppCommand.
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
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.favorite.NavigationButton;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.storage.AppStorage;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.BadgeCounts;
import jp.gartador.uesugishika.shop.Shop;

/**
 * Row adapter for the favourite-shop list; each row is laid out in code, with sizes scaled by the
 * activity's getScale() and getScreenWidth() values.
 */
public class FavouriteShopAdapter2 extends com.daimajia.swipe.adapters.RecyclerSwipeAdapter<RecyclerView.ViewHolder>{

    /**
     * Backing list held as given by the constructor; getItemCount and bindShop index it directly,
     * so adapter positions are indices into this list.
     */
    private List<Shop> shops;
    /**
     * Assigned in createShopViewHolder by casting the parent view's context, so the RecyclerView
     * must live inside a RootActivityImpl or that cast throws ClassCastException.
     */
    RootActivityImpl activity;

    /**
     * Recomputed at the start of every bind; the delayed badge runnable reads the field when it
     * runs, so it sees the value from the latest bind.
     */
    int unitSize;
    private Context context;
    private Resources resources;

    /**
     * Parsed from stored JSON each time a holder is created; the click handlers compare shop codes
     * against it to decide the REGISTER flag. It stays null until the first holder exists, or when
     * the stored JSON yields null.
     */
    List<Shop> favouriteShops = null;
    /**
     * One flag shared by every row's tap handlers, set before a dispatch and cleared after
     * handleAppCommand returns; if that call throws, it stays true and taps are ignored until
     * createShopViewHolder resets it.
     */
    public boolean clickLocked = false;
    /**
     * Running top offset in pixels while one row is laid out; bindShop resets it before use, so it
     * carries nothing from one bind to the next.
     */
    int currentTop = 0;
    DisplayMetrics displayMetrics;
    public FavouriteShopAdapter2(List<Shop> shops) {
        this.shops = shops;
    }

    /**
     * Degrees to radians, e.g. 180 gives π.
     */
    private double toRadians(double degrees) {
        return degrees * (Math.PI / 180);
    }

    /**
     * Haversine distance from the activity's position, refreshed by initLocation on every call (so
     * once per bind), to the given point. Example: two points 0.01° of latitude apart give 6371.01
     * × 0.01 × π/180 ≈ 1.112 km, returned as about 1112 m.
     */
    private double distanceMeters(double latitude, double longitude) {
        activity.initLocation();
        double currentLat = this.activity.latitude; // Current latitude
        double currentLon = this.activity.longitude; // Current longitude

        double earthRadius = 6371.01; // Radius of the earth (km)
        double deltaRadLat = toRadians(latitude - currentLat);
        double deltaRadLon = toRadians(longitude - currentLon);

        // Haversine term: sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2), a value from 0 for the
        // same point up to 1 for antipodes.
        double a = Math.sin(deltaRadLat / 2) * Math.sin(deltaRadLat / 2) +
                Math.cos(toRadians(currentLat)) * Math.cos(toRadians(latitude)) *
                        Math.sin(deltaRadLon / 2) * Math.sin(deltaRadLon / 2);

        // Central angle 2·atan2(√a, √(1−a)) times the radius gives the great-circle distance in
        // kilometres.
        double distanceKm = earthRadius * (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
        return distanceKm * 1000; // meters
    }

    /**
     * True when any slide-menu item stored for appId configures a NavigationButton whose move
     * target belongs to the category; STAMP accepts two targets, NEWS accepts two, and HISTORY,
     * COUPON and TICKET one each. Any other category string, a missing activity or helper, or
     * absent menu contents gives false. Each call re-reads and re-parses the JSON and builds one
     * button per item.
     */
    private boolean isCategoryAvailable(String category, String appId) {
        if (activity == null || activity.commonDialogHelper == null) {
            return false;
        }
        if (activity.commonDialogHelper.getmSlideMenuContents() == null) {
            return false;
        }
        String listString = AppStorage.getInstance(context).getSlideMenuJson(appId);
        List<String> listItems = new Gson().fromJson(
                listString, new TypeToken<List<String>>() {
                }.getType());
        // Side effect: the activity's appId is overwritten with the app being checked, so after a
        // badge pass it holds the last shop's app id.
        activity.appId = appId;
        for (String item : listItems) {
            // With no application context, every item is skipped and the method falls through to
            // false.
            if (this.context.getApplicationContext() == null) continue;
            NavigationButton button = new NavigationButton(this.context);
            button.applyConfig(item, NavigationButton.NavigationStyle.NAVIGATION_DRAWER, false);
            if (category.equals("STAMP") && (button.moveTarget == NavigationButton.MoveTarget.MOVE_STAMP
                    || button.moveTarget == NavigationButton.MoveTarget.MOVE_M3M)) {
                return true;
            }
            if (category.equals("HISTORY") && button.moveTarget == NavigationButton.MoveTarget.MOVE_HISTORY) {
                return true;
            }
            if (category.equals("NEWS") && (button.moveTarget == NavigationButton.MoveTarget.MOVE_NEWS
                    || button.moveTarget == NavigationButton.MoveTarget.MOVE_M5M)) {
                return true;
            }
            if (category.equals("COUPON") && button.moveTarget == NavigationButton.MoveTarget.MOVE_COUPON) {
                return true;
            }
            if (category.equals("TICKET") && button.moveTarget == NavigationButton.MoveTarget.MOVE_TICKET) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createShopViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because every holder comes from createShopViewHolder.
        bindShop((FavouriteShopViewHolder) viewHolder, position);

    }

    /**
     * Fills one row. Layout is built top to bottom from currentTop, and each later margin depends
     * on the offsets added before it, so reordering the blocks shifts the rows. Runnables posted
     * here run after the synchronous params are set, so their margins win when they apply.
     */
    public void bindShop(final FavouriteShopViewHolder holder, final int position) {
        final Shop shop = this.shops.get(position);
        FrameLayout.LayoutParams currentLayoutParam;

        // One scaled pixel unit: 1 dp in pixels, times getScale(), divided by density. Every
        // margin below is a multiple of this value.
        unitSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getScale() / activity.density);
        currentLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.frameRow.setLayoutParams(currentLayoutParam);

        currentLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The tappable shop frame starts 5 units below the row's top.
        currentLayoutParam.topMargin = (unitSize * 5);
        holder.frameShop.setLayoutParams(currentLayoutParam);

        // Row tap opens shop details; REGISTER is true when the shop code matches any stored
        // favourite, otherwise false.
        holder.frameShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLocked) {
                    return;
                }
                clickLocked = true;

                Bundle bundle = new Bundle();
                bundle.putSerializable("SHOP", shop);
                bundle.putBoolean("REGISTER", false);
                bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                bundle.putInt("APP_ID", shop.getAppId());
                // The loop does not stop at the first match; further matches only set the same
                // true value again.
                if (favouriteShops != null && !favouriteShops.equals("")) {
                    for (int i = 0; i < favouriteShops.size(); i++) {
                        if (shop.getShopCode().equals(favouriteShops.get(i).getShopCode())) {
                            bundle.putBoolean("REGISTER", true);
                        }
                    }
                }

                // The lock is released right after this call returns, so it only blocks taps that
                // arrive during the dispatch itself.
                activity.handleAppCommand("FavouriteShopAdapter", "move_shop_details", bundle);
                clickLocked = false;
            }
        });

        currentLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentLayoutParam.gravity = Gravity.LEFT;
        currentLayoutParam.setMargins(unitSize * 10, unitSize * 5, unitSize * 10, unitSize * 5);
        holder.frameIcon.setLayoutParams(currentLayoutParam);

        // The placeholder is decoded and scaled on every bind, even when a remote icon replaces it
        // below.
        File f = new File(AppStorage.getInstance(activity.getApplicationContext()).getResourceRootPath() + "news/news_list_no_img.png");
        Bitmap bitmapShop = BitmapFactory.decodeFile(f.getAbsolutePath());
        // Scaling runs only when the scale differs from 1; e.g. a 100×100 image at scale 1.5
        // becomes 150×150.
        if (activity.getScale() != 1) {
            bitmapShop = BitmapScaler.scale(bitmapShop, bitmapShop.getWidth() * activity.getScale(), bitmapShop.getHeight() * activity.getScale());
        }

        currentLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentLayoutParam.gravity = Gravity.CENTER;
        holder.imgShop.setLayoutParams(currentLayoutParam);

        // A remote icon is loaded with HTTP Basic auth built from the session's user and password,
        // sized to 24% of getScreenWidth(); without an icon, the local placeholder is shown.
        if (!shop.getAppIcon().equals("")) {
            // Base64 of "user:password" for the Basic header; NO_WRAP keeps it on one line, since
            // a header value cannot contain the line breaks the default flags add.
            String appId = Base64.encodeToString((AppSession.getInstance().getAuthUser() + ":" + AppSession.getInstance().getAuthPassword()).getBytes(), Base64.NO_WRAP);

            String url =shop.getAppIcon();
            com.bumptech.glide.load.model.LazyHeaders.Builder headersBuilder = new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader("Authorization", "Basic " + appId);
            com.bumptech.glide.load.model.GlideUrl gUrl = new com.bumptech.glide.load.model.GlideUrl(url, headersBuilder.build());
            // The memory cache is skipped, so each bind reloads the icon; it is decoded square at
            // 24% of screen width, e.g. 259 px for a 1080 px screen.
            Glide.with(context)
                    .load(gUrl)
                    .skipMemoryCache(true)
                    .override((int) (activity.getScreenWidth() *0.24), (int) (activity.getScreenWidth() *0.24))
                    .into(holder.imgShop);
        } else {
            // Clearing cancels any pending Glide load on this recycled view, so a late remote
            // image cannot replace the placeholder shown for this shop.
            Glide.clear(holder.imgShop);
            holder.imgShop.setImageBitmap(bitmapShop);
        }

        holder.imgShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLocked) {
                    return;
                }
                clickLocked = true;

                Bundle bundle = new Bundle();
                bundle.putSerializable("SHOP", shop);
                bundle.putBoolean("REGISTER", false);
                bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                bundle.putInt("APP_ID", shop.getAppId());
                if (favouriteShops != null && !favouriteShops.equals("")) {
                    for (int i = 0; i < favouriteShops.size(); i++) {
                        if (shop.getShopCode().equals(favouriteShops.get(i).getShopCode())) {
                            bundle.putBoolean("REGISTER", true);
                        }
                    }
                }
                activity.handleAppCommand("FavouriteShopAdapter", "move_shop_details", bundle);
                clickLocked = false;
            }
        });

        /*
        * Show number of badge*/
        final Handler handler = new Handler();
        // First badge check waits 500 ms; later retries wait 200 ms each.
        final int delay = 500; //milliseconds
        // Tags the holder with the shop it now shows; the runnable compares by reference and drops
        // itself if the holder was rebound to another shop before it ran.
        holder.badgeShop = shop;

        handler.postDelayed(new Runnable() {
            public void run() {
                if (holder.badgeShop != shop) {
                    return;
                }
                // Until the activity reports its download as finished, the runnable reposts itself
                // every 200 ms with no limit on retries.
                if (activity.downloadFinished) {
                    // The badge store is keyed by the member number saved for this app id, not by
                    // the app id itself.
                    String appId = AppStorage.getInstance(context).getMemberNumber(String.valueOf(shop.getAppId()));
                    int countBadge = 0;
                    String strAppId = String.valueOf(shop.getAppId());
                    BadgeCounts appBadge = RootActivityImpl.carInfoStore.getBadgeCounts(appId);
                    if (appBadge != null) {
                        // Coupons, news, histories and tickets add their list sizes, while any
                        // number of stamps adds just 1, each only if its category is on the app's
                        // menu. Example: 2 coupons, 3 news and 5 stamps, all available, give 2 + 3
                        // + 1 = 6.
                        if (appBadge.coupons != null && isCategoryAvailable("COUPON", strAppId)) {
                            countBadge = appBadge.coupons.size();
                        }
                        if (appBadge.news != null && isCategoryAvailable("NEWS", strAppId)) {
                            countBadge += appBadge.news.size();
                        }
                        if (appBadge.histories != null && isCategoryAvailable("HISTORY", strAppId)) {
                            countBadge += appBadge.histories.size();
                        }
                        if (appBadge.stamps != null && isCategoryAvailable("STAMP", strAppId)) {
                            if (appBadge.stamps.size() > 0) {
                                countBadge += 1;
                            }
                        }
                        if (appBadge.tickets != null && isCategoryAvailable("TICKET", strAppId)) {
                            countBadge += appBadge.tickets.size();
                        }
                    }

                    // Text size is 13 scaled and truncated, e.g. scale 1.5 gives 19.
                    holder.textBadge.setTextSize((int) (13 * activity.getScale()));
                    FrameLayout.LayoutParams currentLayoutParamBadge = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    currentLayoutParamBadge.gravity = Gravity.END | Gravity.TOP;
                    holder.textBadge.setLayoutParams(currentLayoutParamBadge);
                    holder.textBadge.setPadding(7 * unitSize, unitSize * 1, 7 * unitSize, unitSize * 1);
                    holder.textBadge.setTextColor(Color.WHITE);
                    holder.textBadge.setText(String.valueOf(countBadge));
                    // These branches replace the icon's layout params, dropping the centre gravity
                    // set earlier. A count of 1 to 9 gives margins of 5 and 3 units, and a count
                    // above 10 gives 8 and 5 units. A count of 0 or exactly 10 keeps the earlier
                    // params.
                    if (countBadge > 0 && countBadge < 10) {
                        currentLayoutParamBadge = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        currentLayoutParamBadge.rightMargin = 5 * unitSize;
                        currentLayoutParamBadge.topMargin = 3 * unitSize;
                        holder.imgShop.setLayoutParams(currentLayoutParamBadge);
                    } else if (countBadge > 10) {
                        currentLayoutParamBadge = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        currentLayoutParamBadge.rightMargin = 8 * unitSize;
                        currentLayoutParamBadge.topMargin = 5 * unitSize;
                        holder.imgShop.setLayoutParams(currentLayoutParamBadge);
                    }

                    //Show badge if count more than 0
                    if (countBadge != 0) {
                        holder.textBadge.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the badge's space in the layout, unlike GONE.
                        holder.textBadge.setVisibility(View.INVISIBLE);
                    }
                    // Removes any pending copy of this runnable; since nothing reposts it on this
                    // path, polling ends here.
                    handler.removeCallbacks(this);
                } else {
                    handler.postDelayed(this, 200);
                }
            }
        }, delay);

        //Frame Text
        currentLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Text starts right of the icon: 24% of the width plus 20 units, e.g. 259 + 60 = 319 px
        // for a 1080 px screen with a 3 px unit.
        currentLayoutParam.leftMargin = (int) (activity.getScreenWidth() * 0.24) + (unitSize * 20);
        holder.frameText.setLayoutParams(currentLayoutParam);

        //Shop Name
        String detailShop = shop.getShopName();
        holder.textDetail.setTextSize((int) (14 * activity.getScale()));
        holder.textDetail.setTypeface(null, Typeface.BOLD);
        holder.textDetail.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        holder.textDetail.setText(detailShop);
        holder.textDetail.setMaxLines(2); // like two lines
        holder.textDetail.setEllipsize(TextUtils.TruncateAt.END); // ellipsize at end

        currentLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The shop name sits 10 units from the top of the text frame.
        currentTop = 10 * unitSize;
        currentLayoutParam.topMargin = currentTop;
        holder.textDetail.setLayoutParams(currentLayoutParam);
        holder.textDetail.invalidate();
        // Posted so it runs after layout, when getLineCount reflects the wrapped name. A two-line
        // name moves the bottom frame to 14·2 + 20 units (width ≥ 1440) or 14·2 + 10 units, e.g.
        // 84 + 60 = 144 px with a 3 px unit. That replaces the margin set just below.
        holder.textDetail.post(new Runnable() {
            @Override
            public void run() {
                int linesReal = holder.textDetail.getLineCount();
                FrameLayout.LayoutParams currentLayoutParam1;
                if (linesReal == 2) {
                    currentLayoutParam1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int bottom = (activity.getScreenWidth() >= 1440)?20: 10;
                    currentLayoutParam1.topMargin = 14 * linesReal * unitSize + bottom * unitSize;
                    holder.frameBottom.setLayoutParams(currentLayoutParam1);
                }
            }
        });

        currentLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // For a one-line name the bottom frame sits 10 units plus 4% of the width down, e.g. 30 +
        // 43 = 73 px for a 1080 px screen with a 3 px unit.
        currentTop += (int) (activity.getScreenWidth() * 0.04);
        currentLayoutParam.topMargin = currentTop;
        holder.frameBottom.setLayoutParams(currentLayoutParam);

        // The offset restarts at 5 units for the views that follow the bottom frame.
        currentTop = 5 * unitSize;

        String address = shop.getAddress();
        holder.textAddress.setTextSize((int) (11 * activity.getScale()));
        // Adds 1.2 dp, converted to pixels, between address lines with a multiplier of 1.
        holder.textAddress.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.2f, resources.getDisplayMetrics()), 1f);

        holder.textAddress.setTypeface(null, Typeface.NORMAL);
        holder.textAddress.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        holder.textAddress.setText(address);
        holder.textAddress.setMaxLines(2); // like two lines
        // Right padding of 6 units keeps the ellipsis clear of the row's edge.
        holder.textAddress.setPadding(0, 0, 6 * unitSize, 0);
        holder.textAddress.setEllipsize(TextUtils.TruncateAt.END);

        currentLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentLayoutParam.topMargin = currentTop;
        holder.textAddress.setLayoutParams(currentLayoutParam);
        holder.textAddress.invalidate();

        // Advances by one address line, taken as 4.5% of the screen width.
        currentTop += (int) (activity.getScreenWidth() * 0.045);
        // Address

        // Shop Code
        currentLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentLayoutParam.topMargin = currentTop;
        holder.frameShopCode.setLayoutParams(currentLayoutParam);
        // After layout, a two-line address moves the shop-code frame to 10% of the width,
        // replacing the offset-based margin.
        holder.frameShopCode.post(new Runnable() {
            @Override
            public void run() {
                int lines = holder.textAddress.getLineCount();
                FrameLayout.LayoutParams currentLayoutParam1;
                if (lines == 2) {
                    currentLayoutParam1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    currentLayoutParam1.topMargin = (int)(activity.getScreenWidth() * 0.10);
                    holder.frameShopCode.setLayoutParams(currentLayoutParam1);
                }
            }
        });

        // The label image's width and height drive the code text's left margin and the next
        // offset, so this decode must come before those uses.
        File f1 = new File(AppStorage.getInstance(context).getImageRootPath() + "omiseapp/shopcode-ttl_ver3.png");
        Bitmap bitmapShopCode = BitmapFactory.decodeFile(f1.getAbsolutePath());
        if (activity.getScale() != 1) {
            bitmapShopCode = BitmapScaler.scale(bitmapShopCode, bitmapShopCode.getWidth() * activity.getScale(), bitmapShopCode.getHeight() * activity.getScale());
        }
        holder.imgShopCode.setImageBitmap(bitmapShopCode);
        currentLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.imgShopCode.setLayoutParams(currentLayoutParam);

        String sCode = String.valueOf(shop.getShopCode());
        // The leading space separates the code from the label image, in addition to the 3-unit
        // margin.
        holder.textShopCode.setText(" " + sCode);
        holder.textShopCode.setTextColor(Color.rgb(0x35, 0x8d, 0xae));
        holder.textShopCode.setTextSize((int) (13 * activity.getScale()));
        holder.textShopCode.setTypeface(Typeface.DEFAULT_BOLD);
        currentLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        currentLayoutParam.leftMargin = bitmapShopCode.getWidth() + (3 * unitSize);
        holder.textShopCode.setLayoutParams(currentLayoutParam);

        // Advances past the code line: label height plus 5 units.
        currentTop += (bitmapShopCode.getHeight() + (5 * unitSize));
        // ShopCode

        // Shop Distance
        currentLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentLayoutParam.topMargin = currentTop;
        holder.frameShopDistance.setLayoutParams(currentLayoutParam);
        // After layout, a two-line address moves the distance frame to 15.5% of the width on
        // screens at least 1080 px wide, otherwise 15%, e.g. 167 px at 1080.
        holder.frameShopDistance.post(new Runnable() {
            @Override
            public void run() {
                int lines = holder.textAddress.getLineCount();
                FrameLayout.LayoutParams currentLayoutParam1;

                if (lines == 2) {
                    currentLayoutParam1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    currentLayoutParam1.topMargin = (int)((activity.getScreenWidth() >= 1080) ? (activity.getScreenWidth() * 0.155) : (activity.getScreenWidth() * 0.15) ) ;
                    holder.frameShopDistance.setLayoutParams(currentLayoutParam1);
                }
            }
        });

        // Shop Distance
        File f2 = new File(AppStorage.getInstance(context).getImageRootPath() + "omiseapp/distance-ttl.png");
        Bitmap bitmapDistance = BitmapFactory.decodeFile(f2.getAbsolutePath());
        if (activity.getScale() != 1) {
            bitmapDistance = BitmapScaler.scale(bitmapDistance, bitmapDistance.getWidth() * activity.getScale(), bitmapDistance.getHeight() * activity.getScale());
        }
        holder.imgShopDistance.setImageBitmap(bitmapDistance);
        currentLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.imgShopDistance.setLayoutParams(currentLayoutParam);

        String distance = "";
        double meters = distanceMeters(shop.getLatitude(), shop.getLongitude());

        // Under 1000 m the distance shows as whole metres, e.g. "850m"; otherwise in km with two
        // decimals, e.g. 1234.5 m gives "1.23km". String.format uses the default locale, so the
        // decimal separator can vary.
        if (meters < 1000.00) {
            distance = String.format("%.0fm", meters);
        } else {
            distance = String.format("%.2fkm", meters / 1000);
        }

        holder.textDistance.setText(" " + distance);
        holder.textDistance.setTypeface(Typeface.DEFAULT_BOLD);
        holder.textDistance.setTextSize((int) (13 * activity.getScale()));
        holder.textDistance.setTextColor(Color.rgb(235, 104, 104));
        currentLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        currentLayoutParam.leftMargin = bitmapDistance.getWidth() + (3 * unitSize);
        holder.textDistance.setLayoutParams(currentLayoutParam);

        // Advances past the distance line: icon height plus 5 units.
        currentTop += (bitmapDistance.getHeight() + (5 * unitSize));
        // Shop Distance

        File f3 = new File(AppStorage.getInstance(context).getImageRootPath() + "omiseapp/btn_open.png");
        Bitmap bitmapOpen = BitmapFactory.decodeFile(f3.getAbsolutePath());
        if (activity.getScale() != 1) {
            bitmapOpen = BitmapScaler.scale(bitmapOpen, bitmapOpen.getWidth() * activity.getScale(), bitmapOpen.getHeight() * activity.getScale());
        }
        holder.imgButton.setImageBitmap(bitmapOpen);

        currentLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The open button sits one address step (4.5% of the width) above the current offset,
        // right-aligned 10 units from the edge.
        currentLayoutParam.topMargin = currentTop - (int) (activity.getScreenWidth() * 0.045);
        currentLayoutParam.gravity = Gravity.RIGHT;
        currentLayoutParam.rightMargin = unitSize * 10;
        holder.imgButton.setLayoutParams(currentLayoutParam);

        // Records the visit, increments the drawer-open counter and dispatches load_app_omise with
        // SHOP_ID set to the shop's app id.
        holder.imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLocked) {
                    return;
                }
                clickLocked = true;

                activity.recordVisitedItem(shop.getId(), String.valueOf(shop.getShopCode()));
                activity.drawerOpenCount++;
                Bundle bundle = new Bundle();
                bundle.putInt("SHOP_ID", shop.getAppId());
                activity.handleAppCommand("FavouriteShopOmiseSearchAdapter", "load_app_omise", bundle);
                clickLocked = false;
            }
        });

        holder.textCategory.setText(shop.getCompanyName());
        holder.textCategory.setTextSize((int) (10 * activity.getScale()));
        holder.textCategory.setTextColor(Color.rgb(171, 171, 171));

        currentLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentLayoutParam.topMargin = currentTop;
        // The right margin leaves room for the open button's width plus 6 units, so the company
        // name does not run under it.
        currentLayoutParam.rightMargin = bitmapOpen.getWidth() + (6 * unitSize);
        holder.textCategory.setLayoutParams(currentLayoutParam);

        // After layout, a two-line address moves the company name to 21% of the width with
        // full-width params, dropping the button-clearing margin.
        holder.textCategory.post(new Runnable() {
            @Override
            public void run() {
                int lines = holder.textAddress.getLineCount();
                FrameLayout.LayoutParams currentLayoutParam1;

                if (lines == 2) {
                    currentLayoutParam1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    currentLayoutParam1.topMargin = (int)(activity.getScreenWidth() * 0.21);
                    holder.textCategory.setLayoutParams(currentLayoutParam1);
                }
            }
        });

        holder.imgButton.setVisibility(View.VISIBLE);
        // Layout for Row
        currentLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(currentLayoutParam);

        // Swiping is turned off for every row bound here.
        holder.swipeLayout.setSwipeEnabled(false);

        holder.frameDelete.setBackgroundColor(Color.rgb(235, 104, 104));
        // The delete panel is 100 units wide and as tall as the row.
        currentLayoutParam = new FrameLayout.LayoutParams(100 * unitSize, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.frameDelete.setLayoutParams(currentLayoutParam);

        // Builds a confirmation with the shop name and its stored member number, then hands the
        // shop to the activity's showConfirmDialog, which handles the answer. This tap does not
        // use clickLocked.
        holder.frameDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appId = AppStorage.getInstance(context).getMemberNumber(String.valueOf(shop.getAppId()));
                String titleApp = resources.getString(R.string.dialog_confirm_title);
                String messageApp = resources.getString(R.string.app_delete_attention) + "\nAPP :" + shop.getShopName() + "\nモバイル会員番号 :" + appId;
                String positiveButtonApp = resources.getString(R.string.dialog_button_yes);
                String negativeButtonApp = resources.getString(R.string.dialog_button_cancel);
                activity.showConfirmDialog(titleApp, messageApp, positiveButtonApp, negativeButtonApp, shop);
                holder.swipeLayout.close();
            }
        });

        File f4 = new File(AppStorage.getInstance(context).getImageRootPath() + "omiseapp/icon_list_delete.png");
        Bitmap bitmapIconDelete = BitmapFactory.decodeFile(f4.getAbsolutePath());
        if (activity.getScale() != 1) {
            bitmapIconDelete = BitmapScaler.scale(bitmapIconDelete, bitmapIconDelete.getWidth() * activity.getScale(), bitmapIconDelete.getHeight() * activity.getScale());
        }
        holder.imgDelete.setImageBitmap(bitmapIconDelete);
        currentLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentLayoutParam.gravity = Gravity.CENTER;
        holder.imgDelete.setLayoutParams(currentLayoutParam);

        File f5 = new File(AppStorage.getInstance(context).getResourceRootPath() + "common/common_dot_line.png");
        Bitmap bitmapLineBottom = BitmapFactory.decodeFile(f5.getAbsolutePath());
        // The dotted line is stretched to the screen width only when the scale differs from 1;
        // FIT_XY then fills the 2-unit-high view.
        if (activity.getScale() != 1) {
            bitmapLineBottom = BitmapScaler.scale(bitmapLineBottom, activity.getScreenWidth(), bitmapLineBottom.getHeight());
        }
        holder.imgLine.setImageBitmap(bitmapLineBottom);
        currentLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2 * unitSize);
        currentLayoutParam.gravity = Gravity.BOTTOM;
        holder.imgLine.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.imgLine.setLayoutParams(currentLayoutParam);
        // Layout for Row


        this.mItemManger.bindView(holder.itemView, position);// for swipe hidden button
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Id of the SwipeLayout inside the row layout; the item manager uses it to find each row's
        // swipe view.
        return R.id.swipe_layout;
    }

    /**
     * Inflates a row and, on every call, refreshes the shared context, activity, resources and
     * metrics and re-reads the stored favourites. A favourite saved since the last holder was
     * created is therefore seen only by handlers that run after the next creation. It also resets
     * clickLocked.
     */
    public FavouriteShopViewHolder createShopViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_favourite_list_row, parent, false);
        this.context = parent.getContext();
        this.activity = (RootActivityImpl) this.context;
        this.resources = this.context.getResources();
        displayMetrics = this.context.getResources().getDisplayMetrics();

        Gson gson = new Gson();
        String listFavouriteShop = AppStorage.getInstance(context).getFavouriteShopsJson();
        favouriteShops = new Gson().fromJson(
                listFavouriteShop, new TypeToken<List<Shop>>() {
                }.getType());
        clickLocked = false;

        return new FavouriteShopViewHolder(view);
    }

    /**
     * Caches the row's view lookups so bindShop can restyle a recycled row without searching the
     * hierarchy again.
     */
    public class FavouriteShopViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        FrameLayout frameRow, frameShop, frameShopCode, frameShopDistance, frameText, frameBottom, frameDelete, frameIcon;
        TextView textDetail, textAddress, textShopCode, textDistance, textCategory, textBadge;
        ImageView imgShop, imgShopCode, imgShopDistance, imgButton, imgDelete, imgLine;
        /**
         * Shop last bound to this holder, used as the token that stops a stale badge runnable from
         * writing into a reused row.
         */
        Shop badgeShop;

        public FavouriteShopViewHolder(View itemView) {
            super(itemView);

            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            frameRow = (FrameLayout) itemView.findViewById(R.id.list_shop_frame_row);
            frameShop = (FrameLayout) itemView.findViewById(R.id.list_shop_frame);
            frameShopCode = (FrameLayout) itemView.findViewById(R.id.frame_shopcode);
            frameShopDistance = (FrameLayout) itemView.findViewById(R.id.frame_shop_distance);
            frameText = (FrameLayout) itemView.findViewById(R.id.frame_text);
            frameBottom = (FrameLayout) itemView.findViewById(R.id.frame_bottom);
            frameDelete = (FrameLayout) itemView.findViewById(R.id.frame_delete);
            frameIcon = (FrameLayout) itemView.findViewById(R.id.frame_icon);

            textDetail = (TextView) itemView.findViewById(R.id.text_detail);
            textAddress = (TextView) itemView.findViewById(R.id.text_address);
            textShopCode = (TextView) itemView.findViewById(R.id.text_shop_code);
            textDistance = (TextView) itemView.findViewById(R.id.text_distance);
            textCategory = (TextView) itemView.findViewById(R.id.text_category);
            textBadge = (TextView) itemView.findViewById(R.id.txt_badge);

            imgShop = (ImageView) itemView.findViewById(R.id.img_shop);
            imgShopCode = (ImageView) itemView.findViewById(R.id.img_shopcode);
            imgShopDistance = (ImageView) itemView.findViewById(R.id.img_shop_distance);
            imgButton = (ImageView) itemView.findViewById(R.id.img_button);
            imgDelete = (ImageView) itemView.findViewById(R.id.img_delete);
            imgLine = (ImageView) itemView.findViewById(R.id.img_line);
        }
    }
}
