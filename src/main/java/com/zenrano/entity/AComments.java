package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.AppUtils;
import com.zenrano.util.TrimmedEqualsBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity class for Incident Comment
 * 
 * 
 */
public class AComments extends Entity implements Serializable {
	/**
	 * declare serialVersionUID
	 */
	private static final long serialVersionUID = 2976484058877813732L;
	/**
	 * Local row id; 0 until the row is read back from the database.
	 */
	public long _id = 0;
	private long commentId;
	private int commentNo;
	private String comment;
	private String createdByName;
	private String createdOn;
	private String updatedBy;
	private String lastUpdatedOn;
	private String incidentId;
	private long incidentLocalId;
	private AttachmentEntity signature;
	private String signatureName;
	private int isDeleted = 0;
	private boolean isSelected = false;
	/**
	 * A new random value for each instance. It is never stored, serialised or compared in equals.
	 */
	private String uniqueId = UUID.randomUUID().toString();
	private int isSignSync;
	private String commentUniqueId;

	/**
	 * get content values to perform DB operations
	 * 
	 */
	public ContentValues getContentValues() {
		// Column names here must match the SELECT lists in getComments and getCommentsToUpload.
		ContentValues values = new ContentValues();
		values.put("incident_no", incidentLocalId);
		values.put("comment_id", commentId);
		values.put("comment_no", commentNo);
		values.put("comment", comment);
		if (signature != null) {
			values.put("signedby_name", signature.getSignedBy());
			values.put("signature_image", signature.getName());
			values.put("disclaimer", signature.getSignatureDisclaimer());
		}else{
			values.put("signedby_name", "");
			values.put("signature_image", "");
		}
		values.put("created_by", createdByName);
		values.put("created_on", createdOn);
		values.put("updated_by", updatedBy);
		values.put("is_deleted", isDeleted);
		values.put("is_sign_sync", isSignSync);
		values.put("uniq_comment_id", commentUniqueId);
		return values;
	}

	/**
	 * function to prepare JSONObject of this class
	 * 
	 * @return json object to upload
	 * @throws JSONException
	 */
	public JSONObject getJsonObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("comment_local_id", _id);
		obj.put("created_by", createdByName);
		// The JSON "comment_id" carries commentNo, and commentId goes out as "comment_db_id".
		obj.put("comment_id", commentNo);
		if (signature != null) {
			obj.put("comment_signby_name", signature.getSignedBy());
			obj.put("comment_signature_image", signature.getName());
			obj.put("disclaimer", signature.getSignatureDisclaimer());
		}else{
			obj.put("comment_signby_name", "");
			obj.put("comment_signature_image", "");
			obj.put("disclaimer", "");
		}
		obj.put("created_on", createdOn);
		obj.put("comment_db_id", commentId);
		obj.put("is_deleted", isDeleted);
		obj.put("updated_by", updatedBy);
		obj.put("comment", comment);
		obj.put("uniq_comment_id", commentUniqueId);
		return obj;
	}

	/**
	 * function to fetch comments from DB
	 * 
	 * @param incidentLocalId
	 * @return list of all non-deleted comments of an incident
	 */
	public ArrayList<AComments> getComments(String incidentLocalId) {
		ArrayList<AComments> list = new ArrayList<AComments>();
		// A null or empty id returns an empty list without opening the database.
		if (!TextUtils.isEmpty(incidentLocalId)) {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// Rows flagged is_deleted=1 are excluded here but included by getCommentsToUpload.
			Cursor cursor = db.rawQuery("SELECT _id,incident_no,comment_id,comment_no,comment,"
					+ "signedby_name,signature_image,disclaimer,created_by,created_on,updated_by,"
					+ "is_deleted, is_sign_sync,uniq_comment_id FROM inc_comments WHERE "
					+ "incident_no=? AND is_deleted=0",
					new String[] { incidentLocalId });
			parseCursor(cursor, list);
			cursor.close();
			// Every openDatabase must be matched by closeDatabase, or the shared handle stays
			// open.
			DatabaseManager.getInstance().closeDatabase();
		}
		return list;
	}
	/**
	 * function to fetch comments from DB
	 * 
	 * @param incidentLocalId
	 * @return list of all comments of an incident
	 */
	public ArrayList<AComments> getCommentsToUpload(String incidentLocalId) {
		ArrayList<AComments> list = new ArrayList<AComments>();
		if (!TextUtils.isEmpty(incidentLocalId)) {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = db.rawQuery("SELECT _id,incident_no,comment_id,comment_no,comment,"
					+ "signedby_name,signature_image,disclaimer,created_by,created_on,updated_by,"
					+ "is_deleted, is_sign_sync,uniq_comment_id FROM inc_comments WHERE "
					+ "incident_no=?",
					new String[] { incidentLocalId });
			parseCursor(cursor, list);
			cursor.close();
			DatabaseManager.getInstance().closeDatabase();
		}
		return list;
	}

	/**
	 * function to get data from cursor
	 * 
	 * @param cursor
	 * @param list
	 * @return list
	 */
	private ArrayList<AComments> parseCursor(Cursor cursor, ArrayList<AComments> list) {
		// Leaves the list unchanged when the cursor is empty; the caller closes the cursor.
		if (cursor.moveToFirst()) {
			do {
				AComments comment = new AComments();
				comment._id = cursor.getLong(cursor.getColumnIndex("_id"));
				comment.setIncidentLocalId(cursor.getLong(cursor.getColumnIndex("incident_no")));
				comment.setCommentId(cursor.getLong(cursor.getColumnIndex("comment_id")));
				comment.setCommentNo(cursor.getInt(cursor.getColumnIndex("comment_no")));
				comment.setComment(cursor.getString(cursor.getColumnIndex("comment")));
				AttachmentEntity signature = null;
				String signBy = cursor.getString(cursor.getColumnIndex("signedby_name"));
				String signatureName = cursor.getString(cursor.getColumnIndex("signature_image"));
				String disclaimer = cursor.getString(cursor.getColumnIndex("disclaimer"));
				// Since && binds tighter than ||, a signer name alone is enough. An image name
				// also needs AppUtils.hasValue to pass.
				if (!TextUtils.isEmpty(signBy) || !TextUtils.isEmpty(signatureName)&&AppUtils.hasValue(signatureName)) {
					signature = new AttachmentEntity();
					signature.setSignedBy(signBy);
					signature.setType("signature");
					signature.setName(signatureName);
					signature.setSignatureDisclaimer(disclaimer);
					// Comments loaded with a signature start out selected.
					comment.setSelected(true);
				}
				comment.setSignature(signature);
				comment.setCreatedByName(cursor.getString(cursor.getColumnIndex("created_by")));
				comment.setCreatedOn(cursor.getString(cursor.getColumnIndex("created_on")));
				comment.setUpdatedBy(cursor.getString(cursor.getColumnIndex("updated_by")));
				comment.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
				comment.setIsSignSync(cursor.getInt(cursor.getColumnIndex("is_sign_sync")));
				comment.setCommentUniqueId(cursor.getString(cursor.getColumnIndex("uniq_comment_id")));
				list.add(comment);
			} while (cursor.moveToNext());
		}
		return list;
	}

	/**
	 * method to insert data into DB
	 * 
	 * @return insert status
	 */
	public long insertIntoDb() {
		long status = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// SQLiteDatabase.insert returns the new row id, or -1 on failure.
		status = db.insert("inc_comments", null, getContentValues());
		DatabaseManager.getInstance().closeDatabase();
		return status;
	}

	/**
	 * method to insert the given values into DB
	 * 
	 * @param cv values to insert
	 * @return insert status
	 */
	public long insertIntoDb(ContentValues cv) {
		long status = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		status = db.insert("inc_comments", null, cv);
		DatabaseManager.getInstance().closeDatabase();
		return status;
	}


	/**
	 * method to update data into DB
	 * 
	 * @return update status
	 */
	public int updateIntoDb() {
		int status = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Matches by local _id only, so an _id of 0 updates no stored row.
		status = db.update("inc_comments", getContentValues(), "_id=" + _id,
				null);
		DatabaseManager.getInstance().closeDatabase();
		return status;
	}
	/**
	 * method to update rows matching the given where clause, returns 0 on failure
	 */
	public int updateDatatIntoDb(ContentValues cv,String incValues) {
		int status = 0;
		try{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		status = db.update("inc_comments", cv, incValues,null);
		}catch(Exception e){
			status = 0;
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
		return status;
	}
	public static String  genrateCommentUniqueId() {
		// Current time in milliseconds; two calls within the same millisecond return the same id.
		return  String.valueOf(System.currentTimeMillis());
	}

	/**
	 * function to mark record deleted locally
	 * 
	 * @param list
	 * @param localId
	 */
	public void insertDeletedRecord(ArrayList<AComments> list, long localId) {
		// Inserts a new row flagged is_deleted=1 rather than changing the existing one. One row is
		// added per list entry whose _id matches, and none if nothing matches.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		for (AComments comment : list) {
			if (comment._id == localId) {
				ContentValues values = new ContentValues();
				values.put("incident_no", comment.incidentLocalId);
				values.put("comment_id", comment.commentId);
				values.put("comment_no", comment.commentNo);
				values.put("comment", comment.comment);
				if (comment.signature != null) {
					values.put("signedby_name", comment.signature.getSignedBy());
					values.put("signature_image", comment.signature.getName());
					values.put("disclaimer", comment.signature.getSignatureDisclaimer());
				}else{
					values.put("signedby_name", "");
					values.put("signature_image", "");
				}
				values.put("created_by", comment.createdByName);
				values.put("created_on", comment.createdOn);
				values.put("updated_by", comment.updatedBy);
				values.put("is_deleted", 1);
				// Forced to 0 whatever the source comment held.
				values.put("is_sign_sync", 0);
				values.put("uniq_comment_id", comment.commentUniqueId);
				db.insert("inc_comments", null, values);
			}
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	

	/**
	 * method to get uniqueId
	 * 
	 * @return String uniqueId
	 */
	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * method to get commentId
	 * 
	 * @return long commentId
	 */
	public long getCommentId() {
		return commentId;
	}

	/**
	 * method to set commentId
	 * 
	 * @param commentId       	
	 */
	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	/**
	 * method to get commentNo
	 * 
	 * @return int commentNo
	 */
	public int getCommentNo() {
		return commentNo;
	}

	/**
	 * method to set commentNo
	 * 
	 * @param commentNo       	
	 */
	public void setCommentNo(int commentNo) {
		this.commentNo = commentNo;
	}

	/**
	 * method to getComment
	 * 
	 * @return String comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * method to set comment
	 * 
	 * @param comment       	
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * method to getCreatedByName
	 * 
	 * @return String createdByName
	 */
	public String getCreatedByName() {
		return createdByName;
	}

	/**
	 * method to set createdByName
	 * 
	 * @param createdByName       	
	 */
	public void setCreatedByName(String createdByName) {
		this.createdByName = createdByName;
	}

	/**
	 * method to get createdOn
	 * 
	 * @return String createdOn
	 */
	public String getCreatedOn() {
		return createdOn;
	}

	/**
	 * method to set createdOn
	 * 
	 * @param createdOn       	
	 */
	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	/**
	 * method to get updatedBy
	 * 
	 * @return String updatedBy
	 */
	public String getUpdatedBy() {
		return updatedBy;
	}

	/**
	 * method to set updatedBy
	 * 
	 * @param updatedBy       	
	 */
	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	/**
	 * method to get lastUpdatedOn
	 * 
	 * @return String lastUpdatedOn
	 */
	public String getLastUpdatedOn() {
		return lastUpdatedOn;
	}

	/**
	 * method to set lastUpdatedOn
	 * 
	 * @param lastUpdatedOn       	
	 */
	public void setLastUpdatedOn(String lastUpdatedOn) {
		this.lastUpdatedOn = lastUpdatedOn;
	}

	/**
	 * method to get key
	 * 
	 * @return String commentId
	 */
	@Override
	public String getKey() {
		// Concatenation yields "0" when commentId was never set.
		return "" + getCommentId();
	}

	/**
	 * method to get value
	 * 
	 * @return String comment
	 */
	@Override
	public String getValue() {
		return comment;
	}

	/**
	 * method to set isSelected
	 * 
	 * @param isSelected       	
	 */
	@Override
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * method to get isSelected
	 * 
	 * @return boolean isSelected
	 */
	@Override
	public boolean getSelected() {
		return isSelected;
	}

	/**
	 * method to getIncidentId
	 * 
	 * @return String incidentId
	 */
	public String getIncidentId() {
		return incidentId;
	}

	/**
	 * method to set incidentId
	 * 
	 * @param incidentId       	
	 */
	public void setIncidentId(String incidentId) {
		this.incidentId = incidentId;
	}

	/**
	 * method to get incidentLocalId
	 * 
	 * @return long incidentLocalId
	 */
	public long getIncidentLocalId() {
		return incidentLocalId;
	}

	/**
	 * method to set incidentLocalId
	 * 
	 * @param incidentLocalId       	
	 */
	public void setIncidentLocalId(long incidentLocalId) {
		this.incidentLocalId = incidentLocalId;
	}

	/**
	 * method to get isDeleted
	 * 
	 * @return int isDeleted
	 */
	public int getIsDeleted() {
		return isDeleted;
	}

	/**
	 * method to set isDeleted
	 * 
	 * @param isDeleted       	
	 */
	public void setIsDeleted(int isDeleted) {
		this.isDeleted = isDeleted;
	}

	/**
	 * method to get signature
	 * 
	 * @return AttachmentEntity
	 */
	public AttachmentEntity getSignature() {
		return signature;
	}

	/**
	 * method to set signature
	 * 
	 * @param signature       	
	 */
	public void setSignature(AttachmentEntity signature) {
		this.signature = signature;
	}

	/**
	 * method to get isSelected
	 * 
	 * @return isSelected
	 */
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * method to get isSignSync
	 * 
	 * @return int isSignSync
	 */
	public int getIsSignSync() {
		return isSignSync;
	}

	/**
	 * method to set isSignSync
	 * 
	 * @param isSignSync       	
	 */
	public void setIsSignSync(int isSignSync) {
		this.isSignSync = isSignSync;
	}

	/**
	 * method to get signatureName
	 * 
	 * @return String signatureName
	 */
	public String getSignatureName() {
		return signatureName;
	}

	/**
	 * method to set signatureName
	 * 
	 * @param signatureName       	
	 */
	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}
	public String getCommentUniqueId() {
		return commentUniqueId;
	}
	public void setCommentUniqueId(String commentUniqueId) {
		this.commentUniqueId = commentUniqueId;
	}
	/**
	 * The comparison lives in TrimmedEqualsBuilder, so the string fields depend on its rules, not
	 * plain String.equals.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if ((o == null) || (getClass() != o.getClass()))
			return false;
		AComments rhs = (AComments) o;
		TrimmedEqualsBuilder builder = new TrimmedEqualsBuilder();
		builder.append(this._id, rhs._id);
		builder.append(this.commentId, rhs.commentId);
		builder.append(this.commentNo, rhs.commentNo);
		builder.append(this.incidentLocalId, rhs.incidentLocalId);
		builder.append(this.isDeleted, rhs.isDeleted);
		builder.append(this.isSelected, rhs.isSelected);
		builder.append(this.isSignSync, rhs.isSignSync);
		builder.isMeaningfulValue(this.comment, rhs.comment);
		builder.isMeaningfulValue(this.createdByName, rhs.createdByName);
		builder.isMeaningfulValue(this.createdOn, rhs.createdOn);
		builder.isMeaningfulValue(this.updatedBy, rhs.updatedBy);
		builder.isMeaningfulValue(this.lastUpdatedOn, rhs.lastUpdatedOn);
		builder.isMeaningfulValue(this.incidentId, rhs.incidentId);
		builder.append(this.signature, rhs.signature);
		builder.isMeaningfulValue(this.signatureName, rhs.signatureName);
		return builder.isEquals();
	}

	@Override
	public int hashCode()
	{
		// Hashes the same fields equals compares, plus the stored signature.
		HashCodeBuilder builder = new HashCodeBuilder(17, 37);
		builder.append(this._id);
		builder.append(this.commentId);
		builder.append(this.commentNo);
		builder.append(StringUtils.trimToEmpty(this.comment));
		builder.append(StringUtils.trimToEmpty(this.createdByName));
		builder.append(StringUtils.trimToEmpty(this.createdOn));
		builder.append(StringUtils.trimToEmpty(this.updatedBy));
		builder.append(StringUtils.trimToEmpty(this.lastUpdatedOn));
		builder.append(StringUtils.trimToEmpty(this.incidentId));
		builder.append(this.incidentLocalId);
		builder.append(this.isDeleted);
		builder.append(this.isSelected);
		builder.append(this.signature);
		builder.append(this.isSignSync);
		builder.append(StringUtils.trimToEmpty(this.signatureName));
		return builder.toHashCode();
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
