/*
 * Hosts the request details fragment in a full-screen frame built in code. On a fresh start the
 * intent extras become the fragment's arguments. After recreation, the fragment that the manager
 * restored under its class simple-name tag is reused. Back presses go to the fragment.
 */
package com.zenrano.activities;

import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import com.zenrano.ui.fragments.RequestDetailsFragment2;
import com.zenrano.imsapp.R;
import com.zenrano.callback.NavigationListener;

public class ActRequestDetailsPage extends BaseActivity {

	private RequestDetailsFragment2 detailsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.request_details_page);
		// The container is built in code.
		setContentView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		addDetailsFragment(savedInstanceState);
	}

	private void addDetailsFragment(Bundle savedInstanceState) {
		try {
			detailsFragment = new RequestDetailsFragment2();
			if (savedInstanceState != null) {
				// The lookup tag must equal the tag used in add below, which is the class simple
				// name.
				RequestDetailsFragment2 restored = (RequestDetailsFragment2) getSupportFragmentManager().findFragmentByTag(RequestDetailsFragment2.class.getSimpleName());
				if (restored != null) {
					detailsFragment = restored;
				}
			}
			Bundle b = getIntent().getExtras();
			// Without extras, no fragment is added.
			if (b != null) {
				if (savedInstanceState == null) {
					detailsFragment.setArguments(b);
					getSupportFragmentManager().beginTransaction().add(R.id.request_details_page, detailsFragment, detailsFragment.getClass().getSimpleName()).commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so leaving the screen depends on the fragment's
		// handleEvent.
		if (detailsFragment != null) {
			detailsFragment.handleEvent((NavigationListener) null);
		}
	}

}
