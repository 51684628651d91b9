/*
 * Edits the IP and domain whitelists as a list of RuleItem rows built from the shared RuleConfig.
 * The rows are, in order: a default-rule row, an IP header, one row per IP rule, an add-IP row, a
 * domain header, one row per domain rule and an add-domain row. Rule rows are also kept in
 * ruleItems, so later results can find them by type and name. Edits come back through
 * onActivityResult (request 10 refreshes a subtitle, request 11 adds or renames a row) and, for
 * additions, through onNewIntent. Both paths lead into applyRuleResult.
 */
package co.torverel.firewall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.AccessRule;
import app.ui.ConfigItem;
import app.ui.RuleConfig;
import app.ui.RuleItem;

import app.util.AppRefresher;

import java.util.ArrayList;

import app.support.ActivityBase;

/**
 * DNS/IP rule editing
 */
public class RulesActivity extends ActivityBase {
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 10 only refreshes a subtitle; the row's title and name stay as they are.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("content_changed", false)) {
                final String ruleName = data.getStringExtra("rule_name");
                final int ruleType = data.getIntExtra("rule_type", 0);
                RuleItem foundItem = null;
                for (final RuleItem item : this.ruleItems) {
                    // Rule type 0 matches only "iplist" rows and type 1 only "domainlist" rows, so
                    // a domain and an IP rule with the same name are never confused.
                    if (((ruleType == 0 && item.type.equals("iplist"))
                            || (ruleType == 1 && item.type.equals("domainlist")))
                            && ruleName.equals(item.name)) {
                        foundItem = item;
                        break;
                    }
                }

                // No match leaves the list as it is.
                if (foundItem != null) {
                    foundItem.setSubtitle(((AccessRule) foundItem.value).toString());
                }
            }
        } else if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                this.applyRuleResult(data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Firewall firewall = Firewall.install(this.getApplication());
        this.ruleConfig = firewall.ruleStore;
        // With no rule store the screen stays empty after AppRefresher.refresh.
        if (this.ruleConfig == null) {
            AppRefresher.refresh(this);
            return;
        }
        final ViewGroup list = (ViewGroup) findViewById(R.id.list);

        new RuleItem(this, "default_rule", "default_rule", this.getString(R.string.default_rule))
                .inflateInto(list, false);

        final View header = ((LayoutInflater) super.getSystemService("layout_inflater")).inflate(R.layout.list_collapse_item,
                list, false);

        ((TextView) header).setText(this.getString(R.string.access_whitelist_title));
        list.addView(header);

        // Each rule row is recorded in ruleItems; the two add rows and the default row are not, so
        // lookups by name never hit them.
        for (final Object rule : this.ruleConfig.ipRules) {
            final ConfigItem accessRule = (AccessRule) rule;
            final RuleItem ruleItem = new RuleItem(this, "iplist", accessRule.name, accessRule.name);

            ruleItem.extraLayoutRes = R.layout.list_rule_item_delete;
            ruleItem.inflateInto(list, true);
            this.ruleItems.add(ruleItem);
        }

        final RuleItem addIpItem = new RuleItem(this, "iplist", null, this.getString(R.string.add_new_rule_title));

        // The add icon is set before inflation; refreshViews runs only if the row is already bound
        // to views.
        addIpItem.iconRes = R.drawable.ic_add;
        addIpItem.icon = null;
        if (addIpItem.bound) {
            addIpItem.refreshViews();
        }
        addIpItem.inflateInto(list, false);

        final View header2 = ((LayoutInflater) super.getSystemService("layout_inflater")).inflate(R.layout.list_collapse_item,
                list, false);

        ((TextView) header2).setText(this.getString(R.string.domain_whitelist_title));
        list.addView(header2);

        for (final Object rule : ruleConfig.domainRules) {
            final ConfigItem accessRule2 = (AccessRule) rule;
            final RuleItem ruleItem = new RuleItem(this, "domainlist", accessRule2.name, accessRule2.name);

            ruleItem.extraLayoutRes = R.layout.list_rule_item_delete;
            ruleItem.inflateInto(list, true);
            this.ruleItems.add(ruleItem);
        }

        final RuleItem addDomainItem = new RuleItem(this, "domainlist", null, this.getString(R.string.add_new_domain_title));

        addDomainItem.iconRes = R.drawable.ic_add;
        addDomainItem.icon = null;
        if (addDomainItem.bound) {
            addDomainItem.refreshViews();
        }
        addDomainItem.inflateInto(list, true);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.rules, menu);

        return true;
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        final boolean isAdd = intent.getBooleanExtra("is_add", false);

        intent.getIntExtra("rule_type", 0);
        intent.getStringExtra("rule_name");
        intent.getStringExtra("old_rule_name");
        // Only additions that did not come from the rule settings screen are applied here. Those
        // results arrive through onActivityResult instead, so none is applied twice.
        if (!intent.getBooleanExtra("from_rulesettingsActivity", false) && isAdd) {
            this.applyRuleResult(intent);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_help) {
            // With no app able to open the help link, the exception is swallowed and the tap still
            // counts as handled.
            try {
                this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://rules.example/")));
            } catch (ActivityNotFoundException ex) {
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when an add or rename comes back. Adds insert a new row into the list; renames look
     * up the existing row by its old name.
     */
    public final void applyRuleResult(final Intent intent) {
        final boolean isAdd = intent.getBooleanExtra("is_add", false);
        final int ruleType = intent.getIntExtra("rule_type", 0);
        final String ruleName = intent.getStringExtra("rule_name");
        final String oldRuleName = intent.getStringExtra("old_rule_name");
        final ViewGroup list = (ViewGroup) findViewById(R.id.list);
        final ArrayList<RuleItem> rules = this.ruleItems;

        if (isAdd) {
            RuleItem newItem;

            // Position the new row after the existing rows of its section.
            if (ruleType == 0) {
                // IP insert index is twice the IP rule count. With 3 IP rules it is 6.
                newItem = new RuleItem(this, "iplist", ruleName, ruleName);
                newItem.insertIndex = ruleConfig.ipRules.size() * 2;
            } else {
                newItem = new RuleItem(this, "domainlist", ruleName, ruleName);
                // Domain insert index with 3 IP rules and 2 domain rules is 4 + 6 + 4 - 2 = 12.
                newItem.insertIndex = 4 + ruleConfig.ipRules.size() * 2 + ruleConfig.domainRules.size() * 2 - 2;
            }

            newItem.extraLayoutRes = R.layout.list_rule_item_delete;
            newItem.inflateInto(list, true);
            rules.add(newItem);
            return;
        }

        RuleItem foundItem = null;

        // A rename is found by old_rule_name because the row's stored name has not been updated
        // yet.
        for (final RuleItem item : rules) {
            if (((ruleType == 0 && item.type.equals("iplist"))
                    || (ruleType == 1 && item.type.equals("domainlist")))
                    && oldRuleName.equals(item.name)) {
                foundItem = item;
                break;
            }
        }

        if (foundItem != null) {
            final AccessRule accessRule = (AccessRule) foundItem.value;

            foundItem.setTitle(accessRule.name);
            foundItem.setSubtitle(accessRule.toString());
            // Storing the new name lets later lookups, which compare item.name, find this row
            // under its new name.
            foundItem.name = accessRule.name;
        }
    }

    /**
     * Holds only the rows for existing IP and domain rules, in the order they were added.
     */
    public final ArrayList<RuleItem> ruleItems = new ArrayList<>();
    public RuleConfig ruleConfig;
}
