/*
 * Two ways to fill it: the no-argument constructor leaves every field null for the setters to
 * fill, while the int constructor reads one contact row at once. That query sets ten fields;
 * departmentNames and the two chat ids are never read from the row and stay null until their
 * setters run.
 */
package com.zenrano.entity;

import android.database.Cursor;

import com.zenrano.database2.DatabaseManager;

/**
 * Details of one contact for the contact screen: names, phones, e-mail, photo, departments, the
 * web id (the contact column) and the chat ids. new ContactDetails(contactId) loads the contact
 * row, and getValue gives the name shown for it ("firstname lastname").
 */
public class ContactDetails {

	private String contact_id;
	private String device_id;
	private String firstname;
	private String lastname;
	private String title;
	private String email;
	private String work_phone;
	private String cell_phone;
	private String photo;
	private String departmentNames;
	private String web_id;
	private String web_chat_id;
	private String device_chat_id;

	public ContactDetails() {
	}

	/**
	 * Looks up the row by contact_id, passing the id as a bound argument, e.g. 42 becomes "42".
	 * Only the first matching row is read; with no match moveToFirst is false and every field
	 * stays null.
	 */
	public ContactDetails(int contactId) {
		Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(
				"select contact_id,device_id,firstname,lastname,title,email,work_phone,cell_phone,photo,contact from contact where contact_id=?",
				new String[] { String.valueOf(contactId) });
		try {
			// Column indexes follow the select list: 0 is contact_id and 9 is the contact column,
			// which lands in web_id; reordering the query means renumbering these reads.
			if (cursor.moveToFirst()) {
				contact_id = cursor.getString(0);
				device_id = cursor.getString(1);
				firstname = cursor.getString(2);
				lastname = cursor.getString(3);
				title = cursor.getString(4);
				email = cursor.getString(5);
				work_phone = cursor.getString(6);
				cell_phone = cursor.getString(7);
				photo = cursor.getString(8);
				web_id = cursor.getString(9);
			}
		} finally {
			// Runs even when a column read throws, so the cursor is closed and the openDatabase
			// call above is matched by closeDatabase.
			cursor.close();
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Joins first and last name with one space, e.g. Ann and Lee give "Ann Lee".
	 */
	public String getValue() {
		return firstname + " " + lastname;
	}

	public String getContact_id() {
		return contact_id;
	}

	public void setContact_id(String contact_id) {
		this.contact_id = contact_id;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWork_phone() {
		return work_phone;
	}

	public void setWork_phone(String work_phone) {
		this.work_phone = work_phone;
	}

	public String getCell_phone() {
		return cell_phone;
	}

	public void setCell_phone(String cell_phone) {
		this.cell_phone = cell_phone;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getDepartmentNames() {
		return departmentNames;
	}

	public void setDepartmentNames(String departmentNames) {
		this.departmentNames = departmentNames;
	}

	public String getWeb_id() {
		return web_id;
	}

	public void setWeb_id(String web_id) {
		this.web_id = web_id;
	}

	public String getWeb_chat_id() {
		return web_chat_id;
	}

	public void setWeb_chat_id(String web_chat_id) {
		this.web_chat_id = web_chat_id;
	}

	public String getDevice_chat_id() {
		return device_chat_id;
	}

	public void setDevice_chat_id(String device_chat_id) {
		this.device_chat_id = device_chat_id;
	}
}
