/*
 * Handles a tap in a dialog according to the mode fixed at construction, so the types of owner and
 * payload depend on that mode. Mode 0 writes the chosen action onto a rule row or the default
 * policy. Mode 1 removes the payload domain from an app screen's default rule and refreshes its
 * list. Modes 2 and 3 pass the tapped entry to the row activity's confirm or info dialog, and any
 * other mode starts the payload as an Intent. An owner or payload of the wrong type for the mode
 * fails with ClassCastException.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import co.torverel.firewall.AppDetailActivity;
import co.torverel.firewall.Firewall;
import co.torverel.firewall.FirewallService;
import co.torverel.firewall.VpnControlActivity;

import java.util.ArrayList;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
   public final int mode;
   public final Object owner;
   public final Object payload;

   public ChoiceClickListener(Object owner, Object payload, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.payload = payload;
   }

   /**
    * The position argument is accepted but not kept, so this builds the same state as the
    * three-argument constructor.
    */
   public ChoiceClickListener(DomainViewHolder owner, Object payload, int position, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.payload = payload;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.mode) {
      case 0:
         // For list dialogs, which is the index of the tapped entry, and it picks the action
         // string from the spinner adapter's items.
         String choice = (String)((ColoredSpinnerAdapter)this.payload).getItem(which);
         RuleItem item = (RuleItem)this.owner;
         item.setSubtitle(choice);
         Object value = item.value;
         if (value instanceof AccessRule) {
            // The subtitle is always updated, but a change is reported only when the choice
            // differs from the stored action.
            if (!((AccessRule)value).action.equals(choice)) {
               ((AccessRule)item.value).action = choice;
               item.notifyChanged("edit_rulelist");
            }
         } else if (!item.settings.defaultPolicy.equals(choice)) {
            item.settings.defaultPolicy = choice;
            item.notifyChanged("default_rule");
         }
         return;
      case 1:
         ((AppDetailActivity)this.owner).defaultRule.removeItem((String)this.payload);
         Firewall.install(((AppDetailActivity)this.owner).getApplicationContext()).notifyConfigChanged("remove_domain_from_default_block");
         if (((AppDetailActivity)this.owner).manager.status == 1) {
            FirewallService.broadcastRemoval((String)this.payload);
         }

         ((AppDetailActivity)this.owner).adapter.notifyDataSetChanged();
         return;
      case 2:
         ((AppDetailActivity)((DomainViewHolder)this.owner).adapter.owner).showConfirmDialog((String)((ArrayList)this.payload).get(which));
         return;
      case 3:
         AppDetailActivity.showInfoDialog((AppDetailActivity)((DomainViewHolder)this.owner).adapter.owner, ((String[])this.payload)[which]);
         return;
      default:
         ((VpnControlActivity)this.owner).startActivity((Intent)this.payload);
         return;
      }
   }
}
