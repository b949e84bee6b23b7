/*
 * Checks, on a Robolectric runner, that the shop XML parsers fill their models. ShopCategory reads
 * shop elements into typed fields plus a JSON extension, ShopInfo reads shops elements and can
 * reorder and promote them, and ShopMenu groups menu entries under their root. Each test feeds one
 * XML string to parse and reads the result back through the lookup methods; the second test reuses
 * one ShopCategory after clearShops.
 */
package jp.gartador.uesugishika.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopParsingTest {

    @Test
    public void shopDocumentFillsTheModels() {
        ShopCategory category = new ShopCategory();
        category.parse("<response><shop><id>7</id><shop_name>Ueno</shop_name><latitude>35.5</latitude>"
                + "<top_image_link>img.example/7.png</top_image_link><first_shop_flag>1</first_shop_flag>"
                + "<shop_extension>{\"parking\":\"yes\"}</shop_extension></shop>"
                + "<shop><id>8</id><shop_name>Kanda</shop_name><first_shop_flag>true</first_shop_flag></shop></response>");
        assertEquals(2, category.getShops().size());
        ShopCategory first = category.findShopById(7);
        assertEquals("Ueno", first.getName());
        assertEquals(35.5f, first.getLatitude(), 0f);
        assertEquals("https://img.example/7.png", first.getTopImageLink());
        // A first_shop_flag of 1 counts as set; the text true on shop 8 does not.
        assertTrue(first.isFirstShop());
        assertFalse(category.findShopById(8).isFirstShop());
        assertEquals("yes", category.getExtensionValue(7, "parking"));
        // Shop 8 has no shop_extension element, so a lookup on it gives null.
        assertNull(category.getExtensionValue(8, "parking"));

        ShopInfo info = new ShopInfo();
        info.parse("<response><shops><id>3</id><shop_name>A</shop_name></shops><shops><id>4</id><shop_name>B</shop_name></shops></response>");
        info.reverseShops();
        assertEquals("B", info.getShops().get(0).getName());
        // After the reverse the order is B, A; promoting copies the last shop, A, into info itself
        // and drops it from the list.
        info.promoteLastShop();
        assertEquals("A", info.getName());
        assertEquals(1, info.getShops().size());
    }

    @Test
    public void badValuesAndExtensions() {
        ShopCategory category = new ShopCategory();
        // A bad number stops the parse; the fields read before it stay.
        assertFalse(category.parse("<r><shop><id>1</id><shop_name>X</shop_name><latitude>north</latitude>"
                + "<shop_name>Y</shop_name></shop></r>"));
        // The second shop_name, Y, comes after the failure and is never read.
        assertEquals("X", category.findShopById(1).getName());
        // Latitude keeps its default of 0.
        assertEquals(0f, category.findShopById(1).getLatitude(), 0f);

        category.clearShops();
        category.parse("<r><shop><id>2</id><shop_extension>{broken</shop_extension></shop><id>9</id></r>");
        // Extension text that is not valid JSON leaves the extension null.
        assertNull(category.findShopById(2).getExtension());
        // An id outside any shop element creates no shop.
        assertNull(category.findShopById(9));
    }

    @Test
    public void menuGroupsEntriesUnderTheirRoots() {
        ShopMenu menu = new ShopMenu();
        menu.parse("<menus><root><id>10</id><name>Food</name><sort_order>2</sort_order>"
                + "<menu><id>1</id><content>Soba</content><delete_flag>0</delete_flag></menu>"
                + "<menu><id>2</id><content>Udon</content><detail_title>Hot</detail_title><image_id>x</image_id></menu></root>"
                + "<root><id>11</id><name>Drink</name><sort_order>1</sort_order><menu><id>3</id><content>Tea</content></menu></root></menus>");
        // Roots keep document order: Food has sort_order 2 yet is index 0.
        assertEquals("Food", menu.getRootName(0));
        // An index past the last root gives an empty name.
        assertEquals("", menu.getRootName(5));
        assertEquals(2, menu.getMenusForRoot(0).size());
        assertEquals("Udon", menu.getMenusForRoot(0).get(1).getContent());
        // A detail_title marks Udon as having detail; Soba has none.
        assertTrue(menu.getMenusForRoot(0).get(1).hasDetail());
        assertFalse(menu.getMenusForRoot(0).get(0).hasDetail());
        assertEquals("Tea", menu.getMenusForRoot(1).get(0).getContent());
    }
}
