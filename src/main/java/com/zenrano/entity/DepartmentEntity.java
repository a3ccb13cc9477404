/*
 * Department record that Gson can read and that is written as a department row through
 * getContentValues, with its facility links written through DepartmentFacility. getDepartments
 * reads the departments shown for the facility stored in PrefsStore and resolves each icon to a
 * local file path and a server URL. parseDepartmentResponse hands a whole JSON response to
 * Departments for storage and then signals the listener.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.zenrano.callback.SimpleListener;
import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.models.Departments;
import com.zenrano.prefs.PrefsStore;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class DepartmentEntity extends Entity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Expose
	private String id;
	private String department;
	private String Security;
	private String ims;
	private String task;
	private String icon;
	private String showon_device;
	private String last_updated_on;
	private String deleted;
	private String iconServerPath;
	private String request_tracker;
	/**
	 * Backs the Entity selection methods; it starts false and is not persisted.
	 */
	private boolean isSelected = false;
	/**
	 * Not written by getContentValues; only callers set these two fields.
	 */
	public Bitmap bitmap  = null;
	public boolean isResizable  = false;
	
	/**
	 * Links between this department and its facilities. getContentValues leaves them out; each
	 * link has its own ContentValues.
	 */
	private ArrayList<DepartmentFacility> facility_id;
	
	/**
	 * Inner class, so each instance belongs to an enclosing DepartmentEntity.
	 */
	public class DepartmentFacility{
		
		private long facility_id;
		private String department_id;

		/**
		 * Builds a row for the department-to-facility mapping, with facility_id stored as a long.
		 */
		public ContentValues getContentValues(){
			ContentValues values = new ContentValues();
			values.put("facility_id", getFacility_id());
			values.put("department_id", department_id);
			return values;
		}
		
		public String getDepartment_id() {
			return department_id;
		}

		public void setDepartment_id(String department_id) {
			this.department_id = department_id;
		}

		public long getFacility_id() {
			return facility_id;
		}

		public void setFacility_id(long facility_id) {
			this.facility_id = facility_id;
		}
	}

	/**
	 * Security and iconServerPath are not written, and facility_id is always an empty string
	 * because the links are stored on their own.
	 */
	public ContentValues getContentValues() {

		ContentValues values = new ContentValues();
		values.put("department_id", getId());
		values.put("department_name", getDepartment());
		values.put("ims_status", getIms());
		values.put("task_permission", getTask());
		values.put("request_tracker", getRequest_tracker());
		values.put("icon", getIcon());
		values.put("show_on_device", getShowon_device());
		values.put("last_updated_on", getLast_updated_on());
		values.put("deleted_status", getDeleted());
		values.put("facility_id", "");
		return values;
	}
	
	public  ArrayList<DepartmentFacility> getFacility_ids() {
		return facility_id;
	}

	public  void setFacility_id(
			ArrayList<DepartmentFacility> facility_id) {
		this.facility_id = facility_id;
	}

	public String getRequest_tracker() {
		return request_tracker;
	}

	public void setRequest_tracker(String request_tracker) {
		this.request_tracker = request_tracker;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getSecurity() {
		return Security;
	}

	public void setSecurity(String security) {
		Security = security;
	}

	public String getIms() {
		return ims;
	}

	public void setIms(String ims) {
		this.ims = ims;
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getShowon_device() {
		return showon_device;
	}

	public void setShowon_device(String showon_device) {
		this.showon_device = showon_device;
	}

	public String getLast_updated_on() {
		return last_updated_on;
	}

	public void setLast_updated_on(String last_updated_on) {
		this.last_updated_on = last_updated_on;
	}

	public String getDeleted() {
		return deleted;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}

	public String getIconServerPath() {
		return iconServerPath;
	}

	public void setIconServerPath(String iconServerPath) {
		this.iconServerPath = iconServerPath;
	}

	/**
	 * A null id yields the string "null" rather than null.
	 */
	@Override
	public String getKey() {
		return String.valueOf(id);
	}

	@Override
	public String getValue() {
		return department;
	}

	@Override
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public boolean getSelected() {
		return isSelected;
	}

	/**
	 * Ignores this instance's fields and builds a new list on every call. It joins
	 * department_facility_map to department and keeps rows that are not deleted, are shown on
	 * device and have ims_status 1, for the facility id read from PrefsStore. Names are sorted
	 * ignoring case. On any exception the trace is printed and the rows read so far are returned.
	 */
	public ArrayList<DepartmentEntity> getDepartments(Context context) {
		ArrayList<DepartmentEntity> departments = new ArrayList<DepartmentEntity>();
		try {
			// Local folder where department icons are expected, under the app's external storage
			// directory.
			String imagesPath = Environment.getExternalStorageDirectory()
					+ "/Android/data/com.zenrano.imsapp/files/Images/";

			// The server image URL is built from a fixed host, a string resource and the stadium
			// id held in PrefsStore.
			String URL = "https://api.incidents.example"
					+ context.getResources().getString(
							R.string.url_get_image)
					+ new PrefsStore(context).getStadiumId()
					+ "/Common/Department/Images/";
			Cursor cursor = DatabaseManager.getInstance().openDatabase()
					.rawQuery(
							"select facility_map.department_id,dept.department_name,dept.icon from department_facility_map AS facility_map "
									+ "left join department as dept on facility_map.department_id=dept.department_id "
									+ "where deleted_status=0 AND show_on_device=1  AND ims_status=1 and facility_map.facility_id="
									+ new PrefsStore(context).getFacilityId()
									+ " order by LOWER(dept.department_name) ASC",
							null);

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					DepartmentEntity entity = new DepartmentEntity();
					entity.setId(cursor.getString(0));
					entity.setDepartment(cursor.getString(1));
					// An empty or null icon column sets both icon and iconServerPath to
					// AppConstants.nullPlaceholder.
					if (TextUtils.isEmpty(cursor.getString(2))) {
						entity.setIcon(AppConstants.nullPlaceholder);
						entity.setIconServerPath(AppConstants.nullPlaceholder);
					} else {
						// For an icon column "a.png", icon becomes imagesPath + "a.png" and
						// iconServerPath becomes URL + "a.png".
						entity.setIcon(imagesPath + cursor.getString(2));
						entity.setIconServerPath(URL + cursor.getString(2));
					}
					departments.add(entity);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not the query succeeded, releasing the database opened above.
			DatabaseManager.getInstance().closeDatabase();
		}

		return departments;
	}

	/**
	 * Gson maps the JSON into Departments, which writes itself to the database. onComplete still
	 * runs when the result is null. Any exception, including a null listener, is printed, and the
	 * listener is not called.
	 */
	public void parseDepartmentResponse(final Context context, JSONObject folJson , final SimpleListener listener){
		
		try{
			Gson gson=new Gson();
			Departments dept =gson.fromJson(folJson.toString(), Departments.class);
			if(dept!=null)
			dept.insertIntoDb();
			listener.onComplete();
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
