package jp.gartador.uesugishika.shop;

import android.content.Context;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model for the app's own data (the {@code app} element of the APPS_REQUEST response; the same
 * response also holds the shops, read by ShopInfo and ShopCategory, and the coupons, read by
 * CouponListInfo).
 * <pre>
 * &lt;root&gt;
 *   &lt;app&gt;
 *     &lt;id&gt;1&lt;/id&gt;
 *     &lt;type_id&gt;1&lt;/type_id&gt;&lt;category_id&gt;10&lt;/category_id&gt;&lt;sub_category_id&gt;11&lt;/sub_category_id&gt;
 *     &lt;homepage_type&gt;1&lt;/homepage_type&gt;&lt;history_type&gt;1&lt;/history_type&gt;
 *     &lt;theme_version&gt;1.0&lt;/theme_version&gt;&lt;apps_version&gt;1.0&lt;/apps_version&gt;&lt;language&gt;ja&lt;/language&gt;
 *     &lt;payment_flag&gt;0&lt;/payment_flag&gt;&lt;payment_type_flag&gt;0&lt;/payment_type_flag&gt;&lt;payment_url&gt;..&lt;/payment_url&gt;
 *     &lt;favorite_flag&gt;1&lt;/favorite_flag&gt;&lt;shop_select_flag&gt;0&lt;/shop_select_flag&gt;
 *     &lt;beacon_flag&gt;0&lt;/beacon_flag&gt;&lt;beacon_ad_flag&gt;0&lt;/beacon_ad_flag&gt;&lt;shake_flag&gt;0&lt;/shake_flag&gt;
 *     &lt;futurepay_flag&gt;0&lt;/futurepay_flag&gt;
 *     &lt;shop_flag&gt;1&lt;/shop_flag&gt;&lt;shop_regist_flag&gt;1&lt;/shop_regist_flag&gt;&lt;search_flag&gt;1&lt;/search_flag&gt;
 *     &lt;reservation_flag&gt;0&lt;/reservation_flag&gt;&lt;ticket_flag&gt;0&lt;/ticket_flag&gt;&lt;web_flag&gt;0&lt;/web_flag&gt;
 *     &lt;move_url&gt;..&lt;/move_url&gt;&lt;phone_number&gt;025-000-0000&lt;/phone_number&gt;&lt;tel_url&gt;..&lt;/tel_url&gt;
 *     &lt;logo_link&gt;..&lt;/logo_link&gt;&lt;reservation_url&gt;..&lt;/reservation_url&gt;
 *   &lt;/app&gt;
 *   ...
 * &lt;/root&gt;
 * </pre>
 * Every element is optional. Flags: "1" means on. The type and category ids name entries of the
 * base data (SettingsHolder).
 */
public class AppConfig2 extends DataParser {
    private Context context;
    private String appsId = "";
    private int typeId = 0;
    private int categoryId = 0;
    private int subCategoryId = 0;
    private int homepageType = 0;
    private int historyType = 0;
    private String themeVersion = "";
    private String appsVersion = "";
    private String language = "";
    private boolean paymentEnabled = false;
    private boolean paymentType = false;
    private String paymentUrl = "";
    private boolean favoriteEnabled = false;
    private boolean shopSelectable = false;
    private boolean beaconEnabled = false;
    private boolean beaconAdEnabled = false;
    private boolean shakeEnabled = false;
    private boolean futurePayEnabled = false;
    private boolean shopEnabled = false;
    private boolean shopRegisterEnabled = false;
    private boolean searchEnabled = false;
    private boolean reservationEnabled = false;
    private boolean ticketEnabled = false;
    private boolean webEnabled = false;
    private String moveUrl = "";
    private String phoneNumber = "";
    private String telUrl = "";
    private String logoLink = "";
    private String reservationUrl = "";
    /**
     * Set by prepare: whether this app had never been prepared on this device before.
     */
    private ShopCategory shopCategory = null;

    public AppConfig2(Context context) {
        this.context = context;
    }

    /**
     * Forgets the parsed app data, the first-launch result and the shop categories.
     */
    public void clear() {
        appsId = "";
        typeId = 0;
        categoryId = 0;
        subCategoryId = 0;
        homepageType = 0;
        historyType = 0;
        themeVersion = "";
        appsVersion = "";
        language = "";
        paymentEnabled = false;
        paymentType = false;
        paymentUrl = "";
        favoriteEnabled = false;
        shopSelectable = false;
        beaconEnabled = false;
        beaconAdEnabled = false;
        shakeEnabled = false;
        futurePayEnabled = false;
        shopEnabled = false;
        shopRegisterEnabled = false;
        searchEnabled = false;
        reservationEnabled = false;
        ticketEnabled = false;
        webEnabled = false;
        moveUrl = "";
        phoneNumber = "";
        telUrl = "";
        logoLink = "";
        reservationUrl = "";
        // The shop categories go too, so setShopCategory must be called again after the next
        // parse.
        shopCategory = null;
    }

    /**
     * Clears the data and drops the context; the instance is not used afterwards.
     */
    public void release() {
        clear();
        context = null;
    }

    @Override
    protected void startTag(String tagName) {
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        // Only the fields of the "app" element are read; the shops and coupons of the same
        // response have their own models.
        if (!tagName.equals("app")) return;
        // Because the parent must be "app", an "id" inside a shop or coupon element never changes
        // appsId.
        if (fieldName.equals("id")) {
            appsId = value;
        } else if (fieldName.equals("type_id")) {
            // A non-numeric id throws, and parse returns false. Fields after it in the answer stay
            // unread.
            typeId = toInt(value);
        } else if (fieldName.equals("category_id")) {
            categoryId = toInt(value);
        } else if (fieldName.equals("sub_category_id")) {
            subCategoryId = toInt(value);
        } else if (fieldName.equals("homepage_type")) {
            homepageType = toInt(value);
        } else if (fieldName.equals("history_type")) {
            historyType = toInt(value);
        } else if (fieldName.equals("theme_version")) {
            themeVersion = value;
        } else if (fieldName.equals("apps_version")) {
            appsVersion = value;
        } else if (fieldName.equals("language")) {
            language = value;
        } else if (fieldName.equals("payment_flag")) {
            // Only the exact text "1" turns a flag on.
            paymentEnabled = value.equals("1");
        } else if (fieldName.equals("payment_type_flag")) {
            paymentType = value.equals("1");
        } else if (fieldName.equals("payment_url")) {
            paymentUrl = value;
        } else if (fieldName.equals("favorite_flag")) {
            favoriteEnabled = value.equals("1");
        } else if (fieldName.equals("shop_select_flag")) {
            shopSelectable = value.equals("1");
        } else if (fieldName.equals("beacon_flag")) {
            beaconEnabled = value.equals("1");
        } else if (fieldName.equals("beacon_ad_flag")) {
            beaconAdEnabled = value.equals("1");
        } else if (fieldName.equals("shake_flag")) {
            shakeEnabled = value.equals("1");
        } else if (fieldName.equals("futurepay_flag")) {
            futurePayEnabled = value.equals("1");
        } else if (fieldName.equals("shop_flag")) {
            shopEnabled = value.equals("1");
        } else if (fieldName.equals("shop_regist_flag")) {
            shopRegisterEnabled = value.equals("1");
        } else if (fieldName.equals("search_flag")) {
            searchEnabled = value.equals("1");
        } else if (fieldName.equals("reservation_flag")) {
            reservationEnabled = value.equals("1");
        } else if (fieldName.equals("ticket_flag")) {
            ticketEnabled = value.equals("1");
        } else if (fieldName.equals("web_flag")) {
            webEnabled = value.equals("1");
        } else if (fieldName.equals("move_url")) {
            moveUrl = value;
        } else if (fieldName.equals("phone_number")) {
            phoneNumber = value;
        } else if (fieldName.equals("tel_url")) {
            telUrl = value;
        } else if (fieldName.equals("logo_link")) {
            logoLink = value;
        } else if (fieldName.equals("reservation_url")) {
            reservationUrl = value;
        }
    }

    @Override
    protected void endTag(String tagName) {
    }

    /**
     * Empty values read as 0; other non-numbers throw NumberFormatException up to the parser.
     */
    private static int toInt(String value) {
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    /**
     * Completes the parsed data: a missing tel URL is made from the phone number ("tel:" and its
     * digits).
     */
    public void prepare() {
        // A tel_url from the server always wins. "025-000-0000" gives "tel:0250000000", and '+' is
        // kept, so "+81 25-000-0000" gives "tel:+81250000000". A phone number with no digits
        // leaves the URL "".
        if (telUrl.length() == 0 && phoneNumber.length() > 0) {
            String digits = phoneNumber.replaceAll("[^0-9+]", "");
            // Once made, the URL stays until clear. A later parse that changes only phone_number
            // does not update it, and calling prepare again does nothing.
            if (digits.length() > 0) telUrl = "tel:" + digits;
        }
    }

    /**
     * Keeps the app's shop categories (parsed from the same response).
     */
    public void setShopCategory(ShopCategory shopCategory) {
        // The given instance is kept as it is, not copied.
        this.shopCategory = shopCategory;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getSubCategoryId() {
        return subCategoryId;
    }

    /**
     * The base-data type id that decides the homepage button (payment, reservation, cart).
     */
    public int getHomepageType() {
        return homepageType;
    }

    /**
     * The base-data type id that decides the history button (hospital).
     */
    public int getHistoryType() {
        return historyType;
    }

    public String getThemeVersion() {
        return themeVersion;
    }

    public String getAppsVersion() {
        return appsVersion;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isPaymentEnabled() {
        return paymentEnabled;
    }

    /**
     * Whether the app itself is a payment app.
     */
    public boolean isPaymentType() {
        return paymentType;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public boolean isFavoriteEnabled() {
        return favoriteEnabled;
    }

    public boolean isShopSelectable() {
        return shopSelectable;
    }

    /**
     * Whether beacon ads are on; only then are the beacon requests sent at start.
     */
    public boolean isBeaconAdEnabled() {
        return beaconAdEnabled;
    }

    public boolean isShakeEnabled() {
        return shakeEnabled;
    }

    public boolean isShopEnabled() {
        return shopEnabled;
    }

    public boolean isShopRegisterEnabled() {
        return shopRegisterEnabled;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public boolean isReservationEnabled() {
        return reservationEnabled;
    }

    public boolean isTicketEnabled() {
        return ticketEnabled;
    }

    public boolean isWebEnabled() {
        return webEnabled;
    }

    /**
     * The page a shake opens; "" when none.
     */
    public String getMoveUrl() {
        return moveUrl;
    }

    /**
     * The tel: URL of the app's phone button; "" when the app has no phone number.
     */
    public String getTelUrl() {
        return telUrl;
    }

    /**
     * The link of the logo; "" when none, and the shop homepage is used instead.
     */
    public String getLogoLink() {
        return logoLink;
    }

    public String getReservationUrl() {
        return reservationUrl;
    }

}
