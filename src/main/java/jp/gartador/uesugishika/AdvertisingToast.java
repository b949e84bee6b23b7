/*
 * When run, shows the advertising string resource of the held activity as a short toast; Toast
 * needs a Looper thread.
 */
package jp.gartador.uesugishika;

import android.widget.Toast;

class AdvertisingToast implements Runnable {
    final RootActivityImpl activity;

    AdvertisingToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity, activity.resources.getString(R.string.advertising), Toast.LENGTH_SHORT).show();
    }
}
