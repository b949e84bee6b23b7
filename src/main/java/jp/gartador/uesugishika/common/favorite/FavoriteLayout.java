/*
 * Builds a favorites panel: a title image, then a table with one row for the current coupon
 * followed by one row per shop, and, outside install mode, a note image below the table.
 * populateForInstall reads the shared static RootActivityImpl.couponInfo and favoriteInfo, loads
 * images from AppStorage paths, scales them by the activity's scale, and records the panel's
 * computed bottom in bottomY. Each row pairs a name with a SeekBar used as an on/off switch. When
 * the user releases a switch, it snaps to an end and sends a Bundle with FAVORITE_REGIST and
 * FAVORITE_ID to changeListener, so a listener must be set before any switch can be released.
 */
package jp.gartador.uesugishika.common.favorite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.storage.AppStorage;
import jp.gartador.uesugishika.shop.ShopInfo;

public class FavoriteLayout extends FrameLayout {
    /**
     * Kept so FavoriteRow can create its child views with the same context.
     */
    private Context context;


    /**
     * screenWidth and scale stay 0 until populateForInstall copies them from the activity;
     * FavoriteRow sizes depend on both, so rows are only built after that copy.
     */
    private float screenWidth = 0;
    private float scale = 0;
    private Resources resources;



    protected FavoriteChangeListener changeListener;

    /**
     * Y position in pixels where the panel's content ends, written only by populateForInstall; it
     * includes the note image and its margin when that image is shown.
     */
    public int bottomY;
    int pixelWidth;   //画面の幅を取得する変数
    float density  ;        //画面の密度を取得する変数

    public FavoriteLayout(Context context) {
        super(context);
        this.context = context;
        resources = context.getResources();

        // Raw display width in pixels, used only to pick the fixed top margins below; row sizes
        // use the activity's screen width instead.
        this.pixelWidth = this.getResources().getDisplayMetrics().widthPixels;

        //画面の密度を取得
        this.density = this.getResources().getDisplayMetrics().density;

    }

    /**
     * Settings mode: builds the panel with the note image under the table.
     */
    public void populate(RootActivityImpl activity) {
        populateForInstall(activity, false);
    }

    public void populateForInstall(RootActivityImpl activity, boolean forInstallMode) {
        screenWidth = activity.getScreenWidth();
        scale = activity.getScale();

        // The settings title is always decoded; install mode then replaces it with the install
        // title.
        String dir = AppStorage.getInstance(activity.getApplicationContext()).getImagePath();
        File file = new File(dir + "setting/setting_attribute_favtitle.png");
        String favtitlePath = file.getAbsolutePath();
        Bitmap bmpfavtitlePath = BitmapFactory.decodeFile(favtitlePath);
        if (forInstallMode) {
            file = new File(dir + "install/install_attribute_favtitle.png");
            favtitlePath = file.getAbsolutePath();
            bmpfavtitlePath = BitmapFactory.decodeFile(favtitlePath);
        }
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, and getWidth
        // here would then throw a NullPointerException.
        bmpfavtitlePath = BitmapScaler.resizeBitmap(
                bmpfavtitlePath,
                bmpfavtitlePath.getWidth() * scale,
                bmpfavtitlePath.getHeight() * scale);
        ImageView favTitle = new ImageView(context);
        favTitle.setImageBitmap(bmpfavtitlePath);
        LayoutParams headerParams = new LayoutParams(
                bmpfavtitlePath.getWidth(),
                bmpfavtitlePath.getHeight());
        headerParams.gravity = Gravity.LEFT;

        // Only these exact widths get a title margin; any other width leaves topMargin at 0.
        // Example: pixelWidth 1080 gives 80.
        if(pixelWidth >= 1440 && pixelWidth <= 1600){
            //この画面幅の際は、topMarginは90
            headerParams.topMargin = 90;
        }else if(pixelWidth == 1080){
            //この画面幅の際は、topMarginは80
            headerParams.topMargin = 80;
        }else if(pixelWidth == 720 || pixelWidth == 768 || pixelWidth == 800){
            //この画面幅の際は、topMarginは55
            headerParams.topMargin = 55;
        }
        else if(pixelWidth == 540 || pixelWidth == 480){
            //この画面幅の際は、topMarginは40
            headerParams.topMargin = 40;
        }

        favTitle.setLayoutParams(headerParams);
        addView(favTitle);

        TableLayout favTable = new TableLayout(context);

        // The first row binds the coupon itself. favoriteFlg is true only when the id list is
        // non-null, non-empty and holds the id.
        FavoriteRow row = new FavoriteRow(context);
        boolean favoriteFlg = false;
        if (RootActivityImpl.favoriteInfo.getFavoriteIds() != null && RootActivityImpl.favoriteInfo.getFavoriteIds().size() != 0) {
            favoriteFlg = RootActivityImpl.favoriteInfo.getFavoriteIds().contains(RootActivityImpl.couponInfo.getId());
        }
        favTable.addView(row.bind(RootActivityImpl.couponInfo, favoriteFlg));

        // One row per shop, in the order getShops returns them, each checked against the same
        // favorite id list.
        for (ShopInfo shop : RootActivityImpl.couponInfo.getShops()) {
            row = new FavoriteRow(context);
            favoriteFlg = false;
            if (RootActivityImpl.favoriteInfo.getFavoriteIds() != null && RootActivityImpl.favoriteInfo.getFavoriteIds().size() != 0) {
                favoriteFlg = RootActivityImpl.favoriteInfo.getFavoriteIds().contains(shop.getId());
            }
            favTable.addView(row.bind(shop, favoriteFlg));
        }

        // Title height plus a 15*scale gap. Example: a 100 px title at scale 2 gives 130.
        int height = (int) (bmpfavtitlePath.getHeight() + 15 * scale);

        LayoutParams favTableParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The table starts below the title and gap; the widths listed below add a further fixed
        // offset to this value.
        favTableParams.topMargin = (int) (bmpfavtitlePath.getHeight() + 15 * scale);

        if(pixelWidth >= 1440 && pixelWidth <= 1600){
            //この画面幅の際は、topMarginに100を加える
            favTableParams.topMargin = (int) (bmpfavtitlePath.getHeight() + 15 * scale + 100);
        }else if(pixelWidth == 1080){
            //この画面幅の際は、topMarginに80を加える
            favTableParams.topMargin = (int) (bmpfavtitlePath.getHeight() + 15 * scale + 80);
        }else if(pixelWidth == 720 || pixelWidth == 768 || pixelWidth == 800){
            //この画面幅の際は、topMarginに45を加える
            favTableParams.topMargin = (int) (bmpfavtitlePath.getHeight() + 15 * scale + 45);
        }
        else if(pixelWidth == 540 || pixelWidth == 480){
            //この画面幅の際は、topMarginに35を加える
            favTableParams.topMargin = (int) (bmpfavtitlePath.getHeight() + 15 * scale + 35);
        }

        favTable.setLayoutParams(favTableParams);
        addView(favTable);
        favTable.invalidate();

        // Rows all share one rowHeight because it derives only from screenWidth, so the last row's
        // value is used for all shops+1 rows. Example: height 130, 3 shops, rowHeight 162, scale 2
        // gives 130 + 4*162 + 30 = 808.
        int tHeight = height + (RootActivityImpl.couponInfo.getShops().size() + 1) * row.rowHeight + (int) (15 * scale);
        // In install mode bottomY stays at this value.
        bottomY = tHeight;
        if (!forInstallMode) {
            file = new File(dir + "setting/setting_attribute_favtxt.png");
            String favtxtPath = file.getAbsolutePath();
            Bitmap bmpfavtxtPath = BitmapFactory.decodeFile(favtxtPath);
            bmpfavtxtPath = BitmapScaler.resizeBitmap(
                    bmpfavtxtPath,
                    bmpfavtxtPath.getWidth() * scale,
                    bmpfavtxtPath.getHeight() * scale);

            ImageView favTitle2 = new ImageView(context);
            favTitle2.setImageBitmap(bmpfavtxtPath);

            LayoutParams favTxtParams = new LayoutParams(
                    bmpfavtxtPath.getWidth(),
                    bmpfavtxtPath.getHeight());
            favTxtParams.gravity = Gravity.LEFT;
            favTxtParams.topMargin = tHeight;

            // The density buckets cover every value: up to 1.5, above 1.5 and under 2.5, 2.5 to
            // under 3.5, and 3.5 and up. Example: density 3.0 gives 70, so the note sits 70 px
            // below tHeight.
            int  tMargin = 0;

            //画面の密度に応じて余白を決める
            if (density <= 1.5) {
                //この画面密度の際は、余白は25
                tMargin = 25;
                favTxtParams.topMargin = tHeight + tMargin;
            }else if(density > 1.5 && density < 2.5){
                //この画面密度の際は、余白は35
                tMargin = 35;
                favTxtParams.topMargin = tHeight + tMargin;
            }else if(density >= 2.5 && density < 3.5){
                //この画面密度の際は、余白は70
                tMargin = 70;
                favTxtParams.topMargin = tHeight + tMargin;
            }
            else if(density >= 3.5){
                //この画面密度の際は、余白は100
                tMargin = 100;
                favTxtParams.topMargin = tHeight + tMargin;
            }
            favTitle2.setLayoutParams(favTxtParams);
            addView(favTitle2);

            // The image height is already scaled and the margin is a raw pixel value, so both are
            // added as they are.
            bottomY = bottomY + bmpfavtxtPath.getHeight();
            bottomY = bottomY + tMargin;

        }
    }

    /*----------------------------------------
	 * 外部に呼び出されてお気に入りが変化した場合
	 *--------------------------------------*/
    public void setOnFavoriteChangeFrameCallbackListener(FavoriteChangeListener listener) {
        // Only stores the listener; a later call replaces it.
        changeListener = listener;
    }

    /**
     * One table row with a name on the left and a switch on the right; bind must run before
     * rowHeight is read.
     */
    private class FavoriteRow extends TableRow {
        private SeekBar toggle;
        private float bgWidth;
        private float bgHeight;
        private int rowHeight;
        /**
         * Id of the bound item, sent as FAVORITE_ID when the switch is released.
         */
        private int favoriteId;

        public FavoriteRow(Context context) {
            super(context);
        }

        /**
         * Sets the row background, adds the name, then builds the switch and puts it in a
         * right-aligned cell; returns this row so it can be added to the table.
         */
        private TableRow bind(ShopInfo info, boolean favoriteFlg) {
            this.setBackgroundResource(R.drawable.favorite_table_bg);

            BitmapScaler.dpToPx(FavoriteLayout.this.context, 60);
            BitmapScaler.dpToPx(FavoriteLayout.this.context, 0);
            favoriteId = info.getId();

            TextView shopName = new TextView(FavoriteLayout.this.context);
            shopName.setTextColor(Color.rgb(187, 187, 187));
            shopName.setTypeface(null, Typeface.BOLD);
            shopName.setTextSize((int) (14 * FavoriteLayout.this.scale));
            shopName.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
            shopName.setSingleLine();


            // Only the last loop pass decides the result: a name of up to 27 characters is shown
            // whole, and a longer one becomes its first 26 characters plus "...". Example: a
            // 30-character name shows 26 characters and "...". An empty name leaves conver as "".
            String conver="";
            for(int i=0;i<info.getName().length();i++) {
                if(i<=26){
                    conver=info.getName();
                } else{
                    conver = info.getName().substring(0,26)+ "...";
                }
            }
            shopName.setText(conver);


            // Example: screenWidth 1080 gives rowHeight 162 and a name width of 680.
            rowHeight = (int) (screenWidth * 0.150);
            LayoutParams shopNameParams = new LayoutParams(
                    (int) (screenWidth * 0.6303),
                    rowHeight,
                    2f);
            shopNameParams.gravity = Gravity.LEFT;
            shopNameParams.leftMargin = (int) (25 * FavoriteLayout.this.scale);
            addView(shopName, shopNameParams);
            // buildSwitch must run before the next lines because it sets toggle, bgWidth and
            // bgHeight.
            buildSwitch(favoriteFlg);

            FrameLayout switchLayout = new FrameLayout(FavoriteLayout.this.context);
            // The switch takes the size of the scaled on-state background image.
            FrameLayout.LayoutParams toggleParams = new FrameLayout.LayoutParams((int) bgWidth, (int) bgHeight, 1);
            toggleParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            toggle.setLayoutParams(toggleParams);
            switchLayout.addView(toggle);

            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    1f);
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // The negative left margin pulls the switch cell 32*scale px to the left, toward the
            // name.
            params.leftMargin = -(int) (32 * FavoriteLayout.this.scale);
            params.rightMargin = (int) (25 * FavoriteLayout.this.scale);
            addView(switchLayout, params);

            return this;
        }

        /**
         * Loads three images from the common image path: the on background (scaled when scale is
         * not 1), a square thumb, and the off background.
         */
        private void buildSwitch(boolean favoriteFlg) {
            File file = new File(AppStorage.getInstance(FavoriteLayout.this.context.getApplicationContext()).getCommonImagePath() + "setting/setting_switch_bg.png");
            String backPath = file.getAbsolutePath();
            Bitmap backImage = BitmapFactory.decodeFile(backPath);
            if (scale != 1f) {
                backImage = BitmapScaler.resizeBitmap(backImage, backImage.getWidth() * scale, backImage.getHeight() * scale);
            }
            final Drawable backDrawable = new BitmapDrawable(resources, backImage);
            bgWidth = backImage.getWidth();
            bgHeight = backImage.getHeight();

            toggle = new SeekBar(FavoriteLayout.this.context);
            // Side length of the square thumb. Example: screenWidth 1080 gives 124 px.
            int size = (int) (screenWidth * 0.115);

            file = new File(AppStorage.getInstance(FavoriteLayout.this.context.getApplicationContext()).getCommonImagePath() + "setting/setting_switch_thumb.png");
            String thumbPath = file.getAbsolutePath();
            Bitmap thumbImage = BitmapFactory.decodeFile(thumbPath);
            thumbImage = BitmapScaler.resizeBitmap(thumbImage, (double) size, (double) size);
            Drawable thumbDrawable = new BitmapDrawable(getResources(), thumbImage);
            toggle.setThumb(thumbDrawable);

            file = new File(AppStorage.getInstance(FavoriteLayout.this.context.getApplicationContext()).getCommonImagePath() + "setting/setting_switch_bg_off.png");
            backPath = file.getAbsolutePath();
            backImage = BitmapFactory.decodeFile(backPath);
            final Drawable offBacktDrawable = new BitmapDrawable(resources, backImage);

            // Held in a final local so the listener below can use it.
            final Integer sdkVersion = Build.VERSION.SDK_INT;
            // setBackground exists only from JELLY_BEAN (API 16), so older devices use
            // setBackgroundDrawable.
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                toggle.setBackgroundDrawable(backDrawable);
            } else {
                toggle.setBackground(backDrawable);
            }
            // Clearing the progress drawable leaves the background image as the only visible
            // track.
            toggle.setProgressDrawable(null);
            toggle.setPadding(5, 2, 5, 6);
            toggle.setThumbOffset(10);

            // The starting state overrides the background set above: a favorite starts at max
            // progress on the on image, any other item at 0 on the off image.
            if (favoriteFlg) {
                toggle.setProgress(toggle.getMax());

                if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                    toggle.setBackgroundDrawable(backDrawable);
                } else {
                    toggle.setBackground(backDrawable);
                }
            } else {
                toggle.setProgress(0);
                if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                    toggle.setBackgroundDrawable(offBacktDrawable);
                } else {
                    toggle.setBackground(offBacktDrawable);
                }
            }
            // Only the release of a drag acts; the progress and start callbacks do nothing.
            toggle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Bundle bundle = new Bundle();
                    // Snaps to the nearer end. With the default max of 100, a release at 49 turns
                    // the switch off and a release at 50 turns it on.
                    if (toggle.getProgress() < toggle.getMax() / 2.0) {
                        toggle.setProgress(0);
                        bundle.putBoolean("FAVORITE_REGIST", false);
                        // The same JELLY_BEAN check as above chooses the call here.
                        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                            toggle.setBackgroundDrawable(offBacktDrawable);
                        } else {
                            toggle.setBackground(offBacktDrawable);
                        }
                    } else {
                        toggle.setProgress(toggle.getMax());
                        bundle.putBoolean("FAVORITE_REGIST", true);
                        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                            toggle.setBackgroundDrawable(backDrawable);
                        } else {
                            toggle.setBackground(backDrawable);
                        }
                    }
                    bundle.putInt("FAVORITE_ID", favoriteId);
                    // changeListener has no null check here, so
                    // setOnFavoriteChangeFrameCallbackListener must be called before the user can
                    // release a switch.
                    changeListener.onFavoriteChanged(bundle);
                }
            });
        }
    }

    public interface FavoriteChangeListener{
        void onFavoriteChanged(Bundle result);
    }
}
