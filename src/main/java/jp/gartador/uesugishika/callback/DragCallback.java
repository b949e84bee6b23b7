/*
 * Receives the RecyclerView view holder for which a drag should start.
 */
package jp.gartador.uesugishika.callback;

import android.support.v7.widget.RecyclerView;

public interface DragCallback {
    public void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
