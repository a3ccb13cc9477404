/*
 * Holds one task as a bag of mostly string fields: name, schedule and reminder times, attachments,
 * priority, status timestamps, sync and delete flags, and device and contact parameters. Two
 * identifiers coexist: task_id, which getTask_id, setTask_id, getId and setId all share, and the
 * long _id that getKey exposes. Selection is derived: getSelected asks AppUtils.hasValidDate about
 * the task name, and setSelected does nothing. The two list methods read rows with is_sync=1 from
 * the "tasks" and "daily_task" tables into new, partly filled ANewTask objects. Neither list
 * method uses the fields of the instance it is called on.
 */
package com.zenrano.entity;

import android.database.Cursor;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class ANewTask  extends Entity implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts as the empty string, so getTask_id and getId return "" rather than null until an id
	 * is set.
	 */
	private String task_id = "";
	private String marker;
	/**
	 * text and email are stored as ints while most other flags here are strings; callers must use
	 * the matching setter types.
	 */
	private int text;
	private String accessToken;
	private String deviceId;
	private String stadiumId;
	private String deviceName;
	private String currentDeviceDate;
	private String taskAttachmentName;
	private String taskAttachmentType;
	private String orders;
	private String minutes;
	private String hour;
	private String facilityId;
	private String reminder_show;
	private String mScheduleDate;
	private String remindTime;
    private String mDeviceTaskUniqueId;
    private String mEventId;
	private String mTaskName;
	private String mGroupId;
	private String mTasklocations;
    private String mTaskSections;
	private int email;
    private String device;
    /**
     * Separate from task_id; it stays 0 until set_id is called, and the list methods fill it from
     * the row's _id column.
     */
    private long _id = 0;
    private String markerOrTime;
    private String mNotes;
    /**
     * The list methods return rows whose is_sync column equals 1; this field holds that value as a
     * string.
     */
    private String is_sync;
    private String is_deleted;
    private String last_updated_on;
    private String mDeviceParams;
    private String mContactParams;
    private String status;
    private String prevTaskId;
    private String prevTaskName;
    private String taskPriority;
    /**
     * Defaults to the empty string, unlike createdById, which stays null until set.
     */
    private String createdBy="";
    private  String taskAttachment ;
    private int timeFormat;
    private String flag;
    private String taskDateTime;
    private String updatedDateTime;
    private String statusUpdatedDateTime;
    private String originalTaskDateTime;
    private String lastUpdatedStatusOn;
    private String taskType;
    private String lastDeferredStatusOn;
    private String lastCompletedStatusOn;
    private String createdById;
    /**
     * Public and mutable; getUnsyncDailyTaskList sets it to 1 on the first returned task only, and
     * every other task keeps 0.
     */
    public int isSyncInProgress = 0;


    public String getTaskAttachment() {
        return taskAttachment;
    }

    public void setTaskAttachment(String taskAttachment) {
        this.taskAttachment = taskAttachment;
    }

    public String getLastDeferredStatusOn() {
        return lastDeferredStatusOn;
    }

    public void setLastDeferredStatusOn(String lastDeferredStatusOn) {
        this.lastDeferredStatusOn = lastDeferredStatusOn;
    }

    public String getLastCompletedStatusOn() {
        return lastCompletedStatusOn;
    }

    public void setLastCompletedStatusOn(String lastCompletedStatusOn) {
        this.lastCompletedStatusOn = lastCompletedStatusOn;
    }

    public String getTask_id() {
		return task_id;
	}

	public void setTask_id(String task_id) {
		this.task_id = task_id;
	}

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedById() {
        return createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    /**
     * Alias for task_id, not _id, so setId and setTask_id overwrite each other.
     */
    public String getId() {
		return this.task_id;
	}

	public void setId(String id) {
		this.task_id = id;
	}

    public String getmEventId() {
        return mEventId;
    }

    public void setmEventId(String mEventId) {
        this.mEventId = mEventId;
    }

    public String getmTaskName() {
		return mTaskName;
	}

	public void setmTaskName(String mTaskName) {
		this.mTaskName = mTaskName;
	}

	public String getMarker() {
		return marker;
	}

	public void setMarker(String marker) {
		this.marker = marker;
	}

	public String getRemindTime() {
		return remindTime;
	}

	public void setRemindTime(String remindTime) {
		this.remindTime = remindTime;
	}

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public String getMinutes() {
		return minutes;
	}

	public void setMinutes(String minutes) {
		this.minutes = minutes;
	}

	public String getmGroupId() {
		return mGroupId;
	}

	public void setmGroupId(String mGroupId) {
		this.mGroupId = mGroupId;
	}

	public int getText() {
		return text;
	}

	public void setText(int text) {
		this.text = text;
	}

	public int getEmail() {
		return email;
	}

	public void setEmail(int email) {
		this.email = email;
	}

	public String getmNotes() {
		return mNotes;
	}

	public void setmNotes(String mNotes) {
		this.mNotes = mNotes;
	}

    public String getmDeviceTaskUniqueId() {
        return mDeviceTaskUniqueId;
    }

    public void setmDeviceTaskUniqueId(String mDeviceTaskUniqueId) {
        this.mDeviceTaskUniqueId = mDeviceTaskUniqueId;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getIs_deleted() {
		return is_deleted;
	}

	public void setIs_deleted(String is_deleted) {
		this.is_deleted = is_deleted;
	}

	/**
	 * 
	 * @return is_sync
	 */
	public String getIs_sync() {
		return is_sync;
	}

	/**
	 * 
	 * @param is_sync
	 */
	public void setIs_sync(String is_sync) {
		this.is_sync = is_sync;
	}

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getOrders() {
        return orders;
    }

    public void setOrders(String orders) {
        this.orders = orders;
    }

    public String getLast_updated_on() {
        return last_updated_on;
    }

    public void setLast_updated_on(String last_updated_on) {
        this.last_updated_on = last_updated_on;
    }

    public String getReminder_show() {
        return reminder_show;
    }

    public void setReminder_show(String reminder_show) {
        this.reminder_show = reminder_show;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getmContactParams() {
		return mContactParams;
	}

	public void setmContactParams(String mContactParams) {
		this.mContactParams = mContactParams;
	}

	public String getmDeviceParams() {
		return mDeviceParams;
	}

	public void setmDeviceParams(String mDeviceParams) {
		this.mDeviceParams = mDeviceParams;
	}

    public String getTaskAttachmentName() {
        return taskAttachmentName;
    }

    public void setTaskAttachmentName(String taskAttachmentName) {
        this.taskAttachmentName = taskAttachmentName;
    }

    public String getTaskAttachmentType() {
        return taskAttachmentType;
    }

    public void setTaskAttachmentType(String taskAttachmentType) {
        this.taskAttachmentType = taskAttachmentType;
    }

    public String getPrevTaskId() {
        return prevTaskId;
    }

    public void setPrevTaskId(String prevTaskId) {
        this.prevTaskId = prevTaskId;
    }

    public String getPrevTaskName() {
        return prevTaskName;
    }

    public void setPrevTaskName(String prevTaskName) {
        this.prevTaskName = prevTaskName;
    }

    public String getTaskPriority() {
        return taskPriority;
    }

    public void setTaskPriority(String taskPriority) {
        this.taskPriority = taskPriority;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getStadiumId() {
        return stadiumId;
    }

    public void setStadiumId(String stadiumId) {
        this.stadiumId = stadiumId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getCurrentDeviceDate() {
        return currentDeviceDate;
    }

    public void setCurrentDeviceDate(String currentDeviceDate) {
        this.currentDeviceDate = currentDeviceDate;
    }

    public int getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(int timeFormat) {
        this.timeFormat = timeFormat;
    }

    public String getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(String facilityId) {
        this.facilityId = facilityId;
    }

    public String getTaskDateTime() {
        return taskDateTime;
    }

    public void setTaskDateTime(String taskDateTime) {
        this.taskDateTime = taskDateTime;
    }

    public String getOriginalTaskDateTime() {
        return originalTaskDateTime;
    }

    public void setOriginalTaskDateTime(String originalTaskDateTime) {
        this.originalTaskDateTime = originalTaskDateTime;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getUpdatedDateTime() {
        return updatedDateTime;
    }

    public void setUpdatedDateTime(String updatedDateTime) {
        this.updatedDateTime = updatedDateTime;
    }

    public String getStatusUpdatedDateTime() {
        return statusUpdatedDateTime;
    }

    public void setStatusUpdatedDateTime(String statusUpdatedDateTime) {
        this.statusUpdatedDateTime = statusUpdatedDateTime;
    }

    public String getLastUpdatedStatusOn() {
        return lastUpdatedStatusOn;
    }

    public void setLastUpdatedStatusOn(String lastUpdatedStatusOn) {
        this.lastUpdatedStatusOn = lastUpdatedStatusOn;
    }

    /**
     * Builds the key from the numeric _id, not task_id: _id 42 gives "42", and an unset _id gives
     * "0".
     */
    @Override
    public String getKey() {
        return _id + "";
    }

    /**
     * Returns the task name, which is null unless setmTaskName was called.
     */
    @Override
    public String getValue() {
        return mTaskName;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long id) {
        this._id = id;
    }
    public String getMarkerOrTime() {
        return markerOrTime;
    }

    public void setMarkerOrTime(String markerOrTime) {
        this.markerOrTime = markerOrTime;
    }

    /**
     * True exactly when AppUtils.hasValidDate accepts the task name; a null or empty name gets
     * whatever that helper returns for it.
     */
    @Override
    public boolean getSelected() {
        if (AppUtils.hasValidDate(this.mTaskName)) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing, so selection cannot be set from outside; it always comes from getSelected's
     * check.
     */
    @Override
    public void setSelected(boolean selected) {

    }

	public String getmScheduleDate() {
		return mScheduleDate;
	}

	public void setmScheduleDate(String mScheduleDate) {
		this.mScheduleDate = mScheduleDate;
	}

	public String getmTasklocations() {
		return mTasklocations;
	}

	public void setmTasklocations(String mTasklocations) {
		this.mTasklocations = mTasklocations;
	}

	/**
	 * These accessors drop the m prefix that the other m-fields keep in their accessor names.
	 */
	public void setTaskSections(String mTaskSections){
		this.mTaskSections = mTaskSections;
	}
	public String getTaskSections(){
		return mTaskSections;
	}

    /**
     * Reads every row of "tasks" with is_sync=1 and builds one ANewTask per row, with only _id,
     * the "task" column (as the name) and status filled; every other field keeps its default. It
     * returns an empty list when there are no rows. If an exception occurs mid-loop, it returns
     * the tasks read before the failure.
     */
    public ArrayList<ANewTask> getUnsyncTaskList() {
        ArrayList<ANewTask> tasks = new ArrayList<ANewTask>();
        try {
            // The database is opened inline, and the closeDatabase in finally releases it on both
            // the normal and the exception path.
            Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("select * from tasks where is_sync=1", null);
            // moveToFirst on an empty result leaves the cursor unpositioned; the getCount guard
            // keeps the do-while from reading a row that does not exist.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    ANewTask task = new ANewTask();
                    // _id is read as text and parsed; a non-numeric value throws
                    // NumberFormatException, which the catch below absorbs, ending the loop with
                    // the rows read so far.
                    task.set_id(Long.parseLong(cursor.getString(cursor.getColumnIndex("_id"))));
                    task.setmTaskName(cursor.getString(cursor.getColumnIndex("task")));
                    task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    tasks.add(task);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();

        }
        return tasks;
    }

    /**
     * Same steps as getUnsyncTaskList, but for the "daily_task" table, and it also marks the first
     * result as in progress before returning.
     */
    public ArrayList<ANewTask> getUnsyncDailyTaskList() {
        ArrayList<ANewTask> tasks = new ArrayList<ANewTask>();
        try {
            Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("select * from daily_task where is_sync=1", null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    ANewTask task = new ANewTask();
                    task.set_id(Long.parseLong(cursor.getString(cursor.getColumnIndex("_id"))));
                    task.setmTaskName(cursor.getString(cursor.getColumnIndex("task")));
                    task.setStatus(cursor.getString(cursor.getColumnIndex("status")));

                    tasks.add(task);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();

        }
        // With rows 5, 8 and 9 returned, only the task for row 5 gets isSyncInProgress 1. An empty
        // list is returned unchanged.
        if (tasks.size() > 0) {
            tasks.get(0).isSyncInProgress = 1;
        }
        return tasks;
    }
}
