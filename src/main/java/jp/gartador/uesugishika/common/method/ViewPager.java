package jp.gartador.uesugishika.common.method;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The app's horizontal pager (the support library's ViewPager, used from layouts by this name).
 * The member card pager (MemberCardNewFragment2) shows it as a carousel, the cards beside the
 * current one showing at its edges (the fragment gives the pager a negative page margin).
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

    /**
     * Keeps the pages in the order of their positions (the Integer tag the adapter gives each
     * page), so that getChildAt(position) is the page at that position even after the pages were
     * built again from the current one outwards.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Only an append (index -1) of a page with an Integer tag is placed by position. Explicit
        // indexes and untagged views pass through unchanged.
        if (index < 0 && child.getTag() instanceof Integer) {
            int position = (Integer) child.getTag();
            index = 0;
            // The page goes before the first child that is untagged or whose position is not
            // smaller. With pages 2 and 3 present, page 1 goes at index 0.
            while (index < getChildCount() && getChildAt(index).getTag() instanceof Integer
                    && (Integer) getChildAt(index).getTag() < position) {
                index++;
            }
        }
        super.addView(child, index, params);
    }

    /** Makes the pages again from the adapter, for example after a new adapter was set. */
    public void initPages() {
        // With no adapter there is nothing to rebuild.
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /** Lets the neighbouring cards draw outside the current page. */
    public void initCarousel() {
        // Both are needed: clipChildren lets the pages draw past their own bounds, and
        // clipToPadding lets them draw into the pager's padding.
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Shows the card at this position. The pager builds its pages at once when it has none yet
     * (the support pager leaves that to its first layout), so that the card screen finds them
     * with getChildAt(position) right after this call.
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        // This runs only before the pager has any pages. Once they exist, this method is a plain
        // setCurrentItem.
        if (getChildCount() == 0 && getAdapter() != null) {
            // A changed page limit makes the support pager build its pages.
            int limit = getOffscreenPageLimit();
            // Two changes, limit + 1 and then back, leave the limit as it was: 1 becomes 2, then 1
            // again.
            setOffscreenPageLimit(limit + 1);
            setOffscreenPageLimit(limit);
        }
    }

    /** Shows the card at this position in the middle, without scrolling to it. */
    public void setCurrentItemInCenter(int item) {
        // false jumps without animation. setCurrentItem(int, boolean) is not overridden, so pages
        // are not built early here.
        setCurrentItem(item, false);
    }
}
