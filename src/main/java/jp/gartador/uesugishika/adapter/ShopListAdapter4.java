/*
 * Lists AppItem entries in a RecyclerView, one row per item. Each row shows a shop image, name,
 * shop code, distance, category icon, an add/open button and a divider. The image is fetched over
 * HTTP with Basic auth when the item id is non-zero. createShopViewHolder captures the context,
 * activity, display metrics and favourites list that bindShop later reads, so a holder must be
 * created before any bind, which RecyclerView does. The clicked flag is shared by all rows: the
 * first button tap is handled and later taps are ignored until the next holder creation resets it.
 * Layout sizes come from a per-bind pixel unit and getScale().
 */
package jp.gartador.uesugishika.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.storage.AppStorage;
import jp.gartador.uesugishika.shop.AppItem;
import jp.gartador.uesugishika.shop.AppSession;

public class ShopListAdapter4 extends RecyclerView.Adapter {
	DisplayMetrics displayMetrics;
	private Context context;
	private List<AppItem> shops;
	RootActivityImpl activity;
	/**
	 * Favourites parsed from stored JSON when a holder is created. It is null if the parse yields
	 * nothing, in which case every row shows the add button.
	 */
	List<AppItem> savedShops = null;
	int unit;
	/**
	 * Shared across all rows, so one button tap blocks every row's button until
	 * createShopViewHolder runs again.
	 */
	public boolean clicked = false;

	public ShopListAdapter4(List<AppItem> shops) {
		this.shops = shops;
	}

	@Override
	public int getItemCount() {
		return shops.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
		return createShopViewHolder(parent, i);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindShop((ShopViewHolder) viewHolder, i);
	}

	public void bindShop(ShopViewHolder viewHolder, final int i) {
		final AppItem shop = shops.get(i);

		/* 1dpあたりの画素数*/
		float dp = 1;
		// applyDimension returns the display density, which is then divided by activity.density
		// and truncated. When the two densities are equal, unit is 1 and the "unit * 10" margins
		// are 10 px. A quotient of 1.9 would also truncate to 1.
		unit = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics) / activity.density);

		// ①全体レイアウトの大きさを指定
		{
			// LinearLayoutのLayoutParamsの生成
			LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// LayoutParamsをセット
			viewHolder.rowFrame.setLayoutParams(olp);
		}

		// ②全体レイアウトの大きさを指定
		{
			// LinearLayoutのLayoutParamsの生成
			LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// LayoutParamsをセット
			olp.setMargins(unit * 10, unit * 10, unit * 10, unit * 10);
			// The card gets a 10-unit margin on all four sides inside the row frame.
			viewHolder.frame.setLayoutParams(olp);
		}

		// 画像フレームの大きさを指定
		Bitmap defaultImg;
		{
			// The scaled default image fixes the image slot's width and is also the target size
			// for the server image, so both fill the same frame.
			File file = new File(AppStorage.getInstance(activity.getApplicationContext()).getImageRootPath() + "news/news_list_no_img.png");
			defaultImg = BitmapFactory.decodeFile(file.getAbsolutePath());

			if (activity.getScale() != 1) {
				float scale = activity.getScale();
				defaultImg = BitmapScaler.scaleToSize(defaultImg,
						defaultImg.getWidth() * scale,
						defaultImg.getHeight() * scale);
			}

			// LinearLayoutのLayoutParamsの生成
			LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
					defaultImg.getWidth(),
					ViewGroup.LayoutParams.WRAP_CONTENT);

			olp.gravity = Gravity.CENTER;
			// LayoutParamsをセット
			viewHolder.shopImage.setLayoutParams(olp);
		}

		{
			String id = String.valueOf(shop.getId());

			// An id of 0 means there is nothing to fetch. Glide.clear cancels any load still
			// pending on this recycled view, so an earlier row's image cannot replace the default
			// afterwards.
			if (shop.getId() != 0) {
				// BasicAuth情報を作成
				byte[] encBufUserAndPassword = (AppSession.getInstance().getUserId() + ":" + AppSession.getInstance().getPassword()).getBytes();
				String encUserAndPassword = Base64.encodeToString(encBufUserAndPassword, Base64.NO_WRAP);

				String encUrlBase = AppSession.getInstance().getServerUrl() + AppSession.getInstance().getApiPath();

				// ロード時のURIを作成
				String url = encUrlBase + "id/" + id;

				// ロード時のHeaderを作成
				com.bumptech.glide.load.model.LazyHeaders.Builder headerExtension
						= new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader("Authorization", "Basic " + encUserAndPassword);
				com.bumptech.glide.load.model.GlideUrl glideUrl
						= new com.bumptech.glide.load.model.GlideUrl(url, headerExtension.build());

				// Skipping the memory cache makes each bind fetch again. override() resizes the
				// result to the default image's dimensions, so the row height stays the same.
				Glide
						.with(context)
						.load(glideUrl)
						.skipMemoryCache(true)
						.override(defaultImg.getWidth(), defaultImg.getHeight())
						.into(viewHolder.shopImage);
			}
			else {
				Glide.clear(viewHolder.shopImage);
				viewHolder.shopImage.setImageBitmap(defaultImg);
			}

			viewHolder.shopImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the image opens the ticket detail for the item's app id. This is
					// separate from the button tap below and is not gated by clicked.
					activity.openTicketDetail(shop.getAppId());
				}
			});
		}

		// 文章フレームの大きさを指定
		{
			// LinearLayoutのLayoutParamsの生成
			LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// LayoutParamsをセット
			olp.leftMargin = unit * 10;
			viewHolder.textFrame.setLayoutParams(olp);
		}

		{
			String data = shop.getName();

			viewHolder.detailText.setTextSize(14 * activity.getScale());
			viewHolder.detailText.setTypeface(null, Typeface.BOLD);
			viewHolder.detailText.setTextColor(Color.rgb(0x22, 0x22, 0x22));

			viewHolder.detailText.setText(data);

			// The name may wrap to two lines, and anything longer ends in an ellipsis.
			viewHolder.detailText.setMaxLines(2);
			viewHolder.detailText.setEllipsize(TextUtils.TruncateAt.END);

			// LinearLayoutのLayoutParamsの生成
			LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// LayoutParamsをセット
			viewHolder.detailText.setLayoutParams(olp);
			viewHolder.detailText.invalidate();
		}

		// ショップ番号フレームの大きさを指定
		{
			// LinearLayoutのLayoutParamsの生成
			LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// LayoutParamsをセット
			olp.topMargin = unit * 8;
			viewHolder.shopCodeFrame.setLayoutParams(olp);
		}

		// ショップ番号を描画
		{
			File file = new File(AppStorage.getInstance(context).getBasePath() + "omiseapp/shopcode-ttl.png");
			Bitmap title = BitmapFactory.decodeFile(file.getAbsolutePath());

			if (activity.getScale() != 1) {
				float scale = activity.getScale();

				title = BitmapScaler.scaleToSize(title,
						title.getWidth() * scale,
						title.getHeight() * scale);
			}

			viewHolder.shopCodeImage.setImageBitmap(title);

			// LinearLayoutのlayoutParamsの生成
			LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			olp.gravity = Gravity.CENTER_VERTICAL;

			// imageviewの要素に対してwidthプロパティを設定
			viewHolder.shopCodeImage.setLayoutParams(olp);
		}
		{
			String data = shop.getShopCode();
			// The leading space separates the code from the title image drawn just before it.
			viewHolder.shopCodeText.setText(" " + data);
			viewHolder.shopCodeText.setTextColor(Color.rgb(0x35, 0x8D, 0xAE));
			viewHolder.shopCodeText.setTextSize(16 * activity.getScale());
			viewHolder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);

			// LinearLayoutのLayoutParamsの生成
			LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// LayoutParamsをセット
			viewHolder.shopCodeText.setLayoutParams(olp);
		}

		// 距離表示
		{
			String distance = "";

			// The distance arrives as a string of metres. parseFloat throws if it is not numeric.
			float viewDistance = Float.parseFloat(shop.getDistance());

			// At 1000 m and above, the value shows in km with two decimals: 1534 becomes "1.53km".
			// Below that, metres also keep two decimals: 432.6 becomes "432.60m".
			if (viewDistance >= 1000) {
				distance = String.format("%.2fkm", viewDistance / 1000);
			}
			else {
				distance = String.format("%.2fm", viewDistance);
			}

			String data = distance;

			viewHolder.distanceText.setText(data);
			viewHolder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
			viewHolder.distanceText.setTextSize(16 * activity.getScale());
			viewHolder.distanceText.setTextColor(Color.rgb(0xEB, 0x68, 0x68));

			// LinearLayoutのLayoutParamsの生成
			LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			olp.gravity = Gravity.LEFT;
			olp.topMargin = unit * 8;

			// LayoutParamsをセット
			viewHolder.distanceText.setLayoutParams(olp);
		}

		{
			// LinearLayoutのLayoutParamsの生成
			LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			viewHolder.buttonFrame.setLayoutParams(olp);
		}

		// カテゴリー画像を描画
		{
			String category = shop.getCategory();

			String fileName = null;

			// Maps each of the nine category labels to its icon file. Any other label leaves
			// fileName null, and the concatenated path then ends in "null".
			if(category.equals("リラク・ボディケア")) {
				fileName = "list_cate_1_relax.png";
			} else if (category.equals("ビューティ")) {
				fileName =  "list_cate_2_beauty.png";
			} else if(category.equals("医療")) {
				fileName = "list_cate_3_medi.png";
			} else if (category.equals("趣味・教育")) {
				fileName =  "list_cate_4_edu.png";
			} else if(category.equals("暮らし・生活")) {
				fileName = "list_cate_5_life.png";
			} else if (category.equals("グルメ")) {
				fileName =  "list_cate_6_meal.png";
			} else if(category.equals("お出かけ・レジャー")) {
				fileName = "list_cate_7_out.png";
			} else if(category.equals("ショッピング")) {
				fileName = "list_cate_8_shop.png";
			} else if(category.equals("ビジネス")) {
				fileName = "list_cate_9_business.png";
			}

			File file = new File(AppStorage.getInstance(context).getBasePath() + "omiseapp/" + fileName);
			Bitmap categoryBtn = BitmapFactory.decodeFile(file.getAbsolutePath());

			viewHolder.categoryImage.setImageBitmap(categoryBtn);

			// LinearLayoutのlayoutParamsの生成
			LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			olp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			olp.topMargin = unit * 8;

			// imageviewの要素に対してwidthプロパティを設定
			viewHolder.categoryImage.setLayoutParams(olp);
		}

		{
			// ボタン画像をファイルから取得して描画
			File file = new File(AppStorage.getInstance(context).getBasePath() + "omiseapp/btn_add.png");
			Bitmap btnOpen = BitmapFactory.decodeFile(file.getAbsolutePath());

			// The button starts as the add image. It switches to the open image when the row's
			// shop code appears in the favourites.
			if (savedShops != null && !savedShops.equals("")) {
				for (int j = 0; j < savedShops.size(); j++) {
					if (shop.getShopCode().equals(savedShops.get(j).getShopCode())) {
						file = new File(AppStorage.getInstance(context).getBasePath() + "omiseapp/btn_open.png");
						btnOpen = BitmapFactory.decodeFile(file.getAbsolutePath());
					}
				}
			}

			if (activity.getScale() != 1) {
				float scale = activity.getScale();

				btnOpen = BitmapScaler.scaleToSize(btnOpen,
						btnOpen.getWidth() * scale,
						btnOpen.getHeight() * scale);
			}

			viewHolder.buttonImage.setImageBitmap(btnOpen);

			// LinearLayoutのlayoutParamsの生成
			LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// imageviewの要素に対してwidthプロパティを設定
			viewHolder.buttonImage.setLayoutParams(olp);
		}
		viewHolder.buttonImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The first tap records the visit, increments drawerOpenCount and sends
				// load_app_omise with SHOP_ID. Repeat taps do nothing until clicked is reset.
				if (!clicked) {
					clicked = true;
					activity.recordVisitedItem(shop.getId(), shop.getShopCode());
					activity.drawerOpenCount++;
					Bundle b= new Bundle();
					b.putInt("SHOP_ID", shop.getShopId());

					activity.handleAppCommand("ShopOmiseAdapter", "load_app_omise", b);
				}
			}
		});
		{
			// 下線画像をファイルから取得して描画
			File file = new File(AppStorage.getInstance(context).getImageRootPath() + "common/common_line.png");
			Bitmap line = BitmapFactory.decodeFile(file.getAbsolutePath());

			// The divider is stretched to getScreenWidth() in width only, and its height is kept.
			if (activity.getScale() != 1) {
				// Only the width is scaled, to the full screen width; the height stays as in the
				// file.
				line = BitmapScaler.scaleToSize(line,
						activity.getScreenWidth(),
						line.getHeight());
			}

			viewHolder.lineImage.setImageBitmap(line);

			// LinearLayoutのlayoutParamsの生成
			LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					2 * unit);

			olp.gravity = Gravity.BOTTOM;
			viewHolder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);

			// imageviewの要素に対してwidthプロパティを設定
			viewHolder.lineImage.setLayoutParams(olp);

			// Only the last row gets extra space below its divider. The default is 120 units,
			// rising to 160 at widths of 540 or less and 150 at 1440 or more. At width 720, it
			// stays 120 units.
			if (shops.size() == i + 1) {
				olp.gravity = Gravity.BOTTOM;
				olp.bottomMargin = 120 * unit;

				// 最終行の下部スペースを画面サイズに応じて調整
				if (activity.getScreenWidth() <= 540) {
					olp.bottomMargin = 160 * unit;
				} else if (activity.getScreenWidth() >= 1440) {
					olp.bottomMargin = 150 * unit;
				}
				viewHolder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
				// The same params object is set again so the new margin applies. Other rows get
				// fresh params without it, so a recycled last row loses the extra space.
				viewHolder.lineImage.setLayoutParams(olp);
			}
		}
	}

	/**
	 * Caches the row's child views once, so each bind only restyles them instead of looking them
	 * up again.
	 */
	public class ShopViewHolder extends RecyclerView.ViewHolder {
		LinearLayout rowFrame;
		LinearLayout frame;
		LinearLayout shopCodeFrame;
		LinearLayout buttonFrame;
		LinearLayout textFrame;
		TextView detailText;
		TextView shopCodeText;
		TextView distanceText;
		ImageView shopImage;
		ImageView shopCodeImage;
		ImageView categoryImage;
		ImageView buttonImage;
		ImageView lineImage;

		public ShopViewHolder(View v) {
			super(v);
			rowFrame = (LinearLayout) v.findViewById(R.id.list_shop_frame_row);
			frame = (LinearLayout) v.findViewById(R.id.list_shop_frame);
			shopCodeFrame = (LinearLayout) v.findViewById(R.id.frame_shopcode);
			buttonFrame = (LinearLayout) v.findViewById(R.id.frame_button);
			textFrame = (LinearLayout) v.findViewById(R.id.frame_text);
			detailText = (TextView) v.findViewById(R.id.text_detail);
			shopCodeText = (TextView) v.findViewById(R.id.text_shop_code);
			distanceText = (TextView) v.findViewById(R.id.text_distance);
			shopImage = (ImageView) v.findViewById(R.id.img_shop);
			shopCodeImage = (ImageView) v.findViewById(R.id.img_shopcode);
			categoryImage = (ImageView) v.findViewById(R.id.img_category);
			buttonImage = (ImageView) v.findViewById(R.id.img_button);
			lineImage = (ImageView) v.findViewById(R.id.img_line);
		}
	}

	public ShopViewHolder createShopViewHolder(ViewGroup parent, final int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.shop_list_row, parent, false);
		// The context, activity and display metrics stored here are the ones every later bind
		// uses. The parent's context must be a RootActivityImpl.
		context = parent.getContext();
		ShopViewHolder vh = new ShopViewHolder(v);

		activity = (RootActivityImpl)context;
		displayMetrics = context.getResources().getDisplayMetrics();

		Gson gson= new Gson();
		AppStorage appStorage= AppStorage.getInstance(context);
		String shopJson = appStorage.getFavouriteJson();
		// Favourites are read again only when a holder is created. Changes made after that show
		// only in rows bound by later holders' state.
		savedShops = new Gson().fromJson(shopJson, new TypeToken<List<AppItem>>(){}.getType());

		// A new holder reopens the button gate for every row.
		clicked = false;

		return vh;
	}
}
