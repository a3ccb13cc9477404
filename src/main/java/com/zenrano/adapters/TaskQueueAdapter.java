/*
 * Binds task rows from a cursor: each row shows the name, department, time and assignee text
 * straight from their columns, plus a status icon coloured by the task_status value. bindView
 * first adjusts the container margins and icon size, then fills the text views and finally calls
 * setStatusIcon. On every bind that method builds a fresh mutated copy of the shared layer
 * drawable.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;

public class TaskQueueAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	/** Context. */
	private Context context;
	private int overdueColor,completedColor,deletedColor,yellowColor,deferredColor,strokeColor,scheduleColor;
	private int whiteColor;
	private RelativeLayout taskContainer;

	/**
	 * The context is kept for setStatusIcon, which loads drawables outside bindView and has no
	 * context parameter.
	 */
	public TaskQueueAdapter(Context context, Cursor c) {
		super(context, c);
		
		this.context = context;
		
		// initialize the inflater
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		overdueColor = context.getResources().getColor(R.color.DQueue_Red);
		completedColor = context.getResources().getColor(R.color.DQueue_Green);
		deletedColor = context.getResources().getColor(R.color.DQueue_Del);
		yellowColor = context.getResources().getColor(R.color.DQueue_Yellow);
		deferredColor = context.getResources().getColor(R.color.deferred);
		whiteColor = context.getResources().getColor(R.color.white);
		scheduleColor = context.getResources().getColor(R.color.futuretask);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// set the view contents
		taskContainer  =  (RelativeLayout) view.findViewById(R.id.relativeLayoutTaskQueueTab);
		ImageView statusIcon = (ImageView) view.findViewById(R.id.imgStatusTaskList);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.WRAP_CONTENT);
		int statusIconHeight  =  (int) context.getResources().getDimension(R.dimen.tablet_queue_status_icon_height);
		int statusIconWidth  =  (int) context.getResources().getDimension(R.dimen.tablet_queue_status_icon_width);
		
		int marginTop  =  (int) context.getResources().getDimension(R.dimen.tablet_queue_margin_top);
		int marginBottom  =  (int) context.getResources().getDimension(R.dimen.tablet_queue_margin_bottom);
		int marginLeft  =  (int) context.getResources().getDimension(R.dimen.tablet_queue_margin_left);
		int marginRight  =  (int) context.getResources().getDimension(R.dimen.tablet_queue_margin_right);
		
		// The tablet margins, including a right margin, and the larger icon size are applied only
		// when AppHelper.isAppReady returns true.
		if(AppHelper.isAppReady(context)){	

			p.setMargins(marginLeft, marginTop, marginRight, marginBottom);
			taskContainer.setLayoutParams(p);
			
			statusIcon.getLayoutParams().height = statusIconHeight;
			statusIcon.getLayoutParams().width = statusIconWidth;
		}

		
		TextView  txtTaskName = (TextView) view.findViewById(R.id.txtTaskNameTaskList);
		TextView  txtDepartment = (TextView) view.findViewById(R.id.txtDepartmentTaskList);
		TextView  txtTime = (TextView) view.findViewById(R.id.txtTimeTasksList);
		TextView txtAssignedNo = (TextView) view.findViewById(R.id.txtAssignedToContact);
		
		// The columns are shown as stored; task_time is not reformatted by device settings here.
		txtTaskName.setText(cursor.getString(cursor.getColumnIndex("task_name")));
		txtDepartment.setText(cursor.getString(cursor.getColumnIndex("task_department")));
		txtTime.setText(cursor.getString(cursor.getColumnIndex("task_time")));	
		

		final String assignee = cursor.getString(cursor.getColumnIndex("username"));
		// An empty or null username is set to "" explicitly, so a recycled row does not keep the
		// previous assignee.
		if(TextUtils.isEmpty(assignee)){
			txtAssignedNo.setText("");
		}else{
			txtAssignedNo.setText( assignee );
		}
		
		
		setStatusIcon(cursor, statusIcon);
		
	}

	private void  setStatusIcon(final Cursor  cursor , final ImageView statusIcon ){
		
		final String status  = cursor.getString(cursor.getColumnIndex("task_status"));
		// Loading and mutating on each call means an unmatched status shows the resource's own
		// colours rather than those of the row this view showed before.
		final LayerDrawable layerList = (LayerDrawable) context.getResources().getDrawable(R.drawable.layer_list_incident_status).mutate();
		final GradientDrawable deleteDrawable = (GradientDrawable) layerList.findDrawableByLayerId(R.id.itmDeleteColor);
		final GradientDrawable deleteHighlightedDrawable = (GradientDrawable) layerList.findDrawableByLayerId(R.id.itmStatusColor);
		final GradientDrawable deleteBorderDrawable = (GradientDrawable) layerList.findDrawableByLayerId(R.id.itmLineColor);
		// A stroke width of 0 removes any border line the resource defines, whatever the colour.
		deleteBorderDrawable.setStroke(0, strokeColor);
				
		// Matching is exact and case-sensitive, and TextUtils.equals treats null as unequal to
		// each label, so a null status or one such as "overdue" keeps the default colours.
		if(TextUtils.equals(status, "Overdue")){
			deleteHighlightedDrawable.setColor(overdueColor);
			deleteBorderDrawable.setColor(overdueColor);
			deleteDrawable.setColor(overdueColor);			
		}else if(TextUtils.equals(status, "Deferred")){
			deleteHighlightedDrawable.setColor(deferredColor);
			deleteBorderDrawable.setColor(deferredColor);
			deleteDrawable.setColor(deferredColor);
		}else if(TextUtils.equals(status, "Completed")){
			deleteHighlightedDrawable.setColor(completedColor);
			deleteBorderDrawable.setColor(completedColor);
			deleteDrawable.setColor(completedColor);
			
		}else if(TextUtils.equals(status, "Schedule")){
			deleteHighlightedDrawable.setColor(scheduleColor);
			deleteBorderDrawable.setColor(scheduleColor);
			deleteDrawable.setColor(scheduleColor);
			
		}
		// Set after the chain, so every row gets its fresh drawable whether or not its status
		// matched.
		statusIcon.setImageDrawable(layerList);
		
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// inflate the item layout
		return inflater.inflate(R.layout.item_task_list, null);
	}

}
