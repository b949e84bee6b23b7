/*
 * Drives the member-card screen through the app's own taps under Robolectric and checks what it
 * shows against the server's stored user record. The setup registers a member, writes one shop
 * card into that member's server record, then restarts the app so the card is read. Each test then
 * opens the card pager from the footer. Checks pick views by their position in the layout, read
 * barcodes back from their bitmaps with zxing, and compare against deep copies of server data
 * taken under the server data's lock. The helpers therefore depend on the order of children in the
 * screens' layouts.
 */
package jp.gartador.uesugishika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.uesugishika.fragment.MemberCardNewFragment2;

/**
 * The member card (MemberCardNewFragment2 with MemberCardAdapter, the pager of the member's cards of
 * several shops; the number entry MemberCardNewFragment; BarcodeDialogFragment), opened from the
 * top's footer button MEMBER, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberCardTest {
    /**
     * Each test gets a fresh runner holding the server and the launched app, and tearDown stops
     * it.
     */
    private final AppRun run = new AppRun();
    private RootActivityImpl activity;
    /** The registered member's number as the card shows it: the user id in 7 digits. */
    private String memberNumber;

    /**
     * A new member reaches the top from the start (a search, a found shop's app, registration);
     * the server then gives the member a name and a card of shop 2, which the app reads at its
     * next start.
     */
    @Before
    public void startAsMemberWithACard() {
        run.startServer();
        run.launchToTop("上杉");
        // This server-side change happens after launch, so the running app does not see it yet.
        // The restart on the next line is what makes the new name and card reach the app.
        run.giveUser("{\"name\": \"上杉 太郎\", \"membership_numbers\": [{\"id\": \"11\", \"shops_id\": \"2\","
                + " \"membership_number\": \"A1234B\", \"membership_name\": \"上杉 花子\"}]}");
        activity = run.restart();
        // The number is zero-padded to seven digits, so a user id of 42 gives "0000042". parseLong
        // throws if the id is not numeric.
        memberNumber = String.format("%07d", Long.parseLong(RootActivityImpl.userInfo.getUserId()));
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void showsTheCardsOfTwoShopsWithTheirBarcodesAndEnlargesOne() {
        MemberCardNewFragment2 screen = openMemberCard(2);
        // Child 0 is the member's own card, tagged 0. Its number, both as text and inside the
        // barcode, is the padded user id.
        View own = screen.cardPager.getChildAt(0);
        assertEquals(0, own.getTag());
        assertEquals("上杉 太郎", nameField(own).getText().toString());
        assertEquals(memberNumber, numberText(own));
        assertEquals(memberNumber, decode(((ImageView) own.findViewById(R.id.img_barcode)).getDrawable()));
        // Child 1 is built from the one card in the server record. Its name and number come from
        // that entry, and its app name from the shop it names.
        View added = screen.cardPager.getChildAt(1);
        assertEquals("上杉 花子", nameField(added).getText().toString());
        assertEquals("上杉オート 新潟万代店", ((TextView) added.findViewById(R.id.txt_app_name)).getText().toString());
        assertEquals("A1234B", numberText(added));
        assertEquals("A1234B", decode(((ImageView) added.findViewById(R.id.img_barcode)).getDrawable()));

        // The tap adds a dialog fragment tagged "Tag". The wait also needs its view, because the
        // fragment can be found before its content view exists.
        own.findViewById(R.id.frame_barcode).performClick();
        assertTrue(AppRun.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") != null
                && activity.getSupportFragmentManager().findFragmentByTag("Tag").getView() != null, 5000));
        DialogFragment enlarged = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        ViewGroup dialog = (ViewGroup) enlarged.getView();
        View title = enlarged.getDialog().findViewById(android.R.id.title);
        // The dialog must either have no title view or keep it hidden.
        assertTrue(title == null || !title.isShown());
        // The enlarged dialog's root holds the barcode image first and the number text with a "NO.
        // " prefix second.
        assertEquals(memberNumber, decode(((ImageView) dialog.getChildAt(0)).getDrawable()));
        assertEquals("NO. " + memberNumber, ((TextView) dialog.getChildAt(1)).getText().toString());
    }

    @Test
    public void savesAnEnteredNumberAndAChangedCardName() {
        MemberCardNewFragment2 screen = openMemberCard(2);
        EditText number = openNumberEntry(screen);
        number.setText("C9012D");
        // The card-name field on the entry screen is found by its hint text, since it is reached
        // through the layout rather than by an id.
        find(number.getRootView(), activity.getString(R.string.username_not_selected)).setText("上杉 三郎");
        registerButton(number).performClick();
        // A successful save shows as a third page: the own card, the shop card and the new one.
        assertTrue(AppRun.runUntil(() -> screen.cardPager != null && screen.cardPager.getChildCount() == 3, 10000));
        JsonArray cards = serverUser().getAsJsonArray("membership_numbers");
        assertEquals(2, cards.size());
        // The whole stored entry is compared as a JSON string, so field order matters. The server
        // stored the typed card with id 12 and an empty shops_id.
        assertEquals("{\"id\":\"12\",\"shops_id\":\"\",\"membership_number\":\"C9012D\",\"membership_name\":\"上杉 三郎\"}",
                cards.get(1).toString());
        View added = screen.cardPager.getChildAt(2);
        assertEquals("C9012D", numberText(added));
        assertEquals("上杉 三郎", nameField(added).getText().toString());

        // A name typed on the card is saved with Enter; the card is then built again from the user's data.
        EditText name = nameField(added);
        name.setText("上杉 次郎");
        // Only the key-down of Enter is sent. The wait requires that page 2 be a new view object,
        // which shows the card was rebuilt rather than just keeping the typed text.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(AppRun.runUntil(() -> screen.cardPager.getChildAt(2) != added
                && "上杉 次郎".equals(nameField(screen.cardPager.getChildAt(2)).getText().toString()), 10000));
        assertEquals("上杉 次郎", serverUser().getAsJsonArray("membership_numbers").get(1).getAsJsonObject()
                .get("membership_name").getAsString());

        // The name on the member's own card (position 0) is the user's name (USER_NAME).
        View own = screen.cardPager.getChildAt(0);
        nameField(own).setText("上杉 一郎");
        nameField(own).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The own card's name goes to the user record's user_name key. The wait needs both that
        // key and a rebuilt page 0.
        assertTrue(AppRun.runUntil(() -> serverUser().has("user_name") && screen.cardPager.getChildAt(0) != own, 10000));
        assertEquals("上杉 一郎", serverUser().get("user_name").getAsString());
        assertEquals("上杉 一郎", nameField(screen.cardPager.getChildAt(0)).getText().toString());
    }

    @Test
    public void refusesAnEmptyNumber() {
        MemberCardNewFragment2 screen = openMemberCard(2);
        EditText number = openNumberEntry(screen);
        // Register is tapped with the number field still empty.
        registerButton(number).performClick();
        // The condition is never true, so this only lets 300 ms of work run before looking for the
        // alert.
        AppRun.runUntil(() -> false, 300);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_qrcode_exist_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Nothing was saved.
        assertEquals(1, serverUser().getAsJsonArray("membership_numbers").size());
    }

    @Test
    public void refusesANumberAnotherMemberHolds() {
        // A second user, 43, holds the number Z7777Z. It is added under the same lock serverUser
        // takes, before the entry screen opens.
        JsonObject other = JsonParser.parseString("{\"name\": \"直江 兼続\", \"membership_numbers\": [{\"id\": \"7\","
                + " \"shops_id\": \"3\", \"membership_number\": \"Z7777Z\", \"membership_name\": \"直江 兼続\"}]}").getAsJsonObject();
        synchronized (run.server.data()) {
            run.server.data().getAsJsonObject("users").add("43", other);
        }
        EditText number = openNumberEntry(openMemberCard(2));
        number.setText("Z7777Z");
        registerButton(number).performClick();
        // The loading dialog shows first; the server's answer then brings the error.
        String duplicate = activity.getString(R.string.dialog_members_duplicate_error);
        // The duplicate error appears only after the server answers, hence the wait up to 10 s.
        // The own record must still hold its single card.
        assertTrue(AppRun.runUntil(() -> AppRun.alertShows(duplicate), 10000));
        assertEquals(1, serverUser().getAsJsonArray("membership_numbers").size());
    }

    /** A copy of the server's record of the member, taken under the server's lock. */
    private JsonObject serverUser() {
        synchronized (run.server.data()) {
            // The deep copy lets callers read fields outside the lock without seeing later server
            // changes.
            return run.user().deepCopy();
        }
    }

    // ---- the app's own way to the screens

    /** Taps the top's footer button MEMBER (footer_item3), until the pager shows the cards. */
    private MemberCardNewFragment2 openMemberCard(int cards) {
        // Footer index 2 is the third button. The wait requires an exact page count, so callers
        // pass how many cards the member has at that point.
        AppRun.tapFooter(activity, 2);
        assertTrue(AppRun.runUntil(() -> activity.memberFragment != null && activity.memberFragment.cardPager != null
                && activity.memberFragment.cardPager.getChildCount() == cards, 10000));
        return activity.memberFragment;
    }

    /** Taps the card screen's scan button, which opens the number entry; returns its number field. */
    private EditText openNumberEntry(MemberCardNewFragment2 screen) {
        ViewGroup frame = screen.getView().findViewById(R.id.member_card_frame);
        // The frame's last child holds the buttons, and the first of them is the scan button.
        ViewGroup buttons = (ViewGroup) frame.getChildAt(frame.getChildCount() - 1);
        buttons.getChildAt(0).performClick();
        String hint = activity.getString(R.string.member_barcode_input);
        assertTrue(AppRun.runUntil(() -> {
            Fragment entry = activity.getSupportFragmentManager().findFragmentByTag("fragment_member_barcode");
            // The entry counts as open only when its fragment is resumed and a field with the
            // number hint exists in its view.
            return entry != null && entry.isResumed() && find(entry.getView(), hint) != null;
        }, 5000));
        return find(activity.getSupportFragmentManager().findFragmentByTag("fragment_member_barcode").getView(), hint);
    }

    private static View registerButton(EditText number) {
        // The register button is the second child of the number field's grandparent, so this
        // depends on the entry layout.
        ViewGroup layout = (ViewGroup) number.getParent().getParent();
        return layout.getChildAt(1);
    }

    private static EditText find(View view, String hint) {
        // String.valueOf turns a null hint into "null", so fields without a hint do not match the
        // real hints passed in. The search is depth-first and returns the first match, or null.
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static EditText nameField(View card) {
        // The name field is the first child of the card's frame_input_name.
        return (EditText) ((FrameLayout) card.findViewById(R.id.frame_input_name)).getChildAt(0);
    }

    private static String numberText(View card) {
        LinearLayout frame = card.findViewById(R.id.frame_user_id);
        // The shown number is the second child of frame_user_id.
        return ((TextView) frame.getChildAt(1)).getText().toString();
    }

    /** The text of the barcode drawn in the image, read back with zxing. */
    private static String decode(android.graphics.drawable.Drawable drawable) {
        // A drawable that is not a BitmapDrawable fails here with a ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Pixels are read row by row with a stride equal to the width, the ARGB layout
        // RGBLuminanceSource takes.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            // Any decode failure becomes an assertion failure, so a missing or unreadable barcode
            // fails the test with this message.
            throw new AssertionError("no barcode in the image", e);
        }
    }
}
