package com.dranevel.assplus.activity.utils;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Count badge on an item of the bottom navigation (the unread notifications).
 */
public class Badge {

    /**
     * Shows count on the item menuItemId when it is above zero, and removes the badge at zero.
     */
    public static void update(BottomNavigationView nav, int menuItemId, int count) {
        if (count > 0) {
            BadgeDrawable badge = nav.getOrCreateBadge(menuItemId);
            badge.setNumber(count);
            // The same badge is reused for the item, so it is shown again even if it was hidden
            // earlier.
            badge.setVisible(true);
        } else {
            // A count of zero or below removes the badge instead of showing 0.
            nav.removeBadge(menuItemId);
        }
    }
}
