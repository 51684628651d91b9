/*
 * Lists six attribute ids: four states, then type and wrapToOn.
 */
package app.ui;

import co.torverel.firewall.R;

public abstract class AttrIds {
    public static final int[] attrs = new int[]{R.attr.state_off, R.attr.state_partial, R.attr.state_on, R.attr.state_full, R.attr.type, R.attr.wrapToOn};
}
