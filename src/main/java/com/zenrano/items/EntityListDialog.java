/*
 * Shows Entity objects in a dialog with checkable rows and passes the checked ones to an
 * EntitySelectionListener. Callers supply items, optionally with entities to pre-check, plus a
 * title and buttons, all stored on one AlertDialog.Builder. build() then sets the choice mode,
 * adapter and initial checks and creates the dialog, and showDialog() displays it. Builder
 * settings made after build() do not reach the created dialog.
 */
package com.zenrano.items;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import com.zenrano.adapters.SelectionDialogAdapter;
import com.zenrano.entity.Entity;

import java.util.ArrayList;

public class EntityListDialog extends AlertDialog {

	private ListView listView;
	ArrayList<Entity> items = new ArrayList<Entity>();
	ArrayList<Entity> selectedItems = new ArrayList<Entity>();
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	boolean singleChoice = false;
	boolean initialized = false;
	ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
	boolean enabled = true;
	
	public EntityListDialog(Context context) {
		super(context);
		listView = new ListView(context);
		listView.setCacheColorHint(Color.TRANSPARENT);
		builder = new AlertDialog.Builder(context);
		builder.setView(listView);
		builder.setCancelable(false);	
	}
	
	@SuppressWarnings("unchecked")
	public void setItems(ArrayList<?> items, ArrayList<?> checkedItems){
		singleChoice = false;
		this.items = (ArrayList<Entity>) items;
		findCheckedPositions((ArrayList) checkedItems);
	}
	
	public void setDialogTitle(String title){
		builder.setTitle(title);
	}
	
	/**
	 * For each checked entity, appends the index of the first item whose key equals its key,
	 * ignoring case; an unmatched entity adds nothing. For example, items keyed a, B, c and a
	 * checked entity keyed b give position 1. Items must be set first.
	 */
	public void findCheckedPositions(ArrayList<Entity> checkedItems)
	{
		for (Entity checkedItem : checkedItems) {
			int i = 0;
			for (Entity item : items) {
				if(checkedItem.getKey().equalsIgnoreCase(item.getKey())){
					checkedPositions.add(i);
					break;
				}
				i++;
			}
		}
	}
	
	public void build()
	{
		if(singleChoice)
		{
			this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}else
		{
			this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
		
		SelectionDialogAdapter adapter  = new SelectionDialogAdapter(getContext(), items);
		listView.setAdapter(adapter);
		// Each stored position must be valid for the adapter built from items.
		for (int i = 0; i < checkedPositions.size(); i++) {
			listView.setItemChecked(checkedPositions.get(i), true);
		}	
		// dialog stays null until this line, so showDialog() requires build() to have run.
		dialog = builder.create();	
	}
	
	
	public void setNegativeButton(String title, android.content.DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(title, listener);
	}

	@SuppressWarnings("unchecked")
	public void setItemList(ArrayList<?> list) {
		singleChoice = false;
		this.items = (ArrayList<Entity>) list;
	}

	public void setPositiveButton(String title, final EntitySelectionListener listener) {
		builder.setPositiveButton(title, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Collects the entity at each checked position in list order, which assumes list
				// position i shows items index i.
				int count = listView.getCount();
				SparseBooleanArray itemCheckPos = listView.getCheckedItemPositions();
				// selectedItems is replaced on each positive click, so it holds only the
				// current selection.
				selectedItems = new ArrayList<Entity>();
				for (int i = 0; i < count; i++) 
				{
					if(itemCheckPos.get(i)){
						selectedItems.add(items.get(i));
					}
				}	
				listener.onEntitiesSelected(EntityListDialog.this, selectedItems);			
			}
		});
	}

	public void setHeaderTitle(String title) {
		this.builder.setTitle(title);	
	}
	
	public void showDialog(){
		dialog.show();
	}
	
	public void dismissDialog(){
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
}
