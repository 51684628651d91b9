/*
 * Runs the VPN service that owns the firewall tunnel. Work is funnelled to a MessageHandler on a
 * dedicated HandlerThread: onStartCommand maps each intent action to a message code, and onCreate
 * queues message 10 once its receivers are registered. Native methods from the "firewall" library
 * are reached through the static forwarders. Screen, connectivity and, on Android M and later,
 * device-idle broadcasts go to receivers that onCreate registers and onDestroy unregisters, so the
 * two must stay paired. broadcastVpnState publishes state changes to in-process listeners, and
 * onRevoke stops the service and posts a notification when the system revokes VPN permission.
 */
package co.torverel.firewall;

import app.firewall.worker.MessageHandler;

import app.model.PendingBroadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import compat.NotificationExtender;
import app.support.NotificationBuilder;
import app.util.NotificationUtils;

import app.broadcast.ReceiverEntry;
import app.broadcast.BroadcastRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.ui.FirewallReceiver;
import app.ui.PowerReceiver;
import app.ui.FirewallBinder;

public class FirewallService extends VpnService {

  public static final int DEFAULT_STATE = 0;
  public final FirewallBinder binder = new FirewallBinder(this);
  public ParcelFileDescriptor tunInterface = null;
  /**
   * These fields are volatile because they are written in lifecycle callbacks and may be read from
   * other threads, such as the handler thread; volatile makes each write visible to later reads.
   */
  public volatile int runState = DEFAULT_STATE;
  public volatile Firewall firewall;
  public volatile Looper looper;
  public volatile MessageHandler handler;
  /**
   * Both receivers share one class and differ by the int argument; onCreate registers the first
   * for screen actions and the second for connectivity changes.
   */
  public final FirewallReceiver screenReceiver = new FirewallReceiver(this, 0);
  public final FirewallReceiver connectivityReceiver = new FirewallReceiver(this, 1);
  public final PowerReceiver idleModeReceiver = new PowerReceiver();

  /**
   * Routes through onStartCommand, whose "restart" case queues message 0 and then message 1.
   */
  public void restartService() {
    Intent service = new Intent(this, FirewallService.class);
    service.setAction("restart");
    startService(service);
  }

  native private void a2();
  native private int a1(int tunFd, String filesDir, int netFlags, int screenOn);
  native static public String a9(String key);
  native static public int a10(String data);
  native static public int a11(String data);
  native static public String a12(long address);
  native static public void a13();
  native static public int a14(String data);
  native static public int a15(String data);
  native static public int a16(String src, Object rules, int flags);
  native static public int a17();
  native static public int a18();
  native static public int a19();
  native static public int a20();
  native private void a3();
  native private void a31(int on);
  native private void a4(int netFlags, int screenOn);
  native private void a5(int netFlags, int screenOn);
  native private void a6();
  native private void a7();
  native private void a8();

  static {
    // Runs when the class loads, before any native method can be called; if the library cannot be
    // found, class initialization fails with UnsatisfiedLinkError.
    System.loadLibrary("firewall");
  }

  // Static forwarders to the natives, for the message handler and the screens.
  public static int startTunnel(FirewallService s, int tunFd, String filesDir, int netFlags, int screenOn) { return s.a1(tunFd, filesDir, netFlags, screenOn); }
  public static void syncTunnel(FirewallService s) { s.a2(); }
  public static void resetTunnel(FirewallService s) { s.a3(); }
  public static void updateState(FirewallService s, int netFlags, int screenOn) { s.a4(netFlags, screenOn); }
  public static void refreshState(FirewallService s, int netFlags, int screenOn) { s.a5(netFlags, screenOn); }
  public static void stopTunnel(FirewallService s) { s.a6(); }
  public static void reloadTunnel(FirewallService s) { s.a7(); }
  public static void releaseTunnel(FirewallService s) { s.a8(); }
  public static void applyUdpForward(FirewallService s, int on) { s.a31(on); }
  public static int validateCode(String code) { return a10(code); }
  public static int submitRuleWithName(String data) { return a11(data); }
  public static String getHostList(long address) { return a12(address); }
  public static void clearCrashState() { a13(); }
  public static int addDomain(String domain) { return a14(domain); }
  public static int broadcastRemoval(String item) { return a15(item); }
  public static int requestFreePremium() { return a17(); }
  public static int refreshState() { return a18(); }
  public static int getReleaseNumber() { return a18(); }

  /**
   * Puts the delimiter only between elements, because sep is empty on the first pass; for example,
   * join(",", [a, b, c]) gives "a,b,c", and an empty list gives "".
   */
  public static String join(final String delimiter, final List<String> elements) {
    final StringBuilder sb = new StringBuilder();
    String sep = "";
    for (final String element : elements) {
      sb.append(sep).append(element);
      sep = delimiter;
    }
    return sb.toString();
  }

  /**
   * Returns an int rather than a boolean because the native screenOn parameters take 1 or 0.
   */
  public final int isScreenOn() {
    PowerManager powerManager = (PowerManager) getSystemService("power");
    return powerManager.isInteractive() ? 1 : 0;
  }

  // Delivers the state change to every local receiver whose filter matches.
  public final void broadcastVpnState(String state) {
    Intent intent = new Intent("RECEIVE_VPN_STATE");
    intent.putExtra("msg_type", state);
    BroadcastRegistry registry = BroadcastRegistry.getInstance(this);
    // Holding the receivers lock keeps registrations from changing while matching entries are
    // collected.
    synchronized (registry.receivers) {
      String action = intent.getAction();
      String type = intent.resolveTypeIfNeeded(registry.context.getContentResolver());
      Uri data = intent.getData();
      String scheme = intent.getScheme();
      Set<String> categories = intent.getCategories();
      ArrayList entries = registry.actions.get(intent.getAction());
      if (entries != null) {
        ArrayList matched = null;
        for (int index = 0; index < entries.size(); index++) {
          ReceiverEntry entry = (ReceiverEntry) entries.get(index);
          // Entries already flagged as broadcasting are skipped, so one receiver is added at most
          // once per send even if it appears twice in the list.
          if (!entry.broadcasting) {
            int match = entry.filter.match(action, type, scheme, data, categories, "LocalBroadcastManager");
            // IntentFilter.match returns a negative code for each kind of mismatch and a
            // non-negative value for a match.
            if (match >= 0) {
              if (matched == null) {
                matched = new ArrayList<>();
              }
              matched.add(entry);
              entry.broadcasting = true;
            }
          }
        }
        if (matched != null) {
          for (int index = 0; index < matched.size(); index++) {
            ((ReceiverEntry) matched.get(index)).broadcasting = false;
          }
          registry.pendingBroadcasts.add(new PendingBroadcast(intent, matched));
          // Message 1 is posted only if none is pending, so several quick sends are delivered by
          // one handler pass over pendingBroadcasts.
          if (!registry.handler.hasMessages(1)) {
            registry.handler.sendEmptyMessage(1);
          }
        }
      }
    }
  }

  public final IBinder onBind(Intent intent) {
    return this.binder;
  }

  public final void onCreate() {
    super.onCreate();
    this.firewall = Firewall.install(getApplicationContext());
    // getLooper blocks until the started thread has prepared its looper, so the handler is bound
    // to that thread and its messages run off the main thread.
    HandlerThread thread = new HandlerThread("examplefw-1");
    thread.start();
    this.looper = thread.getLooper();
    this.handler = new MessageHandler(this, this.looper, 5);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("android.intent.action.USER_PRESENT");
    intentFilter.addAction("android.intent.action.SCREEN_ON");
    intentFilter.addAction("android.intent.action.SCREEN_OFF");
    registerReceiver(this.screenReceiver, intentFilter);
    IntentFilter intentFilter2 = new IntentFilter();
    intentFilter2.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    registerReceiver(this.connectivityReceiver, intentFilter2);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      IntentFilter intentFilter3 = new IntentFilter();
      intentFilter3.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
      registerReceiver(this.idleModeReceiver, intentFilter3);
    }
    // Queued last, so the handler's first message is handled after all receivers are registered.
    this.handler.sendEmptyMessage(10);
  }

  public final void onDestroy() {
    // Quitting discards messages still queued, so no handler work runs after teardown starts.
    this.looper.quit();
    unregisterReceiver(this.screenReceiver);
    unregisterReceiver(this.connectivityReceiver);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      unregisterReceiver(this.idleModeReceiver);
    }
    // Only when firewall.status is 1 does this call a6 directly, the same native call that
    // stopTunnel forwards to.
    if (this.firewall.status == 1) {
      a6();
    }
    super.onDestroy();
  }

  public final void onRevoke() {
    // Uses the normal "stop" path, which queues message 0 on the handler.
    Intent intent = new Intent(this, FirewallService.class);
    intent.setAction("stop");
    startService(intent);
    // Tapping the notification opens VpnControlActivity; the pending intent reuses 102, the same
    // number as the notification id below.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 102, new Intent(this, VpnControlActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationBuilder compat = new NotificationBuilder(this);
    compat.contentTitle = NotificationBuilder.fromHtml(getString(R.string.title_service_until1));
    compat.contentText = NotificationBuilder.fromHtml(getString(R.string.summary_service_2));
    Notification notification = compat.notification;
    notification.icon = R.drawable.ic_stat;
    compat.contentIntent = pendingIntent;
    // Auto-cancel removes the notification once the user taps it.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    compat.largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_torverel_launcher);
    NotificationExtender extender = new NotificationExtender();
    extender.apply(compat);
    extender.text = NotificationBuilder.fromHtml(getString(R.string.summary_service_2));
    NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
    NotificationBuilder styleBuilder = extender.builder;
    notificationManager.notify(102, styleBuilder != null ? NotificationUtils.impl.build(styleBuilder, styleBuilder.buildExtras()) : null);
  }

  public final int onStartCommand(Intent intent, int flags, int startId) {
    String action;
    boolean first_stop;
    // A null intent comes from the system recreating this sticky service. It is treated as
    // "start_from_restart" only if vpn_enable is set in the "aabb" preferences, which default to
    // false; otherwise nothing is queued.
    if (intent == null) {
      SharedPreferences prefs = getSharedPreferences("aabb", MODE_PRIVATE);
      boolean enable = prefs.getBoolean("vpn_enable", false);
      if (enable) {
        action = "start_from_restart";
      } else {
        return START_STICKY;
      }
    } else {
      action = intent.getAction();
    }
    switch (action) {
      case "a":
        this.handler.sendEmptyMessage(11);
        break;
      case "reload":
        this.handler.sendEmptyMessage(5);
        break;
      case "restart":
        this.handler.sendEmptyMessage(0);
        this.handler.sendEmptyMessage(1);
        break;
      case "stop":
        this.handler.sendEmptyMessage(0);
        break;
      case "start_from_boot":
      case "start_from_restart":
      case "start":
      // The platform's VPN service action shares the start path with the boot and restart starts.
      case VpnService.SERVICE_INTERFACE:
        // first_stop is true only for an explicit "start"; boot, restart and platform-initiated
        // starts send false.
        if (action.equals("start")) {
          first_stop = true;
        } else {
          first_stop = false;
        }
        Message startMessage = this.handler.obtainMessage(1);
        Bundle bundle = new Bundle();
        bundle.putBoolean("first_stop", first_stop);
        startMessage.setData(bundle);
        this.handler.sendMessage(startMessage);
        break;
      case "set-inactive":
        Message inactiveMessage = this.handler.obtainMessage(7);

        Bundle inactiveBundle = new Bundle();

        // The package lists, stop flag and screen state are copied into the message bundle for
        // message 7; a missing screenStateKey becomes 0 and a missing stop flag becomes false.
        inactiveBundle.putStringArrayList("packageNames", intent.getStringArrayListExtra("packageNames"));
        inactiveBundle.putStringArrayList("system_packageNames", intent.getStringArrayListExtra("system_packageNames"));
        inactiveBundle.putBoolean("stop", intent.getBooleanExtra("stop", false));
        inactiveBundle.putInt("screenStateKey", intent.getIntExtra("screenStateKey", 0));

        inactiveMessage.setData(inactiveBundle);
        intent.getBooleanExtra("is_from_alert", false);
        this.handler.sendMessage(inactiveMessage);
        break;
      case "set-active":
        Message activeMessage = this.handler.obtainMessage(9);
        Bundle activeBundle = new Bundle();
        activeBundle.putStringArrayList("packageNames", intent.getStringArrayListExtra("packageNames"));
        activeMessage.setData(activeBundle);
        this.handler.sendMessage(activeMessage);
        break;
      case "close_remote_process":
        this.handler.sendEmptyMessage(8);
        break;
      case "save_config":
        this.handler.sendEmptyMessage(4);
        break;
      case "reload_cache_time":
        this.handler.sendEmptyMessage(13);
        break;
      case "udp_forward":
        this.handler.sendEmptyMessage(61);
        break;
      case "reload_dns":
        this.handler.sendEmptyMessage(12);
        break;
      case "reload_apps_rule":
        this.handler.sendEmptyMessage(6);
        break;
      case "reload_network":
        this.handler.sendEmptyMessage(3);
        break;
      case "clear_ruleList_items":
        // Queues message 14 after 3 seconds and message 15 after 180 seconds; each call schedules
        // both again without removing earlier pending ones.
        this.handler.sendEmptyMessageDelayed(14, 3000);
        this.handler.sendEmptyMessageDelayed(15, 180000);
        break;
    }
    // Every path returns START_STICKY, so the system may later recreate the service with a null
    // intent, which the first branch handles.
    return START_STICKY;
  }
}
