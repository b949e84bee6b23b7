/*
 * Builds the member card screen at runtime and rebuilds it on request. onCreateView inflates a
 * layout once and starts a thread (run) that waits 400 ms and then posts buildMemberCard to the
 * main thread; reload clears the card container and repeats that path. In search mode
 * buildMemberCard shows a swipeable pager of cards, with the member's own card forced into slot 0
 * by loadCards and a delete button tied to the selected page. Otherwise it stacks a grade card
 * with icon and editable name, a customer-id barcode and, when a membership number exists, a
 * second barcode, placing each child by a running vertical offset. Action buttons for scanning,
 * timeline and deletion follow, each gated by resource flags.
 */
package jp.gartador.uesugishika.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.adapter.MemberCardAdapter;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.common.method.ViewPager;
import jp.gartador.uesugishika.network.image.ImageLoader;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Member;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * Implements Runnable so the same instance can be started on a worker thread for a delayed build,
 * and ImageLoadListener so profile images requested through imageLoader arrive in onImageLoaded.
 */
public class MemberCardNewFragment2 extends BaseFragment implements Runnable,
		ImageLoader.ImageLoadListener {

	// 宣言
	RootActivityImpl activity;
	/**
	 * Inflated once and reused across view recreation; onDestroy clears and nulls it, and the
	 * build task skips building when it is null.
	 */
	RelativeLayout rootView;
	LinearLayout bottomLayout;
	ImageView iconView;
	ImageView deleteButton;
	/**
	 * Container that every built view is added to; buildMemberCard only appends, so reload and
	 * resetCardView empty it before a rebuild.
	 */
	FrameLayout cardFrame;
	public MemberCardAdapter cardAdapter;
	ImageLoader imageLoader;
	/**
	 * Created only in search mode; in the other mode it stays unset.
	 */
	public ViewPager cardPager;
	DisplayMetrics displayMetrics;
	Resources resources;
	EditText nameEdit;
	/**
	 * Kept so the barcode dialog instances stay referenced after show; a new instance is created
	 * on each tap.
	 */
	BarcodeDialogFragment memberDialog;
	BarcodeDialogFragment membershipDialog;

	// public fields
	public ArrayList<Member> cards = new ArrayList<>();
	public ImageView timelineButton;
	/**
	 * Guards against stacking barcode dialogs: both barcode taps open a dialog only while this is
	 * false, and this class only ever sets it to true.
	 */
	public boolean dialogShowing = false;

	// 変数
	boolean showScanButton = false;
	boolean showTimeline = false;
	boolean showDeleteButton = false;
	boolean openInputBarcode = false;

	/**
	 * Page index last passed to updateDeleteButton; the delete confirmation uses it to pick which
	 * card id to delete.
	 */
	int currentPosition;
	/**
	 * Read from userInfo on every build; an empty string means the second (membership number)
	 * barcode section is not built and the buttons sit higher.
	 */
	String membershipNumber;
	String formattedNumber;
	String grade;
	/**
	 * Running top offset in pixels for the next child of cardFrame; FrameLayout does not stack
	 * children, so each section is placed by setting its topMargin to this value and then
	 * advancing it by the section height.
	 */
	double currentY;
	/**
	 * Resource value choosing the membership barcode format: "1" EAN-13, "2" CODABAR, "0" or
	 * anything else CODE 128.
	 */
	String barcodeType;

	// 文字列からバーコード画像を生成する。生成できない場合はnull
	private Bitmap encodeBarcode(String contents, BarcodeFormat format, int width, int height)
			throws WriterException {
		// A null input yields null rather than an exception, the same signal used for unencodable
		// contents.
		if (contents == null) {
			return null;
		}
		// The character-set hint is passed only when the text needs UTF-8; for Latin-1 text the
		// writer runs with no hints at all.
		String encoding = guessEncoding(contents);
		Map<EncodeHintType, Object> hints;
		if (encoding != null) {
			hints = new EnumMap<>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		} else {
			hints = null;
		}
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result;
		try {
			// ZXing rejects contents that do not fit the format with IllegalArgumentException;
			// returning null lets callers retry in another format.
			result = writer.encode(contents, format, width, height, hints);
		} catch (IllegalArgumentException e) {
			return null;
		}
		// The bitmap is sized from the matrix the writer produced, not from the requested width
		// and height.
		int w = result.getWidth();
		int h = result.getHeight();
		// Pixels are stored row-major, so module (x, y) lands at y * w + x; with w = 1450, module
		// (3, 2) sits at index 2903.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Stride equals the width because the array holds whole rows with no padding.
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// Latin-1 の範囲外の文字を含む場合のみ UTF-8 を指定する
	private static String guessEncoding(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			// Any character above U+00FF forces UTF-8; a string of only digits returns null and
			// gets no hint.
			if (contents.charAt(i) > '\u00ff') {
				return "UTF-8";
			}
		}
		return null;
	}

	private void updateDeleteButton(ViewPager pager, int position) {
		// Each page view carries an Integer tag; a positive tag shows the delete button, zero or
		// less hides it, so the member's own placeholder card can be made undeletable through its
		// tag.
		if ((Integer) pager.getChildAt(position).getTag() > 0) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
		// Stored for the delete dialog, which runs later and needs to know which card was showing.
		currentPosition = position;
	}

	// CODABAR用にスタート/ストップ文字(A-D)が無ければ "A" を付与する
	private String addCodabarGuards(String code) {
		// Appends "A" as stop character when the last character is not A–D.
		if (!code.substring(code.length() - 1).matches("^[A-D]$")) {
			code = code + "A";
		}
		// Then prepends "A" as start character when the first is not A–D, e.g. "12345" becomes
		// "12345A" and then "A12345A", while "A123B" is returned unchanged.
		return !code.substring(0, 1).matches("^[A-D]$") ? "A" + code : code;
	}

	private void loadCards() {
		// Cleared first so repeated builds do not duplicate entries in the list shared with the
		// adapter.
		cards.clear();
		cards.addAll(activity.userInfo.getCards());
		// Slot 0 is always the member's own card, keyed by customer id. A placeholder is inserted
		// only when it is not already first in the list. refreshCards checks the same condition
		// to map cards[i] to the matching entry of getCards().
		if (cards.size() == 0 || !cards.get(0).getId().equals(activity.userInfo.getCustomerId())) {
			// The placeholder takes the customer id as both its card id and customer id, the
			// header title as its title and the current app's store id.
			cards.add(0, new Member());
			cards.get(0).setId(activity.userInfo.getCustomerId());
			cards.get(0).setTitle(activity.headerTitle);
			cards.get(0).setStoreId(RootActivityImpl.currentApp.getStoreId());
			cards.get(0).setCustomerId(activity.userInfo.getCustomerId());
		}
	}

	private void readDisplayFlags() {
		// Each flag turns on only when its resource is exactly "1"; none is ever set back to false
		// here, so a value from an earlier build remains.
		if (activity.getResources().getString(R.string.display_add_barcode).equals("1")) {
			showScanButton = true;
		}
		if (activity.getResources().getString(R.string.display_timeline).equals("1")) {
			showTimeline = true;
		}
		if (activity.getResources().getString(R.string.display_btn_member_delete).equals("1")) {
			showDeleteButton = true;
		}
		if (activity.getResources().getString(R.string.open_input_barcode_flg).equals("1")) {
			openInputBarcode = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used as the sender name in navigate and handleAppCommand calls from this screen.
		fragmentTag = "MemberCardNewFragment";
		// Fields are set on a fresh create and also after a state restore.
		if (savedInstanceState == null || activity == null) {
			// These fields are reused by the later build, which runs on a handler post and reads
			// activity, resources, displayMetrics and barcodeType.
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
			displayMetrics = resources.getDisplayMetrics();
			barcodeType = resources.getString(R.string.barcode_type);
			// The loading dialog opened here is closed by the task that run posts after the build.
			activity.showLoadingDialog(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is built on a fresh create, and after a restore when it has not been built yet.
		if (savedInstanceState == null || rootView == null) {
			// Inflated without a parent; onDestroyView detaches it again so the same view can be
			// returned on the next onCreateView.
			rootView = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_member_card_new, null);
			imageLoader = new ImageLoader(getActivity());
			// Must be registered before the build, because buildMemberCard may start a profile
			// image load that reports back to onImageLoaded.
			imageLoader.setListener(this);
			rootView.setBackgroundColor(Color.rgb(243, 240, 235));

			// Starts run on a background thread; the views themselves are built later on the main
			// thread.
			new Thread(this).start();
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		if (rootView != null) {
			// Removes all built children and drops the view so a later build task sees null and
			// skips building.
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// フラグのクリア
		activity.finishOnBack = false;
		super.onDestroyView();

		// RootLayoutから自分のViewを削除
		if (rootView != null) {
			// A view that still has a parent cannot be added to another one, so the cached
			// rootView is detached here before it may be returned again.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			// Each resume resets the activity's shared selection state before this screen takes
			// over the header and footer.
			activity.clearPendingLoad();
			activity.callCount = 1;
			activity.selectedItemId = "";
			activity.selectedItemName = "";

			if (activity.headerFragment != null) {
				if (activity.headerFragment != null) {
					// Button type and style codes are interpreted by the header fragment.
					activity.headerFragment.setLeftButtonType(0);
					activity.headerFragment.setLeftButtonStyle(0);
					activity.headerFragment.setRightButtonType(2);
					activity.headerFragment.setRightButtonStyle(2);
				}
				activity.setHeaderVisible(true);
			}

			if (activity.footerFragment != null) {
				activity.footerFragment.refresh();
				// The footer is refreshed but kept hidden on this screen.
				activity.setFooterVisible(false);
			}

			// 会員カードの会員番号をRootActivityImpl内のselectedIdsへセットする
			syncMembershipNumbers();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// Thread
	@Override
	public void run() {
		try {
			// The 400 ms pause happens off the main thread; view creation must then be posted to
			// the main looper, since Android views may only be touched there.
			Thread.sleep(400);
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					// The fragment may have been destroyed during the pause; the loading dialog is
					// still closed even when the build is skipped.
					if (rootView != null) {
						buildMemberCard();
					}
					activity.showLoadingDialog(false);

					if (activity != null && activity.headerFragment != null) {
						activity.setHeaderVisible(true);
					}

				}
			});

		} catch (Exception e) {

		}
	}

	/**
	 * Must run on the main thread with rootView set; it only appends to cardFrame, so a second
	 * call without clearing first adds a second copy of every section.
	 */
	public void buildMemberCard() {
		// 背景となるベースレイアウト
		final ScrollView scrollView = (ScrollView) rootView
				.findViewById(R.id.scrollView1);
		cardFrame = (FrameLayout) scrollView.findViewById(R.id.member_card_frame);

		// カード　MEMBERのタイトル画像を上部に設置
		membershipNumber = activity.userInfo.getMembershipNumber();
		readDisplayFlags();
		// Title image comes from the app's downloaded image directory rather than bundled
		// resources.
		String path = AppStorage.getInstance(
				activity.getApplicationContext()).getImageDir() + "member/member_title.png";
		File file = new File(path);
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		// Bitmaps are scaled by the activity's scale factor only when it differs from 1; the
		// scaled height sets the frame height and the first currentY.
		if (activity.getScale() != 1) {
			bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth()
					* activity.getScale(), bitmap.getHeight() * activity.getScale());
		}
		BitmapDrawable memberDrawable = new BitmapDrawable(getResources(),
				bitmap);

		FrameLayout memberFrame = new FrameLayout(getActivity());
		memberFrame.setBackground(memberDrawable);
		FrameLayout.LayoutParams memberParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, bitmap.getHeight());
		memberFrame.setLayoutParams(memberParams);
		// Everything below the title is offset by this height.
		currentY = bitmap.getHeight();

		// MEMBERのgrade
		grade = activity.userInfo.getGrade();
		// Any grade other than the four listed falls back to the regular label.
		String gradeString = resources.getString(R.string.regular);
		if (grade.equals("bronze")) {
			gradeString = resources.getString(R.string.bronze);
		} else if (grade.equals("silver")) {
			gradeString = resources.getString(R.string.silver);
		} else if (grade.equals("gold")) {
			gradeString = resources.getString(R.string.gold);
		} else if (grade.equals("platinum")) {
			gradeString = resources.getString(R.string.platinum);
		}

		int marginDp1 = 20;
		// 20 dp is converted to pixels, multiplied by scale and divided by activity.density; with
		// density 2.0 and scale 1, applyDimension gives 40 px and the margin ends at 20 px.
		int rightMargin = (int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, marginDp1, displayMetrics)
				* activity.getScale() / activity.density);
		TextView gradeView = new TextView(getActivity());
		gradeView.setText(gradeString);
		gradeView.setGravity(Gravity.RIGHT);
		gradeView.setHintTextColor(Color.rgb(255, 255, 255));
		// Text size also follows scale divided by density, e.g. 16 at scale 1 and density 2 gives
		// 8.
		float gradeSize = (float) (16 * activity.getScale() / activity.density);
		gradeView.setTextSize(gradeSize);
		FrameLayout.LayoutParams gradeParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		gradeParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		gradeParams.rightMargin = rightMargin;
		gradeView.setLayoutParams(gradeParams);
		memberFrame.addView(gradeView);

		cardFrame.addView(memberFrame);

		// Deleteボタン
		deleteButton = new ImageView(getActivity());

		// カード
		// カードが5枚の場合はスキャンのボタンを表示しない
		if (activity.isAppSearchMode) {
			loadCards();
			// Five cards in the list, own card included, hides the scan button; otherwise the
			// resource flag is read again so the button can come back after a card was removed.
			if (cards.size() == 5) {
				showScanButton = false;
			} else {
				if (activity.getResources().getString(R.string.display_add_barcode)
						.equals("1")) {
					showScanButton = true;
				}
			}
			cardPager = new ViewPager(getActivity());
			FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getScreenWidth() * 1.35));
			cardParams.topMargin = (int) (activity.getScreenWidth() * 0.18);
			cardPager.setLayoutParams(cardParams);
			cardAdapter = new MemberCardAdapter(getActivity(), cards);

			cardPager.setAdapter(cardAdapter);
			// Limit equals the card count so every card page stays built, which updateDeleteButton
			// relies on when it reads a page view by position.
			cardPager.setOffscreenPageLimit(cards.size());

			cardPager.initCarousel();
			cardPager.setCurrentItemInCenter(cardPager.getCurrentItem());
			int pageMargin = (int) (activity.getScreenWidth() * 0.085);
			// A negative page margin pulls neighbouring cards in so they overlap the edges of the
			// current one; 1080 px width gives -91 px.
			cardPager.setPageMargin(-pageMargin);
			cardPager.setPadding(0, 0, 0, 0);
			// Arbitrates between the outer vertical scroll and the pager's horizontal swipe by
			// telling each parent whether it may intercept touches.
			cardPager.setOnTouchListener(new View.OnTouchListener() {
				int startX;
				int startY;
				int touchSlop = 30; // 縦スクロールと判定するための遊びの値

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startX = (int) event.getRawX();
						startY = (int) event.getRawY();
						break;
					case MotionEvent.ACTION_UP:
						// On release both parents may intercept again, so the next gesture starts
						// undecided.
						scrollView.getParent().requestDisallowInterceptTouchEvent(false);
						cardPager.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					case MotionEvent.ACTION_MOVE:
						int xDiffAbs = Math.abs(((int) event.getRawX() - startX));
						int yDiffAbs = Math.abs(((int) event.getRawY() - startY));
						// Mostly vertical movement of more than 30 px goes to the scroll view,
						// e.g. dx 10 and dy 40 scrolls, while dx 40 and dy 40 stays with the
						// pager; returning false leaves normal handling in place.
						if (yDiffAbs > xDiffAbs && yDiffAbs > touchSlop) {
							cardPager.getParent().requestDisallowInterceptTouchEvent(false);
							scrollView.getParent().requestDisallowInterceptTouchEvent(true);
						} else {
							cardPager.getParent().requestDisallowInterceptTouchEvent(true);
							scrollView.getParent().requestDisallowInterceptTouchEvent(false);
						}
						break;
					}
					return false;
				}
			});
			cardPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int i) {
					updateDeleteButton(cardPager, i);
				}

				@Override
				public void onPageScrolled(int i, float v, int j) {

				}

				@Override
				public void onPageScrollStateChanged(int i) {

				}

			});

			cardFrame.addView(cardPager);
			// Restores the card selected earlier, then sets the delete button directly so it
			// matches the first page shown.
			cardPager.setCurrentItem(activity.selectedCardIndex);
			updateDeleteButton(cardPager, cardPager.getCurrentItem());

		} else {
			// Card background is chosen by grade, with the regular image for any other grade.
			path = AppStorage.getInstance(activity.getApplicationContext())
					.getImageDir() + "member/member-card_regular.png";
			if (grade.equals("bronze")) {
				path = AppStorage.getInstance(
						activity.getApplicationContext()).getImageDir()
						+ "member/member-card_bronze.png";
			} else if (grade.equals("silver")) {
				path = AppStorage.getInstance(
						activity.getApplicationContext()).getImageDir()
						+ "member/member-card_silver.png";
			} else if (grade.equals("gold")) {
				path = AppStorage.getInstance(
						activity.getApplicationContext()).getImageDir()
						+ "member/member-card_gold.png";
			} else if (grade.equals("platinum")) {
				path = AppStorage.getInstance(
						activity.getApplicationContext()).getImageDir()
						+ "member/member-card_platinum.png";
			}

			file = new File(path);
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (activity.getScale() != 1) {
				bitmap = BitmapScaler.scale(bitmap,
						bitmap.getWidth() * activity.getScale(), bitmap.getHeight()
								* activity.getScale());
			}
			BitmapDrawable gradeDrawable = new BitmapDrawable(getResources(),
					bitmap);

			FrameLayout gradeFrame = new FrameLayout(getActivity());
			gradeFrame.setBackground(gradeDrawable);
			FrameLayout.LayoutParams gradeFrameParams = new FrameLayout.LayoutParams(
					bitmap.getWidth(), bitmap.getHeight());
			// Placed directly under the title; currentY then advances by the card image height.
			gradeFrameParams.topMargin = (int) currentY;
			gradeFrame.setLayoutParams(gradeFrameParams);
			currentY = currentY + bitmap.getHeight();

			marginDp1 = 38;
			// Unlike the title margin this one is not multiplied by scale: 38 dp at density 3.0
			// gives 114 px, then 38 px.
			int marginRight = (int) (TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, marginDp1, displayMetrics) / activity.density);

			// 会員証にアイコンを定義
			iconView = new ImageView(getActivity());
			if (activity.customizeEnabled) {
				// Profile image id 0 means the icon comes from iconUrl, fetched by Glide with a
				// Basic Authorization header built from the session login id and password; an
				// empty URL leaves the view blank.
				if (activity.userInfo.getProfileImageId() == 0) {
					if (!activity.userInfo.getIconUrl().equals("")) {
						BitmapDrawable defaultDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.icon);
						Bitmap defaultBitmap = defaultDrawable.getBitmap();
						int iconSize = (int) (activity.getScreenWidth() * 0.20);
						String encodedString = Base64.encodeToString((AppSession.getInstance().getLoginId() + ":"
								+ AppSession.getInstance().getPassword()).getBytes(), Base64.NO_WRAP);
						GlideUrl glideUrl = new GlideUrl(activity.userInfo.getIconUrl(),
								new LazyHeaders.Builder()
										.addHeader("Authorization", "Basic " + encodedString).build());

						// The in-memory cache is skipped so a changed icon is fetched again, and
						// the request is sized to a square of 20% of the screen width.
						Glide.with(activity.getApplicationContext()) // context
								.load(glideUrl).skipMemoryCache(true).override(iconSize, iconSize)
								.into(iconView);
					}
				} else {
					// A nonzero id is requested through imageLoader with an "id=" query; only ids
					// above 0 start a load, and the result arrives in onImageLoaded.
					String aceFileId = String.valueOf(activity.userInfo.getProfileImageId());
					int intAceFileId = 0;
					if (aceFileId != null && !aceFileId.equals(""))
						intAceFileId = activity.userInfo.getProfileImageId();
					if (intAceFileId > 0)
						imageLoader
								.load(activity, "id=" + aceFileId, aceFileId);

				}
			} else {
				// With customization off the bundled icon is shown, scaled like the other images.
				Bitmap iconBmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon);
				if (activity.getScale() != 1) {
					iconBmp = BitmapScaler.scale(iconBmp, iconBmp.getWidth()
							* activity.getScale(), iconBmp.getHeight()
							* activity.getScale());
				}
				iconView.setImageBitmap(iconBmp);
			}
			// Icon is a square of 20% of the screen width, right-aligned and 15% of the width down
			// from the card's top.
			FrameLayout.LayoutParams iconViewParams = new FrameLayout.LayoutParams(
					(int) (activity.getScreenWidth() * 0.2),
					(int) (activity.getScreenWidth() * 0.2));
			iconViewParams.gravity = Gravity.RIGHT;
			iconViewParams.rightMargin = marginRight;
			iconViewParams.topMargin = (int) (activity.getScreenWidth() * 0.15);
			iconView.setLayoutParams(iconViewParams);
			gradeFrame.addView(iconView);

			FrameLayout nameFrame = new FrameLayout(getActivity());

			// Name row spans 92.5% of the width and 6% of the height; on a 1080 px wide screen its
			// left margin is 38 px and its top margin 465 px.
			FrameLayout.LayoutParams nameFrameParams = new FrameLayout.LayoutParams(
					(int) (activity.getScreenWidth() * 0.925),
					(int) (activity.getScreenHeight() * 0.06));
			nameFrameParams.gravity = Gravity.TOP;
			nameFrameParams.leftMargin = (int) (activity.getScreenWidth() * 0.0357);
			nameFrameParams.topMargin = (int) (activity.getScreenWidth() * 0.431);
			nameFrame.setLayoutParams(nameFrameParams);

			nameEdit = new EditText(getActivity());
			nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			float fsize = (float) (18 * activity.getScale() / activity.density);
			nameEdit.setTextSize(fsize);
			nameEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Single line with no background so the text sits directly on the card image.
			nameEdit.setLines(1);
			nameEdit.setBackground(null);
			if (activity.userInfo.getName() != null
					&& !activity.userInfo.getName().equals("")) // 名にデータが有る場合
				nameEdit.setText(activity.userInfo.getName());// 名を表示
			// Returns false for all other keys so normal editing still works.
			nameEdit.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							// Enter saves the edited name to userInfo and sends it as
							// "update_name" with key "NAME".
							InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(
									v.getWindowToken(), 0);
							SpannableStringBuilder ssb = (SpannableStringBuilder) nameEdit
									.getText();
							String str = nameEdit.getText().toString();
							// Rewriting the text with its plain string value drops any spans the
							// keyboard left on the editable text.
							nameEdit.setText(str);
							// 変更された名前をセット
							activity.userInfo.setName(str);
							Bundle bundle = new Bundle();
							bundle.putString("NAME", str);
							fragmentListener.handleAppCommand(fragmentTag, "update_name",
									bundle);
							return true;
						}
					}
					return false;
				}
			});
			FrameLayout.LayoutParams nameEditParams = new FrameLayout.LayoutParams(
					(int) (activity.getScreenWidth() * 0.925),
					(int) (activity.getScreenHeight() * 0.08));
			nameEditParams.gravity = Gravity.CENTER_VERTICAL;
			nameEditParams.leftMargin = (int) (activity.getScreenWidth() * 0.2);
			// Only a screen exactly 480 px wide gets an extra 4 px top margin.
			if (activity.getScreenWidth() == 480) {
				nameEditParams.topMargin = (int) (activity.getScreenWidth() * 0.01);
			}
			nameEdit.setLayoutParams(nameEditParams);
			nameFrame.addView(nameEdit);
			gradeFrame.addView(nameFrame);

			cardFrame.addView(gradeFrame);

			// 行の画像
			path = AppStorage.getInstance(activity.getApplicationContext())
					.getCommonImageDir() + "common/common_line.png";
			file = new File(path);
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (activity.getScale() != 1) {
				bitmap = BitmapScaler.scale(bitmap,
						activity.getScreenWidth(), bitmap.getHeight());
			}
			FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, 2);
			ImageView lineView = new ImageView(getActivity());
			lineView.setImageBitmap(bitmap);
			imageParams.topMargin = (int) currentY;
			lineView.setLayoutParams(imageParams);
			lineView.setScaleType(ImageView.ScaleType.FIT_XY);
			cardFrame.addView(lineView);

			// バーコードを表示する白い背景
			currentY = currentY + 2;
			FrameLayout backgroundBarcode = new FrameLayout(getActivity());
			FrameLayout.LayoutParams backgroundBarcodeParams = new FrameLayout.LayoutParams(
					(int) activity.getScreenWidth(),
					(int) (activity.getScreenWidth() * 0.35));
			backgroundBarcodeParams.topMargin = (int) currentY;
			backgroundBarcode.setLayoutParams(backgroundBarcodeParams);
			backgroundBarcode.setBackgroundColor(Color.WHITE);
			// The box is 0.35 screen widths tall, e.g. 378 px at 1080 px width.
			currentY = currentY + (activity.getScreenWidth() * 0.35);
			// 白い背景の中にバーコード・「NO.」の文字列を描画

			// 顧客IDを7桁にゼロ埋め
			formattedNumber = String.format("%1$07d", Integer.valueOf(activity.userInfo.getCustomerId()));

			// バーコードの生成
			String code = formattedNumber; // バーコード

			ImageView imageViewBarcode = new ImageView(getActivity());
			try {
				// Encoded at 1450 × 250 and scaled by the ImageView into a box 15% of the width
				// tall; a WriterException leaves the image empty.
				imageViewBarcode.setImageBitmap(encodeBarcode(code, BarcodeFormat.CODE_128, 1450, 250));
			} catch (WriterException e) {
			}

			FrameLayout.LayoutParams barcodeParams = new FrameLayout.LayoutParams(
					(int) activity.getScreenWidth(),
					(int) (activity.getScreenWidth() * 0.15));

			barcodeParams.gravity = Gravity.CENTER_HORIZONTAL;
			barcodeParams.topMargin = (int) (activity.getScreenWidth() * 0.055);
			imageViewBarcode.setLayoutParams(barcodeParams);

			backgroundBarcode.addView(imageViewBarcode);
			// Tapping the box opens the barcode dialog with TYPE "MEMBER" unless one is already
			// flagged as showing.
			backgroundBarcode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (dialogShowing == false) {
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						memberDialog = BarcodeDialogFragment.newInstance();
						Bundle bundle = new Bundle();
						bundle.putString("TYPE", "MEMBER");
						memberDialog.setArguments(bundle);
						memberDialog.show(ft, "Tag");
						dialogShowing = true;
					}
				}
			});

			// 枠の中の下限の数字が表示される背景
			LinearLayout linearLayout = new LinearLayout(getActivity());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.CENTER | Gravity.BOTTOM);
			FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// The number row sits 21% of the width down inside the white box, beneath the barcode.
			linearParams.topMargin = (int) (activity.getScreenWidth() * 0.21);
			linearLayout.setLayoutParams(linearParams);

			TextView textViewNo = new TextView(getActivity());
			textViewNo.setText("NO. ");
			textViewNo.setGravity(Gravity.BOTTOM);
			float renewalTextScale = (float) (14 * activity.getScale() / activity.density);
			textViewNo.setTextSize(renewalTextScale);
			textViewNo.setTextColor(Color.rgb(14, 14, 14));
			linearLayout.addView(textViewNo);

			TextView textViewNumber = new TextView(getActivity());
			textViewNumber.setText(formattedNumber);
			float renewalTextScale2 = (float) (26 * activity.getScale() / activity.density);
			textViewNumber.setTextSize(renewalTextScale2);
			// ”NO.”と同じ色
			textViewNumber.setTextColor(Color.rgb(14, 14, 14));
			textViewNumber.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

			// 一行に顧客IDを納まりきらせる
			textViewNumber.setMaxLines(1);
			linearLayout.addView(textViewNumber);
			backgroundBarcode.addView(linearLayout);

			cardFrame.addView(backgroundBarcode);

			// 区切り線の描画
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (activity.getScale() != 1) {
				bitmap = BitmapScaler.scale(bitmap, activity.getScreenWidth(),
						bitmap.getHeight());
			}
			imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
			lineView = new ImageView(getActivity());
			lineView.setImageBitmap(bitmap);
			imageParams.topMargin = (int) currentY;
			lineView.setLayoutParams(imageParams);
			lineView.setScaleType(ImageView.ScaleType.FIT_XY);
			cardFrame.addView(lineView);
			currentY = currentY + 2;

			// This whole section, with its extra separators and second barcode, exists only when
			// the membership number is non-empty.
			if (!membershipNumber.equals("")) {
				// A 6% high strip with no background, used as a gap between the two barcode boxes.
				FrameLayout backgroundBarcode2 = new FrameLayout(getActivity());

				FrameLayout.LayoutParams backgroundBarcodeParams2 = new FrameLayout.LayoutParams(
						(int) activity.getScreenWidth(),
						(int) (activity.getScreenWidth() * 0.06));
				backgroundBarcodeParams2.gravity = Gravity.TOP;
				backgroundBarcodeParams2.topMargin = (int) currentY;
				backgroundBarcode2.setLayoutParams(backgroundBarcodeParams2);
				cardFrame.addView(backgroundBarcode2);
				currentY = currentY + (activity.getScreenWidth() * 0.06);

				// 区切り線の描画
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (activity.getScale() != 1) {
					bitmap = BitmapScaler.scale(bitmap, activity.getScreenWidth(),
							bitmap.getHeight());
				}
				imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
				lineView = new ImageView(getActivity());
				lineView.setImageBitmap(bitmap);
				imageParams.topMargin = (int) currentY;
				lineView.setLayoutParams(imageParams);
				lineView.setScaleType(ImageView.ScaleType.FIT_XY);
				cardFrame.addView(lineView);

				// 会員番号のバーコードを表示する白い背景
				currentY = currentY + 2;
				FrameLayout backgroundBarcode3 = new FrameLayout(getActivity());
				FrameLayout.LayoutParams backgroundBarcodeParams3 = new FrameLayout.LayoutParams(
						(int) activity.getScreenWidth(),
						(int) (activity.getScreenWidth() * 0.35));
				backgroundBarcodeParams3.gravity = Gravity.TOP;
				backgroundBarcodeParams3.topMargin = (int) currentY;
				backgroundBarcode3.setLayoutParams(backgroundBarcodeParams3);
				backgroundBarcode3.setBackgroundColor(Color.WHITE);
				currentY = currentY + (activity.getScreenWidth() * 0.35);

				// バーコードの生成
				ImageView imageViewBarcode2 = new ImageView(getActivity());
				// 生成できない形式の場合はCODE_128で作成し直す
				try {
					BarcodeFormat _barcode_format;
					String _code128;
					// flagI forces EAN-13 regardless of barcodeType.
					if (activity.flagI) {
						_barcode_format = BarcodeFormat.EAN_13;
						_code128 = membershipNumber;

					} else {
						switch (barcodeType) {
						case "1": // EAN_13
							_code128 = membershipNumber;
							_barcode_format = BarcodeFormat.EAN_13;
							break;
						case "2": // CODABAR
							_code128 = addCodabarGuards(membershipNumber);
							_barcode_format = BarcodeFormat.CODABAR;
							break;
						case "0": // CODE128
						default:
							_barcode_format = BarcodeFormat.CODE_128;
							_code128 = membershipNumber;
							break;
						}
					}
					// A number the chosen format cannot encode comes back as null and is
					// re-encoded as CODE 128; e.g. a five-digit number is not valid EAN-13 input.
					Bitmap bitmapqr2 = encodeBarcode(_code128, _barcode_format, 1450, 250);
					imageViewBarcode2.setImageBitmap(bitmapqr2 == null
							? encodeBarcode(_code128, BarcodeFormat.CODE_128, 1450, 250) : bitmapqr2);
				} catch (WriterException e) {

				}
				FrameLayout.LayoutParams barcodeParams2 = new FrameLayout.LayoutParams(
						(int) activity.getScreenWidth(),
						(int) (activity.getScreenWidth() * 0.15));
				barcodeParams2.gravity = Gravity.CENTER_HORIZONTAL;
				barcodeParams2.topMargin = (int) (activity.getScreenWidth() * 0.055);
				imageViewBarcode2.setLayoutParams(barcodeParams2);
				backgroundBarcode3.addView(imageViewBarcode2);

				// Opens the dialog with the membership number and POSITION 1; the flag is set
				// before showing so a quick second tap finds it already true.
				backgroundBarcode3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialogShowing == false) {
							dialogShowing = true;
							FragmentTransaction ft = getActivity()
									.getSupportFragmentManager()
									.beginTransaction();
							membershipDialog = BarcodeDialogFragment.newInstance();
							Bundle bundle = new Bundle();
							bundle.putString("MEMBERSHIP_NUMBER",
									membershipNumber);
							bundle.putInt("POSITION", 1);
							membershipDialog.setArguments(bundle);
							membershipDialog.show(ft, "Tag");
						}
					}
				});

				// 枠の中の下限の数字が表示
				LinearLayout linearLayout2 = new LinearLayout(getActivity());
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout2.setGravity(Gravity.CENTER | Gravity.BOTTOM);
				FrameLayout.LayoutParams linearParams2 = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				linearParams2.topMargin = (int) (activity.getScreenWidth() * 0.21);
				linearLayout2.setLayoutParams(linearParams2);

				TextView textViewNo2 = new TextView(getActivity());
				textViewNo2.setText("NO. ");
				// Sizes here are in dip divided by density, while the customer-id row uses scale
				// divided by density in the default unit.
				textViewNo2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F / activity.density);
				textViewNo2.setGravity(Gravity.BOTTOM);
				// ”NO.”と同じ色
				textViewNo2.setTextColor(Color.rgb(14, 14, 14));
				linearLayout2.addView(textViewNo2);

				TextView textViewNumber3 = new TextView(getActivity());
				textViewNumber3.setText(membershipNumber);
				textViewNumber3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26.0F / activity.density);
				// ”NO.”と同じ色
				textViewNumber3.setTextColor(Color.rgb(14, 14, 14));
				textViewNumber3.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				textViewNumber3.setMaxLines(1);
				linearLayout2.addView(textViewNumber3);
				backgroundBarcode3.addView(linearLayout2);

				cardFrame.addView(backgroundBarcode3);

				// 区切り線の描画
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (activity.getScale() != 1) {
					bitmap = BitmapScaler.scale(bitmap, activity.getScreenWidth(),
							bitmap.getHeight());
				}
				imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
				lineView = new ImageView(getActivity());
				lineView.setImageBitmap(bitmap);
				imageParams.topMargin = (int) currentY;
				lineView.setLayoutParams(imageParams);
				lineView.setScaleType(ImageView.ScaleType.FIT_XY);
				cardFrame.addView(lineView);
				currentY = currentY + 2;

				// With a membership number present the scan button is hidden, overriding the
				// resource flag.
				showScanButton = false;
			}
		}

		// 下にそれぞれのボタンを設置（ボタンのレイアウト）
		bottomLayout = new LinearLayout(getActivity());
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		bottomLayout.setBackgroundColor(Color.rgb(242, 240, 235));
		FrameLayout.LayoutParams ll_params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// In search mode the buttons start at 1.25 screen widths; otherwise at 1.6 widths with a
		// membership number and 1.2 without, e.g. 1728 px or 1296 px at 1080 px width.
		ll_params.topMargin = (int) (activity.getScreenWidth() * 1.25);
		if (activity.isAppSearchMode == false) {
			double top_Product;
			if (!membershipNumber.equals("")) {
				top_Product = 1.6;
			} else {
				top_Product = 1.2;
			}
			ll_params.topMargin = (int) (activity.getScreenWidth() * top_Product);
		}
		bottomLayout.setLayoutParams(ll_params);

		// 「会員証の追加（バーコード）」ボタンを設置
		if (showScanButton) {
			Bitmap leftBitmap2 = BitmapFactory.decodeFile(new File(
					AppStorage.getInstance(activity.getApplicationContext())
							.getImageDir()
							+ "member/member_btn-scan.png").getAbsolutePath());
			if (activity.getScale() != 1) {
				leftBitmap2 = BitmapScaler.scale(leftBitmap2,
						leftBitmap2.getWidth() * activity.getScale(),
						leftBitmap2.getHeight() * activity.getScale());
			}

			ImageView leftButton2 = new ImageView(getActivity());
			leftButton2.setImageBitmap(leftBitmap2);

			LinearLayout.LayoutParams leftButtonParams2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, leftBitmap2.getHeight());
			leftButtonParams2.gravity = Gravity.CENTER_HORIZONTAL;
			leftButtonParams2.bottomMargin = (int) (activity.getScreenWidth() * 0.05);
			leftButton2.setLayoutParams(leftButtonParams2);
			leftButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.clearPendingLoad();
					// Goes to the membership-number entry screen only when flagI is off and the
					// input flag is set; otherwise to the barcode scan screen.
					if (activity.flagI == false
							&& openInputBarcode == true) {
						activity.navigate(fragmentTag,
								"move_member_barcode", null);
					} else {
						activity.navigate(fragmentTag, "move_barcode", null);
					}
				}
			});

			bottomLayout.addView(leftButton2);
		}

		// 「タイムラインを見る」ボタンを設置
		if (showTimeline) {
			Bitmap leftBitmap = BitmapFactory.decodeFile(new File(
					AppStorage.getInstance(activity.getApplicationContext())
							.getImageDir() + "member/member_timeline.png").getAbsolutePath());
			if (activity.getScale() != 1) {
				leftBitmap = BitmapScaler.scale(leftBitmap,
						leftBitmap.getWidth() * activity.getScale(),
						leftBitmap.getHeight() * activity.getScale());
			}
			timelineButton = new ImageView(getActivity());
			timelineButton.setImageBitmap(leftBitmap);

			LinearLayout.LayoutParams leftButtonParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, leftBitmap.getHeight());
			leftButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
			leftButtonParams.bottomMargin = (int) (activity.getScreenWidth() * 0.05);
			timelineButton.setLayoutParams(leftButtonParams);
			timelineButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.clearPendingLoad();
					// Timeline is requested through the activity's command handler rather than by
					// navigation.
					activity.handleAppCommand(fragmentTag, "update_timeline", null);
				}
			});
			bottomLayout.addView(timelineButton);
		}

		// 会員証削除ボタン
		if (showDeleteButton && activity.isAppSearchMode) {
			Bitmap deleteBitmap = BitmapFactory.decodeResource(resources,
					R.drawable.member_btn_delete_card);
			if (activity.getScale() != 1) {
				deleteBitmap = BitmapScaler.scale(deleteBitmap,
						deleteBitmap.getWidth() * activity.getScale(),
						deleteBitmap.getHeight() * activity.getScale());
			}
			deleteButton.setImageBitmap(deleteBitmap);
			LinearLayout.LayoutParams deleteButtonParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, deleteBitmap.getHeight());
			deleteButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
			deleteButtonParams.bottomMargin = (int) (activity.getScreenWidth() * 0.05);
			deleteButton.setLayoutParams(deleteButtonParams);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String title = resources
							.getString(R.string.dialog_confirm_title);
					String message = resources
							.getString(R.string.dialog_confirm_member);
					String positive = resources
							.getString(R.string.dialog_button_delete);
					String negative = resources
							.getString(R.string.dialog_button_cancel);
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							getActivity());
					alertDialog
							.setTitle(title)
							.setMessage(message)
							.setNegativeButton(negative,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(positive,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Looks up the card at the index saved by
											// updateDeleteButton and sends its id with the delete
											// command; the loading dialog stays up until a later
											// refresh closes it.
											String gMemberNo = activity.memberFragment.cards
													.get(currentPosition).getId();
											activity.handleAppCommand(
													"MemberCardNewFragment",
													"delete_membership_number", gMemberNo);
											activity.showLoadingDialog(true);
											dialog.dismiss();
											activity.setScreenBrightness(0);
										}
									}).show().setCancelable(false);
				}
			});
			bottomLayout.addView(deleteButton);
		}
		cardFrame.addView(bottomLayout);

		activity.clearPendingLoad();
	}

	// 取得したアイコン画像を縮小して表示
	@Override
	public void onImageLoaded(Bitmap src, String url) {
		if (src != null) {
			// 取得した画像の縮小処理
			float dstSize = (int) ((activity.getScreenWidth() * 0.3));
			float scale = Math.min(dstSize / src.getWidth(),
					dstSize / src.getHeight());
			Bitmap dst = BitmapScaler.scale(src, src.getWidth() * scale,
					src.getHeight() * scale);
			iconView.setImageBitmap(dst);
		}
	}

	// リロードを実行
	public void reload() {
		// Children are removed first because buildMemberCard only appends; the thread then
		// rebuilds after the usual 400 ms delay and closes the loading dialog.
		cardFrame.removeAllViews();
		activity.showLoadingDialog(true);

		// 会員カードの会員番号をRootActivityImpl内のselectedIdsへセットする
		syncMembershipNumbers();

		new Thread(this).start();
	}

	public void refreshCards() {

		// Starts at 1 when index 0 is the synthesized own card, otherwise at 0. It assumes
		// getCards() still holds the same entries in the same order.
		int offset = (activity.userInfo.getCards().size() > 0
				&& ((Member) activity.userInfo.getCards().get(0)).getId()
						.equals(activity.userInfo.getCustomerId())) ? 0 : 1;
		for (int i = offset; i < cards.size(); i++) {
			// Only card info is copied; ids, titles and the list length are left as built by
			// loadCards.
			cards.get(i).setCardInfo(((Member) activity.userInfo.getCards().get(i - offset)).getCardInfo());
		}
		// The adapter redraws from the updated list, then the loading dialog opened for the
		// request is closed.
		cardAdapter.refresh();
		activity.showLoadingDialog(false);
	}

	public void syncMembershipNumbers() {
		// メンバ変数の初期化
		activity.selectedIds = new ArrayList<>();
		// Stored customer ids are reset to empty before selectedIds is refilled from userInfo,
		// so ids removed since the last sync do not linger.
		AppStorage.getInstance(getContext())
				.setCustomerIds("");
		// アプリ情報より取得
		if (activity.userInfo.getCustomerIds() != null) {
			int count = activity.userInfo.getCustomerIds().size();
			for (int i = 0; i < count; i++) {
				// Each customer id from userInfo is copied in order; a null list leaves
				// selectedIds empty.
				activity.selectedIds.add(activity.userInfo.getCustomerIds().get(i));
			}
		}
	}

	// 会員番号の登録前にカードの表示を消す（戻った時に作り直される）
	public void resetCardView() {
		// Only the content is removed; a later reload rebuilds it.
		cardFrame.removeAllViews();
	}

	/**
	 * Null until a build in search mode has created the adapter.
	 */
	public MemberCardAdapter getCardAdapter() {
		return cardAdapter;
	}
}
