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
    public boolean b() {
        return false;
    }

    @Override
    public boolean a() {
        return true;
    }

    @Override
    public int a(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // up/down drag, start/end swipe
        return b(3, 48);
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        mover.onItemMove(source.e(), target.e());
        return true;
    }

    @Override
    public void a(RecyclerView.ViewHolder viewHolder, int direction) {
        mover.onItemDismiss(viewHolder.e());
    }

    @Override
    public void b(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != 0) {
            SwipeActionListener itemViewHolder = (SwipeActionListener) viewHolder;
            itemViewHolder.onSwipeStart();
        }
        super.b(viewHolder, actionState);
    }

    @Override
    public void d(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.d(recyclerView, viewHolder);
        SwipeActionListener itemViewHolder = (SwipeActionListener) viewHolder;
        itemViewHolder.onSwipeEnd();
    }
}
