package jp.gartador.uesugishika.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.favorite.NavigationButton;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * The header bar: a left button, the title and a right button, above the screens (added by the
 * activity into R.id.header under the tag "fragment_navigation").
 *
 * Each side has a button type and a style, both ints that the screens set in onResume:
 * <ul>
 * <li>The type is a {@link NavigationButton.ButtonType} value (0 NONE, 1 MENU, 2 BACK, 3 CANCEL,
 * 4 MEMBER, 5 CLOSE, 6 ADD, 7 DONE, 8 TRANSPARENT, 9 SETTING, 10 MYPAGE), the same numbers the
 * activity hands to screens as LEFT_NAVIGATION / RIGHT_NAVIGATION; the built screens set 0 to 5.
 * It picks the icon (nav_icon_&lt;name&gt;.png) and the word shown when the icon file is missing.
 * NONE and TRANSPARENT show no button.</li>
 * <li>The style is read as a View visibility for the button's image: View.INVISIBLE (4) shows the
 * button as its word only (the screens' "hide the header image"), View.GONE (8) hides the button,
 * and any other value shows the image.</li>
 * </ul>
 * A click sends the button's type to the activity's command hub as
 * handleAppCommand("NavigationFragment", "navigation_custom", type): the hub's branch for the
 * header's buttons, whose ids are the ButtonType values (1 toggles the drawer, 2 and 3 go back,
 * 4 opens the member screen, 5 goes back to the top, 9 settings, 10 my page).
 *
 * Button groups (selectButton and the others): group 0 is this bar's own buttons, index 0 the left
 * one and 1 the right one; any other group is the footer's items, passed on to the activity's
 * footerFragment.
 *
 * Images come from the unpacked template through AppStorage: nav_bar_bg.png (bar background; the
 * bar takes its height at the screen's width) and the icons, looked up in the template's language
 * folder, its common folder and the common omiseapp/ folder. A missing file draws nothing: the
 * bar keeps a plain colour and the button keeps its word.
 */
public class NavigationController extends Fragment {

    /** The screen name under which the activity's hub handles this bar's buttons. */
    private static final String SCREEN_NAME = "NavigationFragment";
    /** The hub command for a header button; its parameter is the button type (Integer). */
    private static final String COMMAND_BUTTON = "navigation_custom";

    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int GROUP_HEADER = 0;

    /**
     * Types 0 and 8 show no button and ignore clicks.
     */
    private static final int TYPE_NONE = NavigationButton.ButtonType.NAVIGATION_BUTTON_NONE.getValue();
    private static final int TYPE_TRANSPARENT = NavigationButton.ButtonType.NAVIGATION_BUTTON_TRANSPARENT.getValue();

    /** Bar colour and text colours used when the template has no bar image. */
    private static final int BAR_COLOR = Color.rgb(0x2B, 0x3A, 0x4A);
    private static final int TEXT_COLOR = Color.WHITE;
    private static final int SELECTED_TEXT_COLOR = Color.rgb(0xFF, 0xD5, 0x4F);

    private RootActivityImpl rootActivity;

    private boolean visible = true;
    /**
     * Until a screen sets them, the left side shows MENU and the right side shows nothing.
     */
    private final int[] buttonTypes = {
            NavigationButton.ButtonType.NAVIGATION_BUTTON_MENU.getValue(), TYPE_NONE};
    private final int[] buttonStyles = {View.VISIBLE, View.VISIBLE};
    /**
     * Selection dims the icon or fills the frame, while the text highlight only changes the word
     * colour, so the two are kept apart.
     */
    private final boolean[] buttonSelected = new boolean[2];
    private final boolean[] textSelected = new boolean[2];

    private View rootView;
    private TextView titleView;
    private final Button[] buttons = new Button[2];

    /** Decoded template images by path; a null value records a missing file. */
    private final Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
    /** Bar background scale (screen width / image width), or 0 when there is no bar image. */
    private float barScale;
    /**
     * The title and the word buttons use this colour; renderBar takes it from the template when
     * there is a bar image.
     */
    private int barTextColor = TEXT_COLOR;

    public void setRootActivity(RootActivityImpl rootActivity) {
        this.rootActivity = rootActivity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A rootActivity set through setRootActivity is kept over the attaching context.
        if (rootActivity == null && context instanceof RootActivityImpl) {
            rootActivity = (RootActivityImpl) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.header_navigation, container, false);
        titleView = (TextView) rootView.findViewById(R.id.nav_header_title);
        buttons[LEFT] = (Button) rootView.findViewById(R.id.nav_header_left_button);
        buttons[RIGHT] = (Button) rootView.findViewById(R.id.nav_header_right_button);
        titleView.setText(R.string.app_name);
        for (int side = LEFT; side <= RIGHT; side++) {
            // Copied into a final local so that each listener keeps its own side.
            final int clickedSide = side;
            buttons[side].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(clickedSide);
                }
            });
        }
        // Applies any type, style or visibility that was set before the view existed.
        render();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        titleView = null;
        // Nulled so the setters only store their values until the next view is built.
        buttons[LEFT] = null;
        buttons[RIGHT] = null;
    }

    /** Shows or hides the bar (GONE, so the content below moves up). */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (rootView != null) {
            rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Reads the template images again and redraws the bar. */
    public void refresh() {
        // Drops both cached hits and recorded misses, so files added or replaced since then are
        // read again.
        imageCache.clear();
        render();
    }

    public void setLeftButtonType(int type) {
        // Stored even without a view; renderButton then does nothing and render applies the value
        // later.
        buttonTypes[LEFT] = type;
        renderButton(LEFT);
    }

    public void setRightButtonType(int type) {
        buttonTypes[RIGHT] = type;
        renderButton(RIGHT);
    }

    public void setLeftButtonStyle(int style) {
        buttonStyles[LEFT] = style;
        renderButton(LEFT);
    }

    public void setRightButtonStyle(int style) {
        buttonStyles[RIGHT] = style;
        renderButton(RIGHT);
    }

    /** Marks button index of group selected (the others of the group not). */
    public void selectButton(int index, int group) {
        // Any group other than 0 means the footer, where index is the slot and -1 clears it.
        if (group != GROUP_HEADER) {
            selectFooterItem(index);
            return;
        }
        for (int side = LEFT; side <= RIGHT; side++) {
            // Only the button at index is selected; an index other than 0 or 1 deselects both.
            buttonSelected[side] = (side == index);
            renderButton(side);
        }
    }

    /** Highlights the word of button index of group (the others of the group not). */
    public void selectButtonText(int index, int group) {
        if (group != GROUP_HEADER) {
            selectFooterItem(index);
            return;
        }
        for (int side = LEFT; side <= RIGHT; side++) {
            textSelected[side] = (side == index);
            renderButton(side);
        }
    }

    /** Clears the selection of every button of group. */
    public void clearButtons(int group) {
        if (group != GROUP_HEADER) {
            selectFooterItem(-1);
            return;
        }
        for (int side = LEFT; side <= RIGHT; side++) {
            buttonSelected[side] = false;
            renderButton(side);
        }
    }

    /** Clears the word highlight of every button of group. */
    public void clearButtonTexts(int group) {
        if (group != GROUP_HEADER) {
            selectFooterItem(-1);
            return;
        }
        for (int side = LEFT; side <= RIGHT; side++) {
            textSelected[side] = false;
            renderButton(side);
        }
    }

    // ------------------------------------------------------------------------------------------

    private void selectFooterItem(int index) {
        if (rootActivity != null && rootActivity.footerFragment != null) {
            rootActivity.footerFragment.selectItem(index);
        }
    }

    private void onButtonClicked(int side) {
        int type = buttonTypes[side];
        // NONE and TRANSPARENT send nothing.
        if (rootActivity == null || type == TYPE_NONE || type == TYPE_TRANSPARENT) {
            return;
        }
        // The type goes to the hub boxed as an Integer, as the command's parameter.
        rootActivity.handleAppCommand(SCREEN_NAME, COMMAND_BUTTON, Integer.valueOf(type));
    }

    private void render() {
        if (rootView == null) {
            return;
        }
        rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        renderBar();
        renderButton(LEFT);
        renderButton(RIGHT);
    }

    private void renderBar() {
        Resources res = getResources();
        Bitmap bg = loadImage("nav_bar_bg.png");
        int height;
        // A zero-width image would divide by zero in the scale, so it counts as no image.
        if (bg != null && bg.getWidth() > 0) {
            // Example: a 640 x 88 image on a 1080 px screen gives a scale of 1.6875 and a bar 149
            // px tall.
            barScale = (float) res.getDisplayMetrics().widthPixels / bg.getWidth();
            height = Math.max(1, Math.round(bg.getHeight() * barScale));
            rootView.setBackground(new BitmapDrawable(res, bg));
            barTextColor = templateTextColor();
        } else {
            barScale = 0;
            height = dp(48);
            rootView.setBackgroundColor(BAR_COLOR);
            barTextColor = TEXT_COLOR;
        }
        rootView.setMinimumHeight(height);
        // Layout params exist only when the view was inflated with a parent; without them only the
        // minimum height applies.
        ViewGroup.LayoutParams lp = rootView.getLayoutParams();
        if (lp != null) {
            lp.height = height;
            rootView.setLayoutParams(lp);
        }
        titleView.setTextColor(barTextColor);
    }

    private void renderButton(int side) {
        Button button = buttons[side];
        if (button == null) {
            return;
        }
        int type = buttonTypes[side];
        int style = buttonStyles[side];
        if (type == TYPE_NONE || type == TYPE_TRANSPARENT || style == View.GONE) {
            // INVISIBLE keeps the button's space in the bar, and disabling it stops clicks on the
            // hidden button.
            button.setVisibility(View.INVISIBLE);
            button.setEnabled(false);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setEnabled(true);
        String label = labelFor(type);
        button.setContentDescription(label);
        button.setSelected(buttonSelected[side]);

        // Style INVISIBLE skips the icon, so the word frame is drawn instead.
        Bitmap icon = style == View.INVISIBLE ? null : loadIcon(type);
        ViewGroup.LayoutParams lp = button.getLayoutParams();
        if (icon != null && icon.getWidth() > 0 && icon.getHeight() > 0) {
            // Icons use the bar's scale so they match the bar image. Without a bar image they are
            // 3/4 of a 48 dp bar; at density 3.0 a 60 x 60 icon becomes 108 x 108 px.
            float scale = barScale > 0 ? barScale : (dp(48) * 0.75f) / icon.getHeight();
            button.setText("");
            button.setBackground(new BitmapDrawable(getResources(), icon));
            // An image button shows its selection by fading to 60 %.
            button.setAlpha(buttonSelected[side] ? 0.6f : 1f);
            if (lp != null) {
                lp.width = Math.max(1, Math.round(icon.getWidth() * scale));
                lp.height = Math.max(1, Math.round(icon.getHeight() * scale));
                button.setLayoutParams(lp);
            }
        } else {
            int color = textSelected[side] ? SELECTED_TEXT_COLOR : barTextColor;
            GradientDrawable frame = new GradientDrawable();
            frame.setCornerRadius(dp(4));
            frame.setStroke(Math.max(1, dp(1)), color);
            // A word button shows its selection with a translucent white fill.
            frame.setColor(buttonSelected[side] ? Color.argb(0x55, 0xFF, 0xFF, 0xFF) : Color.TRANSPARENT);
            button.setBackground(frame);
            button.setAlpha(1f);
            button.setText(label);
            button.setTextColor(color);
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                button.setLayoutParams(lp);
            }
        }
    }

    /** The icon file name part of a button type, or null for types without an icon. */
    private static String iconNameFor(int type) {
        // Only types 1 to 5 have icons; every other type always shows its word.
        switch (type) {
            case 1: return "menu";
            case 2: return "back";
            case 3: return "cancel";
            case 4: return "member";
            case 5: return "close";
            default: return null;
        }
    }

    private static String labelFor(int type) {
        switch (type) {
            case 1: return "Menu";
            case 2: return "Back";
            case 3: return "Cancel";
            case 4: return "Member";
            case 5: return "Close";
            // Types without a word show their number, for example "Button 7".
            default: return "Button " + type;
        }
    }

    private Bitmap loadIcon(int type) {
        String name = iconNameFor(type);
        if (name == null) {
            return null;
        }
        Bitmap icon = loadImage("nav_icon_" + name + ".png");
        if (icon == null && type == 3) {
            // CANCEL goes back, so the back arrow stands in when there is no cancel icon.
            icon = loadImage("nav_icon_back.png");
        }
        return icon;
    }

    /** The first readable file of that name in the template's image folders, or null. */
    private Bitmap loadImage(String fileName) {
        // containsKey rather than get, so a recorded miss (null) is not looked up again.
        if (imageCache.containsKey(fileName)) {
            return imageCache.get(fileName);
        }
        Bitmap bitmap = null;
        Context context = getContext() != null ? getContext() : rootActivity;
        if (context != null) {
            AppStorage storage = AppStorage.getInstance(context.getApplicationContext());
            // The folders are searched in this order and the first one holding the file wins. The
            // result is cached by file name alone.
            String[] dirs = {
                    storage.getNavigationPath(),
                    storage.getImageDirectory(),
                    storage.getImageDir().isEmpty() ? "" : storage.getImageDir() + "omiseapp/"};
            for (String dir : dirs) {
                if (dir == null || dir.isEmpty()) {
                    continue;
                }
                bitmap = decodeFile(new File(dir, fileName));
                if (bitmap != null) {
                    break;
                }
            }
        }
        // A miss is cached as null too, until refresh clears the cache.
        imageCache.put(fileName, bitmap);
        return bitmap;
    }

    /** Decodes an image file; null when it is missing or unreadable. */
    private static Bitmap decodeFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    /** The template's text colour ("r,g,b" from GET_TEMPLATE_ID), or white. */
    private static int templateTextColor() {
        String value = RootActivityImpl.colorText;
        if (value != null) {
            String[] parts = value.split(",");
            // For example, "255, 213, 79" gives that colour. Extra parts are ignored, while fewer
            // than three parts or a non-number gives white.
            if (parts.length >= 3) {
                try {
                    return Color.rgb(Integer.parseInt(parts[0].trim()),
                            Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
                } catch (NumberFormatException e) {
                    // falls through to white
                }
            }
        }
        return TEXT_COLOR;
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
