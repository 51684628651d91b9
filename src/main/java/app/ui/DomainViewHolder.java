/*
 * Row holder for one entry of per-domain connection stats in an app's detail list, reading its
 * data through the adapter's current position. A tap collects the hosts the default rule does not
 * yet match. With none it shows a toast, with one it opens the info dialog directly, and with
 * several it offers a choice handled by ChoiceClickListener mode 3. A long press instead collects
 * the distinct default-rule entries that cover the row's hosts. One entry goes straight to the
 * confirm dialog, and several are offered through mode 2.
 */
package app.ui;

import android.content.res.TypedArray;
import android.support.v7.widget.e1;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import base.DialogBuilder;

import co.torverel.firewall.AppDetailActivity;
import co.torverel.firewall.R;

import compat.AlertParams;

import java.util.ArrayList;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public final class DomainViewHolder extends e1 implements View.OnClickListener, View.OnLongClickListener {
   public final FirewallAdapter adapter;
   public final TextView nameView;
   public final TextView statusView;
   public final HtmlTextView descriptionView;

   public DomainViewHolder(FirewallAdapter adapter, View view, TextView nameView, TextView statusView, HtmlTextView descriptionView) {
      super(view);
      this.adapter = adapter;
      this.nameView = nameView;
      this.statusView = statusView;
      this.descriptionView = descriptionView;
      view.setClickable(true);
      // Padding is saved here and restored after setBackgroundResource, because a background
      // drawable can replace the view's padding with its own.
      int paddingLeft = view.getPaddingLeft();
      int paddingTop = view.getPaddingTop();
      int paddingRight = view.getPaddingRight();
      int paddingBottom = view.getPaddingBottom();
      // Resolves the theme's selectable-item background; getResourceId falls back to 0 when the
      // attribute is missing.
      TypedArray attributes = ((AppDetailActivity)adapter.owner).getApplicationContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
      int background = attributes.getResourceId(0, 0);
      attributes.recycle();
      view.setBackgroundResource(background);
      view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
      view.setOnClickListener(this);
      view.setLongClickable(true);
      view.setOnLongClickListener(this);
   }

   @Override
   public final void onClick(View view) {
      int position = this.getAdapterPosition();
      FirewallAdapter adapter = this.adapter;
      ConnectionStats stats = ((ConnectionStats[])adapter.items)[position];
      ArrayList list = new ArrayList();
      String[] hosts = stats.hosts;
      int count = hosts.length;
      AppDetailActivity activity = (AppDetailActivity)adapter.owner;

      for(int index = 0; index < count; ++index) {
         String host = hosts[index];
         if(!activity.defaultRule.matches(host)) {
            list.add(host);
         }
      }

      String[] unmatched = (String[])list.toArray(new String[list.size()]);
      // No unmatched hosts while hosts exist means every host is already matched, so the toast is
      // shown. A row with no hosts shows nothing.
      if(unmatched.length == 0) {
         if(stats.hosts.length != 0) {
            Toast.makeText(activity.getApplicationContext(), R.string.domains_all_blocked, Toast.LENGTH_SHORT).show();
         }
         return;
      }

      if(unmatched.length == 1) {
         AppDetailActivity.showInfoDialog(activity, unmatched[0]);
         return;
      }

      DialogBuilder builder = new DialogBuilder(activity);
      AlertParams params = builder.params;
      params.title = params.context.getText(R.string.block_which_domain);
      ChoiceClickListener listener = new ChoiceClickListener(this, unmatched, position, 3);
      params.items = unmatched;
      params.listener = listener;
      builder.create().show();
   }

   @Override
   public final boolean onLongClick(View view) {
      int position = this.getAdapterPosition();
      FirewallAdapter adapter = this.adapter;
      ConnectionStats stats = ((ConnectionStats[])adapter.items)[position];
      ArrayList list = new ArrayList();
      String[] hosts = stats.hosts;
      int count = hosts.length;
      AppDetailActivity activity = (AppDetailActivity)adapter.owner;

      for(int index = 0; index < count; ++index) {
         String host = hosts[index];
         AccessRule rule = activity.defaultRule;
         int matching = rule.subdomainMatching;
         String entry = null;
         // With subdomainMatching 0 no entry is looked up, so the host adds nothing.
         if(matching != 0) {
            // find the listed entry that covers this host: its own wildcard or a parent-domain suffix
            if(!rule.itemSet.contains("." + host)) {
               // The scan runs from the end, so the shortest matching suffix wins. For "a.b.com"
               // with ".com" and ".b.com" listed, ".com" is tested first and chosen. A bare
               // "a.b.com" entry is reached only at start 0.
               for(int start = host.length() - 1; start >= 0; --start) {
                  if((host.charAt(start) == '.' || start == 0) && rule.itemSet.contains(host.substring(start))) {
                     entry = host.substring(start);
                     break;
                  }
               }
            } else {
               entry = "." + host;
            }
         }

         // Several hosts can share one covering entry, so each entry is listed once.
         if(entry != null && !list.contains(entry)) {
            list.add(entry);
         }
      }

      if(list.size() == 0) {
         // The long press is consumed even when no entry covers any host.
         return true;
      }

      if(list.size() == 1) {
         activity.showConfirmDialog((String)list.get(0));
         return true;
      }

      DialogBuilder builder = new DialogBuilder(activity);
      AlertParams params = builder.params;
      params.title = params.context.getText(R.string.unblock_which_entry);
      CharSequence[] entries = (CharSequence[])list.toArray(new String[list.size()]);
      // The ArrayList, not the array, is the payload, and mode 2 reads the tapped entry from it by
      // index.
      ChoiceClickListener listener = new ChoiceClickListener(this, list, position, 2);
      params.items = entries;
      params.listener = listener;
      builder.create().show();
      return true;
   }
}
