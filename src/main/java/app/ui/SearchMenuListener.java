/*
 * Keeps the WhitelistActivity app list in step with its search box and search menu item. While the
 * item is expanded, searchActive is true and typed text goes to WhitelistActivity.applyFilter.
 * Collapsing clears the flag and rebuilds the list from the spinner choice.
 */
package app.ui;

import android.support.v7.widget.s1;
import android.view.MenuItem;

import co.torverel.firewall.WhitelistActivity;

import java.util.Iterator;

/**
 * Search box and search menu-item listener for WhitelistActivity.
 */
public final class SearchMenuListener implements s1, menu.ExpandListener {
   public final WhitelistActivity owner;

   public SearchMenuListener(WhitelistActivity instance) {
      this.owner = instance;
   }

   /**
    * Passes the text to applyFilter whether or not search is active.
    */
   @Override
   public final void a(String text) {
      WhitelistActivity.applyFilter(this.owner, text);
   }

   /**
    * Filters only while searchActive is set; onMenuItemActionExpand sets it and
    * onMenuItemActionCollapse clears it.
    */
   @Override
   public final void b(String text) {
      WhitelistActivity context = this.owner;
      if (context.searchActive) {
         WhitelistActivity.applyFilter(context, text);
      }
   }

   /**
    * Drops the search results and rebuilds adapter.apps from scratch with the same kind filter and
    * menu-item toggling as a spinner selection, then redraws and returns true.
    */
   @Override
   public final boolean onMenuItemActionCollapse(MenuItem item) {
      WhitelistActivity context = this.owner;
      context.searchActive = false;
      int position = context.spinner.getSelectedItemPosition();
      context.adapter.apps.clear();
      Iterator iterator;
      AppInfo app;
      int i;
      if (position == 1) {
         iterator = context.apps.iterator();

         while(true) {
            if (!iterator.hasNext()) {
               for(i = 0; i < context.menuItems.length; ++i) {
                  context.menuItems[i].setEnabled(true);
               }
               break;
            }

            app = (AppInfo)iterator.next();
            if (app.kind == 1) {
               context.adapter.apps.add(app);
            }
         }
      } else {
         iterator = context.apps.iterator();

         while(true) {
            if (!iterator.hasNext()) {
               for(i = 0; i < context.menuItems.length; ++i) {
                  context.menuItems[i].setEnabled(false);
               }
               break;
            }

            app = (AppInfo)iterator.next();
            if (app.kind != 1) {
               context.adapter.apps.add(app);
            }
         }
      }

      context.adapter.notifyDataSetChanged();
      return true;
   }

   @Override
   public final boolean onMenuItemActionExpand(MenuItem item) {
      WhitelistActivity context = this.owner;
      // The flag is set before applyFilter runs, so searching starts from an empty query and later
      // b() calls also filter.
      context.searchActive = true;
      WhitelistActivity.applyFilter(context, "");
      return true;
   }
}
