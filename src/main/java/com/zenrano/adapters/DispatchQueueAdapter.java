/*
 * Binds incident rows of a dispatch queue and turns taps on their timestamp cells into
 * status-change requests for a MapListener. bindView picks one of two layouts inside the same row
 * view by screen orientation. Portrait shows a compact card with number, type, department, a
 * combined location line and creator. Landscape shows a table with assignees, location, row, seat
 * and four timestamp cells. Both paths colour the status icon through applyStatusColors, and in
 * landscape each cell carries a tag "_id/id/incident_status" that onClick passes, with a target
 * status, to notifyStatusChange, which parses it into a map for the listener.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrano.callback.MapListener;
import com.zenrano.entity.ApplicationSettings;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

import java.util.HashMap;

/**
 * Colours are resolved once in the constructor, and the adapter itself is the click listener for
 * the cells of every row, so onClick tells rows apart only by the tag on the tapped view.
 */
public class DispatchQueueAdapter extends CursorAdapter implements OnClickListener {
	private int strokeWidth;
	private int redColor;
	private int greenColor;
	private int deletedColor;
	private int yellowColor;
	private LayoutInflater inflater;
	private RelativeLayout deviceContainer;
	private int blueColor;
	private MapListener listener;
	private int grayColor;
	private int whiteColor;
	private int blackColor;
	/**
	 * Reused for each timestamp column of each bind instead of a new builder per value; it is
	 * cleared with setLength(0) before every use, so it holds only the current column.
	 */
	private StringBuilder timeBuffer  = new StringBuilder();
	
	public DispatchQueueAdapter(Context context, Cursor c, boolean autoRequery , MapListener listener) {
		super(context, c, autoRequery);
		// Must run before any bind: besides the colours it creates the inflater that newView uses.
		initColors(context);
		this.listener  = listener;
	}

	private void initColors(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.layer_list_delete_border);
		redColor = context.getResources().getColor(R.color.DQueue_Red);
		greenColor = context.getResources().getColor(R.color.DQueue_Green);
		deletedColor = context.getResources().getColor(R.color.DQueue_Del);
		yellowColor = context.getResources().getColor(R.color.DQueue_Yellow);
		blueColor = context.getResources().getColor(R.color.DQueue_Blue);
		whiteColor = context.getResources().getColor(R.color.white);
		blackColor = context.getResources().getColor(R.color.black);
		grayColor = context.getResources().getColor(R.color.draft_color_gray);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.widget.CursorAdapter#bindView(android.view.View,
	 * android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Any exception while reading columns or finding views is printed and swallowed, so a row
		// that fails part way stays partly bound instead of breaking the list.
		try {
			final String incidentStatus 	 =   cursor.getString(cursor.getColumnIndex("incident_status"));
			final String approved 		      = 	cursor.getString(cursor.getColumnIndex("approved"));
			final String isstrike 		      = 	cursor.getString(cursor.getColumnIndex("strike"));
			final String primaryId  	      = 	cursor.getString(cursor.getColumnIndex("incident_id"));
			final String incidentName 	  =  cursor.getString(cursor.getColumnIndex("incident_name"));
			// The department value is HTML-unescaped before display, so "R&amp;D" shows as "R&D".
			final String departmentName =  org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(cursor.getString(cursor.getColumnIndex("department")));
			final String isDraft             =  cursor.getString(cursor.getColumnIndex("is_draft"));
			
			// Portrait hides the tabular layout and shows the device card, and landscape does the
			// reverse. Both layouts live in the same inflated row, so both visibilities must be
			// set on every bind.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				view.findViewById(R.id.linearLayoutDQTab).setVisibility(View.GONE);
				deviceContainer  = (RelativeLayout) view.findViewById(R.id.relativeLayoutDQDevice);
				deviceContainer.setVisibility(View.VISIBLE);
				final ImageView statusIcon = (ImageView) view.findViewById(R.id.imgStatusTaskList);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
				int statusIconHeight  =  (int) context.getResources().getDimension(R.dimen.tablet_queue_status_icon_height);
				int statusIconWidth  =  (int) context.getResources().getDimension(R.dimen.tablet_queue_status_icon_width);
				
				int marginTop  =  (int) context.getResources().getDimension(R.dimen.tablet_queue_margin_top);
				int marginBottom  =  (int) context.getResources().getDimension(R.dimen.tablet_queue_margin_bottom);
				int marginLeft  =  (int) context.getResources().getDimension(R.dimen.tablet_queue_margin_left);
				
				// The tablet margins and the larger status icon size are applied only when
				// AppHelper.isAppReady returns true; otherwise the sizes from the layout stay.
				if(AppHelper.isAppReady(context)){	
					p.setMargins(marginLeft, marginTop, 0, marginBottom);
					deviceContainer.setLayoutParams(p);
					
					statusIcon.getLayoutParams().height = statusIconHeight;
					statusIcon.getLayoutParams().width = statusIconWidth;
				}
				
				final TextView txtInicidentNo = (TextView) view.findViewById(R.id.txtInicdentNoDq);
				final TextView txtInicidentType = (TextView) view.findViewById(R.id.txtInicdentTypeDq);
				final  TextView txtDepartment = (TextView) view.findViewById(R.id.txtDepartmentDq);
				final TextView txtLocation = (TextView) view.findViewById(R.id.txtLocationDq);
				final TextView txtCreatedBy = (TextView) view.findViewById(R.id.txtCreatedByDq);
				
				applyStatusColors(context, statusIcon, incidentStatus, approved, isstrike, isDraft);
				
				txtInicidentNo.setText(primaryId);
				txtInicidentType.setText(incidentName);
				txtDepartment.setText(departmentName);
				StringBuilder sb = new StringBuilder();
				// Location and section are joined with "|", then row and seat. For example
				// location "Gate", section "North", row "12" and an empty seat give "Gate|North"
				// and "12", so the line reads "Gate|North|12"; with no location or section it
				// reads just "12".
				String locationSection = joinWithSeparator(cursor.getString(cursor.getColumnIndex("location_name")), cursor.getString(cursor.getColumnIndex("section_name")), "|");
				sb.append(locationSection.trim());
				String rowSeat = joinWithSeparator(cursor.getString(cursor.getColumnIndex("row")), cursor.getString(cursor.getColumnIndex("seat")), "|");
				// dynamically place the separator if a location or section is present and either rows or seats are specified
				if(rowSeat.length()>0 && sb.length()>0){
					sb.append("|");
				}
				sb.append(rowSeat.trim());
				txtLocation.setText( sb.toString());
				final String createdByVal = cursor.getString(cursor.getColumnIndex("created_by"));
				// An empty or null creator hides the line, and the VISIBLE branch restores it on a
				// recycled view.
				if(TextUtils.isEmpty(createdByVal)){
					txtCreatedBy.setVisibility(View.GONE);
				}else{
					txtCreatedBy.setVisibility(View.VISIBLE);
					txtCreatedBy.setText(createdByVal);
				}
			
			} else {
				view.findViewById(R.id.linearLayoutDQTab).setVisibility(View.VISIBLE);
				view.findViewById(R.id.relativeLayoutDQDevice).setVisibility(View.GONE);
				final TextView txtId = (TextView) view
						.findViewById(R.id.txtIdDQ);
				final TextView txtIncidentType = (TextView) view
						.findViewById(R.id.txtIncidentTypeDQ);
				final TextView txtDept = (TextView) view
						.findViewById(R.id.txtDeptDQ);
				final TextView txtAssignedto = (TextView) view
						.findViewById(R.id.txtAssignedToContactDQ);
				final TextView txtLocSection = (TextView) view
						.findViewById(R.id.txtLocSectionDQ);
				final TextView txtRowSeat = (TextView) view
						.findViewById(R.id.txtRowSeatDQ);
				final 	TextView txtCreated = (TextView) view.findViewById(R.id.txtCreatedDQ);
				final TextView txtDispatched = (TextView) view
						.findViewById(R.id.txtDispatchDQ);
				final TextView txtOnScene = (TextView) view
						.findViewById(R.id.txtOnSceneDQ);
				final TextView txtClosed = (TextView) view
						.findViewById(R.id.txtClosedDQ);
				final ImageView statusIcon= (ImageView) view.findViewById(R.id.imgIncidentStatusDQ);
				
				final ImageView  imgCreatedBg = (ImageView) view.findViewById(R.id.imgCreatedDQ);
				final ImageView  imgDispatchedBg = (ImageView) view.findViewById(R.id.imgDispatchDQ);
				final ImageView  imgOnsceneBg = (ImageView) view.findViewById(R.id.imgOnSceneDQ);
				final ImageView  imgClosedBg = (ImageView) view.findViewById(R.id.imgClosedDQ);
				
				final LinearLayout  lLayoutCreated = (LinearLayout) view.findViewById(R.id.linearLayoutCreatedDQ);
				final LinearLayout  lLayoutDispatched = (LinearLayout) view.findViewById(R.id.linearLayoutDQ);
				final LinearLayout  lLayoutOnScene = (LinearLayout) view.findViewById(R.id.linearLayoutOnSceneDQ);
				final LinearLayout lLayoutClosed = (LinearLayout) view.findViewById(R.id.linearLayoutClosedDQ);
				
				
				// All four cell containers send taps to onClick, which acts only on the
				// dispatched, on-scene and closed cells.
				lLayoutCreated.setOnClickListener(this);
				lLayoutDispatched.setOnClickListener(this);
				lLayoutOnScene.setOnClickListener(this);
				lLayoutClosed.setOnClickListener(this);
				
				applyStatusColors(context, statusIcon, incidentStatus, approved, isstrike, isDraft);
			
				
				txtId.setText(primaryId);
				txtIncidentType.setText(incidentName);
				txtDept.setText(departmentName);
				// The tabular layout joins each pair with "," instead of "|". For example, contact
				// and device show as "A,B", or as just one of them when the other is empty. The
				// queue selects the assignees under the same check, so a phone in landscape shows none.
				txtAssignedto.setText(!AppHelper.isAppReady(context) ? "" : joinWithSeparator(cursor.getString(cursor.getColumnIndex("assignedToContact")) , cursor.getString(cursor.getColumnIndex("assignedToDevice")) , ","));
				txtLocSection.setText(joinWithSeparator(cursor.getString(cursor.getColumnIndex("location_name")) , cursor.getString(cursor.getColumnIndex("section_name")) , ","));
				txtRowSeat.setText(joinWithSeparator(cursor.getString(cursor.getColumnIndex("row")) , cursor.getString(cursor.getColumnIndex("seat")) , ","));

				
				
				// Each timestamp column gets the same treatment: a value that hasValue accepts and
				// that is not the zero date literal is formatted by the device settings and shown
				// in place of its background image; otherwise the text is hidden and the image is
				// shown.
				timeBuffer.setLength(0);
				timeBuffer.append(cursor.getString(cursor.getColumnIndex("createdby")));
				
				if((AppUtils.hasValue(timeBuffer.toString())) && (!timeBuffer.toString().equalsIgnoreCase(
			            "0000-00-00 00:00:00"))){
					txtCreated.setVisibility(View.VISIBLE);
					imgCreatedBg.setVisibility(View.GONE);
					txtCreated.setText(ApplicationSettings.getTimeByDeviceSettings(context,
							timeBuffer.toString()));
				
				}else{
					txtCreated.setVisibility(View.GONE);
					imgCreatedBg.setVisibility(View.VISIBLE);
					imgCreatedBg.setOnClickListener(this);
				}
				
				timeBuffer.setLength(0);
				timeBuffer.append(cursor.getString(cursor.getColumnIndex("dispatched")));
				if((AppUtils.hasValue(timeBuffer.toString())) && (!timeBuffer.toString().equalsIgnoreCase(
						"0000-00-00 00:00:00"))){
					txtDispatched.setVisibility(View.VISIBLE);
					txtDispatched.setOnClickListener(this);
					// The tag is "_id/id/incident_status" of this row, for example "15/204/1", and
					// notifyStatusChange splits it on "/". The container is tagged in both
					// branches, so the cell responds to taps whether or not a time is set, while
					// the text view is tagged and clickable only when it shows a time.
					txtDispatched.setTag(cursor.getString(cursor.getColumnIndex("_id"))+"/"+cursor.getString(cursor.getColumnIndex("id"))+"/"+incidentStatus);
					lLayoutDispatched.setTag(cursor.getString(cursor.getColumnIndex("_id"))+"/"+cursor.getString(cursor.getColumnIndex("id"))+"/"+incidentStatus);
					txtDispatched.setText(ApplicationSettings.getTimeByDeviceSettings(context,
							timeBuffer.toString()));
					imgDispatchedBg.setVisibility(View.GONE);
				}else{
					txtDispatched.setVisibility(View.GONE);
					imgDispatchedBg.setVisibility(View.VISIBLE);
					lLayoutDispatched.setTag(cursor.getString(cursor.getColumnIndex("_id"))+"/"+cursor.getString(cursor.getColumnIndex("id"))+"/"+incidentStatus);
				}
			
				timeBuffer.setLength(0);
				timeBuffer.append(cursor.getString(cursor.getColumnIndex("onscene")));
				if((AppUtils.hasValue(timeBuffer.toString())) && (!timeBuffer.toString().equalsIgnoreCase(
						"0000-00-00 00:00:00"))){
					txtOnScene.setVisibility(View.VISIBLE);
					txtOnScene.setOnClickListener(this);
					txtOnScene.setTag(cursor.getString(cursor.getColumnIndex("_id"))+"/"+cursor.getString(cursor.getColumnIndex("id"))+"/"+incidentStatus);
					lLayoutOnScene.setTag(cursor.getString(cursor.getColumnIndex("_id"))+"/"+cursor.getString(cursor.getColumnIndex("id"))+"/"+incidentStatus);
					txtOnScene.setText(ApplicationSettings.getTimeByDeviceSettings(context,
							timeBuffer.toString()));
					imgOnsceneBg.setVisibility(View.GONE);
					
				}else{
					txtOnScene.setVisibility(View.GONE);
					imgOnsceneBg.setVisibility(View.VISIBLE);
					lLayoutOnScene.setTag(cursor.getString(cursor.getColumnIndex("_id"))+"/"+cursor.getString(cursor.getColumnIndex("id"))+"/"+incidentStatus);
				}
			
				timeBuffer.setLength(0);
				timeBuffer.append(cursor.getString(cursor.getColumnIndex("closed")));
				if((AppUtils.hasValue(timeBuffer.toString()))&& (!timeBuffer.toString().equalsIgnoreCase(
						"0000-00-00 00:00:00"))){
					txtClosed.setVisibility(View.VISIBLE);
					txtClosed.setOnClickListener(this);
					txtClosed.setTag(cursor.getString(cursor.getColumnIndex("_id"))+"/"+cursor.getString(cursor.getColumnIndex("id"))+"/"+incidentStatus);
					lLayoutClosed.setTag(cursor.getString(cursor.getColumnIndex("_id"))+"/"+cursor.getString(cursor.getColumnIndex("id"))+"/"+incidentStatus);
					txtClosed.setText(ApplicationSettings.getTimeByDeviceSettings(context,
							timeBuffer.toString()));
					imgClosedBg.setVisibility(View.GONE);
					
				}else{
					
					txtClosed.setVisibility(View.GONE);
					imgClosedBg.setVisibility(View.VISIBLE);
					lLayoutClosed.setTag(cursor.getString(cursor.getColumnIndex("_id"))+"/"+cursor.getString(cursor.getColumnIndex("id"))+"/"+incidentStatus);
				}
			
				
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	
	/**
	 * Adds the separator only when both parts are non-empty, and a part that hasValue rejects
	 * counts as empty; each part and the separator are trimmed. For example (" Gate ", "North",
	 * "|") gives "Gate|North", ("Gate", "", "|") gives "Gate", and two empty parts give "".
	 */
	private String  joinWithSeparator(String first , String second , String separator){
		StringBuilder  sb = new StringBuilder();
		
		first = AppUtils.hasValue(first) ? first  : "";
		second = AppUtils.hasValue(second) ? second  : "";
		
		String finalSep = ((first.length() > 0) && (second.length() > 0)) ? separator : "";
		sb.append(first.trim());
		sb.append(finalSep.trim());
		sb.append(second.trim());
		return sb.toString();
	}
	
	// this function sets the colours of the icon representing the 
	// incident status on the dispatch queue  


	private  void applyStatusColors(final Context context , final ImageView statusIcon , final String incidentStatus , final String approved , final String isstrike , final String isDraft ){
		// mutate() gives this bind its own copy of the layer state, so colouring it does not
		// change icons of other rows built from the same resource.
		final LayerDrawable layerList = (LayerDrawable) context.getResources().getDrawable(R.drawable.layer_list_incident_status).mutate();
		// The three layers are looked up by id; every branch sets the status and line layers to
		// the branch colour and chooses the fill and stroke by the strike flag.
		final GradientDrawable deleteDrawable = (GradientDrawable) layerList.findDrawableByLayerId(R.id.itmDeleteColor);
		final GradientDrawable deleteHighlightedDrawable = (GradientDrawable) layerList.findDrawableByLayerId(R.id.itmStatusColor);
		final GradientDrawable deleteBorderDrawable = (GradientDrawable) layerList.findDrawableByLayerId(R.id.itmLineColor);
		
		
		// if the incident is in draft 
		if(isDraft.equals("1")){
			
			deleteHighlightedDrawable.setColor(grayColor);
			deleteBorderDrawable.setColor(grayColor);
			
			// In a struck draft only the fill turns white. The border stroke stays as the resource
			// defines it.
			if(!isstrike.equals("1")){
				deleteDrawable.setColor(grayColor);
				deleteBorderDrawable.setStroke(strokeWidth, grayColor);
			}else{
				deleteDrawable.setColor(whiteColor);
			}
			statusIcon.setImageDrawable(layerList);
		
		// check if the  event  is not approved yet
			
		}else  if(approved.equals("0")){
			deleteHighlightedDrawable.setColor(blueColor);
			deleteBorderDrawable.setColor(blueColor);
			
			if(!isstrike.equals("1")){
				deleteDrawable.setColor(blueColor);
				deleteBorderDrawable.setStroke(strokeWidth, blueColor);
			}else{
				deleteDrawable.setColor(whiteColor);
				deleteBorderDrawable.setStroke(strokeWidth, blackColor);
			}
			statusIcon.setImageDrawable(layerList);
		}else if(incidentStatus.equals("0")){
			deleteHighlightedDrawable.setColor(redColor);
			deleteBorderDrawable.setColor(redColor);
			if(!isstrike.equals("1")){
				deleteDrawable.setColor(redColor);
				deleteBorderDrawable.setStroke(strokeWidth, redColor);
			}else{
				deleteDrawable.setColor(whiteColor);
				deleteBorderDrawable.setStroke(strokeWidth, blackColor);
			}
			statusIcon.setImageDrawable(layerList);
		}else if(incidentStatus.equals("1")){
			deleteHighlightedDrawable.setColor(yellowColor);
			deleteBorderDrawable.setColor(yellowColor);
			if(!isstrike.equals("1")){
				deleteDrawable.setColor(yellowColor);
				deleteBorderDrawable.setStroke(strokeWidth, yellowColor);
			}else{
				deleteDrawable.setColor(whiteColor);
				deleteBorderDrawable.setStroke(strokeWidth, blackColor);
			}
			statusIcon.setImageDrawable(layerList);
		}else if(incidentStatus.equals("2")){
			deleteHighlightedDrawable.setColor(greenColor);
			deleteBorderDrawable.setColor(greenColor);
			if(!isstrike.equals("1")){
				deleteDrawable.setColor(greenColor);
				deleteBorderDrawable.setStroke(strokeWidth, greenColor);
			}
			else{
				deleteDrawable.setColor(whiteColor);
				deleteBorderDrawable.setStroke(strokeWidth, blackColor);
			}
			statusIcon.setImageDrawable(layerList);
		}
		else  if(incidentStatus.equals("3")){;
			deleteHighlightedDrawable.setColor(deletedColor);
			deleteBorderDrawable.setColor(deletedColor);
			if(!isstrike.equals("1")){
				deleteDrawable.setColor(deletedColor);
				deleteBorderDrawable.setStroke(strokeWidth, deletedColor);
			}
			else{
				deleteDrawable.setColor(whiteColor);
				deleteBorderDrawable.setStroke(strokeWidth, blackColor);
			}
			statusIcon.setImageDrawable(layerList);;
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.widget.CursorAdapter#newView(android.content.Context,
	 * android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// inflate the item layout
		return inflater.inflate(R.layout.item_dispatch_queue, null);
	}

	/**
	 * Maps the tapped cell to a target status: dispatched is 1, on scene 2 and closed 3. A
	 * container and its text view share a case, so either tap sends the same request; ids not
	 * listed fall through without action. Any exception, for example from a tag that does not
	 * parse, is printed and no request is sent.
	 */
	@Override
	public void onClick(View v) {
		try{
			switch(v.getId()){
			case R.id.linearLayoutDQ:
			case R.id.txtDispatchDQ:
				notifyStatusChange(1 , v.getTag());
				break;
			case R.id.linearLayoutOnSceneDQ:
			case R.id.txtOnSceneDQ:
				notifyStatusChange(2 , v.getTag());
				break;
			case R.id.linearLayoutClosedDQ:
			case R.id.txtClosedDQ:
				notifyStatusChange(3 , v.getTag());
				break;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Splits the tag "_id/id/incident_status" and hands the listener a map. For example "15/204/1"
	 * with target 2 yields incident_Id 15, incidentId 204, incident_status 1 and
	 * incident_status_to_be_changed 2. incidentId falls back to 0 when hasValue rejects the middle
	 * part, while the other two parts must parse as integers or Integer.parseInt throws.
	 */
	private void  notifyStatusChange(final int statusToChange ,final Object tag){
		final String data  =(String) tag;
		final String elements[]  = data.split("/");
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("incident_status", Integer.parseInt(elements[2]));
		map.put("incident_Id", Integer.parseInt(elements[0]));
		map.put("incidentId", AppUtils.hasValue(elements[1]) ? Integer.parseInt(elements[1]) : 0);
		map.put("incident_status_to_be_changed" , statusToChange);
		listener.onMapLoaded(map);

	}

}
