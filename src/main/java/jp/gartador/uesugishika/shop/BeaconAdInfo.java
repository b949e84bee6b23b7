package jp.gartador.uesugishika.shop;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model for the app's beacon ads (BEACON_AD_REQUEST response).
 * <pre>
 * &lt;root&gt;
 *   &lt;beacon_ad&gt;
 *     &lt;id&gt;2&lt;/id&gt;&lt;title&gt;タイムセール&lt;/title&gt;&lt;message&gt;..&lt;/message&gt;&lt;image_id&gt;31&lt;/image_id&gt;
 *     &lt;start_date&gt;2024/04/01 00:00&lt;/start_date&gt;&lt;end_date&gt;2024/04/30 23:59&lt;/end_date&gt;
 *     &lt;publish_flag&gt;1&lt;/publish_flag&gt;
 *   &lt;/beacon_ad&gt;
 * &lt;/root&gt;
 * </pre>
 * Dates are "yyyy/MM/dd HH:mm[:ss]" or "yyyy/MM/dd" ("-" may stand for "/"); an empty or
 * unreadable date leaves that end of the period open. publish_flag "1" publishes the ad; an ad
 * without the element is published.
 */
public class BeaconAdInfo extends DataParser {
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
    };

    private ArrayList<BeaconAd> ads = new ArrayList<BeaconAd>();

    /**
     * Empties the list in place, so a list obtained earlier from getAds is emptied too.
     */
    public void clear() {
        ads.clear();
    }

    @Override
    protected void startTag(String tagName) {
        if (tagName.equals("beacon_ad")) ads.add(new BeaconAd());
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        if (!tagName.equals("beacon_ad") || ads.isEmpty()) return;
        BeaconAd ad = ads.get(ads.size() - 1);
        if (fieldName.equals("id")) {
            // A non-numeric id throws NumberFormatException up to the parser, which stops there.
            ad.id = Integer.parseInt(value);
        } else if (fieldName.equals("title")) {
            ad.title = value;
        } else if (fieldName.equals("message")) {
            ad.message = value;
        } else if (fieldName.equals("image_id")) {
            ad.imageId = value;
        } else if (fieldName.equals("start_date")) {
            ad.start = parseDate(value);
        } else if (fieldName.equals("end_date")) {
            ad.end = parseDate(value);
        } else if (fieldName.equals("publish_flag")) {
            ad.published = value.equals("1");
        }
    }

    @Override
    protected void endTag(String tagName) {
    }

    /**
     * The time in milliseconds, or null for an empty or unreadable date.
     */
    private static Long parseDate(String value) {
        String text = value.trim().replace('/', '-');
        if (text.length() == 0) return null;
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * Whether any ad can be shown now, i.e. at least one is active. The context is not needed
     * for the check.
     */
    public boolean hasAds(Context context) {
        for (BeaconAd ad : ads) {
            if (ad.isActive()) return true;
        }
        return false;
    }

    /**
     * All ads in server order, active or not.
     */
    public ArrayList<BeaconAd> getAds() {
        return ads;
    }
}
