package jp.gartador.uesugishika.common.method;

import android.content.Context;
import android.graphics.Color;

/**
 * The page dots under a shop's image pager: a PageControlView with fixed dots and colours, whose
 * listener is told the page to show (pages count from 1).
 */
public class PageControl extends PageControlView {

    public interface PageControlListener {
        void setCurrentPage(int position);
    }

    public PageControl(Context context) {
        super(context);
    }

    /** Sets the dots' colours. */
    public void initialize() {
        // These are the same colours as PageControlView's defaults, set again here.
        setPageControlSelectedColor(Color.rgb(255, 102, 102));
        setPageControlColor(Color.rgb(204, 204, 204));
    }

    public void addPage() {
        // Dots are 8 dp with 4 dp on each side, so their centres are 16 dp apart.
        addControl(8, 4);
    }

    public void setOnPageControlListener(final PageControlListener listener) {
        setOnPageControlGuidListener(new PageControlView.PageControlListener() {
            @Override
            public void onGuidePageSelected(int page) {
                // The page counts from 1 and is passed on unchanged.
                listener.setCurrentPage(page);
            }
        });
    }
}
