package jp.gartador.uesugishika.shop;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model for the user's reservations (RESERVE_REQUEST response).
 * <pre>
 * &lt;root&gt;
 *   &lt;reserve&gt;
 *     &lt;id&gt;12&lt;/id&gt;&lt;title&gt;車検&lt;/title&gt;&lt;shop_name&gt;上杉店&lt;/shop_name&gt;
 *     &lt;reserve_date&gt;2024/05/01&lt;/reserve_date&gt;&lt;reserve_time&gt;10:30&lt;/reserve_time&gt;
 *   &lt;/reserve&gt;
 * &lt;/root&gt;
 * </pre>
 * reserve_date is "yyyy/MM/dd" ("-" may stand for "/"), reserve_time "HH:mm" and may be empty. A
 * reservation with an unreadable date is kept out of the list and the calendar.
 */
public class CallbackTask extends DataParser {

    private static final class Reserve {
        int id = 0;
        String title = "";
        String shopName = "";
        String date = "";
        String time = "";
        /**
         * Start of the reserved day (or the reserved time, when given), null when unreadable.
         */
        Long when = null;
    }

    private ArrayList<Reserve> reserves = new ArrayList<Reserve>();
    /**
     * Built by buildReserveList: the reservations from today on, earliest first.
     */
    private ArrayList<Reserve> reserveList = new ArrayList<Reserve>();
    /**
     * Built by buildCalendar: the number of listed reservations per day ("yyyy/MM/dd").
     */
    private TreeMap<String, Integer> calendar = new TreeMap<String, Integer>();

    public void clear() {
        reserves.clear();
        reserveList.clear();
        calendar.clear();
    }

    public void release() {
        clear();
    }

    @Override
    protected void startTag(String tagName) {
        if (tagName.equals("reserve")) reserves.add(new Reserve());
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        if (!tagName.equals("reserve") || reserves.isEmpty()) return;
        Reserve reserve = reserves.get(reserves.size() - 1);
        if (fieldName.equals("id")) {
            reserve.id = value.length() == 0 ? 0 : Integer.parseInt(value);
        } else if (fieldName.equals("title")) {
            reserve.title = value;
        } else if (fieldName.equals("shop_name")) {
            reserve.shopName = value;
        } else if (fieldName.equals("reserve_date")) {
            reserve.date = value.replace('-', '/');
        } else if (fieldName.equals("reserve_time")) {
            reserve.time = value;
        }
    }

    @Override
    protected void endTag(String tagName) {
        if (!tagName.equals("reserve") || reserves.isEmpty()) return;
        Reserve reserve = reserves.get(reserves.size() - 1);
        reserve.when = toTime(reserve.date, reserve.time);
    }

    private static Long toTime(String date, String time) {
        if (date.length() == 0) return null;
        boolean withTime = time.length() > 0;
        SimpleDateFormat format = new SimpleDateFormat(withTime ? "yyyy/MM/dd HH:mm" : "yyyy/MM/dd", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(withTime ? date + " " + time : date).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Lists the reservations from the start of today on, earliest first.
     */
    public void buildReserveList() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long start = today.getTimeInMillis();
        ArrayList<Reserve> list = new ArrayList<Reserve>();
        for (Reserve reserve : reserves) {
            if (reserve.when != null && reserve.when >= start) list.add(reserve);
        }
        Collections.sort(list, new Comparator<Reserve>() {
            @Override
            public int compare(Reserve a, Reserve b) {
                return a.when.compareTo(b.when);
            }
        });
        reserveList = list;
    }

    /**
     * Counts the listed reservations per day, for the calendar marks.
     */
    public void buildCalendar() {
        TreeMap<String, Integer> days = new TreeMap<String, Integer>();
        for (Reserve reserve : reserveList) {
            Integer n = days.get(reserve.date);
            days.put(reserve.date, n == null ? 1 : n + 1);
        }
        calendar = days;
    }
}
