package jp.gartador.uesugishika;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.time.Duration;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.gartador.uesugishika.shop.AppSession;
import standin.StandInServer;

/**
 * Test helper: the stand-in server on this machine and the app launched from its launcher intent,
 * with the main looper run while the app's own threads work.
 */
public class AppRun {
    public final StandInServer server;
    public ActivityController<RootActivityImpl> controller;

    public AppRun() {
        try {
            server = new StandInServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the server and points the app's server setting at it. */
    public AppRun startServer() {
        try {
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set only after start(), so url() names the running server. Call this before launch() so
        // the app starts against this server.
        System.setProperty(AppSession.SERVER_URL_PROPERTY, server.url());
        return this;
    }

    /** Launches the activity the way the launcher does, with the permissions it asks for granted. */
    public RootActivityImpl launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its start already finds them held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, resume and visible, so the returned activity is already
        // resumed.
        controller = Robolectric.buildActivity(RootActivityImpl.class, intent).setup();
        return controller.get();
    }

    /**
     * A new user's way to the top screen: launches the app, searches the word on the shop search
     * top, taps the open button of the first found shop that shows one (the shop's app loads, and
     * the start runs again as a member), taps the registration screen's button (the server
     * registers a new user) and waits until the top shows with its header and footer.
     */
    public RootActivityImpl launchToTop(String word) {
        RootActivityImpl activity = launch();
        assertTrue(runUntil(() -> activity.omiseSearchFragment2 != null && activity.omiseSearchFragment2.isResumed()
                && ((ViewGroup) activity.omiseSearchFragment2.getView().findViewById(R.id.content)).getChildCount() > 0, 30000));
        EditText field = find(activity.omiseSearchFragment2.getView(), EditText.class);
        field.setText(word);
        ((View) field.getParent()).performClick();
        // Moves the looper clock past delayed posts; the sleeps in runUntil never move it.
        pass(500);
        assertTrue(runUntil(() -> activity.omiseSearchListShopFragment != null && activity.omiseSearchListShopFragment.isResumed()
                && ((RecyclerView) activity.omiseSearchListShopFragment.getView().findViewById(R.id.recycler_view)).getChildCount() > 0, 5000));
        RecyclerView found = activity.omiseSearchListShopFragment.getView().findViewById(R.id.recycler_view);
        // Only rows laid out as children are checked. If none shows its open button, nothing is
        // tapped and the wait for registration fails after 30 s.
        for (int i = 0; i < found.getChildCount(); i++) {
            View open = found.getChildAt(i).findViewById(R.id.img_button);
            if (open.isShown()) {
                open.performClick();
                break;
            }
        }
        assertTrue(runUntil(() -> shown(activity, "fragment_registration"), 30000));
        View regist = activity.findViewById(R.id.btn_regist);
        assertTrue(regist.isShown());
        regist.performClick();
        assertTrue(runUntil(() -> topShown(activity), 30000));
        // The registration's last answers (its end step runs once per answer) come in meanwhile.
        runUntil(() -> false, 1500);
        pass(1000);
        return activity;
    }

    /** Restarts the app from its launcher intent; a registered member's start ends on the top. */
    public RootActivityImpl restart() {
        // The old activity is fully destroyed before launch() replaces controller with the new
        // one.
        controller.pause().stop().destroy();
        RootActivityImpl activity = launch();
        assertTrue(runUntil(() -> topShown(activity), 30000));
        pass(1000);
        return activity;
    }

    /**
     * The server's record of the member that the app registered, live: a test changes it under
     * synchronized (server.data()).
     */
    public JsonObject user() {
        // Gson gives null here when the server holds no record under that user id.
        return server.data().getAsJsonObject("users").getAsJsonObject(RootActivityImpl.userInfo.getUserId());
    }

    /** Gives the server's record of the registered member these fields (a JSON object). */
    public void giveUser(String fields) {
        // One lock over all the fields, so the server thread sees either none of them or all of
        // them.
        synchronized (server.data()) {
            // A field that is already present is replaced. A string that is not a JSON object
            // throws.
            for (Map.Entry<String, JsonElement> field : JsonParser.parseString(fields).getAsJsonObject().entrySet()) {
                user().add(field.getKey(), field.getValue());
            }
        }
    }

    /** True while the content area shows the top ("fragment_top") with the header and footer. */
    public static boolean topShown(RootActivityImpl activity) {
        return shown(activity, "fragment_top") && activity.footerFragment.isVisible()
                && activity.findViewById(R.id.nav_header_left_button).isShown();
    }

    /** True while the content area shows the resumed screen of that tag. */
    public static boolean shown(RootActivityImpl activity, String tag) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return screen != null && tag.equals(screen.getTag()) && screen.isResumed();
    }

    /**
     * Taps the footer button at that place, which must be shown: 0 OMISE_SEARCH, 1 APPLE_CAR,
     * 2 MEMBER, 3 MYCARDATA, 4 SETTING.
     */
    public static void tapFooter(Activity activity, int index) {
        // Expects every footer item to be a ViewGroup whose first child is the button. An index
        // past the items throws.
        View button = ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.footer_bar_items)).getChildAt(index)).getChildAt(0);
        assertTrue(button.isShown());
        button.performClick();
    }

    /** Lets the main looper's clock run on by ms, for the app's delayed posts and animations. */
    public static void pass(long ms) {
        // Runs every task due up to the new clock time. No real time passes, so the app's own
        // threads get none from this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets the clock run on by ms while the window draws a frame every 16 ms, as a screen does:
     * the drawer slides and the pager turns only as they are drawn.
     */
    public static void drawFrames(Activity activity, long ms) {
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out window, because createBitmap throws on a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // One frame every 16 ms, so 1000 ms draws 63 frames and moves the clock 1008 ms.
        for (long t = 0; t < ms; t += 16) {
            root.draw(canvas);
            pass(16);
        }
    }

    /** True while the latest alert dialog shows that message. */
    public static boolean alertShows(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && message.equals(String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()));
    }

    /** The first view of that type under the view, in layout order. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children. The view itself counts. Null when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; false when it has not after the timeout. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        // The timeout is wall-clock time, not looper time. idle() runs only what is due on the
        // looper clock, and the sleeps leave that clock where it is. Delayed posts need pass().
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        // One last idle and check, so a condition met during the final sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The texts of every TextView under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Buttons and EditTexts are TextViews too, so their texts are included.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    public void stop() {
        // controller is null when launch() never ran.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        // Cleared so a later test cannot reach this stopped server.
        System.clearProperty(AppSession.SERVER_URL_PROPERTY);
    }
}
