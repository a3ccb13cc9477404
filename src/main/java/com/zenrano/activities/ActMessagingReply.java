/*
 * Shows the reply fragment, styled as a dialog fragment, with no layout of its own, and closes
 * once the fragment reports a string back through StringListener.
 */
package com.zenrano.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.zenrano.callback.StringListener;
import com.zenrano.ui.fragments.ReplyMessageFragment;
import com.zenrano.imsapp.R;

public class ActMessagingReply extends AppCompatActivity implements StringListener {

    private ReplyMessageFragment replyFragment;

    /**
     * Carries no extras; anything the caller puts on it becomes the fragment's arguments.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ActMessagingReply.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up by tag first, so a recreated activity reuses the restored fragment instead of
        // adding a second one. It is added with no container view.
        replyFragment = (ReplyMessageFragment) getSupportFragmentManager().findFragmentByTag(ReplyMessageFragment.class.getSimpleName());
        if (replyFragment == null) {
            replyFragment = new ReplyMessageFragment();
            replyFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_DarkActionBar);
            replyFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(replyFragment, replyFragment.getClass().getSimpleName()).commit();
        }
    }

    @Override
    public void onStringReceived(String s) {
        // Any string, null included, finishes the screen; the value itself is not used.
        finish();
    }
}
