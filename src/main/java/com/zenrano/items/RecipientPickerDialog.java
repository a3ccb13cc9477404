/*
 * Multi-choice list picker whose dialog is created from its own builder. Calls must come in order:
 * title, entities and buttons go on the builder first, then buildPicker attaches the adapter,
 * checks the stored positions and creates the dialog, and only then can showPicker run. Builder
 * changes made after buildPicker do not reach the dialog. OK collects the checked entities and
 * passes them to the EntitySelectionListener. Item clicks keep a select-all entry, expected at
 * position 0, in step with the other rows.
 */
package com.zenrano.items;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenrano.adapters.SelectionDialogAdapter;
import com.zenrano.entity.AEmail;
import com.zenrano.entity.Entity;
import com.zenrano.imsapp.R;

import java.util.ArrayList;

public class RecipientPickerDialog extends AlertDialog implements AdapterView.OnItemClickListener {

	private AlertDialog pickerDialog;
	private AlertDialog.Builder builder;
	ArrayList<Entity> entities = new ArrayList<Entity>();
	ArrayList<Entity> selectedEntities = new ArrayList<Entity>();
	boolean singleChoice = false;
	boolean selectionChanged = false;
	ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
	boolean allowMultiple = true;

	public RecipientPickerDialog(Context context) {
		super(context);
		//Build dialog builder
		this.listView = new ListView(context);
		this.listView.setCacheColorHint(Color.TRANSPARENT);
		this.listView.setOnItemClickListener(this);
		this.builder = new AlertDialog.Builder(context);
		this.builder.setView(this.listView);
		this.builder.setCancelable(true);
	}

	ListView listView;

	/**
	 * The selected entities are matched against entities by key, so entities must be assigned
	 * first, as here.
	 */
	public void setEntities(ArrayList<?> entities, ArrayList<?> selectedEntities) {
		this.singleChoice = false;
		this.entities  = (ArrayList<Entity>) entities;
		markCheckedPositions((ArrayList<Entity>) selectedEntities);
	}

	public void setDialogTitle(String title){
		this.builder.setTitle(title);
	}

	/**
	 * Adds the index of every entity whose key equals a selected entity's key, ignoring case.
	 * Positions add up across calls, and a duplicate only checks the same row twice.
	 */
	public void markCheckedPositions(ArrayList<Entity> selectedEntities) {
		int position;
		for (Entity ent: selectedEntities) {
			position = 0;
			for (Entity entity : entities) {
				if (ent.getKey().equalsIgnoreCase(entity.getKey())) {
					checkedPositions.add(position);
				}
				position++;
			}
		}
	}

	public void buildPicker() {
		//Set the list view properties and attach adapter
		if (this.singleChoice)
			this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		else
			this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		this.listView.setAdapter(new SelectionDialogAdapter(getContext(), this.entities));
		//Mark checked positions
		//using the list of checked positions.
		for (int i = 0; i < checkedPositions.size(); i++) {
			this.listView.setItemChecked(checkedPositions.get(i), true);
		}
		//Create the picker dialog.
		this.pickerDialog = this.builder.create();
	}

	public void setCancelButton(String text, DialogInterface.OnClickListener listener) {
		this.builder.setNegativeButton(text, listener);
	}

	public void setEntitiesOnly(ArrayList<?> entities) {
		this.singleChoice = false;
		this.entities  = (ArrayList<Entity>) entities;
	}

	public void setConfirmButton(String text, final EntitySelectionListener listener) {
		this.builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pickerDialog, int which) {
				int length = listView.getCount();
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				//Add selected entities.
				selectedEntities = new ArrayList<Entity>();
				// Every row is tested; rows never checked read false, and the result follows list
				// order, not click order.
				for (int i = 0; i < length; i++) {
					if (checked.get(i))
						selectedEntities.add(entities.get(i));
				}
				// Passes this RecipientPickerDialog, not pickerDialog, as the dialog.
				listener.onEntitiesSelected(RecipientPickerDialog.this, selectedEntities);
			}
		});
	}

	public void showPicker() {
		this.pickerDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		boolean selectAll = hasSelectAllChecked();
		AEmail ent = (AEmail) entities.get(position);
		if (ent.getEmail().equalsIgnoreCase(getContext().getResources()
				.getString(R.string.select_all))) {
			if (selectAll) {
				selectAll(true);
			} else {
				selectAll(false);
			}
		} else {
			if (selectAll) {
				listView.setItemChecked(0, false);
			}
		}
	}

	private boolean hasSelectAllChecked() {
		int length = listView.getCount();
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; i < length; i++) {
			AEmail ent = null;
			if (checked.get(i)) {
				ent = (AEmail) entities.get(i);
				if (ent.getEmail().equalsIgnoreCase(getContext().getResources()
						.getString(R.string.select_all))) {
					return true;
				}
			}
		}
		return false;
	}

	private void selectAll(boolean checked) {
		
		// checkedPositions is filled with every index whether rows are being checked or unchecked.
		this.listView.setAdapter(new SelectionDialogAdapter(getContext(), this.entities));
		
		int length = listView.getCount();
		checkedPositions.clear();
		for (int i = 0; i < length; i++) {
			checkedPositions.add(i);
		}
		for (int i = 0; i < checkedPositions.size(); i++) {
			this.listView.setItemChecked(checkedPositions.get(i), checked);
		}
	}
}
