/*
 * Wraps a row view; the label field is left for callers to set.
 */
package app.ui;

import android.support.v7.widget.e1;
import android.view.View;
import android.widget.TextView;

public final class SimpleHolder
extends e1 {
    public TextView label;

    public SimpleHolder(View view) {
        super(view);
    }
}
