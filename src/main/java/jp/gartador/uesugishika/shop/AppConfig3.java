package jp.gartador.uesugishika.shop;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model for the app's beacons (BEACON_REQUEST response): the beacons to monitor.
 * <pre>
 * &lt;root&gt;
 *   &lt;beacon&gt;
 *     &lt;id&gt;1&lt;/id&gt;&lt;name&gt;入口&lt;/name&gt;
 *     &lt;uuid&gt;B9407F30-F5F8-466E-AFF9-25556B57FE6D&lt;/uuid&gt;&lt;major&gt;100&lt;/major&gt;&lt;minor&gt;1&lt;/minor&gt;
 *   &lt;/beacon&gt;
 * &lt;/root&gt;
 * </pre>
 * A beacon without a uuid is dropped. An empty major or minor means any value (-1).
 * <p>
 * register stores the list in the preference file "beacon_registry" under the key "beacons" as
 * a JSON array of objects {"id", "name", "uuid", "major", "minor"}, where the
 * beacon scanner reads the regions to monitor.
 */
public class AppConfig3 extends DataParser {
    private static final String PREFS_NAME = "beacon_registry";
    private static final String PREFS_KEY = "beacons";

    private static final class Beacon {
        int id = 0;
        String name = "";
        String uuid = "";
        int major = -1;
        int minor = -1;
    }

    private ArrayList<Beacon> beacons = new ArrayList<Beacon>();

    public void clear() {
        beacons.clear();
    }

    @Override
    protected void startTag(String tagName) {
        if (tagName.equals("beacon")) beacons.add(new Beacon());
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        if (!tagName.equals("beacon") || beacons.isEmpty()) return;
        Beacon beacon = beacons.get(beacons.size() - 1);
        if (fieldName.equals("id")) {
            beacon.id = value.length() == 0 ? 0 : Integer.parseInt(value);
        } else if (fieldName.equals("name")) {
            beacon.name = value;
        } else if (fieldName.equals("uuid")) {
            beacon.uuid = value.toUpperCase();
        } else if (fieldName.equals("major")) {
            beacon.major = value.length() == 0 ? -1 : Integer.parseInt(value);
        } else if (fieldName.equals("minor")) {
            beacon.minor = value.length() == 0 ? -1 : Integer.parseInt(value);
        }
    }

    @Override
    protected void endTag(String tagName) {
        // A beacon that ended without a uuid cannot be monitored.
        if (tagName.equals("beacon") && !beacons.isEmpty()
                && beacons.get(beacons.size() - 1).uuid.length() == 0) {
            beacons.remove(beacons.size() - 1);
        }
    }

    /**
     * Stores the beacons for monitoring, replacing the ones stored before; an empty list clears
     * them.
     */
    public void register(Context context) {
        if (context == null) return;
        JSONArray list = new JSONArray();
        try {
            for (Beacon beacon : beacons) {
                JSONObject item = new JSONObject();
                item.put("id", beacon.id);
                item.put("name", beacon.name);
                item.put("uuid", beacon.uuid);
                item.put("major", beacon.major);
                item.put("minor", beacon.minor);
                list.put(item);
            }
        } catch (JSONException e) {
            return;
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREFS_KEY, list.toString())
                .apply();
    }
}
