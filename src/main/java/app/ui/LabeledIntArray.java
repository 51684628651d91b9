package app.ui;

/**
 * Pairs an int array with a label. The array is held by reference, not copied.
 */
public final class LabeledIntArray {

	public final int[] uids;

	public String label;

	public LabeledIntArray(int[] array, String label) {
		this.uids = array;
		this.label = label;
	}
}
