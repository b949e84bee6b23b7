/*
 * Shows the user's cars in a horizontal pager inside a vertical scroll view, with header artwork
 * above the pager and a point button below it. onCreateView inflates the layout and shows a
 * loading dialog. run() then waits 400 ms on a worker thread and posts initViews and the dialog
 * hide to the main thread. initViews loads and scales images from app storage, binds an adapter
 * over the cars from RootActivityImpl.myCarInfo, and wires a touch listener that hands each
 * gesture to either the pager or the scroll view. Only the current page shows its close button.
 * refreshCars and updateCarImage re-apply that rule after changing the shared car list, and they
 * must be called only after initViews has run.
 */
package jp.gartador.uesugishika.fragment.form;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.common.method.ViewPager;
import jp.gartador.uesugishika.network.image.ImageLoader;
import jp.gartador.uesugishika.shop.MyCarData;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * Implementing Runnable makes the fragment itself the body of the build thread started in
 * onCreateView; car images are pushed in through updateCarImage.
 */
public class MyCarDataFragment extends BaseFragment implements Runnable, ImageLoader.ImageLoadListener {
    // ルートレイアウト
    RelativeLayout rootView;

    /**
     * Set in initViews to the height in pixels of the scaled header bitmap; it stays 0.0 until
     * then.
     */
    double headerHeight;                  //ヘッダーの高さ

    // 親Activityにキャストしたもの
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;

    /**
     * initViews points this at the list from RootActivityImpl.myCarInfo; refreshCars and
     * updateCarImage then change its contents in place.
     */
    public ArrayList<MyCarData> cars = new ArrayList<>();

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 親Activityをキャストしてセット
        activity = (RootActivityImpl)getActivity();
        displayMetrics = getResources().getDisplayMetrics();
        resources = getActivity().getResources();

        // Resetting currentPage here means initViews opens the pager on the first car, unless
        // currentPage is changed in between.
        activity.currentPage = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are built on a fresh start, and also after a state restore when this instance
        // has no root view yet.
        if (savedInstanceState == null || rootView == null) {
            // Inflated with a null parent; the RelativeLayout is returned as-is for the fragment
            // to attach.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_data, null);
            rootView.setBackgroundColor(Color.rgb(238, 238, 238));

            // The loading dialog stays up until the runnable posted from run() has built the
            // views.
            activity.showLoadingDialog(true);

            // 表示更新処理
            Thread thread = new Thread(this);
            // Building is deferred to run(), which waits and then posts initViews to the main
            // thread; until then rootView is just the empty inflated layout.
            thread.start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(activity != null) {
            activity.clearPendingLoad();
            activity.callCount = 2;

            // ヘッダー／フッター連携
            if(activity.headerFragment != null) {
                // A non-negative headerPosition highlights that button and its text in row 0; a
                // negative one clears row 0.
                if (headerPosition >= 0) {
                    activity.headerFragment.selectButton(headerPosition, 0);
                    activity.headerFragment.selectButtonText(headerPosition, 0);
                } else {
                    activity.headerFragment.clearButtons(0);
                    activity.headerFragment.clearButtonTexts(0);
                }

                // The footer selection is also applied through headerFragment, selected when
                // footerPosition is non-negative and cleared otherwise.
                if (footerPosition >= 0) {
                    activity.headerFragment.selectButton(footerPosition, 1);
                    activity.headerFragment.selectButtonText(footerPosition, 1);
                } else {
                    activity.headerFragment.clearButtons(2);
                    activity.headerFragment.clearButtonTexts(2);
                }
            }

            // The root view must be focusable and focused to receive key events; requireNonNull
            // fails fast if there is no view yet.
            Objects.requireNonNull(getView()).setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning true for the back key consumes both its down and up events on this
                    // view, so back does nothing here; other keys pass through.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });

            if (activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try
        {
            // 400ミリセカンドお休みして、描画時間を稼ぐ。
            Thread.sleep(400);

            // UIスレッドへの処理 UIの描画処理など
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    initViews();
                    // Hidden only after initViews returns, so the loading dialog covers the whole
                    // build.
                    activity.showLoadingDialog(false);

                    if(activity != null && activity.headerFragment != null) {
                        activity.setHeaderVisible(true);
                    }
                }
            });
        }
        catch( Exception ex )
        {
            // If the sleep throws, the exception is only printed and the post is skipped, so
            // initViews does not run.
            ex.printStackTrace();
        }

    }

    FrameLayout dataFrame;
    ScrollView scrollView;
    /**
     * pager and adapter are null until initViews runs; refreshCars and updateCarImage dereference
     * both.
     */
    public ViewPager pager;
    public CustomMyCarDataAdapter adapter;

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(){
        scrollView = rootView.findViewById(R.id.scrollView1);
        dataFrame = scrollView.findViewById(R.id.mycar_data_frame);

        pager = dataFrame.findViewById(R.id.viewPager);


        //---------- ヘッダー ----------
        //pixelをdpに変換
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics); //1dp
        float dp = (pixels * activity.getScale() / activity.density);
        // decodeFile returns null for a missing or unreadable file, so this image must be in the
        // contents folder before the screen is built.
        File headerImage = new File(AppStorage.getInstance(activity.getApplicationContext()).getContentsPath() + "gnote/mycardate_header.png");
        Bitmap headerBitmap = BitmapFactory.decodeFile(headerImage.getAbsolutePath());
        // Artwork is scaled by the activity's scale factor; at scale 1 the decoded bitmap is used
        // as-is. For example, a 640×120 image at scale 1.5 becomes 960×180.
        if( activity.getScale() != 1){
            headerBitmap = BitmapScaler.scale(headerBitmap,
                    headerBitmap.getWidth() * activity.getScale(), headerBitmap.getHeight() * activity.getScale());
        }
        BitmapDrawable headerDrawable = new BitmapDrawable(getResources(), headerBitmap);

        FrameLayout mycarHeader = new FrameLayout(getActivity());
        mycarHeader.setBackground(headerDrawable);
        // The header spans the full width and is exactly as tall as the scaled bitmap, so its
        // background is stretched only horizontally.
        FrameLayout.LayoutParams headerImgParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, headerBitmap.getHeight());
        mycarHeader.setLayoutParams(headerImgParams);

        headerHeight = headerImgParams.height;
        dataFrame.addView(mycarHeader);


        //----------CustomMyCarDataAdapter----------

        // データ取得
        cars = RootActivityImpl.myCarInfo.getCars();

        // アダプター作成
        adapter = new CustomMyCarDataAdapter(getActivity() ,cars);

        // The adapter is given the cars list object itself; refreshCars later refills that same
        // object rather than replacing it.
        pager.setAdapter(adapter);
        // The offscreen limit equals the car count so pages stay attached as children, which
        // showCloseButtonAt relies on because it only walks the pager's current children.
        pager.setOffscreenPageLimit(RootActivityImpl.myCarInfo.getCars().size());
        pager.initPages();
        pager.setCurrentItemInCenter(pager.getCurrentItem());

        pager.setOnTouchListener(new View.OnTouchListener() {

            // lastX and lastY hold the raw screen position of ACTION_DOWN and are not updated on
            // moves, so deltas are measured from where the gesture started; touchSlop is a fixed
            // 30 px.
            int lastX;
            int lastY;
            int touchSlop = 30;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // 横スクロールにするか縦スクロールにするかの判定を行う
                    case MotionEvent.ACTION_MOVE:
                        int dealtX = Math.abs((int) event.getRawX() - lastX);
                        int dealtY = Math.abs((int) event.getRawY() - lastY);
                        // 縦スクロールの時の処理
                        if ((dealtY > dealtX) && (dealtY > touchSlop)) {
                            // The pager's parent may intercept again, which lets the ScrollView
                            // above it take the gesture, while the ScrollView's own ancestors are
                            // told not to intercept.
                            pager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        // 横スクロールの時の処理
                        else {
                            // Horizontal: the pager's ancestors, the ScrollView included, may not
                            // intercept, so the swipe stays with the pager.
                            pager.getParent().requestDisallowInterceptTouchEvent(true);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;

                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;

                    case MotionEvent.ACTION_UP:
                        // Lifting the finger releases both requests so the next gesture starts
                        // with normal interception.
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        pager.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the pager's own handling; this listener only
                // adjusts interception.
                return false;
            }

        });

        pager.setOnPageChangeListener(new ViewPager.PageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Only the newly selected page shows its close button.
                showCloseButtonAt(pager, position);
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

        });

        // PagerへLayoutParam設定
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int) (1.58 * activity.getScreenWidth()));
        // The pager is 1.58 screen widths tall with a top margin of 0.08 widths; on a 1080 px
        // screen that is 1706 px tall and 86 px down.
        params.topMargin = (int)(0.08 * activity.getScreenWidth());
        pager.setLayoutParams(params);

        // ポイントボタン
        File bookMarkImage = new File(AppStorage.getInstance(activity.getApplicationContext()).getContentsPath() + "gnote/mycardate_point.png");
        Bitmap bookMarkBitmap = BitmapFactory.decodeFile(bookMarkImage.getAbsolutePath());
        if( activity.getScale() != 1){
            bookMarkBitmap = BitmapScaler.scale(bookMarkBitmap,
                    bookMarkBitmap.getWidth() * activity.getScale(), bookMarkBitmap.getHeight() * activity.getScale());
        }
        ImageView bookMarkImageView = new ImageView(getActivity());
        FrameLayout.LayoutParams bookMarkImgParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bookMarkImgParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;//下側中央寄せ
        bookMarkImgParams.bottomMargin = (int)(0.07 * activity.getScreenWidth());//下側からのマージン
        bookMarkImageView.setLayoutParams(bookMarkImgParams);
        bookMarkImageView.setImageBitmap(bookMarkBitmap);

        bookMarkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the point image asks the activity to navigate from this fragment's tag
                // to move_transfer.
                activity.navigate(fragmentTag, "move_transfer", null);

            }
        });

        dataFrame.addView(bookMarkImageView);

        // ViewPageに戻る
        pager.setCurrentItem(activity.currentPage);
        // Visibility is set here after restoring activity.currentPage, so the first page shown has
        // its close button without waiting for a page change.
        showCloseButtonAt(pager, pager.getCurrentItem());

    }

    /**
     * Reloads cars from RootActivityImpl.myCarInfo into the existing list, has the adapter
     * rebuild, and re-applies close-button visibility for the current page.
     */
    public void refreshCars() {
        this.cars.clear();
        this.cars.addAll(RootActivityImpl.myCarInfo.getCars());
        this.adapter.refresh();
        showCloseButtonAt(pager, pager.getCurrentItem());
    }

    /**
     * ポジションに応じて閉じるボタンの表示制御
     */
    private void showCloseButtonAt(ViewPager pager, int currentPosition){
        int childCount = pager.getChildCount();

        for(int i = 0; i < childCount; i++){
            View pagerItem = pager.getChildAt(i);
            ImageView closeButtonImageView = pagerItem.findViewById(R.id.img_button_close);

            // Each page view must carry its position as an Integer tag and contain
            // img_button_close; the tag is unboxed for the comparison.
            if((Integer)pagerItem.getTag() == currentPosition){

                closeButtonImageView.setVisibility(View.VISIBLE);

            }else{
                closeButtonImageView.setVisibility(View.GONE);

            }
        }
    }


    /* 画像が読み込まれた．
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String url) {

    }

    /**
     * Stores the bitmap on the first car whose id equals carId, then refreshes. With no match
     * nothing is stored, but the adapter and close buttons are still refreshed.
     */
    public void updateCarImage(String carId, Bitmap bitmap) {
        for(MyCarData car : this.cars) {
            if(car.getCarId().equals(carId)) {
                car.setImage(bitmap);
                break;
            }
        }
        this.adapter.refresh();
        showCloseButtonAt(pager, pager.getCurrentItem());
    }
}
