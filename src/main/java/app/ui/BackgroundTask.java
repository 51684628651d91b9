/*
 * Runs one of several screen jobs off the main thread and applies its result on the main thread;
 * the kind passed to the constructor picks the job. The target is cast to a different screen type
 * for each kind, so kind and target must be paired as the switches expect, or the cast fails.
 * doInBackground loads records, logs, rule files or config, builds the bug-report text, or
 * requests free premium. onPostExecute hands the result to the target's adapter or shows a toast.
 * onPreExecute shows a progress dialog only for the premium request, and onPostExecute dismisses
 * it.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.StringBuilderPrinter;
import android.view.View;
import android.widget.Toast;

import co.torverel.firewall.BugReportActivity;
import co.torverel.firewall.Firewall;
import co.torverel.firewall.FirewallService;
import co.torverel.firewall.PremiumActivity;
import co.torverel.firewall.RuleDetailActivity;
import co.torverel.firewall.RuleEditActivity;
import co.torverel.firewall.VpnControlActivity;
import co.torverel.firewall.R;

import app.util.AppRefresher;

import common.DnsConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class BackgroundTask
extends AsyncTask {
    /**
     * Selects the job: 0 list records, 1 bug report, 2 premium request, 3 log entries, 4 rule
     * file, 5 service start and config load, 6 config load for editing, any other value traffic
     * totals.
     */
    public final int kind;
    /**
     * The screen or fragment the job reads from and writes its result to; its type depends on
     * kind.
     */
    public final Object target;

    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object doInBackground(Object[] objectArray) {
        Object result = null;
        switch (this.kind) {
            case 0: {
                Firewall firewall = ((FirewallListFragment)this.target).firewall;
                // The returned list may be null; onPostExecute replaces the adapter items only
                // when it is not.
                return firewall.logReader.loadRecords(firewall);
            }
            case 1: {
                BugReportActivity bugReportActivity = (BugReportActivity)this.target;
                // Both log files are read here, off the main thread, and stored on the activity
                // before the report text is built.
                bugReportActivity.runLog = bugReportActivity.readLogFile("run_log.txt");
                bugReportActivity.crashLog = bugReportActivity.readLogFile("crash.txt");
                RuleConfig ruleConfig = bugReportActivity.dataStore.ruleStore;
                StringBuilder stringBuilder = new StringBuilder();
                // The printer writes into the same builder that rule lines are appended to
                // directly, so both end up in one report text, in order.
                StringBuilderPrinter printer = new StringBuilderPrinter(stringBuilder);
                printer.println("#name=" + ruleConfig.name);
                printer.println("[PROXY]");
                Iterator iterator = ruleConfig.proxies.iterator();
                while (iterator.hasNext()) {
                    ShadowsocksConfig proxy = (ShadowsocksConfig)iterator.next();
                    String hostPart = "";
                    StringBuilder line = new StringBuilder().append(proxy.name).append("=");
                    // Password, host and port are masked in the report
                    StringBuilder url = new StringBuilder("ss://").append(proxy.method).append(":")
                            .append(proxy.password.replaceAll("[^.@]", "*")).append("@").append(proxy.host.replaceAll("[^.@]", "*"))
                            .append(":").append(proxy.port.replaceAll("[^.@]", "*"));
                    // Every character except '.' and '@' becomes '*', so a host such as ab.cd
                    // prints as **.** and port 8388 as ****. An optional host override gets the
                    // same masking after ",host=".
                    if (proxy.hostOverride != null) {
                        hostPart = ",host=" + proxy.hostOverride.replaceAll("[^.@]", "*");
                    }
                    printer.println(line.append(url.append(hostPart).append("?").append(proxy.getQuery()).toString()).toString());
                }
                printer.println("[DNS]");
                DnsConfig dns = ruleConfig.dns;
                printer.println("cache_time=" + dns.cacheTime);
                printer.println("use_system_dns=" + dns.useSystemDns);
                printer.println("prevent_dns_leak=" + dns.preventDnsLeak);
                for (ServerAddress serverAddress : dns.servers) {
                    printer.println(serverAddress.name + "=" + serverAddress.toString());
                }
                printer.println("[RULE]");
                printer.println("default=" + ruleConfig.defaultPolicy);
                printer.println("udp_forward=" + ruleConfig.udpForward);
                ArrayList<AccessRule> ipRules = ruleConfig.ipRules;
                EntryComparator sorter = ruleConfig.sorter;
                // Sorting uses the config's own comparator and reorders the config's lists in
                // place; the later list sections reuse this order.
                Collections.sort(ipRules, sorter);
                for (AccessRule accessRule : ipRules) {
                    // The rule text goes straight into the builder and println("") ends the line,
                    // giving ip::name=action,priority with an optional ,note.
                    stringBuilder.append("ip::" + accessRule.name + "=" + accessRule.action + "," + accessRule.priority);
                    if (accessRule.note != null) {
                        stringBuilder.append("," + accessRule.note);
                    }
                    printer.println("");
                }
                ArrayList<AccessRule> domainRules = ruleConfig.domainRules;
                Collections.sort(domainRules, sorter);
                for (AccessRule accessRule : domainRules) {
                    stringBuilder.append("domain::" + accessRule.name + "=" + accessRule.action + "," + accessRule.priority);
                    if (accessRule.note != null) {
                        stringBuilder.append("," + accessRule.note);
                    }
                    printer.println("");
                }
                // After both rule sections, each list is summed up only by its item count, never
                // by its entries.
                for (AccessRule accessRule : ipRules) {
                    printer.println("[IPLIST::" + accessRule.name + "]");
                    printer.println("item count: " + accessRule.itemCount);
                }
                for (AccessRule accessRule : domainRules) {
                    printer.println("[DOMAINLIST::" + accessRule.name + "]");
                    printer.println("item count: " + accessRule.itemCount);
                }
                printer.println("[APP]");
                // The line "0=" carries the default flags; every other line is uid=bitmask,label,
                // read by position through keyAt and valueAt.
                printer.println("0=" + RuleConfig.toBitmask(ruleConfig.defaultFlags));
                for (int i = 0; i < ruleConfig.appRoutes.size(); i++) {
                    int uid = ruleConfig.appRoutes.keyAt(i);
                    LabeledIntArray route = ruleConfig.appRoutes.valueAt(i);
                    printer.println(uid + "=" + RuleConfig.toBitmask(route.flags) + "," + route.label);
                }
                bugReportActivity.reportText = stringBuilder.toString();
                // The title pairs the device summary with the network info on a second line.
                bugReportActivity.reportTitle = Firewall.getDeviceSummary() + "\n" + bugReportActivity.dataStore.networkInfo.toString();
                // This job returns null; its output lives in the activity's fields, which
                // onPostExecute shows in tabs.
                return null;
            }
            case 2: {
                // The result code is read in onPostExecute: 0 means activated, 1 already granted,
                // and anything else failed.
                return FirewallService.requestFreePremium();
            }
            case 3: {
                PageFragment pageFragment = (PageFragment)this.target;
                Firewall firewall = pageFragment.firewall;
                LogEntry[] entries = firewall.logReader.loadEntries(firewall);
                // A null result is passed on so that onPostExecute can show the load-failed toast.
                if (entries != null) {
                    pageFragment.firewall.logReader.toString();
                    result = entries;
                }
                return result;
            }
            case 4: {
                RuleDetailActivity ruleDetailActivity = (RuleDetailActivity)this.target;
                Boolean loaded;
                try {
                    // Any IOException while reading the rule's content becomes FALSE, which
                    // onPostExecute reports with a toast and a refresh.
                    ruleDetailActivity.ruleManager.readRuleContent(ruleDetailActivity.getFilesDir().getAbsolutePath(), ruleDetailActivity.rule);
                    loaded = Boolean.TRUE;
                }
                catch (IOException iOException) {
                    loaded = Boolean.FALSE;
                }
                return loaded;
            }
            case 5: {
                VpnControlActivity vpnControlActivity = (VpnControlActivity)this.target;
                Intent intent = new Intent(vpnControlActivity, FirewallService.class);
                // The service is started before the config load; the load's result code then
                // decides in onPostExecute whether the receiver is registered.
                intent.setAction("a");
                vpnControlActivity.startService(intent);
                return RuleConfig.loadConfig(vpnControlActivity.getApplicationContext());
            }
            case 6: {
                return RuleConfig.loadConfig(((RuleEditActivity)this.target).getApplicationContext());
            }
            default: {
                // Any other kind, such as 7, refreshes the log entries, then returns a snapshot of
                // the reader's traffic totals instead of the entries.
                Firewall firewall = ((PageFragment)this.target).firewall;
                LogReader logReader = firewall.logReader;
                logReader.loadEntries(firewall);
                return logReader.trafficStats.snapshot();
            }
        }
    }

    @Override
    public final void onPostExecute(Object object) {
        switch (this.kind) {
            case 0: {
                ArrayList arrayList = (ArrayList)object;
                FirewallListFragment firewallListFragment = (FirewallListFragment)this.target;
                if (arrayList != null) {
                    FirewallAdapter firewallAdapter = firewallListFragment.adapter;
                    firewallAdapter.items = arrayList;
                    firewallAdapter.notifyDataSetChanged();
                }
                // The refresh spinner stops whether or not new records arrived.
                firewallListFragment.swipeRefresh.setRefreshing(false);
                return;
            }
            case 1: {
                BugReportActivity bugReportActivity = (BugReportActivity)this.target;
                TabLayout tabLayout = (TabLayout)bugReportActivity.findViewById(R.id.tab_layout);
                tabLayout.setVisibility(View.VISIBLE);
                (bugReportActivity.pager = (ViewPager)bugReportActivity.findViewById(R.id.pager)).setOffscreenPageLimit(10);
                bugReportActivity.pager.setAdapter(new BugReportPagerAdapter(bugReportActivity, bugReportActivity));
                tabLayout.setupWithViewPager(bugReportActivity.pager);
                return;
            }
            case 2: {
                Integer result = (Integer)object;
                PremiumActivity premiumActivity = (PremiumActivity)this.target;
                // The dialog shown in onPreExecute is dismissed first, for every result code.
                premiumActivity.progressDialog.dismiss();
                if (result.intValue() == 0) {
                    Toast.makeText(premiumActivity.getApplicationContext(), R.string.free_premium_activated, 1).show();
                    // Success and already-granted both set the same preference flag; only success
                    // also calls AppRefresher.
                    premiumActivity.getSharedPreferences("aabb", 0).edit().putBoolean("have_getfree_premium", true).apply();
                    AppRefresher.refresh(premiumActivity);
                } else if (result.intValue() == 1) {
                    premiumActivity.getSharedPreferences("aabb", 0).edit().putBoolean("have_getfree_premium", true).apply();
                    Toast.makeText(premiumActivity.getApplicationContext(), R.string.free_premium_already, 1).show();
                } else {
                    Toast.makeText(premiumActivity.getApplicationContext(), R.string.free_premium_failed, 1).show();
                }
                return;
            }
            case 3: {
                LogEntry[] entries = (LogEntry[])object;
                PageFragment pageFragment = (PageFragment)this.target;
                if (entries != null) {
                    FirewallAdapter firewallAdapter = (FirewallAdapter)pageFragment.adapter;
                    firewallAdapter.items = entries;
                    firewallAdapter.notifyDataSetChanged();
                } else {
                    // Unlike kind 0, a null result here shows a toast; the spinner stops in both
                    // cases.
                    Toast.makeText(pageFragment.getActivity().getApplicationContext(), R.string.load_logs_failed, Toast.LENGTH_LONG).show();
                }
                pageFragment.refreshLayout.setRefreshing(false);
                return;
            }
            case 4: {
                boolean loaded = (Boolean)object;
                RuleDetailActivity ruleDetailActivity = (RuleDetailActivity)this.target;
                if (loaded) {
                    ruleDetailActivity.populateList();
                } else {
                    Toast.makeText(ruleDetailActivity.getApplicationContext(), R.string.error_reading_rule_file, Toast.LENGTH_LONG).show();
                    AppRefresher.refresh(ruleDetailActivity);
                }
                return;
            }
            case 5: {
                int resultCode = (Integer)object;
                VpnControlActivity vpnControlActivity = (VpnControlActivity)this.target;
                if (resultCode == 0) {
                    vpnControlActivity.registerVpnReceiver();
                } else {
                    Toast.makeText(vpnControlActivity.getApplicationContext(), R.string.load_config_failed, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 6:
                if (((Integer)object).intValue() == 0) {
                    RuleEditActivity ruleEditActivity = (RuleEditActivity)this.target;
                    // On success the activity takes the rule store from the installed Firewall
                    // before loadRule reads it.
                    ruleEditActivity.ruleStore = Firewall.install(ruleEditActivity.getApplicationContext()).ruleStore;
                    ruleEditActivity.loadRule();
                } else {
                    Toast.makeText(((RuleEditActivity)this.target).getApplicationContext(), R.string.load_config_failed, Toast.LENGTH_LONG).show();
                }
                return;
            default: {
                // The default kind's result is an array of traffic totals, not log entries, though
                // it fills the same adapter type.
                TrafficTotals[] entries = (TrafficTotals[])object;
                PageFragment pageFragment = (PageFragment)this.target;
                if (entries != null) {
                    FirewallAdapter firewallAdapter = (FirewallAdapter)pageFragment.adapter;
                    firewallAdapter.items = entries;
                    firewallAdapter.notifyDataSetChanged();
                }
                pageFragment.refreshLayout.setRefreshing(false);
                return;
            }
        }
    }

    @Override
    public void onPreExecute() {
        // Only kind 2 needs setup here. Kinds 0, 1, 3 and 7 do nothing; any other kind falls from
        // default into the base call and then returns.
        switch (this.kind) {
            case 0:
            case 1:
                break;
            case 2: {
                PremiumActivity premiumActivity = (PremiumActivity)this.target;
                // The dialog is stored on the activity so that onPostExecute can dismiss it.
                premiumActivity.progressDialog = ProgressDialog.show(premiumActivity, premiumActivity.getString(R.string.free_premium_request_title), premiumActivity.getString(R.string.app_operating));
                break;
            }
            default:
                super.onPreExecute();
            case 3:
            case 7:
                return;
        }
    }
}
