/*
 * Handles the confirm click of an input dialog, with mode choosing the branch. Mode 0 treats
 * target as a RuleItem and dispatches on its type to save a rule-list entry or the DNS cache time,
 * or to hand off to RuleItem.saveDns and saveProxy; any other mode treats target as an
 * AppDetailActivity and adds a domain to its default rule. The dialog closes only when the chosen
 * branch reports success or finds nothing changed; otherwise it stays open, with the invalid field
 * showing an error and taking focus.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import co.torverel.firewall.AppDetailActivity;
import co.torverel.firewall.Firewall;
import co.torverel.firewall.FirewallService;
import co.torverel.firewall.R;

import util.EditTextReader;
import compat.DialogHolder;

import java.io.IOException;

public final class DialogClickListener implements View.OnClickListener {

	public final int mode;
	public final View view;
	public final Dialog dialog;

	public final Object target;

	public DialogClickListener(Object target, View v, Dialog dialog, int mode) {
		this.mode = mode;
		this.target = target;
		view = v;
		this.dialog = dialog;
	}


	@Override
	public void onClick(View v) {
		EditText invalidField = null;
		boolean dismiss = false;
		switch(mode) {
			case 0: {
				RuleItem item = (RuleItem) target;
				switch (item.type) {
					case "domainlist":
					case "iplist": {

						String type = item.type;
						AccessRule rule = (AccessRule) item.value;
						Spinner spinner = (Spinner) view.findViewById(R.id.dest);
						String proxy = (String) spinner.getSelectedItem();
						RuleConfig settings = item.settings;
						// Only the three built-in actions or a proxy name that settings knows are
						// accepted; anything else makes the click do nothing and leaves the dialog
						// open.
						boolean acceptable = proxy.equals("direct") || proxy.equals("block") || proxy.equals("disabled") || settings.hasProxy(proxy);
						if (!acceptable) break;
						boolean isAdd = rule == null;
						if (isAdd) {
							rule = new AccessRule();
							rule.initItems();
							// This value decides which list a new rule joins further down: 0 sends
							// it to ipRules and 1 to domainRules.
							rule.subdomainMatching = type.equals("iplist") ? 0 : 1;
						}

						EditText host = (EditText) view.findViewById(R.id.address);
						String hostAdd = EditTextReader.readText(host);
						if (hostAdd.equals("") || hostAdd.indexOf('=') != -1 || hostAdd.indexOf(',') != -1) {
							host.setError("Error");
							invalidField = host;
						}
						// The duplicate check runs on every add but, on an edit, only when the
						// name changed, so saving a rule under its own name is not flagged.
						if (isAdd) {
							if (settings.hasRule(rule.subdomainMatching, hostAdd)) {
								host.setError("Error");
								invalidField = host;
							}
						} else if (!hostAdd.equals(rule.name)) {
							if (settings.hasRule(rule.subdomainMatching, hostAdd)) {
								host.setError("Error");
								invalidField = host;
							}
						}

						EditText priorityEdit = (EditText) view.findViewById(R.id.priority);
						String priority = EditTextReader.readText(priorityEdit);
						int priorityText = 0;
						// Checks do not stop at the first failure; invalidField keeps the last
						// failing field, so with both host and priority bad, priority gets focus.
						if (!RuleConfig.isDigits(priority)) {
							priorityEdit.setError("Error");
							invalidField = priorityEdit;
						}
						if (invalidField != null) {
							invalidField.requestFocus();
							break;
						}
						priorityText = Integer.parseInt(priority);
						// nothing changed
						if (!isAdd && rule.name.equals(hostAdd) && rule.action.equals(proxy) && rule.priority == priorityText) {
							dismiss = true;
							break;
						}
						// readRuleContent is called while rule still carries its old name, before
						// the assignments below; an IOException is dropped and the edit goes on.
						if (!isAdd && !rule.isInitialized() && !hostAdd.equals(rule.name)) {
							try {
								settings.readRuleContent(item.context.getFilesDir().getAbsolutePath(), rule);
							} catch (IOException ignored) {}
						}
						rule.name = hostAdd;
						rule.action = proxy;
						rule.priority = priorityText;
						if (isAdd) {
							ViewGroup vg = (ViewGroup) item.rowView.getParent();
							if (rule.subdomainMatching == 0) {
								settings.ipRules.add(rule);
								RuleItem newRuleItem = new RuleItem(item.context, "iplist", rule.name, rule.name);
								newRuleItem.extraLayoutRes = R.layout.list_rule_item_delete;
								// Computed after the add, so with 3 ip rules the new row gets
								// index 6.
								newRuleItem.insertIndex = settings.ipRules.size() * 2;
								newRuleItem.inflateInto(vg, true);
							} else {
								settings.domainRules.add(rule);
								RuleItem newRuleItem = new RuleItem(item.context, "domainlist", rule.name, rule.name);
								newRuleItem.extraLayoutRes = R.layout.list_rule_item_delete;
								// Reduces to 2*ipRules + 2*domainRules + 2 on sizes taken after
								// the add; with 3 ip and 2 domain rules that is 12.
								newRuleItem.insertIndex = 2 + settings.ipRules.size() * 2 + 2 + settings.domainRules.size() * 2 - 2;
								newRuleItem.inflateInto(vg, true);
							}
						} else {
							item.setTitle(hostAdd);
							item.setSubtitle(rule.toString());
							item.name = rule.name;
						}
						dismiss = true;
						if (isAdd) {
							item.notifyChanged("add_rulelist");
						} else {
							item.notifyChanged("edit_rulelist");
						}

						break;
					}
					case "dns": {
						ServerAddress addr = (ServerAddress) item.value;
						// Validation and saving happen in saveDns; its result alone decides
						// whether the dialog closes.
						dismiss = (addr != null ? RuleItem.saveDns(item, view, addr) : RuleItem.saveDns(item, view, null));
						break;
					}
					case "cache_time": {
						EditText cacheTime = (EditText) view.findViewById(R.id.cache_time);
						String timeStr = EditTextReader.readText(cacheTime);
						if (!RuleConfig.isDigits(timeStr)) {
							cacheTime.setError("Error");
							cacheTime.requestFocus();
							break;
						}
						// An unchanged value closes the dialog without notifying a change.
						if (item.settings.dns.cacheTime.equals(timeStr)) {
							dismiss = true;
							break;
						}
						item.settings.dns.cacheTime = timeStr;
						item.value = timeStr;
						item.setSubtitle(timeStr+" "+item.context.getResources().getString(R.string.seconds));
						dismiss=true;
						item.notifyChanged("cache_time");
						break;
					}
					case "proxy": {
						ShadowsocksConfig ssconfig = (ShadowsocksConfig) item.value;
						dismiss = ssconfig != null ? RuleItem.saveProxy(item, view, ssconfig, (AlertDialog)dialog) : RuleItem.saveProxy(item, view, null, (AlertDialog)dialog);
						break;
					}
				}
				// A type that matches no case leaves dismiss false, so the dialog stays open; in
				// this mode dialog must be an AlertDialog.
				if (dismiss) ((AlertDialog)dialog).dismiss();
				break;
			}
			default: {
				AppDetailActivity activity = (AppDetailActivity) target;
				EditText addDomain = (EditText) view.findViewById(R.id.value);
				String domain = EditTextReader.readText(addDomain);
				if (domain.equals("") || !RuleConfig.isDomain(domain)) {
					addDomain.setError("error");
					addDomain.requestFocus();
					break;
				}

				// A false result from addItem is reported as a duplicate and keeps the dialog
				// open.
				boolean b = activity.defaultRule.addItem(domain);
				if (b) {
					dismiss = true;
					Firewall.install(activity.getApplicationContext()).notifyConfigChanged("add_domain_to_default_block");
					// The running service gets the domain only when manager.status is 1; the
					// config notice above is sent either way.
					if (activity.manager.status == 1) {
						FirewallService.addDomain(domain);
					}
					activity.adapter.notifyDataSetChanged();
				} else {
					addDomain.setError("Duplicate item");
					addDomain.requestFocus();
				}
				// This branch casts dialog to DialogHolder, not to AlertDialog as mode 0 does.
				if (dismiss) {
					((DialogHolder)dialog).dismiss();
				}
				break;
			}
		}
	}
}
