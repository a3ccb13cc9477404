/*
 * Plain holder linking a contact to a task: contact id, task map id, the task's device-side unique
 * id and a sync flag, all kept as strings with no checks.
 */
package com.zenrano.entity;

public class ATaskContacts {
    private String contact_id;
    private String task_map_id;
    private String task_device_unique_id;
    /**
     * Kept as a string rather than a number or boolean, and the setter stores whatever it is
     * given.
     */
    private String is_sync;

    public String getContact_id() {
        return contact_id;
    }

    public void setContact_id(String contact_id) {
        this.contact_id = contact_id;
    }

    public String getTask_map_id() {
        return task_map_id;
    }

    public void setTask_map_id(String task_map_id) {
        this.task_map_id = task_map_id;
    }

    public String getTask_device_unique_id() {
        return task_device_unique_id;
    }

    public void setTask_device_unique_id(String task_device_unique_id) {
        this.task_device_unique_id = task_device_unique_id;
    }

    public String getIs_sync() {
        return is_sync;
    }

    public void setIs_sync(String is_sync) {
        this.is_sync = is_sync;
    }
}
