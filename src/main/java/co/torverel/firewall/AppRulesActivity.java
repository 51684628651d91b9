/*
 * Shows a list of apps taken from the firewall's pending queue, together with four tri-state
 * toggles set from the rule store's default flags. onCreate moves everything in pendingApps into
 * the local list and empties the queue, and onResume appends anything queued since then and
 * refreshes the adapter. If the rule store is not loaded yet, it is loaded first, and a nonzero
 * load result hands control to AppRefresher instead. onPause sends one "apps_rule" change notice
 * only while the changed flag is set, and onDestroy trims the shared memory cache.
 */
package co.torverel.firewall;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import app.firewall.worker.AppContext;
import app.firewall.worker.MemoryCache;

import app.util.AppRefresher;

import java.util.ArrayList;

import app.support.ActivityBase;

import app.ui.AppListAdapter;
import app.ui.DividerDecoration;
import app.ui.RuleConfig;

public class AppRulesActivity extends ActivityBase {

	public ArrayList apps = new ArrayList<>();
	public RecyclerView appList;
	public Firewall firewall;
	public RuleConfig ruleStore;
	public AppListAdapter appAdapter;
	public AppContext appContext;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_rules);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		this.firewall = Firewall.install(getApplicationContext());

		// With nothing queued there is nothing to show, so the activity closes before it reads the
		// rule store or builds any views.
		if (firewall.pendingApps.isEmpty()) {
			finish();
			return;
		}
		// Copying before clearing keeps the apps here while emptying the shared queue, so onResume
		// does not add the same apps a second time.
		this.apps = new ArrayList<>(this.firewall.pendingApps);
		this.firewall.pendingApps.clear();

		this.ruleStore = firewall.ruleStore;
		if(null == this.ruleStore) {
			// A nonzero result means loading failed; returning skips the toggles below, which
			// index ruleStore.defaultFlags.
			int rc = RuleConfig.loadConfig(getApplicationContext());
			if(rc != 0) {
				AppRefresher.refresh(this);
				return;
			}
			this.ruleStore = firewall.ruleStore;
		}

		TriStateToggle v = (TriStateToggle) findViewById(R.id.mobileWifiToggle);
		// Entries 0 to 3 of defaultFlags go in order to the mobile-and-wifi, mobile-only,
		// wifi-only and disabled toggles.
		v.setState(this.ruleStore.defaultFlags[0]);
		v = (TriStateToggle) findViewById(R.id.mobileOnlyToggle);
		v.setState(this.ruleStore.defaultFlags[1]);
		v = (TriStateToggle) findViewById(R.id.wifiOnlyToggle);
		v.setState(this.ruleStore.defaultFlags[2]);
		v = (TriStateToggle) findViewById(R.id.disabledToggle);
		v.setState(this.ruleStore.defaultFlags[3]);

		this.appContext = AppContext.getInstance(getApplicationContext());

		this.appList = (RecyclerView)findViewById(R.id.appList);
		if(null == this.appList) {
			return;
		}

		appList.setHasFixedSize(true);
		appList.setLayoutManager(new LinearLayoutManager(this));

		final Drawable dividerDrawable = getDrawable(R.drawable.divider);
		DividerDecoration dividerItemDecoration = new DividerDecoration(1);
		dividerItemDecoration.divider = dividerDrawable;
		appList.addItemDecoration(dividerItemDecoration);

		this.appAdapter = new AppListAdapter(this, apps);
		this.appList.setAdapter(this.appAdapter);
	}

	/**
	 * onPause reads this flag, sends the notice only when it is true, and then clears it, so at
	 * most one notice goes out per pause.
	 */
	public boolean changed = false;

	@Override
	public final void onDestroy() {
		AppContext appContext;
		appContext = AppContext.getInstance(this.getApplicationContext());
		MemoryCache cache = appContext.memoryCache;
		synchronized(cache) {
			// The trim runs while holding the cache's monitor, so other code that synchronizes on
			// the same cache cannot use it during the trim.
			cache.trimToSize(-1);
		}
		super.onDestroy();
	}

	@Override
	public final void onResume() {
		super.onResume();
		if(!this.firewall.pendingApps.isEmpty()) {
			this.apps.addAll(this.firewall.pendingApps);
			this.firewall.pendingApps.clear();
			appAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		if(!changed) {
			return;
		}

		firewall.notifyConfigChanged("apps_rule");
		changed = false;
	}
}
