/*
 * Shows a list of unsynced tasks through an UnsyncEntityAdapter that shares this fragment's own
 * tasks list, so changing that list and calling notifyDataSetChanged updates the screen. The
 * adapter is created in onCreate and bound to the list view in onCreateView. After that, setTasks
 * refills the list and removeTaskById shrinks it. Both need the views to exist, since they can
 * toggle the empty view. After a removal, the first remaining task is flagged as sync in progress.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenrano.adapters.UnsyncEntityAdapter;
import com.zenrano.entity.ANewTask;
import com.zenrano.entity.Entity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.views.LinearListView;

import java.util.ArrayList;

public class IMSUnsyncedTasksFrag extends BaseFragment implements UnsyncEntityAdapter.ItemActionListener {

    /**
     * Shared by reference with the adapter; assigning a new list to this field instead of mutating
     * it would leave the adapter showing the old one.
     */
    private ArrayList<Entity> tasks = new ArrayList<>();
    private UnsyncEntityAdapter adapter;
    private LinearLayout emptyView;
    private LinearListView listView;

    public boolean hasLoaded = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new UnsyncEntityAdapter(getActivity(), tasks, 7, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frag = inflater.inflate(R.layout.unsync_container_frag, null);
        bindViews(frag);
        return frag;
    }

    private void bindViews(View frag) {
        emptyView = (LinearLayout) frag.findViewById(R.id.emptyView);
        listView = (LinearListView) frag.findViewById(R.id.unsyncListView);
        listView.setAdapter(adapter);
    }

    /**
     * Replaces the contents wholesale. Only the empty case changes visibility, showing emptyView
     * and hiding the list; a non-empty list leaves both views as they were.
     */
    public void setTasks(ArrayList<ANewTask> list) {
        tasks.clear();
        tasks.addAll(list);
        adapter.notifyDataSetChanged();

        if (tasks.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        // Set even when the list is empty, so it records that a load happened, not that there is
        // data.
        hasLoaded = true;
    }

    /**
     * Compares the id case-insensitively with each task's get_id() turned into a string and
     * removes only the first match; the casts expect every entry to be an ANewTask. For example,
     * with [A, B, C], removing A leaves [B, C], and B gets isSyncInProgress = 1. An id that
     * matches nothing still flags the head task.
     */
    public void removeTaskById(String id) {

        if (tasks.size() > 0) {
            for (int i = 0; i < tasks.size(); i++) {
                if (id.equalsIgnoreCase(((ANewTask) tasks.get(i)).get_id() + "")) {
                    tasks.remove(i);
                    break;
                }
            }

            // the next remaining task is marked as being synced
            if (tasks.size() > 0) {
                ANewTask nt = (ANewTask) tasks.get(0);
                nt.isSyncInProgress = 1;
                tasks.set(0, nt);
            }

            adapter.notifyDataSetChanged();

            if (tasks.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CleanupHelper.cleanup();
    }
}
