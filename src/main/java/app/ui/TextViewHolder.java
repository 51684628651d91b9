/*
 * Row holder whose constructor only binds the item view; its five text fields stay null until they
 * are assigned.
 */
package app.ui;

import android.support.v7.widget.e1;
import android.view.View;
import android.widget.TextView;

public final class TextViewHolder extends e1 {

	public TextView title;
	public TextView summary;
	public TextView value;
	public TextView trafficIn;
	public TextView trafficOut;

	public TextViewHolder(View itemView) {
		super(itemView);
	}
}
