package jp.gartador.uesugishika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.uesugishika.shop.AppSession;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void unpacksTheTemplateAndShowsTheFrameWithTheServersMenu() {
        run.startServer();
        final RootActivityImpl activity = run.launch();
        assertTrue(AppRun.runUntil(() -> {
            LinearLayout drawer = activity.findViewById(R.id.left_drawer_linear);
            return drawer.getChildCount() > 0;
        }, 20000));
        String requests = run.server.requests().toString();
        assertTrue(requests, requests.contains("POST api/APPS_REQUEST 200") && requests.contains("POST api/MENU_REQUEST 200"));
        // The template and the common files are unpacked under the app's folder.
        File base = new File(activity.getExternalFilesDir(null), activity.getString(R.string.app_name) + "_1");
        assertTrue(new File(base, "template/ja/drawer_menu_setting.png").isFile());
        assertTrue(new File(base, "common/ja").isDirectory());
        // The drawer lists the buttons of the server's settings.
        String footerItem = run.server.data().getAsJsonObject("settings").get("footer_item1").getAsString();
        assertEquals(footerItem, activity.footerItem1);
        assertTrue(activity.commonDialogHelper.getmSlideMenuContents().contains(footerItem));
        Fragment header = activity.getSupportFragmentManager().findFragmentByTag("fragment_navigation");
        Fragment footer = activity.getSupportFragmentManager().findFragmentByTag("fragment_footer");
        assertTrue(header.isAdded() && footer.isAdded());
    }

    @Test
    public void withoutTheServerTheFirstRequestFailsWithAnErrorThatClosesTheApp() {
        // Nothing listens on the port the setting names.
        System.setProperty(AppSession.SERVER_URL_PROPERTY, "http://127.0.0.1:9/");
        final RootActivityImpl activity = run.launch();
        assertTrue(AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_error_mes), message.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.runUntil(activity::isFinishing, 1000);
        assertTrue(activity.isFinishing());
    }
}
