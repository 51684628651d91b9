/*
 * Binds one app row of the whitelist list and routes its taps. A title or subtitle tap opens the
 * system app-details screen, and an icon tap launches the app. A toggle tap cycles the toggle's
 * state, writes the new flag into the activity's rule config and marks the config dirty. A long
 * press asks whether to add the package to the whitelist or remove it.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.e1;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.torverel.firewall.R;
import co.torverel.firewall.TriStateToggle;
import co.torverel.firewall.WhitelistActivity;

public final class AppViewHolder extends e1 implements View.OnClickListener,
        View.OnLongClickListener {

	public final WhitelistAdapter adapter;
	public final Drawable background;

	public final TextView title;
	public final TextView subtitle;
	public final ImageView icon;
	public final TriStateToggle[] toggles;

	public AppViewHolder(WhitelistAdapter viewAdapter, View itemView,
							ImageView icon, TextView title, TextView subtitle, TriStateToggle... toggles) {
		super(itemView);
		adapter = viewAdapter;
		background = itemView.getBackground();
		this.title = title;
		this.subtitle = subtitle;
		this.icon = icon;
		this.toggles = toggles;
		// Only the first four toggles get this listener, so at least four must be passed in.
		for (int i = 0; i < 4; ++i) {
			toggles[i].setOnClickListener(this);
		}
		icon.setOnClickListener(this);
		title.setOnClickListener(this);
		subtitle.setOnClickListener(this);
		title.setOnLongClickListener(this);
		subtitle.setOnLongClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int position = getAdapterPosition();
		AppInfo info = adapter.apps.get(position);
		WhitelistActivity act = adapter.activity;
		switch (v.getId()) {
			case R.id.title:
			case R.id.subtitle:
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.fromParts("package", info.packageName, null));
				try {
					act.startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					// No settings screen available; nothing to open
				}
				break;
			case R.id.icon:
				// Skipped for this app's own package; an app with no launch intent is ignored.
				if (!info.packageName.equals(act.getPackageName())) {
					Intent launcher = act.getPackageManager().getLaunchIntentForPackage(info.packageName);
					if (launcher != null) {
						try {
							act.startActivity(launcher);
						}
						catch (ActivityNotFoundException e) {
							// The app cannot be launched; nothing to open
						}
					}
				}
				break;
			default:
				TriStateToggle toggle = (TriStateToggle) v;
				toggle.cycle();
				int uid = toggle.getUid();
				int domain;
				// Each toggle id picks a network index: Wi-Fi is 0, cellular 1, roaming Wi-Fi 2
				// and roaming cellular 3. Any other id falls back to 0.
				switch (v.getId()) {
					case R.id.t_wifi:
						domain = 0;
						break;
					case R.id.t_cell:
						domain = 1;
						break;
					case R.id.t_roamWifi:
						domain = 2;
						break;
					case R.id.t_roamCell:
						domain = 3;
						break;
					default:
						domain = 0;
				}
				act.ruleConfig.setAppFlag(uid, domain, toggle.getState(), act.firewall, info);
				// Marks the activity's config as changed once setAppFlag has updated it.
				act.configDirty = true;
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		final int pos = getAdapterPosition();
		final AppInfo info = adapter.apps.get(pos);
		final WhitelistActivity act = adapter.activity;
		// The title, the message and the positive label all depend on whether the package is
		// already whitelisted. Cancel does nothing, and confirm hands the holder, the app and its
		// position to WhitelistToggleListener.
		new AlertDialog.Builder(act).setTitle(act.whitelist.contains(info.packageName) ?
				R.string.confirm_remove_whitelist : R.string.confirm_add_whitelist).setMessage(
				act.whitelist.contains(info.packageName) ? "Remove " + info.label + " from Whitelist." :
						"Add " + info.label + " to Whitelist.\n\n" + act.getString(R.string.whitelist_info)).setNegativeButton(
				android.R.string.cancel, new NoOpClickListener(17)).setPositiveButton(
				act.whitelist.contains(info.packageName) ? R.string.remove : android.R.string.ok,
				new WhitelistToggleListener(this, info, pos)).create().show();
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
}
