package jp.gartador.uesugishika.common.method;

import android.content.Context;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all take the duration last set, in milliseconds.
 */
public class DelayTimer extends Scroller {

    private int scrollDuration = 250;

    public DelayTimer(Context context) {
        super(context);
    }

    public void setScrollDuration(int duration) {
        this.scrollDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }
}
