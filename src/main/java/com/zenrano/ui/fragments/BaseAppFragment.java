/*
 * Provides a dialog-capable fragment base that, on attach, stores the host activity as its context
 * and builds a PrefsStore and the LocalBroadcastManager from it, so subclasses can use these three
 * protected fields once onAttach has run.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrano.prefs.PrefsStore;

public class BaseAppFragment extends DialogFragment
{
    /**
     * These fields stay null until onAttach; reading them from a constructor or before attach
     * gives null.
     */
    protected Context context;
    protected PrefsStore appHelper;
    protected LocalBroadcastManager broadcastManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initFromActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Both PrefsStore and the broadcast manager are built from the same activity that becomes the
     * context.
     */
    private void initFromActivity(Activity activity) {
        context = activity;
        appHelper = new PrefsStore(activity);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }
}
