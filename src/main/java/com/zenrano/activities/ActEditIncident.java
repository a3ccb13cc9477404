/*
 * Shows the incident edit fragment, built from the launching intent's extras, and sends the back
 * key to that fragment instead of finishing directly. The fragment is tagged with its class name,
 * so a recreated activity finds it again and keeps routing back presses to it.
 */
package com.zenrano.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenrano.callback.NavigationListener;
import com.zenrano.ui.fragments.EditIncidentFragment;
import com.zenrano.imsapp.R;

public class ActEditIncident extends BaseActivity {

    /**
     * Set when the fragment is created in onCreate, or looked up by its tag after recreation. When
     * no fragment exists it stays null and back uses the default behaviour.
     */
    EditIncidentFragment editFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentLayout = new FrameLayout(this);
        contentLayout.setId(R.id.act_edit_incident);
        setContentView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Bundle extras = getIntent().getExtras();
        // The extras become the fragment's arguments. When there is saved state, no new fragment
        // is made and the existing one is looked up by the same tag instead.
        if (extras != null && savedInstanceState == null) {
            editFragment = new EditIncidentFragment();
            editFragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().add(R.id.act_edit_incident, editFragment, EditIncidentFragment.class.getSimpleName()).commit();
        } else if (savedInstanceState != null) {
            editFragment = (EditIncidentFragment) getSupportFragmentManager().findFragmentByTag(EditIncidentFragment.class.getSimpleName());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the fragment with a null listener. The default path runs only when no
        // fragment was added, such as a launch without extras.
        if (editFragment != null) {
            editFragment.handleEvent((NavigationListener) null);
        } else {
            super.onBackPressed();
        }
    }
}
