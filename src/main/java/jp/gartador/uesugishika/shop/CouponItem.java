package jp.gartador.uesugishika.shop;

/**
 * Holder for the news and event entries. At start it is only created and released; the news
 * screens that fill it are not part of this build.
 */
public class CouponItem {

    /**
     * Nothing is held yet, so there is nothing to free.
     */
    public void release() {
    }
}
