package jp.gartador.uesugishika.shop;

/**
 * Helper for the ticket screens. At start it is only created; nothing on the start path uses it.
 */
public class TicketHelper {
}
