package jp.gartador.uesugishika.shop;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model for the app's coupons (the {@code coupon} elements of the APPS_REQUEST response).
 * <pre>
 * &lt;root&gt;
 *   &lt;coupon&gt;
 *     &lt;id&gt;5&lt;/id&gt;&lt;code&gt;1005&lt;/code&gt;&lt;title&gt;10%OFF&lt;/title&gt;
 *     &lt;start_date&gt;2024/04/01 00:00&lt;/start_date&gt;&lt;end_date&gt;2024/04/30 23:59&lt;/end_date&gt;
 *     &lt;publish_flag&gt;1&lt;/publish_flag&gt;
 *   &lt;/coupon&gt;
 * &lt;/root&gt;
 * </pre>
 * Dates are "yyyy/MM/dd HH:mm[:ss]" or "yyyy/MM/dd" ("-" may stand for "/"); an empty or
 * unreadable date leaves that end of the period open. publish_flag "1" publishes the coupon; a
 * coupon without the element is published.
 */
public class CouponListInfo extends DataParser {
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
    };

    private static final class Coupon {
        int id = 0;
        int code = 0;
        String title = "";
        Long start = null;
        Long end = null;
        boolean published = true;
    }

    private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
    /**
     * The coupons usable in the app now, built by buildAppCouponList.
     */
    private ArrayList<Coupon> appCoupons = new ArrayList<Coupon>();

    /**
     * Forgets the parsed coupons; the list built last stays until the next build.
     */
    public void clear() {
        coupons.clear();
    }

    /**
     * Forgets the parsed coupons and the built list.
     */
    public void reset() {
        coupons.clear();
        appCoupons.clear();
    }

    @Override
    protected void startTag(String tagName) {
        if (tagName.equals("coupon")) coupons.add(new Coupon());
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        if (!tagName.equals("coupon") || coupons.isEmpty()) return;
        Coupon coupon = coupons.get(coupons.size() - 1);
        if (fieldName.equals("id")) {
            // A non-numeric id throws NumberFormatException up to the parser, which stops there.
            coupon.id = Integer.parseInt(value);
        } else if (fieldName.equals("code")) {
            coupon.code = value.length() == 0 ? 0 : Integer.parseInt(value);
        } else if (fieldName.equals("title")) {
            coupon.title = value;
        } else if (fieldName.equals("start_date")) {
            coupon.start = parseDate(value);
        } else if (fieldName.equals("end_date")) {
            coupon.end = parseDate(value);
        } else if (fieldName.equals("publish_flag")) {
            coupon.published = value.equals("1");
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
     * Builds the list of coupons usable now: published, and the current time inside their
     * period. Server order is kept.
     */
    public void buildAppCouponList() {
        long now = System.currentTimeMillis();
        ArrayList<Coupon> usable = new ArrayList<Coupon>();
        for (Coupon coupon : coupons) {
            if (!coupon.published) continue;
            if (coupon.start != null && now < coupon.start) continue;
            if (coupon.end != null && now > coupon.end) continue;
            usable.add(coupon);
        }
        appCoupons = usable;
    }
}
