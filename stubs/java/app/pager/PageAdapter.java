// Stand-in for the support library's PagerAdapter: makes, removes and titles the pages of a ViewPager.
package app.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.view.View;

public abstract class PageAdapter {
    // Set by the pager it is shown in.
    public DataSetObserver pagerObserver;
    public final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract Object addPage(ViewPager container, int position);

    /**
     * Does nothing; the support library's PagerAdapter throws UnsupportedOperationException from
     * destroyItem unless it is overridden.
     */
    public void removePage(ViewPager container, Object object) {
    }

    public abstract boolean isViewFromObject(View view, Object object);

    public void startUpdate(ViewPager container) {
    }

    public void finishUpdate(ViewPager container) {
    }

    public void setActiveItem(Object object) {
    }

    // Told that the data changed; the page stays where it is.
    public void releaseItem(Object object) {
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }
}
