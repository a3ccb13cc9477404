/*
 * Binds rows of a request cursor into queue list items. Per-field show flags are read once at
 * construction. For each row it fills the number, type, department, assignee, requester and
 * location texts, hides fields that are empty or turned off, and paints a layered status icon
 * whose colors come from the status, queue, strike and draft columns. Row margins and icon size
 * switch to tablet dimensions when AppHelper.isAppReady returns true. bindView stores the current
 * row's layouts in fields before applyLayoutWeights reads them, so those two steps must stay in
 * that order.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenrano.entity.ARequestTrackerFieldSettingsEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.models.RequestFieldSettings;
import com.zenrano.util.AppUtils;

import java.util.HashMap;

/**
 * Requests Adapter
 */
public class RequestQueueAdapter extends CursorAdapter {

	/**
	 * Each show flag starts true and stays true for any field key that is absent from the settings
	 * map.
	 */
	private boolean showPickUpLocation = true;
	private boolean showSection = true;
	private boolean showRow = true;
	private boolean showSeat = true;
	private boolean showRequestType = true;
	private boolean showAssignedTo = true;
	private boolean showRequestedBy = true;
	private boolean showStatus = true;
	/**
	 * Colors are resolved once in the constructor, so bindView needs no color resource lookups per
	 * row.
	 */
	private int colorRed, colorGreen, colorDelete, colorYellow, colorBlue,
			colorWhite;
	private int deleteBorderWidth;
	private LinearLayout requestDetailsLayout;
	private LinearLayout pickUpLocationLayout;
	private int colorDraftGray;
	private RelativeLayout requestTabLayout;

	public RequestQueueAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		colorRed = context.getResources().getColor(R.color.DQueue_Red);
		colorGreen = context.getResources().getColor(R.color.DQueue_Green);
		colorDelete = context.getResources().getColor(R.color.DQueue_Del);
		colorYellow = context.getResources().getColor(R.color.DQueue_Yellow);
		colorBlue = context.getResources().getColor(R.color.DQueue_Blue);
		colorWhite = context.getResources().getColor(R.color.white);
		colorDraftGray = context.getResources().getColor(
				R.color.draft_color_gray);
		deleteBorderWidth = context.getResources().getDimensionPixelSize(
				R.dimen.layer_list_delete_border);
		// Settings are read only here, so a later change to the field settings reaches this
		// adapter only when a new instance is built.
		this.loadFieldSettings();
	}

	private void loadFieldSettings() {
		RequestFieldSettings requestFieldSettings = new RequestFieldSettings();
		HashMap<String, ARequestTrackerFieldSettingsEntity> fieldSettings = requestFieldSettings
				.getFieldSettings();
		// A key that is present takes its getShow_on_device value, and a missing key keeps the
		// field shown; the other seven flags follow the same rule.
		showPickUpLocation = fieldSettings.containsKey("WHERE_PICK_UP_LOC") ? fieldSettings
				.get("WHERE_PICK_UP_LOC").getShow_on_device() : true;
		showSection = fieldSettings.containsKey("WHERE_SECTION") ? fieldSettings
				.get("WHERE_SECTION").getShow_on_device() : true;
		showRow = fieldSettings.containsKey("WHERE_ROW") ? fieldSettings.get(
				"WHERE_ROW").getShow_on_device() : true;
		showSeat = fieldSettings.containsKey("WHERE_SEAT") ? fieldSettings.get(
				"WHERE_SEAT").getShow_on_device() : true;

		showRequestedBy = fieldSettings.containsKey("WHAT_REQ_BY") ? fieldSettings
				.get("WHAT_REQ_BY").getShow_on_device() : true;
		showRequestType = fieldSettings.containsKey("WHAT_REQ_TYPE") ? fieldSettings
				.get("WHAT_REQ_TYPE").getShow_on_device() : true;
		showAssignedTo = fieldSettings.containsKey("ASS_TO_CONTACT") ? fieldSettings
				.get("ASS_TO_CONTACT").getShow_on_device() : true;
		showStatus = fieldSettings.containsKey("WHEN_STATUS") ? fieldSettings
				.get("WHEN_STATUS").getShow_on_device() : true;

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		return View
				.inflate(context, R.layout.item_request_queue, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// These layouts are kept in fields because applyLayoutWeights reads them. They are
		// overwritten on every bind and always refer to the row currently being bound.
		requestTabLayout = (RelativeLayout) view
				.findViewById(R.id.relativeLayoutRQTab);
		requestDetailsLayout = (LinearLayout) view
				.findViewById(R.id.layRequestDetails);
		pickUpLocationLayout = (LinearLayout) view
				.findViewById(R.id.layPickUpLocationRequestDetails);

		ImageView layStatusRq = (ImageView) view.findViewById(R.id.layStatusRq);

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

		// Tablet margins (left, top and bottom only) and the icon size are applied only when
		// AppHelper.isAppReady returns true. Otherwise the views keep the params they already
		// have, which for a recycled row are the earlier row's.
		if (AppHelper.isAppReady(context)) {
			relativeParams.setMargins(tabletQueueMarginLeft,
					tabletQueueMarginTop, 0, tabletQueueMarginBottom);
			requestTabLayout.setLayoutParams(relativeParams);

			// for status icon
			layStatusRq.getLayoutParams().height = tablet_queue_icon_height;
			layStatusRq.getLayoutParams().width = tablist_queue_icon_width;
		}

		TextView txtRequestNoRq = (TextView) view
				.findViewById(R.id.txtRequestNoRq);
		TextView txtRequesttyepItemRq = (TextView) view
				.findViewById(R.id.txtRequesttyepItemRq);
		TextView txtDepartmentItemRq = (TextView) view
				.findViewById(R.id.txtDepartmentItemRq);
		TextView txtAssignToItemRq = (TextView) view
				.findViewById(R.id.txtAssignToItemRq);
		TextView txtPickupLocationItemRq = (TextView) view
				.findViewById(R.id.txtPickupLocationItemRq);
		TextView txtPickupRowItemRq = (TextView) view
				.findViewById(R.id.txtPickupRowItemRq);
		TextView txtForWhomItemRq = (TextView) view
				.findViewById(R.id.txtForWhomItemRq);

		// applying layout weights
		applyLayoutWeights(context);

		// applying weight to table row layout
		TypedValue typedValue = new TypedValue();
		// With resolveRefs true, any reference is followed so the dimen yields a float weight. The
		// zero width below lets that weight alone size the request number cell in its TableRow.
		context.getResources().getValue(
				R.dimen.request_queue_txt_layout_weight, typedValue, true);
		float weight = typedValue.getFloat();

		txtRequestNoRq.setLayoutParams(new TableRow.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, weight));

		// start-aligned request number in landscape, centered otherwise
		if (AppHelper.isAppReady(context)
				&& context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			txtRequestNoRq.setGravity(Gravity.START);
			// The cast holds because TableRow.LayoutParams, set just above, is a
			// MarginLayoutParams subclass.
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) txtRequestNoRq
					.getLayoutParams();
			// Landscape also gets a 10 dp left margin, against 5 dp in the other branch.
			mlp.setMargins(AppUtils.dpToPx(10, context), 0, 0, 0);
			txtRequestNoRq.setLayoutParams(mlp);
		} else {
			txtRequestNoRq.setGravity(Gravity.CENTER);
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) txtRequestNoRq
					.getLayoutParams();
			mlp.setMargins(AppUtils.dpToPx(5, context), 0, 0, 0);
			txtRequestNoRq.setLayoutParams(mlp);
		}

		// mutate gives this row its own copy of the layer state, so recoloring its layers does not
		// change the icon in other rows that load the same drawable resource.
		LayerDrawable incidentStatusLayer = (LayerDrawable) context
				.getResources().getDrawable(R.drawable.layer_list_incident_status)
				.mutate();
		GradientDrawable deleteColor = (GradientDrawable) incidentStatusLayer
				.findDrawableByLayerId(R.id.itmDeleteColor);
		GradientDrawable statusColor = (GradientDrawable) incidentStatusLayer
				.findDrawableByLayerId(R.id.itmStatusColor);
		GradientDrawable lineColor = (GradientDrawable) incidentStatusLayer
				.findDrawableByLayerId(R.id.itmLineColor);

		String user = cursor.getString(cursor.getColumnIndex("assigned_to"));
		String location_name = cursor.getString(cursor
				.getColumnIndex("locationName"));
		String section = cursor.getString(cursor.getColumnIndex("section_name"));
		String row = cursor.getString(cursor.getColumnIndex("row"));
		String seat = cursor.getString(cursor.getColumnIndex("seat"));
		String for_whom = cursor.getString(cursor.getColumnIndex("for_whom"));

		txtRequestNoRq.setText(""
				+ cursor.getString(cursor.getColumnIndex("request_number")));
		txtRequesttyepItemRq.setText(cursor.getString(cursor
				.getColumnIndex("request_type")));
		txtDepartmentItemRq
				.setText(cursor.getString(cursor
						.getColumnIndex("department_assigned_name")));

		// Location and section are joined with " ," only when both are shown and non-empty. For
		// example, "Gate A" and "101" give "Gate A ,101", while an empty section gives just "Gate
		// A".
		StringBuilder sbLocation = new StringBuilder();
		if (showPickUpLocation && !TextUtils.isEmpty(location_name)) {
			sbLocation.append(location_name);
			if (showSection && !TextUtils.isEmpty(section))
				sbLocation.append(" ,");
		}
		if (showSection && !TextUtils.isEmpty(section)) {
			sbLocation.append(section);
		}

		// Row and seat are joined the same way, so row "5" with seat "12" gives "5 ,12", and a
		// hidden row with seat "12" gives "12".
		StringBuilder sbRowSeat = new StringBuilder();
		if (showRow && !TextUtils.isEmpty(row)) {
			sbRowSeat.append(row);
			if (showSeat && !TextUtils.isEmpty(seat))
				sbRowSeat.append(" ,");
		}
		if (showSeat && !TextUtils.isEmpty(seat)) {
			sbRowSeat.append(seat);
		}

		// Visibility is set in both branches because list rows are recycled and may still carry an
		// earlier row's state.
		if (TextUtils.isEmpty(user)) {
			txtAssignToItemRq.setVisibility(View.GONE);
		} else {
			txtAssignToItemRq.setVisibility(View.VISIBLE);
			txtAssignToItemRq.setText(user);
		}
		if (TextUtils.isEmpty(for_whom)) {
			txtForWhomItemRq.setVisibility(View.GONE);
		} else {
			txtForWhomItemRq.setText(for_whom + " ");
			txtForWhomItemRq.setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(sbLocation.toString())) {
			txtPickupLocationItemRq.setVisibility(View.GONE);
		} else {
			txtPickupLocationItemRq.setVisibility(View.VISIBLE);
			txtPickupLocationItemRq.setText(sbLocation.toString());
		}
		if (TextUtils.isEmpty(sbRowSeat.toString())) {
			txtPickupRowItemRq.setVisibility(View.GONE);
		} else {
			txtPickupRowItemRq.setVisibility(View.VISIBLE);
			txtPickupRowItemRq.setText(sbRowSeat.toString());
		}

		int status_id = cursor.getInt(cursor.getColumnIndex("status_id"));
		int strike = cursor.getInt(cursor.getColumnIndex("strike"));
		int showInRequestQueue = cursor.getInt(cursor
				.getColumnIndex("show_in_request_queue"));

		// These settings checks run after the content checks above, so a field turned off in
		// settings stays hidden even when the row has a value for it.
		if (!showRequestType) {
			txtRequesttyepItemRq.setVisibility(View.GONE);
		}
		if (!showAssignedTo) {
			txtAssignToItemRq.setVisibility(View.GONE);
		}
		// The location text is hidden here only when both location and section are turned off. The
		// row/seat text has no settings check of its own and depends only on its content.
		if (!showPickUpLocation && !showSection) {
			txtPickupLocationItemRq.setVisibility(View.GONE);
		}
		if (!showRequestedBy) {
			txtForWhomItemRq.setVisibility(View.GONE);
		}
		if (!showStatus) {
			// INVISIBLE rather than GONE keeps the icon's space, so the neighbouring columns do
			// not shift.
			layStatusRq.setVisibility(View.INVISIBLE);
		}

		// A zero-width stroke leaves the line layer showing only its fill color.
		lineColor.setStroke(0, colorBlue);
		// Status 0 is blue when show_in_request_queue is 0 and red otherwise, 1 is yellow and 2 is
		// green. In each case a strike of 1 turns the delete layer white instead. For any other
		// status_id no drawable is assigned here unless the draft check below applies, so the
		// image view keeps what it already shows.
		if (status_id == 0) {
			if (showInRequestQueue == 0) {
				statusColor.setColor(colorBlue);
				lineColor.setColor(colorBlue);

				if (strike != 1) {
					deleteColor.setColor(colorBlue);
				} else {
					deleteColor.setColor(colorWhite);
				}
				layStatusRq.setImageDrawable(incidentStatusLayer);
			} else {
				statusColor.setColor(colorRed);
				lineColor.setColor(colorRed);

				if (strike != 1) {
					deleteColor.setColor(colorRed);
				} else {
					deleteColor.setColor(colorWhite);
				}

				layStatusRq.setImageDrawable(incidentStatusLayer);
			}
		} else if (status_id == 1) {
			statusColor.setColor(colorYellow);
			lineColor.setColor(colorYellow);

			if (strike != 1) {
				deleteColor.setColor(colorYellow);
			} else {
				deleteColor.setColor(colorWhite);
			}

			layStatusRq.setImageDrawable(incidentStatusLayer);
		} else if (status_id == 2) {
			statusColor.setColor(colorGreen);
			lineColor.setColor(colorGreen);

			if (strike != 1) {
				deleteColor.setColor(colorGreen);
			} else {
				deleteColor.setColor(colorWhite);
			}

			layStatusRq.setImageDrawable(incidentStatusLayer);
		}

		// is_draft may be absent from this cursor. When it is present and equals "1", it overrides
		// the status colors with draft gray, and struck rows still get a white delete layer.
		if (cursor.getColumnIndex("is_draft") >= 0) {
			String is_draft = cursor.getString(cursor
					.getColumnIndex("is_draft"));

			if (!TextUtils.isEmpty(is_draft)) {
				// for gray color of request
				if (is_draft.equals("1")) {
					statusColor.setColor(colorDraftGray);
					lineColor.setColor(colorDraftGray);

					if (strike != 1) {
						deleteColor.setColor(colorDraftGray);
					} else {
						deleteColor.setColor(colorWhite);
					}

					layStatusRq.setImageDrawable(incidentStatusLayer);
				}
			}
		}
	}

	/**
	 * Reads two float weights from dimen resources and assigns them to the details and pickup
	 * location layouts. It relies on bindView having set both layout fields for the current row,
	 * and on both layouts carrying LinearLayout.LayoutParams.
	 */
	private void applyLayoutWeights(Context context) {
		TypedValue typedValueLinearLayout = new TypedValue();
		context.getResources().getValue(
				R.dimen.request_queue_linear_layout_weight,
				typedValueLinearLayout, true);
		float weightLinearLayout = typedValueLinearLayout.getFloat();

		TypedValue typedValuePickupLocationLinearLayout = new TypedValue();
		context.getResources().getValue(
				R.dimen.request_queue_linear_layout_pickup_location_weight,
				typedValuePickupLocationLinearLayout, true);
		float weightPickupLocationLinearLayout = typedValuePickupLocationLinearLayout
				.getFloat();

		((LinearLayout.LayoutParams) requestDetailsLayout.getLayoutParams()).weight = weightLinearLayout;
		((LinearLayout.LayoutParams) pickUpLocationLayout.getLayoutParams()).weight = weightPickupLocationLinearLayout;

	}
}
