/*
 * Row holder for a list of rule entries. The constructor makes the row clickable with the theme's
 * selectableItemBackground. A click returns the chosen entry to the owning FeatureListActivity as
 * its result: the name and an id parsed from the entry go into the intent, with the id forming a
 * .txt URL, and then the activity finishes.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v7.widget.e1;
import android.view.View;
import android.widget.TextView;

import co.torverel.firewall.FeatureListActivity;

public final class RuleListViewHolder extends e1 implements View.OnClickListener {
    public final TextView label;
    public final FirewallAdapter owner;

    public RuleListViewHolder(FirewallAdapter adapter, View view, TextView label) {
        super(view);
        this.owner = adapter;
        this.label = label;
        view.setClickable(true);
        // Setting a background resource can replace the view's padding with the drawable's own, so
        // the original padding is saved here and restored after.
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        Context context = ((FeatureListActivity) adapter.owner).getApplicationContext();
        int defaultPadding = 0;
        TypedArray drawableResources = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        // If the attribute does not resolve, 0 is used and setBackgroundResource then clears the
        // background.
        int drawableFromTheme = drawableResources.getResourceId(0, defaultPadding);
        drawableResources.recycle();
        view.setBackgroundResource(drawableFromTheme);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int rulePosition = this.getAdapterPosition();
        // owner.items must be a String array indexed by adapter position.
        String item = ((String[]) this.owner.items)[rulePosition];
        // item text is "<name>(<list id>)"
        int commentEnd = item.lastIndexOf(')');
        int commentStart = item.lastIndexOf('(');
        Intent intent = new Intent();
        intent.putExtra("url", "https://pages.app.example/ips/" + item.substring(commentStart + 1, commentEnd) + ".txt");
        intent.putExtra("name", item.substring(0, commentStart));
        ((FeatureListActivity) owner.owner).setResult(Activity.RESULT_OK, intent);
        ((FeatureListActivity) owner.owner).finish();
    }
}
