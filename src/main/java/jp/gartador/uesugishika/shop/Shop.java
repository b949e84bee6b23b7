/*
 * Holds one shop's listing data as a serializable bean: name, address, coordinates, company and
 * category, contact and opening details, four image slots, an app icon and a keyword. Strings
 * start empty and numbers start at zero, except shopCode and shopList, which start null. The same
 * object can also carry a list of other Shop objects together with a current page number.
 * clearShopList must run before getShopList returns a list.
 */
package jp.gartador.uesugishika.shop;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model for shop info.
 */
public class Shop implements Serializable {
    /**
     * Starts null rather than "", so getShopCode returns null until setShopCode is called.
     */
    private String shopCode;
    private int id = 0;
    private String shopName = "";
    private String address = "";
    /**
     * A float keeps about seven significant digits, so a coordinate such as 35.6812345 can come
     * back rounded in its last digits.
     */
    private float latitude = 0.0f;
    private float longitude = 0.0f;
    private String companyName = "";
    private String idCategory = "";
    private String textExplain = "";
    private String url = "";
    private String phoneNumber = "";
    private String workTime = "";
    private String dayOff = "";
    private String image1 = "";
    private String image2 = "";
    private String image3 = "";
    private String image4 = "";
    private String appIcon = "";

    private int appId = 0;
    private String keyword = "";
    /**
     * Stays null until clearShopList creates it.
     */
    private ArrayList<Shop> shopList = null;
    private int currentPage = 0;
    private int nextPage = 0;
    /** The order in which the user visited this shop (the activity's recordVisitedItem). */
    private int visitOrder = 0;

    /**
     * Leaves shopList existing and empty. A list with entries is emptied in place, so a reference
     * taken earlier from getShopList sees it empty too. A null or already empty list is replaced
     * by a new ArrayList, which earlier references do not see.
     */
    public void clearShopList() {
        if(shopList != null && shopList.size()>0){
            shopList.clear();
        }else {
            shopList = new ArrayList<Shop>();
        }
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public int getId() {
        return this.id;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getShopName() {
        return this.shopName;
    }

    public void setCurrentPage(int page) {
        this.currentPage = page;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAddress() {
        return this.address;
    }

    public void setIdCategory(String idCategory) {
        this.idCategory = idCategory;
    }

    public float getLatitude() {
        return this.latitude;
    }

    public void setTextExplain(String textExplain) {
        this.textExplain = textExplain;
    }

    public float getLongitude() {
        return this.longitude;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCompanyName() {
        return this.companyName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getIdCategory() {
        return this.idCategory;
    }

    public void setWorkTime(String workTime) {
        this.workTime = workTime;
    }

    public String getTextExplain() {
        return this.textExplain;
    }

    public void setDayOff(String dayOff) {
        this.dayOff = dayOff;
    }

    public String getUrl() {
        return this.url;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public String getWorkTime() {
        return this.workTime;
    }

    public void setImage3(String image3) {
        this.image3 = image3;
    }

    public String getDayOff() {
        return this.dayOff;
    }

    public void setImage4(String image4) {
        this.image4 = image4;
    }

    public String getImage1() {
        return this.image1;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public String getImage2() {
        return this.image2;
    }

    public void setShopCode(String shopCode) {
        this.shopCode = shopCode;
    }

    public String getImage3() {
        return this.image3;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getImage4() {
        return this.image4;
    }

    public String getAppIcon() {
        return this.appIcon;
    }

    public int getAppId() {
        return this.appId;
    }

    public String getShopCode() {
        return this.shopCode;
    }

    public String getKeyword() {
        return this.keyword;
    }

    public void setVisitOrder(int visitOrder) {
        this.visitOrder = visitOrder;
    }

    /**
     * Returns the field itself rather than a copy, so changes made through it affect this object;
     * it is null before the first clearShopList.
     */
    public ArrayList<Shop> getShopList() {
        return this.shopList;
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
