// Stand-in for the support library's AlertController: lays out title, message, items, custom view and buttons in code.
package compat;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.firewall.worker.MessageHandler;

import java.lang.ref.WeakReference;

public final class AlertController {
    public final DialogHolder dialog;
    public final MessageHandler handler;
    public CharSequence title;
    public CharSequence message;
    public CharSequence[] items;
    public DialogInterface.OnClickListener itemListener;
    public CharSequence positiveText;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    public View view;
    public boolean viewSpacingSpecified;
    public int viewSpacingLeft;
    public int viewSpacingTop;
    public int viewSpacingRight;
    public int viewSpacingBottom;
    public Button positiveButton;
    public Button negativeButton;

    public AlertController(DialogHolder dialog) {
        this.dialog = dialog;
        handler = new MessageHandler();
        handler.target = new WeakReference<DialogInterface>(dialog);
    }

    /**
     * Everything is laid out in code with fixed sizes; unlike the support library's
     * AlertController there is no icon, no neutral button and no scroll container, so a long
     * message does not scroll.
     */
    View build() {
        Context context = dialog.getContext();
        int pad = dp(context, 24);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, pad, 0, dp(context, 8));
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titleView.setPadding(pad, 0, pad, dp(context, 12));
            root.addView(titleView);
        }
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setPadding(pad, 0, pad, dp(context, 12));
            root.addView(messageView);
        }
        if (items != null) {
            ListView list = new ListView(context);
            // Rows use the platform's simple_list_item_1 rather than the support library's
            // select-dialog item layout.
            list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items));
            list.setOnItemClickListener((parent, row, position, id) -> {
                if (itemListener != null) {
                    itemListener.onClick(dialog, position);
                }
                dialog.dismiss();
            });
            root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        if (view != null) {
            FrameLayout frame = new FrameLayout(context);
            if (viewSpacingSpecified) {
                frame.setPadding(viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            frame.addView(view);
            root.addView(frame);
        }
        if (positiveText != null || negativeText != null) {
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            buttons.setPadding(dp(context, 12), 0, dp(context, 12), 0);
            negativeButton = button(context, buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            positiveButton = button(context, buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            root.addView(buttons);
        }
        return root;
    }

    private Button button(Context context, LinearLayout row, CharSequence text,
            DialogInterface.OnClickListener listener, int which) {
        if (text == null) {
            return null;
        }
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        // The listener runs through the handler, then the dialog is dismissed.
        button.setOnClickListener(v -> {
            if (listener != null) {
                handler.obtainMessage(which, listener).sendToTarget();
            }
            handler.obtainMessage(1, dialog).sendToTarget();
        });
        row.addView(button);
        return button;
    }

    private static int dp(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }
}
