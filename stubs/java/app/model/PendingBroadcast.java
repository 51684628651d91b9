// Stand-in for LocalBroadcastManager's broadcast record: one intent and the entries it matched.
package app.model;

import android.content.Intent;

import app.broadcast.ReceiverEntry;

import java.util.ArrayList;

public final class PendingBroadcast {
    public final Intent intent;
    public final ArrayList<ReceiverEntry> receivers;

    public PendingBroadcast(Intent intent, ArrayList<ReceiverEntry> receivers) {
        this.intent = intent;
        this.receivers = receivers;
    }
}
