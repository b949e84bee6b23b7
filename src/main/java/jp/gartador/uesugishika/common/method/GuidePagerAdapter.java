package jp.gartador.uesugishika.common.method;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.uesugishika.RootActivityImpl;

/**
 * Pages of a guide: one image file per page, shown at the top of its page and scaled by the
 * activity's UI scale.
 */
public class GuidePagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> imagePaths = new ArrayList<String>();
    private int pagerId;

    public GuidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /** The id of the ViewPager that shows the pages. */
    public void setPagerId(int pagerId) {
        this.pagerId = pagerId;
    }

    /** Shows the pages in pager (again). */
    public void setViewPager(ViewPager pager) {
        this.pagerId = pager.getId();
        pager.setAdapter(this);
    }

    public void addImagePath(String path) {
        imagePaths.add(path);
    }

    @Override
    public Fragment getItem(int position) {
        GuidePageFragment page = new GuidePageFragment();
        Bundle args = new Bundle();
        args.putString("PATH", imagePaths.get(position));
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    /** One guide page: its image. */
    public static class GuidePageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(getActivity());
            ImageView imageView = new ImageView(getActivity());
            Bitmap bitmap = BitmapFactory.decodeFile(getArguments().getString("PATH"));
            float scale = ((RootActivityImpl) getActivity()).getTouchEndX();
            if (bitmap != null && scale != 1.0f) {
                bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
            }
            imageView.setImageBitmap(bitmap);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            imageView.setLayoutParams(lp);
            frame.addView(imageView);
            return frame;
        }
    }
}
