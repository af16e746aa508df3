/*
 * Swipe handling for rows that have a view_foreground child: every drawing, selection and reset
 * hook of ItemTouchHelper is routed to that child through the default UI util, so only the
 * foreground moves and whatever lies behind it stays in place. Dragging is refused in onMove, and
 * a completed swipe is forwarded to the listener together with its direction and the row's adapter
 * position.
 */
package com.dranevel.assplus.activity.utils;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dranevel.assplus.R;

/**
 * Swipe callback of the lists of alert_list_item rows. Only the row's view_foreground
 * follows the finger, so view_background shows under it; a finished swipe is handed to the
 * listener with the row's adapter position. Rows cannot be dragged.
 */
public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {
    /**
     * Receives every completed swipe; it is used without a null check, so a listener must be
     * given.
     */
    private RecyclerItemTouchHelperListener listener;

    /**
     * dragDirs and swipeDirs are ItemTouchHelper direction flags; SwipeToDeleteCallback passes 0
     * and LEFT, which allows left swipes and no drag at all.
     */
    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means a move is never accepted, so rows are never reordered.
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper calls this with a null holder when the interaction ends and the state
        // goes back to idle, hence the check.
        if (viewHolder != null) {
            final View foregroundView = viewHolder.itemView.findViewById(R.id.view_foreground);
            getDefaultUIUtil().onSelected(foregroundView);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The finger offsets dX and dY are applied to the foreground child only, which gives the
        // sliding effect over the background.
        final View foregroundView = viewHolder.itemView.findViewById(R.id.view_foreground);
        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final View foregroundView = viewHolder.itemView.findViewById(R.id.view_foreground);
        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Resets the foreground's translation when the swipe ends or is cancelled, so a recycled
        // row is not shown shifted.
        final View foregroundView = viewHolder.itemView.findViewById(R.id.view_foreground);
        getDefaultUIUtil().clearView(foregroundView);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read when the swipe completes and is handed on with the holder, so the
        // listener knows which item to act on.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}
