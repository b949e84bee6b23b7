/*
 * Starts the test server, launches the app through AppRun and waits for its first screen, then
 * prints the container fragment's tag and every visible non-empty text and writes a PNG of the
 * whole window. The steps depend on their order: the texts and drawing need the screen built, and
 * the draw needs the measure and layout just before it.
 */
package jp.gartador.uesugishika;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the stand-in server, then the app from its launcher intent until
 * its first screen shows; prints the texts on screen and writes target/start.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun run = new AppRun().startServer();
        RootActivityImpl activity = run.launch();
        // The first screen counts as shown once the left drawer list has children and a fragment
        // sits in the container; the result is not asserted, so after 30 s the run goes on with
        // whatever is there.
        AppRun.runUntil(() -> ((LinearLayout) activity.findViewById(R.id.left_drawer_linear)).getChildCount() > 0
                && activity.getSupportFragmentManager().findFragmentById(R.id.container) != null, 30000);
        // The first screen builds its layout a moment after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRun.runUntil(() -> false, 1000);
        System.out.println("screen: " + activity.getSupportFragmentManager().findFragmentById(R.id.container).getTag());
        View root = activity.getWindow().getDecorView();
        // 1080 by 1920 px is the qualifiers' 360 by 640 dp at xxhdpi's factor of 3 (360 × 3 =
        // 1080, 640 × 3 = 1920).
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and try-with-resources closes the file
        // even when compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
        run.stop();
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with all its children, so hidden texts are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
