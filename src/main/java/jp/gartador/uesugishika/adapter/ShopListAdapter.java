/*
 * Binds a caller-owned list of shops to swipeable rows and edits that list in place: dragging
 * reorders it through onItemMove, and a tap on a row's delete frame removes an entry through
 * onItemDismiss. Both edits change the list first, then tell the RecyclerView, then pass the same
 * list to the record callback, so the callback always sees the order the rows show.
 */
package jp.gartador.uesugishika.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.Collections;
import java.util.List;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.callback.DragCallback;
import jp.gartador.uesugishika.callback.RecordListCallback;
import jp.gartador.uesugishika.shop.Shop;

/**
 * Rows of the shop list being edited: each shows the shop's name and address and a handle. A
 * touch on the handle (or a long press, ShopTouchCallback) starts a drag (DragCallback), a move
 * or the delete frame that the row's swipe uncovers changes the list itself, and the record
 * callback hears of the list after every change.
 */
public class ShopListAdapter extends RecyclerSwipeAdapter<ShopListAdapter.ShopViewHolder>
        implements ItemTouchHelperAdapter {

    /**
     * Owned by the caller and changed in place by swap and remove, so it must be a mutable list;
     * the record callback receives this same object, not a copy.
     */
    private final List<Shop> shops;
    private final Context context;
    private final RecordListCallback recordListCallback;
    /**
     * Called with a row's holder when a touch goes down on its handle; this adapter leaves
     * starting the drag to it.
     */
    private final DragCallback dragCallback;

    public ShopListAdapter(List<Shop> shops, Context context, RecordListCallback recordListCallback,
                           DragCallback dragCallback) {
        this.shops = shops;
        this.context = context;
        this.recordListCallback = recordListCallback;
        this.dragCallback = dragCallback;
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.shop_edit_list_row, parent, false);
        return new ShopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ShopViewHolder holder, int position) {
        Shop shop = shops.get(position);
        holder.nameText.setText(shop.getShopName());
        holder.addressText.setText(shop.getAddress());
        // The touch helper only drags (ShopTouchCallback): the row's own swipe uncovers the delete
        // frame, which removes the row.
        holder.swipeLayout.setSwipeEnabled(true);
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than taken from the bound position, because earlier
                // moves and removals shift rows without rebinding them; NO_POSITION means the row
                // is already being removed or its place is not settled, so the tap is dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Closed before the row goes away, so the view is not shown open when it is reused
                // for another shop.
                holder.swipeLayout.close();
                onItemDismiss(position);
            }
        });
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down event starts a drag, so each touch starts at most one; returning
                // false leaves the event unconsumed.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dragCallback.onStartDrag(holder);
                }
                return false;
            }
        });
        // Registers the row with the swipe library's item manager under this position, using the
        // layout id from getSwipeLayoutResourceId.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps shift every item between the two positions by one. Moving 1 to 3 swaps
        // (1,2) then (2,3), so the shop from 1 ends at 3 and those from 2 and 3 move up to 1 and
        // 2, which matches what notifyItemMoved tells the view.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(shops, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(shops, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        recordListCallback.onRecordsLoaded(shops);
    }

    @Override
    public void onItemDismiss(int position) {
        // List.remove throws IndexOutOfBoundsException for a position outside the list.
        shops.remove(position);
        notifyItemRemoved(position);
        recordListCallback.onRecordsLoaded(shops);
    }

    public class ShopViewHolder extends RecyclerView.ViewHolder implements SwipeActionListener {
        SwipeLayout swipeLayout;
        TextView nameText;
        TextView addressText;
        View dragHandle;
        View deleteFrame;

        public ShopViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            deleteFrame = itemView.findViewById(R.id.frame_delete);
            nameText = (TextView) itemView.findViewById(R.id.text_detail);
            addressText = (TextView) itemView.findViewById(R.id.text_address);
            dragHandle = itemView.findViewById(R.id.drag_handle);
        }

        /** The row being dragged or swiped is greyed. */
        @Override
        public void onSwipeStart() {
            itemView.findViewById(R.id.list_shop_frame_row).setBackgroundColor(0xFFEEEEEE);
        }

        @Override
        public void onSwipeEnd() {
            itemView.findViewById(R.id.list_shop_frame_row).setBackgroundColor(0xFFFFFFFF);
        }
    }
}
