/*
 * Each settings row is modelled by one object that reads its current value from the shared rule
 * store, draws that value in an inflated row view, and writes user edits back to the store. The
 * constructor loads the title, subtitle and value for the row's type string. inflateInto then
 * builds the view, registers the click handlers and sets bound, so later setTitle and setSubtitle
 * calls redraw the row at once. onClick dispatches on the type string: it opens web pages or a
 * share sheet, flips switches into the store or shared preferences, or opens an editor dialog
 * whose fields the static save methods validate and store. Every store change is announced through
 * notifyChanged with a short key.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.torverel.firewall.BugReportActivity;
import co.torverel.firewall.DnsSettingsActivity;
import co.torverel.firewall.Firewall;
import co.torverel.firewall.R;
import co.torverel.firewall.RuleEditActivity;
import co.torverel.firewall.SettingsActivity;
import co.torverel.firewall.RulesActivity;
import common.DnsConfig;
import util.EditTextReader;
import listeners.ClickHandler;

import java.util.ArrayList;

/**
 * A row is driven by its type string, which selects both the constructor's lookup and the click
 * behaviour, so one class serves every row kind on several settings screens.
 */
public final class RuleItem implements View.OnLongClickListener, View.OnClickListener {

    /**
     * The hosting screen; several branches cast it to a specific activity class, so an item must
     * live inside the screen its type expects.
     */
    public final Context context;

    // Handler for the row's custom click target
    public final ClickHandler clickHandler;

    // The inflated row
    public View rowView;

    // Divider added below the row
    public LinearLayout divider;

    // Position in the parent container, -1 to append
    public int insertIndex;

    // The type of this item
    public final String type;

    // Name of the entry this item shows
    public String name;

    // Icon resource if inflated
    public int iconRes;
    /**
     * Once set, this drawable wins over iconRes: refreshViews only loads from iconRes while icon
     * is still null, then caches the result here.
     */
    public Drawable icon;

    // True if the row's views are enabled
    public boolean enabled;

    // Used if we need to update the subtitle
    public CharSequence subtitle;

    // Title if inflated
    public String title;

    // Additional layout to inflate inside the row
    public int extraLayoutRes;

    /**
     * Always true as written, so refreshViews always pushes the enabled flag down to every view in
     * the row.
     */
    public final boolean applyEnabled;

    // Config object to update
    public final RuleConfig settings;

    // If true, this item holds an existing value
    public boolean hasValue;

    // The value if it exists
    public Object value;

    // Is the item bound to a view yet
    public boolean bound;



    /**
     * Loads the row's current state from the rule store according to type, before any view exists;
     * because bound is still false, the setTitle and setSubtitle calls here only store text for
     * the later inflateInto.
     */
    public RuleItem(final Context context, final String type, final String name, final String title) {
        insertIndex = -1;
        clickHandler = new ClickHandler(2, this);
        this.context = context;
        this.type = type;
        this.name = name;
        // All items share this one store object, so edits made through one item are seen by every
        // other item and by whatever reads the store after notifyChanged.
        settings = Firewall.install(context).ruleStore;

        hasValue = false;

        // By default, the item is enabled
        enabled = true;
        // insertIndex is set first so an item added without a position is appended by inflateInto.
        applyEnabled = true;

        // Is the item bound to a view yet
        bound = false;

        // The caller's title is applied first so that types without a lookup, or lookups that find
        // nothing, still show it; the branches below may overwrite it.
        this.setTitle(title);
        if (type != null) {
            switch (type) {
                case "default_rule":
                    // Set the title
                    this.setTitle(context.getString(R.string.default_rule));
                    this.setSubtitle(settings.defaultPolicy);
                    break;
                // List rows look up their rule by this.name; with a null name the item stays empty
                // (hasValue false) and acts as an add-new row.
                case "iplist":
                    if (this.name != null) {
                        // Get the value
                        value = settings.findIpList(this.name);
                        this.setTitle(((AccessRule) value).name);
                        this.setSubtitle(value.toString());
                        hasValue = true;
                    }
                    break;
                case "domainlist":
                    if (this.name != null) {
                        value = settings.findDomainList(this.name);
                        this.setTitle(((AccessRule) value).name);
                        this.setSubtitle(value.toString());
                        hasValue = true;
                    }
                    break;
                case "proxy":
                    // A proxy row only ever shows the first proxy in the list; with no proxies it
                    // stays an add-new row.
                    if (settings.proxies.size() != 0) {
                        value = settings.proxies.get(0);
                        this.setTitle(((ShadowsocksConfig) value).name);
                        this.setSubtitle(((ShadowsocksConfig) value).getTag());
                        hasValue = true;
                    }
                    break;
                case "dns":

                    // Item name dns1 pairs with the server named "DNS 1" and dns2 with "DNS 2";
                    // any other server name leaves the item empty, and if several servers match,
                    // the last one wins.
                    for (ServerAddress server : settings.dns.servers) {
                        if ((server.name.equals("DNS 1") && this.name.equals("dns1")) ||
                                (server.name.equals("DNS 2") && this.name.equals("dns2"))) {
                            value = server;
                            this.setTitle(server.name);
                            this.setSubtitle(server.toString());
                            hasValue = true;
                        }
                    }
                    break;
                case "cache_time":
                    // Set the title
                    this.setTitle(context.getString(R.string.cache_time));
                    value = settings.dns.cacheTime;
                    // The value is kept as the raw cacheTime object, which showEditDialog later
                    // casts to String; the subtitle is that value, a space and the localized unit
                    // word.
                    this.setSubtitle(settings.dns.cacheTime + " " + context.getResources().getString(R.string.seconds));

                    break;
                default:
            }
        }


    }

    // Validates the proxy editor and saves it; returns true if the dialog can be closed
    public static boolean saveProxy(final RuleItem item, final View view, final ShadowsocksConfig config,
            final AlertDialog dialog) {
        // Strip the "Shadowsocks(R)/" prefix
        String method = ((String) ((Spinner) view.findViewById(R.id.algo)).getSelectedItem()).substring(15);
        // The spinner entries carry a 15-character "Shadowsocks(R)/" prefix, cut off above; only
        // these five cipher names are accepted, and any other choice leaves the dialog open
        // without marking a field.
        if (!(method.equals("salsa20") || method.equals("chacha20") || method.equals("chacha20-ietf")
                || method.equals("rc4-md5") || method.equals("none"))) {
            return false;
        }
        // Protocol and obfs values are stored exactly as shown in their spinners, so each must be
        // one of the listed names.
        String protocol = (String) ((Spinner) view.findViewById(R.id.protocol)).getSelectedItem();
        if (!(protocol.equals("origin") || protocol.equals("auth_sha1_v4")
                || protocol.equals("auth_aes128_md5") || protocol.equals("auth_aes128_sha1"))) {
            return false;
        }
        String obfs = (String) ((Spinner) view.findViewById(R.id.obfs)).getSelectedItem();
        if (!(obfs.equals("plain") || obfs.equals("http_simple")
                || obfs.equals("http_post") || obfs.equals("tls1.2_ticket_auth"))) {
            return false;
        }

        ShadowsocksConfig target;
        boolean isNew;
        // A null config means the dialog was opened from an empty row, so a fresh config is filled
        // in and later appended to the store.
        if (config == null) {
            target = new ShadowsocksConfig();
            isNew = true;
        } else {
            target = config;
            isNew = false;
        }

        EditText hostText = (EditText) view.findViewById(R.id.raw_host);
        String host = EditTextReader.readText(hostText);
        // firstError remembers only the first failing field, in the order host, port, password, so
        // focus lands on the topmost problem while every failing field still shows its error mark.
        View firstError;
        if (host.equals("")) {
            hostText.setError("Error");
            firstError = hostText;
        } else {
            firstError = null;
        }

        EditText portText = (EditText) view.findViewById(R.id.port);
        String port = EditTextReader.readText(portText);
        // An empty port fails before RuleConfig.isPort is consulted.
        if (port.equals("") || !RuleConfig.isPort(port)) {
            portText.setError("Error");
            if (firstError == null) {
                firstError = portText;
            }
        }

        EditText passwordText = (EditText) view.findViewById(R.id.password);
        String password = EditTextReader.readText(passwordText);
        if (password.equals("")) {
            passwordText.setError("Error");
            if (firstError == null) {
                firstError = passwordText;
            }
        }

        // The obfs parameter is optional and is read without any check.
        String obfsParam = EditTextReader.readText((EditText) view.findViewById(R.id.obfs_param));
        if (firstError != null) {
            firstError.requestFocus();
            return false;
        }

        // Editing keeps the existing name; a new proxy gets "proxy", or if that is taken the first
        // free "proxyN" starting at 1. For example, with "proxy" and "proxy1" in use, the loop
        // stops at i = 2 and yields "proxy2".
        String proxyName;
        if (!isNew) {
            proxyName = target.name;
        } else {
            RuleConfig settings = item.settings;
            if (settings.hasProxy("proxy")) {
                // Find the first free name
                int i;
                for (i = 1; settings.hasProxy("proxy" + i); i++) {}
                proxyName = "proxy" + i;
            } else {
                proxyName = "proxy";
            }
        }

        // A literal IP address needs no lookup, so it is stored directly with a null resolved
        // host, which makes applyProxy clear hostOverride.
        if (RuleConfig.isIpAddress(host)) {
            item.applyProxy(isNew, target, proxyName, method, password, host, port, null, protocol, obfs, obfsParam);
            return true;
        }
        // When the entered host equals the name typed in an earlier edit, the address stored in
        // target.host is passed as the resolved host, so no new lookup is started.
        if (!isNew) {
            // The host name did not change, keep the resolved address
            String hostname = target.hostOverride;
            if (hostname != null && host.equals(hostname)) {
                item.applyProxy(isNew, target, proxyName, method, password, host, port, target.host, protocol, obfs,
                        obfsParam);
                return true;
            }
        }
        // Any other host name goes to HostCheckTask together with all edited values, the dialog
        // and the host field; returning false leaves the dialog open.
        new HostCheckTask(item, host, isNew, target, proxyName, method, password, port, protocol, obfs, obfsParam,
                dialog, hostText).execute(new Void[0]);
        return false;
    }

    // Validates the DNS editor and saves it; returns true if the dialog can be closed
    public static boolean saveDns(final RuleItem item, final View view, ServerAddress server) {
        // The route spinner holds either "direct" or a proxy name; a name that is no longer in the
        // store rejects the save without marking a field.
        String route = (String) ((Spinner) view.findViewById(R.id.dns_route)).getSelectedItem();
        boolean isDirect = route.equals("direct");
        RuleConfig settings = item.settings;
        if (!isDirect && !settings.hasProxy(route)) {
            return false;
        }
        boolean isNew;
        if (server == null) {
            server = new ServerAddress();
            isNew = true;
        } else {
            isNew = false;
        }

        // errorField starts as the host field and is cleared only when the host is a non-empty IP
        // address, because DNS servers must be entered as addresses rather than names.
        EditText errorField = (EditText) view.findViewById(R.id.raw_host);
        String host = EditTextReader.readText(errorField);
        if (!host.equals("") && RuleConfig.isIpAddress(host)) {
            errorField = null;
        } else {
            errorField.setError("Error");
        }

        // The port error takes focus only when the host was fine, so focus goes to the first
        // failing field.
        EditText portText = (EditText) view.findViewById(R.id.port);
        String port = EditTextReader.readText(portText);
        if (port.equals("") || !RuleConfig.isPort(port)) {
            portText.setError("Error");
            if (errorField == null) {
                errorField = portText;
            }
        }
        if (errorField != null) {
            errorField.requestFocus();
            return false;
        }

        // A new server is named after its slot ("DNS 1" for dns1, "DNS 2" for dns2). If the item
        // has another name, or that slot name is taken, the first free "DNS i" is used; for
        // example, with "DNS 1" and "DNS 2" both present the result is "DNS 3".
        String dnsName;
        if (!isNew) {
            dnsName = server.name;
        } else {
            String itemName = item.name;
            if (itemName.equals("dns1")) {
                dnsName = "DNS 1";
            } else if (itemName.equals("dns2")) {
                dnsName = "DNS 2";
            } else {
                dnsName = null;
            }
            if (dnsName == null || settings.hasDns(dnsName)) {
                // Find the first free name
                int i;
                for (i = 1; settings.hasDns("DNS " + i); i++) {}
                dnsName = "DNS " + i;
            }
        }

        // Nothing changed
        if (!isNew && server.name.equals(dnsName) && server.host.equals(host) && server.port.equals(port)) {
            // Unchanged only if the route matches too, where "direct" corresponds to a null
            // proxyName. This path returns true without raising a change event.
            String proxyName = server.proxyName;
            // The condition reads as (proxyName set and equal to route) or (no proxyName and route
            // is direct), because && binds tighter than ||.
            if (proxyName != null && proxyName.equals(route) || server.proxyName == null && route.equals("direct")) {
                return true;
            }
        }

        // Fields are overwritten on the same object that the store and item.value already hold, so
        // an edit takes effect without re-adding the server.
        server.name = dnsName;
        server.host = host;
        server.port = port;
        // A direct route is stored as a null proxyName, matching the check above and the spinner
        // preselection in showEditDialog.
        if (route.equals("direct")) {
            server.proxyName = null;
        } else {
            server.proxyName = route;
        }

        // A new server is appended to the store, and the row becomes a filled row: it gets its
        // value, hasValue and a long-click listener, which inflateInto registered only for rows
        // that already had a value.
        if (isNew) {
            settings.dns.servers.add(server);
            item.setTitle(server.name);
            item.setSubtitle(server.toString());
            item.rowView.setOnLongClickListener(item);
            item.hasValue = true;
            item.value = server;
        } else {
            item.setTitle(server.name);
            item.setSubtitle(server.toString());
        }
        // Both added and edited servers raise the same "add_dns" key; only the unchanged path
        // above skips it.
        item.notifyChanged("add_dns");
        return true;
    }

    // Capitalize the first letter of every word
    public static String capitalizeWords(final String text) {
        // Splitting on single spaces yields empty strings for repeated spaces, which are skipped,
        // so runs of spaces collapse. For example, "default  rule" gives "Default Rule". Only the
        // first character of each word is changed.
        String[] words = text.split(" ");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() != 0) {
                buffer.append(Character.toUpperCase(words[i].charAt(0)));
                buffer.append(words[i].substring(1));
                buffer.append(" ");
            }
        }
        // trim removes the space appended after the last word.
        return buffer.toString().trim();
    }

    // Store the edited proxy, renaming references to it if its name changed
    public final void applyProxy(final boolean isNew, final ShadowsocksConfig config, final String proxyName,
            final String method, final String password, final String host, final String port,
            final String resolvedHost, final String protocol, final String obfs, final String obfsParam) {
        RuleConfig settings = this.settings;
        // When an existing proxy is renamed, every reference to the old name is redirected so no
        // rule points at a missing proxy: the default policy, DNS server routes, and the action of
        // domain and IP rules.
        if (!isNew && !config.name.equals(proxyName)) {
            if (settings.defaultPolicy.equals(config.name)) {
                settings.defaultPolicy = proxyName;
            }
            for (ServerAddress server : settings.dns.servers) {
                if (config.name.equals(server.proxyName)) {
                    server.proxyName = proxyName;
                }
            }
            for (AccessRule rule : settings.domainRules) {
                if (config.name.equals(rule.action)) {
                    rule.action = proxyName;
                }
            }
            for (AccessRule rule : settings.ipRules) {
                if (config.name.equals(rule.action)) {
                    rule.action = proxyName;
                }
            }
        }
        // The name is set only after the loops above, which still need config.name to hold the old
        // name to find the references.
        config.name = proxyName;
        config.method = method;
        config.password = password;
        // With a resolved address, host stores that address and hostOverride keeps the typed name;
        // showEditDialog shows hostOverride when present, so the user sees the name again. Without
        // one, host is the typed text and hostOverride is cleared.
        if (resolvedHost != null) {
            config.host = resolvedHost;
            config.hostOverride = host;
        } else {
            config.host = host;
            config.hostOverride = null;
        }
        config.port = port;
        config.auth = protocol;
        config.obfs = obfs;
        config.obfsParam = obfsParam;
        // A new proxy joins the store list and turns this row into a filled row with a long-click
        // listener; the activity is then asked to update its UDP forwarding row, so new proxies
        // can only be added from that activity.
        if (isNew) {
            settings.proxies.add(config);
            setTitle(config.name);
            setSubtitle(config.getTag());
            rowView.setOnLongClickListener(this);
            this.hasValue = true;
            value = config;
            ((DnsSettingsActivity) this.context).updateUdpForwardItem();
        } else {
            setTitle(proxyName);
            setSubtitle(config.getTag());
        }
        // The event key tells listeners whether a proxy was added or edited; renames go out as
        // "edit_proxy".
        if (isNew) {
            notifyChanged("add_proxy");
            return;
        }
        notifyChanged("edit_proxy");
    }

    /**
     * Builds a full-width strip whose height comes from the settings_divider_height dimension,
     * converted to whole pixels by getDimensionPixelOffset, coloured with divider_color.
     */
    public final LinearLayout createDivider() {
        Context context = this.context;
        int height = context.getResources().getDimensionPixelOffset(R.dimen.settings_divider_height);
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        layout.setBackgroundResource(R.color.divider_color);
        return layout;
    }

    /**
     * All config change events go through the shared object returned by Firewall.install with the
     * given key, so callers do not reach it directly.
     */
    public final void notifyChanged(final String key) {
        Firewall.install(context).notifyConfigChanged(key);
    }

    /**
     * Requires the row to be inflated with a layout that contains row_switch; before inflateInto,
     * rowView is null.
     */
    public final void setSwitchChecked(final boolean checked) {
        ((SwitchCompat) rowView.findViewById(R.id.row_switch)).setChecked(checked);
    }

    /**
     * Stores the text first so it survives until inflation; only a bound row is redrawn
     * immediately.
     */
    public final void setSubtitle(final CharSequence subtitle) {
        this.subtitle = subtitle;
        if (bound) {
            refreshViews();
        }
    }

    /**
     * Titles are always stored word-capitalized, so every caller's title passes through
     * capitalizeWords.
     */
    public final void setTitle(final String title) {
        this.title = capitalizeWords(title);
        if (bound) {
            refreshViews();
        }
    }

            /**
             * Must be called once, after the fields it reads (type, extraLayoutRes, hasValue,
             * insertIndex, iconRes) are set, because it reads them only here; afterwards bound
             * lets setters redraw the row directly.
             */
            public final void inflateInto(final ViewGroup parent, final boolean withDivider) {
        // Inflate the view
        final Context context = this.context;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.settings_row, parent, false);

        // Special style
        if (type != null) {
            // List rows allow two subtitle lines, since their subtitle is the rule's toString
            // text.
            if (type.equals("iplist") ||
                    type.equals("domainlist")) {
                TextView subtitleView = layout.findViewById(R.id.list_item_text_subtitle);
                subtitleView.setMaxLines(2);
            }
        }

        // Inflate extra layout
        final ViewGroup extra_container = layout.findViewById(R.id.list_item_extra_container);
        // With no extra layout, the container is set to GONE so it takes no space in the row.
        if (extra_container != null) {
            if (extraLayoutRes != 0) {
                inflater.inflate(extraLayoutRes, extra_container);
            } else {
                extra_container.setVisibility(View.GONE);
            }
        }

        // bind the view
        this.rowView = layout;
        // rowView must be assigned before refreshViews, which looks up all child views through it.
        this.refreshViews();


        // Make it clickable
        View touch_target = layout;
        touch_target.setClickable(true);
        // Padding is saved because setting a background resource replaces the view's padding with
        // the drawable's, and the saved values are put back below.
        int pl = touch_target.getPaddingLeft();
        int pt = touch_target.getPaddingTop();
        int pr = touch_target.getPaddingRight();
        int pb = touch_target.getPaddingBottom();

        // Resolves the theme's selectable background, which gives the row the standard touch
        // feedback; 0 is the fallback when the attribute is missing.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        int backgroundResource = attributes.getResourceId(0, 0);
        attributes.recycle();

        // set the style
        touch_target.setBackgroundResource(backgroundResource);

        touch_target.setPadding(pl, pt, pr, pb);

        // Bind the view
        // Handlers
        touch_target.setOnClickListener(this);
        // Only make it longclickable if there's an original value to use

        if (hasValue) {
            // Rows without a value get no long-click listener, so empty add-new rows cannot be
            // deleted; the save methods add the listener once a value exists.
            touch_target.setLongClickable(true);
            touch_target.setOnLongClickListener(this);
        }

        // Add to the parent container
        if (insertIndex != -1) {
            // The divider goes in at insertIndex + 1 so it sits directly below the row; each call
            // shifts later children down.
            parent.addView(layout, insertIndex);

            if (withDivider) {
                divider = this.createDivider();
                parent.addView(this.divider, insertIndex + 1);
            }

        } else {
            // Without a position, the row and then its divider are appended at the end of the
            // parent.
            parent.addView(layout);

            if (withDivider) {
                divider = this.createDivider();
                parent.addView(this.divider);
            }

        }


        // Custom click handler
        View expand = touch_target.findViewById(R.id.clickHandler);
        // Only layouts that contain a clickHandler view get the separate click target.
        if (expand != null) {
            expand.setOnClickListener(clickHandler);
        }

        // Mark bound
        bound = true;
    }

    // Refresh views
    public final void refreshViews() {
        // Empty or null text hides its view instead of leaving a blank line.
        TextView title_view = (TextView) rowView.findViewById(R.id.list_item_text_title);
        if (title_view != null) {
            String label = title;
            if (!TextUtils.isEmpty(label)) {
                title_view.setText(label);
                title_view.setVisibility(View.VISIBLE);
            } else {
                title_view.setVisibility(View.GONE);
            }
        }

        TextView subtitle_view = (TextView) rowView.findViewById(R.id.list_item_text_subtitle);
        if (subtitle_view != null) {
            CharSequence sub = subtitle;
            if (!TextUtils.isEmpty(sub)) {
                subtitle_view.setText(sub);
                subtitle_view.setVisibility(View.VISIBLE);
            } else {
                subtitle_view.setVisibility(View.GONE);
            }
        }

        ImageView image_view = (ImageView) rowView.findViewById(R.id.list_item_image);
        if (image_view != null) {
            int row_icon_res = this.iconRes;

            // The drawable is loaded from iconRes only while no icon is cached, so a later change
            // to iconRes has no effect once an icon exists.
            if (row_icon_res != 0 || icon != null) {
                if (icon == null) {
                    icon = context.getDrawable(row_icon_res);

                }

                if (icon != null) {
                    image_view.setImageDrawable(icon);
                }
            }


            // The image and the icon divider are both visible exactly when a drawable is cached.
            image_view.setVisibility((icon != null) ? View.VISIBLE : View.GONE);
        }

        View divider_view = rowView.findViewById(R.id.list_item_icon_divider);
        if (divider_view != null) {
            divider_view.setVisibility((icon != null) ? View.VISIBLE : View.GONE);
        }

        // Enabled state is applied to every view in the row, not just the root, so a disabled
        // row's switch and text also appear disabled.
        if (applyEnabled) {
            RuleItem.setTreeEnabled(rowView, enabled);
        }
    }

    // Recursively set child enable/disable
    public static void setTreeEnabled(final View root, final boolean enabled) {
        // Depth-first: the root first, then each child subtree; the reverse child order has no
        // effect on the result.
        root.setEnabled(enabled);
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                RuleItem.setTreeEnabled(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Builds and shows the editor for proxy, dns, cache_time, iplist and domainlist rows; a
     * non-null value chooses the edit title over the add title, and the same layout serves both.
     */
    public final void showEditDialog() {
        final String type = this.type;
        final Context context = this.context;

        // Get the layout
        int rule_layout = 0;
        int rule_title = 0;

        switch (type) {
            case "proxy":
                if (value != null) {
                    rule_layout = R.layout.proxy_editor;
                    rule_title = R.string.edit_proxy;
                } else {
                    rule_layout = R.layout.proxy_editor;
                    rule_title = R.string.add_proxy;
                }
                break;
            case "dns":
                if (value != null) {
                    rule_layout = R.layout.dns_editor;
                    rule_title = R.string.edit_dns;
                } else {
                    rule_layout = R.layout.dns_editor;
                    rule_title = R.string.add_dns;
                }
                break;
            case "cache_time":
                rule_layout = R.layout.cache_time_editor;
                rule_title = R.string.cache_time;
                break;
            case "iplist":
                if (value != null) {
                    rule_layout = R.layout.rule_editor;
                    rule_title = R.string.edit_ip;
                } else {
                    rule_layout = R.layout.rule_editor;
                    rule_title = R.string.add_ip;
                }
                break;
            case "domainlist":
                if (value != null) {
                    rule_layout = R.layout.rule_editor;
                    rule_title = R.string.edit_domain;
                } else {
                    rule_layout = R.layout.rule_editor;
                    rule_title = R.string.add_domain;
                }
                break;
            default:
        }

        // Inflate the edit layout
        final View v = ((Activity) context).getLayoutInflater()
                .inflate(rule_layout, null);

        // Spinners are filled before prepopulation, because the loops below search these adapters
        // to preselect the stored values.
        switch (type) {
            case "proxy": {
                // Cipher entries carry the "Shadowsocks(R)/" prefix, which saveProxy strips and
                // prepopulation adds back to match.
                Spinner algo = v.findViewById(R.id.algo);
                String[] algorithms = context.getResources().getStringArray(R.array.methods);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_row_nofilter, algorithms);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                algo.setAdapter(adapter);

                Spinner protocol = v.findViewById(R.id.protocol);
                String[] protocols = context.getResources().getStringArray(R.array.protocols);
                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, R.layout.spinner_row_nofilter, protocols);
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                protocol.setAdapter(adapter2);

                Spinner obfs = v.findViewById(R.id.obfs);
                String[] obfss = context.getResources().getStringArray(R.array.obfss);
                ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(context, R.layout.spinner_row_nofilter, obfss);
                adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                obfs.setAdapter(adapter3);
                break;
            }
            case "iplist" :
            case "domainlist": {
                // Rule destinations and DNS routes come from the store's route adapter with a
                // different mode string, so they list the proxies that currently exist.
                Spinner destination = v.findViewById(R.id.dest);
                destination.setAdapter(settings.createRouteSpinner(context, "all"));
                break;
            }
            case "dns": {
                Spinner destination = v.findViewById(R.id.dns_route);
                destination.setAdapter(settings.createRouteSpinner(context, "dns"));
            }
            break;
            default:
        }
        // Prepopulate values
        if (value != null) {
            switch (type) {
                case "proxy": {
                    ShadowsocksConfig config = (ShadowsocksConfig) value;

                    Spinner algo = v.findViewById(R.id.algo);

                    Adapter adapter = algo.getAdapter();

                    for (int position = 0; position < adapter.getCount(); position++) {
                        // Each spinner is set to the first entry matching the stored value; if
                        // none matches, the spinner keeps its default first entry.
                        if (((String) adapter.getItem(position)).equals("Shadowsocks(R)/" + config.method)) {
                            algo.setSelection(position);
                            break;
                        }

                    }

                    Spinner protocol = v.findViewById(R.id.protocol);

                    Adapter adapter2 = protocol.getAdapter();

                    for (int position = 0; position < adapter2.getCount(); position++) {
                        if (((String) adapter2.getItem(position)).equals(config.auth)) {
                            protocol.setSelection(position);
                            break;
                        }

                    }

                    Spinner obfs = v.findViewById(R.id.obfs);

                    Adapter adapter3 = obfs.getAdapter();

                    for (int position = 0; position < adapter3.getCount(); position++) {
                        if (((String) adapter3.getItem(position)).equals(config.obfs)) {
                            obfs.setSelection(position);
                            break;
                        }

                    }


                    // A proxy that went through name resolution shows the name originally typed,
                    // not the stored address.
                    if (config.hostOverride != null) {
                        ((EditText) v.findViewById(R.id.raw_host))
                                .setText(config.hostOverride);
                    } else {
                        ((EditText) v.findViewById(R.id.raw_host))
                                .setText(config.host);
                    }

                    ((EditText) v.findViewById(R.id.port))
                            .setText(config.port);

                    ((EditText) v.findViewById(R.id.password))
                            .setText(config.password);

                    ((EditText) v.findViewById(R.id.obfs_param))
                            .setText(config.obfsParam);

                    break;
                }
                case "dns": {
                    ServerAddress server = (ServerAddress) value;
                    ((EditText) v.findViewById(R.id.raw_host))
                            .setText(server.host);

                    ((EditText) v.findViewById(R.id.port))
                            .setText(server.port);

                    Spinner destination = v.findViewById(R.id.dns_route);

                    Adapter adapter = destination.getAdapter();

                    // A null proxyName is shown as "direct", the same mapping saveDns uses when
                    // saving.
                    String route = (server.proxyName != null) ? server.proxyName : "direct";

                    for (int position = 0; position < adapter.getCount(); position++) {
                        if (((String) adapter.getItem(position)).equals(route)) {
                            destination.setSelection(position);
                        }

                    }

                    break;
                }
                case "cache_time":
                    EditText cache_time = (EditText) v.findViewById(R.id.cache_time);
                    // The cached value from the constructor is cast to String here, so cacheTime
                    // must hold a String.
                    cache_time.setText((String) value);
                    break;
                case "iplist":
                case "domainlist":
                    EditText address = (EditText) v.findViewById(R.id.address);
                    address.setText(((AccessRule) value).name);

                    EditText priority = (EditText) v.findViewById(R.id.priority);
                    // Concatenating with an empty string turns the numeric priority into text for
                    // the field.
                    priority.setText(((AccessRule) value).priority + "");

                    Spinner destination = v.findViewById(R.id.dest);

                    Adapter adapter = destination.getAdapter();

                    for (int position = 0; position < adapter.getCount(); position++) {
                        if (((String) adapter.getItem(position)).equals(((AccessRule) value).action)) {
                            destination.setSelection(position);
                            break;
                        }

                    }

                    break;

            }

        }

        // Default buttons
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The builder's button listeners are placeholders; the real save handler is set on the
        // positive button after show.
        final AlertDialog dialog = builder.setTitle(rule_title)
                .setPositiveButton(R.string.ok, new NoOpClickListener(5))
                .setNegativeButton(android.R.string.cancel, new NoOpClickListener(4))
                .create();

        // Set the dialog padding manually
        float density = context.getResources().getDisplayMetrics().density;
        // Padding is given in dp and scaled by screen density. For example, at density 2.0 the
        // insets are 38 left, 10 top, 28 right and 10 bottom pixels.
        int pad_vertical = (int) (5 * density);
        // setView with explicit spacing is used so the editor gets these insets instead of the
        // dialog's defaults.
        dialog.setView(v, (int) (19 * density), pad_vertical, (int) (density * 14), pad_vertical);

        // Show the keyboard
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Show it
        dialog.show();

        // Dismiss listener
        dialog.setOnDismissListener(new DialogDismissListener(v, 0));

        // Save handler
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new DialogClickListener(this, v, dialog, 0));
    }

    /**
     * Dispatches on type. Link rows catch ActivityNotFoundException so a missing browser does
     * nothing. Switch rows flip their switch first and then store the new checked state. Editor
     * rows open a dialog or an activity. Rows with a null type ignore clicks.
     */
    @Override
    public final void onClick(final View view) {
        final String type = this.type;
        if (type == null) {
            return;
        }
        final Context context = this.context;
        // Each web-link branch sends a view intent and silently ignores the case where no app can
        // handle it.
        if (type.equals("questions")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://files.sampledev.example/firewall/questions/")));
            } catch (ActivityNotFoundException e) {
                // No app can open the link
            }
        } else if (type.equals("xda_thread")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://forum.xda-developers.com/android/apps-games/sampledev-featured-android-firewall-t0000000")));
            } catch (ActivityNotFoundException e) {
                // No app can open the link
            }
        } else if (type.equals("github")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://github.com/sampledev/firewall/issues")));
            } catch (ActivityNotFoundException e) {
                // No app can open the link
            }
        } else if (type.equals("telegram")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sampledevnews")));
            } catch (ActivityNotFoundException e) {
                // No app can open the link
            }
        } else if (type.equals("share_with_friends")) {
            // Share text is the localized message followed by a link, sent through a chooser
            // titled with the share string.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject));
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text) + " https://sampledev.example/");
            intent.setType("text/plain");
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_with_friends)));
        } else if (type.equals("clear_rules")) {
            // Confirmation is required before clearing; cancel does nothing and OK hands this item
            // to ConfirmDeleteListener.
            new AlertDialog.Builder(context).setTitle(R.string.clear_rules_title).setMessage(R.string.clear_rules_message)
                    .setNegativeButton(android.R.string.cancel, new NoOpClickListener(2))
                    .setPositiveButton(android.R.string.ok, new ConfirmDeleteListener(this, 0)).create().show();
        } else if (type.equals("show_in_store")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sampledev.example/")));
            } catch (ActivityNotFoundException e) {
                // No app can open the link
            }
        } else if (type.equals("twitter")) {
            // The app-scheme URI is tried first; any exception falls back to the web page, which
            // is not itself guarded.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("twitter://user?screen_name=sampledev")));
            } catch (Exception e) {
                // Fall back to the web page
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampledev")));
            }
        } else if (type.equals("submit_bug")) {
            context.startActivity(new Intent(context, BugReportActivity.class));
        } else if (type.equals("udp_forward")) {
            // The switch is flipped by hand because the whole row is the click target; the store
            // keeps "1" or "0" as strings rather than booleans.
            SwitchCompat compat = (SwitchCompat) this.rowView.findViewById(R.id.row_switch);
            compat.setChecked(!compat.isChecked());
            if (compat.isChecked()) {
                settings.udpForward = "1";
            } else {
                settings.udpForward = "0";
            }
            notifyChanged("udp_forward");
        } else if (type.equals("start_on_boot")) {
            // Below Android O the boot preference is kept by the app; on O and later the row opens
            // the system VPN settings screen instead, and the switch is left unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                SwitchCompat compat = (SwitchCompat) this.rowView.findViewById(R.id.row_switch);
                compat.setChecked(!compat.isChecked());
                context.getSharedPreferences("aabb", Context.MODE_PRIVATE).edit()
                        .putBoolean("start_on_boot", compat.isChecked()).apply();
                return;
            }
            try {
                // A device without that settings screen just ignores the click.
                context.startActivity(new Intent("android.net.vpn.SETTINGS"));
            } catch (ActivityNotFoundException e) {
                // No system VPN settings screen
            }
        } else if (type.equals("notify_new_app")) {
            SwitchCompat compat = (SwitchCompat) this.rowView.findViewById(R.id.row_switch);
            compat.setChecked(!compat.isChecked());
            context.getSharedPreferences("aabb", Context.MODE_PRIVATE).edit()
                    .putBoolean("notify_new_app", compat.isChecked()).apply();
        } else if (type.equals("prevent_ipv6")) {
            SwitchCompat compat = (SwitchCompat) this.rowView.findViewById(R.id.row_switch);
            compat.setChecked(!compat.isChecked());
            context.getSharedPreferences("aabb", Context.MODE_PRIVATE).edit()
                    .putBoolean("prevent_ipv6", compat.isChecked()).apply();
            notifyChanged("prevent_ipv6");
        } else if (type.equals("use_system_dns")) {
            SwitchCompat compat = (SwitchCompat) this.rowView.findViewById(R.id.row_switch);
            compat.setChecked(!compat.isChecked());
            // Only the DNS settings screen has this row, since its three related items are read
            // from that activity.
            DnsSettingsActivity activity = (DnsSettingsActivity) context;
            // The custom DNS items are only editable when the system DNS is not used
            boolean enable = !compat.isChecked();
            // Each dependent item is redrawn only when its enabled state actually changes,
            // avoiding needless tree walks.
            RuleItem dns1Item = activity.dns1Item;
            if (dns1Item.enabled != enable) {
                dns1Item.enabled = enable;
                dns1Item.refreshViews();
            }
            RuleItem dns2Item = activity.dns2Item;
            if (dns2Item.enabled != enable) {
                dns2Item.enabled = enable;
                dns2Item.refreshViews();
            }
            RuleItem dnsOptionItem = activity.preventDnsLeakItem;
            if (dnsOptionItem.enabled != enable) {
                dnsOptionItem.enabled = enable;
                dnsOptionItem.refreshViews();
            }
            // Like the other flags, the choice is stored as "1" or "0" and then announced.
            DnsConfig dns = settings.dns;
            if (compat.isChecked()) {
                dns.useSystemDns = "1";
            } else {
                dns.useSystemDns = "0";
            }
            notifyChanged("use_system_dns");
        } else if (type.equals("prevent_dns_leak")) {
            SwitchCompat compat = (SwitchCompat) this.rowView.findViewById(R.id.row_switch);
            compat.setChecked(!compat.isChecked());
            DnsConfig dns = settings.dns;
            if (compat.isChecked()) {
                dns.preventDnsLeak = "1";
            } else {
                dns.preventDnsLeak = "0";
            }
            notifyChanged("prevent_dns_leak");
        } else if (type.equals("default_rule")) {
            // The default-rule picker is a list dialog built from the route adapter in "default"
            // mode; ChoiceClickListener receives the item and adapter to apply the pick.
            ColoredSpinnerAdapter adapter = settings.createRouteSpinner(context, "default");
            new AlertDialog.Builder(context).setTitle(R.string.default_rule)
                    .setAdapter(adapter, new ChoiceClickListener(this, adapter, 0)).create().show();
        } else if (!type.equals("domainlist") && !type.equals("iplist")) {
            // Every remaining type except the two list types goes to the inline editor; a type it
            // has no layout for is not handled there.
            showEditDialog();
        } else {
            // The default block list can't be edited
            if (type.equals("domainlist")) {
                // The built-in default_block domain list is read-only and only shows a notice.
                if (value != null && ((AccessRule) value).name.equals("default_block")) {
                    Toast.makeText(context, R.string.default_block_read_only, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Rules without a note are edited inline; rules with a note, and new rules, open the
            // full rule editor activity.
            if (value != null && ((AccessRule) value).note == null) {
                showEditDialog();
                return;
            }
            // The editor gets the rule name and matching type of an existing rule, or a fixed type
            // for a new one (0 for IP lists, 1 for domain lists), and is started for result with
            // request code 11 from the rules activity.
            Intent intent = new Intent(context, RuleEditActivity.class);
            if (value != null) {
                intent.putExtra("rule_name", ((AccessRule) value).name);
                intent.putExtra("rule_type", ((AccessRule) value).subdomainMatching);
            } else if (type.equals("iplist")) {
                intent.putExtra("rule_type", 0);
            } else {
                intent.putExtra("rule_type", 1);
            }
            // This flag tells the editor which screen opened it.
            intent.putExtra("from_rulesettingsActivity", true);
            ((RulesActivity) context).startActivityForResult(intent, 11);
        }
    }

    @Override
    public final boolean onLongClick(final View view) {

        final Context context = this.context;
        // On the settings screen, long-pressing either the device or the network row copies the
        // network row's title and subtitle, split by a dashed line, to the clipboard.
        if (name.equals("device") || name.equals("network")) {
            SettingsActivity settingsActivity =(SettingsActivity) context;
            ClipboardManager clipboard = (ClipboardManager) settingsActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is only a description shown by the system; the copied text is the
            // network item's title, separator and subtitle.
            ClipData clip = ClipData.newPlainText("Debug Info(Sampledev Firewall)",
                    settingsActivity.networkItem.title +
                            "\n---------\n" +
                            settingsActivity.networkItem.subtitle
                    );
            clipboard.setPrimaryClip(clip);
            Toast.makeText(settingsActivity.getApplicationContext(), R.string.copy_done, Toast.LENGTH_SHORT).show();

            return true;
        }
        // Prevent deleting default_block
        if (type.equals("domainlist") &&
                ((AccessRule) value).name.equals("default_block")) {
            // Returning true consumes the long press, so default_block shows no delete dialog and
            // no other long-click handling runs.
            return true;
        }


        // Delete rule dialog
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.delete_rule) + " "
                        + ((ConfigItem) value).name)
                .setPositiveButton(R.string.delete_rule, new ConfirmDeleteListener(this, 1))
                .setNegativeButton(android.R.string.cancel, new NoOpClickListener(3))
                .create();
        // Deletion happens only if the user confirms; ConfirmDeleteListener gets this item, and
        // the title names the rule through its ConfigItem name.
        dialog.show();

        return true;
    }

}
