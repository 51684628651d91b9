/*
 * Dialog click handler that moves one app's package into or out of the activity's whitelist set.
 * It then saves the set in shared preferences under apps_whitelist and calls into the recycler's
 * adapter with the row's position.
 */
package app.ui;

import android.content.DialogInterface;

public final class WhitelistToggleListener implements DialogInterface.OnClickListener {
   public final int position;
   public final AppViewHolder parent;
   public final AppInfo app;

   public WhitelistToggleListener(AppViewHolder accesslevel, AppInfo appinfo, int pos) {
      this.parent = accesslevel;
      this.app = appinfo;
      this.position = pos;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      WhitelistAdapter adapter = this.parent.adapter;
      // which is ignored, so any button toggles: the package is added when absent and removed when
      // present.
      if (!adapter.activity.whitelist.contains(this.app.packageName)) {
         adapter.activity.whitelist.add(this.app.packageName);
      } else {
         adapter.activity.whitelist.remove(this.app.packageName);
      }

      adapter.activity.prefs.edit().putStringSet("apps_whitelist", adapter.activity.whitelist).apply();
      adapter.activity.recycler.getAdapter().a.b(this.position);
   }
}
