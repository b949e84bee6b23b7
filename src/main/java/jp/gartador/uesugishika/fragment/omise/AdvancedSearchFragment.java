/*
 * Builds a category-filter screen that loads its content after a short delay. A background wait of
 * half a second posts work to the main thread, which decodes a background and an icon bitmap for
 * each category from app storage, wraps them in CategoryItem objects and binds them to a grid
 * through CategoryAdapter. Tapping a cell flips that item's selected flag and swaps its background
 * bitmap. The search button joins the 1-based positions of the selected items with hyphens and
 * sends them to the fragment listener as a command, while the searching flag blocks repeat taps.
 * The root view is kept across view recreation and dropped only in onDestroy.
 */
package jp.gartador.uesugishika.fragment.omise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * The Runnable side is the delayed initialiser started from onCreateView; its run method executes
 * on a worker thread, so it only sleeps there and leaves all view work to the main looper.
 */
public class AdvancedSearchFragment extends BaseFragment implements Runnable {
    DisplayMetrics displayMetrics;

    /**
     * Number of grid entries built by loadCategories, which uses it to index categoryNames and to
     * name the pop_icon_N image files, so it must not exceed the 13 names in the array.
     */
    public int categoryCount = 13;
    public String[] categoryNames = {
            "リラク・ボディケア",
            "ビューティー",
            "医療",
            "趣味・教育",
            "暮らし・生活",
            "グルメ",
            "お出かけ・レジャー",
            "ショッピング",
            "ビジネス",
            "ファッション",
            "ペット",
            "エンターテーメント",
            "アプリのあるお店" };

    /**
     * Hyphen-joined 1-based positions of the selected categories, rebuilt on each search tap;
     * selecting the first, third and sixth cells gives "1-3-6".
     */
    String selectedCategories = "";

    /**
     * Created in loadCategories and handed to the adapter as the same list object, so changes that
     * the click listener makes to its items show once notifyDataSetChanged is called.
     */
    ArrayList<CategoryItem> categories = null;
    CategoryAdapter categoryAdapter = null;

    RootActivityImpl activity;
    LinearLayout contentView;
    GridView categoryGrid;
    ImageView searchButton;

    /**
     * Guards the search button against repeated taps; it is set before the loading dialog appears
     * and cleared on an empty selection or in onResume.
     */
    public boolean searching = false;

    /**
     * サイズ調整済みbitmapを取得する
     */
    private Bitmap scaleBitmap(Bitmap bitmap){
        // At scale 1.0 the input bitmap is returned unchanged. Otherwise width and height are both
        // multiplied by the UI scale, so 100x40 at 1.5 becomes 150x60.
        if(activity.getScale() != 1.0f){
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getScale(),
                    bitmap.getHeight() * activity.getScale());
        }

        return bitmap;
    }

    /**
     * 画面の項目類を初期化する
     */
    private void initViews(){
        FrameLayout layout = contentView.findViewById(R.id.nav);
        categoryGrid = contentView.findViewById(R.id.grid_cate);
        searchButton = contentView.findViewById(R.id.search);

        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,displayMetrics);
        float density = activity.getScale() * activity.density;

        // The nav bar image is read from getImageDir, whereas the search button image below is
        // read from getBaseImageDir.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getImageDir()
                + "omiseapp/nav_bar_bg.png").getAbsolutePath());

        bitmap = scaleBitmap(bitmap);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        layout.setBackground(bitmapDrawable);
        TextView title = new TextView(getActivity());
        // Text size is 12 times the UI scale, truncated to int, so a scale of 1.5 gives 18.
        title.setTextSize((int) (12 * activity.getScale()));
        title.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        title.setText("絞り込み検索");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        title.setLayoutParams(params);
        layout.addView(title);

        // categoryAdapter must already exist at this point, which is why run calls loadCategories
        // before initViews.
        categoryGrid.setAdapter(categoryAdapter);
        categoryGrid.setOnItemClickListener(categoryClickListener);

        searchButton = contentView.findViewById(R.id.search);
        bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getBaseImageDir()
                + "omiseapp/pop_bottom-btn_search.png").getAbsolutePath());

        bitmap = scaleBitmap(bitmap);
        bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        searchButton.setBackground(bitmapDrawable);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!searching ) {
                    searching = true;
                    // The loading dialog is shown before the selection is checked, so the
                    // empty-selection path below must hide it again because no search command
                    // follows there.
                    activity.showLoadingDialog(true);

                    // 業種カテゴリー
                    selectedCategories = "";
                    StringBuilder categoryIds = new StringBuilder();
                    for (int i = 0; i < categories.size(); i++) {
                        if (categories.get(i).isSelected()) {
                            // Positions are stored 1-based, each followed by a hyphen, so picks at
                            // indices 0 and 2 build "1-3-" here.
                            categoryIds.append(i + 1).append("-");
                        }
                    }
                    // 最後のハイフンが要らない
                    if (categoryIds.length() > 0) {
                        // Dropping the last character removes the trailing hyphen, turning "1-3-"
                        // into "1-3".
                        selectedCategories = categoryIds.toString().substring(0, categoryIds.length()-1);
                    }else{
                        String msg = getResources().getString(R.string.app_search_no_selected);
                        showError(msg);
                        searching = false;
                        activity.showLoadingDialog(false);
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("INDUSTRY_CATEGORY", selectedCategories);
                    // The ids travel under the INDUSTRY_CATEGORY key; searching stays true after
                    // this, so later taps are ignored until onResume resets it.
                    fragmentListener.handleAppCommand(fragmentTag, "search_app_shop_omise_search", bundle);
                }
            }
        });
    }

    /**
     * カテゴリーをロード
     */
    private void loadCategories() {
        categories = new ArrayList<>();
        // Each iteration decodes its own copy of the off-state background, so every item holds a
        // separate Bitmap that the click listener can replace, and icon file N runs from 1 to
        // categoryCount, pairing icon 1 with the first name.
        for (int i=0; i<categoryCount; i++) {
            Bitmap categoryBg = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getImageDir()
                    + "omiseapp/pop_btn-genre_off.png").getAbsolutePath());
            categoryBg = scaleBitmap(categoryBg);

            Bitmap iconImage = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getImageDir()
                    + "omiseapp/pop_icon_"+(i+1)+".png").getAbsolutePath());
            iconImage = scaleBitmap(iconImage);

            CategoryItem category = new CategoryItem(categoryBg, iconImage, categoryNames[i], false);
            categories.add(category);
        }

        // The adapter receives the same list reference that the click listener and the search
        // button read.
        categoryAdapter = new CategoryAdapter(categories, R.layout.omise_search_category_item);
    }

    /**
     * The selected flag and the on or off background image change together, so what the grid draws
     * matches what the search button later reads.
     */
    private AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // 選択状態を切り替える
            File file;
            if (!categories.get(position).isSelected()) {
                categories.get(position).setSelected(true);
                file = new File(AppStorage.getInstance(activity.getApplicationContext()).getImageDir() + "omiseapp/pop_btn-genre_on.png");
            } else {
                categories.get(position).setSelected(false);
                file = new File(AppStorage.getInstance(activity.getApplicationContext()).getImageDir() + "omiseapp/pop_btn-genre_off.png");
            }

            Bitmap resource = BitmapFactory.decodeFile(file.getAbsolutePath());
            resource = scaleBitmap(resource);

            categories.get(position).setBackground(resource);

            // This makes the grid call getView again, which rebuilds the cell background from the
            // item's current bitmap.
            categoryAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Shows a modal error dialog with one close button; setCancelable(false) after show means back
     * presses and outside taps do not close it.
     */
    public void showError(String msg){
        String dialogTitle = getResources().getString(R.string.error_title);
        String dialogButton = getResources().getString(R.string.dialog_button_close);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogTitle)
                .setMessage(msg)
                .setPositiveButton(dialogButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.show();
        dialog.setCancelable(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentTag = "OmiseSearchAdvancedSearchFragment";
        // activity and displayMetrics are set on a fresh create, and again after a state restore.
        if(savedInstanceState == null || activity == null) {
            activity = (RootActivityImpl) getActivity();
            displayMetrics = getResources().getDisplayMetrics();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment has no UI, so nothing is inflated and no delayed
        // initialisation starts.
        if(container == null){
            return null;
        }

        //すでにViewは作成済だったら、親が存在するはずなので削除して返す
        if(contentView!=null){
            // A reused contentView may still belong to its previous parent, and adding a view that
            // has a parent throws, so it is detached before being returned.
            ViewGroup parent = (ViewGroup)contentView.getParent();
            if(parent != null){
                parent.removeView(contentView);
            }
            return contentView;
        }

        // Only the blank layout is returned here; the grid and the nav bar are filled in after the
        // delay in run, which checks contentView first, so a fragment destroyed during the wait
        // skips that work.
        if(contentView == null) {
            contentView = (LinearLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.adv_search_fragment, null);

            contentView.setBackgroundColor(Color.WHITE);

            // 少し待ってから画面を初期化する
            new Thread(this).start();
        }
        return contentView;
    }

    /**
     * Activity復帰時
     */
    @Override
    public void onResume() {
        super.onResume();

        if(activity!=null) {
            // Runs each time the page comes back: it sets the header button types, hides the
            // footer, and clears searching so the search button works again after returning from a
            // search.
            activity.clearPendingLoad();

            if(activity.headerFragment != null){
                activity.headerFragment.setLeftButtonType(3);
                activity.headerFragment.setLeftButtonStyle(3);
                activity.headerFragment.setRightButtonType(5);
                activity.headerFragment.setRightButtonStyle(5);
            }

            if(activity.footerFragment != null){
                activity.setFooterVisible(false);
            }

            searching = false;
            activity.isSearchMode = true;
        }
    }

    /**
     * viewを削除する
     */
    @Override
    public void onDestroy() {
        if(contentView!=null){
            // Dropping the cached view ends its reuse in onCreateView and makes a pending post
            // from run return without building anything.
            contentView = null;
        }

        super.onDestroy();
    }

    /**
     * getItem returns null and getItemId returns 0 for every position, so callers can rely only on
     * the position argument, as categoryClickListener does.
     */
    private class CategoryAdapter extends BaseAdapter{
        ArrayList<CategoryItem> items;
        int layoutRes;

        public CategoryAdapter(ArrayList<CategoryItem> items, int res){
            this.items = items;
            layoutRes = res;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return  null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null){
                // Recycled cells keep a ViewHolder in their tag, so the three child lookups happen
                // only when a cell is first inflated.
                view = LayoutInflater.from(activity.getApplicationContext()).inflate(layoutRes, null);
                holder = new ViewHolder();
                holder.rowLayout = view.findViewById(R.id.row_item);
                holder.iconView = view.findViewById(R.id.img_icon);
                holder.labelView = view.findViewById(R.id.content_icon);

                view.setTag(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }

            // 行の設定
            int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,displayMetrics)/activity.density);
            view.setBackgroundColor(Color.WHITE);
            holder.rowLayout.setBackground(new BitmapDrawable(getResources(), items.get(i).getBackground()));

            // アイコンの設定
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            iconParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            iconParams.leftMargin = 10*margin;
            holder.iconView.setLayoutParams(iconParams);
            holder.iconView.setImageBitmap(items.get(i).getIcon());

            // テキストの設定
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.CENTER_VERTICAL;
            // The text starts past the icon at 22 margin units plus the icon bitmap width, so
            // margin 1 and a 48-pixel icon give a left margin of 70.
            textParams.leftMargin = 22*margin + items.get(i).getIcon().getWidth();
            textParams.rightMargin = 10*margin;
            holder.labelView.setLayoutParams(textParams);
            holder.labelView.setText(items.get(i).getName());
            holder.labelView.setTextSize((int)(11 * activity.getScale()));
            holder.labelView.setTypeface(null, Typeface.NORMAL);
            holder.labelView.setTextColor(Color.rgb(0x22, 0x22, 0x22));

            // 先頭の行と最終行に余白を付ける
            if(i == items.size()-1){
                // The last cell gets a bottom margin and positions 0 and 1 a top margin; with one
                // or two items the last-cell branch wins, so such a cell gets only the bottom
                // margin.
                RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rowParams.bottomMargin = 10*margin;
                holder.rowLayout.setLayoutParams(rowParams);
            }else{
                if(i == 0 || i == 1) {
                    RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rowParams.topMargin = 10 * margin;
                    holder.rowLayout.setLayoutParams(rowParams);
                } else{
                    // Fresh params with no margins clear any margin that a recycled cell carried
                    // over from a first or last position.
                    RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    holder.rowLayout.setLayoutParams(rowParams);
                }
            }

            return view;
        }
    }

    private class ViewHolder{
        FrameLayout rowLayout;
        ImageView iconView;
        TextView labelView;
    }

    /**
     * Holds one category's name, icon and current background bitmap with its selected flag; the
     * background is the only image replaced after creation.
     */
    private class CategoryItem{

        Bitmap background;
        Bitmap icon;
        String name;
        boolean selected;

        public CategoryItem(Bitmap background, Bitmap icon, String name, boolean selected){
            this.background = background;
            this.icon = icon;
            this.name = name;
            this.selected = selected;
        }

        public Bitmap getBackground() {
            return background;
        }

        public void setBackground(Bitmap back) {
            this.background = back;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    @Override
    public void run() {
        try {
            // Waits half a second on the worker thread, then hands category loading and view setup
            // to the main looper, since views may only be touched on the main thread.
            Thread.sleep(500);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // contentView is null if onDestroy ran during the wait, and then nothing is
                    // built.
                    if (contentView == null) {
                        return;
                    }
                    loadCategories();
                    initViews();
                    // Hides the loading dialog once the grid and the search button are in place.
                    activity.showLoadingDialog(false);
                }
            });

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
