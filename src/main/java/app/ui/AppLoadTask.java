/*
 * Runs one of two background jobs chosen by mode, and does the matching UI work before and after
 * it on the main thread. Mode 0 validates a code string through FirewallService. While it runs, a
 * progress dialog shows on a PremiumActivity; afterwards a success or failure toast appears, and
 * success also refreshes the activity through AppRefresher. Any other mode rebuilds a
 * WhitelistActivity's app list from a Firewall's package names, with kind-1 apps first, and then
 * copies one group into the adapter according to the spinner selection. Target and argument must
 * fit the mode, because each phase casts them without checks.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import app.support.ActivityBase;
import app.util.AppRefresher;
import co.torverel.firewall.FirewallService;
import co.torverel.firewall.PremiumActivity;
import co.torverel.firewall.Firewall;
import co.torverel.firewall.R;
import co.torverel.firewall.WhitelistActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public final class AppLoadTask extends AsyncTask<Void, Void, Object> {
    /**
     * Selects the job: 0 is code validation, and every other value is the whitelist load.
     */
    public final int mode;
    public final ActivityBase target;
    /**
     * Holds a String code in mode 0 and a Firewall in every other mode.
     */
    public final Object argument;

    public AppLoadTask(ActivityBase activity, Object obj, int mode) {
        this.mode = mode;
        target = activity;
        argument = obj;
    }

    @Override
    public Object doInBackground(Void[] voids) {
        switch (mode) {
            case 0:
                // A validateCode result of 0 gives TRUE; any other value gives FALSE, which
                // onPostExecute reports as failure.
                return FirewallService.validateCode((String) argument) == 0 ?
                        Boolean.TRUE : Boolean.FALSE;
            default:
                WhitelistActivity activity = (WhitelistActivity) target;
                // activity.apps is cleared and refilled on the background thread. The adapter's
                // own list is rebuilt from it in onPostExecute.
                activity.apps.clear();
                ArrayList<AppInfo> selectedItems = new ArrayList<>();
                ArrayList<AppInfo> otherItems = new ArrayList<>();
                HashSet<Integer> selectedUids = new HashSet<>();
                PackageManager packageManager = activity.getPackageManager();
                Firewall appManager = (Firewall) argument;
                for (String packageName : appManager.getPackageNames()) {
                    // Cancellation is checked for each package and between phases. A cancel before
                    // the addAll calls leaves activity.apps empty, and AsyncTask then skips
                    // onPostExecute.
                    if (isCancelled()) return null;
                    AppInfo info = appManager.loadAppInfo(packageName, packageManager);
                    // Null results and this app's own package are left out of both groups.
                    if (info == null || packageName.equals(activity.getPackageName())) continue;
                    if (info.kind == 1) {
                        selectedItems.add(info);
                        // Selected uids are collected so that other packages sharing one of them
                        // can join the selection in the next pass.
                        selectedUids.add(info.uid);
                    } else {
                        otherItems.add(info);
                    }
                }
                if (isCancelled()) return null;

                // Second pass: an unselected app whose uid belongs to a selected app is moved into
                // the selected group and set to kind 1. Example: if uid 1000 has package A of kind
                // 1 and package B of kind 0, B moves to selectedItems with kind 1.
                for (Iterator<AppInfo> iter = otherItems.iterator(); iter.hasNext(); ) {
                    AppInfo info = iter.next();
                    if (selectedUids.contains(info.uid)) {
                        iter.remove();
                        selectedItems.add(info);
                        info.kind = 1;
                    }
                }
                // Selected apps are sorted with the activity's comparator and the rest with its
                // label comparator; in the combined list, selected apps come first.
                Collections.sort(selectedItems, activity.comparator);
                Collections.sort(otherItems, activity.labelComparator);
                ArrayList<AppInfo> items = activity.apps;
                items.addAll(selectedItems);
                items.addAll(otherItems);
                if (isCancelled()) return null;
                // Only neighbouring entries are compared, so a uid is flagged only where the sort
                // placed it right after another entry with the same uid. The first entry of each
                // such run keeps its toggles visible.
                for (int i = 1; i < items.size(); ++i) {
                    if (items.get(i).uid == items.get(i - 1).uid) {
                        items.get(i).togglesHidden = true;
                    }
                }
                return null;
        }
    }

    @Override
    public void onPreExecute() {
        switch (mode) {
            case 0:
                PremiumActivity activity = (PremiumActivity) target;
                // The dialog is stored on the activity so that onPostExecute can dismiss it.
                activity.progressDialog = ProgressDialog.show(activity, "",
                        activity.getString(R.string.app_operating));
                break;
            default:
                target.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onPostExecute(Object result) {
        switch (mode) {
            case 0:
                PremiumActivity activity = (PremiumActivity) target;
                activity.progressDialog.dismiss();
                // This Boolean comes from the mode-0 branch of doInBackground.
                if ((Boolean) result) {
                    Toast.makeText(activity.getApplicationContext(), R.string.get_code_success,
                            Toast.LENGTH_LONG).show();
                    AppRefresher.refresh(activity);
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.get_code_failed,
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                WhitelistActivity whitelistActivity = (WhitelistActivity) target;
                whitelistActivity.findViewById(R.id.progressBar).setVisibility(View.GONE);
                // The adapter's list is rebuilt from activity.apps: spinner position 1 shows the
                // kind-1 apps, and any other position shows the rest.
                whitelistActivity.adapter.apps.clear();
                whitelistActivity.spinner.setEnabled(true);
                // searchItem can be null here, so it is only re-enabled when present.
                if (whitelistActivity.searchItem != null) {
                    whitelistActivity.searchItem.setEnabled(true);
                }
                if (whitelistActivity.spinner.getSelectedItemPosition() == 1) {
                    for (AppInfo item : whitelistActivity.apps) {
                        if (item.kind == 1) {
                            whitelistActivity.adapter.apps.add(item);
                        }
                    }
                } else {
                    for (AppInfo item : whitelistActivity.apps) {
                        if (item.kind != 1) {
                            whitelistActivity.adapter.apps.add(item);
                        }
                    }
                }
                whitelistActivity.adapter.notifyDataSetChanged();
                // Set to true after each completed load.
                whitelistActivity.pendingReload = true;
                break;
        }
    }
}
