/*
 * Delivers a list of Shop objects to an implementer once they are loaded.
 */
package jp.gartador.uesugishika.callback;

import java.util.List;

import jp.gartador.uesugishika.shop.Shop;

public interface ShopListCallback {
    void onShopsLoaded(List<Shop> shops);
}
