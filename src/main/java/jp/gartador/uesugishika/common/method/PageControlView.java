/*
 * Each addControl call appends a dot view and its drawable at the same index, so dots[i] belongs
 * to child i. Every colour or selection change repaints all dots from the selected index. A click
 * selects its dot first and then reports the page.
 */
package jp.gartador.uesugishika.common.method;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Page dots: one round dot per page, the selected one in its own colour. A tapped dot tells the
 * listener its page, counted from 1.
 */
public class PageControlView extends LinearLayout {

    public interface PageControlListener {
        void onGuidePageSelected(int page);
    }

    private final List<GradientDrawable> dots = new ArrayList<GradientDrawable>();
    private int selectedColor = Color.rgb(0xFF, 0x66, 0x66);
    private int color = Color.rgb(0xCC, 0xCC, 0xCC);
    /**
     * Index from 0 into dots. It starts at 0, so the first dot is painted selected as soon as it
     * is added; an index outside the list leaves every dot in the plain colour.
     */
    private int selected = 0;
    private PageControlListener listener;

    public PageControlView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setOnPageControlGuidListener(PageControlListener listener) {
        this.listener = listener;
    }

    public void setPageControlSelectedColor(int color) {
        this.selectedColor = color;
        paint();
    }

    public void setPageControlColor(int color) {
        this.color = color;
        paint();
    }

    /** Adds a dot of size dp, with margin dp on each side. */
    public void addControl(int size, int margin) {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        View view = new View(getContext());
        view.setBackground(dot);
        // The casts truncate: 8 dp at density 1.5 gives 12 pixels, and 4 dp margins give 6 pixels
        // each.
        LayoutParams lp = new LayoutParams((int) (size * density), (int) (size * density));
        lp.setMargins((int) (margin * density), 0, (int) (margin * density), 0);
        view.setLayoutParams(lp);
        // Fixed when the dot is added: the third dot reports page 3 and selects index 2.
        final int page = dots.size() + 1;
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedControl(page - 1);
                if (listener != null) {
                    listener.onGuidePageSelected(page);
                }
            }
        });
        dots.add(dot);
        addView(view);
        paint();
    }

    /** Marks the dot of index (from 0) as selected. */
    public void setSelectedControl(int index) {
        selected = index;
        paint();
    }

    /**
     * A GradientDrawable redraws itself when its colour is set, so no separate invalidate is
     * needed.
     */
    private void paint() {
        for (int i = 0; i < dots.size(); i++) {
            dots.get(i).setColor(i == selected ? selectedColor : color);
        }
    }
}
