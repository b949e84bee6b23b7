package jp.gartador.uesugishika.common.method;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of page dots: the selected page's dot has the selected colour, the others the plain one.
 * Tapping a dot asks the listener for that page (pages count from 1).
 */
public class PageControlView extends LinearLayout {

    public interface PageControlListener {
        void showPage(int page);
    }

    private PageControlListener listener;
    private int selectedColor = Color.DKGRAY;
    private int color = Color.LTGRAY;
    private int selectedIndex = 0;

    public PageControlView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setOnPageControlGuidListener(PageControlListener listener) {
        this.listener = listener;
    }

    public void setPageControlSelectedColor(int color) {
        this.selectedColor = color;
        paintDots();
    }

    public void setPageControlColor(int color) {
        this.color = color;
        paintDots();
    }

    /** Adds one dot of size dp, with margin dp on each side. */
    public void addDot(int size, int margin) {
        final int page = getChildCount() + 1;
        View dot = new View(getContext());
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        dot.setBackground(shape);
        int sizePx = dp(size);
        LayoutParams params = new LayoutParams(sizePx, sizePx);
        params.setMargins(dp(margin), dp(margin), dp(margin), dp(margin));
        dot.setLayoutParams(params);
        dot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.showPage(page);
                }
            }
        });
        addView(dot);
        paintDots();
    }

    /** Marks the dot at index (from 0) as the selected page. */
    public void setSelectedControl(int index) {
        selectedIndex = index;
        paintDots();
    }

    private void paintDots() {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable shape = (GradientDrawable) getChildAt(i).getBackground();
            shape.setColor(i == selectedIndex ? selectedColor : color);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
