/*
 * Confirm handler that deletes the item at index from the rule shown in RuleDetailActivity. It
 * reads the string at that position from the adapter's current list, which is the filtered one
 * while filterActive is set. It removes the string from the rule, and also from the filtered list
 * when filtering. Then it refreshes the rule label and reports the change. The reason reported and
 * a possible removal broadcast depend on whether this is the default_block rule.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import co.torverel.firewall.Firewall;
import co.torverel.firewall.FirewallService;
import co.torverel.firewall.RuleDetailActivity;
import co.torverel.firewall.R;

import java.util.ArrayList;

public final class RemoveItemClickListener implements DialogInterface.OnClickListener {
   public final ItemHolder holder;
   public final int index;

   public RemoveItemClickListener(ItemHolder holder, int index) {
      this.holder = holder;
      this.index = index;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The item is read before anything is removed, so index still points at it.
      String item = (String)((ArrayList)this.holder.owner.items).get(this.index);
      ((RuleDetailActivity)this.holder.owner.owner).rule.removeItem(item);
      FirewallAdapter listAdapter = this.holder.owner;
      if(((RuleDetailActivity)listAdapter.owner).filterActive) {
         ((ArrayList)listAdapter.items).remove(item);
      }

      ((TextView)((RuleDetailActivity)this.holder.owner.owner).findViewById(R.id.last_modification_time)).setText(((RuleDetailActivity)this.holder.owner.owner).rule.toString());
      AccessRule rule = ((RuleDetailActivity)this.holder.owner.owner).rule;
      // Only the default_block rule with subdomainMatching 1 uses the default-block reason and may
      // broadcast the removal; every other rule reports "rule_item_change".
      if(rule.subdomainMatching == 1 && rule.name.equals("default_block")) {
         Firewall.install(((RuleDetailActivity)this.holder.owner.owner).getApplicationContext()).notifyConfigChanged("remove_domain_from_default_block");
         if(((RuleDetailActivity)this.holder.owner.owner).manager.status == 1) {
            FirewallService.broadcastRemoval(item);
         }
      } else {
         Firewall.install(((RuleDetailActivity)this.holder.owner.owner).getApplicationContext()).notifyConfigChanged("rule_item_change");
      }

      RuleDetailActivity activity = (RuleDetailActivity)this.holder.owner.owner;
      activity.contentChanged = true;
      activity.adapter.a.d(this.index);
   }
}
