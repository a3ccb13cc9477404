/*
 * Callback contract for swapping fragments by type, setting the title, and dismissing.
 */
package com.zenrano.callback;

import android.support.v4.app.Fragment;

public interface NavigationListener {
	public void onFragmentSelected(Fragment fragment,int fragmentType);
	public void onTitleSet(String displayName);
	public void onDismiss();
}
