/*
 * Shows a modal date picker dialog that edits one stored date string and writes the chosen date
 * back to app storage. onCreate builds the dialog from the layout, reads the storage key and
 * starting date from the arguments, then calls setupViews. setupViews sizes the views from the
 * screen width, seeds the picker and adds a Yes/No button bar. The picker's listener keeps year,
 * month and day current. The Yes button turns them into a locale-ordered string with
 * buildDateString, saves it and asks the activity's maintenance history fragment to refresh that
 * field's label, and onCreateDialog hands back the dialog already built in onCreate.
 */
package jp.gartador.uesugishika.fragment.form;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Calendar;
import java.util.Locale;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.storage.AppStorage;

public class DatePickerDialogFragment extends DialogFragment {
    /**
     * Zero-padded parts written by each buildDateString call, for example day 5 becomes "05" and
     * zero-based month 11 becomes "12".
     */
    public String dayString;
    public String monthString;

    /**
     * Current selection, seeded in setupViews and then kept in step by the picker's listener. The
     * month is zero-based as in Calendar and DatePicker, so March is 2.
     */
    int year;
    int month;
    int day;

    Resources resources;

    /**
     * Storage key taken from the "KEY_VALUE" argument; the Yes button saves under it and passes it
     * to refreshDateLabel.
     */
    private String valueKey;

    /**
     * Starting date string from the "MAINTENANCE_DAY" argument, where empty means today; it is
     * replaced by the built string when Yes is tapped.
     */
    public String maintenanceDay;
    DatePicker datePicker;
    private Dialog dialog;
    private FrameLayout dialogFrame;
    private RootActivityImpl activity;

    /**
     * Sets no arguments, so the caller must attach a Bundle before the fragment is created, since
     * onCreate reads it without a null check. Not cancelable, so only the two buttons close the
     * dialog.
     */
    public static DatePickerDialogFragment newInstance()
    {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setCancelable(false);

        return fragment;
    }

    /**
     * Needs the dialog's content view, the activity and maintenanceDay to be set already, which
     * onCreate arranges before calling it.
     */
    private void setupViews()
    {
        this.dialogFrame = ((FrameLayout)dialog.findViewById(R.id.layout_dialog_frame));
        this.datePicker = ((DatePicker) dialog.findViewById(R.id.date_picker));

        dialogFrame.setBackgroundColor(Color.BLACK);

        // Both sides follow the screen width, 92% wide and 61% tall, so a 1080-wide screen gives
        // 993 by 658 after truncation.
        FrameLayout.LayoutParams dialogFrameParams = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.92), (int) (activity.getScreenWidth() * 0.61));
        dialogFrame.setLayoutParams(dialogFrameParams);

        final Calendar c = Calendar.getInstance();
        // An empty value starts the picker on today. Otherwise the value is parsed in the order
        // buildDateString writes it for the current locale, for example year-first "2020/03/05"
        // becomes 2020, 2 (zero-based), 5.
        if(maintenanceDay.equals("")) {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        } else {
            // Needs three numeric parts; a value with fewer parts or with non-digits makes the
            // parse throw out of onCreate.
            String[] maintenanceDayPart = maintenanceDay.split("/");
            if(Locale.getDefault().getLanguage().contains("ja") || Locale.getDefault().toString().equals(Locale.TRADITIONAL_CHINESE.toString())) {
                year = Integer.parseInt(maintenanceDayPart[0]);
                month = Integer.parseInt(maintenanceDayPart[1]) - 1;
                day = Integer.parseInt(maintenanceDayPart[2]);
            }
            else if(Locale.getDefault().getLanguage().contains("th") || Locale.getDefault().getLanguage().contains("vi")) {
                day = Integer.parseInt(maintenanceDayPart[0]);
                month = Integer.parseInt(maintenanceDayPart[1]) - 1;
                year = Integer.parseInt(maintenanceDayPart[2]);
            } else {
                month = Integer.parseInt(maintenanceDayPart[0]) - 1;
                day = Integer.parseInt(maintenanceDayPart[1]);
                year = Integer.parseInt(maintenanceDayPart[2]);
            }
        }

        FrameLayout.LayoutParams datePickerParams = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.85), (int) (activity.getScreenWidth() * 0.42));
        datePickerParams.gravity = Gravity.CENTER_HORIZONTAL;
        datePickerParams.topMargin = (int) (activity.getScreenWidth() * 0.01);

        // The picker starts on the seeded date, and the listener copies every change back so the
        // Yes button reads the latest choice.
        this.datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                DatePickerDialogFragment.this.year = year;
                DatePickerDialogFragment.this.month = monthOfYear;
                DatePickerDialogFragment.this.day = dayOfMonth;
            }
        });

        // Relies on the spinner layout of DatePicker: each platform view with id month, day or
        // year is looked up and its second child is used as its text field so the text can be
        // enlarged by the image scale.
        ViewGroup MonthPickerLayout = (ViewGroup) datePicker.findViewById(Resources.getSystem().getIdentifier("month", "id", "android"));
        EditText MonthPicker = (EditText) MonthPickerLayout.getChildAt(1);

        ViewGroup DayPickerLayout = (ViewGroup) datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
        EditText DayPicker = (EditText) DayPickerLayout.getChildAt(1);

        ViewGroup YearPickerLayout = (ViewGroup) datePicker.findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
        EditText YearPicker = (EditText) YearPickerLayout.getChildAt(1);

        MonthPicker.setTextSize(20 * activity.getImageScale());
        DayPicker.setTextSize(20 * activity.getImageScale());
        YearPicker.setTextSize(20 * activity.getImageScale());

        // Widths from 540 to 1080 scale the picker by 1.2/density and widths from 1440 to 1600 by
        // 1.4/density; other widths keep scale 1. For example, width 1080 at density 3 gives 0.4.
        if(activity.getScreenWidth() >= 540 && activity.getScreenWidth() <= 1080) {
            datePicker.setScaleX((float) 1.2 / activity.density);
            datePicker.setScaleY((float) 1.2 / activity.density);
        }
        else if(activity.getScreenWidth() >= 1440 && activity.getScreenWidth() <= 1600) {
            datePicker.setScaleX((float) 1.4 / activity.density);
            datePicker.setScaleY((float) 1.4 / activity.density);
        }

        datePicker.setLayoutParams(datePickerParams);

        FrameLayout datePickerButtonBgFrame = new FrameLayout(getActivity());
        datePickerButtonBgFrame.setBackgroundColor(Color.GRAY);

        // Gray button bar across the bottom, 17% of the screen width tall.
        FrameLayout.LayoutParams datePickerButtonFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getScreenWidth() * 0.17));
        datePickerButtonFrameParams.gravity = Gravity.BOTTOM;

        datePickerButtonBgFrame.setLayoutParams(datePickerButtonFrameParams);

        /*Yes button*/
        final Button okBtn = new Button(getActivity());
        okBtn.setText(R.string.dialog_button_yes);
        okBtn.setTextSize(20 * activity.getImageScale());
        FrameLayout.LayoutParams okBtnParams = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.43), (int) (activity.getScreenWidth() * 0.15));
        okBtnParams.gravity = Gravity.CENTER_VERTICAL;
        okBtnParams.leftMargin = (int) (activity.getScreenWidth() * 0.02);
        okBtn.setLayoutParams(okBtnParams);

        datePickerButtonBgFrame.addView(okBtn);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping focus lets a value still being typed in a spinner field be applied
                // before the date is read.
                datePicker.clearFocus();
                // buildDateString also stores its result in maintenanceDay, so the same string is
                // saved under valueKey and shown by the refreshed label.
                maintenanceDay = buildDateString();

                /*Save date to storage*/
                AppStorage.getInstance(getContext()).saveValue(valueKey, maintenanceDay);

                /*Update field*/
                if(activity.maintenanceHistoryFragment != null) { activity.maintenanceHistoryFragment.refreshDateLabel(valueKey); }
                dialog.dismiss();
            }
        });

        /*No button*/
        final Button cancelBtn = new Button(getActivity());
        cancelBtn.setText(R.string.dialog_button_no);
        cancelBtn.setTextSize(20 * activity.getImageScale());
        FrameLayout.LayoutParams cancelBtnParams = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.43), (int) (activity.getScreenWidth() * 0.15));
        cancelBtnParams.gravity = Gravity.CENTER_VERTICAL;
        // Each button is 43% of the width wide; Yes starts at 2% and No at 47%, which leaves a 2%
        // gap between them.
        cancelBtnParams.leftMargin = (int) (activity.getScreenWidth() * 0.47);
        cancelBtn.setLayoutParams(cancelBtnParams);

        datePickerButtonBgFrame.addView(cancelBtn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // This assumes maintenanceHistoryFragment is non-null, whereas the OK path checks
                // it first.
                activity.maintenanceHistoryFragment.dialogShowing = false;
            }
        });

        this.dialogFrame.addView(datePickerButtonBgFrame);
    }

    /**
     * Builds the stored form of the current selection and also assigns it to maintenanceDay.
     * Japanese or zh_TW locales give year/month/day, Thai or Vietnamese give day/month/year, and
     * all others give month/day/year. For 2020, month 2, day 5 these are "2020/03/05",
     * "05/03/2020" and "03/05/2020".
     */
    public String buildDateString() {
        if(day < 10) dayString = "0" + day; else dayString = String.valueOf(day);
        // month is zero-based, so month < 9 means a one-based month under 10, which needs a
        // leading zero.
        if(month < 9) monthString = "0" + (month + 1); else monthString = String.valueOf(month + 1);

        /*Format date*/
        if(Locale.getDefault().getLanguage().contains("ja") || Locale.getDefault().toString().equals(Locale.TRADITIONAL_CHINESE.toString())) {
            this.maintenanceDay = "" + year + "/" + monthString + "/" + dayString + "";
        }
        else if(Locale.getDefault().getLanguage().contains("th") || Locale.getDefault().getLanguage().contains("vi")) {
            this.maintenanceDay = "" + dayString + "/" + monthString + "/" + year + "";
        } else {
            this.maintenanceDay = "" + monthString + "/" + dayString + "/" + year + "";
        }
        return this.maintenanceDay;
    }

    @Override
    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        this.activity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();

        // The dialog is built here rather than in onCreateDialog so that setupViews can fill it
        // before it is shown.
        this.dialog = new Dialog(getActivity());
        this.dialog.getWindow().requestFeature(1);
        this.dialog.getWindow().setFlags(1024, 256);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.dialog.setContentView(R.layout.dialog_datepicker);

        Bundle bundle = getArguments();
        // Missing keys fall back to empty strings, and an empty date starts the picker on today.
        this.valueKey = bundle.getString("KEY_VALUE", "");
        this.maintenanceDay = bundle.getString("MAINTENANCE_DAY", "");

        setupViews();
    }

    /**
     * Returns the instance built in onCreate, so its views and listeners are the ones set up
     * there.
     */
    @Override
    public Dialog onCreateDialog(Bundle paramBundle)
    {
        return this.dialog;
    }

}
