// Stand-in for the support library's RecyclerView.Adapter: a() item count, b(int) view type, d bind, e create.
package android.support.v7.widget;

import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class L0 {

    // The adapter's observers: b(int) item changed, c(int) item inserted, d(int) item removed.
    public static final class Observers {
        final ArrayList<RecyclerView> views = new ArrayList<>();

        public void b(int position) {
            for (RecyclerView view : new ArrayList<>(views)) {
                view.rebind(position);
            }
        }

        /**
         * An insert or a removal rebuilds every row here, not just the one at position as the
         * support library does.
         */
        public void c(int position) {
            changed();
        }

        public void d(int position) {
            changed();
        }

        void changed() {
            for (RecyclerView view : new ArrayList<>(views)) {
                view.refresh();
            }
        }
    }

    public final Observers a = new Observers();

    public abstract int a();

    public int b(int position) {
        return 0;
    }

    public abstract void d(e1 holder, int position);

    public abstract e1 e(ViewGroup parent, int viewType);

    public final void notifyDataSetChanged() {
        a.changed();
    }
}
