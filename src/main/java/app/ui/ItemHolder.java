/*
 * Holds one item row of a rule's list. For editable rules, a click edits the item and a long click
 * deletes it after confirmation.
 */
package app.ui;

import android.app.AlertDialog;
import android.support.v7.widget.e1;
import android.view.View;
import android.widget.TextView;

import co.torverel.firewall.RuleDetailActivity;
import co.torverel.firewall.R;

import java.util.ArrayList;

public final class ItemHolder
extends e1
implements View.OnLongClickListener,
View.OnClickListener {
    public final TextView label;
    public final FirewallAdapter owner;

    public ItemHolder(FirewallAdapter adapter, View view, TextView label) {
        super(view);
        this.owner = adapter;
        this.label = label;
        // Rules with a note, such as those filled by ProfileSyncTask, get no click handlers, so
        // their rows are read-only.
        if (((RuleDetailActivity)adapter.owner).rule.note == null) {
            view.setLongClickable(true);
            view.setOnLongClickListener(this);
            view.setClickable(true);
            view.setOnClickListener(this);
        }
    }

    @Override
    public final void onClick(View view) {
        int position = this.getAdapterPosition();
        FirewallAdapter adapter = this.owner;
        RuleDetailActivity ruleDetailActivity = (RuleDetailActivity)adapter.owner;
        // subdomainMatching 0 opens the IP editor with type 0; any other value opens the domain
        // editor with type 1. Both are prefilled with the item at this position.
        if (ruleDetailActivity.rule.subdomainMatching == 0) {
            ruleDetailActivity.showEditDialog(0, R.string.edit_ip, R.layout.dialog_add_ip, position, (String)((ArrayList)adapter.items).get(position));
            return;
        }
        ruleDetailActivity.showEditDialog(1, R.string.edit_domain, R.layout.dialog_add_domain, position, (String)((ArrayList)adapter.items).get(position));
    }

    @Override
    public final boolean onLongClick(View view) {
        int position = this.getAdapterPosition();
        FirewallAdapter adapter = this.owner;
        // The position is captured when the dialog opens and handed to the delete listener.
        new AlertDialog.Builder((RuleDetailActivity)adapter.owner).setTitle(R.string.delete_item_title).setMessage((CharSequence)((ArrayList)adapter.items).get(position)).setPositiveButton(R.string.delete_item, new RemoveItemClickListener(this, position)).setNegativeButton(android.R.string.cancel, new NoOpClickListener(12)).create().show();
        // Returning true consumes the long click, so no click follows it.
        return true;
    }
}
