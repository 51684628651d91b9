/*
 * Keeps a Firewall's package caches and per-uid rules in step with package broadcasts. Mode 0
 * simply empties both caches. Other modes read the package name and uid from the intent. Removal
 * drops the package from packageNames and both caches, and deletes the uid's route once no package
 * uses that uid. Addition gives a uid without a route its default flags and, when enabled, posts a
 * notification listing newly installed apps. Replacement and change only refresh the caches. A
 * cached entry is also removed from AppContext by its package Uri before it leaves packageCache.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import app.firewall.worker.AppContext;
import app.firewall.worker.PackageHandler;
import app.support.NotificationBuilder;
import app.util.NotificationUtils;
import co.torverel.firewall.AppRulesActivity;
import co.torverel.firewall.Firewall;
import co.torverel.firewall.FirewallService;
import co.torverel.firewall.R;

import java.util.ArrayList;

public final class PackageChangeReceiver extends BroadcastReceiver {
    /**
     * 0 clears the caches on any broadcast; any other value handles package actions.
     */
    public final int mode;
    public final Firewall appManager;

    public PackageChangeReceiver(Firewall appManager, int kind) {
        this.mode = kind;
        this.appManager = appManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                appManager.packageCache.clear();
                appManager.uidCache.clear();
                break;
            default:
                // The package name is the scheme-specific part of the intent's data Uri, so
                // "package:name" gives "name".
                final String packageName = intent.getData().getSchemeSpecificPart();
                int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                final String action = intent.getAction();
                // Broadcasts without EXTRA_UID get the default -1 and are ignored.
                if (uid < 0) break;

                switch (action) {
                    // Replaced and changed packages go straight to the shared cache refresh after
                    // this switch.
                    case Intent.ACTION_PACKAGE_REPLACED:
                    case Intent.ACTION_PACKAGE_CHANGED:
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        if (appManager.packageNames != null && appManager.packageNames.contains(packageName)) {
                            appManager.packageNames.remove(packageName);
                        }
                        if (appManager.packageCache.containsKey(packageName)) {
                            AppInfo info = appManager.packageCache.get(packageName);
                            if (info != null) {
                                Uri appPackage = PackageHandler.packageUri(info.packageName);
                                AppContext.getInstance(appManager.context.getApplicationContext()).remove(appPackage);
                            }
                            appManager.packageCache.remove(packageName);
                        }
                        appManager.uidCache.remove(uid);
                        // The route stays while another package still has the uid;
                        // getPackagesForUid returns null once none does. Example: removing the
                        // last of two apps sharing uid 10123 deletes that uid's route.
                        if (appManager.ruleStore != null && appManager.context.getPackageManager().getPackagesForUid(uid) == null) {
                            appManager.ruleStore.appRoutes.remove(uid);
                            appManager.notifyConfigChanged("set_default_apps_rule");
                        }
                        // Returns early so that the shared code below does not add the removed
                        // name back to packageNames.
                        return;
                    case Intent.ACTION_PACKAGE_ADDED:
                        // A uid without a rule gets its default flags, as at the first package scan.
                        if (appManager.ruleStore != null && appManager.ruleStore.appRoutes.get(uid) == null) {
                            final AppInfo added = appManager.getAppInfoByPackage(packageName);
                            if (added != null) {
                                appManager.ruleStore.setAppRoute(uid, RuleConfig.resolveAppFlags(appManager, added), packageName);
                                appManager.notifyConfigChanged("set_default_apps_rule");
                            }
                        }
                        // Notifies only when status is 1, the add is not part of an update
                        // (EXTRA_REPLACING is false), and the notify_new_app preference is on,
                        // which it is by default.
                        if (appManager.status == 1 && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) &&
                                appManager.context.getSharedPreferences("aabb", Context.MODE_PRIVATE).getBoolean("notify_new_app", true)) {
                            final AppInfo info = appManager.getAppInfoByPackage(packageName);
                            // An equal entry is removed first and info is then appended, so a
                            // repeated app is listed once, at the end.
                            if (appManager.pendingApps.contains(info)) {
                                appManager.pendingApps.remove(info);
                            }
                            appManager.pendingApps.add(info);
                            ArrayList<String> appLabels = new ArrayList<>();
                            for (AppInfo item : appManager.pendingApps) {
                                appLabels.add(item.label);
                            }
                            // Request code 101 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                            // that opens AppRulesActivity. The notification id is also 101, so
                            // each install replaces the previous notification, whose text lists
                            // every pending app.
                            PendingIntent appList = PendingIntent.getActivity(appManager.context,
                                    101, new Intent(appManager.context, AppRulesActivity.class),
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationManager notificationManager = (NotificationManager) appManager.context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Android O and later need a notification channel, created the first
                            // time it is missing. Older versions build the same content through
                            // NotificationBuilder and NotificationUtils.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (NotificationHelper.getChannel(notificationManager) == null) {
                                    notificationManager.createNotificationChannel(NotificationHelper.createChannel());
                                }
                                Notification newApp = NotificationHelper.newBuilder(appManager.context)
                                        .setContentTitle(appManager.context.getString(R.string.new_installed_app))
                                        .setContentText(FirewallService.join(", ", appLabels))
                                        .setSmallIcon(R.drawable.ic_stat_info)
                                        .setContentIntent(appList)
                                        .setNumber(appManager.pendingApps.size())
                                        .setAutoCancel(true)
                                        .setLargeIcon(BitmapFactory.decodeResource(appManager.context.getResources(), R.mipmap.ic_launcher))
                                        .build();
                                notificationManager.notify(101, newApp);
                            } else {
                                NotificationBuilder builder = new NotificationBuilder(appManager.context);
                                builder.contentTitle = NotificationBuilder.fromHtml(appManager.context.getString(R.string.new_installed_app));
                                builder.contentText = NotificationBuilder.fromHtml(FirewallService.join(", ", appLabels));
                                builder.notification.icon = R.drawable.ic_stat_info;
                                builder.contentIntent = appList;
                                builder.number = appManager.pendingApps.size();
                                builder.notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                builder.largeIcon = BitmapFactory.decodeResource(appManager.context.getResources(), R.mipmap.ic_launcher);
                                notificationManager.notify(101, NotificationUtils.impl.build(builder, builder.buildExtras()));
                            }
                        }
                        // After an add, control continues to the shared refresh below.
                        break;
                    default:
                        // Any other action leaves packageNames and the caches untouched.
                        return;
                }
                // Shared by add, replace and change: the package name is recorded when the list
                // exists, and its cache entries are dropped so that later lookups do not see stale
                // data.
                if (appManager.packageNames != null && !appManager.packageNames.contains(packageName)) {
                    appManager.packageNames.add(packageName);
                }
                if (appManager.packageCache.containsKey(packageName)) {
                    AppInfo info = appManager.packageCache.get(packageName);
                    if (info != null) {
                        Uri appPackage = PackageHandler.packageUri(info.packageName);
                        AppContext.getInstance(appManager.context.getApplicationContext()).remove(appPackage);
                    }
                    appManager.packageCache.remove(packageName);
                }
                appManager.uidCache.remove(uid);
                break;
        }
    }
}
