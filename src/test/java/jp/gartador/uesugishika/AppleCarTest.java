package jp.gartador.uesugishika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import jp.gartador.uesugishika.fragment.applecar.AppleCarSearchFragment;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * The apple car screens (the top AppleCarSearchFragment; the shop list AppleCarListShopFragment,
 * the guide AppGuideFragment, the shop details and the editing of my shops), opened from the
 * footer's APPLE_CAR button of the top that a new user reaches through the shop "越後タイヤ
 * 上越店", on shops that the stand-in server gives. The phone is xxhdpi (the app's layout sizes
 * need 2x density or more) and short enough that the list's first page does not reach the end
 * of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h480dp-xxhdpi")
public class AppleCarTest {
    private final AppRun run = new AppRun();
    private RootActivityImpl activity;

    /**
     * The server's shops: fifteen "上杉モータース" shops, numbered from the nearest to the app's
     * place (0, 0, where no location is known), and one other shop, nearer still, with the shop
     * code that lets a new user open its app (app 1); the start imports them from the CSV.
     */
    @Before
    public void startWithShops() {
        // The server must run before the shops go in and before the launch.
        run.startServer();
        JsonArray shops = new JsonArray();
        for (int i = 1; i <= 15; i++) {
            // Ids run 101 to 115, and the number gives the address and the phone; for example i =
            // 7 gives "0258-30-0007".
            shops.add(shop(100 + i, name(i), "ウエスギモータース", "新潟県長岡市大手通" + i + "丁目", String.format("0258-30-%04d", i), 37.2 - i * 0.01));
        }
        JsonObject first = shop(1, "越後タイヤ 上越店", "エチゴタイヤ", "新潟県上越市本町1丁目", "025-500-0200", 37.5);
        first.addProperty("shop_code", "ET001");
        shops.add(first);
        // The server reads its data on its own thread, so the write holds the same lock.
        synchronized (run.server.data()) {
            run.server.data().add("shops", shops);
        }
        // Only this shop's name holds the word, so the first open button found is this shop's.
        activity = run.launchToTop("越後タイヤ");
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void searchesAWordListsTheNextPageOnScrollingAndGoesBack() {
        AppleCarSearchFragment top = openTop();
        RecyclerView list = search(top, "モータース");
        // All fifteen "モータース" shops match, but the first page holds 10 of them.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(names(1, 10), listedNames());
        assertEquals(name(1), rowName(list.getChildAt(0)));

        // Scrolling far past the end reaches the last row, which asks for the next page; pass()
        // runs the delayed posts.
        list.scrollBy(0, 100000);
        AppRun.pass(800);
        assertTrue(AppRun.runUntil(() -> list.getAdapter().getItemCount() == 15, 5000));
        assertEquals(names(1, 15), listedNames());
        list.scrollBy(0, 100000);
        // Lets the second scroll settle; the result is not checked.
        AppRun.runUntil(() -> false, 200);
        assertEquals(name(15), rowName(list.getChildAt(list.getChildCount() - 1)));

        // Index 0 is the first clickable view in the list's navigation bar, its back button.
        navigationButton(activity.appleCarListShopFragment.getView(), R.id.frame_navigation, 0).performClick();
        assertTrue(AppRun.runUntil(() -> top.isResumed() && top.isVisible(), 5000));
        // Going back removes the list, not just hides it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_apple_car_list_shop"));
        // The list hid the footer; the top shows it again.
        assertTrue(activity.footerFragment.isVisible());
        // The header's menu button shows its art again, not its word.
        assertEquals("", ((Button) activity.findViewById(R.id.nav_header_left_button)).getText().toString());
    }

    @Test
    public void showsTheGuidesSevenPagesWithTheirDotsAndClosesOnStartAndSkip() {
        AppleCarSearchFragment top = openTop();
        top.getView().findViewById(R.id.btn_guide).performClick();
        ViewGroup frame = guideFrame();
        // The guide draws its own bar: the app's header is hidden.
        assertTrue(AppRun.runUntil(() -> !activity.findViewById(R.id.nav_header_title).isShown(), 5000));
        ViewPager pager = frame.findViewById(R.id.viewPager);
        assertEquals(7, pager.getAdapter().getCount());
        List<PageControlView> dotRows = new ArrayList<>();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof PageControlView) dotRows.add((PageControlView) frame.getChildAt(i));
        }
        // Exactly one row of dots, as a direct child of the frame.
        assertEquals(1, dotRows.size());
        PageControlView dots = dotRows.get(0);
        assertEquals(7, dots.getChildCount());
        assertEquals(0, selectedDot(dots));
        // The button is the frame's last child. Its art is told apart by the centre pixel,
        // compared against the file the app unpacked.
        ImageView button = (ImageView) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(artColour("appguide_btn_skip.png"), centreColour(button));

        // The last dot turns to the last page, where the button starts the app.
        dots.getChildAt(6).performClick();
        AppRun.drawFrames(activity, 1000);
        assertTrue(AppRun.runUntil(() -> pager.getCurrentItem() == 6
                && centreColour(button) == artColour("appguide_btn_start.png"), 5000));
        assertEquals(6, selectedDot(dots));
        button.performClick();
        assertTrue(AppRun.runUntil(() -> top.isResumed() && top.isVisible(), 5000));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_apple_car_guide"));

        // On the first page the same button skips the guide.
        top.getView().findViewById(R.id.btn_guide).performClick();
        ViewGroup again = guideFrame();
        ImageView skip = (ImageView) again.getChildAt(again.getChildCount() - 1);
        assertEquals(artColour("appguide_btn_skip.png"), centreColour(skip));
        skip.performClick();
        assertTrue(AppRun.runUntil(() -> top.isResumed() && top.isVisible(), 5000));
    }

    @Test
    public void showsAListedShopsDetailsAndMyShopsRegisteredDetails() {
        // idCategory is a string here, while the server sends category_id as a number.
        saveMyShops("[{\"id\": 103, \"shopName\": \"上杉モータース 第3店\", \"address\": \"新潟県長岡市大手通3丁目\","
                + " \"phoneNumber\": \"0258-30-0003\", \"shopCode\": \"UM103\", \"appId\": 1, \"idCategory\": \"5\"}]");
        AppleCarSearchFragment top = openTop();
        // Only name(2) holds "第2店"; "第12店" does not contain it.
        RecyclerView list = search(top, "第2店");
        assertEquals(Arrays.asList(name(2)), listedNames());
        list.getChildAt(0).findViewById(R.id.list_shop_frame).performClick();
        View details = detailsView("fragment_apple_car_shop_details");
        assertTrue(AppRun.texts(details).containsAll(Arrays.asList(name(2), "新潟県長岡市大手通2丁目", "0258-30-0002")));
        // Index 0 of the details' own bar is its back button.
        navigationButton(details, R.id.navi, 0).performClick();
        assertTrue(AppRun.runUntil(() -> activity.appleCarListShopFragment.isResumed(), 5000));

        // My shop on the top has its shop code: its details are the registered shop's.
        navigationButton(activity.appleCarListShopFragment.getView(), R.id.frame_navigation, 0).performClick();
        assertTrue(AppRun.runUntil(() -> top.isResumed(), 5000));
        RecyclerView myShops = top.getView().findViewById(R.id.recycler_view);
        // The first row of my shops is the saved shop 103.
        myShops.getChildAt(0).findViewById(R.id.list_shop_frame).performClick();
        View registered = detailsView("fragment_apple_car_shop_details_registered");
        assertTrue(AppRun.texts(registered).containsAll(Arrays.asList(name(3), "新潟県長岡市大手通3丁目", "0258-30-0003")));
        // The details show their own bar only: the app's header is hidden.
        assertTrue(AppRun.runUntil(() -> !activity.findViewById(R.id.nav_header_title).isShown(), 5000));
    }

    @Test
    public void showsASavedShopWithoutAMemberNumberAmongMyShops() {
        // The device holds no member number for the app 2.
        saveMyShops("[{\"id\": 104, \"shopName\": \"" + name(4) + "\", \"shopCode\": \"UM104\", \"appId\": 2}]");
        AppleCarSearchFragment top = openTop();
        RecyclerView myShops = top.getView().findViewById(R.id.recycler_view);
        assertTrue(AppRun.runUntil(() -> activity.downloadFinished && myShops.getChildCount() == 1, 5000));
        // The rows look up their badges 500 ms after they show.
        AppRun.pass(1000);
        assertEquals(name(4), rowName(myShops.getChildAt(0)));
        TextView badge = myShops.getChildAt(0).findViewById(R.id.txt_badge);
        // A zero count is kept as "0" but hidden.
        assertEquals("0", badge.getText().toString());
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void opensAgainFromTheFooterAfterMyCar() {
        AppleCarSearchFragment top = openTop();
        // Index 3 is MYCARDATA. My car replaces the top, so the top is no longer added.
        AppRun.tapFooter(activity, 3);
        assertTrue(AppRun.runUntil(() -> {
            Fragment myCar = activity.getSupportFragmentManager().findFragmentByTag("MOVE_MYCARDATA");
            return !top.isAdded() && myCar != null && myCar.isResumed()
                    && ((ViewGroup) myCar.getView().findViewById(R.id.mycar_login_frame)).getChildCount() > 0;
        }, 10000));
        // The same fragment comes back on the next APPLE_CAR tap, not a new one.
        assertEquals(top, openTop());
    }

    @Test
    public void reordersAndRemovesMyShopsAndSavesThemOnDone() {
        saveMyShops("[" + myShop(101) + ", " + myShop(102) + ", " + myShop(103) + "]");
        AppleCarSearchFragment top = openTop();
        top.getView().findViewById(R.id.btn_edit).performClick();
        assertTrue(AppRun.runUntil(() -> activity.appleCarEditShopFragment != null
                && activity.appleCarEditShopFragment.isResumed(), 5000));
        View edit = activity.appleCarEditShopFragment.getView();
        RecyclerView rows = edit.findViewById(R.id.recycler_view);
        assertTrue(AppRun.runUntil(() -> rows.getChildCount() == 3, 5000));

        // The first shop dragged two rows down: the ItemTouchHelper moves it one row at a time.
        ItemTouchHelperAdapter adapter = (ItemTouchHelperAdapter) rows.getAdapter();
        // 101, 102, 103 becomes 102, 101, 103 and then 102, 103, 101.
        adapter.onItemMove(0, 1);
        adapter.onItemMove(1, 2);
        AppRun.runUntil(() -> false, 200);
        assertEquals(Arrays.asList(name(2), name(3), name(1)), Arrays.asList(rowName(rows.findViewHolderForAdapterPosition(0).itemView),
                rowName(rows.findViewHolderForAdapterPosition(1).itemView), rowName(rows.findViewHolderForAdapterPosition(2).itemView)));
        // The delete button that a swipe uncovers removes the row now on top, the second shop.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.frame_delete).performClick();
        assertTrue(AppRun.runUntil(() -> rows.getChildCount() == 2, 2000));

        TextView done = (TextView) navigationButton(edit, R.id.frame_navigation, 0);
        assertEquals("完了", done.getText().toString());
        done.performClick();
        assertTrue(AppRun.runUntil(() -> top.isResumed()
                && ((RecyclerView) top.getView().findViewById(R.id.recycler_view)).getChildCount() == 2, 5000));
        RecyclerView myShops = top.getView().findViewById(R.id.recycler_view);
        List<Integer> saved = new ArrayList<>();
        // Read back from the device storage to show that the order and the removal were saved by
        // done, not only shown.
        List<Shop> stored = new Gson().fromJson(AppStorage.getInstance(activity).getShopList(), new TypeToken<List<Shop>>() {}.getType());
        for (Shop shop : stored) saved.add(shop.getId());
        assertEquals(Arrays.asList(103, 101), saved);
        assertEquals(Arrays.asList(name(3), name(1)), Arrays.asList(rowName(myShops.getChildAt(0)), rowName(myShops.getChildAt(1))));
    }

    @Test
    public void anEmptyWordListsEveryShopAndAWordWithoutShopsIsRefused() {
        AppleCarSearchFragment top = openTop();
        // An empty word matches all 16 shops. The first page of 10 is the other shop followed by
        // shops 1 to 9.
        search(top, "");
        List<String> expected = new ArrayList<>(Arrays.asList("越後タイヤ 上越店"));
        expected.addAll(names(1, 9));
        assertEquals(expected, listedNames());

        navigationButton(activity.appleCarListShopFragment.getView(), R.id.frame_navigation, 0).performClick();
        assertTrue(AppRun.runUntil(() -> top.isResumed(), 5000));
        // No shop's name, kana or address holds "佐渡".
        typeAndSearch(top, "佐渡");
        String message = activity.getString(R.string.app_search_shopcode_error);
        assertTrue(AppRun.runUntil(() -> AppRun.alertShows(message), 5000));
        assertTrue(top.isResumed());
        // A refused word opens no list.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_apple_car_list_shop"));
    }

    // ---- the app's own way to the screens

    /** Taps the footer's APPLE_CAR button (footer_item2) until the top shows. */
    private AppleCarSearchFragment openTop() {
        AppRun.tapFooter(activity, 1);
        assertTrue(AppRun.runUntil(() -> activity.appleCarBackFragment != null && activity.appleCarBackFragment.isResumed(), 10000));
        return activity.appleCarBackFragment;
    }

    /** Types the word into the top's search field, taps search and waits for the list. */
    private RecyclerView search(AppleCarSearchFragment top, String word) {
        typeAndSearch(top, word);
        assertTrue(AppRun.runUntil(() -> activity.appleCarListShopFragment != null && activity.appleCarListShopFragment.isResumed()
                && ((RecyclerView) activity.appleCarListShopFragment.getView().findViewById(R.id.recycler_view)).getChildCount() > 0, 5000));
        return activity.appleCarListShopFragment.getView().findViewById(R.id.recycler_view);
    }

    /** Types the word into the top's search field and taps search; the app searches 500 ms later. */
    private static void typeAndSearch(AppleCarSearchFragment top, String word) {
        ((EditText) top.getView().findViewById(R.id.search_word)).setText(word);
        top.getView().findViewById(R.id.btn_search).performClick();
        AppRun.pass(500);
    }

    /** The guide's frame (pager, dots and button) once the guide has built it. */
    private ViewGroup guideFrame() {
        assertTrue(AppRun.runUntil(() -> activity.appleCarGuideFragmentNew != null && activity.appleCarGuideFragmentNew.isResumed()
                && ((ViewGroup) activity.appleCarGuideFragmentNew.getView().findViewById(R.id.guide_frame)).getChildCount() > 2, 5000));
        return activity.appleCarGuideFragmentNew.getView().findViewById(R.id.guide_frame);
    }

    /** The view of the details screen of that tag once it has built its content. */
    private View detailsView(String tag) {
        assertTrue(AppRun.runUntil(() -> {
            Fragment details = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return details != null && details.isResumed()
                    && ((ViewGroup) details.getView().findViewById(R.id.content)).getChildCount() > 0;
        }, 5000));
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** A button the screen added to its navigation bar, by the order it added them. */
    private static View navigationButton(View screen, int barId, int index) {
        List<View> buttons = new ArrayList<>();
        ViewGroup bar = screen.findViewById(barId);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Only views with click listeners count, so titles and spacers do not shift the index.
            // An index past the buttons throws.
            if (bar.getChildAt(i).hasOnClickListeners()) buttons.add(bar.getChildAt(i));
        }
        return buttons.get(index);
    }

    /** My shops, saved on the device. */
    private void saveMyShops(String json) {
        AppStorage.getInstance(RuntimeEnvironment.getApplication()).setShopList(json);
    }

    private static String myShop(int id) {
        // Ids 101 to 115 map to shops 1 to 15. For example, 103 gives "上杉モータース 第3店", "UM103" and
        // 大手通3丁目, which match the server's shop 103.
        int i = id - 100;
        return "{\"id\": " + id + ", \"shopName\": \"" + name(i) + "\", \"address\": \"新潟県長岡市大手通" + i + "丁目\","
                + " \"shopCode\": \"UM" + id + "\", \"appId\": 1, \"idCategory\": \"5\"}";
    }

    /** The names of the shops the list holds, in its order. */
    private static List<String> listedNames() {
        List<String> names = new ArrayList<>();
        // Reads the app's static search results, which hold every page loaded so far, not only the
        // rows laid out.
        for (Shop shop : RootActivityImpl.appleCarSearchResults.getShopList()) names.add(shop.getShopName());
        return names;
    }

    private static String name(int i) {
        return "上杉モータース 第" + i + "店";
    }

    private static List<String> names(int from, int to) {
        List<String> names = new ArrayList<>();
        for (int i = from; i <= to; i++) names.add(name(i));
        return names;
    }

    private static String rowName(View row) {
        return ((TextView) row.findViewById(R.id.text_detail)).getText().toString();
    }


    private static int selectedDot(PageControlView dots) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            // -1 when no dot has the selected colour. Every dot background must be a
            // GradientDrawable.
            if (((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor() == 0xFFFF6666) return i;
        }
        return -1;
    }

    private static int centreColour(ImageView view) {
        // Throws unless the view shows a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The centre colour of the guide's art, as the app unpacked it. */
    private int artColour(String name) {
        // decodeFile gives null when the app has not unpacked the art, and getPixel then throws.
        Bitmap bitmap = BitmapFactory.decodeFile(activity.getCommonPath() + "omiseapp/" + name);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static JsonObject shop(int id, String name, String kana, String address, String tel, double latitude) {
        JsonObject shop = new JsonObject();
        shop.addProperty("id", id);
        shop.addProperty("shop_name", name);
        shop.addProperty("kana", kana);
        shop.addProperty("latitude", latitude);
        // Every shop shares this longitude, so the shops differ in place only by latitude.
        shop.addProperty("longitude", 138.8);
        shop.addProperty("shop_address", address);
        shop.addProperty("shop_tel", tel);
        shop.addProperty("category_id", 5);
        return shop;
    }
}
