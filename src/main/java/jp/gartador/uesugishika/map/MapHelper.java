package jp.gartador.uesugishika.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the markers a map screen has put on its map, and which of them had their icon changed
 * (most recent last), until the screen reloads its markers and resets it.
 */
public class MapHelper {

    private static MapHelper instance;

    private final Map<Marker, GoogleMap> markers = new HashMap<>();
    private final List<Marker> refreshed = new ArrayList<>();

    public static synchronized MapHelper getInstance() {
        if (instance == null) {
            instance = new MapHelper();
        }
        return instance;
    }

    public void registerMarker(Marker marker, GoogleMap map) {
        // Registering a marker again replaces its map.
        markers.put(marker, map);
    }

    /** Notes that a registered marker's icon changed; others are ignored. */
    public void refreshMarker(Marker marker) {
        // A marker registered before a reset is no longer known and is ignored.
        if (markers.containsKey(marker)) {
            // Removing then adding moves a marker already noted to the end, so each one appears
            // once, most recent last.
            refreshed.remove(marker);
            refreshed.add(marker);
        }
    }

    public void reset() {
        markers.clear();
        refreshed.clear();
    }
}
