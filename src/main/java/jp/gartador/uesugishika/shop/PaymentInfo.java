package jp.gartador.uesugishika.shop;

/**
 * Holder for the shop-code search results (LIST_SHOP_CODE). At start it is only created and
 * released; the screens that fill it are not part of this build.
 */
public class PaymentInfo {

    /**
     * Nothing is held yet, so there is nothing to free.
     */
    public void release() {
    }
}
