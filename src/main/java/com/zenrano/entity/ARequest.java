/*
 * Represents a request for display and sync. getUnsyncedRequest loads rows with is_sync=1 that are
 * not drafts, labels each with its type name and department through getColumnData lookups, and
 * flags the first entry with isSyncInProgress. isAssigendToDevice checks the
 * request_device_assignedto table for a device link. changeSeenStatus marks every request row as
 * read inside one transaction. Each method opens the database through DatabaseManager and calls
 * closeDatabase in a finally block.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Class ARequest.
 */
public class ARequest extends Entity implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The _id. */
	private String _id;

	/** The request type. */
	private String requestType;

	/** The request. */
	private String request;

	/** The department. */
	private String department;

	/** The request type id. */
	private String requestTypeId;

	/** The dept assign id. */
	private String deptAssignId;

	/** Set to 1 on the first entry of an unsynced request list. */
	public int isSyncInProgress = 0;

	/**
	 * Returns true only when a row links requestMapId to deviceServerId and its device_id text
	 * equals deviceServerId. When no row matches or the query throws, it returns false.
	 */
	public boolean isAssigendToDevice(String deviceServerId, int requestMapId) {
		boolean assigendToMe = false;
		try{
			String sql = "SELECT device_id FROM request_device_assignedto WHERE request_map_id="
					+ requestMapId + " AND device_id=" + deviceServerId;
			Cursor cursor = DatabaseManager.getInstance().openDatabase()
					.rawQuery(sql, null);
	
			if (cursor.moveToFirst()) {
				String deviceIdServerAssignedTo = cursor.getString(cursor
						.getColumnIndex("device_id"));
				assigendToMe = TextUtils.equals(deviceServerId,
						deviceIdServerAssignedTo);
			}
			cursor.close();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return assigendToMe;

	}

	/**
	 * Instantiates a new request bean.
	 */
	public ARequest() {
	}

	@Override
	public String getKey() {
		return _id;
	}

	@Override
	public String getValue() {
		return request;
	}

	@Override
	public void setSelected(boolean selected) {

	}

	@Override
	public boolean getSelected() {
		// Selection is derived from the request label through AppUtils.hasValidDate rather than
		// stored; setSelected ignores its argument.
		if (AppUtils.hasValidDate(request)) {
			return true;
		}
		return false;

	}

	public ArrayList<ARequest> getUnsyncedRequest() {
		ArrayList<ARequest> requestList = new ArrayList<ARequest>();
		try{
			Cursor cursor = DatabaseManager.getInstance()
					.openDatabase().rawQuery("select * from request where is_sync=1 and is_draft!='1'",null);
			cursor.moveToFirst();
			// moveToFirst has already run, so the do-while reads the first row before advancing;
			// an empty result skips the loop.
			if (cursor.getCount() > 0) {
				do {
					ARequest request = new ARequest();
	
					request._id = cursor.getString(cursor.getColumnIndex("_id"));
					request.requestTypeId = cursor.getString(cursor
							.getColumnIndex("request_type_id")); // request
																	// type id
					request.deptAssignId = cursor.getString(cursor
							.getColumnIndex("department_assigned_id"));
					// The type id is quoted in the SQL and the department id is not; each lookup
					// opens and closes the database again while the outer cursor is still in use.
					request.requestType = getColumnData("select request_type as name from request_types where request_type_id=\""+request.requestTypeId+"\"");
					request.department = getColumnData("select department_name as name from department where department_id=" +request.deptAssignId);
					// The label is the type name with the department appended. For example, type
					// "Cleaning" and department "Facilities" give "Cleaning [ Facilities ]".
					request.request = request.requestType;
					if (request.department != null) {
						request.request = request.request + " [ " + request.department + " ]";
					}
					requestList.add(request);
	
				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			 DatabaseManager.getInstance().closeDatabase();
		}
		// The flag is set after the database is closed, and only on index 0.
		if(requestList.size() > 0){
			requestList.get(0).isSyncInProgress = 1;
		}
		return requestList;
	}

	/**
	 * sql must alias the wanted column as name. Returns the first row's value, or "" when no row
	 * matches or the query throws.
	 */
	private String getColumnData(String sql){
		String name = "";
		try{
		Cursor cursor = DatabaseManager.getInstance().openDatabase()
				.rawQuery(sql,null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			name = cursor.getString(cursor
					.getColumnIndex("name"));
		}
		cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
		return name;
	}


	public static void changeSeenStatus() {
		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();
		database.beginTransaction();

		try {
			ContentValues values = new ContentValues();
			values.put("seen_flag", "read");
			// A null where clause updates every row in the request table.
			database.update("request", values, null, null);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached and rolls back
			// otherwise; it must run before the database is closed.
			database.endTransaction();
			DatabaseManager.getInstance().closeDatabase();
		}
		 
	}
}
