package jp.gartador.uesugishika.shop;

/**
 * Holder for the point card data. At start it is only created; the point screens that fill it
 * are not part of this build.
 */
public class ListItem {
}
