/*
 * Click handler for dialog buttons whose effect is chosen by the action code fixed at
 * construction. target is cast to the type that action needs, so a mismatched pair fails with a
 * ClassCastException on click.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import co.torverel.firewall.BugReportActivity;

/**
 * Action 0 expects a BugReportActivity and sends the report. Any other action expects
 * SharedPreferences and records that the whitelist info was shown. apply() writes in the
 * background.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {

	public final Object target;
	public final int action;

	public DialogButtonListener(int action, Object target) {
		this.action = action;
		this.target = target;
	}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		// The button index i is ignored, so any button this listener is attached to performs the
		// same action.
		switch (action) {
			case 0:
				((BugReportActivity) target).sendBugReport();
				break;
			default:
				SharedPreferences prefs = (SharedPreferences) target;
				prefs.edit().putBoolean("whitelist_info_shown", true).apply();
				break;
		}
	}
}
