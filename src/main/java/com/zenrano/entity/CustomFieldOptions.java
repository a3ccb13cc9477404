/*
 * One selectable option of a custom field, filled either from a database row by
 * CustomField.getOptions or from a JSON object. As an Entity, its key is option_id and its value
 * is option_name.
 */
package com.zenrano.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFieldOptions extends Entity implements Serializable {
	private static final long serialVersionUID = 1L;

	public String _id = "";
	public String header_id = "";
	public String field_id = "";
	public String field_type = "";
	public String field_name = "";
	public String option_id = "";
	public String option_name = "";
	public int option_order;
	public String option_deleted = "";
	public String last_updated_on = "";

	public CustomFieldOptions() {
	}

	/**
	 * A missing key throws JSONException, which is swallowed and leaves that field and every later
	 * field at its default. A non-numeric option_id makes Integer.valueOf throw
	 * NumberFormatException, which this catch does not handle.
	 */
	public CustomFieldOptions(JSONObject lObject) {
		try {
			option_id = lObject.getString("option_id");
			option_name = lObject.getString("option_name");
			// the order is taken from the option id
			option_order = Integer.valueOf(lObject.getString("option_id"));
			option_deleted = lObject.getString("option_deleted");
			last_updated_on = lObject.getString("last_updated_on");
		} catch (JSONException e) {
		}
	}

	/**
	 * Selection is not tracked: setSelected does nothing and getSelected always returns false.
	 */
	@Override
	public void setSelected(boolean isSelected) {
	}

	@Override
	public String getKey() {

		return option_id;
	}

	@Override
	public String getValue() {
		return option_name;
	}

	@Override
	public boolean getSelected() {
		return false;
	}
}
