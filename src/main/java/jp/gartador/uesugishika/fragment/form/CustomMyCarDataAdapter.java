/*
 * Builds the pages of a horizontally swiped pager, one card per entry in a list of saved cars.
 * Each card is a car photo (or a stored placeholder image) followed by label/value rows for maker,
 * name, first registration and number, the inspection expiry date, and three image buttons. Pages
 * are built entirely in code inside instantiateItem, placed by margins that are fractions of the
 * screen width and scaled by the activity's scale factor. Taps are passed back to the hosting
 * activity as commands, navigation, a web page, or a dialog fragment. The views SparseArray tracks
 * the live pages by position between instantiateItem and destroyItem.
 */
package jp.gartador.uesugishika.fragment.form;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.method.BasePagerAdapter;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.common.method.ViewPager;
import jp.gartador.uesugishika.storage.AppStorage;
import jp.gartador.uesugishika.shop.MyCarData;

/**
 * Holds the car list passed in and keeps no copy, so the list must not shrink while pages exist;
 * each page's listeners look their car up by index at tap time.
 */
public class CustomMyCarDataAdapter extends BasePagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<MyCarData> cars;
    /**
     * Passed as the sender name with every command or navigation sent to the activity.
     */
    final String tag = "CustomMyCarDataAdapter";
    RootActivityImpl activity;
    /**
     * Reassigned on each instantiateItem call, so it holds whichever page was built last;
     * listeners use cars.get(position) instead.
     */
    MyCarData car;
    DisplayMetrics metrics;
    /**
     * Scratch field reused for each decoded image in turn (placeholder, two buttons, close icon),
     * so its value depends on how far the last page build got.
     */
    Bitmap bitmap;
    MyCarDialogFragment dialog;
    /**
     * Live page views keyed by pager position: added at the end of instantiateItem and removed in
     * destroyItem.
     */
    SparseArray<View> views = new SparseArray<View>();
    /**
     * Shared by every page, so once one close button has opened the dialog, further taps on any
     * page's close button do nothing until the flag is cleared.
     */
    boolean dialogOpen = false;

    public CustomMyCarDataAdapter(Context context, ArrayList<MyCarData> cars) {
        super();
        this.context = context;
        // The inflater comes from the same context, so pages inflate with the activity's theme.
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cars = cars;
        // The context must be a RootActivityImpl or the constructor throws ClassCastException; the
        // activity provides scale, screen width, navigation and the fragment manager.
        this.activity = (RootActivityImpl) this.context;
        metrics = activity.getResources().getDisplayMetrics();
    }

    /**
     * Returns the image at imageUri turned by the orientation stored in MediaStore, or null when
     * getBitmap throws IOException. When the query gives no row the image is left as is.
     */
    private Bitmap loadRotatedBitmap(Uri imageUri) {

        // Any IOException from reading the image lands in the catch and yields null; the caller
        // then keeps the placeholder image.
        try {
            Bitmap rotationBitmap = MediaStore
             .Images
             .Media.getBitmap(context.getContentResolver(), imageUri);
            int rotation = 0;
            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
            // Asks the media provider for the stored orientation in degrees; if no row comes back,
            // rotation stays 0 and the image is returned unturned.
            Cursor cursor = activity.getApplicationContext().getContentResolver().query(imageUri, orientationColumn, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                rotation = cursor.getInt(cursor.getColumnIndex(orientationColumn[0]));
                cursor.close();
            }
            Matrix matrix = new Matrix();
            // 画像の回転角度を指定
            matrix.postRotate(rotation);
            // With the filter flag set the rotated copy is smoothed; at 90 or 270 degrees its
            // width and height swap, e.g. 400x300 becomes 300x400.
            Bitmap rotatedBitmap = Bitmap.createBitmap(rotationBitmap, 0, 0, rotationBitmap.getWidth(), rotationBitmap.getHeight(), matrix, true);
            // createBitmap()で生成されたBitmapが引数のBitmapとは違う場合、
            // 引数のBitmapをrecycle.gcする
            if(!(rotationBitmap.hashCode() == rotatedBitmap.hashCode()
             && rotationBitmap.getWidth() == rotatedBitmap.getWidth()
             && rotationBitmap.getHeight() == rotatedBitmap.getHeight())) {
                // Bitmap.createBitmap can hand back the source itself when the matrix changes
                // nothing, as at rotation 0; the check keeps that shared bitmap from being
                // recycled before it is returned.
                rotationBitmap.recycle();
                System.gc();
            }
            return rotatedBitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 0.92 of the pager's width, leaving 0.08 of it for the neighbouring page.
        return (0.92f);
    }

    @Override
    public int getCount(){
        // One page per car; an empty list gives no pages.
        return cars.size();
    }

    // 常にビューを作り直させる
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    // 表示するビューを生成
    @Override
    public Object instantiateItem(ViewGroup parent, int position) {

        // Inflated without attaching so that the page can be added to parent by hand once it is
        // fully built.
        View view = this.inflater.inflate(R.layout.custom_mycar_data,parent,false);
        final FrameLayout frame_background = (FrameLayout)view.findViewById(R.id.frame_backgroup);
        final FrameLayout frame_card = (FrameLayout)view.findViewById(R.id.frame_card_mycar);
        final CardView frame_slide = (CardView)view.findViewById(R.id.frame_slide_mycar);
        final ImageView img_noimage = (ImageView)view.findViewById(R.id.img_noimage);
        final FrameLayout frame_document = (FrameLayout)view.findViewById(R.id.frame_document);
        final ImageView img_document_current = (ImageView)view.findViewById(R.id.img_button_history);
        final ImageView img_document_reservation = (ImageView)view.findViewById(R.id.img_button_reservation);
        final ImageView img_close = (ImageView)view.findViewById(R.id.img_button_close);
        int color;

        // Records the page index on its root view.
        view.setTag(position);
        car = cars.get(position);

        // 下線を縦に配置するためのオブジェクト
        ImageView line = new ImageView(activity.getApplicationContext());

        FrameLayout.LayoutParams py;
        // The line thickness is 15 dp converted to pixels and then multiplied by the activity
        // scale: at density 2.0 and scale 1.0 that is 30 px.
        float size = 15;
        //サイズをdp単位に変更
        size = TypedValue.applyDimension(TypedValue. COMPLEX_UNIT_DIP, size, metrics);
        // 画面倍率を掛ける
        int row = (int)(((float)size) * activity.getScale());
        // 下線の高さ
        int width = row;

        //背景のレイアウトを設定
        FrameLayout.LayoutParams prams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Vertical positions on the card are fractions of getScreenWidth(), so the layout keeps its
        // proportions: the image is 0.59 high, the divider sits at 0.59, text rows start at 0.61,
        // 0.70, 0.79 and 0.88, and the expiry frame starts at 0.96.
        prams.topMargin = (int)(activity.getScreenWidth() * 0.05);
        //背景を色設定
        color = Color.rgb(238,238,238);
        // The background frame is pushed down by 0.05 of the screen width, e.g. 54 px on a 1080 px
        // wide screen.
        frame_background.setBackgroundColor(color);
        frame_background.setLayoutParams(prams);

        //スライド領域のレイアウトを設定
        prams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frame_card.setLayoutParams(prams);
        prams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frame_slide.setLayoutParams(prams);

        // noimageのbitmapを読込でサイズ調整
        bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getDataPath() + "gnote/mycardate_noimage.png").getAbsolutePath());
        if (activity.getScale() != 1.0f) {
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth()*activity.getScale(), bitmap.getHeight()*activity.getScale());
        }
        // The photo area is 0.59 screen widths high (637 px at 1080 px wide) and CENTER_CROP fills
        // it, cutting off whatever overflows.
        prams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(activity.getScreenWidth()*0.59));
        img_noimage.setLayoutParams(prams);
        img_noimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img_noimage.setImageBitmap(bitmap);

        // An empty stored path means no custom photo: the long-press reset below writes "" for
        // this car, and then the placeholder stays in place.
        Uri uri = Uri.parse(AppStorage.getInstance(context).getCarImagePath(car.getId()));
        if(uri != null && !uri.toString().equals("")) {
            try {
                // Runtime failures while loading fall to the catch below, which puts back the
                // placeholder still held in bitmap at this point.
                Bitmap img = loadRotatedBitmap(uri);
                if (img != null) {
                    img_noimage.setImageBitmap(img);
                }
            }catch (Exception e){
                img_noimage.setImageBitmap(bitmap);
            }
        }
        // 画像をタップ
        img_noimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("CAR_ID", cars.get(position).getId());
                // The image pick is handed to the activity as the pick_car_image command, with the
                // car identified under CAR_ID.
                activity.handleAppCommand(tag,"pick_car_image",data);
            }
        });
        //画像を長押しするとデフォルトに戻す
        img_noimage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The confirmation is only offered when the car has a stored photo; with an empty
                // path the long press does nothing.
                if(!AppStorage.getInstance(context).getCarImagePath(cars.get(position).getId()).equals("")){
                    String title = activity.getResources().getString(R.string.dialog_confirm_title);
                    String message = activity.getResources().getString(R.string.dialog_confirm_delete);
                    String okBtn = activity.getResources().getString(R.string.dialog_button_yes);
                    String ngBtn = activity.getResources().getString(R.string.dialog_button_cancel);
                    new AlertDialog.Builder(context)
                     .setTitle(title)
                     .setMessage(message)
                     .setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               File mFile = new File(AppStorage.getInstance(activity.getApplicationContext()).getDataPath() + "gnote/mycardate_noimage.png");
                               // The placeholder is decoded again because by the time this runs
                               // the bitmap field holds a later image, such as the close icon.
                               bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
                               if (activity.getScale() != 1.0f) {
                                   bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
                               }
                               img_noimage.setImageBitmap(bitmap);
                               // Clearing the stored path makes later page builds and long presses
                               // treat this car as having no photo.
                               AppStorage.getInstance(context).setCarImage(cars.get(position).getId(), "");
                           }
                       }
                     )
                     .setNegativeButton(ngBtn, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              dialog.dismiss();
                          }
                      }
                     )
                     .show()
                     .setCancelable(false);
                }
                // Returns false, so the long press is not reported as consumed.
                return false;
            }
        });

        // 上線を縦に配置
        py = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, width);
        // The solid divider sits exactly at the photo's bottom edge, 0.59 screen widths down, and
        // is as thick as the computed line size.
        py.topMargin = (int)(activity.getScreenWidth() * 0.59);
        line.setLayoutParams(py);
        line.setBackgroundColor(Color.rgb(211, 211, 211));
        frame_slide.addView(line);

        // 左文字
        final TextView text_left_mk = new TextView(activity.getApplicationContext());
        text_left_mk.setText(activity.getResources().getString(R.string.mycar_data_car_maker));
        color = Color.rgb(55, 55, 55);
        text_left_mk.setTextColor(color);
        text_left_mk.setTextSize(14 * activity.getScale());
        py = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        py.topMargin = (int)(activity.getScreenWidth() * 0.61);
        py.leftMargin = (int) (activity.getScreenWidth() * 0.05);
        text_left_mk.setLayoutParams(py);
        frame_slide.addView(text_left_mk);

        // 右文字
        final TextView text_right_mk = new TextView(activity.getApplicationContext());
        text_right_mk.setText(car.getMaker());
        color = Color.rgb(55, 55, 55);
        text_right_mk.setTextColor(color);
        text_right_mk.setTextSize(14 * activity.getScale());
        py = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Right gravity with a 0.035 margin pins the value to the card's right edge, while labels
        // sit 0.05 from the left.
        py.gravity = Gravity.RIGHT;
        py.topMargin = (int)(activity.getScreenWidth() * 0.61);
        py.rightMargin = (int)(activity.getScreenWidth() * 0.035);
        text_right_mk.setLayoutParams(py);
        frame_slide.addView(text_right_mk);

        // 点線の配置
        ImageView line2 = new ImageView(activity.getApplicationContext());
        py = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, width);
        // The dotted lines at 0.68, 0.77 and 0.86 fall between the rows at 0.61, 0.70, 0.79 and
        // 0.88, inset 0.035 on each side.
        py.topMargin = (int)(activity.getScreenWidth() * 0.68);
        py.leftMargin = (int)(activity.getScreenWidth() * 0.035);
        py.rightMargin = (int)(activity.getScreenWidth() * 0.035);
        line2.setLayoutParams(py);
        line2.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        frame_slide.addView(line2);

        // 左文字
        final TextView text_left_mn = new TextView(activity.getApplicationContext());
        text_left_mn.setText(activity.getResources().getString(R.string.mycar_data_car_name));
        color = Color.rgb(55, 55, 55);
        text_left_mn.setTextColor(color);
        text_left_mn.setTextSize(14 * activity.getScale());
        py = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        py.topMargin = (int)(activity.getScreenWidth() * 0.7);
        py.leftMargin = (int) (activity.getScreenWidth() * 0.05);
        text_left_mn.setLayoutParams(py);
        frame_slide.addView(text_left_mn);

        // 右文字
        final TextView text_right_mn = new TextView(activity.getApplicationContext());
        text_right_mn.setText(car.getName());
        color = Color.rgb(55, 55, 55);
        text_right_mn.setTextColor(color);
        text_right_mn.setTextSize(14 * activity.getScale());
        py = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        py.gravity = Gravity.RIGHT;
        py.topMargin = (int)(activity.getScreenWidth() * 0.7);
        py.rightMargin = (int)(activity.getScreenWidth() * 0.035);
        text_right_mn.setLayoutParams(py);
        frame_slide.addView(text_right_mn);

        // 点線の配置
        ImageView line3 = new ImageView(activity.getApplicationContext());
        py = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, width);
        py.topMargin = (int)(activity.getScreenWidth() * 0.77);
        py.leftMargin = (int)(activity.getScreenWidth() * 0.035);
        py.rightMargin = (int)(activity.getScreenWidth() * 0.035);
        line3.setLayoutParams(py);
        line3.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        frame_slide.addView(line3);

        // 左文字
        final TextView text_left_rd = new TextView(activity.getApplicationContext());
        text_left_rd.setText(activity.getResources().getString(R.string.mycar_data_regis_fisrt_date));
        color = Color.rgb(55, 55, 55);
        text_left_rd.setTextColor(color);
        text_left_rd.setTextSize(14 * activity.getScale());
        py = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        py.topMargin = (int)(activity.getScreenWidth() * 0.79);
        py.leftMargin = (int) (activity.getScreenWidth() * 0.05);
        text_left_rd.setLayoutParams(py);
        frame_slide.addView(text_left_rd);

        // 右文字
        final TextView text_right_rd = new TextView(activity.getApplicationContext());
        text_right_rd.setText(car.getFirstRegDate());
        color = Color.rgb(55, 55, 55);
        text_right_rd.setTextColor(color);
        text_right_rd.setTextSize(14 * activity.getScale());
        py = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        py.gravity = Gravity.RIGHT;
        py.topMargin = (int)(activity.getScreenWidth() * 0.79);
        py.rightMargin = (int)(activity.getScreenWidth() * 0.035);
        text_right_rd.setLayoutParams(py);
        frame_slide.addView(text_right_rd);

        // 点線の配置
        ImageView line4 = new ImageView(activity.getApplicationContext());
        py = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, width);
        py.topMargin = (int)(activity.getScreenWidth() * 0.86);
        py.leftMargin = (int)(activity.getScreenWidth() * 0.035);
        py.rightMargin = (int)(activity.getScreenWidth() * 0.035);
        line4.setLayoutParams(py);
        line4.setBackground(activity.getResources().getDrawable(R.drawable.mycar_view_dotline));
        frame_slide.addView(line4);

        // 左文字
        final TextView text_left_number = new TextView(activity.getApplicationContext());
        text_left_number.setText(activity.getResources().getString(R.string.mycar_data_car_number));
        color = Color.rgb(55, 55, 55);
        text_left_number.setTextColor(color);
        text_left_number.setTextSize(14 * activity.getScale());
        py = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        py.topMargin = (int)(activity.getScreenWidth() * 0.88);
        py.leftMargin = (int) (activity.getScreenWidth() * 0.05);
        text_left_number.setLayoutParams(py);
        frame_slide.addView(text_left_number);

        // 右文字
        final TextView text_right_number = new TextView(activity.getApplicationContext());
        text_right_number.setText(car.getNumber());
        color = Color.rgb(55, 55, 55);
        text_right_number.setTextColor(color);
        text_right_number.setTextSize(14 * activity.getScale());
        py = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        py.gravity = Gravity.RIGHT;
        py.topMargin = (int)(activity.getScreenWidth() * 0.88);
        py.rightMargin = (int)(activity.getScreenWidth() * 0.035);
        text_right_number.setLayoutParams(py);
        frame_slide.addView(text_right_number);

        // 車検満了日フレームを下背景付で渡す
        prams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(activity.getScreenWidth()*0.11));
        prams.topMargin = (int)(activity.getScreenWidth() * 0.96);
        prams.leftMargin = (int)(activity.getScreenWidth() * 0.035);
        prams.rightMargin = (int)(activity.getScreenWidth() * 0.035);
        frame_document.setLayoutParams(prams);
        frame_document.setBackground(activity.getResources().getDrawable(R.drawable.border_mycar_document));
        final TextView text_qualified_date = new TextView(activity.getApplicationContext());
        // The year, month and day values are joined with the 年, 月 and 日 suffixes, with no zero
        // padding added.
        String date = car.getYear() + "年" + car.getMonth()+"月"+car.getDay()+"日";
        text_qualified_date.setText("車検満了日"+"  "+date);
        color = Color.rgb(218, 44, 45);
        text_qualified_date.setTextColor(color);
        text_qualified_date.setTypeface(null, Typeface.BOLD);
        text_qualified_date.setTextSize(14 * activity.getScale());
        prams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        prams.gravity = Gravity.CENTER;
        text_qualified_date.setLayoutParams(prams);
        frame_document.addView(text_qualified_date);

        bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getDataPath() + "gnote/mycardate_button_history.png").getAbsolutePath());
        if (activity.getScale() != 1.0f) {
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth()*activity.getScale(), bitmap.getHeight()*activity.getScale());
        }
        prams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        prams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        prams.leftMargin = (int)(activity.getScreenWidth() * 0.035);
        // In screen-width units the buttons get a top margin of 1.1, just past the expiry box's
        // lower edge at 1.07, plus a 0.04 bottom margin.
        prams.topMargin = (int)(activity.getScreenWidth() * 1.1);
        prams.bottomMargin = (int)(activity.getScreenWidth() * 0.04);
        img_document_current.setLayoutParams(prams);
        img_document_current.setImageBitmap(bitmap);
        img_document_current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                // The car ID and POSITION both come from this page's own index.
                data.putString("CAR_ID", cars.get(position).getId());
                // The history screen is reached through activity.navigate with the
                // move_history_car route.
                data.putInt("POSITION", position);
                activity.navigate(tag, "move_history_car", data);
            }
        });

        bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getDataPath() + "gnote/mycardate_button_reservation.png").getAbsolutePath());
        if (activity.getScale() != 1.0f) {
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth()*activity.getScale(), bitmap.getHeight()*activity.getScale());
        }
        prams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        prams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        prams.rightMargin = (int)(activity.getScreenWidth() * 0.035);
        prams.topMargin = (int)(activity.getScreenWidth() * 1.1);
        prams.bottomMargin = (int)(activity.getScreenWidth() * 0.04);
        img_document_reservation.setLayoutParams(prams);
        img_document_reservation.setImageBitmap(bitmap);
        img_document_reservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = cars.get(position).getNumber();
                // The reservation address is the base address from resources with fixed query
                // parameters, the activity's currentScreen as members and this car's number as
                // cars.
                String url = activity.getResources().getString(R.string.mycar_reservation_url)+"/?wid=6&members="+activity.currentScreen+"&cars="+name;
                // The finished address is passed to the activity's openMyCarWeb.
                activity.openMyCarWeb(url);
            }
        });

        // close
        bitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getCachePath() + "beacon/pop_close.png").getAbsolutePath());
        if (activity.getScale() != 1.0f) {
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth()*activity.getScale(), bitmap.getHeight()*activity.getScale());
        }
        prams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        prams.gravity = Gravity.TOP | Gravity.RIGHT;
        img_close.setLayoutParams(prams);
        img_close.setImageBitmap(bitmap);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!dialogOpen){
                    dialogOpen = true;
                    Bundle data = new Bundle();
                    // The dialog reads the car from its arguments under the lowercase car_id key,
                    // not the CAR_ID key used for the activity commands.
                    data.putString("car_id", cars.get(position).getId());
                    final FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                    // The dialog field is replaced on each open and holds only the latest dialog.
                    dialog = MyCarDialogFragment.newInstance();
                    dialog.setArguments(data);
                    dialog.show(fragmentTransaction, "Tag");
                }
            }
        });

        // The page is attached only after every child has been added, then recorded in views under
        // its position.
        parent.addView(view);
        views.put(position, view);
        // The view itself serves as the page key, which isViewFromObject relies on.
        return view;
    }

    // 表示済みのビューを削除
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so it can be removed directly and
        // dropped from views under the same position.
        View view = (View) object;
        ((ViewPager) container).removeView(view);
        views.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }
}
