/*
 * Builds the app settings screen in code and forwards each user change to the hosting activity as
 * a named command. onCreate reads feature flags from the shared RootActivityImpl config and shows
 * a loading dialog. onCreateView inflates the root layout and starts a background thread; that
 * thread waits 400 ms, then posts buildLayout to the main thread. buildLayout stacks the sections
 * into one vertical LinearLayout: profile or member-number area, attribute pickers, favorites,
 * notification and transfer rows, and the help menu. Taps and picker choices write to the static
 * RootActivityImpl.userInfo and then call handleAppCommand or navigate with a command string.
 * Image loads come back through onImageLoaded, keyed by the id string that was passed to
 * ImageLoader.load.
 */
package jp.gartador.uesugishika.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.favorite.FavoriteLayout;
import jp.gartador.uesugishika.common.favorite.NavigationButton;
import jp.gartador.uesugishika.common.favorite.SettingsSpinner;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.network.image.ImageLoader;
import jp.gartador.uesugishika.shop.ShopCategory;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * アプリ設定のフラグメントクラス
 */
public class SettingFragment extends BaseFragment implements Runnable, FavoriteLayout.FavoriteChangeListener, ImageLoader.ImageLoadListener{

    //Root Activity
    RootActivityImpl rootActivity;
    //Resource
    Resources resources;
    //Image
    Uri imageUri;
    /**
     * Passed to createCellParams for each favorite row; the table rows fill both dimensions
     * whatever these values are.
     */
    private final int defaultWidth = -1;
    private final int defaultHeight = -1;
    //ディスプレイ取得値
    int screenWidth;

    // Image loader
    ImageLoader imageLoader;

    /**
     * Taken from the activity resources in onCreate and used by TypedValue.applyDimension to turn
     * dp values into pixels in the notification section and SwitchRow.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Pixel height of each favorite-shop title row and the top offset of its divider line.
     * buildLayout sets it from the multi-shop banner before any FavoriteRow is created, so the
     * rows read a value that has already been computed.
     */
    int multiHeight;

    //Setting Image
    ImageView settingImage;
    /**
     * Holds the configured header image id. onImageLoaded compares an arriving id with it to tell
     * the header image apart from the profile image.
     */
    String settingImageId;
    // Profile image view
    ImageView profileImage;
    //Setting Table
    TableLayout favoriteTable;

    // 属性情報の有無
    boolean hasAttributes = false;
    /**
     * Read only when hasFavorites is false; when true, a FavoriteLayout is shown in place of the
     * favorite-shop table.
     */
    boolean showFavoriteView = false;
    /**
     * Set from the multi-shop setting in onCreate. When true, buildLayout shows the favorite-shop
     * table, and onCreateView throws away a retained layout and rebuilds it so the table reflects
     * the favorites at that moment.
     */
    boolean hasFavorites;
    boolean birthdayPending = false;
    /**
     * Each picker flag is set to true by a tap on its text view and cleared by the first selection
     * callback that follows. Selection callbacks that arrive while the flag is false do nothing,
     * so only choices made after a tap update userInfo and send a command.
     */
    boolean genderPending = false;
    boolean agePending = false;
    boolean workPending = false;
    boolean attr1Pending = false;
    boolean attr2Pending = false;
    boolean showGuide = false;
    /**
     * Starts true and is set to false in onCreate when the transfer_visible string resource is
     * "0". When false, createNotificationSection omits both transfer-code rows.
     */
    boolean transcodeVisible = true;
    boolean featureEnabled = false;
    boolean subFeatureEnabled = false;

    // 言語コード
    String languageCode = "";

    int pendingCount = 0;

    // UI項目
    SettingsSpinner genderPicker;
    SettingsSpinner agePicker;
    SettingsSpinner workPicker;
    SettingsSpinner attr1Picker;
    SettingsSpinner attr2Picker;
    /**
     * Kept in step with RootActivityImpl.userInfo by setUserNumber, which updates both.
     */
    int userNumber;
    /**
     * The birthday views exist only when buildLayout built the profile area, so setBirthday needs
     * that branch to have run first.
     */
    private TextView birthdayText;
    private ImageView birthdayArrow;
    private TextView genderText;
    private TextView ageText;
    private TextView workText;
    private TextView attr1Text;
    private TextView attr2Text;

    // Root layout
    RelativeLayout rootLayout;
    
    /**
     * コンストラクタ
     */
    public SettingFragment() {
    }

    /**
     * Returns the source bitmap untouched when the activity scale is exactly 1.0. Otherwise it
     * scales both sides by the scale, so a 200x50 image at scale 1.5 becomes 300x75. decodeFile
     * returns null for a missing file; at scale 1.0 that null is passed through, and at any other
     * scale the getWidth call fails.
     */
    private Bitmap scaleToDensity(Bitmap source) {
        if (rootActivity.getScale() != 1.0f) {
            return BitmapScaler.scaleBitmap(
                    source, source.getWidth() * rootActivity.getScale(), source.getHeight() * rootActivity.getScale());
        }
        return source;
    }

    /**
     * Builds the layout params for each favorite-shop row added to favoriteTable, set to fill the
     * parent in both directions.
     */
    private TableLayout.LayoutParams createCellParams(int width, int height) {
        return new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT
        );
    }

    /**
     * Creates the whole settings view tree and appends it to the setting_frame inside scrollView1.
     * The order on screen is the order of the addView calls: header area, attributes, favorites,
     * notifications, then menu. It must run on the main thread after onCreate has set the flags
     * and after imageLoader has been assigned. Each call appends another setting_main to the
     * frame, so it is meant to run once for each inflated rootLayout.
     */
    private void buildLayout() {
        // Converts fixed design coordinates to pixels. With a design ratio of 0.5 and a scale of
        // 1.0, the icon top margin of 345 becomes 172 px.
        float scale = rootActivity.getDesignRatio() * rootActivity.getScale();
        FrameLayout scrollFrame = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.setting_frame);
        LinearLayout setting_main = new LinearLayout(getActivity());
        setting_main.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setting_main.setOrientation(LinearLayout.VERTICAL);

        // Both branches below assign sectionBitmap before it is read. It later holds whichever
        // section image was decoded last, and the attribute rows and the FavoriteLayout width are
        // sized from it.
        int titleMargin;
        Bitmap sectionBitmap;

        {
            // Member-number-only mode shows just a banner with the number, with no profile,
            // birthday or name rows. The attribute check after this if/else still runs in this
            // mode.
            if (rootActivity.memberNumberOnly) {
                sectionBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(getContext()).getImagePath() + "setting/list_app_number_zr.png").getAbsolutePath());
                sectionBitmap = scaleToDensity(sectionBitmap);
                FrameLayout.LayoutParams sectionParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // A 5% top gap; on a 1080 px wide screen this is 54 px.
                titleMargin = (int) (rootActivity.getScreenWidth() * 0.05);
                sectionParams.topMargin = titleMargin;
                FrameLayout sectionLayout = new FrameLayout(getActivity());
                sectionLayout.setLayoutParams(sectionParams);
                sectionLayout.setBackground(new BitmapDrawable(getResources(), sectionBitmap));
                TextView memberNumText = new TextView(getActivity());
                memberNumText.setInputType(InputType.TYPE_CLASS_TEXT);
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                memberNumText.setTypeface(tf);
                float num_font_size = 36 * rootActivity.getScale();
                memberNumText.setTextSize(num_font_size);
                memberNumText.setTextColor(Color.BLACK);
                memberNumText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

                // Zero-pads the member number to seven digits, so 1234 is shown as 0001234. A
                // number with more than seven digits is printed in full.
                memberNumText.setText(String.format("%1$07d", RootActivityImpl.userInfo.getMemberNumber() ));

                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                textParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                textParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.04);
                memberNumText.setLayoutParams(textParams);
                sectionLayout.addView(memberNumText);
                setting_main.addView(sectionLayout);
            } else {
                // The profile and birthday area is skipped only when the activity has a pending
                // request and the stored language code is "ja". The same test swaps the age picker
                // for the work picker and drops menu row 1 further down.
                if (!rootActivity.hasPendingRequest || !languageCode.equals("ja")) {
                    if (rootActivity.profileEnabled) {

                        FrameLayout profileLayout = new FrameLayout(getActivity());
                        profileLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        // 設定画面の画像
                        settingImage = new ImageView(getActivity());
                        settingImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        settingImageId = RootActivityImpl.appConfig.getSettingImageId();
                        // A null or empty id maps to 0, which falls back to the bundled
                        // setting_pic.png. A value that is not numeric makes Integer.valueOf throw
                        // NumberFormatException.
                        int imageIdInt = ((settingImageId == null || settingImageId.equals("")) ? 0 : Integer.valueOf(settingImageId));
                        if (imageIdInt > 0) {
                            // The loaded bitmap comes back through onImageLoaded with
                            // settingImageId as its id, and is then placed in settingImage.
                            imageLoader.load(rootActivity, "id=" + settingImageId, settingImageId);
                        } else {

                            File file = new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getImagePath() + "setting/setting_pic.png");
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                            if (rootActivity.getScale() != 1.0f) {
                                bitmap = BitmapScaler.scaleBitmap(
                                        bitmap, bitmap.getWidth() * rootActivity.getScale(), bitmap.getHeight() * rootActivity.getScale());
                            }
                            settingImage = new ImageView(getActivity());
                            settingImage.setImageBitmap(bitmap);
                        }
                        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, (int) (rootActivity.getScreenWidth() * 0.568));
                        settingImage.setLayoutParams(imageParams);
                        profileLayout.addView(settingImage);

                        // Profile icon frame
                        Bitmap iconBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath() + "setting/setting_profile_icon.png").getAbsolutePath());
                        iconBitmap = scaleToDensity(iconBitmap);
                        FrameLayout iconLayout = new FrameLayout(getActivity());
                        iconLayout.setBackground(new BitmapDrawable(getResources(), iconBitmap));
                        iconLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the profile icon frame sends "setting_img_get" to the
                                // host. The chosen picture returns later through
                                // updateProfileImage.
                                SettingFragment.this.fragmentListener.handleAppCommand(fragmentTag,  "setting_img_get", null);
                            }
                        });
                        // The frame takes the exact size of the scaled icon bitmap, and
                        // profileImage fills it inside a padding of 2 design units.
                        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconBitmap.getWidth(), iconBitmap.getHeight());
                        iconParams.gravity = Gravity.BOTTOM;
                        iconParams.topMargin = (int) (345 * scale);
                        iconParams.leftMargin = (int) (17 * scale);
                        iconLayout.setLayoutParams(iconParams);
                        profileImage = new ImageView(getActivity());
                        int pix = (int) (2 * scale);
                        profileImage.setPadding(pix, pix, pix, pix);
                        profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // A profile image is requested only for a positive id. The result arrives
                        // in onImageLoaded under that id as a string, and since it does not match
                        // settingImageId it goes to profileImage.
                        if( RootActivityImpl.userInfo.getProfileImageId() > 0 ) {
                                String userNumberString = String.valueOf(RootActivityImpl.userInfo.getProfileImageId());
                                imageLoader.load(getActivity(), "id=" + userNumberString, userNumberString );
                        }
                        FrameLayout.LayoutParams imageParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        profileImage.setLayoutParams(imageParams2);
                        iconLayout.addView(profileImage);
                        profileLayout.addView(iconLayout);

                        int text_size = (int) (10 * rootActivity.getScale());
                        String text = resources.getString(R.string.birthday_explain);
                        TextView tv = new TextView(getActivity());
                        tv.setTextSize(text_size);
                        tv.setLineSpacing(1.2f, 1.2f);
                        tv.setTextColor(Color.parseColor("#767573"));
                        tv.setTypeface(null, Typeface.BOLD);
                        int pixel = (int) (25 * scale);
                        tv.setPadding(pixel, (int) (10 * scale), pixel,0);
                        tv.setText(text);
                        // The explanation text spans 70% of the screen width and is placed by
                        // design-unit margins of 424 from the top and 226 from the left.
                        FrameLayout.LayoutParams setting_cell_params = new FrameLayout.LayoutParams((int)(rootActivity.getScreenWidth() * 0.7), FrameLayout.LayoutParams.WRAP_CONTENT);
                        setting_cell_params.gravity = Gravity.TOP;
                        setting_cell_params.topMargin = (int) (424 * scale);
                        setting_cell_params.leftMargin = (int) (226 * scale);
                        tv.setLayoutParams(setting_cell_params);
                        profileLayout.addView(tv);

                        setting_main.addView(profileLayout);

                        FrameLayout section1Layout = new FrameLayout(getActivity());
                        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        sectionParams.gravity = Gravity.CENTER_HORIZONTAL;
                        // A 3% gap above the birthday row; on a 1080 px screen this is 32 px.
                        titleMargin = (int) (rootActivity.getScreenWidth() * 0.03);
                        sectionParams.topMargin = titleMargin;
                        section1Layout.setLayoutParams(sectionParams);
                        Bitmap section1Bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(getContext()).getImagePath() + "setting/section_1_birthday.png").getAbsolutePath());
                        section1Bitmap = scaleToDensity(section1Bitmap);
                        ImageView section1ImageView = new ImageView(getActivity());
                        FrameLayout.LayoutParams imageParams3 = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        imageParams3.gravity = Gravity.CENTER;
                        section1ImageView.setLayoutParams(imageParams3);
                        section1ImageView.setImageBitmap(section1Bitmap);
                        section1Layout.addView(section1ImageView);
                        Bitmap arrowBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath() + "setting/setting_icon_arrow.png").getAbsolutePath());
                        arrowBitmap = scaleToDensity(arrowBitmap);

                        birthdayArrow = new ImageView(getActivity());
                        birthdayArrow.setImageBitmap(arrowBitmap);
                        FrameLayout.LayoutParams arrowLayoutParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        // The arrow sits 5% of the screen width in from the right edge. The
                        // birthday text has 9% right padding so the two do not overlap.
                        arrowLayoutParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.05);
                        arrowLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                        birthdayArrow.setLayoutParams(arrowLayoutParams);
                        birthdayArrow.setVisibility(View.VISIBLE);
                        section1Layout.addView(birthdayArrow);

                        String text1 = resources.getString(R.string.birthday_hint);
                        birthdayText = new TextView(getActivity());
                        FrameLayout.LayoutParams textParam1 = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        textParam1.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                        int paddingRight = (int) (rootActivity.getScreenWidth() * 0.09);
                        birthdayText.setLayoutParams(textParam1);
                        birthdayText.setLines(1);
                        birthdayText.setMaxLines(1);
                        birthdayText.setHint(text1);
                        birthdayText.setBackground(null);
                        birthdayText.setPadding(0, 0, paddingRight, 0);
                        birthdayText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                        birthdayText.setTextColor(Color.rgb(0, 0, 0));
                        float font_size = 12 * rootActivity.getScale();
                        birthdayText.setTextSize(font_size);

                        // With no stored birthday the row stays tappable and shows a hint. With a
                        // stored birthday the value is shown in large bold text, the view is
                        // disabled and the arrow is removed, so no click listener is attached.
                        if (RootActivityImpl.userInfo.getBirthday() == null || RootActivityImpl.userInfo.getBirthday().equals("")) {
                            birthdayPending = true;
                            section1ImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FragmentTransaction ft;
                                    // The dialog opens only while the stored birthday is still
                                    // null or the empty string.
                                    if (RootActivityImpl.userInfo.getBirthday() != null && !RootActivityImpl.userInfo.getBirthday().equals("")) return;
                                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                                    // The dialog is shown through a new support FragmentManager
                                    // transaction under the tag "Tag".
                                    BirthdayDialog birthdayDialog = BirthdayDialog.newInstance();
                                    birthdayDialog.show(ft, "Tag");
                                }
                            });
                        } else {
                            // Locales whose string contains "ja", and zh_TW and yo exactly, show
                            // the stored text unchanged. The other branches split it on "/" and
                            // need at least three parts; fewer makes the array index fail.
                            if (Locale.getDefault().toString().contains("ja")||Locale.getDefault().toString().equals("zh_TW")||Locale.getDefault().toString().equals("yo")) {
                                birthdayText.setText(RootActivityImpl.userInfo.getBirthday());
                            } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                                String[] temp = RootActivityImpl.userInfo.getBirthday().split("/");
                                // Reverses the three parts, so a stored 1990/05/21 is shown as
                                // 21/05/1990.
                                birthdayText.setText(temp[2]+"/"+temp[1]+"/"+temp[0]);
                            }else {
                                String[] temp = RootActivityImpl.userInfo.getBirthday().split("/");
                                // Moves the first part to the end, so a stored 1990/05/21 is shown
                                // as 05/21/1990.
                                birthdayText.setText(temp[1]+"/"+temp[2]+"/"+temp[0]);
                            }
                            birthdayText.setTypeface(null, Typeface.BOLD);
                            float font_size2 = 30 * rootActivity.getScale();
                            birthdayText.setTextSize(font_size2);
                            birthdayText.setEnabled(false);
                            birthdayArrow.setVisibility(View.GONE);
                        }
                        section1Layout.addView(birthdayText);
                        setting_main.addView(section1Layout);


                    }
                }

                // A 4% right padding shared by the name and member-number texts; on a 1080 px
                // screen this is 43 px.
                int paddingRight = (int) (rootActivity.getScreenWidth() * 0.04);
                LinearLayout section2 = new LinearLayout(getActivity());
                LinearLayout.LayoutParams sectionParams1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                sectionParams1.topMargin = (int) (rootActivity.getScreenWidth() * 0.03);
                section2.setLayoutParams(sectionParams1);
                section2.setOrientation(LinearLayout.VERTICAL);
                String name = "setting/section_1_short.png";
                // Member-card mode swaps in a different background for the combined name and
                // member section.
                if (rootActivity.isMemberCardMode) name = "setting/section_1_short_meaca.png";
                Bitmap section2Bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(getContext()).getImagePath() + name).getAbsolutePath());
                section2Bitmap = scaleToDensity(section2Bitmap);
                section2.setBackground(new BitmapDrawable(getResources(), section2Bitmap));
                // The combined background is kept only when names are registered and the member
                // number is shown ("1"). In that case the name row and member row draw no
                // backgrounds of their own. With display_member_no "0" the name row uses its own
                // background. Without name registration the member row keeps section_1_member.png.
                if (!rootActivity.registerNameFlag || resources.getString(R.string.display_member_no).equals("0")) {
                    section2.setBackground(null);
                }

                // Name

                Bitmap nameBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getImagePath() + "setting/section_1_name.png").getAbsolutePath());
                nameBitmap = scaleToDensity(nameBitmap);
                FrameLayout name_main = new FrameLayout(getActivity());
                name_main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                name_main.setBackground(null);
                if (rootActivity.registerNameFlag) {
                    if (resources.getString(R.string.display_member_no).equals("0")) {
                        name_main.setBackground(new BitmapDrawable(getResources(), nameBitmap));
                    }
                }

                // The name field exists only outside the my-page flow. In that flow name_main is
                // added with no child view.
                if (!rootActivity.isMypageRequested) {
                    String str_name = resources.getString(R.string.username_not_selected);
                    String name_text = null;
                    final EditText editText = new EditText(getActivity());
                    editText.setBackground(null);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setTextSize(16 * rootActivity.getScale());
                    editText.setHint(str_name);
                    editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                    editText.setLines(1);
                    editText.setPadding(0, 0, paddingRight, 0);
                    if (RootActivityImpl.userInfo.getName() != null && !RootActivityImpl.userInfo.getName().equals("")) {
                        name_text = RootActivityImpl.userInfo.getName();
                        editText.setText(name_text);
                    }
                    // The edit box takes 70% of the screen width and the height of the name
                    // background bitmap, so it lines up with the row image.
                    FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.7), nameBitmap.getHeight());
                    editParams.gravity = Gravity.END;
                    editText.setLayoutParams(editParams);

                    editText.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Only the ENTER key-down is handled. It hides the keyboard, stores
                            // the text in userInfo and sends "update_name" with the text under
                            // NAME. Returning true consumes the key, so no newline is inserted.
                            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                String result = editText.getText().toString();
                                editText.setText(result);
                                RootActivityImpl.userInfo.setName(result);

                                Bundle bundle = new Bundle();
                                bundle.putString("NAME", result);
                                SettingFragment.this.fragmentListener.handleAppCommand(fragmentTag, "update_name", bundle);
                                return true;
                            }
                            return false;
                        }
                    });
                    name_main.addView(editText);
                }
                section2.addView(name_main);

                // The name row is shown only when the activity allows name registration, whatever
                // was added to it.
                if (rootActivity.registerNameFlag) {
                    name_main.setVisibility(View.VISIBLE);
                } else {
                    name_main.setVisibility(View.GONE);

                }

                // Member number

                FrameLayout sectionLayout;
                // Outside the my-page flow the member row uses the density-scaled
                // section_1_member.png. In my-page it uses list_app_number.png scaled to the full
                // screen width.
                if (!rootActivity.isMypageRequested) {
                    sectionBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getImagePath() + "setting/section_1_member.png").getAbsolutePath());
                    sectionBitmap = scaleToDensity(sectionBitmap);
                    sectionLayout = new FrameLayout(getActivity());
                    sectionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    sectionLayout.setBackground(new BitmapDrawable(getResources(), sectionBitmap));

                    if (rootActivity.registerNameFlag) {
                        if (resources.getString(R.string.display_member_no).equals("1")) {
                            sectionLayout.setBackground(null);

                        }
                    }
                } else {
                    sectionBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getImagePath() + "/setting/list_app_number.png").getAbsolutePath());
                    // The ratio is computed in floating point; a 1080-wide screen and a 750-wide
                    // bitmap give 1.44.
                    float ratio = rootActivity.getScreenWidth() / sectionBitmap.getWidth();
                    if (ratio != 1.0f) {
                        sectionBitmap = BitmapScaler.scaleBitmap(sectionBitmap, rootActivity.getScreenWidth(), sectionBitmap.getHeight() * ratio);
                    }
                    sectionLayout = new FrameLayout(getActivity());
                    sectionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    sectionLayout.setBackground(new BitmapDrawable(getResources(), sectionBitmap));
                }

                TextView memberNumText = new TextView(getActivity());
                memberNumText.setInputType(InputType.TYPE_CLASS_TEXT);
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                memberNumText.setTypeface(tf);
                // The font size is divided by the activity's textScale, unlike the member-only
                // banner above, which uses 36 times the scale alone.
                float num_font_size = 36 * rootActivity.getScale() / rootActivity.textScale;
                memberNumText.setTextSize(num_font_size);
                memberNumText.setTextColor(Color.BLACK);
                memberNumText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                memberNumText.setPadding(0, 0, paddingRight, 0);
                memberNumText.setText(String.format("%1$07d", RootActivityImpl.userInfo.getMemberNumber() ));

                // The text box matches the background bitmap height so that the vertically centred
                // number sits in the middle of the row image.
                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.7), sectionBitmap.getHeight());
                textParams.gravity = Gravity.END;
                memberNumText.setLayoutParams(textParams);
                sectionLayout.addView(memberNumText);
                section2.addView(sectionLayout);
                // The member row is visible only when display_member_no is "1", so with "0" only
                // the name row can show in this section.
                if (resources.getString(R.string.display_member_no).equals("1")) {
                    sectionLayout.setVisibility(View.VISIBLE);
                } else {
                    sectionLayout.setVisibility(View.GONE);
                }
                setting_main.addView(section2);
            }

            if (hasAttributes) {
                // The attribute section needs all three: the config has attributes, the activity
                // enables them, and the screen is not in the my-page flow.
                if (rootActivity.attributeEnabled && !rootActivity.isMypageRequested) {
                    sectionBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getImagePath() + "setting/attribute.png").getAbsolutePath());
                    sectionBitmap = scaleToDensity(sectionBitmap);
                    LinearLayout section3 = new LinearLayout(getActivity());
                    section3.setBackground(new BitmapDrawable(getResources(), sectionBitmap));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = (int) (rootActivity.getScreenWidth() * 0.05);
                    section3.setLayoutParams(params);
                    section3.setOrientation(LinearLayout.VERTICAL);

                    String text2 = resources.getString(R.string.username_not_selected);
                    int paddingRight = (int) (rootActivity.getScreenWidth() * 0.04);
                    // Gender
                    FrameLayout sexLayout = new FrameLayout(getActivity());
                    LinearLayout.LayoutParams paramSex = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Moves the first attribute row down 7.2% of the screen width inside the
                    // attribute background; on a 1080 px screen this is 77 px.
                    paramSex.topMargin = (int) (rootActivity.getScreenWidth() * 0.072);
                    sexLayout.setLayoutParams(paramSex);
                    sexLayout.setBackground(null);

                    String titleString = resources.getString(R.string.dialog_attribute_title);
                    String[] gender_arr = resources.getStringArray(R.array.array_gender_attr);
                    final ArrayList<String> sex_arr = new ArrayList<>(Arrays.asList(gender_arr));
                    // Each picker is created with a copy of the resource array, and the listener
                    // reads the label back from that same list by position.
                    genderPicker = BitmapScaler.createSpinner(getActivity(), sex_arr);

                    genderPicker.set_title(titleString);
                    genderPicker.set_cancelable(true);
                    AdapterView.OnItemSelectedListener genderListener = new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Ignores selections not preceded by a tap on genderText. After a tap,
                            // it shows the chosen label, stores it in userInfo and sends
                            // "update_gender" with it under GENDER.
                            if (!genderPending) return;
                            genderPending = false;
                            String gender = sex_arr.get(position);
                            genderText.setText(gender);
                            RootActivityImpl.userInfo.setGender(gender);

                            Bundle bundle = new Bundle();
                            bundle.putString("GENDER", gender);
                            SettingFragment.this.fragmentListener.handleAppCommand(fragmentTag, "update_gender", bundle);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    };
                    genderPicker.setOnItemSelectedListener(genderListener);
                    // One listener is registered under both setters, so the same guarded handler
                    // runs for either callback. The genderPending check keeps it to one update per
                    // tap.
                    genderPicker.setOnItemSelectedEvenIfUnchangedListener(genderListener);
                    genderPicker.setVisibility(View.INVISIBLE);

                    genderText = new TextView(getActivity());
                    genderText.setTextSize(16 * rootActivity.getScale());
                    genderText.setTextColor(Color.BLACK);
                    genderText.setHint(text2);
                    genderText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                    // A fixed 20 px left padding, not scaled, shared by every attribute value text
                    // in this section.
                    int padding = 20;
                    genderText.setPadding(padding, 0, 0, 0);

                    if (RootActivityImpl.userInfo.getGender() != null && !RootActivityImpl.userInfo.getGender().equals("")) {
                        genderText.setText(RootActivityImpl.userInfo.getGender());
                    }

                    genderText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            genderPending = true;
                            // The picker stays INVISIBLE; the visible text view opens it via
                            // performClick after setting the pending flag.
                            genderPicker.performClick();
                        }
                    });

                    // Each attribute value box is 54.7% of the screen width wide and 22% of the
                    // attribute background height tall. A 400 px background gives 88 px rows, so
                    // four rows use 88% of it below the 7.2% top offset.
                    FrameLayout.LayoutParams textParam = new FrameLayout.LayoutParams(
                            (int) (rootActivity.getScreenWidth() * 0.547), (int) (sectionBitmap.getHeight() * 0.22));
                    textParam.gravity = Gravity.END;
                    textParam.rightMargin = paddingRight;
                    genderText.setLayoutParams(textParam);
                    sexLayout.addView(genderText);
                    section3.addView(sexLayout);

                    // In this case a work picker takes the second row instead of the age picker;
                    // the two never appear together.
                    if (rootActivity.hasPendingRequest && languageCode.equals("ja")) {
                        FrameLayout workLayout = new FrameLayout(getActivity());
                        LinearLayout.LayoutParams paramsWork = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        workLayout.setLayoutParams(paramsWork);
                        workLayout.setBackground(null);

                        String[] work_arr = resources.getStringArray(R.array.array_work);
                        final ArrayList<String> work_list = new ArrayList<>(Arrays.asList(work_arr));
                        workPicker = BitmapScaler.createSpinner(getActivity(), work_list);
                        workPicker.set_title(titleString);
                        workPicker.set_cancelable(true);
                        AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                // Same guard as gender. A selection after a tap stores the work
                                // label and sends "update_work" with it under WORK.
                                if (!SettingFragment.this.workPending) return;

                                workPending = false;
                                String selectedWork = work_list.get(position);
                                workText.setText(selectedWork);
                                RootActivityImpl.userInfo.setWork(selectedWork);

                                Bundle bundle = new Bundle();
                                bundle.putString("WORK", selectedWork);
                                SettingFragment.this.fragmentListener.handleAppCommand(fragmentTag, "update_work", bundle);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        };
                        workPicker.setOnItemSelectedListener(workListener);
                        workPicker.setOnItemSelectedEvenIfUnchangedListener(workListener);
                        workPicker.setVisibility(View.INVISIBLE);

                        workText = new TextView(getActivity());
                        workText.setTextColor(Color.BLACK);
                        workText.setTextSize(16 * rootActivity.getScale());
                        workText.setHint(text2);
                        workText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                        workText.setPadding(padding, 0, 0, 0);

                        if (RootActivityImpl.userInfo.getWork() != null && !RootActivityImpl.userInfo.getWork().equals("")) {
                            workText.setText(RootActivityImpl.userInfo.getWork());
                        }

                        workText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                workPending = true;
                                workPicker.performClick();
                            }
                        });

                        FrameLayout.LayoutParams textParam2 = new FrameLayout.LayoutParams(
                                (int) (rootActivity.getScreenWidth() * 0.547), (int) (sectionBitmap.getHeight() * 0.22));
                        textParam2.gravity = Gravity.END;
                        textParam2.rightMargin = paddingRight;
                        workText.setLayoutParams(textParam2);
                        workLayout.addView(workText);
                        section3.addView(workLayout);
                    } else {
                        FrameLayout ageLayout = new FrameLayout(getActivity());
                        LinearLayout.LayoutParams paramsAge = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        ageLayout.setLayoutParams(paramsAge);
                        ageLayout.setBackground(null);
                        final String[] age_array = resources.getStringArray(R.array.array_age_attr);
                        final ArrayList<String> age_arr = new ArrayList<>(Arrays.asList(age_array));
                        agePicker = BitmapScaler.createSpinner(getActivity(), age_arr);
                        agePicker.set_title(titleString);
                        agePicker.set_cancelable(true);
                        AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Same guard as gender. A selection after a tap stores the age
                                // label and sends "update_age" with it under AGE.
                                if (!agePending) return;

                                agePending = false;
                                String selectedAge = age_arr.get(position);
                                ageText.setText(selectedAge);
                                RootActivityImpl.userInfo.setAge(selectedAge);

                                Bundle bundle = new Bundle();
                                bundle.putString("AGE", selectedAge);
                                SettingFragment.this.fragmentListener.handleAppCommand(fragmentTag, "update_age", bundle);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        };
                        agePicker.setOnItemSelectedListener(ageListener);
                        agePicker.setOnItemSelectedEvenIfUnchangedListener(ageListener);
                        agePicker.setVisibility(View.INVISIBLE);

                        ageText = new TextView(getActivity());
                        ageText.setTextColor(Color.BLACK);
                        ageText.setTextSize(16 * rootActivity.getScale());
                        ageText.setHint(text2);
                        ageText.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                        ageText.setPadding(padding, 0, 0, 0);

                        if (RootActivityImpl.userInfo.getAge() != null && !RootActivityImpl.userInfo.getAge().equals("")) {
                            ageText.setText(RootActivityImpl.userInfo.getAge());
                        }

                        ageText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                agePending = true;
                                agePicker.performClick();
                            }
                        });

                        FrameLayout.LayoutParams textParam4 = new FrameLayout.LayoutParams(
                                (int) (rootActivity.getScreenWidth() * 0.547), (int) (sectionBitmap.getHeight() * 0.22));
                        textParam4.gravity = Gravity.END;
                        textParam4.rightMargin = paddingRight;
                        ageText.setLayoutParams(textParam4);
                        ageLayout.addView(ageText);
                        section3.addView(ageLayout);
                    }

                    // Attribute 1
                    FrameLayout act1Layout = new FrameLayout(getActivity());
                    LinearLayout.LayoutParams paramAct1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    act1Layout.setLayoutParams(paramAct1);
                    act1Layout.setBackground(null);
                    TextView attr1Label = new TextView(getActivity());
                    attr1Label.setTextColor(Color.rgb(187, 187, 187));
                    attr1Label.setTextSize(16 * rootActivity.getScale());
                    attr1Label.setGravity(Gravity.CENTER_VERTICAL);
                    attr1Label.setLines(1);
                    // The label text for the first custom attribute comes from the app config and
                    // is drawn in grey at the left. The value text on the right shows the user's
                    // choice.
                    attr1Label.setText(RootActivityImpl.appConfig.getAttr1Title());
                    FrameLayout.LayoutParams textParams5 = new FrameLayout.LayoutParams(
                            (int) (rootActivity.getScreenWidth() * 0.5), (int) (sectionBitmap.getHeight() * 0.22));
                    textParams5.gravity = Gravity.START;
                    textParams5.leftMargin = (int) (rootActivity.getScreenWidth() * 0.039);
                    attr1Label.setLayoutParams(textParams5);
                    act1Layout.addView(attr1Label);

                    // A null item list becomes an empty picker, which then has nothing to select.
                    if (RootActivityImpl.appConfig.getAttr1Items() != null)
                        attr1Picker = BitmapScaler.createSpinner(getActivity(), RootActivityImpl.appConfig.getAttr1Items());
                    else
                        attr1Picker = BitmapScaler.createSpinner(getActivity(), new ArrayList<String>());
                    attr1Picker.set_title(titleString);
                    attr1Picker.set_cancelable(true);
                    AdapterView.OnItemSelectedListener attr1Listener = new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (!attr1Pending) return;

                            attr1Pending = false;
                            // The label is read again from the config list by position, not from a
                            // local copy, so the list must still hold that position when the
                            // selection arrives.
                            String updatedText = RootActivityImpl.appConfig.getAttr1Items().get(position);
                            attr1Text.setText(updatedText);
                            RootActivityImpl.userInfo.setAttr1(updatedText);

                            Bundle bundle = new Bundle();
                            bundle.putString("ATTR1", updatedText);
                            SettingFragment.this.fragmentListener.handleAppCommand(fragmentTag, "update_attr1", bundle);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    };
                    attr1Picker.setOnItemSelectedListener(attr1Listener);
                    attr1Picker.setOnItemSelectedEvenIfUnchangedListener(attr1Listener);
                    attr1Picker.setVisibility(View.INVISIBLE);
                    attr1Text = new TextView(getActivity());
                    attr1Text.setTextColor(Color.BLACK);
                    // The size is cut to a whole number before use, so 16 times a scale of 1.1
                    // gives 17 rather than 17.6.
                    attr1Text.setTextSize((int) (16 * rootActivity.getScale()));
                    attr1Text.setHint(text2);
                    attr1Text.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                    attr1Text.setPadding(padding, 0, 0, 0);
                    if (RootActivityImpl.userInfo.getAttr1() != null && !RootActivityImpl.userInfo.getAttr1().equals("")) {
                        attr1Text.setText(RootActivityImpl.userInfo.getAttr1());
                    }

                    attr1Text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            attr1Pending = true;
                            attr1Picker.performClick();
                        }
                    });

                    FrameLayout.LayoutParams textParam6 = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.547), (int) (sectionBitmap.getHeight() * 0.22));
                    textParam6.gravity = Gravity.END;
                    textParam6.rightMargin = paddingRight;
                    attr1Text.setLayoutParams(textParam6);
                    act1Layout.addView(attr1Text);
                    section3.addView(act1Layout);

                    // Attribute 2
                    FrameLayout act2Layout = new FrameLayout(getActivity());
                    LinearLayout.LayoutParams paramAct2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    act2Layout.setLayoutParams(paramAct2);
                    act2Layout.setBackground(null);
                    TextView attr2Label = new TextView(getActivity());
                    attr2Label.setTextColor(Color.rgb(187, 187, 187));
                    attr2Label.setTextSize((int) (16 * rootActivity.getScale()));
                    attr2Label.setGravity(Gravity.CENTER_VERTICAL);
                    attr2Label.setLines(1);
                    attr2Label.setText(RootActivityImpl.appConfig.getAttr2Title());
                    FrameLayout.LayoutParams textParams9 = new FrameLayout.LayoutParams(
                            (int) (rootActivity.getScreenWidth() * 0.5), (int) (sectionBitmap.getHeight() * 0.22));
                    textParams9.gravity = Gravity.START;
                    textParams9.leftMargin = (int) (rootActivity.getScreenWidth() * 0.039);
                    attr2Label.setLayoutParams(textParams9);
                    act2Layout.addView(attr2Label);
                    if (RootActivityImpl.appConfig.getAttr2Items() != null)
                        attr2Picker = BitmapScaler.createSpinner(getActivity(), RootActivityImpl.appConfig.getAttr2Items());
                    else
                        attr2Picker = BitmapScaler.createSpinner(getActivity(), new ArrayList<String>());
                    attr2Picker.set_title(titleString);
                    attr2Picker.set_cancelable(true);
                    AdapterView.OnItemSelectedListener attr2listener = new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Same guard as the other pickers. A selection after a tap stores the
                            // label and sends "update_attr2" with it under ATTR2.
                            if (!attr2Pending) return;

                            attr2Pending = false;
                            String updatedText = RootActivityImpl.appConfig.getAttr2Items().get(position);
                            attr2Text.setText(updatedText);
                            RootActivityImpl.userInfo.setAttr2(updatedText);

                            Bundle bundle = new Bundle();
                            bundle.putString("ATTR2", updatedText);
                            SettingFragment.this.fragmentListener.handleAppCommand(fragmentTag, "update_attr2", bundle);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    };
                    attr2Picker.setOnItemSelectedListener(attr2listener);
                    attr2Picker.setOnItemSelectedEvenIfUnchangedListener(attr2listener);
                    attr2Picker.setVisibility(View.INVISIBLE);

                    attr2Text = new TextView(getActivity());
                    attr2Text.setTextSize(16 * rootActivity.getScale());
                    attr2Text.setTextColor(Color.BLACK);
                    attr2Text.setHint(text2);
                    attr2Text.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                    attr2Text.setPadding(padding, 0, 0, 0);
                    if (RootActivityImpl.userInfo.getAttr2() != null && !RootActivityImpl.userInfo.getAttr2().equals("")) {
                        attr2Text.setText(RootActivityImpl.userInfo.getAttr2());
                    }

                    attr2Text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            attr2Pending = true;
                            attr2Picker.performClick();
                        }
                    });
                    FrameLayout.LayoutParams textParam8 = new FrameLayout.LayoutParams(
                            (int) (rootActivity.getScreenWidth() * 0.547), (int) (sectionBitmap.getHeight() * 0.22));
                    textParam8.gravity = Gravity.END;
                    textParam8.rightMargin = paddingRight;
                    attr2Text.setLayoutParams(textParam8);
                    act2Layout.addView(attr2Text);
                    section3.addView(act2Layout);
                    setting_main.addView(section3);
                }
            }
        }

        View createdFavoriteView = null;
        // Exactly one favorites block is built. With multi-shop on, it is the title, banner, shop
        // table and caption; otherwise, if the favorite view is enabled, it is a FavoriteLayout;
        // otherwise nothing.
        if (hasFavorites) {
            ImageView imgFavTitle = new ImageView(getActivity());
            File file = new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getImagePath() + "setting/setting_attribute_favtitle.png");
            Bitmap bitmapFavTitle = BitmapFactory.decodeFile(file.getAbsolutePath());
            bitmapFavTitle = scaleToDensity(bitmapFavTitle);
            imgFavTitle.setImageBitmap(bitmapFavTitle);
            LinearLayout.LayoutParams imgFavTitleParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imgFavTitleParms.gravity = Gravity.START;
            // A 10% gap above the favorites title; on a 1080 px screen this is 108 px.
            int spacing = (int)(rootActivity.getScreenWidth() * 0.1);
            imgFavTitleParms.topMargin = spacing;
            imgFavTitle.setLayoutParams(imgFavTitleParms);
            setting_main.addView(imgFavTitle);

            ImageView imgFavMulti = new ImageView(getActivity());

            File fileHis = new File( AppStorage.getInstance(rootActivity).getImagePath()
                    + "multi/multi_setting.png");
            Bitmap multiImage = BitmapFactory.decodeFile( fileHis.getAbsolutePath() );
            multiImage = scaleToDensity(multiImage);
            // Set before the favorite rows below are built, since FavoriteRow sizes its title and
            // places its divider from this value.
            multiHeight = (int) ( multiImage.getHeight() * rootActivity.getScale() );

            imgFavMulti.setImageBitmap(multiImage);
            LinearLayout.LayoutParams ImgFavMultiParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imgFavMulti.setLayoutParams(ImgFavMultiParams);
            ImgFavMultiParams.topMargin = (int) ( rootActivity.getScreenWidth() * 0.02 );
            setting_main.addView(imgFavMulti);

            imgFavMulti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // Tapping the banner opens the shop category screen through
                    // rootActivity.navigate with memberToShop set to false.
                    bundle.putBoolean("memberToShop",false);
                    rootActivity.navigate(   fragmentTag,  "move_category", bundle );
                }
            });

            ArrayList<ShopCategory> app_shops = RootActivityImpl.extraInfo.getShops();

            favoriteTable = new TableLayout(getActivity());
            if (RootActivityImpl.favoriteInfo.getFavoriteIds() != null && RootActivityImpl.favoriteInfo.getFavoriteIds().size() != 0 ) {
                // Walks the favorite ids from last to first, so table rows appear in the reverse
                // of the list order. For each id, every shop whose id matches adds a row, and the
                // shop's index in the list is passed, not its id.
                for (int i = RootActivityImpl.favoriteInfo.getFavoriteIds().size() - 1; i >= 0; --i) {
                    for (int j = 0; j < app_shops.size(); ++j) {
                        if (app_shops.get(j).getId() == ((Integer) RootActivityImpl.favoriteInfo.getFavoriteIds().get(i)).intValue()) {

                            FavoriteRow row = new FavoriteRow(getActivity());
                            favoriteTable.addView(row.createFavoriteRow(j), createCellParams(defaultWidth, defaultHeight));
                        }
                    }
                }
            }


            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            favoriteTable.setLayoutParams(params1);
            setting_main.addView(favoriteTable);

            File filePageCon = new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()
                    + "setting/setting_table_history_cell.png");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePageCon.getAbsolutePath(), options);

            ImageView imgFavTxt = new ImageView(getActivity());
            // The caption image is kept as createdFavoriteView and added after the table, so it
            // sits below the favorite rows.
            createdFavoriteView = imgFavTxt;
            Bitmap bitmapFav = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity).getImagePath() + "setting/setting_attribute_favtxt.png").getAbsolutePath());
            bitmapFav = scaleToDensity(bitmapFav);
            imgFavTxt.setImageBitmap(bitmapFav);
            LinearLayout.LayoutParams imgFavTxtParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imgFavTxtParams.topMargin = (int)(rootActivity.getScreenWidth() * 0.02);
            imgFavTxt.setLayoutParams(imgFavTxtParams);
            setting_main.addView(createdFavoriteView);
        } else if (showFavoriteView) {
            FavoriteLayout favoriteLayout = new FavoriteLayout(getActivity());
            createdFavoriteView = favoriteLayout;
            // The layout's width comes from sectionBitmap, whichever section image was decoded
            // last, and its height from bottomY, read after populate has run. FAVORITE_CHANGE
            // events reach the host through onFavoriteChanged.
            favoriteLayout.populate(rootActivity);
            favoriteLayout.setOnFavoriteChangeFrameCallbackListener(this);
            LinearLayout.LayoutParams favParams =
                    new LinearLayout.LayoutParams(sectionBitmap.getWidth(),
                            favoriteLayout.bottomY  );
            favParams.topMargin = (int) ( rootActivity.getScreenWidth() * 0.05 );
            favoriteLayout.setLayoutParams(favParams);
            setting_main.addView(createdFavoriteView);
        }

        // Notification section
        LinearLayout notif_layout =  createNotificationSection();
        LinearLayout.LayoutParams notif_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        notif_layout_params.topMargin = (int) (rootActivity.getScreenWidth() * 0.08);
        notif_layout.setLayoutParams(notif_layout_params);
        setting_main.addView(notif_layout);

        // Row 0 (FAQ) is always first and takes the top background. Rows 1, 2, 4 and 5 are added
        // only when their flags allow. Row 3 (license) is always added. Row 6 (contact) comes last
        // with the bottom background when contact is enabled.
        TableLayout setting_menu_table = new TableLayout(getActivity());
        setting_menu_table.addView(new MenuRow(getActivity()).createMenuItem(0));
        if (!rootActivity.hasPendingRequest || !languageCode.equals("ja")) {
            setting_menu_table.addView(new MenuRow(getActivity()).createMenuItem(1));
        }

        if (showGuide) {
            setting_menu_table.addView(new MenuRow(getActivity()).createMenuItem(2));
        }

        if (rootActivity.ruleEnabled) {
            setting_menu_table.addView(new MenuRow(getActivity()).createMenuItem(4));
        }

        if (rootActivity.privacyEnabled) {
            setting_menu_table.addView(new MenuRow(getActivity()).createMenuItem(5));
        }

        setting_menu_table.addView(new MenuRow(getActivity()).createMenuItem(3));
        if (RootActivityImpl.appSettings.contactEnabled) {
            setting_menu_table.addView(new MenuRow(getActivity()).createMenuItem(6));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (rootActivity.getScreenWidth() * 0.1);
        // A bottom margin of 20% of the screen width leaves space below the last menu row; on a
        // 1080 px screen this is 216 px.
        params.bottomMargin = (int) (rootActivity.getScreenWidth() * 0.2);
        setting_menu_table.setLayoutParams(params);
        setting_main.addView(setting_menu_table);
        // Attaching the finished tree only at the end means the partly built layout is never
        // shown.
        scrollFrame.addView(setting_main);
    }

    /**
     * Return a view containing the notification switch row and, if visible,
     * the transfer option rows.
     */
    private LinearLayout  createNotificationSection() {
        final LinearLayout rootNotificationLayout = new LinearLayout(getActivity());
        rootNotificationLayout.setOrientation( LinearLayout.VERTICAL );

        // The row height is 50 dp times the app scale; on a density-3.0 screen at scale 1.0 this
        // gives 150 px.
        int SWITCH_HEIGHT = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics) * rootActivity.getScale() );

        // A plain 40 dp with no app scale, used as the gap under the notification row outside
        // my-page.
        int defaultItemMargin = (int) ( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics) );

        // Notification title
        String notfTitleString = this.getResources().getString(R.string.setting_notif_tag);
        TextView notfTitle = new TextView( getContext() );
        notfTitle.setTypeface(null, Typeface.BOLD );
        notfTitle.setTextColor( Color.rgb(63, 63, 63) );
        notfTitle.setTextSize( 17 * rootActivity.getScale() );
        notfTitle.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 17);
        notfTitle.setText( notfTitleString );
        // A left margin of 20 dp and a bottom margin of 5 dp for the section title.
        int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        lParams.leftMargin = leftMargin;
        lParams.bottomMargin = marginBottom;
        notfTitle.setLayoutParams( lParams );
        rootNotificationLayout.addView( notfTitle );

        // Notification display toggle
        String notfString = this.getResources().getString(R.string.setting_notif_placeholder);

        SwitchRow notificationSwitch = new SwitchRow(getActivity());
        // Type 1 builds the on/off switch row; type 0, used for the transfer rows, builds an arrow
        // row.
        notificationSwitch.configure( notfString, 1 );
        // labelView is a private field of the inner SwitchRow class, which the outer class may
        // reach directly in Java.
        notificationSwitch.labelView.setTextColor( Color.rgb(187, 187, 187) );
        // In the my-page flow the gap under the switch is 20 dp; otherwise it is the 40 dp
        // default.
        if (rootActivity.isMypageRequested) {
            marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        } else {
            marginBottom = defaultItemMargin;
        }
        lParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, SWITCH_HEIGHT );
        lParams.bottomMargin = marginBottom;
        notificationSwitch.setLayoutParams( lParams );
        rootNotificationLayout.addView( notificationSwitch );


        // Transfer options
        if (transcodeVisible) {
            // Change transfer code
            String transcodeChangeString = this.getResources().getString( R.string.setting_transcode_change_tag );
            // Both transfer rows are arrow rows. Their clicks go to fragmentListener.navigate with
            // "move_settingtrans" and "move_transfer" and no bundle.
            final SwitchRow transcodeChangeSwitch = new SwitchRow( getActivity() );
            transcodeChangeSwitch.configure( transcodeChangeString, 0 );
            transcodeChangeSwitch.labelView.setTextColor( Color.rgb( 62, 62, 62) );
            transcodeChangeSwitch.setOnClickListener(new  View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentListener.navigate(fragmentTag, "move_settingtrans", null);
                }
            });
            lParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, SWITCH_HEIGHT );
            transcodeChangeSwitch.setLayoutParams( lParams );
            rootNotificationLayout.addView( transcodeChangeSwitch );

            // Transfer code
            String transcodeString = this.getResources().getString(R.string.setting_transcode_tag);
            final  SwitchRow transcodeSwitch = new SwitchRow( getActivity() );
            transcodeSwitch.configure( transcodeString, 0 );
            transcodeSwitch.labelView.setTextColor( Color.rgb(62, 62, 62) );
            transcodeSwitch.setOnClickListener(new  View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentListener.navigate(fragmentTag, "move_transfer", null);
                }
            });
            lParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, SWITCH_HEIGHT );
            transcodeSwitch.setLayoutParams( lParams );
            rootNotificationLayout.addView( transcodeSwitch );


        }

        return rootNotificationLayout;
    }

    /**
     * Returns the URI stored by the last updateProfileImage call, or null if none has been stored.
     */
    public Uri getImageUri() {
        Uri uri = null;
        if (imageUri != null) {
            uri = imageUri;
        }
        return uri;
    }

    /**
     * Writes the number to the shared userInfo and to the local field, so both hold the same
     * value.
     */
    public void setUserNumber(int n) {
        RootActivityImpl.userInfo.setUserNumber(n);
        userNumber = n;
    }

    /**
     * Needs the profile area to have been built, since profileImage is set only there. A bitmap
     * wider than the screen is scaled to the screen width first. The height check then runs on
     * that result, so both limits end up met.
     */
    public void updateProfileImage(Bitmap bitmap, Uri uri) {
        if (bitmap.getWidth() > rootActivity.getScreenWidth()) {
            // The factor is computed in floating point, so a bitmap wider than the screen is
            // scaled down to fit; the same holds for the height check.
            float s = (rootActivity.getScreenWidth() / bitmap.getWidth());
            bitmap =  BitmapScaler.scaleBitmap(bitmap ,bitmap.getWidth()*s, bitmap.getHeight()*s);
        }
        if (bitmap.getHeight() > rootActivity.getScreenHeight()) {
            float s = (rootActivity.getScreenHeight() / bitmap.getHeight());
            bitmap =  BitmapScaler.scaleBitmap(bitmap ,bitmap.getWidth()*s, bitmap.getHeight()*s);
        }
        profileImage.setImageBitmap(bitmap);
        profileImage.invalidate();
        imageUri = uri;

        // The command is sent after imageUri is stored, so a host reading getImageUri when
        // handling it gets the new URI.
        this.fragmentListener.handleAppCommand(fragmentTag, "setting_img_regist", null);
    }

    /**
     * The id "maintenance" passes a maintenance command to the host. An id matching settingImageId
     * fills the header image. Any other id is taken as the profile image, scaled by the app scale
     * and set on the main thread.
     */
    @Override
    public void onImageLoaded(final Bitmap bitmap, String id) {
        if (id.equals("maintenance")) {
            this.fragmentListener.handleAppCommand(fragmentTag, "maintenance", null);
        } else if (settingImageId == id && settingImage != null) {
            settingImage.setImageBitmap( bitmap );
        } else {
            final Bitmap scaled = BitmapScaler.scaleBitmap(
                    bitmap, bitmap.getWidth() * rootActivity.getScale(),
                    bitmap.getHeight() * rootActivity.getScale());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run () {
                    // profileImage stays null when the profile area was not built, so the result
                    // is then dropped.
                    if( profileImage != null ) {
                        profileImage.setImageBitmap(scaled);
                    }
                }
            });
        }
    }

    @Override
    public void onFavoriteChanged(Bundle args ) {
        // Forwards the FavoriteLayout's bundle to the host unchanged under FAVORITE_CHANGE.
        this.fragmentListener.handleAppCommand(fragmentTag, "FAVORITE_CHANGE", args);
    }

    /**
     * Gives the birthday row the same look as a stored birthday: bold, 30 times the scale,
     * disabled, arrow hidden. It changes only the views; the dialog guard in the click listener
     * reads userInfo, not this text.
     */
    public void setBirthday(String birthday) {
        birthdayText.setText(birthday);
        birthdayText.setTextColor(Color.BLACK);
        birthdayText.setTypeface(null, Typeface.BOLD);
        float font_size = 30 *  rootActivity.getScale();
        birthdayText.setTextSize(font_size);
        birthdayText.setEnabled(false);
        birthdayArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs before onCreateView, so all flags and languageCode are set before the background thread
     * can call buildLayout.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTag = "SettingFragment";
        rootActivity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        hasAttributes = RootActivityImpl.appConfig.hasAttributes();
        showFavoriteView = RootActivityImpl.appConfig.isFavoriteViewEnabled();
        hasFavorites = RootActivityImpl.appConfig.isMultiShopEnabled();
        showGuide = RootActivityImpl.appConfig.isGuideEnabled();
        // A transfer_visible value of "0" hides the two transfer rows.
        if( rootActivity.getResources().getString( R.string.transfer_visible ).equals( "0" ) ) {
            transcodeVisible = false;
        }
        if(RootActivityImpl.appSettings.featureEnabled) featureEnabled = true;
        if(RootActivityImpl.appSettings.subFeatureEnabled) subFeatureEnabled = true;

        // The loading dialog opened here is closed in the main-thread block posted by run, after
        // buildLayout finishes.
        rootActivity.showLoadingDialog(true);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Until this runs, languageCode is empty, so every "ja" check in buildLayout is false.
        languageCode = AppStorage.getInstance(rootActivity).getLanguage(rootActivity.appId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A retained layout is first detached from its old parent so that it can be returned again
		// without a parent conflict.
		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup)rootLayout.getParent();
			if (parent != null)
				parent.removeView(rootLayout);

            // With multi-shop favorites the old layout is discarded and a fresh one is built, so
            // the table shows the current favorites. Without them the retained layout is returned
            // as it was.
            if (hasFavorites) {
                rootLayout.removeAllViews();
                rootLayout = null;
                rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                        R.layout.fragment_setting, container, false );
                rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));
                new Thread(this).start();
                // imageLoader is assigned in this same main-thread call, so it is ready before the
                // posted buildLayout can run, even though the thread starts first.
                imageLoader = new ImageLoader(getActivity());
                imageLoader.setListener(this);
            }
            return rootLayout;
		}
		// With no retained layout, a new one is inflated and built, including on a restore from
		// saved state.
		if (rootLayout == null) {
			// Inflated with no parent, so the layout params from the XML root are not applied.
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_setting, null );
            rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));

            imageLoader = new ImageLoader(getActivity());
            imageLoader.setListener(this);
            new Thread(this).start();
		}
		return rootLayout;
	}

	// Screen release processing
    @Override
    public void onDestroy() {
        // Clearing and dropping the layout here makes the next onCreateView inflate and build it
        // again.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    /**
     * Each time the screen comes back, it clears the activity's pending load, sets the header and
     * footer highlight from the positions held by the base fragment, and shows the footer for this
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (rootActivity != null ) {
            rootActivity.clearPendingLoad();
            rootActivity.callCount = 10;
            if (rootActivity.headerFragment != null) {
                // Update menu highlight state
                if (headerPosition >= 0) {
                    rootActivity.headerFragment.selectButton(headerPosition, 0);
                    rootActivity.headerFragment.selectButtonText(headerPosition, 0);
                } else {
                    rootActivity.headerFragment.clearButtons(0);
                    rootActivity.headerFragment.clearButtonTexts(0);
                }

                if (footerPosition >= 0) {
                    rootActivity.headerFragment.selectButton(footerPosition, 1);
                    rootActivity.headerFragment.selectButtonText(footerPosition, 1);
                } else {
                    rootActivity.headerFragment.clearButtons(2);
                    rootActivity.headerFragment.clearButtonTexts(2);
                }
            }

            if (rootActivity.footerFragment != null) {
                rootActivity.showFooterDialog("SETTING,", (NavigationButton) null);
                rootActivity.setFooterVisible(true);
            }
        }

    }

	/**
	 * Runs on the thread started in onCreateView. The 400 ms sleep delays the build, and the work
	 * is then posted to the main looper because buildLayout creates views.
	 */
	@Override
	public void run() {
	    try {
	    	Thread.sleep( 400 );
	    	// Setting Layout setup
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
                    // Skips the build if the fragment was detached during the delay, when
                    // getActivity returns null.
                    if (getActivity() == null) return;
                    buildLayout();
                    rootActivity.showLoadingDialog( false );
                    // Analytics screen view
                    rootActivity.sendScreenView( getActivity()
                    .getString( R.string.ga_setting ) );
                    // After the build it records the screen view using the ga_setting string and
                    // shows the header when a header fragment exists.
                    if( rootActivity != null &&
                    rootActivity.headerFragment != null ) {
                        rootActivity.setHeaderVisible(true);
                    }
                }
	    	});

	    } catch ( Exception e ) {
	    }
	}

    // Setting row with a label and either an arrow or an on/off switch
    public class SwitchRow extends FrameLayout {
        /**
         * onDrawable and offDrawable are the switch backgrounds for the on and off states. The
         * listener swaps between them when the bar is released.
         */
        private Drawable onDrawable, offDrawable;
        private SeekBar switchBar;
        private TextView labelView;

        public SwitchRow(Context context) {
            super(context);
        }

        /**
         * Must be called once, right after construction; it adds the label and then either an
         * arrow or the switch. Type 0 gives an arrow; any other value gives the switch.
         */
        public void configure(String labelText, int type) {
            float generalScale = rootActivity.getDesignRatio() * rootActivity.getScale();
            int LABEL_COLOR = Color.rgb( 239, 59, 50);

            setBackgroundResource( R.drawable.favorite_table_bg );


            labelView = new TextView( getContext() );
            labelView.setTypeface(null, Typeface.BOLD );
            labelView.setTextColor( LABEL_COLOR );
            labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            labelView.setTextSize( 14 * rootActivity.getScale() );
            labelView.setText( labelText );
            LayoutParams lParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
            lParams.leftMargin = (int) (rootActivity.getScreenWidth() * 0.039) ;
            labelView.setLayoutParams( lParams );
            addView( labelView);

            if( type == 0 ) {
                Bitmap arrowDrawable = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()
                        + "shop/infoIcon_arrow.png").getAbsolutePath());
                ImageView arrow = new ImageView( getActivity() );
                arrow.setImageBitmap( arrowDrawable );
                int widthValueDP = 15;
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthValueDP, displayMetrics);
                LayoutParams lP4 = new LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
                lP4.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                lP4.rightMargin = (int) (25 * generalScale);
                arrow.setLayoutParams(lP4);
                addView( arrow );
            } else {
                Bitmap backgroundWrapperBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()
                        + "setting/setting_switch_bg.png").getAbsolutePath());
                if (rootActivity.getScale() != 1.0f) {
                    backgroundWrapperBitmap = BitmapScaler.scaleBitmap(
                            backgroundWrapperBitmap, backgroundWrapperBitmap.getWidth() * rootActivity.getScale(), backgroundWrapperBitmap.getHeight() * rootActivity.getScale());
                }
                onDrawable = new BitmapDrawable( getResources(), backgroundWrapperBitmap );

                // A SeekBar serves as the on/off switch. Its progress drawable is removed, so only
                // the thumb and the current background are drawn.
                switchBar = new SeekBar( getActivity() );
                // The thumb is a square 11.5% of the screen width on each side; on a 1080 px
                // screen this is 124 px.
                int width = (int) (rootActivity.getScreenWidth() * 0.115);
                Bitmap seekBarThumbBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()
                        + "setting/setting_switch_thumb.png").getAbsolutePath());
                seekBarThumbBitmap = BitmapScaler.scaleBitmap(seekBarThumbBitmap, (double) width, (double) width);
                Drawable seekBarThumb = new BitmapDrawable( getResources(), seekBarThumbBitmap);
                switchBar.setThumb( seekBarThumb );
                switchBar.setBackground( onDrawable );
                switchBar.setProgressDrawable( null );
                switchBar.setPadding( 5, 2, 5, 6 );
                switchBar.setThumbOffset(10);

                // Off state background and initial state
                Bitmap offDrawableBitmap = BitmapFactory.decodeFile( new File( AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()
                        + "setting/setting_switch_bg_off.png").getAbsolutePath());
                offDrawable = new BitmapDrawable( getResources(), offDrawableBitmap );
                // The starting position and background follow userInfo.isNewsPublish: full for on,
                // zero for off.
                if( RootActivityImpl.userInfo.isNewsPublish() ) {
                    switchBar.setProgress( switchBar.getMax() );
                    switchBar.setBackground( onDrawable );
                } else {
                    switchBar.setProgress( 0 );
                    switchBar.setBackground( offDrawable );

                }

                switchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Bundle bundle = new Bundle();
                        // On release the thumb snaps to the nearer end. With SeekBar's default max
                        // of 100, progress 49 snaps to off and 50 snaps to on, since 50 is not
                        // below 50.0. The new state is stored in userInfo and sent as
                        // PUBLISH_UPDATE with NEWS_PUBLISH set to 0 or 1.
                        if( switchBar.getProgress() < switchBar.getMax() / 2.0 ) {
                            RootActivityImpl.userInfo.setNewsPublish( false );
                            switchBar.setProgress( 0 );
                            bundle.putInt("NEWS_PUBLISH",0);
                            switchBar.setBackground( offDrawable );
                        } else {
                            RootActivityImpl.userInfo.setNewsPublish( true );
                            switchBar.setProgress( switchBar.getMax() );
                            bundle.putInt("NEWS_PUBLISH",1);
                            switchBar.setBackground( onDrawable );
                        }

                        SettingFragment.this.fragmentListener.handleAppCommand(fragmentTag, "PUBLISH_UPDATE", bundle);

                    }

                });

                // The switch takes the exact size of the scaled background bitmap and sits at the
                // right, inset by 25 design units.
                FrameLayout.LayoutParams lP2 = new FrameLayout.LayoutParams( backgroundWrapperBitmap.getWidth(), backgroundWrapperBitmap.getHeight() );
                lP2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                lP2.leftMargin = (int) (450 * generalScale);
                lP2.rightMargin = (int) (25 * generalScale);
                switchBar.setLayoutParams( lP2 );
                addView(switchBar);
            }
        }

    }

    // Setting menu item creation and action
    private class MenuRow extends TableRow {
        public MenuRow( Context context ) {
            super( context );
        }

        /**
         * currentRow picks the icon, background, title and click target; the row returns itself so
         * it can be added to the table. Only 0 to 6 are handled; any other value leaves file null,
         * which fails at the decode below.
         */
        private TableRow createMenuItem( int currentRow ) {
            float ratio = rootActivity.getDesignRatio() * rootActivity.getScale();
            File file = null;
            String title = "";

            // All three backgrounds are decoded on every call, though only one is used per row.
            Bitmap backgroundBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()+"setting/stting_cell_bg_top.png").getAbsolutePath());
            BitmapDrawable topDrawable = new BitmapDrawable(getResources(), backgroundBitmap);

            backgroundBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()+"setting/stting_cell_bg_center.png").getAbsolutePath());
            BitmapDrawable middleDrawable = new BitmapDrawable(getResources(), backgroundBitmap);

            backgroundBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()+"setting/stting_cell_bg_bottom.png").getAbsolutePath());
            BitmapDrawable bottomDrawable = new BitmapDrawable(getResources(), backgroundBitmap);

            // Row 0 takes the top background and row 6 the bottom one; all others take the middle.
            // The table order in buildLayout relies on this, with FAQ first and contact last.
            switch ( currentRow ) {
                // How to use
                case 1:
                    file = new File( AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()
                            + "setting/setting_icon_howto.png");
                    setBackground(middleDrawable);
                    title = resources.getString(R.string.setting_howto_app);
                    break;
                //FAQ
                case 0:
                    file = new File( AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()
                            + "setting/setting_icon_faq.png");
                    setBackground(topDrawable);
                    title = resources.getString(R.string.setting_table_faq);
                    break;
                case 2:
                    file = new File( AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()
                            + "setting/setting_icon_guide.png");
                    setBackground(middleDrawable);
                    title = resources.getString(R.string.app_guide);
                    break;

                case 3:
                    file = new File( AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()
                            + "setting/setting_icon_license.png");
                    setBackground(middleDrawable);
                    title = resources.getString(R.string.app_license);
                    break;

                case 4:
                    file = new File( AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()
                            + "setting/setting_icon_rules.png");
                    setBackground(middleDrawable);
                    title = resources.getString(R.string.setting_rule);
                    break;

                case 5:
                    file = new File( AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()
                            + "setting/setting_icon_privacy.png");
                    setBackground(middleDrawable);
                    title = resources.getString(R.string.setting_privacy);
                    break;

                case 6:
                    file = new File( AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath()
                            + "setting/setting_icon_contact.png");
                    setBackground(bottomDrawable);
                    title = resources.getString(R.string.app_contact);
                    break;
            }
            // The icon padding is 20 design units and the title gap is 30; with a ratio of 0.5
            // these are 10 px and 15 px.
            int padding = (int) (20 * ratio);
            ImageView menuIcon = new ImageView(getActivity());
            menuIcon.setScaleType( ImageView.ScaleType.CENTER_CROP );
            Bitmap iconBitmap = BitmapFactory.decodeFile( file.getAbsolutePath() );
            if (rootActivity.getScale() != 1.0f) {
                iconBitmap = BitmapScaler.scaleBitmap(
                        iconBitmap, iconBitmap.getWidth()*rootActivity.getScale(), iconBitmap.getHeight()*rootActivity.getScale());
            }
            menuIcon.setImageBitmap(iconBitmap);
            menuIcon.setPadding(padding, padding, padding, padding);

            TextView menuTitle = new TextView( getActivity() );
            // The size is cut to a whole number first, so 15 times a scale of 1.1 gives 16.
            float font_size = (int) (15 * rootActivity.getScale());

            menuTitle.setTextSize(font_size);
            menuTitle.setTypeface(null, Typeface.BOLD);
            menuTitle.setGravity( Gravity.CENTER_VERTICAL );
            menuTitle.setTextColor( Color.parseColor("#5b5b5a") );
            menuTitle.setMaxLines( 1 );
            menuTitle.setText(title);

            TableRow.LayoutParams tParams = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT );
            tParams.gravity = Gravity.CENTER_VERTICAL;
            addView(menuIcon, tParams);
            tParams = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            tParams.leftMargin = (int) (30 * ratio);
            addView(menuTitle, tParams);

            final int kind = currentRow;
            setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v ) {
                    Bundle bundle;
                    // Rows other than 0 map straight to a screen. Row 1 prefers the server how-to
                    // URL when it is non-empty. The final else handles row 6, contact.
                    if (kind != 0) {
                        if (kind == 1) {
                            // Open the server-specified url if such property exists
                            if (RootActivityImpl.accountSettings.howtoUrl != null && RootActivityImpl.accountSettings.howtoUrl.length() > 0) {
                                bundle = new Bundle();
                                bundle.putString("MOVE_URL", RootActivityImpl.accountSettings.howtoUrl);
                                bundle.putString("ACCESS", "1");
                                bundle.putString("SETTING", "1");
                                SettingFragment.this.fragmentListener.navigate(fragmentTag, "move_web", bundle);
                            } else {
                                SettingFragment.this.fragmentListener.navigate(fragmentTag, "move_howto", null);
                            }
                        } else if (kind == 2) {
                            SettingFragment.this.fragmentListener.navigate(fragmentTag, "move_guide", null);
                        } else if (kind == 4) {
                            SettingFragment.this.fragmentListener.navigate(fragmentTag, "move_rule", null);
                        } else if (kind == 5) {
                            SettingFragment.this.fragmentListener.navigate(fragmentTag, "move_privacy", null);
                        } else if (kind == 3) {
                            SettingFragment.this.fragmentListener.navigate(fragmentTag, "move_license", null);
                        } else {
                            SettingFragment.this.fragmentListener.navigate(fragmentTag, "move_contact", null);
                        }
                    } else {
                        // In the my-page flow, FAQ opens the web view with previousScreenId as the
                        // URL and no SETTING flag. Otherwise a non-empty faqUrl is preferred over
                        // the built-in FAQ screen.
                        if (rootActivity.isMypageRequested) {
                            bundle = new Bundle();
                            bundle.putString("MOVE_URL", rootActivity.previousScreenId);
                            bundle.putString("ACCESS", "1");
                            SettingFragment.this.fragmentListener.navigate(fragmentTag, "move_web", bundle);
                        } else {
                            // Open the server-specified url if such property exists
                            if (RootActivityImpl.accountSettings.faqUrl != null && RootActivityImpl.accountSettings.faqUrl.length() > 0) {
                                bundle = new Bundle();
                                bundle.putString("MOVE_URL", RootActivityImpl.accountSettings.faqUrl);
                                bundle.putString("ACCESS", "1");
                                bundle.putString("SETTING", "1");
                                SettingFragment.this.fragmentListener.navigate(fragmentTag, "move_web", bundle);
                            } else {
                                SettingFragment.this.fragmentListener.navigate(fragmentTag, "move_faq", null);
                            }
                        }
                    }
		    }
		}); 
            return this;
        }
	}

    // Favorite shop row
    private class FavoriteRow extends TableRow {
        /**
         * Decoded again for each row, from the shared common_line.png.
         */
        Bitmap lineBitmap;
        public FavoriteRow(Context context) {
            super(context);
        }

        /**
         * The argument is an index into extraInfo.getShops(), not a shop id. multiHeight must
         * already be set, which buildLayout does before building the favorite rows.
         */
        private TableRow createFavoriteRow(int shopId) {
            float ratio = rootActivity.getDesignRatio() * rootActivity.getScale();

            FrameLayout frameLayout = new FrameLayout(getActivity());

            // title
            TextView title = new TextView(getActivity());
            // The title takes the full screen width and multiHeight in height, and ends with an
            // ellipsis when the shop name does not fit on one line.
            FrameLayout.LayoutParams lparam = new FrameLayout.LayoutParams(
                    (int) rootActivity.getScreenWidth(), (int) multiHeight
            );
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setLayoutParams(lparam);
            title.setSingleLine();
            title.setBackgroundColor(Color.parseColor("#FFFFFF"));
            title.setGravity(Gravity.CENTER_VERTICAL);
            int pad = (int) (10 * ratio);
            title.setPadding((int) (rootActivity.getScreenWidth() * 0.045), pad, (int) (15 * ratio), pad);
            title.setTextColor(Color.rgb(187, 187, 187));
            title.setTextSize(14 * rootActivity.getScale());
            title.setText(RootActivityImpl.extraInfo.getShops().get(shopId).getName());

            frameLayout.addView(title);

            lineBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(rootActivity.getApplicationContext()).getCommonPath() + "common/common_line.png").getAbsolutePath());
            // Off scale 1.0, the line is stretched to the full screen width and only its height
            // follows the scale.
            if (rootActivity.getScale() != 1.0f) {
                lineBitmap = BitmapScaler.scaleBitmap(
                        lineBitmap, rootActivity.getScreenWidth(), lineBitmap.getHeight() * rootActivity.getScale());
            }

            ImageView line = new ImageView(getActivity());
            line.setImageBitmap(lineBitmap);
            line.setScaleType(ImageView.ScaleType.FIT_XY);

            FrameLayout.LayoutParams lparam2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, (int) (2 * ratio)
            );
            lparam2.gravity = Gravity.LEFT | Gravity.TOP;
            // Placing the 2-design-unit line at multiHeight from the top puts it just under the
            // title, as a row divider.
            lparam2.topMargin = (int) ( multiHeight );
            line.setLayoutParams(lparam2);
            frameLayout.addView(line);

            addView(frameLayout);

            return this;
        
        }
    }

}
