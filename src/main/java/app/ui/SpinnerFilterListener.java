package app.ui;

import android.view.View;
import android.widget.AdapterView;

import co.torverel.firewall.WhitelistActivity;

import java.util.Iterator;

/**
 * Rebuilds the WhitelistActivity app list from the spinner choice. Position 1 keeps apps whose kind is 1 and
 * enables the menu items. Any other position keeps the remaining apps and disables them.
 */
public final class SpinnerFilterListener implements AdapterView.OnItemSelectedListener {
   public final WhitelistActivity owner;

   public SpinnerFilterListener(WhitelistActivity whitelistActivity) {
      this.owner = whitelistActivity;
   }

   @Override
   public final void onItemSelected(AdapterView parent, View view, int position, long id) {
      WhitelistActivity context = this.owner;
      // The list is emptied first so each selection rebuilds it from context.apps. notifyDataSetChanged() at the end
      // redraws it. A null menuItems only skips the enable/disable step.
      context.adapter.apps.clear();
      int i;
      if (position == 1) {
         Iterator iterator = context.apps.iterator();

         while(true) {
            if (!iterator.hasNext()) {
               if (null == context.menuItems) {
                  break;
               }

               i = 0;

               while(true) {
                  if (i >= context.menuItems.length) {
                     break;
                  }

                  context.menuItems[i].setEnabled(true);
                  ++i;
               }

               break;
            }

            AppInfo app = (AppInfo)iterator.next();
            if (app.kind == 1) {
               context.adapter.apps.add(app);
            }
         }
      } else {
         Iterator iterator = context.apps.iterator();

         while(true) {
            if (!iterator.hasNext()) {
               if (null == context.menuItems) {
                  break;
               }

               i = 0;

               while(true) {
                  if (i >= context.menuItems.length) {
                     break;
                  }

                  context.menuItems[i].setEnabled(false);
                  ++i;
               }

               break;
            }

            AppInfo app = (AppInfo)iterator.next();
            if (app.kind != 1) {
               context.adapter.apps.add(app);
            }
         }
      }

      context.adapter.notifyDataSetChanged();
   }

   @Override
   public final void onNothingSelected(AdapterView arg0) {
   }
}
