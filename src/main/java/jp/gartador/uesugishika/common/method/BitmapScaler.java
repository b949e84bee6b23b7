package jp.gartador.uesugishika.common.method;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import jp.gartador.uesugishika.common.favorite.SettingsSpinner;

/**
 * Small helpers shared by the screens: bitmap scaling, dp conversion, spinners and alerts, the
 * network state, the app version, and the device's install record.
 *
 * The install record is a properties file in the app's files directory. It keeps the install
 * tag of the device and of each app, the last logged-in user, and the app version that wrote it
 * (read back by {@link #getStoredVersion(Context)}).
 */
public final class BitmapScaler {

    private static final String TAG = "BitmapScaler";
    private static final String RECORD_FILE = "install_record.properties";
    private static final String RECORD_TAG = "install_tag";
    private static final String RECORD_USER = "login_user";
    private static final String RECORD_VERSION = "app_version";

    private BitmapScaler() {
    }

    // ---- bitmaps

    /**
     * Returns the bitmap scaled (filtered) to width x height, each rounded and at least 1 pixel,
     * or null when bitmap is null.
     */
    public static Bitmap scale(Bitmap bitmap, double width, double height) {
        if (bitmap == null) {
            return null;
        }
        // Sizes are rounded rather than truncated, so 99.6 gives 100. Anything under 0.5,
        // including negatives, becomes 1, because createScaledBitmap rejects a size of 0.
        int w = Math.max(1, (int) Math.round(width));
        int h = Math.max(1, (int) Math.round(height));
        // At the same size the input itself is returned, not a copy, so recycling the result
        // recycles the input too.
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
            return bitmap;
        }
        // true turns on filtering, which gives smoother edges than nearest-pixel sampling.
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * resize, scaleBitmap, resizeBitmap and scaleToSize each just call scale.
     */
    public static Bitmap resize(Bitmap bitmap, double width, double height) {
        return scale(bitmap, width, height);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, double width, double height) {
        return scale(bitmap, width, height);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, double width, double height) {
        return scale(bitmap, width, height);
    }

    public static Bitmap scaleToSize(Bitmap bitmap, double width, double height) {
        return scale(bitmap, width, height);
    }

    /** Pixels for dp density-independent pixels on this display. */
    public static int dpToPx(Context context, int dp) {
        // The result is rounded to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5
        // px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    // ---- views

    /** A settings spinner offering items. */
    public static SettingsSpinner createSpinner(Context context, List<String> items) {
        SettingsSpinner spinner = new SettingsSpinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, items);
        // The open list uses its own row layout, separate from the closed spinner's.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /** Shows an alert with one button that closes it. */
    public static void showAlertDialog(Context context, String title, String message, String button) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    // ---- network and version

    /** Whether a network connection is up. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, the device counts as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which also counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /** The installed app's version name, or "" when it has none. */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName is null when the package declares none.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // ---- install record

    /** The app version that last wrote the install record, or null when none did. */
    public static String getStoredVersion(Context context) {
        // A missing record gives an empty one, so null. An unreadable record also gives null.
        try {
            return readRecord(context).getProperty(RECORD_VERSION);
        } catch (IOException e) {
            return null;
        }
    }

    /** Sets the device's install tag ("" clears it) and records the running version. */
    public static void clearInstallTag(Context context, String tag) throws IOException {
        // The whole record is read, changed and written back, so the other keys are kept.
        Properties record = readRecord(context);
        putOrRemove(record, RECORD_TAG, tag);
        record.setProperty(RECORD_VERSION, getAppVersion(context));
        writeRecord(context, record);
    }

    /** Sets the install tag of one app ("" clears it) and records the running version. */
    public static void reportInstallEnd(Context context, String tag, String appId) throws IOException {
        Properties record = readRecord(context);
        // The key is per app: appId "42" gives install_tag_42.
        putOrRemove(record, RECORD_TAG + "_" + appId, tag);
        record.setProperty(RECORD_VERSION, getAppVersion(context));
        writeRecord(context, record);
    }

    /** Records the user who finished logging in and the running version. */
    public static void onLogin(Context context, String userId) {
        try {
            Properties record = readRecord(context);
            putOrRemove(record, RECORD_USER, userId);
            record.setProperty(RECORD_VERSION, getAppVersion(context));
            writeRecord(context, record);
        } catch (IOException e) {
            // Unlike the other writers, this one logs the failure and carries on instead of
            // throwing.
            Log.w(TAG, "install record not written", e);
        }
    }

    private static void putOrRemove(Properties record, String key, String value) {
        // Both null and "" remove the key, because Properties, being a Hashtable, rejects null
        // values.
        if (value == null || value.length() == 0) {
            record.remove(key);
        } else {
            record.setProperty(key, value);
        }
    }

    private static File recordFile(Context context) {
        return new File(context.getFilesDir(), RECORD_FILE);
    }

    private static Properties readRecord(Context context) throws IOException {
        Properties record = new Properties();
        File file = recordFile(context);
        // With no file yet, the record is empty. The first write creates the file.
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                record.load(in);
            } finally {
                in.close();
            }
        }
        return record;
    }

    private static void writeRecord(Context context, Properties record) throws IOException {
        File file = recordFile(context);
        File dir = file.getParentFile();
        // The files directory is made when missing. If that fails, nothing is written.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // FileOutputStream truncates the file first, so store replaces the whole record.
        OutputStream out = new FileOutputStream(file);
        try {
            record.store(out, "install record");
        } finally {
            out.close();
        }
    }
}
