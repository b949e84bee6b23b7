package jp.gartador.uesugishika.adapter;

/**
 * Listens to the start and end of a swipe.
 */
public interface SwipeActionListener {

    /**
     * Called when a swipe gesture begins.
     */
    void onSwipeStart();

    /**
     * Called when the swipe gesture ends.
     */
    void onSwipeEnd();
}
