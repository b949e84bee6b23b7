package jp.gartador.uesugishika.common.method;

import android.support.v4.view.PagerAdapter;

/**
 * Base of the app's pager adapters: reset() has the pager rebuild its pages.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    public void reset() {
        notifyDataSetChanged();
    }
}
