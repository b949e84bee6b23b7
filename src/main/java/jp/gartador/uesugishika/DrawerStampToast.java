/*
 * When run, shows the drawer_stamp_txt string resource of the held activity as a short toast;
 * Toast needs a Looper thread.
 */
package jp.gartador.uesugishika;

import android.widget.Toast;

class DrawerStampToast implements Runnable {
    final RootActivityImpl activity;

    DrawerStampToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity, activity.resources.getString(R.string.drawer_stamp_txt), Toast.LENGTH_SHORT).show();
    }
}
