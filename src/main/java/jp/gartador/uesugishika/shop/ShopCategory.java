/*
 * Collects shop records through the DataParser hooks startTag, readField and endTag, keeping each
 * record as a ShopCategory in the shops list. A "shop" start tag appends a blank entry, and
 * readField then fills the most recently appended entry, so a record's fields must come after its
 * opening tag. findShopById looks at this object's own id first and then at the list.
 * getExtensionValue uses that lookup to read one key from a shop's optional extension JSON.
 */
package jp.gartador.uesugishika.shop;

import java.util.ArrayList;

import jp.gartador.uesugishika.parser.DataParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for shop category.
 */
public class ShopCategory extends DataParser {
    private String dataKey = "ShopCategoryData";
    private boolean enabled = false;
    private int id = 0;
    private String name = "";
    private int categoryId = 0;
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
    private boolean firstShopFlag = false;
    private String reservationUrl = "";
    private boolean reservationFlag;
    private JSONObject extension = null;
    private ArrayList<ShopCategory> shops = new ArrayList<ShopCategory>();

    /**
     * Returns null when the shop has no extension, when the key is absent or JSON null, or when
     * getString throws JSONException. shopId must belong to this object or to a listed shop;
     * otherwise findShopById gives null and the next line throws NullPointerException.
     */
    public String getExtensionValue(int shopId, String key){
        ShopCategory shop = findShopById(shopId);
        JSONObject extension = shop.getExtension();
        if(extension != null && !extension.isNull(key)){
            try{
                return extension.getString(key);
            }catch(JSONException ex){
                return null;
            }
        }
        return null;
    }

    /**
     * This object's own id is checked before the list, so it wins over a child with the same id.
     * The list scan returns the first match among duplicates and null when nothing matches.
     */
    public ShopCategory findShopById(int shopId){
        if(this.id == shopId) {
            return this;
        } else {
            for (ShopCategory shop : shops) {
                if (shop.getId() == shopId) return shop;
            }
            return null;
        }
    }

    /**
     * Clears the old list before swapping in a new one, so a list taken earlier from getShops ends
     * up empty and does not see later parsing.
     */
    public void clearShops() {
        if(shops != null && shops.size()!=0){
            shops.clear();
        }
        shops = new ArrayList<ShopCategory>();
    }

    @Override
    protected void startTag(String tagName){
        // Each "shop" tag opens a new entry, and the fields that follow are written into it.
        if(tagName.equals("shop"))
            shops.add(new ShopCategory());
    }

    @Override
    protected void readField(String tagName, String fieldName, String value){
        // Fields under any other tag, or fields that arrive before the first "shop" tag, are
        // dropped.
        if(!tagName.equals("shop"))return;
        if(shops.size()<=0)return;
        ShopCategory shop = shops.get(shops.size()-1);
        if(fieldName.equals("id")) {
            // Integer.valueOf throws NumberFormatException on non-numeric text; nothing here
            // catches it, so it leaves readField and the id stays at 0.
            shop.id = Integer.valueOf(value);
        } else if(fieldName.equals("shop_name")) {
            shop.name = value;
        } else if(fieldName.equals("category_id")) {
            shop.categoryId = Integer.valueOf(value);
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
            // Float.valueOf accepts text like "35.68"; malformed text throws NumberFormatException
            // out of readField.
            shop.latitude = Float.valueOf(value);
        } else if(fieldName.equals("longitude")) {
            shop.longitude = Float.valueOf(value);
        } else if(fieldName.equals("shop_image_id")) {
            shop.imageId = value;
        } else if(fieldName.equals("top_image_link")) {
            shop.topImageLink = value;
            if(!shop.topImageLink.contains("http")) {
                shop.topImageLink = "https://" + value;
            } else {
                shop.topImageLink = value;
            }
        } else if(fieldName.equals("first_shop_flag")){
            // Only "1" sets the flag; any other text, including "true", gives false.
            shop.firstShopFlag = value.equals("1");
        } else if(fieldName.equals("shop_reservation_url")){
            shop.reservationUrl = value;
        } else if(fieldName.equals("shop_reservation_flag")){
            shop.reservationFlag = value.equals("1");
        } else if(fieldName.equals("shop_extension")){
            // Null or empty text leaves extension unchanged. If the JSON can't be parsed, the
            // empty catch drops the JSONException and the previous extension is kept.
            if(value != null && value.length() > 0) {
                try {
                    shop.extension = new JSONObject(value);
                } catch (JSONException e) {

                }
            }
        }
    }

    /**
     * Has nothing to do at a closing tag, because readField writes straight into the newest entry.
     */
    @Override
    protected void endTag(String tagName) {
    }

    public int getId() { return this.id; }

    public String getName() {
        return this.name;
    }

    public int getCategoryId() {
        return this.categoryId;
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

    public boolean isFirstShop() {
        return firstShopFlag;
    }

    public String getReservationUrl(){
        return reservationUrl;
    }

    public boolean isReservation() {
        return reservationFlag;
    }

    public float getLongitude() {
        return this.longitude;
    }

    /**
     * Returns the live list; clearShops replaces it, so fetch it again after clearing.
     */
    public ArrayList<ShopCategory> getShops() {
        return this.shops;
    }

    public JSONObject getExtension(){
        return this.extension;
    }
}
