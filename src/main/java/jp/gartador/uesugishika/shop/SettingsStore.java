package jp.gartador.uesugishika.shop;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Model for the app's settings file (app_setting_&lt;appId&gt;.dat, one flat JSON object once
 * decrypted). The activity reads it as appSettings, accountSettings and appConfig: one object.
 * <p>
 * Each getter reads the key named like it, in snake case: {@code getHeaderTitle} reads
 * "header_title", {@code isCouponEnabled} reads "coupon_enabled", {@code hasCheckIn} reads
 * "has_check_in"; each public field reads the key named like the field ({@code faqUrl}: "faq_url").
 * <pre>
 * {
 *   "account_id": "1", "active_app_id": "1", "active_app_type": "3",
 *   "header_title": "上杉ショップ", "coupon_enabled": "1", "has_check_in": "0",
 *   "faq_url": "https://...", "member_urls": ["https://..."],
 *   "attr1_title": "好きな車種", "attr1_items": ["セダン", "SUV"], ...
 * }
 * </pre>
 * Keys:
 * account_id, active_app_id, active_app_type, attr1_items, attr1_title, attr2_items, attr2_title,
 * blog_url, calendar_enabled, calendar_url, check_in_image, check_in_message, check_in_title,
 * check_in_url, contact_address, contact_body, contact_enabled, contact_url, coupon_enabled,
 * coupon_screen_name, coupon_url,
 * current_sec_name, current_url, debug_mode, extra_app_id, faq_url, favorite_view_enabled,
 * feature_enabled, gallery_url, guide_enabled, has_attributes, has_check_in, header_image,
 * header_subtitle, header_title, howto_url, last_date, last_image, last_message, last_request_key,
 * last_title, last_url, loading_app_id, map_enabled, map_url, member_api_key, member_api_secret,
 * member_api_token, member_card_mode, member_screen, member_urls, menu_url, multi_shop_enabled,
 * news_url, option_button, option_color, option_image, option_link, option_message, option_note,
 * option_title, option_url, pending_screen_name, point_enabled, previous_screen_id,
 * privacy_policy_url, profile_enabled, attribute_enabled, member_number_only, terms_url,
 * app_name, recruit_url, reserve_enabled, reserve_url, setting_image_id, share_enabled,
 * share_image, share_message, share_title, share_url, shop_url, stamp_enabled, stamp_url,
 * store_access, store_address, store_holiday, store_hours, store_name, store_note, store_parking,
 * store_phone, store_staff, store_subject, sub_app_id, sub_feature_enabled, top_url, transfer_code.
 * <p>
 * Text values may be strings or numbers; a missing key or JSON null reads as "", except
 * active_app_type, which reads as "0" (it must be an integer string). Flags are on for "1", 1
 * or true and off otherwise. The *_items and member_urls values are JSON arrays of strings; a
 * missing one reads as an empty list. loadFromJson replaces every value, so a key missing from
 * a later file does not keep an earlier value.
 */
public class SettingsStore {
    /**
     * loadFromJson assigns these public fields directly, so a value written to one from outside
     * lasts only until the next load.
     */
    public boolean memberCardMode = false;
    public boolean debugMode = false;
    public JSONArray memberUrls = new JSONArray();
    public String faqUrl = "";
    public String howtoUrl = "";
    public String privacyPolicyUrl = "";
    public String termsUrl = "";
    public boolean contactEnabled = false;
    /** The contact mail's address and body text (contact_address, contact_body). */
    public String contactAddress = "";
    public String contactBody = "";
    public boolean featureEnabled = false;
    public boolean subFeatureEnabled = false;
    /** Drawer and footer buttons, each in NavigationButton's "TYPE,link,..." form: footer_item1..5, menu_button1..5, custom_drawer_item1..8. */
    public String[] footerItems = new String[5];
    public String[] menuButtons = new String[5];
    public String[] customDrawerItems = new String[8];
    public boolean customDrawerEnabled = false;
    public boolean drawerCompactMode = false;

    /**
     * Only loadFromJson sets these private values. Their initial values match what loading an
     * empty object gives, including "0" for activeAppType.
     */
    private String activeAppId = "";
    private String activeAppType = "0";
    private String blogUrl = "";
    private String calendarUrl = "";
    private String checkInImage = "";
    private String checkInMessage = "";
    private String checkInTitle = "";
    private String checkInUrl = "";
    private String contactUrl = "";
    private String couponScreenName = "";
    private String couponUrl = "";
    private String currentSecName = "";
    private String currentUrl = "";
    private String extraAppId = "";
    private String galleryUrl = "";
    private String headerImage = "";
    private String headerSubtitle = "";
    private String headerTitle = "";
    private String lastDate = "";
    private String lastImage = "";
    private String lastMessage = "";
    private String lastRequestKey = "";
    private String lastTitle = "";
    private String lastUrl = "";
    private String loadingAppId = "";
    private String mapUrl = "";
    private String memberApiKey = "";
    private String memberApiSecret = "";
    private String memberApiToken = "";
    private String menuUrl = "";
    private String newsUrl = "";
    private String optionButton = "";
    private String optionColor = "";
    private String optionImage = "";
    private String optionLink = "";
    private String optionMessage = "";
    private String optionNote = "";
    private String optionTitle = "";
    private String optionUrl = "";
    private String pendingScreenName = "";
    private String previousScreenId = "";
    private String recruitUrl = "";
    private String reserveUrl = "";
    private String shareImage = "";
    private String shareMessage = "";
    private String shareTitle = "";
    private String shareUrl = "";
    private String shopUrl = "";
    private String stampUrl = "";
    private String storeAccess = "";
    private String storeAddress = "";
    private String storeHoliday = "";
    private String storeHours = "";
    private String storeName = "";
    private String storeNote = "";
    private String storeParking = "";
    private String storePhone = "";
    private String storeStaff = "";
    private String storeSubject = "";
    private String subAppId = "";
    private String topUrl = "";
    private String transferCode = "";
    private boolean hasCheckIn = false;
    private boolean calendarEnabled = false;
    private boolean couponEnabled = false;
    private boolean mapEnabled = false;
    private boolean memberScreen = false;
    private boolean pointEnabled = false;
    private boolean reserveEnabled = false;
    private boolean shareEnabled = false;
    private boolean stampEnabled = false;
    private String accountId = "";
    private String settingImageId = "";
    private String attr1Title = "";
    private String attr2Title = "";
    private ArrayList<String> attr1Items = new ArrayList<String>();
    private ArrayList<String> attr2Items = new ArrayList<String>();
    private boolean hasAttributes = false;
    private boolean favoriteViewEnabled = false;
    private boolean guideEnabled = false;
    private boolean multiShopEnabled = false;
    private boolean profileEnabled = false;
    private boolean attributeEnabled = false;
    private boolean memberNumberOnly = false;
    private String appName = "";

    /**
     * Replaces every value with the one json holds; a null json leaves every value empty.
     */
    public void loadFromJson(JSONObject json) {
        // A null json becomes an empty object, so every key takes the missing path below: texts
        // read "", flags false, lists empty and active_app_type "0". No field keeps a value from
        // an earlier load.
        if (json == null) json = new JSONObject();
        memberCardMode = flag(json, "member_card_mode");
        debugMode = flag(json, "debug_mode");
        // When member_urls is missing or is not a JSON array, this gets a new empty array, so
        // memberUrls is never null after a load.
        memberUrls = array(json, "member_urls");
        faqUrl = text(json, "faq_url");
        howtoUrl = text(json, "howto_url");
        privacyPolicyUrl = text(json, "privacy_policy_url");
        termsUrl = text(json, "terms_url");
        contactEnabled = flag(json, "contact_enabled");
        contactAddress = text(json, "contact_address");
        contactBody = text(json, "contact_body");
        featureEnabled = flag(json, "feature_enabled");
        subFeatureEnabled = flag(json, "sub_feature_enabled");
        // The array lengths fix which numbered keys are read: footer_item1 to footer_item5,
        // menu_button1 to menu_button5 and custom_drawer_item1 to custom_drawer_item8. A longer
        // array reads one more key. The arrays are filled in place, not replaced, so a reference
        // taken before a load sees the new values, with "" in each slot whose key is missing.
        for (int i = 0; i < footerItems.length; i++) footerItems[i] = text(json, "footer_item" + (i + 1));
        for (int i = 0; i < menuButtons.length; i++) menuButtons[i] = text(json, "menu_button" + (i + 1));
        for (int i = 0; i < customDrawerItems.length; i++) customDrawerItems[i] = text(json, "custom_drawer_item" + (i + 1));
        customDrawerEnabled = flag(json, "custom_drawer_enabled");
        drawerCompactMode = flag(json, "drawer_compact_mode");
        activeAppId = text(json, "active_app_id");
        activeAppType = text(json, "active_app_type");
        // This check must stay after the read above. text gives "" for a missing key or JSON null,
        // and only that empty result becomes "0". Any other text is kept as read, whether numeric
        // or not: 3 reads as "3", and "x" stays "x".
        if (activeAppType.length() == 0) activeAppType = "0";
        blogUrl = text(json, "blog_url");
        calendarUrl = text(json, "calendar_url");
        checkInImage = text(json, "check_in_image");
        checkInMessage = text(json, "check_in_message");
        checkInTitle = text(json, "check_in_title");
        checkInUrl = text(json, "check_in_url");
        contactUrl = text(json, "contact_url");
        couponScreenName = text(json, "coupon_screen_name");
        couponUrl = text(json, "coupon_url");
        currentSecName = text(json, "current_sec_name");
        currentUrl = text(json, "current_url");
        extraAppId = text(json, "extra_app_id");
        galleryUrl = text(json, "gallery_url");
        headerImage = text(json, "header_image");
        headerSubtitle = text(json, "header_subtitle");
        headerTitle = text(json, "header_title");
        lastDate = text(json, "last_date");
        lastImage = text(json, "last_image");
        lastMessage = text(json, "last_message");
        lastRequestKey = text(json, "last_request_key");
        lastTitle = text(json, "last_title");
        lastUrl = text(json, "last_url");
        loadingAppId = text(json, "loading_app_id");
        mapUrl = text(json, "map_url");
        memberApiKey = text(json, "member_api_key");
        memberApiSecret = text(json, "member_api_secret");
        memberApiToken = text(json, "member_api_token");
        menuUrl = text(json, "menu_url");
        newsUrl = text(json, "news_url");
        optionButton = text(json, "option_button");
        optionColor = text(json, "option_color");
        optionImage = text(json, "option_image");
        optionLink = text(json, "option_link");
        optionMessage = text(json, "option_message");
        optionNote = text(json, "option_note");
        optionTitle = text(json, "option_title");
        optionUrl = text(json, "option_url");
        pendingScreenName = text(json, "pending_screen_name");
        previousScreenId = text(json, "previous_screen_id");
        recruitUrl = text(json, "recruit_url");
        reserveUrl = text(json, "reserve_url");
        shareImage = text(json, "share_image");
        shareMessage = text(json, "share_message");
        shareTitle = text(json, "share_title");
        shareUrl = text(json, "share_url");
        shopUrl = text(json, "shop_url");
        stampUrl = text(json, "stamp_url");
        storeAccess = text(json, "store_access");
        storeAddress = text(json, "store_address");
        storeHoliday = text(json, "store_holiday");
        storeHours = text(json, "store_hours");
        storeName = text(json, "store_name");
        storeNote = text(json, "store_note");
        storeParking = text(json, "store_parking");
        storePhone = text(json, "store_phone");
        storeStaff = text(json, "store_staff");
        storeSubject = text(json, "store_subject");
        subAppId = text(json, "sub_app_id");
        topUrl = text(json, "top_url");
        transferCode = text(json, "transfer_code");
        hasCheckIn = flag(json, "has_check_in");
        calendarEnabled = flag(json, "calendar_enabled");
        couponEnabled = flag(json, "coupon_enabled");
        mapEnabled = flag(json, "map_enabled");
        memberScreen = flag(json, "member_screen");
        pointEnabled = flag(json, "point_enabled");
        reserveEnabled = flag(json, "reserve_enabled");
        shareEnabled = flag(json, "share_enabled");
        stampEnabled = flag(json, "stamp_enabled");
        accountId = text(json, "account_id");
        settingImageId = text(json, "setting_image_id");
        attr1Title = text(json, "attr1_title");
        attr2Title = text(json, "attr2_title");
        // list builds a new ArrayList on each load. A list taken from getAttr1Items or
        // getAttr2Items before this call keeps the old choices.
        attr1Items = list(json, "attr1_items");
        attr2Items = list(json, "attr2_items");
        hasAttributes = flag(json, "has_attributes");
        favoriteViewEnabled = flag(json, "favorite_view_enabled");
        guideEnabled = flag(json, "guide_enabled");
        multiShopEnabled = flag(json, "multi_shop_enabled");
        profileEnabled = flag(json, "profile_enabled");
        attributeEnabled = flag(json, "attribute_enabled");
        memberNumberOnly = flag(json, "member_number_only");
        appName = text(json, "app_name");
    }

    /**
     * Reads a key as text: "" for a missing key or JSON null, otherwise String.valueOf of the
     * value. A nested object or array therefore reads as its JSON text.
     */
    private static String text(JSONObject json, String key) {
        Object value = json.opt(key);
        // JSONObject.NULL is a separate object from Java null, and String.valueOf on it gives the
        // text "null". Without this check a JSON null would read as "null" instead of "". Every
        // other value goes through String.valueOf, so 42 reads as "42" and true reads as "true".
        if (value == null || value == JSONObject.NULL) return "";
        return String.valueOf(value);
    }

    /**
     * Reads a key as an on/off flag. It never throws, whatever type the value has.
     */
    private static boolean flag(JSONObject json, String key) {
        Object value = json.opt(key);
        // String.valueOf turns a missing key into "null" and the number 1 into "1", so one
        // comparison covers both the string "1" and the number 1. Everything else is off, for
        // example the string "true", 1.0 (read as "1.0"), "01", 2 and false.
        return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value));
    }

    private static JSONArray array(JSONObject json, String key) {
        // optJSONArray yields null both for a missing key and for a value that is not an array,
        // such as the string "[\"a\"]". Both cases read as an empty array.
        JSONArray value = json.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    private static ArrayList<String> list(JSONObject json, String key) {
        // Items are copied into a new list. JSON nulls are dropped and every other item goes
        // through String.valueOf, so ["SUV", null, 5] gives ["SUV", "5"].
        JSONArray value = array(json, key);
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < value.length(); i++) {
            if (!value.isNull(i)) items.add(String.valueOf(value.opt(i)));
        }
        return items;
    }

    public String getActiveAppId() {
        return activeAppId;
    }

    /**
     * The active app type, an integer string ("0" when the file has none).
     */
    public String getActiveAppType() {
        return activeAppType;
    }

    public String getBlogUrl() {
        return blogUrl;
    }

    public String getCalendarUrl() {
        return calendarUrl;
    }

    public String getCheckInImage() {
        return checkInImage;
    }

    public String getCheckInMessage() {
        return checkInMessage;
    }

    public String getCheckInTitle() {
        return checkInTitle;
    }

    public String getCheckInUrl() {
        return checkInUrl;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public String getCouponScreenName() {
        return couponScreenName;
    }

    public String getCouponUrl() {
        return couponUrl;
    }

    public String getCurrentSecName() {
        return currentSecName;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getExtraAppId() {
        return extraAppId;
    }

    public String getFaqUrl() {
        return faqUrl;
    }

    public String getGalleryUrl() {
        return galleryUrl;
    }

    public String getHeaderImage() {
        return headerImage;
    }

    public String getHeaderSubtitle() {
        return headerSubtitle;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public String getLastDate() {
        return lastDate;
    }

    public String getLastImage() {
        return lastImage;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getLastRequestKey() {
        return lastRequestKey;
    }

    public String getLastTitle() {
        return lastTitle;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public String getLoadingAppId() {
        return loadingAppId;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public String getMemberApiKey() {
        return memberApiKey;
    }

    public String getMemberApiSecret() {
        return memberApiSecret;
    }

    public String getMemberApiToken() {
        return memberApiToken;
    }

    public String getMenuUrl() {
        return menuUrl;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public String getOptionButton() {
        return optionButton;
    }

    public String getOptionColor() {
        return optionColor;
    }

    public String getOptionImage() {
        return optionImage;
    }

    public String getOptionLink() {
        return optionLink;
    }

    public String getOptionMessage() {
        return optionMessage;
    }

    public String getOptionNote() {
        return optionNote;
    }

    public String getOptionTitle() {
        return optionTitle;
    }

    public String getOptionUrl() {
        return optionUrl;
    }

    public String getPendingScreenName() {
        return pendingScreenName;
    }

    public String getPreviousScreenId() {
        return previousScreenId;
    }

    public String getRecruitUrl() {
        return recruitUrl;
    }

    public String getReserveUrl() {
        return reserveUrl;
    }

    public String getShareImage() {
        return shareImage;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public String getStampUrl() {
        return stampUrl;
    }

    public String getStoreAccess() {
        return storeAccess;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public String getStoreHoliday() {
        return storeHoliday;
    }

    public String getStoreHours() {
        return storeHours;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreNote() {
        return storeNote;
    }

    public String getStoreParking() {
        return storeParking;
    }

    public String getStorePhone() {
        return storePhone;
    }

    public String getStoreStaff() {
        return storeStaff;
    }

    public String getStoreSubject() {
        return storeSubject;
    }

    public String getSubAppId() {
        return subAppId;
    }

    public String getTopUrl() {
        return topUrl;
    }

    public String getTransferCode() {
        return transferCode;
    }

    public boolean hasCheckIn() {
        return hasCheckIn;
    }

    public boolean isCalendarEnabled() {
        return calendarEnabled;
    }

    public boolean isCouponEnabled() {
        return couponEnabled;
    }

    public boolean isMapEnabled() {
        return mapEnabled;
    }

    public boolean isMemberScreen() {
        return memberScreen;
    }

    public boolean isPointEnabled() {
        return pointEnabled;
    }

    public boolean isReserveEnabled() {
        return reserveEnabled;
    }

    public boolean isShareEnabled() {
        return shareEnabled;
    }

    public boolean isStampEnabled() {
        return stampEnabled;
    }

    /**
     * The app id the account belongs to.
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * The id of the settings screen image, an integer string; "" for none.
     */
    public String getSettingImageId() {
        return settingImageId;
    }

    public String getAttr1Title() {
        return attr1Title;
    }

    public String getAttr2Title() {
        return attr2Title;
    }

    /**
     * The choices of the first user attribute; empty when it has none.
     */
    public ArrayList<String> getAttr1Items() {
        // This returns the stored list itself. Adding to it or removing from it changes what later
        // callers see, until the next loadFromJson puts a new list in its place.
        return attr1Items;
    }

    /**
     * The choices of the second user attribute; empty when it has none.
     */
    public ArrayList<String> getAttr2Items() {
        // As with getAttr1Items, this is the stored list, which each load replaces with a new one.
        return attr2Items;
    }

    public boolean hasAttributes() {
        return hasAttributes;
    }

    public boolean isFavoriteViewEnabled() {
        return favoriteViewEnabled;
    }

    public boolean isGuideEnabled() {
        return guideEnabled;
    }

    public boolean isMultiShopEnabled() {
        return multiShopEnabled;
    }

    /** The app's name, as the contact mail names it. */
    public String getAppName() {
        return appName;
    }

    /** The settings screen shows the profile image and the birthday. */
    public boolean isProfileEnabled() {
        return profileEnabled;
    }

    /** The settings screen shows the user attributes (gender, age or work, attr1, attr2). */
    public boolean isAttributeEnabled() {
        return attributeEnabled;
    }

    /** The settings screen shows only the member number in place of the profile and name. */
    public boolean isMemberNumberOnly() {
        return memberNumberOnly;
    }
}
