/*
 * Builds the navigation drawer as a ListView of NavigationButton rows with a filler view below it.
 * populate first calls buildMenuContents, which picks type strings from the activity's flags and
 * its footer, menu and custom items, drops entries flagged "false" and strips a "true" flag. It
 * then calls loadFooterItems and filterDuplicates, which removes repeated move targets. Each
 * remaining type becomes a MenuItem2 holding drawable copies, and MenuAdapter draws each row with
 * a badge built from badge_counts, which refreshBadges reloads for the current user. menuContents
 * is shared by every step and by the adapter's row count.
 */
package jp.gartador.uesugishika.common.favorite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.shop.BadgeCounts;
import jp.gartador.uesugishika.storage.AppStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ナビゲーションドロワーのメニュー画面
 */
public class NavigationDrawerView extends LinearLayout {

	/**
	 * Created on the first populate and reused afterwards; refreshBadges redraws rows only once it
	 * has an adapter.
	 */
	private ListView listView;
	MenuAdapter adapter;

	//ドロアメニューに含まれるメニューバーのリスト
	private ArrayList<String> menuContents;
	/**
	 * Holds the five footer items in order, so indexOfFooterItem can return 0 to 4;
	 * loadFooterItems must run before that method reads it.
	 */
	private ArrayList<String> footerContents;
	/**
	 * One listener shared by every row button; it is attached only when a row view is first
	 * inflated.
	 */
	private View.OnClickListener clickListener;

	/**
	 * Chooses between the compact and the full drawer layouts in buildMenuContents.
	 */
	private boolean compactMode = true;

	//バッジ表示用
	BadgeCounts badge_counts = null;

	private Context context;
	private RootActivityImpl activity;
	private Resources resources;

	//コンストラクタ
	public NavigationDrawerView(Context context) {
		super(context);
		this.context = context;
		// The cast means the context must be a RootActivityImpl, or construction fails with
		// ClassCastException.
		this.activity = (RootActivityImpl) context;
		this.resources = context.getResources();
		// Read once here, so later changes to the activity's drawerCompactMode do not reach this
		// view.
		if (activity.drawerCompactMode){
			compactMode = true;
		}else{
			compactMode = false;
		}
	}

	/**
	 * アイテムを配置
	 */
	private void setupMenuItem(int position, final NavigationButton button) {
		// Runs only when a row view is freshly inflated, to configure its new button for that
		// position's type.
		String type = menuContents.get(position);
		button.setConfig(type, NavigationButton.NavigationStyle.NAVIGATION_DRAWER);
	}

	/**
	 * Runs on every getView, including recycled rows, so a reused button takes the type and images
	 * of its current position.
	 */
	private void setupMenuItemIcons(int position, NavigationButton button, Drawable d1, Drawable d2) {
		String type = menuContents.get(position);
		button.applyConfig(type, NavigationButton.NavigationStyle.NAVIGATION_DRAWER, false);
		button.setImages(d1, d2);
	}

	/*
	* menucontentsの要素の最後のカンマ以降が文字列"true"の場合、
	* カンマの後ろを削除する
	* 文字列"true"を持たないメニューには影響がないようにするためにこの処理を入れる
	*/
	private String stripFlag(String type){
		// With no comma, lastIndexOf gives -1 and pos becomes 0, so the flag is the whole string.
		// For "NEWS,true" the flag is "true" and the result is "NEWS,", which keeps the trailing
		// comma.
		int pos = type.lastIndexOf(",") + 1;
		String flag = type.substring(pos);
		//flagが""なら何もせずにそのままタイプを返す
		if(flag.isEmpty()){
			// An empty flag means the string ends with a comma, as in "MEMBER,", and it is
			// returned unchanged.
			return type;
		}else if(flag.toLowerCase().equals("true")){
			return type.substring(0, pos);
		}else{
			return type;
		}
	}

	/**
	 * Listの各ボタンにタッチイベント登録
	 */
	private void applyClickListener(int position, NavigationButton button) {
		// With no listener stored, the button keeps whatever click handling it already has.
		if (this.clickListener != null) {
			button.setOnClickListener(this.clickListener);
		}
	}

	/**
	* カスタマイズされたフッターメニュー設定を footerContents に読み込む
	*/
	private void loadFooterItems(){
		if(footerContents != null && footerContents.size() > 0){
			footerContents.clear();
			footerContents = null;
		}
		// Rebuilt on each populate, so later changes to the activity's footer items are picked up.
		footerContents = new ArrayList<String>();
		footerContents.add(activity.footerItem1);
		footerContents.add(activity.footerItem2);
		footerContents.add(activity.footerItem3);
		footerContents.add(activity.footerItem4);
		footerContents.add(activity.footerItem5);
	}

	/*
	* カスタマイズされたフッターメニューが footerContents に読み込まれていることを想定
	* ターゲットになっているフッターボタンがカスタマイズされたフッターメニューの何番目に当たるかを返す
	*/
	public int indexOfFooterItem(NavigationButton target_button){
		// For each footer item, builds a throwaway footer-style button and compares its moveTarget
		// with the target's. It returns the index of the first match, or -1 if none matches.
		NavigationButton tmp_button;
		
		for (String item:footerContents) {
			tmp_button = new NavigationButton(context);
			tmp_button.applyConfig(item, NavigationButton.NavigationStyle.NAVIGATION_FOOTER, false);
			//moveTarget
			if (tmp_button.moveTarget != target_button.moveTarget){
				continue;
			}
			//moveTarget が　WEB の場合は　リンク先まで一致を調べる
			if (tmp_button.moveTarget == NavigationButton.MoveTarget.MOVE_WEB){
				// Two MOVE_WEB buttons count as the same item only when their links are equal too.
				if (!tmp_button.link.equals(target_button.link))
					continue;
			}
			//一致
			return footerContents.indexOf(item);
		}
		//一致するものが無かった
		return -1;
	}

	/**
	 * ドロアメニューの項目作成
	 */
	public void buildMenuContents(){
		if(menuContents != null && menuContents.size() > 0){
			menuContents.clear();
			menuContents = null;
		}
		// The order of additions is the order of the drawer rows.
		menuContents = new ArrayList<String>();
		if (activity.secondaryData.enabled){
			if (activity.isInsideMenuFooter){
				// Inside-footer mode always gives five rows, with the fixed C2W and A2W entries in
				// the second and third places.
				menuContents.add(activity.footerItem1);
				menuContents.add("C2W");
				menuContents.add("A2W");
				menuContents.add(activity.footerItem4);
				menuContents.add(activity.footerItem5);
			}else if(compactMode){
				menuContents.add(activity.footerItem1);
				// For appId "700" the compact layout has no member row at all.
				if(!activity.appId.equals("700")){
					// Member card mode takes priority over the mypage request, and the plain
					// member entry is the fallback. The trailing comma gives an empty flag, so the
					// later filter keeps the entry as it is.
					if (activity.isMemberCardMode) {
						menuContents.add("MEACA,");
					} else if (activity.isMypageRequested) {
						menuContents.add("MYPAGE,");
					} else {
						menuContents.add("MEMBER,");
					}
				}
				menuContents.add(activity.footerItem4);
				menuContents.add(activity.footerItem3);
				menuContents.add(activity.footerItem2);
				menuContents.add(activity.footerItem5);
				if (activity.customizeEnabled){
					// Only one extra is chosen, in this priority: branch three, then four, then
					// one or two. Branches one and two also add SHOPCODE before their own app
					// entry.
					if (activity.branchTypeThree){
						menuContents.add("OMISE_SEARCH");
					}else if (activity.branchTypeFour){
						menuContents.add("APPLE_CAR");
					}else if (activity.branchTypeOne || activity.branchTypeTwo){
						menuContents.add("SHOPCODE");
						if (activity.branchTypeOne){
							menuContents.add("OMISEAPP");
						}else if (activity.branchTypeTwo){
							menuContents.add("WAGAMACHIAPP");
						}
					}
				}
			}else{
				// The full layout has no mypage choice and no appId check.
				menuContents.add(activity.footerItem1);
				if (activity.isMemberCardMode) {
					menuContents.add("MEACA,");
				} else {
					menuContents.add("MEMBER,");
				}
				menuContents.add(activity.footerItem4);
				menuContents.add(activity.footerItem3);
				menuContents.add(activity.footerItem2);
				menuContents.add(activity.footerItem5);
				if (activity.customizeEnabled){
					if (activity.branchTypeThree){
						menuContents.add("OMISE_SEARCH");
					}else if (activity.branchTypeFour) {
						menuContents.add("APPLE_CAR");
					}else if (activity.branchTypeOne || activity.branchTypeTwo){
						menuContents.add("SHOPCODE");
						if (activity.branchTypeOne){
							menuContents.add("OMISEAPP");
						}else if (activity.branchTypeTwo){
							menuContents.add("WAGAMACHIAPP");
						}
					}
				}
			}

			// カスタマイズデータ取得
			try {

				JSONObject obj = activity.customizeData.drawerButtons;
				// Reads button1, button2 and so on until the first missing number. Each type is
				// inserted at its drawer_index, or appended when the index is past the end. For
				// example, with 6 entries, index 2 inserts at position 2 and shifts the rest,
				// while index 10 appends. Earlier insertions shift the positions that later
				// indexes refer to.
				for (int i = 1; obj.has("button" + String.valueOf(i)); i++) {
					int index = obj.getJSONObject("button" + String.valueOf(i)).getInt("drawer_index");
					String type = obj.getJSONObject("button" + String.valueOf(i)).getString("type");
					if (index >= menuContents.size()){
						menuContents.add(type);
					}else {
						menuContents.add(index, type);
					}
				}
			} catch (JSONException e) {
			}
		}else{
			if(compactMode) {
				// The custom drawer mixes custom items 1 to 8 with a fixed COUPON row after the
				// third custom item, then ends with the member row and footerItem5.
				if (activity.customDrawerEnabled) {
					menuContents.add(activity.footerItem1);
					menuContents.add(activity.customDrawerItem1);
					menuContents.add(activity.customDrawerItem2);
					menuContents.add(activity.customDrawerItem3);
					menuContents.add("COUPON,");
					menuContents.add(activity.customDrawerItem4);
					menuContents.add(activity.customDrawerItem5);
					menuContents.add(activity.customDrawerItem6);
					menuContents.add(activity.customDrawerItem7);
					menuContents.add(activity.customDrawerItem8);
					if (activity.isMemberCardMode) {
						menuContents.add("MEACA,");
					} else {
						menuContents.add("MEMBER,");
					}
					menuContents.add(activity.footerItem5);
				}else if(activity.customizeEnabled){
					menuContents.add(activity.footerItem1);
					if(activity.isMemberCardMode){
						menuContents.add("MEACA,");
					}else if(activity.isMypageRequested){
						menuContents.add("MYPAGE,");
					}else{
						menuContents.add("MEMBER,");
					}
					menuContents.add(activity.menuButton1);
					menuContents.add(activity.menuButton2);
					menuContents.add(activity.menuButton3);
					menuContents.add(activity.footerItem4);
					menuContents.add(activity.menuButton5);
					menuContents.add(activity.footerItem3);
					menuContents.add(activity.menuButton4);
					menuContents.add(activity.footerItem2);
					menuContents.add(activity.footerItem5);
					if (activity.customizeEnabled){
						if (activity.branchTypeThree){
							menuContents.add("OMISE_SEARCH");
						}else if (activity.branchTypeFour) {
							menuContents.add("APPLE_CAR");
						}else if (activity.branchTypeOne || activity.branchTypeTwo){
							menuContents.add("SHOPCODE");
							if (activity.branchTypeOne){
								menuContents.add("OMISEAPP");
							}else if (activity.branchTypeTwo){
								menuContents.add("WAGAMACHIAPP");
							}
						}
					}
				}else{
					menuContents.add(activity.footerItem1);
					if(activity.isMemberCardMode){
						menuContents.add("MEACA,");
					}else if(activity.isMypageRequested){
						menuContents.add("MYPAGE,");
					}else{
						menuContents.add("MEMBER,");
					}
					menuContents.add(activity.menuButton1);
					menuContents.add(activity.menuButton2);
					menuContents.add(activity.menuButton3);
					menuContents.add(activity.footerItem4);
					menuContents.add(activity.menuButton5);
					menuContents.add(activity.footerItem3);
					menuContents.add(activity.menuButton4);
					menuContents.add(activity.footerItem2);
					menuContents.add(activity.footerItem5);
				}
			}else{
				//ドロワーメニューはこれだけ表示
				menuContents.add(activity.footerItem1);
				if(activity.isMemberCardMode){
					menuContents.add("MEACA,");
				}else if(activity.isMypageRequested){
					menuContents.add("MYPAGE,");
				}else{
					menuContents.add("MEMBER,");
				}
				menuContents.add(activity.menuButton1);
				menuContents.add(activity.menuButton2);
				menuContents.add(activity.menuButton3);
				menuContents.add(activity.menuButton5);
				menuContents.add(activity.menuButton4);
			}
		}
		//上の処理でmenuContentsにとりこんだメニューのうち
		//文字列"false"をもつメニューを削除する
		ArrayList<String> filteredMenuContents = new ArrayList<String>();
		// Entries whose last comma field is "false", in any case, are dropped, and a "true" field
		// is cut off. For example, "COUPON,false" is removed and "COUPON,true" becomes "COUPON,".
		for(int i = 0; i < menuContents.size(); i++){
			if(isVisibleItem(menuContents.get(i))){
				filteredMenuContents.add(stripFlag(menuContents.get(i)));
			}
		}
		menuContents.clear();
		menuContents.addAll(filteredMenuContents);

	}

	public void populate(LinearLayout layout) {
		// The order matters: the list must be built before duplicates are filtered, and both must
		// finish before the rows are created from it. Any exception is logged and stops the rest
		// of the setup.
		try {
			buildMenuContents();
			loadFooterItems();
			filterDuplicates();
			if (listView==null) {
				listView = new ListView(context);
			}
			String drawerBtnPath = AppStorage.getInstance(context.getApplicationContext()).getMenuImagePath() + "drawer_menu_setting.png";
			File drawerBtnFile = new File(drawerBtnPath);
			BitmapFactory.Options bmpFacOpt = new BitmapFactory.Options();
			// With inJustDecodeBounds set, only the image size is read into outHeight and no
			// bitmap is kept.
			bmpFacOpt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(drawerBtnFile.getAbsolutePath(), bmpFacOpt);
			int drawerBtnHeight = bmpFacOpt.outHeight;
			String navBarBgPath = AppStorage.getInstance(context.getApplicationContext()).getBarImagePath() + "nav_bar_bg.png";
			File navBarBgFile = new File(navBarBgPath);
			BitmapFactory.Options bmpFacOpt2 = new BitmapFactory.Options();
			bmpFacOpt2.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(navBarBgFile.getAbsolutePath(), bmpFacOpt2);
			int navBarHeight = bmpFacOpt2.outHeight;

			//縦位置の調整
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int dwidth = dm.widthPixels;
			int dheight = dm.heightPixels;
			// The filler height is the screen height minus the rows' total height, plus the nav
			// bar height. For example, a 1920 screen, 120-pixel rows, 8 items and a 150-pixel bar
			// give 1920 - (960 - 150) = 1110.
			int subHeight = (dheight - ((drawerBtnHeight*menuContents.size())-navBarHeight));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dwidth,subHeight);
			ImageView downImage = new ImageView(context);
			// bgColorMenu is expected as three comma-separated decimal parts. Too few parts, or
			// parts that are not numbers, throw, and the catch below ends populate.
			List<String> color = Arrays.asList(activity.bgColorMenu.split(","));

			ArrayList<String> rgb = new ArrayList<String>(color);

			// The opacity is passed to View.setAlpha, where 0 is fully transparent and 1 is
			// opaque.
			float opacity = Float.parseFloat(activity.bgOpacityMenu);
			if(activity.isInsideMenuFooter){
				// In inside-footer mode the filler is plain white and its alpha is left as it is.
				downImage.setBackgroundColor(Color.WHITE);//色の即値指定
			}else{
				downImage.setBackgroundColor(Color.rgb(Integer.parseInt(rgb.get(0)),Integer.parseInt(rgb.get(1)),Integer.parseInt(rgb.get(2))));
				downImage.setAlpha(opacity);
			}
			// Setting even an empty listener makes the filler clickable, so taps on it are
			// consumed rather than passed to views beneath.
			downImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
			downImage.setLayoutParams(params);

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Each scroll state change redraws the list.
					view.invalidate();
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			});

			// A dividerColor of 0 means no divider: transparent with zero height.
			if (activity.itemList.dividerColor != 0) {
				listView.setDivider(new ColorDrawable(activity.itemList.dividerColor));
				listView.setDividerHeight(1);
			} else {
				listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
				listView.setDividerHeight(0);
			}

			LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			listView.setLayoutParams(params2);

			List<MenuItem2> menuItems = new ArrayList<MenuItem2>();

			for (int i = 0; i < menuContents.size(); i++) {
				String type = menuContents.get(i);
				MenuItem2 item = new MenuItem2();
				
				NavigationButton button = new NavigationButton(context);
				button.setConfig(type, NavigationButton.NavigationStyle.NAVIGATION_DRAWER);
				// newDrawable gives each row its own drawable instance instead of sharing the
				// temporary button's drawables.
				item.setImageOn(button.getImageOn().getConstantState().newDrawable());
				item.setImageOff(button.getImageOff().getConstantState().newDrawable());
				
				menuItems.add(item);
			}
			// Resource id 0 is enough here because getView inflates its own row layout.
			adapter = new MenuAdapter(context, 0, menuItems);
			listView.setAdapter(adapter);
			// The list goes above the filler in the given layout.
			layout.addView(listView);
			layout.addView(downImage);
		} catch (Exception e) {
			Log.e("NavigationDrawerView", "populate failed", e);
		}
	}

	/**
	 * Item用クラス
	 */
	public class MenuItem2 {
		@SuppressWarnings("unused")
		private NavigationButton button;
		private Drawable imageOn;
		private Drawable imageOff;
		
		public void setImageOn(Drawable image) {
			this.imageOn = image;
		}
		public void setImageOff(Drawable image) {
			this.imageOff = image;
		}

	}

	/*
		menucontentsの各項目に与えられた最後のカンマ以降の文字列が
		'false'だった場合、その項目を非表示にする（falseを返す）
		それ以外の場合はtrueを返す
	 */
	public boolean isVisibleItem(String item){
		// Uses the same last-comma split as stripFlag. For example, "COUPON,False" gives false,
		// while "COUPON," and "COUPON" both give true.
		int pos = item.lastIndexOf(",") + 1;
		String flag = item.substring(pos);
		if(flag.isEmpty()){
			return true;
		}else if(flag.toLowerCase().equals("false")){
			return false;
		}else{
			return true;
		}
	}

	/*
	  menucontentsに入っている各項目の先頭文字列のリストを比べてduplicateがないか調べる
	  reserve list of type strings without duplication.
	  check if there are duplicate items in loaded array list.
	  MoveTarget.MOVE_DRAWER はリストに含めない
	  MoveTarget.MOVE_MYPAGE は重複可能
	  MoveTarget.MOVE_WEB は「リンク先アドレス」に重複していなければ可能
	  それ以外のものは重複できない　targetごとにビットフラグで重複していないかを確認する
	 */
	public void filterDuplicates() {
		// Keeps only the first entry for each move target. MOVE_DRAWER entries are dropped and
		// MOVE_MYPAGE entries are always kept. Targets with a value below 100 are tracked by their
		// ordinal bit in mask_cb, and the others by value minus 100 in mask_mb. A repeat below 100
		// is kept only when it is MOVE_WEB and its link has not been seen.
		NavigationButton tmp_button;

		ArrayList<String> correctedMenuBarItems = new ArrayList<String>();

		//既に存在するメニュー項目タイプ
		//MoveTarget のビットフラグ
		long mask_mb = 0;
		long mask_cb = 0;
		//既に存在するMOVE_WEBのリンク先配列
		Set<String> exist_items = new TreeSet<String>();
		for (String menu_item : menuContents){
			tmp_button = new NavigationButton(context);
			tmp_button.setConfig(menu_item,NavigationButton.NavigationStyle.NAVIGATION_DRAWER);
			//MOVE_DRAWER は追加しない
			if (tmp_button.moveTarget == NavigationButton.MoveTarget.MOVE_DRAWER)
				continue;

			//マイページは重複してもいいことにする
			if (tmp_button.moveTarget == NavigationButton.MoveTarget.MOVE_MYPAGE){
				correctedMenuBarItems.add(menu_item);
				continue;
			}

			if (tmp_button.moveTarget.getValue() < 100) {
				// The first entry of each target sets its bit; any later entry with the same
				// target finds the bit already set.
				long digit = 1 << tmp_button.moveTarget.ordinal();
				//そのままlistに追加しても重複はしないtargetであった
				if (( mask_cb & digit) == 0){
					//フラグを立てる
					mask_cb |= digit;
					correctedMenuBarItems.add(menu_item);
				}else{
					//moveTarget が MOVE_WEB の場合だけ リンク先アドレスを調べる
							if (tmp_button.moveTarget == NavigationButton.MoveTarget.MOVE_WEB){
							//既に存在するリンク先と比較
							if (!exist_items.contains(tmp_button.link)){
								//存在していなければURLも重複してないのでＯＫ
								correctedMenuBarItems.add(menu_item);
							}else{
								//存在するURLと一致　これを追加してはならない
							}
						}
				}
				//リンクがあれば記録する（後で使うのでここでリンクを配列に入れる）
				if (tmp_button.link != null && tmp_button.link.length() > 0){
					exist_items.add(tmp_button.link);
				}
			}else{
				//ビットフラグに埋め込む際に値から 100 をひく
				long digit = 1 << tmp_button.moveTarget.getValue() - 100;
				//すでにフラグが立っていたならドロアに埋め込むべきではない
				if ((mask_mb & digit) != 0){
					//追加しない
				}else{
					//フラグを立てる
					mask_mb |= digit;
					correctedMenuBarItems.add(menu_item);
				}
			}
		}

		//新しく作った配列で上書きする
		if(menuContents!= null && menuContents.size() > 0){
			menuContents.clear();
			menuContents = null;
		}
		// Replaces the list reference, so a list obtained earlier from getmSlideMenuContents no
		// longer reflects the drawer.
		menuContents = new ArrayList<String>(correctedMenuBarItems);
	}

	/**
	 * バッジカウントの更新
	 */
	public void refreshBadges() {
		// Without a user id the method returns early, leaving the old counts and the rows as they
		// were.
		if ((activity.userInfo.getUserId() == null) || (activity.userInfo.getUserId().equals(""))) {
			return;
		}
		badge_counts = activity.carInfoStore.getForUser(activity.userInfo.getUserId());

		// Rows are redrawn only after populate has set the adapter.
		if (this.listView != null && this.listView.getAdapter() != null){
			// getChildAt(i) is the i-th visible row, which shows position first_pos + i; it is
			// null past the last visible row, and getView then inflates a new view that is not
			// attached.
			int first_pos = listView.getFirstVisiblePosition();

			for (int i = 0; i < menuContents.size(); i++){
				NavigationButton tmp_button = new NavigationButton(context);
				tmp_button.setConfig(menuContents.get(i),NavigationButton.NavigationStyle.NAVIGATION_DRAWER);
				if (tmp_button.badgeType == NavigationButton.BadgeType.BADGE_NONE){
					continue;
				}

				//その項目の 表示要素 を取得して再描画
				if (menuContents.size() > first_pos + i){
					View row = this.listView.getChildAt(i);
					this.listView.getAdapter().getView(first_pos + i, row, this.listView);
				}
			}
		}
		// バッジ情報を最新化
		if (adapter != null) {
			// Makes the list rebind every row against the new badge_counts.
			adapter.notifyDataSetChanged();
		}
	}

	public ArrayList<String> getmSlideMenuContents() {
		// Returns the live list, not a copy, and the adapter's count reads from it.
		return menuContents;
	}

	//MenuAdapterクラスの実装
	public class MenuAdapter extends ArrayAdapter<MenuItem2> {
		private LayoutInflater inflater;
		@SuppressWarnings("deprecation")
		public MenuAdapter(Context context, int textViewResourceId,
                           List<MenuItem2> objects) {
			super(context, textViewResourceId, objects);

			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The count comes from menuContents, not from the item list; the two match because the
			// items are built from it in populate.
			return menuContents.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItem2 item = getItem(position);

			// A fresh row gets a new NavigationButton inside drawer_cell_frame, tagged so that
			// recycled rows can find it again by tag.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.drawer_layout, null);

				FrameLayout cell_frame = (FrameLayout) convertView.findViewById(R.id.drawer_cell_frame);

				item.button = new NavigationButton(context);
				item.button.setTag("NavigationButton");
				// The id is the position at inflation time, and a recycled row keeps its old id.
				item.button.setId(position);
				cell_frame.addView(item.button);

				final int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.getDisplayMetrics());

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.LEFT;
				item.button.setLayoutParams(layoutParams);

				setupMenuItem(position, item.button);

				applyClickListener(position, item.button);

			}

			NavigationButton nav_button = (NavigationButton) convertView.findViewWithTag("NavigationButton");

			setupMenuItemIcons(position, nav_button, item.imageOn, item.imageOff);

			// Only a screen width of exactly 480 gets the shorter 41.666dp button height.
			if (activity.getScreenWidth() == 480f) {

				final int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41.666f, resources.getDisplayMetrics());

				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) nav_button.getLayoutParams();
				layoutParams.height = pixel;
				nav_button.setLayoutParams(layoutParams);
			}

			// With an empty badge setting for this appId, the row is returned before any badge
			// handling.
			if (AppStorage.getInstance(getContext()).getBadgeSetting(activity.appId).equals("")) {
				return convertView;
			}
			TextView badge = (TextView)convertView.findViewById(R.id.textView1);
			badge.bringToFront();
			badge.setVisibility(View.INVISIBLE);
			int nMessage = 0;

			// Coupon, news, timeline and ticket badges show the size of their id set. A stamp
			// badge is at most 1, which is shown as "NEW".
			if (nav_button.badgeType == NavigationButton.BadgeType.BADGE_COUPON){
				if (badge_counts != null && badge_counts.couponIds != null){
					
					Set<String> tmp_set = badge_counts.couponIds;
					nMessage = tmp_set.size();
				}
			}else if (nav_button.badgeType == NavigationButton.BadgeType.BADGE_NEWS){
				if (badge_counts != null && badge_counts.newsIds != null){
					
					Set<String> tmp_set = badge_counts.newsIds;
					nMessage = tmp_set.size();
				}
			}else if (nav_button.badgeType == NavigationButton.BadgeType.BADGE_TIMELINE){
				if (badge_counts != null && badge_counts.timelineIds != null){
					
					Set<String> tmp_set = badge_counts.timelineIds;
					nMessage = tmp_set.size();
				}

			} else if (nav_button.badgeType == NavigationButton.BadgeType.BADGE_STAMP) {
				if (badge_counts != null && badge_counts.stampIds != null) {
					if (badge_counts.stampIds.size() > 0) {
						if (badge_counts.stampIds.size() > 0) {
							nMessage = 1;
						}
					}
				}
			}
			else if (nav_button.badgeType == NavigationButton.BadgeType.BADGE_TICKET){
				if (badge_counts != null && badge_counts.ticketIds != null){

					Set<String> tmp_set = badge_counts.ticketIds;
					nMessage = tmp_set.size();
				}
			}

			FrameLayout.LayoutParams params;
			//画面解像度対応
			final int MARGIN = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, resources.getDisplayMetrics())*activity.getScale());
			//画面解像度対応
			badge.setTextSize(TypedValue.COMPLEX_UNIT_SP,12*activity.getScale());

			String badge_str;
			if (nMessage == 0) {
				badge.setVisibility(View.INVISIBLE);
			} else {
				//画面解像度対応
				final int COLLAPSED_SIZE = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21f, resources.getDisplayMetrics())*activity.getScale());
				// The count decides the badge form: 1 shows "NEW" at wrap size, 2 to 9 show the
				// number in a fixed COLLAPSED_SIZE square, and 10 or more show the number at wrap
				// size. For example, 3 gives "3" in a square and 12 gives "12".
				if (1 < nMessage && nMessage < 10) {
					params = new FrameLayout.LayoutParams(COLLAPSED_SIZE, COLLAPSED_SIZE);
					params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					params.rightMargin = MARGIN;
					badge.setLayoutParams(params);
					badge_str = String.valueOf(nMessage);
				} else {
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					params.rightMargin = MARGIN;
					badge.setLayoutParams(params);
					if (nMessage == 1) {
						badge_str = "NEW";
					} else {
						badge_str = String.valueOf(nMessage);
					}
				}
				badge.setText(badge_str);
			}

			if(nMessage != 0)
				badge.setVisibility(View.VISIBLE);
			else
				badge.setVisibility(View.INVISIBLE);

			return convertView;
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The listener is only stored, not set on the drawer itself; rows inflated before this
		// call never receive it.
		this.clickListener = l;
	}
}
