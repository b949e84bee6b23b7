/*
 * Binds a list of AppItem shops into swipeable RecyclerView rows; each row shows a thumbnail, a
 * name, a detail line, a category icon and a count badge, and a swipe reveals a delete area.
 * inflateRow creates each holder and also stores the parent's context as the RootActivityImpl,
 * along with its resources and display metrics, so it must run before bindShop, which reads those
 * fields. bindShop lays out every view with pixel margins that are multiples of scale, loads the
 * thumbnail through Glide with Basic authentication, and starts a Handler poll that fills the
 * badge once the activity reports its download finished. The badge sums coupon, news, history,
 * stamp and ticket counts, each only when hasMenuItem finds that kind among the shop's stored menu
 * entries. Tapping a row asks the activity to load that shop's app, and tapping the delete area
 * opens the activity's confirmation dialog for the item.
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
import jp.gartador.uesugishika.shop.AppItem;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.BadgeCounts;

/**
 * getItemCount and bindShop index the shops list given to the constructor, while the
 * context-related fields below are filled only by inflateRow.
 */
@SuppressWarnings("unchecked")
public class ShopListAdapter2 extends com.daimajia.swipe.adapters.RecyclerSwipeAdapter<RecyclerView.ViewHolder> {
    /**
     * Host activity, taken from the parent's context in inflateRow; bindShop, its listeners and
     * hasMenuItem all read or write its public state.
     */
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;
    private Context context;
    private List<AppItem> shops;
    /**
     * Replaced with the shop list parsed from storage each time inflateRow runs.
     */
    List<AppItem> shopCache = null; //APPリスト情報
    /**
     * Integer multiplier for every margin, recomputed at each bind as pixels per dp divided by
     * activity.density and truncated; e.g. a display density of 3.0 with activity.density 1.5
     * gives 2, so a margin written as scale*10 becomes 20 px.
     */
    int scale;
    /**
     * Line count of the most recently measured detail text; the runnable posted at the end of
     * bindShop overwrites it, and all rows share it.
     */
    int lineCount ;

    /**
     * Keeps a reference to the caller's list, so later changes to that list show up in
     * getItemCount and bindShop.
     */
    public ShopListAdapter2(List<AppItem> shops) {
        this.shops = shops;
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to inflateRow, which also refreshes the shared context fields; viewType is
        // passed along but no other layout is chosen from it.
        return inflateRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from inflateRow, so the cast to ShopViewHolder holds.
        bindShop((ShopViewHolder)holder, position);
    }

    public void bindShop(final ShopViewHolder holder, int position) {
        // The item is captured as final so the click listeners and the badge poll created below
        // use the shop bound here.
        final AppItem item = shops.get(position);

        //dpからpxに計算
        scale = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, displayMetrics)/activity.density);

        //画像周り
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // Layout params are rebuilt on every bind, so a recycled row does not keep sizes set for
        // an earlier item.
        holder.rowFrame.setLayoutParams(rowParams);
        //店舗枠の設定
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        rootParams.gravity = Gravity.TOP;
        holder.shopFrame.setLayoutParams(rootParams);
        // Replaced on every bind; the handler marks a shop as selected on the activity, bumps its
        // drawer counter, then passes the shop ID in a Bundle under SHOP_ID with the
        // load_app_omise command.
        holder.shopFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //店舗IDを渡して店舗アプリを読み込む
                activity.dialogFragment.shopSelected = true;

                activity.drawerOpenCount++;

                Bundle arg = new Bundle();
                arg.putInt("SHOP_ID", item.getId());
                activity.handleAppCommand("","load_app_omise", arg );

            }
        });

        //店舗画像
        Bitmap bmp = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getImageDirPath() + "news/news_list_no_img.png").getAbsolutePath());
        // getScale() works as a UI scale factor here. At 1.0 the placeholder is used as it is.
        // Otherwise both sides are scaled, so a 200x150 bitmap at 1.5 becomes 300x225.
        if(activity.getScale()!=1.0f) {
            bmp = BitmapScaler.scaleBitmap(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }
        // The image view is as wide as the scaled placeholder, and the Glide override below is
        // derived from the same bitmap, so both fit one box.
        FrameLayout.LayoutParams shopImgParams = new FrameLayout.LayoutParams(bmp.getWidth(),FrameLayout.LayoutParams.WRAP_CONTENT);
        shopImgParams.gravity = Gravity.LEFT;
        //周り10dp確保
        shopImgParams.topMargin = scale*10;
        shopImgParams.leftMargin = scale*10;
        shopImgParams.bottomMargin = scale*10;
        holder.shopImage.setLayoutParams(shopImgParams);

        //Image ID
        String imgThumbnailId = String.valueOf(item.getImageId());
        // An image ID of 0 means no thumbnail, so the placeholder is shown and no network request
        // is made.
        if(item.getImageId()!=0){
            // Builds a Basic Authorization value from the session login ID and password; NO_WRAP
            // keeps the Base64 text on one line so the header value has no line break.
            String auth = Base64.encodeToString((AppSession.getInstance().getLoginId()+":"+AppSession.getInstance().getPassword()).getBytes(), Base64.NO_WRAP);
            String urlPath = AppSession.getInstance().getServerUrl() +  AppSession.getInstance().getApiPath();
            // The URL is the server URL, then the API path, then id/ and the image ID; e.g. image
            // 42 ends in id/42.
            String imgUrl = urlPath + "id/"+imgThumbnailId;
            com.bumptech.glide.load.model.LazyHeaders.Builder headers = new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader("Authorization", "Basic " + auth);
            com.bumptech.glide.load.model.GlideUrl imgGlideUrl =new com.bumptech.glide.load.model.GlideUrl(imgUrl, headers.build());
            // The memory cache is skipped and the result is resized to 90% of the placeholder,
            // truncated; a 300x225 placeholder gives 270x202.
            Glide.with(context).load(imgGlideUrl).skipMemoryCache(true).override((int)(bmp.getWidth()*0.9),(int)(bmp.getHeight()*0.9)).into(holder.shopImage);
        }else{
            // Clearing cancels any Glide load still tied to this recycled view, so a late response
            // for an earlier shop cannot replace the placeholder.
            Glide.clear(holder.shopImage);
            holder.shopImage.setImageBitmap(bmp);
        }

        //バッチ（ダウンロード完了まで200msごとに再確認）
        final Handler handler = new Handler();
        // Stored as the badge view's tag; a later bind of the same holder replaces it with its own
        // token.
        final Object badgeToken = new Object();
        holder.badgeText.setTag(badgeToken);
        handler.postDelayed(new Runnable() {
            public void run() {
                if (holder.badgeText.getTag() != badgeToken) {
                    return;
                }


                // Rows bind before the download finishes, so the badge check polls: first after
                // 500 ms, then every 200 ms until activity.downloadFinished is true. A recycled
                // holder can still have an older poll pending; it stops once the holder's badge
                // tag no longer matches its own token, so only the latest bind sets the badge.
                if (activity.downloadFinished) {
                    //バッチ枠の設定
                    String memberNumber = AppStorage.getInstance(context).loadMemberNumber(String.valueOf(item.getId()));
                    // Badge counts are looked up by the member number stored under this shop's ID.
                    String strShopId = String.valueOf(item.getId());
                    BadgeCounts badgeCounts = activity.carInfoStore.getBadgeCounts(memberNumber);
                    // Each kind counts only when the shop's menu has an entry for it. Stamps add 1
                    // if any exist, and the others add their list size; e.g. 2 coupons, 3 news
                    // items and 5 stamps give 2 + 3 + 1 = 6. A null badgeCounts leaves 0.
                    int intCouponNum = 0;
                    if (badgeCounts != null){
                        if(badgeCounts.coupons!=null  && hasMenuItem("COUPON",strShopId)){
                            intCouponNum = intCouponNum + badgeCounts.coupons.size();
                        }
                        if(badgeCounts.news !=null && hasMenuItem("NEWS",strShopId)){
                            intCouponNum = intCouponNum + badgeCounts.news.size();
                        }
                        if(badgeCounts.history!=null && hasMenuItem("HISTORY",strShopId) ){
                            intCouponNum = intCouponNum + badgeCounts.history.size();
                        }
                        if(badgeCounts.stamps!=null &&  hasMenuItem("STAMP",strShopId)  && badgeCounts.stamps.size()>0){
                            intCouponNum = intCouponNum + 1 ;
                        }
                        //チケット
                        if(badgeCounts.tickets!=null  && hasMenuItem("TICKET",strShopId) ){
                            intCouponNum = intCouponNum + badgeCounts.tickets.size();
                        }
                    }

                    //バッチに応じてバッチ枠の設定
                    int dialogBtn = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,90, resources.getDisplayMetrics())/activity.density);
                    int dialogBtnlarge = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25, resources.getDisplayMetrics()));
                    // Counts 0 to 9 get a fixed square badge with white text scaled from 13;
                    // larger counts wrap their content with text scaled from 12. In both cases the
                    // left offset is overridden only for certain screen widths and otherwise stays
                    // dialogBtn.
                    if(intCouponNum >=0 && intCouponNum<10){
                        //アイコンサイズ変更
                        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams((int)(dialogBtnlarge/activity.density),(int)(dialogBtnlarge/activity.density));
                        badgeParams.gravity = Gravity.TOP|Gravity.LEFT;
                        badgeParams.leftMargin = dialogBtn ;
                        // A width of 1440 or more uses 120*scale, exactly 768 uses 94*scale, and
                        // exactly 480 uses 110*scale.
                        if(activity.getScreenWidth() >= 1440){
                            badgeParams.leftMargin = 120*scale ;
                        }else if(activity.getScreenWidth()==768){
                            badgeParams.leftMargin = 94*scale ;
                        }else if(activity.getScreenWidth()==480){
                            badgeParams.leftMargin = 110*scale ;
                        }

                        holder.badgeText.setTextSize(13 * activity.getScale());
                        holder.badgeText.setLayoutParams(badgeParams);
                        //文字色白
                        holder.badgeText.setTextColor(Color.WHITE);
                    }else{
                        //文字サイズ変更
                        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                        badgeParams.gravity = Gravity.TOP|Gravity.LEFT;
                        badgeParams.leftMargin = dialogBtn;
                        // This branch matches a width of exactly 1440, so a 1600-wide screen keeps
                        // dialogBtn here.
                        if(activity.getScreenWidth() == 1440){
                            badgeParams.leftMargin = 120*scale ;
                        }else if(activity.getScreenWidth()==768){
                            badgeParams.leftMargin =94*scale;
                        }else if(activity.getScreenWidth()==480){
                            badgeParams.leftMargin =110*scale;
                        }

                        holder.badgeText.setTextSize(12 * activity.getScale());
                        holder.badgeText.setLayoutParams(badgeParams);
                    }

                    // A count of zero still sets the text, but the view becomes INVISIBLE, which
                    // keeps its layout space.
                    holder.badgeText.setText(String.valueOf(intCouponNum));
                    if(intCouponNum !=0){
                        holder.badgeText.setVisibility(View.VISIBLE);
                    }else{
                        holder.badgeText.setVisibility(View.INVISIBLE);
                    }

                    // Ends polling by dropping any queued copy of this runnable, so the badge is
                    // set once per bind.
                    handler.removeCallbacks(this);
                } else {
                    // The download has not finished yet, so the check runs again in 200 ms.
                    handler.postDelayed(this, 200);
                }
            }
        }, 500);

        //テキスト枠文字の設定
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // The text column starts to the right of the thumbnail at 120*scale by default, with
        // overrides for widths of exactly 768, 540 and 480 and for 1440 or more; e.g. width 1080
        // keeps 120*scale, and width 540 moves it to 170*scale.
        textParams.leftMargin = scale*120;
        if(activity.getScreenWidth() >= 1440){
            textParams.leftMargin = 155*scale ;
        }else if(activity.getScreenWidth()==768){
            textParams.leftMargin =127*scale;
        }else if(activity.getScreenWidth()==540){
            textParams.leftMargin =170*scale;
        }else if(activity.getScreenWidth()==480){
            textParams.leftMargin =150*scale;
        }

        textParams.topMargin = scale*10;
        textParams.rightMargin = scale*10;
        textParams.bottomMargin = scale*10;
        holder.textFrame.setLayoutParams(textParams);

        //詳細文章の設置
        String detailText = item.getName();
        // The bold two-line view shows the item's name, and the grey view below it shows
        // getDetailText; both are cut with an ellipsis after two lines.
        holder.detailText.setTextSize(14 * activity.getScale());
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(detailText);
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        //サイズの設定
        FrameLayout.LayoutParams detailParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.detailText.setLayoutParams(detailParams);
        holder.detailText.invalidate();

        //アプリ名
        String appName = item.getDetailText();
        holder.appNameText.setText(appName);
        holder.appNameText.setTextSize(14 * activity.getScale());
        holder.appNameText.setTextColor(Color.rgb(131, 131, 131));
        holder.appNameText.setMaxLines(2);
        holder.appNameText.setEllipsize(TextUtils.TruncateAt.END);
        //サイズの設定
        FrameLayout.LayoutParams appNameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // Starts at 40*scale, and widths from 720 to 1080 inclusive use 30*scale; the post at the
        // end of bindShop moves it further down when the name wraps to two lines.
        appNameParams.topMargin = scale*40;
        if(activity.getScreenWidth() >= 720 && activity.getScreenWidth() <=1080) {
            appNameParams.topMargin = scale*30;
        }
        holder.appNameText.setLayoutParams(appNameParams);

        //カテゴリイメージ
        String categoryName = item.getCategoryName();
        // Maps the nine category labels to icon file names, and any other label leaves jpgName
        // null; categoryName must not be null, since equals is called on it.
        String jpgName = null;
        if(categoryName.equals("リラク・ボディケア")){
            jpgName = "list_cate_1_relax"+".png";
        }else if(categoryName.equals("ビューティ")){
            jpgName = "list_cate_2_beauty"+".png";
        }else if(categoryName.equals("医療")){
            jpgName = "list_cate_3_medi"+".png";
        }else if(categoryName.equals("趣味・教育")){
            jpgName = "list_cate_4_edu"+".png";
        }else if(categoryName.equals("暮らし・生活")){
            jpgName = "list_cate_5_life"+".png";
        }else if(categoryName.equals("グルメ")){
            jpgName = "list_cate_6_meal"+".png";
        }else if(categoryName.equals("お出かけ・レジャー")){
            jpgName = "list_cate_7_out"+".png";
        }else if(categoryName.equals("ショッピング")){
            jpgName = "list_cate_8_shop"+".png";
        }else if(categoryName.equals("ビジネス")){
            jpgName = "list_cate_9_business"+".png";
        }
        // Icons load from the omiseapp folder of the resource directory; decodeFile returns null
        // when the file cannot be decoded, and the category view then shows no image.
        Bitmap bmpCategory = BitmapFactory.decodeFile(new File(AppStorage.getInstance(context).getResourceDirPath() + "omiseapp/"+ jpgName).getAbsolutePath());

        holder.categoryImage.setImageBitmap(bmpCategory);
        FrameLayout.LayoutParams categoryParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // The category icon sits at 85*scale, or 65*scale for widths 720 to 1080, with bottom-left
        // gravity.
        categoryParams.topMargin = scale*85;
        if(activity.getScreenWidth() >= 720 && activity.getScreenWidth() <=1080) {
            categoryParams.topMargin = scale*65;
        }
        categoryParams.bottomMargin = scale*10;
        categoryParams.gravity = Gravity.BOTTOM|Gravity.LEFT;
        holder.categoryImage.setLayoutParams(categoryParams);

        //Delete
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        // The SwipeLayout fills the row, so the delete frame behind it spans the full row height.
        holder.swipeLayout.setLayoutParams(deleteParams);

        //Delete枠　背景色＆サイズの設定
        holder.deleteFrame.setBackgroundColor(Color.rgb(235,104,104));
        // The delete area is 100*scale pixels wide and as tall as the row.
        FrameLayout.LayoutParams deleteFrameParams = new FrameLayout.LayoutParams(100* scale,FrameLayout.LayoutParams.MATCH_PARENT);
        holder.deleteFrame.setLayoutParams(deleteFrameParams);

        //削除確認ダイアログを表示
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message names the app by getDetailText and adds the member number stored for
                // this shop, and the item itself is passed to showConfirmDialog.
                String memberNumber = AppStorage.getInstance(context).loadMemberNumber(String.valueOf(item.getId()));
                String message = resources.getString(R.string.app_delete_attention) + "\nAPP :"+item.getDetailText()+"\nモバイル会員番号 :"+memberNumber;
                String title = resources.getString(R.string.dialog_confirm_title);
                String comment_yes = resources.getString(R.string.dialog_button_yes);
                String comment_no = resources.getString(R.string.dialog_button_cancel);
                activity.showConfirmDialog(title, message, comment_yes, comment_no,item);
                // The row closes as soon as the dialog is requested, before the user answers.
                holder.swipeLayout.close();
            }
        });
        //Delete button
        Bitmap bmpDelete = BitmapFactory.decodeFile(new File(AppStorage.getInstance(context).getResourceDirPath() + "omiseapp/"+ "icon_list_delete.png").getAbsolutePath());
        // Same rule as the placeholder: the icon is resized only when the scale is not 1.0.
        if(activity.getScale() != 1.0f) {
            bmpDelete = BitmapScaler.scaleBitmap(bmpDelete, bmpDelete.getWidth() * activity.getScale(), bmpDelete.getHeight() * activity.getScale());
        }
        holder.deleteImage.setImageBitmap(bmpDelete);
        FrameLayout.LayoutParams deleteImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        deleteImageParams.gravity = Gravity.CENTER;
        holder.deleteImage.setLayoutParams(deleteImageParams);

        //Line
        holder.lineFrame.setBackgroundColor(Color.rgb(184,184,184));
        //幅の設定
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,1);
        // A 1-pixel divider pinned to the bottom edge of the row.
        lineParams.gravity = Gravity.BOTTOM;
        holder.lineFrame.setLayoutParams(lineParams);

        // getLineCount is only meaningful after the text has been laid out, so the check is posted
        // to run afterwards. When the name wraps to two lines, the app name moves to 55*scale (45
        // for widths 720 to 1080) and the category icon to 95*scale (75); a one-line name keeps
        // the margins set above, which each bind resets.
        holder.detailText.post(new Runnable() {
            @Override
            public void run() {
                lineCount = holder.detailText.getLineCount();
                if(lineCount == 2){
                    //下げる
                    FrameLayout.LayoutParams appNameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                    appNameParams.topMargin = scale*55;
                    if(activity.getScreenWidth() >= 720 && activity.getScreenWidth() <=1080) {
                        appNameParams.topMargin = scale*45;
                    }
                    holder.appNameText.setLayoutParams(appNameParams);

                    //カテゴリアイコン　下げる
                    FrameLayout.LayoutParams categoryParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                    categoryParams.topMargin = scale*95;
                    if(activity.getScreenWidth() >= 720 && activity.getScreenWidth() <=1080) {
                        categoryParams.topMargin = scale*75;
                    }
                    categoryParams.gravity = Gravity.BOTTOM|Gravity.LEFT;
                    holder.categoryImage.setLayoutParams(categoryParams);
                }
            }
        });

        // Registers the row with the swipe library's item manager, which tracks the open or closed
        // swipe state by position.
        this.mItemManger.bindView(holder.itemView, position);

    }
    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Must match the SwipeLayout id that ShopViewHolder looks up in the row layout.
        return R.id.swipe_layout;
    }

    public ShopViewHolder inflateRow(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_my_list_row, parent, false);
        // The context, activity, resources and display metrics are reassigned on every inflation,
        // and the cast below requires the list to sit inside a RootActivityImpl.
        context = parent.getContext();
        //rootViewerから指定
        activity = (RootActivityImpl)context;
        resources = context.getResources();

        displayMetrics = context.getResources().getDisplayMetrics();

        //店舗情報JSON文字列取得
        Gson gson = new Gson();
        String jsonShopOfMine = AppStorage.getInstance(context).loadShopList();

        // Parses the stored shop list JSON into shopCache on each inflation.
        shopCache = gson.fromJson(jsonShopOfMine, new TypeToken<List<AppItem>>(){}.getType());

        return new ShopViewHolder(view);
    }

    //枠の設定
    public class ShopViewHolder extends RecyclerView.ViewHolder {

        //ROOT
        FrameLayout rowFrame;

        //店舗枠
        FrameLayout shopFrame;
        //店舗枠画像、枠背景
        ImageView shopImage ;
        //テキスト枠
        FrameLayout textFrame;
        //詳細説明
        TextView detailText;
        //アプリ名
        TextView appNameText;
        //店舗カテゴリイメージ
        ImageView categoryImage;
        //横線
        FrameLayout lineFrame;
        //NEWバッチ
        TextView badgeText;

        /**
         * The area revealed by swiping; its click opens the delete confirmation.
         */
        FrameLayout deleteFrame;

        /**
         * Public so the delete click listener can close it after asking for confirmation.
         */
        public SwipeLayout swipeLayout;
        ImageView deleteImage;

        /**
         * Looks up each child view by id once, so every bind reuses these references.
         */
        public ShopViewHolder(View inflate) {
            super(inflate);

            //店舗枠
            rowFrame = (FrameLayout)inflate.findViewById(R.id.list_shop_frame_row);

            //店舗枠とカテゴリ名を指定
            shopFrame = (FrameLayout)inflate.findViewById(R.id.list_shop_frame);

            //店舗枠画像
            shopImage = (ImageView)inflate.findViewById(R.id.img_shop);

            //テキスト枠
            textFrame = (FrameLayout)inflate.findViewById(R.id.frame_text);

            //詳細説明
            detailText = (TextView)inflate.findViewById(R.id.text_detail);

            //アプリ名
            appNameText = (TextView)inflate.findViewById(R.id.text_app_name);

            //店舗カテゴリイメージ
            categoryImage = (ImageView)inflate.findViewById(R.id.img_category);

            //横線
            lineFrame = (FrameLayout)inflate.findViewById(R.id.frame_line);

            //NEWバッチ
            badgeText = (TextView) inflate.findViewById(R.id.txt_badge);

            //swipeLayout
            swipeLayout = (SwipeLayout)inflate.findViewById(R.id.swipe_layout);

            //Delete枠の指定
            deleteFrame = (FrameLayout)inflate.findViewById(R.id.frame_delete);

            //deleteボタン画像の指定
            deleteImage = (ImageView)inflate.findViewById(R.id.img_delete);

        }
    }

    /**
     * 指定した種別のメニューが店舗アプリのメニューに含まれるかを判定する。
     */
    private boolean hasMenuItem(String inputMenuItem,String appId){
        // Without the activity, its dialog helper or the helper's slide menu contents, every kind
        // reports false, so the badge count stays 0.
        if(activity == null || activity.commonDialogHelper == null){
            return false;
        }
        if(activity.commonDialogHelper.getmSlideMenuContents() == null ) {
            return false;
        }
        // Menu entries for this app ID are read from storage and parsed as a JSON string list on
        // every call, so one badge pass can parse them up to five times.
        String menuJson = AppStorage.getInstance(context).loadMenuJson(appId);
        List<String> menuMastersList = new Gson().fromJson(menuJson, new TypeToken<List<String>>(){}.getType());
        // Also stores the app ID on the activity, a side effect that every badge check leaves
        // behind.
        activity.appId = appId;

        //メニュー項目ごとに移動先を確認
        for(String item : menuMastersList){
            // An entry is skipped whenever the application context is unavailable.
            if (context.getApplicationContext() == null){
                continue;
            }
            // Each entry becomes a NavigationButton configured in drawer style so its moveTarget
            // can be compared; STAMP also matches MOVE_M3M, and NEWS also matches MOVE_M5M.
            NavigationButton navigationButton = new NavigationButton(context);
            navigationButton.applyConfig(item, NavigationButton.NavigationStyle.NAVIGATION_DRAWER,false);
            //スタンプ
            if(inputMenuItem.equals("STAMP") &&(navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_STAMP || navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M3M)){
                return true;
            }
            //利用履歴
            if(inputMenuItem.equals("HISTORY") &&navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_HISTORY){
                return true;
            }
            //お知らせ
            if(inputMenuItem.equals("NEWS") && (navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_NEWS || navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_M5M)){
                return true;
            }
            //クーポン
            if(inputMenuItem.equals("COUPON") &&navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_COUPON) {
                return true;
            }
            //チケット
            if(inputMenuItem.equals("TICKET") &&navigationButton.moveTarget == NavigationButton.MoveTarget.MOVE_TICKET) {
                return true;
            }
        }
        // Reached when no entry matches, including for any kind other than the five checked above.
        return false;
    }
}
