package jp.gartador.uesugishika.shop;

/**
 * One beacon ad of BeaconAdInfo: shown when a beacon of the app is in range, while the ad is
 * published and inside its period.
 */
public class BeaconAd {
    int id = 0;
    String title = "";
    String message = "";
    String imageId = "";
    /**
     * The period in milliseconds; null leaves that end open.
     */
    Long start = null;
    Long end = null;
    boolean published = true;

    public int getId() {
        return id;
    }

    /**
     * Whether the ad is published and the current time is inside its period.
     */
    public boolean isActive() {
        if (!published) return false;
        long now = System.currentTimeMillis();
        if (start != null && now < start) return false;
        if (end != null && now > end) return false;
        return true;
    }
}
