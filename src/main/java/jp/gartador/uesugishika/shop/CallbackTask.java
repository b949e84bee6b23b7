package jp.gartador.uesugishika.shop;

/**
 * Holder of the user's reservations (prefsHolder). Only created and released at start: the
 * reservation screens and their RESERVE_REQUEST parsing are not in the build.
 */
public class CallbackTask {

    public void release() {
    }
}
