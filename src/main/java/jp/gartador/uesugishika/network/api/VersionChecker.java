package jp.gartador.uesugishika.network.api;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;

import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.shop.AppSession;

/**
 * Checks whether the server knows a newer version of the app than the one installed.
 *
 * It asks the server's GET_VERSION_UPDATE API for the app and reads the optional
 * &lt;app_version&gt; element of the answer, the newest released app version. The result is 1
 * when the installed version is older than that, and 0 otherwise, which includes an answer
 * without the element and a failed request: no newer version is known then.
 */
public class VersionChecker {

    /** The installed version is current, or no newer one is known. */
    public static final int RESULT_CURRENT = 0;
    /** A newer app version exists. */
    public static final int RESULT_UPDATE = 1;

    /** Receives the result of {@link #check(Context)} on the main thread. */
    public interface VersionCallback {
        void onVersionResult(int result);
    }

    private static final String API = "GET_VERSION_UPDATE";

    private final ApiRequester requester;
    private VersionCallback callback;
    /** The installed app's version name ("" when it cannot be read). */
    public String versionName;

    public VersionChecker(Context context) {
        requester = new ApiRequester(context);
        versionName = BitmapScaler.getAppVersion(context);
    }

    public void setCallback(VersionCallback callback) {
        this.callback = callback;
    }

    /** Asks the server and calls back with RESULT_CURRENT or RESULT_UPDATE. */
    public void check(Context context) {
        final String installed = BitmapScaler.getAppVersion(context);
        AppSession session = AppSession.getInstance();
        // Values go unescaped into the k=v text, so an "&" inside one would split it.
        String params = "apps_id=" + session.getAppId() + "&device_type=android&app_version=" + installed;
        requester.request(API, new ApiRequester.ApiResponseCallback() {
            @Override
            public void onApiResponse(String requestType, String message, String tag) {
                String latest = message == null ? null : readLatestVersion(message);
                int result = RESULT_CURRENT;
                // An installed version that cannot be read never reports an update.
                if (latest != null && latest.length() > 0 && installed.length() > 0
                        && isOlder(installed, latest)) {
                    result = RESULT_UPDATE;
                }
                // The callback is read when the answer arrives, so it may be set after check is
                // called.
                if (callback != null) {
                    callback.onVersionResult(result);
                }
            }
        }, params, API);
    }

    /** Text of the first &lt;app_version&gt; element, or null. */
    private static String readLatestVersion(String xml) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "app_version".equals(parser.getName())) {
                    // Only the first element counts; surrounding whitespace is dropped.
                    return parser.nextText().trim();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Whether version is older than reference, comparing dot-separated numbers from the left
     * ("3.8" is older than "3.8.5", "3.10" is newer than "3.9"). A part that is not a number
     * counts as its leading digits, or 0.
     */
    public static boolean isOlder(String version, String reference) {
        // A trailing dot adds no part: "3.8." splits into "3" and "8".
        String[] a = version.trim().split("\\.");
        String[] b = reference.trim().split("\\.");
        // A missing part counts as 0, so "3.8" and "3.8.0" are equal and neither is older.
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            long x = i < a.length ? number(a[i]) : 0;
            long y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                // The first differing part decides: for "3.10" against "3.9", 10 > 9, so it is not
                // older.
                return x < y;
            }
        }
        return false;
    }

    private static long number(String part) {
        int end = 0;
        // At most 18 digits are read, so parseLong cannot overflow; "2b" counts as 2 and "rc1" as
        // 0.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
