/*
 * When run, shows the advertising_els string resource of the held RootActivityImpl as a short
 * toast, so it must run on a Looper thread.
 */
package jp.gartador.uesugishika;

import android.widget.Toast;

class AdvertisingElsToast implements Runnable {
    final RootActivityImpl activity;

    AdvertisingElsToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity, activity.resources.getString(R.string.advertising_els), Toast.LENGTH_SHORT).show();
    }
}
