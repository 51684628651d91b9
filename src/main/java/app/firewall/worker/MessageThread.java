/*
 * Thin HandlerThread that only forwards its name and thread priority.
 */
package app.firewall.worker;

import android.os.HandlerThread;

public final class MessageThread extends HandlerThread {
    public MessageThread(String name, int priority) {
        super(name, priority);
    }
}
