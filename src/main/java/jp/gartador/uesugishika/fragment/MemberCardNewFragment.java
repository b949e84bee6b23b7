/*
 * Builds and runs a screen for registering a membership card number, typed into a field or entered
 * after a row that navigates with the move_barcode command. onCreate caches the host activity, its
 * resources, the configured barcode type and whether shop selection is on. onCreateView inflates a
 * scroll layout, and buildLayout then adds every row in code, sized from the screen width and the
 * activity scale. In search mode, extra rows show a saved shop and a shop-name field. Text
 * watchers copy the typed values into the activity's selectedItemId and selectedItemName. The
 * register button checks the number through validateBarcode, which tries to encode it with ZXing,
 * then sends an update or insert command to the activity.
 */
package jp.gartador.uesugishika.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.shop.Member;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * Most fields are written while buildLayout runs and read later by its click and text listeners,
 * so those listeners depend on buildLayout having finished.
 */
public class MemberCardNewFragment extends BaseFragment{
 /**
  * Host activity, cast once in onCreate. Every layout size, the shared selection fields and all
  * outgoing commands go through it, so buildLayout needs onCreate to have run first.
  */
 RootActivityImpl activity;
 RelativeLayout rootView;
 public Member dataStore = new Member();
 Resources resources;

 // 追加パラメータ
 String barcodeType; // バーコードタイプ(なし(0), EAN-13(1), codabar(2))
 FrameLayout shopLayout; // ショップ名レイアウト
 TextView shopNameView; // ショップ名テキストビュー
 EditText barcodeInput;
 /**
  * Scratch holder for each row's label string, overwritten as each row is built.
  */
 String label;
 /**
  * Pixel size of the scaled center cell image. The camera, shop register, shop and shop-name rows
  * all use it, so they share one width and height.
  */
 int cellWidth, cellHeight;
 EditText shopNameInput;
 /**
  * Saved shop ID parsed in buildLayout, or -1 when none is stored. In search mode with shop
  * selection enabled, the register handler refuses to insert while it is -1.
  */
 int shopId;
 ArrayList<Integer> selectedIds = new ArrayList<>();
 String shopLabel = "";
 /**
  * Set back to true before each lookup of the saved shop. It turns false, and matchedShopName is
  * filled, when a card of the member fragment carries the saved shop ID.
  */
 boolean noMatch = true;
 String matchedShopName = "";
 /**
  * Guards the search-mode insert against repeat taps. It is set before the insert is dispatched
  * and is cleared in this file only when the shop check or the input check fails.
  */
 public boolean submitting = false;
 /**
  * Value to prefill into the barcode field. When it is non-empty at layout time, it overrides the
  * activity's selectedItemId and is copied into it.
  */
 public String barcodeValue = "";
 boolean isShopEnabled = false;

 public MemberCardNewFragment() {
 }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     fragmentTag = "MemberCardNewFragment";
        // Host lookups run on a fresh creation or whenever no activity is cached yet. An instance
        // that already holds its activity and has saved state skips them.
        if (savedInstanceState == null || this.activity == null) {

            this.activity = (RootActivityImpl) getActivity();
            this.resources = this.getActivity().getResources();
            // barcode_type is read from resources. It fixes, per build, which path validateBarcode
            // takes and which input filter the barcode field gets.
            this.barcodeType = this.resources.getString(R.string.barcode_type);
            this.isShopEnabled = RootActivityImpl.appInfo.isShopEnabled();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built on a fresh start, or when no layout is held yet. When state is restored,
        // an existing rootView is kept, so buildLayout must not depend on saved state.
        if (savedInstanceState == null || this.rootView == null) {
            // Inflated without a parent. buildLayout then looks up scrollView1 and
            // member_scan_frame inside it, so this layout must contain both.
            this.rootView = (RelativeLayout)this.getActivity().getLayoutInflater().inflate(R.layout.fragment_member_scan, null);
            this.rootView.setBackgroundColor(Color.rgb(243, 240, 235));
            buildLayout();
        }

        return this.rootView;
    }

    @Override
 public void onDestroyView() {
  // Clearing the arguments on view teardown means any later getArguments read on this instance
  // sees an empty bundle.
  if (getArguments() != null) {
   getArguments().clear();
  }
  super.onDestroyView();
 }

 // 0xFFを超える文字を含む場合のみUTF-8を指定する
 private static String encodingFor(CharSequence value) {
  // Scans each char and returns UTF-8 as soon as one lies above U+00FF. Example: "12345" gives
  // null, so no hint map is built, while a value holding any Japanese character gives "UTF-8".
  for (int i = 0; i < value.length(); i++) {
   if (value.charAt(i) > '\u00ff') {
    return "UTF-8";
   }
  }
  return null;
 }

 @Override
 public void onDestroy() {
  // Dropping rootView here makes the next onCreateView inflate and build a new layout instead of
  // returning the old one.
  if (rootView != null) {
   rootView.removeAllViews();
   rootView = null;
  }
  super.onDestroy();
 }

 @Override
 public void onResume() {
  super.onResume();
  if (activity != null) {
   // Each time the screen comes to the front, the activity's pending load is cleared,
   // isCategoryForced is set and callCount is put back to 1.
   activity.clearPendingLoad();
   activity.isCategoryForced = true;
   activity.callCount = 1;
   if (activity.headerFragment != null && activity.headerFragment != null) {
    // The header is set to left type and style 0 and right type and style 2 on every resume.
    activity.headerFragment.setLeftButtonType(0);
    activity.headerFragment.setLeftButtonStyle(0);
    activity.headerFragment.setRightButtonType(2);
    activity.headerFragment.setRightButtonStyle(2);
   }
   // The footer is refreshed and then hidden while this screen is shown.
   if (activity.footerFragment != null) {
    activity.footerFragment.refresh();
    activity.setFooterVisible(false);
   }
  }
 }

 // バーコード用画像生成処理
    private boolean renderBarcode(String value, BarcodeFormat format, int codeWidth, int codeHeight) throws WriterException {
        // Returns true only when ZXing can encode value in the given format and size. A null value
        // returns false without encoding.
        boolean ret = false;
        Bitmap bmp = null;
        String strEncoding = null;
        if( value != null ){
            strEncoding   = encodingFor( value );
            EnumMap<EncodeHintType, Object> hintMap = null;
            // A hint map is passed only for values that need UTF-8; otherwise null hints go to the
            // writer.
            if (strEncoding != null) {
                hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hintMap.put(EncodeHintType.CHARACTER_SET, strEncoding);
            }
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix m = null;
            try {
                m  = writer.encode(value, format, codeWidth, codeHeight, hintMap);
            } catch (IllegalArgumentException iae) {
                // Content the writer rejects surfaces as IllegalArgumentException and becomes
                // false. A WriterException is left to the callers.
                return false;
            }
            int width = m.getWidth();
            int height = m.getHeight();
            // Pixels are stored row by row at index y * width + x. Example: on a 1450-wide matrix,
            // module (3, 2) goes to pixels[2903].
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // An ARGB_8888 bitmap is filled with black for set modules and white for the rest.
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);
            if (bmp != null) {
                ret = true;
            }
        }
        return ret;

    }

    // バーコードバリデーション処理
 private boolean validateBarcode(String barcode) {
        boolean ret = false;
  // Shows the loading dialog before any check, so every caller must hide it; the register click
  // handler does so on both outcomes.
  activity.showLoadingDialog(true);
        // Type "1" needs a valid EAN-13 and type "2" a Codabar value. Type "0" is accepted without
        // encoding, and any other configured type fails.
        if (barcodeType.equals("1")) {
            ret = renderEan13(barcode);
        } else if (barcodeType.equals("2")) {
            ret = renderCodabar(barcode);
        } else if (barcodeType.equals("0")) {
      return true;
        } else {
            ret = false;
        }
        return ret;

    }

 // codabar用バーコード処理
    private boolean renderCodabar(String value) {
        boolean ret = false;
        // The pattern allows an optional A–D start, a run of digits and the marks - $ : / ., and
        // an optional A–D end. Example: "12345" passes, while "12X45" returns false without
        // encoding.
        if( value.matches("^([A-D]{0,1})?([-$:/.0-9]+)?([A-D]{0,1})$")) {
            try {
                // 末尾にアルファベットがなかった場合　Aをつける
                String lastCode = value.substring(value.length()-1);
                // Missing start and stop characters are added. "12345" becomes "12345A" here and
                // then "A12345A"; "B123" keeps its B and becomes "B123A". The pattern also accepts
                // an empty string, so the caller's isEmpty check is what keeps these substring
                // calls off empty input.
                if( lastCode.matches("^[A-D]$") ){
                    // succcess
                } else {
                    value += "A";
                }
                // アルファベットがなかった場合　初めにAをつける
                String firstCode = value.substring(0, 1);
                if( firstCode.matches("^[A-D]$") ){
                    // success
                } else {
                    value = "A"+value;
                }
                // エンコーディング
                ret = renderBarcode(value, BarcodeFormat.CODABAR, 1450,  250);
            } catch (WriterException e) {
                // A WriterException from encoding is printed and treated as an invalid value.
                e.printStackTrace();
                return false;
            }
        }
        return ret;
    }

 // EAN-13バーコード処理
    private boolean renderEan13(String value) {
        // Only exactly 13 digits reach the writer; 12 digits or any letter return false without
        // encoding. Whether the digits form a valid EAN-13 is left to the writer, and
        // renderBarcode reports a refusal as false.
        boolean ret = false;
        //バーコード判定用正規表現
        if (value.matches("^[0-9]{13}$")) {
            try {
                // エンコーティング
                ret = renderBarcode(value, BarcodeFormat.EAN_13, 1450, 250);
            } catch (WriterException e) {
                e.printStackTrace();
                return false;
            }
        }
        return ret;
    }

    // レイアウト作成処理
 public void buildLayout() {
        // ---------- UIパーツ部分 ----------
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        // Every row below is appended in order to this vertical container, so the order of the
        // addView calls is the on-screen order.
        LinearLayout linearLayout = (LinearLayout) scrollView.findViewById(R.id.member_scan_frame);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // 背景コンテナ
        FrameLayout.LayoutParams policeLayoutParam;
        FrameLayout policeLayout = new FrameLayout(this.getContext());

        // Here and below, -1 is MATCH_PARENT and -2 is WRAP_CONTENT. The top block is 82% of the
        // screen width tall, e.g. 885 px on a 1080 px screen. Search mode uses 45% on a 1440 px
        // screen (648 px) and 52% elsewhere (561 px at 1080).
        policeLayoutParam = new FrameLayout.LayoutParams(-1, (int)((float)this.activity.getScreenWidth() * 0.82));
        if (this.activity.isAppSearchMode) {
            if (this.activity.getScreenWidth() == 1440) {
                policeLayoutParam = new FrameLayout.LayoutParams(-1, (int) ((float) this.activity.getScreenWidth() * 0.45));
            }
            else {
                policeLayoutParam = new FrameLayout.LayoutParams(-1, (int) ((float) this.activity.getScreenWidth() * 0.52));
            }
        }
        policeLayout.setLayoutParams(policeLayoutParam);

        // 戻るボタン（テキスト）
        TextView backTextView = new TextView(this.getActivity());
        backTextView.setText(R.string.title_button_yes);
        // The font size is 14 times getScale divided by density, truncated to an int. Example:
        // scale 1.5 and density 3.0 give 7.
        backTextView.setTextSize((int)(14.00F * this.activity.getScale() / this.activity.density));
        backTextView.setTextColor(Color.rgb(63, 63, 63));
        FrameLayout.LayoutParams backTextLayout = new FrameLayout.LayoutParams(-2, -2);
        backTextLayout.gravity= Gravity.TOP;
        // The text sits 88% of the screen width from the left and 3% down. Tapping it sends
        // page_back through fragmentListener.
        backTextLayout.leftMargin = (int)((float)this.activity.getScreenWidth() * 0.88);
        backTextLayout.topMargin = (int)((float)this.activity.getScreenWidth() * 0.03);
        backTextView.setLayoutParams(backTextLayout);
        backTextView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                fragmentListener.handleAppCommand("", "page_back", null);
            }
        });
        policeLayout.addView(backTextView);

        if (activity.isAppSearchMode == false) {
            // ヘッダー画像
            File headerImageFile = new File(AppStorage.getInstance(this.activity.getApplicationContext()).getAppImagePath() + "member/card_illust.png");
            // The header image is read only outside search mode and must decode, because its width
            // is read without a null check. It is scaled by getScale whenever that is not 1.
            String headerImagePath = headerImageFile.getAbsolutePath();
            Bitmap headerBitmap = BitmapFactory.decodeFile(headerImagePath);
            if (this.activity.getScale() != 1) {
                headerBitmap = BitmapScaler.scale(headerBitmap, headerBitmap.getWidth() * this.activity.getScale(), headerBitmap.getHeight() * this.activity.getScale());
            }

            ImageView headerImageView = new ImageView(this.getActivity());
            headerImageView.setImageBitmap(headerBitmap);
            // The view is sized to the scaled bitmap, so the picture is shown at that size,
            // centred 5% of the screen width below the top.
            FrameLayout.LayoutParams headerImageLayout = new FrameLayout.LayoutParams(headerBitmap.getWidth(), headerBitmap.getHeight());
            headerImageLayout.gravity = Gravity.CENTER_HORIZONTAL;
            headerImageLayout.topMargin = (int)((float)this.activity.getScreenWidth() * 0.05);
            headerImageView.setLayoutParams(headerImageLayout);
            policeLayout.addView(headerImageView);
        }
        // タイトル
        FrameLayout.LayoutParams titleLayoutParam;
        FrameLayout titleLayout = new FrameLayout(this.getActivity());
        titleLayoutParam = new FrameLayout.LayoutParams(-1, (int)((float)this.activity.getScreenWidth() * 0.35));
        titleLayoutParam.gravity= Gravity.CENTER_HORIZONTAL;
        // The title block starts 44% of the screen width down, below the header image, or 15% down
        // in search mode where no image is drawn. Example: 475 px versus 162 px at 1080.
        titleLayoutParam.topMargin = (int)((float)this.activity.getScreenWidth() * 0.44);
        if(this.activity.isAppSearchMode){
            titleLayoutParam.topMargin = (int)((float)this.activity.getScreenWidth() * 0.15);
        }
        titleLayout.setLayoutParams(titleLayoutParam);
        // タイトル大文字
        TextView memberTitleTextView = new TextView(this.getActivity());
        memberTitleTextView.setTextColor(Color.rgb(63, 63, 63));
        memberTitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        memberTitleTextView.setTextSize((int)(20.00F * this.activity.getScale() / this.activity.density));
        memberTitleTextView.setText(R.string.member_title);
        FrameLayout.LayoutParams memberTitleLayout = new FrameLayout.LayoutParams(-2, -2);
        memberTitleLayout.gravity= Gravity.CENTER_HORIZONTAL;
        memberTitleTextView.setLayoutParams(memberTitleLayout);
        titleLayout.addView(memberTitleTextView);
        // コンテント
        TextView memberContentTextView = new TextView(this.getActivity());
        memberContentTextView.setText(R.string.member_content);
        memberContentTextView.setTextColor(Color.rgb(94, 93, 92));
        // The extra line spacing of 2 dp is converted to pixels using the display metrics.
        memberContentTextView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,getResources().getDisplayMetrics()), 1.0F);
        memberContentTextView.setTextSize((int)(12.00F * this.activity.getScale() / this.activity.density));
        FrameLayout.LayoutParams memberContentLayout = new FrameLayout.LayoutParams(-2, -2);
        memberContentLayout.gravity= Gravity.LEFT;
        if(!this.activity.isAppSearchMode) {
            memberContentLayout.leftMargin = (int) ((float) this.activity.getScreenWidth() * 0.02);
            memberContentLayout.topMargin = (int) ((float) this.activity.getScreenWidth() * 0.12);
        }
        // The final margins are 3% left and right and 9% top of the screen width, e.g. 32, 32 and
        // 97 px on a 1080 px screen.
        memberContentLayout.leftMargin = (int)((float)this.activity.getScreenWidth() * 0.03);
        memberContentLayout.rightMargin = (int)((float)this.activity.getScreenWidth() * 0.03);
        memberContentLayout.topMargin = (int)((float)this.activity.getScreenWidth() * 0.09);
        memberContentTextView.setLayoutParams(memberContentLayout);
        titleLayout.addView(memberContentTextView);
        policeLayout.addView(titleLayout);

        linearLayout.addView(policeLayout);
        // ---- ラインイメージ
        File commonLineFile = new File(AppStorage.getInstance(this.activity.getApplicationContext()).getCommonImagePath() + "common/common_line.png");
        String commonLinePath = commonLineFile.getAbsolutePath();
        // common_line.png is decoded once, and this bitmap is reused by every divider view in the
        // layout.
        Bitmap lineBitmap = BitmapFactory.decodeFile(commonLinePath);
        if (this.activity.getScale() != 1) {
            // The divider is stretched to the full getScreenWidth() width with its original height.
            // Each divider view is then FIT_XY into a height of 2 * getScale() px.
            lineBitmap = BitmapScaler.scale(lineBitmap, this.activity.getScreenWidth(), lineBitmap.getHeight());
        }
        // Each divider is 2 * getScale() px tall, e.g. 3 px at scale 1.5.
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(-1, (int) ((float) this.activity.getScale() * 2.00F));
        ImageView lineView = new ImageView(this.getActivity());
        lineView.setImageBitmap(lineBitmap);
        lineView.setLayoutParams(lineParams);
        lineView.setScaleType(ImageView.ScaleType.FIT_XY);
        linearLayout.addView(lineView);

        // イメージ画像を取得
        File centerImageFile = new File(AppStorage.getInstance(this.activity.getApplicationContext()).getCommonImagePath() + "setting/stting_cell_bg_center.png");
        String centerImagePath = centerImageFile.getAbsolutePath();
        // The center cell image is never set on a view; only its scaled size is used. It fixes
        // cellWidth and cellHeight for every row and for the barcode field.
        Bitmap centerImageBitmap = BitmapFactory.decodeFile(centerImagePath);
        if (this.activity.getScale() != 1.00F) {
            centerImageBitmap = BitmapScaler.scale(centerImageBitmap, centerImageBitmap.getWidth()*this.activity.getScale(), centerImageBitmap.getHeight()*this.activity.getScale());
        }
        cellWidth = centerImageBitmap.getWidth();
        cellHeight = centerImageBitmap.getHeight();
        FrameLayout cameraLayout = new FrameLayout(this.getActivity());
        cameraLayout.setLayoutParams(new FrameLayout.LayoutParams(cellWidth, cellHeight));
        cameraLayout.setBackgroundColor(Color.WHITE);
        cameraLayout.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick( View view){
                // Tapping the row asks fragmentListener to navigate with move_barcode.
                fragmentListener.navigate(fragmentTag, "move_barcode", null);
            }
        });
        //テキスト
        label = resources.getString(R.string.member_barcode_camenra);
        TextView cameralbl = new TextView(this.getActivity());
        cameralbl.setText(label);
        // Here the scaled size is cast to int before dividing by density, unlike the title fonts,
        // where the quotient is cast. Example: 16 * 1.5 = 24, which is then divided by density.
        cameralbl.setTextSize((int)(16.00F * this.activity.getScale()) / this.activity.density);
        cameralbl.setTextColor(Color.rgb(63, 63, 63));
        cameralbl.setTypeface(Typeface.DEFAULT_BOLD);
        cameralbl.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams paramss = new FrameLayout.LayoutParams(-1, -1);
        paramss.leftMargin = (int)((float)this.activity.getScreenWidth() * 0.04);
        cameralbl.setLayoutParams(paramss);
        cameraLayout.addView(cameralbl);

        // arrow
        File arrowFile = new File(AppStorage.getInstance(this.activity.getApplicationContext()).getCommonImagePath() + "shop/infoIcon_arrow.png");
        String path = arrowFile.getAbsolutePath();
        // The arrow bitmap is scaled once and shared with the shop register row below.
        Bitmap arrowBitmap = BitmapFactory.decodeFile(path);
        if (this.activity.getScale() != 1) {
            arrowBitmap = BitmapScaler.scale(arrowBitmap, arrowBitmap.getWidth()*this.activity.getScale(), arrowBitmap.getHeight()*this.activity.getScale());
        }
        ImageView arrowView = new ImageView(this.getActivity());
        arrowView.setImageBitmap(arrowBitmap);
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(-2, -2);
        arrowParams.gravity= Gravity.RIGHT|Gravity.CENTER_VERTICAL;
        arrowParams.rightMargin = (int)((float)this.activity.getScreenWidth() * 0.04);
        arrowView.setLayoutParams(arrowParams);
        cameraLayout.addView(arrowView);

        // -------- ショップ名
        linearLayout.addView(cameraLayout);

        // This extra divider is added only when search mode and shop selection are both on.
        if(this.activity.isAppSearchMode && this.isShopEnabled) {
            // ---- ラインイメージ
            FrameLayout.LayoutParams lineParams2 = new FrameLayout.LayoutParams(-1, (int) ((float) this.activity.getScale() * 2.00F));
            ImageView lineView2 = new ImageView(this.getActivity());
            lineView2.setImageBitmap(lineBitmap);
            lineView2.setLayoutParams(lineParams2);
            lineView2.setScaleType(ImageView.ScaleType.FIT_XY);
            linearLayout.addView(lineView2);
        }

        if(this.activity.isAppSearchMode) {
            // The shop register row appears only in search mode, and only when app info enables
            // both shop registration and shops.
            if(RootActivityImpl.appInfo.isShopRegisterEnabled() && RootActivityImpl.appInfo.isShopEnabled()) {
                // ---- ラインイメージ
                LinearLayout.LayoutParams cellParams2 = new LinearLayout.LayoutParams(-1, (int) ((float) this.activity.getScale() * 2.00F));
                // The row gets its own divider, with a gap of 5% of the screen width above it.
                cellParams2.topMargin = (int) ((float) this.activity.getScreenWidth() * 0.05);
                ImageView lineView2 = new ImageView(this.getActivity());
                lineView2.setImageBitmap(lineBitmap);
                lineView2.setLayoutParams(cellParams2);
                lineView2.setScaleType(ImageView.ScaleType.FIT_XY);
                linearLayout.addView(lineView2);

                // -------- ショップ登録
                LinearLayout.LayoutParams cellParams1 = new LinearLayout.LayoutParams(cellWidth, cellHeight);
                FrameLayout changeGroupLayout = new FrameLayout(this.getActivity());
                changeGroupLayout.setLayoutParams(cellParams1);
                changeGroupLayout.setBackgroundColor(Color.WHITE);
                changeGroupLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping opens the category screen through activity.navigate, with
                        // memberToShop false and MemberChoseShop true in the bundle.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("memberToShop", false);
                        bundle.putBoolean("MemberChoseShop", true);
                        activity.navigate(fragmentTag, "move_category", bundle);
                    }
                });
                //テキスト
                label = resources.getString(R.string.member_shop_register);
                TextView groupLbl = new TextView(this.getActivity());
                groupLbl.setGravity(Gravity.CENTER_VERTICAL);
                groupLbl.setText(label);
                groupLbl.setTextSize((int) (16.00F * this.activity.getScale()) / this.activity.density);
                groupLbl.setTextColor(Color.rgb(63, 63, 63));
                groupLbl.setTypeface(Typeface.DEFAULT_BOLD);
                FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(-1, -1);
                params3.leftMargin = (int) ((float) this.activity.getScreenWidth() * 0.04);
                groupLbl.setLayoutParams(params3);
                changeGroupLayout.addView(groupLbl);
                // arrow
                ImageView arrowView2 = new ImageView(this.getActivity());
                arrowView2.setImageBitmap(arrowBitmap);
                FrameLayout.LayoutParams arrowParams2 = new FrameLayout.LayoutParams(-2, -2);
                arrowParams2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                arrowParams2.rightMargin = (int) ((float) this.activity.getScreenWidth() * 0.04);
                arrowView2.setLayoutParams(arrowParams2);
                changeGroupLayout.addView(arrowView2);
                linearLayout.addView(changeGroupLayout);
            }
            // shop layout
            LinearLayout.LayoutParams cellParmas4 = new LinearLayout.LayoutParams(cellWidth, cellHeight);
            shopLayout = new FrameLayout(this.getActivity());
            shopLayout.setLayoutParams(cellParmas4);
            shopLayout.setBackgroundColor(Color.WHITE);
            // Hidden until a saved shop is found below; the app_name text set on shopNameView is
            // only a placeholder.
            shopLayout.setVisibility(View.GONE);
            // ショップ名レイアウトのライン
            FrameLayout.LayoutParams shopLineParams = new FrameLayout.LayoutParams(-1, (int) ((float) this.activity.getScale() * 2.00F));
            ImageView shopLineView = new ImageView(this.getActivity());
            shopLineView.setImageBitmap(lineBitmap);
            shopLineView.setLayoutParams(shopLineParams);
            shopLineView.setScaleType(ImageView.ScaleType.FIT_XY);
            shopLayout.addView(shopLineView);
            // ショップ名
            shopNameView = new TextView(this.getActivity());
            shopNameView.setText(resources.getString(R.string.app_name));
            shopNameView.setGravity(Gravity.CENTER_VERTICAL);
            shopNameView.setTextSize(((int) (16.00F * this.activity.getScale())) / this.activity.density);
            shopNameView.setTextColor(Color.rgb(63, 63, 63));
            shopNameView.setTypeface(Typeface.DEFAULT_BOLD);
            shopNameView.setMaxLines(1);
            FrameLayout.LayoutParams shopNameParams = new FrameLayout.LayoutParams(-1, -1);
            shopNameParams.leftMargin = (int) ((float) this.activity.getScreenWidth() * 0.04);
            shopNameView.setLayoutParams(shopNameParams);
            shopLayout.addView(shopNameView);
            linearLayout.addView(shopLayout);
            // 保存済みのショップ（"ID,名前"）
            String shopTemp = AppStorage.getInstance(this.getContext()).getSelectedShop();
            // Reset before parsing, so a rebuild with no saved shop leaves shopId at -1 and the
            // label empty.
            shopLabel = "";
            shopId = -1;
            // The stored form is "ID,name". Example: "12,Ginza" gives shopId 12 and the label
            // "Ginza", and "12,Ginza,East" keeps only "Ginza". The ID part must parse as an
            // integer, because parseInt here is unguarded.
            if(shopTemp.length() > 0 && shopTemp.contains(",")){
                String[] shopTemps = shopTemp.split(",");
                shopId = Integer.parseInt(shopTemps[0]);
                shopLabel = shopTemps[1];
                shopLayout.setVisibility(View.VISIBLE);
                shopNameView.setText(shopLabel);
                noMatch = true;
                // The first card whose shop ID string equals the saved ID wins, and its shop name
                // becomes matchedShopName. The member fragment and its cards list must already
                // exist, since they are read without a null check.
                for(Member data : activity.memberFragment.cards){
                    if(data.getShopId().equals(String.valueOf(shopId))){
                        noMatch = false;
                        matchedShopName = data.getShopName();
                        break;
                    }
                }
            } else {
                shopLayout.setVisibility(View.GONE);
            }
            //divider
            FrameLayout.LayoutParams lineParams3 = new FrameLayout.LayoutParams(-1, (int) ((float) this.activity.getScale() * 2.00F));
            ImageView lineView3 = new ImageView(this.getActivity());
            lineView3.setImageBitmap(lineBitmap);
            lineView3.setLayoutParams(lineParams3);
            lineView3.setScaleType(ImageView.ScaleType.FIT_XY);
            linearLayout.addView(lineView3);
            // ---- ラインイメージ
            LinearLayout.LayoutParams cellParams2 = new LinearLayout.LayoutParams(-1, (int) ((float) this.activity.getScale() * 2.00F));
            // A second divider with a 5% gap above it starts the shop-name input group.
            cellParams2.topMargin = (int) ((float) this.activity.getScreenWidth() * 0.05);
            ImageView lineView2 = new ImageView(this.getActivity());
            lineView2.setImageBitmap(lineBitmap);
            lineView2.setLayoutParams(cellParams2);
            lineView2.setScaleType(ImageView.ScaleType.FIT_XY);
            linearLayout.addView(lineView2);
            // ----------------------------------------------
            LinearLayout.LayoutParams cellParams3 = new LinearLayout.LayoutParams(cellWidth, cellHeight);
            FrameLayout shopNameLayout = new FrameLayout(this.getActivity());
            shopNameLayout.setLayoutParams(cellParams3);
            shopNameLayout.setBackgroundColor(Color.WHITE);
            // テキスト
            label = resources.getString(R.string.input_member_shop_name);
            TextView shopNameLbl = new TextView(this.getActivity());
            shopNameLbl.setText(label);
            shopNameLbl.setGravity(Gravity.CENTER_VERTICAL);
            shopNameLbl.setTextSize((int) (16.00F * this.activity.getScale()) / this.activity.density);
            shopNameLbl.setTextColor(Color.rgb(63, 63, 63));
            shopNameLbl.setTypeface(Typeface.DEFAULT_BOLD);
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(-1, -1);
            params2.leftMargin = (int) ((float) this.activity.getScreenWidth() * 0.04);
            shopNameLbl.setLayoutParams(params2);
            shopNameLayout.addView(shopNameLbl);
            // ショップ名入力欄
            shopNameInput = new EditText(this.getActivity());
            // With no background, the field blends into the white row.
            shopNameInput.setBackground(null);

            label = resources.getString(R.string.username_not_selected);
            shopNameInput.bringToFront();
            shopNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
            shopNameInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            shopNameInput.setTextSize((int) (16.00F * this.activity.getScale())/ this.activity.density);
            shopNameInput.setSingleLine();
            shopNameInput.setHint(label);
            shopNameInput.setEnabled(true);
            shopNameInput.setMaxLines(1);

            // selectedItemName must be non-null here, since equals is called on it. The prefill
            // runs before the watcher is attached, so it does not trigger the watcher.
            if (!this.activity.selectedItemName .equals("")) {
                // 入力済みのショップ名をセット
                shopNameInput.setText(this.activity.selectedItemName);
            }
            shopNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {


                    SpannableStringBuilder barcodestr = (SpannableStringBuilder) shopNameInput.getText();

                    String barcodeStr = barcodestr.toString();

                    shopNameInput.setTextSize((int) (16.00F * activity.getScale()) / activity.density);

                    // Every edit copies the shop name into activity.selectedItemName, which the
                    // next buildLayout uses to prefill this field.
                    activity.selectedItemName = barcodeStr;
                }
            });
            // The field is 80% of the screen width and right-aligned, so its text sits opposite
            // the label on the left.
            FrameLayout.LayoutParams shopNameInputParams = new FrameLayout.LayoutParams((int) (this.activity.getScreenWidth() * 0.80), -1);
            shopNameInputParams.gravity = Gravity.RIGHT;
            shopNameInput.setLayoutParams(shopNameInputParams);
            shopNameLayout.addView(shopNameInput);
            linearLayout.addView(shopNameLayout);
        }

        FrameLayout.LayoutParams lineParams4 = new FrameLayout.LayoutParams(-1, (int) ((float) this.activity.getScale() * 2.00F));
        ImageView lineView4 = new ImageView(this.getActivity());
        lineView4.setImageBitmap(lineBitmap);
        lineView4.setLayoutParams(lineParams4);
        lineView4.setScaleType(ImageView.ScaleType.FIT_XY);
        linearLayout.addView(lineView4);
        // ---- バーコード2
        FrameLayout.LayoutParams cellParams5 = new FrameLayout.LayoutParams(-1, (int)((float)this.activity.getScreenWidth() * 0.5));
        // The barcode block is half the screen width tall, e.g. 540 px at 1080. The bordered input
        // frame and the register button both sit inside it.
        FrameLayout barcodeLayout = new FrameLayout(this.getActivity());
        barcodeLayout.setLayoutParams(cellParams5);

        // バーコード背景レイアウト
        FrameLayout barcodelayout_inner = new FrameLayout(this.getActivity());
        barcodelayout_inner.setBackgroundResource(R.drawable.layout_border);

        // 補正
        // imageを取得
        File fileCopy = new File(AppStorage.getInstance(this.activity.getApplicationContext()).getAppImagePath() + "member/card_btn-register.png");
        String path2 = fileCopy.getAbsolutePath();
        Bitmap bmpCopy = BitmapFactory.decodeFile(path2);
        if (this.activity.getScale() != 1) {
            bmpCopy = BitmapScaler.scale(bmpCopy, bmpCopy.getWidth()*this.activity.getScale(), bmpCopy.getHeight()*this.activity.getScale());
        }

        // The register button image sets the bordered frame's width and the center cell image sets
        // its height, so the input frame and the button line up in width.
        FrameLayout.LayoutParams paramsBarcodeInnr = new FrameLayout.LayoutParams(bmpCopy.getWidth(), centerImageBitmap.getHeight());
        paramsBarcodeInnr.gravity= Gravity.CENTER_HORIZONTAL;
        paramsBarcodeInnr.topMargin = (int)((float)this.activity.getScreenWidth() * 0.08);
        barcodelayout_inner.setLayoutParams(paramsBarcodeInnr);

        barcodeInput = new EditText(this.getActivity());

        barcodeInput.setBackground(null);
        label = resources.getString(R.string.member_barcode_input);

        barcodeInput.bringToFront();
        barcodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        barcodeInput.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
        barcodeInput.setTextSize((int) (16.00F * this.activity.getScale())/ this.activity.density);
        barcodeInput.setSingleLine();
        barcodeInput.setHint(label);
        barcodeInput.setEnabled(true);
        barcodeInput.setMaxLines(1);
        // A saved selectedItemId is restored at the 32-based size; a non-empty barcodeValue then
        // overrides it and is written back. The watcher is attached later, so neither prefill
        // changes the stored card number.
        if (activity.selectedItemId != null && !activity.selectedItemId.equals(""))  {
            // 入力済みのバーコードをセット
            barcodeInput.setText(activity.selectedItemId);
            // フォントサイズを32にする
            barcodeInput.setTextSize((int) (32.00F * this.activity.getScale()) / this.activity.density);
        }
        if(barcodeValue != null && !barcodeValue.equals("")) {
            barcodeInput.setText(barcodeValue);
            activity.selectedItemId = barcodeInput.getText().toString();
        }
        // 入力文字数と文字種を制限する
        InputFilter[] filter = null;
        // For type "0", a custom filter runs after the 20-character limit. It keeps an inserted
        // chunk only when every character in it is a letter, a digit or one of the listed marks;
        // otherwise the whole chunk is dropped. Example: pasting "AB12" is kept, while pasting
        // "AB#1" inserts nothing.
        if(barcodeType.equals("0")){
            barcodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
            InputFilter test = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    String validate = source.toString();
                    if (validate.matches("^[0-9a-zA-Z-_.]+$")) {
                        return source;
                    }
                    return "";
                }
            };
            filter = new InputFilter[]{new InputFilter.LengthFilter(20), test};
        } else {
            // Barcode types "1" and "2" only cap the length at 20; validateBarcode checks their
            // format when the register button is tapped.
            filter = new InputFilter[]{new InputFilter.LengthFilter(20)};
        }
        barcodeInput.setFilters(filter);
        barcodeInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

        barcodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // The size drops to 16 before each change and rises to 32 during it.
                // afterTextChanged then settles on 32 for non-empty text and 16 for empty text, so
                // the hint shows small and the entered value large.
                barcodeInput.setTextSize((int) (16.00F * activity.getScale()) / activity.density);

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                barcodeInput.setTextSize((int) (32.00F * activity.getScale()) / activity.density);
            }

            @Override
            public void afterTextChanged(Editable s) {

                SpannableStringBuilder barcodestr = (SpannableStringBuilder) barcodeInput.getText();

                String barcodeStr = barcodestr.toString();

                if (barcodeStr != null && barcodeStr.length() != 0) {
                    barcodeInput.setTextSize((int) (32.00F * activity.getScale()) / activity.density);
                    // フォントサイズを32にする
                } else {
                    barcodeInput.setTextSize((int) (16.00F * activity.getScale()) / activity.density);
                }
                // With type "1", the card number is stored only when exactly 13 characters are
                // present, so a partial entry of 12 keeps the previous number. Other types store
                // every change. In search mode, nothing is written to userInfo.
                if(barcodeType.equals("1")) {
                    if(barcodeStr.length() == 13 && !activity.isAppSearchMode) {
                        // 13桁の場合のみバーコードを登録
                        RootActivityImpl.userInfo.setCardNumber(barcodeStr);
                    }
                } else {
                    if(!activity.isAppSearchMode) {
                        RootActivityImpl.userInfo.setCardNumber(barcodeStr);
                    }
                }
                // selectedItemId always follows the field, including in search mode. The register
                // handler validates this value rather than reading the field again.
                activity.selectedItemId = barcodeStr;
            }
        });
        // The input matches the center cell size and is set in from the frame's corner by 0.5% and
        // 1% of the screen width.
        FrameLayout.LayoutParams barcodeLayoutParam = new FrameLayout.LayoutParams(centerImageBitmap.getWidth(), centerImageBitmap.getHeight());
        barcodeLayoutParam.gravity = Gravity.LEFT;
        barcodeLayoutParam.leftMargin = (int) ((float) this.activity.getScreenWidth() * 0.005);
        barcodeLayoutParam.topMargin = (int) ((float) this.activity.getScreenWidth() * 0.01);
        barcodeInput.setLayoutParams(barcodeLayoutParam);

        // バーコード背景レイアウトに追加
        barcodelayout_inner.addView(barcodeInput);
        // バーコードレイアウトにインナーを追加
        barcodeLayout.addView(barcodelayout_inner);

        // 登録ボタンを作成 イメージ画像を差し込む
        ImageView barcodeButtonImageView = new ImageView(this.getActivity());
        // セット
        barcodeButtonImageView.setImageBitmap(bmpCopy);

        // ボタン配置　コンテナをベースに配置
        FrameLayout.LayoutParams paramsBarcodeBtn = new FrameLayout.LayoutParams(bmpCopy.getWidth(), bmpCopy.getHeight());
        paramsBarcodeBtn.gravity= Gravity.CENTER_HORIZONTAL;
        // The button top is at 25% of the screen width inside the block, e.g. 270 px of 540 at
        // 1080, below the input frame that starts at 8% (86 px).
        paramsBarcodeBtn.topMargin = (int)((float)this.activity.getScreenWidth() * 0.25);
        barcodeButtonImageView.setLayoutParams(paramsBarcodeBtn);

        // ボタンがクリックされた時の処理
        barcodeButtonImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedItemId is validated first, and the loading dialog is hidden whatever the
                // result. Empty or invalid input shows the error dialog and stops before any
                // command is sent.
                String strMessage = "";
                String strYes = "";
                // バーコードのバリデーション
                if (activity.selectedItemId.isEmpty() || !validateBarcode(activity.selectedItemId) ) {
                    activity.showLoadingDialog(false);
                    strMessage = getString(R.string.dialog_error);
                    strYes = getString(R.string.dialog_qrcode_exist_error);
                    //いいえ
                    String strNo = getString(R.string.title_button_no);
                    // アラートダイアログを表示
                    activity.showAlertDialog(strMessage, strYes, strNo);
                    return;
                }
                // The next test depends on mode. In search mode while not submitting, it needs
                // non-empty field text; otherwise it needs a non-empty stored card number. While
                // submitting is true in search mode, a non-empty card number makes the tap do
                // nothing and an empty one shows the input error.
                activity.showLoadingDialog(false);
                // ユーザー情報を取得
                if ((activity.isAppSearchMode && (submitting == false)) ? !barcodeInput.getText().toString().equals("") :
                        !RootActivityImpl.userInfo.getCardNumber().equals("") ) {

                    // 二重実行の制御
                    if (submitting == false) {
                        // Outside search mode, the member fragment's card view is reset and
                        // update_card_number is sent. submitting is not set on this path.
                        if(!activity.isAppSearchMode) {
                            // ローディングダイアログ表示設定
                            activity.showLoadingDialog(true);
                            activity.memberFragment.resetCardView();
                            sendCommand(fragmentTag, "update_card_number", "InputText");
                        } else {
                            // Set before the shop checks, so a second tap during the insert is
                            // ignored. Below, it is reset only when no shop has been chosen.
                            submitting = true;
                            SpannableStringBuilder shopNameText = (SpannableStringBuilder) shopNameInput.getText();
                            String shopName = shopNameText.toString();
                            // Writing back the same text fires the shop-name watcher, so
                            // selectedItemName matches the name being submitted.
                            shopNameInput.setText(shopName);
                            String temp = "";
                            if(!isShopEnabled) {
                                // ショップ選択が無効な場合はそのまま登録
                                activity.showLoadingDialog(true);
                                String barcode = barcodeInput.getText().toString();
                                shopName = shopNameInput.getText().toString();
                                // The payload is the barcode, shop ID and shop name joined by
                                // commas, e.g. "4901234567894,12,Ginza". With shops disabled, the
                                // ID is whatever buildLayout loaded, or -1 when nothing was saved.
                                temp = barcode+","+ shopId + ","+ shopName;
                                activity.handleAppCommand(fragmentTag,"insert_membership_number", (Object)temp);
                            }
                            // shopIdがデフォルトの時は選択を促す
                            else if(shopId == -1) {
                                strMessage = getResources().getString(R.string.dialog_error_title);
                                strYes = resources.getString(R.string.error_dialog_select_shop);
                                String close = getResources().getString(R.string.dialog_button_close);
                                activity.showAlertDialog(strMessage, strYes, close);

                                // Cleared so the user can tap again after choosing a shop.
                                submitting = false;
                            } else {
                                // ショップ選択済みの場合は登録
                                activity.showLoadingDialog(true);
                                String barcode = barcodeInput.getText().toString();
                                shopName = shopNameInput.getText().toString();
                                temp = barcode+","+ shopId + ","+ shopName;
                                activity.handleAppCommand(fragmentTag,"insert_membership_number", (Object)temp);
                            }
                        }
                    }
                }else{
                    strMessage = getResources().getString(R.string.dialog_error_title);
                    strYes = getResources().getString(R.string.dialog_error_input);
                    String close = getResources().getString(R.string.dialog_button_close);
                    activity.showAlertDialog(strMessage, strYes, close);
                    // Cleared so a later tap with valid input can go ahead.
                    submitting = false;
                }
            }});

        // バーコードレイアウトに登録ボタンを追加
        barcodeLayout.addView(barcodeButtonImageView);
        // 親コンテナに追加
        linearLayout.addView(barcodeLayout);
    }
}
