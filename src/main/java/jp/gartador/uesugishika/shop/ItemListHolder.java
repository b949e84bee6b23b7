package jp.gartador.uesugishika.shop;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * Holds the display values that lists share (screen size, divider colour) and the usage events
 * tracked while the app runs (one per loaded app: its type, category and action). Not parsed from
 * a response.
 */
public class ItemListHolder {
    private static final String TAG = "ItemListHolder";

    /**
     * The number of events tracked so far.
     */
    public int count = 0;
    /**
     * The colour of list dividers (ARGB); 0 means no visible divider.
     */
    public int dividerColor = 0;

    private float displayWidth = 0f;
    private float displayHeight = 0f;
    private ArrayList<String[]> events = new ArrayList<String[]>();

    /**
     * Keeps the screen size in pixels.
     */
    public void setDisplaySize(float width, float height) {
        // Kept as given, with no unit conversion.
        this.displayWidth = width;
        this.displayHeight = height;
    }

    /**
     * Records one usage event (category, action, label, value) and counts it. Null texts are
     * stored as "".
     */
    public void track(Context context, String category, String action, String label, long value) {
        // value is stored as decimal text, so 5L becomes "5"; null texts become "" so the log and
        // event never hold null.
        String[] event = new String[] {
                category == null ? "" : category,
                action == null ? "" : action,
                label == null ? "" : label,
                String.valueOf(value)
        };
        events.add(event);
        // count is taken from the list size after each add, so it always equals the number of
        // events stored.
        count = events.size();
        Log.d(TAG, "event " + event[0] + " / " + event[1] + " / " + event[2] + " / " + event[3]);
    }
}
