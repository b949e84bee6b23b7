package jp.gartador.uesugishika.fragment;

import android.os.Bundle;

import jp.gartador.uesugishika.common.fragment.BaseFragment;

/**
 * The top screen ("fragment_top"), which the start adds first to the content area and the hubs
 * pop back to. It has no content of its own: it shows the header with the left and right buttons
 * its arguments name (LEFT_NAVIGATION, RIGHT_NAVIGATION) and the footer.
 */
public class HomeFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Called on every resume, before the header and footer are set.
        fragmentListener.clearPendingLoad();
        // The header and the footer are shown only when the activity has them.
        if (fragmentListener.headerFragment != null) {
            // A missing LEFT_NAVIGATION or RIGHT_NAVIGATION reads as 0, the header's NONE, so that
            // side shows no button.
            fragmentListener.headerFragment.setLeftButtonType(args.getInt("LEFT_NAVIGATION"));
            // Style 0 is View.VISIBLE, so the header shows the button's image.
            fragmentListener.headerFragment.setLeftButtonStyle(0);
            fragmentListener.headerFragment.setRightButtonType(args.getInt("RIGHT_NAVIGATION"));
            fragmentListener.headerFragment.setRightButtonStyle(0);
            fragmentListener.setHeaderVisible(true);
        }
        if (fragmentListener.footerFragment != null) {
            fragmentListener.setFooterVisible(true);
        }
    }
}
