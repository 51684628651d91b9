/*
 * Connects a menu search view to RuleDetailActivity's list filter. Expanding sets filterActive and
 * filters with an empty query. The query callbacks re-filter. Collapsing clears the flag and
 * points the adapter back at the rule's full orderedItems.
 */
package app.ui;

import android.support.v7.widget.s1;
import android.view.MenuItem;

import co.torverel.firewall.RuleDetailActivity;

import menu.ExpandListener;

public final class SearchListener implements s1, ExpandListener {
   public final RuleDetailActivity owner;

   public SearchListener(RuleDetailActivity owner) {
      this.owner = owner;
   }

   @Override
   public void a(String query) {
      RuleDetailActivity.filterList(owner, query);
   }

   @Override
   public void b(String query) {
      // Ignored when not filtering, so the full list set on collapse stays in place.
      if(owner.filterActive) {
         RuleDetailActivity.filterList(owner, query);
      }
   }

   @Override
   public boolean onMenuItemActionCollapse(MenuItem item) {
      owner.filterActive = false;
      FirewallAdapter adapter = owner.adapter;
      adapter.items = owner.rule.orderedItems;
      adapter.notifyDataSetChanged();
      return true;
   }

   @Override
   public boolean onMenuItemActionExpand(MenuItem item) {
      owner.filterActive = true;
      RuleDetailActivity.filterList(owner, "");
      return true;
   }

}
