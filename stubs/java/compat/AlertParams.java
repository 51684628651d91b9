// Stand-in for the support library's AlertController.AlertParams.
package compat;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Has no icon, neutral button or cancel fields, unlike the support library's AlertParams.
 */
public final class AlertParams {
    public final Context context;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveButtonText;
    public CharSequence negativeButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public DialogInterface.OnClickListener negativeButtonListener;
    public CharSequence[] items;
    public DialogInterface.OnClickListener listener;

    public AlertParams(Context context) {
        this.context = context;
    }
}
