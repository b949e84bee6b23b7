/*
 * When run, shows the day_of_the_week string resource of the held activity as a short toast; Toast
 * needs a Looper thread.
 */
package jp.gartador.uesugishika;

import android.widget.Toast;

class DayOfTheWeekToast implements Runnable {
    final RootActivityImpl activity;

    DayOfTheWeekToast(RootActivityImpl activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity, activity.resources.getString(R.string.day_of_the_week), Toast.LENGTH_SHORT).show();
    }
}
