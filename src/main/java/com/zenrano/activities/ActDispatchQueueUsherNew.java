/*
 * Hosts the usher dispatch queue fragment in a full-screen frame built in code; the fragment is
 * added once, and after that the fragment manager restores it.
 */
package com.zenrano.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenrano.ui.fragments.DispatchQueueUsherFragment;
import com.zenrano.imsapp.R;

public class ActDispatchQueueUsherNew extends BaseActivity {

    FrameLayout contentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentLayout = new FrameLayout(this);
        // The add below finds its container by this id, and a recreated activity gets its restored
        // fragment back through it.
        contentLayout.setId(R.id.act_dispatch_queue_usher);
        setContentView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Runs only on first creation, because after recreation the fragment is already restored
        // and a second add would stack another copy.
        if (savedInstanceState == null) {
            DispatchQueueUsherFragment dispatchQueueFragment = new DispatchQueueUsherFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.act_dispatch_queue_usher, dispatchQueueFragment).commit();
        }
    }
}
