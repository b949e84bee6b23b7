package jp.gartador.uesugishika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The settings screen (SettingFragment), opened from the footer's SETTING button of the top, on
 * the profile of the member that the app registered on its way there; the server's settings show
 * the profile photo and birthday (profile_enabled) and the attributes (attribute_enabled). A
 * Japanese phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja")
public class SettingTest {
    /**
     * One flat colour, so the centre pixel keeps it after any scaling of the photo.
     */
    private static final int PHOTO_COLOUR = Color.rgb(0x2a, 0x7f, 0xd4);
    private final AppRun run = new AppRun();
    private RootActivityImpl activity;

    @Before
    public void startServer() {
        // Both flags are set to "1" before launch, so the settings the app fetches show the photo,
        // birthday and attribute rows.
        run.startServer();
        synchronized (run.server.data()) {
            run.server.data().getAsJsonObject("settings").addProperty("profile_enabled", "1");
            run.server.data().getAsJsonObject("settings").addProperty("attribute_enabled", "1");
        }
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void savesTheProfileAndShowsItAgainAfterARestart() {
        startWithUser("{\"name\": \"上杉 太郎\"}");
        View screen = openSettings();
        List<TextView> choices = choiceRows(screen);
        pick(choices.get(0), new String[]{"男性", "女性", "回答しない"}, 1);
        pick(choices.get(1), new String[]{"10代", "20代", "30代", "40代", "50代", "60代以上"}, 2);
        pick(choices.get(2), new String[]{"軽自動車", "コンパクト", "セダン", "SUV", "ミニバン"}, 3);
        assertEquals("女性", choices.get(0).getText().toString());
        assertEquals("30代", choices.get(1).getText().toString());
        assertEquals("SUV", choices.get(2).getText().toString());

        // The birthday, from the date picker that its row opens.
        birthdayRow(screen).performClick();
        assertTrue(AppRun.runUntil(() -> dialogFragment("Tag") != null && dialogFragment("Tag").getDialog() != null, 5000));
        DatePickerDialog picker = (DatePickerDialog) dialogFragment("Tag").getDialog();
        // DatePicker months count from 0, so month 3 is April, shown as "1990/04/15".
        picker.updateDate(1990, 3, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppRun.runUntil(() -> false, 100);
        assertEquals("1990/04/15", birthdayText(screen).getText().toString());
        // Once a date is set, the field is disabled.
        assertFalse(birthdayText(screen).isEnabled());

        // The photo, from the picker the profile icon opens, shows in the icon at the screen's width.
        profileIcon(screen).performClick();
        // The tap starts an activity for result, and the test answers it itself.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = Uri.parse("content://jp.gartador.test/photo.png");
        byte[] png = photo(640, 480);
        // The supplier makes a fresh stream for each open, so the app may read the photo more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Bitmap shown = ((BitmapDrawable) profilePhoto(screen).getDrawable()).getBitmap();
        // The 640×480 photo is scaled to the screen's width.
        assertEquals((int) activity.getScreenWidth(), shown.getWidth());
        assertEquals(PHOTO_COLOUR, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        // The saves reach the server in the background, so all four fields must be there before
        // any is compared.
        assertTrue(AppRun.runUntil(() -> serverUser().has("user_image_id") && serverUser().has("age")
                && serverUser().has("property_param1") && serverUser().has("user_birthday"), 10000));
        JsonObject user = serverUser();
        assertEquals("女性", user.get("gender").getAsString());
        assertEquals("30代", user.get("age").getAsString());
        assertEquals("SUV", user.get("property_param1").getAsString());
        assertEquals("1990/04/15", user.get("user_birthday").getAsString());
        String imageId = user.get("user_image_id").getAsString();
        // The server keeps the upload in Base64. The decoded bytes must equal the picked PNG byte
        // for byte.
        assertArrayEquals(png, uploaded(imageId));

        // After a restart (and the way to the top again) the app reads the profile from the server
        // and the screen shows it again.
        activity = run.restart();
        View again = openSettings();
        List<TextView> rows = choiceRows(again);
        assertEquals("女性", rows.get(0).getText().toString());
        assertEquals("30代", rows.get(1).getText().toString());
        assertEquals("SUV", rows.get(2).getText().toString());
        // Attribute 2 was never picked, so it stays empty.
        assertEquals("", rows.get(3).getText().toString());
        assertEquals("1990/04/15", birthdayText(again).getText().toString());
        assertFalse(birthdayText(again).isEnabled());
        // After the restart, the photo is fetched from the server by its image id.
        assertTrue(run.server.requests().contains("GET image/id/" + imageId + " 200"));
        assertTrue(AppRun.runUntil(() -> profilePhoto(again).getDrawable() != null, 10000));
        Bitmap loaded = ((BitmapDrawable) profilePhoto(again).getDrawable()).getBitmap();
        assertEquals(PHOTO_COLOUR, loaded.getPixel(loaded.getWidth() / 2, loaded.getHeight() / 2));
    }

    @Test
    public void keepsABirthdayOnceEnteredAndSendsNothingForAnUnpickedChoice() {
        startWithUser("{\"name\": \"上杉 太郎\", \"birthday\": \"1985/01/20\"}");
        View screen = openSettings();
        // Counted after opening, so any later request could only come from the taps below.
        int requests = run.server.requests().size();

        // The birthday can be entered once: the row shows the date and opens no picker.
        assertEquals("1985/01/20", birthdayText(screen).getText().toString());
        assertFalse(birthdayText(screen).isEnabled());
        birthdayRow(screen).performClick();
        AppRun.runUntil(() -> false, 200);
        // The date picker's tag is "Tag", so no picker was added.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Tag"));

        // A choice dialog closed without a choice leaves the row unset.
        TextView gender = choiceRows(screen).get(0);
        gender.performClick();
        AppRun.runUntil(() -> dialogFragment("spinner") != null, 5000);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppRun.runUntil(() -> false, 300);
        assertEquals("", gender.getText().toString());
        assertEquals("未入力", gender.getHint().toString());

        // Neither the locked birthday nor the cancelled choice sends a request.
        assertEquals(requests, run.server.requests().size());
        assertEquals("1985/01/20", serverUser().get("birthday").getAsString());
        assertFalse(serverUser().has("gender"));
    }

    @Test
    public void aFavouriteSwitchRegistersTheShopAndKeepsTheFooter() {
        activity = run.launchToTop("上杉");
        View screen = openSettings();
        SeekBar toggle = AppRun.find(screen, SeekBar.class);
        toggle.setProgress(toggle.getMax());
        // The switch acts when the finger leaves it.
        shadowOf(toggle).getOnSeekBarChangeListener().onStopTrackingTouch(toggle);
        // setProgress does not call onStopTrackingTouch, so the test calls it above.
        assertTrue(AppRun.runUntil(() -> run.server.requests().contains("POST api/FAVORITE_REGIST_REQUEST 200")
                && activity.settingFragment.isResumed(), 10000));
        // The extra 2 s lets any later screen change happen before the footer is checked.
        AppRun.runUntil(() -> false, 2000);
        assertEquals(1, serverUser().getAsJsonArray("favorites").size());
        assertTrue(activity.footerFragment.isVisible());
    }

    // ---- the app's own way to the screen

    private void startWithUser(String json) {
        // The way to the top registers the member. The server's user then takes the given fields,
        // and the restart makes the app read them.
        run.launchToTop("上杉");
        run.giveUser(json);
        activity = run.restart();
    }

    /** Taps the footer's SETTING button (footer_item5) and waits for the screen to be built. */
    private View openSettings() {
        // Footer index 4 is the fifth button.
        AppRun.tapFooter(activity, 4);
        assertTrue(AppRun.runUntil(() -> activity.settingFragment != null && activity.settingFragment.isResumed()
                && ((ViewGroup) activity.settingFragment.getView().findViewById(R.id.setting_frame)).getChildCount() > 0, 10000));
        return activity.settingFragment.getView();
    }

    /** Taps the row and picks the choice at index in the dialog it opens, after checking its choices. */
    private void pick(TextView row, String[] choices, int index) {
        row.performClick();
        // "spinner" is the choice dialogs' tag.
        assertTrue(AppRun.runUntil(() -> dialogFragment("spinner") != null && dialogFragment("spinner").getDialog() != null, 5000));
        AlertDialog dialog = (AlertDialog) dialogFragment("spinner").getDialog();
        assertEquals("選択してください", shadowOf(dialog).getTitle().toString());
        String[] shown = new String[shadowOf(dialog).getItems().length];
        for (int i = 0; i < shown.length; i++) shown[i] = shadowOf(dialog).getItems()[i].toString();
        assertArrayEquals(choices, shown);
        shadowOf(dialog).clickOnItem(index);
        // Waiting for the dialog to close keeps the next pick from finding this one.
        assertTrue(AppRun.runUntil(() -> dialogFragment("spinner") == null, 5000));
    }

    private DialogFragment dialogFragment(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null both when no fragment has the tag and when that fragment is not a
        // DialogFragment.
        return f instanceof DialogFragment ? (DialogFragment) f : null;
    }

    // ---- the screen's views: the rows that show a hint ("未入力" for a choice not made)

    /** The attribute rows' texts in order: gender, age, attribute 1, attribute 2. */
    private static List<TextView> choiceRows(View screen) {
        // Depth-first order gives gender, age, attribute 1, attribute 2. EditTexts are skipped
        // even if their hint is "未入力".
        List<TextView> rows = new ArrayList<>();
        for (TextView t : textViews(screen)) {
            if (!(t instanceof EditText) && "未入力".equals(String.valueOf(t.getHint()))) rows.add(t);
        }
        return rows;
    }

    private static TextView birthdayText(View screen) {
        // String.valueOf turns a missing hint into "null", so views without a hint are skipped
        // without a NullPointerException.
        for (TextView t : textViews(screen)) if ("誕生日を登録".equals(String.valueOf(t.getHint()))) return t;
        throw new AssertionError("no birthday row");
    }

    /** The birthday section's image, which opens the picker while no birthday is set. */
    private static View birthdayRow(View screen) {
        // The row's first child is the tappable image beside the date text.
        return ((ViewGroup) birthdayText(screen).getParent()).getChildAt(0);
    }

    /** The frame of the profile icon (the clickable frame in the profile header). */
    private static ViewGroup profileIcon(View screen) {
        // This is a fixed path: setting_frame's child 0, then its child 0, then child 1. A change
        // in the header's layout order breaks it.
        ViewGroup header = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.setting_frame)).getChildAt(0)).getChildAt(0);
        return (ViewGroup) header.getChildAt(1);
    }

    private static ImageView profilePhoto(View screen) {
        return (ImageView) profileIcon(screen).getChildAt(0);
    }

    private static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    // ---- the server's side

    private JsonObject serverUser() {
        synchronized (run.server.data()) {
            // The copy is taken under the lock, so the test reads a snapshot that the server
            // thread cannot change afterwards.
            return run.user().deepCopy();
        }
    }

    private byte[] uploaded(String imageId) {
        synchronized (run.server.data()) {
            // Throws NullPointerException when no upload has that id.
            return Base64.getDecoder().decode(run.server.data().getAsJsonObject("uploads").get(imageId).getAsString());
        }
    }

    /** A PNG photo of one colour. */
    private static byte[] photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO_COLOUR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the decoded pixels keep PHOTO_COLOUR.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
