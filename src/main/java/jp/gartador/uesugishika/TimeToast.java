/*
 * Shows the time resource string with the stored message appended as a short toast; a null message
 * appends the text "null".
 */
package jp.gartador.uesugishika;

import android.widget.Toast;

class TimeToast implements Runnable {
    final RootActivityImpl activity;
    final String message;

    TimeToast(RootActivityImpl activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public void run() {
        Toast.makeText(activity, activity.resources.getString(R.string.time) + message, Toast.LENGTH_SHORT).show();
    }
}
