/*
 * Builds a detail screen for one shop passed in the fragment arguments: a navigation bar, the
 * name, address and company, an explanation panel with a favorite button, a bordered table of
 * categories, phone, hours and days off, and a pager of up to four remote images with a dot
 * indicator. onCreateView inflates an empty layout and starts a thread that waits 500 ms, then
 * posts buildContent and setupPageControl to the main thread, which fill the layout in that order.
 * Icons are read from files under the activity's common directory and resized by its scale factor.
 * Remote images are fetched with Basic authentication built from the session credentials. When a
 * member screen has several images, a handler-driven loop advances the pager and pauses while the
 * user drags.
 */
package jp.gartador.uesugishika.fragment.applecar;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.common.method.DelayTimer;
import jp.gartador.uesugishika.common.method.PageControlView;
import jp.gartador.uesugishika.network.image.ImageLoader;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Shop;

/**
 * Fragment that also serves as its own loader thread (run), as the dot indicator's listener
 * (onGuidePageSelected) and as an image load listener (onImageLoaded).
 */
public class ShopDetailsRegisteredFragment extends BaseFragment implements Runnable, PageControlView.PageControlListener, ImageLoader.ImageLoadListener {
    /**
     * Host activity, captured in onCreate; most sizing, asset paths and navigation commands go
     * through it.
     */
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    /**
     * Root view, inflated once and reused across view recreation; onDestroy clears it, and the
     * posted build step checks it before touching views.
     */
    LinearLayout rootLayout;
    /**
     * Fragment arguments, read in onCreate; keys used here are SHOP, REGISTER, SHOP_CODE and
     * APP_ID.
     */
    public Bundle arguments;
    private PageControlView pageControl;
    private ViewPager viewPager = null;
    /**
     * Set by the first auto-scroll step, so a drag only counts as user scrolling once auto
     * scrolling has run at least once.
     */
    boolean touching = false;
    /**
     * True from a drag move until the matching ACTION_UP, which restarts auto scrolling.
     */
    boolean userScrolling = false;
    /**
     * Created on the thread that constructs the fragment and bound to that thread's looper;
     * startAutoScroll posts to it and stopAutoScroll empties it.
     */
    final Handler handler = new Handler();
    Runnable autoScrollRunnable;
    /**
     * Delay in milliseconds before the next auto-scroll step, computed in startAutoScroll.
     */
    int scrollDelay;
    /**
     * Next page index the auto-scroll loop will request; it resets to 0 once it reaches loopCount.
     */
    int scrollIndex;
    /**
     * Number of image URLs collected by buildContent, which is also the adapter's page count.
     */
    int pageCount;
    /**
     * Always pageCount + 1 once the loop runs, the index at which scrollIndex wraps back to 0.
     */
    int loopCount;
    DelayTimer scroller;
    boolean wrapAround = false;
    /**
     * Re-entry guard for the favorite button click handler.
     */
    public boolean favoriteInProgress = false;
    ImageView divider;
    /**
     * Non-empty image URLs in image1..image4 order; the adapter and the dot indicator both size
     * themselves from this list.
     */
    List<String> imageUrls = new ArrayList<String>();
    Shop shop = null;
    private String[] categoryNames;
    /**
     * Square of the activity scale, set in onCreate and used for the pager height.
     */
    float scale = 0;
    int viewPagerWidth = 0;
    /**
     * Pager height in pixels, 480 times scale; each page image is also given this height.
     */
    int viewPagerHeight = 0;

    /**
     * Keeps the dot indicator in step with the pager's current page.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int state) {
            // State 0 is ViewPager.SCROLL_STATE_IDLE and 1 is SCROLL_STATE_DRAGGING; only the
            // settled idle state updates the dots, and not while the activity reports a pending
            // request.
            switch (state) {
                case 0:
                    if (!activity.hasPendingRequest && pageControl != null) {
                        pageControl.setSelectedControl(viewPager.getCurrentItem());
                    }
                    break;
                case 1:
                    break;
            }
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Fires as soon as a new page is chosen, before the scroll settles, so the dot moves right
        // away.
        public void onPageSelected(int position) {
            if (pageControl != null) {
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }
    };

    /**
     * Supplies one page per URL; each page is a vertical LinearLayout holding an ImageView whose
     * background is filled asynchronously by Glide.
     */
    class ImagePagerAdapter extends PagerAdapter {
        List<String> urls = null;
        public ImagePagerAdapter(List<String> u) {
            urls = u;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            // The object passed in is the wrapper layout returned by instantiateItem, so removing
            // it detaches the whole page.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // The list is the fragment's imageUrls, shared rather than copied, so its size is the
            // page count.
            return urls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){
            // Returns no page when the fragment is detached, since views need a context.
            if (getActivity() == null) return null;
            String path = urls.get(position);
            final ImageView imageView = new ImageView(getActivity());
            // Page height is fixed to viewPagerHeight while width fills the pager.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    viewPagerHeight));
            // Credentials are joined as "user:password" and Base64-encoded without line breaks,
            // the form the HTTP Basic scheme expects in the Authorization header.
            String userpasswordString = AppSession.getInstance().getAuthUser() + ":" + AppSession.getInstance().getAuthPassword();
            String encodedString = Base64.encodeToString(userpasswordString.getBytes(), Base64.NO_WRAP);
            LazyHeaders.Builder b = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + encodedString);

            // GlideUrl carries the headers with the URL, so every fetch of this page sends the
            // Authorization header.
            GlideUrl glideUrl = new GlideUrl(path, b.build());

            // Loads through the application context so the request is not tied to the fragment's
            // lifecycle; the memory cache is skipped, so each page instantiation fetches again.
            Glide.with(activity.getApplicationContext())
                    .load(glideUrl)
                    .asBitmap().skipMemoryCache(true)

                    .into(new SimpleTarget<Bitmap>() {
                        // The method to display the image
                        @Override
                        public void onResourceReady(final Bitmap b, final GlideAnimation<? super Bitmap> br) {
                            // The bitmap is set only when non-null and the fragment is still
                            // attached, because getResources needs an attached fragment.
                            if (b != null) {
                                if (getActivity() != null) {
                                    imageView.setBackground(new BitmapDrawable(getResources(), b));
                                }
                            }
                        }
                    });

            LinearLayout membersContainerLayout = new LinearLayout(getActivity());
            membersContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            membersContainerLayout.setOrientation(LinearLayout.VERTICAL);
            membersContainerLayout.addView(imageView);

            container.addView(membersContainerLayout);
            // The wrapper is returned as the page key; isViewFromObject matches it by identity.
            return membersContainerLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object){
            return (view == object);
        }

    }

    /**
     * Resizes a bitmap by the activity scale on both axes; at exactly 1.0 the same bitmap is
     * returned unchanged. The input must be non-null when scaling applies, since its width and
     * height are read; BitmapFactory.decodeFile yields null for a missing or undecodable file.
     */
    private Bitmap scaleBitmap(Bitmap bmp){

        if(activity.getScale() != 1.0F)
            bmp = BitmapScaler.scale(bmp, activity.getScale() * bmp.getWidth(),
                    activity.getScale() * bmp.getHeight());

        return bmp;
    }
    /**
     * Fills the inflated layout with the navigation bar and the shop's detail rows, then builds
     * the image pager. It must run on the main thread after onCreate has set shop, arguments,
     * categoryNames and the pager size; it also fills imageUrls, which setupPageControl then
     * reads.
     */
    private void buildContent() {
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView);
        FrameLayout topFrameLayout = (FrameLayout) rootLayout.findViewById(R.id.navi);
        LinearLayout container_Layout = (LinearLayout) scrollView.findViewById(R.id.content);
        LinearLayout linearLayout = new LinearLayout(getActivity());

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        // One scaled density-independent pixel: the display's pixels per dp times the activity
        // scale, divided by the activity density, truncated to int. For example a display density
        // of 3.0, scale 1.0 and activity density 1.5 give 3 * 1 / 1.5 = 2 pixels.
        int dp = (int) ((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)
                * activity.getScale()) / activity.density);

        // Navigation -->
        String filePath = activity.getCommonDirPath() + "omiseapp/nav_bar_bg.png";
        // The nav bar background comes from a file on disk, so it must exist under the common
        // directory before this runs.
        Bitmap bitmap = scaleBitmap(BitmapFactory.decodeFile(new File(filePath).getAbsolutePath()));

        topFrameLayout.setBackground(new BitmapDrawable(getResources(), (Bitmap) (bitmap)));
        TextView textView = new TextView(getActivity());

        textView.setText(R.string.app_shop_details_registered_navi);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(12 * activity.getScale());
        textView.setTextColor(Color.rgb(255, 255, 255));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        layoutParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(layoutParams);
        topFrameLayout.addView(textView);

        String fileName = activity.getCommonDirPath() + "omiseapp/nav_icon_back.png";
        bitmap = scaleBitmap(BitmapFactory.decodeFile(new File(fileName).getAbsolutePath()));
        ImageView backImageView = new ImageView(getActivity());
        backImageView.setImageBitmap(bitmap);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        // The back arrow sits 7 scaled dp from the left, vertically centered, over the centered
        // title.
        layoutParams.leftMargin = dp * 7;
        backImageView.setLayoutParams(layoutParams);
        backImageView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // Back navigation is delegated to the activity with this fragment's tag.
                activity.handleAppCommand(fragmentTag, "page_back", null);
            }
        });
        topFrameLayout.addView(backImageView);
        // <-- Navigation

        // ShopName -->
        LinearLayout linearLayoutShopName = new LinearLayout(getActivity());
        LinearLayout.LayoutParams shopNameLayParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // This one params object is used for both the container and the name text, so the 10 dp
        // margins apply at both levels.
        shopNameLayParam.topMargin = dp * 10;
        shopNameLayParam.leftMargin = dp * 10;
        shopNameLayParam.bottomMargin = dp * 10;
        linearLayoutShopName.setLayoutParams(shopNameLayParam);
        linearLayoutShopName.setOrientation(LinearLayout.VERTICAL);
        linearLayoutShopName.setBackgroundColor(Color.rgb(255, 255, 255));
        TextView textViewShopName = new TextView(getActivity());

        textViewShopName.setText(shop.getShopName());
        textViewShopName.setTextSize(activity.getScale() * 20);
        textViewShopName.setTextColor(Color.rgb(237, 2, 2));
        textViewShopName.setTypeface(null, Typeface.BOLD);
        // The name text reuses shopNameLayParam, so its margins add to the container's margins.
        textViewShopName.setLayoutParams(shopNameLayParam);
        linearLayoutShopName.addView(textViewShopName);
        container_Layout.addView(linearLayoutShopName);
        // <-- ShopName

         // Divider -->
        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams paremeter = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1 * dp);

        paremeter.leftMargin = 20 * dp;
        paremeter.rightMargin = 20 * dp;
        divider.setLayoutParams(paremeter);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        container_Layout.addView(divider);
        // <-- Divider

        // Gps -->
        LinearLayout linearLayout_Address = new LinearLayout(getActivity());
        LinearLayout.LayoutParams address_paremeter = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        address_paremeter.leftMargin = 20 * dp;
        linearLayout_Address.setLayoutParams(address_paremeter);
        linearLayout_Address.setOrientation(LinearLayout.HORIZONTAL);

        // Pin icon file for the address row, read and scaled like the other icons.
        String fileName_gps = activity.getCommonDirPath() + "omiseapp/shop_icon-pin.png";
        bitmap = scaleBitmap(BitmapFactory.decodeFile(new File(fileName_gps).getAbsolutePath()));
        ImageView imageViewGps = new ImageView(getActivity());
        LinearLayout.LayoutParams shopGpsLayParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shopGpsLayParam.topMargin = 15 * dp;
        shopGpsLayParam.leftMargin = 20 * dp;
        imageViewGps.setLayoutParams(shopGpsLayParam);
        imageViewGps.setImageBitmap(bitmap);
        linearLayout_Address.addView(imageViewGps);

        TextView shopageTips = new TextView(getActivity());
        shopageTips.setText(shop.getAddress());
        shopageTips.setTextColor(Color.rgb(34,34,34));
        shopageTips.setTextSize(activity.getScale() * 14);
        LinearLayout.LayoutParams shopageLayParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shopageLayParam.leftMargin = dp * 8;
        shopageLayParam.topMargin = dp * 12;
        shopageTips.setLayoutParams(shopageLayParam);
        linearLayout_Address.addView(shopageTips);
        container_Layout.addView(linearLayout_Address);
        // <-- Gps

        // Co -->
        LinearLayout linearLayout_Co = new LinearLayout(getActivity());
        linearLayout_Address.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout_Address.setOrientation(LinearLayout.HORIZONTAL);

        String fileName_Co = activity.getCommonDirPath() + "omiseapp/shop_icon-co.png";
        bitmap = scaleBitmap(BitmapFactory.decodeFile(new File(fileName_Co).getAbsolutePath()));
        ImageView imageViewCo = new ImageView(getActivity());
        LinearLayout.LayoutParams coLayParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        coLayParam.topMargin = 10 * dp;
        coLayParam.leftMargin = 20 * dp;
        coLayParam.bottomMargin = 8 * dp;
        imageViewCo.setLayoutParams(coLayParam);
        imageViewCo.setImageBitmap(bitmap);
        linearLayout_Co.addView(imageViewCo);

        TextView coTxt = new TextView(getActivity());
        coTxt.setText(shop.getCompanyName());
        coTxt.setTextColor(Color.rgb(34,34,34));
        coTxt.setTextSize(14 * activity.getScale());
        LinearLayout.LayoutParams coTxtLayParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        coTxtLayParam.setMargins(8 * dp, 6 * dp, 0, 15 * dp);
        coTxt.setLayoutParams(coTxtLayParam);
        linearLayout_Co.addView(coTxt);
        container_Layout.addView(linearLayout_Co);
        // <-- Co

        // ShopExplain -->
        LinearLayout ms1 = new LinearLayout(getActivity());
        LinearLayout shopExplainLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams shopExplainLayoutParem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        ms1.setBackgroundColor(Color.rgb(237, 237, 237));
        ms1.setOrientation(LinearLayout.VERTICAL);
        ms1.setLayoutParams(shopExplainLayoutParem);

        LinearLayout.LayoutParams  Explain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Explain.topMargin = 3 * dp;
        Explain.leftMargin = 3 * dp;
        Explain.rightMargin = 10 * dp;
        shopExplainLayout.setBackgroundColor(Color.rgb(237, 237, 237));
        shopExplainLayout.setOrientation(LinearLayout.VERTICAL);
        shopExplainLayout.setLayoutParams(Explain);

        TextView tipView = new TextView(getActivity());
        tipView.setText(R.string.app_shop_details_expain);
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the extra line spacing is 6 dp in unscaled
        // device pixels.
        tipView.setLineSpacing(TypedValue.applyDimension(1, 6, getResources().getDisplayMetrics()), 1);
        tipView.setTextColor(Color.rgb(34, 34, 34));
        tipView.setTextSize(12 * activity.getScale());
        // Padding values here are raw pixels, not multiplied by dp.
        tipView.setPadding(30, 22, 0, 0);
        tipView.setLayoutParams(Explain);
        shopExplainLayout.addView(tipView);
        ms1.addView(shopExplainLayout);
        container_Layout.addView(ms1);
        // <-- ShopExplain

        // Favorite Button -->
        boolean isRegistered = arguments.getBoolean("REGISTER");

        File file = (isRegistered)? new File(activity.getCommonPath() + "omiseapp/shop_btn_favorite_registered.png") :
                new File(activity.getCommonPath() + "omiseapp/shop_btn_favorite.png");

        // The button image is stretched as a background to the full width between 20 dp margins.
        bitmap = scaleBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        ImageView favoriteButton = new ImageView(getActivity());
        LinearLayout.LayoutParams favoriteButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        favoriteButtonLayout.setMargins(dp * 20, dp * 15, dp * 20, dp * 30);
        favoriteButton.setLayoutParams(favoriteButtonLayout);
        favoriteButton.setBackground(new BitmapDrawable(getResources(), bitmap));
        ms1.addView(favoriteButton);
        favoriteButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // The flag is set and cleared within one click on the main thread, so it only
                // blocks re-entry during the calls in between.
                if (!favoriteInProgress) {
                    favoriteInProgress = true;
                    // Removes the stored entry keyed by the shop's id and the SHOP_CODE argument
                    // before navigating away.
                    activity.removeStoredItem(String.valueOf(shop.getId()),
                            arguments.getString("SHOP_CODE"));
                    activity.drawerOpenCount++;
                    Bundle b = new Bundle();
                    // The next screen receives the APP_ID argument under the key SHOP_ID.
                    b.putInt("SHOP_ID", arguments.getInt("APP_ID"));

                    activity.handleAppCommand(fragmentTag, "load_app_omise",b);
                    favoriteInProgress = false;
                }
            }
        });
        // <-- Favorite Button

        LinearLayout ms2 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams ms2Param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ms2.setLayoutParams(ms2Param);
        ms2.setOrientation(LinearLayout.VERTICAL);
        // Margins are set after setLayoutParams, which still takes effect because the view holds
        // this same params object until layout.
        ms2Param.setMargins(dp * 20, dp * 15, dp * 20, 0);
        ms2.setBackground(this.getResources().getDrawable(R.drawable.border_shop_details_registered));
        LinearLayout categoryLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams categoryRE = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        categoryLayout.setOrientation(LinearLayout.HORIZONTAL);
        categoryRE.topMargin = 10 * dp;
        categoryLayout.setLayoutParams(categoryRE);
        TextView categoryTips = new TextView(getActivity());
        categoryTips.setText(R.string.apple_car_category);
        categoryTips.setTextColor(Color.rgb(60, 60, 60));
        categoryTips.setTextSize(13 * activity.getScale());
        categoryTips.setPadding(40, 0, 0, 0);
        // Label width is a quarter of activity.getScreenWidth(), the same value used as the pager
        // width.
        LinearLayout.LayoutParams categoryTipsRE = new LinearLayout.LayoutParams((int) (0.25 * activity.getScreenWidth()), LinearLayout.LayoutParams.WRAP_CONTENT);
        categoryTips.setLayoutParams(categoryTipsRE);
        categoryLayout.addView(categoryTips);
        LinearLayout imageLay = new LinearLayout(getActivity());
        LinearLayout.LayoutParams imageLayRE = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageLay.setOrientation(LinearLayout.VERTICAL);
        imageLay.setLayoutParams(imageLayRE);

        // Category ids are joined by '+', so the split needs the escaped pattern; for example
        // "1+3" gives ["1", "3"].
        String[] categoryList = shop.getIdCategory().split("\\+");
        for (String string : categoryList) {
            // Each id selects its own icon file, e.g. "3" reads pop_icon_3.png.
            String imgNameType = activity.getCommonDirPath() + "omiseapp/pop_icon_"+ string +".png";
            bitmap = scaleBitmap(BitmapFactory.decodeFile(new File(imgNameType).getAbsolutePath()));
            // The scaled icon is halved again, e.g. 100x60 becomes 50x30; a missing icon file
            // would leave bitmap null here.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int)( bitmap.getWidth()*0.5), (int)( bitmap.getHeight()*0.5), true);
            LinearLayout.LayoutParams tagImgRE = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tagImgRE.bottomMargin = dp * 3;


            TextView tag = new TextView(getActivity());
            // Ids are 1-based while the string array is 0-based, so "1" shows categoryNames[0];
            // each id must parse as an integer within the array's length.
            tag.setText(categoryNames[Integer.parseInt(string) - 1]);
            tag.setTextColor(Color.rgb(60, 60, 60));
            tag.setGravity(Gravity.CENTER_VERTICAL);
            tag.setTextSize(11 * activity.getScale());
            tag.setLayoutParams(tagImgRE);
            // The icon is drawn left of the text as a compound drawable rather than as a separate
            // view.
            tag.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(
                    getResources(), bitmap), null, null, null);
            tag.setCompoundDrawablePadding(dp * 10);

            imageLay.addView(tag);
        }

        categoryLayout.addView(imageLay);
        ms2.addView(categoryLayout);

        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams paremeter1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1 * dp);

        paremeter1.topMargin = 6 * dp;
        divider.setLayoutParams(paremeter1);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));

        ms2.addView(divider);

        LinearLayout phoneNumberLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams phoneNumberRE = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        phoneNumberRE.topMargin = 6 * dp;
        phoneNumberLayout.setOrientation(LinearLayout.HORIZONTAL);
        phoneNumberLayout.setLayoutParams(phoneNumberRE);
        TextView phoneNumberTips = new TextView(getActivity());
        phoneNumberTips.setText(R.string.app_shop_details_phone_number);
        phoneNumberTips.setTextColor(Color.rgb(60, 60, 60));
        phoneNumberTips.setTextSize(13 * activity.getScale());
        phoneNumberTips.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams phoneNumberTipsRE = new LinearLayout.LayoutParams((int) (0.25 * activity.getScreenWidth()), LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneNumberTips.setLayoutParams(phoneNumberTipsRE);
        phoneNumberLayout.addView(phoneNumberTips);

        TextView phoneNumberTxt = new TextView(getActivity());
        // Concatenating with "" turns the value into text, so a null phone number shows as the
        // word null rather than throwing.
        phoneNumberTxt.setText(shop.getPhoneNumber()+ "");
        phoneNumberTxt.setTextColor(Color.rgb(60, 60, 60));
        phoneNumberTxt.setTextSize(13 * activity.getScale());
        phoneNumberTxt.setPadding(0, 20, 0, 0);
        LinearLayout.LayoutParams phoneNumberTxtRE = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneNumberTxt.setLayoutParams(phoneNumberTxtRE);
        phoneNumberLayout.addView(phoneNumberTxt);

        ms2.addView(phoneNumberLayout);

        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams paremeter2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1 * dp);

        paremeter2.topMargin = 6 * dp;
        divider.setLayoutParams(paremeter2);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        ms2.addView(divider);

        LinearLayout businessTimeLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams businessTimeRE = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        businessTimeRE.topMargin = 6 * dp;
        businessTimeLayout.setOrientation(LinearLayout.HORIZONTAL);
        businessTimeLayout.setLayoutParams(businessTimeRE);
        TextView businessTimeTips = new TextView(getActivity());
        businessTimeTips.setText(R.string.app_shop_details_business_time);
        businessTimeTips.setTextColor(Color.rgb(60, 60, 60));
        businessTimeTips.setTextSize(13 * activity.getScale());
        businessTimeTips.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams businessTimeTipsRE = new LinearLayout.LayoutParams((int) (0.25 * activity.getScreenWidth()), LinearLayout.LayoutParams.WRAP_CONTENT);
        businessTimeTips.setLayoutParams(businessTimeTipsRE);
        businessTimeLayout.addView(businessTimeTips);

        TextView businessTimeTxt = new TextView(getActivity());
        businessTimeTxt.setText(shop.getWorkTime());
        businessTimeTxt.setTextColor(Color.rgb(60, 60, 60));
        businessTimeTxt.setTextSize(13 * activity.getScale());
        LinearLayout.LayoutParams businessTimeTxtRE = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        businessTimeTxt.setLayoutParams(businessTimeTxtRE);
        businessTimeLayout.addView(businessTimeTxt);

        ms2.addView(businessTimeLayout);

        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams paremeter3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1 * dp);

        paremeter3.topMargin = 6 * dp;
        divider.setLayoutParams(paremeter3);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        ms2.addView(divider);

        LinearLayout regularHolidayLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams regularHolidayRE = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        regularHolidayRE.topMargin = 6 * dp;
        regularHolidayLayout.setOrientation(LinearLayout.HORIZONTAL);
        regularHolidayLayout.setLayoutParams(regularHolidayRE);
        TextView regularHolidayTips = new TextView(getActivity());
        regularHolidayTips.setText(R.string.app_shop_details_day_off);
        regularHolidayTips.setTextColor(Color.rgb(60, 60, 60));
        regularHolidayTips.setTextSize(13 * activity.getScale());
        regularHolidayTips.setPadding(40, 0, 0, 0);
        LinearLayout.LayoutParams regularHolidayTipsRE = new LinearLayout.LayoutParams((int) (0.25 * activity.getScreenWidth()), LinearLayout.LayoutParams.WRAP_CONTENT);
        regularHolidayTips.setLayoutParams(regularHolidayTipsRE);
        regularHolidayLayout.addView(regularHolidayTips);

        TextView regularHolidayTxt = new TextView(getActivity());
        regularHolidayTxt.setText(shop.getDayOff());
        regularHolidayTxt.setTextColor(Color.rgb(60, 60, 60));
        regularHolidayTxt.setTextSize(13 * activity.getScale());
        LinearLayout.LayoutParams regularHolidayTxtRE = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        regularHolidayTxt.setLayoutParams(regularHolidayTxtRE);
        regularHolidayLayout.addView(regularHolidayTxt);

        ms2.addView(regularHolidayLayout);

        divider = new ImageView(getActivity());
        LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1 * dp);

        parameter.topMargin = 6 * dp;
        divider.setLayoutParams(parameter);
        divider.setBackgroundColor(Color.rgb(209, 209, 209));
        ms2.addView(divider);

        container_Layout.addView(ms2);

        // shopImage -->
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
        viewPager = new ViewPager(getActivity());

        // The pager takes the full screen width and the scaled 480-unit height computed in
        // onCreate.
        LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(viewPagerWidth,
              viewPagerHeight);
        linearLayoutParam.topMargin = dp *15;
        viewPager.setLayoutParams(linearLayoutParam);
        ImagePagerAdapter adapter = new ImagePagerAdapter(imageUrls);
        // pageCount is fixed here; the auto-scroll loop and the touch handler both read it.
        pageCount = imageUrls.size();
        try {
            // Auto scrolling runs only on member screens with more than one image; otherwise the
            // pager just reports page changes to the dots.
            if (activity.isMemberScreen && pageCount > 1) {
                // scroller is created before startAutoScroll because each loop step calls
                // setDuration on it.
                scroller = new DelayTimer(getActivity());
                viewPager.setAdapter(adapter);
                startAutoScroll(viewPager);
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Dragging stops the auto scroll
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE && touching) {
                            userScrolling = true;
                            stopAutoScroll();
                            return false;
                        }
                        // Releasing restarts it
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP && userScrolling == true) {
                            userScrolling = false;
                            scroller.setDuration(100);
                            // Releasing on the last page sets scrollIndex to 0 before the restart.
                            if (viewPager.getCurrentItem() >= (pageCount - 1)) {
                                wrapAround = true;
                                scrollDelay = 100;
                                scrollIndex = 0;
                            }
                            startAutoScroll(viewPager);
                        }
                        return false;
                    }
                });
            } else {
                viewPager.setAdapter(adapter);
                viewPager.setOnPageChangeListener(pageChangeListener);
            }

            viewPager.setVisibility(View.VISIBLE);
        }  catch (Exception e) {}

        // The pager is added only when at least one image URL is non-empty, matching what was
        // collected into imageUrls. getImage1..4 must not return null, since equals is called
        // on each result.
        if (!shop.getImage1().equals("") || !shop.getImage2().equals("") || !shop.getImage3().equals("") || !shop.getImage4().equals("") ){
            container_Layout.addView(viewPager);
        }
        // <-- shopImage
    }

    /**
     * Adds a dot indicator under the pager with one control per image URL, so it must run after
     * buildContent has filled imageUrls. Its dp value omits the activity scale, unlike
     * buildContent.
     */
    private void setupPageControl() {
        ScrollView scView = (ScrollView) rootLayout.findViewById(R.id.scrollView);
        LinearLayout container_Layout = (LinearLayout) scView.findViewById(R.id.content);
        int dp = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)
                / activity.density);

        pageControl = new PageControlView(getActivity());
        pageControl.removeAllViews();
        // Registers this fragment so a tapped dot reaches onGuidePageSelected.
        pageControl.setOnPageControlGuidListener(this);

        for (int i = 0, size = imageUrls.size(); i < size; i++) {
            pageControl.addControl(10, 5);
        }

        LinearLayout.LayoutParams pageControlLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pageControlLayout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        pageControlLayout.topMargin = 8 * dp;
        pageControlLayout.bottomMargin = 12 * dp;
        pageControl.setLayoutParams(pageControlLayout);
        container_Layout.addView(pageControl);
    }

    /**
     * Captures the host activity, the arguments, the Shop object and the derived sizes that
     * buildContent later depends on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This tag identifies the fragment in the commands it sends to the activity.
        fragmentTag = "ShopDeatailsRegistered";

        // State is initialised on a fresh create, and again after a restore.
        if (savedInstanceState == null || activity == null) {
            activity = (RootActivityImpl) getActivity();
            displayMetrics = getResources().getDisplayMetrics();
            arguments = getArguments();
            shop = (Shop) arguments.getSerializable("SHOP");
            // Scale is squared here, e.g. an activity scale of 0.8 gives 0.64 and a pager height
            // of (int)(480 * 0.64) = 307 pixels.
            scale = activity.getScale() * activity.getScale();
            viewPagerWidth =  (int) activity.getScreenWidth();
            viewPagerHeight = (int) (480 * scale);
            categoryNames = getResources().getStringArray(R.array.array_catelogy);
        }
    }

    /**
     * Returns the existing root when one is kept, otherwise inflates an empty one and starts the
     * loader thread; content appears only after that thread posts the build step.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // No container means nothing to attach to, so no view is created.
            return null;
        }
        if (rootLayout != null) {
            // A view can have only one parent, and the host's addView throws if the kept root is
            // still attached elsewhere, so it is detached first.
            ViewGroup rootLayAsParent = (ViewGroup) rootLayout.getParent();
            if (null != rootLayAsParent) {
                rootLayAsParent.removeView(rootLayout);
            }

            return rootLayout;
        } else {
            // Content is built on a fresh create and after a restore alike.
            if (rootLayout == null) {
                rootLayout = (LinearLayout) getActivity()
                        .getLayoutInflater()
                        .inflate(
                                R.layout.fragment_shop_details_registered,
                                null);
                rootLayout.setBackgroundColor(Color.WHITE);
                // The thread runs this fragment's run(), which waits and then builds the content
                // on the main thread.
                new Thread(this).start();
            }
        }

        return rootLayout;
    }

    /**
     * Stops the auto-scroll loop and drops the root so a still-pending build step returns without
     * touching views.
     */
    @Override
    public void onDestroy() {
        stopAutoScroll();
        if (rootLayout != null) rootLayout = null;
        super.onDestroy();
    }

    /**
     * Detaches the kept root from its parent so the next onCreateView can return it again.
     */
    @Override
    public void onDestroyView() {
        if (rootLayout != null) {
            ViewGroup rootLayAsParent = (ViewGroup) rootLayout.getParent();
            if (null != rootLayAsParent) {
                rootLayAsParent.removeView(rootLayout);
            }
        }

        super.onDestroyView();
    }

    /**
     * Each resume resets the activity's navigation state for this screen: header buttons get types
     * and styles 3 and 4, the footer is hidden and search mode is switched on.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Activity is used only when it is set.
        if (activity != null) {
            // The preferences name is the session prefix, an underscore and the activity's app id;
            // mode 0 is Context.MODE_PRIVATE.
            String key_url = AppSession.getInstance().getPreferencesPrefix() + "_" + activity.appId;
            getActivity().getSharedPreferences( key_url, 0);
            activity.isFinishing = false;
            activity.clearPendingLoad();
            activity.callCount = 0;
            if (activity.headerFragment != null) {
                activity.headerFragment.setLeftButtonType(3);

                activity.headerFragment.setLeftButtonStyle(3);
                activity.headerFragment.setRightButtonType(4);
                activity.headerFragment.setRightButtonStyle(4);
            }
            if(activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }
            activity.isSearchMode = true;
        }
    }

    /**
     * Runs on the background thread started by onCreateView; it sleeps 500 ms and then hands all
     * view work to the main looper, since views may only be touched there.
     */
    @Override
    public void run(){
        try {
            Thread.sleep(500);

            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Skips the build if the fragment was destroyed or detached during the wait.
                    if (rootLayout == null || getActivity() == null) return;
                    buildContent();
                    setupPageControl();
                    // The loading dialog is dismissed only after both the content and the dots
                    // exist.
                    activity.showLoadingDialog(false);
                }
            };
            mainHandler.post(runnable);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every pending callback and message on this handler, which ends the auto-scroll chain
     * because each step reposts the next.
     */
    public void stopAutoScroll(){
        handler.removeCallbacksAndMessages(null);
    }

    @Override // from PageControlView.PageControlListener
    public void onGuidePageSelected(int i){
        viewPager.setCurrentItem(i - 1);
    }

    /**
     * Computes a fit-to-box scale for a loaded bitmap; nothing is shown or stored from it.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String filePath) {
        float scale = 1;
        if (bitmap != null) {
            // The target box is 44% of activity.getScreenWidth(). The smaller ratio keeps the aspect
            // ratio, e.g. a box of 440 and a 880x440 bitmap give 0.5. The scaled result is not
            // kept.
            int w = (int) (activity.getScreenWidth() * 0.44);
            float wRatio = w / ((float) bitmap.getWidth());
            float hRatio = w / ((float) bitmap.getHeight());
            scale = Math.min(wRatio, hRatio);
            BitmapScaler.scale(bitmap, scale * bitmap.getWidth(),
                    scale * bitmap.getHeight());
        }
    }
    /**
     * Schedules one auto-scroll step; each step ends by calling this again, so the loop runs until
     * stopAutoScroll clears the handler. The first step waits 550 ms, and later steps wait
     * activity.activeAppType milliseconds.
     */
    public void startAutoScroll(final ViewPager pager) {
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Marks that auto scrolling has started, which lets the touch listener treat later
                // drags as user scrolling.
                touching = true;
                int currentItem = pager.getCurrentItem();
                loopCount = pageCount+1;
                // With two pages scrollIndex simply alternates 0, 1, 0, 1: after requesting 1 it
                // becomes 2, which the check resets to 0 on the next step.
                if (pageCount == 2){
                    if (scrollIndex == pageCount) scrollIndex = 0;
                    scroller.setDuration(500);
                    pager.setCurrentItem(scrollIndex++, true);
                    pager.setOnPageChangeListener(pageChangeListener);
                }
                else {
                    // Resynchronises after a manual swipe: if the pager is ahead of scrollIndex,
                    // or more than one page behind it, the next target becomes currentItem + 1.
                    // For example a swipe to page 2 while scrollIndex is 1 makes the target 3.
                    if ((currentItem > scrollIndex && currentItem != (loopCount - 1)) || currentItem < scrollIndex - 1) {
                        scrollIndex = currentItem;
                        scrollIndex++;
                    }

                    // A zero duration is used when the pager sits at index loopCount - 1, and 500
                    // otherwise.
                    if (currentItem == (loopCount - 1)) {
                        scroller.setDuration(0);
                    } else {
                        scroller.setDuration(500);
                    }

                    // ViewPager clamps out-of-range indices to its last page, so with three pages
                    // a request for index 3 shows page 2.
                    pager.setCurrentItem(scrollIndex, true);
                    pager.setOnPageChangeListener(pageChangeListener);
                    scrollIndex++;

                    // With three pages, loopCount is 4: the targets run 0, 1, 2, 3, then
                    // scrollIndex reaches 4 and resets to 0, and the next delay becomes 550 ms.
                    if (scrollIndex >= loopCount) {
                        scroller.setDuration(0);
                        scrollIndex = 0;
                    }
                }
                startAutoScroll(pager);
            }
        };

        // The delay is chosen from scrollIndex when scheduling, so a reset to 0 in the previous
        // step selects the 550 ms delay.
        scrollDelay = (scrollIndex == 0)? 550 : activity.activeAppType;
        handler.postDelayed(autoScrollRunnable, scrollDelay);
    }
}
