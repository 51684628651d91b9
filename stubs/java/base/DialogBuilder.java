// Stand-in for the support library's AlertDialog.Builder.
package base;

import android.content.Context;

import compat.AlertController;
import compat.AlertParams;
import compat.DialogHolder;

public final class DialogBuilder {
    public final AlertParams params;

    public DialogBuilder(Context context) {
        params = new AlertParams(context);
    }

    /**
     * Only these parameters reach the dialog; the support library's create() also applies the
     * cancelable setting and the cancel, dismiss and key listeners.
     */
    public DialogHolder create() {
        DialogHolder dialog = new DialogHolder(params.context);
        AlertController controller = dialog.controller;
        controller.title = params.title;
        controller.message = params.message;
        controller.items = params.items;
        controller.itemListener = params.listener;
        controller.positiveText = params.positiveButtonText;
        controller.positiveListener = params.positiveButtonListener;
        controller.negativeText = params.negativeButtonText;
        controller.negativeListener = params.negativeButtonListener;
        return dialog;
    }
}
