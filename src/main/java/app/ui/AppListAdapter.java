/*
 * Binds one row per AppInfo: icon, label, uid, and four three-state toggles filled from the rule
 * store's flags for that uid. e() builds a row and wires its toggles in column order. d() fills
 * the row and sets every view each time, because holders are reused. The list is held by reference
 * and read by index, and AppRowHolder reads the same list when a row is clicked.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.support.v7.widget.L0;
import android.support.v7.widget.e1;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.firewall.worker.AppContext;
import app.firewall.worker.AppIconLoader;
import app.firewall.worker.PackageHandler;
import co.torverel.firewall.AppRulesActivity;
import co.torverel.firewall.TriStateToggle;
import co.torverel.firewall.R;

import java.util.ArrayList;

public final class AppListAdapter
extends L0 {
    public final AppRulesActivity activity;
    public final ArrayList<AppInfo> apps;

    public AppListAdapter(AppRulesActivity appRulesActivity, ArrayList<AppInfo> arrayList) {
        this.activity = appRulesActivity;
        this.apps = arrayList;
    }

    @Override
    public final int a() {
        return this.apps.size();
    }

    @Override
    public final void d(e1 viewHolder, int n) {
        AppRowHolder holder = (AppRowHolder)viewHolder;
        AppInfo appInfo = this.apps.get(n);
        holder.nameView.setText(appInfo.label);
        TextView infoView = holder.infoView;
        ColorStateList colorStateList = infoView.getTextColors();
        // The name is given the info line's text colors on every bind, so both lines always match.
        holder.nameView.setTextColor(colorStateList);
        AppRulesActivity appRulesActivity = this.activity;
        ImageView iconView = holder.iconView;
        // An icon value of 0 falls back to the platform's default app icon; any other value loads
        // the icon from the package's URI.
        if (appInfo.icon == 0) {
            iconView.setImageResource(android.R.drawable.sym_def_app_icon);
        } else {
            AppContext appContext = appRulesActivity.appContext;
            Uri uri = PackageHandler.packageUri(appInfo.packageName);
            new AppIconLoader(appContext, uri).into(iconView);
        }
        int uid = appInfo.uid;
        String text = "" + uid;
        // Apps without internet access get an "(N)" mark, e.g. uid 10123 shows as "10123(N)".
        infoView.setText(!appInfo.hasInternet ? text + "(N)" : text);
        int[] flags = appRulesActivity.ruleStore.getAppFlags(uid);
        // With no stored flags for the uid, all four toggles start at state 0.
        if (flags == null) {
            flags = new int[]{0, 0, 0, 0};
        }
        TriStateToggle[] switches = holder.switches;
        for (int i = 0; i < 4; ++i) {
            switches[i].setUid(uid);
            switches[i].setState(flags[i]);
        }
        if (appInfo.togglesHidden) {
            for (int i = 0; i < 4; ++i) {
                // INVISIBLE keeps the layout space. Both branches set visibility because rows are
                // recycled.
                switches[i].setVisibility(View.INVISIBLE);
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                switches[i].setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final e1 e(ViewGroup viewGroup, int n) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_app_rule, viewGroup, false);
        // Toggles are passed in the order mobile_wifi, mobile, wifi, disabled, which matches
        // indexes 0 to 3 of the flag array and the columns AppRowHolder writes back.
        return new AppRowHolder(this, view, (ImageView)view.findViewById(R.id.icon), (TextView)view.findViewById(R.id.app_label), (TextView)view.findViewById(R.id.app_uid), (TriStateToggle)view.findViewById(R.id.app_toggle_mobile_wifi), (TriStateToggle)view.findViewById(R.id.app_toggle_mobile), (TriStateToggle)view.findViewById(R.id.app_toggle_wifi), (TriStateToggle)view.findViewById(R.id.app_toggle_disabled));
    }
}
