/*
 * Main VPN screen: the switch starts or stops FirewallService through "start" and "stop" intents,
 * and the service's state comes back through a receiver registered for "RECEIVE_VPN_STATE", which
 * ends in onVpnStateChanged redrawing the switch and status text. The shared Firewall object in
 * appState carries status, proxyMode and ruleStore, and its loadCount is raised in onCreate and
 * lowered in onDestroy. The controls are only wired once registerVpnReceiver runs, which onCreate
 * skips while no rule store is loaded. Menu items export or import the rule config through the
 * system document picker, finished in onActivityResult.
 */
package co.torverel.firewall;

import app.firewall.worker.ReceiverKey;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import listeners.ClickHandler;

import support.ColorHelper;
import app.broadcast.ReceiverEntry;
import app.broadcast.BroadcastRegistry;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import app.support.ActivityBase;

import app.ui.ChoiceClickListener;
import app.ui.ConfigImportTask;
import app.ui.BackgroundTask;
import app.ui.ShadowsocksConfig;

/**
 * Acts as both the switch's check listener and the click listener for five buttons, dispatching
 * clicks on the view id.
 */
public class VpnControlActivity extends ActivityBase implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
  public static final int INITIAL_STATE = 0;

  public BroadcastRegistry receiverRegistry;
  public SwitchCompat vpnSwitch;
  public TextView statusText;
  public Firewall appState;
  /**
   * Only the most recently started task is held here, and onDestroy cancels that one.
   */
  public AsyncTask pendingTask;
  /**
   * Read from shared preferences in onResume; once it is true it is no longer re-read.
   */
  public boolean premiumUnlocked = false;

  /**
   * The same final instance is the key used when registering and when unregistering, and onDestroy
   * compares entries to it by identity.
   */
  public final ReceiverKey statusReceiver = new ReceiverKey(2, this);

  /**
   * Request codes for startActivityForResult, matched in onActivityResult.
   */
  private static final int REQUEST_START_VPN = 11;
  private static final int REQUEST_IMPORT_CONFIG = 12;
  private static final int REQUEST_EXPORT_CONFIG = 13;
  
  /**
   * Codes matched in onRequestPermissionsResult, each re-running the export or import it belongs
   * to.
   */
  private final static int REQUEST_EXPORT_PERMISSION = 1;
  private final static int REQUEST_IMPORT_PERMISSION = 2;

  // vpn status
  public final void updateVpnState() {
    // Status 0 is drawn as stopped; any other value is drawn as started.
    if (appState.status == 0) {
      if (vpnSwitch.isChecked()) {
        // The listener is detached while the switch is set, so this sync does not call
        // onCheckedChanged and send a start or stop intent back to the service.
        vpnSwitch.setOnCheckedChangeListener(null);
        vpnSwitch.setChecked(false);
        vpnSwitch.setOnCheckedChangeListener(this);
      }
      statusText.setText(R.string.vpn_stopped);
      statusText.setTextColor(ColorHelper.getColor(this, R.color.colorVpnStopped));
      statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vpn_stopped_indicator, 0, 0, 0);
    } else {
      if (!vpnSwitch.isChecked()) {
        vpnSwitch.setOnCheckedChangeListener(null);
        vpnSwitch.setChecked(true);
        vpnSwitch.setOnCheckedChangeListener(this);
      }
      statusText.setText(R.string.vpn_started);
      statusText.setTextColor(ColorHelper.getColor(this, R.color.colorVpnStarted));
      statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vpn_started_indicator, 0, 0, 0);
    }
  }

  /**
   * Keeps the switch disabled with the spinner showing until onVpnStateChanged re-enables it, so a
   * start or stop cannot be toggled again while in flight.
   */
  public final void setBusy() {
    vpnSwitch.setEnabled(false);
    ((ProgressBar) findViewById(R.id.busy)).setVisibility(View.VISIBLE);
  }

  // vpn status changed
  public static void onVpnStateChanged(VpnControlActivity activity) {
    // Syncs the switch before re-enabling it, so the user never sees an enabled switch in a stale
    // position.
    activity.updateVpnState();
    activity.vpnSwitch.setEnabled(true);
    ((ProgressBar) activity.findViewById(R.id.busy)).setVisibility(View.GONE);

    // Runs only when status is 1 and the API level is 23 or higher, where
    // isIgnoringBatteryOptimizations exists.
    if (activity.appState.status == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // battery optimizations
      Intent settingsIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
      PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
      // The dialog appears only if the app is not already exempt and some activity handles the
      // settings intent; it cannot be cancelled, so OK hands the intent to ChoiceClickListener.
      if (!pm.isIgnoringBatteryOptimizations(activity.getPackageName())
                  && activity.getPackageManager().resolveActivity(settingsIntent, 0) != null) {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(R.string.opt_disable_battery_opt_dozing)
                .setPositiveButton(android.R.string.ok, new ChoiceClickListener(activity, settingsIntent, 4))
                .create()
                .show();
      }
    }
  }

  @Override
  public final void onCreate(final Bundle b) {
    super.onCreate(b);
    setContentView(R.layout.main);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    Firewall firewall = Firewall.install(getApplicationContext());
    appState = firewall;
    // Paired with the decrement in onDestroy.
    firewall.loadCount++;

    this.vpnSwitch = (SwitchCompat) findViewById(R.id.vpn_switch);
    this.statusText = (TextView) findViewById(R.id.vpn_status);
    this.receiverRegistry = BroadcastRegistry.getInstance(this);

    // With no rule store loaded, a BackgroundTask is started and the return skips
    // registerVpnReceiver, so the switch and buttons stay unwired in this path.
    if (appState.ruleStore == null) {
      this.pendingTask = new BackgroundTask(5, this).execute();
      return;
    }
    registerVpnReceiver();
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_EXPORT_PERMISSION:
        // Acts only when the first result is a grant. An empty array means the request was
        // dismissed, and then nothing happens.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          exportRules();
        break;
      case REQUEST_IMPORT_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          importRules();
        break;
    }
  }

  @Override
  public final void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
    // A result other than OK means VPN consent was refused: the switch goes back to off with the
    // listener detached and the status shows stopped. On OK it takes the same start path as
    // onCheckedChanged.
    if (requestCode == REQUEST_START_VPN) {
      if (resultCode != RESULT_OK) {
        vpnSwitch.setOnCheckedChangeListener(null);
        vpnSwitch.setChecked(false);
        statusText.setText(R.string.vpn_stopped);
        statusText.setTextColor(ColorHelper.getColor(this, R.color.colorVpnStopped));
        statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vpn_stopped_indicator, 0, 0, 0);
        vpnSwitch.setOnCheckedChangeListener(this);
      } else {
        setBusy();
        Intent i = new Intent(this, FirewallService.class);
        i.setAction("start");
        startService(i);
      }
    }
    else if (requestCode == REQUEST_IMPORT_CONFIG) {
      if (resultCode == RESULT_OK) {
        // The task is given the returned intent, which carries the chosen document.
        pendingTask = new ConfigImportTask(this, intent).execute();
      }
    }
    else if (requestCode == REQUEST_EXPORT_CONFIG) {
      if (resultCode == RESULT_OK) {
        Uri uri = intent.getData();
        Objects.toString(uri);
        BufferedWriter writer = null;
        try {
          // A null stream, or no rule store (its file failed to load), gets the failure toast and
          // nothing is written.
          OutputStream outputs = getContentResolver().openOutputStream(uri);
          // Each failure path ends in a toast, and the finally block closes the writer only when
          // one was created.
          if (outputs == null || appState.ruleStore == null) {
            Toast.makeText(getApplicationContext(), R.string.export_failed, Toast.LENGTH_LONG).show();
          } else {
            writer = new BufferedWriter(new OutputStreamWriter(outputs));
            // Pending rule changes are saved to the app's files directory before the config is
            // written to the chosen stream.
            appState.ruleStore.saveDirtyRules(getFilesDir().getAbsolutePath());
            appState.ruleStore.writeConfig(writer);
            writer.flush();
            Toast.makeText(getApplicationContext(), R.string.export_completed, Toast.LENGTH_LONG).show();
          }
        } catch (IOException e) {
          Toast.makeText(getApplicationContext(), getString(R.string.export_failed) + " - " + e, Toast.LENGTH_LONG).show();
        } finally {
          if (writer != null) {
            // Errors on close are ignored; a failed flush above already showed the failure toast.
            try {writer.close();} catch (IOException e) {}
          }
        }
      }
    }
    // The superclass is called for every request code, after the handling above.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Under the lock on registry.receivers it records two mappings: receiver to its list of filters,
   * and action to its list of entries. Calling it twice adds the filter and the entry twice. It
   * then syncs the UI and wires the controls.
   */
  public final void registerVpnReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("RECEIVE_VPN_STATE");
    BroadcastRegistry registry = this.receiverRegistry;
    ReceiverKey receiver = this.statusReceiver;
    // register the VPN state receiver for each action of the filter
    synchronized (registry.receivers) {
      ReceiverEntry entry = new ReceiverEntry(filter, receiver);
      ArrayList filters = registry.receivers.get(receiver);
      if (filters == null) {
        filters = new ArrayList<>(1);
        registry.receivers.put(receiver, filters);
      }
      filters.add(filter);
      // The filter has one action here, so this loop adds a single entry.
      for (int i = 0; i < filter.countActions(); i++) {
        String action = filter.getAction(i);
        ArrayList entries = registry.actions.get(action);
        if (entries == null) {
          entries = new ArrayList<>(1);
          registry.actions.put(action, entries);
        }
        entries.add(entry);
      }
    }
    updateVpnState();
    ((ProgressBar) findViewById(R.id.busy)).setVisibility(View.GONE);
    // The switch listener and the button handlers are attached only here, after the first sync.
    vpnSwitch.setOnCheckedChangeListener(this);
    vpnSwitch.setEnabled(true);
    findViewById(R.id.whitelist).setOnClickListener(this);
    findViewById(R.id.dnsSettings).setOnClickListener(this);
    findViewById(R.id.settings).setOnClickListener(this);
    findViewById(R.id.button_rules).setOnClickListener(this);
    findViewById(R.id.button_report).setOnClickListener(this);
    // With proxyMode 0 the rules and report buttons are greyed but stay clickable; onClick sends
    // them to PremiumActivity instead.
    if (appState.proxyMode == 0) {
      ((AppCompatButton) findViewById(R.id.button_rules)).setTextColor(Color.GRAY);
      ((AppCompatButton) findViewById(R.id.button_report)).setTextColor(Color.GRAY);
    }
  }

  public void purchase_premium_now(View view) {
    Intent myIntent = new Intent(this, PremiumActivity.class);
    startActivity(myIntent);
  }

  @Override
  public void onClick(View v) {
    Intent i;
    switch (v.getId()) {
      case R.id.whitelist:
        i = new Intent(this, WhitelistActivity.class);
        startActivity(i);
        break;
      case R.id.dnsSettings:
        i = new Intent(this, DnsSettingsActivity.class);
        startActivity(i);
        break;
      case R.id.settings:
        i = new Intent(this, SettingsActivity.class);
        startActivity(i);
        break;
      case R.id.button_rules:
        // proxyMode 0 sends this button to PremiumActivity; any other value opens its own screen.
        // The report button below follows the same rule.
        if (appState.proxyMode != 0){
          i = new Intent(this, RulesActivity.class);
          startActivity(i);
        }
        else {
          i = new Intent(this, PremiumActivity.class);
          startActivity(i);
        }
        break;
      case R.id.button_report:
        if (appState.proxyMode != 0){
          i = new Intent(this, ReportActivity.class);
          startActivity(i);
        }
        else {
          i = new Intent(this, PremiumActivity.class);
          startActivity(i);
        }
        break;
    }
  }

  @Override
  public final boolean onCreateOptionsMenu(final Menu menu) {
    this.getMenuInflater().inflate(R.menu.menu, menu);
    return true;
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // Returning true consumes the export and import items; any other item goes to the superclass.
    switch (item.getItemId()) {
      case R.id.menu_export:
        exportRules();
        return true;
      case R.id.menu_import:
        importRules();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onResume() {
    super.onResume();
    FirewallService.refreshState();
    int version = appState.proxyMode;
    Button patreonButton = (Button) findViewById(R.id.patreon);
    // The patreon button shows only when the release number is above 30: 31 shows it, 30 hides it.
    if (FirewallService.getReleaseNumber() > 30) {
      patreonButton.setVisibility(View.VISIBLE);
      patreonButton.setOnClickListener(new ClickHandler(3, this));
    }
    else {
      patreonButton.setVisibility(View.GONE);
    }
    // With proxyMode 0 the free-premium button is shown with the upgrade text only if the
    // preference flag is true; otherwise its visibility is left unchanged. proxyMode 9 shows it
    // with its own text, and any other value hides it.
    if (appState.proxyMode == 0) {
      if (!this.premiumUnlocked){
        this.premiumUnlocked = getSharedPreferences("aabb", MODE_PRIVATE).getBoolean("have_getfree_premium", false);
      }
      if (this.premiumUnlocked){
        Button freePremiumButton = (Button) findViewById(R.id.freePremium);
        freePremiumButton.setVisibility(View.VISIBLE);
        freePremiumButton.setText(R.string.upgrade_now);
      }
    }
    else if (appState.proxyMode == 9) {
      findViewById(R.id.freePremium).setVisibility(View.VISIBLE);
    }
    else {
      findViewById(R.id.freePremium).setVisibility(View.GONE);
    }
    // A "notset" default policy is replaced once proxyMode is nonzero: with proxies [A, B] it
    // becomes A's name, and with none it becomes "direct". The change is then announced as
    // "default_rule".
    if (appState.ruleStore!=null && appState.ruleStore.defaultPolicy.equals("notset") && appState.proxyMode != 0) {
      if (appState.ruleStore.proxies.size()!=0) {
        appState.ruleStore.defaultPolicy = ((ShadowsocksConfig) appState.ruleStore.proxies.get(0)).name;
      }
      else {
        appState.ruleStore.defaultPolicy = "direct";
      }
      appState.notifyConfigChanged("default_rule");
    }
    // proxyMode is re-read on every resume, so the button colours follow it, but only while a rule
    // store is loaded.
    if (appState.ruleStore != null) {
      if (appState.proxyMode == 0) {
        ((AppCompatButton) findViewById(R.id.button_rules)).setTextColor(Color.GRAY);
        ((AppCompatButton) findViewById(R.id.button_report)).setTextColor(Color.GRAY);
      }
      else {
        ((AppCompatButton) findViewById(R.id.button_rules)).setTextColor(Color.BLACK);
        ((AppCompatButton) findViewById(R.id.button_report)).setTextColor(Color.BLACK);
      }
    }
    // While running, the service is sent "reload_network" on each resume.
    if (appState.status == 1) {
      Intent intent = new Intent(this, FirewallService.class);
      intent.setAction("reload_network");
      startService(intent);
    }
  }

  @Override
  public final void onDestroy() {
    // Reverses onCreate and registerVpnReceiver: the count drops and the receiver's entries are
    // removed under the same lock.
    appState.loadCount--;
    BroadcastRegistry registry = this.receiverRegistry;
    ReceiverKey receiver = this.statusReceiver;
    // unregister the VPN state receiver and drop its entries from every action
    HashMap receivers = registry.receivers;
    synchronized (receivers) {
      ArrayList filters = registry.receivers.remove(receiver);
      if (filters != null) {
        for (int i = 0; i < filters.size(); i++) {
          IntentFilter filter = (IntentFilter) filters.get(i);
          for (int j = 0; j < filter.countActions(); j++) {
            String action = filter.getAction(j);
            ArrayList entries = registry.actions.get(action);
            if (entries != null) {
              for (int k = 0; k < entries.size(); k++) {
                if (((ReceiverEntry) entries.get(k)).receiver == receiver) {
                  // The index steps back after a removal so the element shifted into place is not
                  // skipped: entries [this, this, Y] become [Y].
                  entries.remove(k);
                  k--;
                }
              }
              // An action with no entries left is dropped from the map.
              if (entries.size() <= 0) {
                registry.actions.remove(action);
              }
            }
          }
        }
      }
    }
    // cancel(false) lets a task that is already running finish instead of interrupting it.
    if (this.pendingTask != null)
      this.pendingTask.cancel(false);
    FirewallApp.instance.dispatchCommand("clear_ruleList_items");
    super.onDestroy();
  }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean b) {
    Intent i;
    if (b) {
      // prepare returns an intent when the user must still grant VPN consent, and its result comes
      // back as REQUEST_START_VPN; a null return means the service can start at once.
      Intent vpnIntent = VpnService.prepare(this);
      if (vpnIntent != null) {
        startActivityForResult(vpnIntent, REQUEST_START_VPN);
        return;
      }
      setBusy();
      i = new Intent(this, FirewallService.class);
      i.setAction("start");
      startService(i);
    } else {
      // Turning the switch off sends "stop"; onVpnStateChanged later clears the busy state.
      setBusy();
      i = new Intent(this, FirewallService.class);
      i.setAction("stop");
      startService(i);
    }
  }

  public final void exportRules() {
    // Opens the create-document picker with "nf_rule.conf" as the suggested name; the write
    // happens in onActivityResult under REQUEST_EXPORT_CONFIG.
    Intent export = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    export.setType("*/*");
    export.addCategory(Intent.CATEGORY_OPENABLE);
    export.putExtra(Intent.EXTRA_TITLE, "nf_rule.conf");
    try {startActivityForResult(export, REQUEST_EXPORT_CONFIG);}
    catch (ActivityNotFoundException e) {
      Toast.makeText(this, R.string.missing_storage_ui, Toast.LENGTH_SHORT).show();
    }
  }

  public final void importRules() {
    // Opens the document picker; the chosen file goes to ConfigImportTask in onActivityResult. If
    // no activity handles the intent, only a short toast is shown.
    Intent importIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    importIntent.setType("*/*");
    importIntent.addCategory(Intent.CATEGORY_OPENABLE);
    try {startActivityForResult(importIntent, REQUEST_IMPORT_CONFIG);}
    catch (ActivityNotFoundException e) {
      Toast.makeText(this, R.string.missing_storage_ui, Toast.LENGTH_SHORT).show();
    }
  }

}
