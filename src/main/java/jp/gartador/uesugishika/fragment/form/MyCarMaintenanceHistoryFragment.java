/*
 * Builds a screen of six maintenance items for one car. Each item row shows either a register
 * image or the date stored for that item. onCreate reads the car id and turns on a loading dialog.
 * onCreateView inflates the layout and starts a thread whose run method waits, then posts
 * buildHistoryViews to the main thread and afterwards hides the dialog and the header. Tapping a
 * row opens DatePickerDialogFragment with a storage key made of an item prefix plus the car id.
 * refreshDateLabel re-reads such a key from AppStorage and toggles the matching row, and every tap
 * handler shares the dialogShowing flag with it.
 */
package jp.gartador.uesugishika.fragment.form;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * Implements Runnable so that onCreateView can hand this instance to a plain Thread. run only
 * waits and then passes the real view building back to the main looper.
 */
public class MyCarMaintenanceHistoryFragment extends BaseFragment implements Runnable
{
    /**
     * Host activity, cast once in onCreate. It supplies the scale, density and screen width, plus
     * the header, footer and loading-dialog controls used on this screen. It is null until
     * onCreate has run.
     */
    RootActivityImpl activity;

    Resources resources;
    /**
     * Display metrics of the host's resources. TypedValue.applyDimension uses them to turn dp
     * values into pixels while the views are built.
     */
    DisplayMetrics displayMetrics;
    /**
     * Pixel height of each of the six item rows, fixed in onCreate at 0.13 of the screen width.
     * For a 1080 px wide screen that is (int)140.4 = 140.
     */
    int rowHeight;
    /**
     * Car id taken from the CAR_ID argument and appended to every storage key. An id of "7" gives
     * keys such as DATE_BATTERY_MYCAR_7. An empty id gives keys that end in the bare underscore.
     */
    String carId;

    /**
     * Guard so that only one date picker can be open at a time. Every row's button and label set
     * it to true before showing the dialog; refreshDateLabel (the picker's OK) and the picker's No
     * button set it back to false.
     */
    public boolean dialogShowing = false;

    /**
     * Inflated root view, null before onCreateView and after onDestroyView. buildHistoryViews
     * finds the scroll view and the history frame through it, and the build step posted from run
     * checks it for null first.
     */
    RelativeLayout rootLayout;
    /**
     * Date labels, one per item. Each shares a centred slot with its register image, and only one
     * of the two is visible. The label text is the stored date, and it is passed to the picker as
     * MAINTENANCE_DAY when the label is tapped.
     */
    TextView washerDateLabel;
    TextView wiperDateLabel;
    TextView engineOilDateLabel;
    TextView oilFilterDateLabel;
    TextView batteryDateLabel;
    TextView airFilterDateLabel;
    /**
     * Register images, one per item, shown instead of the date label while no date is stored.
     * These and the labels are assigned in buildHistoryViews and read by refreshDateLabel, so that
     * method relies on the build having run.
     */
    ImageView washerButton;
    ImageView wiperButton;
    ImageView engineOilButton;
    ImageView oilFilterButton;
    ImageView batteryButton;
    ImageView airFilterButton;

    /**
     * Appends the whole screen to the history frame: a title bar with a close image, a body text,
     * the history image, then six item rows framed by dividers. It runs on the main thread after
     * rootLayout has been inflated. It never clears the frame first, so a second call on the same
     * layout would append a second set of rows.
     */
    public void buildHistoryViews()
    {
        // 履歴を並べる枠
        ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        // Everything below is added to this LinearLayout one view at a time, so the order of the
        // addView calls is the order of its children.
        LinearLayout maintenanceHistoryFrame = (LinearLayout)scrollView.findViewById(R.id.mycar_maintenance_history_frame);

        // For newUnit below, applyDimension of 1 dip gives the device's pixels per dp. That is
        // multiplied by the activity scale, divided by activity.density and truncated. With 3.0 px
        // per dp, scale 1.0 and density 3.0 the result is 1. With scale 0.5 it truncates to 0, and
        // every margin and one-unit divider on the screen becomes zero.
        FrameLayout containerLayout;
        ImageView imageView;

        // 1dp相当の単位
        int newUnit = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getScale() / activity.density);

        // タイトル枠の高さ画面比 0.18
        int height = (int)(0.18 * activity.getScreenWidth());
        // The title bar height is 0.18 of the screen width, for example (int)(0.18 × 1080) = 194
        // px. The title text, close image and bottom border are layered inside this FrameLayout by
        // gravity, not placed in sequence.
        containerLayout = new FrameLayout(getActivity());
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height);
        containerLayout.setLayoutParams(containerParams);

        // タイトルテキスト
        TextView textView = new TextView(getActivity());
        FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Centred in the title bar. The close image is anchored separately to the right edge of
        // the same FrameLayout, so the two overlap only if the title is very wide.
        textViewParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(textViewParams);
        // setTextSize with a single float uses sp units, so 14 sp is multiplied by the activity
        // scale. Every text on this screen is sized the same way.
        textView.setTextSize(14 * activity.getScale());
        textView.setTextColor(Color.rgb(34, 34, 34));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText(getResources().getString(R.string.title_mycar_maintenance_history));
        containerLayout.addView(textView);

        // 閉じるアイコン
        // 画像読み込み
        String filePath = AppStorage.getInstance(getContext()).getImageDir() + "omiseapp/" + "nav_icon_close.png";
        // Paths are the storage image directory plus a subfolder and file name. decodeFile reads
        // the file straight from disk. The code below calls getWidth on the result, so the file
        // has to exist and decode.
        File file = new File(filePath);
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        // 画像の縮小
        if (activity.getScale() != 1.0) {
            // Scales both axes by the activity scale and is skipped when the scale is exactly 1.0.
            // A 48 × 48 image at scale 0.75 becomes 36 × 36. The same step follows every image
            // load in this method.
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }

        // 閉じるボタン
        imageView = new ImageView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // Pins the close image to the right edge, vertically centred, 9 units in from that edge.
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.rightMargin = 9 * newUnit;
        imageView.setLayoutParams(params);
        imageView.setImageBitmap(bmp);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes a page_back command with this fragment's tag to the activity. Nothing
                // else happens in this fragment on a close tap.
                activity.handleAppCommand(fragmentTag,"page_back", null);
            }
        });
        containerLayout.addView(imageView);

        // 罫線
        imageView = new ImageView(getActivity());
        // A strip one unit high with a light grey background, pinned to the bottom of the title
        // bar, draws its lower border.
        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,1 * newUnit);
        dividerParams.gravity = Gravity.BOTTOM;
        imageView.setLayoutParams(dividerParams);
        imageView.setBackgroundColor(Color.rgb(224, 224, 224));
        containerLayout.addView(imageView);

        // 枠を追加
        maintenanceHistoryFrame.addView(containerLayout);

        // 本文
        textView = new TextView(getActivity());
        // The body text spans the frame width, with 20 units of padding on each side and a 24-unit
        // gap below the title bar. Six dp of extra space is added between its lines.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = 24 * newUnit;
        textView.setLayoutParams(layoutParams);
        textView.setTextSize(14 * activity.getScale());
        textView.setTextColor(Color.rgb(34, 34, 34));
        textView.setPadding(20 * newUnit, 0, 20 * newUnit, 0);
        textView.setTypeface(Typeface.DEFAULT);
        textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics), 1.0f);
        textView.setText(getResources().getString(R.string.text_body_mycar_maintenance_history));
        maintenanceHistoryFrame.addView(textView);

        // 履歴ボタン
        imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams historyButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Right-aligned with a 10-unit right margin and a 32-unit gap above. The item rows reuse
        // this width and margin for their date slots, so the slots line up beneath this image.
        historyButtonParams.gravity = Gravity.END;
        historyButtonParams.rightMargin = 10 * newUnit;
        historyButtonParams.topMargin = 32 * newUnit;
        imageView.setLayoutParams(historyButtonParams);
        // 画像読み込み
        filePath = AppStorage.getInstance(getContext()).getImageDir() + "gnote/" + "history_button.png";
        file = new File(filePath);
        // The history image comes from the image directory, while the row icons further down come
        // from the icon directory.
        bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getScale() != 1.0) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }
        // Width of the scaled history image, read before bmp is reused. It becomes the fixed width
        // of every row's date slot.
        int historyButtonWidth = bmp.getWidth();
        imageView.setImageBitmap(bmp);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        maintenanceHistoryFrame.addView(imageView);

        // 罫線
        imageView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1 * newUnit);
        layoutParams.topMargin = 5 * newUnit;
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.rgb(224, 224, 224));
        maintenanceHistoryFrame.addView(imageView);

        containerLayout = new FrameLayout(getActivity());
        // Row container: full width, rowHeight tall, with a white background. The icon, item title
        // and date slot are layered inside it by gravity and margins.
        containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,rowHeight);
        containerLayout.setLayoutParams(containerParams);
        containerLayout.setBackgroundColor(Color.rgb(255, 255, 255));

        // 項目アイコン
        // 画像読み込み
        filePath = AppStorage.getInstance(getContext()).getIconDir() + "gnote/" + "icon-washer.png";
        file = new File(filePath);
        // bmp now holds this row's icon. The title's left margin is computed from its width, so
        // the icon has to be loaded before the title is positioned and before bmp is reused for
        // the register image.
        bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getScale() != 1.0) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }

        imageView = new ImageView(getActivity());
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The icon sits 10 units from the row's left edge, vertically centred within rowHeight.
        frameParams.leftMargin = 10 * newUnit;
        frameParams.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(frameParams);
        imageView.setImageBitmap(bmp);
        containerLayout.addView(imageView);

        // タイトル
        textView = new TextView(getActivity());
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The title starts 15 units plus the icon width from the left. With the icon's own 10-unit
        // margin, that leaves a 5-unit gap. For a 60 px icon and a 2 px unit, the icon spans 20 to
        // 80 px and the title starts at 90 px.
        lParams.leftMargin = bmp.getWidth() + 15 * newUnit;
        lParams.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(lParams);
        // Item titles use 12 sp times the scale, one sp smaller than the 13 sp date labels.
        textView.setTextSize(12 * activity.getScale());
        textView.setTextColor(Color.rgb(51, 51, 51));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText(getResources().getString(R.string.text_washer_service_mycar));
        containerLayout.addView(textView);

        // ------ここから作業日付--------

        // 枠
        FrameLayout innerframeLayout = new FrameLayout(getActivity());
        // Date slot, exactly historyButtonWidth wide and right-aligned with the same 10-unit
        // margin as the history image, so it sits directly under that image. The register image
        // and the date label are both centred inside it.
        FrameLayout.LayoutParams innerframeParams = new FrameLayout.LayoutParams(historyButtonWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        innerframeParams.rightMargin = 10 * newUnit;
        innerframeParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        innerframeLayout.setLayoutParams(innerframeParams);

        
        // 画像ファイル（全項目の登録ボタンで共通）
        filePath = AppStorage.getInstance(getContext()).getImageDir() + "gnote/history_unregistered.png";
        // This path is built once and used by all six rows. Each row still decodes and scales its
        // own Bitmap from it.
        File unregisteredFile = new File(filePath);

        // 登録ボタン
        washerButton = new ImageView(getActivity());
        FrameLayout.LayoutParams frameParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams2.gravity = Gravity.CENTER;
        washerButton.setLayoutParams(frameParams2);
        // bmp is reassigned here to the register image; the title has already taken its margin
        // from the icon width.
        bmp = BitmapFactory.decodeFile(unregisteredFile.getAbsolutePath());
        if (activity.getScale() != 1.0) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }
        washerButton.setImageBitmap(bmp);
        // A tap on the register image opens the picker with only KEY_VALUE set. No MAINTENANCE_DAY
        // is passed, because this image is only visible when no date is stored. Setting the flag
        // first blocks all twelve tap handlers on the screen until it is cleared.
        washerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログ表示中は反応しないようにする
                if (!dialogShowing) {
                    dialogShowing = true;

                    // ダイアログの表示
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    // This key has to match the key read from AppStorage when the row is built.
                    // Its prefix has to match a startsWith test in refreshDateLabel, or the row
                    // will not change after a date is picked.
                    bundle.putString("KEY_VALUE", "DATE_WASHER_MYCAR_" + carId);
                    newFragment.setArguments(bundle);
                    newFragment.show(ft, "Tag");
                }
            }
        });
        // The register image goes into the slot before the label. Only one of them is ever
        // visible, so their stacking order does not show.
        innerframeLayout.addView(washerButton);

        // テキスト
        washerDateLabel = new TextView(getActivity());
        FrameLayout.LayoutParams frameParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams3.gravity = Gravity.CENTER;
        washerDateLabel.setLayoutParams(frameParams3);
        washerDateLabel.setTextSize(13 * activity.getScale());
        washerDateLabel.setTextColor(Color.rgb(51, 51, 51));
        washerDateLabel.setTypeface(Typeface.DEFAULT_BOLD);
        // A tap on the shown date reopens the picker for the same key. It also passes the label's
        // current text as MAINTENANCE_DAY, so the picker receives the date now on screen.
        washerDateLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログ表示中は反応しないようにする
                if (!dialogShowing) {
                    dialogShowing = true;

                    // ダイアログの表示
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_WASHER_MYCAR_"+carId);
                    // getText returns the label's current text, which is the stored date after a
                    // build or refresh. It is passed as plain text, not parsed into a date.
                    bundle.putString("MAINTENANCE_DAY", washerDateLabel.getText().toString());
                    newFragment.setArguments(bundle);
                    newFragment.show(ft, "Tag");
                }
            }
        });
        innerframeLayout.addView(washerDateLabel);

        containerLayout.addView(innerframeLayout);

        // 表示状態を整える
        String dateStr = AppStorage.getInstance(getContext()).getWasherDate("DATE_WASHER_MYCAR_" + carId);
        // An empty stored string means no date. The register image shows and the label is taken
        // out of the layout with GONE. Otherwise the label shows the stored text and the image is
        // removed. Either way exactly one of the pair is visible, and refreshDateLabel applies the
        // same rule.
        if (dateStr.equals("")) {
            washerButton.setVisibility(View.VISIBLE);
            washerDateLabel.setVisibility(View.GONE);
        }
        else {
            washerButton.setVisibility(View.GONE);
            washerDateLabel.setText(dateStr);
            washerDateLabel.setVisibility(View.VISIBLE);
        }

        // The row is added only after its slot state has been set. It is followed by its closing
        // divider.
        maintenanceHistoryFrame.addView(containerLayout);

        // 罫線
        imageView = new ImageView(getActivity());
        // Flush divider closing the washer row. The next divider, with a 5-unit top margin, opens
        // the wiper row.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1 * newUnit);
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.rgb(224, 224, 224));
        maintenanceHistoryFrame.addView(imageView);

        // 罫線
        imageView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1 * newUnit);
        layoutParams.topMargin = 5 * newUnit;
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.rgb(224, 224, 224));
        maintenanceHistoryFrame.addView(imageView);

        // Wiper row, built like the washer row but with its own icon, title string, key prefix and
        // getWiperDate read.
        containerLayout = new FrameLayout(getActivity());
        containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,rowHeight);
        containerLayout.setLayoutParams(containerParams);
        containerLayout.setBackgroundColor(Color.rgb(255, 255, 255));

        // 画像読み込み
        filePath = AppStorage.getInstance(getContext()).getIconDir() + "gnote/" + "icon-wiper.png";
        file = new File(filePath);
        bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getScale() != 1.0) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }

        imageView = new ImageView(getActivity());
        FrameLayout.LayoutParams pFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pFrameParams.leftMargin = 10 * newUnit;
        pFrameParams.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(pFrameParams);
        imageView.setImageBitmap(bmp);
        containerLayout.addView(imageView);

        // テキスト
        textView = new TextView(getActivity());
        FrameLayout.LayoutParams pFrameParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Same margin rule as the washer title, icon width plus 15 units. Icons of different
        // widths therefore keep the same 5-unit gap to their titles.
        pFrameParams2.leftMargin = bmp.getWidth() + 15 * newUnit;
        pFrameParams2.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(pFrameParams2);
        textView.setTextSize(12 * activity.getScale());
        textView.setTextColor(Color.rgb(51, 51, 51));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText(getResources().getString(R.string.text_wiper_service_mycar));
        containerLayout.addView(textView);

        // ------ここから作業日付--------

        // 枠
        FrameLayout pInnerframeLayout = new FrameLayout(getActivity());
        // Same slot geometry as the washer row, so the wiper slot lines up with the history image
        // too.
        FrameLayout.LayoutParams pInnerframeParams = new FrameLayout.LayoutParams(historyButtonWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        pInnerframeParams.rightMargin = 10 * newUnit;
        pInnerframeParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        pInnerframeLayout.setLayoutParams(pInnerframeParams);

        // 登録ボタン
        wiperButton = new ImageView(getActivity());
        FrameLayout.LayoutParams pFrameParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pFrameParams3.gravity = Gravity.CENTER;
        wiperButton.setLayoutParams(pFrameParams3);
        bmp = BitmapFactory.decodeFile(unregisteredFile.getAbsolutePath());
        if (activity.getScale() != 1.0) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }
        wiperButton.setImageBitmap(bmp);
        // Wiper register handler, identical to the washer one except for the key prefix.
        wiperButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログ表示中は反応しないようにする
                if (!dialogShowing) {
                    dialogShowing = true;

                    // ダイアログの表示
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_WIPER_MYCAR_" + carId);
                    newFragment.setArguments(bundle);
                    newFragment.show(ft, "Tag");
                }
            }
        });
        pInnerframeLayout.addView(wiperButton);

        // テキスト
        wiperDateLabel = new TextView(getActivity());
        FrameLayout.LayoutParams pFrameParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pFrameParams4.gravity = Gravity.CENTER;
        wiperDateLabel.setLayoutParams(pFrameParams4);
        wiperDateLabel.setTextSize(13 * activity.getScale());
        wiperDateLabel.setTextColor(Color.rgb(51, 51, 51));
        wiperDateLabel.setTypeface(Typeface.DEFAULT_BOLD);
        // Wiper date handler, which also forwards the displayed date as MAINTENANCE_DAY.
        wiperDateLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログ表示中は反応しないようにする
                if (!dialogShowing) {
                    dialogShowing = true;

                    // ダイアログの表示
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_WIPER_MYCAR_"+carId);
                    bundle.putString("MAINTENANCE_DAY", wiperDateLabel.getText().toString());
                    newFragment.setArguments(bundle);
                    newFragment.show(ft, "Tag");
                }
            }
        });
        pInnerframeLayout.addView(wiperDateLabel);

        containerLayout.addView(pInnerframeLayout);

        // 表示状態を整える
        dateStr = AppStorage.getInstance(getContext()).getWiperDate("DATE_WIPER_MYCAR_" + carId);
        // Same two-state rule, keyed by DATE_WIPER_MYCAR_ plus carId.
        if (dateStr.equals("")) {
            wiperButton.setVisibility(View.VISIBLE);
            wiperDateLabel.setVisibility(View.GONE);
        }
        else {
            wiperButton.setVisibility(View.GONE);
            wiperDateLabel.setText(dateStr);
            wiperDateLabel.setVisibility(View.VISIBLE);
        }

        maintenanceHistoryFrame.addView(containerLayout);

        // 罫線
        imageView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1 * newUnit);
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.rgb(224, 224, 224));
        maintenanceHistoryFrame.addView(imageView);

        // 罫線
        imageView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1 * newUnit);
        layoutParams.topMargin = 5 * newUnit;
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.rgb(224, 224, 224));
        maintenanceHistoryFrame.addView(imageView);

        // Engine oil row, built the same way. Its key prefix is DATE_ENGINE_OIL_MYCAR, and
        // refreshDateLabel matches it with startsWith.
        containerLayout = new FrameLayout(getActivity());
        containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,rowHeight);
        containerLayout.setLayoutParams(containerParams);
        containerLayout.setBackgroundColor(Color.rgb(255, 255, 255));

        // 画像読み込み
        filePath = AppStorage.getInstance(getContext()).getIconDir() + "gnote/" + "icon-engineoil.png";
        file = new File(filePath);
        bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getScale() != 1.0) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }

        imageView = new ImageView(getActivity());
        FrameLayout.LayoutParams frameParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams4.leftMargin = 10 * newUnit;
        frameParams4.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(frameParams4);
        imageView.setImageBitmap(bmp);
        containerLayout.addView(imageView);

        // テキスト
        textView = new TextView(getActivity());
        FrameLayout.LayoutParams frameParams5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The title margin comes from the engine oil icon, which is still in bmp at this point.
        frameParams5.leftMargin = bmp.getWidth() + 15 * newUnit;
        frameParams5.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(frameParams5);
        textView.setTextSize(12 * activity.getScale());
        textView.setTextColor(Color.rgb(51, 51, 51));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText(getResources().getString(R.string.text_engineoil_service_mycar));
        containerLayout.addView(textView);

        // ------ここから作業日付--------

        // 枠
        FrameLayout pInnerframeLayout2 = new FrameLayout(getActivity());
        // Engine oil slot, with the same width and right margin as the history image.
        FrameLayout.LayoutParams pInnerframeParams2 = new FrameLayout.LayoutParams(historyButtonWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        pInnerframeParams2.rightMargin = 10 * newUnit;
        pInnerframeParams2.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        pInnerframeLayout2.setLayoutParams(pInnerframeParams2);


        // 登録ボタン
        engineOilButton = new ImageView(getActivity());
        FrameLayout.LayoutParams pFrameParams5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pFrameParams5.gravity = Gravity.CENTER;
        engineOilButton.setLayoutParams(pFrameParams5);
        bmp = BitmapFactory.decodeFile(unregisteredFile.getAbsolutePath());
        if (activity.getScale() != 1.0) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }
        engineOilButton.setImageBitmap(bmp);
        // Register handler for engine oil; it shares the dialogShowing guard with every other row.
        engineOilButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログ表示中は反応しないようにする
                if (!dialogShowing) {
                    dialogShowing = true;

                    // ダイアログの表示
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_ENGINE_OIL_MYCAR_" + carId);
                    newFragment.setArguments(bundle);
                    newFragment.show(ft, "Tag");
                }
            }
        });
        pInnerframeLayout2.addView(engineOilButton);

        // テキスト
        engineOilDateLabel = new TextView(getActivity());
        FrameLayout.LayoutParams pFrameParams6 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pFrameParams6.gravity = Gravity.CENTER;
        engineOilDateLabel.setLayoutParams(pFrameParams6);
        engineOilDateLabel.setTextSize(13 * activity.getScale());
        engineOilDateLabel.setTextColor(Color.rgb(51, 51, 51));
        engineOilDateLabel.setTypeface(Typeface.DEFAULT_BOLD);
        // Date handler for engine oil, which forwards the shown text as MAINTENANCE_DAY.
        engineOilDateLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログ表示中は反応しないようにする
                if (!dialogShowing) {
                    dialogShowing = true;

                    // ダイアログの表示
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_ENGINE_OIL_MYCAR_"+carId);
                    bundle.putString("MAINTENANCE_DAY", engineOilDateLabel.getText().toString());
                    newFragment.setArguments(bundle);
                    newFragment.show(ft, "Tag");
                }
            }
        });
        pInnerframeLayout2.addView(engineOilDateLabel);

        containerLayout.addView(pInnerframeLayout2);

        // 表示状態を整える
        dateStr = AppStorage.getInstance(getContext()).getEngineOilDate("DATE_ENGINE_OIL_MYCAR_" + carId);
        // Two-state rule for engine oil, using getEngineOilDate and the same key the handlers
        // send.
        if (dateStr.equals("")) {
            engineOilButton.setVisibility(View.VISIBLE);
            engineOilDateLabel.setVisibility(View.GONE);
        }
        else {
            engineOilButton.setVisibility(View.GONE);
            engineOilDateLabel.setText(dateStr);
            engineOilDateLabel.setVisibility(View.VISIBLE);
        }

        maintenanceHistoryFrame.addView(containerLayout);

        // 罫線
        imageView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1 * newUnit);
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.rgb(224, 224, 224));
        maintenanceHistoryFrame.addView(imageView);

        // 罫線
        imageView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1 * newUnit);
        layoutParams.topMargin = 5 * newUnit;
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.rgb(224, 224, 224));
        maintenanceHistoryFrame.addView(imageView);

        // Oil filter row, keyed by DATE_OIL_FILTER_MYCAR plus carId.
        containerLayout = new FrameLayout(getActivity());
        containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,rowHeight);
        containerLayout.setLayoutParams(containerParams);
        containerLayout.setBackgroundColor(Color.rgb(255, 255, 255));

        // 画像読み込み
        filePath = AppStorage.getInstance(getContext()).getIconDir() + "gnote/" + "icon-oilfilter.png";
        file = new File(filePath);
        bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getScale() != 1.0) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }

        imageView = new ImageView(getActivity());
        FrameLayout.LayoutParams rFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rFrameParams.leftMargin = 10 * newUnit;
        rFrameParams.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(rFrameParams);
        imageView.setImageBitmap(bmp);
        containerLayout.addView(imageView);

        // テキスト
        textView = new TextView(getActivity());
        FrameLayout.LayoutParams rFrameParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The title margin is again taken from the icon, before bmp is replaced by the register
        // image.
        rFrameParams2.leftMargin = bmp.getWidth() + 15 * newUnit;
        rFrameParams2.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(rFrameParams2);
        textView.setTextSize(12 * activity.getScale());
        textView.setTextColor(Color.rgb(51, 51, 51));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText(getResources().getString(R.string.text_oilfilter_service_mycar));
        containerLayout.addView(textView);

        // ------ここから作業日付--------

        // 枠
        FrameLayout rInnerframeLayout = new FrameLayout(getActivity());
        // Oil filter slot, with the same geometry as the other rows.
        FrameLayout.LayoutParams rInnerframeParams = new FrameLayout.LayoutParams(historyButtonWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        rInnerframeParams.rightMargin = 10 * newUnit;
        rInnerframeParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        rInnerframeLayout.setLayoutParams(rInnerframeParams);

        // 登録ボタン
        oilFilterButton = new ImageView(getActivity());
        FrameLayout.LayoutParams rFrameParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rFrameParams3.gravity = Gravity.CENTER;
        oilFilterButton.setLayoutParams(rFrameParams3);
        bmp = BitmapFactory.decodeFile(unregisteredFile.getAbsolutePath());
        if (activity.getScale() != 1.0) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }
        oilFilterButton.setImageBitmap(bmp);
        // Register handler for the oil filter item.
        oilFilterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログ表示中は反応しないようにする
                if (!dialogShowing) {
                    dialogShowing = true;

                    // ダイアログの表示
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_OIL_FILTER_MYCAR_" + carId);
                    newFragment.setArguments(bundle);
                    newFragment.show(ft, "Tag");
                }
            }
        });
        rInnerframeLayout.addView(oilFilterButton);

        // テキスト
        oilFilterDateLabel = new TextView(getActivity());
        FrameLayout.LayoutParams rFrameParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rFrameParams4.gravity = Gravity.CENTER;
        oilFilterDateLabel.setLayoutParams(rFrameParams4);
        oilFilterDateLabel.setTextSize(13 * activity.getScale());
        oilFilterDateLabel.setTextColor(Color.rgb(51, 51, 51));
        oilFilterDateLabel.setTypeface(Typeface.DEFAULT_BOLD);
        // Date handler for the oil filter item, which forwards the shown text as MAINTENANCE_DAY.
        oilFilterDateLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログ表示中は反応しないようにする
                if (!dialogShowing) {
                    dialogShowing = true;

                    // ダイアログの表示
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_OIL_FILTER_MYCAR_"+carId);
                    bundle.putString("MAINTENANCE_DAY", oilFilterDateLabel.getText().toString());
                    newFragment.setArguments(bundle);
                    newFragment.show(ft, "Tag");
                }
            }
        });
        rInnerframeLayout.addView(oilFilterDateLabel);

        containerLayout.addView(rInnerframeLayout);

        // 表示状態を整える
        dateStr = AppStorage.getInstance(getContext()).getOilFilterDate("DATE_OIL_FILTER_MYCAR_" + carId);
        // Two-state rule for the oil filter, read through getOilFilterDate.
        if (dateStr.equals("")) {
            oilFilterButton.setVisibility(View.VISIBLE);
            oilFilterDateLabel.setVisibility(View.GONE);
        }
        else {
            oilFilterButton.setVisibility(View.GONE);
            oilFilterDateLabel.setText(dateStr);
            oilFilterDateLabel.setVisibility(View.VISIBLE);
        }

        maintenanceHistoryFrame.addView(containerLayout);

        // 罫線
        imageView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1 * newUnit);
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.rgb(224, 224, 224));
        maintenanceHistoryFrame.addView(imageView);

        // 罫線
        imageView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1 * newUnit);
        layoutParams.topMargin = 5 * newUnit;
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.rgb(224, 224, 224));
        maintenanceHistoryFrame.addView(imageView);

        // Battery row, keyed by DATE_BATTERY_MYCAR plus carId.
        containerLayout = new FrameLayout(getActivity());
        containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,rowHeight);
        containerLayout.setLayoutParams(containerParams);
        containerLayout.setBackgroundColor(Color.rgb(255, 255, 255));

        // 画像読み込み
        filePath = AppStorage.getInstance(getContext()).getIconDir() + "gnote/" + "icon-battery.png";
        file = new File(filePath);
        bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getScale() != 1.0) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }

        imageView = new ImageView(getActivity());
        FrameLayout.LayoutParams rFrameParams5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rFrameParams5.leftMargin = 10 * newUnit;
        rFrameParams5.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(rFrameParams5);
        imageView.setImageBitmap(bmp);
        containerLayout.addView(imageView);

        // テキスト
        textView = new TextView(getActivity());
        FrameLayout.LayoutParams rFrameParams6 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rFrameParams6.leftMargin = bmp.getWidth() + 15 * newUnit;
        rFrameParams6.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(rFrameParams6);
        textView.setTextSize(12 * activity.getScale());
        textView.setTextColor(Color.rgb(51, 51, 51));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText(getResources().getString(R.string.text_battery_service_mycar));
        containerLayout.addView(textView);

        // ------ここから作業日付--------

        // 枠
        FrameLayout rInnerframeLayout2 = new FrameLayout(getActivity());
        // Battery slot, with the same width and right margin as the history image.
        FrameLayout.LayoutParams rInnerframeParams2 = new FrameLayout.LayoutParams(historyButtonWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        rInnerframeParams2.rightMargin = 10 * newUnit;
        rInnerframeParams2.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        rInnerframeLayout2.setLayoutParams(rInnerframeParams2);


        // 登録ボタン
        batteryButton = new ImageView(getActivity());
        FrameLayout.LayoutParams rFrameParams7 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rFrameParams7.gravity = Gravity.CENTER;
        batteryButton.setLayoutParams(rFrameParams7);
        bmp = BitmapFactory.decodeFile(unregisteredFile.getAbsolutePath());
        if (activity.getScale() != 1.0) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }
        batteryButton.setImageBitmap(bmp);
        // Register handler for the battery item.
        batteryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログ表示中は反応しないようにする
                if (!dialogShowing) {
                    dialogShowing = true;

                    // ダイアログの表示
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_BATTERY_MYCAR_" + carId);
                    newFragment.setArguments(bundle);
                    newFragment.show(ft, "Tag");
                }
            }
        });
        rInnerframeLayout2.addView(batteryButton);

        // テキスト
        batteryDateLabel = new TextView(getActivity());
        FrameLayout.LayoutParams rFrameParams8 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rFrameParams8.gravity = Gravity.CENTER;
        batteryDateLabel.setLayoutParams(rFrameParams8);
        batteryDateLabel.setTextSize(13 * activity.getScale());
        batteryDateLabel.setTextColor(Color.rgb(51, 51, 51));
        batteryDateLabel.setTypeface(Typeface.DEFAULT_BOLD);
        // Date handler for the battery item, which forwards the shown text as MAINTENANCE_DAY.
        batteryDateLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログ表示中は反応しないようにする
                if (!dialogShowing) {
                    dialogShowing = true;

                    // ダイアログの表示
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_BATTERY_MYCAR_"+carId);
                    bundle.putString("MAINTENANCE_DAY", batteryDateLabel.getText().toString());
                    newFragment.setArguments(bundle);
                    newFragment.show(ft, "Tag");
                }
            }
        });
        rInnerframeLayout2.addView(batteryDateLabel);

        containerLayout.addView(rInnerframeLayout2);

        // 表示状態を整える
        dateStr = AppStorage.getInstance(getContext()).getBatteryDate("DATE_BATTERY_MYCAR_" + carId);
        // Two-state rule for the battery, read through getBatteryDate.
        if (dateStr.equals("")) {
            batteryButton.setVisibility(View.VISIBLE);
            batteryDateLabel.setVisibility(View.GONE);
        }
        else {
            batteryButton.setVisibility(View.GONE);
            batteryDateLabel.setText(dateStr);
            batteryDateLabel.setVisibility(View.VISIBLE);
        }

        maintenanceHistoryFrame.addView(containerLayout);

        // 罫線
        imageView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1 * newUnit);
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.rgb(224, 224, 224));
        maintenanceHistoryFrame.addView(imageView);

        // 罫線
        imageView = new ImageView(getActivity());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1 * newUnit);
        layoutParams.topMargin = 5 * newUnit;
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.rgb(224, 224, 224));
        maintenanceHistoryFrame.addView(imageView);

        // Air filter row, the last of the six, keyed by DATE_AIR_FILTER_MYCAR plus carId.
        containerLayout = new FrameLayout(getActivity());
        containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,rowHeight);
        containerLayout.setLayoutParams(containerParams);
        containerLayout.setBackgroundColor(Color.rgb(255, 255, 255));

        // 画像読み込み
        filePath = AppStorage.getInstance(getContext()).getIconDir() + "gnote/" + "icon-airfilter.png";
        file = new File(filePath);
        bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (activity.getScale() != 1.0) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }

        imageView = new ImageView(getActivity());
        FrameLayout.LayoutParams rFrameParams11 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rFrameParams11.leftMargin = 10 * newUnit;
        rFrameParams11.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(rFrameParams11);
        imageView.setImageBitmap(bmp);
        containerLayout.addView(imageView);

        // テキスト
        textView = new TextView(getActivity());
        FrameLayout.LayoutParams rFrameParams12 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rFrameParams12.leftMargin = bmp.getWidth() + 15 * newUnit;
        rFrameParams12.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(rFrameParams12);
        textView.setTextSize(12 * activity.getScale());
        textView.setTextColor(Color.rgb(51, 51, 51));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText(getResources().getString(R.string.text_airfilter_service_mycar));
        containerLayout.addView(textView);

        // ------ここから作業日付--------

        // 枠
        FrameLayout rInnerframeLayout3 = new FrameLayout(getActivity());
        // Air filter slot, with the same geometry as the rows above.
        FrameLayout.LayoutParams rInnerframeParams3 = new FrameLayout.LayoutParams(historyButtonWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        rInnerframeParams3.rightMargin = 10 * newUnit;
        rInnerframeParams3.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        rInnerframeLayout3.setLayoutParams(rInnerframeParams3);

        // 登録ボタン
        airFilterButton = new ImageView(getActivity());
        FrameLayout.LayoutParams rFrameParams9 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rFrameParams9.gravity = Gravity.CENTER;
        airFilterButton.setLayoutParams(rFrameParams9);
        bmp = BitmapFactory.decodeFile(unregisteredFile.getAbsolutePath());
        if (activity.getScale() != 1.0) {
            bmp = BitmapScaler.scale(bmp, bmp.getWidth() * activity.getScale(), bmp.getHeight() * activity.getScale());
        }
        airFilterButton.setImageBitmap(bmp);
        // Register handler for the air filter item.
        airFilterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログ表示中は反応しないようにする
                if (!dialogShowing) {
                    dialogShowing = true;

                    // ダイアログの表示
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_AIR_FILTER_MYCAR_" + carId);
                    newFragment.setArguments(bundle);
                    newFragment.show(ft, "Tag");
                }
            }
        });
        rInnerframeLayout3.addView(airFilterButton);

        // テキスト
        airFilterDateLabel = new TextView(getActivity());
        FrameLayout.LayoutParams rFrameParams10 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rFrameParams10.gravity = Gravity.CENTER;
        airFilterDateLabel.setLayoutParams(rFrameParams10);
        airFilterDateLabel.setTextSize(13 * activity.getScale());
        airFilterDateLabel.setTextColor(Color.rgb(51, 51, 51));
        airFilterDateLabel.setTypeface(Typeface.DEFAULT_BOLD);
        // Date handler for the air filter item, which forwards the shown text as MAINTENANCE_DAY.
        airFilterDateLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログ表示中は反応しないようにする
                if (!dialogShowing) {
                    dialogShowing = true;

                    // ダイアログの表示
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VALUE", "DATE_AIR_FILTER_MYCAR_"+carId);
                    bundle.putString("MAINTENANCE_DAY", airFilterDateLabel.getText().toString());
                    newFragment.setArguments(bundle);
                    newFragment.show(ft, "Tag");
                }
            }
        });
        rInnerframeLayout3.addView(airFilterDateLabel);

        containerLayout.addView(rInnerframeLayout3);

        // 表示状態を整える
        dateStr = AppStorage.getInstance(getContext()).getAirFilterDate("DATE_AIR_FILTER_MYCAR_" + carId);
        if (dateStr.equals("")) {
            airFilterButton.setVisibility(View.VISIBLE);
            airFilterDateLabel.setVisibility(View.GONE);
        }
        else {
            // Here the visibility is set before the text, the reverse of the other rows. The final
            // state is the same.
            airFilterButton.setVisibility(View.GONE);
            airFilterDateLabel.setVisibility(View.VISIBLE);
            airFilterDateLabel.setText(dateStr);
        }

        maintenanceHistoryFrame.addView(containerLayout);

        // 罫線
        imageView = new ImageView(getActivity());
        // The final flush divider closes the air filter row. No divider with a top margin follows,
        // so the list ends on a single line.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1 * newUnit);
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.rgb(224, 224, 224));
        maintenanceHistoryFrame.addView(imageView);
    }

    // 日付表示のラベルを書き換える
    public void refreshDateLabel(String targetIdentifier)
    {
        // Takes one full storage key, picks the row by its prefix, re-reads the date from
        // AppStorage with that same key and applies the button-or-label rule used in
        // buildHistoryViews. No prefix begins another, so at most one branch runs. A key that
        // matches none changes no row. The row fields must already have been assigned by a build.
        if (targetIdentifier.startsWith("DATE_WASHER_MYCAR")) {
            // Reading with targetIdentifier instead of rebuilding the key from carId means the row
            // shows whatever date the given key holds.
            String dateStr = AppStorage.getInstance(getContext()).getWasherDate(targetIdentifier);
            if (dateStr.equals("")) {
                washerButton.setVisibility(View.VISIBLE);
                washerDateLabel.setVisibility(View.GONE);
            }
            else {
                washerButton.setVisibility(View.GONE);
                washerDateLabel.setText(dateStr);
                washerDateLabel.setVisibility(View.VISIBLE);
            }
        }
        else if (targetIdentifier.startsWith("DATE_WIPER_MYCAR")) {
            String dateStr = AppStorage.getInstance(getContext()).getWiperDate(targetIdentifier);
            if (dateStr.equals("")) {
                wiperButton.setVisibility(View.VISIBLE);
                wiperDateLabel.setVisibility(View.GONE);
            }
            else {
                wiperButton.setVisibility(View.GONE);
                wiperDateLabel.setText(dateStr);
                wiperDateLabel.setVisibility(View.VISIBLE);
            }
        }
        else if (targetIdentifier.startsWith("DATE_ENGINE_OIL_MYCAR")) {
            String dateStr = AppStorage.getInstance(getContext()).getEngineOilDate(targetIdentifier);
            if (dateStr.equals("")) {
                engineOilButton.setVisibility(View.VISIBLE);
                engineOilDateLabel.setVisibility(View.GONE);
            }
            else {
                engineOilButton.setVisibility(View.GONE);
                engineOilDateLabel.setText(dateStr);
                engineOilDateLabel.setVisibility(View.VISIBLE);
            }
        }
        else if (targetIdentifier.startsWith("DATE_OIL_FILTER_MYCAR")) {
            String dateStr = AppStorage.getInstance(getContext()).getOilFilterDate(targetIdentifier);
            if (dateStr.equals("")) {
                oilFilterButton.setVisibility(View.VISIBLE);
                oilFilterDateLabel.setVisibility(View.GONE);
            }
            else {
                oilFilterButton.setVisibility(View.GONE);
                oilFilterDateLabel.setText(dateStr);
                oilFilterDateLabel.setVisibility(View.VISIBLE);
            }
        }
        else if (targetIdentifier.startsWith("DATE_BATTERY_MYCAR")) {
            String dateStr = AppStorage.getInstance(getContext()).getBatteryDate(targetIdentifier);
            if (dateStr.equals("")) {
                batteryButton.setVisibility(View.VISIBLE);
                batteryDateLabel.setVisibility(View.GONE);
            }
            else {
                batteryButton.setVisibility(View.GONE);
                batteryDateLabel.setText(dateStr);
                batteryDateLabel.setVisibility(View.VISIBLE);
            }
        }
        else if (targetIdentifier.startsWith("DATE_AIR_FILTER_MYCAR")) {
            String dateStr = AppStorage.getInstance(getContext()).getAirFilterDate(targetIdentifier);
            if (dateStr.equals("")) {
                airFilterButton.setVisibility(View.VISIBLE);
                airFilterDateLabel.setVisibility(View.GONE);
            }
            else {
                airFilterButton.setVisibility(View.GONE);
                airFilterDateLabel.setVisibility(View.VISIBLE);
                airFilterDateLabel.setText(dateStr);
            }
        }
        // The guard is cleared whether or not a branch matched, so any call, even with an unknown
        // key, re-enables all twelve tap handlers.
        dialogShowing = false;
    }

    /**
     * Reads the arguments and layout constants before any view exists. The host must be a
     * RootActivityImpl and arguments must be set, because both are dereferenced without checks.
     * The loading dialog turned on here stays up until the build step posted from run turns it
     * off.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This tag is sent with the page_back command from the close image, so the activity knows
        // which screen issued it.
        fragmentTag = "MyCarMaintenanceHistoryFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        // 項目行の高さ 画面比 0.13
        rowHeight = (int)(0.13 * activity.getScreenWidth());

        // getInt returns 0 when POSITION is absent, and that value goes straight into the
        // activity's selectedPosition.
        Bundle bundle = getArguments();
        // The two-argument getString returns the default when CAR_ID is missing or null, so carId
        // is never null and every storage key can still be built.
        carId = bundle.getString("CAR_ID","");
        activity.selectedPosition = bundle.getInt("POSITION");

        // スピナー表示を開始
        activity.showLoadingDialog(true);
    }

    // Viewを作成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views are built whenever this instance holds no layout, which is the case on a fresh
        // create and after onDestroyView, so a restored fragment also gets its view.
        if (rootLayout == null) {
            // レイアウトをViewに変換
            rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_maintenance_history, null);

            // 背景色を設定する
            rootLayout.setBackgroundColor(Color.rgb(242, 242, 242));

            // UIの構築処理はスレッドに任せて、一息ついてから実行する
            Thread thread = new Thread(this);
            // The thread only sleeps and posts. onCreateView returns the empty inflated layout at
            // once, and the rows appear after the delay when the posted build runs on the main
            // thread.
            thread.start();
        }

        // On a repeat call while rootLayout is still set, the same root is returned and no second
        // build thread is started.
        return rootLayout;
    }
    /*
     * レイアウトが破棄されたとき
     */
    @Override
    public void onDestroyView() {
        // Removing the children and dropping the reference makes the next onCreateView inflate and
        // build a fresh layout. A build that run has posted but not yet executed then returns
        // early instead of touching the discarded views.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroyView();
    }
    /*
     * フラグメントをフォアグラウンドで処理する。
     */
    @Override
    public void onResume()
    {
        // clearPendingLoad runs on every resume, not only the first one.
        super.onResume();

        if (activity != null) {
            activity.clearPendingLoad();

            // ヘッダーのボタンを設定
            if (activity.headerFragment != null) {
                // Header buttons are given types and styles 3 and 4 only when a header fragment
                // exists. The posted build step later hides the header anyway.
                activity.headerFragment.setLeftButtonType(3);

                activity.headerFragment.setLeftButtonStyle(3);
                activity.headerFragment.setRightButtonType(4);
                activity.headerFragment.setRightButtonStyle(4);
            }
            // The footer is hidden through the activity only when a footer fragment exists.
            if (activity.footerFragment != null)
            {
                // 下部フッターを非表示
                activity.setFooterVisible(false);
            }
        }
    }

    /**
     * Runs on the thread started in onCreateView. The 700 ms sleep happens off the main thread, so
     * the main thread stays free to draw the loading dialog in the meantime. All view work is then
     * posted to the main looper, because views may only be changed there.
     */
    @Override
    public void run()
    {
        try {
            // UIスレッドに描画処理など任せる
            Thread.sleep(700);
            // The queued task builds the rows, then hides the loading dialog, then hides the
            // header, so the dialog stays up for the whole build.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Skips the build when the view was destroyed during the delay. In that case
                    // the loading dialog is not turned off by this task.
                    if (rootLayout == null) {
                        return;
                    }
                    // UIを構築
                    buildHistoryViews();
                    // スピナー表示を消す
                    activity.showLoadingDialog(false);
                    // ヘッダを隠す
                    if (activity != null && activity.headerFragment != null) {
                        // The header is hidden only after the build; onResume had set up its
                        // buttons earlier.
                        activity.setHeaderVisible(false);
                    }
                }
            });
        }
        catch (Exception e) {
            // An interrupted sleep ends up here. The stack trace is printed and nothing is posted,
            // so no build happens for that view.
            e.printStackTrace();
        }
    }
}
