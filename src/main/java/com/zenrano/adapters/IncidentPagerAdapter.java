/*
 * Supplies the three pages of an incident screen in order: details, notes and attachments. The
 * constructor builds one Bundle holding the incident id and the notification flag. getItem hands
 * that same Bundle object to whichever page fragment it creates.
 */
package com.zenrano.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenrano.ui.fragments.AttachmentsFragment;
import com.zenrano.ui.fragments.DetailsFragment;
import com.zenrano.ui.fragments.NotesFragment;

public class IncidentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private long incidentId;
    private boolean isNotification;
    private Bundle args;

    public IncidentPagerAdapter(android.support.v4.app.FragmentManager fm, long incidentId, boolean isNotification) {
        super(fm);

        this.incidentId = incidentId;
        this.isNotification = isNotification;
        // The page fragments receive the keys incident_id and incident_is_notification as their
        // arguments.
        this.args = new Bundle();
        this.args.putLong("incident_id", this.incidentId);
        this.args.putBoolean("incident_is_notification",
                this.isNotification);
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions below getCount, so 0 to 2, and the null branch lies
        // outside that range.
        switch (position) {
            case 0:
                DetailsFragment detailsFragment = new DetailsFragment();
                detailsFragment.setArguments(this.args);

                return detailsFragment;
            case 1:
                NotesFragment notesFragment = new NotesFragment();
                notesFragment.setArguments(this.args);

                return notesFragment;
            case 2:
                AttachmentsFragment attachmentsFragment = new AttachmentsFragment();
                attachmentsFragment.setArguments(this.args);

                return attachmentsFragment;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Must match the number of cases handled in getItem.
        return 3;
    }
}
