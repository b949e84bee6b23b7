package jp.gartador.uesugishika.shop;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model for the signed-in user (USER_REQUEST, USER_REGIST and FUTUREPAY_REGIST responses; an
 * invite lookup fills a second instance).
 * <pre>
 * &lt;root&gt;
 *   &lt;user&gt;
 *     &lt;id&gt;42&lt;/id&gt;
 *     &lt;name&gt;上杉 太郎&lt;/name&gt;
 *     &lt;birthday&gt;1990/04/01&lt;/birthday&gt;
 *     &lt;gender&gt;男性&lt;/gender&gt;
 *     &lt;age&gt;30代&lt;/age&gt;
 *     &lt;area&gt;新潟県&lt;/area&gt;
 *     &lt;work&gt;会社員&lt;/work&gt;
 *     &lt;attr1&gt;..&lt;/attr1&gt;&lt;attr2&gt;..&lt;/attr2&gt;
 *     &lt;member_number&gt;1234&lt;/member_number&gt;
 *     &lt;card_number&gt;2900000000017&lt;/card_number&gt;
 *     &lt;rank&gt;silver&lt;/rank&gt;
 *     &lt;design_card_flag&gt;1&lt;/design_card_flag&gt;
 *     &lt;news_publish_flag&gt;1&lt;/news_publish_flag&gt;
 *     &lt;image_id&gt;7&lt;/image_id&gt;
 *     &lt;stamp_number&gt;3&lt;/stamp_number&gt;
 *     &lt;transfer_code&gt;K7PX2M9Q&lt;/transfer_code&gt;
 *     &lt;app_version&gt;3.9.0&lt;/app_version&gt;
 *     &lt;payment_id&gt;..&lt;/payment_id&gt;&lt;payment_token&gt;..&lt;/payment_token&gt;
 *     &lt;push_device_id_fcm&gt;..&lt;/push_device_id_fcm&gt;
 *     &lt;membership_numbers1_id&gt;3&lt;/membership_numbers1_id&gt;
 *     &lt;membership_numbers1_shops_id&gt;2&lt;/membership_numbers1_shops_id&gt;
 *     &lt;membership_numbers1_shop_name&gt;上杉オート 新潟万代店&lt;/membership_numbers1_shop_name&gt;
 *     &lt;membership_numbers1_membership_number&gt;A1234B&lt;/membership_numbers1_membership_number&gt;
 *     &lt;membership_numbers1_membership_name&gt;上杉 太郎&lt;/membership_numbers1_membership_name&gt;
 *     (membership_numbers2_..., one group per member card the user added, numbered from 1)
 *   &lt;/user&gt;
 * &lt;/root&gt;
 * </pre>
 * Every element is optional. Parsing without clear() first keeps the fields a response leaves
 * out. The names the settings and member card screens send are read too, lower-cased:
 * user_name (USER_UPDATE_REQUEST's USER_NAME), user_birthday, jobs, property_param1,
 * property_param2, user_image_id and push_message_on_flag as name, birthday, work, attr1, attr2,
 * image_id and news_publish_flag, and membership_number (the card number as the member card
 * screen sends it) as card_number. Flags: "1" means on. rank is one of "regular", "bronze",
 * "silver", "gold", "platinum".
 */
public class AccountInfo extends DataParser {
    /**
     * Characters of generated transfer codes: no 0/O or 1/I, which read alike.
     */
    private static final String TRANSFER_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * 32 characters in each of 8 places give 32^8 = 1,099,511,627,776 possible codes.
     */
    private static final int TRANSFER_CODE_LENGTH = 8;

    private Context context;
    private String userId = "";
    private String name = "";
    private String birthday = "";
    private String gender = "";
    private String age = "";
    private String area = "";
    private String work = "";
    private String attr1 = "";
    private String attr2 = "";
    private int memberNumber = 0;
    private String cardNumber = "";
    private String rank = "";
    private boolean designCard = false;
    private boolean newsPublish = false;
    private int profileImageId = 0;
    private int stampNumber = 0;
    private String transferCode = "";
    /**
     * The app version stored with the user on the server; null until a response carries one.
     */
    private String savedAppVersion = null;
    private String paymentId = "";
    private String paymentToken = "";
    /**
     * The push token the server holds for the user (push_device_id_fcm); null until a response
     * carries one.
     */
    private String savedFcmToken = null;
    /**
     * Device-side values, not sent by the server.
     */
    private String pushToken = null;
    private String registrationId = null;
    /**
     * The member cards the user added, by their number in the answer (membership_numbersN_...).
     */
    private TreeMap<Integer, Member> cards = new TreeMap<Integer, Member>();
    /**
     * A card number too large for an int makes Integer.parseInt throw, and parse then returns
     * false.
     */
    private static final Pattern CARD_FIELD = Pattern.compile("membership_numbers([0-9]+)_(.+)");

    /**
     * The context is used only by getAppVersion.
     */
    public AccountInfo(Context context) {
        this.context = context;
    }

    /**
     * Forgets the user: every field goes back to its empty value, so getUserId returns "".
     */
    public void clear() {
        userId = "";
        name = "";
        birthday = "";
        gender = "";
        age = "";
        area = "";
        work = "";
        attr1 = "";
        attr2 = "";
        memberNumber = 0;
        cardNumber = "";
        rank = "";
        designCard = false;
        newsPublish = false;
        profileImageId = 0;
        stampNumber = 0;
        transferCode = "";
        savedAppVersion = null;
        paymentId = "";
        paymentToken = "";
        savedFcmToken = null;
        pushToken = null;
        registrationId = null;
        cards = new TreeMap<Integer, Member>();
    }

    /**
     * Clears the user and drops the context; the instance is not used afterwards.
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
        // Only the fields of a "user" element are read.
        if (!tagName.equals("user")) return;
        // Names match exactly and case-sensitively. When both names of a field appear in one
        // answer, the later one wins.
        if (fieldName.equals("id")) {
            userId = value;
        } else if (fieldName.equals("name") || fieldName.equals("user_name")) {
            name = value;
        } else if (fieldName.equals("birthday") || fieldName.equals("user_birthday")) {
            birthday = value;
        } else if (fieldName.equals("gender")) {
            gender = value;
        } else if (fieldName.equals("age")) {
            age = value;
        } else if (fieldName.equals("area")) {
            area = value;
        } else if (fieldName.equals("work") || fieldName.equals("jobs")) {
            work = value;
        } else if (fieldName.equals("attr1") || fieldName.equals("property_param1")) {
            attr1 = value;
        } else if (fieldName.equals("attr2") || fieldName.equals("property_param2")) {
            attr2 = value;
        } else if (fieldName.equals("member_number")) {
            // A non-numeric member_number throws, and parse returns false. Fields read earlier
            // stay set.
            memberNumber = toInt(value);
        } else if (fieldName.equals("card_number") || fieldName.equals("membership_number")) {
            cardNumber = value;
        } else if (fieldName.equals("rank")) {
            rank = value;
        } else if (fieldName.equals("design_card_flag")) {
            // Only the exact text "1" turns a flag on. "01" or "true" reads as off.
            designCard = value.equals("1");
        } else if (fieldName.equals("news_publish_flag") || fieldName.equals("push_message_on_flag")) {
            newsPublish = value.equals("1");
        } else if (fieldName.equals("image_id") || fieldName.equals("user_image_id")) {
            profileImageId = toInt(value);
        } else if (fieldName.equals("stamp_number")) {
            stampNumber = toInt(value);
        } else if (fieldName.equals("transfer_code")) {
            transferCode = value;
        } else if (fieldName.equals("app_version")) {
            // An empty element means the server holds no version for the user.
            savedAppVersion = value.length() == 0 ? null : value;
        } else if (fieldName.equals("payment_id")) {
            paymentId = value;
        } else if (fieldName.equals("payment_token")) {
            paymentToken = value;
        } else if (fieldName.equals("push_device_id_fcm")) {
            // Unlike app_version, an empty element is stored as "" rather than null.
            savedFcmToken = value;
        } else {
            // Other names are ignored unless they match the card pattern. For example,
            // "membership_numbers2_shop_name" goes to card 2 as "shop_name".
            Matcher m = CARD_FIELD.matcher(fieldName);
            if (m.matches()) readCardField(Integer.parseInt(m.group(1)), m.group(2), value);
        }
    }

    private void readCardField(int index, String field, String value) {
        // The first field with a new number creates its card, even when the field name is unknown.
        // A card can therefore have only some of its fields set.
        Member card = cards.get(index);
        if (card == null) {
            card = new Member();
            cards.put(index, card);
        }
        if (field.equals("id")) {
            card.setId(value);
        } else if (field.equals("shops_id")) {
            card.setShopId(value);
        } else if (field.equals("shop_name")) {
            card.setAppName(value);
        } else if (field.equals("membership_number")) {
            card.setNumber(value);
        } else if (field.equals("membership_name")) {
            card.setName(value);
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
     * The user id, "" while no user is registered.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Same as getUserId.
     */
    public String getId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    /**
     * Same as getName: the name sent as USER_NAME.
     */
    public String getUserName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The birthday as entered, "yyyy/MM/dd"; "" when not set.
     */
    public String getBirthday() {
        return birthday;
    }

    /**
     * The date the registration form shows: the birthday.
     */
    public String getDate() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * The age group label, e.g. "30代".
     */
    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getWork() {
        return work;
    }

    public void setWork(String work) {
        this.work = work;
    }

    /**
     * Same as getWork.
     */
    public String getJobs() {
        return work;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    /**
     * Same as getAttr1.
     */
    public String getPropertyParam1() {
        return attr1;
    }

    public String getAttr2() {
        return attr2;
    }

    public void setAttr2(String attr2) {
        this.attr2 = attr2;
    }

    /**
     * Same as getAttr2.
     */
    public String getPropertyParam2() {
        return attr2;
    }

    /**
     * The membership number; screens show it zero-padded to seven digits.
     */
    public int getMemberNumber() {
        return memberNumber;
    }

    /**
     * The barcode number of the user's member card; "" when none is registered.
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Same as getCardNumber: the number the member card screen shows as the membership number.
     */
    public String getMembershipNumber() {
        return cardNumber;
    }

    /**
     * The member number as text: the number of the member's own card (its customer id).
     */
    public String getCustomerId() {
        // With no member number this returns "0", not "".
        return String.valueOf(memberNumber);
    }

    /**
     * The member cards the user added, in their order in the answer; the member's own card is
     * not among them.
     */
    public ArrayList<Member> getCards() {
        // A copy in ascending order of the card number N: card 10 comes after card 2.
        return new ArrayList<Member>(cards.values());
    }

    /**
     * The ids of the added cards; a card whose id is not a number is left out.
     */
    public List<Integer> getCustomerIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Member card : cards.values()) {
            try {
                ids.add(Integer.valueOf(card.getId()));
            } catch (NumberFormatException e) {
                // not a card id
            }
        }
        return ids;
    }

    /**
     * The membership number of the added card at this place (1 for the first), "" when there is
     * none.
     */
    private String cardNumberAt(int place) {
        ArrayList<Member> list = getCards();
        // Places count through that order, not by N. If the answer holds cards 1 and 3, place 2 is
        // card 3. The place must be 1 or more.
        return place <= list.size() ? list.get(place - 1).getNumber() : "";
    }

    public String getMembershipNumber1() {
        return cardNumberAt(1);
    }

    public String getMembershipNumber2() {
        return cardNumberAt(2);
    }

    public String getMembershipNumber3() {
        return cardNumberAt(3);
    }

    public String getMembershipNumber4() {
        return cardNumberAt(4);
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * Same as getCardNumber.
     */
    public String getMemberCardNumber() {
        return cardNumber;
    }

    /**
     * Same as setCardNumber.
     */
    public void setMemberCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * The member rank, "" when the server sends none.
     */
    public String getRank() {
        return rank;
    }

    /**
     * Same as getRank.
     */
    public String getGrade() {
        return rank;
    }

    public boolean isDesignCard() {
        return designCard;
    }

    public boolean isNewsPublish() {
        return newsPublish;
    }

    public void setNewsPublish(boolean newsPublish) {
        this.newsPublish = newsPublish;
    }

    /**
     * Same as isNewsPublish.
     */
    public boolean isPushEnabled() {
        return newsPublish;
    }

    /**
     * The id of the user's profile image; 0 when the user has none.
     */
    public int getProfileImageId() {
        return profileImageId;
    }

    /**
     * Same as getProfileImageId.
     */
    public int getUserImageId() {
        return profileImageId;
    }

    /**
     * The address of the member's icon on the server (member icon path + "id/" + the user id),
     * "" while no user is registered.
     */
    public String getIconUrl() {
        // Returns "" rather than an address ending in "id/".
        if (userId.length() == 0) return "";
        return AppSession.getInstance().getServerUrl() + AppSession.getInstance().getMemberIconPath() + "id/" + userId;
    }

    /**
     * Sets the user number that names the profile image, i.e. the profile image id.
     */
    public void setUserNumber(int userNumber) {
        // This writes the same field that image_id and user_image_id fill.
        this.profileImageId = userNumber;
    }

    /**
     * The code that moves the account to another device; "" while none is assigned.
     */
    public String getTransferCode() {
        return transferCode;
    }

    /**
     * Replaces the transfer code with a new random one of 8 characters from
     * {@link #TRANSFER_CODE_CHARS}. The caller checks with the server that it is not taken.
     */
    public void resetTransferCode() {
        // SecureRandom, so that a code cannot be predicted from earlier ones. nextInt(32) picks
        // each character with equal chance.
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder(TRANSFER_CODE_LENGTH);
        for (int i = 0; i < TRANSFER_CODE_LENGTH; i++) {
            code.append(TRANSFER_CODE_CHARS.charAt(random.nextInt(TRANSFER_CODE_CHARS.length())));
        }
        // The new code is only stored here. Nothing in this class sends it.
        transferCode = code.toString();
    }

    /**
     * The app version the server stored for the user, or null when it holds none.
     */
    public String getSavedAppVersion() {
        return savedAppVersion;
    }

    /**
     * The version name of the running app, reported to the server with the user; "" when it
     * cannot be read.
     */
    public String getAppVersion() {
        // After release the context is null, so this returns "".
        if (context == null) return "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A manifest without a version name gives null, which is reported as "".
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public String getSavedFcmToken() {
        return savedFcmToken;
    }

    /**
     * The device's push token (FCM); null until one is set.
     */
    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

}
