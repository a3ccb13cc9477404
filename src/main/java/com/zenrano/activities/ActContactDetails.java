package com.zenrano.activities;

import android.os.Bundle;

import com.zenrano.ui.fragments.ContactDetailsFragment;
import com.zenrano.imsapp.R;

/**
 * Phone host of ContactDetailsFragment; the extras contact_id, device_id and is_contact become its arguments.
 */
public class ActContactDetails extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.act_title_contact_details));
        // On recreation the existing fragment is restored, so a new one is added only on first
        // create.
        if (savedInstanceState == null) {
            ContactDetailsFragment fragment = new ContactDetailsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, ContactDetailsFragment.class.getSimpleName())
                    .commit();
        }
    }
}
