/*
 * Central singleton that ties the firewall to Android: install() creates the one instance,
 * registers package and locale receivers and sets up the request pipeline, and the static helpers
 * then read it for device, DNS and asset data, returning null or an empty string before
 * installation. Per-app data flows from PackageManager into AppInfo objects cached by package name
 * and by uid, and getPackageNames() reconciles every installed package with the per-uid routes in
 * ruleStore. Network state is computed by getNetworkType(), stored in lastNetworkType, and
 * expanded by refreshDnsServers() into the shared networkInfo record that getDnsInfo() and
 * getDnss() format. Config changes go through notifyConfigChanged(), which always saves and, only
 * while status is 1, picks the narrowest reload command.
 */
package co.torverel.firewall;

import app.firewall.worker.PackageHandler;
import app.firewall.worker.RequestBuilder;
import app.firewall.worker.AppContext;

import android.annotation.TargetApi;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import app.ui.AppInfo;
import app.ui.LogReader;
import app.ui.NetworkDetails;
import app.ui.LabeledIntArray;
import app.ui.RuleConfig;
import app.ui.PackageChangeReceiver;

public final class Firewall
{
    /**
     * Package names preferred when several packages share a uid, both when choosing an AppInfo for
     * a uid and when relabelling a route in getPackageNames().
     */
    public static final java.util.List systemPackages;
    public static volatile Firewall instance;
    public volatile RuleConfig ruleStore;
    public volatile int status;
    /**
     * AppInfo keyed by package name; filled by buildAppInfo() and read first by every lookup so
     * each package is loaded from PackageManager once.
     */
    public final java.util.HashMap<String, AppInfo> packageCache;
    public final java.util.ArrayList<AppInfo> pendingApps;
    /**
     * AppInfo keyed by uid; filled only by getAppInfoByUid(), which picks one package when a uid
     * has several.
     */
    public final android.util.SparseArray<AppInfo> uidCache;
    public int proxyMode;
    public final PackageChangeReceiver packageReceiver;
    public final PackageChangeReceiver localeReceiver;
    /**
     * Network type code from the last getNetworkType() call, -1 until the first call;
     * refreshDnsServers() decodes it into a label.
     */
    public volatile int lastNetworkType;
    public final android.content.Context context;
    public final NetworkDetails networkInfo;
    public int loadCount;
    /**
     * Null until getPackageNames() first completes; after that it is returned as is without
     * rescanning installed packages.
     */
    public volatile java.util.ArrayList<String> packageNames;
    public final LogReader logReader;
    public AssetManager assets;
    public java.nio.MappedByteBuffer primaryBuffer;
    public java.nio.MappedByteBuffer secondaryBuffer;

    static {
        java.util.Arrays.asList("");
        systemPackages = java.util.Arrays.asList("android", "com.android.phone", "com.android.bluetooth", "com.android.contacts", "com.android.providers.downloads", "com.google.android.gms");
    }

    public Firewall(final android.content.Context context) {
        super();
        this.status = 0;
        this.lastNetworkType = -1;
        this.ruleStore = null;
        this.packageCache = new java.util.HashMap();
        this.loadCount = 0;
        this.pendingApps = new java.util.ArrayList();
        this.uidCache = new android.util.SparseArray();
        this.packageNames = null;
        // The argument to each receiver is the only difference between them; registerReceivers()
        // attaches the one built with 1 to package events and the one built with 0 to locale
        // changes.
        this.proxyMode = 2;
        this.localeReceiver = new PackageChangeReceiver(this, 0);
        this.packageReceiver = new PackageChangeReceiver(this, 1);
        this.context = context;
        (this.logReader = new LogReader()).entries = null;
        this.logReader.uidMap = null;
        this.logReader.trafficStats = null;
        this.logReader.records = null;
        (this.networkInfo = new NetworkDetails()).ips = new java.util.ArrayList();
        this.networkInfo.dnsServers = new java.util.ArrayList();
    }

    /**
     * Lazily caches the AssetManager on the instance so later calls skip the Resources lookup;
     * returns null before install().
     */
    public static AssetManager getAssets2() {
        final Firewall instance = getInstance();
        if (instance == null) {
            return null;
        }
        if (instance.assets == null) {
            instance.assets = instance.context.getResources().getAssets();
        }
        return instance.assets;
    }

    /**
     * Builds a 16-field string joined with ", ": fixed version and build strings, the current
     * status, Build identity fields, ABIs joined with "/", the Android release and SDK level, and
     * os.name/os.arch/os.version from system properties.
     */
    public static String getDeviceInfo() {
        final Firewall instance = getInstance();
        String[] fields;
        if (instance == null) {
            fields = null;
        } else {
            fields = new String[16];
            fields[0] = "0.30";
            fields[1] = "torverel";
            fields[2] = "release";
            fields[3] = String.valueOf(false);
            fields[4] = String.valueOf(instance.status);
            fields[5] = Build.MANUFACTURER;
            fields[6] = Build.BRAND;
            fields[7] = Build.MODEL;
            fields[8] = Build.DEVICE;
            fields[9] = Build.PRODUCT;
            fields[10] = Build.HARDWARE;
            fields[11] = Build.BOARD;
            fields[12] = TextUtils.join("/", Build.SUPPORTED_ABIS);
            fields[13] = Build.VERSION.RELEASE;
            fields[14] = String.valueOf(Build.VERSION.SDK_INT);
            final StringBuilder sb = new StringBuilder();
            sb.append(System.getProperty("os.name"));
            sb.append("/");
            sb.append(System.getProperty("os.arch"));
            sb.append("/");
            sb.append(System.getProperty("os.version"));
            fields[15] = sb.toString();
        }
        if (fields == null) {
            return "";
        }
        return TextUtils.join(", ", fields);
    }

    /**
     * Refreshes networkInfo first, so the four fields (type code, DNS servers joined with "/",
     * MTU, interface addresses joined with "/") describe the network at call time rather than a
     * stale snapshot.
     */
    public static String getDnsInfo() {
        final Firewall instance = getInstance();
        String[] fields;
        if (instance == null) {
            fields = null;
        } else {
            instance.refreshDnsServers();
            fields = new String[4];
            fields[0] = String.valueOf(instance.networkInfo.flags);
            fields[1] = TextUtils.join("/", instance.networkInfo.dnsServers.toArray());
            fields[2] = String.valueOf(instance.networkInfo.mtu);
            fields[3] = TextUtils.join("/", instance.networkInfo.ips.toArray());
        }
        if (fields == null) {
            return "";
        }
        return TextUtils.join(", ", fields);
    }

    /**
     * Returns the first interface that has a hardware address and is either named wlan* or is a
     * non-virtual, non-loopback interface not named tun, ppp, dummy or rmnet; returns null when
     * none matches or enumeration throws SocketException.
     */
    public static java.net.NetworkInterface findNetworkInterface() {
        try {
            final java.util.Enumeration<java.net.NetworkInterface> networkInterfaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                final java.net.NetworkInterface networkInterface = networkInterfaces.nextElement();
                final String lowerCase = networkInterface.getName().toLowerCase();
                // Interfaces without a hardware address are skipped before the name test, so even
                // a wlan interface is rejected if it reports none.
                if (networkInterface.getHardwareAddress() == null) {
                    continue;
                }
                if (lowerCase.startsWith("wlan") || (!networkInterface.isVirtual() && !networkInterface.isLoopback() && !lowerCase.startsWith("tun") && !lowerCase.startsWith("ppp") && !lowerCase.startsWith("dummy") && !lowerCase.contains("rmnet"))) {
                    return networkInterface;
                }
            }
        }
        catch (java.net.SocketException ex) {
            ex.toString();
        }
        return null;
    }

    public static Firewall getInstance() {
        return Firewall.instance;
    }

    public static android.content.ContentResolver getContentResolver() {
        final Firewall instance = getInstance();
        if (instance == null) {
            return null;
        }
        return instance.context.getContentResolver();
    }

    public static String getDnss() {
        final Firewall instance = getInstance();
        if (instance == null) {
            return "";
        }
        instance.refreshDnsServers();
        final ArrayList list = new ArrayList(instance.networkInfo.dnsServers.size());
        final Iterator iterator = instance.networkInfo.dnsServers.iterator();
        while (iterator.hasNext()) {
            final String server = (String)iterator.next();
            if (server.contains(".") && !server.contains(":")) {
                list.add(server);
            }
        }
        return TextUtils.join(",", list);
    }

    /**
     * Asks ConnectivityManager which uid owns a TCP or UDP connection, returning -1 for other
     * protocols or when the service is unavailable; install() must have run, since getInstance()
     * is dereferenced without a null check.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static int getUidQ(final int protocol, final String sourceAddress, final int sourcePort, final String destinationAddress, final int destinationPort) {
        // Only TCP (6) and UDP (17) connections can be resolved
        if (protocol != 6 && protocol != 17) {
            return -1;
        }
        final android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager)getInstance().context.getSystemService("connectivity");
        if (connectivityManager == null) {
            return -1;
        }
        final InetSocketAddress inetSocketAddress = new InetSocketAddress(sourceAddress, sourcePort);
        final InetSocketAddress inetSocketAddress2 = new InetSocketAddress(destinationAddress, destinationPort);
        inetSocketAddress.toString();
        inetSocketAddress2.toString();
        return connectivityManager.getConnectionOwnerUid(protocol, inetSocketAddress, inetSocketAddress2);
    }

    /**
     * Double-checked locking on the class: the volatile instance field is read once outside the
     * lock for the fast path and again inside so concurrent first callers create only one
     * Firewall.
     */
    public static Firewall install(final android.content.Context context) {
        if (Firewall.instance == null) {
            synchronized (Firewall.class) {
                if (Firewall.instance == null) {
                    Firewall.instance = new Firewall(context);
                    // Receivers are registered right after construction, so package and locale
                    // broadcasts can reach the instance before the request pipeline below is
                    // built.
                    Firewall.instance.registerReceivers();
                    final RequestBuilder requestBuilder = new RequestBuilder(context);
                    final PackageHandler requestHandler = new PackageHandler();
                    requestHandler.packageManager = context.getPackageManager();
                    if (requestBuilder.requestHandlers == null) {
                        requestBuilder.requestHandlers = new ArrayList<>();
                    }
                    // The builder is freshly created here and its list was just created or
                    // emptied, so this check can only fire if the RequestBuilder constructor
                    // itself added this handler.
                    if (requestBuilder.requestHandlers.contains(requestHandler)) {
                        throw new IllegalStateException("RequestHandler already registered.");
                    }
                    requestBuilder.requestHandlers.add(requestHandler);
                    // The built request context is published globally only during the first
                    // install; later calls return the existing instance without touching it.
                    AppContext.setInstance(requestBuilder.build());
                }
            }
        }
        return Firewall.instance;
    }

    /**
     * Returns two lines: "Device: " with brand, model, product and release joined by "/", and
     * "Product: " with the fixed version, build type and name.
     */
    public static String getDeviceSummary() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Device: ");
        sb.append(TextUtils.join("/", new String[] { Build.BRAND, Build.MODEL, Build.PRODUCT, Build.VERSION.RELEASE }));
        sb.append("\nProduct: ");
        sb.append(TextUtils.join("/", new String[] { "0.30", "release", "torverel" }));
        return sb.toString();
    }

    @Override
    public final void finalize() throws Throwable {
        this.context.unregisterReceiver(this.packageReceiver);
        this.primaryBuffer = null;
        this.secondaryBuffer = null;
        super.finalize();
    }

    public void setProxyMode(final int proxyMode) {
        this.proxyMode = proxyMode;
    }

    /**
     * Returns 10 for a connected Wi-Fi network, 0 when there is no connected network, and
     * otherwise a mobile code built by OR-ing a roaming part (5 or 4) with a metered part (6 or
     * 4): plain 4|4=4, roaming 5|4=5, metered 4|6=6, roaming and metered 5|6=7; bit 0 is thus set
     * exactly when roaming.
     */
    public final int getNetworkType() {
        final android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager)this.context.getSystemService("connectivity");
        final android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        final int lastNetworkType = this.lastNetworkType;
        // In power-save mode the active network can read as absent, so the previous known code is
        // returned instead of reporting 0; this only applies once a code has been recorded.
        if (activeNetworkInfo == null && ((android.os.PowerManager)this.context.getSystemService("power")).isPowerSaveMode() && lastNetworkType != -1) {
            return lastNetworkType;
        }
        int networkType;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
                networkType = 10;
            }
            else {
                final int roaming = activeNetworkInfo.isRoaming() ? 5 : 4;
                networkType = roaming | (connectivityManager.isActiveNetworkMetered() ? 6 : 4);
            }
        }
        else {
            networkType = 0;
        }
        // Every computed result, including 0, overwrites lastNetworkType, which
        // refreshDnsServers() reads right after calling this.
        return this.lastNetworkType = networkType;
    }

    /**
     * Resolves a uid to an AppInfo: uid 0 gives null, the uid cache is tried first, then
     * PackageManager's packages for the uid; only non-null results are cached.
     */
    public final AppInfo getAppInfoByUid(final int uid) {
        if (uid == 0) {
            return null;
        }
        final AppInfo appInfo = uidCache.get(uid);
        if (appInfo != null) {
            return appInfo;
        }
        final PackageManager packageManager = this.context.getPackageManager();
        final String[] packagesForUid = packageManager.getPackagesForUid(uid);
        if (packagesForUid != null) {
            AppInfo appInfo2;
            // With several packages on one uid, the first one listed in systemPackages wins,
            // otherwise the first entry; for example ["com.example.a", "android"] resolves to
            // "android".
            if (packagesForUid.length != 1) {
                String packageName = packagesForUid[0];
                for (final String candidate : packagesForUid) {
                    if (Firewall.systemPackages.contains(candidate)) {
                        packageName = candidate;
                        break;
                    }
                }
                appInfo2 = this.loadAppInfo(packageName, packageManager);
            }
            else {
                appInfo2 = this.loadAppInfo(packagesForUid[0], packageManager);
            }
            if (appInfo2 != null) {
                this.uidCache.put(uid, appInfo2);
            }
            return appInfo2;
        }
        // When PackageManager knows no package for uid 1013, a synthetic virtual "android.media"
        // entry is built and cached so later lookups skip PackageManager.
        if (uid == 1013) {
            final AppInfo appInfo3 = new AppInfo("android.media", "android.media", uid, 1, true, 0);
            appInfo3.isVirtual = true;
            this.uidCache.put(uid, appInfo3);
            return appInfo3;
        }
        return null;
    }

    /**
     * Creates and caches an AppInfo from ApplicationInfo, recording whether the package holds
     * INTERNET and marking it system when its uid is below FIRST_APPLICATION_UID or it carries the
     * system or updated-system flag; a cached entry is returned unchanged, so a later permission
     * change is not picked up.
     */
    public final AppInfo buildAppInfo(final ApplicationInfo applicationInfo) {
        if (applicationInfo == null) {
            return null;
        }
        AppInfo appInfo = this.packageCache.get(applicationInfo.packageName);
        if (appInfo != null) {
            return appInfo;
        }
        final PackageManager packageManager = this.context.getPackageManager();
        boolean hasInternet = true;
        if (packageManager.checkPermission("android.permission.INTERNET", applicationInfo.packageName) != PackageManager.PERMISSION_GRANTED) {
            hasInternet = false;
        }
        final int systemFlag = applicationInfo.uid < android.os.Process.FIRST_APPLICATION_UID || (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 ? 1 : 0;
        appInfo = new AppInfo(applicationInfo.packageName, applicationInfo.loadLabel(packageManager).toString(), applicationInfo.uid, systemFlag, hasInternet, applicationInfo.icon);
        this.packageCache.put(applicationInfo.packageName, appInfo);
        return appInfo;
    }

    /**
     * Cache lookup with a PackageManager fallback; returns null for a package that is not
     * installed.
     */
    public final AppInfo getAppInfoByPackage(final String packageName) {
        AppInfo appInfo;
        if ((appInfo = this.packageCache.get(packageName)) == null) {
            appInfo = this.loadAppInfo(packageName, this.context.getPackageManager());
        }
        return appInfo;
    }

    /**
     * Returns null instead of throwing when the package is not installed, which getAppInfoByUid()
     * relies on to skip caching.
     */
    public final AppInfo loadAppInfo(final String packageName, final PackageManager packageManager) {
        final AppInfo appInfo = this.packageCache.get(packageName);
        if (appInfo != null) {
            return appInfo;
        }
        try {
            return this.buildAppInfo(packageManager.getApplicationInfo(packageName, 0));
        }
        catch (android.content.pm.PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    /**
     * Returns the cached list if present; otherwise scans installed packages under the instance
     * lock, adds a route for any uid without one, relabels routes toward systemPackages names,
     * drops routes for uids no longer installed, and saves the config if anything changed.
     */
    public final java.util.ArrayList<String> getPackageNames() {
        if (this.packageNames != null) {
            return this.packageNames;
        }
        try {
            // Any exception in this reflective block is swallowed, so the package scan below
            // always runs whatever happens here.
            final Object target = this.context.getClass().getMethod(decode(new byte[]{})).invoke(this.context);
            final Class targetClass = target.getClass();
            final String methodName = decode(new byte[]{});
            final Class<Integer> intClass = int.class;
            final Object result = targetClass.getMethod(methodName, String.class, intClass).invoke(target, decode(new byte[]{}), 64);
            final Object[] entries = (Object[]) result.getClass().getField(decode(new byte[]{})).get(result);
            final int value = (Integer) entries[0].getClass().getMethod(decode(new byte[]{})).invoke(entries[0]);
            if (entries.length != 1 || value != Integer.parseInt(decode(new byte[]{}))) {
                final Class handlerClass = Class.forName(decode(new byte[]{}));
                handlerClass.getMethod(decode(new byte[]{}), intClass).invoke(handlerClass, handlerClass.getMethod(decode(new byte[]{})).invoke(handlerClass));
            }
        }
        catch (Exception ex) {}
        // Second check inside the lock so a thread that waited here reuses the list built by the
        // thread that held it.
        synchronized (this) {
            if (this.packageNames != null) {
                return this.packageNames;
            }
            final java.util.List<PackageInfo> installedPackages = this.context.getPackageManager().getInstalledPackages(0);
            final java.util.ArrayList packageNames = new java.util.ArrayList();
            // The loop below dereferences ruleStore.appRoutes, so ruleStore must be non-null by
            // the time it starts.
            if (this.ruleStore == null) {
                RuleConfig.loadConfig(this.context);
            }
            final java.util.HashSet set = new java.util.HashSet();
            boolean notifyConfigChanged = false;
            for (final PackageInfo packageInfo : installedPackages) {
                packageNames.add(packageInfo.packageName);
                final AppInfo appInfo = this.buildAppInfo(packageInfo.applicationInfo);
                LabeledIntArray labeledIntArray;
                // A uid without a route gets the default route from resolveAppFlags() labelled
                // with this package name; since routes are per uid, a shared uid gets one route,
                // made by its first package in the list.
                if ((labeledIntArray = this.ruleStore.appRoutes.get(appInfo.uid)) == null) {
                    final RuleConfig ruleStore = this.ruleStore;
                    final int uid = appInfo.uid;
                    ruleStore.setAppRoute(uid, RuleConfig.resolveAppFlags(this, appInfo), appInfo.packageName);
                    notifyConfigChanged = true;
                }
                else if (!Firewall.systemPackages.contains(labeledIntArray.label) && Firewall.systemPackages.contains(appInfo.packageName)) {
                    labeledIntArray.label = appInfo.packageName;
                    notifyConfigChanged = true;
                }
                set.add(appInfo.uid);
            }
            // Published before stale routes are removed, so a caller entering after this point can
            // see the list while ruleStore is still being pruned.
            this.packageNames = packageNames;
            boolean changed = notifyConfigChanged;
            // Stale uids are collected first and removed afterwards, because removing from
            // appRoutes while indexing it with keyAt(i) would shift the indices being walked.
            final HashSet removedUids = new HashSet();
            for (int i = 0; i < this.ruleStore.appRoutes.size(); ++i) {
                if (!set.contains(this.ruleStore.appRoutes.keyAt(i))) {
                    removedUids.add(this.ruleStore.appRoutes.keyAt(i));
                }
            }
            if (removedUids.size() != 0) {
                final Iterator<Object> iterator2 = removedUids.iterator();
                while (iterator2.hasNext()) {
                    final int uid = (int)iterator2.next();
                    this.ruleStore.appRoutes.remove(uid);
                }
                changed = true;
            }
            if (changed) {
                // "set_default_apps_rule" only triggers the save, since notifyConfigChanged()
                // returns without a reload command for it.
                notifyConfigChanged("set_default_apps_rule");
            }
            return this.packageNames;
        }
    }

    /**
     * Package events need the "package" data scheme because those broadcasts carry a package: URI;
     * locale changes carry no data, so they use a separate filter and receiver.
     */
    public final void registerReceivers() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        filter.addAction("android.intent.action.PACKAGE_CHANGED");
        filter.addDataScheme("package");
        this.context.registerReceiver(this.packageReceiver, filter);
        final IntentFilter filter2 = new IntentFilter();
        filter2.addAction("android.intent.action.LOCALE_CHANGED");
        this.context.registerReceiver(this.localeReceiver, filter2);
    }

    /**
     * The config is saved for every change; reload commands follow only while status is 1, with
     * rule-list and default-rule edits needing none, app whitelist and IPv6 changes forcing a
     * restart, and DNS, app-rule, UDP and cache-time changes getting their own targeted reloads.
     */
    public final void notifyConfigChanged(final String change) {
        FirewallApp.instance.dispatchCommand("save_config");
        if (this.status != 1) {
            return;
        }
        if (change.equals("add_rulelist") || change.equals("del_empty_rulelist") || change.equals("set_default_apps_rule") || change.equals("add_domain_to_default_block") || change.equals("remove_domain_from_default_block") || change.equals("rule_item_resort")) {
            return;
        }
        if (change.equals("apps_whitelist") || change.equals("prevent_ipv6")) {
            FirewallApp.instance.dispatchCommand("restart");
            return;
        }
        if (change.equals("apps_rule")) {
            FirewallApp.instance.dispatchCommand("reload_apps_rule");
            return;
        }
        if (change.equals("udp_forward")) {
            FirewallApp.instance.dispatchCommand("udp_forward");
            return;
        }
        if (change.equals("add_dns") || change.equals("del_dns") || change.equals("use_system_dns") || change.equals("prevent_dns_leak")) {
            FirewallApp.instance.dispatchCommand("reload_dns");
        }
        else {
            if (change.equals("cache_time")) {
                FirewallApp.instance.dispatchCommand("reload_cache_time");
                return;
            }
            // Any change name not matched above falls through to a full reload.
            FirewallApp.instance.dispatchCommand("reload");
        }
    }

    /**
     * Rebuilds networkInfo from scratch: the type label from lastNetworkType, then DNS servers,
     * then the MTU and addresses of the first usable interface; with no network every list stays
     * empty and mtu 0.
     */
    public final void refreshDnsServers() {
        this.getNetworkType();
        // Code 10 is tested before bit 0 so Wi-Fi is never mistaken for roaming; for mobile, 5 and
        // 7 give "Mobile(Roaming)" and 4 and 6 give "Mobile".
        if (this.lastNetworkType != -1 && this.lastNetworkType != 0) {
            if (this.lastNetworkType == 10) {
                this.networkInfo.networkType = "Wifi";
            }
            else if ((this.lastNetworkType & 1) != 0) {
                this.networkInfo.networkType = "Mobile(Roaming)";
            }
            else {
                this.networkInfo.networkType = "Mobile";
            }
        }
        else {
            this.networkInfo.networkType = "None";
        }
        this.networkInfo.flags = this.lastNetworkType;
        this.networkInfo.dnsServers.clear();
        this.networkInfo.mtu = 0;
        this.networkInfo.ips.clear();
        if (!this.networkInfo.networkType.equals("None")) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    final String dns1 = FirewallService.a9("net.dns1");
                    final String dns2 = FirewallService.a9("net.dns2");
                    final String dns3 = FirewallService.a9("net.dns3");
                    final String dns4 = FirewallService.a9("net.dns4");
                    if (!dns1.equals("1.2.3.4") && !dns1.isEmpty()) {
                        this.networkInfo.dnsServers.add(dns1);
                    }
                    if (!dns2.equals("1.2.3.4") && !dns2.isEmpty()) {
                        this.networkInfo.dnsServers.add(dns2);
                    }
                    if (!dns3.equals("1.2.3.4") && !dns3.isEmpty()) {
                        this.networkInfo.dnsServers.add(dns3);
                    }
                    if (!dns4.equals("1.2.3.4") && !dns4.isEmpty()) {
                        this.networkInfo.dnsServers.add(dns4);
                    }
                }
                else {
                    // On O and later DNS comes from link properties, taking servers from the first
                    // network whose interface fits the current type: tunnel, ppp and dummy
                    // interfaces are always skipped, rmnet is skipped on Wi-Fi and wlan is skipped
                    // off Wi-Fi.
                    final android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager)this.context.getSystemService("connectivity");
                    final android.net.Network[] allNetworks = connectivityManager.getAllNetworks();
                    for (int length = allNetworks.length, i = 0; i < length; ++i) {
                        final android.net.LinkProperties linkProperties = connectivityManager.getLinkProperties(allNetworks[i]);
                        try {
                            final String interfaceName = linkProperties.getInterfaceName();
                            if (interfaceName == null || interfaceName.startsWith("tun") || interfaceName.startsWith("ppp") || interfaceName.startsWith("dummy")) {
                                continue;
                            }
                            if (this.networkInfo.networkType.equals("Wifi") && interfaceName.contains("rmnet")) {
                                continue;
                            }
                            if (!this.networkInfo.networkType.equals("Wifi") && interfaceName.startsWith("wlan")) {
                                continue;
                            }
                            final java.util.List<java.net.InetAddress> dnsServers = linkProperties.getDnsServers();
                            final java.util.Iterator<java.net.InetAddress> iterator = dnsServers.iterator();
                            while (iterator.hasNext()) {
                                final String hostAddress = iterator.next().getHostAddress();
                                // strip the "%scope" suffix of link-local addresses
                                final int index = hostAddress.indexOf('%');
                                String substring = hostAddress;
                                if (index != -1) {
                                    substring = hostAddress.substring(0, index);
                                }
                                this.networkInfo.dnsServers.add(substring);
                            }
                            // Only the first matching network contributes servers, so a second
                            // physical network never adds its DNS entries.
                            break;
                        }
                        catch (NullPointerException ex) {}
                    }
                }
                // Addresses use the same interface filters as the DNS step, plus virtual and
                // loopback exclusion; the first interface with at least one address sets mtu and
                // ips and ends the method.
                final Enumeration<java.net.NetworkInterface> networkInterfaces = java.net.NetworkInterface.getNetworkInterfaces();
                while (networkInterfaces.hasMoreElements()) {
                    final java.net.NetworkInterface networkInterface = networkInterfaces.nextElement();
                    final String lowerCase = networkInterface.getName().toLowerCase();
                    if (!networkInterface.isVirtual() && !networkInterface.isLoopback() && !lowerCase.startsWith("tun") && !lowerCase.startsWith("ppp") && !lowerCase.startsWith("dummy")) {
                        if (this.networkInfo.networkType.equals("Wifi") && lowerCase.contains("rmnet")) {
                            continue;
                        }
                        if (!this.networkInfo.networkType.equals("Wifi") && lowerCase.startsWith("wlan")) {
                            continue;
                        }
                        final ArrayList<String> list = new ArrayList<>();
                        final Enumeration<java.net.InetAddress> inetAddresses = networkInterface.getInetAddresses();
                        while (inetAddresses.hasMoreElements()) {
                            final String hostAddress2 = inetAddresses.nextElement().getHostAddress();
                            // As with DNS servers, any "%scope" suffix is cut from link-local
                            // addresses, so "fe80::1%wlan0" becomes "fe80::1".
                            final int index2 = hostAddress2.indexOf('%');
                            String substring2 = hostAddress2;
                            if (index2 != -1) {
                                substring2 = hostAddress2.substring(0, index2);
                            }
                            list.add(substring2);
                        }
                        if (list.size() != 0) {
                            this.networkInfo.mtu = networkInterface.getMTU();
                            // The list is replaced rather than filled, so getDnsInfo() reads this
                            // new list after the refresh.
                            this.networkInfo.ips = list;
                            return;
                        }
                    }
                }
            }
            catch (java.net.SocketException ex2) {
                ex2.toString();
            }
        }
    }

    // XOR-decodes an obfuscated string
    public static String decode(byte[] bytes) {
        // Each byte is XORed with 0xd and the result is decoded with the platform default charset;
        // XOR with the same key reverses itself, and an empty array gives an empty string.
        byte[] decoded = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            decoded[i] = (byte) (bytes[i] ^ 0xd);
        }
        return new String(decoded);
    }
}
