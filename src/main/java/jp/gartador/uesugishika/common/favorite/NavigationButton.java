/*
 * Defines a button for top bars, drawer menus and footer tabs that is configured from one
 * comma-separated string naming its destination, link, page name, lock flag and left and right bar
 * buttons. applyConfig drives the whole flow: it parses the destination into moveTarget and
 * rewrites it to match the app's enabled features unless the config locks it. It then picks a
 * link, maps the final target to a page name and badge, and loads that page's icons from the app
 * image directory as the button background. The left and right button types are either given in
 * the config or derived from the final target. The steps share state through the moveTarget,
 * badgeType, locked and pageName fields, so each step reads what an earlier one wrote, and the
 * call order in applyConfig has to be kept.
 */
package jp.gartador.uesugishika.common.favorite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.widget.Button;

import java.io.File;

import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.storage.AppStorage;

public class NavigationButton extends Button {

    // ナビゲーションボタンのスタイル
    // NAVIGATION_NONE    : なにもしない
    // NAVIGATION_TOP     : 上部のナビボタン
    // NAVIGATION_DRAWER  : ドロワーのナビボタン
    // NAVIGATION_FOOTER  : フッターのタブボタン
    public enum NavigationStyle {
        /**
         * Under NAVIGATION_NONE, updateAppearance clears the image paths and returns before
         * loading any bitmap, so the button keeps whatever background it already had.
         */
        NAVIGATION_NONE,
        NAVIGATION_TOP,
        NAVIGATION_DRAWER,
        NAVIGATION_FOOTER,
    }

    /**
     * Set from the final move target by the switch in updateAppearance, e.g. MOVE_COUPON gives
     * BADGE_COUPON; targets with no badge case keep the BADGE_NONE that applyConfig assigns first.
     */
    public enum BadgeType {
        BADGE_NONE,
        BADGE_STAMP,    //スタンプ
        BADGE_NEWS,     //お知らせ
        BADGE_COUPON,   //クーポン
        BADGE_TIMELINE, //タイムライン
        BADGE_TICKET,   //チケット
    }

    // 対象ボタンが押された際の遷移先
    public enum MoveTarget {

        /**
         * For MOVE_NONE the switch in updateAppearance assigns nothing, so pageName and badgeType
         * stay as they were.
         */
        MOVE_NONE   (-1),
        MOVE_HOME   (0),
        MOVE_MEMBER (1),
        MOVE_STAMP  (2),
        MOVE_HISTORY(3),
        MOVE_NEWS   (4),
        MOVE_WEB    (5),
        MOVE_FRIENDS(6),
        MOVE_COUPON (7),
        MOVE_ACCESS (8),
        MOVE_MENU   (9),
        MOVE_SETTING(10),
        MOVE_MAIL   (11),
        MOVE_TEL    (12),
        MOVE_POINT  (13),
        MOVE_SEARCH (14),
        MOVE_TICKET (15),
        MOVE_FUTUREPAY(16),
        /**
         * MOVE_CODE, MOVE_APPHOME and MOVE_CODELIST have no word in parseMoveTarget, so a config
         * reaches them only through their numbers 17, 18 and 19.
         */
        MOVE_CODE   (17),
        MOVE_APPHOME(18),
        MOVE_CODELIST (19),
        MOVE_OPENAPP(20),   //アプリを開く
        MOVE_SHOPCODE(21),  //店舗コード
        MOVE_OMISEAPP(22),
        MOVE_OPENWEB(23),
        MOVE_A2W    (24),
        MOVE_M2W    (25),
        MOVE_M1M    (26),
        MOVE_M2M    (27),
        MOVE_M5M    (28),
        MOVE_M4M    (29),
        MOVE_M3M    (30),
        MOVE_C2M    (31),
        MOVE_C2W    (32),
        MOVE_WAGAMACHIAPP(33),
        MOVE_DRAWER (34),       //DRAWER開く

        /**
         * Values jump from 34 to 100 here; fromValue matches by exact value, so a number in the
         * gap, such as 50, finds no constant.
         */
        MOVE_WEB_SELECTED   (100),
        MOVE_ACCESS_SELECTED(101),
        MOVE_MEACA          (102),
        MOVE_AD             (103),
        MOVE_SHOPNEWS       (104),
        MOVE_MYPAGE         (105),
        MOVE_APILINK   (106),
        MOVE_OMISE_SEARCH   (107),
        MOVE_MYCARDATA(108),
        MOVE_APPLE_CAR(109)
        ;

        /**
         * Each constant's number has to stay unique, since fromValue returns the first constant in
         * declaration order whose value matches.
         */
        private int value;

        // 対応する数値を取得
        public int getValue() {
            return value;
        }

        // 数値から対応する値を取得
        public static MoveTarget fromValue(int value) {
            // Linear scan over values() in declaration order; it returns null rather than
            // MOVE_NONE when nothing matches, so each caller has to handle null, as
            // parseMoveTarget does.
            for(MoveTarget model : values()) {
                if(value == model.getValue()) {
                    return model;
                }
            }
            return null;
        }

        MoveTarget(int i) {
            value = i;
        }
    }

    /**
     * These numbers are the digit forms parseButtonType accepts, e.g. "9" selects
     * NAVIGATION_BUTTON_SETTING.
     */
    public enum ButtonType {
        NAVIGATION_BUTTON_NONE      (0),
        NAVIGATION_BUTTON_MENU      (1),
        NAVIGATION_BUTTON_BACK      (2),
        NAVIGATION_BUTTON_CANCEL    (3),
        NAVIGATION_BUTTON_MEMBER    (4),
        NAVIGATION_BUTTON_CLOSE     (5),
        NAVIGATION_BUTTON_ADD       (6),
        NAVIGATION_BUTTON_DONE      (7),
        NAVIGATION_BUTTON_TRANSPARENT(8),   //transparent
        NAVIGATION_BUTTON_SETTING(9),   //setting
        NAVIGATION_BUTTON_MYPAGE(10);   //mypage

        private int value;

        public int getValue() {
            return value;
        }

        ButtonType(int i) {
            value = i;
        }
    }

    /**
     * The hosting activity, cast from the constructor's Context; it supplies appId,
     * isMemberCardMode, getScale, isFinishing and the resources used to wrap decoded bitmaps.
     */
    private RootActivityImpl activity;


    // 画像On/Off
    private Drawable imageOn  = null;
    /**
     * Built by updateAppearance from decoded bitmaps or copied in setImages; both keep their
     * earlier values whenever updateAppearance returns before building them.
     */
    private Drawable imageOff = null;

    /**
     * Taken from config fields 4 and 5 when those are non-empty, otherwise derived from moveTarget
     * by updateLeftButton and updateRightButton.
     */
    public ButtonType leftButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
    public ButtonType rightButtonType = ButtonType.NAVIGATION_BUTTON_NONE;

    /**
     * Reset to BADGE_NONE at the start of every applyConfig, then set by the switch in
     * updateAppearance.
     */
    public BadgeType badgeType;

    // ロックされたフラグ
    boolean locked = false;

    /**
     * Chosen by parseMoveTarget and possibly rewritten by adjustMoveTargetForState; the link, page
     * name, badge and default bar buttons are all derived from it, so it has to be final before
     * they are computed.
     */
    public MoveTarget moveTarget = MoveTarget.MOVE_NONE;

    /**
     * Full icon paths last built; both are reset to null on each initial updateAppearance, and
     * selectedImagePath stays null for the top style.
     */
    private String imagePath;
    private String selectedImagePath;
    /**
     * File-name fragment for the icons, e.g. "coupon" for MOVE_COUPON; adjustPageName may replace
     * it, and a page name given in the config overrides both.
     */
    private String pageName;

    /**
     * Selects the icon file pattern and which view state shows the alternate image; overwritten on
     * every applyConfig call with a non-empty config.
     */
    public NavigationStyle navigationStyle;

    /**
     * The config's second field if non-empty, otherwise resolved by resolveLink from the app info;
     * it keeps its previous value when resolveLink returns without assigning.
     */
    public String link;


    /**
     * The context has to be a RootActivityImpl itself, otherwise the cast throws
     * ClassCastException; an application context or a wrapped context fails here.
     */
    public NavigationButton(Context context) {
        super(context);

        this.activity = (RootActivityImpl) context;
    }

    /**
     * The comparison ignores case, so "home" and "Home" both map to MOVE_HOME. A string of digits
     * is looked up by its numeric value instead. For example, "7" gives MOVE_COUPON, while a
     * number with no matching constant gives MOVE_NONE. Any other unrecognised word falls back to
     * MOVE_HOME.
     */
    private void parseMoveTarget(String target) {

        // 大文字にして比較する
        String upTarget = target.toUpperCase();

        // Upper-casing first is what makes the word match case-insensitive; returning early here
        // has the same effect as falling to the end, since nothing follows the chain.
        if (upTarget.equals("HOME")){
            moveTarget = MoveTarget.MOVE_HOME;
            return;
        }
        else if (upTarget.equals("MEMBER"))
            moveTarget = MoveTarget.MOVE_MEMBER;
        else if (upTarget.equals("STAMP"))
            moveTarget = MoveTarget.MOVE_STAMP;
        else if (upTarget.equals("HISTORY"))
            moveTarget = MoveTarget.MOVE_HISTORY;
        else if (upTarget.equals("NEWS"))
            moveTarget = MoveTarget.MOVE_NEWS;
        else if (upTarget.equals("WEB"))
            moveTarget = MoveTarget.MOVE_WEB;
        else if (upTarget.equals("FRIENDS"))
            moveTarget = MoveTarget.MOVE_FRIENDS;
        else if (upTarget.equals("COUPON"))
            moveTarget = MoveTarget.MOVE_COUPON;
        else if (upTarget.equals("ACCESS"))
            moveTarget = MoveTarget.MOVE_ACCESS;
        else if (upTarget.equals("MENU"))
            moveTarget = MoveTarget.MOVE_MENU;
        else if (upTarget.equals("SETTING"))
            moveTarget = MoveTarget.MOVE_SETTING;
        else if (upTarget.equals("MAIL"))
            moveTarget = MoveTarget.MOVE_MAIL;
        else if (upTarget.equals("TEL"))
            moveTarget = MoveTarget.MOVE_TEL;
        else if (upTarget.equals("POINT"))
            moveTarget = MoveTarget.MOVE_POINT;
        else if (upTarget.equals("SEARCH"))
            moveTarget = MoveTarget.MOVE_SEARCH;
        else if (upTarget.equals("TICKET"))
            moveTarget = MoveTarget.MOVE_TICKET;
        else if (upTarget.equals("FUTUREPAY"))
            moveTarget = MoveTarget.MOVE_FUTUREPAY;
        else if (upTarget.equals("OPENAPP"))
            moveTarget = MoveTarget.MOVE_OPENAPP;
        else if (upTarget.equals("DRAWER"))
            moveTarget = MoveTarget.MOVE_DRAWER;
        else if (upTarget.equals("WEB_SELECTED"))
            moveTarget = MoveTarget.MOVE_WEB_SELECTED;
        else if (upTarget.equals("ACCESS_SELECTED"))
            moveTarget = MoveTarget.MOVE_ACCESS_SELECTED;
        else if (upTarget.equals("SHOPCODE"))
            moveTarget = MoveTarget.MOVE_SHOPCODE;
        else if (upTarget.equals("OMISEAPP"))
            moveTarget = MoveTarget.MOVE_OMISEAPP;
        else if (upTarget.equals("OPENWEB"))
            moveTarget = MoveTarget.MOVE_OPENWEB;
        else if (upTarget.equals("MEACA"))
            moveTarget = MoveTarget.MOVE_MEACA;
        else if (upTarget.equals("AD"))
            moveTarget = MoveTarget.MOVE_AD;
        else if (upTarget.equals("SHOPNEWS"))
            moveTarget = MoveTarget.MOVE_SHOPNEWS;
        else if (upTarget.equals("MYPAGE"))
            moveTarget = MoveTarget.MOVE_MYPAGE;
        else if (upTarget.equals("APILINK"))
            moveTarget = MoveTarget.MOVE_APILINK;
        else if (upTarget.equals("A2W"))
            moveTarget = MoveTarget.MOVE_A2W;
        else if (upTarget.equals("M2W"))
            moveTarget = MoveTarget.MOVE_M2W;
        else if (upTarget.equals("M2M"))
            moveTarget = MoveTarget.MOVE_M2M;
        else if (upTarget.equals("M1M"))
            moveTarget = MoveTarget.MOVE_M1M;
        else if (upTarget.equals("M5M"))
            moveTarget = MoveTarget.MOVE_M5M;
        else if (upTarget.equals("M4M"))
            moveTarget = MoveTarget.MOVE_M4M;
        else if (upTarget.equals("M3M"))
            moveTarget = MoveTarget.MOVE_M3M;
        else if (upTarget.equals("C2M"))
            moveTarget = MoveTarget.MOVE_C2M;
        else if (upTarget.equals("C2W"))
            moveTarget = MoveTarget.MOVE_C2W;
        else if (upTarget.equals("WAGAMACHIAPP"))
            moveTarget = MoveTarget.MOVE_WAGAMACHIAPP;
        else if (upTarget.equals("OMISE_SEARCH"))
            moveTarget = MoveTarget.MOVE_OMISE_SEARCH;
        else if (upTarget.equals("MYCARDATA"))
            moveTarget = MoveTarget.MOVE_MYCARDATA;
        else if (upTarget.equals("APPLE_CAR"))
            moveTarget = MoveTarget.MOVE_APPLE_CAR;
            // upTargetが数字の場合は数値から取得
        else if (upTarget.matches("^[0-9]+$")) {
            // The regex admits any run of digits, but Integer.valueOf throws NumberFormatException
            // once the number exceeds the int range, e.g. "99999999999".
            moveTarget = MoveTarget.fromValue(Integer.valueOf(upTarget));
            if (moveTarget == null)
                moveTarget = MoveTarget.MOVE_NONE;
        }
        else
            moveTarget = MoveTarget.MOVE_HOME;
    }


    /**
     * Rewrites a generic target into the feature the app has enabled, e.g. with point enabled
     * MOVE_STAMP becomes MOVE_POINT; a locked config skips every rewrite, so the target stays
     * exactly as written.
     */
    private void adjustMoveTargetForState() {

        if (locked)
            return;

        // ポイント設定の場合はmoveTargetをMOVE_POINTに変更
        if (AppStorage.getInstance(getContext().getApplicationContext()).isPointEnabled(activity.appId) && moveTarget == MoveTarget.MOVE_STAMP) {
            // The point check comes first, so when both point and FuturePay are enabled a stamp
            // target becomes MOVE_POINT.
            moveTarget = MoveTarget.MOVE_POINT;

            // バッジを消す
            badgeType = BadgeType.BADGE_NONE;

        }
        // FUTUREPAY設定の場合はmoveTargetをMOVE_FUTUREPAYに変更
        else if (AppStorage.getInstance(getContext().getApplicationContext()).isFuturePayEnabled(activity.appId) && moveTarget == MoveTarget.MOVE_STAMP) {
            // Clearing the badge here is interim, because updateAppearance later assigns a badge
            // from the new target; MOVE_FUTUREPAY has no badge case and ends with BADGE_NONE,
            // while MOVE_TICKET ends with BADGE_TICKET.
            moveTarget = MoveTarget.MOVE_FUTUREPAY;

            // バッジを消す
            badgeType = BadgeType.BADGE_NONE;
        }

        // チケット設定の場合は履歴をチケットに切り替え
        if (AppStorage.getInstance(getContext().getApplicationContext()).isTicketEnabled(activity.appId) && moveTarget == MoveTarget.MOVE_HISTORY) {
            // Each rewrite starts from a different source target, and none produces a target that
            // another check looks for, so a target changes at most once in this method.
            moveTarget = MoveTarget.MOVE_TICKET;

            // バッジを消す
            badgeType = BadgeType.BADGE_NONE;
        }

        // 電話リンクがある場合はmoveTargetをMOVE_WEBからMOVE_TELに変更する
        if(RootActivityImpl.appInfo.isReservationEnabled() && RootActivityImpl.appInfo.getTelUrl() != null && !RootActivityImpl.appInfo.getTelUrl().equals("")){
            // Requires reservation enabled and a non-empty tel URL; this rewrite leaves the badge
            // alone, which is still BADGE_NONE from applyConfig.
            if (moveTarget == MoveTarget.MOVE_WEB)
                moveTarget = MoveTarget.MOVE_TEL;
        }

        // 検索モードの場合はmoveTargetをMOVE_ACCESSからMOVE_SEARCHに変更する
        if(RootActivityImpl.appInfo.isSearchEnabled()){
            if (moveTarget == MoveTarget.MOVE_ACCESS) {
                moveTarget = MoveTarget.MOVE_SEARCH;

                // バッジを消す
                badgeType = BadgeType.BADGE_NONE;
            }
        }

        //メンバーカードモードの場合
        if(activity.isMemberCardMode){

            // Member-card mode is read from the activity, not from AppStorage or appInfo like the
            // other checks.
            if (moveTarget == MoveTarget.MOVE_MEMBER) {
                moveTarget = MoveTarget.MOVE_MEACA;
                // バッジを消す
                badgeType = BadgeType.BADGE_NONE;
            }
        }

    }

    /**
     * Maps moveTarget to pageName and badge; only on initial calls does it also adjust the page
     * name, build icon paths and install the icons as background. With isInitial false only the
     * switch runs, so the images and size stay as before.
     */
    private void updateAppearance(String aPageName,boolean isInitial) {

        // Targets without a case here, such as MOVE_CODE or MOVE_NONE, leave pageName from any
        // earlier call, which is still null on a first configuration.
        switch (moveTarget) {
            case MOVE_HOME:
                pageName = "home";
                break;
            case MOVE_MEMBER:
            case MOVE_MEACA:
                pageName = "member";
                break;
            case MOVE_STAMP:
                pageName = "stamp";
                badgeType = BadgeType.BADGE_STAMP;
                break;
            case MOVE_HISTORY:
                pageName = "history";
                badgeType = BadgeType.BADGE_TIMELINE;
                break;
            case MOVE_NEWS:
                pageName = "news";
                badgeType = BadgeType.BADGE_NEWS;
                break;
            case MOVE_TEL:
            case MOVE_WEB: {
                pageName = "homepage";
                break;
            }
            case MOVE_FRIENDS:
                pageName = "friends";
                break;
            case MOVE_COUPON:
                pageName = "coupon";
                badgeType = BadgeType.BADGE_COUPON;
                break;
            case MOVE_ACCESS:
                pageName = "access";
                break;
            case MOVE_DRAWER:
            case MOVE_MENU:
                pageName = "menu";
                break;
            case MOVE_SETTING:
                pageName = "setting";
                break;
            case MOVE_MAIL:
            case MOVE_WEB_SELECTED:
            case MOVE_ACCESS_SELECTED:
                pageName = "";
                break;
            case MOVE_POINT:
                pageName = "s2p";
                break;
            case MOVE_SEARCH:
                pageName = "search";
                break;
            case MOVE_TICKET:
                pageName = "h2t";
                badgeType = BadgeType.BADGE_TICKET;
                break;
            case MOVE_FUTUREPAY:
                pageName = "s2orix";
                break;
            case MOVE_OPENAPP:
                pageName = "";
                break;
            case MOVE_SHOPCODE:
                pageName = "shopcode";
                break;
            case MOVE_OMISEAPP:
            case MOVE_OMISE_SEARCH:
            case MOVE_APPLE_CAR:
                pageName = "omiseapp";
                break;
            case MOVE_MYPAGE:
                pageName = "mypage";
                break;
            case MOVE_AD:
            case MOVE_SHOPNEWS:
            case MOVE_OPENWEB:
                pageName = "";
                break;
            case MOVE_APILINK:
                pageName = "";
                break;
            case MOVE_A2W:
                pageName = "a2w";
                break;
            case MOVE_M2W:
                pageName = "m2w";
                break;
            case MOVE_M2M:
                pageName = "m-2_member";
                break;
            case MOVE_M1M:
                pageName = "m-1_service";
                break;
            case MOVE_M5M:
                pageName = "m-5_news";
                badgeType = BadgeType.BADGE_NEWS;
                break;
            case MOVE_M4M:
                pageName = "m-4_column";
                break;
            case MOVE_M3M:
                pageName = "m-3_stamp";
                badgeType = BadgeType.BADGE_STAMP;
                break;
            case MOVE_C2M:
                pageName = "c2m";
                break;
            case MOVE_C2W:
                pageName = "c2w";
                break;
            case MOVE_WAGAMACHIAPP:
                pageName = "wagamachi";
                break;
            // MOVE_MYCARDATA has no break and falls into the empty default, which only ends the
            // switch, so "p-1" is kept.
            case MOVE_MYCARDATA:
                pageName = "p-1";
            case MOVE_NONE:
            default:
                break;
        }

        // Returning here keeps a non-initial update from changing pageName beyond the switch,
        // ignoring the config page name, and from reloading bitmaps.
        if (!isInitial) return;

        // 状態に合わせてページ名を調整
        adjustPageName();

        // ページ名が指定されていればそれを優先
        if (aPageName != null && !aPageName.equals(""))
            this.pageName = aPageName;

        // 画像の設定
        String on_path = null;
        String off_path = null;
        selectedImagePath = null;
        imagePath = null;

        // Both paths are cleared before this return, so a button restyled to NAVIGATION_NONE
        // reports no image paths while keeping its old drawables.
        if (navigationStyle == NavigationStyle.NAVIGATION_NONE) {
            return;
        } else if (navigationStyle == NavigationStyle.NAVIGATION_TOP) {
            // Example: top style with page "home" reads top_btn_home.png from the image directory
            // and has no selected variant, so only a plain background is set below.
            on_path = "top_btn_" + pageName + ".png";
            imagePath = AppStorage.getInstance(activity.getApplicationContext()).getImageDirectory() + on_path;
        } else if (navigationStyle == NavigationStyle.NAVIGATION_DRAWER) {
            on_path = "drawer_menu_" + pageName + ".png";
            imagePath = AppStorage.getInstance(activity.getApplicationContext()).getImageDirectory() + on_path;

            // Drawer icons use the plain file for the normal state and the _selected file for the
            // pressed state.
            off_path = "drawer_menu_" + pageName + "_selected.png";
            selectedImagePath = AppStorage.getInstance(activity.getApplicationContext()).getImageDirectory() + off_path;
        } else if (navigationStyle == NavigationStyle.NAVIGATION_FOOTER) {
            // Footer names run the other way: imagePath takes tab_bar_icon_<page>_selected.png and
            // selectedImagePath the plain file, and the state list below shows the plain one while
            // the tab is selected.
            on_path = "tab_bar_icon_" + pageName + "_selected.png";
            imagePath = AppStorage.getInstance(activity.getApplicationContext()).getImageDirectory() + on_path;

            off_path = "tab_bar_icon_" + pageName + "" + ".png";
            selectedImagePath = AppStorage.getInstance(activity.getApplicationContext()).getImageDirectory() + off_path;

        }

        // Once the activity is finishing, the paths are still recorded but no bitmaps are decoded
        // and the background is not replaced.
        if (activity.isFinishing()) {
            return;
        }


        // The built path goes to BitmapFactory.decodeFile, which returns null for a missing or
        // undecodable file.
        File imageFile1 = new File(imagePath);
        Bitmap bitmap = BitmapFactory.decodeFile(
                imageFile1.getAbsolutePath());

        // A failed decode logs the path and returns, leaving the background, size, imageOn and
        // imageOff as they were.
        if(bitmap == null) {
            Log.d("NavigationButton",imageFile1.getAbsolutePath());
            return;
        }

        // getScale is used here as a scale factor, and a value of exactly 1 skips scaling. For
        // example, a factor of 1.5 turns a 100x40 bitmap into 150x60.
        if (activity.getScale() != 1) {
            float width = activity.getScale() * bitmap.getWidth();
            float height = activity.getScale() * bitmap.getHeight();

            bitmap = BitmapScaler.scale(bitmap, width, height);
        }
        // Once decoding succeeds, imageOn holds the scaled main icon; without a selected path it
        // alone becomes the background.
        imageOn = new BitmapDrawable(activity.getResources(), bitmap);

        Drawable drawable = imageOn;
        if (selectedImagePath != null) {
            File imageFile2 = new File(selectedImagePath);
            Bitmap bitmap1 = BitmapFactory.decodeFile(imageFile2.getAbsolutePath());
            if (bitmap1 != null && activity.getScale() != 1) {
                float width = activity.getScale() * bitmap1.getWidth();
                float height = activity.getScale() * bitmap1.getHeight();
                bitmap1 = BitmapScaler.scale(bitmap1, width, height);
            }
            // A missing selected icon falls back to the main bitmap, so both states show the same
            // image instead of one state showing nothing.
            if (bitmap1 == null)
                bitmap1 = bitmap;
            // サイズは選択画像に合わせる
            bitmap = bitmap1;
            // Example at scale 1: a 100x40 normal icon and a 120x48 selected icon give a 120x48
            // button, because width and height are read after bitmap was replaced.
            imageOff = new BitmapDrawable(activity.getResources(), bitmap1);

            StateListDrawable stateListDrawable = new StateListDrawable();
            // Footer tabs switch image on the view's selected state, drawer buttons on its pressed
            // state; the negated-state entry covers every other case.
            if (navigationStyle == NavigationStyle.NAVIGATION_FOOTER) {
                stateListDrawable.addState(new int[]{android.R.attr.state_selected}, imageOff);    //選択状態
                stateListDrawable.addState(new int[]{-android.R.attr.state_selected}, imageOn);    //通常状態
                setPadding(0,0,0,0);
            }else {
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, imageOff);   //選択状態
                stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, imageOn);     //通常状態
            }
            drawable = stateListDrawable;
        }
        setBackground(drawable);

        setWidth(bitmap.getWidth());
        setHeight(bitmap.getHeight());
    }

    /**
     * Matches exact upper-case words or the enum's number as digits and is case-sensitive, unlike
     * parseMoveTarget, so "menu" or "11" yields NAVIGATION_BUTTON_NONE.
     */
    private ButtonType parseButtonType(String button) {
        ButtonType buttonType = ButtonType.NAVIGATION_BUTTON_NONE;

        if (button.equals("NONE") || button.equals("0"))
            buttonType = ButtonType.NAVIGATION_BUTTON_NONE;
        else if (button.equals("MENU") || button.equals("1"))
            buttonType = ButtonType.NAVIGATION_BUTTON_MENU;
        else if (button.equals("BACK") || button.equals("2"))
            buttonType = ButtonType.NAVIGATION_BUTTON_BACK;
        else if (button.equals("CANCEL") || button.equals("3"))
            buttonType = ButtonType.NAVIGATION_BUTTON_CANCEL;
        else if (button.equals("MEMBER") || button.equals("4"))
            buttonType = ButtonType.NAVIGATION_BUTTON_MEMBER;
        else if (button.equals("CLOSE") || button.equals("5"))
            buttonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        else if (button.equals("ADD") || button.equals("6"))
            buttonType = ButtonType.NAVIGATION_BUTTON_ADD;
        else if (button.equals("DONE") || button.equals("7"))
            buttonType = ButtonType.NAVIGATION_BUTTON_DONE;
        else if (button.equals("TRANSPARENT") || button.equals("8"))
            buttonType = ButtonType.NAVIGATION_BUTTON_TRANSPARENT;
        else if (button.equals("SETTING") || button.equals("9"))
            buttonType = ButtonType.NAVIGATION_BUTTON_SETTING;
        else if (button.equals("MYPAGE") || button.equals("10"))
            buttonType = ButtonType.NAVIGATION_BUTTON_MYPAGE;

        return buttonType;
    }

    /**
     * Assigns a link only for MOVE_WEB, MOVE_TEL and MOVE_OPENWEB and only when unlocked;
     * otherwise link keeps its previous value. Branches are tested in order, so payment wins over
     * reservation, tel and search.
     */
    private void resolveLink() {

        if (locked)
            return;

        // リンク/webviewの設定
        if(moveTarget != MoveTarget.MOVE_WEB && moveTarget != MoveTarget.MOVE_TEL && moveTarget != MoveTarget.MOVE_OPENWEB)
            return;

        String type = RootActivityImpl.baseInfo.getTypeName(RootActivityImpl.appInfo.getHomepageType());
        // The type name is compared here against exact-case "Payment", whereas adjustPageName
        // lowercases it before comparing.
        if (RootActivityImpl.appInfo.isPaymentEnabled() || type.equals("Payment")) {
            link = RootActivityImpl.appInfo.getPaymentUrl();
            return;
        }else if((RootActivityImpl.appInfo.isWebEnabled() || RootActivityImpl.appInfo.isReservationEnabled()) && MoveTarget.MOVE_WEB == moveTarget){
            // MOVE_OPENWEB never takes this or the tel branch and falls through to the logo or
            // coupon URL below.
            link = RootActivityImpl.appInfo.getReservationUrl();
            return;
        }else if(RootActivityImpl.appInfo.isReservationEnabled() && MoveTarget.MOVE_TEL == moveTarget){
            // A MOVE_TEL target with reservation disabled skips this branch and gets the logo or
            // coupon URL below.
            link = RootActivityImpl.appInfo.getTelUrl();
            return;
        }
        else if (RootActivityImpl.appInfo.isSearchEnabled()) {
            // ロゴのリンク
            link = RootActivityImpl.appInfo.getLogoLink();

            // リンク自体がない場合は、店舗HPをリンク先とする
            if(link == null || link.equals(""))
                link = RootActivityImpl.couponInfo.getUrl();
        } else {
            link = RootActivityImpl.couponInfo.getUrl();
        }
    }

    /**
     * Refines the page name from feature flags and type names so a different icon set is loaded,
     * e.g. "homepage" with a cart homepage type becomes "shop"; skipped when locked and run before
     * the config page name, which overrides it.
     */
    private void adjustPageName() {
        if (locked)
            return;

        if (pageName.equals("history")) {
            String type = RootActivityImpl.baseInfo.getTypeName(RootActivityImpl.appInfo.getHistoryType()).toLowerCase();
            // Ticket state here comes from appInfo, while adjustMoveTargetForState reads it from
            // AppStorage for the appId; ticket takes precedence over the hospital type.
            if (RootActivityImpl.appInfo.isTicketEnabled()) {
                pageName = "h2t";
            } else if (type.equals("hospital")) {
                pageName = "hospital";
            }
        } else if (pageName.equals("homepage")) {
            String type = RootActivityImpl.baseInfo.getTypeName(RootActivityImpl.appInfo.getHomepageType()).toLowerCase();
            if (RootActivityImpl.appInfo.isPaymentEnabled() || type.equals("payment")) {
                pageName = "pallet";
            } else if (type.equals("reservation")) {
                pageName = "reservation";
            } else if(type.equals("cart")) {
                pageName = "shop";
            }
        } else if (pageName.equals("access")) {
            if(RootActivityImpl.appInfo.isSearchEnabled()){
                pageName = "search";
            }
        }
    }

    /**
     * Every branch except MOVE_MAIL and MOVE_TEL yields NAVIGATION_BUTTON_MENU, including unlisted
     * targets; matching is by constant name string, so renaming a constant sends it to the final
     * else branch without a compile error.
     */
    private void updateLeftButton() {
        if (moveTarget.name().equals("MOVE_HOME")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        } else if ( moveTarget.name().equals("MOVE_MEMBER") ||
                moveTarget.name().equals("MOVE_STAMP") ||
                moveTarget.name().equals("MOVE_HISTORY") ||
                moveTarget.name().equals("MOVE_NEWS") ||
                moveTarget.name().equals("MOVE_WEB") ||
                moveTarget.name().equals("MOVE_FRIENDS") ||
                moveTarget.name().equals("MOVE_COUPON") ||
                moveTarget.name().equals("MOVE_ACCESS") ||
                moveTarget.name().equals("MOVE_MENU") ||
                moveTarget.name().equals("MOVE_SETTING") ) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        }
        else if ( moveTarget.name().equals("MOVE_MAIL") ||
                moveTarget.name().equals("MOVE_TEL")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
        }
        else if ( moveTarget.name().equals("MOVE_POINT") ||
                moveTarget.name().equals("MOVE_SEARCH") ||
                moveTarget.name().equals("MOVE_TICKET") ||
                moveTarget.name().equals("MOVE_OPENAPP") ||
                moveTarget.name().equals("MOVE_WEB_SELECTED") ||
                moveTarget.name().equals("MOVE_ACCESS_SELECTED") ||
                moveTarget.name().equals("MOVE_MEACA") ||
                moveTarget.name().equals("MOVE_AD") ||
                moveTarget.name().equals("MOVE_SHOPNEWS") ||
                moveTarget.name().equals("MOVE_MYPAGE") ||
                moveTarget.name().equals("MOVE_APILINK") ||
                moveTarget.name().equals("MOVE_SHOPCODE") ||
                moveTarget.name().equals("MOVE_OMISEAPP")) {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        }
        else {
            leftButtonType = ButtonType.NAVIGATION_BUTTON_MENU;
        }
    }

    /**
     * HOME gives MEMBER, HISTORY gives ADD, MAIL and TEL give NONE, and every other target, listed
     * or not, gives CLOSE.
     */
    private void updateRightButton() {
        if (moveTarget.name().equals("MOVE_HOME")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_MEMBER;
        }
        else if (moveTarget.name().equals("MOVE_MEMBER")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        }
        else if (moveTarget.name().equals("MOVE_HISTORY")) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_ADD;
        }
        else if (moveTarget.name().equals("MOVE_STAMP") ||
                moveTarget.name().equals("MOVE_NEWS") ||
                moveTarget.name().equals("MOVE_WEB") ||
                moveTarget.name().equals("MOVE_FRIENDS") ||
                moveTarget.name().equals("MOVE_COUPON") ||
                moveTarget.name().equals("MOVE_ACCESS") ||
                moveTarget.name().equals("MOVE_MENU") ||
                moveTarget.name().equals("MOVE_SETTING") ) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        }
        else if ( moveTarget.name().equals("MOVE_MAIL") ||
                moveTarget.name().equals("MOVE_TEL") ) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_NONE;
        }
        else if ( moveTarget.name().equals("MOVE_POINT") ||
                moveTarget.name().equals("MOVE_SEARCH") ||
                moveTarget.name().equals("MOVE_TICKET") ||
                moveTarget.name().equals("MOVE_OPENAPP") ||
                moveTarget.name().equals("MOVE_WEB_SELECTED") ||
                moveTarget.name().equals("MOVE_ACCESS_SELECTED") ||
                moveTarget.name().equals("MOVE_MEACA") ||
                moveTarget.name().equals("MOVE_AD") ||
                moveTarget.name().equals("MOVE_SHOPNEWS") ||
                moveTarget.name().equals("MOVE_MYPAGE") ||
                moveTarget.name().equals("MOVE_APILINK") ) {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        }
        else {
            rightButtonType = ButtonType.NAVIGATION_BUTTON_CLOSE;
        }
    }
    /**
     * Drawable でボタンの画像を設定します。
     * @param on オン状態の画像
     * @param off オフ状態の画像
     */
    public void setImages(Drawable on, Drawable off) {
        // newDrawable builds fresh instances from each drawable's constant state, so the caller's
        // drawable objects are not installed directly; unlike updateAppearance, the button's width
        // and height are left unchanged.
        imageOn  = on.getConstantState().newDrawable();
        imageOff = off.getConstantState().newDrawable();
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_pressed}, imageOff);    //選択状態
        d.addState(new int[]{-android.R.attr.state_pressed}, imageOn);     //通常状態
        this.setBackground(d);
    }

    /**
     * Always a full initial configuration, including icon loading.
     */
    public void setConfig(String config, NavigationStyle style) {
        applyConfig(config, style, true);
    }

    /**
     * Config field order: 0 target, 1 link, 2 page name, 3 lock flag where any non-empty text
     * locks, 4 left button, 5 right button. With isInitial false every step runs except page-name
     * adjustment, the config page name and icon loading.
     */
    public void applyConfig(String config, NavigationStyle style, boolean isInitial) {
        // A null or empty config leaves every field, including navigationStyle and locked,
        // unchanged.
        if (config == null || config.length() <= 0)
            return;

        // スタイルを設定
        navigationStyle = style;
        // The badge is reset before parsing so a badge from an earlier config does not survive a
        // target that sets none.
        badgeType = BadgeType.BADGE_NONE;

        String leftButton = "";
        String rightButton = "";
        MoveTarget currentTarget = moveTarget;
        String aLink = "";
        String aPageName = "";

        // configを,で分割して項目を取得
        String[] array = config.split(",");
        // String.split drops trailing empty fields, so "HOME,,,," gives one element and the length
        // checks keep missing fields empty; a config of only commas splits to an empty array, and
        // reading array[0] then throws ArrayIndexOutOfBoundsException.
        if (array.length > 1 && array[1] != null)
            aLink = array[1];

        if(array.length > 2 && array[2] != null)
            aPageName = array[2];

        // ナビ機能のロック
        if(array.length > 3 && array[3].length() > 0){
            // locked is set before the later steps because adjustMoveTargetForState, resolveLink
            // and adjustPageName all read it.
            locked = true;
        }else{
            locked = false;
        }

        if(array.length > 4 && array[4] != null )
            leftButton = array[4];

        if(array.length > 5 && array[5] != null )
            rightButton = array[5];

        // 遷移先を解析
        parseMoveTarget(array[0]);

        // 必要に応じて、move targetを調整する
        adjustMoveTargetForState();

        // リンク設定
        if (aLink.length() > 0)
            link = aLink;
        else
            resolveLink();

        // 外観を更新
        if (aPageName.length() > 0)
            updateAppearance(aPageName,isInitial);
        else
            updateAppearance(null,isInitial);

        // A left button given in the config wins; otherwise the default derives from the final,
        // possibly rewritten target.
        if (leftButton.length() > 0)
            leftButtonType = parseButtonType(leftButton);
        else
            updateLeftButton();

        if (rightButton.length() > 0)
            rightButtonType = parseButtonType(rightButton);
        else
            updateRightButton();

    }

    /**
     * アクティブ・非アクティブ時の表示画像を取得します。
     */
    public Drawable getImageOff() {
        // Both getters return null until updateAppearance has decoded a main icon or setImages has
        // run; top-style loads do not rebuild imageOff, and with no selected file imageOff wraps
        // the same bitmap as imageOn.
        return imageOff;
    }
    public Drawable getImageOn(){
        return  imageOn;
    }
}
