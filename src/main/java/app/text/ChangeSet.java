/*
 * Holds a changed flag together with lists of added and removed entries; the lists are stored as
 * given, not copied.
 */
package app.text;

import java.util.ArrayList;

public final class ChangeSet {

    public final boolean changed;
    public final ArrayList added, removed;

    public ChangeSet(boolean changed, ArrayList added, ArrayList removed) {
        this.changed = changed;
        this.added = added;
        this.removed = removed;
    }
}
