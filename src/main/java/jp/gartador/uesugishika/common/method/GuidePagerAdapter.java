package jp.gartador.uesugishika.common.method;

import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide's pages: one image file per page, shown at the pager's width, in the order added.
 * The pages are plain image views, so the fragment manager the guides pass is not needed.
 */
public class GuidePagerAdapter extends PagerAdapter {

    private final List<String> imagePaths = new ArrayList<>();
    private int containerId;

    public GuidePagerAdapter(FragmentManager fragmentManager) {
    }

    /** The id of the pager the pages show in. */
    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    /** Shows the pages in viewPager again (after they were emptied). */
    public void setViewPager(ViewPager viewPager) {
        containerId = viewPager.getId();
        if (viewPager.getAdapter() != this) {
            viewPager.setAdapter(this);
        }
    }

    public void addImage(String path) {
        imagePaths.add(path);
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(container.getContext());
        page.setAdjustViewBounds(true);
        page.setScaleType(ImageView.ScaleType.FIT_START);
        page.setImageBitmap(BitmapFactory.decodeFile(imagePaths.get(position)));
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
