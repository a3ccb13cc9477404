package com.zenrano.activities;

import android.os.Bundle;

import com.zenrano.ui.fragments.MessageInboxFragment;
import com.zenrano.imsapp.R;

/**
 * Phone host of the message inbox (MessageInboxFragment).
 */
public class ActMessageInbox extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.act_title_message_inbox));
        // On recreation the existing fragment is restored, so a new one is added only on first
        // create.
        if (savedInstanceState == null) {
            MessageInboxFragment fragment = new MessageInboxFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, MessageInboxFragment.class.getSimpleName())
                    .commit();
        }
    }
}
