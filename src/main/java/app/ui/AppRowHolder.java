/*
 * Holds one app row's views and handles all of its clicks, reading the AppInfo at the row's
 * current position from the adapter's list. A click on the label or uid opens the system
 * app-details screen, and a click on the icon launches the app. A click on a toggle advances its
 * state, stores it in the rule store under its column, and marks the activity as changed.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.e1;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.torverel.firewall.AppRulesActivity;
import co.torverel.firewall.TriStateToggle;
import co.torverel.firewall.R;

public final class AppRowHolder
extends e1
implements View.OnClickListener {
    public final AppListAdapter adapter;
    public final TextView infoView;
    public final TextView nameView;
    public final ImageView iconView;
    public final TriStateToggle[] switches;

    /**
     * Toggles arrive in AppListAdapter's column order; at least four are needed, because the first
     * four get this holder as their listener.
     */
    public AppRowHolder(AppListAdapter appListAdapter, View view, ImageView imageView, TextView textView, TextView textView2, TriStateToggle ... triStateToggleArray) {
        super(view);
        this.adapter = appListAdapter;
        view.getBackground();
        this.nameView = textView;
        this.infoView = textView2;
        this.iconView = imageView;
        this.switches = triStateToggleArray;
        for (int i = 0; i < 4; ++i) {
            triStateToggleArray[i].setOnClickListener(this);
        }
        this.iconView.setOnClickListener(this);
        this.nameView.setOnClickListener(this);
        this.infoView.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        AppListAdapter appListAdapter = this.adapter;
        // The position is read at click time because the holder may now show a different row.
        AppInfo appInfo = appListAdapter.apps.get(this.getAdapterPosition());
        int n = view.getId();
        AppRulesActivity appRulesActivity = appListAdapter.activity;
        // Any id other than the label, uid or icon is taken to be a toggle.
        if (n != R.id.app_label && n != R.id.app_uid) {
            if (n != R.id.icon) {
                TriStateToggle triStateToggle = (TriStateToggle)view;
                // The state is advanced first, so the stored value is the new one.
                triStateToggle.cycle();
                int uid = triStateToggle.getUid();
                // Column of the toggle within the row
                int column = 0;
                // An id outside the four toggle ids keeps column 0.
                if (n != R.id.app_toggle_mobile_wifi) {
                    if (n == R.id.app_toggle_mobile) {
                        column = 1;
                    } else if (n == R.id.app_toggle_wifi) {
                        column = 2;
                    } else if (n == R.id.app_toggle_disabled) {
                        column = 3;
                    }
                }
                appRulesActivity.ruleStore.setAppFlag(uid, column, triStateToggle.getState(), appRulesActivity.firewall, appInfo);
                appRulesActivity.changed = true;
                return;
            }
            // The app's own package is not launched from its own list.
            if (!appInfo.packageName.equals(appRulesActivity.getPackageName())) {
                Intent launchIntent = appRulesActivity.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                // A package without a launchable activity gives null, and the click then does
                // nothing.
                if (launchIntent != null) {
                    try {
                        appRulesActivity.startActivity(launchIntent);
                    }
                    catch (ActivityNotFoundException activityNotFoundException) {
                    }
                }
            }
            return;
        }
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setData(Uri.fromParts("package", appInfo.packageName, null));
        try {
            appRulesActivity.startActivity(intent);
        }
        catch (ActivityNotFoundException activityNotFoundException) {
        }
    }
}
