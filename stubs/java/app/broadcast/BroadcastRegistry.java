// Stand-in for the support library's LocalBroadcastManager: the callers fill the maps themselves; MessageHandler mode 3 delivers.
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import app.firewall.worker.MessageHandler;
import app.model.PendingBroadcast;

import java.util.ArrayList;
import java.util.HashMap;

public final class BroadcastRegistry {
    private static BroadcastRegistry instance;

    public final Context context;
    // receiver -> its filters; also the lock for all three collections
    public final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receivers = new HashMap<>();
    // action -> entries registered for it
    public final HashMap<String, ArrayList<ReceiverEntry>> actions = new HashMap<>();
    public final ArrayList<PendingBroadcast> pendingBroadcasts = new ArrayList<>();
    public final Handler handler;

    private BroadcastRegistry(Context context) {
        this.context = context;
        handler = new MessageHandler(context.getMainLooper(), this, 3);
    }

    public static BroadcastRegistry getInstance(Context context) {
        synchronized (BroadcastRegistry.class) {
            if (instance == null) {
                instance = new BroadcastRegistry(context.getApplicationContext());
            }
            return instance;
        }
    }
}
