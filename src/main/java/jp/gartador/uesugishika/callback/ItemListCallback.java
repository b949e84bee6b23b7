/*
 * Delivers a list of AppItem objects to an implementer once they are loaded.
 */
package jp.gartador.uesugishika.callback;

import java.util.List;

import jp.gartador.uesugishika.shop.AppItem;

public interface ItemListCallback {
    void onItemsLoaded(List<AppItem> items);
}
