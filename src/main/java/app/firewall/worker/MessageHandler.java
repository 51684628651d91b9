/*
 * Routes every Message through one handler whose mode, fixed at construction, picks the branch,
 * while target holds the object that branch works on: a download dispatcher with its bitmap cache,
 * a set of latency counters, an activity, a broadcast registry, a weak reference to a dialog, or
 * the firewall service. Each branch casts target to its own type, so a handler must be built with
 * the mode that matches the object it is given. Several branches pass unknown what codes to
 * Handler's default handling or repost them to AppContext.mainHandler. The firewall branch builds,
 * starts, updates and tears down the VPN tunnel and records whether it is on in shared
 * preferences.
 */
package app.firewall.worker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.support.ActivityBase;
import app.broadcast.BroadcastRegistry;
import app.broadcast.ReceiverEntry;
import app.model.PendingBroadcast;
import app.service.ServiceState;
import app.ui.LogReader;
import app.ui.RuleConfig;
import app.ui.ShadowsocksConfig;

import co.torverel.firewall.Firewall;
import co.torverel.firewall.FirewallService;
import co.torverel.firewall.SetInactiveService;
import co.torverel.firewall.VpnControlActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Future;

public final class MessageHandler extends Handler {
    /**
     * Selects the branch: 0 download cache, 1 latency counters, 2 activity, 3 broadcast delivery,
     * 4 dialog buttons, and any other value the firewall service; final, so one instance never
     * changes role.
     */
    public final int mode;
    /**
     * Object the selected branch casts and works on; its runtime type must match mode or the first
     * message throws ClassCastException.
     */
    public Object target;

    /**
     * Binds to the calling thread's Looper in dialog mode with target still null, so target must
     * be set to a WeakReference to a DialogInterface before a button message is handled.
     */
    public MessageHandler() {
        super();
        mode = 4;
    }

    /**
     * Same fields as the (target, looper, mode) constructor; only the argument order differs.
     */
    public MessageHandler(Looper looper, Object target, int mode) {
        super(looper);
        this.mode = mode;
        this.target = target;
    }

    public MessageHandler(Object target, Looper looper, int mode) {
        super(looper);
        this.mode = mode;
        this.target = target;
    }

    /**
     * Activity mode on the calling thread's Looper, which must therefore have one when this runs.
     */
    public MessageHandler(ActivityBase activity) {
        super();
        mode = 2;
        target = activity;
    }

    // The mode decides which kind of target this handler serves.
    @Override
    public final void handleMessage(Message message) {
        switch (mode) {
            case 0:
                handleCacheMessage(message);
                return;
            case 1:
                latencyMessage(message);
                return;
            case 2:
                activityMessage(message);
                return;
            case 3:
                dispatchBroadcasts(message);
                return;
            case 4:
                confirmDialog(message);
                return;
            // Any mode outside 0 to 4, for example 5, reaches the firewall branch.
            default:
                firewallMessage(message);
                return;
        }
    }

    /**
     * Only what 1 is handled: the pending queue is drained under the registry's receivers lock,
     * and onReceive is called after the lock is released, so a receiver may queue further
     * broadcasts; the outer loop picks those up and returns only once it finds the queue empty.
     */
    private void dispatchBroadcasts(Message msg) {
        if (msg.what != 1) {
            super.handleMessage(msg);
            return;
        }
        BroadcastRegistry registry = (BroadcastRegistry) target;
        while (true) {
            int count;
            PendingBroadcast[] broadcasts;
            // The lock is the receivers collection, not the pending list, so code that adds to
            // pendingBroadcasts has to hold the same monitor.
            synchronized (registry.receivers) {
                count = registry.pendingBroadcasts.size();
                if (count <= 0) {
                    return;
                }
                // The array is sized from the count read under the lock, so the copy and the clear
                // see the same entries.
                broadcasts = new PendingBroadcast[count];
                registry.pendingBroadcasts.toArray(broadcasts);
                registry.pendingBroadcasts.clear();
            }
            for (int i = 0; i < count; i++) {
                PendingBroadcast broadcast = broadcasts[i];
                for (int j = 0; j < broadcast.receivers.size(); j++) {
                    ReceiverEntry entry = broadcast.receivers.get(j);
                    entry.receiver.onReceive(registry.context, broadcast.intent);
                }
            }
        }
    }

    private void confirmDialog(Message message) {
        int what = message.what;
        // Button ids are -3, -2 and -1; the listener travels in obj and the dialog is read from
        // the weak reference, which yields null once the dialog has been collected.
        if (what == DialogInterface.BUTTON_NEUTRAL || what == DialogInterface.BUTTON_NEGATIVE || what == DialogInterface.BUTTON_POSITIVE) {
            DialogInterface.OnClickListener clickListener = (DialogInterface.OnClickListener) message.obj;
            DialogInterface dialog = (DialogInterface) ((WeakReference<?>) target).get();
            clickListener.onClick(dialog, message.what);
        } else if (what == 1) {
            DialogInterface dialog = (DialogInterface) message.obj;
            dialog.dismiss();
        }
    }

    private void activityMessage(Message message) {
        int what = message.what;
        ActivityBase activity = (ActivityBase) target;
        // what 1 restarts the activity only while running is set, so a message that arrives after
        // the activity stops has no effect.
        if (what == 1) {
            if (activity.running) {
                activity.restart(false);
            }
        } else if (what != 2) {
            super.handleMessage(message);
        } else {
            // what 2 clears pending and keeps executing true only for the duration of
            // applyState(5, false), then commits the state.
            ServiceState state = activity.controller.host.manager;
            state.pending = false;
            state.executing = true;
            state.applyState(5, false);
            state.executing = false;
            activity.controller.host.manager.commit();
        }
    }

    private void latencyMessage(Message message) {
        int what = message.what;
        LatencyStats stats = (LatencyStats) target;
        // Counters for finished (0) and missed (1) events; the averages below use integer
        // division, e.g. delays 10 and 15 give totalDelay 25, delaySamples 2 and averageDelay 12.
        if (what == 0) {
            stats.finishCount++;
        } else if (what == 1) {
            stats.missCount += 1L;
        } else if (what == 2) {
            int delay = message.arg1;
            stats.delaySamples++;
            long total = stats.totalDelay + delay;
            stats.totalDelay = total;
            stats.averageDelay = total / stats.delaySamples;
        } else if (what == 3) {
            int size = message.arg1;
            stats.sizeSamples++;
            long total = stats.totalSize + size;
            stats.totalSize = total;
            stats.averageSize = total / stats.sizeSamples;
        } else if (what != 4) {
            // Codes other than 0 to 4 are handed to the main thread wrapped in a DispatchRunnable
            // of kind 1.
            AppContext.mainHandler.post(new DispatchRunnable(1, message));
        } else {
            // what 4 carries the round-trip time as a Long in obj, unboxed in the addition, so a
            // null obj throws.
            Long rttMs = (Long) message.obj;
            stats.rttSamples++;
            long total = stats.totalRtt + rttMs;
            stats.totalRtt = total;
            stats.averageRtt = total / stats.rttSamples;
        }
    }

    private void handleCacheMessage(Message message) {
        boolean canRetry;
        DownloadDispatcher dispatcher;
        int what = message.what;
        NetworkInfo networkInfo = null;
        ArrayList<DownloadRequest> pending = null;
        boolean retry = false;
        switch (what) {
            // Submits the request to the dispatcher with the second argument true.
            case 1: {
                DownloadRequest request = (DownloadRequest) message.obj;
                ((DownloadDispatcher) target).process(request, true);
                return;
            }
            // Cancels one request: it is detached from its running task, the task is dropped once
            // nothing is left on it, and the request is removed from the waiting map when its tag
            // is paused and from the pending map.
            case 2: {
                DownloadRequest request = (DownloadRequest) message.obj;
                dispatcher = (DownloadDispatcher) target;
                String key = request.key;
                DownloadTask task = dispatcher.activeTasks.get(key);
                if (task != null) {
                    task.detachRequest(request);
                    if (task.isFinished()) {
                        dispatcher.activeTasks.remove(key);
                        // getClass() on the field throws NullPointerException when it is null, so
                        // these calls act as null checks.
                        request.target.getClass();
                    }
                }
                if (dispatcher.pausedTags.contains(request.tag)) {
                    dispatcher.waitingRequests.remove(request.getKey());
                    request.target.getClass();
                }
                DownloadRequest pendingRemoved = dispatcher.pendingRequests.remove(request.getKey());
                if (pendingRemoved != null) {
                    pendingRemoved.target.getClass();
                    return;
                }
                return;
            }
            case 3:
            default:
                // Code 3 and all unknown codes are reposted to the main thread as a
                // DispatchRunnable of kind 0.
                AppContext.mainHandler.post(new DispatchRunnable(0, message));
                return;
            // Completed task: its bitmap enters the memory cache, then the task leaves activeTasks
            // and onComplete runs.
            case 4: {
                DownloadTask task = (DownloadTask) message.obj;
                dispatcher = (DownloadDispatcher) target;
                dispatcher.getClass();
                task.getClass();
                MemoryCache cache = dispatcher.cache;
                String key = task.key;
                Bitmap bitmap = task.bitmap;
                cache.getClass();
                if (key == null || bitmap == null) {
                    throw new NullPointerException("key == null || bitmap == null");
                }
                synchronized (cache) {
                    // Size is adjusted by the difference: a 400-byte bitmap replacing a 300-byte
                    // one under the same key adds 400 and subtracts 300, a net 100.
                    cache.size += BitmapUtil.getSize(bitmap);
                    Bitmap previous = cache.map.put(key, bitmap);
                    if (previous != null) {
                        cache.size -= BitmapUtil.getSize(previous);
                    }
                }
                // Trimming runs after the synchronized block, so the cache may briefly exceed
                // maxSize.
                cache.trimToSize(cache.maxSize);
                dispatcher.activeTasks.remove(task.key);
                dispatcher.onComplete(task);
                task.owner.getClass();
                return;
            }
            // Retry decision for a failed attempt; a task whose future was cancelled is left
            // alone, and once the executor is shut down the task is finished with no retry.
            case 5: {
                DownloadTask task = (DownloadTask) message.obj;
                dispatcher = (DownloadDispatcher) target;
                Future future = task.future;
                if (future != null) {
                    if (future.isCancelled()) {
                        return;
                    }
                }
                if (dispatcher.executor.isShutdown()) {
                    dispatcher.finish(task, false);
                    return;
                }
                // Network state is read only when checkNetwork is on; otherwise networkInfo stays
                // null and connected is 0.
                if (dispatcher.checkNetwork) {
                    networkInfo = ((ConnectivityManager) dispatcher.context.getSystemService("connectivity")).getActiveNetworkInfo();
                }
                int connected = (networkInfo != null && networkInfo.isConnected()) ? 1 : 0;
                // Each attempt uses up one retry: with retryCount 1 it drops to 0 and shouldRetry
                // decides; on the next failure canRetry is false outright.
                if (task.retryCount > 0) {
                    task.retryCount--;
                    canRetry = task.retryPolicy.shouldRetry(networkInfo);
                } else {
                    canRetry = false;
                }
                RetryPolicy policy = task.retryPolicy;
                policy.getClass();
                boolean isNetwork = policy instanceof NetworkRetryPolicy;
                // Out of retries: the task is finished, and it is rescheduled only when network
                // checks are on and the policy is a NetworkRetryPolicy.
                if (!canRetry) {
                    if (dispatcher.checkNetwork && isNetwork) {
                        retry = true;
                    }
                    dispatcher.finish(task, retry);
                    if (retry) {
                        dispatcher.scheduleRetry(task);
                        return;
                    }
                    return;
                } else if (dispatcher.checkNetwork && connected == 0) {
                    dispatcher.finish(task, isNetwork);
                    if (isNetwork) {
                        dispatcher.scheduleRetry(task);
                        return;
                    }
                    return;
                } else {
                    task.owner.getClass();
                    // Bit 1 of flags is set for a ResponseHandler before resubmission; the stored
                    // future is what the cancellation check above reads on a later failure.
                    if (task.responseHandler instanceof ResponseHandler) {
                        task.flags |= 1;
                    }
                    task.future = dispatcher.executor.submit(task);
                    return;
                }
            }
            case 6: {
                DownloadTask failed = (DownloadTask) message.obj;
                dispatcher = (DownloadDispatcher) target;
                // Finishes the task with retry false.
                dispatcher.finish(failed, false);
                return;
            }
            case 7: {
                dispatcher = (DownloadDispatcher) target;
                // Hands the whole deferred batch to resultHandler as message 8, even when the
                // batch is empty, and empties the deferred list first so a task is not handed over
                // twice.
                ArrayList<DownloadTask> tasks = new ArrayList<>(dispatcher.deferredTasks);
                dispatcher.deferredTasks.clear();
                Handler handler = dispatcher.resultHandler;
                handler.sendMessage(handler.obtainMessage(8, tasks));
                if (tasks.isEmpty()) {
                    return;
                }
                tasks.get(0).owner.getClass();
                return;
            }
            case 9: {
                // Network change: when NetworkStates.isAvailable(executor) holds, the connection
                // is mapped to a level and passed to replaceData, e.g. GPRS or EDGE 1, UMTS, CDMA
                // or EVDO 2, WiFi, WiMAX or Ethernet 4, and disconnected, unknown types or other
                // mobile subtypes 3.
                NetworkInfo info = (NetworkInfo) message.obj;
                dispatcher = (DownloadDispatcher) target;
                NetworkStateListener stateListener = dispatcher.executor;
                if (NetworkStates.isAvailable(stateListener)) {
                    boolean connected = info != null && info.isConnectedOrConnecting();
                    int state;
                    if (!connected) {
                        state = 3;
                    } else {
                        int type = info.getType();
                        if (type != ConnectivityManager.TYPE_MOBILE) {
                            state = type != ConnectivityManager.TYPE_WIFI && type != ConnectivityManager.TYPE_WIMAX && type != ConnectivityManager.TYPE_ETHERNET ? 3 : 4;
                        } else {
                            // Mobile networks: the level follows the radio subtype
                            switch (info.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                    state = 1;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    state = 2;
                                    break;
                                default:
                                    state = 3;
                                    break;
                            }
                        }
                    }
                    stateListener.replaceData(state);
                }
                // Once connected, every request parked in pendingRequests is removed and replayed
                // through process with the second argument false.
                if (info != null && info.isConnected() && !dispatcher.pendingRequests.isEmpty()) {
                    Iterator<DownloadRequest> itr = dispatcher.pendingRequests.values().iterator();
                    while (itr.hasNext()) {
                        DownloadRequest req = itr.next();
                        itr.remove();
                        req.target.getClass();
                        dispatcher.process(req, false);
                    }
                    return;
                }
                return;
            }
            case 10: {
                dispatcher = (DownloadDispatcher) target;
                dispatcher.getClass();
                return;
            }
            // Pauses a tag; a tag already in pausedTags returns at once, so repeating the message
            // has no further effect.
            case 11: {
                Object paused = message.obj;
                dispatcher = (DownloadDispatcher) target;
                if (!dispatcher.pausedTags.add(paused)) {
                    return;
                }
                Iterator<DownloadTask> itr = dispatcher.activeTasks.values().iterator();
                while (itr.hasNext()) {
                    DownloadTask task = itr.next();
                    task.owner.getClass();
                    DownloadRequest req = task.request;
                    ArrayList<DownloadRequest> multi = task.requests;
                    boolean hasMulti = multi != null && !multi.isEmpty();
                    // Tasks with neither a single request nor a request list are skipped;
                    // otherwise matching requests move to waitingRequests and a task left with
                    // nothing attached is dropped.
                    if (req != null || hasMulti) {
                        if (req != null && req.tag.equals(paused)) {
                            task.detachRequest(req);
                            dispatcher.waitingRequests.put(req.getKey(), req);
                        }
                        if (hasMulti) {
                            // The list is walked from the end so indices stay valid if
                            // detachRequest removes entries from it.
                            for (int i = multi.size() - 1; i >= 0; i--) {
                                DownloadRequest multiReq = multi.get(i);
                                if (multiReq.tag.equals(paused)) {
                                    task.detachRequest(multiReq);
                                    dispatcher.waitingRequests.put(multiReq.getKey(), multiReq);
                                }
                            }
                        }
                        if (task.isFinished()) {
                            itr.remove();
                        }
                    }
                }
                return;
            }
            // Resumes a tag: requests waiting under it are collected and sent to resultHandler as
            // message 13, only when at least one exists; a tag that was not paused returns at
            // once.
            case 12: {
                Object resumed = message.obj;
                dispatcher = (DownloadDispatcher) target;
                if (!dispatcher.pausedTags.remove(resumed)) {
                    return;
                }
                Iterator<DownloadRequest> itr = dispatcher.waitingRequests.values().iterator();
                while (itr.hasNext()) {
                    DownloadRequest entry = itr.next();
                    if (entry.tag.equals(resumed)) {
                        if (pending == null) {
                            pending = new ArrayList<>();
                        }
                        pending.add(entry);
                        itr.remove();
                    }
                }
                if (pending != null) {
                    Handler handler = dispatcher.resultHandler;
                    handler.sendMessage(handler.obtainMessage(13, pending));
                    return;
                }
                return;
            }
        }
    }

    /**
     * Firewall branch; the tunnel's state lives in firewall.status, 1 while the VPN runs and 0
     * otherwise, and most codes check it before touching the tunnel.
     */
    private void firewallMessage(Message message) {
        FirewallService service = (FirewallService) target;
        ParcelFileDescriptor tunFd = service.tunInterface;
        if (tunFd != null) {
            tunFd.getFd();
            int what = message.what;
            int state = FirewallService.DEFAULT_STATE;
        }
        int what = message.what;
        // what 61 pushes the UDP forwarding setting to the running tunnel: a ruleStore value of
        // "1" passes 1 and any other value passes 0.
        if (what == 61) {
            if (((FirewallService) target).firewall.status == 1 && ((FirewallService) target).firewall.ruleStore != null) {
                FirewallService.applyUdpForward(service, ((FirewallService) target).firewall.ruleStore.udpForward.equals("1") ? 1 : 0);
            }
            return;
        }
        switch (what) {
            // Stop: status goes to 0 before teardown, and the native side is stopped before the
            // descriptor is closed; an IOException is swallowed, but the empty state broadcast and
            // vpn_enable false are still written.
            case 0: {
                ((FirewallService) target).firewall.status = 0;
                if (service.tunInterface != null) {
                    try {
                        FirewallService.stopTunnel(service);
                        ((FirewallService) target).tunInterface.close();
                        ((FirewallService) target).tunInterface = null;
                    } catch (IOException e) {
                        int state = FirewallService.DEFAULT_STATE;
                        e.toString();
                        Log.getStackTraceString(e);
                    }
                }
                ((FirewallService) target).broadcastVpnState("");
                ((FirewallService) target).getSharedPreferences("aabb", Context.MODE_PRIVATE).edit().putBoolean("vpn_enable", false).apply();
                return;
            }
            case 1: {
                // Start; with an interface already open, a message without first_stop returns
                // unchanged, while first_stop true tears that interface down before building a new
                // one.
                boolean firstStop = message.getData().getBoolean("first_stop");
                if (service.tunInterface != null) {
                    if (firstStop) {
                        try {
                            FirewallService.stopTunnel(service);
                            ((FirewallService) target).tunInterface.close();
                            ((FirewallService) target).tunInterface = null;
                        } catch (IOException e) {
                            int state = FirewallService.DEFAULT_STATE;
                            e.toString();
                            Log.getStackTraceString(e);
                        }
                    } else {
                        return;
                    }
                }
                ((FirewallService) target).firewall.status = 1;
                // Tapping the VPN's system entry opens VpnControlActivity; FLAG_IMMUTABLE keeps
                // the intent from being altered by its receiver.
                PendingIntent pendingIntent = PendingIntent.getActivity(((FirewallService) target).getApplicationContext(), 33,
                        new Intent(((FirewallService) target).getApplicationContext(), VpnControlActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                SharedPreferences prefs = ((FirewallService) target).getSharedPreferences("aabb", Context.MODE_PRIVATE);
                // prevent_ipv6 defaults to true, adding the :: route so IPv6 traffic also enters
                // the tunnel rather than bypassing it.
                boolean preventIpv6 = prefs.getBoolean("prevent_ipv6", true);
                // The stored set is copied before use; each whitelisted package is excluded from
                // the VPN, and a package that is not installed is skipped.
                Set<String> whitelistSet = prefs.getStringSet("apps_whitelist", new HashSet<>());
                HashSet<String> whitelist = new HashSet<>(whitelistSet);
                FirewallService.Builder builder = ((FirewallService) target).new Builder();
                builder.setMtu(1500);
                builder.setSession("Packet Guard");
                builder.addAddress("10.8.0.1", 24);
                builder.addDnsServer("1.2.3.4");
                builder.addRoute("0.0.0.0", 0);
                if (preventIpv6) {
                    builder.addRoute("::", 0);
                }
                for (String pkg : whitelist) {
                    try {
                        builder.addDisallowedApplication(pkg);
                    } catch (PackageManager.NameNotFoundException e) {
                        int state = FirewallService.DEFAULT_STATE;
                        e.toString();
                    }
                }
                builder.setConfigureIntent(pendingIntent);
                // An establish() that throws ends the start with status 0 and an empty state
                // broadcast.
                try {
                    ((FirewallService) target).tunInterface = builder.establish();
                } catch (IllegalStateException e) {
                    ((FirewallService) target).firewall.status = 0;
                    ((FirewallService) target).broadcastVpnState("");
                    return;
                } catch (IllegalArgumentException e) {
                    ((FirewallService) target).firewall.status = 0;
                    ((FirewallService) target).broadcastVpnState("");
                    return;
                }
                FirewallService establishService = (FirewallService) target;
                // One more attempt after a short pause if the interface was not established
                if (establishService.tunInterface == null) {
                    establishService.firewall.status = 0;
                    try {
                        // The second attempt repeats the same builder settings, and a second null
                        // interface ends the start the same way.
                        Thread.sleep(300L);
                    } catch (InterruptedException ignored) {
                    }
                    ((FirewallService) target).firewall.status = 1;
                    FirewallService.Builder retryBuilder = ((FirewallService) target).new Builder();
                    retryBuilder.setMtu(1500);
                    retryBuilder.setSession("Packet Guard");
                    retryBuilder.addAddress("10.8.0.1", 24);
                    retryBuilder.addDnsServer("1.2.3.4");
                    retryBuilder.addRoute("0.0.0.0", 0);
                    if (preventIpv6) {
                        retryBuilder.addRoute("::", 0);
                    }
                    for (String pkg : whitelist) {
                        try {
                            retryBuilder.addDisallowedApplication(pkg);
                        } catch (PackageManager.NameNotFoundException e) {
                            int state = FirewallService.DEFAULT_STATE;
                            e.toString();
                        }
                    }
                    retryBuilder.setConfigureIntent(pendingIntent);
                    try {
                        ((FirewallService) target).tunInterface = retryBuilder.establish();
                    } catch (IllegalStateException e) {
                        ((FirewallService) target).firewall.status = 0;
                        ((FirewallService) target).broadcastVpnState("");
                        return;
                    } catch (IllegalArgumentException e) {
                        ((FirewallService) target).firewall.status = 0;
                        ((FirewallService) target).broadcastVpnState("");
                        return;
                    }
                    FirewallService retryService = (FirewallService) target;
                    if (retryService.tunInterface == null) {
                        retryService.firewall.status = 0;
                        ((FirewallService) target).broadcastVpnState("");
                        return;
                    }
                }
                ((FirewallService) target).tunInterface.getFd();
                if (((FirewallService) target).firewall.ruleStore == null) {
                    RuleConfig.loadConfig(((FirewallService) target).getApplicationContext());
                }
                if (((FirewallService) target).firewall.ruleStore != null) {
                    boolean dnsUpdated = false;
                    for (ShadowsocksConfig proxy : ((FirewallService) target).firewall.ruleStore.proxies) {
                        String hostOverride = proxy.hostOverride;
                        if (hostOverride != null) {
                            try {
                                String resolved = InetAddress.getByName(hostOverride).getHostAddress();
                                if (!resolved.equals(proxy.host)) {
                                    proxy.host = resolved;
                                    dnsUpdated = true;
                                }
                            } catch (UnknownHostException ignored) {
                            }
                        }
                    }
                    if (dnsUpdated) {
                        try {
                            ((FirewallService) target).firewall.ruleStore.saveToFile(((FirewallService) target).getFilesDir().getAbsolutePath());
                        } catch (IOException e) {
                            int state = FirewallService.DEFAULT_STATE;
                            e.getMessage();
                        }
                    }
                }
                int flags = ((FirewallService) target).firewall.getNetworkType();
                int screenState = ((FirewallService) target).isScreenOn();
                FirewallService startService = (FirewallService) target;
                // Starts the native side with the descriptor, files directory, network type and
                // screen state; any nonzero result marks the start failed and closes the
                // interface.
                int startResult = FirewallService.startTunnel(startService, startService.tunInterface.getFd(), ((FirewallService) target).getFilesDir().getAbsolutePath(), flags, screenState);
                if (startResult != 0) {
                    ((FirewallService) target).firewall.status = 0;
                    ((FirewallService) target).broadcastVpnState("");
                    try {
                        ((FirewallService) target).tunInterface.close();
                        ((FirewallService) target).tunInterface = null;
                    } catch (IOException e) {
                        int state = FirewallService.DEFAULT_STATE;
                        e.toString();
                        Log.getStackTraceString(e);
                    }
                    return;
                }
                ((FirewallService) target).broadcastVpnState("vpn_success");
                ((FirewallService) target).getSharedPreferences("aabb", Context.MODE_PRIVATE).edit().putBoolean("vpn_enable", true).apply();
                return;
            }
            case 2: {
                // Screen change: the tunnel is updated only while status is 1; the screen state is
                // read either way.
                int screenState = ((FirewallService) target).isScreenOn();
                if (((FirewallService) target).firewall.status == 1) {
                    int flags = ((FirewallService) target).firewall.getNetworkType();
                    FirewallService.updateState((FirewallService) target, flags, screenState);
                }
                if (screenState != 0) {
                    int state = FirewallService.DEFAULT_STATE;
                    return;
                }
                return;
            }
            case 3: {
                // Pushes the current network type and screen state to the running tunnel.
                if (((FirewallService) target).firewall.status == 1) {
                    int flags = ((FirewallService) target).firewall.getNetworkType();
                    int screenState = ((FirewallService) target).isScreenOn();
                    FirewallService.refreshState((FirewallService) target, flags, screenState);
                    return;
                }
                return;
            }
            case 4: {
                // Writes the rule store to the files directory; a save error is dropped.
                if (((FirewallService) target).firewall.ruleStore != null) {
                    try {
                        ((FirewallService) target).firewall.ruleStore.saveToFile(((FirewallService) target).getFilesDir().getAbsolutePath());
                    } catch (IOException e) {
                        int state = FirewallService.DEFAULT_STATE;
                        e.getMessage();
                    }
                }
                return;
            }
            case 5: {
                // Sync (5) and reset (6) act only while status is 1.
                if (((FirewallService) target).firewall.status == 1) {
                    FirewallService.syncTunnel((FirewallService) target);
                }
                return;
            }
            case 6: {
                if (((FirewallService) target).firewall.status == 1) {
                    FirewallService.resetTunnel((FirewallService) target);
                    return;
                }
                return;
            }
            default:
                switch (what) {
                    case 7: {
                        // SetInactiveService does the "set-inactive" work with the lists the message carries
                        Intent inactive = new Intent(service, SetInactiveService.class).setAction("set-inactive");
                        inactive.putExtras(message.getData());
                        service.startService(inactive);
                        return;
                    }
                    case 10: {
                        // Only runs when the application is debuggable
                        if ((((FirewallService) target).getApplicationInfo().flags & 2) != 0) {
                            int flags = ((FirewallService) target).getApplicationInfo().flags;
                            try {
                                Class<?> reflected = Class.forName(Firewall.decode(new byte[0]));
                                reflected.getMethod(Firewall.decode(new byte[0]), int.class).invoke(reflected, reflected.getMethod(Firewall.decode(new byte[0])).invoke(reflected));
                            } catch (Exception e) {
                                int state = FirewallService.DEFAULT_STATE;
                            }
                        }
                        return;
                    }
                    case 11: {
                        try {
                            // Calls a no-argument method on the service, then a (String, int)
                            // method on its result, reads an array field from that, and compares
                            // the array length and a number from its first element against a
                            // decoded value; a mismatch runs the same reflective call as code 10,
                            // and any exception just returns.
                            Object invoked = ((FirewallService) target).getClass().getMethod(Firewall.decode(new byte[0])).invoke(((FirewallService) target));
                            Object nested = invoked.getClass().getMethod(Firewall.decode(new byte[0]), String.class, int.class).invoke(invoked, Firewall.decode(new byte[0]), Integer.valueOf(0x40));
                            Object[] elements = (Object[]) nested.getClass().getField(Firewall.decode(new byte[0])).get(nested);
                            int number = ((Integer) elements[0].getClass().getMethod(Firewall.decode(new byte[0])).invoke(elements[0])).intValue();
                            if (elements.length != 1 || number != Integer.parseInt(Firewall.decode(new byte[0]))) {
                                Class<?> reflected = Class.forName(Firewall.decode(new byte[0]));
                                reflected.getMethod(Firewall.decode(new byte[0]), int.class).invoke(reflected, reflected.getMethod(Firewall.decode(new byte[0])).invoke(reflected));
                            }
                            return;
                        } catch (Exception e) {
                            int state = FirewallService.DEFAULT_STATE;
                            return;
                        }
                    }
                    case 12: {
                        // Reload (12) and release (13) run regardless of status.
                        FirewallService.reloadTunnel(service);
                        return;
                    }
                    case 13: {
                        FirewallService.releaseTunnel(service);
                        return;
                    }
                    case 14: {
                        if (service.firewall.ruleStore != null) {
                            // Rule data is cleared only when loadCount is 0 and a rule store
                            // exists.
                            if (service.firewall.loadCount == 0) {
                                service.firewall.ruleStore.clearRuleData();
                            }
                        }
                        return;
                    }
                    case 15: {
                        if (service.firewall.ruleStore != null) {
                            if (service.firewall.loadCount == 0) {
                                service.firewall.getClass();
                                // Drop the parsed log data and empty the memory cache
                                LogReader reader = service.firewall.logReader;
                                // All offsets, sizes and counts are zeroed along with the arrays
                                // and maps, so none refers to data that was dropped.
                                reader.logVersion = 0;
                                reader.entrySize = 0;
                                reader.entryOffset = 0;
                                reader.entryCount = 0;
                                reader.recordCount = 0;
                                reader.recordsSize = 0;
                                reader.recordsOffset = 0;
                                reader.entries = null;
                                reader.uidMap = null;
                                reader.trafficStats = null;
                                reader.records = null;
                                MemoryCache cache = AppContext.getInstance(((FirewallService) target).getApplicationContext()).memoryCache;
                                synchronized (cache) {
                                    cache.trimToSize(-1);
                                }
                            }
                        }
                        // Garbage collection runs whether or not anything was released above.
                        System.gc();
                        System.runFinalization();
                        System.gc();
                        return;
                    }
                    default:
                        return;
                }
        }
    }
}
