/*
 * Builds the DNS and proxy settings screen as one vertical list of rule items grouped under header
 * views. Switch states come from the app's rule store, except the IPv6 switch, which comes from
 * shared preferences. onCreate inflates each section in order and keeps references to the items
 * whose enabled state depends on other settings. It then uses setItemEnabled to grey out the
 * custom DNS fields when system DNS is on, and the UDP forward item when no proxy exists. The
 * toolbar help action shows an explanatory dialog.
 */
package co.torverel.firewall;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.AppRefresher;

import app.support.ActivityBase;

import app.ui.NoOpClickListener;
import app.ui.RuleConfig;
import app.ui.RuleItem;

public class DnsSettingsActivity extends ActivityBase {
  /**
   * Rule store taken from the Firewall in onCreate; every item state below is read from it, so it
   * must be non-null before the list is built.
   */
  public RuleConfig config;
  /**
   * Item references are kept as fields so enabled state can be changed after onCreate, for example
   * by updateUdpForwardItem.
   */
  public RuleItem udpForwardItem;
  public RuleItem dns1Item;
  public RuleItem dns2Item;
  public RuleItem preventDnsLeakItem;

  // UDP forwarding is only available while at least one proxy is configured.
  public final void updateUdpForwardItem() {
    // Goes through setItemEnabled, so a call with an unchanged proxy count causes no view refresh;
    // for example, an empty proxies list leaves the item disabled.
    setItemEnabled(udpForwardItem, config.proxies.size() != 0);
  }

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dns_settings);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    config = Firewall.install(getApplicationContext()).ruleStore;
    // When the rule store is not loaded, AppRefresher takes over and onCreate returns before any
    // item is built, because every later step dereferences config.
    if (config == null) {
      AppRefresher.refresh(this);
      return;
    }

    final ViewGroup listView = (ViewGroup) findViewById(R.id.settings_list);
    String title = getString(R.string.proxy);
    inflateHeaderTitle(listView, title);
    // This item is not kept in a field, so nothing later changes its state.
    new RuleItem(this, "proxy", "proxy", getString(R.string.description)).inflateInto(listView,
        true);

    RuleItem udpForward =
        new RuleItem(this, "udp_forward", "udp_forward", getString(R.string.udp_forward));
    udpForward.setSubtitle(udpForward.context.getString(R.string.udp_forward_text));
    udpForward.extraLayoutRes = R.layout.item_rule_switch_only;
    udpForward.inflateInto(listView, false);
    udpForwardItem = udpForward;
    // Settings are stored as strings, and only the exact value "1" checks the switch; any other
    // value, including "0", leaves it off.
    udpForwardItem.setSwitchChecked(config.udpForward.equals("1"));

    // Dns settings
    title = getString(R.string.dns_servers);
    inflateHeaderTitle(listView, title);

    RuleItem useSystemDns =
        new RuleItem(this, "use_system_dns", "use_system_dns", getString(R.string.use_system_dns));
    useSystemDns.extraLayoutRes = R.layout.item_rule_switch_only;
    useSystemDns.inflateInto(listView, true);
    // Computed once and reused below to decide whether the custom DNS items are enabled.
    boolean dnsSystem = this.config.dns.useSystemDns.equals("1");
    useSystemDns.setSwitchChecked(dnsSystem);

    // Both DNS entries share the first id "dns" and differ only by their second argument, "dns1"
    // versus "dns2".
    RuleItem dns1 = new RuleItem(this, "dns", "dns1", getString(R.string.dns_ip_1));
    dns1.inflateInto(listView, true);
    dns1Item = dns1;

    RuleItem dns2 = new RuleItem(this, "dns", "dns2", getString(R.string.dns_ip_2));
    dns2.inflateInto(listView, true);
    dns2Item = dns2;

    RuleItem preventDnsLeak =
        new RuleItem(this, "prevent_dns_leak", "prevent_dns_leak", getString(R.string.dns_leak));
    preventDnsLeak.extraLayoutRes = R.layout.item_rule_switch_only;
    preventDnsLeak.inflateInto(listView, true);
    preventDnsLeak.setSubtitle(preventDnsLeak.context.getString(R.string.summary_dns_leak));
    preventDnsLeakItem = preventDnsLeak;
    preventDnsLeakItem.setSwitchChecked(config.dns.preventDnsLeak.equals("1"));

    RuleItem dnsCache = new RuleItem(this, "cache_time", "cache_time", getString(R.string.dns_cache));
    dnsCache.inflateInto(listView, false);

    // With use_system_dns "1", dnsCustom is false, so both DNS address items and the
    // leak-prevention switch are disabled.
    boolean dnsCustom = !dnsSystem;
    setItemEnabled(dns1Item, dnsCustom);
    setItemEnabled(dns2Item, dnsCustom);
    setItemEnabled(preventDnsLeakItem, dnsCustom);
    // Must run after udpForwardItem is assigned, or setItemEnabled would receive null.
    updateUdpForwardItem();

    // IPv6
    title = getString(R.string.ipv6);
    inflateHeaderTitle(listView, title);

    // The IPv6 switch is read from the "aabb" preferences rather than from config, and defaults to
    // checked when the key is missing.
    SharedPreferences ruleRedirectLogSettings = getSharedPreferences("aabb", MODE_PRIVATE);
    RuleItem singleApp = new RuleItem(this, "prevent_ipv6", "prevent_ipv6", getString(R.string.prevent_ipv6));
    singleApp.extraLayoutRes = R.layout.item_rule_switch_only;
    singleApp.inflateInto(listView, true);
    singleApp.setSubtitle(singleApp.context.getString(R.string.disable_ipv6));
    singleApp.setSwitchChecked(ruleRedirectLogSettings.getBoolean("prevent_ipv6", true));
  }

  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_dns_settings, menu);
    return true;
  }

  public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_help:
        // The help dialog's only button uses a NoOpClickListener, so pressing it just dismisses
        // the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.summary_dns_settings)
        .setMessage(R.string.text_about_dns_settings)
        .setPositiveButton(android.R.string.ok, new NoOpClickListener(1)).create().show();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void inflateHeaderTitle(ViewGroup listView, String title) {
    // Inflated without attaching, then added with addView so the header is appended after the
    // items already in the list; the cast below requires the header layout's root to be a
    // TextView.
    View header = ((LayoutInflater) getSystemService("layout_inflater"))
        .inflate(R.layout.item_header, listView, false);
    ((TextView) header).setText(title);
    listView.addView(header);
  }

  // Only refreshes the item when its enabled state actually changes.
  private void setItemEnabled(RuleItem item, boolean enabled) {
    if (item.enabled != enabled) {
      item.enabled = enabled;
      item.refreshViews();
    }
  }
}
