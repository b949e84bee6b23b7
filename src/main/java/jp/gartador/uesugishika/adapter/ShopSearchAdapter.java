/*
 * Binds a list of Shop records to RecyclerView rows, drawing each row's icon, name, address, shop
 * code, distance from the activity's current position, company name and action button.
 * createHolder, reached through onCreateViewHolder, stores the hosting RootActivityImpl, the
 * context and the display metrics, and reloads the registered-shop list from AppStorage JSON.
 * bindShop reads all of these, so a holder must be created before any row is bound, which
 * RecyclerView does. Tapping the row frame or the icon opens a detail screen, and the action
 * button opens the shop app, each through activity.handleAppCommand with a Bundle. All three
 * listeners of every row share the clickLocked flag.
 */
package jp.gartador.uesugishika.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.storage.AppStorage;

//一覧画面を表示する際に情報を対応づけるアダプタクラス
public class ShopSearchAdapter extends RecyclerView.Adapter {

    /**
     * Backs getItemCount and bindShop; the adapter keeps the caller's list reference, so the list
     * must not change size without the adapter being notified.
     */
    private List<Shop> shops;//お店一覧の情報
    /**
     * Filled by createHolder from stored JSON and replaced each time a holder is created; it stays
     * null when Gson returns null for null or empty JSON, and every loop over it is guarded by a
     * null check.
     */
    private List<Shop> registeredShops = null;//登録済みのお店一覧の情報
    private Context context;
    /**
     * Set in createHolder by casting the parent's context, so the RecyclerView must live in a
     * RootActivityImpl or the cast throws.
     */
    RootActivityImpl activity;
    /**
     * Recomputed on each bind and used as the multiplier for every margin and for the divider
     * height.
     */
    int dpUnit;
    DisplayMetrics displayMetrics;

    /**
     * Guards the click handlers against re-entry: a handler sets it, runs its command, then clears
     * it. If handleAppCommand throws, it stays true and blocks all taps until createHolder resets
     * it.
     */
    public boolean clickLocked = false;

    /*
    * コンストラクタ
    * */
    public ShopSearchAdapter(List<Shop> shops){
        this.shops = shops;
    }

    /*
    * アダプター内のアイテムの数を返す
    * */
    @Override
    public int getItemCount(){
        // Row count comes straight from the list, so an empty list shows no rows and bindShop is
        // never called.
        return shops.size();
    }

    /*
    * 指定されたviewTypeのViewを保持するViewHolderを作成して返す
    * */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        // Delegates to createHolder, which also refreshes the shared activity, context, metrics
        // and registered-shop state.
        return createHolder(parent, viewType);

    }

    /*
    * ViewHolderのViewに情報と関連づけをする
    * */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){

        // The cast holds because createHolder is the only source of holders for this adapter.
        bindShop((ShopViewHolder)holder, position);
    }

    /**
     * Recycled holders keep the previous shop's views and listeners, so every property, listener
     * and visibility is set again here, and each if has an else that resets what the other branch
     * set.
     */
    public void bindShop(final ShopViewHolder holder, final int position) {
        //一行取り出す
        final Shop shop = shops.get(position);

        // One dip in pixels divided by activity.density, truncated to int. With displayMetrics
        // density 3.0 and activity.density 3.0 this gives 3.0 / 3.0 = 1; a quotient below 1
        // truncates to 0 and collapses every margin built from dpUnit.
        float density = activity.density;
        dpUnit = (int) (android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP,
                1, displayMetrics) / density);

        //リストの背景
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.rowFrame.setLayoutParams(rowParams);

        LinearLayout.LayoutParams shopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shopParams.setMargins(dpUnit * 10, dpUnit * 10, dpUnit * 10, dpUnit * 10);
        holder.shopFrame.setLayoutParams(shopParams);

        //店舗フレームをタップした際のアクション
        holder.shopFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;

                    // 画面遷移
                    Bundle bundle;
                    final String handlerClassName = "ShopOmise2Adapter";
                    String command = "";
                    // 会員アプリ発行済みの場合
                    if (!shop.getShopCode().equals("")) {
                        bundle = new Bundle();
                        bundle.putBoolean("REGISTER", false);
                        bundle.putSerializable("SHOP", shop);
                        bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                        bundle.putInt("APP_ID", shop.getAppId());
                        // Scans the whole list with no break, so duplicates or several matches
                        // still just set REGISTER to true; an unmatched code keeps the false put
                        // earlier.
                        if (null != registeredShops && !registeredShops.equals("")) {
                            for (int i = 0; i < registeredShops.size(); i++) {
                                if (shop.getShopCode().equals(registeredShops.get(i).getShopCode())) {
                                    bundle.putBoolean("REGISTER", true);
                                }
                            }
                        }
                        command = "move_shop_details";
                    }
                    // 会員アプリ未発行の場合
                    else {
                        bundle = new Bundle();
                        bundle.putSerializable("SHOP", shop);
                        command = "move_shop_details_not_registered";
                    }
                    activity.handleAppCommand(handlerClassName, command, bundle);
                    clickLocked = false;
                }
            }
        });

        //お店画像を取り出す
        int imgSize = (int) (activity.getScreenWidth() * 0.24);
        // The placeholder is decoded and resized on every bind. Its size also serves as the Glide
        // override size, so both branches below depend on this bitmap.
        File fileCacheItem = new File(AppStorage.getInstance(activity.getApplicationContext()).getImageDir() + "news/news_list_no_img.png");
        Bitmap shopImgBmp = BitmapFactory.decodeFile(fileCacheItem.getAbsolutePath());
        shopImgBmp = BitmapScaler.resize(shopImgBmp, imgSize, imgSize);//縮小

        //サーバから取得した画像データに差し替える
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.CENTER;//表示中の中央
        holder.shopImage.setLayoutParams(imageParams);

        //アイコン画像の読み込み
        if (!shop.getAppIcon().equals("")) {

            //BASIC認証対応
            String basicId =AppSession.getInstance().getBasicAuthUser() + ":" + AppSession.getInstance().getBasicAuthPassword();
            byte[] basicAuthBytes = basicId.getBytes();
            String basicAuth = Base64.encodeToString(basicAuthBytes, Base64.NO_WRAP);
            String uri = shop.getAppIcon();
            com.bumptech.glide.load.model.LazyHeaders.Builder headers = new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader("Authorization", "Basic " + basicAuth);
            com.bumptech.glide.load.model.GlideUrl gurideImgUrl = new com.bumptech.glide.load.model.GlideUrl(uri,headers.build());

            // skipMemoryCache(true) keeps Glide from reusing a decoded icon from memory, and
            // override fixes the decoded size to the placeholder's dimensions.
            Glide.with(context).load(gurideImgUrl).skipMemoryCache(true).override(shopImgBmp.getWidth(), shopImgBmp.getHeight())
                    .into(holder.shopImage);
        } else {
            // Cancels any Glide load still pending on a recycled view, so a late icon from a
            // previous shop cannot replace the placeholder set next.
            Glide.clear(holder.shopImage);
            holder.shopImage.setImageBitmap(shopImgBmp);
        }
        //店舗画像タップした際のアクション
        holder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;

                    // 画面遷移
                    Bundle bundle;
                    final String handlerClassName = "ShopOmise2Adapter";
                    String command = "";
                    // 会員アプリ発行済みの場合
                    if (!shop.getShopCode().equals("")) {
                        bundle = new Bundle();
                        bundle.putBoolean("REGISTER", false);
                        bundle.putSerializable("SHOP", shop);
                        bundle.putString("SHOP_CODE",String.valueOf(shop.getShopCode()));
                        bundle.putInt("APP_ID", shop.getAppId());

                        if (null != registeredShops && !registeredShops.equals("")) {
                            for (int i = 0; i < registeredShops.size(); i++) {
                                if (shop.getShopCode().equals(registeredShops.get(i).getShopCode())) {
                                    bundle.putBoolean("REGISTER", true);
                                }
                            }
                        }
                        command = "move_shop_details";
                    }
                    // 会員アプリ未発行の場合
                    else {
                        bundle = new Bundle();
                        bundle.putSerializable("SHOP", shop);
                        command = "move_shop_details_not_registered";
                    }
                    activity.handleAppCommand(handlerClassName, command, bundle);
                    clickLocked = false;
                }
            }
        });

        //店舗情報
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The text column sits 10 dpUnit to the right of the icon.
        textParams.leftMargin = 10 * dpUnit;
        holder.textFrame.setLayoutParams(textParams);

        //店舗詳細情報
        String detail = shop.getShopName();
        // Font sizes are a base size times getScale, truncated to int. For example, 14 * 1.5
        // gives 21.
        int font_size = (int) (14 * activity.getScale());
        holder.detailText.setTextSize(font_size);
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(detail);
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        //成形(楕円)
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.detailText.setLayoutParams(detailParams);
        holder.detailText.invalidate();

        //住所
        String address = shop.getAddress();
        // Address uses base size 11, smaller than the name's 14, and likewise allows at most two
        // lines ending in an ellipsis.
        int font_address = (int) (11 * activity.getScale());
        holder.addressText.setTextSize(font_address);
        holder.addressText.setTypeface(null, Typeface.NORMAL);
        holder.addressText.setTextColor(Color.rgb(34, 34, 34));
        holder.addressText.setText(address);
        holder.addressText.setMaxLines(2);
        holder.addressText.setEllipsize(TextUtils.TruncateAt.END);
        //成形(楕円)
        LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.addressText.setLayoutParams(addressParams);
        holder.addressText.invalidate();

        //ショップコード
        if (!shop.getShopCode().equals("")) {
            LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            codeParams.topMargin = dpUnit * 4;
            holder.shopCodeFrame.setLayoutParams(codeParams);

            //イメージ
            File fileCodeTtl = new File(AppStorage.getInstance(context).getOmiseImageDir()+"omiseapp/shopcode-ttl_ver3.png");
            Bitmap codeBitmap = BitmapFactory.decodeFile(fileCodeTtl.getAbsolutePath());
            // Assets are resized only when the scale is not exactly 1.0; with scale 1.5 a 40x20
            // image becomes 60x30.
            if(activity.getScale()!=1.0f) {
                codeBitmap = BitmapScaler.resize(codeBitmap, codeBitmap.getWidth() * activity.getScale(), codeBitmap.getHeight() * activity.getScale());
            }
            holder.shopCodeImage.setImageBitmap(codeBitmap);
            //成形(センタリング)
            LinearLayout.LayoutParams codeImgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            codeImgParams.gravity = Gravity.CENTER_VERTICAL;//表示中の中央
            holder.shopCodeImage.setLayoutParams(codeImgParams);

            //ショップコード
            int fontSize = (int) (13 * activity.getScale());
            String code = String.valueOf(shop.getShopCode());
            holder.shopCodeText.setText(" " + code);
            holder.shopCodeText.setTextColor(Color.rgb(53, 141, 174));
            holder.shopCodeText.setTextSize(fontSize);
            holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);//太字
            //成形
            LinearLayout.LayoutParams codeTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.shopCodeText.setLayoutParams(codeTextParams);
        } else {
           //店舗コード空の場合
            LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.shopCodeFrame.setLayoutParams(codeParams);
            //イメージ
            holder.shopCodeImage.setImageBitmap(null);
            //ショップコード
            LinearLayout.LayoutParams codeTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.shopCodeText.setText( "");
            // Text size 0 keeps the empty text view from taking line height.
            holder.shopCodeText.setTextSize(0);
            holder.shopCodeText.setLayoutParams(codeTextParams);
        }

        //距離フレーム
        LinearLayout.LayoutParams distanceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        distanceParams.topMargin = dpUnit * 3;
        holder.distanceFrame.setLayoutParams(distanceParams);

        //距離タイトルのイメージと成形
        File fileTtl = new File(AppStorage.getInstance(context).getOmiseImageDir()+"omiseapp/distance-ttl.png");
        Bitmap bitmap = BitmapFactory.decodeFile(fileTtl.getAbsolutePath());
        if(activity.getScale()!=1.0f) {
            bitmap = BitmapScaler.resize(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
        }
        holder.distanceImage.setImageBitmap(bitmap);
        LinearLayout.LayoutParams imageDistanceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageDistanceParams.gravity = Gravity.CENTER_VERTICAL;
        holder.distanceImage.setLayoutParams(imageDistanceParams);

        //距離を取得して表示
        double lat1 = activity.latitude;//緯度
        double lon1 = activity.longitude;//経度
        double lat2 = shop.getLatitude();//店舗の緯度
        double lon2 = shop.getLongitude();//店舗の経度

        float[] results = new float[1];
        // distanceBetween writes the distance in metres into results[0]; a one-element array is
        // enough because no bearings are asked for.
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        double distance = results[0];

        //距離に応じてフォーマットを選択(1000m未満はm、以上はkm)
        String format = null;
        double value = 0;
        // Below 1000 m the value is rounded to whole metres; 850.4 shows as "850m". At 1000 m or
        // more it shows kilometres with two decimals; 1234.5 shows as "1.23km". String.format uses
        // the default locale, so the decimal mark follows it.
        if (distance < 1000.0) {
            format = "%.0fm";
            value = distance;
        } else {
            format = "%.2fkm";
            value = distance / 1000.0;
        }
        String distanceFormat = (String.format(format, value));
        holder.distanceText.setText(" " + distanceFormat);
        holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);//太字
        holder.distanceText.setTextSize((int) (13 * activity.getScale()));
        holder.distanceText.setTextColor(Color.rgb(235, 104, 104));//R=235,G=104,B=104
        //成形
        LinearLayout.LayoutParams textDistanceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.distanceText.setLayoutParams(textDistanceParams);

        //カテゴリー
        holder.categoryText.setText(shop.getCompanyName());
        holder.categoryText.setTextSize((int) (10 * activity.getScale()));
        holder.categoryText.setTextColor(Color.rgb(171, 171, 171));
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        categoryParams.topMargin = (int) (6 * dpUnit);
        categoryParams.rightMargin = (int) (3 * dpUnit);
        holder.categoryText.setLayoutParams(categoryParams);

        // ショップコード有りの場合のみ表示
        if (!shop.getShopCode().equals("")) {
            holder.actionButton.setVisibility(View.VISIBLE);

            File fileButton = new File(AppStorage.getInstance(context).getOmiseImageDir()+"omiseapp/btn_add.png");
            Bitmap buttonBitmap = BitmapFactory.decodeFile(fileButton.getAbsolutePath());
            // Starts from the add image and switches to the open image if any registered shop has
            // the same code; the last match wins, and every match loads the same file.
            if(null != registeredShops && !registeredShops.equals("")) {
                for (int i = 0; i < registeredShops.size(); i++) {
                    if (shop.getShopCode().equals(registeredShops.get(i).getShopCode())) {
                        fileButton = new File(AppStorage.getInstance(context).getOmiseImageDir()+"omiseapp/btn_open.png");
                        buttonBitmap = BitmapFactory.decodeFile(fileButton.getAbsolutePath());
                    }
                }
            }
            if(activity.getScale()!=1.0f) {
                buttonBitmap = BitmapScaler.resize(buttonBitmap, buttonBitmap.getWidth() * activity.getScale(), buttonBitmap.getHeight() * activity.getScale());
            }
            holder.actionButton.setImageBitmap(buttonBitmap);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.actionButton.setLayoutParams(buttonParams);
            // Records the visit and bumps the activity's drawer counter before navigating, passing
            // the app ID as SHOP_ID to a different handler name and command than the detail
            // listeners use.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!clickLocked) {
                        clickLocked = true;

                        // 訪問履歴を保存
                        activity.recordVisitedItem(shop.getId(), String.valueOf(shop.getShopCode()));
                        activity.drawerOpenCount++;

                        // お店開く画面に遷移
                        Bundle bundle = new Bundle();
                        bundle.putInt("SHOP_ID", shop.getAppId());
                        final String handlerClassName = "ShopOmiseSearchAdapter";
                        final String command = "load_app_omise";
                        activity.handleAppCommand(handlerClassName, command, bundle);

                        clickLocked = false;
                    }
                }
            });
        } else {
            //shopCodeが空の場合、何も表示させない
            holder.actionButton.setVisibility(View.INVISIBLE);
        }
        //区切り線
        File divideFile = new File(AppStorage.getInstance(context).getImageDir()+"common/common_dot_line.png");
        Bitmap dividerBitmap = BitmapFactory.decodeFile(divideFile.getAbsolutePath());
        if(activity.getScale()!=1.0f) {
            // Only the width is rescaled, to getScreenWidth. The height stays as decoded, and FIT_XY
            // stretches the bitmap to fill the 2-dip-unit view.
            dividerBitmap = BitmapScaler.resize(dividerBitmap, activity.getScreenWidth(), dividerBitmap.getHeight());
        }
        holder.dividerImage.setImageBitmap(dividerBitmap);
        // Every row gets divider params with no bottom margin, which also undoes the extra margin
        // a recycled holder may keep from having been the last row.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2 * dpUnit);
        dividerParams.gravity = Gravity.BOTTOM;
        holder.dividerImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.dividerImage.setLayoutParams(dividerParams);

        //最後のリスト下部のスペース調整
        if (shops.size() == position + 1) {
            LinearLayout.LayoutParams dividerParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2 * dpUnit);
            dividerParams2.gravity = Gravity.BOTTOM;
            dividerParams2.bottomMargin = 120 * dpUnit;
            if(activity.getScreenWidth() <=540){
                dividerParams2.bottomMargin = 160 * dpUnit;
            }else if(activity.getScreenWidth() >=1440){
                dividerParams2.bottomMargin = 150 * dpUnit;
            }
            holder.dividerImage.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.dividerImage.setLayoutParams(dividerParams2);
        }
    }

    public ShopViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching (false), as RecyclerView requires, so the adapter returns the
        // view for the recycler to add.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_row_omise_search, parent, false);
        // These fields are overwritten on every holder creation; they stay valid because all
        // holders share one parent and therefore one context.
        context = parent.getContext();
        activity = ((RootActivityImpl) context);
        displayMetrics = context.getResources().getDisplayMetrics();

        //登録済みの店舗一覧を読み込む
        String shopJson = AppStorage.getInstance(context).getRegisteredShopsJson();
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<Shop> type, so Gson builds Shop
        // objects instead of maps.
        Type type = new TypeToken<List<Shop>>() {
        }.getType();
        registeredShops = gson.fromJson(shopJson, type);
        // Resetting here clears a lock that stayed set because a handler threw before releasing
        // it.
        clickLocked = false;
        return new ShopViewHolder(itemView);//ロウ生成
    }

    /*
    * 画面上で、アイテムを管理するViewHolderクラスを内部に定義
    * */
    public class ShopViewHolder extends RecyclerView.ViewHolder {
        //全体のリストの枠
        LinearLayout rowFrame;
        //リスト枠内の要素の枠
        LinearLayout shopFrame;
        //リスト枠内店舗画像
        ImageView shopImage;
        //リスト枠内の詳細情報枠
        LinearLayout textFrame;
        //店舗詳細情報の枠
        TextView detailText;
        //住所の詳細情報の枠
        TextView addressText;
        //ショップコードタイトル枠
        LinearLayout shopCodeFrame;
        //ショップコードのイメージ
        ImageView shopCodeImage;
        //ショップコード
        TextView shopCodeText;
        //距離タイトル枠
        LinearLayout distanceFrame;
        //距離タイトルのイメージ
        ImageView distanceImage;
        //距離の枠
        TextView distanceText;
        //カテゴリー
        TextView categoryText;
        //ボタン
        ImageView actionButton;
        //区切り線
        ImageView dividerImage;

        /**
         * Looks up every child once per inflated row, so binds avoid repeated findViewById calls.
         * Each cast must match the widget type in the row layout or it throws when the holder is
         * created.
         */
        public ShopViewHolder(View v) {
            super(v);
            rowFrame = (LinearLayout) v.findViewById(R.id.list_shop_frame_row);
            shopFrame = (LinearLayout) v.findViewById(R.id.list_shop_frame);
            shopCodeFrame = (LinearLayout) v.findViewById(R.id.frame_shopcode);
            distanceFrame = (LinearLayout) v.findViewById(R.id.frame_shop_distance);
            textFrame = (LinearLayout) v.findViewById(R.id.frame_text);
            detailText = (TextView) v.findViewById(R.id.text_detail);
            addressText = (TextView) v.findViewById(R.id.text_address);
            shopCodeText = (TextView) v.findViewById(R.id.text_shop_code);
            distanceText = (TextView) v.findViewById(R.id.text_distance);
            categoryText = (TextView) v.findViewById(R.id.text_category);
            shopImage = (ImageView) v.findViewById(R.id.img_shop);
            shopCodeImage = (ImageView) v.findViewById(R.id.img_shopcode);
            distanceImage = (ImageView) v.findViewById(R.id.img_shop_distance);
            actionButton = (ImageView) v.findViewById(R.id.img_button);
            //区切り線
            dividerImage = (ImageView) v.findViewById(R.id.img_line);
        }
    }
}
