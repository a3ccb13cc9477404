// Stand-in for the pull-to-refresh library's PullToRefreshListView, which is not served here.
// A plain ListView with the one extra member the app calls; pulling to refresh is not offered.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullToRefreshEnabled(boolean enabled) {
    }
}
