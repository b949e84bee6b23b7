package jp.gartador.uesugishika.common.method;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support ViewPager with the calls the app's pager screens use: a listener type of its own
 * name, a call that rebuilds the pages and one that shows a page at once.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    /** The support pager's page change listener, under the name the app uses. */
    public interface PageChangeListener extends OnPageChangeListener {
    }

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Has the adapter rebuild its pages (its getItemPosition decides which are kept). */
    public void refreshPages() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /** Shows the page at position at once, without the scroll animation. */
    public void setCurrentItemInCenter(int position) {
        setCurrentItem(position, false);
    }
}
