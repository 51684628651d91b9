/*
 * Supplies the bug report screen's pager with its four pages, each built when the pager asks for
 * it. addPage inflates a log layout or the comment layout, fills it from fields of the activity,
 * tags it "page_item_<position>", adds it to the container and returns the view as the page's key.
 * removePage and isViewFromObject both depend on that key being the view itself. Titles come from
 * the activity's string resources.
 */
package app.ui;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.pager.PageAdapter;
import co.torverel.firewall.BugReportActivity;
import co.torverel.firewall.R;

/**
 * Four pages. Pages 0 to 2 show the run log, the crash log and the report text in log views. Page
 * 3 is the comment page, prefilled with the report title.
 */
public final class BugReportPagerAdapter extends PageAdapter {
    public final BugReportActivity activity;
    public final LayoutInflater inflater;

    public BugReportPagerAdapter(BugReportActivity bugReportActivity, Context context) {
        this.activity = bugReportActivity;
        // The inflater comes from the given context, which need not be the activity.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Must stay in step with the branches of addPage and getPageTitle.
        return 4;
    }

    @Override
    public Object addPage(ViewPager container, int position) {
        TextView logView = null;
        View item;
        // Only pages 0 to 2 set logView. Page 3 leaves it null, and the switch below has no case
        // 3, so the null is never used. Adding a log page needs both this test and the switch
        // extended.
        if (position == 0 || position == 1 || position == 2) {
            item = inflater.inflate(R.layout.bug_report_logview, container, false);
            logView = (TextView) item.findViewById(R.id.bugreport_log_content);
        } else {
            item = inflater.inflate(R.layout.bug_report_comment, container, false);
            final TextInputEditText summaryText = (TextInputEditText) item.findViewById(R.id.bug_report_comment_summary);
            // The title is copied in when the page is built, so later changes to reportTitle do
            // not reach a page that already exists.
            summaryText.setText(activity.reportTitle);
        }
        // The tag follows the position, e.g. "page_item_3" for the comment page.
        item.setTag("page_item_" + position);
        switch (position) {
            case 0:
                // Log texts are likewise copied at build time, so a page shows new text only if
                // its view is updated or rebuilt.
                logView.setText(activity.runLog);
                break;
            case 1:
                logView.setText(activity.crashLog);
                break;
            case 2:
                logView.setText(activity.reportText);
                break;
        }
        // Attached here and detached in removePage, so the adapter alone manages the page views in
        // the container.
        container.addView(item);
        return item;
    }

    @Override
    public void removePage(ViewPager container, Object object) {
        // The cast holds because the object handed back is always the view that addPage returned.
        container.removeView((View) object);
    }

    @Override
    public String getPageTitle(int position) {
        switch (position) {
            case 0:
                return activity.getString(R.string.bug_report_run_log);
            case 1:
                return activity.getString(R.string.bug_report_crash_log);
            case 2:
                return activity.getString(R.string.bug_report_config);
            case 3:
                return activity.getString(R.string.bug_report_submit_report);
            // Positions outside 0 to 3 get a null title.
            default:
                return null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // addPage returns the page view itself, so an identity comparison is enough.
        return view == object;
    }
}
