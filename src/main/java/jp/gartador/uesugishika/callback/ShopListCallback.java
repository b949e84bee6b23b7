package jp.gartador.uesugishika.callback;

import java.util.List;

import jp.gartador.uesugishika.shop.ShopInfo2;

public interface ShopListCallback {
    void onShopsLoaded(List<ShopInfo2> shops);
}
