// Stand-in for the support library's MenuItemCompat.OnActionExpandListener.
package menu;

import android.view.MenuItem;

public interface ExpandListener {
    boolean onMenuItemActionExpand(MenuItem item);

    boolean onMenuItemActionCollapse(MenuItem item);
}
