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

    public int getId() {
        return id;
    }

    public int getStoreId() {
        return storeId;
    }

    public int getAppCode() {
        return appCode;
    }
}
