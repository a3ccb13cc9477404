/*
 * Shows the event task list fragment full-screen in a frame created in code, and adds it only when
 * there is no saved state, so recreation reuses the restored one.
 */
package com.zenrano.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenrano.ui.fragments.TaskListFragment2;
import com.zenrano.imsapp.R;

public class ActEventTaskListing extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentLayout = new FrameLayout(this);
        // This id ties the container to the fragment added below and to its restored copy.
        contentLayout.setId(R.id.event_task_listing);
        setContentView(contentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (savedInstanceState == null) {
            TaskListFragment2 eventTaskListing = new TaskListFragment2();
            getSupportFragmentManager().beginTransaction().add(R.id.event_task_listing, eventTaskListing).commit();
        }
    }
}
