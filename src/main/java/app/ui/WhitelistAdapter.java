/*
 * Builds and fills the rows of the whitelist screen. e() inflates whitelist_item and hands its
 * icon, texts and four toggles to an AppViewHolder. d() fills one holder from the AppInfo at that
 * position, the uid's flags from the activity's ruleConfig and the activity's whitelist. a()
 * reports the row count. Every property d() sets is set on both branches, because a holder arrives
 * still showing the last row it displayed.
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
import co.torverel.firewall.R;
import co.torverel.firewall.TriStateToggle;
import co.torverel.firewall.WhitelistActivity;

import java.util.ArrayList;

/**
 * Recycler adapter for the whitelist screen, with one row per entry in apps, looked up by
 * position.
 */
public final class WhitelistAdapter extends L0 {

	public final WhitelistActivity activity;
	/**
	 * This is the caller's list itself, not a copy, so later changes to it show in a() and d().
	 */
	public final ArrayList<AppInfo> apps;

	public WhitelistAdapter(WhitelistActivity activity, ArrayList<AppInfo> apps) {
		this.activity = activity;
		this.apps = apps;
	}

	@Override
	public e1 e(ViewGroup parent, int viewType) {
		View baseView = LayoutInflater.from(
				parent.getContext()).inflate(R.layout.whitelist_item, parent, false);
		// Toggles must be passed in this order. AppViewHolder maps their ids to domains 0 to 3,
		// and binding reads hint[i] by the same index.
		return new AppViewHolder(this, baseView,
				(ImageView) baseView.findViewById(R.id.icon), (TextView) baseView.findViewById(R.id.title),
				(TextView) baseView.findViewById(R.id.subtitle), (TriStateToggle) baseView.findViewById(R.id.t_wifi),
				(TriStateToggle) baseView.findViewById(R.id.t_cell), (TriStateToggle) baseView.findViewById(R.id.t_roamWifi),
				(TriStateToggle) baseView.findViewById(R.id.t_roamCell));
	}

	@Override
	public void d(e1 holder, int position) {
		AppViewHolder viewHolder = (AppViewHolder) holder;
		// position must be below apps.size(), the count a() reports.
		AppInfo info = apps.get(position);

		viewHolder.title.setText(info.label);
		ColorStateList textColor = viewHolder.subtitle.getTextColors();
		// The title takes the subtitle's colours on every bind, so a recycled row never keeps an
		// earlier colour.
		viewHolder.title.setTextColor(textColor);

		// iconKind 0 shows the platform default icon without loading anything.
		if (info.icon == 0) {
			viewHolder.icon.setImageResource(android.R.drawable.sym_def_app_icon);
		}
		else {
			AppContext appContext = activity.appContext;
			// The URI is built in the "package" form that PackageHandler.canHandleRequest accepts.
			Uri iconUri = PackageHandler.packageUri(info.packageName);
			new AppIconLoader(appContext, iconUri).into(viewHolder.icon);
		}

		StringBuilder subtitle = new StringBuilder().append(info.uid);
		// Unmarked apps get "(N)" after the uid, for example "10123(N)".
		if (!info.hasInternet) {
			subtitle.append("(N)");
		}
		viewHolder.subtitle.setText(subtitle.toString());

		// Flags are looked up by uid, so apps that share a uid show the same toggle states.
		int[] hint = activity.ruleConfig.getAppFlags(info.uid);
		// With no stored rule for the uid, all four toggles start at state 0.
		if (hint == null) {
			// Four zeros, one per toggle; a stored array must likewise hold at least four entries.
			hint = new int[4];
		}

		for (int i = 0; i < 4; ++i) {
			// The uid and the state are both reset on every bind, since a reused toggle still
			// holds the previous row's values.
			viewHolder.toggles[i].setUid(info.uid);
			viewHolder.toggles[i].setState(hint[i]);
		}

		// INVISIBLE keeps the toggles' space, so rows stay aligned. Both branches are needed
		// because rows are reused.
		if (info.togglesHidden) {
			for (int i = 0; i < 4; ++i) {
				viewHolder.toggles[i].setVisibility(View.INVISIBLE);
			}
		}
		else {
			for (int i = 0; i < 4; ++i) {
				viewHolder.toggles[i].setVisibility(View.VISIBLE);
			}
		}

		// Whitelisted apps get disabled toggles and a highlighted background. The else branch
		// restores the background saved by the holder, since reused rows keep earlier state.
		if (activity.whitelist.contains(info.packageName)) {
			for (int i = 0; i < 4; ++i) {
				viewHolder.toggles[i].setEnabled(false);
			}
			// Whitelist membership is tested by package name, while the flags above were looked up
			// by uid.
			viewHolder.itemView.setBackgroundResource(R.drawable.item_background_selected_dark);
		}
		else {
			for (int i = 0; i < 4; ++i) {
				viewHolder.toggles[i].setEnabled(true);
			}
			viewHolder.itemView.setBackground(viewHolder.background);
		}
	}

	@Override
	public int a() {
		// The count is read from apps on every call, with no cached size.
		return apps.size();
	}
}
