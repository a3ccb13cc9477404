package com.zenrano.activities;

import android.os.Bundle;

import com.zenrano.ui.fragments.TaskListFragment;
import com.zenrano.imsapp.R;

/**
 * Phone host of the event-task form (TaskListFragment); TASK_ID or extra_params (from a push) open a saved task.
 */
public class ActCreateNewEventTask extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.act_title_event_task));
        // On recreation the existing fragment is restored, so a new one is added only on first
        // create.
        if (savedInstanceState == null) {
            TaskListFragment fragment = new TaskListFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, TaskListFragment.class.getSimpleName())
                    .commit();
        }
    }
}
