/*
 * Hosts the new incident fragment in the root content view and routes back presses into its
 * save-draft dialog, with this activity as the listener. Of the listener callbacks, only
 * onTitleSet acts, and it finishes the screen.
 */
package com.zenrano.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenrano.callback.NavigationListener;
import com.zenrano.ui.fragments.BackHandlingFragment;
import com.zenrano.ui.fragments.NewIncidentFragment;

public class ActNewIncident extends BaseActivity implements  NavigationListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        if (extras != null && savedInstanceState == null) {
            NewIncidentFragment newIncidentFragment = new NewIncidentFragment();
            newIncidentFragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, newIncidentFragment, NewIncidentFragment.class.getSimpleName())
                        .commit();
        }
    }

    @Override
    public void onBackPressed () {
        // super is never called, so back only shows the dialog. With no BackHandlingFragment under
        // that tag, as after a launch without extras, back does nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(NewIncidentFragment.class.getSimpleName());
        if (fragment instanceof BackHandlingFragment) {
            ((BackHandlingFragment) fragment).showSaveDraftDialog(true, this);
        }
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onTitleSet(String displayName) {
        // The display name is ignored; the callback only finishes the activity.
        finish();

    }

    @Override
    public void onFragmentSelected(Fragment fragment, int fragmentNumber) {

    }
}
