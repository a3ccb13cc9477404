package com.zenrano.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenrano.callback.NavigationListener;
import com.zenrano.imsapp.R;
import com.zenrano.ui.fragments.CreateIncidentFragment;

/**
 * Phone host of the short incident form (CreateIncidentFragment). The extras (department and
 * incident type, or _ID with is_draft to reopen a draft) become its arguments.
 */
public class ActCreateIncident extends BaseActivity implements NavigationListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.act_title_create_incident));
        if (savedInstanceState == null) {
            CreateIncidentFragment fragment = new CreateIncidentFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, CreateIncidentFragment.class.getSimpleName())
                    .commit();
        }
    }

    /**
     * Back goes through the form, which asks about a draft when there is unsaved input.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CreateIncidentFragment.class.getSimpleName());
        if (!(fragment instanceof CreateIncidentFragment) || !((CreateIncidentFragment) fragment).handleEvent(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDismiss() {
        finish();
    }

    @Override
    public void onTitleSet(String displayName) {
        finish();
    }

    @Override
    public void onFragmentSelected(Fragment fragment, int fragmentType) {
    }
}
