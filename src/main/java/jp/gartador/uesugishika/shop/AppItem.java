package jp.gartador.uesugishika.shop;

import java.io.Serializable;

/**
 * One app of the member's app list, stored as JSON (AppStorage's saved list) and read back with
 * Gson, so the field names are the JSON keys.
 */
public class AppItem implements Serializable {
    private int id = 0;
    private int storeId = 0;
    private int appCode = 0;
    private String name = "";
    private int imageId = 0;
    private String detailText = "";
    private String categoryName = "";
    private String shopCode = "";
    private String distance = "";

    public int getId() {
        return id;
    }

    public int getStoreId() {
        return storeId;
    }

    public int getAppCode() {
        return appCode;
    }

    public int getAppId() {
        return getAppCode();
    }

    public int getShopId() {
        return getStoreId();
    }

    public String getName() {
        return name;
    }

    public int getImageId() {
        return imageId;
    }

    public String getDetailText() {
        return detailText;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategory() {
        return getCategoryName();
    }

    public String getShopCode() {
        return shopCode;
    }

    public String getItemCode() {
        return getShopCode();
    }

    public int getItemId() {
        return getAppId();
    }

    public String getDistance() {
        return distance;
    }
}
