package jp.gartador.uesugishika.shop;

import java.io.Serializable;

/**
 * One member card of the member card screen (MemberCardNewFragment2, MemberCardAdapter): the
 * member's own card, or a membership number the member added for a shop. The added cards come
 * from the user's data (AccountInfo.getCards), one per
 * &lt;membership_numbers<i>N</i>_...&gt; group of the USER_REQUEST answer.
 * <p>
 * The own card has the member's customer id as its id and as its number. An added card has the
 * id the server gave it (membership_numbers<i>N</i>_id), the shop it belongs to and that shop's
 * name, and its card info: the membership number and the name written on the card.
 */
public class Member implements Serializable {
    private String id = "";
    private String shopId = "";
    private String appName = "";
    /**
     * Each Member starts with its own CardInfo. setCardInfo stores the object it is given, so
     * later changes through either reference show in both.
     */
    private CardInfo cardInfo = new CardInfo();

    /** What the member can change on a card: its membership number and the name on it. */
    public static class CardInfo implements Serializable {
        /**
         * Package-private, so outside this package they are reached only through Member's getters
         * and setters.
         */
        String number = "";
        String name = "";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Same as getId: the id that update_membership_name sends as membership_numbersN_id. */
    public String getMemberId() {
        return id;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    /** The own card's store: the app's store id. */
    public void setStoreId(int storeId) {
        // For example, store id 12 is kept as "12".
        this.shopId = String.valueOf(storeId);
    }

    /** The name of the card's shop (or app), shown on the card under the name field. */
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /** Same as getAppName. */
    public String getShopName() {
        return appName;
    }

    /** The own card's title: the app's title, kept as its shop name. */
    public void setTitle(String title) {
        // Writes the same field as setAppName; getAppName and getShopName both read it.
        this.appName = title;
    }

    public String getNumber() {
        return cardInfo.number;
    }

    public void setNumber(String number) {
        cardInfo.number = number;
    }

    /** The own card's number: the member's customer id. */
    public void setCustomerId(String customerId) {
        // Writes the same field as setNumber; whichever is called last wins.
        cardInfo.number = customerId;
    }

    public String getName() {
        return cardInfo.name;
    }

    public void setName(String name) {
        cardInfo.name = name;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }
}
