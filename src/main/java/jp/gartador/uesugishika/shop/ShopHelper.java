package jp.gartador.uesugishika.shop;

/**
 * Helper for the shop screens of the main app. At start it is only created; nothing on the
 * start path uses it.
 */
public class ShopHelper {
}
