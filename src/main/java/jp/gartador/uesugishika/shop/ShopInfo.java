/*
 * Collects shop records through the DataParser hooks: a "shops" start tag appends a blank
 * ShopInfo, and readField fills the most recently appended one. After parsing, promoteLastShop
 * moves the last entry's data onto this object, so this object acts as one shop and also holds the
 * others. reverseShops flips the list order, and getShopIds reads the ids in the current order, so
 * the result of getShopIds depends on which of the other two ran first.
 */
package jp.gartador.uesugishika.shop;

import java.util.ArrayList;
import java.util.ListIterator;

import jp.gartador.uesugishika.parser.DataParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for shop info.
 */
public class ShopInfo extends DataParser {
    private String dataKey = "ShopInfoData";
    private boolean enabled = false;
    private int id = 0;
    private String name = "";
    private String explain = "";
    private String zip = "";
    private String address = "";
    private String tel = "";
    private String openHours = "";
    private String holiday = "";
    private String url = "";
    private String email = "";
    private String lineId = "";
    private String twitterUrl = "";
    private String facebookUrl = "";
    private String blogUrl = "";
    private String imageId = "";
    private String topImageLink = "";
    private float latitude = 0.0f;
    private float longitude = 0.0f;
    private JSONObject extension = null;
    private String currentTag;
    private ArrayList<ShopInfo> shops = new ArrayList<ShopInfo>();

    /**
     * Clears the old list before replacing it, so any list taken earlier from getShops ends up
     * empty.
     */
    public void clearShops() {
        if(shops != null && shops.size()!=0){
            shops.clear();
        }
        shops = new ArrayList<ShopInfo>();
    }

    @Override
    protected void startTag(String tagName){
        // Each "shops" start tag opens a new entry, and the fields that follow fill it.
        if(tagName.equals("shops"))
            shops.add(new ShopInfo());
    }

    @Override
    protected void readField(String tagName, String fieldName, String value){
        // Set before the tag filter, so it holds the latest tag even when the field is ignored.
        currentTag = tagName;
        // Fields under other tags, or fields that come before the first "shops" tag, are dropped.
        if(!tagName.equals("shops"))return;
        if(shops.size()<=0)return;
        ShopInfo shop = shops.get(shops.size()-1);
        if(fieldName.equals("id")) {
            // Non-numeric text throws NumberFormatException out of readField and leaves the
            // entry's id at 0.
            shop.id = Integer.valueOf(value);
        } else if(fieldName.equals("shop_name")) {
            shop.name = value;
        } else if(fieldName.equals("shop_url")) {
            shop.url = value;
        } else if(fieldName.equals("shop_zip")) {
            shop.zip = value;
        } else if(fieldName.equals("shop_email")) {
            shop.email = value;
        } else if(fieldName.equals("shop_address")) {
            shop.address = value;
        } else if(fieldName.equals("shop_tel")) {
            shop.tel = value;
        } else if(fieldName.equals("shop_open_hours")) {
            shop.openHours = value;
        } else if(fieldName.equals("shop_holiday")) {
            shop.holiday = value;
        } else if(fieldName.equals("shop_blog_url")) {
            shop.blogUrl = value;
        } else if(fieldName.equals("shop_line_id")) {
            shop.lineId = value;
        } else if(fieldName.equals("shop_twitter_url")) {
            shop.twitterUrl = value;
        } else if(fieldName.equals("shop_facebook_url")) {
            shop.facebookUrl = value;
        } else if(fieldName.equals("shop_explain")) {
            shop.explain = value;
        } else if(fieldName.equals("latitude")) {
            shop.latitude = Float.valueOf(value);
        } else if(fieldName.equals("longitude")) {
            shop.longitude = Float.valueOf(value);
        } else if(fieldName.equals("image_id")) {
            shop.imageId = value;
        } else if(fieldName.equals("top_image_link")) {
            shop.topImageLink = value;
        } else if(fieldName.equals("shop_extension")){
                // Null or empty text keeps extension as it is; text that can't be parsed as JSON
                // is dropped in the empty catch.
                if(value != null && value.length() > 0) {
                    try {
                        shop.extension = new JSONObject(value);
                    } catch (JSONException e) {

                    }
                }
        }
    }

    /**
     * Copies every field except extension from the last entry onto this object, then removes that
     * entry. For example, three parsed entries leave this object holding the third and the list
     * holding the first two. On an empty list, get(-1) throws IndexOutOfBoundsException, so call
     * this only after at least one "shops" tag.
     */
    public void promoteLastShop(){
        ShopInfo shop = shops.get(shops.size()-1);
        this.id = shop.id;
        this.name = shop.name;
        this.explain = shop.explain;
        this.zip = shop.zip;
        this.address = shop.address;
        this.tel = shop.tel;
        this.openHours = shop.openHours;
        this.holiday = shop.holiday;
        this.url = shop.url;
        this.email = shop.email;
        this.lineId = shop.lineId;
        this.twitterUrl = shop.twitterUrl;
        this.facebookUrl = shop.facebookUrl;
        this.blogUrl = shop.blogUrl;
        this.imageId = shop.imageId;
        this.topImageLink = shop.topImageLink;
        this.latitude = shop.latitude;
        this.longitude = shop.longitude;
        shops.remove(shop);
    }

    @Override
    protected void endTag(String tagName) {
    }

    /**
     * Builds a new list by walking backwards, so [A, B, C] becomes [C, B, A]; lists with zero or
     * one entry are left as they are. The old list is cleared before the field moves to the new
     * one, so references taken earlier from getShops end up empty.
     */
    public void reverseShops(){
        if(shops.size()<2) return;
        ArrayList<ShopInfo> shopsReverse = new ArrayList<ShopInfo>();
        int i = shops.size();
        // An iterator started at index size sits after the last element, so previous() yields the
        // last entry first.
        ListIterator listIterator = shops.listIterator(i);
        while (listIterator.hasPrevious()){
            shopsReverse.add((ShopInfo)listIterator.previous());
        }
        shops.clear();
        shops = null;
        shops = shopsReverse;
    }

    /**
     * The ids of the shops in the list, in list order.
     */
    public ArrayList<Integer> getShopIds() {
        // Once promoteLastShop has run, the promoted shop is no longer in shops, so its id does
        // not appear here.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (ShopInfo shop : shops) {
            ids.add(shop.id);
        }
        return ids;
    }

    public int getId() { return this.id; }

    public String getName() {
        return this.name;
    }

    public String getExplain() {
        return this.explain;
    }
    public String getZip() {
        return this.zip;
    }
    public String getAddress() {
        return this.address;
    }
    public String getTel() {
        return this.tel;
    }
    public String getOpenHours() {
        return this.openHours;
    }
    public String getHoliday() {
        return this.holiday;
    }
    public String getUrl() {
        return this.url;
    }
    public String getEmail() {
        return this.email;
    }
    public String getLineId() {
        return this.lineId;
    }
    public String getTwitterUrl() {
        return this.twitterUrl;
    }
    public String getFacebookUrl() {
        return this.facebookUrl;
    }
    public String getBlogUrl() {
        return this.blogUrl;
    }
    public String getImageId() {
        return this.imageId;
    }
    public String getTopImageLink() {
        return this.topImageLink;
    }
    public float getLatitude() {
        return this.latitude;
    }

    public float getLongitude() {
        return this.longitude;
    }

    public ArrayList<ShopInfo> getShops() {
        return this.shops;
    }

}
