/*
 * Array-backed spinner adapter that greys out and disables one entry while the owning RuleConfig
 * has no proxies. applyTextColor and isEnabled apply the same rule. In "dns" mode the entry at
 * position 1 is affected, and in any other mode the entry at position 2, but only while
 * owner.proxies is empty. getView and getDropDownView both pass their row through applyTextColor,
 * so the closed spinner and its drop-down show the same colours.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class ColoredSpinnerAdapter extends ArrayAdapter {
   public final RuleConfig owner;
   public final String mode;

   public ColoredSpinnerAdapter(RuleConfig ruleConfig, Context context, int resource, String[] objects, String mode) {
      super(context, resource, objects);
      this.owner = ruleConfig;
      this.mode = mode;
   }

   /**
    * Assumes every row view is a TextView. Example: in mode "dns" with empty proxies, position 1
    * turns GRAY and position 2 BLACK. Both branches set a colour, so a reused view drops an
    * earlier grey.
    */
   public final void applyTextColor(TextView view, int position) {
      boolean disabled;
      if (this.mode.equals("dns")) {
         disabled = position == 1 && this.owner.proxies.isEmpty();
      } else if (this.mode.equals("default")) {
         disabled = position == 2 && this.owner.proxies.isEmpty();
      } else {
         disabled = position == 2 && this.owner.proxies.isEmpty();
      }

      if (disabled) {
         view.setTextColor(Color.GRAY);
      } else {
         view.setTextColor(Color.BLACK);
      }

   }

   @Override
   public final View getDropDownView(int position, View convertView, ViewGroup parent) {
      View view = super.getDropDownView(position, convertView, parent);
      this.applyTextColor((TextView)view, position);
      return view;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      View view = super.getView(position, convertView, parent);
      this.applyTextColor((TextView)view, position);
      return view;
   }

   /**
    * This rule must stay in step with applyTextColor, or a grey entry could be picked and a black
    * one refused.
    */
   @Override
   public final boolean isEnabled(int position) {
      if (this.mode.equals("dns")) {
         if (position == 1 && this.owner.proxies.isEmpty()) {
            return false;
         }
      } else if (this.mode.equals("default")) {
         if (position == 2 && this.owner.proxies.isEmpty()) {
            return false;
         }
      } else if (position == 2 && this.owner.proxies.isEmpty()) {
         return false;
      }

      return true;
   }
}
