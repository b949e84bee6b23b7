/*
 * Checks ShopDatabase's insert, search, paging, existence and update calls on three shops inserted
 * before each test, and that ShopSearchHelper reads the same rows. Results are compared as lists
 * of ids in the order returned. Each search call fills what getShops and getShopPage then return,
 * so a search always comes first. Shops 1 (Ueno) and 3 (Kanda) share the latitude band near the
 * search point, and shop 2 (Yokohama) lies farther south.
 */
package jp.gartador.uesugishika.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.shop.Shop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopDatabaseTest {
    private RootActivityImpl activity;
    private ShopDatabase database;

    @Before
    public void setUp() {
        // get() without create() builds the activity without running its lifecycle; it serves only
        // as the Context.
        activity = Robolectric.buildActivity(RootActivityImpl.class).get();
        database = new ShopDatabase(activity);
        // Categories are joined with '+', so shop 1 belongs to categories 1 and 3.
        database.insertShop(shop(1, "上野店", "東京都台東区", 35.71f, 139.77f, "1+3", "ueno"));
        database.insertShop(shop(2, "横浜店", "神奈川県横浜市", 35.44f, 139.64f, "2", "hama"));
        database.insertShop(shop(3, "神田店", "東京都千代田区", 35.69f, 139.77f, "3", "kanda"));
    }

    private static Shop shop(int id, String name, String address, float lat, float lng, String categories, String keyword) {
        Shop shop = new Shop();
        shop.setId(id);
        shop.setShopName(name);
        shop.setAddress(address);
        shop.setLatitude(lat);
        shop.setLongitude(lng);
        shop.setIdCategory(categories);
        shop.setKeyword(keyword);
        // The code "S" + id is what the word search for "S1" below matches.
        shop.setShopCode("S" + id);
        return shop;
    }

    private static ArrayList<Integer> ids(ArrayList<Shop> shops) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Shop shop : shops) ids.add(shop.getId());
        return ids;
    }

    @Test
    public void storesSearchesAndPagesShopsByDistance() {
        // From Kanda: Kanda, Ueno, then Yokohama.
        database.searchShops(35.69, 139.77, null, null);
        // From 35.69, 139.77: Kanda is 0 away, Ueno 0.02 in latitude, Yokohama 0.25 in latitude
        // and 0.13 in longitude, giving 3, 1, 2.
        assertEquals("[3, 1, 2]", ids(database.getShops()).toString());
        assertEquals("[3, 1]", ids(database.getShopPage(1, 2)).toString());
        assertEquals(3, database.getShopPage(5, 2).size());
        assertEquals("東京都台東区", database.getShops().get(1).getAddress());
    }

    @Test
    public void searchesByWordAndCategory() {
        database.searchShops(35.69, 139.77, "東京都", null);
        // "東京都" appears in the addresses of shops 1 and 3, still returned in distance order.
        assertEquals("[3, 1]", ids(database.getShops()).toString());
        database.searchShops(35.69, 139.77, "hama", null);
        assertEquals("[2]", ids(database.getShops()).toString());
        database.searchShops(35.69, 139.77, "S1", null);
        assertEquals("[1]", ids(database.getShops()).toString());
        // A shop is found when any of its '+' categories is among the '-' separated ones.
        database.searchShops(35.69, 139.77, null, "1-2");
        // Shop 1 matches through its category 1 and shop 2 through 2; shop 3 has only 3.
        assertEquals("[1, 2]", ids(database.getShops()).toString());
        database.searchShops(35.69, 139.77, null, "4");
        assertTrue(database.getShops().isEmpty());
        // A word holding the SQL wildcard finds nothing.
        database.searchShops(35.69, 139.77, "%", null);
        assertTrue(database.getShops().isEmpty());
    }

    @Test
    public void updatesAnExistingShop() {
        assertTrue(database.existsShop(2));
        assertFalse(database.existsShop(9));
        // The return is the count of rows changed: 1 for shop 2, 0 for id 9, which was never
        // inserted.
        assertEquals(1, database.updateShop(shop(2, "横浜駅前店", "神奈川県横浜市西区", 35.46f, 139.62f, "2", "hama")));
        assertEquals(0, database.updateShop(shop(9, "x", "x", 0f, 0f, "", "")));
        database.searchShops(35.69, 139.77, "駅前", null);
        assertEquals("横浜駅前店", database.getShops().get(0).getShopName());
    }

    @Test
    public void searchHelperReadsTheSameTable() {
        ShopSearchHelper helper = new ShopSearchHelper(activity);
        // Every name holds "店"; category 3 keeps shops 1 and 3, and from Yokohama Kanda (0.25
        // latitude away) comes before Ueno (0.27).
        helper.searchShops(35.44, 139.64, "店", "3");
        assertEquals("[3, 1]", ids(helper.getShops()).toString());
    }
}
