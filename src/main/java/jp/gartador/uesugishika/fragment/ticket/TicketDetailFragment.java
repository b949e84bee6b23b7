/*
 * Shows one ticket's detail screen: a header with artwork, title, validity period, remaining count
 * and a barcode, followed by one row per ticket, where used rows carry a stamp with their usage
 * date. onCreate reads the ticket identifiers from the arguments. onCreateView inflates the layout
 * once and starts a background thread that waits briefly, then builds the list on the main thread
 * and marks the ticket read. loadTickets turns the matching ticket entry into the shared slots
 * list (index 0 is the header, each later index one ticket), which the adapter and the use
 * confirmation both read. Holding a row with two fingers for 700 ms asks to use every unused
 * ticket from that row onward; use requests, refreshes and read marks go to the host as app
 * commands through fragmentListener.
 */
package jp.gartador.uesugishika.fragment.ticket;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.network.image.ImageLoader;
import jp.gartador.uesugishika.shop.NewsItem;
import jp.gartador.uesugishika.storage.AppStorage;

/**
 * チケット詳細
 *
 */
public class TicketDetailFragment  extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, Runnable{

    //以下、更新に必要なID
    int ticketId;
    /**
     * Both ids come from the arguments in onCreate. loadTickets picks only the entry whose
     * getTicketId equals ticketId and whose getId equals detailId, and detailId is also the ID
     * sent with a use request.
     */
    int detailId;

    //一時停止中かのフラグ
    boolean paused = false;

    //レイアウト
    FrameLayout rootLayout;
    ScrollView scrollView;
    ListView listView;
    /**
     * Holds the dialog opened by the last tap on the barcode area; each tap creates a new instance
     * and overwrites this reference.
     */
    TicketUseDialogFragment useDialog;
    /**
     * Created in setupList over the slots list; updateTicketList reads the adapter back from
     * listView rather than from this field.
     */
    TicketDetailAdapter adapter;


    /**
     * Used by every TypedValue.applyDimension call that converts dp sizes to pixels for the header
     * and rows.
     */
    DisplayMetrics metrics;
    RootActivityImpl activity;
    /**
     * Assigned by loadTickets when a matching entry is found, and read by the header, the rows and
     * confirmUseTickets; it stays null until the first load.
     */
    NewsItem.TicketEntry ticket;

    //チケットの各スロット(先頭はヘッダー)
    ArrayList<TicketSlot> slots = new ArrayList<>();
    /**
     * A null date means the ticket in that slot is unused, and a non-null date means it was used
     * on that day. The header placeholder at index 0 never gets a date.
     */
    public class TicketSlot {
        private Date date;
    }


    /**
     * Its spinner starts on a pull and is turned off only in updateTicketList.
     */
    SwipeRefreshLayout swipeLayout;

    /**
     * フラグメントの生成時に呼ばれる
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag="TicketDetailFragment";

        // The host activity must be a RootActivityImpl; its ticketInfo, userInfo, scale and screen
        // width feed the whole screen.
        activity = (RootActivityImpl)getActivity();
        metrics = getActivity().getResources().getDisplayMetrics();
        resources = getActivity().getResources();
        // This loading dialog stays up until the delayed run() posts its work, which hides it
        // after the list is built.
        activity.showLoadingDialog(true);

        // In case of ticket, initialize badge at this screen.
        AppStorage.getInstance(getContext()).setTicketBadge(activity.appId, null);

        // ID is read only when TICKET_ID is present; otherwise both ids stay 0 and loadTickets
        // matches only an entry with those values.
        Bundle b = getArguments();
        if(b.containsKey("TICKET_ID")){
            ticketId = b.getInt("TICKET_ID");
            detailId = b.getInt("ID");
        }
    }

    /**
     * Sends an update request only; the refresh spinner keeps spinning until updateTicketList runs
     * and stops it.
     */
    @Override
    public void onRefresh(){
        //Slotsからは最新のデータがあるとは限らないので、いったん強制的に更新要求を出す。
        requestTicketUpdate();
    }
    /**
     * Assigned in onCreate and used for the OK button text of the expired-ticket dialog.
     */
    Resources resources;

    /**
     * Created lazily in schedulePressAction on the touch thread and reused for every pending press
     * timer.
     */
    private Handler handler;
    /**
     * The most recent delayed check; it is removed before a new one is posted so only one check is
     * pending at a time.
     */
    private Runnable pressTask;
    /**
     * Number of fingers that have gone down on the row in pressedIndex; the delayed check needs
     * exactly 2.
     */
    private int pressCount = 0;
    /**
     * Row number that received the first finger, or -1 when no row is being held.
     */
    private int pressedIndex = -1;

    /**
     * ix is a row number, which equals its slot index because slot 0 is the header. The method
     * does nothing for a used slot or before a ticket is loaded. An expired ticket shows only an
     * error. Otherwise the unused slots from ix to the end are counted and offered for use in a
     * single request.
     */
    private void confirmUseTickets(int ix){
        if (ticket == null || slots.get(ix).date != null) {
            return;
        }
        //有効期限切れか判定
        if (ticket.isExpired()) {
            // The dialog is not cancelable, so only the OK button closes it.
            String btnOk = resources.getString(R.string.dialog_button_ok);
            AlertDialog.Builder builder = this.createAlertBuilder(
                    getResources().getString(R.string.dialog_error),
                    getResources().getString(R.string.ticket_use_ticket_expiried),
                    false
            );
            builder.setPositiveButton(btnOk, null).show();
            return;
        }

        //押したスロット以降の未使用枚数を数える
        useCount =0;
        // Example: five tickets in slots 1 to 5, with slots 4 and 5 used. A press on slot 2 counts
        // slots 2 and 3, so useCount becomes 2.
        for(int iix = ix; iix < slots.size(); iix++){
            if(slots.get(iix).date == null){
                useCount++;
            }
        }
        if(useCount > 0) {
            String msg = getResources().getString(R.string.ticket_use_comfirm);
            String btnYes = getResources().getString(R.string.dialog_button_yes);
            String btnNo = getResources().getString(R.string.dialog_button_no);
            // The "xxxx" placeholder in the confirm message is replaced by the count, so the user
            // sees how many tickets the request will consume.
            AlertDialog.Builder builder = this.createAlertBuilder(null, msg.replace("xxxx", String.valueOf(useCount)), false);
            // The click listener reads the useCount field when Yes is clicked, not when the dialog
            // is built, so a later confirmation before the click would change the number sent.
            AlertDialog dialog = builder.setPositiveButton(btnYes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("ID", detailId);
                    bundle.putInt("NUMBER", useCount);
                    // The host handles the use; this screen does not change any slot until the
                    // list is reloaded.
                    fragmentListener.handleAppCommand(fragmentTag, "ticket_use_ticket", bundle);
                }
            })
                    .setNegativeButton(btnNo, null).create();
            dialog.show();
            // The message view exists only after show(), which is why the text is centered after
            // the dialog is displayed.
            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
    }
    /**
     * flg3 becomes the dialog's cancelable flag; every caller here passes false.
     */
    private AlertDialog.Builder createAlertBuilder(String title, String msg, boolean flg3){
        return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg).setCancelable(flg3);
    }
    //バーコード生成
    private Bitmap createBarcodeBitmap(String src, BarcodeFormat format, int width, int height) throws WriterException {
        // A null text yields no bitmap, and the caller then sets a null image on the barcode view.
        if (src == null) {
            return null;
        }
        String charset = null;
        // Any character above 255 falls outside ISO-8859-1, so UTF-8 is requested for that text. A
        // plain ASCII id like "12:34" stays without hints.
        for (int i = 0; i < src.length(); i++) {
            if (src.charAt(i) > 255) {
                charset = "UTF-8";
                break;
            }
        }
        // A null hints map makes the ZXing writer use its default character set.
        Map<EncodeHintType, Object> hints = null;
        if (charset != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        }
        MultiFormatWriter writer = new MultiFormatWriter();

        BitMatrix result;
        try {
            // ZXing throws IllegalArgumentException for a format it cannot write or for content
            // the format cannot hold; both cases return null instead of failing the header build.
            result = writer.encode(src, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        // The matrix can differ from the requested size, so the bitmap takes its size from the
        // matrix.
        int bit_width = result.getWidth();
        int bit_height = result.getHeight();
        int[] pixels = new int[bit_width * bit_height];
        for (int y = 0; y < bit_height; y++) {
            int offset = y * bit_width;
            for (int x = 0; x < bit_width; x++) {
                // Pixels are stored row by row; in a 100-wide matrix, module (3, 2) lands at index
                // 2 × 100 + 3 = 203, black when set and white otherwise.
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bit_width, bit_height,
                Bitmap.Config.ARGB_8888);
        // The stride equals the row width because the pixel array has no padding between rows.
        bitmap.setPixels(pixels, 0, bit_width, 0, 0, bit_width, bit_height);
        return bitmap;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A cached root layout is returned as is, so the list and header are not rebuilt when the
        // view is recreated.
        if(rootLayout != null) {
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            // A view can have only one parent, and adding a view that still has one throws an
            // exception, so the old container must release it first.
            if(parent != null){
                //既存のレイアウトを親から外して再利用する
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // The list is built whenever no cached root layout exists, including after a state
        // restore.
        if (rootLayout == null) {
            // Inflated without a parent; the container supplied by the system attaches it after
            // return.
            rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ticket_detail, null);

            rootLayout.setBackgroundColor(Color.rgb(0xf2, 0xf0, 0xeb));

            //活性化した情報をクリアする
            AppStorage.getInstance(activity.getApplicationContext()).setBadgeCount(activity.appId, 0);

            // Pull to refresh calls onRefresh on this fragment.
            swipeLayout = (SwipeRefreshLayout)rootLayout.findViewById(R.id.ticket_detail_swipe);
            swipeLayout.setOnRefreshListener(this);

            // Runs this fragment's run(), which waits 400 ms off the main thread before posting
            // the list setup back to it.
            Thread t = new Thread(this);
            t.start();
        }

        return rootLayout;
    }

    /**
     * チケット情報の更新を要求する
     */
    private void requestTicketUpdate(){
        // Only asks the host to update; the host is then expected to call updateTicketList, which
        // rebuilds the slots.
        fragmentListener.handleAppCommand(fragmentTag, "update_ticket", null);
    }

    private void markTicketRead(){
        // Runs only for an unread ticket, so reopening a read ticket sends no command.
        if(ticket.isUnread() == true){
            //アンロック(未読から既読へ変更)
            Bundle bundle = new Bundle();
            // The local read state is changed and saved before the host is told, with the id
            // passed as a string.
            activity.ticketInfo.markAsRead(ticket.getId());
            activity.ticketInfo.save();
            bundle.putString("TICKET_ID", String.valueOf(ticket.getId()));
            fragmentListener.handleAppCommand(fragmentTag, "update_read_ticket", bundle);
        }
    }


    /**
     * Called once from the delayed run(); later reloads go through updateTicketList instead.
     */
    private void setupList(){
        scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        listView = (ListView) rootLayout.findViewById(R.id.ticket_detail_list);

        // The slots must be filled before the adapter is created, because the adapter wraps this
        // exact list.
        loadTickets();

        // ArrayAdapter keeps the given list as its backing store, so the adapter's items are the
        // same objects as slots at this moment.
        adapter = new TicketDetailAdapter(getActivity(), 0 , slots);
        listView.setAdapter(adapter);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);

        params.setMargins(0, 0, 0, 0);// left, top, right, bottom

        listView.setLayoutParams(params);

    }

    /**
     * チケットを取得し、スロット一覧を作り直す
     */
    private void loadTickets() {
        // The first entry matching both ids wins. If none matches, ticket keeps its earlier value.
        for (NewsItem.TicketEntry t : activity.ticketInfo.getTickets()) {
            if (t.getTicketId() == ticketId && t.getId() == detailId) {
                ticket = t;
                break;
            }
        }

        // The old list is emptied before a new one replaces it. That old list is the one the
        // adapter was built on, so the adapter's items are empty until updateTicketList adds the
        // new slots.
        if (slots != null) {
            slots.clear();
            slots = null;
            slots = new ArrayList<TicketSlot>();
        }

        //先頭はヘッダー用
        slots.add(new TicketSlot());

        // Total tickets equal remaining plus used. Example: 3 remaining and 2 used give slots 0 to
        // 5, header included.
        int cnt = ticket.getRemainCount() + ticket.getUsedCount();
        for(int i = 0; i < cnt; i++){
            TicketSlot s = new TicketSlot();
            slots.add(s);
        }

        //使用履歴の分だけ末尾から使用日を埋める
        int ix = slots.size()-1;
        // Usage dates fill slots from the end backward. Example: with slots 1 to 5, a usage of -2
        // on one day marks slots 5 and 4, and a later usage of -1 marks slot 3.
        for(NewsItem.TicketUsage u : ticket.getUsages()){
            // Only entries with a count of 0 or less are applied; positive counts leave the slots
            // untouched.
            if(u.getCount() > 0){
                continue;
            }
            int c = Math.abs(u.getCount());
            for(int i = 0; i < c; i++){
                // Each slot gets its own Date copy, so changing one slot's date does not affect
                // another.
                slots.get(ix).date = new Date(u.getDate().getTime());
                ix--;
            }
        }

    }

    /**
     * チケットを再読み込みしてリストを更新する
     */
    public void updateTicketList(){
        // After loadTickets, getCount reads the new slots list while getItem reads the adapter's
        // backing list. Clearing that list and adding the new slots makes both hold the same
        // items.
        loadTickets();
        TicketDetailAdapter adapter = (TicketDetailAdapter)listView.getAdapter();
        adapter.clear();
        adapter.addAll(slots);
        adapter.notifyDataSetChanged();

        // Turns off the pull-to-refresh spinner started by onRefresh once the new data is shown.
        if(swipeLayout.isRefreshing()){
            swipeLayout.setRefreshing(false);
        }

    }


    /**
     * Builds every row by code: position 0 becomes the header and the other positions become
     * ticket rows. It also implements the image listener and a Runnable that scales the downloaded
     * header artwork off the main thread.
     */
    public class TicketDetailAdapter extends ArrayAdapter<TicketSlot> implements Runnable, ImageLoader.ImageLoadListener {
        private LayoutInflater inflater;
        ImageLoader imageLoader;
        public TicketDetailAdapter(Context context, int textViewResourceId, List<TicketSlot> objects) {
            // here we initiate the parent
            super(context, textViewResourceId, objects);
            // in get view, we initiate the layoutinflater
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The loader caches images and reports results to onImageLoaded on this adapter.
            imageLoader = new ImageLoader(getActivity());
            imageLoader.useCache = true;

            imageLoader.setListener(this);
        }

        /**
         * Detaches the image listener and releases the header image and the last downloaded bitmap
         * when the adapter is collected.
         */
        @Override
        protected void finalize() throws Throwable  {
            try {
                super.finalize();
            } finally {
                imageLoader.setListener(null);
                if(headerImage != null) {
                    headerImage.setBackground(null);
                    headerImage.setImageBitmap(null);
                    headerImage = null;
                }
                if(pendingBitmap != null){
                    pendingBitmap.recycle();
                    pendingBitmap = null;
                }
            }
        }

        /**
         * Counts the fragment's current slots list, not the adapter's own list; updateTicketList
         * keeps the two equal.
         */
        @Override
        public int getCount() {
            return slots.size();
        }

        /**
         * Points to the ImageView of the most recently built header; onImageLoaded and run() draw
         * the downloaded artwork into it.
         */
        ImageView headerImage;
        Bitmap pendingBitmap;
        /**
         * Rows cannot be selected through the list; input comes only from the row touch listeners
         * and the barcode click listener.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        // the variable position is the position of each item in the listview object
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The item comes from the adapter's backing list, and its date decides whether the row
            // shows a stamp.
            final TicketSlot mobj = getItem(position);

            if (convertView == null) {
                // inflate UI from XML file
                convertView = inflater.inflate(R.layout.ticket_data_layout, null);
            }

            LinearLayout dataLayout = (LinearLayout) convertView.findViewById(R.id.ticketLayout);
            // Recycled views still hold the previous content, so they are emptied and rebuilt for
            // every position.
            dataLayout.removeAllViews();
            LinearLayout contentlayout;

            int backgroundColor = 0;

            // Slot 0 is always the header, whatever its slot object holds.
            if (position == 0) {
                //ヘッダー領域
                contentlayout = buildHeaderView();
                dataLayout.addView(contentlayout);
            } else {
                //チケット1枚分の行(番号・タイトル・使用日など)
                contentlayout = buildRowView(position, mobj.date);
                dataLayout.addView(contentlayout);
                // The ticket color is a hex string without "#", so "ff8800" becomes "#ff8800"
                // before parsing.
                backgroundColor = Color.parseColor("#" + ticket.getColor());
            }
            // The header keeps 0, a transparent background; each ticket row gets the ticket color.
            convertView.setBackgroundColor(backgroundColor);
            return convertView;
        }

        /**
         * Stacks the artwork, a white card with title, validity period and remaining count, and a
         * white barcode strip that opens the use dialog when tapped.
         */
        private LinearLayout buildHeaderView() {
            //チケットのvisualタイトル.
            LinearLayout ret = new LinearLayout(getActivity());
            ret.setOrientation(LinearLayout.VERTICAL);
            //ヘッダのイラスト.
            headerImage = new ImageView(getActivity());
            // A positive image id is downloaded asynchronously; otherwise a bundled file from app
            // storage is shown at once.
            if (ticket.getImageId() > 0) {
                String vidStr = String.valueOf(ticket.getImageId());
                // The image arrives later in onImageLoaded, with vidStr as its id.
                imageLoader.loadImage(getActivity(), "id=" + vidStr, vidStr);
            } else {
                Bitmap mat = null;
                //サンプルチケット(-2)はサンプル画像を使う
                String detailString = ticket.getId() == -2 ? "ticket/sample_mv.png": "ticket/ticket_mv_default.png";
                File imgFile = new  File(AppStorage.getInstance(activity.getApplicationContext()).getBasePath()+detailString);
                mat = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                // Local images are scaled by the activity scale; at a scale of exactly 1 they are
                // used at their decoded size.
                if(activity.getScale() != 1.0f){
                    mat = BitmapScaler.scale(mat, mat.getWidth() * activity.getScale(), mat.getHeight() * activity.getScale());
                }
                headerImage.setImageBitmap(mat);
            }
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            headerImage.setLayoutParams(headerParams);
            ret.addView(headerImage);

            FrameLayout contentLayout = new FrameLayout(getActivity());

            LinearLayout contentlayout = new LinearLayout(getActivity());
            contentlayout.setOrientation(LinearLayout.VERTICAL);

            contentlayout.setBackgroundColor(Color.WHITE);
            // The title shows the total count; for 3 remaining and 2 used, NUM becomes 5.
            int cntSum = ticket.getRemainCount() + ticket.getUsedCount();
            String titleText = getResources().getString(R.string.ticket_title_format).replace("TICKETTITLE", ticket.getTitle()).replace("NUM",String.valueOf(cntSum));
            TextView main = new TextView(getActivity());
            main.setTextColor(Color.rgb(0xe9, 0x21, 0x14));
            main.setTextSize(18.0f*activity.getScale());
            main.setTypeface(Typeface.DEFAULT_BOLD);
            main.setText(titleText);
            // A dp value converted to pixels and then divided by density equals the original dp
            // count, so the margin is 15 times getScale in pixels, for example 15 × 1.5 = 22
            // px.
            int topMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics)/activity.density*activity.getScale());
            LinearLayout.LayoutParams qGrp_LayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            qGrp_LayParams.gravity = Gravity.CENTER_HORIZONTAL;
            qGrp_LayParams.topMargin = topMargin;
            main.setLayoutParams(qGrp_LayParams);
            contentlayout.addView(main);

            TextView didYouKnow = new TextView(getActivity());
            didYouKnow.setTextColor(Color.rgb(0x9c, 0x9c, 0x9c));
            didYouKnow.setTextSize(13.0f*activity.getScale());
            didYouKnow.setText(formatExpiry(ticket.getStartDate(), ticket.getEndDate()));
            // This 2 dp value is reused below as the vertical padding of the remaining-count
            // label.
            topMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics)/activity.density*activity.getScale());
            qGrp_LayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            qGrp_LayParams.gravity = Gravity.CENTER_HORIZONTAL;
            qGrp_LayParams.topMargin = topMargin;
            didYouKnow.setLayoutParams(qGrp_LayParams);
            contentlayout.addView(didYouKnow);

            // Only the remaining tickets are shown here, unlike the total in the title.
            String titleText2 = getResources().getString(R.string.ticketnum_format_pattern2).replace("NUM",String.valueOf(ticket.getRemainCount()));
            TextView main2 = new TextView(getActivity());
            main2.setBackgroundResource(R.drawable.ticket_num_bg);
            main2.setTextSize(11.0f*activity.getScale());
            main2.setGravity(Gravity.CENTER);
            main2.setText(titleText2);
            main2.setPadding(0, topMargin, 0, topMargin);

            int UnTaken_qTopMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics)/activity.density*activity.getScale());
            int UnTaken_qBottomMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics)/activity.density*activity.getScale());

            // The count badge is a quarter of the screen wide; on a 720 px wide screen that is 180
            // px.
            qGrp_LayParams = new LinearLayout.LayoutParams((int)(activity.getScreenWidth()*0.25), LinearLayout.LayoutParams.WRAP_CONTENT);
            qGrp_LayParams.gravity = Gravity.CENTER_HORIZONTAL;
            qGrp_LayParams.topMargin = UnTaken_qTopMargin;
            qGrp_LayParams.bottomMargin = UnTaken_qBottomMargin;
            main2.setLayoutParams(qGrp_LayParams);
            contentlayout.addView(main2);

            //背景領域
            int qGrp_qTopMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics)/activity.density*activity.getScale());
            int qGrp_qBottomMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics)/activity.density*activity.getScale());
            // The white card takes 95 percent of the screen width, centered inside its
            // FrameLayout.
            FrameLayout.LayoutParams qGrp_FrameParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth()*0.95), LinearLayout.LayoutParams.WRAP_CONTENT);
            qGrp_FrameParams.gravity = Gravity.CENTER_HORIZONTAL;
            qGrp_FrameParams.topMargin = qGrp_qTopMargin;
            qGrp_FrameParams.bottomMargin = qGrp_qBottomMargin;
            contentlayout.setLayoutParams(qGrp_FrameParams);
            contentlayout.setClickable(false);
            contentLayout.addView(contentlayout);

            // For the sample ticket, a large label is centered over the card inside the same
            // FrameLayout.
            if (ticket.getId() == -2) {
                TextView sample = new TextView(getActivity());
                sample.setTextSize(28.0f*activity.getScale());
                sample.setTextColor(Color.BLACK);
                sample.setText(getResources().getString(R.string.ticket_sample_tag));
                qGrp_FrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                qGrp_FrameParams.gravity = Gravity.CENTER;
                sample.setLayoutParams(qGrp_FrameParams);
                contentLayout.addView(sample);
            }
            ret.addView(contentLayout);

            FrameLayout qGroup = new FrameLayout(getActivity());
            // The barcode strip is as wide as the screen and a quarter of that tall, 720 by 180 px
            // on a 720 px screen.
            qGrp_FrameParams = new FrameLayout.LayoutParams((int)activity.getScreenWidth(), (int)(activity.getScreenWidth()*0.25));
            qGroup.setLayoutParams(qGrp_FrameParams);
            qGroup.setBackgroundColor(Color.WHITE);

            ImageView barcodeview = new ImageView(getActivity());
            try {
                Bitmap bitmap = null;
                // The barcode holds "userId:ticketId", and the CODE_128 bitmap is requested at
                // 1450 by 250 scaled by getScale.
                String barcode_txt = activity.userInfo.getUserId() + ":" + ticket.getId();
                // The sample ticket shows a stored barcode picture instead of encoding one, fitted
                // into 80 by 20 percent of the screen width.
                if (ticket.getId() == -2) {
                    //サンプルは画像ロード
                    File imgFile = new  File(AppStorage.getInstance(activity.getApplicationContext()).getBasePath()  + "ticket/sample_barcode.png");
                    bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    if(activity.getScale() != 1.0f){
                        bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
                    }
                    barcodeview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    qGrp_FrameParams = new FrameLayout.LayoutParams(
                            (int)(activity.getScreenWidth()*0.8),
                            (int)(activity.getScreenWidth()*0.2));
                } else {
                    // Example: at a scale of 0.5 the requested CODE_128 size is 725 by 125; the
                    // view is then the screen width by 15 percent of it.
                    bitmap = createBarcodeBitmap(barcode_txt, BarcodeFormat.CODE_128, (int)(1450*activity.getScale()), (int)(250*activity.getScale()));
                    qGrp_FrameParams = new FrameLayout.LayoutParams((int)activity.getScreenWidth(), (int)(activity.getScreenWidth()*0.15));
                }
                barcodeview.setImageBitmap(bitmap);
            } catch (WriterException we) {
            }
            // The barcode is centered in the strip whichever branch set its size.
            qGrp_FrameParams.gravity = Gravity.CENTER;

            barcodeview.setLayoutParams(qGrp_FrameParams);
            qGroup.addView(barcodeview);
            //チケット使用ダイアログを表示
            qGroup.setOnClickListener(new View.OnClickListener() {
                // Each tap opens a new TicketUseDialogFragment with the ticket id as its argument.
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    // The sample ticket passes the string "xxxxxx" instead of an id.
                    String s = ticket.getId() == -2 ? "xxxxxx" : String.valueOf(ticket.getId());
                    b.putString("TICKET_ID", s);

                    FragmentManager mgr = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = mgr.beginTransaction();
                    useDialog = TicketUseDialogFragment.newInstance();
                    useDialog.setArguments(b);
                    useDialog.show(transaction,"Tag");
                }
            });
            ret.addView(qGroup);

            // An empty image view is appended after the barcode strip.
            ImageView none = new ImageView(getActivity());
            ret.addView(none);

            ret.setBackgroundColor(0);
            return ret;
        }

        //チケット1枚分の行

        @SuppressLint("ClickableViewAccessibility")
        private LinearLayout buildRowView(final int number, Date usageDate) {
            // Lays out the ticket number on the left and a card on the right holding the title and
            // validity period. A used ticket gets a date stamp, and a touch listener drives the
            // two-finger use gesture.
            LinearLayout ret = new LinearLayout(getActivity());
            ret.setOrientation(LinearLayout.HORIZONTAL);

            TextView numberTextView = new TextView(getActivity());
            numberTextView.setTextColor(Color.WHITE);
            numberTextView.setGravity(Gravity.CENTER);
            // number is the slot index, so rows are numbered 1, 2, 3 from the top.
            numberTextView.setText(String.valueOf(number));
            numberTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/OSP-DIN.ttf"));
            // Uses the DIN font loaded from the app assets, at 65 scaled by the activity scale.
            numberTextView.setTextSize(65.0f*activity.getScale());

            int qTopMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics)/activity.density*activity.getScale());
            int qBottomMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics)/activity.density*activity.getScale());
            LinearLayout.LayoutParams qGrp_LayParams = new LinearLayout.LayoutParams((int)(activity.getScreenWidth()*0.15), LinearLayout.LayoutParams.WRAP_CONTENT);
            qGrp_LayParams.topMargin = qTopMargin;
            qGrp_LayParams.bottomMargin = qBottomMargin;
            numberTextView.setLayoutParams(qGrp_LayParams);
            ret.addView(numberTextView);

            FrameLayout qGrpLayout = new FrameLayout(getActivity());

            LinearLayout contentlayout = new LinearLayout(getActivity());
            contentlayout.setOrientation(LinearLayout.VERTICAL);
            int qGrp_qTopMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics)/activity.density*activity.getScale());
            int qGrp_qLeftMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics)/activity.density*activity.getScale());
            int qGrp_qBottomMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics)/activity.density*activity.getScale());

            int pic = (int)ticket.getRemainCount() + ticket.getUsedCount();
            // Only the TICKETTITLE placeholder is filled in the per-row title.
            String titleText = getResources().getString(R.string.ticket_per_title_format).replace("TICKETTITLE", ticket.getTitle()); ;
            TextView main = new TextView(getActivity());
            main.setGravity(Gravity.CENTER_VERTICAL);
            main.setTextSize((16.0f*activity.getScale()));
            main.setBackgroundResource(R.drawable.ticket_detail_title_bg);
            main.setTextColor(Color.rgb(0x2c, 0x2c, 0x2c));
            main.setPadding(qGrp_qLeftMargin, qGrp_qTopMargin, 0, qGrp_qBottomMargin);

            main.setText(titleText);
            qGrp_LayParams = new LinearLayout.LayoutParams((int)(activity.getScreenWidth()*0.82), LinearLayout.LayoutParams.WRAP_CONTENT);

            qGrp_LayParams.topMargin = qGrp_qTopMargin;
            main.setLayoutParams(qGrp_LayParams);
            contentlayout.addView(main);

            // Unlike the margins above, these values are plain dp converted to pixels and not
            // multiplied by getScale.
            qGrp_qTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
            qGrp_qLeftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            qGrp_qBottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);

            TextView main2 = new TextView(getActivity());
            main2.setGravity(Gravity.CENTER_VERTICAL);
            main2.setTextSize(11.0f*activity.getScale());
            main2.setBackgroundResource(R.drawable.ticket_detail_expired_bg);
            main2.setTextColor(Color.WHITE);
            main2.setPadding(qGrp_qLeftMargin, qGrp_qTopMargin, 0, qGrp_qBottomMargin);
            main2.setText(formatExpiry(ticket.getStartDate(), ticket.getEndDate()));

            qGrp_LayParams = new LinearLayout.LayoutParams((int)(activity.getScreenWidth()*0.82), LinearLayout.LayoutParams.WRAP_CONTENT);
            qGrp_LayParams.bottomMargin = qGrp_qBottomMargin;
            main2.setLayoutParams(qGrp_LayParams);
            contentlayout.addView(main2);

            // The card is 85 percent of the screen wide, while its two text lines are 82 percent.
            FrameLayout.LayoutParams qGrp_qLayParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth()*0.85), LinearLayout.LayoutParams.WRAP_CONTENT);

            qGrp_qLayParams.gravity = Gravity.CENTER_VERTICAL;

            int UnTaken_qTopMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics)/activity.density*activity.getScale());
            int UnTaken_qBottomMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics)/activity.density*activity.getScale());

            qGrp_qLayParams.topMargin = UnTaken_qTopMargin;
            qGrp_qLayParams.bottomMargin = UnTaken_qBottomMargin;
            contentlayout.setLayoutParams(qGrp_qLayParams);
            qGrpLayout.addView(contentlayout);

            // Only used slots have a date, so only those rows get the stamp aligned to the right.
            if (usageDate != null) {
                //使用済みの日付と印を右端に重ねる
                LinearLayout qGroup = buildStampView(usageDate);
                int qRightMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics)/activity.density*activity.getScale());
                qGrp_qLayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                qGrp_qLayParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                qGrp_qLayParams.rightMargin = qRightMargin;

                qGroup.setLayoutParams(qGrp_qLayParams);
                qGrpLayout.addView(qGroup);
            }
            ret.addView(qGrpLayout);
            // Every row except the first gets the dotted line background.
            if(number != 1){
                ret.setBackgroundResource(R.drawable.ticket_dotted_line);
            }

            // The listener returns true for every event, so the row keeps receiving the later
            // pointer events of the gesture. Example: the first finger sets pressedIndex and a
            // count of 1. A second finger on the same row raises the count to 2 and restarts the
            // timer. If both fingers stay down for 700 ms, confirmUseTickets runs for that row.
            ret.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    switch (action){
                        // Only the first row touched claims the gesture; a finger landing on
                        // another row while one is held is ignored.
                        case MotionEvent.ACTION_DOWN:
                            if(pressedIndex == -1){
                                pressedIndex = number;
                                pressCount++;
                                schedulePressAction(number, true);
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        // Lifting the finger or a cancelled gesture resets the state and removes
                        // the pending check, so a short press never confirms.
                        case MotionEvent.ACTION_UP:
                            pressCount = 0;
                            pressedIndex = -1;
                            schedulePressAction(number, false);
                            break;
                        // A further finger counts only when it belongs to the row that started the
                        // gesture. A third finger makes the count 3, and the check then does
                        // nothing.
                        case MotionEvent.ACTION_POINTER_DOWN:{
                            if(number == pressedIndex) {
                                pressCount++;
                                schedulePressAction(number, true);
                            }
                            break;
                        }
                    }
                    v.invalidate();
                    return true;
                }
            });

            return ret;
        }


        /**
         * Builds the usage date text above the finished stamp image.
         */
        private LinearLayout buildStampView(Date dt) {
            LinearLayout ret = new LinearLayout(getActivity());
            ret.setOrientation(LinearLayout.VERTICAL);

            ImageView img = new ImageView(getActivity());

            Calendar calendar = new GregorianCalendar();
            calendar.setTime(dt);

            TextView main2 = new TextView(getActivity());
            main2.setTextColor(Color.rgb(0xd8, 0x29, 0x06));
            main2.setTextSize(11.0f*activity.getScale());
            // The date shows as two-digit year, month and day separated by ". ". The month comes
            // from Calendar's 0-based value plus 1, so a month index of 0 prints "01".
            String event_date = String.format("%02d", calendar.get(Calendar.YEAR) % 100);
            event_date += ". " + String.format("%02d", (calendar.get(Calendar.MONTH) + 1));
            event_date += ". " + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
            main2.setText(event_date);
            ret.addView(main2);

            Bitmap mat = null;
            // The stamp image comes from app storage and is scaled like the header artwork.
            File imgFile = new  File(AppStorage.getInstance(activity.getApplicationContext()).getBasePath() + "ticket/ticket_hanko_finished_small.png");
            mat = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            if(activity.getScale() != 1.0f){
                mat = BitmapScaler.scale(mat, mat.getWidth() * activity.getScale(), mat.getHeight() * activity.getScale());
            }
            img.setImageBitmap(mat);

            ret.addView(img);

            return ret;
        }

        /**
         * With a start date, pattern1 is filled with the start in YYYY/MM/DD and the end in
         * yyyy/mm/dd. Without one, pattern2 gets only the end date in the uppercase placeholders.
         * Month and day are not zero-padded.
         */
        private String formatExpiry(Date from, Date until){
            String dateString = getResources().getString(R.string.expired_format_pattern1);
            boolean untill_then_future = true;
            // A missing start date switches to the end-only pattern and skips the lowercase
            // placeholders.
            if(from == null) {
                dateString = getResources().getString(R.string.expired_format_pattern2);
                untill_then_future = false;
            }

            Calendar c1 = new GregorianCalendar();
            if(from == null){
                c1.setTime(until);
            }else {
                c1.setTime(from);
            }
            // String.replace is case-sensitive, so filling YYYY, MM and DD leaves the lowercase
            // end-date placeholders untouched.
            dateString = dateString.replace("YYYY", String.valueOf(c1.get(Calendar.YEAR)));
            dateString = dateString.replace("MM", String.valueOf(c1.get(Calendar.MONTH)+1));
            dateString = dateString.replace("DD", String.valueOf(c1.get(Calendar.DAY_OF_MONTH)));
            if(untill_then_future) {
                Calendar c2 = new GregorianCalendar();
                c2.setTime(until);
                dateString = dateString.replace("yyyy", String.valueOf(c2.get(Calendar.YEAR)));
                dateString = dateString.replace("mm", String.valueOf(c2.get(Calendar.MONTH) + 1));
                dateString = dateString.replace("dd", String.valueOf(c2.get(Calendar.DAY_OF_MONTH)));
            }
            return dateString;
        }

        @Override
        public void onImageLoaded(Bitmap bitmap, String id) {
            // The loader reports maintenance with the id "maintenance"; the host is told, and no
            // image is set.
            if(id.equals("maintenance")){
                //メンテナンス中
                fragmentListener.handleAppCommand(fragmentTag, "maintenance", null);
                return;
            }
            if(bitmap == null){
                return;
            }
            // Images that arrive while the fragment is paused are dropped, and the header keeps
            // what it shows.
            if(paused == true){
                return;
            }
            // The bitmap is passed to run() through this field before scaling starts on a separate
            // thread.
            this.pendingBitmap = bitmap;

            new Thread(this).start();

        }

        @Override
        public void run() {
            // Scales the artwork to the screen width, keeping its aspect ratio. Example: a 1080 by
            // 540 image on a 720 px screen gives zoom 1.5 and a height of 360. Any exception ends
            // the attempt silently.
            try {
                //画面幅に合わせて縮尺する
                float zoom = (float)pendingBitmap.getWidth()/(float)activity.getScreenWidth();
                int fixed_height = (int)((float)pendingBitmap.getHeight()/zoom);
                pendingBitmap = BitmapScaler.scale(pendingBitmap, activity.getScreenWidth(), fixed_height);

                // Views may be changed only on the main thread, so the scaled bitmap is posted
                // there.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        if(headerImage != null){
                            headerImage.setImageBitmap(null);
                            headerImage.setImageBitmap(pendingBitmap);
                        }
                    }
                });

            }catch(Exception e){
            }
        }
    }

    /**
     * フラグメント削除時に実行される
     */
    @Override
    public void onDestroy() {
        // 画面をクリアする
        if(rootLayout != null) {
            // Dropping the cached layout makes the next onCreateView inflate and build everything
            // anew.
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        if(activity != null) {
            // Called every time the screen becomes visible again, not only the first time.
            activity.clearPendingLoad();
            if (activity.headerFragment != null) {
                // The header gets button type 1 and style 2 on both sides, and the footer is
                // hidden while this screen shows.
                activity.headerFragment.setLeftButtonType(1);
                activity.headerFragment.setRightButtonType(1);
                activity.headerFragment.setLeftButtonStyle(2);
                activity.headerFragment.setRightButtonStyle(2);
            }
            if (activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read by onImageLoaded to discard images that finish while the fragment is paused.
        paused = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared on start, so downloads that finish after returning are shown again.
        paused = false;
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void run() {
        try{
            // The 400 ms wait runs on the thread started in onCreateView, not on the main thread.
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                @Override
                public void run() {
                    // rootLayout becomes null if onDestroy ran during the wait; building is then
                    // skipped.
                    if (rootLayout != null) {
                        setupList();
                        markTicketRead();
                    }
                    // The loading dialog from onCreate is hidden whether or not the list was
                    // built.
                    activity.showLoadingDialog(false);
                }
            });
        }catch(Exception e){
        }

    }

    /**
     * Set by confirmUseTickets and read by its Yes button listener when clicked.
     */
    private int useCount;
    //2本指で700ms押し続けたら使用確認を出す
    private void schedulePressAction(final int index, final boolean pressed) {
        // The first call creates the handler on the calling touch thread; later calls remove the
        // old timer when one exists or when the press ends.
        if(handler == null) {
            handler = new Handler();
        }else if(pressTask != null || !pressed){
            //持っていたタイマーをリセット
            handler.removeCallbacks(pressTask);
        }
        // A new check is made on every call, but it is posted only for a press. A release
        // therefore leaves no pending check.
        pressTask = new Runnable() {
            public void run() {
                // The conditions are read when the timer fires: exactly two fingers, the same row
                // still held, and a press rather than a release.
                if ((pressCount == 2) && index == pressedIndex && pressed == true) {
                    confirmUseTickets(index);
                }
            }
        };
        if(pressed) {
            // The check fires 700 ms after the latest finger went down on the held row.
            handler.postDelayed(pressTask, 700);
        }
    }


}
