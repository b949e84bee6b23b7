/*
 * Opens the same shop_db database and shops table as ShopDatabase, with identical schema and
 * version, but offers only searches and writes no rows. searchShops calls loadShops, which selects
 * rows with an optional word filter, reads them into the shared shops list, filters them by
 * category ids and sorts them by distance from a given point. getShops and getShopPage then read
 * that list, so a search must come first. Whichever helper opens the file first creates the table
 * through its onCreate.
 */
package jp.gartador.uesugishika.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.shop.Shop;

//データベース作成・操作用ヘルパー
public class ShopSearchHelper extends SQLiteOpenHelper {

    //バージョン
    private static int version = 1;
    private Context context;
    RootActivityImpl activity;

    //各カラム名のセット
    private String idColumn = "id";
    /**
     * These names feed both onCreate and every query, so renaming one changes the schema and the
     * reads together.
     */
    private String shopNameColumn = "shop_name";
    private String addressColumn = "address";
    private String latitudeColumn = "latitude";
    private String longitudeColumn = "longitude";
    private String companyNameColumn = "company_name";
    private String categoryIdColumn = "id_category";
    private String textExplainColumn = "text_explain";
    private String urlColumn = "url";
    private String phoneNumberColumn = "phone_number";
    private String workTimeColumn = "work_time";
    private String dayOffColumn = "day_off";
    private String image1Column = "image1";
    private String image2Column = "image2";
    private String image3Column = "image3";
    private String image4Column = "image4";
    private String appIconColumn = "app_icon";
    private String appIdColumn = "app_id";
    private String shopCodeColumn = "shop_code";
    private String keywordColumn = "keyword";


    /**
     * Holds the last search result; getShops returns this object and loadShops refills it.
     */
    private ArrayList<Shop> shops = new ArrayList<>();

    //コンストラクタ
    public ShopSearchHelper(Context context){
        // Same name and version as ShopDatabase, so both helpers share one file and one upgrade
        // path.
        super(context, "shop_db", null, version);
        this.context = context;
        // The context must be a RootActivityImpl or this cast throws.
        activity = (RootActivityImpl) context;
    }

    /**
     * skipCount and limitCount only form the SQL limit; searchShops passes 0 for both, so no limit
     * applies.
     */
    private void loadShops(final double latitude,final double longitude,
                           String searchWord,String categoryIds, int skipCount,int limitCount){
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
                .append("select")
                .append(" ")
                .append(idColumn).append(",")
                .append(shopNameColumn).append(",")
                .append(addressColumn).append(",")
                .append(latitudeColumn).append(",")
                .append(longitudeColumn).append(",")
                .append(companyNameColumn).append(",")
                .append(categoryIdColumn).append(",")
                .append(textExplainColumn).append(",")
                .append(urlColumn).append(",")
                .append(phoneNumberColumn).append(",")
                .append(workTimeColumn).append(",")
                .append(dayOffColumn).append(",")
                .append(image1Column).append(",")
                .append(image2Column).append(",")
                .append(image3Column).append(",")
                .append(image4Column).append(",")
                .append(appIconColumn).append(",")
                .append(appIdColumn).append(",")
                .append(shopCodeColumn).append(",")
                .append(keywordColumn)
                .append(" ")
                .append("from")
                .append(" ")
                .append("shops").append(" ")
                ;
        // Without a search word, no where clause is added and every row is read.
        if(searchWord != null) {
            stringBuilder
                    .append(" ")
                    .append("where")
                    .append(" ")
            ;
        }
        if(searchWord != null){
            // A word containing % returns at once with a new empty list and no query, so earlier
            // references from getShops still show the old result.
            if(searchWord.startsWith("%") || searchWord.endsWith("%") || searchWord.contains("%")){
                shops = new ArrayList<>();
                return;
            }
            // One bound placeholder per column, shop code, name, address and keyword, joined by
            // or.
            stringBuilder
                    .append(shopCodeColumn).append(" ")
                    .append("like").append(" ")
                    .append("?").append(" ")
                    .append("or").append(" ")
                    .append(shopNameColumn).append(" ")
                    .append("like").append(" ")
                    .append("?").append(" ")
                    .append("or").append(" ")
                    .append(addressColumn).append(" ")
                    .append("like").append(" ")
                    .append("?").append(" ")
                    .append("or").append(" ")
                    .append(keywordColumn).append(" ")
                    .append("like").append(" ")
                    .append("?").append(" ")
            ;
        }
        // Sorts by squared degree differences: from 34.0, 135.0, a shop at 34.3, 135.4 scores 0.09
        // + 0.16 = 0.25. This order only decides which rows a limit keeps, since the list is
        // re-sorted below.
        stringBuilder
                .append("order by")
                .append(" ")
                .append("(((")
                .append(latitudeColumn)
                .append("-")
                .append("(").append(latitude).append(")").append(")*(")
                .append(latitudeColumn)
                .append("-")
                .append("(").append(latitude).append(")").append(")")
                .append(")").append("+")
                .append("((")
                .append(longitudeColumn)
                .append("-")
                .append("(").append(longitude).append(")").append(")*(")
                .append(longitudeColumn)
                .append("-")
                .append("(").append(longitude).append(")").append(")")
                .append("))")
                .append(" ")
                .append("asc")
        ;

        // Both counts must be positive, and their product is the row cap, so 2 and 10 keep 20 rows
        // before any category filtering.
        if(limitCount > 0 && skipCount > 0) {
            stringBuilder
                    .append(" ")
                    .append("limit")
                    .append(" ")
                    .append(limitCount * skipCount);
        }

        //検索語はバインド引数で渡す
        String[] selectionArgs = null;
        if(searchWord != null) {
            // The word is wrapped as %word% and bound four times, so it matches anywhere in each
            // column and is never part of the SQL text.
            String pattern = "%" + searchWord + "%";
            selectionArgs = new String[]{pattern, pattern, pattern, pattern};
        }
        // rawQuery gets null arguments when there is no word, matching the query that then has no
        // placeholders.
        Cursor cursor = db.rawQuery(stringBuilder.toString(), selectionArgs);
        // Clears the previous result before adding the new rows.
        if (shops.size() > 0) {
            shops.clear();
        }
        // An empty result leaves moveToFirst false and the list empty.
        if(cursor != null && cursor.moveToFirst()){
            do{
                shops.add(new Shop());
                // Each new Shop is filled from the row by column name; coordinates are read as
                // floats.
                shops.get(shops.size() - 1).setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
                shops.get(shops.size() - 1).setShopName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
                shops.get(shops.size() - 1).setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
                shops.get(shops.size() - 1).setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
                shops.get(shops.size() - 1).setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));
                shops.get(shops.size() - 1).setCompanyName(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
                shops.get(shops.size() - 1).setIdCategory(cursor.getString(cursor.getColumnIndex(categoryIdColumn)));
                shops.get(shops.size() - 1).setTextExplain(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
                shops.get(shops.size() - 1).setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
                shops.get(shops.size() - 1).setPhoneNumber(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
                shops.get(shops.size() - 1).setWorkTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
                shops.get(shops.size() - 1).setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
                shops.get(shops.size() - 1).setImage1(cursor.getString(cursor.getColumnIndex(image1Column)));
                shops.get(shops.size() - 1).setImage2(cursor.getString(cursor.getColumnIndex(image2Column)));
                shops.get(shops.size() - 1).setImage3(cursor.getString(cursor.getColumnIndex(image3Column)));
                shops.get(shops.size() - 1).setImage4(cursor.getString(cursor.getColumnIndex(image4Column)));
                shops.get(shops.size() - 1).setAppIcon(cursor.getString(cursor.getColumnIndex(appIconColumn)));
                shops.get(shops.size() - 1).setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
                shops.get(shops.size() - 1).setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
                shops.get(shops.size() - 1).setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
            }while(cursor.moveToNext());
        }
        // The cursor and database close here; the remaining steps use only the loaded list.
        if(cursor != null)cursor.close();
        db.close();
        // Requested ids are split on - and each shop's ids on +; one shared id keeps the shop, so
        // 5-7 keeps 7+9 but drops 8.
        if(categoryIds != null) {
            ArrayList<Shop> shopInfo2s = new ArrayList<>();
            String[] query = categoryIds.split("-");
            List<String> categoryIdList = Arrays.asList(query);
            for (Shop shop : shops) {
                // Ids compare as whole strings, so 1 does not match 10.
                String[] categoryIdsTemp = shop.getIdCategory().split("\\+");
                for (String categoryId : categoryIdsTemp) {
                    if (categoryIdList.contains(categoryId)) {
                        shopInfo2s.add(shop);
                        break;
                    }
                }
            }
            shops.clear();
            shops.addAll(shopInfo2s);
        }
        // The final order is the metre distance from Location.distanceBetween; the stable sort
        // leaves equal distances in SQL order.
        Collections.sort(shops, new Comparator<Shop>() {
            @Override
            public int compare(Shop lhs, Shop rhs) {
                float[] lhsResult = new float[1];
                float[] rhsResult = new float[1];
                // distanceBetween writes the distance in metres into index 0 of the given array.
                Location.distanceBetween(latitude, longitude,
                        lhs.getLatitude(), lhs.getLongitude(), lhsResult);
                Location.distanceBetween(latitude, longitude,
                        rhs.getLatitude(), rhs.getLongitude(), rhsResult);
                // A farther left shop returns 1, which puts nearer shops first.
                if(lhsResult[0] > rhsResult[0]) return 1;
                else if(lhsResult[0] < rhsResult[0]) return -1;
                else return 0;
            }
        });
    }

    /**
     * The internal list itself, which the next search replaces or refills.
     */
    public ArrayList<Shop> getShops(){
        return shops;
    }

    /**
     * Takes the first skipCount times limitCount entries, capped at the list size: 3 and 10 give
     * up to 30 shops starting at index 0. The copy is a new list, but the Shop objects are shared.
     */
    public ArrayList<Shop> getShopPage(int skipCount,int limitCount){
        ArrayList<Shop> shops = new ArrayList<>();
        for(int i = 0;i < skipCount * limitCount;i++){
            if(i >= this.shops.size()){
                break;
            }
            shops.add(this.shops.get(i));
        }
        return shops;
    }

    /**
     * Searches without a row limit; a null searchWord or categoryIds skips that filter.
     */
    public void searchShops(double latitude, double longitude, String searchWord,String categoryIds) {
        loadShops(latitude,longitude,searchWord,categoryIds,0,0);
    }

    //自動で呼び出されるメソッドです。
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not exist yet, and its columns must match the name fields
        // above because loadShops reads by those names.
        db.execSQL("CREATE TABLE " + "shops" + " (" +
                idColumn + " integer primary key, " +
                shopNameColumn + " TEXT, " +
                addressColumn + " TEXT, " +
                latitudeColumn + " FLOAT, " +
                longitudeColumn + " FLOAT, " +
                companyNameColumn + " TEXT, " +
                categoryIdColumn + " TEXT, " +
                textExplainColumn + " TEXT, " +
                urlColumn + " TEXT, " +
                phoneNumberColumn + " TEXT, " +
                workTimeColumn + " TEXT, " +
                dayOffColumn + " TEXT, " +
                image1Column + " TEXT, " +
                image2Column + " TEXT," +
                image3Column + " TEXT, " +
                image4Column + " TEXT, " +
                appIconColumn + " TEXT, " +
                appIdColumn + " integer, " +
                shopCodeColumn + " TEXT, " +
                keywordColumn + " TEXT)");
    }

    /**
     * On a version increase the table is dropped and rebuilt empty, discarding every stored shop.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + "shops"); //テーブルを削除する
        this.onCreate(db);
    }
}
