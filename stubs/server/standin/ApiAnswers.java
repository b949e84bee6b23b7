/*
 * Stand-in for the app's server (part of stubs/server): the answers of the API, POST api/<NAME>.
 * Each answer is computed from the request's form parameters and the server's data (data.json);
 * users are created and changed in that data.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The API answers. All are XML documents with the document element &lt;response&gt; (the start
 * steps that the app reads through DOM wrap their values in &lt;root&gt;) and use the
 * element names of the app's models (jp.gartador.uesugishika.shop.*). A &lt;caution&gt; element
 * is added to every answer while data.caution is an object.
 */
final class ApiAnswers {

    /** Leaves of one &lt;shops&gt; element, read by shop/ShopInfo.java (data keys are the same). */
    private static final String[] SHOP_INFO_FIELDS = {
            "id", "shop_name", "shop_url", "shop_zip", "shop_email", "shop_address", "shop_tel",
            "shop_open_hours", "shop_holiday", "shop_blog_url", "shop_line_id", "shop_twitter_url",
            "shop_facebook_url", "shop_explain", "latitude", "longitude", "image_id", "top_image_link",
            "shop_extension"};
    /** Leaves of one &lt;shop&gt; element, read by shop/ShopCategory.java. */
    private static final String[] SHOP_CATEGORY_FIELDS = {
            "id", "shop_name", "category_id", "shop_url", "shop_zip", "shop_email", "shop_address",
            "shop_tel", "shop_open_hours", "shop_holiday", "shop_blog_url", "shop_line_id",
            "shop_twitter_url", "shop_facebook_url", "shop_explain", "latitude", "longitude",
            "shop_image_id", "top_image_link", "first_shop_flag", "shop_reservation_url",
            "shop_reservation_flag", "shop_extension"};
    /** A member card field of USER_UPDATE_REQUEST: membership_numbers&lt;N&gt;_&lt;field&gt;. */
    private static final Pattern CARD_PARAM = Pattern.compile("membership_numbers([0-9]+)_(.+)");
    /** The card fields a request sets (the card's "id" picks the card). */
    private static final String[] CARD_FIELDS = {"shops_id", "membership_number", "membership_name"};
    /** Leaves of one &lt;ticket&gt;, read by shop/NewsItem.java. */
    private static final String[] TICKET_FIELDS = {
            "id", "ticket_id", "title", "color", "image_id", "start_date", "end_date", "remain_count",
            "used_count", "read_flag"};
    /** Leaves of one &lt;car&gt; element, read by shop/MyCarData.java (data keys are the same). */
    private static final String[] CAR_FIELDS = {"id", "maker", "name", "first_reg_date", "number", "inspection_date"};

    private final JsonObject data;

    ApiAnswers(JsonObject data) {
        this.data = data;
    }

    /**
     * The answer to API name with these parameters and the multipart files (by part name), or
     * null for an API this server does not know.
     */
    String answer(String api, Map<String, List<String>> params, Map<String, byte[]> files) {
        switch (api) {
            case "GET_LANGUAGE": return languages();
            case "RETRY_DOWNLOAD": return retry();
            case "GET_VERSION_UPDATE": return version(params);
            case "GET_TEMPLATE_ID": return theme();
            case "BASE_REQUEST": return base();
            case "APPS_REQUEST": return apps(params);
            case "USER_REQUEST": return userRequest(params);
            case "USER_UPDATE_REQUEST": return userUpdate(params);
            case "USER_CHECK_REQUEST": return userCheck(params);
            case "USER_REGIST": return userRegist(params);
            case "UPDATE_LANGUAGE": return updateLanguage(params);
            case "RESERVE_REQUEST": return reservations(params);
            case "FAVORITE_REQUEST": return favorites(params);
            case "MENU_REQUEST": return menus();
            case "BEACON_AD_REQUEST": return list("beacon_ads", "beacon_ad");
            case "BEACON_REQUEST": return list("beacons", "beacon");
            case "IMAGE_REGIST": return imageRegist(files.get("image"));
            case "FAVORITE_REGIST_REQUEST": return favoriteChange(params, true);
            case "FAVORITE_DELETE_REQUEST": return favoriteChange(params, false);
            case "TICKET_REQUEST": return tickets(params);
            case "TICKET_READ_REQUEST": return ticketRead(params);
            case "TICKET_USE_REQUEST": return ticketUse(params);
            case "MYCAR_LOGIN": return myCarLogin(params);
            case "MYCAR_GET_INFO_CAR": return myCarInfo(params);
            case "MYCAR_UPDATE_LIST": return myCarUpdateList(params);
            default: return null;
        }
    }

    // ---- start chain

    /** GET_LANGUAGE: data.languages, shop/LanguageInfo.java. */
    private String languages() {
        Xml x = begin().open("languages");
        for (String lang : StandInServer.languages(data)) x.leaf("language", lang);
        return end(x.close("languages"));
    }

    /** RETRY_DOWNLOAD: data.retry {message, num}. */
    private String retry() {
        JsonObject retry = obj(data, "retry");
        return end(begin().open("root")
                .leaf("retry_message", str(retry, "message", ""))
                .leaf("retry_num", str(retry, "num", "3")).close("root"));
    }

    /**
     * GET_VERSION_UPDATE (start chain with apps_id, VersionChecker with app_version): data.version
     * {version, theme_version, app_version}; app_version, the newest app release, only when set.
     */
    private String version(Map<String, List<String>> params) {
        if (otherApp(params)) return empty();
        JsonObject v = obj(data, "version");
        Xml x = begin().open("root")
                .leaf("version", str(v, "version", "1.0"))
                .leaf("theme_version", str(v, "theme_version", "1.0"));
        String latest = str(v, "app_version", "");
        if (!latest.isEmpty()) x.leaf("app_version", latest);
        return end(x.close("root"));
    }

    /** GET_TEMPLATE_ID: data.theme {theme_id, color_text, bg_color_menu "r,g,b", bg_opacity_menu}. */
    private String theme() {
        JsonObject t = obj(data, "theme");
        return end(begin().open("root")
                .leaf("theme_id", str(t, "theme_id", "1"))
                .leaf("color_text", str(t, "color_text", "0,0,0"))
                .leaf("bg_color_menu", str(t, "bg_color_menu", "255,255,255"))
                .leaf("bg_opacity_menu", str(t, "bg_opacity_menu", "1.0")).close("root"));
    }

    /** BASE_REQUEST: data.base {types: [{id, name}], categories: [{id, name}]}, shop/SettingsHolder.java. */
    private String base() {
        JsonObject b = obj(data, "base");
        Xml x = begin();
        x.open("types").objects("type", arr(b, "types")).close("types");
        x.open("categories").objects("category", arr(b, "categories")).close("categories");
        return end(x);
    }

    /**
     * APPS_REQUEST: &lt;app&gt; (shop/AppConfig2.java), &lt;stamp_card&gt;
     * (shop/FooterStateHolder.java), &lt;coupon&gt;s (shop/CouponListInfo.java), one &lt;shops&gt;
     * per shop (shop/ShopInfo.java) and one &lt;shop&gt; per shop (shop/ShopCategory.java).
     * <p>
     * The &lt;app&gt; element is data.app with, unless data.app sets them: id = the app id,
     * theme_version = data.version.version and apps_version = data.version.theme_version (the app
     * compares them that way round with GET_VERSION_UPDATE at its next start, so equal values mean
     * "up to date"), language = the first of data.languages.
     */
    private String apps(Map<String, List<String>> params) {
        if (otherApp(params)) return empty();
        JsonObject app = obj(data, "app").deepCopy();
        JsonObject v = obj(data, "version");
        putIfAbsent(app, "id", StandInServer.appId(data));
        putIfAbsent(app, "theme_version", str(v, "version", "1.0"));
        putIfAbsent(app, "apps_version", str(v, "theme_version", "1.0"));
        List<String> langs = StandInServer.languages(data);
        putIfAbsent(app, "language", langs.isEmpty() ? "" : langs.get(0));

        Xml x = begin().object("app", app);
        JsonElement stamp = data.get("stamp_card");
        if (stamp != null && stamp.isJsonObject()) x.object("stamp_card", stamp.getAsJsonObject());
        x.objects("coupon", arr(data, "coupons"));
        JsonArray shops = arr(data, "shops");
        for (JsonElement s : shops) {
            if (!s.isJsonObject()) continue;
            JsonObject shop = s.getAsJsonObject();
            x.open("shops");
            for (String f : SHOP_INFO_FIELDS) if (shop.has(f)) x.leaf(f, shop.get(f));
            x.close("shops");
        }
        for (JsonElement s : shops) {
            if (!s.isJsonObject()) continue;
            JsonObject shop = s.getAsJsonObject();
            x.open("shop");
            for (String f : SHOP_CATEGORY_FIELDS) {
                String key = f.equals("shop_image_id") ? "image_id" : f;
                if (shop.has(key)) x.leaf(f, shop.get(key));
            }
            x.close("shop");
        }
        return end(x);
    }

    // ---- users (data.users: {"<id>": {field: value, ..., "favorites": [shop ids], "reservations": [..],
    //      "membership_numbers": [member cards]}})

    /** USER_REQUEST id=..: the user (shop/AccountInfo.java), or an empty response for an unknown id. */
    private String userRequest(Map<String, List<String>> params) {
        JsonObject user = user(param(params, "id"));
        return user == null ? empty() : userAnswer(param(params, "id"), user);
    }

    /**
     * USER_UPDATE_REQUEST id=..&amp;k=v..: stores every other parameter on the user under its
     * lower-cased name (TRANSFER_CODE is read back as transfer_code, APP_VERSION as app_version),
     * shops_id[] as the user's favourites, the membership_numbersN_.. groups as the user's member
     * cards (see changeCards); creates the user when the id is new. An empty id changes nothing
     * and gets an empty response; a card change that is refused changes nothing and gets
     * &lt;error&gt;duplicate&lt;/error&gt; (shop/ResponseParser.java hasError).
     */
    private String userUpdate(Map<String, List<String>> params) {
        String id = param(params, "id");
        if (id.isEmpty()) return empty();
        JsonObject user = user(id);
        Map<Integer, Map<String, String>> groups = cardGroups(params);
        if (duplicate(user, groups)) return end(begin().leaf("error", "duplicate"));
        if (user == null) user = createUser(id);
        store(user, params);
        changeCards(user, groups);
        return userAnswer(id, user);
    }

    /**
     * USER_REGIST: a new user with the next free numeric id and a transfer code made from it
     * ("U" + the id in 7 digits), holding the parameters sent.
     */
    private String userRegist(Map<String, List<String>> params) {
        JsonObject users = users();
        long max = 0;
        for (String key : users.keySet()) {
            try {
                max = Math.max(max, Long.parseLong(key));
            } catch (NumberFormatException e) {
                // a test's non-numeric id does not take part
            }
        }
        String id = String.valueOf(max + 1);
        JsonObject user = createUser(id);
        user.addProperty("transfer_code", String.format("U%07d", max + 1));
        store(user, params);
        return userAnswer(id, user);
    }

    /**
     * USER_CHECK_REQUEST apps_id, name, value: the users whose field name (compared lower-cased,
     * "id" being the user id) equals value, shop/ResponseParser.java's &lt;users&gt;&lt;user&gt;&lt;id&gt;.
     */
    private String userCheck(Map<String, List<String>> params) {
        if (otherApp(params)) return empty();
        String name = param(params, "name").toLowerCase(Locale.ROOT);
        String value = param(params, "value");
        Xml x = begin().open("users");
        if (!name.isEmpty()) {
            for (Map.Entry<String, JsonElement> e : users().entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                String field = name.equals("id") ? e.getKey() : str(e.getValue().getAsJsonObject(), name, null);
                if (field != null && field.equals(value)) x.open("user").leaf("id", e.getKey()).close("user");
            }
        }
        return end(x.close("users"));
    }

    /**
     * UPDATE_LANGUAGE id, apps_id, language, timezone: stores language and timezone on a known
     * user and echoes them; an unknown user only gets the echo.
     */
    private String updateLanguage(Map<String, List<String>> params) {
        if (otherApp(params)) return empty();
        String language = param(params, "language");
        String timezone = param(params, "timezone");
        JsonObject user = user(param(params, "id"));
        if (user != null) {
            user.addProperty("language", language);
            user.addProperty("timezone", timezone);
        }
        return end(begin().leaf("language", language).leaf("timezone", timezone));
    }

    /** RESERVE_REQUEST users_id=..: the user's reservations as &lt;reserve&gt;s (shop/CallbackTask.java). */
    private String reservations(Map<String, List<String>> params) {
        JsonObject user = user(param(params, "users_id"));
        if (user == null) return empty();
        return end(begin().objects("reserve", arr(user, "reservations")));
    }

    /** FAVORITE_REQUEST users_id=..: &lt;favorite&gt;&lt;shop_id&gt; per favourite (shop/FavoriteInfo.java). */
    private String favorites(Map<String, List<String>> params) {
        JsonObject user = user(param(params, "users_id"));
        if (user == null) return empty();
        Xml x = begin();
        for (JsonElement id : arr(user, "favorites")) {
            x.open("favorite").leaf("shop_id", id).close("favorite");
        }
        return end(x);
    }

    /**
     * MENU_REQUEST: one &lt;root&gt; per menu group of data.menus (shop/ShopMenu.java): the group's
     * leaves (id, name, sort_order, image_id), then a &lt;menu&gt; per entry of its "menu" list.
     */
    private String menus() {
        return end(begin().objects("root", arr(data, "menus")));
    }

    /** A list of data as elements: BEACON_AD_REQUEST (shop/BeaconAdInfo.java), BEACON_REQUEST (shop/AppConfig3.java). */
    private String list(String key, String tag) {
        return end(begin().objects(tag, arr(data, key)));
    }

    // ---- profile image and favourite shops (settings screen)

    /**
     * IMAGE_REGIST with the multipart file part "image": stores the image as data.uploads["&lt;id&gt;"]
     * (base64, served by GET image/id/&lt;id&gt;) under a new id, one above every image id the
     * data names, and answers &lt;image_id&gt; (shop/ResponseParser.java). Without an image (the
     * app sends an empty form when it cannot read the picked one) nothing is stored and the
     * answer holds no id.
     */
    private String imageRegist(byte[] image) {
        if (image == null || image.length == 0) return empty();
        String id = String.valueOf(maxImageId(data, "") + 1);
        JsonObject uploads = obj(data, "uploads");
        data.add("uploads", uploads);
        uploads.addProperty(id, Base64.getEncoder().encodeToString(image));
        return end(begin().leaf("image_id", id));
    }

    /** The highest image id under e: keys of "images" and "uploads", values of image_id and *_image_id members. */
    private static long maxImageId(JsonElement e, String key) {
        long max = 0;
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                max = Math.max(max, maxImageId(m.getValue(), m.getKey()));
                if (key.equals("images") || key.equals("uploads")) max = Math.max(max, number(m.getKey()));
            }
        } else if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) max = Math.max(max, maxImageId(item, key));
        } else if (key.equals("image_id") || key.endsWith("_image_id")) {
            max = Math.max(max, number(Xml.text(e)));
        }
        return max;
    }

    /**
     * FAVORITE_REGIST_REQUEST / FAVORITE_DELETE_REQUEST users_id, shops_id: adds the shop to the
     * user's favourites (once) or removes it, and answers the favourites as FAVORITE_REQUEST does.
     * An unknown user, or a shop that data.shops does not hold, changes nothing (empty response).
     */
    private String favoriteChange(Map<String, List<String>> params, boolean add) {
        JsonObject user = user(param(params, "users_id"));
        String shopId = param(params, "shops_id");
        JsonObject shop = null;
        for (JsonElement s : arr(data, "shops")) {
            if (s.isJsonObject() && shopId.equals(str(s.getAsJsonObject(), "id", null))) shop = s.getAsJsonObject();
        }
        if (user == null || shop == null) return empty();
        JsonArray favorites = new JsonArray();
        for (JsonElement id : arr(user, "favorites")) {
            if (!Xml.text(id).equals(shopId)) favorites.add(id);
        }
        if (add) favorites.add(shop.get("id").deepCopy());
        user.add("favorites", favorites);
        return favorites(params);
    }

    // ---- tickets (user.tickets: [{id, ticket_id, remain_count, used_count, read_flag,
    //      usage: [{count, date}]}]; data.tickets: the kinds [{id, title, color, image_id,
    //      start_date, end_date}])

    /**
     * TICKET_REQUEST users_id=..: one &lt;ticket&gt; per ticket of the user (shop/NewsItem.java):
     * the TICKET_FIELDS of the user's ticket, each taken from its kind (the data.tickets entry
     * whose id is the ticket_id) when the user's ticket does not set it, read_flag 0 when neither
     * does; then one &lt;usage&gt; (count, date) per use (count -n) or grant.
     */
    private String tickets(Map<String, List<String>> params) {
        JsonObject user = user(param(params, "users_id"));
        if (user == null) return empty();
        Xml x = begin();
        for (JsonElement e : arr(user, "tickets")) {
            if (!e.isJsonObject()) continue;
            JsonObject ticket = e.getAsJsonObject();
            JsonObject kind = ticketKind(ticket);
            x.open("ticket");
            for (String f : TICKET_FIELDS) {
                String value = str(ticket, f, str(kind, f, f.equals("read_flag") ? "0" : null));
                if (value != null) x.leaf(f, value);
            }
            x.objects("usage", arr(ticket, "usage")).close("ticket");
        }
        return end(x);
    }

    /** TICKET_READ_REQUEST users_id, id (the user's ticket): sets its read_flag to 1; &lt;result&gt; 1, or 0 for an unknown ticket. */
    private String ticketRead(Map<String, List<String>> params) {
        JsonObject ticket = userTicket(param(params, "users_id"), param(params, "id"));
        if (ticket != null) ticket.addProperty("read_flag", 1);
        return end(begin().leaf("result", ticket == null ? "0" : "1"));
    }

    /**
     * TICKET_USE_REQUEST users_id, users_tickets_id, use_quantity: uses that many of the user's
     * ticket (remain_count down, used_count up, a usage of count -n dated now, "yyyy/MM/dd
     * HH:mm:ss") and answers &lt;result&gt;1 (fragment/ticket/TicketUseResult.java). An unknown
     * ticket, a quantity that is not a number from 1 to remain_count, or a ticket whose end_date's
     * day is over changes nothing and answers 0.
     */
    private String ticketUse(Map<String, List<String>> params) {
        JsonObject ticket = userTicket(param(params, "users_id"), param(params, "users_tickets_id"));
        long n = number(param(params, "use_quantity"));
        if (ticket == null) return end(begin().leaf("result", "0"));
        JsonObject kind = ticketKind(ticket);
        long remain = number(str(ticket, "remain_count", str(kind, "remain_count", "0")));
        String endDate = str(ticket, "end_date", str(kind, "end_date", ""));
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        if (n < 1 || n > remain || (endDate.length() >= 10 && today.compareTo(endDate.substring(0, 10)) > 0)) {
            return end(begin().leaf("result", "0"));
        }
        ticket.addProperty("remain_count", remain - n);
        ticket.addProperty("used_count", number(str(ticket, "used_count", str(kind, "used_count", "0"))) + n);
        JsonObject usage = new JsonObject();
        usage.addProperty("count", -n);
        usage.addProperty("date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date()));
        JsonArray usages = arr(ticket, "usage");
        usages.add(usage);
        ticket.add("usage", usages);
        return end(begin().leaf("result", "1"));
    }

    /** The ticket of the user with this id (users_tickets_id), or null. */
    private JsonObject userTicket(String userId, String id) {
        for (JsonElement e : arr(user(userId), "tickets")) {
            if (e.isJsonObject() && id.equals(str(e.getAsJsonObject(), "id", null))) return e.getAsJsonObject();
        }
        return null;
    }

    /** The kind of a user's ticket: the data.tickets entry whose id is its ticket_id, or null. */
    private JsonObject ticketKind(JsonObject ticket) {
        String kindId = str(ticket, "ticket_id", "");
        for (JsonElement e : arr(data, "tickets")) {
            if (e.isJsonObject() && kindId.equals(str(e.getAsJsonObject(), "id", null))) return e.getAsJsonObject();
        }
        return null;
    }

    /** The number in text, 0 when it is not one. */
    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- users helpers

    private JsonObject users() {
        JsonElement users = data.get("users");
        if (users == null || !users.isJsonObject()) {
            users = new JsonObject();
            data.add("users", users);
        }
        return users.getAsJsonObject();
    }

    private JsonObject user(String id) {
        if (id == null || id.isEmpty()) return null;
        JsonElement user = users().get(id);
        return user != null && user.isJsonObject() ? user.getAsJsonObject() : null;
    }

    /**
     * A new user: member_number = the id (when numeric), card_number = an EAN-13 made from it
     * ("29" + the id in 10 digits + check digit), rank "regular", stamp_number 0, no favourites.
     */
    private JsonObject createUser(String id) {
        JsonObject user = new JsonObject();
        if (id.matches("[0-9]{1,10}")) {
            user.addProperty("member_number", id);
            user.addProperty("card_number", ean13("29" + String.format("%010d", Long.parseLong(id))));
        }
        user.addProperty("rank", "regular");
        user.addProperty("stamp_number", "0");
        user.add("favorites", new JsonArray());
        user.add("reservations", new JsonArray());
        users().add(id, user);
        return user;
    }

    // ---- member cards (user.membership_numbers: [{id, shops_id, membership_number, membership_name}])

    /** The request's membership_numbersN_field parameters, by N. */
    private static Map<Integer, Map<String, String>> cardGroups(Map<String, List<String>> params) {
        Map<Integer, Map<String, String>> groups = new TreeMap<>();
        for (String key : params.keySet()) {
            Matcher m = CARD_PARAM.matcher(key);
            if (!m.matches()) continue;
            groups.computeIfAbsent(Integer.parseInt(m.group(1)), k -> new LinkedHashMap<>())
                    .put(m.group(2), param(params, key));
        }
        return groups;
    }

    /** True when a group sets a membership number that a card other than its own holds (any user's). */
    private boolean duplicate(JsonObject user, Map<Integer, Map<String, String>> groups) {
        for (Map<String, String> group : groups.values()) {
            String number = group.get("membership_number");
            if (number == null) continue;
            String own = group.getOrDefault("id", "");
            for (JsonElement u : users().asMap().values()) {
                if (!u.isJsonObject()) continue;
                for (JsonElement c : arr(u.getAsJsonObject(), "membership_numbers")) {
                    JsonObject card = c.getAsJsonObject();
                    if (number.equals(str(card, "membership_number", null))
                            && !(u == user && own.equals(str(card, "id", "")))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each group: with only an id, deletes the user's card of that id; with an id and fields,
     * sets those fields on that card; without an id, appends a card with the fields and a new id
     * (one above the highest card id of all users).
     */
    private void changeCards(JsonObject user, Map<Integer, Map<String, String>> groups) {
        if (groups.isEmpty()) return;
        JsonArray cards = arr(user, "membership_numbers");
        user.add("membership_numbers", cards);
        for (Map<String, String> group : groups.values()) {
            String id = group.get("id");
            if (id == null) {
                JsonObject card = new JsonObject();
                card.addProperty("id", String.valueOf(maxCardId() + 1));
                for (String f : CARD_FIELDS) card.addProperty(f, group.getOrDefault(f, ""));
                cards.add(card);
                continue;
            }
            for (int i = 0; i < cards.size(); i++) {
                JsonObject card = cards.get(i).getAsJsonObject();
                if (!id.equals(str(card, "id", ""))) continue;
                if (group.size() == 1) {
                    cards.remove(i);
                } else {
                    for (String f : CARD_FIELDS) if (group.containsKey(f)) card.addProperty(f, group.get(f));
                }
                break;
            }
        }
    }

    private long maxCardId() {
        long max = 0;
        for (JsonElement u : users().asMap().values()) {
            if (!u.isJsonObject()) continue;
            for (JsonElement c : arr(u.getAsJsonObject(), "membership_numbers")) {
                try {
                    max = Math.max(max, Long.parseLong(str(c.getAsJsonObject(), "id", "0")));
                } catch (NumberFormatException e) {
                    // a test's non-numeric id does not take part
                }
            }
        }
        return max;
    }

    /** The name of the shop of data.shops with this id, or "". */
    private String shopName(String shopId) {
        for (JsonElement s : arr(data, "shops")) {
            if (s.isJsonObject() && shopId.equals(str(s.getAsJsonObject(), "id", null))) {
                return str(s.getAsJsonObject(), "shop_name", "");
            }
        }
        return "";
    }

    private static String ean13(String twelve) {
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (twelve.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return twelve + ((10 - sum % 10) % 10);
    }

    /** Stores the parameters on the user (see userUpdate); "id" itself is not a field. */
    private static void store(JsonObject user, Map<String, List<String>> params) {
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            String key = e.getKey();
            if (key.equals("id") || CARD_PARAM.matcher(key).matches()) continue;
            if (key.equals("shops_id[]")) {
                JsonArray favorites = new JsonArray();
                for (String v : e.getValue()) {
                    try {
                        favorites.add(Integer.parseInt(v.trim()));
                    } catch (NumberFormatException ex) {
                        // not a shop id
                    }
                }
                user.add("favorites", favorites);
                continue;
            }
            String name = key.toLowerCase(Locale.ROOT);
            if (!Xml.isName(name)) continue;
            List<String> values = e.getValue();
            user.addProperty(name, values.isEmpty() ? "" : values.get(values.size() - 1));
        }
    }

    /**
     * &lt;response&gt;&lt;user&gt;&lt;id&gt;..&lt;/id&gt; + the user's text fields + per member
     * card, numbered from 1, membership_numbersN_id, _shops_id, _shop_name (of data.shops),
     * _membership_number, _membership_name (shop/AccountInfo.java) &lt;/user&gt;&lt;/response&gt;.
     */
    private String userAnswer(String id, JsonObject user) {
        Xml x = begin().open("user").leaf("id", id);
        for (Map.Entry<String, JsonElement> e : user.entrySet()) {
            JsonElement v = e.getValue();
            if (e.getKey().equals("id") || !Xml.isName(e.getKey())) continue;
            if (v.isJsonPrimitive() || v.isJsonNull()) x.leaf(e.getKey(), v);
        }
        int n = 0;
        for (JsonElement c : arr(user, "membership_numbers")) {
            JsonObject card = c.getAsJsonObject();
            String prefix = "membership_numbers" + (++n) + "_";
            x.leaf(prefix + "id", str(card, "id", ""));
            x.leaf(prefix + "shops_id", str(card, "shops_id", ""));
            x.leaf(prefix + "shop_name", shopName(str(card, "shops_id", "")));
            x.leaf(prefix + "membership_number", str(card, "membership_number", ""));
            x.leaf(prefix + "membership_name", str(card, "membership_name", ""));
        }
        return end(x.close("user"));
    }

    // ---- my car (data.cars: [{id, maker, name, first_reg_date, number, inspection_date, car_no,
    //      phone_no}]; data.car_logins: {"<users_id>": [car ids]}, the cars linked to each user)

    /**
     * MYCAR_LOGIN users_id, car_no, phone_no (RootActivityImpl.CarLoginTask): status 100 when a
     * car of data.cars has this car_no and phone_no (hyphens and spaces in the phones ignored);
     * every car of that owner (the same phone) is then linked to users_id, in place of the cars
     * linked before. 111 when a value is empty, 201 when no car matches (shop/MyCarLoginResult.java).
     */
    private String myCarLogin(Map<String, List<String>> params) {
        String usersId = param(params, "users_id");
        String carNo = param(params, "car_no").trim();
        String phone = plainPhone(param(params, "phone_no"));
        if (usersId.isEmpty() || carNo.isEmpty() || phone.isEmpty()) return myCarStatus("111");
        boolean match = false;
        for (JsonElement c : arr(data, "cars")) {
            if (!c.isJsonObject()) continue;
            JsonObject car = c.getAsJsonObject();
            if (carNo.equals(str(car, "car_no", "")) && phone.equals(plainPhone(str(car, "phone_no", "")))) match = true;
        }
        if (!match) return myCarStatus("201");
        JsonArray linked = new JsonArray();
        for (JsonElement c : arr(data, "cars")) {
            if (!c.isJsonObject()) continue;
            JsonObject car = c.getAsJsonObject();
            if (phone.equals(plainPhone(str(car, "phone_no", "")))) linked.add(str(car, "id", ""));
        }
        carLogins().add(usersId, linked);
        return myCarStatus("100");
    }

    /**
     * MYCAR_GET_INFO_CAR users_id (RootActivityImpl.CarInfoTask): one &lt;car&gt; per car linked to
     * the user, in the linked order, with id, maker, name, first_reg_date, number and
     * inspection_date (shop/MyCarData.java); none for a user without a car login.
     */
    private String myCarInfo(Map<String, List<String>> params) {
        Xml x = begin();
        for (JsonElement id : arr(carLogins(), param(params, "users_id"))) {
            JsonObject car = car(Xml.text(id));
            if (car == null) continue;
            x.open("car");
            for (String f : CAR_FIELDS) x.leaf(f, str(car, f, ""));
            x.close("car");
        }
        return end(x);
    }

    /**
     * MYCAR_UPDATE_LIST users_id, users_car_id (RootActivityImpl.CarUpdateListTask): removes the
     * car from the user's linked cars, status 100; 203 when the user has no car login (no linked
     * car), 202 when the car is not among the user's cars.
     */
    private String myCarUpdateList(Map<String, List<String>> params) {
        JsonArray linked = arr(carLogins(), param(params, "users_id"));
        if (linked.size() == 0) return myCarStatus("203");
        String carId = param(params, "users_car_id");
        for (int i = 0; i < linked.size(); i++) {
            if (Xml.text(linked.get(i)).equals(carId)) {
                linked.remove(i);
                return myCarStatus("100");
            }
        }
        return myCarStatus("202");
    }

    private String myCarStatus(String status) {
        return end(begin().leaf("status", status));
    }

    private JsonObject carLogins() {
        JsonElement logins = data.get("car_logins");
        if (logins == null || !logins.isJsonObject()) {
            logins = new JsonObject();
            data.add("car_logins", logins);
        }
        return logins.getAsJsonObject();
    }

    private JsonObject car(String id) {
        for (JsonElement c : arr(data, "cars")) {
            if (c.isJsonObject() && id.equals(str(c.getAsJsonObject(), "id", null))) return c.getAsJsonObject();
        }
        return null;
    }

    private static String plainPhone(String phone) {
        return phone.replaceAll("[-\\s]", "");
    }

    // ---- document helpers

    /** Opens &lt;response&gt; and adds data.caution when it is an object. */
    private Xml begin() {
        Xml x = new Xml().open("response");
        JsonElement caution = data.get("caution");
        if (caution != null && caution.isJsonObject()) x.object("caution", caution.getAsJsonObject());
        return x;
    }

    private static String end(Xml x) {
        return x.close("response").toString();
    }

    private String empty() {
        return end(begin());
    }

    /** True when the request names an apps_id other than this server's app. */
    private boolean otherApp(Map<String, List<String>> params) {
        String appsId = param(params, "apps_id");
        return !appsId.isEmpty() && !appsId.equals(StandInServer.appId(data));
    }

    static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? "" : values.get(values.size() - 1);
    }

    static JsonObject obj(JsonObject parent, String key) {
        JsonElement e = parent == null ? null : parent.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonArray arr(JsonObject parent, String key) {
        JsonElement e = parent == null ? null : parent.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String str(JsonObject parent, String key, String fallback) {
        JsonElement e = parent == null ? null : parent.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return fallback;
        return Xml.text(e);
    }

    private static void putIfAbsent(JsonObject o, String key, String value) {
        if (!o.has(key) || o.get(key).isJsonNull()) o.add(key, new JsonPrimitive(value));
    }
}
