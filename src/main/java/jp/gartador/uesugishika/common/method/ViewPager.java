package jp.gartador.uesugishika.common.method;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The member card pager (MemberCardNewFragment2): the support library's ViewPager shown as a
 * carousel, the cards beside the current one showing at its edges (the fragment gives the pager a
 * negative page margin).
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lets the neighbouring cards draw outside the current page. */
    public void initCarousel() {
        setClipChildren(false);
        setClipToPadding(false);
    }

    /** Shows the card at this position in the middle, without scrolling to it. */
    public void setCurrentItemInCenter(int item) {
        setCurrentItem(item, false);
    }
}
