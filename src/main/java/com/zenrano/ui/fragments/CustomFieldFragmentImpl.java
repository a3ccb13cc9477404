/*
 * Connects the fragment to its layout and threads using the AndroidAnnotations runtime. onCreate
 * registers this object as a view-change listener. onViewCreated fires that notifier, which runs
 * onViewChanged to find the views, attach the title click toggle and call setupViews. Loading
 * field definitions runs on a background thread, and building widgets is posted back to the UI
 * thread.
 */
package com.zenrano.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrano.imsapp.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomFieldFragmentImpl extends CustomFieldFragment
		implements HasViews, OnViewChangedListener {

	private View contentView_;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Temporarily installs this fragment's notifier so the registration in init_ goes to it,
		// then restores the previous one.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(this.onViewChangedNotifier_);
		this.init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null before the view is created or after it is destroyed.
		return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is used only when the superclass creates no view.
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.ims_custom_field_frag, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the view references so nothing reads views that no longer exist.
		contentView_ = null;
		detailContainer = null;
		titleView = null;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		detailContainer = (LinearLayout) hasViews.internalFindViewById(R.id.detail_container);
		titleView = (TextView) hasViews.internalFindViewById(R.id.title_txvw);
		if (titleView != null) {
			titleView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					CustomFieldFragmentImpl.this.toggleDetails();
				}
			});
		}
		setupViews();
	}

	@Override
	protected void buildFieldViews() {
		// Widgets must be created and added on the UI thread, while the overridden
		// loadCustomFields calls this from a background thread.
		UiThreadExecutor.runTask("", new Runnable() {

			public void run() {
				CustomFieldFragmentImpl.super.buildFieldViews();
			}
		}, 0);
	}

	@Override
	protected void loadCustomFields() {
		// The database query runs off the UI thread. Any throwable is passed to the default
		// uncaught-exception handler rather than being lost in the executor.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					CustomFieldFragmentImpl.super.loadCustomFields();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

}
