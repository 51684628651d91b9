/*
 * Positive-button handler for the dialog that adds or edits one item of the rule shown in
 * RuleDetailActivity. Mode 0 reads an address and a prefix length and validates both, and any
 * other mode reads a domain. Valid input is added when isNew, otherwise it replaces original.
 * While a filter is active, the adapter's list entry at index is set as well. Invalid or duplicate
 * input sets an error on a field and returns with the dialog still open. Success refreshes the
 * rule label, reports "rule_item_change", sets contentChanged and dismisses the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.torverel.firewall.Firewall;
import co.torverel.firewall.RuleDetailActivity;
import co.torverel.firewall.R;

import util.EditTextReader;

import java.util.ArrayList;

public final class EditItemClickListener implements View.OnClickListener {
   public final RuleDetailActivity owner;
   public final int mode;
   public final View view;
   public final boolean isNew;
   public final String original;
   public final int index;
   public final AlertDialog dialog;

   public EditItemClickListener(RuleDetailActivity owner, int mode, View view, boolean isNew, String original, int index, AlertDialog dialog) {
      this.owner = owner;
      this.mode = mode;
      this.view = view;
      this.isNew = isNew;
      this.original = original;
      this.index = index;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View clicked) {
      boolean stored;
      if(mode == 0) {
         EditText addressText = (EditText)view.findViewById(R.id.address);
         String address = EditTextReader.readText(addressText);
         EditText prefixText = (EditText)view.findViewById(R.id.netmask);
         String prefix = EditTextReader.readText(prefixText);
         EditText invalidText;
         // An invalid address is marked but not returned on yet, so the prefix field is still
         // checked and can show its own error.
         if(!address.equals("") && RuleConfig.isIpCidr(address)) {
            invalidText = null;
         } else {
            addressText.setError("Error");
            invalidText = addressText;
         }

         if(!prefix.equals("") && RuleConfig.isDigits(prefix)) {
            int prefixLength = Integer.parseInt(prefix);
            // The prefix must be from 1 to 32. "24" passes, while "0" or "33" take the error
            // branch.
            if(prefixLength >= 1 && prefixLength <= 32) {
               if(invalidText != null) {
                  invalidText.requestFocus();
                  return;
               }

               save: {
                  // a /32 prefix is stored as the bare address
                  if(prefix.equals("32")) {
                     if(isNew) {
                        stored = owner.rule.addItem(address);
                     } else {
                        stored = owner.rule.replaceItem(original, address);
                        if(owner.filterActive && stored) {
                           ((ArrayList)owner.adapter.items).set(index, address);
                        }
                     }
                     break save;
                  }

                  if(isNew) {
                     stored = owner.rule.addItem(address + "/" + prefix);
                     break save;
                  }

                  stored = owner.rule.replaceItem(original, address + "/" + prefix);
                  if(owner.filterActive && stored) {
                     ((ArrayList)owner.adapter.items).set(index, address + "/" + prefix);
                     break save;
                  }
               }

               // A failed add or replace is reported as a duplicate and the dialog stays open.
               if(!stored) {
                  addressText.setError("Duplicate item");
                  addressText.requestFocus();
                  return;
               }
            } else {
               prefixText.setError("Error");
               // When both fields are wrong, both show errors but focus goes to the address field.
               if(invalidText != null) {
                  prefixText = invalidText;
               }

               prefixText.requestFocus();
               return;
            }
         } else {
            prefixText.setError("Error");
            if(invalidText != null) {
               prefixText = invalidText;
            }

            prefixText.requestFocus();
            return;
         }
      } else {
         EditText domainText = (EditText)view.findViewById(R.id.value);
         String domain = EditTextReader.readText(domainText);
         if(!domain.equals("") && RuleConfig.isDomain(domain)) {
            if(isNew) {
               stored = owner.rule.addItem(domain);
            } else {
               stored = owner.rule.replaceItem(original, domain);
               if(owner.filterActive && stored) {
                  ((ArrayList)owner.adapter.items).set(index, domain);
               }
            }

            if(!stored) {
               domainText.setError("Duplicate item");
               domainText.requestFocus();
               return;
            }
         } else {
            domainText.setError("error");
            domainText.requestFocus();
            return;
         }
      }

      if(stored) {
         // A new item uses the last position of the adapter's list and only when no filter is
         // active, while an edit uses index.
         if(isNew) {
            if(!owner.filterActive) {
               FirewallAdapter adapter = owner.adapter;
               int last = ((ArrayList)adapter.items).size() - 1;
               adapter.a.c(last);
            }
         } else {
            owner.adapter.a.b(index);
         }

         ((TextView)owner.findViewById(R.id.last_modification_time)).setText(owner.rule.toString());
         Firewall.install(owner.getApplicationContext()).notifyConfigChanged("rule_item_change");
         owner.contentChanged = true;
      }

      dialog.dismiss();
   }

}
