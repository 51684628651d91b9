/*
 * Keeps a rule's domain entries in insertion order, together with an action and a priority. While
 * note is null, a HashSet mirrors the list so that entries stay unique and matches can look them
 * up. initItems must run first because both collections start null. itemCount is kept up to date
 * by addItem, removeItem and clear.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashSet;

public final class AccessRule extends ConfigItem {

	public String action = "direct";
	public int priority = 0;
	public int subdomainMatching;

	/**
	 * While null, items are kept unique through itemSet
	 */
	public String note = null;

	public int itemCount = 0;
	public ArrayList<String> orderedItems = null;
	public HashSet<String> itemSet = null;

	/**
	 * Returns false for a duplicate while note is null, so adding "a.com" twice leaves itemCount
	 * at 1.
	 */
	public boolean addItem(String item) {
		if (note == null) {
			if (!itemSet.contains(item)) {
				orderedItems.add(item);
				itemSet.add(item);
				itemCount += 1;
				return true;
			}
			return false;
		}
		orderedItems.add(item);
		itemCount += 1;
		return true;
	}

	public void removeItem(String item) {
		if (note == null) {
			if (itemSet.contains(item)) {
				itemSet.remove(item);
				orderedItems.remove(item);
				itemCount -= 1;
			}
			return;
		}
	}

	public void appendItem(String item) {
		if (note == null) {
			if (!itemSet.contains(item)) {
				orderedItems.add(item);
				itemSet.add(item);
			}
			return;
		}
		orderedItems.add(item);
	}

	/**
	 * The new entry takes the old entry's position in orderedItems. Returns false when newItem is
	 * already present or when note is set.
	 */
	public boolean replaceItem(String oldItem, String newItem) {
		if (note == null) {
			if (oldItem.equals(newItem)) {
				return true;
			}
			if (itemSet.contains(newItem)) {
				return false;
			}
			itemSet.remove(oldItem);
			itemSet.add(newItem);
			int index = orderedItems.indexOf(oldItem);
			orderedItems.set(index, newItem);
			return true;
		}
		return false;
	}

	public boolean isInitialized() {
		return orderedItems != null;
	}

	public void initItems() {
		if (note == null) {
			itemSet = new HashSet<String>();
			orderedItems = new ArrayList<String>();
		}
		else {
			orderedItems = new ArrayList<String>();
		}
	}

	public void clear() {
		orderedItems.clear();
		if (note == null) {
			itemSet.clear();
		}
		itemCount = 0;
	}

	/**
	 * Mode 0 turns matching off. Otherwise each suffix that starts at a dot is looked up, and so
	 * is the whole name: for "a.b.com" it tries ".a.b.com", then ".com", then ".b.com", then
	 * "a.b.com".
	 */
	public boolean matches(String domain) {
		int mode = subdomainMatching;
		if (mode == 0) {
			return false;
		}
		if (itemSet.contains("." + domain)) {
			return true;
		}
		for (int i = domain.length() - 1; i >= 0; --i) {
			if (domain.charAt(i) == '.' || i == 0) {
				if (itemSet.contains(domain.substring(i))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		String str = "Rule: " + action + ", Priority: " + priority + ", Items: " + itemCount;
		if (note != null) {
			str += "\n" + note;
		}
		return str;
	}
}
