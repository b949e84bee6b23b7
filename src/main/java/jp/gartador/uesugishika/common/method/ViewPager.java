package jp.gartador.uesugishika.common.method;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

/**
 * The app's horizontal pager (the support library's ViewPager, used from layouts by this name).
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    /** The page listener the screens pass to setOnPageChangeListener. */
    public interface PageChangeListener extends OnPageChangeListener {
    }

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Makes the pages again from the adapter, for example after a new adapter was set. */
    public void initPages() {
        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Shows the page at item at once, without the scroll animation. */
    public void setCurrentItemInCenter(int item) {
        setCurrentItem(item, false);
    }
}
