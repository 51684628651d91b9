// Stand-in for the support library's MenuItemCompat: the item's action view and its expand listener.
package menu;

import android.view.MenuItem;
import android.view.View;

public final class MenuHelper {
    private MenuHelper() {
    }

    public static View getActionView(MenuItem item) {
        return item.getActionView();
    }

    public static void setExpandListener(MenuItem item, final ExpandListener listener) {
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return listener.onMenuItemActionExpand(menuItem);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return listener.onMenuItemActionCollapse(menuItem);
            }
        });
    }
}
