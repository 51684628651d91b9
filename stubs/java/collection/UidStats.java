// Stand-in for the support library's LongSparseArray: values kept in key order, compacted lazily.
package collection;

import java.util.Arrays;

public class UidStats {
    private static final Object DELETED = new Object();

    public boolean garbage;
    public long[] keys = new long[10];
    public Object[] values = new Object[10];
    public int size;

    public UidStats() {
    }

    public Object get(long key) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        return i < 0 || values[i] == DELETED ? null : values[i];
    }

    public void put(long key, Object value) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        // Unlike LongSparseArray, a deleted slot at the insertion point is not reused here; a new
        // key is always shifted in, after a gc() when garbage is set.
        if (garbage) {
            gc();
            i = Arrays.binarySearch(keys, 0, size, key);
        }
        i = ~i;
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(keys, i, keys, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
        keys[i] = key;
        values[i] = value;
        size++;
    }

    // Squeezes out deleted slots.
    public void gc() {
        int kept = 0;
        for (int i = 0; i < size; i++) {
            if (values[i] != DELETED) {
                keys[kept] = keys[i];
                values[kept] = values[i];
                kept++;
            }
        }
        Arrays.fill(values, kept, size, null);
        size = kept;
        garbage = false;
    }
}
