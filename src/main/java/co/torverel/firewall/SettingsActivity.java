/*
 * Builds the settings screen as a list of RuleItem rows under three headers: startup, support and
 * store. Two toggle rows are read from the "aabb" preferences: start on boot, default false, and
 * new-app notification, default true. The start-on-boot row gets a checkbox only below Android O.
 * From O on, it instead points the user to the system Always-on VPN setting. The last row, kept in
 * networkItem, shows a device summary and the firewall's network information.
 */
package co.torverel.firewall;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.RuleItem;

import app.util.AppRefresher;

import app.support.ActivityBase;

/**
 * Settings page or configuration activity
 */
public class SettingsActivity extends ActivityBase {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Firewall firewall = Firewall.install(this.getApplicationContext());

        // With no rule store, AppRefresher.refresh runs and nothing is built.
        if (firewall.ruleStore == null) {
            AppRefresher.refresh(this);
            return;
        }

        final SharedPreferences prefs = getSharedPreferences("aabb", MODE_PRIVATE);
        final ViewGroup list = (ViewGroup) findViewById(R.id.list);
        final View header = ((LayoutInflater) super.getSystemService("layout_inflater")).inflate(R.layout.list_collapse_item,
                list, false);

        ((TextView) header).setText(this.getString(R.string.startup));
        list.addView(header);
        // Below Android O the boot option is a checkbox tied to the stored preference. From O on,
        // the row has no checkbox, only the subtitle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            final RuleItem boot = new RuleItem(this, "start_on_boot", "start_on_boot",
                    this.getString(R.string.start_on_launch));

            boot.extraLayoutRes = R.layout.list_rule_item_checkbox;
            boot.inflateInto(list, true);
            // The checkbox is set after inflation, so the row's views exist when the state is
            // applied.
            boot.setSwitchChecked(prefs.getBoolean("start_on_boot", false));
        } else {
            final RuleItem boot = new RuleItem(this, "start_on_boot", "start_on_boot",
                    this.getString(R.string.start_on_launch));

            boot.setSubtitle("Use Always-on VPN setting");
            boot.inflateInto(list, true);
        }

        final RuleItem notifyNewApp = new RuleItem(this, "notify_new_app", "notify_new_app",
                this.getString(R.string.notify_new_app));

        notifyNewApp.extraLayoutRes = R.layout.list_rule_item_checkbox;
        notifyNewApp.inflateInto(list, true);
        notifyNewApp.setSwitchChecked(prefs.getBoolean("notify_new_app", true));
        // This row is inflated with false, unlike the others around it.
        new RuleItem(this, "clear_rules", "clear_rules", this.getString(R.string.reset_rules_title)).inflateInto(list, false);

        final View header2 = ((LayoutInflater) super.getSystemService("layout_inflater")).inflate(R.layout.list_collapse_item,
                list, false);

        ((TextView) header2).setText(this.getString(R.string.support));
        list.addView(header2);
        new RuleItem(this, "twitter", "twitter", "twitter@sampleteam").inflateInto(list, true);

        RuleItem ruleItem = new RuleItem(this, "github", "github", "Github issues");

        ruleItem.setSubtitle("Long tap " + getString(R.string.about) + " to copy first");
        ruleItem.inflateInto(list, true);
        new RuleItem(this, "submit_bug", "submit_bug", this.getString(R.string.submit_bug)).inflateInto(list, true);

        final View header3 = ((LayoutInflater) super.getSystemService("layout_inflater")).inflate(R.layout.list_collapse_item,
                list, false);

        ((TextView) header3).setText(this.getString(R.string.app_store));
        list.addView(header3);
        ruleItem = new RuleItem(this, "show_in_store", "show_in_store", this.getString(R.string.rating_reviews));
        ruleItem.setSubtitle(ruleItem.context.getString(R.string.rate_and_comment));
        FirewallService.a18();
        // The rating row uses the button layout only when FirewallService.a18() returns more than
        // 30; otherwise it keeps the default row layout.
        if (FirewallService.a18() > 30)
            ruleItem.extraLayoutRes = R.layout.list_rule_item_button;
        ruleItem.inflateInto(list, true);
        new RuleItem(this, "share_with_friends", "share_with_friends", this.getString(R.string.share_with_friends)).inflateInto(list, true);

        // refreshDnsServers runs before networkInfo is read for the subtitle below.
        firewall.refreshDnsServers();
        this.networkItem = new RuleItem(this, null, "network", this.getString(R.string.about));
        // hasValue is set before the subtitle and inflation, so the row is built with a value
        // area.
        this.networkItem.hasValue = true;
        this.networkItem.setSubtitle(Firewall.getDeviceSummary() + '\n' + firewall.networkInfo.toString());

        this.networkItem.inflateInto(list, true);
    }

    public RuleItem networkItem;
}
