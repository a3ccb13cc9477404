/*
 * Shows one message thread in a container fragment built from the intent extras, and swaps it when
 * a new intent names a different sender. Opening the same sender again keeps the current fragment,
 * but the new intent still becomes the activity's intent.
 */
package com.zenrano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.zenrano.fragments.ThreadFragment;
import com.zenrano.imsapp.R;

public class ActMessageThread extends BaseActivity {

    @Override
    protected void onStatusChanged(boolean status) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_message_thread);

        ThreadFragment messageThreadFragment = new ThreadFragment();
        Bundle extras = getIntent().getExtras();
        messageThreadFragment.setArguments(extras);
        // Uses replace, not add, so after recreation the restored fragment in the container is
        // swapped for a fresh one with the same extras instead of a second being stacked.
        getSupportFragmentManager().beginTransaction().replace(R.id.flContainerMessageThread, messageThreadFragment).commit();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Both sender ids are read before setIntent, because after it getIntent returns the new
        // intent and the check would always match. TextUtils.equals treats two nulls as equal, so
        // two intents without the id keep the fragment.
        String sender_2 = intent.getExtras().getString("SENDER_CHAT_ID");
        String sender_1 = getIntent().getExtras().getString("SENDER_CHAT_ID");
        setIntent(intent);
        if (!TextUtils.equals(sender_2, sender_1)) {
            ThreadFragment fragment = new ThreadFragment();
            Bundle extras = intent.getExtras();
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().replace(R.id.flContainerMessageThread, fragment).commit();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
