package app.ui;

public abstract class AttrIds {
    /**
     * A final array: the reference is fixed, but its entries can still change.
     */
    public static final int[] attrs = new int[]{2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130968826};
}
