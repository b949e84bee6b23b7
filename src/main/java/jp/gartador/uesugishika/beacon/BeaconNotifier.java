package jp.gartador.uesugishika.beacon;

/**
 * Holds the text of the last beacon notice, which BeaconNoticeToast shows.
 */
public class BeaconNotifier {
    /**
     * There is one static value, so each notice replaces the last. It starts empty.
     */
    public static String message = "";
}
