/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView (the pull-to-refresh
 * widget library is not served by Maven Central). It is a plain ListView that the app's layouts
 * inflate and its code casts to; only the members the app calls are added: the pull gesture
 * itself is left out, so there is nothing for setPullToRefreshEnabled to switch.
 */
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

    public void setPullToRefreshEnabled(boolean enable) {
        // No pull gesture in this stand-in: the list never starts a refresh either way.
    }
}
