package jp.gartador.uesugishika.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.favorite.NavigationButton;
import jp.gartador.uesugishika.shop.BadgeCounts;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * The footer bar: the five footer buttons of the app's settings (rootActivity.footerItem1..5, each
 * a config in NavigationButton's format "TYPE,link,pageName,lock,left,right"), added by the
 * activity into R.id.footer (or R.id.footer_inside_menu) under the tag "fragment_footer".
 *
 * Each slot is a {@link NavigationButton} configured with
 * applyConfig(item, NAVIGATION_FOOTER, false), as the drawer does for its rows. A tap hands that
 * button to the activity's navigation hub, rootActivity.onNavigate("Footer", button), the path the
 * drawer's buttons take. An empty item leaves its slot empty, so slot i stays footer item i + 1
 * (the index that the activity's showFooterDialog finds through indexOfFooterItem and passes to
 * {@link #selectItem(int)}).
 *
 * Images: tab_bar_icon_&lt;page&gt;.png and tab_bar_icon_&lt;page&gt;_selected.png from the
 * template (AppStorage.getImageDirectory()), paired with the selected state the way
 * NavigationButton pairs them for the footer; tab_bar_bg.png, if the template has one, behind the
 * row. A missing file draws nothing and the slot shows its word instead. Unread counts (coupon,
 * news, timeline, stamp, ticket) show as a badge, as in the drawer, when the app has a badge
 * setting.
 */
public class FooterFragment extends Fragment {

    /** The title under which the taps reach the activity's onNavigate. */
    private static final String SCREEN_NAME = "Footer";
    /**
     * Matches the five footer items that currentItems reads.
     */
    private static final int ITEM_COUNT = 5;

    private static final int TEXT_COLOR = Color.rgb(0x33, 0x33, 0x33);
    private static final int SELECTED_TEXT_COLOR = Color.rgb(0x15, 0x65, 0xC0);
    private static final int SELECTED_CELL_COLOR = Color.rgb(0xE3, 0xF2, 0xFD);
    private static final int BADGE_COLOR = Color.rgb(0xE5, 0x39, 0x35);

    private RootActivityImpl rootActivity;
    /**
     * Kept so that a setVisible call made before the view exists is applied in onCreateView.
     */
    private boolean visible = true;
    /**
     * -1 means no slot is selected.
     */
    private int selectedIndex = -1;

    private View rootView;
    private LinearLayout itemsView;
    /** The configs the slots were built from, to see whether the settings changed. */
    private String[] builtItems;
    /** One entry per slot; null for an empty slot. */
    private final List<NavigationButton> buttons = new ArrayList<NavigationButton>();
    /**
     * buttons, badges and hasImage are parallel lists: entry i belongs to slot i. Each list gets
     * one entry per slot, even for an empty slot, or the indexes shift.
     */
    private final List<TextView> badges = new ArrayList<TextView>();
    /** Whether slot i shows an image (otherwise its word). */
    private final List<Boolean> hasImage = new ArrayList<Boolean>();

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only NavigationButtons get this listener.
            NavigationButton button = (NavigationButton) view;
            // Taps made before an activity is known are ignored.
            if (rootActivity != null) {
                rootActivity.onNavigate(SCREEN_NAME, button);
            }
        }
    };

    public void setRootActivity(RootActivityImpl rootActivity) {
        this.rootActivity = rootActivity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity set through setRootActivity is kept over the attaching context.
        if (rootActivity == null && context instanceof RootActivityImpl) {
            rootActivity = (RootActivityImpl) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.footer_bar, container, false);
        itemsView = (LinearLayout) rootView.findViewById(R.id.footer_bar_items);
        rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        build();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        itemsView = null;
        // Cleared along with the views so the next onCreateView builds from scratch.
        builtItems = null;
        buttons.clear();
        badges.clear();
        hasImage.clear();
    }

    /** Shows or hides the bar. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (rootView != null) {
            rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the buttons when the footer items changed since they were built, and redraws the
     * selection and the badges.
     */
    public void refresh() {
        // There is nothing to update before onCreateView or after onDestroyView.
        if (itemsView == null) {
            return;
        }
        // Arrays.equals compares item by item, nulls included. A rebuild also redraws the badges
        // and the selection.
        if (!Arrays.equals(builtItems, currentItems())) {
            build();
        } else {
            updateBadges();
            applySelection();
        }
    }

    /** Selects footer slot index (0 to 4); any other index clears the selection. */
    public void selectItem(int index) {
        // Both selectItem(5) and selectItem(-1) leave no slot selected.
        selectedIndex = (index >= 0 && index < ITEM_COUNT) ? index : -1;
        applySelection();
    }

    // ------------------------------------------------------------------------------------------

    private String[] currentItems() {
        if (rootActivity == null) {
            // Without an activity all five items are null, so every slot is empty.
            return new String[ITEM_COUNT];
        }
        return new String[]{rootActivity.footerItem1, rootActivity.footerItem2,
                rootActivity.footerItem3, rootActivity.footerItem4, rootActivity.footerItem5};
    }

    private void build() {
        if (itemsView == null) {
            return;
        }
        itemsView.removeAllViews();
        buttons.clear();
        badges.clear();
        hasImage.clear();
        // Recorded before building so that refresh compares against exactly these configs.
        builtItems = currentItems();

        Resources res = getResources();
        int screenWidth = res.getDisplayMetrics().widthPixels;
        // One fifth of the screen width, for example 216 px on a 1080 px screen, and never below 1
        // px.
        int cellWidth = Math.max(1, screenWidth / ITEM_COUNT);
        String imageDir = imageDirectory();

        // The template's image folder comes first. The bar image path is tried only when that
        // folder has no tab_bar_bg.png.
        Bitmap barBg = loadImage(imageDir, "tab_bar_bg.png");
        if (barBg == null) {
            barBg = loadImage(barDirectory(), "tab_bar_bg.png");
        }
        if (barBg != null) {
            itemsView.setBackground(new BitmapDrawable(res, barBg));
        } else {
            itemsView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Every slot gets a cell of weight 1, even an empty one, so the five cells keep equal
        // widths and fixed positions.
        for (int i = 0; i < ITEM_COUNT; i++) {
            FrameLayout cell = new FrameLayout(getContext());
            LinearLayout.LayoutParams cellParams =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            cellParams.gravity = Gravity.CENTER_VERTICAL;
            itemsView.addView(cell, cellParams);

            NavigationButton button = makeButton(builtItems[i]);
            if (button == null) {
                buttons.add(null);
                badges.add(null);
                hasImage.add(Boolean.FALSE);
                continue;
            }

            String pageName = pageNameOf(builtItems[i], button.moveTarget);
            Bitmap plain = loadImage(imageDir, "tab_bar_icon_" + pageName + ".png");
            Bitmap marked = loadImage(imageDir, "tab_bar_icon_" + pageName + "_selected.png");
            FrameLayout.LayoutParams buttonParams;
            // The button's own padding, minimum widths and all-caps are cleared so that the image
            // or word fits a cell one fifth of the screen wide. TextView and View each keep a
            // minimum width, so both are set to 0.
            button.setPadding(0, 0, 0, 0);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setAllCaps(false);
            if (plain != null || marked != null) {
                // As NavigationButton does for the footer: the plain file shows while selected and
                // the "_selected" file otherwise; one file serves both states when the other is
                // missing.
                Bitmap selectedBitmap = plain != null ? plain : marked;
                Bitmap normalBitmap = marked != null ? marked : plain;
                // A StateListDrawable uses the first state that matches, so the catch-all empty
                // state must come last.
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(res, selectedBitmap));
                states.addState(new int[]{}, new BitmapDrawable(res, normalBitmap));
                button.setBackground(states);
                button.setText("");
                // The image is scaled to the cell's width and keeps its ratio. For example, a 150
                // x 100 image in a 216 px cell is 144 px tall. The max(1) guards against a
                // zero-width bitmap.
                int height = Math.max(1, Math.round(selectedBitmap.getHeight()
                        * ((float) cellWidth / Math.max(1, selectedBitmap.getWidth()))));
                buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                hasImage.add(Boolean.TRUE);
            } else {
                StateListDrawable states = new StateListDrawable();
                // Word slots use the same light fill when selected and while pressed.
                states.addState(new int[]{android.R.attr.state_selected}, colorCell(SELECTED_CELL_COLOR));
                states.addState(new int[]{android.R.attr.state_pressed}, colorCell(SELECTED_CELL_COLOR));
                states.addState(new int[]{}, colorCell(Color.TRANSPARENT));
                button.setBackground(states);
                button.setText(labelOf(builtItems[i], button.moveTarget));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                button.setMaxLines(2);
                button.setGravity(Gravity.CENTER);
                buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
                hasImage.add(Boolean.FALSE);
            }
            buttonParams.gravity = Gravity.CENTER;
            button.setTag("NavigationButton");
            button.setOnClickListener(clickListener);
            cell.addView(button, buttonParams);

            // The badge is added to the cell after the button, so it draws on top.
            TextView badge = new TextView(getContext());
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(dp(4), 0, dp(4), 0);
            badge.setMinWidth(dp(18));
            GradientDrawable badgeBg = new GradientDrawable();
            badgeBg.setColor(BADGE_COLOR);
            badgeBg.setCornerRadius(dp(9));
            badge.setBackground(badgeBg);
            badge.setVisibility(View.INVISIBLE);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(18), Gravity.TOP | Gravity.RIGHT);
            badgeParams.topMargin = dp(2);
            badgeParams.rightMargin = dp(4);
            cell.addView(badge, badgeParams);

            buttons.add(button);
            badges.add(badge);
        }
        updateBadges();
        applySelection();
    }

    /** A button for one footer item, or null when the item is empty or cannot be read. */
    private NavigationButton makeButton(String item) {
        // A blank or missing item, or a missing activity, gives an empty slot.
        if (rootActivity == null || item == null || item.trim().isEmpty()) {
            return null;
        }
        NavigationButton button = new NavigationButton(rootActivity);
        try {
            button.applyConfig(item, NavigationButton.NavigationStyle.NAVIGATION_FOOTER, false);
        } catch (RuntimeException e) {
            // The config reads the app's settings (appInfo) after parsing the target; without
            // them the button keeps the parsed target and still navigates.
        }
        // An item whose target did not parse, or that moves nowhere, also leaves its slot empty.
        if (button.moveTarget == null || button.moveTarget == NavigationButton.MoveTarget.MOVE_NONE) {
            return null;
        }
        return button;
    }

    private void applySelection() {
        for (int i = 0; i < buttons.size(); i++) {
            NavigationButton button = buttons.get(i);
            if (button == null) {
                continue;
            }
            boolean selected = (i == selectedIndex);
            button.setSelected(selected);
            // Image slots show the selection only through their drawable state; word slots also
            // change their text colour.
            if (!hasImage.get(i)) {
                button.setTextColor(selected ? SELECTED_TEXT_COLOR : TEXT_COLOR);
            }
        }
    }

    /** Shows each slot's unread count, as the drawer does, for the signed-in user. */
    private void updateBadges() {
        BadgeCounts counts = null;
        boolean enabled = false;
        try {
            Context context = getContext() != null ? getContext() : rootActivity;
            // There are no badges without an activity, a context or user info. Counts are read
            // only when the app has a badge setting and the user has an id.
            if (rootActivity != null && context != null && RootActivityImpl.userInfo != null) {
                String setting = AppStorage.getInstance(context.getApplicationContext())
                        .getBadgeSetting(rootActivity.appId);
                String userId = RootActivityImpl.userInfo.getUserId();
                enabled = setting != null && !setting.isEmpty();
                if (enabled && userId != null && !userId.isEmpty() && RootActivityImpl.carInfoStore != null) {
                    counts = RootActivityImpl.carInfoStore.getForUser(userId);
                }
            }
        } catch (RuntimeException e) {
            // Any failure while reading the setting or the counts hides the badges instead of
            // breaking the footer.
            counts = null;
        }
        for (int i = 0; i < badges.size(); i++) {
            TextView badge = badges.get(i);
            NavigationButton button = buttons.get(i);
            if (badge == null || button == null) {
                continue;
            }
            // With badges switched off every count is 0, so every badge stays hidden.
            int count = enabled ? countFor(button.badgeType, counts) : 0;
            if (count <= 0) {
                badge.setVisibility(View.INVISIBLE);
            } else {
                // A count of 1 shows "NEW" instead of the number.
                badge.setText(count == 1 ? "NEW" : String.valueOf(count));
                badge.setVisibility(View.VISIBLE);
                // Keeps the badge above the button whenever it is shown.
                badge.bringToFront();
            }
        }
    }

    private static int countFor(NavigationButton.BadgeType type, BadgeCounts counts) {
        if (type == null || counts == null) {
            return 0;
        }
        switch (type) {
            case BADGE_COUPON:
                return counts.couponIds.size();
            case BADGE_NEWS:
                return counts.newsIds.size();
            case BADGE_TIMELINE:
                return counts.timelineIds.size();
            case BADGE_STAMP:
                // A stamp badge only says "NEW".
                return counts.stampIds.isEmpty() ? 0 : 1;
            case BADGE_TICKET:
                return counts.ticketIds.size();
            default:
                return 0;
        }
    }

    /**
     * The page name of the image files: the item's own page name (third field) when it has one,
     * otherwise the one NavigationButton gives the target.
     */
    private static String pageNameOf(String item, NavigationButton.MoveTarget target) {
        // String.split drops trailing empty fields, so "TYPE,link," has only two fields and the
        // target decides the name.
        String[] fields = item.split(",");
        if (fields.length > 2 && !fields[2].isEmpty()) {
            return fields[2];
        }
        if (target == null) {
            return "";
        }
        // These names form the image file names (tab_bar_icon_<name>.png). Changing one stops the
        // matching template files from loading.
        switch (target) {
            case MOVE_HOME: return "home";
            case MOVE_MEMBER:
            case MOVE_MEACA: return "member";
            case MOVE_STAMP: return "stamp";
            case MOVE_HISTORY: return "history";
            case MOVE_NEWS: return "news";
            case MOVE_TEL:
            case MOVE_WEB: return "homepage";
            case MOVE_FRIENDS: return "friends";
            case MOVE_COUPON: return "coupon";
            case MOVE_ACCESS: return "access";
            case MOVE_DRAWER:
            case MOVE_MENU: return "menu";
            case MOVE_SETTING: return "setting";
            case MOVE_POINT: return "s2p";
            case MOVE_SEARCH: return "search";
            case MOVE_TICKET: return "h2t";
            case MOVE_FUTUREPAY: return "s2orix";
            case MOVE_SHOPCODE: return "shopcode";
            case MOVE_OMISEAPP:
            case MOVE_OMISE_SEARCH:
            case MOVE_APPLE_CAR: return "omiseapp";
            case MOVE_MYPAGE: return "mypage";
            case MOVE_A2W: return "a2w";
            case MOVE_M2W: return "m2w";
            case MOVE_M2M: return "m-2_member";
            case MOVE_M1M: return "m-1_service";
            case MOVE_M5M: return "m-5_news";
            case MOVE_M4M: return "m-4_column";
            case MOVE_M3M: return "m-3_stamp";
            case MOVE_C2M: return "c2m";
            case MOVE_C2W: return "c2w";
            case MOVE_WAGAMACHIAPP: return "wagamachi";
            case MOVE_MYCARDATA: return "p-1";
            // Other targets use their lower-cased enum name with the "move_" prefix kept.
            default: return target.name().toLowerCase(Locale.US);
        }
    }

    /** The word a slot shows without an image: the page name, else the target's name. */
    private static String labelOf(String item, NavigationButton.MoveTarget target) {
        String[] fields = item.split(",");
        String word;
        if (fields.length > 2 && !fields[2].isEmpty()) {
            word = fields[2];
        } else if (target == NavigationButton.MoveTarget.MOVE_MEACA) {
            word = "member card";
        } else if (target == NavigationButton.MoveTarget.MOVE_TEL) {
            word = "phone";
        } else if (target == NavigationButton.MoveTarget.MOVE_SETTING) {
            word = "settings";
        } else if (target == NavigationButton.MoveTarget.MOVE_MYPAGE) {
            word = "my page";
        } else if (target != null) {
            word = target.name().replaceFirst("^MOVE_", "");
        } else {
            word = fields[0];
        }
        // For example, the page name "m-2_member" shows as "M 2 member", and MOVE_COUPON without a
        // page name shows as "Coupon".
        word = word.replace('_', ' ').replace('-', ' ').trim().toLowerCase(Locale.US);
        // A word that is empty after trimming shows as "?".
        if (word.isEmpty()) {
            return "?";
        }
        return Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }

    private String imageDirectory() {
        Context context = getContext() != null ? getContext() : rootActivity;
        return context == null ? "" : AppStorage.getInstance(context.getApplicationContext()).getImageDirectory();
    }

    private String barDirectory() {
        Context context = getContext() != null ? getContext() : rootActivity;
        return context == null ? "" : AppStorage.getInstance(context.getApplicationContext()).getBarImagePath();
    }

    private static Bitmap loadImage(String dir, String fileName) {
        // Without a directory there is no image; the file is never looked up outside one.
        if (dir == null || dir.isEmpty()) {
            return null;
        }
        File file = new File(dir, fileName);
        // A missing file, or a directory with that name, gives null without opening anything.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // decodeStream gives null for a file it cannot decode, which also counts as no image.
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // The stream is closed on every path, including a failed decode.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    private int dp(float value) {
        // For example, 18 dp at density 3.0 is 54 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /** A plain colour cell for the word-only slots. */
    private static GradientDrawable colorCell(int color) {
        GradientDrawable cell = new GradientDrawable();
        cell.setColor(color);
        return cell;
    }
}
