package jp.gartador.uesugishika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.uesugishika.fragment.ticket.TicketDetailFragment;
import jp.gartador.uesugishika.shop.AppSession;

/**
 * The ticket screen (TicketDetailFragment), opened by a ticket push delivered to the app on its
 * top, on the tickets of the member that the app registered.
 */
@RunWith(RobolectricTestRunner.class)
// A tall phone of the 1080-px width the art is drawn for: the ticket list shows whole.
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class TicketTest {
    private final AppRun run = new AppRun();
    private RootActivityImpl activity;

    /**
     * A new member reaches the top (AppRun.launchToTop); the server then gives the member ticket
     * 5, an oil change ticket (kind 1 of data.json) of five, two of them used, and ticket 6 of a
     * kind that ended in 2020.
     */
    @Before
    public void startAsMemberWithTickets() {
        run.startServer();
        // The server's thread reads the data, so it is changed under its lock. Kind 3 is added
        // before launch so the app fetches it.
        synchronized (run.server.data()) {
            run.server.data().getAsJsonArray("tickets").add(JsonParser.parseString(
                    "{\"id\": 3, \"title\": \"点検割引券\", \"color\": \"3c9a5f\", \"image_id\": 0, \"end_date\": \"2020/03/31\"}"));
        }
        activity = run.launchToTop("上杉");
        // Ticket 5 usage: +5 on 2024/04/01 and -2 on 2024/05/01, so 5 - 2 = 3 remain and 2 are
        // used. Ticket 6 is of expired kind 3 and already read (read_flag 1).
        run.giveUser("{\"tickets\": ["
                + "{\"id\": 5, \"ticket_id\": 1, \"remain_count\": 3, \"used_count\": 2, \"read_flag\": 0,"
                + " \"usage\": [{\"count\": 5, \"date\": \"2024/04/01 09:00:00\"}, {\"count\": -2, \"date\": \"2024/05/01 10:00:00\"}]},"
                + "{\"id\": 6, \"ticket_id\": 3, \"remain_count\": 2, \"used_count\": 0, \"read_flag\": 1}]}");
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void showsThePushedTicketRefreshesItAndUsesOne() {
        ListView list = openFromPush("1");
        View header = list.getChildAt(0);
        assertEquals(Arrays.asList("オイル交換券（5枚つづり）", "有効期限：2024年4月1日〜2099年3月31日", "残り3枚"), AppRun.texts(header));
        // The barcode holds "<user id>:<ticket id>": 5 here, not kind 1.
        assertEquals(RootActivityImpl.userInfo.getUserId() + ":5", decode(header));
        // 6 rows = the header plus one row per ticket of the five.
        assertEquals(6, list.getCount());
        assertEquals(Arrays.asList("1", "オイル交換券", "有効期限：2024年4月1日〜2099年3月31日"), AppRun.texts(list.getChildAt(1)));
        // Rows 1 to 5 are the five tickets. Rows 4 and 5 are the two used on 2024/05/01 and show
        // that date, so row 3 is the last unused one.
        assertEquals(Arrays.asList("4", "オイル交換券", "有効期限：2024年4月1日〜2099年3月31日", "24. 05. 01"), AppRun.texts(list.getChildAt(4)));
        assertEquals("24. 05. 01", AppRun.texts(list.getChildAt(5)).get(3));
        // Opening the unread ticket marks it read on the server.
        assertTrue(AppRun.runUntil(() -> "1".equals(serverTicket(0).get("read_flag").getAsString()), 5000));

        // Pulling the list down fetches the tickets again.
        int fetched = count("POST api/TICKET_REQUEST 200");
        SwipeRefreshLayout swipe = activity.getSupportFragmentManager().findFragmentByTag("fragment_ticket_detail")
                .getView().findViewById(R.id.ticket_detail_swipe);
        pullDown(swipe);
        assertTrue(AppRun.runUntil(() -> count("POST api/TICKET_REQUEST 200") == fetched + 1 && !swipe.isRefreshing(), 5000));

        // Two fingers held on ticket 3 for 700 ms ask to use it (3 is the last unused one: one ticket).
        holdWithTwoFingers(list.getChildAt(3));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals("チケットを1枚使用します。よろしいですか？", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Locale.US keeps the digits Western so the date can be compared with the row; the pattern
        // gives e.g. "24. 05. 01".
        String today = new SimpleDateFormat("yy. MM. dd", Locale.US).format(new Date());
        assertTrue(AppRun.runUntil(() -> list.getChildAt(3) != null && AppRun.texts(list.getChildAt(3)).contains(today), 10000));
        assertEquals("残り2枚", AppRun.texts(list.getChildAt(0)).get(2));
        JsonObject ticket = serverTicket(0);
        // After one use: remain 3 -> 2, used 2 -> 3, and usage gains a third entry of count -1.
        assertEquals(2, ticket.get("remain_count").getAsInt());
        assertEquals(3, ticket.get("used_count").getAsInt());
        JsonArray usage = ticket.getAsJsonArray("usage");
        assertEquals(3, usage.size());
        assertEquals(-1, usage.get(2).getAsJsonObject().get("count").getAsInt());
    }

    @Test
    public void anExpiredTicketIsShownButCannotBeUsed() {
        ListView list = openFromPush("3");
        assertEquals(Arrays.asList("点検割引券（2枚つづり）", "有効期限：2020年3月31日まで", "残り2枚"), AppRun.texts(list.getChildAt(0)));
        assertEquals(RootActivityImpl.userInfo.getUserId() + ":6", decode(list.getChildAt(0)));
        // Using an expired ticket must send no request at all; the count must not change.
        int requests = run.server.requests().size();

        holdWithTwoFingers(list.getChildAt(1));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("有効期限が切れているため使用できません。", message(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.runUntil(() -> false, 300);
        assertEquals(requests, run.server.requests().size());
        // Ticket 6 (index 1) keeps its 2.
        assertEquals(2, serverTicket(1).get("remain_count").getAsInt());
    }

    @Test
    public void backFromAPushedTicketAndAPushOfAnUnknownTicketEndOnTheTop() {
        openFromPush("1");
        activity.onBackPressed();
        assertTrue(AppRun.runUntil(() -> AppRun.topShown(activity), 5000));

        // Ticket kind 9 is none of the user's: the start runs again and stays on the top.
        int fetched = count("POST api/TICKET_REQUEST 200");
        push("9");
        assertTrue(AppRun.runUntil(() -> count("POST api/TICKET_REQUEST 200") == fetched + 1, 20000));
        AppRun.runUntil(() -> false, 1000);
        assertTrue(AppRun.topShown(activity));
    }

    // ---- the push and the gestures, as the app receives them

    /** Delivers the push of ticket kind ticketsId and waits for the ticket screen's list. */
    private ListView openFromPush(String ticketsId) {
        push(ticketsId);
        assertTrue(AppRun.runUntil(() -> {
            TicketDetailFragment screen = (TicketDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_ticket_detail");
            if (screen == null || !screen.isResumed()) return false;
            ListView list = screen.getView().findViewById(R.id.ticket_detail_list);
            // Waits until every row is laid out (children == count). Only then does getChildAt(i)
            // match position i, which is why the config uses a tall screen.
            return list.getAdapter() != null && list.getChildCount() == list.getCount();
        }, 20000));
        return activity.getSupportFragmentManager().findFragmentByTag("fragment_ticket_detail").getView().findViewById(R.id.ticket_detail_list);
    }

    /**
     * Delivers the push of ticket kind ticketsId the way the app gets it (an intent typed
     * "notification") and closes the notice it shows.
     */
    private void push(String ticketsId) {
        Intent push = new Intent(activity, RootActivityImpl.class).setType("notification")
                .putExtra("app_id", AppSession.getInstance().getCode()).putExtra("app_name", "上杉オート")
                .putExtra("message", "チケットが届きました").putExtra("tickets_id", ticketsId);
        // Goes to the running activity as a new intent, as a push does while the app is open.
        run.controller.newIntent(push);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The notice joins the app name in brackets and the message with two spaces.
        assertEquals("[上杉オート]  チケットが届きました", message(notice));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(2000);
    }

    /**
     * A finger drawn down the list from its top, as far as half the screen: the layout takes it
     * and turns to refreshing. Its spinner then calls the listener set on it at the end of the
     * spinner's animation, which Robolectric does not run to its end; the test calls it then.
     */
    private void pullDown(SwipeRefreshLayout swipe) {
        long down = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // Down at y 10, moves to 60, 120 and half the height, then up there. The events are 20 ms
        // apart.
        int[] ys = {10, 60, 120, swipe.getHeight() / 2, swipe.getHeight() / 2};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, actions[i], x, ys[i], 0);
            swipe.dispatchTouchEvent(event);
            event.recycle();
        }
        assertTrue(swipe.isRefreshing());
        try {
            // mListener is a private field of the support library's SwipeRefreshLayout. If the
            // field is not found, the test fails with an AssertionError.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A first finger and a second on the ticket row, held 700 ms. */
    private void holdWithTwoFingers(View listRow) {
        // The gesture goes to the first child of the row's first child, not to the list row.
        View row = ((ViewGroup) ((ViewGroup) listRow).getChildAt(0)).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        MotionEvent first = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0);
        row.dispatchTouchEvent(first);
        // The second finger's index (1) is shifted into the action, as a real second pointer down
        // is.
        MotionEvent second = MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 20, 0);
        row.dispatchTouchEvent(second);
        // 700 ms covers the hold. The extra 100 ms lets the dialog it opens show.
        pass(700);
        AppRun.runUntil(() -> false, 100);
        first.recycle();
        second.recycle();
    }

    /** Runs what the main looper holds, then ms of its clock. */
    private static void pass(long ms) {
        // Runs the tasks already due before moving the clock, so they are not run late.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ---- reading the screen and the server

    private int count(String request) {
        int n = 0;
        for (String r : run.server.requests()) if (r.equals(request)) n++;
        return n;
    }

    /** A copy of the member's ticket at this place, taken under the server's lock. */
    private JsonObject serverTicket(int index) {
        synchronized (run.server.data()) {
            // A deep copy, so the assertions read a snapshot and not the object the server's
            // thread goes on changing.
            return run.user().getAsJsonArray("tickets")
                    .get(index).getAsJsonObject().deepCopy();
        }
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }


    /** The text of the barcode drawn in the header, read back with zxing. */
    private static String decode(View header) {
        ImageView barcode = null;
        // The barcode is taken to be the image with a drawable that is as wide as the header. If
        // several match, the last one wins.
        for (View v : images(header)) if (((ImageView) v).getDrawable() != null && v.getWidth() == header.getWidth()) barcode = (ImageView) v;
        Bitmap bitmap = ((BitmapDrawable) barcode.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            // zxing throws when it finds no code. This turns that into a test failure.
            throw new AssertionError("no barcode in the image", e);
        }
    }

    private static List<View> images(View view) {
        List<View> images = new ArrayList<>();
        if (view instanceof ImageView) images.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) images.addAll(images(((ViewGroup) view).getChildAt(i)));
        }
        return images;
    }
}
