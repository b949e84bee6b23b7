package jp.gartador.uesugishika.common.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import jp.gartador.uesugishika.RootActivityImpl;

/**
 * The base of the app's screens. It holds what the screens use without declaring it: the
 * activity they report to, the name they report under, and the header and footer button they
 * mark as selected.
 *
 * The activity hands itself over with {@link #setRootActivity(RootActivityImpl)} when it makes a
 * screen; a screen attached without that call takes its activity on attach.
 */
public class BaseFragment extends Fragment {

    /** The activity whose hubs (handleAppCommand, navigate) this screen calls. */
    public RootActivityImpl fragmentListener;

    /**
     * The name this screen reports under in handleAppCommand and navigate. Each screen sets its
     * own in onCreate; until then it is the class's simple name.
     */
    public String fragmentTag = getClass().getSimpleName();

    /** The header button (group 0) to mark as selected on resume; -1 for none. */
    public int headerPosition = -1;

    /** The footer button (group 1) to mark as selected on resume; -1 for none. */
    public int footerPosition = -1;

    /**
     * Set before the screen is attached, this activity takes precedence over the context given to
     * onAttach.
     */
    public void setRootActivity(RootActivityImpl rootActivity) {
        this.fragmentListener = rootActivity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity already set by setRootActivity is kept. Only a RootActivityImpl is taken
        // from the context.
        if (fragmentListener == null && context instanceof RootActivityImpl) {
            fragmentListener = (RootActivityImpl) context;
        }
    }

    /**
     * Sends a command to the activity's command hub: handleAppCommand(screenName, command,
     * parameter). Nothing happens while the screen has no activity.
     */
    public void sendCommand(String screenName, String command, Object parameter) {
        // Uses fragmentListener first, else the attached activity if it is a RootActivityImpl.
        RootActivityImpl activity = fragmentListener;
        if (activity == null && getActivity() instanceof RootActivityImpl) {
            activity = (RootActivityImpl) getActivity();
        }
        if (activity != null) {
            activity.handleAppCommand(screenName, command, parameter);
        }
    }
}
