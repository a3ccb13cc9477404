/*
 * Shows RequestQueueFragment in a full-screen frame built in code.
 */
package com.zenrano.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenrano.ui.fragments.RequestQueueFragment;
import com.zenrano.imsapp.R;

public class ActRequestQueueTemp extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.request_queue);
		// The container is built in code with a fixed id.
		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// On recreation the fragment manager restores the earlier fragment, so adding it again
		// would put a second copy in the frame.
		if (savedInstanceState == null) {
			RequestQueueFragment f = new RequestQueueFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.request_queue, f).commit();
		}
	}
}
