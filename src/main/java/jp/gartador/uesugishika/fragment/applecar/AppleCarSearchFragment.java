/*
 * Shows a search box, guide and edit buttons, and the saved shops read from AppStorage as JSON in
 * a list. Taps are passed to the hosting activity: search and guide go through handleAppCommand
 * with this fragment's tag, and edit goes through navigate. The public searching flag blocks
 * repeated searches until other code sets it back to false. On each resume the activity's loading
 * state, header buttons and footer are set for this screen.
 */
package jp.gartador.uesugishika.fragment.applecar;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.adapter.FavouriteShopAdapter;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * The apple car top ("fragment_apple_car_top"): a word search over the shops, the way to the
 * guide and to the editing of my shops, and my shops (the saved list) below.
 */
public class AppleCarSearchFragment extends BaseFragment {

    RootActivityImpl activity;

    EditText searchWordEdit;

    FavouriteShopAdapter adapter;

    /** My shops, as saved. */
    public List<Shop> shopList = new ArrayList<Shop>();

    /** Set when a search is sent; the hub clears it once the search is answered. */
    public boolean searching = false;

    /** Reads my shops from storage again and shows them. */
    public void refresh() {
        // The list is cleared first, so a reload replaces the earlier entries instead of adding to
        // them.
        shopList.clear();
        String json = AppStorage.getInstance(activity).getShopList();
        // Both an empty string and the literal text "null" mean nothing is saved, so parsing is
        // skipped and the list stays empty.
        if (!json.equals("") && !json.equals("null")) {
            // The anonymous TypeToken subclass keeps the generic type List<Shop>, so Gson builds
            // Shop objects and not plain maps.
            List<Shop> saved = new Gson().fromJson(json, new TypeToken<List<Shop>>(){}.getType());
            // Gson's fromJson can give null, so only a real list is added.
            if (saved != null) {
                shopList.addAll(saved);
            }
        }
        // refresh can run before onCreateView has built the adapter; in that case only the list is
        // filled.
        if (adapter != null) {
            adapter.refresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "AppleCarSearchFragment";
        // The hosting activity must be a RootActivityImpl, or this cast throws ClassCastException.
        activity = (RootActivityImpl) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_apple_car_search, container, false);

        searchWordEdit = (EditText) rootView.findViewById(R.id.search_word);
        rootView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This guard stops repeated taps from sending several searches while one is
                // already pending.
                if (!searching) {
                    searching = true;
                    Bundle bundle = new Bundle();
                    // The word is sent as typed, and it may be empty.
                    bundle.putString("SEARCH_WORD", searchWordEdit.getText().toString());
                    activity.handleAppCommand(fragmentTag, "search_app_apple_car", bundle);
                }
            }
        });
        rootView.findViewById(R.id.btn_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleAppCommand(fragmentTag, "move_guide_apple_car_fragment", new Bundle());
            }
        });
        rootView.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two buttons, editing goes through navigate and not
                // handleAppCommand.
                activity.navigate(fragmentTag, "move_edit_shop_apple_car", new Bundle());
            }
        });

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FavouriteShopAdapter(shopList);
        recyclerView.setAdapter(adapter);
        // The list is filled after the adapter is set, so the first display already shows the
        // saved shops.
        refresh();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.clearPendingLoad();
        activity.showLoadingDialog(false);
        activity.setHeaderVisible(true);
        // The header buttons are set only when a header fragment exists, and the footer is shown
        // only when a footer fragment exists.
        if (activity.headerFragment != null) {
            activity.headerFragment.setLeftButtonType(1);
            activity.headerFragment.setLeftButtonStyle(0);
            activity.headerFragment.setRightButtonType(0);
            activity.headerFragment.setRightButtonStyle(0);
        }
        if (activity.footerFragment != null) {
            activity.setFooterVisible(true);
        }
    }
}
