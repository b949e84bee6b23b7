/*
 * Builds the horizontally paged shop banners shown over the map, one page per Shop in the list.
 * Each page shows an icon, the shop name, the company name and the distance from the activity's
 * latitude/longitude. instantiateItem inflates the banner layout and sizes every child from
 * getScreenWidth(), a 1 dp pixel unit and getScale(). It also wires a click that sends a command
 * name plus a Bundle to handleAppCommand. The icons list is read at the same position as shops, so
 * when it is non-empty it must line up index by index with shops. The Context passed in must be a
 * RootActivityImpl, because the constructor casts it.
 */
package jp.gartador.uesugishika.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.method.BasePagerAdapter;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.storage.AppStorage;
import jp.gartador.uesugishika.fragment.omise.OmiseSearchMapFragment.ShopMarker;
import jp.gartador.uesugishika.shop.Shop;

public class ShopBannerMapAdapter extends BasePagerAdapter {
    private Context context;
    private RootActivityImpl activity;
    private LayoutInflater inflater;
    private List<Shop> shops;
    /**
     * Parallel to shops: the icon for shops.get(p) is icons.get(p).getShopImage(). If this list is
     * empty, every page falls back to the default image.
     */
    private List<ShopMarker> icons;


    public ShopBannerMapAdapter(Context context, List<Shop> shops, List<ShopMarker> icons) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.shops = shops;
        this.icons = icons;
        activity = (RootActivityImpl) context;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 90% of the pager width, so an edge of the neighbouring banner stays
        // visible beside the current one.
        return 0.9f;
    }

    @Override
    public int getCount() {
        return shops.size();
    }

    /**
     * Because every page is reported as gone, a data change rebuilds all pages through destroyItem
     * and instantiateItem instead of keeping the old views.
     */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE：データ変更時にページを作り直す
        return -2;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = this.inflater.inflate(R.layout.map_shop_banner, container, false);

        CardView shopBanner = (CardView) view.findViewById(R.id.shop_banner);
        ImageView shopIcon = (ImageView) view.findViewById(R.id.shop_icon);
        TextView shopName = (TextView) view.findViewById(R.id.shop_name);
        TextView shopDistance = (TextView) view.findViewById(R.id.shop_distance);
        TextView shopCompanyName = (TextView) view.findViewById(R.id.shop_company_name);

        final Shop shop = this.shops.get(position);

        /* 1dpあたりの画素数*/
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float dp = 1;
        // applyDimension multiplies by the display density and the cast truncates the result. At
        // density 2.0, unit is 2, so the 5 dp margins below become 10 px. At density 1.5, unit
        // truncates to 1.
        int unit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));

        File file = new File(AppStorage.getInstance(activity.getApplicationContext()).getImageRootPath() + "omiseapp/map_float-btn.png");
        Bitmap btnBackground = BitmapFactory.decodeFile(file.getAbsolutePath());

        // The scale is skipped only when getScale() is exactly 1. decodeFile returns null when
        // the image file is missing, and getWidth() then throws.
        if (activity.getScale() != 1) {
            float scale;
            scale = activity.getScale();

            // Both sides are multiplied by the same factor. For example, a 300x100 image at scale
            // 1.5 becomes 450x150.
            btnBackground = BitmapScaler.scaleToSize(btnBackground,
                    btnBackground.getWidth() * scale,
                    btnBackground.getHeight() * scale);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The banner height is 20% of getScreenWidth(); with 1080 that gives 216 px.
        params.height = (int) (activity.getScreenWidth() * 0.2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        shopBanner.setLayoutParams(params);
        shopBanner.setCardElevation(unit * 2);
        shopBanner.setPreventCornerOverlap(false);

        // The scaled image replaces the card's own background, so the banner's look comes from
        // this file rather than from the layout.
        shopBanner.setBackground(new BitmapDrawable(activity.getResources(), btnBackground));

        shopBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b;
                String command;
                // 店舗詳細ページへ
                if (!shop.getShopCode().equals("")) {
                    command = "move_shop_details";
                    b = new Bundle();
                    b.putBoolean("REGISTER", false);
                    b.putSerializable("SHOP", shop);
                    b.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
                    b.putInt("APP_ID", shop.getAppId());
                    AppStorage storage = AppStorage.getInstance(activity.getApplicationContext());
                    String favourites = storage.getFavouriteJson();
                    Gson gson = new Gson();
                    // Favourites are stored as a JSON list of Shop. If the parse result is null,
                    // the loop is skipped and REGISTER stays false.
                    List<Shop> shops2 = gson.fromJson(favourites, new TypeToken<List<Shop>>() {
                    }.getType());

                    if (shops2 != null && !shops2.equals("")) {
                        // The loop does not stop at the first match. A shop code listed twice just
                        // sets REGISTER to true again.
                        for (int i = 0; i < shops2.size(); i++) {
                            if (shop.getShopCode().equals(shops2.get(i).getShopCode())) {
                                b.putBoolean("REGISTER", true);
                            }
                        }
                    }
                }
                else {
                    command = "move_shop_details_not_registered";
                    b = new Bundle();
                    b.putSerializable("SHOP", shop);
                }

                // The first argument names this adapter as the sender of the command.
                activity.handleAppCommand("ShopBannerMapAdapter", command, b);
            }
        });

        // This fallback image is used when the shop has no app icon or no icon bitmaps were passed
        // in.
        File file2 = new File(AppStorage.getInstance(activity.getApplicationContext()).getImageRootPath() + "news/news_list_no_img.png");
        Bitmap defaultImg = BitmapFactory.decodeFile(file2.getAbsolutePath());

        if (activity.getScale() != -1) {
            float scale = activity.getScale();
            defaultImg = BitmapScaler.scaleToSize(defaultImg,
                    defaultImg.getWidth() * scale,
                    defaultImg.getHeight() * scale);
        }

        // The icon is a square whose side is 11.5% of the screen width. At a width of 1080, the
        // side is 124 px.
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
                (int)(activity.getScreenWidth() * 0.115),
                (int)(activity.getScreenWidth() * 0.115));

        imgParams.leftMargin = 5 * unit;
        imgParams.topMargin = 5 * unit;

        shopIcon.setLayoutParams(imgParams);
        if (!shop.getAppIcon().equals("") && this.icons.size() > 0) {
            shopIcon.setImageBitmap(this.icons.get(position).getShopImage());
        } else {
            shopIcon.setImageBitmap(defaultImg);
        }

        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // The left margin clears the icon: its width plus 15 dp. At width 1080 and unit 3, the
        // margin is 124 + 45 = 169 px.
        nameParams.leftMargin = (int)(activity.getScreenWidth() * 0.115) + (15 * unit);
        nameParams.rightMargin = (10 * unit);
        nameParams.topMargin = 5 * unit;

        shopName.setLayoutParams(nameParams);
        shopName.setTextColor(Color.rgb(34, 34, 34));
        shopName.setTypeface(null, Typeface.BOLD);
        shopName.setMaxLines(1);
        // setTextSize takes sp here, so the name is 14 sp times getScale(). Together with one max
        // line and an end ellipsis, a long name is cut with an ellipsis.
        shopName.setTextSize(14 * activity.getScale());
        shopName.setEllipsize(TextUtils.TruncateAt.END);

        shopName.setText(shop.getShopName());


        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // The company name sits at the bottom-left corner of the banner, inset 6 dp at the sides
        // and 5 dp from the bottom.
        textParams.gravity = Gravity.START | Gravity.BOTTOM;
        textParams.leftMargin = 6 * unit;
        textParams.rightMargin = 6 * unit;
        textParams.bottomMargin = 5 * unit;

        shopCompanyName.setLayoutParams(textParams);
        shopCompanyName.setTextColor(Color.rgb(255, 255, 255));
        shopCompanyName.setTextSize(11 * activity.getScale());
        shopCompanyName.setMaxLines(1);
        shopCompanyName.setText(shop.getCompanyName());

        FrameLayout.LayoutParams disParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        disParams.gravity = Gravity.END | Gravity.TOP;
        disParams.rightMargin = 25 * unit;
        // The distance sits in the top-right corner, pushed down by 8.5% of the screen width. At a
        // width of 1080, that is 91 px.
        disParams.topMargin = (int)(activity.getScreenWidth() * 0.085);

        shopDistance.setLayoutParams(disParams);
        shopDistance.setTextColor(Color.rgb(235, 104, 104));
        shopDistance.setTextSize(14 * activity.getScale());
        shopDistance.setTypeface(null, Typeface.BOLD);

        float[] results = new float[1];

        // distanceBetween writes the distance in metres into results[0]. Only the first element is
        // requested and read.
        Location.distanceBetween(
                activity.latitude,
                activity.longitude,
                shop.getLatitude(),
                shop.getLongitude(),
                results);

        /* 距離 */
        if (results[0] < 1000) {
            String dis = String.format("%.0fm", (double) results[0]);
            shopDistance.setText(dis);
        }
        else {
            String dis = String.format("%.2fkm", results[0] / 1000.0);
            shopDistance.setText(dis);
        }

        // The same view is both added to the container and returned as the page key.
        // isViewFromObject matches it by identity, and destroyItem removes it again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public void refresh() {
        // Delegates to the base pager adapter's refresh without extra work.
        super.refresh();
    }
}
