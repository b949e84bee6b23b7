/*
 * Shows a seven-page image guide in a ViewPager, with a row of page dots and a button that shows a
 * skip image on every page but the last, where a start image replaces it. onCreateView inflates
 * the layout once and starts a background thread. After 500 ms that thread posts setupGuideViews
 * to the main thread, which loads the bitmaps from app storage, builds the pager, dots and button,
 * and then hides the loading dialog. The pager listener and the dot view's callback keep the
 * current page, the selected dot and the button image in step. Tapping the button sends a
 * page_back command to the host.
 */
package jp.gartador.uesugishika.fragment.omise;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.favorite.FavoriteLayout;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.common.method.GuidePagerAdapter;
import jp.gartador.uesugishika.common.method.PageControlView;
import jp.gartador.uesugishika.storage.AppStorage;

public class OmiseSearchGuideFragment extends BaseFragment implements Runnable, FavoriteLayout.FavoriteChangeListener, PageControlView.PageControlListener {

    RootActivityImpl activity;
    RelativeLayout rootLayout;
    DisplayMetrics metrics;
    Resources resources;

    TextView usageLabel;

    /**
     * Both button images are decoded and scaled once in setupGuideViews; the button swaps between
     * them as the page changes.
     */
    Bitmap skipBitmap;
    Bitmap startBitmap;
    private GuidePagerAdapter pagerAdapter;
    private PageControlView pageControl;
    private ImageView skipButton;
    /**
     * Number of dots added in setupPageControl; it matches the seven guide image paths and the
     * last-page index 6 checked in the pager listener.
     */
    private int pageCount = 7;
    /**
     * Height of the first guide image after scaling. It is 0 until setupGuideViews sets it, and
     * the dots and the button are placed that far below the top of guide_frame.
     */
    private int guideHeight = 0;

    private ViewPager           viewPager   = null;

    /**
     * Attached in setupViewPager, which runs before setupPageControl creates pageControl, so
     * callbacks can arrive while pageControl is still null.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

            // The button image is changed only once scrolling settles, not while a drag is in
            // progress.
            switch (state){
                case ViewPager.SCROLL_STATE_DRAGGING:
                    break;
                case ViewPager.SCROLL_STATE_IDLE:
                    // Index 6 is the seventh and last page, the same page that onGuidePageSelected treats as
                    // page 7.
                    if(viewPager.getCurrentItem() == 6){
                        skipButton.setImageBitmap(startBitmap);
                    }else{
                        skipButton.setImageBitmap(skipBitmap);
                    }
                    pageControl.setSelectedControl(viewPager.getCurrentItem());
                    break;
            }

        }

        @Override
        public void onPageSelected(int position) {
            // Guarded because this listener exists before pageControl does.
            if(pageControl != null)
                pageControl.setSelectedControl(viewPager.getCurrentItem());
        }

    };

    /**
     * Scales both sides by the same getScale factor, so the aspect ratio is kept. A factor of
     * exactly 1.0 returns the bitmap unscaled. For example, a 320x88 image with a factor of 1.5
     * becomes 480x132.
     */
    private Bitmap scaleToDensity(Bitmap bitmap){
        if(activity.getScale() != 1.0f){
            float ratioW = activity.getScale();
            float newW = (float)bitmap.getWidth() * ratioW;
            float newH = (float)bitmap.getHeight() * ratioW;
            bitmap = BitmapScaler.scale(bitmap, newW, newH);
        }
        return bitmap;
    }

    /**
     * Adds views, so it must run on the main thread; run posts it through a main-looper Handler
     * for that reason.
     */
    private void setupGuideViews(){
        File f;
        Bitmap bitmap;

        FrameLayout navBar = (FrameLayout)rootLayout.findViewById(R.id.navi);
        ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        FrameLayout guideFrame = (FrameLayout)scrollView.findViewById(R.id.guide_frame);

        // The nav bar background comes from getRootDir, while the button and guide images below
        // come from getDir.
        f = new File(AppStorage.getInstance(activity.getApplicationContext()).getRootDir()+ "omiseapp/nav_bar_bg.png");
        bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
        bitmap = scaleToDensity(bitmap);
        BitmapDrawable back = new BitmapDrawable(getResources(), bitmap);

        navBar.setBackground(back);


        usageLabel = new TextView(getActivity());
        usageLabel.setText("アプリの使い方");
        usageLabel.setTextSize((int) (12 * activity.getScale()));
        usageLabel.setBackgroundColor(Color.rgb(255, 255, 255));
        usageLabel.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams lp;
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        usageLabel.setLayoutParams(lp);
        navBar.addView(usageLabel);

        File file = new File(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_btn_skip.png");
        skipBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        if (activity.getScale() != 1.0f) {
            float ratioW = activity.getScale();
            float newW = (float) skipBitmap.getWidth() * ratioW;
            float newH = (float) skipBitmap.getHeight() * ratioW;
            skipBitmap = BitmapScaler.scale(skipBitmap, newW, newH);
        }

        file = new File(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_btn_start.png");
        startBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        if (activity.getScale() != 1.0f) {
            float ratioW = activity.getScale();
            float newW = (float) startBitmap.getWidth() * ratioW;
            float newH = (float) startBitmap.getHeight() * ratioW;
            startBitmap = BitmapScaler.scale(startBitmap, newW, newH);
        }

        try {
            // The first guide image is decoded here only to measure its scaled height; the pager
            // itself is given file paths, not this bitmap.
            File guide1 = new File(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_1.png");
            Bitmap guide1Bitmap = BitmapFactory.decodeFile(guide1.getAbsolutePath());

            if (activity.getScale() != 1.0f) {
                float ratioW = activity.getScale();
                float newW = (float) guide1Bitmap.getWidth() * ratioW;
                float newH = (float) guide1Bitmap.getHeight() * ratioW;
                guide1Bitmap = BitmapScaler.scale(guide1Bitmap, newW, newH);
            }
            // Order matters here: guideHeight must be set before setupPageControl and
            // setupSkipButton read it, and setupSkipButton must create skipButton before
            // setSkipClickListener uses it.
            guideHeight = guide1Bitmap.getHeight();

            //View pager
            setupViewPager();
            //set page control
            setupPageControl();
            //set skip button
            setupSkipButton();
            setSkipClickListener();
        }catch(Exception e){
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentTag = "OmiseSearchGuideFragment";

        // activity and metrics are set on a fresh create, and again after a state restore.
        if (savedInstanceState == null || activity == null) {
            activity = (RootActivityImpl) getActivity();
            metrics = getResources().getDisplayMetrics();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container there is nothing to attach to, so no view is made.
        if (container == null)
            return null;

        // A kept rootLayout is detached from its previous parent before being returned, since
        // Android does not allow a view to be added to a second parent.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if(parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        if (rootLayout == null) {
            // Xmlファイルのインスタンス化
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_omise_search_guide, null);
            rootLayout.setBackgroundColor(Color.WHITE);

            // The guide views are not built in this call; the thread started here builds them
            // later, see run.
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {

        // Clearing rootLayout makes a setup still waiting in run return early, and makes the next
        // onCreateView inflate afresh.
        if (rootLayout != null) {
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets up the shared header and footer for this screen every time it is shown.
        if(activity != null) {

            // 待ち受け中のリクエストをクリアする
            activity.clearPendingLoad();

            //一旦クリア
            activity.callCount = 0;

            if(activity.headerFragment != null){
                activity.headerFragment.setLeftButtonType(3);
                activity.headerFragment.setLeftButtonStyle(3);
                activity.headerFragment.setRightButtonType(5);
                activity.headerFragment.setRightButtonStyle(5);
            }
            if (activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }
        }

        // pagerAdapter exists only after the delayed setup has run, so a resume that comes before
        // it skips this branch. When an existing adapter holds no pages, it is bound to viewPager
        // again and given the same seven paths as in setupViewPager, in the same order.
        if( pagerAdapter != null) {
            if (pagerAdapter.getCount() == 0) {

                pagerAdapter.setViewPager(viewPager);

                pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_1.png");
                pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_2.png");
                pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_3.png");
                pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_4.png");
                pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_5.png");
                pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_6.png");
                pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_7.png");

                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void run() {
        try{
            // Waits 500 ms before building the guide; the work is then posted to the main looper
            // because this code runs on the thread started in onCreateView.
            Thread.sleep(500);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // The view may have been destroyed during the wait.
                    if (rootLayout == null) {
                        return;
                    }
                    setupGuideViews();

                    activity.showLoadingDialog(false);
                }
            });
        }catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void setupViewPager(){
        // activity and resources are read again here from the current host activity.
        activity    = (RootActivityImpl) getActivity();
        resources   = getActivity().getResources();

        ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        FrameLayout guideFrame = (FrameLayout)scrollView.findViewById(R.id.guide_frame);
        viewPager = (ViewPager)guideFrame.findViewById(R.id.viewPager);
        FrameLayout.LayoutParams lp;
        // The pager's width and height come from activity-supplied sizes, the screen's width and
        // height.
        lp = new FrameLayout.LayoutParams((int)activity.getScreenWidth(), (int)activity.getScreenHeight());
        viewPager.setLayoutParams(lp);
        viewPager.setOnPageChangeListener(pageListener);

        pagerAdapter = new GuidePagerAdapter(getActivity().getSupportFragmentManager());
        // The adapter is built on the activity's support fragment manager and told the pager's
        // view id.
        pagerAdapter.setPagerId( viewPager.getId() );

        // Item i shows appguide_(i+1).png, so the seven paths map to pager items 0 to 6.
        pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_1.png");
        pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_2.png");
        pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_3.png");
        pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_4.png");
        pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_5.png");
        pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_6.png");
        pagerAdapter.addImagePath(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/appguide_7.png");

        viewPager.setAdapter(pagerAdapter);

    }

    private void setupPageControl() {
        // ratio is the scale squared, so these offsets grow faster than the scaled images. For
        // example, with a scale of 1.5 the ratio is 2.25, and if guideHeight is 600 the dots sit
        // at (int)(600 + 20 × 2.25) = 645 from the top.
        float ratio = activity.getScale() * activity.getScale();
        ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        FrameLayout guideFrame = (FrameLayout)scrollView.findViewById(R.id.guide_frame);

        pageControl = new PageControlView(getActivity());
        pageControl.setOnPageControlGuidListener(this);
        pageControl.setPageControlSelectedColor(Color.rgb(255, 102, 102));
        pageControl.setPageControlColor(Color.rgb(204, 204, 204));
        // One dot per page.
        for(int i = 0; i<pageCount; i++){
            pageControl.addControl(10, 5);
        }

        FrameLayout.LayoutParams lp;
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity =  Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.topMargin = (int) (guideHeight + (20.0f * ratio));
        pageControl.setLayoutParams(lp);
        guideFrame.addView(pageControl);


    }
    private void setupSkipButton() {
        // Uses the same squared ratio as the dots; with a scale of 1.5 and guideHeight 600 the
        // button sits at (int)(600 + 61 × 2.25) = 737, below the dots at 645.
        float ratio = activity.getScale() * activity.getScale();
        ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        FrameLayout guideFrame = (FrameLayout)scrollView.findViewById(R.id.guide_frame);
        skipButton = new ImageView(getActivity());
        skipButton.setImageBitmap(skipBitmap);

        FrameLayout.LayoutParams lp;
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity =  Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.topMargin = (int)(guideHeight + (61.0f * ratio));
        skipButton.setLayoutParams(lp);
        guideFrame.addView(skipButton);
    }
    private void setSkipClickListener(){
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same action serves both the skip image and the start image.
                sendCommand(fragmentTag, "page_back", null);
            }
        });
    }

    @Override
    public void onFavoriteChanged(Bundle b) {

    }

    @Override
    public void onGuidePageSelected(int page) {
        // The dot view reports pages from 1, while ViewPager items start at 0, so page 7 selects
        // item 6.
        viewPager.setCurrentItem(page - 1);
        // The button image is changed here only when skipButton exists and the activity has a
        // pending request.
        if (skipButton != null && activity.hasPendingRequest) {
            if (page == 7) {
                skipButton.setImageBitmap(startBitmap);
            } else {
                skipButton.setImageBitmap(skipBitmap);
            }
        }
    }
}
