// Stand-in for the support library's SearchView: the framework SearchView, reporting to an s1 query listener.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {
    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQueryTextListener(final s1 listener) {
        setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                listener.a(query);
                // Always false, so the SearchView's default submit action still runs.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                listener.b(text);
                return true;
            }
        });
    }
}
