package com.dranevel.assplus.activity.utils;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.dranevel.assplus.adapter.EventAdapter;
import com.dranevel.assplus.fragment.EventFragment;

/**
 * Swipe callback of the notifications list (rows of EventAdapter): a row swiped to the left is
 * handed to EventFragment.removeItem, which asks for confirmation.
 */
public class SwipeToDeleteCallback extends RecyclerItemTouchHelper {

    public SwipeToDeleteCallback(EventAdapter adapter, EventFragment fragment) {
        // No drag and left swipe only. The row is not removed here; removing it is left to
        // fragment.removeItem.
        super(0, ItemTouchHelper.LEFT, (viewHolder, direction, position) -> fragment.removeItem(position));
    }
}
