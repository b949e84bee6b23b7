/*
 * Drives the app's shop-search screens end to end under Robolectric. Each test starts the activity
 * through AppRun, reaches the search top either by launching or through the footer, then taps
 * views and waits with AppRun.runUntil until the fragments kept in RootActivityImpl fields resume.
 * The @Before method puts a JSON shop array into the server's data and fixes the GPS fix; @After
 * stops the run. Assertions read the on-screen rows, the static
 * RootActivityImpl.omiseSearchResults, the my-shop JSON kept in AppStorage and the server's
 * request log. Recursive helpers at the end find views in the trees and build shop JSON and
 * expected names.
 */
package jp.gartador.uesugishika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.uesugishika.adapter.ItemTouchHelperAdapter;
import jp.gartador.uesugishika.common.method.PageControlView;
import jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * The omise shop search (fragment/omise/): the search top OmiseSearchFragment that the start
 * shows first (branch type 3, fresh install), the result list, the refined search, the map, the
 * guide, the shop details with the web page and registering, and the editing of my shops, on
 * shops that the stand-in server gives. The phone stands in Nagaoka (37.40, 138.80); the phone
 * is xxhdpi (the app's layout sizes need 2x density or more) and short enough that the list's
 * first page does not reach the end of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h480dp-xxhdpi")
public class OmiseSearchTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own AppRun.
     */
    private final AppRun run = new AppRun();
    /**
     * Set only by launchToTop or openFromFooter, so each test must call one of them before it
     * reads the activity's fields.
     */
    private RootActivityImpl activity;

    /**
     * The server's shops: thirteen "上杉モータース" shops a little further north of the phone one
     * after the other, the odd ones with a shop code; the first five of category 5 (暮らし・生活),
     * the rest of 6 (グルメ); and two shops of category 8 (ショッピング) in Sado, out of the map's
     * first view. The start imports them from the CSV.
     */
    @Before
    public void startWithShops() {
        // The server starts before its data is filled, and the shops are added before any launch,
        // so the start's import sees all sixteen.
        run.startServer();
        JsonArray shops = new JsonArray();
        for (int i = 1; i <= 13; i++) {
            // Example: i=3 gives id 103, code "UM103", category 5 and latitude 37.406; i=6 gives
            // id 106, an empty code, category 6 and latitude 37.412. The thirteen latitudes run
            // from 37.402 to 37.426 at the phone's longitude.
            shops.add(shop(100 + i, name(i), i % 2 == 1 ? "UM" + (100 + i) : "", i <= 5 ? 5 : 6, 37.40 + i * 0.002, 138.80));
        }
        shops.add(shop(201, "佐渡タイヤ 両津店", "", 8, 38.08, 138.44));
        shops.add(shop(202, "佐渡タイヤ 相川店", "ST202", 8, 38.03, 138.24));
        // The shop whose name openFromFooter searches for. It is category 6 and matches neither
        // "モータース" nor the refined categories, and it lies far enough south to stay off the map's
        // first view.
        shops.add(shop(1, "越後タイヤ 上越店", "ET001", 6, 37.10, 138.25));
        // Takes the data object's monitor, the same lock the comma test holds when it appends a
        // shop.
        synchronized (run.server.data()) {
            run.server.data().add("shops", shops);
        }
        // The GPS provider is enabled and given a last-known fix, so the app can read a location
        // without one arriving; the fix shares the shops' longitude.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.40);
        here.setLongitude(138.80);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * The word matches only the thirteen numbered shops, and the first page holds ten of them, in
     * the order 1 to 10.
     */
    @Test
    public void searchesAWordAndListsTheMatchingShops() {
        OmiseSearchFragment top = launchToTop();
        RecyclerView list = search(top, "モータース");
        assertEquals(names(1, 10), listedNames());
        assertEquals(name(1), rowName(list.getChildAt(0)));
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void listsTheNextPageAsTheListScrollsAndGoesBackToTheTop() {
        OmiseSearchFragment top = launchToTop();
        RecyclerView list = search(top, "モータース");
        // A scroll far past the end brings the list's last row into view; the wait allows up to 5
        // s for the next three shops to be appended to the first ten.
        list.scrollBy(0, 100000);
        AppRun.pass(800);
        assertTrue(AppRun.runUntil(() -> list.getAdapter().getItemCount() == 13, 5000));
        assertEquals(names(1, 13), listedNames());
        list.scrollBy(0, 100000);
        // The condition never holds, so this only lets the main loop run for 200 ms; the false
        // result is ignored.
        AppRun.runUntil(() -> false, 200);
        assertEquals(name(13), rowName(list.getChildAt(list.getChildCount() - 1)));

        // The first clickable image in the list's navigation bar leads back; the list fragment is
        // then removed, so looking it up by its tag gives null.
        navigationIcon(activity.omiseSearchListShopFragment.getView(), R.id.frame_navigation, 0).performClick();
        assertTrue(AppRun.runUntil(() -> top.isResumed() && top.isVisible(), 5000));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_omise_search_list_shop"));
    }

    @Test
    public void refinesTheSearchToThePickedCategories() {
        OmiseSearchFragment top = launchToTop();
        search(top, "モータース");
        activity.omiseSearchListShopFragment.getView().findViewById(R.id.img_search).performClick();
        // More than seven grid cells must be laid out before the cells at positions 4 and 7 can be
        // read and clicked.
        assertTrue(AppRun.runUntil(() -> activity.omiseShopListFragment != null && activity.omiseShopListFragment.isResumed()
                && ((GridView) activity.omiseShopListFragment.getView().findViewById(R.id.grid_cate)).getChildCount() > 7, 5000));
        View refine = activity.omiseShopListFragment.getView();
        GridView grid = refine.findViewById(R.id.grid_cate);
        assertEquals("暮らし・生活", ((TextView) grid.getChildAt(4).findViewById(R.id.content_icon)).getText().toString());
        assertEquals("ショッピング", ((TextView) grid.getChildAt(7).findViewById(R.id.content_icon)).getText().toString());
        // The cells at positions 4 and 7 are the categories named in the checks above; those are
        // categories 5 and 8 of the server's shops.
        grid.performItemClick(grid.getChildAt(4), 4, 0);
        grid.performItemClick(grid.getChildAt(7), 7, 0);
        refine.findViewById(R.id.search).performClick();
        AppRun.pass(500);

        // The refined list replaces the refine screen, which must no longer be resumed.
        assertTrue(AppRun.runUntil(() -> activity.omiseSearchListShopFragment.isResumed()
                && activity.omiseSearchListShopFragment.getView() != null
                && !activity.omiseShopListFragment.isResumed(), 5000));
        // Shops 1 to 5 are category 5, and both Sado shops are category 8. The list search
        // includes them even though they lie outside the map's view.
        List<String> expected = names(1, 5);
        expected.addAll(Arrays.asList("佐渡タイヤ 両津店", "佐渡タイヤ 相川店"));
        assertEquals(expected, listedNames());
        // The category id is given as the assertion message, so a failure shows the stray
        // category.
        for (Shop shop : RootActivityImpl.omiseSearchResults.getShopList()) {
            assertTrue(shop.getIdCategory(), Arrays.asList("5", "8").contains(shop.getIdCategory()));
        }
        RecyclerView list = activity.omiseSearchListShopFragment.getView().findViewById(R.id.recycler_view);
        // The adapter must hold exactly the seven refined shops and have laid out at least one
        // row.
        assertTrue(AppRun.runUntil(() -> list.getAdapter().getItemCount() == 7 && list.getChildCount() > 0, 2000));
        assertEquals(name(1), rowName(list.getChildAt(0)));
    }

    @Test
    public void putsAMarkerAndABannerPerShopInViewOnTheMapAndABannerOpensItsShop() {
        OmiseSearchFragment top = launchToTop();
        List<View> buttons = new ArrayList<>();
        clickableImages(top.getView().findViewById(R.id.content), buttons);
        buttons.get(0).performClick(); // top_searchbtn_map
        AppRun.pass(500);
        assertTrue(AppRun.runUntil(() -> activity.omiseListFragment != null && activity.omiseListFragment.isResumed(), 5000));
        View map = activity.omiseListFragment.getView();
        ViewPager banners = map.findViewById(R.id.viewpager);
        // Each poll first runs the loop for 300 ms; the pager counts as ready once it is visible
        // and has built more than one page.
        assertTrue(AppRun.runUntil(() -> {
            AppRun.pass(300);
            return banners.getAdapter() != null && banners.getVisibility() == View.VISIBLE && banners.getChildCount() > 1;
        }, 10000));

        // The thirteen shops around the phone are in view, the two in Sado are not.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((MapView) map.findViewById(R.id.map_view)).getMapAsync(m -> googleMap[0] = m);
        // The map arrives through a callback, so a one-element array carries it out of the lambda.
        AppRun.runUntil(() -> googleMap[0] != null, 1000);
        // The map's string form holds a marker count; thirteen means only the shops around the
        // phone got markers.
        assertTrue(googleMap[0].toString(), googleMap[0].toString().contains("markers=13,"));
        assertEquals(13, banners.getAdapter().getCount());

        // Shop 1 has a shop code: its banner opens the registered shop's details.
        banner(banners, name(1)).performClick();
        // Shop 1 has the code UM101, so its banner leads to the registered-details tag.
        View registered = detailsView("fragment_omise_search_shop_details_registered");
        assertTrue(AppRun.texts(registered).contains(name(1)));
        // The first clickable image in the details' navi bar goes back to the map screen.
        navigationIcon(registered, R.id.navi, 0).performClick();
        assertTrue(AppRun.runUntil(() -> activity.omiseListFragment.isResumed(), 5000));
        // Shop 2 has none: the plain details.
        banner(banners, name(2)).performClick();
        // Shop 2 was given an empty code, so its banner leads to the plain-details tag instead.
        assertTrue(AppRun.texts(detailsView("fragment_omise_search_shop_details")).contains(name(2)));
    }

    @Test
    public void theGuidesPageControlFollowsItsPages() {
        OmiseSearchFragment top = launchToTop();
        navigationIcon(top.getView(), R.id.navigation, 0).performClick(); // the menu opens the top's drawer
        // Frames are drawn for a second so the drawer finishes opening and its entries report
        // isShown.
        AppRun.drawFrames(activity, 1000);
        TextView howTo = textView(top.getView(), activity.getString(R.string.app_search_drawer_how_to_use));
        assertTrue(howTo.isShown());
        howTo.performClick();
        assertTrue(AppRun.runUntil(() -> activity.omiseGuideFragment != null && activity.omiseGuideFragment.isResumed()
                && AppRun.find(activity.omiseGuideFragment.getView(), PageControlView.class) != null, 5000));
        View guide = activity.omiseGuideFragment.getView();
        ViewPager pages = guide.findViewById(R.id.viewPager);
        PageControlView dots = AppRun.find(guide, PageControlView.class);
        // The guide has seven pages and one dot for each; the first dot is selected on opening.
        assertEquals(7, pages.getAdapter().getCount());
        assertEquals(7, dots.getChildCount());
        assertEquals(0, selectedDot(dots));

        // The page turned to the fourth: its dot is the selected one.
        pages.setCurrentItem(3);
        // This only lets the pager's page change reach the dots before the selection is read.
        AppRun.runUntil(() -> false, 100);
        assertEquals(3, selectedDot(dots));
        // The last dot turns to the last page.
        dots.getChildAt(6).performClick();
        AppRun.runUntil(() -> false, 100);
        assertEquals(6, pages.getCurrentItem());
        assertEquals(6, selectedDot(dots));
    }

    @Test
    public void showsMyShopsDetailsItsWebPageAndRegistersIt() {
        // Saved before launch, so the top reads one my-shop row on its first build.
        saveMyShops("[" + myShop(103) + "]");
        OmiseSearchFragment top = launchToTop();
        RecyclerView myShops = top.getView().findViewById(R.id.favourite_shop_list);
        assertTrue(AppRun.runUntil(() -> myShops.getChildCount() == 1, 5000));
        myShops.getChildAt(0).findViewById(R.id.list_shop_frame).performClick();
        View details = detailsView("fragment_omise_search_shop_details_registered");
        // myShop(103) gives i=3, so the address ends "3丁目" and the phone is "0258-30-0" + 103 =
        // "0258-30-0103".
        assertTrue(AppRun.texts(details).containsAll(Arrays.asList(name(3), "新潟県長岡市大手通3丁目", "0258-30-0103")));

        // The reserve button opens the shop's web page; its back button returns to the details.
        List<View> buttons = new ArrayList<>();
        clickableImages(details.findViewById(R.id.content), buttons);
        // In the details' content, clickable image 1 is the reserve button and image 0 the
        // register button used below.
        buttons.get(1).performClick();
        assertTrue(AppRun.runUntil(() -> {
            Fragment web = activity.getSupportFragmentManager().findFragmentByTag("fragment_omise_search_web");
            return web != null && web.isResumed();
        }, 5000));
        View web = activity.getSupportFragmentManager().findFragmentByTag("fragment_omise_search_web").getView();
        // The web view's last loaded URL is the url field of the saved shop.
        assertEquals("https://uesugi-auto.example/shops/103", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
        navigationIcon(web, R.id.frame_navigation, 0).performClick();
        assertTrue(AppRun.runUntil(() -> activity.omiseDetailRegistered.isResumed(), 5000));

        // Registering loads the shop's app (1): its settings, then the start's requests again.
        int before = run.server.requests().size();
        buttons.get(0).performClick();
        assertTrue(AppRun.runUntil(() -> {
            List<String> after = run.server.requests().subList(before, run.server.requests().size());
            return after.contains("GET template/1/app_setting_1.dat 200") && after.contains("POST api/APPS_REQUEST 200");
        }, 10000));
    }

    @Test
    public void aSearchAfterANoMatchOnTheTopOpenedFromTheFooterListsTheShops() {
        // "札幌" matches no shop, so the search top shows the shop-code error instead of a list.
        OmiseSearchFragment top = openFromFooter();
        typeAndSearch(top, "札幌");
        String message = activity.getString(R.string.app_search_shopcode_error);
        assertTrue(AppRun.runUntil(() -> AppRun.alertShows(message), 5000));
        // Dismissing the alert with its positive button leaves the top ready for the next search.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        search(top, "モータース");
        assertEquals(names(1, 10), listedNames());
    }

    @Test
    public void reordersAndRemovesMyShopsAndSavesThemOnDone() {
        // My shops on the device; registering through shop 1 adds it at their end.
        saveMyShops("[" + myShop(101) + ", " + myShop(103) + ", " + myShop(105) + "]");
        // Three saved shops plus the one registered through openFromFooter make the four rows the
        // edit screen waits for.
        OmiseSearchFragment top = openFromFooter();
        List<View> buttons = new ArrayList<>();
        clickableImages(top.getView().findViewById(R.id.content), buttons);
        buttons.get(2).performClick(); // btn-edit
        assertTrue(AppRun.runUntil(() -> activity.omiseSearchEditShopFragment != null && activity.omiseSearchEditShopFragment.isResumed()
                && ((RecyclerView) activity.omiseSearchEditShopFragment.getView().findViewById(R.id.recycler_view)).getChildCount() == 4, 5000));
        View edit = activity.omiseSearchEditShopFragment.getView();
        RecyclerView rows = edit.findViewById(R.id.recycler_view);

        // The first shop dragged two rows down: the ItemTouchHelper moves it one row at a time.
        ItemTouchHelperAdapter adapter = (ItemTouchHelperAdapter) rows.getAdapter();
        // Worked order: [101,103,105] becomes [103,101,105] after the first move, then
        // [103,105,101], so the rows read 3, 5, 1.
        adapter.onItemMove(0, 1);
        adapter.onItemMove(1, 2);
        AppRun.runUntil(() -> false, 200);
        assertEquals(Arrays.asList(name(3), name(5), name(1)), Arrays.asList(rowName(rows.findViewHolderForAdapterPosition(0).itemView),
                rowName(rows.findViewHolderForAdapterPosition(1).itemView), rowName(rows.findViewHolderForAdapterPosition(2).itemView)));
        // The top row swiped open: its delete button removes it.
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        ((SwipeLayout) first.findViewById(R.id.swipe_layout)).open(false);
        first.findViewById(R.id.frame_delete).performClick();
        assertTrue(AppRun.runUntil(() -> rows.getChildCount() == 3, 2000));

        // "完了" is matched by its full text; the top then rebuilds its my-shop list from what was
        // saved.
        textView(edit, "完了").performClick();
        assertTrue(AppRun.runUntil(() -> top.isResumed()
                && ((RecyclerView) top.getView().findViewById(R.id.favourite_shop_list)).getChildCount() == 3, 5000));
        RecyclerView myShops = top.getView().findViewById(R.id.favourite_shop_list);
        List<Integer> saved = new ArrayList<>();
        // The stored my-shop JSON is read back as Shop objects, and their ids must match the
        // edited order.
        List<Shop> stored = new Gson().fromJson(AppStorage.getInstance(activity).getShopList(), new TypeToken<List<Shop>>() {}.getType());
        for (Shop shop : stored) saved.add(shop.getId());
        assertEquals(Arrays.asList(105, 101, 1), saved);
        assertEquals(Arrays.asList(name(5), name(1), "越後タイヤ 上越店"), Arrays.asList(rowName(myShops.getChildAt(0)),
                rowName(myShops.getChildAt(1)), rowName(myShops.getChildAt(2))));
    }

    @Test
    public void aShopWhoseNameHoldsACommaIsImportedAndFound() {
        synchronized (run.server.data()) {
            // Added before launch, so the start's import includes it. The comma inside the name
            // must not split the shop's fields.
            run.server.data().getAsJsonArray("shops").add(shop(203, "上越タイヤ, 高田店", "", 6, 37.11, 138.25));
        }
        // "高田店" occurs only in this shop's name, so the list holds exactly it.
        search(launchToTop(), "高田店");
        assertEquals(Arrays.asList("上越タイヤ, 高田店"), listedNames());
    }

    @Test
    public void anEmptyWordIsRefusedWithAnError() {
        OmiseSearchFragment top = launchToTop();
        // Two spaces count as no input: the top shows the no-input alert and opens no list.
        typeAndSearch(top, "  ");
        String message = activity.getString(R.string.app_search_no_input_2);
        assertTrue(AppRun.runUntil(() -> AppRun.alertShows(message), 5000));
        assertTrue(top.isResumed());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_omise_search_list_shop"));
    }

    @Test
    public void theLastPageAddsNoMoreRows() {
        OmiseSearchFragment top = launchToTop();
        RecyclerView list = search(top, "モータース");
        // Each pass scrolls to the end, then runs the loop for about a second so any page request
        // and reply can land.
        for (int i = 0; i < 3; i++) {
            list.scrollBy(0, 100000);
            AppRun.pass(800);
            AppRun.runUntil(() -> false, 200);
        }
        // The app asked for the page after the last one, which brought no shop.
        assertEquals(2, RootActivityImpl.omiseSearchResults.getCurrentPage());
        // Three scrolls still leave thirteen rows, with shop 13 as the last row on screen.
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals(names(1, 13), listedNames());
        assertEquals(name(13), rowName(list.getChildAt(list.getChildCount() - 1)));
    }

    // ---- the app's own way to the screens

    /** Launches the app; on a fresh install its first screen is the search top. */
    private OmiseSearchFragment launchToTop() {
        // Up to 30 s is allowed because the first start imports the shops. The top counts as ready
        // once its content has children.
        activity = run.launch();
        assertTrue(AppRun.runUntil(() -> activity.omiseSearchFragment2 != null && activity.omiseSearchFragment2.isResumed()
                && ((ViewGroup) activity.omiseSearchFragment2.getView().findViewById(R.id.content)).getChildCount() > 0, 30000));
        return activity.omiseSearchFragment2;
    }

    /**
     * A new member's way to the search top: through the shop "越後タイヤ 上越店" (app 1) and
     * registration to the top, whose footer button OMISE_SEARCH opens the search top.
     */
    private OmiseSearchFragment openFromFooter() {
        // AppRun.launchToTop goes through the named shop and registration. Footer button 0 then
        // opens the search top, which is read from the container.
        activity = run.launchToTop("越後タイヤ");
        AppRun.tapFooter(activity, 0);
        assertTrue(AppRun.runUntil(() -> AppRun.shown(activity, "MOVE_OMISE_SEARCH") && ((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container).getView().findViewById(R.id.content)).getChildCount() > 0, 10000));
        return (OmiseSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Types the word into the top's search field, taps it and waits for the list. */
    private RecyclerView search(OmiseSearchFragment top, String word) {
        typeAndSearch(top, word);
        // Waits until the list fragment is resumed and its recycler view has laid out at least one
        // row.
        assertTrue(AppRun.runUntil(() -> activity.omiseSearchListShopFragment != null && activity.omiseSearchListShopFragment.isResumed()
                && ((RecyclerView) activity.omiseSearchListShopFragment.getView().findViewById(R.id.recycler_view)).getChildCount() > 0, 5000));
        return activity.omiseSearchListShopFragment.getView().findViewById(R.id.recycler_view);
    }

    /** Types the word into the top's search field and taps the field's frame; the app searches 500 ms later. */
    private static void typeAndSearch(OmiseSearchFragment top, String word) {
        // Uses the first EditText in the top's view. The click goes to the field's parent frame,
        // which starts the search.
        EditText field = AppRun.find(top.getView(), EditText.class);
        field.setText(word);
        ((View) field.getParent()).performClick();
        AppRun.pass(500);
    }

    /** My shops, of the app 1. */
    private static void saveMyShops(String json) {
        // Writes the raw JSON to storage, so it must run before launch for the top to show these
        // shops.
        AppStorage.getInstance(RuntimeEnvironment.getApplication()).setShopList(json);
    }

    /**
     * Uses the app's Shop keys in camelCase, unlike the snake_case server rows. Example: id 105
     * gives i=5, the name of shop 5, "大手通5丁目" and "0258-30-0105".
     */
    private static String myShop(int id) {
        int i = id - 100;
        return "{\"id\": " + id + ", \"shopName\": \"" + name(i) + "\", \"address\": \"新潟県長岡市大手通" + i + "丁目\","
                + " \"phoneNumber\": \"0258-30-0" + id + "\", \"url\": \"https://uesugi-auto.example/shops/" + id + "\","
                + " \"shopCode\": \"UM" + id + "\", \"appId\": 1, \"idCategory\": \"5\"}";
    }

    /** The banner page of the shop of that name. */
    private static View banner(ViewPager banners, String name) {
        // Only the pages the ViewPager has built are searched. A shop whose page is not built yet
        // ends in the AssertionError.
        for (int i = 0; i < banners.getChildCount(); i++) {
            View page = banners.getChildAt(i);
            if (name.equals(((TextView) page.findViewById(R.id.shop_name)).getText().toString())) return page.findViewById(R.id.shop_banner);
        }
        throw new AssertionError("no banner of " + name);
    }

    /** The view of the details screen of that tag once it has built its content. */
    private View detailsView(String tag) {
        // Waits up to 5 s for the fragment with that tag to be resumed and to have filled its
        // content.
        assertTrue(AppRun.runUntil(() -> {
            Fragment details = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return details != null && details.isResumed()
                    && ((ViewGroup) details.getView().findViewById(R.id.content)).getChildCount() > 0;
        }, 5000));
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** An icon the screen added to its navigation bar, by the order it added them. */
    private static View navigationIcon(View screen, int barId, int index) {
        // The index counts the bar's clickable images in the depth-first order that
        // clickableImages collects them.
        List<View> buttons = new ArrayList<>();
        clickableImages(screen.findViewById(barId), buttons);
        return buttons.get(index);
    }

    /**
     * Visits a parent before its children, in child order. Only ImageViews that have a click
     * listener are collected, and they are added to the caller's list.
     */
    private static void clickableImages(View view, List<View> out) {
        if (view instanceof ImageView && view.hasOnClickListeners()) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickableImages(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The text view that shows that text. */
    private static TextView textView(View view, String text) {
        // Compares the whole text exactly and returns the first match, depth first. It returns
        // null when none is found, so a caller that clicks the result then fails with a
        // NullPointerException.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int selectedDot(PageControlView dots) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Each dot's background must be a GradientDrawable. The selected dot is the first
            // whose default fill color equals this constant, and -1 means none matches.
            if (((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor() == 0xFFFF6666) return i;
        }
        return -1;
    }

    /** The names of the shops the list holds, in its order. */
    private static List<String> listedNames() {
        List<String> names = new ArrayList<>();
        // Reads the static search results, not the views, so it includes rows that are not laid
        // out.
        for (Shop shop : RootActivityImpl.omiseSearchResults.getShopList()) names.add(shop.getShopName());
        return names;
    }

    private static String name(int i) {
        // Example: name(3) is "上杉モータース 第3店".
        return "上杉モータース 第" + i + "店";
    }

    /**
     * Both ends are included: names(1, 10) has ten names.
     */
    private static List<String> names(int from, int to) {
        List<String> names = new ArrayList<>();
        for (int i = from; i <= to; i++) names.add(name(i));
        return names;
    }

    private static String rowName(View row) {
        // A row's shop name is read from its text_detail view, in both list and edit rows.
        return ((TextView) row.findViewById(R.id.text_detail)).getText().toString();
    }


    /**
     * Uses the server's snake_case field names; the category is a number here, while the app's
     * Shop compares it as a string.
     */
    private static JsonObject shop(int id, String name, String code, int category, double latitude, double longitude) {
        JsonObject shop = new JsonObject();
        shop.addProperty("id", id);
        shop.addProperty("shop_name", name);
        shop.addProperty("shop_code", code);
        shop.addProperty("latitude", latitude);
        shop.addProperty("longitude", longitude);
        // The address uses id % 100, so ids 103 and 203 both give "3丁目".
        shop.addProperty("shop_address", "新潟県長岡市大手通" + (id % 100) + "丁目");
        // The tel is padded to four digits: id 1 gives "0258-30-0001" and id 103 gives
        // "0258-30-0103".
        shop.addProperty("shop_tel", String.format("0258-30-%04d", id));
        shop.addProperty("shop_url", "https://uesugi-auto.example/shops/" + id);
        shop.addProperty("category_id", category);
        return shop;
    }
}
