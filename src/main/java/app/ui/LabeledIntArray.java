/*
 * Pairs an int flag array with a text label that can be changed.
 */
package app.ui;

public final class LabeledIntArray {

	public final int[] flags;

	public String label;

	public LabeledIntArray(int[] flags, String label) {
		this.flags = flags;
		this.label = label;
	}
}
