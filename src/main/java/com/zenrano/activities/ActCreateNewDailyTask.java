package com.zenrano.activities;

import android.os.Bundle;

import com.zenrano.ui.fragments.TaskDetailFragment;
import com.zenrano.imsapp.R;

/**
 * Phone host of the daily-task form (TaskDetailFragment); TASK_ID opens a saved task, task_facility_id a new one.
 */
public class ActCreateNewDailyTask extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.act_title_daily_task));
        // On recreation the existing fragment is restored, so a new one is added only on first
        // create.
        if (savedInstanceState == null) {
            TaskDetailFragment fragment = new TaskDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, TaskDetailFragment.class.getSimpleName())
                    .commit();
        }
    }
}
