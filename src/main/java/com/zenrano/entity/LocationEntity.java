package com.zenrano.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.TrimmedEqualsBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class LocationEntity extends Entity implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean isSelected;

	/** Sort by Location name */
	public static Comparator<Entity> LocationsNameComparator = new Comparator<Entity>() {
		@Override
		public int compare(Entity agent1, Entity agent2) {
			String location1 = agent1.getValue();
			String location2 = agent2.getValue();

			// ascending order
			return location1.compareTo(location2);
		}
	};

	private long _ID;
	private String description;
	public long _local_id = 0;
	/** status of ims : 0 or 1*/
	private String ims;
	/** Id of the particular location from DB */
	private String id = "";
	/** Name of the particular location from DB */
	private String location = "";
	/** id of the facility the location belongs to */
	private String facility_id;

	private String last_updated_on;
	private String show_on_device;
	private String protocol_to_handle;
	/** stored in the protocol_to_handle column */
	private String protocol_to_handle_device;
	/**
	 * request_tracker is written to the request_tracker column by getContentValues.
	 */
	private String request_tracker;
	/**  status of deleted : 0 or 1 */
	private String deleted;
	/**  status of task : 0 or 1*/
	private String task;
	/**
	 * default_facility is read with getInt and written as an int. The dropdown labels set it to 0.
	 */
	private int default_facility;
	private ArrayList<LinkSections> link_to_sections;
	public ArrayList<String> linkedSectionIds = new ArrayList<String>();
	public ArrayList<String> linkedSectionFacilityIds = new ArrayList<String>();

	/**
	 * Returns ContentValues with the columns of the location table.
	 */
	public ContentValues getContentValues() {
		ContentValues initialValues = new ContentValues();
		initialValues.put("location_id", id);
		initialValues.put("locationName", location);
		initialValues.put("ims_status", ims);
		initialValues.put("facility_id", facility_id);
		initialValues.put("last_updated_on", last_updated_on);
		initialValues.put("show_on_device", show_on_device);
		// The protocol_to_handle column takes protocol_to_handle_device, the value behind
		// setProtocol_to_handle and getProtocol_to_handle. The protocol_to_handle field is not
		// written here, so values set on it are not persisted.
		initialValues.put("protocol_to_handle", protocol_to_handle_device);
		initialValues.put("deleted_status", deleted);
		initialValues.put("request_tracker", request_tracker);
		initialValues.put("default_facility", default_facility);
		initialValues.put("task", task);
		// link_sec_ids is always stored as an empty string, whatever the linked section lists
		// hold. The section queries read links from the linked_locations table instead.
		initialValues.put("link_sec_ids", "");
		return initialValues;
	}

	public long get_ID() {
		return _ID;
	}

	public void set_ID(long _ID) {
		this._ID = _ID;
	}

	/**
	 * Returns the description.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description.
	 *
	 * @param description The description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the link_to_sections.
	 *
	 * @return The link_to_sections.
	 */
	public ArrayList<LinkSections> getLink_to_sections() {
		return link_to_sections;
	}

	/**
	 * Sets the link_to_sections.
	 *
	 * @param linkSections The link_to_sections.
	 */
	public void setLink_to_sections(ArrayList<LinkSections> linkSections) {
		this.link_to_sections = linkSections;
	}

	/**
	 * Returns the _local_id.
	 *
	 * @return The _local_id.
	 */
	public long get_local_id() {
		return _local_id;
	}

	/**
	 * Sets the _local_id.
	 *
	 * @param local The _local_id.
	 */
	public void set_local_id(long local) {
		this._local_id = local;
	}

	/**
	 * Returns the linkedSectionIds.
	 *
	 * @return The linkedSectionIds.
	 */
	public ArrayList<String> getLinkedSectionIds() {
		return linkedSectionIds;
	}

	/**
	 * Sets the linkedSectionIds.
	 *
	 * @param linkedSectionIds The linkedSectionIds.
	 */
	public void setLinkedSectionIds(ArrayList<String> linkedSectionIds) {
		this.linkedSectionIds = linkedSectionIds;
	}

	/**
	 * Returns the linkedSectionFacilityIds.
	 *
	 * @return The linkedSectionFacilityIds.
	 */
	public ArrayList<String> getLinkedSectionFacilityIds() {
		return linkedSectionFacilityIds;
	}

	/**
	 * Sets the linkedSectionFacilityIds.
	 *
	 * @param linkedSectionFacilityIds The linkedSectionFacilityIds.
	 */
	public void setLinkedSectionFacilityIds(ArrayList<String> linkedSectionFacilityIds) {
		this.linkedSectionFacilityIds = linkedSectionFacilityIds;
	}

	/**
	 * Returns the default_facility.
	 *
	 * @return The default_facility.
	 */
	public int getDefault_facility() {
		return default_facility;
	}

	/**
	 * Sets the default_facility.
	 *
	 * @param defaultFacility The default_facility.
	 */
	public void setDefault_facility(int defaultFacility) {
		this.default_facility = defaultFacility;
	}

	/**
	 * Returns the request_tracker.
	 *
	 * @return The request_tracker.
	 */
	public String getRequest_tracker() {
		return request_tracker;
	}

	/**
	 * Sets the request_tracker.
	 *
	 * @param requestTracker The request_tracker.
	 */
	public void setRequest_tracker(String requestTracker) {
		this.request_tracker = requestTracker;
	}

	/**
	 * Sets the protocol_to_handle_device.
	 *
	 * @param protocolToHandle The protocol_to_handle_device.
	 */
	public void setProtocol_to_handle(String protocolToHandle) {
		this.protocol_to_handle_device = protocolToHandle;
	}

	/**
	 * Returns the protocol_to_handle_device.
	 *
	 * @return The protocol_to_handle_device.
	 */
	public String getProtocol_to_handle() {
		return protocol_to_handle_device;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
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

	public void setFacility_id(String facilityId) {
		this.facility_id = facilityId;
	}

	public String getLast_updated_on() {
		return last_updated_on;
	}

	public void setLast_updated_on(String lastUpdatedOn) {
		this.last_updated_on = lastUpdatedOn;
	}

	public String getShow_on_device() {
		return show_on_device;
	}

	public void setShow_on_device(String showOnDevice) {
		this.show_on_device = showOnDevice;
	}

	public String getDeleted() {
		return deleted;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	/**
	 * The key is the location id, the same field equals compares.
	 */
	@Override
	public String getKey() {
		return id;
	}

	/**
	 * The value is the location name, which LocationsNameComparator sorts on.
	 */
	@Override
	public String getValue() {
		return location;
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
	 * This method will get locations from the database where ims_status is
	 * true, delete status is false and show on device is true.
	 * 
	 * @param context
	 *            context to access database
	 * 
	 * @return The list of Locations
	 */
	public static ArrayList<LocationEntity> getLocations(Context context) {
		PrefsStore prefsStore = new PrefsStore(context);
		String locationQuery = "select * from locationTable where facility_id=?"
				+ " and ims_status=1 and deleted_status=0 and show_on_device=1 ORDER BY locationName COLLATE NOCASE";
		// The facility id comes from PrefsStore and is bound as the only query argument.
		Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(locationQuery,
				new String[] { String.valueOf(prefsStore.getFacilityId()) });
		ArrayList<LocationEntity> locations = new ArrayList<LocationEntity>();
		// The "select location" entry always comes first, so the list is never empty. Real
		// locations start at index 1.
		locations.add(getSelectLocation(context));
		if (c.moveToFirst()) {
			do {
				LocationEntity locationsEntity = new LocationEntity();
				// Only id, name, default_facility and protocol are filled from the row; every
				// other field stays at its default.
				locationsEntity.setId(c.getString(c.getColumnIndex("location_id")));
				locationsEntity.setLocation(c.getString(c.getColumnIndex("locationName")));
				locationsEntity.setDefault_facility(c.getInt(c.getColumnIndex("default_facility")));
				locationsEntity.setProtocol_to_handle(c.getString(c.getColumnIndex("protocol_to_handle")));
				locations.add(locationsEntity);
			} while (c.moveToNext());
		}
		c.close();
		// The cursor is closed before the database so no open cursor outlives the connection
		// release.
		DatabaseManager.getInstance().closeDatabase();
		return locations;
	}

	/**
	 * This method will get all the locations from db if the section ids are empty otherwise it will fetch the
	 * locations linked to those sections
	 *
	 * @param pSectionIds
	 *            the comma separated section ids
	 * @return the arraylist of locations
	 */
	public ArrayList<LocationEntity> getLocations(Context context, String pSectionIds) {
		SQLiteDatabase dataBase = DatabaseManager.getInstance().openDatabase();
		String locationQuery = "";
		// queryArgs grows in the same order as the "?" marks appear in the final SQL string.
		ArrayList<String> queryArgs = new ArrayList<String>();
		queryArgs.add(String.valueOf(new PrefsStore(context).getFacilityId()));
		if(!TextUtils.isEmpty(pSectionIds)) {
			StringBuilder placeholders = new StringBuilder();
			// Each non-blank trimmed id adds one "?" and one argument. For example, " 4, ,7" gives
			// "?,?" with arguments [facility, "4", "7"]. The facility id stays first in queryArgs
			// because its "?" comes before the in() list in the SQL.
			for (String sectionId : pSectionIds.split(",")) {
				String trimmedId = sectionId.trim();
				if (trimmedId.length() > 0) {
					if (placeholders.length() > 0) {
						placeholders.append(",");
					}
					placeholders.append("?");
					queryArgs.add(trimmedId);
				}
			}
			// The filter on linkedloc.section_id drops locations with no matching link row, so
			// only linked locations are returned. DISTINCT collapses a location linked to several
			// of the given sections into one row.
			locationQuery = "select distinct(loc.location_id) as location_id, loc.locationName, loc.default_facility,"
					+ " loc.protocol_to_handle, loc.facility_id, loc.ims_status, loc.deleted_status, loc.show_on_device"
					+ " from locationTable as loc left join linked_locations as linkedloc"
					+ " on linkedloc.location_id=loc.location_id where loc.facility_id=?"
					+ " and loc.ims_status=1 and loc.deleted_status=0 and loc.show_on_device=1 and linkedloc.section_id in("
					+ placeholders + ") ";
		}else {
			locationQuery = "select distinct(loc.location_id) as location_id, loc.locationName, loc.default_facility,"
					+ " loc.protocol_to_handle, loc.facility_id, loc.ims_status, loc.deleted_status, loc.show_on_device"
					+ " from locationTable as loc where loc.facility_id=?"
					+ " and loc.ims_status=1 and loc.deleted_status=0 and loc.show_on_device=1 ";
		}
		// Both branches end with a space so this ORDER BY joins onto them as valid SQL. Sorting is
		// case-insensitive, while LocationsNameComparator is not.
		locationQuery += "ORDER BY loc.locationName COLLATE NOCASE";
		Cursor cursor = null;
		ArrayList<LocationEntity> locations = new ArrayList<LocationEntity>();
		try {
			cursor = dataBase.rawQuery(locationQuery, queryArgs.toArray(new String[queryArgs.size()]));
			// The "select other location" entry is added only after rawQuery succeeds. If the
			// query throws, the caught exception leaves the returned list empty, with no leading
			// entry.
			locations.add(getSelectOtherLocation(context));
			if (cursor.moveToFirst()) {
				do {
					LocationEntity locationsEntity = new LocationEntity();
					locationsEntity.setId(cursor.getString(cursor.getColumnIndex("location_id")));
					locationsEntity.setLocation(cursor.getString(cursor.getColumnIndex("locationName")));
					locationsEntity.setDefault_facility(cursor.getInt(cursor.getColumnIndex("default_facility")));
					locationsEntity.setProtocol_to_handle(cursor.getString(cursor.getColumnIndex("protocol_to_handle")));
					locations.add(locationsEntity);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// closeDatabase runs on every path, including when rawQuery or row reading throws.
			DatabaseManager.getInstance().closeDatabase();
		}
		return locations;
	}

	/**
	 * Create dummy LocationEntity object as a select lable to be added at the first position of dropdown.
	 * 
	 * @return LocationEntity entity
	 */
	public static LocationEntity getSelectLocation(Context context) {
		LocationEntity locationsEntity = new LocationEntity();
		// Id "-1" marks this as a dropdown label rather than a stored location.
		// getShowAllLocationEntity and getSelectOtherLocation use the same id.
		locationsEntity.setId("-1");
		locationsEntity.setLocation(context.getString(R.string.entity_label_select_location));
		locationsEntity.setDefault_facility(0);
		return locationsEntity;
	}
	
	/**
	 * Create dummy LocationEntity object as a show all lable to be added at the first position of dropdown.
	 * 
	 * @return LocationEntity entity
	 */
	public static LocationEntity getShowAllLocationEntity(Context context) {
		LocationEntity locationsEntity = new LocationEntity();
		locationsEntity.setId("-1");
		locationsEntity.setLocation(context.getString(R.string.entity_label_show_all));
		locationsEntity.setDefault_facility(0);
		return locationsEntity;
	}

	/**
	 * Gets the locations for task
	 * @param context
	 * 
	 * @return the locations for task
	 */
	public static ArrayList<Entity> getLocationsForTask(Context context) {
		ArrayList<Entity> locations = new ArrayList<Entity>();
		try {
			String locationQuery = "select location_id,locationName from locationTable where facility_id=?"
					+ " and task=1 and deleted_status=0 ORDER BY locationName COLLATE NOCASE ";
			
			Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(locationQuery,
					new String[] { String.valueOf(new PrefsStore(context).getFacilityId()) });
			// moveToFirst runs before the count check, so the do/while only reads rows when at
			// least one exists.
			cursor.moveToFirst();
			if(cursor.getCount() > 0) {
				do {
					LocationEntity entity = new LocationEntity();
					// Columns are read by position and depend on the select order: location_id,
					// then locationName. This list has no leading placeholder entry.
					entity.setId(cursor.getString(0));
					entity.setLocation(cursor.getString(1));
					locations.add(entity);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return locations;
	}

	/**
	 * Create dummy LocationEntity object as a select other location lable to be added at the first position of dropdown.
	 * 
	 * @return LocationEntity entity
	 */
	public static LocationEntity getSelectOtherLocation(Context context) {
		LocationEntity locationsEntity = new LocationEntity();
		locationsEntity.setId("-1");
		locationsEntity.setLocation(context.getString(R.string.entity_label_select_other_location));
		locationsEntity.setDefault_facility(0);
		return locationsEntity;
	}

	/**
	 * This method will fetch the locations from the db
	 *
	 * @param pQuery the query to be executed to fetch the locations
	 * @return the list of locations
	 */
	public static ArrayList<Entity> getLocations(String pQuery) {
		// pQuery runs with no bound arguments. It must return columns named locationName and
		// location_id, because only those two are read.
		Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(pQuery, null);
		ArrayList<Entity> locations = new ArrayList<Entity>();
		if (cursor.moveToFirst()) {
			do {
				LocationEntity locationsEntity = new LocationEntity();
				locationsEntity.setLocation(cursor.getString(cursor
						.getColumnIndex("locationName")));
				locationsEntity.setId(cursor.getString(cursor.getColumnIndex("location_id")));
				locations.add(locationsEntity);
			} while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return locations;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Only instances of exactly this class can be equal; subclasses never match.
		if ((obj == null) || (obj.getClass() != this.getClass())) {
			return false;
		}
		LocationEntity entity = (LocationEntity) obj;
		// Equality rests on id alone, compared through TrimmedEqualsBuilder. Because the
		// placeholder entries all use id "-1", they equal each other.
		return new TrimmedEqualsBuilder()//
				.append(id, entity.id)//
				.isEqual();
	}
	
	/**
	 * LinkSections is a non-static inner class, so each instance needs an enclosing LocationEntity
	 * to be created.
	 */
	public class LinkSections implements Serializable {
		/** id of the section */
		int section_id;
		/** id of the facility */
		int section_facility;
		String id;
		/** local id of the section retrieved */
		String _ID;
		/**
		 * Instantiates a new LinkSections class.
		 *
		 * @param lId the section_id
		 * @param facilityId section_facility
		 */
		public LinkSections(int lId, int facilityId){
			this.section_id = lId;
			this.section_facility = facilityId;
		}
		/**
		 * Get the Content Values.
		 */
		public ContentValues getContentValues() {
			ContentValues linkSection = new ContentValues();
			linkSection.put("section_id", section_id);
			linkSection.put("section_facility", section_facility);
			linkSection.put("location_id ", id);
			return  linkSection;
		}
		/**
		 * Returns the section_id.
		 *
		 * @return The section_id.
		 */
		public int getSection_id() {
			return section_id;
		}
		/**
		 * Sets the section_id.
		 *
		 * @param section_id The section_id.
		 */
		public void setSection_id(int section_id) {
			this.section_id = section_id;
		}
		/**
		 * Returns the section_facility.
		 *
		 * @return The section_facility.
		 */
		public int getSection_facility() {
			return section_facility;
		}
		/**
		 * Sets the section_facility.
		 *
		 * @param section_facility The section_facility.
		 */
		public void setSection_facility(int section_facility) {
			this.section_facility = section_facility;
		}
		/**
		 * Returns the id.
		 *
		 * @return The id.
		 */
		public String getId() {
			return id;
		}
		/**
		 * Sets the id.
		 *
		 * @param id The id.
		 */
		public void setId(String id) {
			this.id = id;
		}
		/**
		 * Returns the _ID.
		 *
		 * @return The _ID.
		 */
		public String get_ID() {
			return _ID;
		}
		/**
		 * Sets the _ID.
		 *
		 * @param _id The _ID.
		 */
		public void set_ID(String _id) {
			this._ID = _id;
		}	
		
	}
}
