/*
 * Represents one associated person linked to an incident or event, and moves that person between
 * SQLite rows, server JSON and list views. Detail rows in associated_field_detail are read first;
 * each row's associated_db_id is then resolved to a person row in associated_field_data through
 * getAssociatedPersion, and ticket, resolution and map objects loaded by their own classes are
 * attached. getContentValues writes the person columns, and getJSON flattens the person together
 * with its detail, ticket and resolution into one object. After a server reply, updateWebId stores
 * the server id on the local row and deletes other non-draft rows carrying that id. Every database
 * method here pairs its openDatabase with a closeDatabase call on DatabaseManager.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.TrimmedEqualsBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Entity contract for lists: the key is the per-instance uniqueId, the value
 * depends on callFrom, and the selected state is derived from the signature fields of
 * detailEntity.
 */
public class AssociatedPersionEntity extends Entity implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * assoc_id holds the server id, matched as the web id in getAssociatedPersion and written by
	 * updateWebId; assoc_local_id holds the _id of the associated_field_data row.
	 */
	public String assoc_id = "";
	public String assoc_local_id = "";

	/**
	 * Defaults of "" keep new objects free of nulls, but the loaders assign cursor strings
	 * directly, so a NULL column leaves null here. uniqueId has no default and is set only by the
	 * no-argument constructor.
	 */
	public String firstName = "", middleName = "", lastName = "", dateOfBirth = "", gender = "", race = "", height = "",
			weight = "", build = "", hairColor = "", eyeColor = "", marksScars = "", minor = "",
			occupationEmployee = "", address = "", city = "", state = "", zip = "", phone = "", email = "",
			drivingLic = "", social = "", imageFileName = "", assocOriginalPhoto = "", uniqueId;
	public String imagePath;
	public int isImageSync;
	/**
	 * A value of 1 makes getValue return the image file name instead of the full name. It also
	 * takes part in equals and hashCode.
	 */
	int callFrom = 0;
	/**
	 * Set to 1 only on the first entry returned by getUnsyncAssociatedImages.
	 */
	public int isSyncInProgress = 0;
	public int draft = 0;
	/**
	 * Sub-objects start as empty instances so getJSON can read their fields before any loader
	 * replaces them.
	 */
	public AssociatedDetail detailEntity = new AssociatedDetail();
	public AssoTicketDetail ticketDetail = new AssoTicketDetail();
	public AssoResolution resolution = new AssoResolution();
	public AssociatedPersonMap mAssociatedPersonMap = new AssociatedPersonMap();

	/**
	 * Each instance made this way gets a fresh random UUID, so two such objects holding the same
	 * data still differ in getKey, equals and hashCode.
	 */
	public AssociatedPersionEntity() {
		uniqueId = UUID.randomUUID().toString();
	}

	/**
	 * The context is not used, and uniqueId stays null, so getKey returns null for objects built
	 * this way.
	 */
	public AssociatedPersionEntity(Context context) {

	}

	/**
	 * uniqueId stays null here as well; only callFrom is recorded.
	 */
	public AssociatedPersionEntity(Context context, int callFrom) {
		this.callFrom = callFrom;
	}

	/**
	 * Example: first name "Ana" and last name "Ruiz" give "Ana Ruiz". A last name alone gives "
	 * Ruiz", with a leading space. The middle name is never included.
	 */
	public String getFullName() {
		String fullName = "";
		if (AppUtils.hasValue(firstName)) {
			fullName += firstName ;
		}
		if (AppUtils.hasValue(lastName)) {
			fullName += " " + lastName ;
		}
		return fullName;
	}

	@Override
	public String getKey() {
		return uniqueId;
	}

	@Override
	public String getValue() {
		// Mode 1 shows the image file name, as used by the image-sync lists; every other mode
		// shows the person's name.
		if (callFrom == 1) {
			return imageFileName;
		} else {
			return getFullName();
		}
	}

	@Override
	public boolean getSelected() {
		if (detailEntity != null) {
			// Selection is true when either the signature name or the signature creator passes
			// AppUtils.hasValidDate. Because setSelected ignores its argument, this is the only
			// source of the selected state.
			if (AppUtils.hasValidDate(detailEntity.signature_name) || AppUtils.hasValidDate(detailEntity.signature_created_by))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	@Override
	public void setSelected(boolean mSelected) {
	}

	/**
	 * Several values are sent under two keys: seat and assoc_seat, row and assoc_row, section_id
	 * and assoc_section, ticket and assoc_ticket, and imageFileName as both person_image_name and
	 * assoc_photo. assoc_notes is always empty. With org.json, put with a null value drops the
	 * key, so fields loaded as NULL are left out.
	 */
	public JSONObject getJSON() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("assoc_id", assoc_id);
		jsonObject.put("assoc_local_id", assoc_local_id);
		jsonObject.put("assoc_first_name", firstName);
		jsonObject.put("assoc_middle_name", middleName);
		jsonObject.put("assoc_last_name", lastName);
		jsonObject.put("assoc_dob", dateOfBirth);
		jsonObject.put("assoc_race", race);
		jsonObject.put("assoc_height", height);
		jsonObject.put("assoc_weight", weight);
		jsonObject.put("assoc_build", build);

		jsonObject.put("assoc_hair_color", hairColor);
		jsonObject.put("assoc_eye_color", eyeColor);
		jsonObject.put("assoc_scars", marksScars);
		jsonObject.put("assoc_minor", minor);
		// Unlike getSelected, this reads detailEntity without a null check, so detailEntity,
		// ticketDetail and resolution must be non-null when this is called.
		jsonObject.put("parents_notified", detailEntity.parents_notified);
		jsonObject.put("who_notified_parents", detailEntity.who_notified_parents);
		jsonObject.put("assoc_occupation", occupationEmployee);
		jsonObject.put("assoc_address", address);
		jsonObject.put("assoc_city", city);
		jsonObject.put("assoc_state", state);
		jsonObject.put("assoc_zip_code", zip);
		jsonObject.put("assoc_phone", phone);
		jsonObject.put("assoc_email", email);

		jsonObject.put("other_details", detailEntity.other_details);
		jsonObject.put("assoc_license", drivingLic);
		jsonObject.put("assoc_social", social);
		jsonObject.put("seat", ticketDetail.seat);
		jsonObject.put("row", ticketDetail.row);
		jsonObject.put("assoc_seat", ticketDetail.seat);
		jsonObject.put("assoc_row", ticketDetail.row);

		jsonObject.put("resolution_id", resolution.resolution_id);
		jsonObject.put("resolution_name", resolution.resolution_name);

		jsonObject.put("assoc_involved_reason", detailEntity.assoc_involved_reason);
		jsonObject.put("person_image_name", imageFileName);
		jsonObject.put("assoc_photo", imageFileName);
		jsonObject.put("person_signature_name", detailEntity.signature_name);
		jsonObject.put("signature_created_by", detailEntity.signature_created_by);
		// A null disclaimer is turned into an empty string so the key is always present.
		jsonObject.put("disclaimer", detailEntity.signatureDisclaimer == null ? "" : detailEntity.signatureDisclaimer);
		jsonObject.put("assoc_notes", "");
		jsonObject.put("section_name", ticketDetail.section_name);
		jsonObject.put("assoc_gender", gender);
		jsonObject.put("section_id", ticketDetail.section_id);
		jsonObject.put("assoc_section", ticketDetail.section_id);
		jsonObject.put("assoc_section_name", ticketDetail.section_name);
		jsonObject.put("ticket_id", ticketDetail.ticket_id);
		jsonObject.put("ticket_local_id", ticketDetail._id);
		jsonObject.put("ticket", ticketDetail.ticket);
		jsonObject.put("ticket_number", ticketDetail.ticket_number);
		jsonObject.put("assoc_ticket", ticketDetail.ticket);
		jsonObject.put("assoc_original_photo", assocOriginalPhoto);
		return jsonObject;
	}

	// Getting Content Values For INSERT/UPDATE
	public ContentValues getContentValues() {
		// Neither _id nor assoc_original_photo is included, so an insert gets a new row id and an
		// update leaves both of those columns unchanged.
		ContentValues cValues = new ContentValues();

		cValues.put("assoc_id", assoc_id);
		cValues.put("firstName", firstName);
		cValues.put("middleName", middleName);
		cValues.put("lastName", lastName);
		cValues.put("dateOfBirth", dateOfBirth);
		cValues.put("gender", gender);
		cValues.put("race", race);
		cValues.put("height", height);
		cValues.put("weight", weight);
		cValues.put("build", build);
		cValues.put("hairColor", hairColor);
		cValues.put("eyeColor", eyeColor);
		cValues.put("marksScars", marksScars);
		cValues.put("minor", minor);
		cValues.put("occEmp", occupationEmployee);
		cValues.put("address", address);
		cValues.put("city", city);
		cValues.put("state", state);
		cValues.put("zip", zip);
		cValues.put("phone", phone);
		cValues.put("email", email);
		cValues.put("drivingLic", drivingLic);
		cValues.put("social", social);
		cValues.put("is_draft", draft);
		cValues.put("imageFileName", imageFileName);
		cValues.put("is_image_sync", isImageSync);
		return cValues;
	}

	/**
	 * When event_id has a value, it is matched against the incident_id column, limited to rows
	 * with incident_no '0'; otherwise rows are matched by incident_no. A detail row whose person
	 * row cannot be loaded is skipped, so the list can be shorter than the row count.
	 */
	public static ArrayList<AssociatedPersionEntity> getAssociatedV2(String incident_id, String event_id) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		ArrayList<AssociatedPersionEntity> listAssociated = new ArrayList<AssociatedPersionEntity>();
		Cursor cursor = null;
		if (AppUtils.hasValue(event_id)) {
			cursor = database.rawQuery("select * from associated_field_detail where incident_id=? and incident_no='0'", new String[]{event_id});
		} else {
			cursor = database.rawQuery("select * from associated_field_detail where incident_no=" + incident_id,
					null);
		}

		try {
		if (cursor != null && cursor.moveToFirst()) {
			do {
				AssociatedDetail mAssociateDetail = new AssociatedDetail();
				mAssociateDetail._id = cursor.getString(cursor.getColumnIndex("_id"));
				mAssociateDetail.id = cursor.getString(cursor.getColumnIndex("id"));
				mAssociateDetail.assoc_id = cursor.getString(cursor.getColumnIndex("assoc_id"));
				mAssociateDetail.incident_id = cursor.getString(cursor.getColumnIndex("incident_id"));
				mAssociateDetail.incident_no = cursor.getString(cursor.getColumnIndex("incident_no"));
				mAssociateDetail.associated_db_id = cursor.getString(cursor.getColumnIndex("associated_db_id"));
				mAssociateDetail.parents_notified = cursor.getString(cursor.getColumnIndex("parents_notified"));
				mAssociateDetail.who_notified_parents = cursor.getString(cursor.getColumnIndex("who_notified_parents"));
				mAssociateDetail.assoc_involved_reason = cursor
						.getString(cursor.getColumnIndex("assoc_involved_reason"));
				mAssociateDetail.other_details = cursor.getString(cursor.getColumnIndex("other_details"));
				mAssociateDetail.event_id = cursor.getString(cursor.getColumnIndex("event_id"));
				mAssociateDetail.last_updated_on = cursor.getString(cursor.getColumnIndex("last_updated_on"));

				mAssociateDetail.signature_created_by = cursor.getString(cursor
						.getColumnIndex("signature_created_by"));
				mAssociateDetail.signatureDisclaimer = cursor.getString(cursor
						.getColumnIndex("disclaimer"));
				mAssociateDetail.signature_name = cursor.getString(cursor
						.getColumnIndex("signature_name"));
				// The sign-sync flag is parsed from text; a NULL or non-numeric value throws
				// NumberFormatException out of this method after the finally block has run.
				mAssociateDetail.isSignSync = Integer.parseInt(cursor.getString(cursor.getColumnIndex("is_sign_sync")));

				// A null web id forces the lookup by local _id, using the detail row's
				// associated_db_id.
				AssociatedPersionEntity mAssociatedPersionEntity = getAssociatedPersion(mAssociateDetail.associated_db_id, null);
				if (mAssociatedPersionEntity != null) {

					// Ticket and resolution are looked up by the person's local id together with
					// both the incident id and the event id passed in. A null result keeps the
					// empty default object.
					AssoTicketDetail mAssoTicketDetail = AssoTicketDetail.getAssociatedTicket(mAssociatedPersionEntity.assoc_local_id, incident_id, event_id);
					if (mAssoTicketDetail != null) {
						mAssociatedPersionEntity.ticketDetail = mAssoTicketDetail;
					}

					AssoResolution mAssoResolution = AssoResolution.getAssociateResolution(mAssociatedPersionEntity.assoc_local_id, incident_id, event_id);
					if (mAssoResolution != null) {
						mAssociatedPersionEntity.resolution = mAssoResolution;
					}

					// The person map is keyed by the incident_id read from the detail row, not by
					// the incident_id argument.
					AssociatedPersonMap personMap = AssociatedPersonMap.getAssociatedPersonMap(mAssociatedPersionEntity.assoc_local_id, mAssociateDetail.incident_id);
					if (personMap != null) {
						mAssociatedPersionEntity.mAssociatedPersonMap = personMap;
					}
					// The loaded detail row replaces the default detail, so getJSON and
					// getSelected see this row's signature and notification fields.
					mAssociatedPersionEntity.detailEntity = mAssociateDetail;
					listAssociated.add(mAssociatedPersionEntity);
				}
			} while (cursor.moveToNext());
		}
		} finally {
			// Both the cursor and the shared database are released even if a row fails to load.
			cursor.close();
			DatabaseManager.getInstance().closeDatabase();
		}
		return listAssociated;
	}

	/**
	 * A non-empty web id takes precedence over the local id, and only the first matching row is
	 * used. Any exception during reading, including a failed parse of the integer flags, returns
	 * null rather than throwing.
	 */
	public static AssociatedPersionEntity getAssociatedPersion(String local_id, String web_id) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = null;
		try {
			if (AppUtils.hasValue(web_id)) {
				cursor = database.rawQuery("select * from associated_field_data where assoc_id=?", new String[]{web_id});
			} else {
				cursor = database.rawQuery("select * from associated_field_data where _id=" + local_id, null);
			}
			if (cursor != null && cursor.moveToFirst()) {
				AssociatedPersionEntity entity = new AssociatedPersionEntity();
				entity.assoc_id = cursor.getString(cursor.getColumnIndex("assoc_id"));
				entity.assoc_local_id = cursor.getString(cursor.getColumnIndex("_id"));
				entity.firstName = cursor.getString(cursor.getColumnIndex("firstName"));
				entity.middleName = cursor.getString(cursor.getColumnIndex("middleName"));
				entity.lastName = cursor.getString(cursor.getColumnIndex("lastName"));
				entity.dateOfBirth = cursor.getString(cursor.getColumnIndex("dateOfBirth"));
				entity.gender = cursor.getString(cursor.getColumnIndex("gender"));
				entity.race = cursor.getString(cursor.getColumnIndex("race"));
				entity.height = cursor.getString(cursor.getColumnIndex("height"));
				entity.weight = cursor.getString(cursor.getColumnIndex("weight"));
				entity.build = cursor.getString(cursor.getColumnIndex("build"));
				entity.hairColor = cursor.getString(cursor.getColumnIndex("hairColor"));
				entity.eyeColor = cursor.getString(cursor.getColumnIndex("eyeColor"));
				entity.marksScars = cursor.getString(cursor.getColumnIndex("marksScars"));

				entity.minor = cursor.getString(cursor.getColumnIndex("minor"));
				entity.occupationEmployee = cursor.getString(cursor.getColumnIndex("occEmp"));
				entity.address = cursor.getString(cursor.getColumnIndex("address"));
				entity.city = cursor.getString(cursor.getColumnIndex("city"));
				entity.state = cursor.getString(cursor.getColumnIndex("state"));
				entity.zip = cursor.getString(cursor.getColumnIndex("zip"));
				entity.phone = cursor.getString(cursor.getColumnIndex("phone"));
				entity.email = cursor.getString(cursor.getColumnIndex("email"));
				entity.drivingLic = cursor.getString(cursor.getColumnIndex("drivingLic"));
				entity.social = cursor.getString(cursor.getColumnIndex("social"));
				entity.imageFileName = cursor.getString(cursor.getColumnIndex("imageFileName"));
				entity.assocOriginalPhoto = cursor.getString(cursor.getColumnIndex("assoc_original_photo"));
				// Both flags are stored as text and parsed here; a NULL or non-numeric value goes
				// to the catch block and yields null.
				entity.isImageSync = Integer.parseInt(cursor.getString(cursor.getColumnIndex("is_image_sync")));
				entity.draft = Integer.parseInt(cursor.getString(cursor.getColumnIndex("is_draft")));
				// The cursor is closed before returning the entity; the finally block then closes
				// the database.
				cursor.close();
				return entity;
			} else {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				return null;
			}
		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return null;
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Processes one server result per array element. The column written is always assoc_id, and
	 * the row updated is the _id given by the element's assoc_local_id.
	 */
	public static void updateWebId(JSONArray jsonArray, AIncidentData mIncidentData) throws JSONException {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		JSONObject object = null;
		String localId = "";
		for (int i = 0; i < jsonArray.length(); i++) {
			object = jsonArray.getJSONObject(i);
			ContentValues contentValues = new ContentValues();
			contentValues.put("assoc_id", object.getString("assoc_id"));
			// The local id defaults to the one sent back by the server, but an in-memory person
			// from mIncidentData with the same web id overrides it; if several match, the last one
			// wins.
			localId = object.optString("assoc_local_id");
			String assocId = object.optString("assoc_id");
			for (AssociatedPersionEntity associatedPersionEntity : mIncidentData.associatedPersonDatas) {
				if (TextUtils.equals(associatedPersionEntity.assoc_id, assocId)) {
					localId = associatedPersionEntity.assoc_local_id;

				}
			}

			// This removes every other non-draft row that already carries this web id, keeping
			// only the row at localId. Draft rows are never deleted here.
			database.delete("associated_field_data", " _id!=? AND assoc_id=? AND is_draft=0 ",
					new String[]{String.valueOf(localId), object.getString("assoc_id")});

			// The update targets the JSON's assoc_local_id, which can differ from the localId that
			// was spared by the delete above.
			database.update("associated_field_data", contentValues, "_id=?",
					new String[]{object.getString("assoc_local_id")});

		}
		DatabaseManager.getInstance().closeDatabase();

	}

	/**
	 * Returns the newest last_updated_on for the current event across the person, detail and
	 * resolution tables, or an empty string when there is none.
	 */
	public static String getLastUpdatedDate(final Context context) {
		String last_updated_on = null;
		PrefsStore mPrefsStore = new PrefsStore(context);
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		// Get Old Row ids
		String query = "SELECT group_concat(associated_db_id) as old_ids from associated_field_detail WHERE event_id!=?";
		// An aggregate without GROUP BY always yields one row, so the query text is replaced by
		// the concatenated id list. Example: if detail rows of other events point at persons 4 and
		// 7, the list becomes "4,7".
		Cursor mCursor = database.rawQuery(query, new String[]{String.valueOf(mPrefsStore.getEventId())});
		if (mCursor.moveToFirst()) {
			query = mCursor.getString(mCursor.getColumnIndex("old_ids"));
			// With no other events the list is empty; SQLite accepts an empty NOT IN(), which
			// excludes nothing.
			if (query == null) {
				query = "";
			}
		}
		mCursor.close();
		// Each branch excludes person ids that also belong to another event. The three branches
		// are combined with UNION ALL, and MAX picks the latest timestamp. The text comparison
		// orders timestamps correctly only if they share a sortable format.
		String newQuery = " SELECT AP.last_updated_on from associated_field_data as AP LEFT JOIN associated_field_detail AS APD ON AP._id=APD.associated_db_id "
				+ "WHERE APD.event_id=?"
				+ " AND AP._id NOT IN(" + query + ") "
				+ "UNION ALL SELECT AD.last_updated_on FROM associated_field_detail AS AD WHERE AD.event_id=?"
				+ " AND AD.associated_db_id NOT IN(" + query + ") "
				+ "UNION ALL SELECT AR.last_updated_on FROM asso_resolution AS AR WHERE AR.event_id=?"
				+ " AND AR.associated_db_id NOT IN(" + query + ")";
		// The three event-id arguments fill the three ? placeholders in order, one per branch.
		Cursor cursor = database.rawQuery("SELECT MAX(last_updated_on) AS last_updated FROM("
				+ newQuery
				+ ")", new String[]{String.valueOf(mPrefsStore.getEventId()), String.valueOf(mPrefsStore.getEventId()),
				String.valueOf(mPrefsStore.getEventId())});
		if (cursor.moveToFirst()) {
			last_updated_on = cursor.getString(cursor.getColumnIndex("last_updated"));
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		// A null result, from no rows or all-NULL dates, becomes an empty string.
		return last_updated_on == null ? "" : last_updated_on;
	}

	// Local id of the non-draft associated person with this web id, or 0
	public static long isExists(String associatedPersonId) {
		long id = 0;
		try {
			SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = database.rawQuery(
					"select _id from associated_field_data where assoc_id=? and is_draft = 0",
					new String[]{String.valueOf(associatedPersonId)});
			// Only the first match is used; a read failure is printed and also yields 0.
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return id;
	}

	public static boolean isAssociatedPersonsDataSynced(long associatedPersonId) {
		// A missing row or a failed read counts as synced (state 0)
		int isImageSync = 0, isSignSync = 0;
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		try {
			// Only the first row of each query is read. A person with several detail rows is
			// judged by whichever detail row comes first.
			Cursor mCursor = database.rawQuery("SELECT is_image_sync FROM associated_field_data WHERE _id='" + associatedPersonId + "'", null);
			if (mCursor.moveToFirst()) {
				isImageSync = mCursor.getInt(mCursor.getColumnIndex("is_image_sync"));
			}
			mCursor.close();

			mCursor = database.rawQuery("SELECT is_sign_sync FROM associated_field_detail WHERE associated_db_id='" + associatedPersonId + "'", null);
			if (mCursor.moveToFirst()) {
				isSignSync = mCursor.getInt(mCursor.getColumnIndex("is_sign_sync"));
			}
			mCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

		// Example: an image flag of 1 with a sign flag of 0 returns false; the person counts as
		// synced only when both flags are 0.
		return isImageSync == 0 && isSignSync == 0;
	}

	/**
	 * Builds the queue of person images still waiting for upload: is_image_sync must be 1 and the
	 * row must not be a draft.
	 */
	public ArrayList<AssociatedPersionEntity> getUnsyncAssociatedImages(Context context, int callFrom) {
		ArrayList<AssociatedPersionEntity> listImages = new ArrayList<AssociatedPersionEntity>();

		try {
			SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
			// The inner join keeps only persons with at least one detail row, and a person with
			// two detail rows appears twice.
			String query = "select AFD._id,AFD.imageFileName from associated_field_data AFD JOIN associated_field_detail AS FD ON AFD._id=FD.associated_db_id where AFD.is_image_sync=1 and AFD.is_draft!=1";
			Cursor cursor = sqLiteDatabase.rawQuery(query, null);
			// The cursor is positioned before the count check, so an empty result skips the loop
			// without reading any column.
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				AssociatedPersionEntity entity = null;
				do {
					entity = new AssociatedPersionEntity(context, callFrom);
					// The suffix keeps image ids distinct from plain row ids; row 12 becomes
					// "12_associate_image".
					entity.assoc_local_id = cursor.getString(cursor.getColumnIndex("_id")) + "_associate_image";
					entity.imageFileName = cursor.getString(cursor.getColumnIndex("imageFileName"));
					// The full path is the shared images directory constant joined to the stored
					// file name.
					entity.imagePath = AppConstants.imagesDir + entity.imageFileName;
					listImages.add(entity);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

		if (listImages.size() > 0) {
			// Only the head of the queue is marked as in progress.
			listImages.get(0).isSyncInProgress = 1;
		}

		return listImages;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		AssociatedPersionEntity that = (AssociatedPersionEntity) o;

		// Compares the same fields that hashCode hashes. Because uniqueId and callFrom are
		// included, two copies loaded from the same row by separate calls are never equal. draft,
		// isSyncInProgress and mAssociatedPersonMap are left out of the comparison.
		return new TrimmedEqualsBuilder()
				.append(this.isImageSync, that.isImageSync)
				.append(this.callFrom, that.callFrom)
				.append(this.uniqueId, that.uniqueId)
				.append(this.assoc_id, that.assoc_id)
				.append(this.assoc_local_id, that.assoc_local_id)
				.append(this.firstName, that.firstName)
				.append(this.middleName, that.middleName)
				.append(this.lastName, that.lastName)
				.append(this.dateOfBirth, that.dateOfBirth)
				.append(this.gender, that.gender)
				.append(this.race, that.race)
				.append(this.height, that.height)
				.append(this.weight, that.weight)
				.append(this.build, that.build)
				.append(this.hairColor, that.hairColor)
				.append(this.eyeColor, that.eyeColor)
				.append(this.marksScars, that.marksScars)
				.append(this.minor, that.minor)
				.append(this.occupationEmployee, that.occupationEmployee)
				.append(this.address, that.address)
				.append(this.city, that.city)
				.append(this.state, that.state)
				.append(this.zip, that.zip)
				.append(this.phone, that.phone)
				.append(this.email, that.email)
				.append(this.drivingLic, that.drivingLic)
				.append(this.social, that.social)
				.append(this.imageFileName, that.imageFileName)
				.append(this.assocOriginalPhoto, that.assocOriginalPhoto)
				.append(this.imagePath, that.imagePath)
				.append(this.detailEntity, that.detailEntity)
				.append(this.ticketDetail, that.ticketDetail)
				.append(this.resolution, that.resolution)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Uses the same field set as equals, so equal objects get equal hash codes only if
		// TrimmedEqualsBuilder treats strings as HashCodeBuilder does.
		return new HashCodeBuilder(17, 37)
				.append(uniqueId)
				.append(assoc_id)
				.append(assoc_local_id)
				.append(firstName)
				.append(middleName)
				.append(lastName)
				.append(dateOfBirth)
				.append(gender)
				.append(race)
				.append(height)
				.append(weight)
				.append(build)
				.append(hairColor)
				.append(eyeColor)
				.append(marksScars)
				.append(minor)
				.append(occupationEmployee)
				.append(address)
				.append(city)
				.append(state)
				.append(zip)
				.append(phone)
				.append(email)
				.append(drivingLic)
				.append(social)
				.append(imageFileName)
				.append(assocOriginalPhoto)
				.append(isImageSync)
				.append(imagePath)
				.append(callFrom)
				.append(detailEntity)
				.append(ticketDetail)
				.append(resolution)
				.toHashCode();
	}
}
