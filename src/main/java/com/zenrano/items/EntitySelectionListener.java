/*
 * Callback for a confirmed pick; it receives the dialog and the checked entities.
 */
package com.zenrano.items;

import android.app.Dialog;

import com.zenrano.entity.Entity;

import java.util.ArrayList;

public interface EntitySelectionListener {
	void onEntitiesSelected(Dialog dialog, ArrayList<Entity> selectedEntities);
}
