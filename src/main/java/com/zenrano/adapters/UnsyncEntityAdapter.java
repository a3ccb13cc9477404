/*
 * Lists entities that have not been synced, one row each with the entity value, a divider and a
 * progress bar. The mode given to the constructor picks, in getSyncFlag, which PrefsStore flag
 * tells whether the matching sync is running and which entity subclass holds the per-item
 * in-progress value. getView recycles rows through a ViewHolder in the row's tag and reads the
 * network state and sync flags anew on each bind, so redrawing the list picks up their current
 * values.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrano.entity.AMedia;
import com.zenrano.entity.ANewTask;
import com.zenrano.entity.ARequest;
import com.zenrano.entity.ARequestAttachment;
import com.zenrano.entity.ATaskAttachment;
import com.zenrano.entity.AUnSyncIncident;
import com.zenrano.entity.AUnsyncSignature;
import com.zenrano.entity.AssociatedPersionEntity;
import com.zenrano.entity.Entity;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;

import java.util.ArrayList;

public class UnsyncEntityAdapter extends BaseAdapter {

    public interface ItemActionListener {

    }

    private ArrayList<Entity> entities = new ArrayList<>();
    private Context context;
    /**
     * Built once here; each getSyncFlag call queries it again instead of caching a flag.
     */
    private PrefsStore syncHelper;
    private int mode;
    private ItemActionListener listener;

    /**
     * mode must match the concrete type of the entries in entities. When that sync is running,
     * getSyncFlag casts each entry to the subclass for its mode.
     */
    public UnsyncEntityAdapter(Context context, ArrayList<Entity> entities, int mode, ItemActionListener listener) {

        this.context = context;
        this.syncHelper = new PrefsStore(this.context);
        this.mode = mode;
        // The caller's list is used as is, so the count and rows follow any change to it on the
        // next redraw.
        this.entities = entities;
        this.listener = listener;
    }

    @Override
    public int getCount() {

        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the Entity itself, the same object getView reads at this position.
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with the parent but without attaching keeps the layout parameters of
            // unsync_item for the list row.
            convertView = LayoutInflater.from(context).inflate(R.layout.unsync_item, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.unsyncItemName);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pBar);
            holder.dividerView = (TextView) convertView.findViewById(R.id.dividerLine);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.del_btn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Entity entity = entities.get(position);

        // For example, an entity whose value is 1024 is shown as "# 1024".
        holder.nameView.setText("# " + entity.getValue());

        // Progress bar shows only while a network connection is reported and the flag is 1;
        // otherwise it is hidden.
        if (AppUtils.isNetworkConnected(context)) {
            if (getSyncFlag(entities.get(position)) == 1) {
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }

        // Hides the divider under the last row only: with 5 entities, position 4 gives 5 - 4 = 1
        // and hides it, while positions 0 to 3 show it. Both branches set the visibility because
        // recycled rows may arrive in either state.
        if (this.entities.size() - position == 1) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }


    /**
     * Returns the entity's isSyncInProgress value when the sync for the current mode is running,
     * and 0 otherwise. For example, in mode 4 with isIncidentMediaSyncing true, an AMedia whose
     * value is 1 returns 1, and getView then shows the bar if the network is connected. Modes 7
     * and 9 both read ANewTask, and modes 8 and 10 both read ATaskAttachment; each pair differs
     * only in which flag is checked. Modes outside 1 to 10 return 0.
     */
    private int getSyncFlag(Entity entity) {
        switch (mode) {
            case 1:
                // Check if Incident sync is running
                if (syncHelper.isIncidentSyncing()) {
                    return ((AUnSyncIncident) entity).isSyncInProgress;
                } else {
                    return 0;
                }
            case 2:
                // Check if Associated sync is running
                if (syncHelper.isAssociatedImagesSyncing()) {
                    return ((AssociatedPersionEntity) entity).isSyncInProgress;
                } else {
                    return 0;
                }
            case 3:
                // Check if Signature sync is running
                if (syncHelper.isIncidentSignatureSyncing()) {
                    return ((AUnsyncSignature) entity).isSyncInProgress;
                } else {
                    return 0;
                }
            case 4:
                // Check if Media sync is running
                if (syncHelper.isIncidentMediaSyncing()) {
                    return ((AMedia) entity).isSyncInProgress;
                } else {
                    return 0;
                }
            case 5:
                // Check if Requests sync is running
                if (syncHelper.isRequestSyncing()) {
                    return ((ARequest) entity).isSyncInProgress;
                } else {
                    return 0;
                }
            case 6:
                // Check if Requests media sync is running
                if (syncHelper.isRequestMediaSyncing()) {
                    return ((ARequestAttachment) entity).isSyncInProgress;
                } else {
                    return 0;
                }
            case 7:
                // Check if Event Task sync is running
                if (syncHelper.isEventTaskSyncing()) {
                    return ((ANewTask) entity).isSyncInProgress;
                } else {
                    return 0;
                }
            case 8:
                // Check if Event Task Media sync is running
                if (syncHelper.isEventTaskMediaSyncing()) {
                    return ((ATaskAttachment) entity).isSyncInProgress;
                } else {
                    return 0;
                }

            case 9:
                // Check if Daily Task sync is running
                if (syncHelper.isDailyTaskSyncing()) {
                    return ((ANewTask) entity).isSyncInProgress;
                } else {
                    return 0;
                }
            case 10:
                // Check if Daily Task Media sync is running
                if (syncHelper.isDailyTaskMediaSyncing()) {
                    return ((ATaskAttachment) entity).isSyncInProgress;
                } else {
                    return 0;
                }
            default:
                return 0;
        }
    }


    /**
     * Holds the row's child views so recycled rows skip the lookups in getView.
     */
    static class ViewHolder {
        TextView nameView;
        TextView dividerView;
        ImageView deleteButton;
        ProgressBar progressBar;
    }
}
