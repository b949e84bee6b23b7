/*
 * Robolectric tests that run the app end to end against a local server started through AppRun.
 * Each test starts that server, or points the server URL property at a port with no listener, and
 * then launches RootActivityImpl. It waits for screens with runUntil, drawFrames and pass, and
 * checks both the views and the request log the server keeps. The server's data object is shared:
 * tests read it to build what they expect, and may edit it under its lock before launch. tearDown
 * stops the run after each test.
 */
package jp.gartador.uesugishika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.uesugishika.fragment.omise.OmiseSearchFragment;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.storage.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own AppRun, server
     * and activity controller.
     */
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        // @After runs even when the test throws, so a started server is always stopped before the
        // next test.
        run.stop();
    }

    @Test
    public void aNewUserFindsAShopOpensItsAppAndReachesTheTopWithTheServersMenu() {
        run.startServer();
        final RootActivityImpl activity = run.launchToTop("上杉");
        // The request log is turned to text once so a failed check prints every request the app
        // made.
        String requests = run.server.requests().toString();
        assertTrue(requests, requests.contains("POST api/APPS_REQUEST 200") && requests.contains("POST api/MENU_REQUEST 200"));
        // The template and the common files are unpacked under the app's folder.
        File base = new File(activity.getExternalFilesDir(null), activity.getString(R.string.app_name) + "_1");
        assertTrue(new File(base, "template/ja/drawer_menu_setting.png").isFile());
        assertTrue(new File(base, "common/ja").isDirectory());

        // The top's menu button opens the drawer, which lists the buttons of the server's settings once each.
        activity.findViewById(R.id.nav_header_left_button).performClick();
        // The drawer slides open by animation, so frames are drawn before isDrawerOpen is read.
        AppRun.drawFrames(activity, 1000);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
        JsonObject settings = run.server.data().getAsJsonObject("settings");
        List<String> rows = new ArrayList<>();
        // Expected rows are the two footer items and the four menu buttons of the server settings,
        // in this order; a key missing from settings throws here rather than giving a row.
        for (String key : new String[] {"footer_item1", "footer_item3", "menu_button1", "menu_button2", "menu_button3", "menu_button4"}) {
            rows.add(settings.get(key).getAsString());
        }
        assertEquals(rows, activity.commonDialogHelper.getmSlideMenuContents());
        ListView list = AppRun.find(activity.findViewById(R.id.left_drawer_linear), ListView.class);
        // Equal lists plus an adapter count of the same size means each settings button shows once
        // in the drawer.
        assertEquals(rows.size(), list.getAdapter().getCount());

        // Its first row opens the shop search top over the top.
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.drawer_cell_frame)).getChildAt(0).performClick();
        AppRun.drawFrames(activity, 1000);
        // The fragment swap is not immediate, so runUntil polls for up to 5000 ms; the fragment
        // must also be resumed before its views are read.
        assertTrue(AppRun.runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OmiseSearchFragment
                && activity.getSupportFragmentManager().findFragmentById(R.id.container).isResumed(), 5000));
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
        // My shops list the shop whose app the member opened.
        assertTrue(AppRun.runUntil(() -> ((RecyclerView) activity.findViewById(R.id.favourite_shop_list)).getAdapter() != null, 5000));
        RecyclerView myShops = activity.findViewById(R.id.favourite_shop_list);
        // Exactly one shop is listed, the one opened during launch.
        assertEquals(1, myShops.getAdapter().getItemCount());
        assertTrue(AppRun.texts(myShops).toString(), AppRun.texts(myShops).contains("上杉オート 春日山店"));
    }

    @Test
    public void aDrawerWebEntryWhoseLockFieldIsEmptyOpensTheAppsLink() {
        run.startServer();
        // The entry is written under the data object's lock and before launch, so the settings the
        // app fetches already hold it.
        synchronized (run.server.data()) {
            run.server.data().getAsJsonObject("settings").addProperty("menu_button1", "WEB,,,,MENU,NONE");
        }
        RootActivityImpl activity = run.launchToTop("上杉");
        activity.findViewById(R.id.nav_header_left_button).performClick();
        AppRun.drawFrames(activity, 1000);
        ListView list = AppRun.find(activity.findViewById(R.id.left_drawer_linear), ListView.class);
        // The row is found by the entry's raw text, since the drawer keeps the order of the
        // helper's list.
        int row = activity.commonDialogHelper.getmSlideMenuContents().indexOf("WEB,,,,MENU,NONE");
        ((ViewGroup) list.getChildAt(row).findViewById(R.id.drawer_cell_frame)).getChildAt(0).performClick();
        AppRun.drawFrames(activity, 1000);
        assertTrue(AppRun.runUntil(() -> AppRun.shown(activity, "fragment_web"), 5000));
        WebView web = AppRun.find(activity.getSupportFragmentManager().findFragmentById(R.id.container).getView(), WebView.class);
        // The expected address is the app's logo_link in the server data, read after the page has
        // loaded.
        String link = run.server.data().getAsJsonObject("app").get("logo_link").getAsString();
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aNewUserIsRegisteredOnTheServerAndARestartOpensTheTop() {
        run.startServer();
        RootActivityImpl activity = run.launchToTop("上杉");
        JsonObject users = run.server.data().getAsJsonObject("users");
        String id = RootActivityImpl.userInfo.getUserId();
        // keySet printed as "[id]" means the server holds exactly one user, the one the app
        // stored.
        assertEquals("[" + id + "]", users.keySet().toString());
        assertEquals(id, AppStorage.getInstance(activity).getUserId(RootActivityImpl.accountSettings.getAccountId()));

        // After restart, the same id and still one user show that a second start reuses the stored
        // id instead of registering again.
        run.restart();
        assertEquals(id, RootActivityImpl.userInfo.getUserId());
        assertEquals(1, run.server.data().getAsJsonObject("users").size());
    }

    @Test
    public void aNewPushTokenAfterTheAppWasLeftAndOpenedAgainIsSentOnce() {
        run.startServer();
        RootActivityImpl activity = run.launchToTop("上杉");
        // Pause, stop, restart, start and resume walk the activity through leaving the app and
        // opening it again.
        run.controller.pause().stop().restart().start().resume();
        // A condition that never holds makes runUntil wait the full 2000 ms, so requests from
        // reopening finish before the count is taken.
        AppRun.runUntil(() -> false, 2000);
        int before = updates();
        // The push service announces a new token.
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".broadcastToken"));
        AppRun.runUntil(() -> false, 2000);
        assertEquals(before + 1, updates());
    }

    private int updates() {
        // Only exact log lines count, so an update the server did not answer with 200 is not
        // counted.
        return Collections.frequency(run.server.requests(), "POST api/USER_UPDATE_REQUEST 200");
    }

    @Test
    public void backClosesTheAppOnTheFirstScreenAndOnTheTopAndReturnsToTheTopFromAScreen() {
        run.startServer();
        RootActivityImpl first = run.launch();
        // Without a chosen shop, the first launch ends on the shop search top; 30000 ms allows for
        // the first downloads.
        assertTrue(AppRun.runUntil(() -> AppRun.shown(first, "fragment_omise_search_top"), 30000));
        AppRun.pass(1000);
        pressBack(first);
        assertTrue(first.isFinishing());

        RootActivityImpl activity = run.launchToTop("上杉");
        // The wait also needs setting_frame to have children, so Back is pressed on a filled
        // screen.
        AppRun.tapFooter(activity, 4);
        assertTrue(AppRun.runUntil(() -> activity.settingFragment != null && activity.settingFragment.isResumed()
                && ((ViewGroup) activity.settingFragment.getView().findViewById(R.id.setting_frame)).getChildCount() > 0, 10000));
        pressBack(activity);
        assertTrue(AppRun.runUntil(() -> AppRun.topShown(activity), 5000));
        // The first Back from a screen returns to the top without finishing; the second, on the
        // top, finishes.
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    /** The Back key pressed and released, as the window hands it to the activity. */
    private static void pressBack(RootActivityImpl activity) {
        // Down and up are both sent, since an activity's default Back handling runs on key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRun.pass(500);
    }

    @Test
    public void withoutTheServerTheFirstRequestFailsWithAnErrorThatClosesTheApp() {
        // Nothing listens on the port the setting names.
        System.setProperty(AppSession.SERVER_URL_PROPERTY, "http://127.0.0.1:9/");
        // The property is set before launch so the session reads the unreachable URL.
        final RootActivityImpl activity = run.launch();
        assertTrue(AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_error_mes), message.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // runUntil's result is not checked here; the assertion that follows does that.
        AppRun.runUntil(activity::isFinishing, 1000);
        assertTrue(activity.isFinishing());
    }
}
