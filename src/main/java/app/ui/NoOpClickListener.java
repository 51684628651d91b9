package app.ui;

import android.content.DialogInterface;

/**
 * Listener for dialog buttons that only close the dialog. onClick does nothing whatever code
 * holds.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {

	public final int code;

	/**
	 * AppViewHolder passes 17 for its whitelist dialog's cancel button.
	 */
	public NoOpClickListener(int code) {
		this.code = code;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Nothing to do; the dialog just closes
	}
}
