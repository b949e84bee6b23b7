/*
 * Lets the user reorder a saved shop list by dragging rows, and saves the new order when the done
 * button is tapped. onCreateView builds the screen once and keeps it: a navigation bar from a
 * stored image, a title, a done button and, when AppStorage holds a shop list, a RecyclerView
 * whose adapter gets the parsed Shop objects. Drags reach the ItemTouchHelper through onStartDrag.
 * Tapping done writes the items list back as JSON, asks appleCarBackFragment to refresh if set,
 * and sends "page_back". onResume sets the activity's pageBackAvailable flag and onDestroyView
 * clears it.
 */
package jp.gartador.uesugishika.fragment.applecar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daimajia.swipe.util.Attributes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.adapter.FavouriteShopAdapter;
import jp.gartador.uesugishika.callback.DragCallback;
import jp.gartador.uesugishika.callback.ShopListCallback;
import jp.gartador.uesugishika.callback.ShopTouchCallback;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.storage.AppStorage;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Shop;

/**
 * Acts as the adapter's shop-list and drag callback.
 */
public class EditShopFragment extends BaseFragment implements ShopListCallback,DragCallback {
    /**
     * Filled from the stored JSON in onCreateView and passed to the adapter as the same list
     * object; the done button saves whatever this field holds.
     */
    public List<Shop> items = null;
    private RecyclerView recyclerView;
    /**
     * Created only when a stored shop list exists, so onStartDrag relies on that branch having
     * run.
     */
    private ItemTouchHelper touchHelper;
    private FavouriteShopAdapter shopAdapter;
    FrameLayout contentView;
    RootActivityImpl rootActivity;
    Resources resources;
    DisplayMetrics displayMetrics;
    int dpUnit;
    public EditShopFragment() {
        super();

    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag of the given row at once through the helper attached in onCreateView.
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Replaces the list field and refreshes the adapter, so it may be called only after
     * onCreateView has built the list.
     */
    public void setItems(List<Shop> items){
        this.items = items;
        shopAdapter.notifyDataSetChanged();
    }

    @Override
    public void onShopsLoaded(List<Shop> items) {
        // Stores the ids in the order of the field items, not of the argument, as a JSON array:
        // shops with ids 5, 2 and 9 are saved as [5,2,9].
        List<Integer> shops = new ArrayList<Integer>();
        for ( Shop si : this.items) {
            shops.add(Integer.valueOf(si.getId()));
        }
        String _sort_shops_str = new Gson().toJson(shops);
        AppStorage.getInstance(getContext()).setShopSortOrder(_sort_shops_str);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragmentTag names this page in the handleAppCommand calls, such as the "page_back" sent by
        // the done button.
        fragmentTag = "AppleCarEditShopFragment";

        // The activity is cast once here; all later lifecycle methods read it from this field.
        rootActivity = (RootActivityImpl) getActivity();
        resources = this.getActivity().getResources();
        displayMetrics = this.getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        //遷移先のViewがセットされている場合
        if (contentView != null) {
            //親を取得
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                //親ViewからcontentViewを除去する
                parent.removeView(contentView);
            }
            //既に存在しているViewを返却
            return (contentView);
        }

        // With no kept view the screen is built, whether or not there is saved state.
        if (contentView == null) {
            contentView = (FrameLayout) this.getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_edit_shop, null);
            contentView.setBackgroundColor(Color.WHITE);

            // This is the pixels per dp, divided by the activity's density and truncated. For
            // example, density 2.0 with an activity density of 1.0 gives 2, while 1.5 gives 1.
            // Anything below 1 gives 0, which removes the margins based on it.
            dpUnit = (int) ((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)) / rootActivity.density);

// ナビゲーションフレーム
            FrameLayout navigation = (FrameLayout) contentView.findViewById(R.id.frame_navigation);

            //外部ストレージから取得

            File f = new File(rootActivity.getCommonDirPath() + "omiseapp/nav_bar_bg.png");
            String path = f.getAbsolutePath();
            // decodeFile returns null when the file is absent. The size calls below are then
            // skipped.
            Bitmap nav_bar_bg = BitmapFactory.decodeFile(path);
            if (nav_bar_bg != null && rootActivity.getScale() != 1.0f) {
                nav_bar_bg = BitmapScaler.scale(nav_bar_bg,
                        nav_bar_bg.getWidth() * rootActivity.getScale(),
                        nav_bar_bg.getHeight() * rootActivity.getScale());
            }

            // The bar is exactly as tall as its scaled image, which the list's top margin below
            // also uses; without an image the bar wraps its content.
            navigation.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    nav_bar_bg != null ? nav_bar_bg.getHeight() : FrameLayout.LayoutParams.WRAP_CONTENT));

            navigation.setBackground(new BitmapDrawable(getResources(), nav_bar_bg));

            //ヘッダーのタイトル
            TextView navigation_title = new TextView(getActivity());
            navigation_title.setTextColor(Color.rgb(255, 255, 255));
            navigation_title.setText("編集");
            navigation_title.setTextSize(14.0f * rootActivity.getScale());
            navigation_title.setTypeface(null, Typeface.BOLD);

            FrameLayout.LayoutParams titleLayoutParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            titleLayoutParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            navigation_title.setLayoutParams(titleLayoutParam);
            navigation.addView(navigation_title);

            TextView footer_b_b = new TextView(getActivity());

            footer_b_b.setTextSize(14.0f * rootActivity.getScale());
            footer_b_b.setTextColor(Color.rgb(255, 255, 255));
            footer_b_b.setText("完了");
            FrameLayout.LayoutParams footer_b_blp =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            footer_b_blp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            // With dpUnit 2 the done label sits 24 px from the right edge.
            footer_b_blp.rightMargin = 12 * dpUnit;
            footer_b_b.setLayoutParams(footer_b_blp);

            footer_b_b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 並び替え
                    String _sort_shops_str = new Gson().toJson(items);
                    // Saves the full Shop objects in their current order over the stored list, so
                    // the next getShopList call returns the new order.
                    AppStorage.getInstance(getContext()).setShopList(_sort_shops_str);

                    // The back fragment, when the activity holds one, is refreshed before
                    // page_back is sent.
                    if( rootActivity.appleCarBackFragment != null) {
                        rootActivity.appleCarBackFragment.refresh();
                    }
                    rootActivity.handleAppCommand(fragmentTag, "page_back", null);
                }
            });

            navigation.addView(footer_b_b);

            String shop_list_json = AppStorage.getInstance(getContext()).getShopList();
            // A blank value or the text null means no saved list: the list view, adapter and drag
            // helper are then never created.
            if ( !shop_list_json.equals("") && !shop_list_json.equals("null")) {
                recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(layoutManager);

                float scaleX = rootActivity.density;
                float dp1pix = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)) / scaleX;

                Gson gson = new Gson();
                // The TypeToken keeps the generic element type, so Gson builds Shop objects
                // rather than maps.
                Type type = new TypeToken<List<Shop>>(){}.getType();
                items = gson.fromJson(shop_list_json, type);
                // This fragment is passed for both of the adapter's callback parameters.
                shopAdapter = new FavouriteShopAdapter(items, getContext(), this,this);
                // The touch callback works on the adapter, and the helper built from it is
                // attached to the list before the adapter is set.
                ItemTouchHelper.Callback callback = new ShopTouchCallback( shopAdapter );
                this.touchHelper =new ItemTouchHelper(callback);

                this.touchHelper.attachToRecyclerView(recyclerView);
                // Single mode of the swipe library lets only one row be swiped open at a time.
                shopAdapter.setMode(Attributes.Mode.Single);
                recyclerView.setAdapter(shopAdapter);

                FrameLayout.LayoutParams lp =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                // Pushes the list below the navigation bar by the bar image's height, or not at
                // all when the image is missing.
                lp.topMargin = nav_bar_bg != null ? nav_bar_bg.getHeight() : 0;
                recyclerView.setLayoutParams(lp);
            }
        }
        return (contentView);
    }
    @Override
    public void onDestroy() {

        // Dropping the kept view makes the next onCreateView build the screen again.
        if (contentView != null) {
            contentView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // Turns off page back for this page when its view goes away; onResume turns it back on.
        rootActivity.pageBackAvailable = false;

        super.onDestroyView();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        String fav_list_key = AppSession.getInstance().getPreferencePrefix() + "_" + rootActivity.appId;

        getActivity().getSharedPreferences(fav_list_key, Context.MODE_PRIVATE);

        if (rootActivity != null) {
            // Each resume resets the activity's finishing flag, pending load and call count, hides
            // the header and, if present, the footer, sets header button types 3 and 4, and turns
            // off finish-on-back while allowing page back.
            rootActivity.isFinishing = false;
            rootActivity.clearPendingLoad();
            rootActivity.callCount = 0;
            rootActivity.setHeaderVisible(false);
            rootActivity.headerFragment.setLeftButtonType(3);
            rootActivity.headerFragment.setRightButtonType(4);
            if (rootActivity.footerFragment != null) {
                rootActivity.setFooterVisible(false);
            }

            rootActivity.finishOnBack = false;

            rootActivity.pageBackAvailable = true;

        }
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
