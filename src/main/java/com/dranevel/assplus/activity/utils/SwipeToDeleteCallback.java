package com.dranevel.assplus.activity.utils;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dranevel.assplus.adapter.EventAdapter;
import com.dranevel.assplus.fragment.EventFragment;

/**
 * Swipe callback of the notifications list (rows of EventAdapter): a row swiped to the left is
 * handed to EventFragment.removeItem, which asks for confirmation. Only the row's view_foreground
 * follows the finger, so view_background shows under it. Rows cannot be dragged.
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private EventAdapter mAdapter;
    private EventFragment mFragment;

    public SwipeToDeleteCallback(EventAdapter adapter, EventFragment fragment) {
        super(0, ItemTouchHelper.LEFT);
        mAdapter = adapter;
        mFragment = fragment;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null) {
            final View foregroundView = ((EventAdapter.EventHolder) viewHolder).viewForeground;
            getDefaultUIUtil().onSelected(foregroundView);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final View foregroundView = ((EventAdapter.EventHolder) viewHolder).viewForeground;
        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final View foregroundView = ((EventAdapter.EventHolder) viewHolder).viewForeground;
        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final View foregroundView = ((EventAdapter.EventHolder) viewHolder).viewForeground;
        getDefaultUIUtil().clearView(foregroundView);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        mFragment.removeItem(position);
    }
}
