/*
 * Hosts a single NewRequestFragment in a FrameLayout built in code, and hands any intent extras to
 * the fragment as its arguments. Both Up navigation and Back are passed to the fragment's
 * handleEvent instead of closing the activity directly, unless a different fragment occupies the
 * container.
 */
package com.zenrano.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenrano.callback.NavigationListener;
import com.zenrano.ui.fragments.NewRequestFragment;
import com.zenrano.imsapp.R;

public class ActNewRequestTemp extends BaseActivity {

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // The container gets a fixed id so that the fragment transactions and findFragmentById
        // below can target it.
        FrameLayout mainLayout = new FrameLayout(this);
        mainLayout.setId(R.id.new_request);
        setContentView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // On recreation the bundle is non-null and neither branch adds a fragment, because the
        // fragment manager restores the earlier one into the container.
        if (getIntent().getExtras() != null) {
            showRequestFragment(bundle);
        } else if (bundle == null) {
            NewRequestFragment fragment = new NewRequestFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.new_request, fragment).commit();
        }
    }

    private void showRequestFragment(Bundle bundle) {

        try {
            NewRequestFragment fragment = new NewRequestFragment();

            Bundle bundleRequest = getIntent().getExtras();
            if (bundleRequest != null && bundle == null) {
                fragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.new_request, fragment).commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.new_request);
        // The fragment receives a null listener and decides for itself whether to leave; only when
        // some other fragment is present does default back handling run.
        if (fragment instanceof NewRequestFragment) {
            ((NewRequestFragment) fragment).handleEvent((NavigationListener) null);
        } else {
            super.onBackPressed();
        }
    }
}
