/*
 * Runnable that, when run, shows the advertising_initialize string resource as a short toast over
 * the stored activity, on a Looper thread.
 */
package jp.gartador.uesugishika;

import android.widget.Toast;

class AdvertisingInitializeToast implements Runnable {
    final RootActivityImpl activity;

    AdvertisingInitializeToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity, activity.resources.getString(R.string.advertising_initialize), Toast.LENGTH_SHORT).show();
    }
}
