/*
 * Shows the login form for linking a car, with a car-number field limited to four characters and a
 * phone-number field limited to eleven. onCreate shows the activity's loading dialog, and
 * onCreateView inflates the root layout and starts run on a background thread. That thread waits
 * 700 ms, then posts createLoginViews to the main thread and hides the loading dialog. Tapping the
 * login image checks both fields and, if they pass, hands them to the fragment listener as a
 * "MYCAR_LOGIN" command; showError lets the caller reveal the error line afterwards. onResume sets
 * up the header and footer and swallows the back key, and onDestroy clears rootView so a late post
 * skips building.
 */
package jp.gartador.uesugishika.fragment.form;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Objects;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.favorite.NavigationButton;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * Implements Runnable so that run can serve as the delayed view-building worker started from
 * onCreateView.
 */
public class MyCarLoginFragment extends BaseFragment implements Runnable {

    RootActivityImpl activity;

    Resources resources;
    DisplayMetrics displayMetrics;

    TextView errorText;

    /**
     * Read by the guide link's click handler: while it is true, a tap opens no guide dialog.
     */
    boolean guideShown = false;

    /**
     * MyCar guide dialog fragment
     * */
    MyCarGuildDialogFragment guideDialog;

    /**
     * Inflated in onCreateView and set to null in onDestroy; the task posted by run uses the null
     * check to tell that the fragment was destroyed during the delay.
     */
    RelativeLayout rootView;

    /**
     * Must run on the main thread after rootView is inflated. It only appends views to the
     * mycar_login_frame container, so a second call would add a second copy of the form; run calls
     * it once per inflated root.
     */
    public void createLoginViews(){

        ScrollView scrollView1 = (ScrollView) rootView.findViewById(R.id.scrollView1);
        LinearLayout loginFrame = scrollView1.findViewById(R.id.mycar_login_frame);

        // One dip in pixels, multiplied by the image scale, divided by density, then truncated.
        // For example, density 3 and scale 1.5 give 3 * 1.5 / 3 = 1.5, stored as 1. A result under
        // 1 becomes 0 and removes every margin and padding built from it.
        int a_1px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getImageScale() / activity.density);


        //Login header
        Bitmap bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(getContext()).getResourcePath() + "gnote/login_header.png").getAbsolutePath());

        // Scaling is skipped at scale 1; otherwise both sides are multiplied by the scale, so the
        // header height used below is the scaled one.
        if(activity.getImageScale() != 1) {
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getImageScale(), bitmap.getHeight() * activity.getImageScale());
        }

        ImageView headerImageView = new ImageView(getActivity());

        headerImageView.setImageBitmap(bitmap);

        FrameLayout.LayoutParams headerFrameParams = new FrameLayout.LayoutParams((int) activity.getScreenWidth(), bitmap.getHeight());
        headerImageView.setLayoutParams(headerFrameParams);

        loginFrame.addView(headerImageView);

        TextView headerTextView = new TextView(getActivity());

        headerTextView.setText(R.string.title_mycar_login);
        headerTextView.setTextSize(14 * activity.getImageScale());
        headerTextView.setTextColor(Color.rgb(57, 57, 57));

        LinearLayout.LayoutParams headerTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        headerTextParams.topMargin = 15 * a_1px;

        headerTextView.setLayoutParams(headerTextParams);

        loginFrame.addView(headerTextView);

        TextView textView = new TextView(getActivity());

        textView.setText(R.string.body_mycar_login);
        textView.setTextSize(14 * activity.getImageScale());
        textView.setTextColor(Color.rgb(57, 57, 57));

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        textViewParams.topMargin = a_1px * 6;

        textView.setLayoutParams(textViewParams);

        loginFrame.addView(textView);

        LinearLayout linearLayout = new LinearLayout(getActivity());

        // The login box is 90% of the screen width, centred, with its children stacked vertically.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams((int) (activity.getScreenWidth() * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearLayoutParams.topMargin = 15 * a_1px;

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setPadding(20 * a_1px, 0, 20 * a_1px, 20 * a_1px);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackground(getResources().getDrawable(R.drawable.bg_login_box_mycar));

        /*Title*/
        TextView titleTextView = new TextView(getActivity());

        titleTextView.setText(R.string.title_mycar_login_box);
        titleTextView.setTextSize(14 * activity.getImageScale());
        titleTextView.setTextColor(Color.rgb(57, 57, 57));

        LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleTextParams.topMargin = 18 * a_1px;

        titleTextView.setLayoutParams(titleTextParams);

        linearLayout.addView(titleTextView);

        /*Error*/
        Bitmap cautionImage = BitmapFactory.decodeFile(new File(AppStorage.getInstance(getContext()).getCommonResourcePath() + "gnote/caution.png").getAbsolutePath());

        if(activity.getImageScale() != 1) {
            cautionImage = BitmapScaler.scale(cautionImage, cautionImage.getWidth() * activity.getImageScale(), cautionImage.getHeight() * activity.getImageScale());
        }

        BitmapDrawable cautionImageDrawable = new BitmapDrawable(getResources(), cautionImage);

        // Kept in a field so that showError and the login handler can toggle it; it starts hidden,
        // and each login tap hides it again before checking.
        errorText = new TextView(getActivity());

        errorText.setText(R.string.message_mycar_login_error);
        errorText.setTextSize(11 * activity.getImageScale());
        errorText.setTextColor(Color.rgb(255, 1, 21));

        LinearLayout.LayoutParams errorTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        errorTextParams.topMargin = 10 * a_1px;

        errorText.setLayoutParams(errorTextParams);

        errorText.setCompoundDrawablesWithIntrinsicBounds(cautionImageDrawable, null, null, null);
        errorText.setCompoundDrawablePadding(4 * a_1px);
        errorText.setVisibility(View.GONE);

        linearLayout.addView(errorText);

        /*Input 1*/
        EditText carNumber = new EditText(getActivity());

        // Sized in fixed dip, while the phone field's size is multiplied by the image scale.
        carNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14f);
        carNumber.setHint(R.string.hint_mycar_login_car_number);
        carNumber.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        carNumber.setHintTextColor(Color.rgb(154,154,154));
        carNumber.setTextColor(Color.rgb(34, 34, 34));
        carNumber.setPadding(16 * a_1px,0,0,0);
        carNumber.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        carNumber.setMaxLines(1);
        carNumber.setInputType(InputType.TYPE_CLASS_TEXT);
        // The length filter stops input past four characters.
        carNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        LinearLayout.LayoutParams carNumberParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (activity.getScreenWidth() * 0.12));
        carNumberParams.gravity = Gravity.CENTER_HORIZONTAL;
        carNumberParams.topMargin = 10 * a_1px;

        carNumber.setLayoutParams(carNumberParams);

        carNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acts only on key-down of Enter: it hides the soft keyboard and returns true so
                // the Enter is consumed. Other keys fall through.
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    //x内容が変化する前に ENTER のタイミングでキー
                    InputMethodManager inputMethodManager=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    //x未入力文字対応
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    String text = carNumber.getText().toString();
                    carNumber.setText(text);
                    return true;
                }
                return false;
            }
        });
        linearLayout.addView(carNumber);

        /*Input 2*/
        EditText phoneNumberEditText = new EditText(getActivity());

        phoneNumberEditText.setTextSize(14f * activity.getImageScale());
        phoneNumberEditText.setHint(R.string.hint_mycar_login_phone_number);
        phoneNumberEditText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        phoneNumberEditText.setHintTextColor(Color.rgb(154,154,154));
        phoneNumberEditText.setTextColor(Color.rgb(34, 34, 34));
        phoneNumberEditText.setPadding(16 * a_1px,0,16,0);
        phoneNumberEditText.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        phoneNumberEditText.setMaxLines(1);
        phoneNumberEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Up to eleven characters; the digits-and-hyphens rule is enforced only when the login
        // image is tapped.
        phoneNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});

        LinearLayout.LayoutParams phoneNumberEditTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (activity.getScreenWidth() * 0.12));
        phoneNumberEditTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        phoneNumberEditTextParams.topMargin = 10 * a_1px;

        phoneNumberEditText.setLayoutParams(phoneNumberEditTextParams);
        phoneNumberEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Same Enter handling as the car-number field: key-down hides the keyboard and the
                // event is consumed.
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    //x内容が変化する前に ENTER のタイミングでキー
                    InputMethodManager inputMethodManager=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    //x未入力文字対応
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    String text = carNumber.getText().toString();
                    carNumber.setText(text);
                    return true;
                }
                return false;
            }
        });

        linearLayout.addView(phoneNumberEditText);

        /*Login Button*/
        Bitmap loginButtonImageView = BitmapFactory.decodeFile(new File(AppStorage.getInstance(getContext()).getResourcePath() + "gnote/login_button.png").getAbsolutePath());

        if(activity.getImageScale() != 1) {
            loginButtonImageView = BitmapScaler.scale(loginButtonImageView, loginButtonImageView.getWidth() * activity.getImageScale(), loginButtonImageView.getHeight() * activity.getImageScale());
        }

        ImageView loginButtonImage = new ImageView(getActivity());
        loginButtonImage.setImageBitmap(loginButtonImageView);

        LinearLayout.LayoutParams loginButtonImageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (activity.getScreenWidth() * 0.12));
        loginButtonImageViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        loginButtonImageViewParams.topMargin = 15 * a_1px;

        loginButtonImage.setLayoutParams(loginButtonImageViewParams);
        // Validation order: both fields must be filled, then the phone must pass the format check.
        // An empty field shows the alert dialog, a badly formed phone shows the inline error, and
        // only a passing pair is sent.
        loginButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorText.setVisibility(View.GONE);
                String carNumberString = carNumber.getText().toString();
                String phoneNumberString = phoneNumberEditText.getText().toString();

                // The Bundle is prepared up front but passed on only in the success branch.
                Bundle bundle = new Bundle();
                bundle.putString("USER_CAR_NUMBER", carNumberString);
                bundle.putString("USER_PHONE_NUMBER", phoneNumberString);

                // The car number is compared untrimmed while the phone is trimmed, so a phone of
                // only spaces counts as empty but a car number of spaces does not.
                if(!carNumberString.equals("") && !phoneNumberString.trim().equals("")) {

                    // matches needs the whole string to fit, so the phone must be one or more
                    // digits or hyphens: "090-1234-5678" passes, while "090 1234" or "+81" shows
                    // the error line.
                    if(phoneNumberString.matches("([0-9])|([0-9\\-])+$")) {
                        // The listener and tag come from the base fragment; the login itself and
                        // any later showError call happen outside this class.
                        fragmentListener.handleAppCommand(fragmentTag, "MYCAR_LOGIN", bundle);
                    }
                    else {
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    String message = resources.getString(R.string.dialog_not_input_mycar);
                    activity.showAlertDialog(resources.getString(R.string.dialog_error_title), message, resources.getString(R.string.dialog_button_close));
                }
            }
        });

        linearLayout.addView(loginButtonImage);

        /*Guide*/
        TextView guideTextVIew = new TextView(getActivity());

        LinearLayout.LayoutParams guideTextViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        guideTextViewParam.gravity = Gravity.CENTER_HORIZONTAL;
        guideTextViewParam.topMargin = 15 * a_1px;

        guideTextVIew.setLayoutParams(guideTextViewParam);
        guideTextVIew.setTextColor(Color.rgb(0, 160, 233));
        guideTextVIew.setTextSize(11 * activity.getImageScale());
        guideTextVIew.setText(R.string.text_mycar_login_guide);

        guideTextVIew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each allowed tap creates a new guide dialog and stores it in guideDialog.
                if(!guideShown) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    guideDialog = MyCarGuildDialogFragment.newInstance();
                    guideDialog.show(transaction, "Tag");
                }
            }
        });
        linearLayout.addView(guideTextVIew);

        loginFrame.addView(linearLayout);

        /*Content 1*/
        TextView content1TextView = new TextView(getActivity());

        LinearLayout.LayoutParams content1TextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        content1TextViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        content1TextViewParams.topMargin = 16 * a_1px;

        content1TextView.setLayoutParams(content1TextViewParams);
        content1TextView.setTextColor(Color.rgb(57, 57, 57));
        content1TextView.setTextSize(11 * activity.getImageScale());
        content1TextView.setText(R.string.text_mycar_login_content_1);

        loginFrame.addView(content1TextView);

        /*Content 2*/
        TextView content2TextView = new TextView(getActivity());

        LinearLayout.LayoutParams content2TextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        content2TextViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        content2TextViewParams.topMargin = 6 * a_1px;

        content2TextView.setLayoutParams(content2TextViewParams);
        content2TextView.setTextColor(Color.rgb(57, 57, 57));
        content2TextView.setTextSize(11 * activity.getImageScale());
        content2TextView.setText(R.string.text_mycar_login_content_2);

        loginFrame.addView(content2TextView);
    }

    /**
     * Valid only after createLoginViews has run, since errorText is null until then.
     */
    public void showError() {
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public View getView() {return super.getView();}

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        // Cached before the view exists so that createLoginViews and the handlers can use them.
        activity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // Shown here and hidden by the task that run posts, either after the form is built or when
        // the root is already gone.
        this.activity.showLoadingDialog(true);

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        // Views are built on a fresh creation, or whenever rootView is null. When a saved state
        // exists and rootView is already set, the existing view is returned.
        if (paramBundle == null || rootView == null)
        {
            // Inflated without a parent; the container's content is filled later on the main
            // thread.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_login, null);
            rootView.setBackgroundColor(Color.rgb(255, 255, 255));

            // Each inflation schedules its own delayed build on a new thread.
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Emptying rootView and setting it to null lets a task still waiting in run see null and
        // skip createLoginViews.
        if (this.rootView != null) {
            this.rootView.removeAllViews();
            this.rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() { super.onDestroyView(); }

    @Override
    public void onResume() {
        super.onResume();

        if(activity != null) {

            this.activity.clearPendingLoad();

            if(activity.headerFragment != null) {
                this.activity.headerFragment.setLeftButtonType(0);
                this.activity.headerFragment.setRightButtonType(0);
                this.activity.headerFragment.setLeftButtonStyle(2);
                this.activity.headerFragment.setRightButtonStyle(2);
            }

            // getView is null before onCreateView returns a view, and requireNonNull throws in
            // that case. The view must be focusable and focused to receive key events for the
            // listener below.
            Objects.requireNonNull(getView()).setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is consumed on both key-down and key-up, so back presses delivered to
                    // this view don't navigate away; other keys are passed on.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }

                    return false;
                }
            });
            if(this.activity.footerFragment != null) {
                // The footer is set up only when the activity has a footer fragment.
                this.activity.showFooterDialog("", (NavigationButton) null);
                this.activity.setFooterVisible(true);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs on the thread started in onCreateView. The 700 ms sleep happens off the main thread,
     * and the view work is posted to the main looper because views may only be touched there.
     */
    @Override
    public void run() {
        try {

            Thread.sleep(700);

            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // rootView is null when onDestroy ran during the delay; the loading dialog is
                    // still hidden so it doesn't stay up.
                    if (rootView == null) {
                        activity.showLoadingDialog(false);
                        return;
                    }
                    createLoginViews();
                    activity.showLoadingDialog(false);
                    if(activity != null && !(activity.headerFragment == null)) {
                        activity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {
            // If the sleep is interrupted, nothing is posted, so this run doesn't hide the loading
            // dialog shown in onCreate.
            e.printStackTrace();
        }
    }
}
