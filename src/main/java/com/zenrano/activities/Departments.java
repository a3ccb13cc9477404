package com.zenrano.activities;

import android.os.Bundle;

import com.zenrano.ui.fragments.DepartmentFragment;
import com.zenrano.imsapp.R;

/**
 * Phone host of the department grid (DepartmentFragment). The fragment sets this screen's result (100 or 200) when the incident flow it starts returns.
 */
public class Departments extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.act_title_departments));
        // On recreation the existing fragment is restored, so a new one is added only on first
        // create.
        if (savedInstanceState == null) {
            DepartmentFragment fragment = new DepartmentFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, DepartmentFragment.class.getSimpleName())
                    .commit();
        }
    }
}
