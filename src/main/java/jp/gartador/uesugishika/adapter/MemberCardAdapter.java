/*
 * Builds the pages of a member-card pager, one per Member in the list, each holding a card image,
 * optional icon, editable name field, barcode and printed number. instantiateItem inflates a page,
 * sizes each part as a fraction of the activity's screen width, adds it to the container and
 * records it in pageViews; destroyItem undoes both. Page 0 is the user's own card: it alone may
 * show an icon and always encodes CODE_128 from the padded member number. Enter in a name field
 * saves through activity.handleAppCommand, and a barcode tap opens one BarcodeDialogFragment until
 * setBarcodeDialogShown(false) is called.
 */
package jp.gartador.uesugishika.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.SparseArray;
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
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.method.BasePagerAdapter;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.common.method.ViewPager;
import jp.gartador.uesugishika.fragment.BarcodeDialogFragment;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Member;

public class MemberCardAdapter extends BasePagerAdapter {

    private Context context;
    private ArrayList<Member> members;
    private LayoutInflater inflater;
    /**
     * Same object as the constructor's context, cast; screen width, scale, user details and
     * commands are all read through it.
     */
    RootActivityImpl activity;
    BarcodeDialogFragment barcodeDialog;
    Resources resources;
    DisplayMetrics displayMetrics;
    Bitmap iconBitmap;
    /**
     * Overwritten from R.string.barcode_type on every instantiateItem call, so this default only
     * stands until the first page is built.
     */
    String barcodeType = "0"; // バーコードの種類確認 0:CODE128 1:EAN-13 2:CODABAR

    //Cardの素材画像IDの変換で利用
    String cardRank;
    /**
     * memberNumber and member, like cardRank above, are rewritten by every instantiateItem call,
     * so they hold the values of the page built last, which need not be the page on screen.
     */
    String memberNumber;
    Member member;

    /**
     * Set true when the barcode dialog opens; the tap handler ignores taps while it is true, and
     * only setBarcodeDialogShown can clear it.
     */
    public boolean barcodeDialogShown = false;

    /**
     * Maps a page position to its inflated layout for the pages currently instantiated: filled in
     * instantiateItem, cleared in destroyItem.
     */
    SparseArray<View> pageViews = new SparseArray();
    String primaryText = "";
    String secondaryText = "";

    /**
     * Looks up the page layout's child views once so instantiateItem can size and fill them.
     */
    class CardHolder{
        FrameLayout frameCard;
        FrameLayout memberCard;
        ImageView cardImage;
        ImageView memberIcon;
        FrameLayout nameInputFrame;
        ImageView borderImage;
        TextView appNameText;
        FrameLayout barcodeFrame;
        ImageView barcodeImage;
        LinearLayout userIdFrame;

        CardHolder(View view){
            frameCard = (FrameLayout)view.findViewById(R.id.frame_card);
            memberCard = (FrameLayout)view.findViewById(R.id.member_card);
            cardImage = (ImageView)view.findViewById(R.id.img_card);
            memberIcon = (ImageView)view.findViewById(R.id.icon_member);
            nameInputFrame = (FrameLayout)view.findViewById(R.id.frame_input_name);
            borderImage = (ImageView)view.findViewById(R.id.img_border);
            appNameText = (TextView)view.findViewById(R.id.txt_app_name);
            barcodeFrame = (FrameLayout)view.findViewById(R.id.frame_barcode);
            barcodeImage = (ImageView)view.findViewById(R.id.img_barcode);
            userIdFrame = (LinearLayout)view.findViewById(R.id.frame_user_id);
        }
    }

    /**
     * context must be a RootActivityImpl, since it is cast; members_in is kept by reference, so
     * getCount follows later changes to that same list.
     */
    public MemberCardAdapter(Context context, ArrayList<Member> members_in) {
        super();
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.members = members_in;
        this.activity = (RootActivityImpl)context;
        this.resources = context.getResources();
        this.displayMetrics = this.activity.getResources().getDisplayMetrics();
    }

    /**
     * Each card page is given a width factor of 1, one full page.
     */
    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

    /**
     * Encodes barcodeValue with ZXing into a black-on-white ARGB_8888 bitmap. Returns null when
     * the value is null or when ZXing rejects it with IllegalArgumentException, for example
     * contents that do not fit the chosen format; a WriterException goes to the caller. The bitmap
     * takes the matrix's own width and height, which ZXing may make larger than requested.
     */
    private Bitmap createBarcodeBitmap(String barcodeValue, BarcodeFormat barcodeFormat, int width, int height) throws WriterException {

        if (barcodeValue == null) {
            return null;
        }

        String barcodeValueLocal = barcodeValue;

        Map<EncodeHintType, Object> hintsMap = null;
        // A hint map is built only for values holding a character above 0xFF; otherwise null hints
        // leave the writer on its default character set.
        String encoding = getCharsetHint(barcodeValueLocal);
        if (encoding != null) {
            hintsMap = new EnumMap<>(EncodeHintType.class);
            hintsMap.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;

        try {
            result = writer.encode(barcodeValueLocal, barcodeFormat, width, height, hintsMap);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        int widthLocal = result.getWidth();
        int heightLocal = result.getHeight();
        int[] pixels = new int[widthLocal * heightLocal];
        // Row-major copy: pixel (x, y) goes to index y * width + x, set bits becoming opaque black
        // and clear bits opaque white; in a 1450-wide matrix, (3, 2) lands at 2903.
        for (int y = 0; y < heightLocal; y++) {
            int offset = y * widthLocal;
            for (int x = 0; x < widthLocal; x++) {
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(widthLocal, heightLocal, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels,0,widthLocal,0,0,widthLocal,heightLocal);

        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as one character lies beyond 0xFF, the Latin-1 range, and null
     * otherwise; "123" and an empty sequence both give null.
     */
    private static String getCharsetHint(CharSequence s) {
        String encoding = null;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF) {
                encoding = "UTF-8";
                break;
            }
        }
        return encoding;
    }

    /**
     * Makes the value start and end with a CODABAR start/stop letter A to D, adding "A" where
     * missing: "1234" becomes "A1234A", "B1234" becomes "B1234A". Only uppercase counts. An empty
     * source makes substring throw StringIndexOutOfBoundsException, as length() - 1 is -1.
     */
    private String ensureCodabarGuards(String source) {
        String out = source;
        if (!out.substring(out.length() - 1).matches("^[A-D]$")) {
            out = out + "A";
        }
        if (!out.substring(0, 1).matches("^[A-D]$")) {
            out = "A" + out;
        }
        return out;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    /**
     * Builds the card page for position and adds it to container. Margins and sizes are fractions
     * of activity.getScreenWidth(): at width 1080 the card sits 21 px down, the name frame 410 px,
     * and the barcode frame 702 px down with a height of 378.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout = inflater.inflate(R.layout.page_list_member_card_new, container, false);

        CardHolder holder = (CardHolder)layout.getTag();
        if (holder == null) {
            holder = new CardHolder(layout);
            layout.setTag(position);
        }

        BitmapFactory.Options option = new BitmapFactory.Options();
        // inScaled false decodes drawables at their stored pixel size without density scaling;
        // resizing is left to activity.getScale().
        option.inScaled = false;

        //カードの横サイズを基準に文字などの間隔を調整しているので、その基準を決めるため。
        int cardWidth = 0;
        int cardHeigt = 0;
        //position0のカード画像を決定 = メンバーズカード
        member = members.get(position);
        cardRank = activity.userInfo.getRank();//ユーザーのランクに応じて画像を変える
        barcodeType = resources.getString(R.string.barcode_type);//バーコードのタイプも序数で保持

        // Any rank other than the four listed, including differently cased text, keeps the regular
        // card image.
        int cardImageId = R.drawable.member_card_regular_2;
        if(cardRank.equals("bronze")){
            cardImageId = R.drawable.member_card_bronze_2;
        }else if(cardRank.equals("silver")){
            cardImageId = R.drawable.member_card_silver_2;
        }else if(cardRank.equals("gold")){
            cardImageId = R.drawable.member_card_gold_2;
        }else if(cardRank.equals("platinum")){
            cardImageId = R.drawable.member_card_platinum_2;
        }

        Bitmap cardBitmap = BitmapFactory.decodeResource(this.resources, cardImageId, option);
        if(activity.getScale() != 1) cardBitmap = BitmapScaler.resize(cardBitmap, cardBitmap.getWidth()*activity.getScale(), cardBitmap.getHeight()*activity.getScale());
        // The rank card's scaled size is kept so a design card below is resized to the same box
        // and the page layout does not shift.
        cardWidth = (int)cardBitmap.getWidth();
        cardHeigt = (int)cardBitmap.getHeight();

        //会員デザインカードを入れる場合はここ。
        if(activity.userInfo.isDesignCard()){
            cardImageId = R.drawable.member_design_card;
            Bitmap designCardBitmap = BitmapFactory.decodeResource(this.resources, cardImageId, option);

            designCardBitmap = BitmapScaler.resize(designCardBitmap,cardWidth, cardHeigt);

            cardBitmap = designCardBitmap;
        }

        FrameLayout.LayoutParams params_all = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.frameCard.setLayoutParams(params_all);

        FrameLayout.LayoutParams params_memberCard = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_memberCard.gravity = Gravity.CENTER_HORIZONTAL;
        params_memberCard.topMargin = (int) (activity.getScreenWidth() * 0.02);
        holder.memberCard.setLayoutParams(params_memberCard);

        //画像（会員証）
        RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(resources, cardBitmap);

        // Only design cards get rounded corners: 2.7% of screen width, or 3.4% at 540 px and
        // below, so 1080 gives 29 and 540 gives 18.
        if(activity.userInfo.isDesignCard()){
            int radius = 0;
            radius = (int)(activity.getScreenWidth() * 0.027);
            if(activity.getScreenWidth() <= 540){
                radius = (int)(activity.getScreenWidth() * 0.034);
            }
            roundDrawable.setCornerRadius(radius);
        }
        holder.cardImage.setImageDrawable(roundDrawable);
        // The image view is sized to the bitmap itself, so the card shows at its scaled pixel
        // size.
        FrameLayout.LayoutParams params_cardImage = new FrameLayout.LayoutParams(cardBitmap.getWidth(), cardBitmap.getHeight());
        params_cardImage.gravity = Gravity.CENTER_HORIZONTAL;
        holder.cardImage.setLayoutParams(params_cardImage);

        // The icon is set only on page 0 of a card without a design; other pages leave memberIcon
        // as the layout defines it.
        if(activity.userInfo.isDesignCard() == false) {
            if (position == 0) {
                //アイコン画像。デザインカード設定がない場合はこのかたちでアイコンも表示する。
                int iconImageId = R.drawable.icon;
                iconBitmap = BitmapFactory.decodeResource(this.context.getResources(), iconImageId);
                if(activity.customizeEnabled) {
                    // カスタマイズが有効な場合
                    if(activity.branchTypeThree == false && activity.branchTypeFour == false){
                        //既存店の場合
                        String userId = String.valueOf(activity.userInfo.getUserId());
                        // Scaling the bundled icon matters only when uid stays 0; a network icon
                        // is sized by Glide's override instead.
                        if (activity.getScale() != 1) {
                            iconBitmap = BitmapScaler.resize(iconBitmap, iconBitmap.getWidth() * activity.getScale(), iconBitmap.getHeight() * activity.getScale());
                        }

                        int iconWidth = iconBitmap.getWidth();
                        int iconHeight = iconBitmap.getHeight();

                        int uid = 0;
                        // String.valueOf never returns null here, so uid stays 0 only when
                        // getUserId gives null, blank or 0, and then the bundled icon is shown.
                        if (userId != null && !userId.equals("") && !userId.equals("null")) {
                            // userIdがnull、ブランクの場合の対策
                            uid = Integer.parseInt(activity.userInfo.getUserId());
                        }

                        if(uid == 0) {

                            holder.memberIcon.setImageBitmap(iconBitmap);

                        }else {

                            // Basic auth value: user and password joined by ':' and Base64-encoded
                            // with NO_WRAP so the header holds no line break.
                            String auth = android.util.Base64.encodeToString((AppSession.getInstance().getAuthUser() + ":" + AppSession.getInstance().getAuthPassword()).getBytes(), android.util.Base64.NO_WRAP);
                            int editeIconWidth = (int) (activity.getScreenWidth() * 0.2);
                            // The icon URL ends in "id/" followed by the user id, for example
                            // "id/15" for user 15.
                            String memberImageUrl = AppSession.getInstance().getServerUrl() + AppSession.getInstance().getMemberIconPath() + "id/" + userId;
                            String userIdImageUrl = memberImageUrl;

                            LazyHeaders.Builder headers = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + auth);
                            GlideUrl url = new GlideUrl(userIdImageUrl, headers.build());
                            // skipMemoryCache makes Glide bypass its memory cache for this
                            // request; override asks for a square of 20% of screen width, 216 px
                            // at 1080.
                            DrawableRequestBuilder<GlideUrl> glideImage = Glide.with(context)
                                    .load(url)
                                    .skipMemoryCache(true)
                                    .override(editeIconWidth, editeIconWidth);
                            glideImage.into(holder.memberIcon);
                        }
                    }else{
                        //支店の場合
                        if(!(activity.branchTypeFour ? RootActivityImpl.currentShopInfo : RootActivityImpl.currentShop).getAppIcon().equals("")) {

                            ((BitmapDrawable) this.resources.getDrawable(R.drawable.icon)).getBitmap();

                            int editeIconWidth = (int) (activity.getScreenWidth() * 0.18);

                            String auth = android.util.Base64.encodeToString((AppSession.getInstance().getAuthUser() + ":" + AppSession.getInstance().getAuthPassword()).getBytes(), android.util.Base64.NO_WRAP);
                            activity.getScreenWidth();
                            String iconUrl = (activity.branchTypeFour ? RootActivityImpl.currentShopInfo : RootActivityImpl.currentShop).getAppIcon();

                            LazyHeaders.Builder headers = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + auth);
                            GlideUrl url = new GlideUrl(iconUrl, headers.build());
                            // Same authorised request without the memory cache as the
                            // existing-shop path, sized to 18% of screen width and bound through
                            // the application context.
                            DrawableRequestBuilder<GlideUrl> glideImage = Glide.with(activity.getApplicationContext())
                                    .load(url)
                                    .skipMemoryCache(true)
                                    .override(editeIconWidth, editeIconWidth);
                            glideImage.into(holder.memberIcon);
                        }
                    }
                }else{
                    // カスタマイズが無効な場合
                    holder.memberIcon.setImageBitmap(iconBitmap);
                }

                // Applied on page 0 whichever icon path ran: an 18% square, right-aligned, 12%
                // from the top and 6% from the right, so 194 px square, 129 and 64 px at 1080.
                FrameLayout.LayoutParams params_memberIcon = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.18), (int) (activity.getScreenWidth() * 0.18));
                params_memberIcon.gravity = Gravity.RIGHT;
                params_memberIcon.topMargin = (int) (activity.getScreenWidth() * 0.12);
                params_memberIcon.rightMargin = (int) (activity.getScreenWidth() * 0.06);

                holder.memberIcon.setLayoutParams(params_memberIcon);
            }
        }

        //入力部分。
        Bitmap nameFrameBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.member_input_name);

        //モバイルのサイズに合わせて縮小
        if(activity.getScale() != 1) nameFrameBitmap = BitmapScaler.resize(nameFrameBitmap, nameFrameBitmap.getWidth() * activity.getScale() , nameFrameBitmap.getHeight() * activity.getScale());

        BitmapDrawable nameFrameDrawable = new BitmapDrawable(this.resources, nameFrameBitmap);

        holder.nameInputFrame.setBackground(nameFrameDrawable);

        FrameLayout.LayoutParams params_nameInputFrame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_nameInputFrame.topMargin = (int) (activity.getScreenWidth() * 0.38);
        holder.nameInputFrame.setLayoutParams(params_nameInputFrame);

        //入力フレーム
        final EditText nameInput = new EditText(activity.getApplicationContext());

        //入力文字の設定、1行線も消す。
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Size 14 multiplied by activity.getScale(), in setTextSize's default sp unit.
        nameInput.setTextSize(activity.getScale() * 14);

        nameInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        nameInput.setLines(1);
        nameInput.setBackground(null);
        nameInput.setTextColor(Color.rgb(34, 34, 34));

        // Page 0 shows the user's name; later pages overwrite it with their member's name.
        nameInput.setText(activity.userInfo.getName());
        if (position > 0) {
            nameInput.setText(members.get(position).getName());
        }

        final int finalPosition = position;
        // Only a key-down of Enter is handled and consumed by returning true; every other key
        // event returns false so the field edits normally.
        nameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // イベントを取得するタイミングには、ボタンが押されてなおかつエンターキーだったときを指定
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_ENTER) {

                    // キーボードを隠す
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(
                            view.getWindowToken(),
                            0
                    );
                    String nameText = ((SpannableStringBuilder) nameInput.getText()).toString();

                    // 入力したユーザ名をセットする
                    nameInput.setText(nameText);

                    // Member pages save per membership with target "CustomMemberAdapter" and
                    // command update_membership_name, sending position, number, member_id and
                    // shop_id; page 0 updates userInfo, sends update_name, then calls
                    // memberFragment.refreshCards().
                    if (finalPosition > 0) {
                        // 会員証ごとのユーザ名を保存する
                        Bundle params = new Bundle();
                        params.putString("position", String.valueOf(finalPosition));
                        params.putString("number", members.get(finalPosition).getNumber());
                        params.putString("member_id", members.get(finalPosition).getMemberId());
                        params.putString("shop_id", members.get(finalPosition).getShopId());
                        params.putString("name", nameText);
                        activity.handleAppCommand("CustomMemberAdapter", "update_membership_name", params);
                    } else {
                        // ユーザ名を保存する
                        activity.userInfo.setName(nameText);
                        Bundle params = new Bundle();
                        params.putString("NAME", nameText);
                        activity.handleAppCommand("SettingFragment", "update_name", params);
                        activity.memberFragment.refreshCards(); // 名前更新
                    }

                    return true;
                }

                return false;
            }
        });

        FrameLayout.LayoutParams params_nameInput = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The text starts 20% of screen width in from the frame's left edge, 216 px at 1080.
        params_nameInput.leftMargin = (int) (activity.getScreenWidth() * 0.2);
        nameInput.setLayoutParams(params_nameInput);

        holder.nameInputFrame.addView(nameInput);

        //ユーザーの名前を入れる。
        if (position > 0) {
            String userName = member.getAppName();
            holder.appNameText.setText(userName);
            holder.appNameText.setTextColor(Color.rgb(63, 63, 63));
            float appNameSize = activity.getScale() * 11;
            holder.appNameText.setTextSize(appNameSize);
            //アプリ名の表示領域の幅と位置
            FrameLayout.LayoutParams params_app_name = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.87), FrameLayout.LayoutParams.WRAP_CONTENT);
            params_app_name.topMargin = (int) (activity.getScreenWidth() * 0.58);
            params_app_name.leftMargin = (int) (activity.getScreenWidth() * 0.06);
            holder.appNameText.setLayoutParams(params_app_name);

        }

        //バーコード表示部分FrameLayout
        FrameLayout.LayoutParams params_barcode_frame = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 1.0), (int) (activity.getScreenWidth() * 0.35));
        params_barcode_frame.topMargin = (int) (activity.getScreenWidth() * 0.65);
        holder.barcodeFrame.setLayoutParams(params_barcode_frame);

        //背景は白
        holder.barcodeFrame.setBackgroundColor(Color.WHITE);

        final int position2 = position;
        // The listener is set on every page, but a dialog opens only when
        // R.string.open_dialog_barcode_flg is exactly "1" and none is already marked shown.
        holder.barcodeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String barcodeFlg = resources.getString(R.string.open_dialog_barcode_flg);
                if (!barcodeFlg.equals("1")) {
                    return;
                }

                if (barcodeDialogShown) {
                    // すでにダイアログを表示している場合は何もしない
                    return;
                }

                int currentPosition = activity.memberFragment.cardPager.getCurrentItem();//現在表示中の位置で情報を取得
                Member member2 = members.get(currentPosition);//表示中のメンバー情報を保持

                // バーコードダイアログを表示
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Bundle args = new Bundle();
                args.putString("TYPE", "MEMBER");
                // 位置0の場合は会員番号を7桁に0埋めする
                String number = member2.getNumber();
                if (position2 == 0) {
                    number = String.format("%1$07d", Integer.parseInt(number));
                }
                args.putString("MEMBERSHIP_NUMBER", number);

                //位置も渡す
                args.putInt("POSITION", currentPosition);

                barcodeDialog = BarcodeDialogFragment.newInstance();
                barcodeDialog.setArguments(args);
                barcodeDialog.show(ft, "Tag");
                // Marked shown right after show(); taps stay ignored until
                // setBarcodeDialogShown(false) is called.
                barcodeDialogShown = true;
            }
        });

        // %1$07d pads to seven digits, 42 becoming "0000042"; longer numbers are kept whole.
        memberNumber = String.format("%1$07d", activity.userInfo.getMemberNumber());
        String barcodeNumber;
        //位置0では0埋めした会員番号を使う
        if (position == 0) {
            barcodeNumber = memberNumber;
        }
        else{
            barcodeNumber = member.getNumber();
        }

        FrameLayout.LayoutParams paramsBarcodeImage = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.9), FrameLayout.LayoutParams.MATCH_PARENT);
        paramsBarcodeImage.gravity = Gravity.CENTER_HORIZONTAL;
        holder.barcodeImage.setLayoutParams(paramsBarcodeImage);

        // Type "2" gives CODABAR with guard letters added, "1" gives EAN_13, and anything else
        // stays CODE_128.
        String barcodeValue = barcodeNumber;
        BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128; //バーコードの種類
        if (barcodeType.equals("2")) {
            barcodeValue = ensureCodabarGuards(barcodeNumber);//本文の先頭と末尾がA,B,C,Dの場合しか読み取れないため、その対策。
            barcodeFormat = BarcodeFormat.CODABAR;
        } else if (barcodeType.equals("1")) {
            barcodeFormat = BarcodeFormat.EAN_13;
        }

        // Page 0 always encodes CODE_128 from the padded member number, dropping any guard
        // letters; other pages take barcodeValue. Trace: type "2", page 1, number "98765" encodes
        // "A98765A" as CODABAR; page 0 with member number 42 encodes "0000042" as CODE_128.
        if (position == 0) {
            barcodeFormat = BarcodeFormat.CODE_128;
        } else {
            barcodeNumber = barcodeValue;
        }

        Bitmap barcodeBitmap;
        try {
            // Drawn at a fixed 1450 by 250 and shown in an image view 90% of screen width wide; a
            // null bitmap from a null or rejected value is passed straight to the view, while a
            // WriterException leaves it unset.
            barcodeBitmap = createBarcodeBitmap(barcodeNumber, barcodeFormat, 1450, 250);
            holder.barcodeImage.setImageBitmap(barcodeBitmap);
        } catch (WriterException we) {
            //例外時はバーコード画像を表示しない
        }

        // User ID表示部分
        // LayoutParamsを作成
        holder.userIdFrame.setOrientation(LinearLayout.HORIZONTAL);
        // One params object, bottom-centred with a 0.8% bottom margin, is shared by the frame and
        // both text views.
        FrameLayout.LayoutParams params_user_id_frame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params_user_id_frame.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params_user_id_frame.bottomMargin = (int) (activity.getScreenWidth() * 0.008);
        holder.userIdFrame.setLayoutParams(params_user_id_frame);

        //テキスト表示用のcreate
        TextView noText = new TextView(activity.getApplicationContext());
        noText.setText("NO.");
        // Text sizes here are the scaled value divided by activity.density.
        noText.setTextSize(activity.getScale() * 14 / activity.density);
        noText.setGravity(Gravity.BOTTOM);
        noText.setTextColor(Color.rgb(14, 14, 14));
        noText.setLayoutParams(params_user_id_frame);
        holder.userIdFrame.addView(noText);

        TextView txtNumber = new TextView(activity.getApplicationContext());
        String userID;
        //位置0では7桁に0埋めする
        if (position == 0) {
            userID = String.format("%1$07d", Integer.parseInt(member.getNumber()));
        }
        else{
            userID = member.getNumber();
        }
        txtNumber.setText(userID);
        txtNumber.setTextSize(activity.getScale() * 26 / activity.density);
        txtNumber.setTextColor(Color.rgb(14, 14, 14));
        txtNumber.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        txtNumber.setMaxLines(1);
        txtNumber.setLayoutParams(params_user_id_frame);
        holder.userIdFrame.addView(txtNumber);

        // The page is added and tracked in pageViews, and the same view is returned as the key
        // that isViewFromObject compares.
        container.addView(layout);
        pageViews.put(position, layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The container must be the project's ViewPager, as it is cast; removing the position
        // keeps pageViews limited to live pages.
        View view = (View) object;
        ((ViewPager) container).removeView(view);
        pageViews.remove(position);

    }

    /**
     * The only way besides the tap handler to change the flag; passing false lets the next barcode
     * tap open a dialog again.
     */
    public void setBarcodeDialogShown(boolean f) {
        this.barcodeDialogShown = f;
    }

    @Override
    public void refresh() {
        super.refresh();
    }
}
