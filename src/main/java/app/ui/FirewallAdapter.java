/*
 * Drives one list of records per instance. The constructor stores the owning screen, the backing
 * data and the field viewType, and every override switches on that field. a() counts the backing
 * data, e() inflates the row layout and collects its child views into a holder, and d() casts that
 * holder and the item at a position, formats the item and writes the text into the holder's views.
 * d() reaches back into owner for string resources, the highlighted row, the default rule, the
 * Firewall app lookup and the icon cache. Since items can be replaced at any time, a() and d()
 * read it afresh on each call.
 */
package app.ui;

import android.net.Uri;
import android.support.v7.widget.L0;
import android.support.v7.widget.e1;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.torverel.firewall.FirewallService;
import co.torverel.firewall.Firewall;
import co.torverel.firewall.AppDetailActivity;
import co.torverel.firewall.R;

import app.firewall.worker.AppContext;
import app.firewall.worker.AppIconLoader;
import app.firewall.worker.PackageHandler;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * One adapter serves several lists. viewType fixes both the runtime type of items and the holder
 * built per row: 0 is an ArrayList of LogRecordHeader, 1 is String[], 2 is ConnectionStats[], 3 is
 * LogEntry[], 4 is an ArrayList of CharSequence, and any other value is TrafficTotals[]. owner
 * must match too: FirewallListFragment for 0, AppDetailActivity for 2, PageFragment for 3 and the default. A
 * mismatched pair throws ClassCastException on the first count or bind.
 */
public final class FirewallAdapter extends L0 {
    /**
     * Final and set once in the constructor, and every switch in a(), b(), d() and e() reads it,
     * so an instance keeps showing the same kind of list.
     */
    public final int viewType;
    /**
     * Kept as Object and cast in d() to the screen type that the current viewType needs.
     */
    public final Object owner;
    /**
     * Not final, so a caller can swap in new data and then call notifyDataSetChanged() to redraw, as
     * FirewallListFragment.refresh does.
     */
    public Object items;

    /**
     * Stores the arguments as given; items is held by reference, so changes made to that same list
     * appear after the next notifyDataSetChanged().
     */
    public FirewallAdapter(Object owner, Object items, int viewType) {
        super();
        this.viewType = viewType;
        this.owner = owner;
        this.items = items;
    }

    /**
     * Counts rows by casting items to the container the viewType expects. Types 0 and 4 use
     * ArrayList.size() and the array cases use length. Field values 5 and above, and negative
     * ones, fall into the TrafficTotals[] branch.
     */
    @Override
    public final int a() {
        switch (viewType) {
            case 0: {
                return ((ArrayList) items).size();
            }
            case 1: {
                return ((String[]) items).length;
            }
            case 2: {
                return ((ConnectionStats[]) items).length;
            }
            case 3: {
                return ((LogEntry[]) items).length;
            }
            case 4: {
                return ((ArrayList) items).size();
            }
            default: {
                return ((TrafficTotals[]) items).length;
            }
        }
    }

    /**
     * Only field viewType 5 gives rows two kinds: position 0 yields 0 and every later position
     * yields 1, which matches e(), where argument 0 inflates the header layout and any other value
     * the per-uid layout. Every other field value defers to super.b.
     */
    @Override
    public int b(int itemPosition) {
        int returnValue = 0;
        switch (viewType) {
            case 5: {
                if (itemPosition != 0) {
                    returnValue = 1;
                }
                break;
            }
            default: {
                returnValue = super.b(itemPosition);
            }
        }
        return returnValue;
    }

    /**
     * Each case casts holder to the class that e() builds for the same field viewType, so the
     * cases of the two switches must stay paired.
     */
    @Override
    public final void d(e1 holder, int position) {
        switch (viewType) {
            case 1: {
                RuleListViewHolder ruleViewHolder = (RuleListViewHolder) holder;

                // Rule rows show the string at position unchanged.
                String ruleDisplayName = ((String[]) items)[position];
                ruleViewHolder.label.setText(ruleDisplayName);
            }
            return;
            case 4: {
                ItemHolder itemHolder = (ItemHolder) holder;

                CharSequence option = (CharSequence) ((ArrayList) items).get(position);
                itemHolder.label.setText(option);
            }
            return;
            case 2: {
                // Row title: the addresses text when it is present, otherwise the single address
                // passed through LogEntry.formatAddress.
                DomainViewHolder domainHolder = (DomainViewHolder) holder;

                ConnectionStats stat = ((ConnectionStats[]) items)[position];
                String displayName;
                if (stat.addresses != null) {
                    displayName = stat.addresses;
                } else {
                    displayName = LogEntry.formatAddress(stat.address);
                }
                domainHolder.nameView.setText(displayName);
                String protocol;
                // netType 1 reads TCP and 2 reads UDP; any other value, 0 included, reads TCP&UDP.
                if (stat.netType == 1) {
                    protocol = "TCP";
                } else if (stat.netType == 2) {
                    protocol = "UDP";
                } else {
                    protocol = "TCP&UDP";
                }
                AppDetailActivity activity = (AppDetailActivity) owner;
                // Produces protocol(in-label: rxPackets|rxBytes, out-label: txPackets|txBytes),
                // with both labels read from the activity's string resources and the byte counts
                // passed through LogEntry.formatSize, for example TCP(in-label: 12|size,
                // out-label: 4|size).
                String netStatus = new StringBuilder().append(protocol).append("(").append(activity.getString(R.string.label_in)).append(": ").append(stat.rxPackets + "|" + LogEntry.formatSize(stat.rxBytes))
                        .append(", ").append(activity.getString(R.string.label_out)).append(": ").append(stat.txPackets + "|" + LogEntry.formatSize(stat.txBytes)).append(")").toString();
                domainHolder.statusView.setText(netStatus);
                TextView nameView;
                // Both branches set a colour, so a reused holder cannot keep the accent from the
                // row that was highlighted before. Only the row whose position equals
                // activity.highlightPosition gets colorAccent.
                if (position == activity.highlightPosition) {
                    nameView = domainHolder.nameView;
                    nameView.setTextColor(support.ColorHelper.getColor(activity.getApplicationContext(), R.color.colorAccent));
                } else {
                    nameView = domainHolder.nameView;
                    nameView.setTextColor(activity.titleColors);
                }
                if (stat.hosts.length != 0) {
                    AccessRule defaultRule = activity.defaultRule;
                    StringBuilder sb = new StringBuilder();
                    String[] split = stat.hosts;
                    // sep starts empty, so no break comes before the first host. For example,
                    // hosts {a.com, b.com} where only b.com matches give a.com<br><S>b.com</S>.
                    String sep = "";
                    for (int hostCount = split.length, j = 0; j < hostCount; ++j) {
                        String domain = split[j];
                        // hosts matched by the default rule are shown struck through
                        if (defaultRule.matches(domain)) {
                            sb.append(sep);
                            sb.append("<S>" + domain + "</S>");
                        } else {
                            sb.append(sep);
                            sb.append(domain);
                        }
                        sep = "<br>";
                    }
                    // setHtml is used so the <br> and <S> tags render instead of showing as text.
                    domainHolder.descriptionView.setHtml(sb.toString());
                    domainHolder.descriptionView.setVisibility(View.VISIBLE);
                } else {
                    // An empty hosts array hides the view, which also hides one left visible by an
                    // earlier bind of this holder.
                    domainHolder.descriptionView.setVisibility(View.GONE);
                }
            }
            return;
            case 3: {
                UidViewHolder logViewHolder = (UidViewHolder) holder;

                // Connection rows fill time range, description, address:port and in/out traffic
                // straight from the LogEntry. The app name and icon come from a lookup of
                // entry.appId.
                LogEntry entry = ((LogEntry[]) items)[position];
                String time = entry.formatTimeRange();
                logViewHolder.timeView.setText(time);
                String packageInfo = entry.describeConnection();
                logViewHolder.connectionView.setText(packageInfo);
                String addrText = LogEntry.formatAddress(entry.address) + ":" + entry.port;
                logViewHolder.addressView.setText(addrText);
                PageFragment logFragment = (PageFragment) owner;
                String inText = logFragment.g(R.string.label_in) + ": " + (entry.rxPackets + "|" + LogEntry.formatSize(entry.rxBytes));
                logViewHolder.trafficInView.setText(inText);
                String outText = logFragment.g(R.string.label_out) + ": " + (entry.txPackets + "|" + LogEntry.formatSize(entry.txBytes));
                logViewHolder.trafficOutView.setText(outText);
                // FirewallService.a12 yields comma-separated names, shown in reverse order: "x,y,z" becomes "x"
                // last, as "z,y,x". A null result hides the detail view.
                String dnsQuery = FirewallService.a12(entry.address);
                String dnsInfo = null;
                if (dnsQuery != null) {
                    List parts = Arrays.asList(dnsQuery.split(","));
                    Collections.reverse(parts);
                    dnsInfo = FirewallService.join(",", parts);
                }
                TextView detailView = logViewHolder.detailView;
                if (dnsInfo != null) {
                    String text;
                    dnsQuery = FirewallService.a12(entry.address);
                    if (dnsQuery != null) {
                        List parts = Arrays.asList(dnsQuery.split(","));
                        Collections.reverse(parts);
                        text = FirewallService.join(",", parts);
                    } else {
                        text = null;
                    }
                    detailView.setText(text);
                    detailView.setVisibility(View.VISIBLE);
                } else {
                    detailView.setVisibility(View.GONE);
                }
                // entry.appId is looked up as a uid. With no match, the name comes from
                // AppInfo.labelForUid and the icon falls back to the default.
                AppInfo appInfo = logFragment.firewall.getAppInfoByUid(entry.appId);
                TextView appNameView = logViewHolder.appNameView;
                if (appInfo != null) {
                    appNameView.setText(appInfo.displayName());
                } else {
                    appNameView.setText(AppInfo.labelForUid(entry.appId));
                }
                ImageView iconView = logViewHolder.iconView;
                // The icon loads through AppIconLoader from the package URI only when an app was
                // found and its icon is non-zero. Otherwise the platform's default app icon is
                // set, which also replaces an icon left from a previous bind.
                if (appInfo != null && appInfo.icon != 0) {
                    AppContext appContext = logFragment.appCache;
                    Uri iconUri = PackageHandler.packageUri(appInfo.packageName);
                    new AppIconLoader(appContext, iconUri).into(iconView);
                } else {
                    iconView.setImageResource(android.R.drawable.sym_def_app_icon);
                }
            }
            return;
            case 0: {
                SimpleHolder logHolder = (SimpleHolder) holder;

                // Builds one line from the source tag, protocol tag, address, time, app label and
                // status, in the form [IP][TCP]address(MM-dd/HH:mm:ss)(label)-status.
                LogRecordHeader record = (LogRecordHeader) ((ArrayList) items).get(position);
                Firewall fw = ((FirewallListFragment) owner).firewall;
                StringBuilder text = new StringBuilder();
                String addrStr;
                if (record.mode == 1) {
                    long addr = record.extra;
                    addrStr = String.format(Locale.ENGLISH, "%d.%d.%d.%d:%d",
                            (addr >> 24) & 0xFF,
                            (addr >> 16) & 0xFF,
                            (addr >>  8) & 0xFF,
                            (addr      ) & 0xFF,
                            record.port);
                } else {
                    addrStr = new String(record.payload, Charset.forName("UTF-8"));
                }
                // flags outside 1 to 3 add no source tag, and a type other than 1 or 2 adds no
                // protocol tag.
                switch (record.flags) {
                    case 1:
                        text.append("[IP]");
                        break;
                    case 2:
                        text.append("[APP]");
                        break;
                    case 3:
                        text.append("[DNS]");
                        break;
                }
                if (record.type == 1) {
                    text.append("[TCP]");
                } else if (record.type == 2) {
                    text.append("[UDP]");
                }
                text.append(addrStr);
                Locale locale = Locale.ENGLISH;
                // timestamp is in seconds. Multiplying by 1000L gives milliseconds in long
                // arithmetic, so large values cannot overflow int. Locale.ENGLISH keeps the
                // formatted digits the same on every device locale.
                Date logDate = new Date(record.timestamp * 1000L);
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd/HH:mm:ss", locale);
                text.append("(").append(dateFormat.format(logDate)).append(")");
                // A uid of 0 skips the lookup, and the name is appended only when an AppInfo is
                // found.
                if (record.uid != 0) {
                    int uid = record.uid;
                    AppInfo appInfo = fw.getAppInfoByUid(uid);
                    if (appInfo != null) {
                        text.append("(").append(appInfo.label).append(")");
                    }
                }
                // A status of 1 adds nothing; any other value follows a dash, so status 3 adds -3.
                if (record.status != 1) {
                    text.append("-").append(record.status);
                }
                logHolder.label.setText(text.toString());
            }
            return;
            default: {
                // Under field viewType 5, the first row's holder is the TextViewHolder built by
                // e(). Any holder that is not a TextViewHolder is cast to UidTrafficViewHolder.
                if (holder instanceof TextViewHolder) {
                    TextViewHolder statsViewHolder = (TextViewHolder) holder;

                    TrafficTotals totals = ((TrafficTotals[]) items)[position];
                    // Header row. firstSeen and lastSeen are the start and end times in
                    // seconds.
                    String startTime = new SimpleDateFormat("MM-dd/HH:mm", Locale.ENGLISH).format(new Date(totals.firstSeen * 1000L));
                    String endTime = new SimpleDateFormat("MM-dd/HH:mm", Locale.ENGLISH).format(new Date(totals.lastSeen * 1000L));
                    StringBuilder timeRange = new StringBuilder().append(startTime + " ~ " + endTime).append(" (");
                    // The span is split into whole days, hours and minutes, and leftover seconds
                    // are dropped. For example, 90061 s gives 1d (86400 s), leaving 3661 s for 1h,
                    // leaving 61 s for 1m, which shows as 1d1h1m. A span under 60 s, or a lastSeen
                    // earlier than firstSeen, leaves the brackets empty.
                    long duration = totals.lastSeen - totals.firstSeen;
                    String timeSpan = "";
                    if (duration >= 86400) {
                        long days = duration / 86400;
                        duration -= days * 86400;
                        timeSpan += days + "d";
                    }
                    if (duration >= 3600) {
                        long hours = duration / 3600;
                        duration -= hours * 3600;
                        timeSpan += hours + "h";
                    }
                    if (duration >= 60) {
                        timeSpan += (duration / 60) + "m";
                    }
                    timeRange.append(timeSpan).append(")");
                    statsViewHolder.title.setText(timeRange.toString());
                    PageFragment logFragment = (PageFragment) owner;
                    // Below the time range, the header row shows totals.count and then in, out and
                    // total traffic, each as packets|formatted bytes.
                    String countStr = logFragment.g(R.string.label_connections) + ": " + totals.count;
                    statsViewHolder.summary.setText(countStr);
                    String inText = logFragment.g(R.string.label_in) + ": " + (totals.rxPackets + "|" + LogEntry.formatSize(totals.rxBytesSum));
                    statsViewHolder.trafficIn.setText(inText);
                    String outText = logFragment.g(R.string.label_out) + ": " + (totals.txPackets + "|" + LogEntry.formatSize(totals.txBytesSum));
                    statsViewHolder.trafficOut.setText(outText);
                    String value = logFragment.g(R.string.label_total) + ": " + (totals.totalPackets + "|" + LogEntry.formatSize(totals.totalBytes));
                    statsViewHolder.value.setText(value);
                } else {
                    // Per-uid row: in, out and total traffic go to subtitle, detail and title, and
                    // the uid picks the app label and icon.
                    UidTrafficViewHolder statsViewHolder = (UidTrafficViewHolder) holder;

                    TrafficTotals totals = ((TrafficTotals[]) items)[position];
                    PageFragment networkFragment = (PageFragment) owner;
                    String outStr = networkFragment.g(R.string.label_in) + ": " + (totals.rxPackets + "|" + LogEntry.formatSize(totals.rxBytesSum));
                    statsViewHolder.subtitle.setText(outStr);
                    String outStr2 = networkFragment.g(R.string.label_out) + ": " + (totals.txPackets + "|" + LogEntry.formatSize(totals.txBytesSum));
                    statsViewHolder.detail.setText(outStr2);
                    String totalStr = networkFragment.g(R.string.label_total) + ": " + (totals.totalPackets + "|" + LogEntry.formatSize(totals.totalBytes));
                    statsViewHolder.title.setText(totalStr);
                    Firewall fw = networkFragment.firewall;
                    int uid = totals.uid;
                    AppInfo appInfo = fw.getAppInfoByUid(uid);
                    TextView infoText = statsViewHolder.extra;
                    if (appInfo != null) {
                        String appLabel = appInfo.displayName();
                        infoText.setText(appLabel);
                    } else {
                        String packageInfo = AppInfo.labelForUid(uid);
                        infoText.setText(packageInfo);
                    }
                    ImageView iconView = statsViewHolder.icon;
                    // A missing app or a zero icon falls back to the platform's default app icon.
                    if (appInfo == null || appInfo.icon == 0) {
                        iconView.setImageResource(android.R.drawable.sym_def_app_icon);
                    } else {
                        AppContext appContext = networkFragment.appCache;
                        Uri iconUri = PackageHandler.packageUri(appInfo.packageName);
                        new AppIconLoader(appContext, iconUri).into(iconView);
                    }
                }
            }
            return;
        }
    }

    /**
     * Inflates the row layout for the field viewType and collects its child views into the holder
     * d() expects. The viewType parameter shadows the field and matters only in the default
     * branch.
     */
    @Override
    public final e1 e(ViewGroup parent, int viewType) {
        e1 holder;
        switch (this.viewType) {
            case 1: {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feature, parent, false);
                TextView labelView = (TextView) itemView.findViewById(R.id.label);
                return new RuleListViewHolder(this, itemView, labelView);
            }
            case 4: {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rule_entry, parent, false);
                TextView labelView = (TextView) itemView.findViewById(R.id.item_text);
                return new ItemHolder(this, itemView, labelView);
            }
            case 0: {
                // SimpleHolder is built with only the row view; its label is assigned afterwards.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_block_log, parent, false);
                TextView labelView = (TextView) itemView.findViewById(R.id.block_text);
                holder = new SimpleHolder(itemView);
                SimpleHolder simpleHolder = (SimpleHolder) holder;
                simpleHolder.label = labelView;
            }
            return holder;
            case 2: {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_domain, parent, false);
                // R.id.address also appears in the connection layout, but each holder only reads
                // ids from its own inflated layout.
                TextView nameView = (TextView) itemView.findViewById(R.id.address);
                TextView statusView = (TextView) itemView.findViewById(R.id.conn_stats);
                HtmlTextView descView = (HtmlTextView) itemView.findViewById(R.id.host_list);
                return new DomainViewHolder(this, itemView, nameView, statusView, descView);
            }
            case 3: {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_connection, parent, false);
                ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
                TextView timeView = (TextView) itemView.findViewById(R.id.time);
                TextView connectionView = (TextView) itemView.findViewById(R.id.conn_type);
                TextView addressView = (TextView) itemView.findViewById(R.id.address);
                TextView trafficInView = (TextView) itemView.findViewById(R.id.traffic_in);
                TextView trafficOutView = (TextView) itemView.findViewById(R.id.traffic_out);
                TextView appNameView = (TextView) itemView.findViewById(R.id.app_name);
                TextView detailView = (TextView) itemView.findViewById(R.id.value);
                return new UidViewHolder(this, itemView, iconView, timeView, connectionView, addressView, trafficInView, trafficOutView, appNameView, detailView);
            }
            default: {
                // Here viewType is the parameter, not the field. 0 inflates the traffic header and
                // any other value the per-uid traffic row, and d() tells the two apart by checking
                // for TextViewHolder.
                if (viewType == 0) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_traffic_header, parent, false);
                    TextView titleView = (TextView) itemView.findViewById(R.id.time);
                    TextView summaryView = (TextView) itemView.findViewById(R.id.summary);
                    TextView valueView = (TextView) itemView.findViewById(R.id.total);
                    TextView trafficInView = (TextView) itemView.findViewById(R.id.traffic_in);
                    TextView trafficOutView = (TextView) itemView.findViewById(R.id.traffic_out);
                    TextViewHolder textHolder = new TextViewHolder(itemView);
                    textHolder.title = titleView;
                    textHolder.summary = summaryView;
                    textHolder.value = valueView;
                    textHolder.trafficIn = trafficInView;
                    textHolder.trafficOut = trafficOutView;
                    return textHolder;
                } else {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_uid_traffic, parent, false);
                    ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
                    TextView titleView = (TextView) itemView.findViewById(R.id.total);
                    TextView subtitleView = (TextView) itemView.findViewById(R.id.traffic_in);
                    TextView detailView = (TextView) itemView.findViewById(R.id.traffic_out);
                    TextView extraView = (TextView) itemView.findViewById(R.id.app_name);
                    return new UidTrafficViewHolder(this, itemView, iconView, titleView, subtitleView, detailView, extraView);
                }
            }
        }
    }
}
