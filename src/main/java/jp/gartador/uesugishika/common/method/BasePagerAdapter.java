package jp.gartador.uesugishika.common.method;

import android.support.v4.view.PagerAdapter;

/**
 * Base of the app's pager adapters (MemberCardAdapter): a PagerAdapter that can rebuild its
 * pages.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    /** Tells the pager that the data changed, so it asks for its pages again. */
    public void refresh() {
        // Existing pages are rebuilt only where getItemPosition does not report them as unchanged.
        notifyDataSetChanged();
    }
}
