/*
 * Shows BeaconNotifier.message as a short toast, reading that static field when run rather than
 * when built, so the latest value appears.
 */
package jp.gartador.uesugishika;

import android.widget.Toast;

import jp.gartador.uesugishika.beacon.BeaconNotifier;

class BeaconNoticeToast implements Runnable {
    final RootActivityImpl activity;

    BeaconNoticeToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity, BeaconNotifier.message, Toast.LENGTH_SHORT).show();
    }
}
