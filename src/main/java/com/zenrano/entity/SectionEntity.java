/*
 * Represents one row of the section table and reads sections back for lists and lookups. The
 * static readers fill only id and name from their queries, and getContentValues turns the full
 * field set into a row. Every reader opens the shared database through DatabaseManager and calls
 * closeDatabase when done, so opens and closes stay paired. Facility-scoped readers take the
 * facility id from PrefsStore. Comma-separated id lists go through splitIds and placeholders to
 * build bound IN clauses.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.TrimmedEqualsBuilder;

import java.io.Serializable;
import java.util.ArrayList;

public class SectionEntity extends Entity implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * id starts as an empty string while the other text fields start as null, so a fresh instance
	 * has a non-null key for getKey and equals.
	 */
	private String id = "", section_name, ims, request_tracker,
			facility_id, show_on_device, description,
			last_updated_on, deleted;
	private long _ID;
	private boolean isSelected;
	/**
	 * Stored with the row; getSectionsForTask lists only sections whose task column is 1.
	 */
	private int task=0;
	private String protocol_to_handle_device;
    public long _local_id = 0;
	public ArrayList<String> linkedLocationIds = new ArrayList<String>();
	public ArrayList<String> linkedLocationFacilityIds = new ArrayList<String>();

	private ArrayList<LocationsLinkTo> location_link_to;

	/**
	 * Builds a row for the section table, writing ims to ims_status and deleted to deleted_status;
	 * _ID, _local_id, the selection flag and the linked-location lists are not written.
	 */
	public ContentValues getContentValues() {

		ContentValues values = new ContentValues();

		values.put("section_id", this.getId());
		values.put("section_name", this.getSection_name());
		values.put("ims_status", this.getIms());
		values.put("request_tracker", this.getRequest_tracker());
		values.put("facility_id", this.getFacility_id());
		values.put("show_on_device", this.getShow_on_device());
		values.put("description", this.getDescription());
		values.put("last_updated_on",
				this.getLast_updated_on());
		values.put("deleted_status", this.getDeleted());
		values.put("protocol_to_handle_device", this.getProtocol_to_handle_device());
		values.put("task", this.getTask());

		return values;
	}

	public String getProtocol_to_handle_device() {
		return protocol_to_handle_device;
	}

	public void setProtocol_to_handle_device(String protocol_to_handle_device) {
		this.protocol_to_handle_device = protocol_to_handle_device;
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

	public String getSection_name() {
		return section_name;
	}

	public void setSection_name(String section_name) {
		this.section_name = section_name;
	}

	public String getIms() {
		return ims;
	}

	public void setIms(String ims) {
		this.ims = ims;
	}

	public String getFacility_id() {
		return facility_id;
	}

	public void setFacility_id(String facility_id) {
		this.facility_id = facility_id;
	}

	public String getShow_on_device() {
		return show_on_device;
	}

	public void setShow_on_device(String show_on_device) {
		this.show_on_device = show_on_device;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public long get_ID() {
		return _ID;
	}

	public void set_ID(long _iD) {
		_ID = _iD;
	}

	@Override
	public String getKey() {
		return id;
	}

	@Override
	public String getValue() {
		return section_name;
	}

	@Override
	public boolean getSelected() {
		return isSelected;
	}

	@Override
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public int getTask() {
		return task;
	}

	public void setTask(int task) {
		this.task = task;
	}
	
	/**
	 * Returns the sections of the PrefsStore facility that have ims_status 1, deleted_status 0 and
	 * show_on_device 1, sorted by name ignoring case. The select-section placeholder with id "-1"
	 * is always first, so a facility with no matching rows still yields a one-element list.
	 */
	public static ArrayList<SectionEntity> getSections(Context context)
	{
		PrefsStore store = new PrefsStore(context);
		ArrayList<SectionEntity> sections = new ArrayList<SectionEntity>();
		String query;
		query = "select section_name,section_id from section"
				+ " where facility_id=? and "
				+ "ims_status=1 and deleted_status=0 and "
				+ "show_on_device=1 ORDER BY section_name COLLATE NOCASE";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(store.getFacilityId()) });
		// Added before the rows are read so the placeholder stays at index 0.
		sections.add(getSelectSection(context));
		if (cursor.moveToFirst()) {
			do {
				SectionEntity section = new SectionEntity();
				section.setSection_name(cursor.getString(cursor.getColumnIndex("section_name")));
				section.setId(cursor.getString(cursor.getColumnIndex("section_id")));
				sections.add(section);
			} while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return sections;
	}
	

	/**
	 * Runs the caller's query with no bound arguments. The result must have columns named
	 * section_name and section_id, because getColumnIndex returns -1 for a missing column and
	 * reading that index throws. No placeholder is added here.
	 */
	public static ArrayList<Entity> getSections(String query)
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery(query, null);
		ArrayList<Entity> sections = new ArrayList<Entity>();
		if (cursor.moveToFirst()) {
			do {
				SectionEntity section = new SectionEntity();
				section.setSection_name(cursor.getString(cursor.getColumnIndex("section_name")));
				section.setId(cursor.getString(cursor.getColumnIndex("section_id")));
				sections.add(section);
			} while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return sections;
	}


	/**
	 * Both placeholder factories use id "-1", so equals treats a select-section entry and a
	 * show-all entry as the same section; only the resource label differs.
	 */
	public static SectionEntity getSelectSection(Context context)
	{
		SectionEntity section = new SectionEntity();
		section.setId("-1");
		section.setSection_name(context.getString(R.string.entity_label_select_section));
		return section;
	}
	
	public static SectionEntity getShowAllSectionEntity(Context context)
	{
		SectionEntity section = new SectionEntity();
		section.setId("-1");
		section.setSection_name(context.getString(R.string.entity_label_show_all));
		return section;
	}
	
	/**
	 * Returns the id of the section named exactly Other in the current facility, taking the first
	 * match; no match, or a NULL id, gives an empty string.
	 */
	public static String getOtherSection(Context context)
	{
		PrefsStore store = new PrefsStore(context);
		String id = "";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String query = "select section_id from section where "
				+ "section_name=\"Other\" and "
				+ "facility_id=?";
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(store.getFacilityId()) });
		if (cursor.moveToFirst()) {
			id = cursor.getString(0);
		}
		if (id == null)
			id = "";
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return id;
	}
	
	public static SectionEntity getSection(String id,String name,boolean bSelected)
	{
		SectionEntity section = new SectionEntity();
		section.setId(id);
		section.setSection_name(name);
		section.setSelected(bSelected);
		return section;
	}

	public ArrayList<LocationsLinkTo> getLocation_link_to() {
		return location_link_to;
	}

	public void setLocation_link_to(ArrayList<LocationsLinkTo> location_link_to) {
		this.location_link_to = location_link_to;
	}

	/**
	 * A link between a section and a location; being a non-static inner class, it needs an
	 * enclosing SectionEntity to be created. getContentValues writes id under section_id and
	 * location_facility under both section_facility and location_facility.
	 */
	public class LocationsLinkTo {
		private long section_id;
		private String location_id;
		private long location_facility;
		private String id;
		private String facility_id;

		public ContentValues getContentValues() {

			ContentValues values = new ContentValues();

			values.put("section_id", this.id);
			values.put("section_facility", this.location_facility);
			values.put("location_id", this.location_id);
			values.put("facility_id", this.facility_id);
			values.put("location_facility", this.location_facility);
			return values;
		}

		public long getSection_id() {
			return section_id;
		}

		public void setSection_id(long section_id) {
			this.section_id = section_id;
		}

		public String getLocation_id() {
			return location_id;
		}

		public void setLocation_id(String location_id) {
			this.location_id = location_id;
		}

		public long getLocation_facility() {
			return location_facility;
		}

		public void setLocation_facility(long location_facility) {
			this.location_facility = location_facility;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getFacility_id() {
			return facility_id;
		}

		public void setFacility_id(String facility_id) {
			this.facility_id = facility_id;
		}
	}

	
	/**
	 * Splits on commas and trims each part, e.g. " 3, 5 ,7" becomes ["3","5","7"]; null gives an
	 * empty array, while "" gives one empty element because String.split keeps it.
	 */
	private static String[] splitIds(String ids)
	{
		if (ids == null)
			return new String[0];
		String[] parts = ids.split(",");
		for (int i = 0; i < parts.length; i++)
			parts[i] = parts[i].trim();
		return parts;
	}

	/**
	 * Emits one bind marker per id, joined by commas; 3 gives "?,?,?", matching the array from
	 * splitIds.
	 */
	private static String placeholders(int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				sb.append(',');
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * Returns the names of the given ids as one comma-joined string from group_concat. The
	 * aggregate always yields one row, and its value is NULL when no id matches, so the result is
	 * then null rather than empty. Any exception gives an empty string.
	 */
	public static String getSection(String sectionIDs)
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String sectionNames="";
		try
		{
			String[] ids = splitIds(sectionIDs);
			Cursor cursor=db.rawQuery("select group_concat(section_name) as name from section where section_id in("+placeholders(ids.length)+")",ids);
			cursor.moveToFirst();
			if(cursor.getCount()>0)
			{
				sectionNames=cursor.getString(0);
			}
			cursor.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			sectionNames="";
		}
		finally
		{
			DatabaseManager.getInstance().closeDatabase();
		}
		return sectionNames;
	}
	
	public static String getCurrentSection(String sectionIDs)
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String sectionNames="";
		try
		{
			String[] ids = splitIds(sectionIDs);
			// Same single group_concat row as getSection; the id column is selected but never
			// read.
			Cursor cursor=db.rawQuery("select group_concat(section_name) as name,group_concat(section_id) as id from section where section_id in("+placeholders(ids.length)+")",ids);
			cursor.moveToFirst();
			if(cursor.getCount()>0)
			{
				// The aggregate yields one row, so this runs once and appends that row's names
				// with no trailing comma; a NULL value leaves the result empty.
				for (int i = 0; i < cursor.getCount(); i++) {
					if(cursor.getString(0)!=null)
					{
						if(i==cursor.getCount()-1)
							sectionNames += cursor.getString(0);
						else
							sectionNames += cursor.getString(0)+",";
						cursor.moveToNext();
					}
				
				}
			}
			cursor.close();
		}
		catch(Exception ex)
		{
			// Names collected before the failure are still returned
			ex.printStackTrace();
		}
		finally
		{
			DatabaseManager.getInstance().closeDatabase();
		}
		return sectionNames;
	}
	
	/**
	 * Returns the location ids linked to any of the given section ids, ordered by location name
	 * ignoring case. DISTINCT applies to the id and name pair, and the filter on ll.section_id
	 * keeps only locations that have a link row. Uses no instance state; after an exception, the
	 * ids already read are returned.
	 */
	public ArrayList<String> getLinkedLocationIds(String sectionIds)
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<String> locationIds=new ArrayList<String>();
		try
		{
			String[] ids = splitIds(sectionIds);
			Cursor cursor=db.rawQuery("select distinct(ll.location_id) as location_id,l.locationName"+
					" from locationTable as l left join linked_locations as ll on l.location_id = ll.location_id "+
			 " where ll.section_id in ("+placeholders(ids.length)+") order by l.locationName COLLATE NOCASE",ids);
			if (cursor.moveToFirst()) {
				do {
					locationIds.add(cursor.getString(cursor.getColumnIndex("location_id")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			DatabaseManager.getInstance().closeDatabase();
		}
		return locationIds;
	}


	
	/**
	 * Two sections are equal when their ids match through TrimmedEqualsBuilder; name and the other
	 * fields are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SectionEntity other = (SectionEntity) obj;
		return new TrimmedEqualsBuilder().append(this.id, other.id).isEquals();
	}

	/**
	 * Lists non-deleted sections of the current facility with task 1, sorted by name ignoring
	 * case. Unlike getSections, it adds no placeholder and does not check show_on_device or
	 * ims_status.
	 */
	public static ArrayList<SectionEntity> getSectionsForTask(Context context)
	{
		ArrayList<SectionEntity> sections=new ArrayList<SectionEntity>();
		PrefsStore store=new PrefsStore(context);
		try
		{
			SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
			Cursor cursor=db.rawQuery("select section_id,section_name from "+
		   "section where facility_id=? and task=1 and deleted_status=0 " +
		   		"ORDER BY section_name COLLATE NOCASE ",new String[] { String.valueOf(store.getFacilityId()) });
			// The moveToFirst result is ignored; the getCount check is what keeps the do-while off
			// an empty cursor.
			cursor.moveToFirst();
			if(cursor.getCount()>0)
			{
				do
				{
					SectionEntity entity=new SectionEntity();
					// Columns are read by position, so the select must keep section_id first and
					// section_name second.
					entity.setId(cursor.getString(0));
					entity.setSection_name(cursor.getString(1));
					sections.add(entity);
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			DatabaseManager.getInstance().closeDatabase();
		}
		return sections;
	}
}
