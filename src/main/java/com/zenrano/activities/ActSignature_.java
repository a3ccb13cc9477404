/*
 * Wires the activity to its layout and intent. Intent extras are injected into the fields before
 * the parent's onCreate runs. The signature layout is set afterwards. Each setContentView call
 * makes onViewChanged look up the four views and run populateViews. During onCreate this
 * activity's own notifier is swapped in, so the listener registration made in init attaches to it.
 */
package com.zenrano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrano.entity.AttachmentEntity;
import com.zenrano.imsapp.R;
import com.zenrano.views.ScribbleView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActSignature_ extends ActSignature implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousViewHelper = OnViewChangedNotifier.replaceNotifier(this.viewHelper);
    // Extras are injected before super.onCreate, so tag and attachment are set before restoreState
    // and populateViews read them.
    init(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousViewHelper);
    // The layout is set after super.onCreate, so the flags restored there are in place when
    // populateViews runs through onViewChanged.
    setContentView(R.layout.signature);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  private void init(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    injectExtras( );
  }

  @Override
  public void setContentView(int layoutResID) {
    // Every setContentView variant sends a notification, so each content change finds the views
    // again and reruns populateViews.
    super.setContentView(layoutResID);
    this.viewHelper.notifyViewChanged(((HasViews) this));
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    this.viewHelper.notifyViewChanged(((HasViews) this));
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    this.viewHelper.notifyViewChanged(((HasViews) this));
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    scribbleView = ((ScribbleView) hasViews.internalFindViewById(R.id.scribble_view));
    signedByLabel = ((TextView) hasViews.internalFindViewById(R.id.lbl_signed_by));
    disclaimerView = ((TextView) hasViews.internalFindViewById(R.id.tvSignatureDisclaimerMessage));
    signedByEdit = ((EditText) hasViews.internalFindViewById(R.id.signed_by_edit_text));
    populateViews( );
  }

  /**
   * Only keys that are present overwrite fields; absent keys keep the values the fields already
   * hold.
   */
  private void injectExtras() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("FILE_NAME")) {
        savedFilePath = extras_.getString("FILE_NAME");
      }
      if (extras_.containsKey("TAG")) {
        tag = extras_.getString("TAG");
      }
      if (extras_.containsKey("DEFAULT_SIGNED_BY_NAME")) {
        defaultSignedByName = extras_.getString("DEFAULT_SIGNED_BY_NAME");
      }
      if (extras_.containsKey("ITEM")) {
        attachment = ((AttachmentEntity) extras_.getSerializable("ITEM"));
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Re-injects extras from the new intent. The views are not repopulated until setContentView is
    // called again.
    injectExtras( );
  }

}
