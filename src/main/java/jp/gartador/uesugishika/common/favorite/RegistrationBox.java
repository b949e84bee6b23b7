/*
 * Builds one form row as a FrameLayout: a label on the left and, on the right, either an editable
 * field or a read-only text, with an arrow image for date rows. buildRow or addInputRow must run
 * first, because addSpinnerRow and setDateText use the textBox it creates and setTextFilter needs
 * its editBox. A tap on the text box sets selectionPending and opens a hidden spinner, and the
 * next selection is copied into the text box. The context must be a RootActivityImpl, which
 * supplies scale, screen width and density.
 */
package jp.gartador.uesugishika.common.favorite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.storage.AppStorage;

public class RegistrationBox extends FrameLayout {
    DisplayMetrics displayMetrics;  //画面サイズ情報格納

    private EditText editBox;
    private TextView textBox;
    private SettingsSpinner spinner;
    private ImageView arrowIcon;

    /**
     * Set only by setDateText from the stored user date; stays null otherwise.
     */
    private String sendDate;

    // スピナー選択の受付状態
    private boolean selectionPending = false;
    private boolean dateSelected = false;

    RootActivityImpl activity;
    String deviceModel;

    /**
     * The cast throws ClassCastException if the context is not a RootActivityImpl.
     */
    public RegistrationBox(Context context) {
        super(context);
        activity = (RootActivityImpl)context;
        deviceModel = Build.MODEL;
    }


    /**
     * With a non-empty stored date, this shows the text, hides the arrow and keeps the date; that
     * needs a date row built first so arrowIcon exists. The text box is disabled in every case.
     */
    public void setDateText(String textString) {
        if(!RootActivityImpl.userInfo.getDate().equals("")){
            textBox.setText(textString);
            arrowIcon.setVisibility(View.INVISIBLE);
            sendDate =RootActivityImpl.userInfo.getDate();
        }
        textBox.setEnabled(false);
    }

    public void addInputRow(String label, String digest) {
        buildRow(label, digest, BoxType.REGISTRATIONBOX_EDITBOX, false);
    }

    /**
     * Adds the label, then the right-hand control chosen by boxtype, then sets this row's height.
     * date suppresses the background and switches to fixed date-row heights.
     */
    public void buildRow(String label, String digest, BoxType boxtype,boolean date) {
        if(!date) {
            this.setBackgroundResource(R.drawable.favorite_table_bg);
        }
        displayMetrics = this.getContext().getResources().getDisplayMetrics();
        float rate = 3.5f;
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, rate , displayMetrics);

        TextView membersLabel = new TextView(getContext());
        membersLabel.setTextColor(Color.rgb(187, 187, 187));
        membersLabel.setTypeface(null, Typeface.BOLD);
        membersLabel.setTextSize(14 * activity.getScale());
        membersLabel.setGravity(Gravity.CENTER_VERTICAL);
        membersLabel.setText(label);

        // 10 dp in pixels, used as the label's left margin. Example: density 3 gives 30.
        int oneDip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);

        // Label width is a third of the screen. Example: 1080 gives 356.
        LayoutParams labelParams = new LayoutParams(
                (int) (0.33 * RegistrationBox.this.activity.getScreenWidth()),
                LayoutParams.MATCH_PARENT);

        labelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        labelParams.leftMargin = oneDip;
        membersLabel.setLayoutParams(labelParams);

        this.addView(membersLabel);

        rate = 3.5f;

        // 3.5 sp converted to pixels (10.5 at a scaled density of 3); setTextSize below then takes
        // that number as sp.
        float  textSizebox = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, rate , displayMetrics);

        if (boxtype == BoxType.REGISTRATIONBOX_EDITBOX) {
            int rightPadding =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, displayMetrics);

            editBox = new EditText(getContext());
            editBox.setBackground(null);
            editBox.setTypeface(null, Typeface.BOLD);
            editBox.setInputType(InputType.TYPE_CLASS_TEXT);
            editBox.setTextSize(textSizebox);
            editBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            editBox.setHint(digest);
            editBox.setEllipsize(TextUtils.TruncateAt.END);
            editBox.setSingleLine();
            editBox.setHintTextColor(Color.rgb(210, 210, 210));
            editBox.setTextColor(Color.rgb(48, 45, 34));
            editBox.setEnabled(true);
            editBox.setMaxLines(1);

            // Top padding is a raw 10 px; right padding is 10 dp.
            editBox.setPadding(0, 10, rightPadding, 0);


           LayoutParams params = new LayoutParams(
                    (int) (activity.getScreenWidth() * 0.667),
                    LayoutParams.WRAP_CONTENT);

            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

            editBox.setLayoutParams(params);



            this.addView(editBox);
        } else {
            // Used for both TEXTBOX and DATEBOX; it shows text but is not editable.
            textBox = new TextView(getContext());
            textBox.setBackground(null);

            textBox.setTextSize(14 * activity.getScale());
            textBox.setTypeface(null, Typeface.BOLD);
            textBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            textBox.setHint(digest);
            textBox.setEllipsize(TextUtils.TruncateAt.END);
            textBox.setSingleLine();
            textBox.setHintTextColor(Color.rgb(210, 210, 210));
            textBox.setTextColor(Color.rgb(48, 45, 34));
            textBox.setEnabled(true);
            textBox.setMaxLines(1);

            int rightMargin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, displayMetrics);

            LayoutParams params = new LayoutParams(
                    (int) (activity.getScreenWidth() * 0.667),
                    LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

            params.rightMargin =  rightMargin;
            textBox.setLayoutParams(params);

            this.addView(textBox);

            // Date rows add an arrow image, scaled when the activity scale is not 1 and kept
            // 40*scale px from the right edge.
            if (boxtype == BoxType.REGISTRATIONBOX_DATEBOX) {
                File file = new File(AppStorage.getInstance(activity.getApplicationContext()).getCommonImagePath() + "setting/setting_icon_arrow.png");
                String path = file.getAbsolutePath();
                Bitmap ripBitmap = BitmapFactory.decodeFile(path);
                if(activity.getScale() != 1){
                    ripBitmap = BitmapScaler.resizeBitmap(ripBitmap,ripBitmap.getWidth()*activity.getScale(),ripBitmap.getHeight()*activity.getScale());
                }

                arrowIcon = new ImageView(getContext());
                arrowIcon.setImageBitmap(ripBitmap);

                params = new LayoutParams(
                        ripBitmap.getWidth(),
                        ripBitmap.getHeight());

                params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                params.rightMargin = (int) (40 * activity.getScale());
                arrowIcon.setLayoutParams(params);
                this.addView(arrowIcon);
            }
        }

        float rowHeight;
        File file = new File(AppStorage.getInstance(activity.getApplicationContext()).getCommonImagePath() + "setting/stting_cell_bg_center.png");
        String backPath = file.getAbsolutePath();
        Bitmap bmpfavtxtPath = BitmapFactory.decodeFile(backPath);
        if(activity.getScale() != 1){
            bmpfavtxtPath = BitmapScaler.resizeBitmap(bmpfavtxtPath,bmpfavtxtPath.getWidth()*activity.getScale(),bmpfavtxtPath.getHeight()*activity.getScale());
        }
        // By default the row is as tall as the scaled cell background image.
        rowHeight = bmpfavtxtPath.getHeight();
        // Date rows use fixed dp heights picked by exact screen width. For 720, 768, 1080 and 1440
        // to 1600 the pixel value is divided by activity.density. Example: width 1080 with both
        // densities 3 gives 48.5*3/3 = 48.5 px. Width 480 uses 43.5 dp undivided, and any other
        // width uses 49 dp.
        if(date){
            rowHeight = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float)49, displayMetrics));
            if(activity.getScreenWidth() == 480){
                rowHeight = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float)43.5, displayMetrics));
            }else if(activity.getScreenWidth() == 720) {
                rowHeight = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float)48, displayMetrics))/activity.density;
            }else if(activity.getScreenWidth() == 768) {
                rowHeight =  (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float)51.5, displayMetrics))/activity.density;
            }else if(activity.getScreenWidth() == 1080) {
                rowHeight =  (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float)48.5, displayMetrics))/activity.density;
            }else if(activity.getScreenWidth() >= 1440 && activity.getScreenWidth() <= 1600){
                rowHeight =  (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float)55.5, displayMetrics))/activity.density;
            }
        }

        // The float height is truncated to int for this row's own layout params.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, (int)rowHeight);
        this.setLayoutParams(layoutParams);

    }

    /**
     * Edit row whose date flag drops the background and uses the date-row heights.
     */
    public void addInputRow(String label, String digest, boolean date) {
        buildRow(label, digest, BoxType.REGISTRATIONBOX_EDITBOX,date);
    }

    /**
     * textBox must already exist, so a non-edit row has to be built first. The same listener is
     * passed to both selection setters.
     */
    public void addSpinnerRow(String title, final ArrayList<String> items) {

        spinner = BitmapScaler.createSpinner(getContext(), items);
        spinner.set_title(title);

        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections are ignored unless a tap on the text box armed them; an Android
                // Spinner can report a selection during its first layout, which this skips.
                if (!selectionPending) {
                    return;
                }

                // Cleared first, so one tap applies at most one selection.
                selectionPending = false;
                String itemName = items.get(position);
                textBox.setText(itemName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spinner.setOnItemSelectedListener(listener);
        spinner.setOnItemSelectedEvenIfUnchangedListener(listener);
        textBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectionPending = true;
                spinner.performClick();
            }
        });

        // The spinner is added but invisible; the text box is the visible control, and its tap
        // opens the spinner through performClick.
        spinner.setVisibility(View.INVISIBLE);
        this.addView(spinner);
    }

    public EditText getEditBox() {
        return editBox;
    }

    /**
     * Null unless setDateText found a non-empty stored date.
     */
    public String getSendDate() {
        return sendDate;
    }

    public TextView getTextBox() {
        return textBox;
    }

    /**
     * Only BOX_FILTER_TYPE_TRANSFER changes anything; the other types, and a row without an edit
     * box, leave the filters as they are.
     */
    public void setTextFilter(FilterType type) {
        if (editBox == null) {
            return;
        }

        if (type == FilterType.BOX_FILTER_TYPE_TRANSFER) {
            InputFilter regexFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Each inserted chunk must consist only of ASCII letters and digits, or the
                    // whole chunk is dropped. Example: "ab1" is kept and "a-b" is rejected. A
                    // deletion brings an empty source, and returning "" keeps the deletion.
                    if (source.toString().matches("^[0-9a-zA-Z]+$")) {
                        return source;
                    } else {
                        return "";
                    }
                }
            };

            // The length filter runs first, capping the field at 6 characters; its output is then
            // checked by the character filter.
            InputFilter[] filters = new InputFilter[2];
            filters[0] = new InputFilter.LengthFilter(6);
            filters[1] = regexFilter;

            editBox.setFilters(filters);
        }
    }

    public enum FilterType {
        BOX_FILTER_TYPE_NONE,
        BOX_FILTER_TYPE_TRANSFER,
        BOX_FILTER_TYPE_NUMBER
    }

    public enum BoxType {
        REGISTRATIONBOX_TEXTBOX,
        REGISTRATIONBOX_EDITBOX,
        REGISTRATIONBOX_DATEBOX
    }
}
