package com.zenrano.activities;

import android.os.Bundle;

import com.zenrano.ui.fragments.ContactsFragment;
import com.zenrano.imsapp.R;

/**
 * Phone host of the contact and device list (ContactsFragment), from which a chat starts.
 */
public class ActContactList extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.act_title_contacts));
        // On recreation the existing fragment is restored, so a new one is added only on first
        // create.
        if (savedInstanceState == null) {
            ContactsFragment fragment = new ContactsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, ContactsFragment.class.getSimpleName())
                    .commit();
        }
    }
}
