/*
 * Shows a date picker that opens on today's date. When a date is picked, it is formatted, stored
 * in the shared user info, shown on the settings screen if that screen exists, and then passed to
 * the activity's command hub.
 */
package jp.gartador.uesugishika.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

import jp.gartador.uesugishika.RootActivityImpl;

/**
 * The settings screen's birthday picker. The picked date becomes the user's birthday
 * ("yyyy/MM/dd"), is shown on the settings screen and is sent to the server
 * (setting_regist_birth).
 */
public class BirthdayDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static BirthdayDialog newInstance() {
        return new BirthdayDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        RootActivityImpl activity = (RootActivityImpl) getActivity();
        // The picker's month counts from 0, hence + 1. Locale.US keeps the digits ASCII. Example:
        // 1990, 0, 5 becomes "1990/01/05".
        String birthday = String.format(Locale.US, "%04d/%02d/%02d", year, month + 1, dayOfMonth);
        RootActivityImpl.userInfo.setBirthday(birthday);
        // The settings screen may not exist; the user info and the command do not depend on it.
        if (activity.settingFragment != null) {
            activity.settingFragment.setBirthday(birthday);
        }
        activity.handleAppCommand("SettingFragment", "setting_regist_birth", null);
    }
}
