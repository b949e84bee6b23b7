/*
 * Builds a search home screen in code on top of an inflated layout. The screen has a navigation
 * bar with a favourite shop image and a menu icon that toggles a left drawer, a description, a
 * search box, map and list buttons, a favourites header with an edit button, and a RecyclerView of
 * favourite shops read as JSON from AppStorage. onCreateView inflates the layout once and starts a
 * thread (this class as the Runnable), which waits 700 ms and then posts buildLayout and
 * buildLeftMenu to the main thread. The shared clickLocked flag lets only one tap start an action.
 * onResume resets that flag and sets activity flags and header buttons depending on whether
 * activity.appId is among the stored favourites.
 */
package jp.gartador.uesugishika.fragment.omise;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.adapter.FavouriteShopAdapter2;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.network.image.ImageLoader;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.storage.AppStorage;

public class OmiseSearchFragment extends BaseFragment implements Runnable, ImageLoader.ImageLoadListener {

    /**
     * Tap guard shared by every handler on this screen. A handler proceeds only while it is false
     * and sets it before dispatching. It is cleared again in onResume, by the error dialog's close
     * button, and at the end of the menu icon and inquiry handlers.
     */
    public boolean clickLocked = false;
    RootActivityImpl activity;
    RelativeLayout rootView;
    DrawerLayout drawer;
    LinearLayout leftMenu;
    ImageLoader imageLoader;
    ImageView shopImage;
    private FavouriteShopAdapter2 adapter;
    private RecyclerView favouriteList;
    /**
     * Static, so it is shared by all instances. buildLayout replaces it with a fresh parse.
     * refreshFavourites clears and refills this same list object in place.
     */
    public static ArrayList<Shop> favouriteShops;
    /**
     * Set in onCreate and used by both build methods to convert 1 dp to pixels.
     */
    DisplayMetrics metrics;

    /**
     * Multiplies both sides by activity.getScale(), or returns the source unchanged when the scale
     * is exactly 1. For example, 100x40 at scale 1.5 becomes 150x60. When the scale isn't 1 the
     * source must be non-null, because its size is read. BitmapFactory.decodeFile returns null for
     * a file it can't read.
     */
    private Bitmap scaleForDensity(Bitmap source) {
        return (activity.getScale() != 1) ? BitmapScaler.scale(source, source.getWidth() * activity.getScale(), source.getHeight() * activity.getScale()) : source;
    }

    /**
     * Must run on the main thread after onCreate has set activity and metrics, and after
     * onCreateView has set rootView and imageLoader. It assigns drawer, which buildLeftMenu relies
     * on, so run() calls it first.
     */
    private void buildLayout() {
        FrameLayout navigation = rootView.findViewById(R.id.navigation);
        drawer = rootView.findViewById(R.id.drawer);
        leftMenu = drawer.findViewById(R.id.left_omise_menu);

        final NestedScrollView root = drawer.findViewById(R.id.scroll);
        final LinearLayout rootlayout = root.findViewById(R.id.content);

        final float mDpi = activity.density;
        // One dp in pixels times the scale, divided by activity.density, truncated to int. If
        // activity.density equals metrics.density the result is just the scale truncated: density
        // 3 and scale 1.5 give 3*1.5/3 = 1.5, so 1. A scale below 1 gives 0, which collapses every
        // margin and padding built from it.
        final int mPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) * activity.getScale() / mDpi);

        // Shuts the drawer without animation so the screen always starts with the menu hidden.
        if (drawer.isDrawerOpen(leftMenu)) {
            drawer.closeDrawer(leftMenu, false);
        }

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

        });

        //nav bg
        Bitmap navbg = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png").getAbsolutePath());
        // Nav bar background comes from the app storage image directory, scaled before it is
        // wrapped as a drawable.
        navbg = scaleForDensity(navbg);
        BitmapDrawable navbgdrawale = new BitmapDrawable(getResources(), navbg);
        navigation.setBackground(navbgdrawale);

        // shop image
        shopImage = new ImageView(getActivity());
        shopImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Size is taken from the screen width times density, centred in the nav bar. For a screen
        // width of 360 and density 3 the box is 594x108 px. CENTER_INSIDE keeps the loaded logo
        // within it.
        FrameLayout.LayoutParams shopImagePrms = new FrameLayout.LayoutParams((int) (0.55 * activity.getScreenWidth() * activity.density), (int) (0.1 * activity.getScreenWidth() * activity.density), Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        shopImage.setLayoutParams(shopImagePrms);

        AppStorage appStorage = AppStorage.getInstance(getContext());
        String favoriteStoreId = appStorage.getFavoriteStoreId();
        int store_id = 0;
        // A missing or empty stored id leaves store_id at 0, so no image is requested. A
        // non-numeric id makes Integer.parseInt throw NumberFormatException.
        if (favoriteStoreId != null && !favoriteStoreId.equals("")) {
            store_id = Integer.parseInt(favoriteStoreId);
        }
        if (store_id > 0) {
            // The result arrives asynchronously in onImageLoaded, because imageLoader was given
            // this fragment as its listener. That callback resizes the bitmap and sets it on
            // shopImage.
            imageLoader.loadImage(getActivity(), "" + favoriteStoreId, favoriteStoreId);
        }
        navigation.addView(shopImage);

        // menu icon
        Bitmap menuIconBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_icon_menu.png").getAbsolutePath());
        menuIconBitmap = scaleForDensity(menuIconBitmap);
        final ImageView menuIcon = new ImageView(getActivity());
        FrameLayout.LayoutParams menuIconPrms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        menuIcon.setLayoutParams(menuIconPrms);
        menuIcon.setImageBitmap(menuIconBitmap);
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens or closes the drawer, then clears the lock right away, since toggling the
                // drawer starts no screen change that would later clear it.
                if (!clickLocked) {
                    clickLocked = true;
                    if (drawer.isDrawerOpen(leftMenu)) {
                        drawer.closeDrawers();
                    } else {
                        drawer.openDrawer(leftMenu);
                    }
                    clickLocked = false;
                }
            }
        });
        navigation.addView(menuIcon);

        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(mainParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(242, 242, 242));

        //description of search on top page
        TextView description = new TextView(getActivity());
        // Every spacing value here is a multiple of mPx, so the whole layout grows with the scale.
        description.setPadding(15 * mPx, 15 * mPx, 15 * mPx, 15 * mPx);
        description.setBackgroundColor(Color.rgb(255, 255, 255));
        description.setTextSize((int) (12f * activity.getScale()));
        description.setTextColor(Color.rgb(95, 95, 95));
        // Adds 6 dp of extra line spacing with a multiplier of 1.
        description.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1);
        description.setText(getActivity().getResources().getString(R.string.app_search_home_explain));
        layout.addView(description);

        TextView si = new TextView(getActivity());
        LinearLayout.LayoutParams siParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        siParam.topMargin = 20 * mPx;
        siParam.leftMargin = 15 * mPx;
        si.setLayoutParams(siParam);
        si.setTextSize((int) (15f * activity.getScale()));
        si.setTextColor(Color.rgb(34, 34, 34));
        si.setTypeface(null, Typeface.BOLD);
        si.setText(getResources().getString(R.string.app_search_label));
        layout.addView(si);

        // search input box
        FrameLayout flayout = new FrameLayout(getActivity());
        LinearLayout.LayoutParams flayoutPrms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flayoutPrms.topMargin = 12 * mPx;
        flayoutPrms.leftMargin = 15 * mPx;
        flayoutPrms.rightMargin = 15 * mPx;
        flayout.setLayoutParams(flayoutPrms);
        Bitmap tinput = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/top_input_code_ver3.png").getAbsolutePath());
        tinput = scaleForDensity(tinput);
        BitmapDrawable tinputdrawale = new BitmapDrawable(getResources(), tinput);
        flayout.setBackground(tinputdrawale);

        final EditText searchInput = new EditText(getActivity());

        searchInput.setBackground(null);
        searchInput.bringToFront();

        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setTextSize((int) (14f * activity.getScale()));
        searchInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchInput.setHint(getResources().getString(R.string.app_search_placeholder));
        searchInput.setHintTextColor(Color.rgb(198, 198, 198));
        searchInput.setEnabled(true);
        searchInput.setEllipsize(TextUtils.TruncateAt.END);
        searchInput.setSingleLine();
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setImeActionLabel(getResources().getString(R.string.keyboard_button_text_search), EditorInfo.IME_ACTION_SEARCH);
        searchInput.setPadding(15 * mPx, 0, 0, 0);//left padding
        // The search text is capped at 15 characters by a LengthFilter. Longer input, typed or
        // pasted, is cut at 15.
        String maxLen = "15";
        int maxLength = Integer.parseInt(maxLen);
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLength);
        searchInput.setFilters(fArray);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typed text is shown at 20 (scaled) in dark grey. When the box is emptied the
                // size returns to 14 so the hint fits. The colour is set only in the non-empty
                // branch.
                if (!searchInput.getText().toString().equals("")) {
                    searchInput.setTextSize((int) (20f * activity.getScale()));
                    searchInput.setTextColor(Color.rgb(34, 34, 34));
                } else {
                    searchInput.setTextSize((int) (14f * activity.getScale()));
                }
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the keyboard's search action or to a hardware Enter key-down. It
                // returns true to consume these, and false for any other action so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    // 検索
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Relies on the EditText's Editable being a SpannableStringBuilder.
                    SpannableStringBuilder sb = (SpannableStringBuilder) searchInput.getText();
                    String searchWord = sb.toString();
                    // Input made only of whitespace shows the no-input error instead of searching.
                    // The dialog's close button clears the lock.
                    if (searchWord.trim().equals("")) {
                        String title = getResources().getString(R.string.app_search_no_input_2);
                        showErrorDialog(title);
                    } else {
                        // Shows the loading dialog and sends "search_app_omise_search" with the
                        // untrimmed text under SEARCH_WORD. The lock stays set until onResume or
                        // the error dialog clears it, so repeated presses send nothing more.
                        if (!clickLocked) {
                            clickLocked = true;
                            OmiseSearchFragment.this.activity.showLoadingDialog(true);
                            Bundle param = new Bundle();
                            param.putString("SEARCH_WORD", searchWord);
                            OmiseSearchFragment.this.fragmentListener.handleAppCommand(OmiseSearchFragment.this.fragmentTag, "search_app_omise_search", param);
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // The input is as tall as the background image and 80*mPx narrower than it. For an image
        // 900 px wide and mPx 2 the input is 740 px wide. Taps on the uncovered right part reach
        // flayout's own click listener below.
        searchInput.setLayoutParams(new FrameLayout.LayoutParams(tinput.getWidth() - (80 * mPx), tinput.getHeight()));
        flayout.addView(searchInput);

        // Tapping the box area outside the EditText hides the keyboard and runs the same search as
        // the keyboard action. On empty input it sets the lock before showing the error dialog,
        // whose close button clears it.
        flayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // 検索
                if (searchInput.getText().toString().trim() == null || searchInput.getText().toString().trim().equals("")) {
                    //field empty
                    if (!clickLocked) {
                        clickLocked = true;
                        String title = getResources().getString(R.string.app_search_no_input_2);
                        showErrorDialog(title);
                    }
                } else {
                    if (!clickLocked) {
                        clickLocked = true;
                        activity.showLoadingDialog(true);
                        Bundle param = new Bundle();
                        // String.valueOf on the Editable sends the text as typed, including any
                        // spaces around it.
                        param.putString("SEARCH_WORD", String.valueOf(searchInput.getText()));
                        fragmentListener.handleAppCommand(fragmentTag, "search_app_omise_search", param);
                    }
                }
            }
        });

        // The search box row goes below the label in the vertical column.
        layout.addView(flayout);

        LinearLayout layoutHal = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutHalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutHalParams.topMargin = 15 * mPx;
        layoutHalParams.bottomMargin = 20 * mPx;
        layoutHal.setLayoutParams(layoutHalParams);
        layoutHal.setOrientation(LinearLayout.HORIZONTAL);

        // top_searchbtn_map
        Bitmap btnmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getResourceDirectory() + "omiseapp/top_searchbtn_map.png").getAbsolutePath());
        btnmap = scaleForDensity(btnmap);
        ImageView mapView = new ImageView(getActivity());
        mapView.setImageBitmap(btnmap);
        // Both buttons use weight 1 with the same width, so they split the row equally. The outer
        // margins are 15*mPx and the gap between them is 5+5 mPx.
        LinearLayout.LayoutParams mapPrms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        mapPrms.leftMargin = 15 * mPx;
        mapPrms.rightMargin = 5 * mPx;
        mapView.setLayoutParams(mapPrms);
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;
                    // Search for all shops on the map, with no parameters. The lock stays set
                    // until onResume.
                    fragmentListener.handleAppCommand(fragmentTag, "search_all_app_omise_search_map", null);
                    activity.showLoadingDialog(true);
                }
            }
        });

        // top_searchbtn_list
        Bitmap btnlist = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getResourceDirectory() + "omiseapp/top_searchbtn_list.png").getAbsolutePath());
        btnlist = scaleForDensity(btnlist);
        final ImageView listView = new ImageView(getActivity());
        listView.setImageBitmap(btnlist);
        LinearLayout.LayoutParams listPrms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        listPrms.rightMargin = 15 * mPx;
        listPrms.leftMargin = 5 * mPx;
        listView.setLayoutParams(listPrms);
        listView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;
                    // Same as the map button, but sends the list search command.
                    fragmentListener.handleAppCommand(fragmentTag, "search_all_app_omise_search", null);
                    activity.showLoadingDialog(true);
                }
            }
        });

        layoutHal.addView(mapView);
        layoutHal.addView(listView);

        layout.addView(layoutHal);

        // Header image for the favourites section; it becomes the background of a FrameLayout that
        // holds the edit button.
        Bitmap title = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getResourceDirectory() + "omiseapp/top_title_favorite.png").getAbsolutePath());
        title = scaleForDensity(title);

        FrameLayout favourite_top = new FrameLayout(getActivity());
        FrameLayout.LayoutParams favourite_topPrms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        favourite_top.setLayoutParams(favourite_topPrms);
        favourite_top.setBackground(new BitmapDrawable(getResources(), title));

        // btn-edit.png
        Bitmap editBtn = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getResourceDirectory() + "omiseapp/btn-edit.png").getAbsolutePath());
        editBtn = scaleForDensity(editBtn);
        final ImageView edit = new ImageView(getActivity());
        FrameLayout.LayoutParams editPrms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The edit button sits at the right end of the header, vertically centred.
        editPrms.gravity = (Gravity.END | Gravity.CENTER_VERTICAL);
        editPrms.rightMargin = 10 * mPx;
        edit.setLayoutParams(editPrms);
        edit.setBackground(new BitmapDrawable(getResources(), editBtn));
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;
                    Bundle param = new Bundle();
                    // Moves to the edit screen through activity.navigate rather than
                    // fragmentListener, passing an empty TYPE_CALL.
                    param.putString("TYPE_CALL", "");
                    activity.navigate(fragmentTag, "move_edit_shop_omise_search", param);
                }
            }
        });
        favourite_top.addView(edit);
        layout.addView(favourite_top);

        //favourite_store_list
        AppStorage pref = AppStorage.getInstance(getContext());
        String favouriteStoreList = pref.getFavouriteStoreList();
        // Gson turns the stored JSON into a list of Shop. It gives null for null or empty text,
        // and a List target is filled as an ArrayList, which the static field needs.
        favouriteShops = (new Gson()).fromJson(favouriteStoreList, new TypeToken<List<Shop>>() {
        }.getType());

        // With no stored favourites, favouriteList is never looked up and no adapter is set.
        // refreshFavourites then does nothing either, because it checks the same list.
        if (favouriteShops != null) {
            // The RecyclerView comes from the inflated XML inside the scroll view, not from the
            // column built in code.
            favouriteList = root.findViewById(R.id.favourite_shop_list);

            // bind to data
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            favouriteList.setLayoutManager(layoutManager);
            // Nested scrolling is turned off so the outer NestedScrollView scrolls the whole page,
            // list included, as one.
            favouriteList.setNestedScrollingEnabled(false);

            adapter = new FavouriteShopAdapter2(favouriteShops);
            favouriteList.setAdapter(adapter);
        }

        // The built column is added only at the end, to the scroll view's content layout.
        rootlayout.addView(layout);
    }


    /**
     * Fills the drawer panel from the XML with two bold section titles, 1-pixel-class separator
     * rows and tappable white items. Each tap handler checks clickLocked first. Here mPx leaves
     * out the scale factor: if the densities match it is 1. Sizes that should grow multiply by
     * getScale themselves.
     */
    private void buildLeftMenu() {
        final float mDpi = activity.density;
        final LinearLayout modePublish = drawer.findViewById(R.id.left_omise_menu);
        modePublish.setBackgroundColor(Color.rgb(242, 246, 248));
        // Android's setOnClickListener marks the view clickable even with a null listener. The
        // panel therefore consumes taps on its empty areas, so they don't fall through to the
        // screen behind it.
        modePublish.setOnClickListener(null);

        final int mPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / mDpi);

        TextView tView0 = new TextView(getActivity());
        // The title row is 290*mPx*scale wide. With mPx 1 and scale 1.5 that is 435 px.
        LinearLayout.LayoutParams tViewParam0 = new LinearLayout.LayoutParams((int) (290 * mPx * activity.getScale()), ViewGroup.LayoutParams.WRAP_CONTENT);
        tView0.setLayoutParams(tViewParam0);
        tView0.setText(getResources().getString(R.string.app_search_drawer_title));
        tView0.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        tView0.setPadding(0, 30 * mPx, 0, 10 * mPx);
        tView0.setTextSize((int) (13f * activity.getScale()));
        tView0.setTextColor(Color.rgb(34, 34, 34));
        tView0.setTypeface(null, Typeface.BOLD);
        modePublish.addView(tView0);

        TextView tViewLine1 = new TextView(getActivity());
        // Each separator is an empty TextView 1*mPx tall, filled with a light grey background.
        LinearLayout.LayoutParams tViewLayout1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (1 * mPx));//ln
        tViewLine1.setBackgroundColor(Color.rgb(228, 228, 228));
        tViewLine1.setLayoutParams(tViewLayout1);
        tViewLine1.setText("");
        modePublish.addView(tViewLine1);

        TextView tView1 = new TextView(getActivity());
        LinearLayout.LayoutParams tViewParam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tViewParam1.gravity = Gravity.LEFT;
        tView1.setLayoutParams(tViewParam1);
        tView1.setText(getResources().getString(R.string.app_search_drawer_search_map));
        tView1.setPadding(20 * mPx, 15 * mPx, 0, 15 * mPx);//pd - 20 15
        tView1.setBackgroundColor(Color.rgb(255, 255, 255));
        tView1.setTextSize((int) (14f * activity.getScale()));
        tView1.setTextColor(Color.rgb(34, 34, 34));
        tView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;
                    // Closes the drawer first, then sends the map search and shows the loading
                    // dialog.
                    OmiseSearchFragment.this.drawer.closeDrawers();
                    OmiseSearchFragment.this.fragmentListener.handleAppCommand(OmiseSearchFragment.this.fragmentTag, "search_all_app_omise_search_map", null);
                    OmiseSearchFragment.this.activity.showLoadingDialog(true);
                }
            }
        });
        modePublish.addView(tView1);

        TextView tViewLine2 = new TextView(getActivity());
        LinearLayout.LayoutParams tViewLayout2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (1 * mPx));//ln
        tViewLine2.setBackgroundColor(Color.rgb(228, 228, 228));
        tViewLine2.setLayoutParams(tViewLayout2);
        tViewLine2.setText("");
        modePublish.addView(tViewLine2);

        TextView tView2 = new TextView(getActivity());
        LinearLayout.LayoutParams tViewParam2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tViewParam2.gravity = Gravity.LEFT;
        tView2.setLayoutParams(tViewParam2);
        tView2.setText(getResources().getString(R.string.app_search_drawer_search_list));
        tView2.setPadding(20 * mPx, 15 * mPx, 0, 15 * mPx);//pd - 20 15
        tView2.setBackgroundColor(Color.rgb(255, 255, 255));
        tView2.setTextSize((int) (14f * activity.getScale()));
        tView2.setTextColor(Color.rgb(34, 34, 34));
        tView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;
                    drawer.closeDrawers();
                    OmiseSearchFragment.this.fragmentListener.handleAppCommand(OmiseSearchFragment.this.fragmentTag, "search_all_app_omise_search", null);
                    OmiseSearchFragment.this.activity.showLoadingDialog(true);
                }
            }
        });
        modePublish.addView(tView2);

        TextView tViewLine3 = new TextView(getActivity());
        LinearLayout.LayoutParams tViewLayout3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (1 * mPx));//ln
        tViewLine3.setBackgroundColor(Color.rgb(228, 228, 228));
        tViewLine3.setLayoutParams(tViewLayout3);
        tViewLine3.setText("");
        modePublish.addView(tViewLine3);

        TextView t2View0 = new TextView(getActivity());
        LinearLayout.LayoutParams t2ViewParam0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        t2View0.setLayoutParams(t2ViewParam0);
        t2View0.setText(getResources().getString(R.string.app_search_drawer_info));
        t2View0.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        t2View0.setPadding(0, 30 * mPx, 0, 10 * mPx);
        t2View0.setTextSize((int) (13f * activity.getScale()));
        t2View0.setTextColor(Color.rgb(34, 34, 34));
        t2View0.setTypeface(null, Typeface.BOLD);
        modePublish.addView(t2View0);

        TextView tViewLine4 = new TextView(getActivity());
        LinearLayout.LayoutParams tViewLayout4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (1 * mPx));//ln
        tViewLine4.setBackgroundColor(Color.rgb(228, 228, 228));
        tViewLine4.setLayoutParams(tViewLayout4);
        tViewLine4.setText("");
        modePublish.addView(tViewLine4);

        TextView t2View1 = new TextView(getActivity());
        LinearLayout.LayoutParams t2ViewParam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        t2ViewParam1.gravity = Gravity.LEFT;
        t2View1.setLayoutParams(t2ViewParam1);
        t2View1.setText(getResources().getString(R.string.app_search_drawer_how_to_use));
        t2View1.setPadding(20 * mPx, 15 * mPx, 0, 15 * mPx);//pd - 20 15
        t2View1.setBackgroundColor(Color.rgb(255, 255, 255));
        t2View1.setTextSize((int) (14f * activity.getScale()));
        t2View1.setTextColor(Color.rgb(34, 34, 34));
        t2View1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;
                    // Goes to the guide through activity.handleAppCommand directly. The cast picks
                    // the overload that takes an Object.
                    OmiseSearchFragment.this.activity.handleAppCommand(OmiseSearchFragment.this.fragmentTag, "move_guide_omise_search_fragment", (Object) null);
                    OmiseSearchFragment.this.drawer.closeDrawer(Gravity.LEFT);
                }
            }
        });
        modePublish.addView(t2View1);

        TextView tViewLine5 = new TextView(getActivity());
        LinearLayout.LayoutParams tViewLayout5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (1 * mPx));//ln
        tViewLine5.setBackgroundColor(Color.rgb(228, 228, 228));
        tViewLine5.setLayoutParams(tViewLayout5);
        tViewLine5.setText("");
        modePublish.addView(tViewLine5);

        TextView t2View2 = new TextView(getActivity());
        LinearLayout.LayoutParams t2ViewParam2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        t2ViewParam2.gravity = Gravity.LEFT;
        t2View2.setLayoutParams(t2ViewParam2);
        t2View2.setText(getResources().getString(R.string.app_search_drawer_question));
        t2View2.setPadding(20 * mPx, 15 * mPx, 0, 15 * mPx);//pd - 20 15
        t2View2.setBackgroundColor(Color.rgb(255, 255, 255));
        t2View2.setTextSize((int) (14f * activity.getScale()));
        t2View2.setTextColor(Color.rgb(34, 34, 34));
        t2View2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;
                    //hide drawer
                    OmiseSearchFragment.this.drawer.closeDrawer(Gravity.LEFT);
                    //open web
                    OmiseSearchFragment.this.activity.openOmiseSearchWeb("https://help.sample-app.example/omise-search/omise-search/faq/android.html");
                }
            }
        });
        modePublish.addView(t2View2);

        TextView tViewLine6 = new TextView(getActivity());
        LinearLayout.LayoutParams tViewLayout6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (1 * mPx));//ln
        tViewLine6.setBackgroundColor(Color.rgb(228, 228, 228));
        tViewLine6.setLayoutParams(tViewLayout6);
        tViewLine6.setText("");
        modePublish.addView(tViewLine6);

        TextView t2View3 = new TextView(getActivity());
        LinearLayout.LayoutParams t2ViewParam3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        t2ViewParam3.gravity = Gravity.LEFT;
        t2View3.setLayoutParams(t2ViewParam3);
        t2View3.setText(getResources().getString(R.string.app_search_drawer_privacy_policy));
        t2View3.setPadding(20 * mPx, 15 * mPx, 0, 15 * mPx);//pd - 20 15
        t2View3.setBackgroundColor(Color.rgb(255, 255, 255));
        t2View3.setTextSize((int) (14f * activity.getScale()));
        t2View3.setTextColor(Color.rgb(34, 34, 34));
        t2View3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    //hide drawer
                    OmiseSearchFragment.this.drawer.closeDrawer(Gravity.LEFT);
                    //open web
                    OmiseSearchFragment.this.activity.openOmiseSearchWeb(RootActivityImpl.accountSettings.privacyPolicyUrl);
                }
            }
        });
        modePublish.addView(t2View3);

        TextView tViewLine7 = new TextView(getActivity());
        LinearLayout.LayoutParams tViewLayout7 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (1 * mPx));//ln
        tViewLine7.setBackgroundColor(Color.rgb(228, 228, 228));
        tViewLine7.setLayoutParams(tViewLayout7);
        tViewLine7.setText("");
        modePublish.addView(tViewLine7);

        TextView t2View4 = new TextView(getActivity());
        LinearLayout.LayoutParams t2ViewParam4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        t2ViewParam4.gravity = Gravity.LEFT;
        t2View4.setLayoutParams(t2ViewParam4);
        t2View4.setText(getResources().getString(R.string.app_search_drawer_inquiry));
        t2View4.setPadding(20 * mPx, 15 * mPx, 0, 15 * mPx);//pd - 20 15
        t2View4.setBackgroundColor(Color.rgb(255, 255, 255));
        t2View4.setTextSize((int) (14f * activity.getScale()));
        t2View4.setTextColor(Color.rgb(34, 34, 34));
        t2View4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;
                    Bundle param = new Bundle();
                    // Passes IS_APP_OMISE_SEARCH so the contact screen knows it was opened from
                    // here. The lock is cleared at the end of the handler.
                    param.putBoolean("IS_APP_OMISE_SEARCH", true);
                    OmiseSearchFragment.this.activity.navigate(fragmentTag, "move_contact", param);
                    OmiseSearchFragment.this.drawer.closeDrawer(Gravity.LEFT);
                    clickLocked = false;
                }
            }
        });
        modePublish.addView(t2View4);

        TextView tViewLine8 = new TextView(getActivity());
        LinearLayout.LayoutParams tViewLayout8 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (1 * mPx));//ln
        tViewLine8.setBackgroundColor(Color.rgb(228, 228, 228));
        tViewLine8.setLayoutParams(tViewLayout8);
        tViewLine8.setText("");
        modePublish.addView(tViewLine8);
    }

    /**
     * Reloads the stored favourites into the existing static list and gives the RecyclerView a new
     * adapter. It acts only when buildLayout found favourites, because only then is favouriteList
     * assigned.
     */
    public void refreshFavourites() {
        if (favouriteShops != null) {
            // Clearing first means entries removed from storage also disappear from the list. The
            // list object itself stays the same.
            favouriteShops.clear();

            AppStorage appStorage = AppStorage.getInstance(getContext());
            String favouriteStoreList = appStorage.getFavouriteStoreList();

            ArrayList<Shop> tmpList = (new Gson()).fromJson(favouriteStoreList, new TypeToken<List<Shop>>() {
            }.getType());
            // An empty or "null" stored list gives null, which leaves my shops empty.
            if (tmpList != null) {
                for (int i = 0; i < tmpList.size(); i++) {
                    favouriteShops.add(tmpList.get(i));
                }
            }

            // A new adapter over the refilled list redraws every row.
            adapter = new FavouriteShopAdapter2(favouriteShops);
            favouriteList.setAdapter(adapter);
        }
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String url) {
        // Scales so that the longer side equals 0.44 of the screen width, keeping the aspect
        // ratio. Smaller images are enlarged. With a screen width of 1000 and a 400x200 image,
        // maxOne is 440 and the scale is min(1.1, 2.2) = 1.1, giving 440x220. A null bitmap is
        // ignored, so the image box stays empty.
        if (bitmap != null) {
            int maxOne = (int) (0.44 * activity.getScreenWidth());
            float scale = Math.min((float) maxOne / bitmap.getWidth(),
                    (float) maxOne / bitmap.getHeight());
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);

            shopImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Modal error dialog with a single close button. The dialog can't be cancelled by back or by
     * touching outside, so closing it is the only way to clear clickLocked here.
     */
    public void showErrorDialog(String errStr) {
        String title = getResources().getString(R.string.error_title);
        String closestr = getResources().getString(R.string.dialog_button_close);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(errStr)
                .setPositiveButton(closestr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clickLocked = false;//再タップ有効
                    }
                })
                .show();
        alertDialog.setCancelable(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The tag is set before anything else so every command sent from this screen carries it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "OmiseSearchTopFragment";

        // The host activity is cast to RootActivityImpl; any other host fails here with
        // ClassCastException. Metrics are captured once, when there is no saved state or activity
        // hasn't been set yet.
        if (savedInstanceState == null || activity == null) {
            activity = (RootActivityImpl) getActivity();
            metrics = getActivity().getResources().getDisplayMetrics();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when there is no container to attach to.
        if (container == null) {
            return null;
        }

        // A view kept from an earlier onCreateView is reused. It must first be removed from its
        // old parent, because a view can have only one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            if (rootView == null) {
                // The first time only: inflate, create the image loader with this fragment as its
                // listener, show the loading dialog and start the delayed build in run().
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_top_omise_search, null);

                rootView.setBackgroundColor(Color.rgb(255, 255, 255));
                this.imageLoader = new ImageLoader(getActivity());
                this.imageLoader.setListener(this);
                activity.showLoadingDialog(true);
                (new Thread(this)).start();
            }

        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dropping the root view makes a build still waiting in run() return early instead of
        // touching a dead screen.
        if (rootView != null) {
            rootView = null;
        }

        // Marks the activity as no longer in search mode; onResume sets it back to true.
        activity.isSearchMode = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Undoes the back-finishes-the-app setting that onResume may have turned on.
        activity.finishOnBack = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSession appSession = AppSession.getInstance();
        // Builds a preferences file name as the login id, an underscore and the app id.
        String loginId = appSession.getLoginId() + "_" + activity.appId;
        getActivity().getSharedPreferences(loginId, Context.MODE_PRIVATE);
        // Returning to this screen clears any lock left by a tap that navigated away.
        clickLocked = false;
        if (activity != null) {
            activity.isFinishing = false;
            activity.clearPendingLoad();
            activity.isSearchMode = true;
            activity.callCount = 0;
            activity.setHeaderVisible(false);
            if (activity.headerFragment != null) {
                String favouriteStoreList = AppStorage.getInstance(activity.getApplicationContext()).getFavouriteStoreList();
                // Skipped when the stored text is "null" or empty, so drawerInteracted keeps its
                // value.
                if (!favouriteStoreList.equals("null") && favouriteStoreList.length() != 0) {
                    List<Shop> list = (new Gson()).fromJson(favouriteStoreList, new TypeToken<List<Shop>>() {
                    }.getType());

                    int i = 0;
                    // Linear search for the shop whose appId, as text, equals activity.appId. With
                    // stored appIds 12 and 34 and an activity.appId of "34", it stops at i = 1,
                    // below the size of 2, so the flag is untouched.
                    while (i < list.size()) {
                        if (String.valueOf(list.get(i).getAppId()).equals(activity.appId)) {
                            break;
                        }
                        i++;
                    }
                    // i reaches the list size only when no entry matched.
                    if (i == list.size()) { // store is not in favourite list
                        activity.drawerInteracted = false;
                    }
                }

                // Both branches use left button type 3; the right button type and style are 5 when
                // the drawer was interacted with and 4 otherwise.
                if (activity.drawerInteracted) {
                    activity.headerFragment.setLeftButtonType(3);
                    activity.headerFragment.setRightButtonType(5);
                    activity.headerFragment.setRightButtonStyle(5);
                } else {
                    activity.headerFragment.setLeftButtonType(3);
                    activity.headerFragment.setRightButtonType(4);
                    activity.headerFragment.setRightButtonStyle(4);
                }
            }

            // Back navigation inside the activity is turned off while this screen is shown.
            activity.moveBackAvailable = false;

            if (activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }

            // Without drawer interaction, back finishes the activity. onDestroyView turns this off
            // again.
            if (!activity.drawerInteracted) {
                activity.finishOnBack = true;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs on the thread started in onCreateView and waits 700 ms before posting the build to the
     * main thread, because views may only be touched there. If the sleep is interrupted, only the
     * stack trace is printed and nothing is posted.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(700);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The screen was closed (onDestroy dropped its views) before they were built.
                    if (rootView == null) return;
                    // buildLayout must come before buildLeftMenu, because it assigns the drawer
                    // field that buildLeftMenu reads.
                    buildLayout();
                    buildLeftMenu();
                    OmiseSearchFragment.this.activity.showLoadingDialog(false);
                    if (OmiseSearchFragment.this.activity != null && OmiseSearchFragment.this.activity.headerFragment != null) {
                        // Hides the header again once the screen is built, when the activity has a
                        // header fragment.
                        OmiseSearchFragment.this.activity.setHeaderVisible(false);
                    }

                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
