/*
 * Binds rows of a task cursor into task list items: a time line, task name, department and
 * assignee, plus a layered status icon colored by task_status, with a white delete layer for
 * deleted tasks. The time line is chosen in steps, each overriding the last: first date and time,
 * then marker_name when set, then a previous-task label when time is empty and a linked task name
 * is found by a database lookup. Tablet margins and icon size apply when AppHelper.isAppReady
 * returns true.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

import com.zenrano.database2.DatabaseManager;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;

/**
 * Task List Adapter
 */
public class TaskListAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	/**
	 * Colors are resolved once in the constructor and reused for every row.
	 */
	private int colorRed, colorGreen, colorDelete, colorYellow, colorDeferred,
			colorWhite;
	private RelativeLayout taskTabLayout;

	public TaskListAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		colorRed = context.getResources().getColor(R.color.DQueue_Red);
		colorGreen = context.getResources().getColor(R.color.DQueue_Green);
		colorDelete = context.getResources().getColor(R.color.DQueue_Del);
		colorYellow = context.getResources().getColor(R.color.DQueue_Yellow);
		colorDeferred = context.getResources().getColor(R.color.deferred);
		colorWhite = context.getResources().getColor(R.color.white);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		taskTabLayout = (RelativeLayout) view
				.findViewById(R.id.relativeLayoutTaskQueueTab);
		ImageView imageStatusTaskList = (ImageView) view
				.findViewById(R.id.imgStatusTaskList);

		android.widget.RelativeLayout.LayoutParams relativeParams = new android.widget.RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		Resources resoures = context.getResources();
		int tablet_queue_icon_height = (int) resoures
				.getDimension(R.dimen.tablet_queue_status_icon_height);
		int tablist_queue_icon_width = (int) resoures
				.getDimension(R.dimen.tablet_queue_status_icon_width);
		int tabletQueueMarginTop = (int) resoures
				.getDimension(R.dimen.tablet_queue_margin_top);
		int tabletQueueMarginBottom = (int) resoures
				.getDimension(R.dimen.tablet_queue_margin_bottom);
		int tabletQueueMarginLeft = (int) resoures
				.getDimension(R.dimen.tablet_queue_margin_left);
		int tabletQueueMarginRight = (int) resoures
				.getDimension(R.dimen.tablet_queue_margin_right);

		// Only when AppHelper.isAppReady returns true are the tab margins (all four sides here)
		// and the status icon size replaced. Otherwise the existing params are kept.
		if (AppHelper.isAppReady(context)) {
			relativeParams.setMargins(tabletQueueMarginLeft,
					tabletQueueMarginTop, tabletQueueMarginRight,
					tabletQueueMarginBottom);
			taskTabLayout.setLayoutParams(relativeParams);

			// for status icon
			imageStatusTaskList.getLayoutParams().height = tablet_queue_icon_height;
			imageStatusTaskList.getLayoutParams().width = tablist_queue_icon_width;
		}

		TextView txtTimeTasksList = (TextView) view
				.findViewById(R.id.txtTimeTasksList);
		TextView txtTaskNameTaskList = (TextView) view
				.findViewById(R.id.txtTaskNameTaskList);
		TextView txtDepartmentTaskList = (TextView) view
				.findViewById(R.id.txtDepartmentTaskList);
		TextView txtAssignedToContact = (TextView) view
				.findViewById(R.id.txtAssignedToContact);

		String time = cursor.getString(cursor.getColumnIndex("time"));
		// A null taskDate becomes empty, so a null date with time "10:30" shows " 10:30".
		String task_date = cursor.getString(cursor.getColumnIndex("taskDate")) == null ? ""
				: cursor.getString(cursor.getColumnIndex("taskDate"));

		txtTimeTasksList.setText(task_date + " " + time);

		String marker_name = cursor.getString(cursor.getColumnIndex("marker_name"));
		String linkTaskId = cursor.getString(cursor.getColumnIndex("link_task_id"));
		String linkedTaskIdDevice = cursor.getString(cursor.getColumnIndex("linked_task_id_device"));

		// A non-empty marker_name replaces the date and time text.
		if(!TextUtils.isEmpty(marker_name)) {
			txtTimeTasksList.setText(marker_name);
		}

		// The linked task name is looked up on every bind, so each bound row runs its own database
		// query.
		String prevTaskName = findTaskName(linkTaskId, linkedTaskIdDevice);
		String user = cursor.getString(cursor.getColumnIndex("username"));

		// The previous-task label overrides both the date/time text and the marker name, but only
		// when time is empty and a name was found.
		if (TextUtils.isEmpty(time) && prevTaskName != null
				&& !prevTaskName.equals("")) {
			txtTimeTasksList
					.setText(context.getString(R.string.view_label_prev_task)
							+ prevTaskName);
		}

		// Setting empty text explicitly clears any assignee left over from a recycled row.
		if (TextUtils.isEmpty(user)) {
			txtAssignedToContact.setText("");
		} else {
			txtAssignedToContact.setText(user);
		}
		
		txtTaskNameTaskList.setText(cursor.getString(cursor
				.getColumnIndex("task")));

		txtDepartmentTaskList
				.setText(cursor.getString(cursor
						.getColumnIndex("department_name")));

		// for status icon
		applyStatusIcon(imageStatusTaskList, cursor);

	}

	/**
	 * Returns the name for the device-linked id when it is non-empty and not "0"; otherwise the
	 * name for linkTaskId when that is not "0"; otherwise an empty string. For example, link "7"
	 * with device id "0" returns task 7's name. The database is opened through DatabaseManager and
	 * closed in finally whether or not a query fails.
	 */
	private String findTaskName(String linkTaskId, String linkedTaskDeviceId) {
		String taskName = "";
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			// A null linkTaskId throws here; the catch prints the exception and the device-id
			// lookup is skipped, so the result is the empty string.
			if (!linkTaskId.equalsIgnoreCase("0")) {
				String selectQuery = "select tasks.task" + " from tasks"
						+ " where tasks.id=?";
				// The id is bound as a ? argument instead of being placed in the SQL text.
				cursor = db.rawQuery(selectQuery, new String[] { linkTaskId });
				if (cursor.moveToFirst()) {
					taskName = cursor.getString(cursor
							.getColumnIndex("task"));
				}
				cursor.close();
			}

			if ((linkedTaskDeviceId != null && !linkedTaskDeviceId
					.equalsIgnoreCase("0")) && !TextUtils.isEmpty(linkedTaskDeviceId)) {
				String selectQuery = "select tasks.task" + " from tasks"
						+ " where tasks.id=?";
				cursor = db.rawQuery(selectQuery, new String[] { linkedTaskDeviceId });
				if (cursor.moveToFirst()) {
					taskName = cursor.getString(cursor
							.getColumnIndex("task"));
				}
				cursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return taskName;
	}

	/**
	 * Colors the three layers of a mutated copy of the status drawable: 0 red, 1 yellow, 2
	 * deferred, 3 green, 4 the delete color. Any other integer leaves the resource's own colors.
	 * task_status must hold an integer string, or Integer.parseInt throws NumberFormatException.
	 */
	private void applyStatusIcon(ImageView imageStatusTaskList, Cursor cursor) {
		String taskStatus = cursor.getString(cursor
				.getColumnIndex("task_status"));
		int isDeleted = cursor
				.getInt(cursor.getColumnIndex("is_deleted"));
		// mContext is the context that CursorAdapter keeps from its constructor.
		LayerDrawable incidentStatusLayer = (LayerDrawable) mContext
				.getResources().getDrawable(R.drawable.layer_list_incident_status).mutate();
		GradientDrawable deleteColor = (GradientDrawable) incidentStatusLayer
				.findDrawableByLayerId(R.id.itmDeleteColor);
		GradientDrawable statusColor = (GradientDrawable) incidentStatusLayer
				.findDrawableByLayerId(R.id.itmStatusColor);
		GradientDrawable lineColor = (GradientDrawable) incidentStatusLayer
				.findDrawableByLayerId(R.id.itmLineColor);
		// A zero-width stroke leaves the line layer showing only its fill color.
		lineColor.setStroke(0, colorDelete);

		imageStatusTaskList.setImageDrawable(incidentStatusLayer);

		switch (Integer.parseInt(taskStatus)) {

		case 0:
			statusColor.setColor(colorRed);
			lineColor.setColor(colorRed);
			deleteColor.setColor(colorRed);
			break;
		case 1:
			statusColor.setColor(colorYellow);
			lineColor.setColor(colorYellow);
			deleteColor.setColor(colorYellow);
			break;
		case 2:
			statusColor.setColor(colorDeferred);
			lineColor.setColor(colorDeferred);
			deleteColor.setColor(colorDeferred);
			break;
		case 3:
			statusColor.setColor(colorGreen);
			lineColor.setColor(colorGreen);
			deleteColor.setColor(colorGreen);
			break;
		case 4:
			statusColor.setColor(colorDelete);
			lineColor.setColor(colorDelete);
			deleteColor.setColor(colorDelete);
			break;

		default:
			break;
		}

		// This check runs after the switch, so a deleted task gets a white delete layer whatever
		// its status.
		if (isDeleted == 1) {
			deleteColor.setColor(colorWhite);
		}

		imageStatusTaskList.setImageDrawable(incidentStatusLayer);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		return inflater.inflate(R.layout.item_task_list, null);
	}
}
