/*
 * Shows the saved shop list in a reorderable RecyclerView and writes changes back to app storage.
 * onCreateView builds a nav bar with a title and a done button, then parses the stored shop-list
 * JSON with Gson into one list object that is given to both the shops field and ShopListAdapter,
 * and attaches an ItemTouchHelper driven by ShopTouchCallback. The adapter starts drags through
 * onStartDrag, and onRecordsLoaded stores the current app-id order as JSON. The done button
 * serialises shops back to storage, asks the favourites view to refresh and goes back a page.
 */
package jp.gartador.uesugishika.fragment.omise;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.util.Attributes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.adapter.ShopListAdapter;
import jp.gartador.uesugishika.callback.DragCallback;
import jp.gartador.uesugishika.callback.RecordListCallback;
import jp.gartador.uesugishika.callback.ShopTouchCallback;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * 店舗一覧の編集ページ
 */
public class EditShopFragment extends BaseFragment implements RecordListCallback, DragCallback {

    /**
     * Cached root view, reused across view recreation until onDestroy clears it.
     */
    FrameLayout rootView;

    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Base spacing unit in pixels, computed once in onCreateView from one dip times the UI scale
     * divided by activity.density.
     */
    int margin;

    private RecyclerView recyclerView;
    private ItemTouchHelper touchHelper;
    /**
     * After a restore this is the same list object passed to ShopListAdapter, and it is what the
     * done button saves.
     */
    public List<Shop> shops = null;

    private ShopListAdapter shopAdapter;

    /**
     * The adapter calls this through DragCallback; touchHelper exists only when a saved list was
     * restored in onCreateView.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Copies the given list into the list that the adapter shows, so both stay the same list.
     */
    public void updateShops(List<Shop> list) {
        // Without an adapter there is nothing to refresh, so the list reference is stored as it
        // is.
        if (shopAdapter == null) {
            shops = list;
            return;
        }
        // For a different list its contents are first copied into a snapshot, then shops is
        // cleared and refilled in place so the adapter keeps the same reference.
        if (list != shops) {
            List<Shop> copy = new ArrayList<>(list);
            shops.clear();
            shops.addAll(copy);
        }
        shopAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRecordsLoaded(List<Shop> shops) {
        // The order comes from this.shops, not from the parameter, so the stored JSON is the app
        // ids in the fragment's current list order, such as [12,5,9].
        List<Integer> appIds = new ArrayList<>();
        for(Shop model : this.shops){
            appIds.add(model.getAppId());
        }

        // リストをjsonに変換
        Gson gson = new Gson();
        String json = gson.toJson(appIds);

        AppStorage.getInstance(getContext()).setShopOrderJson(json);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fragmentTag is the sender name passed with the page_back command from the done button.
        fragmentTag = "OmiseSearchEditShopFragment";
        activity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if( container == null ){
            return null;
        }

        //すでにViewは作成済だったら、親が存在するはずなので削除して返す
        if(rootView!=null){
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
            return rootView;
        }

        //初回起動時のみ
        if(rootView == null){
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop, null);
            rootView.setBackgroundColor(Color.WHITE);

            // 余白の基準値
            float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,displayMetrics);
            margin *=activity.getScale();
            margin /= activity.density;
            this.margin = (int)margin;

            FrameLayout navigation = rootView.findViewById(R.id.frame_navigation);
            Bitmap bt = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getImageDir()
                    + "omiseapp/nav_bar_bg.png").getAbsolutePath());

            // The nav background is rescaled only on API 24 and above, when the UI scale is not
            // 1.0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.getScale() != 1.0f) {
                bt = BitmapScaler.scale(bt, bt.getWidth() * activity.getScale(),
                        bt.getHeight() * activity.getScale());
            }

            // The nav frame is as tall as its bitmap, scaled or not, and the list's top margin
            // below uses the same height, so the list starts right under the bar.
            FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    bt.getHeight()
            );

            navigation.setLayoutParams(navParams);
            BitmapDrawable navBackground = new BitmapDrawable(getResources(), bt);
            navigation.setBackground(navBackground);

            TextView title = new TextView(getActivity());
            title.setTextSize((int) (14 * activity.getScale()));
            title.setTextColor(Color.rgb(0x22, 0x22, 0x22));
            title.setText("編集");
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            title.setLayoutParams(params);
            navigation.addView(title);

            TextView complete = new TextView(getActivity());
            complete.setTextSize((int) (14 * activity.getScale()));
            complete.setTextColor(Color.rgb(0xe9, 0x65, 0x57));
            complete.setText("完了");
            FrameLayout.LayoutParams completeParams = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            completeParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // Twelve margin units from the right edge; with margin 2 this is 24 pixels.
            completeParams.rightMargin = 12*this.margin;
            complete.setLayoutParams(completeParams);
            complete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // リストをjsonに変換
                    Gson gson = new Gson();
                    // When no list was restored, shops is null and Gson writes the text "null",
                    // which the restore check below treats as having no saved list.
                    String json = gson.toJson(shops);
                    AppStorage.getInstance(getContext()).setShopListJson(json);
                    if (activity.omiseSearchFragment2 != null) {
                        activity.omiseSearchFragment2.refreshFavourites();
                    }
                    activity.handleAppCommand(fragmentTag, "page_back", (Object) null);
                }
            });
            navigation.addView(complete);

            // The stored JSON is checked with equals against "" and "null", so getShopListJson
            // must not return null; in those two cases no list, adapter or touch helper is set up.
            String json = AppStorage.getInstance(getContext()).getShopListJson();

            // 保存済みの店舗一覧を復元する
            if (!json.equals("") && !json.equals("null")) {
                List<Shop> resultShops;
                recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                float itemHeight = 74 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,displayMetrics) / activity.density;

                Gson gson = new Gson();
                // The TypeToken keeps the List<Shop> element type at runtime, so Gson builds Shop
                // objects rather than generic maps.
                resultShops = gson.fromJson(json, new TypeToken<List<Shop>>(){}.getType());

                shops = resultShops;
                shopAdapter = new ShopListAdapter(resultShops, getContext(), this, this);

                // ShopTouchCallback receives the adapter, and the helper attached to the
                // RecyclerView performs the drags that onStartDrag begins.
                ShopTouchCallback touchCallback = new ShopTouchCallback(shopAdapter);
                touchHelper = new ItemTouchHelper(touchCallback);
                touchHelper.attachToRecyclerView(recyclerView);

                // Single mode in the swipe library lets only one row be swiped open at a time.
                shopAdapter.setMode(Attributes.Mode.Single);
                recyclerView.setAdapter(shopAdapter);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = bt.getHeight();
                recyclerView.setLayoutParams(layoutParams);
            }
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }
    /**
     * viewを削除する
     */
    @Override
    public void onDestroy() {
        if(rootView!=null){
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cleared here and set again in onResume, so page-back is enabled only while this view
        // exists.
        activity.pageBackAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        String courseSpecific = AppSession.getInstance().getPrefsPrefix() + "_" + activity.appId;
        SharedPreferences prefs = getActivity().getSharedPreferences(courseSpecific, Context.MODE_PRIVATE);

        if (activity != null) {
            // Each time the page shows, this resets several activity flags, hides the header and
            // footer, and sets the header button types before page-back is enabled.
            activity.isFinishing = false;
            activity.clearPendingLoad();
            activity.callCount = 0;

            //ヘッダーを非表示にする
            activity.setHeaderVisible(false);

            //ヘッダー
            activity.headerFragment.setLeftButtonType(3);
            activity.headerFragment.setRightButtonType(4);

            //フッダー
            if (activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }

            activity.finishOnBack = false;

            activity.pageBackAvailable = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
