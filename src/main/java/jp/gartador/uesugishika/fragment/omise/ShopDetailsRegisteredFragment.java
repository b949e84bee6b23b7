/*
 * Builds a shop detail screen entirely in code. onCreate takes the Shop, display metrics and pager
 * size from the arguments and the activity. onCreateView inflates an empty shell, and a delayed
 * main-thread post fills it through buildLayout and then addPageControl. The screen has a
 * navigation bar, name, address and company rows, an intro block with a favorite button, labelled
 * detail rows, and a pager of up to four shop images fetched with Basic authentication. On member
 * screens with two or more images, a Handler keeps re-posting a task that advances the pager, and
 * a touch listener pauses and resumes it through the shared currentPosition, pageCount and
 * scrolling flags.
 */
package jp.gartador.uesugishika.fragment.omise;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.common.method.DelayTimer;
import jp.gartador.uesugishika.common.method.PageControl;
import jp.gartador.uesugishika.network.image.ImageLoader;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * Implementing Runnable lets the fragment itself be the worker body started from onCreateView. The
 * PageControl listener maps dot taps to pager pages, and the image-load callback computes a fitted
 * size. Most state lives in fields because the layout code, the pager adapter, the auto-scroll
 * task and the listeners all run later as callbacks and read the same values.
 */
public class ShopDetailsRegisteredFragment extends BaseFragment implements Runnable, PageControl.PageControlListener, ImageLoader.ImageLoadListener {

    /**
     * Set in onCreate from getActivity(). Every size, asset path and command below goes through
     * it, so it must be non-null by the time buildLayout runs.
     */
    RootActivityImpl activity;
    /**
     * Inflated once and kept across onCreateView calls. onDestroy clears it, which also makes a
     * still-queued layout post skip its build.
     */
    LinearLayout rootView;
    /**
     * Reassigned for every divider created, so after buildLayout it refers only to the last one
     * added.
     */
    ImageView divider;
    /**
     * Taken from getArguments() in onCreate. Besides the SHOP object, buildLayout reads REGISTER,
     * SHOP_CODE and APP_ID from it.
     */
    public Bundle arguments;
    /**
     * Captured in onCreate and used to turn 1 dp into pixels when the margin units are computed.
     */
    DisplayMetrics metrics;

    private ViewPager viewPager = null;
    /**
     * Becomes true on the first run of the auto-scroll task and then stays true; until that first
     * run, a drag does not pause auto-scroll.
     */
    boolean autoScrolling = false;
    /**
     * Set when a drag interrupts auto-scroll, so that only the lift ending such a drag restarts
     * the timer.
     */
    boolean touchScrolling = false;
    /**
     * Created with the fragment on the constructing thread's looper. It carries only auto-scroll
     * posts, which is why stopAutoScroll can clear every pending message by passing a null token.
     */
    final Handler handler = new Handler();
    /**
     * Set when a manual drag ends on the last page, together with the reset of currentPosition to
     * 0.
     */
    boolean wrapAround = false;
    /**
     * Public flag that is true only while the favorite click handler records the visit and
     * dispatches its command.
     */
    public boolean registering = false;
    /**
     * Filled by buildLayout with each non-empty image URL, in the order image1 to image4, so it
     * holds 0 to 4 entries. The adapter and the page control both size themselves from it.
     */
    List<String> imageUrls = new ArrayList<>();
    Shop shop = null;
    DelayTimer scroller;
    Runnable autoScrollTask;
    /**
     * Index the next auto-scroll run moves to. The task increments it after each move, and the
     * touch listener may reset it to 0, which also selects the longer 550 ms delay.
     */
    int currentPosition;
    /**
     * Delay in milliseconds of the latest auto-scroll post, recomputed by each startAutoScroll
     * call.
     */
    int scrollDelay;
    /**
     * Set to pageCount + 1 on each task run. With three images it is 4, so index loopCount - 1 = 3
     * is one past the last page and loopCount - 2 = 2 is the last page.
     */
    int loopCount;
    /**
     * Adapter count captured in buildLayout. It decides whether auto-scroll is set up (more than
     * one page) and which branch the task takes (exactly two pages, or more).
     */
    int pageCount;
    /**
     * UI scale squared, set in onCreate; for example, scale 1.5 gives 2.25.
     */
    float screenScale = 0;
    /**
     * Pager size in pixels, set in onCreate; the pager's own params and each page's image height
     * are built from these two values.
     */
    int viewPagerWidth = 0;
    int viewPagerHeight = 0;

    /**
     * Created in addPageControl after the pager exists; the page-change callbacks check it for
     * null before updating the selected dot.
     */
    private PageControl pageControl;

    /**
     * Thirteen display names looked up by category number: a number N parsed from the shop's
     * category string selects index N - 1, so "1" gives the first name and "13" the last. A number
     * outside 1 to 13 throws an index exception.
     */
    private String [] categoryNames = new String[] {
            "リラク・ボディケア", "ビューティー", "医療", "趣味・教育",
            "暮らし・生活", "グルメ", "お出かけ・レジャー", "ショッピング",
            "ビジネス", "ファッション", "ペット", "エンターテーメント",
            "アプリのあるお店"};

    /**
     * Returns the bitmap unchanged when the UI scale is exactly 1.0; otherwise both sides are
     * multiplied by the scale, e.g. a 100 x 40 image at scale 1.5 becomes 150 x 60.
     */
    private Bitmap scaleBitmap(Bitmap sourceBitmap) {
        Bitmap dstBitmap = sourceBitmap;
        // The source must be non-null whenever the scale differs from 1.0, because its width and
        // height are read. BitmapFactory.decodeFile returns null for a missing or unreadable file,
        // so each asset decoded below needs to exist.
        if(activity.getScale() != 1.0f) {
            dstBitmap = BitmapScaler.resize(sourceBitmap,
                    sourceBitmap.getWidth() * activity.getScale(),
                    sourceBitmap.getHeight() * activity.getScale());
        }
        return dstBitmap;
    }

    /**
     * Runs on the main thread from the post in run(), once per inflated root view. Each section is
     * appended to the content layout in code order, so screen order follows this method. It reads
     * shop, arguments, metrics and the pager size set in onCreate, and it leaves imageUrls,
     * pageCount, viewPager and possibly the auto-scroll timer ready for addPageControl and the
     * listeners.
     */
    private void buildLayout() {

        //**************************************
        //  header
        //**************************************
        // scrollView
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        // navi
        FrameLayout navi = (FrameLayout) rootView.findViewById(R.id.navi);
        // content
        LinearLayout content = (LinearLayout) scrollView.findViewById(R.id.content);

        // mpW, computed below, is the margin unit for all spacing in this method: 1 dp in pixels,
        // times the scale squared, divided by the activity density, truncated to int. With 1 dp =
        // 3 px, scale 1.2 and density 3, it is 3 * 1.44 / 3 = 1.44, so 1. When the product is
        // under 1, it is 0, and every margin and divider height built from it becomes 0.
        LinearLayout.LayoutParams lparams;
        LinearLayout address_Layout;
        LinearLayout reserveLayout;

        LinearLayout h = new LinearLayout(getActivity());
        h.setOrientation(0);

        // margin parts
        int mpW = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) * activity.getScale()* activity.getScale() / activity.density);

        // nav bar
        Bitmap navBg = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getCommonPath() + "omiseapp/" + "nav_bar_bg.png").getAbsolutePath());
        // The bar background is decoded from the common asset directory under omiseapp/ and scaled
        // by the UI scale before being wrapped as the bar's drawable.
        navi.setBackground(new BitmapDrawable(getResources(), scaleBitmap(navBg)));
        // nav title
        {
            TextView text = new TextView(getActivity());
            text.setText(R.string.app_shop_details_registered_navi);
            // Text sizes here are a base size times the UI scale, cast to int before being passed,
            // so fractions are dropped: 12 at scale 1.3 is 15.6, which is set as 15.
            text.setTextSize((int) (12.0f*activity.getScale()));
            text.setBackgroundColor(Color.rgb(255,255,255));
            text.setTextColor(Color.rgb(34, 34, 34));

            FrameLayout.LayoutParams lpr = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT); // Width , height

            // Centred in the FrameLayout at full bar height, so the white title box spans the bar
            // vertically while its width follows the text.
            lpr.gravity = Gravity.CENTER ; //valid
            text.setLayoutParams(lpr);
            navi.addView(text);
        }
        //nav_icon_back.png
        {
            Bitmap navBack = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getCommonPath() + "omiseapp/" + "nav_icon_back.png").getAbsolutePath());
            navBack = scaleBitmap(navBack);
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(navBack);

            FrameLayout.LayoutParams lparams_navBack = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height

            lparams_navBack.gravity = Gravity.CENTER_VERTICAL ; //valid
            // The back icon sits 7 margin units from the bar's left edge. A tap sends page_back to
            // the activity with this fragment's tag and no payload.
            lparams_navBack.leftMargin = 7 * mpW;
            imageView.setLayoutParams(lparams_navBack);
            imageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    activity.handleAppCommand(fragmentTag, "page_back", (Object) null);
                }

            });
            navi.addView(imageView);
        }
            //**************************************
            //  content
            //**************************************
        // shop name
        {
            // The same params object, with 10-unit top, left and bottom margins, is given to both
            // the wrapper and the name text inside it, so the margins apply at both levels.
            LinearLayout shopName_Layout = new LinearLayout(getActivity());
            lparams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
            lparams.topMargin = 10 * mpW;
            lparams.leftMargin = 10 * mpW;
            lparams.bottomMargin = 10 * mpW;
            shopName_Layout.setLayoutParams(lparams);
            shopName_Layout.setOrientation(1);
            shopName_Layout.setBackgroundColor(Color.rgb(255,255,255));
            TextView text = new TextView(getActivity());
            text.setText(shop.getShopName());
            text.setTextSize((int) (20.0f*activity.getScale()));
            text.setTextColor(Color.rgb(34, 34, 34));
            text.setTypeface(null, Typeface.BOLD);
            text.setLayoutParams(lparams);
            shopName_Layout.addView(text);

            content.addView(shopName_Layout);

        }

            // divide line
        {
            // Each divider is an ImageView one margin unit tall, filled with grey; this first one
            // is inset 20 units on both sides.
            divider = new ImageView(getActivity());
            lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mpW);
            lparams.leftMargin = 20 * mpW;
            lparams.rightMargin = 20 * mpW;
            divider.setLayoutParams(lparams);
            divider.setBackgroundColor(Color.rgb(209, 209, 209));
            content.addView(divider);
        }

        // address ( map )
        {
            // Horizontal row holding the pin icon and the address text. Its 20-unit left inset
            // adds to the icon's own 20-unit left margin.
            address_Layout = new LinearLayout(getActivity());
            lparams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
            lparams.leftMargin = 20 * mpW;
            address_Layout.setLayoutParams(lparams);
            address_Layout.setOrientation(0);

            // shop_icon-pin.png
            {
                Bitmap shopPin = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getCommonPath() + "omiseapp/" + "shop_icon-pin.png").getAbsolutePath());
                shopPin = scaleBitmap(shopPin);
                ImageView pin_image = new ImageView(getActivity());
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                lparams.topMargin = 15 * mpW;
                lparams.leftMargin = 20 * mpW;
                pin_image.setLayoutParams(lparams);
                pin_image.setImageBitmap(shopPin);
                address_Layout.addView(pin_image);
            }
            // address
            {
                TextView text = new TextView(getActivity());

                // Address text from the Shop, offset 8 units from the pin and 12 units down.
                text.setText(shop.getAddress());
                text.setTextColor(Color.rgb(34, 34, 34));
                text.setTextSize((int) (14.0f*activity.getScale()));
                lparams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                lparams.leftMargin = 8 * mpW;
                lparams.topMargin = 12 * mpW;
                text.setLayoutParams(lparams);
                address_Layout.addView(text);
            }
            content.addView(address_Layout);
        }
            // CO ( company )
        {
            // Company row: the company icon and the company name side by side.
            LinearLayout co_Layout = new LinearLayout(getActivity());
            lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
            address_Layout.setLayoutParams(lparams);
            address_Layout.setOrientation(0);

            // shop_icon-co.png
            {
                Bitmap shopCo = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getCommonPath() + "omiseapp/" + "shop_icon-co.png").getAbsolutePath());
                shopCo = scaleBitmap(shopCo);
                ImageView co_image = new ImageView(getActivity());
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                lparams.topMargin = 10 * mpW;
                lparams.leftMargin = 20 * mpW;
                lparams.bottomMargin = 8 * mpW;
                co_image.setLayoutParams(lparams);
                co_image.setImageBitmap(shopCo);
                co_Layout.addView(co_image);
            }
            // co address
            {
                TextView text = new TextView(getActivity());

                text.setText(shop.getCompanyName());
                text.setTextColor(Color.rgb(34, 34, 34));
                text.setTextSize((int) (14.0f*activity.getScale()));
                lparams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                // setMargins takes left, top, right, bottom: 8 units left, 6 top, 0 right and 15
                // bottom.
                lparams.setMargins(8 * mpW, 6 * mpW, 0, 15 * mpW);
                text.setLayoutParams(lparams);
                co_Layout.addView(text);
            }
            content.addView(co_Layout);
        }

            // Q&Aa/intro area
        {
            // Grey vertical block holding the explanatory text with the favorite button beneath
            // it.
            LinearLayout faq_Layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lparamsIntroQ = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
            faq_Layout.setBackgroundColor(Color.rgb(237, 237, 237));
            faq_Layout.setOrientation(1);
            faq_Layout.setLayoutParams(lparamsIntroQ);

            LinearLayout faq_intro_Layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lparamsIntro = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
            lparamsIntro.topMargin = 3 * mpW;
            lparamsIntro.leftMargin = 3 * mpW;
            lparamsIntro.rightMargin= 10 * mpW;
            faq_intro_Layout.setBackgroundColor(Color.rgb(237, 237, 237));
            faq_intro_Layout.setOrientation(1);
            faq_intro_Layout.setLayoutParams(lparamsIntro);
            {
                TextView text = new TextView(getActivity());
                text.setText(R.string.app_shop_details_expain);
                // Adds 6 dp of extra line spacing, with the multiplier left at 1.0, converted
                // using the resources' display metrics.
                text.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1.0f);
                text.setTextColor(Color.rgb(34, 34, 34));
                text.setTextSize((int) (12.0f*activity.getScale()));
                // This padding is in raw pixels and is not multiplied by the margin unit, so it
                // stays the same at every scale.
                text.setPadding(30, 22, 0, 0);
                text.setLayoutParams(lparamsIntro);
                faq_intro_Layout.addView(text);
            }
            faq_Layout.addView(faq_intro_Layout);
            content.addView(faq_Layout);


            // shop_btn_favorite.png
            {
                // REGISTER in the arguments selects the registered variant of the button image.
                // This image and the reserve button come from the shop asset path, while the other
                // icons come from the common path.
                boolean bRegistered = arguments.getBoolean("REGISTER");

                File navBack = new File(AppStorage.getInstance(activity.getApplicationContext()).getShopPath() + "omiseapp/" + "shop_btn_favorite.png");
                if(bRegistered){
                    String filePath = AppStorage.getInstance(activity.getApplicationContext()).getShopPath() + "omiseapp/" + "shop_btn_favorite_registered.png";
                    navBack = new File(filePath);
                }
                Bitmap fBtnFavorite = BitmapFactory.decodeFile(navBack.getAbsolutePath());
                fBtnFavorite = scaleBitmap(fBtnFavorite);
                ImageView imageView = new ImageView(getActivity());
                LinearLayout.LayoutParams lparams_fBtnFavorite = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height

                lparams_fBtnFavorite.setMargins(20 * mpW, 15 * mpW, 20 * mpW, 30 * mpW);
                imageView.setLayoutParams(lparams_fBtnFavorite);
                // The image is set as the background of a full-width view, so it stretches to the
                // row width minus the 20-unit side margins.
                imageView.setBackground(new BitmapDrawable(getResources(), fBtnFavorite));
                faq_Layout.addView(imageView);
                imageView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // The click records the visit with the shop id and the SHOP_CODE argument,
                        // counts a drawer opening, and asks the activity to load the app with
                        // APP_ID sent as SHOP_ID. The flag is raised before and lowered after
                        // these calls within the same click.
                        if (!registering) {
                            registering = true;
                            activity.recordVisitedItem(shop.getId(),arguments.getString("SHOP_CODE"));
                            activity.drawerOpenCount++;
                            Bundle bundle = new Bundle();
                            bundle.putInt("SHOP_ID", arguments.getInt("APP_ID"));
                            activity.handleAppCommand(fragmentTag, "load_app_omise", bundle);
                            registering = false;
                        }
                    }

                });
            }
        }

        // details
        {
            // Bordered box of label/value rows, each row followed by a grey divider, inset 20
            // units left and right and 15 units above.
            LinearLayout details_Layout = new LinearLayout(getActivity());
            lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
            details_Layout.setLayoutParams(lparams);
            details_Layout.setOrientation(1);
            lparams.setMargins(20 *mpW, 15 *mpW, 20 *mpW, 0);
            details_Layout.setBackground(getResources().getDrawable(R.drawable.border_shop_details_registered));

            {
                // margin10 is the 10-unit gap above the category row.
                int margin10 = 10 * mpW;

                LinearLayout categoryLayout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams lparamsCategory = (new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); // Width , height
                categoryLayout.setOrientation(0);
                lparamsCategory.topMargin = margin10;
                categoryLayout.setLayoutParams(lparamsCategory);
                details_Layout.addView(categoryLayout);

                // Category
                TextView tvCategory = new TextView(getActivity());
                tvCategory.setText(R.string.app_shop_details_category);
                tvCategory.setTextColor(Color.rgb(60, 60, 60));
                tvCategory.setTextSize((int) (13.0f*activity.getScale()));
                tvCategory.setPadding(40, 0, 0, 0);

                // Every label in the box is a TextView a quarter of the screen width wide, so the
                // values start in a shared column; on a 1080-pixel-wide screen the label column is
                // 270 pixels.
                LinearLayout.LayoutParams lparamsCateyTitle = new LinearLayout.LayoutParams((int)(0.25*activity.getScreenWidth()), ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                tvCategory.setLayoutParams(lparamsCateyTitle);
                categoryLayout.addView(tvCategory);

                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                LinearLayout categoryVlLayout = new LinearLayout(getActivity());
                categoryVlLayout.setOrientation(1);
                categoryVlLayout.setLayoutParams(lparams);
                categoryLayout.addView(categoryVlLayout);   // for value ( icons + names )

                // category list
                {
                    // Category ids are joined with '+', so "2+5" splits into "2" and "5". Each id
                    // picks both an icon file pop_icon_<id>.png and the name at index id - 1. A
                    // non-numeric id makes parseInt throw.
                    String[] categoryList = shop.getIdCategory().split("\\+");
                    for (int i = 0; i < categoryList.length; i++) {
                        String category = categoryList[i];
                        Bitmap cateIcon = scaleBitmap(BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getCommonPath() + "omiseapp/" + "pop_icon_" + category + ".png").getAbsolutePath()));
                        // The icon is first scaled by the UI scale and then halved: a 60 x 60 file
                        // at scale 1.5 becomes 90 x 90, then 45 x 45.
                        cateIcon = Bitmap.createScaledBitmap(cateIcon, (int)(cateIcon.getWidth() * 0.5), (int)(cateIcon.getHeight() * 0.5), true);
                        lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lparams.bottomMargin = 3 * mpW;

                        TextView category_name = new TextView(getActivity());
                        category_name.setText(categoryNames[Integer.parseInt(category) - 1]);
                        category_name.setTextColor(Color.rgb(60, 60, 60));
                        category_name.setGravity(Gravity.CENTER_VERTICAL);
                        category_name.setTextSize((int) (11.0f * activity.getScale()));
                        category_name.setLayoutParams(lparams);
                        // The icon is drawn left of the name at its own size, with 10 units of
                        // space between them.
                        category_name.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), cateIcon), null, null, null);
                        category_name.setCompoundDrawablePadding(10*mpW);
                        categoryVlLayout.addView(category_name);
                    }
                }
            } // end of Category
            // divide line
            {
                divider = new ImageView(getActivity());
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mpW);
                lparams.topMargin = 8 * mpW;
                divider.setLayoutParams(lparams);
                divider.setBackgroundColor(Color.rgb(209, 209, 209));
                details_Layout.addView(divider);
            }
            // note
            {
                // Note row: a quarter-width label followed by the shop's explanation text.
                LinearLayout noteLayout = new LinearLayout(getActivity());
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT); // Width , height
                lparams.topMargin = 8 * mpW;
                noteLayout.setOrientation(0);
                noteLayout.setLayoutParams(lparams);

                TextView text = new TextView(getActivity());
                text.setText(R.string.app_shop_details_note);
                text.setTextColor(Color.rgb(60, 60, 60));
                text.setTextSize((int) (13.0f*activity.getScale()));
                text.setPadding(40, 0, 0, 0);

                LinearLayout.LayoutParams lnoteParams = new LinearLayout.LayoutParams((int)(0.25*activity.getScreenWidth()), ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                text.setLayoutParams(lnoteParams);
                noteLayout.addView(text);

                text = new TextView(getActivity());
                // The explanation fills the rest of the row with 4 dp of extra line spacing; the
                // 20-pixel right padding keeps it off the box edge.
                text.setText(shop.getTextExplain());
                text.setTextColor(Color.rgb(60, 60, 60));
                text.setTextSize((int) (13.0f*activity.getScale()));
                text.setPadding(0, 0, 20, 0);
                text.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()), 1.0f);

                lnoteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                text.setLayoutParams(lnoteParams);
                noteLayout.addView(text);

                details_Layout.addView(noteLayout);
            } // End of note
            // divide line
            {
                divider = new ImageView(getActivity());
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mpW);
                lparams.topMargin = 10 * mpW;
                divider.setLayoutParams(lparams);
                divider.setBackgroundColor(Color.rgb(209, 209, 209));
                details_Layout.addView(divider);
            }
            // reserve
            {
                // Reserve row: the quarter-width label followed by a tappable button image.
                reserveLayout = new LinearLayout(getActivity());
                // this top margin goes to the divide line above
                lparams.topMargin = 8 * mpW;
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT); // Width , height
                reserveLayout.setOrientation(0);
                reserveLayout.setLayoutParams(lparams);

                TextView text = new TextView(getActivity());
                text.setText(R.string.app_shop_details_reserve);
                text.setTextColor(Color.rgb(60, 60, 60));
                text.setTextSize((int) (13.0f*activity.getScale()));
                text.setPadding(40, 0, 0, 0);

                LinearLayout.LayoutParams lnoteParams = new LinearLayout.LayoutParams((int)(0.25*activity.getScreenWidth()), ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                text.setLayoutParams(lnoteParams);
                reserveLayout.addView(text);

                // The reserve button image is read from the shop asset path and scaled like the
                // other icons.
                File navBack = new File(AppStorage.getInstance(activity.getApplicationContext()).getShopPath() + "omiseapp/" + "shop_btn_reserve.png");
                Bitmap phonenumber = BitmapFactory.decodeFile(navBack.getAbsolutePath());
                phonenumber = scaleBitmap(phonenumber);
                ImageView imageView = new ImageView(getActivity());
                lnoteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height

                imageView.setLayoutParams(lnoteParams);
                imageView.setImageBitmap(phonenumber);
                reserveLayout.addView(imageView);
                details_Layout.addView(reserveLayout);

                imageView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // Passes the shop URL to openOmiseSearchWeb only when it is non-empty;
                        // with an empty URL the tap does nothing.
                        if (!shop.getUrl().equals("")) {
                            activity.openOmiseSearchWeb(shop.getUrl());
                        }
                    }

                });
            }
            // divide line
            {
                divider = new ImageView(getActivity());
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mpW);
                lparams.topMargin = 8 * mpW;
                divider.setLayoutParams(lparams);
                divider.setBackgroundColor(Color.rgb(209, 209, 209));
                details_Layout.addView(divider);
            }
            // Phone number
            {
                // Phone row: label column plus the phone number text.
                LinearLayout phoneNumberLayout = new LinearLayout(getActivity());
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT); // Width , height
                lparams.topMargin = 8 * mpW;
                reserveLayout.setOrientation(0);
                reserveLayout.setLayoutParams(lparams);

                TextView text = new TextView(getActivity());
                text.setText(R.string.app_shop_details_phone_number);
                text.setTextColor(Color.rgb(60, 60, 60));
                text.setTextSize((int) (13.0f*activity.getScale()));
                text.setPadding(40, 0, 0, 0);

                LinearLayout.LayoutParams lnoteParams = new LinearLayout.LayoutParams((int)(0.25*activity.getScreenWidth()), ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                text.setLayoutParams(lnoteParams);
                phoneNumberLayout.addView(text);

                text = new TextView(getActivity());
                // Concatenating with an empty string makes the argument a String, so setText never
                // takes the setText(int) resource-id overload even if the number is stored as an
                // int.
                text.setText("" + shop.getPhoneNumber());
                text.setTextColor(Color.rgb(60, 60, 60));
                text.setTextSize((int) (13.0f*activity.getScale()));

                // A 20-pixel top padding, in raw pixels, lowers the number relative to its label.
                text.setPadding(0, 20, 0, 0);

                text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); // Width , height
                phoneNumberLayout.addView(text);
                details_Layout.addView(phoneNumberLayout);
            } // end of Phone number
            // divide line
            {
                divider = new ImageView(getActivity());
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mpW);
                lparams.topMargin = 8 * mpW;
                divider.setLayoutParams(lparams);
                divider.setBackgroundColor(Color.rgb(209, 209, 209));
                details_Layout.addView(divider);
            }

            // Business time
            {
                // Business-hours row, built like the note row with the shop's work time as the
                // value.
                LinearLayout rowLayout = new LinearLayout(getActivity());
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT); // Width , height
                lparams.topMargin = 8 * mpW;
                rowLayout.setOrientation(0);
                rowLayout.setLayoutParams(lparams);

                TextView text = new TextView(getActivity());
                text.setText(R.string.app_shop_details_business_time);
                text.setTextColor(Color.rgb(60, 60, 60));
                text.setTextSize((int) (13.0f*activity.getScale()));
                text.setPadding(40, 0, 0, 0);

                LinearLayout.LayoutParams lnoteParams = new LinearLayout.LayoutParams((int)(0.25*activity.getScreenWidth()), ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                text.setLayoutParams(lnoteParams);
                rowLayout.addView(text);

                text = new TextView(getActivity());
                text.setText(shop.getWorkTime());
                text.setTextColor(Color.rgb(60, 60, 60));
                text.setTextSize((int) (13.0f*activity.getScale()));

                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                text.setLayoutParams(lparams);
                rowLayout.addView(text);
                details_Layout.addView(rowLayout);
            } // end of Business time
            // divide line
            {
                divider = new ImageView(getActivity());
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mpW);
                lparams.topMargin = 8 * mpW;
                divider.setLayoutParams(lparams);
                divider.setBackgroundColor(Color.rgb(209, 209, 209));
                details_Layout.addView(divider);
            }
            // Day off
            {
                // Day-off row, built the same way with the shop's day-off text as the value.
                LinearLayout daloffLayout = new LinearLayout(getActivity());
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT); // Width , height
                lparams.topMargin = 8 * mpW;
                daloffLayout.setOrientation(0);
                daloffLayout.setLayoutParams(lparams);

                TextView text = new TextView(getActivity());
                text.setText(R.string.app_shop_details_day_off);
                text.setTextColor(Color.rgb(60, 60, 60));
                text.setTextSize((int) (13.0f*activity.getScale()));
                text.setPadding(40, 0, 0, 0);

                LinearLayout.LayoutParams lnoteParams = new LinearLayout.LayoutParams((int)(0.25*activity.getScreenWidth()), ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                text.setLayoutParams(lnoteParams);
                daloffLayout.addView(text);

                text = new TextView(getActivity());
                text.setText(shop.getDayOff());
                text.setTextColor(Color.rgb(60, 60, 60));
                text.setTextSize((int) (13.0f*activity.getScale()));

                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
                text.setLayoutParams(lparams);
                daloffLayout.addView(text);
                details_Layout.addView(daloffLayout);

            } // end of Day off

            // divide line
            {
                divider = new ImageView(getActivity());
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mpW);
                lparams.topMargin = 8 * mpW;
                divider.setLayoutParams(lparams);
                divider.setBackgroundColor(Color.rgb(209, 209, 209));
                details_Layout.addView(divider);
            }
            content.addView(details_Layout);
        }
        // image
        {
            // Empty image fields are skipped, so the list keeps image1-to-image4 order without
            // gaps; if only image2 and image4 are set, it gets two entries.
            if (!shop.getImage1().equals("")) {
                imageUrls.add(shop.getImage1());
            }
            if (!shop.getImage2().equals("")) {
                imageUrls.add(shop.getImage2());
            }
            if (!shop.getImage3().equals("")) {
                imageUrls.add(shop.getImage3());
            }
            if (!shop.getImage4().equals("")) {
                imageUrls.add(shop.getImage4());
            }

            // The pager takes the full screen width and the scaled height computed in onCreate.
            viewPager = new ViewPager(getActivity());
            lparams = new LinearLayout.LayoutParams(viewPagerWidth, viewPagerHeight);
            lparams.topMargin = 15 * mpW;

            viewPager.setLayoutParams(lparams);
            ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(imageUrls);
            // pageCount equals imageUrls.size(), read through the adapter's getCount.
            pageCount = pagerAdapter.getCount();
            try {
                // Auto-scroll is set up only on a member screen with at least two images;
                // otherwise the pager gets the adapter and a page-change listener that keeps the
                // dots in step. The timer object is created before the first post so the task can
                // set its duration.
                if (activity.isMemberScreen && pageCount > 1) {
                    scroller = new DelayTimer(getActivity());
                    viewPager.setAdapter(pagerAdapter);
                    startAutoScroll(viewPager);

                    viewPager.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            // stop auto scrolling when the user scrolls manually
                            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                                // Only a drag during auto-scroll counts: the flag marks that this
                                // gesture interrupted it, and all pending task posts are removed.
                                if (autoScrolling) {
                                    touchScrolling = true;
                                    stopAutoScroll();
                                }
                            }

                            // resume at the end of manual scrolling
                            if ( event.getAction()  == MotionEvent.ACTION_UP) {
                                // On lift after such a drag, the scroller duration is set to 100
                                // and the timer restarts. If the drag left the pager on the last
                                // page, currentPosition is reset to 0, so the restart waits 550 ms
                                // and targets page 0. Otherwise the task resyncs currentPosition
                                // from the page the user chose.
                                if (touchScrolling) {
                                    scroller.setDuration(100);
                                    touchScrolling = false;

                                    if (viewPager.getCurrentItem() >= pageCount - 1) {
                                        wrapAround = true;
                                        scrollDelay = 100;
                                        currentPosition = 0;
                                    }
                                    startAutoScroll(viewPager);
                                }
                            }

                            // Returning false leaves the event to the ViewPager, so manual swiping
                            // still works.
                            return false;
                        }
                    });

                }
                else {
                    // Non-auto-scroll case: the dots follow the pager only through
                    // pageChangeListener.
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setOnPageChangeListener(pageChangeListener);
                }
                viewPager.setVisibility(View.VISIBLE);
            } catch(Exception e){
            }
            // The pager is attached only if at least one image field is non-empty. With none, it
            // is created but never added, and addPageControl still adds a control with zero pages.
            if (!shop.getImage1().equals("") || !shop.getImage2().equals("") || !shop.getImage3().equals("") || !shop.getImage4().equals("")) {
                content.addView(viewPager);
            }
        }
    }

    /**
     *  add page control
     */
    private void addPageControl(){
        // Runs right after buildLayout, so the control is appended below the pager and registers
        // this fragment so dot taps reach setCurrentPage. pcMargin is 1 dp in pixels times the
        // scale over the activity density, truncated: with 1 dp = 3 px, scale 1.5 and density 3,
        // it is 1.5, so 1, giving an 8-pixel top and 12-pixel bottom margin.
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        LinearLayout content = (LinearLayout) scrollView.findViewById(R.id.content);

        // page control margin
        int pcMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics)
                * activity.getScale() / activity.density);
        //create page control
        pageControl = new PageControl(getActivity());
        //initialize
        pageControl.initialize();
        //set listener
        pageControl.setOnPageControlListener(this);

        // one control per image
        int pageCount = imageUrls.size();
        // One page per collected URL, so the dots match the adapter count; no images means no
        // pages.
        for (int i=0; i<pageCount; i++) {
            pageControl.addPage();
        }
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Width , height
        lparams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL ; //valid
        lparams.topMargin = 8 * pcMargin;
        lparams.bottomMargin = 12 * pcMargin;
        pageControl.setLayoutParams(lparams);

        // add to parent
        content.addView(pageControl);
    }

    /**
     * Removes every pending post on handler, including the next scheduled auto-scroll run. Called
     * when a drag interrupts auto-scroll and from onDestroy.
     */
    public void stopAutoScroll() {
        // for remove delayed
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setCurrentPage(int position){
        // Positions reported by the page control are treated as one-based: position 1 selects
        // pager item 0.
        viewPager.setCurrentItem(position - 1);
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String filename){
        if(bitmap != null) {
            // Fits the bitmap inside a square whose side is 44% of the screen width, keeping the
            // aspect ratio. On a 1000-pixel screen the side is 440, so an 880 x 440 image gets
            // scale min(0.5, 1.0) = 0.5 and a computed size of 440 x 220. A null bitmap is
            // ignored.
            int betw = (int) (this.activity.getScreenWidth() * 0.44);
            float scaleW = betw / (float) bitmap.getWidth();
            float scaleH = betw / (float) bitmap.getHeight();
            float scale = Math.min(scaleW, scaleH);
            BitmapScaler.resize(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        }
    }

    /**
     * Pager adapter over the URL list it is given, with one page per URL. Each page is a vertical
     * LinearLayout wrapping an ImageView whose background is filled once the download completes.
     */
    class ImagePagerAdapter extends PagerAdapter {
        List<String> urls = null;

        public ImagePagerAdapter(List<String> ImageUrls) {
            // Keeps the caller's list reference, so getCount reports that list's current size.
            urls =  ImageUrls;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object removed is the wrapper layout returned by instantiateItem.
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // When the fragment is no longer attached to an activity, returns null without adding
            // any view.
            if(getActivity() == null){
                return null;
            }
            final String filename = urls.get(position);
            // the image is loaded from its url with basic authentication
            final ImageView imageView = new ImageView(getActivity());

            // Each image is full width and exactly the pager height.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewPagerHeight));

            // The Basic authentication value is user:password from the session, Base64-encoded;
            // NO_WRAP keeps the encoding on one line, since a header value cannot contain a line
            // break. getBytes uses the platform default charset.
            String credentials = AppSession.getInstance().getAuthUser() + ":" + AppSession.getInstance().getAuthPassword();
            String base64Credentials = Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP);
            LazyHeaders.Builder builder = new LazyHeaders.Builder()
                    .addHeader("Authorization", "Basic " + base64Credentials);

            com.bumptech.glide.load.model.GlideUrl glideUrl =  new com.bumptech.glide.load.model.GlideUrl(filename, builder.build());

            // The application context is used, so the request is not bound to this fragment's
            // lifecycle; skipMemoryCache(true) makes Glide bypass its memory cache for this load.
            Glide.with(activity.getApplicationContext()).load(glideUrl).asBitmap().skipMemoryCache(true)
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(
                                Bitmap resource,
                                com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition
                        ) {
                            //setImage
                            if(resource != null && getActivity() != null){
                                // The bitmap is applied only while the fragment still has an
                                // activity, because getResources needs an attached fragment.
                                imageView.setBackground(new BitmapDrawable(getResources(), resource) );
                            }
                        }

                    });

            // Define the ViewPager layout params
            LinearLayout pagerLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lparams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            pagerLayout.setLayoutParams(lparams);
            pagerLayout.setOrientation(LinearLayout.VERTICAL);

            pagerLayout.addView(imageView);

            // The wrapper is both added to the container and returned as the page key;
            // isViewFromObject compares it by identity and destroyItem removes it.
            container.addView(pagerLayout);
            return pagerLayout;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Keeps the page control's selected dot in step with the pager, reading getCurrentItem rather
     * than the callback's position argument.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

            if (pageControl != null) {
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrollStateChanged(int pageState) {
            switch (pageState) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // When scrolling settles to idle, the dot is updated only if the activity has
                    // no pending request.
                    if (!activity.hasPendingRequest) {
                        if (pageControl != null) {
                            pageControl.setSelectedControl(viewPager.getCurrentItem());
                        }
                    }
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    break;

                case ViewPager.SCROLL_STATE_SETTLING:
                    break;
            }
        }
    };

    /**
     * Schedules one run of a new task on handler. Each run moves the pager and then calls
     * startAutoScroll again, so the cycle continues until stopAutoScroll removes the pending post.
     * The delay is 550 ms whenever currentPosition is 0 (the first run and each restart from the
     * first page), and otherwise activity.activeAppType milliseconds.
     */
    public void startAutoScroll(final ViewPager vpPager){

        autoScrollTask = new Runnable() {

            @Override
            public void run() {
                autoScrolling = true;

                // After a user drag, the page actually shown may differ from currentPosition; the
                // checks below compare the two.
                int currentPage = vpPager.getCurrentItem();
                loopCount = pageCount + 1;
                // With exactly two pages, the targets alternate 0, 1, 0, 1: each run moves to
                // currentPosition and then increments it, and the value is reset to 0 when it
                // reaches 2.
                if (pageCount == 2) {
                    if(currentPosition == pageCount){
                        currentPosition = 0;
                    }
                    // scroll during 0.5s
                    scroller.setDuration(500);
                    vpPager.setCurrentItem(currentPosition++, true);
                    // Setting the listener on every run replaces the previous one, so the dots
                    // follow the automatic moves.
                    vpPager.setOnPageChangeListener(pageChangeListener);
                }

                else{
                    // Resync after a drag: if the shown page is ahead of the target (but is not
                    // the last page, index loopCount - 2), or is more than one page behind it, the
                    // target becomes the page after the shown one. With four images (loopCount 5),
                    // target 1 with the user on page 2 gives target 3; target 3 with the user on
                    // page 0 gives target 1.
                    if ((currentPage>currentPosition && currentPage!=loopCount-2) || (currentPage<currentPosition-1)){
                        currentPosition = currentPage;
                        currentPosition++;
                    }

                        // from last to first ( faster scroll )
                    if(currentPage==loopCount-1){
                        // scroll instantly
                        scroller.setDuration(0);
                    }else{
                        // scroll during 0.5s
                        scroller.setDuration(500);
                    }

                    // With three images and no touches, the targets run 0, 1, 2, 3 and then
                    // restart at 0. Target 3 equals loopCount - 1, one past the last page index 2.
                    vpPager.setCurrentItem(currentPosition, true);
                    vpPager.setOnPageChangeListener(pageChangeListener);

                    currentPosition++;

                    //operate last image
                    if (currentPosition>=loopCount){
                        // scroll instantly
                        scroller.setDuration(0);
                        // After the move to 3, the increment gives 4, which reaches loopCount 4,
                        // so the value drops to 0; the next post then uses the 550 ms delay and
                        // the cycle restarts at the first page.
                        currentPosition=0;
                    }
                }

                //restart auto scroll
                startAutoScroll(vpPager);
            }
        };

        // the first run waits 550ms, later runs use the activity's interval
        scrollDelay = (currentPosition == 0) ? 550 : activity.activeAppType;
        handler.postDelayed(autoScrollTask, scrollDelay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // fragmentTag, set next, is the tag passed with every handleAppCommand call from this
        // screen.
        super.onCreate(savedInstanceState);
        fragmentTag = "ShopDeatailsRegistered";

        this.activity = (RootActivityImpl) this.getActivity();
        // Other fields are set on a fresh start, and again after a state restore.
        if (savedInstanceState == null || shop == null){
            this.metrics = getResources().getDisplayMetrics();
            arguments = getArguments();
            // The SHOP argument must hold a Shop, because buildLayout dereferences it in nearly
            // every section.
            shop = (Shop) arguments.getSerializable("SHOP");
            // For example, scale 1.5 gives screenScale 2.25, so the pager below is 480 * 2.25 =
            // 1080 pixels tall.
            screenScale = activity.getScale() * activity.getScale();

            viewPagerWidth = (int)activity.getScreenWidth();
            // The pager height is 480 multiplied by the square of the activity's UI scale; its width
            // is the full screen width.
            viewPagerHeight =  (int)(480 * screenScale);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container the view is not being attached anywhere, so nothing is inflated.
        if(container == null){
            return null;
        }

        // If we already have a view, we have to remove it from
        // its parent so it can be added to something else.
        if (rootView != null) {
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null) {
                p.removeView(rootView);
            }
            // The retained view is returned as-is, so buildLayout does not run again and imageUrls
            // is not refilled.
            return rootView;
        }


        if (rootView == null){
            // Inflated without a parent; the container attaches it after onCreateView returns.
            this.rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_shop_details_registered, null);
            // The shell is returned empty, and the thread started next runs run(), which fills it
            // later.
            rootView.setBackgroundColor(Color.WHITE);

            // build the layout on a worker thread
            new Thread(this).start();
        }

        return rootView;
    }

    @Override
    public void onDestroy(){
        // Cancels pending auto-scroll posts. Clearing rootView makes any layout post still queued
        // skip buildLayout.
        stopAutoScroll();
        if(rootView != null) {
            this.rootView = null;
        }


        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        if (rootView != null) {
            // Detaching the retained view lets onCreateView hand the same rootView to a new
            // container.
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null) {
                p.removeView(rootView);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();

        AppSession session = AppSession.getInstance();
        // The preferences key is the session prefix, an underscore and the activity's appId.
        String pref_key = session.getPrefPrefix() + "_" + activity.appId  ;
        this.getActivity().getSharedPreferences(pref_key,Context.MODE_PRIVATE);

        // set up the header and footer
        if(activity != null) {
            // Resets the activity's finishing flag, pending load and call count for this screen,
            // reconfigures the header's left and right buttons, and hides the footer when one
            // exists.
            activity.isFinishing = false;
            activity.clearPendingLoad();
            activity.callCount = 0;
            if(activity.headerFragment != null){
                activity.headerFragment.setLeftButtonType(3);
                activity.headerFragment.setLeftButtonStyle(3);
                activity.headerFragment.setRightButtonType(4);
                activity.headerFragment.setRightButtonStyle(4);
            }
            if(activity.footerFragment != null){
                activity.setFooterVisible(false);
            }
        }
        activity.isSearchMode = true;
    }

    @Override
    public void run() {
        // The worker thread only sleeps 500 ms, then posts the layout work to the main looper,
        // because views must be built on the UI thread. The posted code builds only if the view
        // still exists and the fragment is attached, and it calls showLoadingDialog(false) in
        // either case.
        try {
            Thread.sleep(500);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (rootView != null && getActivity() != null) {
                        buildLayout();
                        addPageControl();
                    }
                    activity.showLoadingDialog(false);
                }
            });

        } catch (InterruptedException e) {
            // An interruption skips the post, so neither the layout build nor
            // showLoadingDialog(false) happens.
            e.printStackTrace();
        }
    }

}
