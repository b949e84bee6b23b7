package jp.gartador.uesugishika.shop;

import java.util.ArrayList;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model for the user's favorite shops (FAVORITE_REQUEST response): the ids of the shops the user
 * marked, compared with the shop ids of ShopInfo.
 * <pre>
 * &lt;root&gt;
 *   &lt;favorite&gt;&lt;shop_id&gt;3&lt;/shop_id&gt;&lt;/favorite&gt;
 *   &lt;favorite&gt;&lt;shop_id&gt;5&lt;/shop_id&gt;&lt;/favorite&gt;
 * &lt;/root&gt;
 * </pre>
 */
public class FavoriteInfo extends DataParser {
    /**
     * getFavoriteIds hands out this same list, and clear empties it in place, so the list is never
     * replaced.
     */
    private ArrayList<Integer> favoriteIds = new ArrayList<Integer>();

    /**
     * Empties the list in place, so a list obtained earlier from getFavoriteIds is emptied too.
     */
    public void clear() {
        favoriteIds.clear();
    }

    @Override
    protected void startTag(String tagName) {
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        // Only shop_id fields inside favorite elements count; any other field or element is
        // skipped.
        if (!tagName.equals("favorite") || !fieldName.equals("shop_id")) return;
        // A non-numeric id throws NumberFormatException up to the parser, which stops there.
        Integer shopId = Integer.valueOf(value);
        // Integer.equals compares values, so an id repeated in the answer is kept once, at its
        // first position.
        if (!favoriteIds.contains(shopId)) favoriteIds.add(shopId);
    }

    @Override
    protected void endTag(String tagName) {
    }

    /**
     * The favorite shop ids in server order, each once; empty when the user has none.
     */
    public ArrayList<Integer> getFavoriteIds() {
        return favoriteIds;
    }
}
