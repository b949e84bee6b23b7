package jp.gartador.uesugishika.common.method;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.uesugishika.RootActivityImpl;

/**
 * Pages of a guide: one image file per page, shown at the top of its page and scaled by the
 * activity's UI scale. The pages are plain views, so the fragment manager the screens hand over
 * keeps no page fragments after the guide is closed.
 */
public class GuidePagerAdapter extends PagerAdapter {

    private final List<String> imagePaths = new ArrayList<String>();

    public GuidePagerAdapter(FragmentManager fm) {
    }

    /** The id of the ViewPager that shows the pages; the pages need nothing from it. */
    public void setPagerId(int pagerId) {
    }

    /** Shows the pages in pager (again). */
    public void setViewPager(ViewPager pager) {
        // Setting the adapter again makes the pager build all its pages anew.
        pager.setAdapter(this);
    }

    public void addImagePath(String path) {
        imagePaths.add(path);
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout page = new FrameLayout(container.getContext());
        ImageView imageView = new ImageView(container.getContext());
        // decodeFile gives null for a missing or unreadable file, and the page then shows no
        // image.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePaths.get(position));
        // The pager's context must be a RootActivityImpl, or this cast throws.
        float scale = ((RootActivityImpl) container.getContext()).getScale();
        // A scale of 1 skips the copy. A scale of 1.5 turns 400x300 into 600x450.
        if (bitmap != null && scale != 1.0f) {
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        }
        imageView.setImageBitmap(bitmap);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(lp);
        page.addView(imageView);
        // The page is added here and returned as the key, and isViewFromObject matches the two by
        // identity.
        container.addView(page);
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
