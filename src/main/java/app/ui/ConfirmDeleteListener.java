/*
 * Any mode other than 0 deletes the row's value, chosen by the row's type string. Domain and IP
 * rows drop their AccessRule and remove their views from the screen. A DNS row is reset to an
 * empty placeholder. A proxy row first moves everything that routed through that proxy over to
 * "direct" and then removes it. Each branch ends by calling notifyChanged with a reason naming the
 * kind of deletion.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.torverel.firewall.DnsSettingsActivity;
import co.torverel.firewall.Firewall;
import co.torverel.firewall.R;


/**
 * Confirm-button handler for deleting a rule row. Mode 0 does not delete anything: it resets the
 * configuration to the default rules, saved as "rule.conf".
 */
public final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
   public final int mode;
   public final RuleItem owner;

   public ConfirmDeleteListener(RuleItem owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Starts at 1 so that "iplist", whose case sets nothing, lands in the IP branch.
      int kind = 1;
      switch(this.mode) {
      case 0: {
         // A fresh config of the default rules is handed to the firewall whole, replacing the
         // one in use rather than merging into it.
         RuleConfig config = new RuleConfig();
         config.fileName = "rule.conf";
         config.loadDefaultRules(this.owner.context);
         Firewall firewall = Firewall.install(this.owner.context);
         firewall.ruleStore = config;
         firewall.notifyConfigChanged("conf_import");
         Toast.makeText(this.owner.context, R.string.rules_reset_done, Toast.LENGTH_LONG).show();
         return;
      }
      default: {
         RuleItem item = this.owner;
         // Types not listed map to -1, which reaches the inner default and changes nothing.
         switch(item.type) {
         case "domainlist":
            kind = 0;
            break;
         case "iplist":
            break;
         case "dns":
            kind = 2;
            break;
         case "proxy":
            kind = 3;
            break;
         default:
            kind = -1;
            break;
         }
         switch(kind) {
         case 0: {
            item.settings.domainRules.remove((AccessRule)item.value);
            // A rule that is initialized but has no items is reported as "del_empty_rulelist", and
            // any other rule as "del_rulelist".
            if(((AccessRule)item.value).isInitialized() && ((AccessRule)item.value).orderedItems.isEmpty()) {
               item.notifyChanged("del_empty_rulelist");
            } else {
               item.notifyChanged("del_rulelist");
            }
            // The row and its optional divider are both removed from the row's own parent, so they
            // must share it. A null divider is skipped.
            ViewGroup parent = (ViewGroup)item.rowView.getParent();
            parent.removeView(item.rowView);
            LinearLayout detailRow = item.divider;
            if(detailRow != null) {
               parent.removeView(detailRow);
            }
            break;
         }
         case 1: {
            item.settings.ipRules.remove((AccessRule)item.value);
            if(((AccessRule)item.value).isInitialized() && ((AccessRule)item.value).orderedItems.isEmpty()) {
               item.notifyChanged("del_empty_rulelist");
            } else {
               item.notifyChanged("del_rulelist");
            }
            ViewGroup parent = (ViewGroup)item.rowView.getParent();
            parent.removeView(item.rowView);
            LinearLayout detailRow = item.divider;
            if(detailRow != null) {
               parent.removeView(detailRow);
            }
            break;
         }
         case 2: {
            // After the server is removed, the row goes back to its empty title, chosen by the row
            // name. "dns1" gets the first label, and any other name gets the second.
            item.settings.dns.servers.remove(item.value);
            if(item.name.equals("dns1")) {
               item.setTitle(item.context.getString(R.string.dns_ip_1));
            } else {
               item.setTitle(item.context.getString(R.string.dns_ip_2));
            }
            item.setSubtitle(null);
            // With no value left, a long press on the placeholder no longer opens the delete
            // prompt.
            item.rowView.setOnLongClickListener(null);
            item.hasValue = false;
            item.value = null;
            item.notifyChanged("del_dns");
            break;
         }
         case 3: {
            ShadowsocksConfig proxy = (ShadowsocksConfig)item.value;
            RuleConfig settings = item.settings;
            // anything that pointed at the removed proxy falls back to a direct connection
            if(settings.defaultPolicy.equals(proxy.name)) {
               settings.defaultPolicy = "direct";
            }
            for(ServerAddress server : settings.dns.servers) {
               if(proxy.name.equals(server.proxyName)) {
                  server.proxyName = null;
               }
            }
            for(AccessRule rule : settings.ipRules) {
               if(proxy.name.equals(rule.action)) {
                  rule.action = "direct";
               }
            }
            for(AccessRule rule : settings.domainRules) {
               if(proxy.name.equals(rule.action)) {
                  rule.action = "direct";
               }
            }
            item.settings.proxies.remove(proxy);
            // Proxy rows are assumed to live in DnsSettingsActivity; any other context throws
            // ClassCastException here.
            DnsSettingsActivity activity = (DnsSettingsActivity)item.context;
            // the DNS rows show their route, which may have just become direct
            for(RuleItem dnsRow : new RuleItem[]{activity.dns1Item, activity.dns2Item}) {
               if(dnsRow.value != null) {
                  dnsRow.setSubtitle(dnsRow.value.toString());
               }
            }
            // For example, with proxies A and B, deleting A leaves the row showing B, titled with
            // B's name and subtitled with its tag.
            if(!settings.proxies.isEmpty()) {
               // the row shows the first proxy left, as RuleItem's constructor does
               item.value = settings.proxies.get(0);
               item.setTitle(((ShadowsocksConfig)item.value).name);
               item.setSubtitle(((ShadowsocksConfig)item.value).getTag());
            } else {
               item.setTitle(item.context.getString(R.string.description));
               item.setSubtitle(null);
               item.rowView.setOnLongClickListener(null);
               item.hasValue = false;
               item.value = null;
            }
            // The UDP forwarding row is refreshed after the proxy list has changed, whichever
            // branch ran.
            activity.updateUdpForwardItem();
            item.notifyChanged("del_proxy2");
            break;
         }
         default:
            break;
         }
         return;
      }
      }
   }
}
