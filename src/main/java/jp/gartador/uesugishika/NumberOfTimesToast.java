/*
 * When run, shows the number_of_times string resource of the held activity as a short toast; Toast
 * needs a Looper thread.
 */
package jp.gartador.uesugishika;

import android.widget.Toast;

class NumberOfTimesToast implements Runnable {
    final RootActivityImpl activity;

    NumberOfTimesToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity, activity.resources.getString(R.string.number_of_times), Toast.LENGTH_SHORT).show();
    }
}
