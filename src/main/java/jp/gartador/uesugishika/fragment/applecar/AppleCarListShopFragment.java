/*
 * Shows the apple car shop search results as a scrolling list. The list sits under a navigation
 * bar built in code, with a back button, a title and a map search button, and a floating button
 * leads to the advanced search screen. onCreateView builds the view tree once, keeps it in
 * container and returns the same tree on later calls until onDestroy drops it. The list reads its
 * shops from the static RootActivityImpl.appleCarSearchResults. Scrolling to a new page sends a
 * load command to the activity and refreshes the adapter after a fixed delay. onResume and the
 * destroy callbacks set and clear the activity flags isSearchMode and omiseBackAvailable, and the
 * clicking field is shared by the two navigation bar buttons.
 */
package jp.gartador.uesugishika.fragment.applecar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.adapter.FavouriteShopAdapter;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.fragment.listener.EndlessScrollListener;
import jp.gartador.uesugishika.network.image.ImageLoader;
import jp.gartador.uesugishika.shop.Shop;

public class AppleCarListShopFragment extends BaseFragment implements ImageLoader.ImageLoadListener {

    /**
     * メイン画面レイアウト
     * **/
    FrameLayout container;

    /**
     * activity
     * */
    RootActivityImpl activity;

    /**
     * 画像読み込み
     * **/
    ImageLoader imageLoader;

    /**
     * リソース
     * **/
    Resources resources;
    ImageView imageView;
    /**
     * ディスプレイメトリクス
     * **/
    DisplayMetrics metrics;

    /**
     * ナビゲーションバーの高さ
     * **/
    int navBarHeight = 0;
    /**
     * スクロールリスト
     */
    private RecyclerView recyclerView;
    /**
     * アダプター
     */
    private FavouriteShopAdapter adapter;

    /**
     * 店舗リスト
     */
    private List<Shop> shops = null;

    /**
     * Guard shared by the back and map buttons: while it is true, taps on either button are
     * ignored. The back button clears it as soon as its command returns, the map button leaves it
     * set, and onResume clears it again.
     */
    public boolean clicking = false;

    @Override
    public void onImageLoaded(Bitmap bitmap, String s) {
        // Scales so that the longer side fits 44% of the screen width, keeping the aspect ratio.
        // On a 1000 px wide screen ondoWidth is 440, and an 880x440 bitmap gets scale min(0.5,
        // 1.0) = 0.5 and becomes 440x220. A smaller bitmap is scaled up the same way, and a null
        // bitmap is ignored.
        if (bitmap != null) {
            int ondoWidth = (int) (activity.getScreenWidth() * 0.44);
            float scale = Math.min((float) ondoWidth / bitmap.getWidth(), (float) ondoWidth / bitmap.getHeight());
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "AppleCarListShopFragment";
        // The hosting activity must be a RootActivityImpl, or this cast throws ClassCastException;
        // every later step goes through this reference.
        activity = (RootActivityImpl)getActivity();

        resources = getActivity().getResources();
        metrics = getActivity().getResources().getDisplayMetrics();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.  Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return null;
        }

        // A cached tree from an earlier call is reused. It is first detached from its old parent,
        // because Android throws IllegalStateException when a view that already has a parent is
        // added to another. This early return also skips setHeaderVisible(false) at the end of the
        // method.
        if(this.container != null) {

            ViewGroup parent = (ViewGroup) this.container.getParent();
            if(parent !=null) {
                parent.removeView(this.container);
            }

            return this.container;

        }

        // With nothing cached the view is built, on a fresh start or after a state restore.
        if (this.container == null) {

            // Inflate the layout for this fragment
            this.container = (FrameLayout) this.getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_list_shop, container, false);

            this.container.setBackgroundColor(Color.WHITE);

            // The loader gets this fragment as its listener, so any bitmap it loads arrives in
            // onImageLoaded.
            imageLoader = new ImageLoader(getActivity());
            imageLoader.setListener(this);

            // dp->px変換式必須のためピクセル1取得
            int onedp = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.density);

            //ナビゲーションバー設定 背景
            FrameLayout frame = (FrameLayout)this.container.findViewById(R.id.frame_navigation);
            String path = activity.getCommonDirPath() + "omiseapp/nav_bar_bg.png";// OMISEアプリ　ナビゲーションバー背景画像取得
            // decodeFile returns null when the file is missing or cannot be decoded, and the
            // height read below needs this image to exist under the common directory.
            Bitmap navBgImg = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
            // On API 24 and later, the nav bar background is resized by getScale whenever it
            // is not 1. navBarHeight takes its height after this resize, so the list margin
            // matches what is drawn.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.getScale() != 1.0F)
                navBgImg = BitmapScaler.scale(navBgImg, navBgImg.getWidth() * activity.getScale(), navBgImg.getHeight() * activity.getScale());
            navBarHeight = navBgImg.getHeight();
            BitmapDrawable navBgBd = new BitmapDrawable(getResources(), navBgImg);
            frame.setBackground(navBgBd);

            // 前画面に戻るボタン追加
            path = activity.getCommonDirPath() + "omiseapp/nav_icon_back.png";// OMISEアプリ　ナビゲーションバー戻るボタン取得
            Bitmap backBtnImg = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
            // Unlike the background, the button icons are scaled on every API level whenever
            // getScale is not 1; a factor of 2 turns a 44x44 icon into 88x88.
            if(activity.getScale() != 1.0F)
                backBtnImg = BitmapScaler.scale(backBtnImg, backBtnImg.getWidth() * activity.getScale(), backBtnImg.getHeight() * activity.getScale());
            ImageView backBtnImgView = new ImageView(getActivity());
            backBtnImgView.setImageBitmap(backBtnImg);

            FrameLayout.LayoutParams backBtnMargin = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            backBtnMargin.gravity = Gravity.CENTER_VERTICAL;
            // onedp is the pixel size of 1 dp divided by activity.density and truncated to int,
            // and every margin on this screen is a multiple of it.
            backBtnMargin.leftMargin = 7*onedp;
            backBtnImgView.setLayoutParams(backBtnMargin);
            backBtnImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!clicking){
                        clicking = true;
                        // clicking stays true only while handleAppCommand runs; once it returns,
                        // the back button accepts taps again.
                        activity.handleAppCommand(fragmentTag, "back_apple_car_app", (Object) null);
                        clicking = false;
                     }
                }
            });
            frame.addView(backBtnImgView);

            TextView title = new TextView(getActivity());
            FrameLayout.LayoutParams titleLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            titleLP.gravity = Gravity.CENTER;
            title.setLayoutParams(titleLP);
            title.setText("リストから探す");
            title.setTypeface(null, Typeface.BOLD);
            // setTextSize takes sp, so the title is 14 sp at factor 1 and 21 sp at factor 1.5.
            title.setTextSize(14f*activity.getScale());
            title.setTextColor(Color.rgb(255, 255, 255));
            frame.addView(title);

            // マップ検索ボタン追加
            path = activity.getCommonDirPath() + "omiseapp/nav_icon_access.png";// OMISEアプリ　ナビゲーションバーアクセスボタン取得
            Bitmap accessBtnImg = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
            if(activity.getScale() != 1.0F)
                accessBtnImg = BitmapScaler.scale(accessBtnImg, accessBtnImg.getWidth() * activity.getScale(), accessBtnImg.getHeight() * activity.getScale());
            ImageView accessBtnImgView = new ImageView(getActivity());
            accessBtnImgView.setImageBitmap(accessBtnImg);

            FrameLayout.LayoutParams accessBtnMargin = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            accessBtnMargin.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // Mirrors the back button's 7 dp inset on the right edge.
            accessBtnMargin.rightMargin = backBtnMargin.leftMargin;
            accessBtnImgView.setLayoutParams(accessBtnMargin);
            accessBtnImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!clicking) {
                        clicking = true;
                        // Sends the command through fragmentListener rather than activity and
                        // shows the loading dialog. clicking stays set, so both buttons ignore
                        // taps until onResume clears the flag.
                        fragmentListener.handleAppCommand(fragmentTag, "search_all_app_apple_car_map", null);
                        activity.showLoadingDialog(true);
                    }
                }
            });
            frame.addView(accessBtnImgView);

            recyclerView = (RecyclerView) this.container.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

            recyclerView.setLayoutManager(layoutManager);

            // shops and the adapter take the list held by the static search result. The load-more
            // path below passes no new list to the adapter and only calls adapter.refresh.
            shops = RootActivityImpl.appleCarSearchResults.getShopList();

            adapter = new FavouriteShopAdapter(shops);
            recyclerView.setAdapter(adapter);
            //スクロールイベントをセット
            RecyclerView.OnScrollListener listener = new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(final int currentPageNumber,final int totalItemsCount,final RecyclerView view) {
                    // まだ読み込んでいないページの場合のみ次ページを取得
                    if (currentPageNumber > RootActivityImpl.appleCarSearchResults.getCurrentPage()) {
                        activity.showLoadingDialog(true);
                        //次ページをサーバーより取得
                        Bundle bundle = new Bundle();
                        bundle.putInt("PAGE", currentPageNumber);
                        activity.handleAppCommand(fragmentTag, "load_more_app_shop_apple_car", bundle);

                        // 意図的に遅延させる
                        Handler handler = new Handler();
                        // The refresh runs on an 800 ms timer, not on completion of the load
                        // command. After the delay, the RecyclerView's queue runs adapter.refresh
                        // and hides the dialog shown above.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //一覧に追加
                                        adapter.refresh();
                                        activity.showLoadingDialog(false);
                                    }
                                });
                            }
                        }, 800);
                    }
                }
            };
            recyclerView.addOnScrollListener(listener);

            //recyclerView設定 幅
            FrameLayout.LayoutParams recyclerViewLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // navBarHeight must already hold the height of the scaled background. The list shares
            // the FrameLayout with the bar, so without this margin its first rows would start
            // under the bar.
            recyclerViewLP.topMargin = navBarHeight; // ナビゲーションバーに隠れる分
            recyclerView.setLayoutParams(recyclerViewLP);

            //検索画面へボタン設定 画像
            path = activity.getCommonPath() + "omiseapp/float_btn_refinesearch.png";
            // This image comes from getCommonPath, while the other images come from
            // getCommonDirPath. searchImg2 keeps the decoded bitmap unchanged when the factor is
            // exactly 1.
            Bitmap searchImg = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
            Bitmap searchImg2 = searchImg;

            if( activity.getScale() != 1.0F){
                searchImg2 = BitmapScaler.scale(searchImg, searchImg.getWidth() * activity.getScale(), searchImg.getHeight() * activity.getScale());
            }

            // 検索画面へボタンをセット
            ImageView searchBtnView = (ImageView) this.container.findViewById(R.id.img_search);
            searchBtnView.setImageBitmap(searchImg2);

            //検索画面へボタン設定 位置
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Pinned 10 dp from the right and 25 dp from the bottom, floating over the list.
            layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            layoutParams.rightMargin = onedp*10;
            layoutParams.bottomMargin = onedp*25;
            searchBtnView.setLayoutParams(layoutParams);
            // 検索画面へボタンタッチイベント
            searchBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses navigate rather than handleAppCommand and has no clicking guard, so
                    // each tap issues the command.
                    activity.navigate(fragmentTag, "move_advanced_search_apple_car", (Object) null);
                }
            });
        }

        // Runs only on the first build, because a reused tree returns before this point.
        activity.setHeaderVisible(false);

        return this.container;
    }

    @Override
    public void onDestroy() {
        // Releases the cached tree. isSearchMode goes back to false, the reverse of what onResume
        // sets.
        if (container != null) {
            container = null;
        }

        activity.isSearchMode = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // omiseBackAvailable is false while the view is gone and is set true again in onResume.
        // The cached tree is detached so that onCreateView can later hand it to a new parent, and
        // the old parent is painted white.
        activity.omiseBackAvailable = false;
        if(this.container != null) {
            ViewGroup parent = (ViewGroup) this.container.getParent();
            parent.removeView(this.container);
            parent.setBackgroundColor(Color.WHITE);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Header buttons get type 3 and style 4 and the footer is hidden. Any loading dialog left
        // open by the map button or a page load is closed.
        if (activity != null) {
            activity.clearPendingLoad();

            if(activity.headerFragment!=null){
                activity.headerFragment.setLeftButtonType(3);
                activity.headerFragment.setRightButtonType(3);
                activity.headerFragment.setLeftButtonStyle(4);// ヘッダ画像非表示
                activity.headerFragment.setRightButtonStyle(4);
            }

            if(activity.footerFragment!=null){
                activity.setFooterVisible(false);
            }

            activity.showLoadingDialog(false);

            activity.isSearchMode = true;

            activity.omiseBackAvailable = true;

            // Re-enables both navigation bar buttons after the map button left the flag set.
            clicking = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
