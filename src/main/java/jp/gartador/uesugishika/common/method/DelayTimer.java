package jp.gartador.uesugishika.common.method;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Scroller of the auto-scrolling image pagers: every scroll takes the duration last set.
 */
public class DelayTimer extends Scroller {

    private int duration = 500;

    public DelayTimer(Context context) {
        super(context, new DecelerateInterpolator());
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration passed in is ignored. Every scroll, including the pager's own, takes the
        // set duration, 500 ms unless changed.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
