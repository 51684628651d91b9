/*
 * Holds one firewall rule set (proxies, DNS settings, IP and domain rule lists and per-app route
 * flags) and reads and writes it as a sectioned text file under the app's conf directory.
 * loadConfig builds the process-wide instance once, either by parsing an existing rule.conf or by
 * generating defaults and saving them. Reading from file only counts list items. readRuleContent
 * and saveDirtyRules later pull a rule's items from that same file on demand, so saveToFile must
 * reload them before it overwrites the file. Static validators, the list updaters and the app-flag
 * bit packing shared by the parser and the writer sit alongside.
 */
package app.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Patterns;
import android.util.SparseArray;

import co.torverel.firewall.Firewall;
import co.torverel.firewall.R;

import okhttp3.OkHttpClient;
import common.DnsConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.LocaleUtils;

public final class RuleConfig {
    public final static Pattern IP_PATTERN = Pattern.compile("^(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])){3}$");
    public final static Pattern PROXY_PATTERN = Pattern.compile("^ss://([^:]+):(.*)@([^@:]+):([0-9]+)$");
    /**
     * Applied to the text after '?' in a proxy value. The three keys must appear in this order,
     * and obfs_param may be empty.
     */
    public final static Pattern AUTH_PATTERN = Pattern.compile("^auth=(.*)&obfs=(.*)&obfs_param=(.*)$");
    /**
     * Unsigned decimal digits only, so an empty string, a sign or a space fails.
     */
    public final static Pattern DIGITS_PATTERN = Pattern.compile("^[0-9]+$");
    /**
     * One domain label: ASCII letters, digits, underscore or hyphen, at least one character.
     */
    public final static Pattern LABEL_PATTERN = Pattern.compile("^[A-Za-z0-9_-]+$");
    /**
     * A single client shared by the whole process, built in the static initializer.
     */
    public static final OkHttpClient HTTP_CLIENT;
    /**
     * Row i holds the masks for slot i at levels 0–3. Level x in slot i is x shifted left by 2*i,
     * so each of the four slots owns two bits of one packed int. toBitmask ORs one entry per row,
     * and the [APP] parser reverses it.
     */
    public static final int[][] BIT_TABLE = {{0, 1, 2, 3}, {0, 4, 8, 12}, {0, 16, 32, 48}, {0, 64, 128, 192}};
    
    public static boolean isHttpUrl(String s){
        if(!s.toLowerCase().startsWith("http://") && !s.toLowerCase().startsWith("https://")){
            return false;
        }
        
        return Patterns.WEB_URL.matcher(s).matches();
    }
    
    /**
     * The pattern rejects signs and other characters. parseInt still runs so that digit strings
     * too large for an int, such as "99999999999", return false rather than throw later.
     */
    public static boolean isDigits(String val){
        if(DIGITS_PATTERN.matcher(val).matches()){
            try{
                Integer.parseInt(val);
            }catch(Exception e){
                return false;
            }
            
            return true;
        }
        return false;
    }
    
    public static boolean isIpAddress(String address){
        return IP_PATTERN.matcher(address).matches();
    }
    
    public static boolean isIpCidr(String ip) {
        int p = ip.indexOf('/');
        if (p == -1) {
            if (!isIpAddress(ip)) {
                return false;
            }
        } else {
            if (!isIpAddress(ip.substring(0, p)) || !isDigits(ip.substring(p + 1))) {
                return false;
            }

            int cidr = Integer.parseInt(ip.substring(p + 1));
            if (cidr < 1 || cidr > 32) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Valid ports are 1–65535. "0" and "65536" are rejected, as is any non-digit text.
     */
    public static boolean isPort(String port){
        if(isDigits(port)){
            int value = Integer.parseInt(port);
            if(value > 0 && value <= 0xffff){
                return true;
            }
        }
        return false;
    }
    
    public static boolean isDomain(String host){
        String[] parts = host.split("\\.");
        if(parts.length < 2){
            return false;
        }
        
        for(int i = 0; i < parts.length; i++){
            String part = parts[i];
            if(part.equals("")){
                if(i != 0){
                    return false;
                }
                continue;
            }
            
            if(!LABEL_PATTERN.matcher(part).matches()){
                return false;
            }
            
            if(part.startsWith("-") || part.endsWith("-")){
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * A mobile country code of 460 decides true at once. Only when the code is 0, meaning none is
     * set, does the first configured locale's country decide. Any other code returns false
     * whatever the locale.
     */
    public static boolean isChinaRegion(Context context) {
        Configuration config = context.getResources().getConfiguration();
        if (config.mcc == 460) {
            return true;
        }
        if (config.mcc == 0) {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = LocaleUtils.first(config.getLocales());
            } else {
                locale = config.locale;
            }
            String cn = locale.getCountry();
            if ("CN".equals(cn.toUpperCase())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns 0 when a rule store already exists or was just built. It returns -1 when rule.conf
     * could not be read or parsed, or when the generated defaults could not be saved. On -1
     * global.ruleStore stays null, so a later call tries again. The unlocked null check skips the
     * lock once the store exists, and the second check inside the lock stops two threads from
     * building it twice.
     */
    public final static int loadConfig(Context context) {
        Firewall global = Firewall.install(context);
        if (global.ruleStore == null) {
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                int flags = context.getApplicationInfo().flags;
                try {
                    // debuggable builds: pass the value of a static no-arg method to a static int method
                    Class<?> cls = Class.forName(Firewall.decode(new byte[]{}));
                    Method setter = cls.getMethod(Firewall.decode(new byte[]{}), int.class);
                    Method getter = cls.getMethod(Firewall.decode(new byte[]{}));
                    setter.invoke(cls, getter.invoke(cls));
                } catch (Exception ignored) {
                }
            }
            synchronized (global) {
                if (global.ruleStore == null) {
                    String root = context.getFilesDir().getAbsolutePath();
                    File confDir = new File(root + File.separator + "conf" + File.separator);
                    if (!confDir.exists()) {
                        confDir.mkdir();
                    }
                    // Runs before the rule file is read and needs the conf directory created just
                    // above, because it writes default_ips.conf there.
                    copyDefaultIps(context);
                    File config = new File(root + "/conf/" + "rule.conf");
                    RuleConfig rc = new RuleConfig();
                    rc.fileName = "rule.conf";
                    // An existing file always wins. A parse or read error returns -1 without
                    // falling back to the built-in defaults.
                    if (config.exists()) {
                        try {
                            // Parsing here only counts list items. The items themselves are read
                            // later through readRuleContent or saveDirtyRules from this same file
                            // name.
                            rc.loadFromFile(root);
                            global.ruleStore = rc;
                            return 0;
                        } catch (IOException e) {
                            e.getMessage();
                            return -1;
                        } catch (ConfigFormatException e) {
                            e.getMessage();
                            return -1;
                        }
                    }
                    try {
                        // Defaults are written out at once, so the next start takes the
                        // existing-file path.
                        rc.loadDefaultRules(context);
                        rc.saveToFile(root);
                    } catch (IOException e) {
                        e.getMessage();
                        return -1;
                    }
                    global.ruleStore = rc;
                }
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * One of "notset", "direct" or "block", or the name of a proxy in proxies, as enforced when
     * parsing "default=".
     */
    public String defaultPolicy;
    /**
     * "1" or "0", written back as udp_forward in the [RULE] section.
     */
    public String udpForward;
    public final ArrayList<ShadowsocksConfig> proxies = new ArrayList<>();
    public final DnsConfig dns;
    /**
     * Rules whose items are IP addresses or CIDR blocks. These carry subdomainMatching 0, which
     * readRuleContent uses to pick the [IPLIST::name] header.
     */
    public final ArrayList<AccessRule> ipRules;
    /**
     * Rules whose items are domains. These carry subdomainMatching 1 and are stored under
     * [DOMAINLIST::name].
     */
    public final ArrayList<AccessRule> domainRules;
    /**
     * Levels for uid 0, the [APP] default row: four slots, each 0–3, packed by toBitmask.
     */
    public int[] defaultFlags;
    /**
     * Taken from the "#name=" header on the first line and written back there.
     */
    public String name;
    /**
     * Keyed by app uid. Each label is the package name, which mergeAppRoutes uses to re-map
     * entries to current uids.
     */
    public SparseArray<LabeledIntArray> appRoutes;
    /**
     * Drops each rule's loaded item collections to free memory. The items can be read again from
     * the saved file by readRuleContent, which returns early only for rules still initialized.
     */
    public final synchronized void clearRuleData(){
        for(AccessRule rule : ipRules){
            rule.orderedItems = null;
            rule.itemSet = null;
        }
        
        for(AccessRule rule : domainRules){
            rule.orderedItems = null;
            rule.itemSet = null;
        }
    }
    
    /**
     * The file name inside root/conf. When it is null, loadFromFile and saveToFile do nothing.
     */
    public String fileName;
    /**
     * Orders ipRules and domainRules in place each time writeConfig runs.
     */
    public final EntryComparator sorter;
    /**
     * Builds a new uid map from the package labels, since saved uids can differ from those on the
     * device. Entries whose package getAppInfoByPackage can't find are dropped. Packages known
     * only to defaultCfg are added with resolveAppFlags levels rather than defaultCfg's own flags.
     * This app's package is finally forced to all-1 levels. The old map is replaced, not edited.
     */
    public final void mergeAppRoutes(Firewall global, RuleConfig defaultCfg){
        SparseArray<LabeledIntArray> copy = new SparseArray<>();
            
        for(int i = 0; i < appRoutes.size(); i++){
            LabeledIntArray routes = appRoutes.valueAt(i);
            AppInfo info = global.getAppInfoByPackage(routes.label);
            if(info == null){
                continue;
            }
            LabeledIntArray newRoutes = new LabeledIntArray(routes.flags, info.packageName);
            copy.put(info.uid, newRoutes);
        }
            
        for(int i = 0; defaultCfg != null && i < defaultCfg.appRoutes.size(); i++){
            LabeledIntArray routes = defaultCfg.appRoutes.valueAt(i);
            AppInfo info = global.getAppInfoByPackage(routes.label);
            if(info == null){
                continue;
            }
                
            // An entry already carried over from this config takes precedence over the default
            // config's entry for the same uid.
            if(copy.get(info.uid) != null){
                continue;
            }
                
            copy.put(info.uid, new LabeledIntArray(resolveAppFlags(global, info), info.packageName));
        }
        
        // Put last so it overrides whatever either loop stored for this app's uid.
        AppInfo info = global.getAppInfoByPackage(global.context.getPackageName());
        if(info != null){
            LabeledIntArray routes = new LabeledIntArray(new int[]{1, 1, 1, 1}, info.packageName);
            copy.put(info.uid, routes);
        }
        
        appRoutes = copy;
    }
    
    /**
     * Always returns a new four-slot array. This app's package and apps whose kind is 1 get level
     * 1 in every slot; every other app gets 0 in every slot.
     */
    public static int[] resolveAppFlags(Firewall global, AppInfo info){
        int[] result;
        
        if(info.packageName.equals(global.context.getPackageName())){
            result = new int[]{1, 1, 1, 1};
        }else if(info.kind == 1){
            result = new int[]{1, 1, 1, 1};
        }else{
            result = new int[]{0, 0, 0, 0};
        }
        
        return result;
    }
    
    /**
     * Fills one rule's items by scanning the saved file for its section. It returns at once if the
     * rule is already initialized. Synchronized with clearRuleData and saveDirtyRules, so two
     * threads cannot fill the same rule together.
     */
    public final synchronized void readRuleContent(String root, AccessRule rule) throws IOException{
        if(rule.isInitialized()){
            return;
        }
        
        rule.initItems();
        String startTag;
        if(rule.subdomainMatching == 0){
            startTag = "[IPLIST::" + rule.name + "]";
        }else{
            startTag = "[DOMAINLIST::" + rule.name + "]";
        }
        
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(new FileReader(root + File.separator + "conf" + File.separator + fileName));
            String line;
            boolean skip = false;
            while((line = reader.readLine()) != null){
                // Here skip is true while inside the wanted section. Any header seen after that
                // section has started ends the scan, and every header before it is passed over.
                if(line.charAt(0) == '['){
                    if(line.equals(startTag)){
                        skip = true;
                    }else if(skip){
                        break;
                    }
                    continue;
                }
                
                if(!skip){
                    continue;
                }
                
                rule.appendItem(line);
            }
        }finally{
            if(reader != null){
                reader.close();
            }
        }
    }
    
    /**
     * Defaults match a config with no [DNS] or [RULE] overrides. defaultFlags of all 1 packs to 85
     * (1|4|16|64) in the [APP] row for uid 0.
     */
    public RuleConfig(){
        dns = new DnsConfig(0);
        dns.servers = new ArrayList<>();
        dns.blackIp = "1";
        dns.cacheTime = "600";
        dns.useSystemDns = "1";
        dns.preventDnsLeak = "0";
        defaultPolicy = "notset";
        udpForward = "1";
        ipRules = new ArrayList<>();
        domainRules = new ArrayList<>();
        defaultFlags = new int[]{1, 1, 1, 1};
        appRoutes = new SparseArray<>();
        sorter = new EntryComparator(3);
    }
    
    /**
     * Adds three rules and two DNS servers to a freshly built config. A direct IP rule covers
     * private, loopback and link-local ranges, an empty block domain list is kept for user
     * entries, and a block list is filled from a bundled encrypted asset. If that asset can't be
     * opened or decrypted, the list stays empty and no error reaches the caller.
     */
    public final void loadDefaultRules(Context context){
        AccessRule rule = new AccessRule();
        rule.action = "direct";
        rule.name = "local";
        rule.subdomainMatching = 0;
        rule.note = null;
        rule.priority = 10;
        rule.initItems();
        rule.addItem("10.0.0.0/8");
        rule.addItem("172.16.0.0/12");
        rule.addItem("192.168.0.0/16");
        rule.addItem("127.0.0.0/8");
        rule.addItem("169.254.0.0/16");
        ipRules.add(rule);
        
        AccessRule defaultDomainRule = new AccessRule();
        defaultDomainRule.action = "block";
        defaultDomainRule.name = "default_block";
        defaultDomainRule.subdomainMatching = 1;
        defaultDomainRule.note = null;
        defaultDomainRule.priority = 100;
        defaultDomainRule.initItems();
        domainRules.add(defaultDomainRule);
        
        AccessRule amtRule = new AccessRule();
        amtRule.action = "block";
        amtRule.name = "Ad Malware Tracking";
        amtRule.subdomainMatching = 1;
        amtRule.note = "https://rules.example/files/amt.txt";
        amtRule.priority = 1;
        String key = Firewall.decode(new byte[]{});
        InputStream fs = null;
        CipherInputStream cs = null;
        // initialised before the read, so a list that can't be read is saved empty
        amtRule.initItems();
        try{
            // the bundled list is stored DES-encrypted in the assets
            IvParameterSpec iv = new IvParameterSpec(new byte[]{
                1, 2, 3, 4, 5, 6, 7, 8
            });
            SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "DES");
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, skey, iv);
            fs = context.getAssets().open("");
            cs = new CipherInputStream(fs, c);
            BufferedReader reader = new BufferedReader(new InputStreamReader(cs));
            String l;
            while((l = reader.readLine()) != null){
                amtRule.addItem(l);
            }
        }catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalArgumentException ignored){
        }catch(IOException e){
            //ignore
        }finally{
            if(cs != null){
                try{
                    cs.close();
                }catch(IOException e){
                    //ignore
                }
            }
            if(fs != null){
                try{
                    fs.close();
                }catch(IOException e){
                    //ignore
                }
            }
        }
        domainRules.add(amtRule);
        
        DnsConfig dnsConfig = this.dns;
        ServerAddress dns1 = new ServerAddress();
        dns1.name = "DNS 1";
        // The first server depends on the region and uses port 53. The second always uses port
        // 443.
        dns1.host = isChinaRegion(context) ? "114.114.114.114" : "8.8.8.8";
        dns1.port = "53";
        dns1.proxyName = null;
        dnsConfig.servers.add(dns1);
        
        ServerAddress dns2 = new ServerAddress();
        dns2.name = "DNS 2";
        dns2.host = "1.1.1.1";
        dns2.port = "443";
        dns2.proxyName = null;
        dnsConfig.servers.add(dns2);
        
        // In the China region the system resolver is turned off, so the servers above are used.
        // Elsewhere the system resolver stays on.
        if(isChinaRegion(context)){
            dnsConfig.useSystemDns = "0";
        }else{
            dnsConfig.useSystemDns = "1";
        }
    }
    
    /**
     * Turns downloaded text into a sorted, de-duplicated domain list and stores it in existRule
     * only when it differs. Returns true when the rule was replaced and false when unchanged.
     * existRule's orderedItems must already be loaded, because it is compared directly.
     */
    public final static boolean updateDomainList(String content, boolean hasParent, AccessRule existRule) {
        String[] lines = content.split("\n");
        HashSet<String> items = new HashSet();
        for (String line : lines) {
            // Everything from the first '#' on is a comment, so "ads.example.com # tracker" keeps
            // only the domain.
            int p = line.indexOf('#');
            if (p != -1) {
                line = line.substring(0, p);
            }

            line = line.trim();
            if (line.length() == 0) {
                continue;
            }

            // A "DOMAIN-SUFFIX,example.com,REJECT" rule becomes ".example.com". It is always
            // stored as a suffix, whatever hasParent says.
            if ((line.startsWith("DOMAIN-SUFFIX,") || line.startsWith("- DOMAIN-SUFFIX,")) && line.endsWith("REJECT")) {
                line = line.split(",")[1];
                line = "." + line;
                if (isDomain(line)) {
                    items.add(line);
                }
            } else if (line.startsWith("127.0.0.1") || line.startsWith("0.0.0.0")) {
                line = line.split("\\s+")[1];
                if (isDomain(line)) {
                    // With hasParent set, the entry gets a leading dot, so "ads.example.com" is
                    // stored as ".ads.example.com".
                    if (hasParent) {
                        items.add("." + line);
                    } else {
                        items.add(line);
                    }
                }
            } else if (isDomain(line)) {
                if (hasParent) {
                    items.add("." + line);
                } else {
                    items.add(line);
                }
            }
        }

        ArrayList<String> orderedItems = new ArrayList<>(items);

        // Sorting gives a stable order, so the equality check below detects changes regardless of
        // input order or repeated lines.
        Collections.sort(orderedItems, new EntryComparator(5));
        
        if(existRule.orderedItems.equals(orderedItems)){
            return false;
        }
        
        // Rebuilt from scratch, so entries missing from the new content are removed from the rule.
        existRule.clear();
        for(String rule : orderedItems){
            existRule.addItem(rule);
        }
        return true;
    }
    
    /**
     * Same flow as updateDomainList, for IP lists. Lines that aren't an address or CIDR are
     * skipped silently, duplicates collapse, and existRule is replaced only when the sorted result
     * differs. Returns whether it changed.
     */
    public final static boolean updateIpList(String content, AccessRule existRule) {
        String[] lines = content.split("\n");
        HashSet<String> items = new HashSet<>();
        for (String line : lines) {
            int p = line.indexOf('#');
            if (p != -1) {
                line = line.substring(0, p);
            }

            line = line.trim();
            if (line.length() == 0) {
                continue;
            }

            if (!isIpCidr(line)) {
                continue;
            }

            items.add(line);
        }

        ArrayList<String> orderedItems = new ArrayList<>(items);

        Collections.sort(orderedItems, new EntryComparator(4));
        
        if(existRule.orderedItems.equals(orderedItems)){
            return false;
        }
        
        existRule.clear();
        for(String rule : orderedItems){
            existRule.addItem(rule);
        }
        return true;
    }
    
    /**
     * Reads the config line by line, tracking the current section in nowBlock. Declarations depend
     * on order: proxies must appear before DNS servers or rules name them, and a rule must be
     * declared before its list section or that list's lines are dropped. validate adds strict
     * checks on list items and list names. trustedContent decides whether list lines are stored or
     * only counted in itemCount.
     */
    public final void parseConfig(BufferedReader f, boolean validate, boolean trustedContent) throws IOException, ConfigFormatException {
        String nowBlock = "";
        int lineno = 0;
        String line;
        AccessRule rule = null;
        while((line = f.readLine()) != null){
            lineno++;
            int p;
            
            // The first line keeps its '#', because the header checked below begins with it.
            if(lineno != 1){
                p = line.indexOf('#');
                if(p != -1){
                    line = line.substring(0, p);
                }
            }
            
            line = line.trim();
            if(line.length() == 0){
                continue;
            }
            
            // the first line is the "#name=..." header
            if(lineno == 1){
                // A missing or malformed header rejects the whole file, even when later sections
                // are valid.
                if(line.charAt(0) != '#'){
                    throw new ConfigFormatException(line);
                }
                p = line.indexOf('=');
                if(p == -1){
                    throw new ConfigFormatException(line);
                }
                String k = line.substring(1, p);
                k = k.trim();
                if(!k.equals("name")){
                    throw new ConfigFormatException(line);
                }
                String v = line.substring(p + 1).trim();
                name = v;
                continue;
            }
            
            // A bracketed line that matches no known header is not treated as one. It falls
            // through and is handled as content of the current section.
            if(line.charAt(0) == '['){
                if(line.equals("[PROXY]")){
                    nowBlock = "proxy";
                    continue;
                }
                
                if(line.equals("[DNS]")){
                    nowBlock = "dns";
                    continue;
                }
                
                if(line.equals("[RULE]")){
                    nowBlock = "rule";
                    continue;
                }
                
                if(line.matches("\\[IPLIST::.+\\]")){
                    // 9 is the length of "[IPLIST::". The name is trimmed, so "[IPLIST:: x ]"
                    // looks up "x".
                    String name = line.substring(9, line.length() - 1);
                    name = name.trim();
                    if(name.length() == 0){
                        throw new ConfigFormatException(line);
                    }
                    // Returns null when no ip:: rule with this name was declared earlier. Lines in
                    // this section are then ignored.
                    rule = findIpList(name);
                    nowBlock = "iplist";
                    continue;
                }
                
                if(line.matches("\\[DOMAINLIST::.+\\]")){
                    // 13 is the length of "[DOMAINLIST::".
                    String name = line.substring(13, line.length() - 1);
                    name = name.trim();
                    if(name.length() == 0){
                        throw new ConfigFormatException(line);
                    }
                    rule = findDomainList(name);
                    nowBlock = "domainlist";
                    continue;
                }
                
                if(line.equals("[APP]")){
                    nowBlock = "app";
                    continue;
                }
            }
            
            // Before any section header nowBlock is empty, so non-header lines there match no case
            // and are ignored.
            switch(nowBlock){
                case "proxy":
                    p = line.indexOf('=');
                    if(p == -1){
                        throw new ConfigFormatException(line);
                    }
                    String k = line.substring(0, p);
                    k = k.trim();
                    p++;
                    String v = line.substring(p);
                    v = v.trim();
                    String auth = "origin";
                    String obfs = "plain";
                    String obfsParam = "";
                    // Without an auth suffix the defaults are origin, plain and an empty
                    // parameter. They pass the checks below.
                    p = v.indexOf("?auth=");
                    if(p != -1){
                        String s = v.substring(p + 1);
                        v = v.substring(0, p);
                        Matcher m = AUTH_PATTERN.matcher(s);
                        if(m.matches()){
                            auth = m.group(1);
                            obfs = m.group(2);
                            obfsParam = m.group(3);
                            obfsParam = obfsParam.trim();
                        }else{
                            throw new ConfigFormatException(line);
                        }
                    }
                    if(!auth.equals("origin") && !auth.equals("auth_sha1_v4") && !auth.equals("auth_aes128_md5") && !auth.equals("auth_aes128_sha1")){
                        throw new ConfigFormatException(line);
                    }
                    
                    if(!obfs.equals("plain") && !obfs.equals("http_simple") && !obfs.equals("http_post") && !obfs.equals("tls1.2_ticket_auth")){
                        throw new ConfigFormatException(line);
                    }
                    String hostOverride = null;
                    p = v.indexOf(",host=");
                    if(p != -1){
                        hostOverride = v.substring(p + 6);
                        v = v.substring(0, p);
                    }
                    Matcher m = PROXY_PATTERN.matcher(v);
                    if(m.matches()){
                        String method = m.group(1);
                        String password = m.group(2);
                        String ip = m.group(3);
                        String port = m.group(4);
                        // A "-auth" suffix is dropped before the method check, so "chacha20-auth"
                        // is stored as "chacha20".
                        if(method.endsWith("-auth")){
                            method = method.substring(0, method.length() - 5);
                        }
                        
                        if(!method.equals("salsa20") && !method.equals("chacha20") && !method.equals("chacha20-ietf") && !method.equals("rc4-md5") && !method.equals("none")){
                            throw new ConfigFormatException(line);
                        }
                        
                        // The server must be an IPv4 literal, not a host name. The port group is
                        // digits only and its range is not checked here.
                        if(isIpAddress(ip)){
                            ShadowsocksConfig sc = new ShadowsocksConfig();
                            sc.name = k;
                            sc.method = method;
                            sc.password = password;
                            sc.auth = auth;
                            sc.obfs = obfs;
                            sc.obfsParam = obfsParam;
                            sc.host = ip;
                            sc.port = port;
                            sc.hostOverride = hostOverride;
                            proxies.add(sc);
                        }else{
                            throw new ConfigFormatException(line);
                        }
                    }else{
                        throw new ConfigFormatException(line);
                    }
                    break;
                case "dns":
                    p = line.indexOf('=');
                    if(p == -1){
                        throw new ConfigFormatException(line);
                    }
                    k = line.substring(0, p);
                    k = k.trim();
                    p++;
                    v = line.substring(p);
                    v = v.trim();
                    // Any key starting with "DNS" defines a server, in the form "ip", "ip:port" or
                    // "ip[:port]@proxy", with port 53 by default. Other keys are checked against
                    // the four known settings, and unknown ones are ignored without error.
                    if(k.startsWith("DNS")){
                        String ip = null;
                        String port = "53";
                        String proxy = null;
                        p = v.indexOf('@');
                        if(p != -1){
                            ip = v.substring(0, p);
                            int p2 = ip.indexOf(':');
                            if(p2 != -1){
                                port = ip.substring(p2 + 1);
                                ip = ip.substring(0, p2);
                                if(!isPort(port)){
                                    throw new ConfigFormatException(line);
                                }
                            }
                            
                            if(!isIpAddress(ip)){
                                throw new ConfigFormatException(line);
                            }
                            
                            String proxyName = v.substring(p + 1);
                            // The proxy must already be declared in [PROXY], which the writer
                            // emits first.
                            if(hasProxy(proxyName)){
                                proxy = v.substring(p + 1);
                            }else{
                                throw new ConfigFormatException(line);
                            }
                        }else{
                            ip = v;
                            int p2 = ip.indexOf(':');
                            if(p2 != -1){
                                port = ip.substring(p2 + 1);
                                ip = ip.substring(0, p2);
                                if(!isPort(port)){
                                    throw new ConfigFormatException(line);
                                }
                            }
                            
                            if(!isIpAddress(ip)){
                                throw new ConfigFormatException(line);
                            }
                        }
                        
                        ServerAddress sa = new ServerAddress();
                        sa.name = k;
                        sa.host = ip;
                        sa.port = port;
                        sa.proxyName = proxy;
                        this.dns.servers.add(sa);
                    }else{
                        if(k.equals("black_ip")){
                            if(v.equals("1") || v.equals("0")){
                                this.dns.blackIp = v;
                            }else{
                                throw new ConfigFormatException(line);
                            }
                        }else if(k.equals("cache_time")){
                            if(isDigits(v)){
                                this.dns.cacheTime = v;
                            }else{
                                throw new ConfigFormatException(line);
                            }
                        }else if(k.equals("use_system_dns")){
                            if(v.equals("1") || v.equals("0")){
                                this.dns.useSystemDns = v;
                            }else{
                                throw new ConfigFormatException(line);
                            }
                        }else if(k.equals("prevent_dns_leak")){
                            if(v.equals("1") || v.equals("0")){
                                this.dns.preventDnsLeak = v;
                            }else{
                                throw new ConfigFormatException(line);
                            }
                        }
                    }
                    break;
                case "rule":
                    p = line.indexOf('=');
                    if(p == -1){
                        throw new ConfigFormatException(line);
                    }
                    k = line.substring(0, p);
                    k = k.trim();
                    p++;
                    v = line.substring(p);
                    v = v.trim();
                    // The default policy may name a proxy, so [PROXY] has to be parsed before
                    // [RULE].
                    if(k.equals("default")){
                        if(v.equals("notset") || v.equals("direct") || v.equals("block") || hasProxy(v)){
                            this.defaultPolicy = v;
                            break;
                        }
                        throw new ConfigFormatException(line);
                    }
                    
                    if(k.equals("udp_forward")){
                        if(v.equals("1") || v.equals("0")){
                            this.udpForward = v;
                            break;
                        }
                        throw new ConfigFormatException(line);
                    }
                    
                    String[] parts = v.split(",", 3);
                    if(parts.length < 2){
                        throw new ConfigFormatException(line);
                    }
                    String action = parts[0];
                    String priorityText = parts[1];
                    String note;
                    if(parts.length == 3){
                        note = parts[2];
                    }else{
                        note = null;
                    }
                    
                    if(!isDigits(priorityText)){
                        throw new ConfigFormatException(line);
                    }
                    
                    int priority = Integer.parseInt(priorityText);
                    // A note, when present, must be an http or https URL.
                    if(note != null && !isHttpUrl(note)){
                        throw new ConfigFormatException(line);
                    }
                    
                    // an imported list whose name is empty, padded or repeated would not be read back from the saved file
                    String listName = k.startsWith("ip::") ? k.substring(4) : k.startsWith("domain::") ? k.substring(8) : null;
                    if(validate && listName != null && (listName.isEmpty() || !listName.equals(listName.trim()) || hasRule(k.startsWith("ip::") ? 0 : 1, listName))){
                        throw new ConfigFormatException(line);
                    }
                    // A key with neither prefix passes the checks above and then adds nothing.
                    if(k.startsWith("ip::")){
                        if(action.equals("direct") || action.equals("block") || action.equals("disabled") || hasProxy(action)){
                            rule = new AccessRule();
                            rule.action = action;
                            rule.name = k.substring(4);
                            rule.subdomainMatching = 0;
                            rule.note = note;
                            rule.priority = priority;
                            // Only trusted content gets an item set here. Rules loaded from the
                            // saved file stay uninitialized until readRuleContent or
                            // saveDirtyRules fills them.
                            if(trustedContent){
                                rule.initItems();
                            }
                            ipRules.add(rule);
                        }else{
                            throw new ConfigFormatException(line);
                        }
                    }else if(k.startsWith("domain::")){
                        if(action.equals("direct") || action.equals("block") || action.equals("disabled") || hasProxy(action)){
                            rule = new AccessRule();
                            rule.action = action;
                            rule.name = k.substring("domain::".length());
                            rule.priority = priority;
                            rule.subdomainMatching = 1;
                            rule.note = note;
                            if(trustedContent){
                                rule.initItems();
                            }
                            domainRules.add(rule);
                        }else{
                            throw new ConfigFormatException(line);
                        }
                    }
                    
                    break;
                case "iplist":
                    // Without validation every line is taken as-is. Items are stored when content
                    // is trusted and only counted otherwise.
                    if(!validate){
                        if(rule != null){
                            if(trustedContent){
                                rule.addItem(line);
                            }else{
                                rule.itemCount++;
                            }
                        }
                    }else{
                        // Strict mode applies the same rules as isIpCidr: a bare IPv4 address, or
                        // one with a prefix length of 1–32. Anything else rejects the whole file.
                        p = line.indexOf('/');
                        if(p == -1){
                            if(isIpAddress(line)){
                                if(rule != null){
                                    if(trustedContent){
                                        rule.addItem(line);
                                    }else{
                                        rule.itemCount++;
                                    }
                                }
                            }else{
                                throw new ConfigFormatException(line);
                            }
                        }else{
                            if(isIpAddress(line.substring(0, p)) && isDigits(line.substring(p + 1))){
                                int cidr = Integer.parseInt(line.substring(p + 1));
                                if(cidr >= 1 && cidr <= 32){
                                    if(rule != null){
                                        if(trustedContent){
                                            rule.addItem(line);
                                        }else{
                                            rule.itemCount++;
                                        }
                                    }
                                }else{
                                    throw new ConfigFormatException(line);
                                }
                            }else{
                                throw new ConfigFormatException(line);
                            }
                        }
                    }
                    break;
                case "domainlist":
                    if(!validate){
                        if(rule != null){
                            if(trustedContent){
                                rule.addItem(line);
                            }else{
                                rule.itemCount++;
                            }
                        }
                    }else{
                        if(isDomain(line)){
                            if(rule != null){
                                if(trustedContent){
                                    rule.addItem(line);
                                }else{
                                    rule.itemCount++;
                                }
                            }
                        }else{
                            throw new ConfigFormatException(line);
                        }
                    }
                    break;
                case "app":
                    p = line.indexOf('=');
                    if(p == -1){
                        throw new ConfigFormatException(line);
                    }
                    k = line.substring(0, p);
                    k = k.trim();
                    p++;
                    v = line.substring(p);
                    v = v.trim();
                    if(!isDigits(k)){
                        throw new ConfigFormatException(line);
                    }
                    int uid = Integer.parseInt(k);
                    String label = null;
                    // uid 0 carries only the packed default levels. Other rows read
                    // "packed,label[,extra]", and any third part is ignored.
                    if(uid != 0){
                        parts = v.split(",", 3);
                        // Rows without a label, or with a blank label, are skipped silently
                        // instead of failing the file.
                        if(parts.length != 3 && parts.length != 2){
                            break;
                        }
                        if(parts[1].trim().equals("")){
                            break;
                        }
                        v = parts[0];
                        label = parts[1].trim();
                    }
                    if(!isDigits(v)){
                        throw new ConfigFormatException(line);
                    }
                    // Unpacked slot by slot from the highest level down, and level 0's mask of 0
                    // always matches. For example 228 (binary 11100100) gives {0,1,2,3}, and
                    // toBitmask turns that back into 228.
                    int packedFlags = Integer.parseInt(v);
                    int[] flags = new int[]{0, 0, 0, 0};
                    // for each of the four slots take the highest level whose bits are all set
                    for(int i = 0; i < 4; i++){
                        for(int x = 3; x >= 0; x--){
                            int bitMask = BIT_TABLE[i][x];
                            if((packedFlags & bitMask) == bitMask){
                                flags[i] = x;
                                break;
                            }
                        }
                    }
                    // uid 0 replaces defaultFlags. Any other uid goes through setAppRoute, which
                    // keeps an existing system-package label.
                    if(uid == 0){
                        this.defaultFlags = flags;
                    }else{
                        setAppRoute(uid, flags, label);
                    }
                    break;
            }
        }
    }
    
    /**
     * ruleType 0 searches ipRules and any other value searches domainRules. Names are matched
     * exactly, case-sensitive.
     */
    public final boolean hasRule(int ruleType, String name){
        if(ruleType == 0){
            for(AccessRule rule : ipRules){
                if(rule.name.equals(name)){
                    return true;
                }
            }
        }else{
            for(AccessRule rule : domainRules){
                if(rule.name.equals(name)){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * First IP rule with exactly this name, or null. parseConfig and saveDirtyRules use the null
     * to skip a list.
     */
    public final AccessRule findIpList(String name){
        for(AccessRule rule : ipRules){
            if(rule.name.equals(name)){
                return rule;
            }
        }
        return null;
    }
    
    public final AccessRule findDomainList(String name){
        for(AccessRule rule : domainRules){
            if(rule.name.equals(name)){
                return rule;
            }
        }
        return null;
    }
    
    /**
     * Exact-name lookup among the declared proxies. The parser calls it to accept a proxy name as
     * an action, default policy or DNS route.
     */
    public final boolean hasProxy(String name){
        for(ShadowsocksConfig cfg : proxies){
            if(cfg.name.equals(name)){
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Exact-name lookup among the DNS server entries, such as "DNS 1".
     */
    public final boolean hasDns(String name){
        for(ServerAddress addr : dns.servers){
            if(addr.name.equals(name)){
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * No validation, and list items are only counted. Rule bodies stay on disk until requested,
     * and parse errors still propagate. Any reader close failure is ignored.
     */
    public final void loadFromFile(String root) throws IOException, ConfigFormatException {
        if(fileName == null){
            return;
        }
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(new FileReader(root + File.separator + "conf" + File.separator + fileName));
            parseConfig(reader, false, false);
        }finally{
            if(reader != null){
                try{
                    reader.close();
                }catch(IOException e){
                }
            }
        }
    }
    
    /**
     * Sections are written in the order the parser needs: proxies before the DNS and rule lines
     * that name them, and rule declarations before their list sections. Every rule's orderedItems
     * must be loaded first, which saveToFile arranges through saveDirtyRules.
     */
    public final void writeConfig(BufferedWriter writer) throws IOException{
        writer.write("#name=" + name);
        writer.newLine();
        writer.write("[PROXY]");
        writer.newLine();
        for(Iterator<ShadowsocksConfig> i = proxies.iterator(); i.hasNext();){
            ConfigItem cfg = i.next();
            // Each proxy's toString supplies the text after "name=", which is what parseConfig
            // reads back.
            writer.write(cfg.name + "=" + cfg.toString());
            writer.newLine();
        }
        
        writer.write("[DNS]");
        writer.newLine();
        writer.write("black_ip=" + dns.blackIp);
        writer.newLine();
        writer.write("cache_time=" + dns.cacheTime);
        writer.newLine();
        writer.write("use_system_dns=" + dns.useSystemDns);
        writer.newLine();
        writer.write("prevent_dns_leak=" + dns.preventDnsLeak);
        writer.newLine();
        for(Iterator<ServerAddress> i = dns.servers.iterator(); i.hasNext();){
            ServerAddress address = i.next();
            writer.write(address.name + "=" + address.toString());
            writer.newLine();
        }
        
        writer.write("[RULE]");
        writer.newLine();
        writer.write("default=" + defaultPolicy);
        writer.newLine();
        writer.write("udp_forward=" + udpForward);
        writer.newLine();
        // These are the same lists, not copies, so sorting also reorders ipRules and domainRules
        // in memory.
        ArrayList<AccessRule> sortedIpRules = ipRules;
        Collections.sort(sortedIpRules, sorter);
        ArrayList<AccessRule> sortedDomainRules = domainRules;
        Collections.sort(sortedDomainRules, sorter);
        for(AccessRule rule : sortedIpRules){
            writer.write("ip::" + rule.name + "=" + rule.action + "," + rule.priority);
            if(rule.note != null){
                writer.write("," + rule.note);
            }
            writer.newLine();
        }
        
        for(AccessRule rule : sortedDomainRules){
            writer.write("domain::" + rule.name + "=" + rule.action + "," + rule.priority);
            if(rule.note != null){
                writer.write("," + rule.note);
            }
            writer.newLine();
        }
        
        for(AccessRule rule : sortedIpRules){
            writer.write("[IPLIST::" + rule.name + "]");
            writer.newLine();
            ArrayList<String> items = rule.orderedItems;
            for(String item : items){
                writer.write(item);
                writer.newLine();
            }
        }
        
        for(AccessRule rule : sortedDomainRules){
            writer.write("[DOMAINLIST::" + rule.name + "]");
            writer.newLine();
            ArrayList<String> items = rule.orderedItems;
            for(String item : items){
                writer.write(item);
                writer.newLine();
            }
        }
        
        writer.write("[APP]");
        writer.newLine();
        // uid 0 is written with the packed levels only and no label, matching the parser's uid 0
        // case. With the constructor's defaults this row is "0=85".
        writer.write("" + 0 + "=" + toBitmask(defaultFlags));
        writer.newLine();
        for(int i = 0; i < appRoutes.size(); i++){
            int uid = appRoutes.keyAt(i);
            LabeledIntArray lia = appRoutes.valueAt(i);
            int flag = toBitmask(lia.flags);
            // Written as "uid=packed,label". The parser skips rows whose label is blank, so an
            // entry without a label is lost on reload.
            writer.write("" + uid + "=" + flag + "," + lia.label);
            writer.newLine();
        }
        
        writer.flush();
    }
    
    /**
     * Before the config file is overwritten, reads from it every list whose items are not loaded,
     * so writeConfig has something to write. It does nothing when every rule is initialized. Each
     * rule is filled at most once, and lists with unknown names or already-loaded rules are
     * skipped.
     */
    public final synchronized void saveDirtyRules(String root) throws IOException {
        boolean changed = false;
        for(AccessRule rule : ipRules){
            if(!rule.isInitialized()){
                changed = true;
                break;
            }
        }
        
        if(!changed){
            for(AccessRule rule : domainRules){
                if(!rule.isInitialized()){
                    changed = true;
                    break;
                }
            }
        }
        
        if(!changed){
            return;
        }
        
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(new FileReader(root + File.separator + "conf" + File.separator + fileName));
            String line;
            
            String nowBlock = "";
            AccessRule rule = null;
            while((line = reader.readLine()) != null){
                if(line.charAt(0) == '['){
                    if(line.matches("\\[IPLIST::.+\\]")){
                        String name = line.substring(9, line.length() - 1);
                        name = name.trim();
                        if(name.length() == 0){
                            nowBlock = "";
                            continue;
                        }
                        rule = findIpList(name);
                        // Rules already in memory are skipped, so edits to them are not
                        // overwritten by the older copy on disk.
                        if(rule == null || rule.isInitialized()){
                            nowBlock = "";
                            continue;
                        }
                        rule.initItems();
                        nowBlock = "iplist";
                    }else if(line.matches("\\[DOMAINLIST::.+\\]")){
                        String name = line.substring(13, line.length() - 1);
                        name = name.trim();
                        if(name.length() == 0){
                            nowBlock = "";
                            continue;
                        }
                        rule = findDomainList(name);
                        if(rule == null || rule.isInitialized()){
                            nowBlock = "";
                            continue;
                        }
                        rule.initItems();
                        nowBlock = "domainlist";
                    }else{
                        nowBlock = "";
                    }
                    
                    continue;
                }
                
                switch(nowBlock){
                    case "iplist":
                        if(rule != null){
                            rule.appendItem(line);
                        }
                        break;
                    case "domainlist":
                        if(rule != null){
                            rule.appendItem(line);
                        }
                        break;
                }
            }
        }finally{
            if(reader != null){
                reader.close();
            }
        }
    }
    
    /**
     * An existing entry keeps its array: the new levels are copied into it, as many as that array
     * holds. A label belonging to a system package is kept, and any other label is replaced.
     */
    public final void setAppRoute(int uid, int[] flags, String label) {
        LabeledIntArray lia = appRoutes.get(uid);
        if (lia == null) {
            appRoutes.put(uid, new LabeledIntArray(flags, label));
        } else {
            System.arraycopy(flags, 0, lia.flags, 0, lia.flags.length);
            if(!Firewall.systemPackages.contains(lia.label)){
                lia.label = label;
            }
        }
    }

    /**
     * index picks one of the four slots and state is its level, 0–3, as packed by toBitmask. A
     * missing entry starts from resolveAppFlags defaults before the one slot is changed.
     */
    public final void setAppFlag(int uid, int index, int state, Firewall global, AppInfo info) {
        LabeledIntArray lia = appRoutes.get(uid);
        if (lia == null) {
            lia = new LabeledIntArray(resolveAppFlags(global, info), info.packageName);
            appRoutes.put(info.uid, lia);
        }
        lia.flags[index] = state;
        if(!Firewall.systemPackages.contains(lia.label)){
            lia.label = info.packageName;
        }
    }
    
    /**
     * The order matters: saveDirtyRules reads list bodies from the very file that the FileWriter
     * below truncates on opening. Writing first would lose every list that was never loaded.
     */
    public final void saveToFile(String root) throws IOException{
        if(fileName == null){
            return;
        }
        BufferedWriter writer = null;
        try{
            saveDirtyRules(root);
            writer = new BufferedWriter(new FileWriter(root + File.separator + "conf" + File.separator + fileName));
            writeConfig(writer);
        }finally{
            if(writer != null){
                writer.close();
            }
        }
    }
    
    /**
     * Builds the choice list for a route picker. For "dns" it is direct followed by each proxy
     * name. For other routes it is direct and block, then the proxies, with "disabled" added
     * unless the route is "default". When there are no proxies a single "proxy" entry takes their
     * place. With two proxies a plain rule route gets direct, block, p1, p2 and disabled.
     */
    public final ColoredSpinnerAdapter createRouteSpinner(Context context, final String route) {
        String[] values;
        if (route.equals("dns")) {
            ArrayList<ShadowsocksConfig> proxies = this.proxies;
            int i = 0;
            // Sizes are counted exactly: 2 means direct plus the "proxy" placeholder, and size+1
            // means direct plus each proxy.
            if (proxies.isEmpty()) {
                values = new String[2];
            } else {
                values = new String[proxies.size() + 1];
            }
            
            values[i] = "direct";
            i++;
            
            for (ShadowsocksConfig proxy : proxies) {
                values[i] = proxy.name;
                i++;
            }
            
            if (proxies.isEmpty()) {
                values[i] = "proxy";
                i++;
            }
        } else {
            ArrayList<ShadowsocksConfig> proxies = this.proxies;
            int i = 0;
            // "default" has no "disabled" choice. With no proxies its three slots hold direct,
            // block and proxy.
            if (route.equals("default")) {
                if (proxies.isEmpty()) {
                    values = new String[3];
                } else {
                    values = new String[proxies.size() + 2];
                }
            } else {
                if (proxies.isEmpty()) {
                    values = new String[4];
                } else {
                    values = new String[proxies.size() + 3];
                }
            }
            
            values[i] = "direct";
            i++;
            
            values[i] = "block";
            i++;
            
            for (ShadowsocksConfig proxy : proxies) {
                values[i] = proxy.name;
                i++;
            }
            
            if (proxies.isEmpty()) {
                values[i] = "proxy";
                i++;
            }
            
            if (!route.equals("default")) {
                values[i] = "disabled";
                i++;
            }
        }
        
        int textViewResourceId;
        // The default route gets its own layout. The dropdown rows use the platform's simple item
        // layout for every route.
        if(route.equals("default")){
            textViewResourceId = R.layout.default_route_spinner;
        }else{
            textViewResourceId = R.layout.spinner;
        }
        ColoredSpinnerAdapter adapter = new ColoredSpinnerAdapter(this, context, textViewResourceId, values, route);
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        return adapter;
    }
    
    /**
     * Returns the stored array itself, so a caller's change to it alters this config. Returns null
     * for a uid with no entry, not the default levels.
     */
    public final int[] getAppFlags(int uid){
        LabeledIntArray lia = appRoutes.get(uid);
        if(lia == null){
            return null;
        }
        return lia.flags;
    }
    
    /**
     * Packs four 0–3 levels into one int, two bits per slot. For example {1,1,1,1} gives 1|4|16|64
     * = 85 and {0,1,2,3} gives 0|4|32|192 = 228. null yields 0. Levels outside 0–3, or fewer than
     * four slots, index past BIT_TABLE.
     */
    public static int toBitmask(int[] flags) {
        if (flags == null) {
            return 0;
        }
        int bitmask = 0;
        
        for (int i = 0; i < 4; i++) {
            int index = flags[i];
            bitmask |= BIT_TABLE[i][index];
        }
        
        return bitmask;
    }
    
    /**
     * Writes the decrypted bundled IP list to conf/default_ips.conf, but only when that file is
     * missing or empty. Errors are swallowed, so a failed copy that leaves an empty file is tried
     * again on the next call. The conf directory must already exist.
     */
    public static void copyDefaultIps(Context context){
        String root = context.getFilesDir().getAbsolutePath();
        String path = root + "/conf/" + "default_ips.conf";
        File ips = new File(root + "/conf/" + "default_ips.conf");
        InputStream fs;
        if(!ips.exists() || ips.length() == 0){
            String key = Firewall.decode(new byte[]{});
            OutputStream tmp = null;
            CipherInputStream cs = null;
            fs = null;
            try{
                // the bundled list is stored DES-encrypted in the assets
                IvParameterSpec iv = new IvParameterSpec(new byte[]{
                    1, 2, 3, 4, 5, 6, 7, 8
                });
                SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "DES");
                Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, skey, iv);
                fs = context.getAssets().open("default_ips.txt");
                tmp = new FileOutputStream(path);
                cs = new CipherInputStream(fs, c);
                byte[] buffer = new byte[1024];
                int count = 0;
                // Copies in 1 KB chunks until read returns -1 at end of stream.
                while((count = cs.read(buffer)) > 0){
                    tmp.write(buffer, 0, count);
                }
                tmp.flush();
            }catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalArgumentException ignored){
            }catch(IOException e){
            }finally{
                if(tmp != null){
                    try{
                        tmp.close();
                    }catch(IOException e){
                    }
                }
                
                if(cs != null){
                    try{
                        cs.close();
                    }catch(IOException e){
                    }
                }
                
                if(fs != null){
                    try{
                        fs.close();
                    }catch(IOException e){
                    }
                }
            }
        }
    }
    
    static{
        // Created once when the class loads and shared through HTTP_CLIENT.
        HTTP_CLIENT = new OkHttpClient();
    }
}
