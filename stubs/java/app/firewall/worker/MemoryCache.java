// Stand-in for the image loader library's LRU memory cache (key -> Bitmap, size in bytes).
package app.firewall.worker;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    public final Map<String, Bitmap> map = new LinkedHashMap<>(0, 0.75f, true);
    public int size;
    public final int maxSize;

    public MemoryCache(int maxSize) {
        this.maxSize = maxSize;
    }

    // Drops the least recently used entries until size <= max; -1 empties the cache.
    public void trimToSize(int max) {
        synchronized (this) {
            while (size > max && !map.isEmpty()) {
                Map.Entry<String, Bitmap> eldest = map.entrySet().iterator().next();
                map.remove(eldest.getKey());
                size -= BitmapUtil.getSize(eldest.getValue());
            }
            // An empty map with a nonzero size is reset to zero here; the library's LRU cache
            // throws IllegalStateException in that case, and also for a negative size.
            if (map.isEmpty()) {
                size = 0;
            }
        }
    }
}
