/*
 * Runnable that, when run, shows the advertising_initialize_no string resource as a short toast
 * over the stored activity, on a Looper thread.
 */
package jp.gartador.uesugishika;

import android.widget.Toast;

class AdvertisingInitializeNoToast implements Runnable {
    final RootActivityImpl activity;

    AdvertisingInitializeNoToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity, activity.resources.getString(R.string.advertising_initialize_no), Toast.LENGTH_SHORT).show();
    }
}
