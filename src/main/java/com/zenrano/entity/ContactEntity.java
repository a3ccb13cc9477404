/*
 * Gson fills the fields by JSON key, using the field name unless an annotation names another key.
 * getContentValues then copies only the scalar fields into a ContentValues; the lists stay out of
 * that row and are read through their getters.
 */
package com.zenrano.entity;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A contact as the server sends it (Gson, one item of models.Contacts). getContentValues builds its
 * contact row; the three lists fill deviceContact, contact_task_departments and
 * contact_facility_map. The lists start empty, so an item without them writes no links.
 */
public class ContactEntity {

	private String id;
	private String contact;
	@SerializedName("first_name")
	private String firstname;
	@SerializedName("last_name")
	private String lastname;
	private String title;
	private String username;
	private String email;
	private String work_phone;
	private String cell_phone;
	private String device_id;
	private String photo;
	private String available_status;
	private String display_on_device;
	private String deleted;
	private String is_online;
	private String last_updated_on;
	/**
	 * JSON keys department, task_departments and facility map to these lists; the getters return
	 * these same list objects, not copies, so changes made through them show here.
	 */
	@SerializedName("department")
	private ArrayList<ContactDepartmentEntity> contdeptobj = new ArrayList<ContactDepartmentEntity>();
	@SerializedName("task_departments")
	private ArrayList<ContactTaskDepartments> mContactTaskDepartments = new ArrayList<ContactTaskDepartments>();
	@SerializedName("facility")
	private ArrayList<EntityContactFacility> contactFacilities = new ArrayList<EntityContactFacility>();

	/**
	 * Each call builds a new ContentValues with seventeen keys; a field Gson left unset is put as
	 * null.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		// The server id is written twice, as id and as contact_id, so both columns hold the same
		// value, e.g. "7" in each.
		values.put("contact_id", id);
		values.put("contact", contact);
		values.put("firstname", firstname);
		values.put("lastname", lastname);
		values.put("title", title);
		values.put("username", username);
		values.put("email", email);
		values.put("work_phone", work_phone);
		values.put("cell_phone", cell_phone);
		values.put("device_id", device_id);
		values.put("photo", photo);
		values.put("available_status", available_status);
		values.put("display_on_device", display_on_device);
		values.put("deleted", deleted);
		values.put("is_online", is_online);
		values.put("last_updated_on", last_updated_on);
		return values;
	}

	public String getId() {
		return id;
	}

	public String getPhoto() {
		return photo;
	}

	public ArrayList<ContactDepartmentEntity> getContdeptobj() {
		return contdeptobj;
	}

	public ArrayList<ContactTaskDepartments> getmContactTaskDepartments() {
		return mContactTaskDepartments;
	}

	public ArrayList<EntityContactFacility> getContactFacilities() {
		return contactFacilities;
	}
}
