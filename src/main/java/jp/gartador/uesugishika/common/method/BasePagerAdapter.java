package jp.gartador.uesugishika.common.method;

import android.support.v4.view.PagerAdapter;

/**
 * Base of the app's pager adapters (they make their pages in instantiateItem and add them to the
 * pager themselves).
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    /** Rebuilds the pages from the data the adapter holds. */
    public void refresh() {
        notifyDataSetChanged();
    }
}
