// Stand-in for the image loader library's LRU memory cache; callers lock on it.
package app.firewall.worker;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    public final Map<String, Bitmap> map = new LinkedHashMap<>(0, 0.75f, true);
    public final int maxSize;
    public int size;

    public MemoryCache(int maxSize) {
        this.maxSize = maxSize;
    }

    // Drops the least recently used bitmaps until the cache holds at most maxSize bytes; -1 empties it.
    public void trimToSize(int maxSize) {
        synchronized (this) {
            Iterator<Bitmap> values = map.values().iterator();
            while (values.hasNext() && (size > maxSize || maxSize < 0)) {
                size -= BitmapUtil.getSize(values.next());
                values.remove();
            }
        }
    }
}
