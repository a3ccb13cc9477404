/*
 * Describes one custom field and loads its selectable options on demand from the
 * custom_field_options table. getOptions fills the options list once, through the shared
 * DatabaseManager, and sorts it by option_order. isShowOnComm and isMandetory read "1" flags held
 * as strings.
 */
package com.zenrano.entity;

import android.database.Cursor;
import android.view.View;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CustomField implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Values that field_type is expected to hold.
	 */
	public static final String RADIO = "RADIO";
	public static final String DROPDOWN = "DROPDOWN";
	public static final String CHECKBOX = "CHECKBOX";
	public static final String TEXTFIELD = "TEXTFIELD";
	public static final String TEXTAREA = "TEXTAREA";

	public String field_id = "";
	public String field_type = "";
	public String field_name = "";
	public String header_id = "";
	public String mandatory = "";
	public String show_on_communicator = "";
	public String last_updated_on = "";
	public String label_deleted = "";
	public String field_gson_data = "";
	/**
	 * Stays null until getOptions first runs, then serves as a cache for every later call.
	 */
	public ArrayList<CustomFieldOptions> options;

	public int label_order;

	/**
	 * A view the caller attaches to this field; nothing here sets or reads it.
	 */
	public View view;

	/**
	 * Queries only when options is null, so later calls return the cached list whatever id they
	 * pass. Rows with option_deleted=0 for that id become CustomFieldOptions. Any exception is
	 * swallowed and leaves the rows read so far.
	 */
	public ArrayList<CustomFieldOptions> getOptions(final String id) {
		if (options == null) {
			options = new ArrayList<CustomFieldOptions>();
			options.clear();
			Cursor cursor = null;
			try {
				cursor = DatabaseManager.getInstance()
						.openDatabase()
						.rawQuery(
								"select * from custom_field_options where field_id=? AND option_deleted=0",
								new String[] { id });

				// moveToFirst comes before the count check, so an empty result skips the do-while
				// loop entirely.
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					do {
						CustomFieldOptions fieldOptions = new CustomFieldOptions();
						fieldOptions._id = cursor.getString(cursor
								.getColumnIndex("_id"));
						fieldOptions.header_id = cursor.getString(cursor
								.getColumnIndex("header_id"));
						fieldOptions.field_id = cursor.getString(cursor
								.getColumnIndex("field_id"));
						fieldOptions.field_type = cursor.getString(cursor
								.getColumnIndex("field_type"));
						fieldOptions.field_name = cursor.getString(cursor
								.getColumnIndex("field_name"));
						fieldOptions.option_id = cursor.getString(cursor
								.getColumnIndex("option_id"));
						fieldOptions.option_name = cursor.getString(cursor
								.getColumnIndex("option_name"));
						// parseInt throws on a null or non-numeric order; the catch below ends the
						// loop and keeps the earlier rows.
						fieldOptions.option_order = Integer.parseInt(cursor.getString(cursor
								.getColumnIndex("option_order")));
						fieldOptions.option_deleted = cursor.getString(cursor
								.getColumnIndex("option_deleted"));
						options.add(fieldOptions);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
			} finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
				// The database is released whether or not the query succeeded, matching the
				// openDatabase call above.
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		// Runs on every call, cached or not: orders 3, 1, 2 come back as 1, 2, 3. Equal orders
		// compare as 0.
		if (options.size() > 0) {
			Collections.sort(options, new Comparator<CustomFieldOptions>() {
				@Override
				public int compare(CustomFieldOptions lhs,
						CustomFieldOptions rhs) {
					if (lhs.option_order < rhs.option_order)
						return -1;
					else if (lhs.option_order > rhs.option_order)
						return 1;
					return 0;
				}
			});
		}
		return options;
	}

	/**
	 * Null, empty and any value other than "1" all give false.
	 */
	public boolean isShowOnComm() {
		return (AppUtils.hasValue(show_on_communicator) && show_on_communicator
				.equalsIgnoreCase("1"));
	}

	/**
	 * True only when mandatory is "1", ignoring case.
	 */
	public boolean isMandetory() {
		return (AppUtils.hasValue(mandatory) && mandatory.equalsIgnoreCase("1"));
	}
}
