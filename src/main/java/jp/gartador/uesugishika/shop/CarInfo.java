package jp.gartador.uesugishika.shop;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Set;

/**
 * Model for the unread counts per member (the answer to the member-info POST of
 * RootActivityImpl.PostXmlTask). The request posts one key per member ({"&lt;member key&gt;": "",
 * ...}) and the number of keys; the server answers in XML, which the task turns into JSON with
 * org.json.XML.toJSONObject before parse reads it. Like ShopCategory, the instance held by the
 * activity is the store, and each member is a child CarInfo; the badge sets come from
 * BadgeCounts.
 * <pre>
 * &lt;root&gt;
 *   &lt;member&gt;
 *     &lt;member_key&gt;M0000042&lt;/member_key&gt;&lt;user_id&gt;42&lt;/user_id&gt;
 *     &lt;coupon_ids&gt;5,8&lt;/coupon_ids&gt;&lt;news_ids&gt;12&lt;/news_ids&gt;&lt;history_ids/&gt;
 *     &lt;stamp_ids&gt;3&lt;/stamp_ids&gt;&lt;ticket_ids/&gt;&lt;timeline_ids&gt;7,9&lt;/timeline_ids&gt;
 *   &lt;/member&gt;
 *   ...
 * &lt;/root&gt;
 * </pre>
 * Id lists are comma separated. The reader also takes them as JSON arrays, single numbers, or
 * repeated {@code <id>} children. Keys are compared as text; keys made only of digits also match
 * when they differ only in leading zeros (XML.toJSONObject may turn "0042" into the number 42).
 */
public class CarInfo extends BadgeCounts {
    private static final String[] ID_LISTS = {
            "coupon_ids", "news_ids", "history_ids", "stamp_ids", "ticket_ids", "timeline_ids"
    };

    private String memberKey = "";
    private String userId = "";
    private ArrayList<CarInfo> members = new ArrayList<CarInfo>();

    /**
     * Forgets every member. The old list is emptied first, so callers holding it see it empty.
     */
    public void clear() {
        members.clear();
        members = new ArrayList<CarInfo>();
        clearCounts();
    }

    /**
     * Reads the members of json, at most count of them (the number of keys posted), in the
     * answer's order. The member elements may sit in the document element ({"root": {"member":
     * ...}}) or at the top of json; one member may come as an object, several as an array.
     * Members are added to those already held; call clear first to replace them.
     */
    public void parse(JSONObject json, int count) {
        if (json == null || count <= 0) return;
        Object member = json.opt("member");
        if (member == null) {
            JSONArray names = json.names();
            for (int i = 0; names != null && i < names.length() && member == null; i++) {
                JSONObject inner = json.optJSONObject(names.optString(i));
                if (inner != null) member = inner.opt("member");
            }
        }
        ArrayList<JSONObject> items = new ArrayList<JSONObject>();
        if (member instanceof JSONArray) {
            JSONArray array = (JSONArray) member;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) items.add(item);
            }
        } else if (member instanceof JSONObject) {
            items.add((JSONObject) member);
        }
        int read = 0;
        for (JSONObject item : items) {
            if (read == count) break;
            read++;
            CarInfo info = new CarInfo();
            info.memberKey = text(item.opt("member_key"));
            info.userId = text(item.opt("user_id"));
            for (String list : ID_LISTS) {
                info.readIds(item.opt(list), info.setFor(list));
            }
            members.add(info);
        }
    }

    private Set<String> setFor(String list) {
        if (list.equals("coupon_ids")) return couponIds;
        if (list.equals("news_ids")) return newsIds;
        if (list.equals("history_ids")) return historyIds;
        if (list.equals("stamp_ids")) return stampIds;
        if (list.equals("ticket_ids")) return ticketIds;
        return timelineIds;
    }

    /**
     * Adds the ids in value: a comma separated text, a number, an array of either, or an object
     * whose "id" holds one of these.
     */
    private void readIds(Object value, Set<String> ids) {
        if (value == null || value == JSONObject.NULL) return;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) readIds(array.opt(i), ids);
        } else if (value instanceof JSONObject) {
            readIds(((JSONObject) value).opt("id"), ids);
        } else {
            for (String id : text(value).split(",")) {
                String trimmed = id.trim();
                if (trimmed.length() > 0) ids.add(trimmed);
            }
        }
    }

    private static String text(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        return String.valueOf(value).trim();
    }

    private static boolean sameKey(String a, String b) {
        if (a.length() == 0 || b.length() == 0) return false;
        if (a.equals(b)) return true;
        if (!a.matches("[0-9]+") || !b.matches("[0-9]+")) return false;
        return a.replaceFirst("^0+(?=.)", "").equals(b.replaceFirst("^0+(?=.)", ""));
    }

    /**
     * The member with this key, or null when the answer held none (or key is null or empty).
     */
    public CarInfo find(String memberKey) {
        if (memberKey == null) return null;
        for (CarInfo info : members) {
            if (sameKey(info.memberKey, memberKey.trim())) return info;
        }
        return null;
    }

    /**
     * Same as find: the counts of the member with this key, or null.
     */
    public BadgeCounts getBadgeCounts(String memberKey) {
        return find(memberKey);
    }

    /**
     * The counts of the member that belongs to this user id, or null.
     */
    public BadgeCounts getForUser(String userId) {
        if (userId == null) return null;
        for (CarInfo info : members) {
            if (sameKey(info.userId, userId.trim())) return info;
        }
        return null;
    }
}
