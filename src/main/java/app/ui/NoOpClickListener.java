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

	private void ignoreClick2(DialogInterface dialog, int which) {
	}

	private void ignoreClick3(DialogInterface dialog, int which) {
	}

	private void ignoreClick4(DialogInterface dialog, int which) {
	}

	private void ignoreClick5(DialogInterface dialog, int which) {
	}

	private void ignoreClick6(DialogInterface dialog, int which) {
	}

	private void ignoreClick7(DialogInterface dialog, int which) {
	}

	private void ignoreClick8(DialogInterface dialog, int which) {
	}

	private void ignoreClick9(DialogInterface dialog, int which) {
	}

	private void ignoreClick10(DialogInterface dialog, int which) {
	}

	private void ignoreClick11(DialogInterface dialog, int which) {
	}

	private void ignoreClick12(DialogInterface dialog, int which) {
	}

	private void ignoreClick13(DialogInterface dialog, int which) {
	}

	private void ignoreClick14(DialogInterface dialog, int which) {
	}

	private void ignoreClick15(DialogInterface dialog, int which) {
	}

	private void ignoreClick16(DialogInterface dialog, int which) {
	}

	private void ignoreClick17(DialogInterface dialog, int which) {
	}

	private void ignoreClick18(DialogInterface dialog, int which) {
	}

	private void ignoreClick1(DialogInterface dialog, int which) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Nothing to do; the dialog just closes
	}
}
