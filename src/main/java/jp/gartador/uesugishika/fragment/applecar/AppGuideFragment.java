/*
 * Shows a seven-page swipeable guide built from image files on storage, with a row of page dots
 * and a skip button that turns into a start button on the last page. onCreateView inflates the
 * layout and starts a thread on this fragment. The thread waits half a second and then posts
 * setupViews to the main thread, which builds the navigation bar, the pager, the dots and the
 * button in that order. The pager listener and the dots' page callback keep the dots, the pager
 * position and the button image in step, all keyed to pageCount. The close and skip buttons both
 * send "page_back".
 */
package jp.gartador.uesugishika.fragment.applecar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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

/**
 * Serves as its own Runnable for the delayed setup, as the listener for the page dots, and as a
 * FavoriteChangeListener whose callback does nothing here.
 */
public class AppGuideFragment extends BaseFragment
      implements Runnable, FavoriteLayout.FavoriteChangeListener, PageControlView.PageControlListener {


    /**
     * Inflated once in onCreateView and kept across view recreation; onDestroy nulls it, which
     * also stops a pending delayed setupViews from running.
     */
    RelativeLayout rootView;
    RootActivityImpl rootActivity;
    DisplayMetrics displayMetrics;
    Resources resources;
    TextView navTitle;
    /**
     * Decoded in setupViews; the skip button shows skipBitmap on every page but the last, and
     * startBitmap on the last.
     */
    Bitmap startBitmap, skipBitmap;
    private ImageView skipButton;
    private PageControlView pagecontrol;
    private GuidePagerAdapter pagerAdapter;
    /**
     * Matches the seven image paths added to the adapter, since the dots are created from it and
     * the last-page test uses pageCount - 1.
     */
    private int pageCount = 7;
    /**
     * Height in pixels of the first guide image after scaling; addPageControl and addSkipButton
     * place their views below it, so it must be set before they run.
     */
    private int viewpager_height = 0;
    private ViewPager viewPager = null;
    private ViewPager.OnPageChangeListener onPageListener  = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                // Only the settled position is acted on. With pageCount 7, index 6 shows the start
                // image and indexes 0 to 5 the skip image, and the dots follow the same index.
                case ViewPager.SCROLL_STATE_IDLE:
                    if (viewPager.getCurrentItem() == pageCount -1){
                        skipButton.setImageBitmap(startBitmap);
                    } else {
                        skipButton.setImageBitmap(skipBitmap);
                    }
                    pagecontrol.setSelectedControl(viewPager.getCurrentItem());
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    break;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        @Override
        public void onPageSelected(int position) {
            // Moves the highlighted dot as soon as a page is selected; the null check covers a
            // selection made before the dots exist.
            if (pagecontrol != null) {
                pagecontrol.setSelectedControl(viewPager.getCurrentItem());
            }
        }
    };



    /**
     * Bitmapの拡大縮小処理
     *
     * @param bitmap_work Bitmapデータ
     * @return Bitmap
     */
    private Bitmap scaleBitmap(Bitmap bitmap_work) {

        // A scale of exactly 1.0 returns the same bitmap untouched; otherwise both sides are
        // multiplied, so a 100 x 40 image at scale 1.5 is scaled to 150 x 60.
        if (rootActivity.getScale() != 1.0f) {
            bitmap_work = BitmapScaler.scale(bitmap_work,
                  bitmap_work.getWidth() * rootActivity.getScale(),
                  bitmap_work.getHeight() * rootActivity.getScale());
        }
        return bitmap_work;
    }

    /**
     * 画面コンポーネント組み立て
     */
    private void setupViews() {

        FrameLayout navigation_frame = (FrameLayout) rootView.findViewById(R.id.navi);
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout view_frame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);


        // Pixels per dp divided by the activity's density and truncated: density 3.0 over an
        // activity density of 1.5 gives 2, so the close button's right margin of 7 units becomes
        // 14 px.
        int dpUnit = (int) ((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)) / rootActivity.density);

        //外部ストレージから取得
        File nav_bar_bg_file = new File(rootActivity.getCommonDirPath() +
              "omiseapp/nav_bar_bg.png");
        String nav_bar_bg_path = nav_bar_bg_file.getAbsolutePath();
        // The navigation bar and close images come from getCommonDirPath, while the guide and
        // button images below come from getCommonPath.
        Bitmap nav_bar_bg = BitmapFactory.decodeFile(nav_bar_bg_path);
        nav_bar_bg = scaleBitmap(nav_bar_bg);
        navigation_frame.setBackground(new BitmapDrawable(getResources(), nav_bar_bg));

        //ヘッダーのタイトル
        navTitle = new TextView(getActivity());
        navTitle.setText("アプリの使い方");
        navTitle.setTextSize(12f * rootActivity.getScale());
        navTitle.setTypeface(null, Typeface.BOLD);
        navTitle.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        FrameLayout.LayoutParams titleLayoutParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParam.gravity =
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        navTitle.setLayoutParams(titleLayoutParam);
        navigation_frame.addView(navTitle);

        //閉じるボタン
        File close_btn_bg_file = new File(rootActivity.getCommonDirPath() +
              "omiseapp/nav_icon_close.png");
        String close_btn_bg_path = close_btn_bg_file.getAbsolutePath();
        Bitmap close_btn_bg = BitmapFactory.decodeFile(close_btn_bg_path);
        close_btn_bg = scaleBitmap(close_btn_bg);
        ImageView closeButton = new ImageView(getActivity());
        closeButton.setImageBitmap(close_btn_bg);
        FrameLayout.LayoutParams footer_b_blp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        footer_b_blp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        footer_b_blp.rightMargin = 7 * dpUnit;
        closeButton.setLayoutParams(footer_b_blp);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Asks the activity to go back, naming this page by fragmentTag.
                rootActivity.handleAppCommand(fragmentTag, "page_back", null);
            }
        });
        navigation_frame.addView(closeButton);

        // ファイル読み込み

        File file = new File(rootActivity.getCommonPath() + "omiseapp/appguide_btn_skip.png");
        String path = file.getAbsolutePath();
        // Both button images are loaded before the pager is built, because addSkipButton shows
        // skipBitmap straight away and the page listener swaps between the two.
        skipBitmap = BitmapFactory.decodeFile(path);
        skipBitmap = scaleBitmap(skipBitmap);

        file = new File(rootActivity.getCommonPath() + "omiseapp/appguide_btn_start.png");
        path = file.getAbsolutePath();
        startBitmap = BitmapFactory.decodeFile(path);
        startBitmap = scaleBitmap(startBitmap);

        file = new File(rootActivity.getCommonPath() + "omiseapp/appguide_1.png");
        path = file.getAbsolutePath();
        try {
            // The first guide image is decoded here only to measure its scaled height for the
            // views placed below the pager; the pages themselves are given to the adapter as
            // paths.
            Bitmap viewpager_bg = BitmapFactory.decodeFile(path);
            if (rootActivity.getScale() != 1.0f) {
                viewpager_bg = BitmapScaler.scale(viewpager_bg,
                        viewpager_bg.getWidth() * rootActivity.getScale(),
                        viewpager_bg.getHeight() * rootActivity.getScale());
                viewpager_height = viewpager_bg.getHeight();
            }
            viewpager_height = viewpager_bg.getHeight();

            // ViewPagerの初期化
            initPager();
            addPageControl();
            addSkipButton();
            setSkipClickListener();

        } catch(Exception e) {

            // Any failure in the block, such as the first image not decoding, ends setup with
            // whatever views were already added, and nothing is reported.
            return;
        }
    }

    /**
     *  ViewPager
     */
    private void initPager() {

        // Re-reads the activity and its resources at each call rather than relying on what
        // onCreate stored.
        rootActivity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout view_frame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);
        viewPager = (ViewPager) view_frame.findViewById(R.id.viewPager);

        FrameLayout.LayoutParams vp_lp =
                new FrameLayout.LayoutParams((int)rootActivity.getScreenWidth(),(int)rootActivity.getScreenHeight());
        viewPager.setLayoutParams(vp_lp);

        viewPager.setOnPageChangeListener(onPageListener);

        // ViewPagerにアダプターを設定する。
        pagerAdapter = new GuidePagerAdapter(getActivity().getSupportFragmentManager());
        // The adapter gets the pager's id, then the seven paths appguide_1 to appguide_7 in page
        // order.
        pagerAdapter.setPagerId(viewPager.getId());

        String target = rootActivity.getCommonPath() + "omiseapp/appguide_1.png";
        pagerAdapter.addImagePath(target);
        target = rootActivity.getCommonPath() + "omiseapp/appguide_2.png";
        pagerAdapter.addImagePath(target);
        target = rootActivity.getCommonPath() + "omiseapp/appguide_3.png";
        pagerAdapter.addImagePath(target);
        target = rootActivity.getCommonPath() + "omiseapp/appguide_4.png";
        pagerAdapter.addImagePath(target);
        target = rootActivity.getCommonPath() + "omiseapp/appguide_5.png";
        pagerAdapter.addImagePath(target);
        target = rootActivity.getCommonPath() + "omiseapp/appguide_6.png";
        pagerAdapter.addImagePath(target);
        target = rootActivity.getCommonPath() + "omiseapp/appguide_7.png";
        pagerAdapter.addImagePath(target);

        viewPager.setAdapter(pagerAdapter);
    }

    private void addPageControl() {

        // Named scaleX but holds the square of the activity scale: at scale 1.5 it is 2.25, so the
        // 20 gap becomes 45 px and an image height of 800 gives a top margin of 845.
        float scaleX = rootActivity.getScale() * rootActivity.getScale();

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout view_frame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);

        pagecontrol = new PageControlView(getActivity());

        pagecontrol.setOnPageControlGuidListener(this);

        pagecontrol.setPageControlSelectedColor(Color.rgb(0xFF, 0x66, 0x66));
        pagecontrol.setPageControlColor(Color.rgb(0xCC, 0xCC, 0xCC));

        for (int cnt = 0; cnt < pageCount; cnt++) {
            pagecontrol.addControl(10, 5);
        }

        FrameLayout.LayoutParams pc_lp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Dots are centred horizontally and placed just below the first image's scaled height
        // inside the guide frame.
        pc_lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        float pagecontrol_margin_top = viewpager_height + 20f * scaleX;
        pc_lp.topMargin = (int) pagecontrol_margin_top;
        pagecontrol.setLayoutParams(pc_lp);

        view_frame.addView(pagecontrol);
    }


    private void addSkipButton() {
        float scaleX = rootActivity.getScale() * rootActivity.getScale();
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout view_frame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);
        skipButton = new ImageView(getActivity());
        // Starts as the skip image since the pager opens on the first page.
        skipButton.setImageBitmap(skipBitmap);

        FrameLayout.LayoutParams skip_btn_lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        skip_btn_lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Same squared scale as the dots: at 2.25 the gap is 61 x 2.25 = 137.25, so an 800 px
        // image puts the button at 937 after truncation.
        float skip_margin_top = viewpager_height + 61f * scaleX;
        skip_btn_lp.topMargin = (int) skip_margin_top;

        skipButton.setLayoutParams(skip_btn_lp);
        view_frame.addView(skipButton);
    }

    private void setSkipClickListener() {
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends page_back through the base fragment's sendCommand, while the close button
                // calls the activity directly; both name this fragment by fragmentTag.
                AppGuideFragment.this.sendCommand(AppGuideFragment.this.fragmentTag, "page_back", null);

            }
        });
    }

    /**
     * The page number from the dots is 1-based: page 1 moves the pager to item 0 and page 7 to
     * item 6. The button image is changed here only while the activity has a pending request;
     * otherwise the idle scroll state handles it.
     */
    @Override public void onGuidePageSelected (int page) {

        viewPager.setCurrentItem(page - 1);
        if ( skipButton !=null && rootActivity.hasPendingRequest) {
            if(page == pageCount){
                skipButton.setImageBitmap(startBitmap);
            } else {
                skipButton.setImageBitmap(skipBitmap);
            }
        }
    }


    @Override
    public void onFavoriteChanged(Bundle args) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used as the sender name in the page_back commands from the close and skip buttons.
        fragmentTag = "AppleCarGuideFragment";

        // rootActivity and displayMetrics are set on a fresh start, and again after a restore.
        if (savedInstanceState == null || rootActivity == null) {

            rootActivity = (RootActivityImpl)this.getActivity();
            displayMetrics = getResources().getDisplayMetrics();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container nothing is inflated and no setup thread starts.
        if (container == null) {

            return null;
        }

        //遷移先Viewが存在する場合
        if (rootView != null) {

            //親Viewを取得
            ViewGroup parent = (ViewGroup) rootView.getParent();

            // A kept view may still be attached to its previous parent and must be removed before
            // it is returned, since a view can have only one parent.
            if (parent != null) {

                parent.removeView(rootView);
            }

            //既にあるViewを返却
            return rootView;
        }

        if (rootView == null) {

            //xmlファイルをViewオブジェクトへ加工する
            rootView = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(
                  R.layout.fragment_omise_search_guide, null);
            rootView.setBackgroundColor(Color.WHITE);

            // Setup is deferred: this thread runs run, which waits 500 ms and then builds the rest
            // of the screen on the main thread.
            Thread thread = new Thread(this);
            thread.start();

        }
        return rootView;
    }

    @Override
    public void onDestroy() {

        if (rootView != null) {

            // Clearing rootView makes a pending delayed setup skip setupViews and makes a later
            // onCreateView inflate a fresh layout.
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (rootActivity != null) {

            // Clears the activity's pending load and its call counter each time this screen
            // resumes.
            rootActivity.clearPendingLoad();

            rootActivity.callCount = 0;

            if (rootActivity.headerFragment != null) {

                // Header buttons get type and style 3 on the left and 4 on the right; the footer
                // is hidden only when the activity has one.
                rootActivity.headerFragment.setLeftButtonType(3);
                rootActivity.headerFragment.setLeftButtonStyle(3);
                rootActivity.headerFragment.setRightButtonType(4);
                rootActivity.headerFragment.setRightButtonStyle(4);
            }
            if (rootActivity.footerFragment != null) {

                rootActivity.setFooterVisible(false);
            }
        }
        // pagerAdapter is null until the delayed setupViews has run, so an early resume skips
        // this. A non-null adapter with no pages is bound to the pager again, refilled with the
        // same seven paths and told to refresh.
        if (pagerAdapter != null && pagerAdapter.getCount() == 0) {

            pagerAdapter.setViewPager(viewPager);

            String target = rootActivity.getCommonPath() + "omiseapp/appguide_1.png";
            pagerAdapter.addImagePath(target);
            target = rootActivity.getCommonPath() + "omiseapp/appguide_2.png";
            pagerAdapter.addImagePath(target);
            target = rootActivity.getCommonPath() + "omiseapp/appguide_3.png";
            pagerAdapter.addImagePath(target);
            target = rootActivity.getCommonPath() + "omiseapp/appguide_4.png";
            pagerAdapter.addImagePath(target);
            target = rootActivity.getCommonPath() + "omiseapp/appguide_5.png";
            pagerAdapter.addImagePath(target);
            target = rootActivity.getCommonPath() + "omiseapp/appguide_6.png";
            pagerAdapter.addImagePath(target);
            target = rootActivity.getCommonPath() + "omiseapp/appguide_7.png";
            pagerAdapter.addImagePath(target);

            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void run() {
        try {
            // The pause happens on the background thread; all view work is posted to the main
            // looper because views may only be touched there.
            Thread.sleep(500);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                @Override
                public void run(){
                    // The fragment may have been destroyed during the pause, leaving rootView
                    // null.
                    if (rootView != null) {
                        setupViews();
                    }
                    // The loading dialog is dismissed whether or not setup ran.
                    rootActivity.showLoadingDialog(false);
                }
            });
        } catch (InterruptedException e) {
            // If interrupted, only the stack trace is printed: setup is never posted and the
            // loading dialog is not dismissed here.
            e.printStackTrace();
        }
    }
}
