/*
 * Supplies three pages for one request: details, notes and attachments, each fragment receiving
 * the request id under the key "Request_id".
 */
package com.zenrano.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenrano.ui.fragments.AttachmentFragment;
import com.zenrano.ui.fragments.NotesFragment2;
import com.zenrano.ui.fragments.RequestDetailsFragment;

public class RequestPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
	private long requestId;
	private Bundle args;
	public RequestPagerAdapter(android.support.v4.app.FragmentManager fm, long requestId) {
		super(fm);
		this.requestId = requestId;
		// A single Bundle is built here and set as the arguments of every fragment this adapter
		// creates.
		args = new Bundle();
		args.putLong("Request_id", this.requestId);
	}

	// Returns the page fragment for the given position.
	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:{
			RequestDetailsFragment fragment = new RequestDetailsFragment();
			fragment.setArguments(args);
			return fragment;
		}
		case 1:{
			NotesFragment2 fragment = new NotesFragment2();
			fragment.setArguments(args);
			return fragment;
		}
		case 2:{
			AttachmentFragment fragment = new AttachmentFragment();
			fragment.setArguments(args);
			return fragment;
		}
		// Positions other than 0, 1 and 2 fall through and return null.
		default:
			break;
		}
		return null;
	}

	// Number of pages.
	@Override
	public int getCount() {
		// Must stay equal to the number of cases in getItem(int).
		return 3;
	}

}
