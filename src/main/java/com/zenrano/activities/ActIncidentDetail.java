/*
 * Shows incident details from the intent extras in the window's root content view, and hands back
 * presses to that fragment when it is present.
 */
package com.zenrano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenrano.callback.NavigationListener;
import com.zenrano.ui.fragments.IncidentDetailsFragment;

public class ActIncidentDetail extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Without extras nothing is added, so the screen stays empty and back falls through to the
        // default.
        if (extras != null && savedInstanceState == null) {
            IncidentDetailsFragment incidentDetailsFragment = new IncidentDetailsFragment();
            incidentDetailsFragment.setArguments(extras);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, incidentDetailsFragment,
                            incidentDetailsFragment.getClass().getSimpleName())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Looked up by container id rather than by tag, so whatever fragment sits in the content
        // view decides the outcome; only an IncidentDetailsFragment gets the back event, with a
        // null listener.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof IncidentDetailsFragment) {
            ((IncidentDetailsFragment)fragment).handleEvent((NavigationListener) null);
        } else {
            super.onBackPressed();
        }
    }
}
