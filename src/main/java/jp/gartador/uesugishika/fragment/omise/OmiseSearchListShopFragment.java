/*
 * Shows the shop search results as a scrolling list under a custom navigation bar with back and
 * map icons, plus a floating refine-search button. The list is bound to the shop list held by
 * RootActivityImpl.omiseSearchResults. Scrolling near the end of the list asks the activity to
 * load the next page and refreshes the adapter after a fixed delay. Taps become activity commands,
 * and the busy flag blocks repeat taps on the nav icons until onResume clears it. onResume sets
 * the activity's isSearchMode and omiseBackAvailable flags, and onDestroyView and onDestroy clear
 * them again.
 */
package jp.gartador.uesugishika.fragment.omise;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import jp.gartador.uesugishika.adapter.ShopSearchAdapter;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.fragment.listener.EndlessScrollListener;
import jp.gartador.uesugishika.network.image.ImageLoader;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.storage.AppStorage;

public class OmiseSearchListShopFragment extends BaseFragment implements ImageLoader.ImageLoadListener {

    /**
     * Created once in onCreateView with this fragment as its listener; loaded images arrive in
     * onImageLoaded.
     */
    ImageLoader shopLoader;

    RootActivityImpl activity;
    Resources resources;
    FrameLayout rootLayout;
    DisplayMetrics metrics;

    /**
     * Set from the scaled nav bar image and used as the list's top margin, so the list starts
     * below the bar.
     */
    int navHeight = 0;   //ヘッダーの高さ

    private ImageView shopImage;

    private RecyclerView recyclerView;
    private ShopSearchAdapter shopAdapter;

    private List<Shop> shops = null;

    public boolean busy = false; // ボタンの連打防止用

    @Override
    public void onImageLoaded(Bitmap bitmap, String shop_logo) {
        // A null bitmap is ignored and leaves the current image as it is.
        if(bitmap != null){

            // Fits the logo inside a square whose side is 44% of getScreenWidth, keeping the aspect
            // ratio. For example, with a side of 440, a 200x100 logo has a rate of 2.2 and becomes
            // 440x220.
            float maxWidth = (int)(activity.getScreenWidth() * 0.44);
            float rate = Math.min((float)maxWidth/bitmap.getWidth() , (float)maxWidth/bitmap.getHeight());
            float newW = (float)bitmap.getWidth() * rate;
            float newH = (float)bitmap.getHeight() * rate;

            Bitmap bigBitmap = BitmapScaler.scale(bitmap, newW, newH);

            shopImage.setImageBitmap(bigBitmap);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentTag = "OmiseSearchListShopFragment";

        // The host activity, its resources and its display metrics are cached here for use when
        // the view is built.
        activity    = (RootActivityImpl) getActivity();
        resources   = getActivity().getResources();
        metrics     = getActivity().getResources().getDisplayMetrics();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        if (container == null)
            return null;

        // A kept rootLayout is detached from its old parent and returned as is, so none of the
        // setup below runs again.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if(parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        if (rootLayout == null) {
            // Xmlファイルのインスタンス化
            rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop, container, false);
            rootLayout.setBackgroundColor(Color.WHITE);

            shopLoader = new ImageLoader(getActivity());
            shopLoader.setListener(this);

            File f;
            Bitmap bitmap;

            // dp is one density-independent pixel from metrics, times getScale, divided by
            // activity.density, truncated to an int. For example, a metrics density of 3.0, a
            // scale of 2.0 and a density of 3.0 give 3.0 × 2.0 / 3.0 = 2. Any result below 1
            // becomes 0, and every margin built from dp is then 0.
            final int dp = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) * activity.getScale() / activity.density);

            FrameLayout navigation = (FrameLayout)rootLayout.findViewById(R.id.frame_navigation);
            f = new File(AppStorage.getInstance(activity.getApplicationContext()).getRootDir() + "omiseapp/nav_bar_bg.png");
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());

            if (activity.getScale() != 1.0f) {
                float ratioW = activity.getScale();
                float newW = (float) bitmap.getWidth() * ratioW;
                float newH = (float) bitmap.getHeight() * ratioW;
                bitmap = BitmapScaler.scale(bitmap, newW, newH);
            }
            // Read after scaling, so it matches the height of the bar as drawn.
            navHeight = bitmap.getHeight();

            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);

            navigation.setBackground(bd);

            //backIcon
            f = new File(AppStorage.getInstance(activity.getApplicationContext()).getRootDir() + "omiseapp/nav_icon_back.png");
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());

            if (activity.getScale() != 1.0f) {
                float ratioW = activity.getScale();
                float newW = (float) bitmap.getWidth() * ratioW;
                float newH = (float) bitmap.getHeight() * ratioW;
                bitmap = BitmapScaler.scale(bitmap, newW, newH);
            }

            ImageView backIcon = new ImageView(getActivity());
            backIcon.setImageBitmap(bitmap);

            FrameLayout.LayoutParams lp;
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.leftMargin = 7*dp;
            backIcon.setLayoutParams(lp);
            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here busy is set and cleared around the call. The map icon works differently
                    // and leaves busy set.
                    if(!busy) {
                        busy = true;
                        activity.handleAppCommand(fragmentTag, "back_omise_search_app", (Object) null);
                        busy = false;
                    }
                }
            });
            navigation.addView(backIcon);

            TextView title = new TextView(getActivity());
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            title.setLayoutParams(lp);
            title.setText("リストから探す");
            title.setTextSize((int)(14 * activity.getScale()));
            title.setTextColor(Color.rgb(34, 34, 34));
            navigation.addView(title);

            //accessIcon
            f = new File(AppStorage.getInstance(activity.getApplicationContext()).getRootDir() + "omiseapp/nav_icon_access.png");
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());

            if (activity.getScale() != 1.0f) {
                float ratioW = activity.getScale();
                float newW = (float) bitmap.getWidth() * ratioW;
                float newH = (float) bitmap.getHeight() * ratioW;
                bitmap = BitmapScaler.scale(bitmap, newW, newH);
            }

            ImageView accessIcon = new ImageView(getActivity());
            accessIcon.setImageBitmap(bitmap);

            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            lp.rightMargin = 7*dp;
            accessIcon.setLayoutParams(lp);
            accessIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // busy stays true after this tap, so both nav icons ignore taps until onResume
                    // sets it back to false.
                    if(!busy) {
                        busy = true;
                        fragmentListener.handleAppCommand(fragmentTag, "search_all_app_omise_search_map", null);//Web検索（マップ）
                        activity.showLoadingDialog(true);
                    }
                }
            });
            navigation.addView(accessIcon);

            //list_view
            recyclerView = (RecyclerView) rootLayout.findViewById(R.id.recycler_view);
            //レイアウトマネージャを設定
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            // The adapter is given the list object held by the shared
            // RootActivityImpl.omiseSearchResults, the same object whose current page the
            // load-more check reads.
            shops = RootActivityImpl.omiseSearchResults.getShopList();
            shopAdapter = new ShopSearchAdapter(shops);
            recyclerView.setAdapter(shopAdapter);

            //スクロールを追加
            EndlessScrollListener scrollListener = new EndlessScrollListener((LinearLayoutManager) layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, final RecyclerView view) {

                    // A load is requested only for a page beyond the one the results already hold.
                    // For example, with getCurrentPage at 2, a call for page 2 does nothing and a
                    // call for page 3 sends the command with PAGE = 3.
                    if (page > RootActivityImpl.omiseSearchResults.getCurrentPage()) {
                        activity.showLoadingDialog(true);
                        Bundle data = new Bundle();
                        data.putInt("PAGE", page);
                        activity.handleAppCommand(fragmentTag, "load_more_app_shop_omise_search", data);

                        //データ追加終わるまで少し待つ
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        shopAdapter.notifyDataSetChanged();
                                        activity.showLoadingDialog(false);
                                    }
                                });
                            }
                        }, 800);
                    }
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
            FrameLayout.LayoutParams listparam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A top margin of navHeight puts the list below the navigation bar in the same
            // FrameLayout.
            listparam.topMargin = navHeight;
            recyclerView.setLayoutParams(listparam);
            //END list_view

            f = new File(AppStorage.getInstance(activity.getApplicationContext()).getDir() + "omiseapp/float_btn_refinesearch.png");
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());

            if (activity.getScale() != 1.0f) {
                float ratioW = activity.getScale();
                float newW = (float) bitmap.getWidth() * ratioW;
                float newH = (float) bitmap.getHeight() * ratioW;
                bitmap = BitmapScaler.scale(bitmap, newW, newH);
            }

            ImageView searchIcon= (ImageView)rootLayout.findViewById(R.id.img_search);
            searchIcon.setImageBitmap(bitmap);

            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pinned to the bottom-right corner over the list, 10 dp from the right and 25 dp from
            // the bottom, using the dp value computed above.
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp.rightMargin = 10*dp;
            lp.bottomMargin = 25*dp;
            searchIcon.setLayoutParams(lp);

            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navigate(fragmentTag, "move_advanced_search", (Object) null);
                }
            });
        }

        // Reached only on first inflation, since a reused rootLayout returns earlier.
        activity.setHeaderVisible(false);

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Dropping rootLayout makes a later onCreateView inflate a new layout.
        if (rootLayout != null) {
            rootLayout = null;
        }

        // Clears the search-mode flag that onResume sets.
        activity.isSearchMode = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears the back flag set in onResume. rootLayout is detached but kept, so onCreateView
        // can return it again while the fragment lives, and the parent it leaves is painted white.
        activity.omiseBackAvailable = false;
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            parent.removeView(rootLayout);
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

        if(activity!=null) {

            // 待ち受け中のリクエストをクリアする
            activity.clearPendingLoad();

            if(activity.headerFragment != null){
                activity.headerFragment.setLeftButtonType(3);
                activity.headerFragment.setLeftButtonStyle(3);
                activity.headerFragment.setRightButtonType(4);
                activity.headerFragment.setRightButtonStyle(4);
            }

            if (activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }

            // Resets state that another screen may have left behind: a search that the shop list
            // fragment marked as running, and a loading dialog shown by the map icon or by
            // load-more.
            if (activity.omiseShopListFragment != null) {
                activity.omiseShopListFragment.searching = false;
            }

            activity.showLoadingDialog(false);

            // Both flags are set on every resume. omiseBackAvailable is cleared in onDestroyView
            // and isSearchMode in onDestroy.
            activity.isSearchMode = true;
            activity.omiseBackAvailable = true;

            // Re-enables the nav icons that a map tap disabled.
            busy = false;
        }

    }

    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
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
