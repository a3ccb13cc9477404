/*
 * Common base for the app's fragments: onAttach caches the activity and application contexts, the
 * action bar, a PrefsStore, the local broadcast manager and the fragment manager, so subclasses
 * may use them only after attachment. It offers action-bar title helpers, a coloured network dot,
 * progress-bar styling and show/hide helpers. It also has no-op hooks for connectivity and
 * navigation events, which return false by default. onDestroy runs CleanupHelper.cleanup.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.callback.NavigationListener;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;

@SuppressWarnings("deprecation")
public class BaseFragment extends Fragment {

	protected Context context;

	private ActionBar actionBar;

	protected FragmentManager fragmentManager;

	private boolean networkAvailable;

	public LocalBroadcastManager broadcastManager;

	protected PrefsStore settings;

	protected Context appContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		appContext = activity.getApplicationContext();
		// The cast requires the host to be an AppCompatActivity; actionBar may still be null,
		// which the title and indicator helpers check.
		actionBar = ((AppCompatActivity) activity).getSupportActionBar();
		// Built from the application context; subclasses may replace it in their own onAttach.
		settings = new PrefsStore(activity.getApplicationContext());
		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		fragmentManager = getActivity().getSupportFragmentManager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CleanupHelper.cleanup();
	}

	public void onConnectionChanged() {

	}

	/**
	 * Default returns false, meaning the event was not handled.
	 */
	public boolean dispatchEvent(NavigationListener listener) {
		return false;
	}

	public boolean handleEvent(NavigationListener listener) {
		return false;
	}

	public void setTitleText(String title) {
		// A leading space is added before the title, and any subtitle is cleared so the two never
		// mix.
		if (actionBar != null) {
			actionBar.setTitle(" " + title);
			actionBar.setSubtitle(null);
		}
	}

	public void setSubtitleText(String subtitle) {
		if (actionBar != null) {
			actionBar.setSubtitle(" " + subtitle);
		}
	}

	public void notifyDashboard(int item) {
		// Only the tablet dashboard has a navigation list to select; on any other host this does
		// nothing.
		if (context instanceof ActTabletDashboard) {
			((ActTabletDashboard) context).selectNavigationItemById(item);
		}
	}

	// Shows a green or red dot, as the action bar logo or inside the home indicator
	protected void updateNetworkIndicator(boolean networkStatus) {
		// When the app is ready the dot becomes the action-bar logo; otherwise it is placed in the
		// R.id.network layer of a layer list used as the home-as-up icon.
		if (AppHelper.isAppReady(context)) {
			if (networkStatus) {
				GradientDrawable d = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.shape_network_indicator);
				d.setColor(ContextCompat.getColor(context, R.color.green));
				if (actionBar != null)
					actionBar.setLogo(d);
			} else {
				GradientDrawable d = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.shape_network_indicator);
				d.setColor(ContextCompat.getColor(context, R.color.inidcator_red));
				if (actionBar != null)
					actionBar.setLogo(d);
			}
		} else {
			if (networkStatus) {
				GradientDrawable d = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.shape_network_indicator);
				d.setColor(ContextCompat.getColor(context, R.color.green));
				LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.layerlist_network);
				drawable.setDrawableByLayerId(R.id.network, d);
				if (actionBar != null)
					actionBar.setHomeAsUpIndicator(drawable);
			} else {
				GradientDrawable d = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.shape_network_indicator);
				d.setColor(ContextCompat.getColor(context, R.color.inidcator_red));
				LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.layerlist_network);
				drawable.setDrawableByLayerId(R.id.network, d);
				if (actionBar != null)
					actionBar.setHomeAsUpIndicator(drawable);
			}
		}
	}

	public void setNetworkAvailable(boolean status) {
		this.networkAvailable = status;
	}

	public boolean isNetworkAvailable() {
		return networkAvailable;
	}


	public void styleProgressBar(ProgressBar bar) {
		// Amazon devices and API level 8 get a drawable progress bar; all others get elevation 50
		// and a holo-blue tint drawn with SRC_ATOP.
		if (AppHelper.getManufacturer().equalsIgnoreCase("Amazon") || Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			bar.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.custom_horizontal_progressbar));
		} else {
			android.support.v4.view.ViewCompat.setElevation(bar, 50);
			bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.holo_blue), PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * The wrapper and the bar are toggled together, so callers pass both from the same layout.
	 */
	public void showProgress(ProgressBar bar, FrameLayout frameWrapper) {
		frameWrapper.setVisibility(View.VISIBLE);
		bar.setVisibility(View.VISIBLE);
	}

	public void hideProgress(ProgressBar bar, FrameLayout frameWrapper) {
		frameWrapper.setVisibility(View.GONE);
		bar.setVisibility(View.GONE);
	}
}
