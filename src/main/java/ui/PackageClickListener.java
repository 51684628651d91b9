/*
 * Builds a "package:<name>" URI with Uri.fromParts and starts the system settings action with it
 * from the stored activity. The clicked view is ignored, so one instance can serve any view.
 */
package ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

/**
 * Opens the system "App info" screen of a package.
 */
public final class PackageClickListener implements View.OnClickListener {
    public final Activity activity;
    public final String packageName;

    public PackageClickListener(Activity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        activity.startActivity(intent);
    }
}
