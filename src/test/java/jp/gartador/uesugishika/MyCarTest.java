/*
 * Tests the my-car flows (login, car pages, car image, remove dialog, maintenance history) by
 * tapping through the app under Robolectric. Before launch, the setup writes three cars into the
 * server data: cars 21 and 22 share one phone, written with and without hyphens, and car 23 shares
 * car 21's car number but has another phone. Most tests log in through openMyCar and enterLogin,
 * then wait for MyCarDataFragment's pager to fill. They then check the views, dialogs found under
 * the tag "Tag", the local AppStorage values, and copies of the server's car_logins keyed by the
 * member's user id.
 */
package jp.gartador.uesugishika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import jp.gartador.uesugishika.fragment.form.MyCarDataFragment;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * My car (fragment/form/): the login MyCarLoginFragment with its guide MyCarGuildDialogFragment,
 * the car pages MyCarDataFragment with CustomMyCarDataAdapter (car image, reservation link, the
 * remove dialog MyCarDialogFragment) and the maintenance history with DatePickerDialogFragment,
 * opened from the footer's MYCARDATA button of the top, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCarTest {
    /**
     * Each test gets a fresh runner holding the server and the app, and tearDown stops it.
     */
    private final AppRun run = new AppRun();
    private RootActivityImpl activity;
    /** The member that the app registered on its way to the top. */
    private String userId;

    /**
     * The server holds two cars of one owner (phone 090-1234-5678, once written without hyphens)
     * and a car of another owner with the same car number; a new member reaches the top.
     */
    @Before
    public void startWithUserAndCars() {
        run.startServer();
        synchronized (run.server.data()) {
            // The cars are written under the server data's lock before launch, so the app's first
            // requests already find them.
            run.server.data().add("cars", JsonParser.parseString("["
                    + "{\"id\": \"21\", \"maker\": \"マツダ\", \"name\": \"CX-5\", \"first_reg_date\": \"2019/07\","
                    + " \"number\": \"長岡 330 た 43-21\", \"inspection_date\": \"2025/07/31\", \"car_no\": \"4321\","
                    + " \"phone_no\": \"090-1234-5678\"},"
                    + "{\"id\": \"22\", \"maker\": \"ホンダ\", \"name\": \"N-BOX\", \"first_reg_date\": \"2022/03\","
                    + " \"number\": \"長岡 581 ほ 88-01\", \"inspection_date\": \"2027-03-05\", \"car_no\": \"8801\","
                    + " \"phone_no\": \"09012345678\"},"
                    + "{\"id\": \"23\", \"maker\": \"日産\", \"name\": \"ノート\", \"first_reg_date\": \"2020/01\","
                    + " \"number\": \"新潟 500 に 43-21\", \"inspection_date\": \"2026/01/20\", \"car_no\": \"4321\","
                    + " \"phone_no\": \"025-240-5555\"}]"));
        }
        activity = run.launchToTop("上杉");
        // This id is the key under which the server records which cars the member logged into.
        userId = RootActivityImpl.userInfo.getUserId();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void theRightCarNumberAndPhoneOpenTheOwnersCarPages() {
        // This logs in with car number 4321 and a phone without hyphens. The server must record
        // cars 21 and 22, including 22 whose number is 8801 and whose phone is stored without
        // hyphens, but not car 23, which shares 4321 under another phone.
        MyCarDataFragment pages = logIn("4321", "09012345678");
        assertEquals("[\"21\",\"22\"]", serverCarLogins().get(userId).toString());
        assertEquals(2, pages.pager.getChildCount());
        // The login is kept locally as JSON in the order car_no, phone_no.
        assertEquals("{\"car_no\":\"4321\",\"phone_no\":\"09012345678\"}", AppStorage.getInstance(activity).getMyCarInfo());
    }

    @Test
    public void showsOneCardPerCarAndOpensTheReservationPage() {
        MyCarDataFragment pages = logIn("4321", "09012345678");
        // The inspection dates "2025/07/31" and "2027-03-05" both show with year, month and day,
        // without leading zeros, so both separators are read.
        assertEquals(List.of("車検満了日  2025年7月31日", "メーカー", "マツダ", "車名", "CX-5", "初度登録年月", "2019/07",
                "登録番号", "長岡 330 た 43-21"), AppRun.texts(pages.pager.getChildAt(0)));
        assertEquals(List.of("車検満了日  2027年3月5日", "メーカー", "ホンダ", "車名", "N-BOX", "初度登録年月", "2022/03",
                "登録番号", "長岡 581 ほ 88-01"), AppRun.texts(pages.pager.getChildAt(1)));

        pages.pager.getChildAt(0).findViewById(R.id.img_button_reservation).performClick();
        // The expected link is the resource base plus wid=6, the current screen from AppSession,
        // and the card's registration number as written, without URL encoding.
        String url = activity.getString(R.string.mycar_reservation_url) + "/?wid=6&members="
                + AppSession.getInstance().getCurrentScreen() + "&cars=長岡 330 た 43-21";
        // The page counts as opened when the WebView inside the fragment tagged fragment_web_mycar
        // last loaded exactly this URL.
        assertTrue(AppRun.runUntil(() -> {
            Fragment web = activity.getSupportFragmentManager().findFragmentByTag("fragment_web_mycar");
            WebView view = web == null || web.getView() == null ? null : AppRun.find(web.getView(), WebView.class);
            return view != null && url.equals(shadowOf(view).getLastLoadedUrl());
        }, 5000));
    }

    @Test
    public void storesAPickedCarImageAndDrawsItOnTheCard() throws Exception {
        MyCarDataFragment pages = logIn("4321", "09012345678");
        // Tapping the image of the second card, car 22, starts a chooser for a result with request
        // code 1003.
        pages.pager.getChildAt(1).findViewById(R.id.img_noimage).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        assertEquals(1003, picker.requestCode);

        // A real 40×30 PNG is written to the cache directory to obtain a file Uri for the result.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        File file = new File(activity.getCacheDir(), "car.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(file);
        // Robolectric's MediaStore.Images.Media.getBitmap gives a stand-in bitmap of the size hinted for the Uri.
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 40, 30);
        // The picker's answer is delivered to the activity as a successful result carrying the
        // Uri.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The condition is never true, so this only lets 100 ms of work run.
        AppRun.runUntil(() -> false, 100);

        // The Uri is stored under car 22's id only. Car 21's path stays the empty string.
        assertEquals(uri.toString(), AppStorage.getInstance(activity).getCarImagePath("22"));
        assertEquals("", AppStorage.getInstance(activity).getCarImagePath("21"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) pages.pager.getChildAt(1).findViewById(R.id.img_noimage))
                .getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        Bitmap other = ((BitmapDrawable) ((ImageView) pages.pager.getChildAt(0).findViewById(R.id.img_noimage))
                .getDrawable()).getBitmap();
        // The first card must not be showing a 40×30 bitmap, so the picked image went only to the
        // tapped card.
        assertFalse(other.getWidth() == 40 && other.getHeight() == 30);
    }

    @Test
    public void confirmingTheRemoveDialogTakesTheCarOffTheList() {
        MyCarDataFragment pages = logIn("4321", "09012345678");
        // The close button of the first card, car 21, opens the remove dialog.
        pages.pager.getChildAt(0).findViewById(R.id.img_button_close).performClick();
        Dialog dialog = shownDialog();
        ViewGroup popup = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dialog_mycar_frame)).getChildAt(0);
        popup.getChildAt(1).performClick(); // Yes
        // After removal, one page is left and the server's logins hold only car 22. Index 4 of the
        // remaining card's texts is the car name.
        assertTrue(AppRun.runUntil(() -> pages.pager.getChildCount() == 1, 10000));
        assertEquals("[\"22\"]", serverCarLogins().get(userId).toString());
        assertEquals("N-BOX", AppRun.texts(pages.pager.getChildAt(0)).get(4));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theRemoveDialogLeftByBackOpensAgain() {
        MyCarDataFragment pages = logIn("4321", "09012345678");
        View remove = pages.pager.getChildAt(0).findViewById(R.id.img_button_close);
        remove.performClick();
        // Back dismisses the dialog. The wait until no fragment is tagged "Tag" makes the second
        // tap start from no open dialog.
        shownDialog().onBackPressed();
        assertTrue(AppRun.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") == null, 5000));
        // The same close button must show a dialog again after the back dismissal.
        remove.performClick();
        assertTrue(shownDialog().isShowing());
    }

    @Test
    public void theHistoryButtonOfTheNextCarsCardOpensThatCarsHistory() {
        MyCarDataFragment pages = logIn("4321", "09012345678");
        // The history button on the second card must pass that card's car, id 22, and position 1
        // as arguments.
        pages.pager.getChildAt(1).findViewById(R.id.img_button_history).performClick();
        assertTrue(AppRun.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_mycar_maintenance_history") != null, 10000));
        Bundle shown = activity.getSupportFragmentManager().findFragmentByTag("fragment_mycar_maintenance_history").getArguments();
        assertEquals("22", shown.getString("CAR_ID"));
        assertEquals(1, shown.getInt("POSITION"));
    }

    @Test
    public void leavingTheLoginBeforeItIsBuiltEndsOnTheTop() {
        // Footer index 3 opens my car. Back is pressed as soon as the login fragment exists, and
        // after 1.5 s the top must be showing.
        AppRun.tapFooter(activity, 3);
        assertTrue(AppRun.runUntil(() -> loginScreen() != null, 5000));
        activity.onBackPressed();
        AppRun.runUntil(() -> false, 1500);
        assertTrue(AppRun.topShown(activity));
    }

    @Test
    public void theLoginGuideOpensItsPopup() {
        openMyCar();
        find(loginScreen(), activity.getString(R.string.text_mycar_login_guide)).performClick();
        Dialog dialog = shownDialog();
        ViewGroup frame = dialog.findViewById(R.id.dialog_mycar_guild_frame);
        // Child 0 of the guide frame must have a bitmap background. Child 1 is the close button,
        // which must dismiss the dialog.
        assertTrue(frame.getChildAt(0).getBackground() instanceof BitmapDrawable);
        frame.getChildAt(1).performClick(); // close
        assertFalse(dialog.isShowing());
    }

    @Test
    public void storesAMaintenanceDateUnderTheCarsKeyAndShowsIt() {
        MyCarDataFragment pages = logIn("4321", "09012345678");
        pages.pager.getChildAt(0).findViewById(R.id.img_button_history).performClick();
        assertTrue(AppRun.runUntil(() -> {
            Fragment history = activity.getSupportFragmentManager().findFragmentByTag("fragment_mycar_maintenance_history");
            // The wait looks for the air filter label, which is the last of the six service rows
            // checked below.
            return history != null && history.getView() != null && find(history.getView(), activity.getString(
                    R.string.text_airfilter_service_mycar)) != null;
        }, 10000));
        View history = activity.getSupportFragmentManager().findFragmentByTag("fragment_mycar_maintenance_history").getView();
        List<String> items = List.of(activity.getString(R.string.text_washer_service_mycar),
                activity.getString(R.string.text_wiper_service_mycar), activity.getString(R.string.text_engineoil_service_mycar),
                activity.getString(R.string.text_oilfilter_service_mycar), activity.getString(R.string.text_battery_service_mycar),
                activity.getString(R.string.text_airfilter_service_mycar));
        // Keeping only the six service names from all the screen's texts checks both that they are
        // present and their order.
        assertEquals(items, AppRun.texts(history).stream().filter(items::contains).collect(Collectors.toList()));
        // The engine oil row: its date frame holds the "not registered" button and the date label.
        ViewGroup row = (ViewGroup) find(history, activity.getString(R.string.text_engineoil_service_mycar)).getParent();
        // The date frame is the row's last child: child 0 is the not-registered button and child 1
        // is the date label.
        ViewGroup date = (ViewGroup) row.getChildAt(row.getChildCount() - 1);
        date.getChildAt(0).performClick();
        Dialog picker = shownDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2024, 5, 9);
        find(picker.getWindow().getDecorView(), activity.getString(R.string.dialog_button_yes)).performClick();
        AppRun.runUntil(() -> false, 100);

        // The engine-oil date is stored under a key ending in the car's id, here 21 for the first
        // card.
        assertEquals("2024/06/09", AppStorage.getInstance(activity).getEngineOilDate("DATE_ENGINE_OIL_MYCAR_21"));
        // After saving, the button is hidden and the label shows the date.
        assertEquals(View.GONE, date.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, date.getChildAt(1).getVisibility());
        assertEquals("2024/06/09", ((TextView) date.getChildAt(1)).getText().toString());
        assertFalse(picker.isShowing());
    }

    @Test
    public void aWrongPhoneShowsTheLoginError() {
        openMyCar();
        // The car number matches cars 21 and 23, but the phone matches neither.
        enterLogin("4321", "09099998888");
        TextView error = find(loginScreen(), activity.getString(R.string.message_mycar_login_error));
        // The failed login is still logged by the server as a 200 response, so the error shows
        // from the answer's content rather than an HTTP failure.
        assertTrue(AppRun.runUntil(() -> error.getVisibility() == View.VISIBLE
                && run.server.requests().contains("POST api/MYCAR_LOGIN 200"), 10000));
        // A refused login records nothing on the server and leaves the stored login empty.
        assertFalse(serverCarLogins().has(userId));
        assertEquals("", AppStorage.getInstance(activity).getMyCarInfo());
    }

    // ---- the app's own way to the screens

    /** Taps the footer's MYCARDATA button (footer_item4) until the login screen has its views. */
    private void openMyCar() {
        AppRun.tapFooter(activity, 3);
        // Waiting for the field with this hint ensures the login fields exist before typing.
        String hint = activity.getString(R.string.hint_mycar_login_car_number);
        assertTrue(AppRun.runUntil(() -> {
            View login = loginScreen();
            return login != null && find(login, hint) != null;
        }, 10000));
    }

    private View loginScreen() {
        // The login fragment is tagged MOVE_MYCARDATA. This returns null until the fragment and
        // its view exist.
        Fragment login = activity.getSupportFragmentManager().findFragmentByTag("MOVE_MYCARDATA");
        return login == null ? null : login.getView();
    }

    /** Types the car number and phone on the login screen and taps its login button. */
    private void enterLogin(String carNumber, String phone) {
        EditText car = find(loginScreen(), activity.getString(R.string.hint_mycar_login_car_number));
        EditText tel = find(loginScreen(), activity.getString(R.string.hint_mycar_login_phone_number));
        car.setText(carNumber);
        tel.setText(phone);
        ViewGroup box = (ViewGroup) tel.getParent();
        // The login button is the sibling right after the phone field in the same parent.
        box.getChildAt(box.indexOfChild(tel) + 1).performClick();
    }

    /** Opens my car, logs in and waits for the car pages with their cards. */
    private MyCarDataFragment logIn(String carNumber, String phone) {
        openMyCar();
        enterLogin(carNumber, phone);
        // The wait requires a resumed fragment and at least one card page.
        assertTrue(AppRun.runUntil(() -> activity.mycarDataFragment != null && activity.mycarDataFragment.isResumed()
                && activity.mycarDataFragment.pager != null && activity.mycarDataFragment.pager.getChildCount() > 0, 10000));
        return activity.mycarDataFragment;
    }

    /** The dialog of the dialog fragment the screens show under the tag "Tag", once it shows. */
    private Dialog shownDialog() {
        assertTrue(AppRun.runUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("Tag");
            // The dialog counts as shown only when the fragment is a DialogFragment whose dialog
            // exists and is showing.
            return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing();
        }, 5000));
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog();
    }

    /** A copy of the server's car logins, taken under the server's lock. */
    private JsonObject serverCarLogins() {
        synchronized (run.server.data()) {
            JsonObject logins = run.server.data().getAsJsonObject("car_logins");
            // Missing car_logins gives an empty object, so callers' has and get calls see no
            // entries rather than null.
            return logins == null ? new JsonObject() : logins.deepCopy();
        }
    }


    /** The first TextView (or EditText by its hint, Button by its text) showing this text. */
    @SuppressWarnings("unchecked")
    private static <T extends TextView> T find(View view, String text) {
        // A TextView matches on its text, and an EditText also on its hint. The search is
        // depth-first and returns the first match. The unchecked cast means a wrong T fails only
        // where the caller uses the result.
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (text.equals(String.valueOf(t.getText())) || (t instanceof EditText && text.equals(String.valueOf(t.getHint())))) {
                return (T) t;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

}
