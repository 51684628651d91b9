/*
 * On dismiss, hides the text cursor of each EditText held by a TextInputLayout that is a direct
 * child of the dialog's content view, looking one ViewGroup level inside each layout as well. A
 * ScrollView is first unwrapped to its first child. The mode is stored, but case 0, case 1 and
 * default run the same walk, so every mode behaves alike.
 */
package app.ui;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

	public final int mode;
	public final View view;

	public DialogDismissListener(View v, int mode) {
		this.mode = mode;
		view = v;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		switch(mode) {
			case 0:
				// Declared in case 0 but, since switch cases share one block, reused by case 1,
				// which assigns it before reading it.
				ViewGroup parent;
				if (view instanceof ScrollView) {
					// The ScrollView must hold a ViewGroup as child 0; otherwise the cast fails or
					// getChildCount is called on null. A view that is not a ScrollView must itself
					// be a ViewGroup.
					parent = (ViewGroup) ((ScrollView)view).getChildAt(0);
				} else {
					parent = (ViewGroup) view;
				}
				for (int i=0;i<parent.getChildCount();i++) {
					// Only TextInputLayouts directly under parent are searched; fields nested in
					// other containers keep their cursor.
					if (parent.getChildAt(i) instanceof TextInputLayout) {
						TextInputLayout til = (TextInputLayout) parent.getChildAt(i);
						for (int j = 0; j < til.getChildCount(); j++) {
							if (til.getChildAt(j) instanceof EditText) {
								((EditText) til.getChildAt(j)).setCursorVisible(false);
							} else if (til.getChildAt(j) instanceof ViewGroup) {
								// Covers layouts that wrap their EditText in an inner ViewGroup:
								// one more level is scanned, but no deeper.
								ViewGroup grandepa = (ViewGroup) til.getChildAt(j);
								for (int k = 0; k < grandepa.getChildCount(); k++) {
									if (grandepa.getChildAt(k) instanceof EditText) {
										((EditText) grandepa.getChildAt(k)).setCursorVisible(false);
									}
								}

							}
						}
					}
				}
				break;
			case 1:
				if (view instanceof ScrollView) {
					parent = (ViewGroup) ((ScrollView)view).getChildAt(0);
				} else {
					parent = (ViewGroup) view;
				}
				for (int i=0;i<parent.getChildCount();i++) {
					if (parent.getChildAt(i) instanceof TextInputLayout) {
						TextInputLayout til = (TextInputLayout) parent.getChildAt(i);
						for (int j = 0; j < til.getChildCount(); j++) {
							if (til.getChildAt(j) instanceof EditText) {
								((EditText) til.getChildAt(j)).setCursorVisible(false);
							} else if (til.getChildAt(j) instanceof ViewGroup) {
								ViewGroup grandepa = (ViewGroup) til.getChildAt(j);
								for (int k = 0; k < grandepa.getChildCount(); k++) {
									if (grandepa.getChildAt(k) instanceof EditText) {
										((EditText) grandepa.getChildAt(k)).setCursorVisible(false);
									}
								}

							}
						}
					}
				}
				break;
			default:
				ViewGroup parent2;
				if (view instanceof ScrollView) {
					parent2 = (ViewGroup) ((ScrollView)view).getChildAt(0);
				} else {
					parent2 = (ViewGroup) view;
				}
				for (int i=0;i<parent2.getChildCount();i++) {
					if (parent2.getChildAt(i) instanceof TextInputLayout) {
						TextInputLayout til = (TextInputLayout) parent2.getChildAt(i);
						for (int j = 0; j < til.getChildCount(); j++) {
							if (til.getChildAt(j) instanceof EditText) {
								((EditText) til.getChildAt(j)).setCursorVisible(false);
							} else if (til.getChildAt(j) instanceof ViewGroup) {
								ViewGroup grandepa = (ViewGroup) til.getChildAt(j);
								for (int k = 0; k < grandepa.getChildCount(); k++) {
									if (grandepa.getChildAt(k) instanceof EditText) {
										((EditText) grandepa.getChildAt(k)).setCursorVisible(false);
									}
								}

							}
						}
					}
				}
				break;
		}
	}
}
