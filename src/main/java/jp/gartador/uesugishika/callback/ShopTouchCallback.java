package jp.gartador.uesugishika.callback;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import jp.gartador.uesugishika.adapter.ItemTouchHelperAdapter;
import jp.gartador.uesugishika.adapter.SwipeActionListener;

public class ShopTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter mover;

    public ShopTouchCallback(ItemTouchHelperAdapter adapter) {
        mover = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // up/down drag, start/end swipe
        return makeMovementFlags(3, 48);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        mover.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mover.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != 0) {
            SwipeActionListener itemViewHolder = (SwipeActionListener) viewHolder;
            itemViewHolder.onSwipeStart();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        SwipeActionListener itemViewHolder = (SwipeActionListener) viewHolder;
        itemViewHolder.onSwipeEnd();
    }
}
