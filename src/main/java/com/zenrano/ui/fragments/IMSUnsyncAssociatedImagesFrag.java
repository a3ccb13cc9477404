/*
 * Shows a list of AssociatedPersionEntity records still waiting to sync, with an empty-state panel
 * when none remain. onCreate builds one UnsyncEntityAdapter over the items list, and onCreateView
 * inflates the shared unsync container layout and attaches that adapter. The owner then loads data
 * through setItems and drops finished entries through removeItem. Both update methods change
 * emptyView and listView, so they can only be called after onCreateView has run.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenrano.adapters.UnsyncEntityAdapter;
import com.zenrano.entity.AssociatedPersionEntity;
import com.zenrano.entity.Entity;
import com.zenrano.imsapp.R;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.views.LinearListView;

import java.util.ArrayList;

public class IMSUnsyncAssociatedImagesFrag extends BaseFragment implements UnsyncEntityAdapter.ItemActionListener {

  private LinearListView listView;
  private UnsyncEntityAdapter adapter;
  /**
   * The list is created once and only changed in place, never reassigned. The object handed to the
   * adapter in onCreate is therefore the same one that setItems and removeItem edit.
   */
  private ArrayList<Entity> items = new ArrayList<>();
  /**
   * Set to true by setItems and never cleared in this class.
   */
  public boolean loaded = false;
  private LinearLayout emptyView;

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The activity is read at creation time. The adapter also receives the type code 2 and this
    // fragment as its item action listener.
    adapter = new UnsyncEntityAdapter(getActivity(), items, 2,this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.unsync_container_frag, null);
    initViews(view);
    return view;
  }

  private void initViews(View view) {
    emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
    listView = (LinearListView) view.findViewById(R.id.unsyncListView);
    listView.setAdapter(adapter);
  }

  /**
   * Replaces the contents in place and toggles both panels. An empty list shows emptyView and
   * hides listView; any other list does the reverse.
   */
  public void setItems(ArrayList<AssociatedPersionEntity> items) {
    this.items.clear();
    this.items.addAll(items);
    adapter.notifyDataSetChanged();
    if (this.items.size() == 0) {
      emptyView.setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
    }
    loaded = true;
  }

  /**
   * Removes the first entry whose assoc_local_id equals assoc_name, ignoring case, then sets
   * isSyncInProgress to 1 on whatever is now at index 0. For example, removing b from [a, b, c]
   * leaves [a, c] and flags a. assoc_name must be non-null, and an empty list returns without
   * touching anything.
   */
  public void removeItem(String assoc_name) {
    if (items.size() > 0) {
      for (int i = 0; i < items.size(); i++) {
        if (assoc_name.equalsIgnoreCase(
            ((AssociatedPersionEntity) items.get(i)).assoc_local_id)) {
          this.items.remove(i);
          break;
        }
      }
      if (items.size() > 0) {
        AssociatedPersionEntity item = (AssociatedPersionEntity) items.get(0);
        item.isSyncInProgress = 1;
        items.set(0, item);
      }
      adapter.notifyDataSetChanged();
      // The views change here only when the list becomes empty; a non-empty result leaves them as
      // they were.
      if (this.items.size() == 0) {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
      }
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    CleanupHelper.cleanup();
  }

}
