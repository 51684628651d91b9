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
      if (!adapter.firewall.whitelist.contains(this.app.packageName)) {
         adapter.firewall.whitelist.add(this.app.packageName);
      } else {
         adapter.firewall.whitelist.remove(this.app.packageName);
      }

      adapter.firewall.prefs.edit().putStringSet("apps_whitelist", adapter.firewall.whitelist).apply();
      adapter.firewall.recycler.getAdapter().a.b(this.position);
   }
}
