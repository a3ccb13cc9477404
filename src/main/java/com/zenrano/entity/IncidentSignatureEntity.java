/*
 * Collects every locally stored signature and associated-person image that is still flagged for
 * upload, posts each file with its metadata to the incident-signature endpoint, and clears the
 * flag when the server accepts it. The constructor runs seven queries that fill the per-kind lists
 * and add their row counts into total, then tells the listener onStart when there is work or
 * onComplete when there is none. startUpload then walks the lists in a fixed order, signatures
 * first and associated images last. One request is in flight at a time, and it reuses the shared
 * file, params and response fields. Each answered request raises current, and onComplete fires
 * from startUpload only when current reaches total.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cz.msebera.android.httpclient.HttpResponse;

import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.transfer.ProgressBody;
import com.zenrano.transfer.UploadClient;

import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IncidentSignatureEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Context context;
	/**
	 * Client shared by every upload; sendHttpRequest configures it anew for each file and stores
	 * what it returns in httpResponse, which clearHttpParamsAndResponse drops before the next
	 * file.
	 */
	private UploadClient httpRequest;
	private HttpResponse httpResponse;
	private OnSignatureUploadListener listener;
	private PrefsStore pref;
	private String url;
	/**
	 * Sum of the row counts from the constructor's queries; startUpload compares it with current
	 * to decide whether to call onComplete.
	 */
	private int total = 0;
	/**
	 * Counts requests that reached onHttpResponseReceived, whether they succeeded or not; a file
	 * missing on disk, or a request that throws before a response is read, adds nothing.
	 */
	private int current = 0;
	
	// For Update table 
	private String fldUpdateColumn = "";
	
	/**
	 * Sent as the flag parameter and set per kind just before each request: assoc_person, medical,
	 * police, witness, comment or additional_signature_image.
	 */
	private String flag = "";
	
	private ArrayList<AssociatedDetail> associatedSignList;

	public String _assoId = null;
	public String _medId = null;
	public String _policeId = null;
	public String _witnessId = null;
	
	private ArrayList<AssociatedPersionEntity> associatedImageList;
	
	private ArrayList<MedicalDetailEntity> medicalSignList;
	
	private ArrayList<PolicePersonEntity> policeSignList;
	
	private ArrayList<WitnessDetailEntity> witnessSignList;
	
	private ArrayList<AComments> commentsList;
	
	private ArrayList<AdditionalSignatureEntity> additionalSignList;
	
	/**
	 * File being uploaded; each sync loop assigns it before calling sendHttpRequest, which hands
	 * it to the client, so that order must be kept.
	 */
	private File file;
	
	private Map<String, String> params;
	
	/**
	 * Passed to the client's configure call along with the file; it is set once here and is the
	 * same for every kind of upload.
	 */
	private String fileUploadKey;
	
	public IncidentSignatureEntity(Context context, UploadClient httpRequest, OnSignatureUploadListener listener) {
		
		this.associatedSignList = new ArrayList<AssociatedDetail>();
		
		this.associatedImageList = new ArrayList<AssociatedPersionEntity>();
		
		this.medicalSignList = new ArrayList<MedicalDetailEntity>();
		
		this.policeSignList = new ArrayList<PolicePersonEntity>();
		
		this.witnessSignList = new ArrayList<WitnessDetailEntity>();
		
		this.commentsList = new ArrayList<AComments>();
		
		this.additionalSignList = new ArrayList<AdditionalSignatureEntity>();
		
		this.file = null;
		
		this.params = new HashMap<String, String>();
		
		this.httpRequest = null;
		
		this.httpResponse = null;
		
		this.fileUploadKey = "additional_file";
		
		this.context = context;
		
		this.pref = new PrefsStore(context);
		
		this.httpRequest = httpRequest;
		
		this.listener = listener;
		
		// The endpoint path comes from a string resource appended to a fixed host, so changing the
		// upload path means editing that resource.
		this.url = "https://api.incidents.example" + context.getResources().getString(R.string.url_incident_signature_upload);
		
		// Associated Detail images to sync
		this.getAssociatedImageList();
		
		// Associated Detail signature to sync
		this.getAssociatedSignatureList();
		
		// Medical Detail Signature to sync
		this.getMedicalSignatureList();
		
		// Police Detail Signature to Sync
		this.getPoliceSignatureList();
		
		// Witness Detail Signature to Sync
		this.getWitnessSignatureList();
		
		// Comment Signature to sync
		this.getCommentsList();
		
		// Addition Signature to sync
		this.getAdditionalSignatureList();
		
		// Example: 2 medical and 3 comment signatures give total 5 and onStart. If every query
		// finds nothing, or fails and is caught, total stays 0 and onComplete fires before
		// startUpload is ever called.
		if(total > 0)
			this.listener.onStart();
		else
			this.listener.onComplete();
	}
	
	/**
	 * Loads associated persons whose image is flagged (is_image_sync=1) and not a draft, keeping
	 * the server id, local row id and image file name. Being the first query, it assigns total
	 * instead of adding to it, so it must stay first in the constructor.
	 */
	private void getAssociatedImageList() {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String query = "select AFD.assoc_id,AFD._id,AFD.imageFileName from associated_field_data "
								+ "AFD JOIN associated_field_detail "
								+ "AS FD ON AFD._id=FD.associated_db_id "
								+ "where AFD.is_image_sync=1 and AFD.is_draft!=1";
			Cursor res = db.rawQuery(query, null);
			// moveToFirst runs before the count check, so the do-while reads the first row without
			// advancing again; an empty cursor skips the loop.
			res.moveToFirst();
			if(res.getCount() > 0) {
				total = res.getCount();
				do {
					AssociatedPersionEntity entity = new AssociatedPersionEntity();
					entity.assoc_id = res.getString(res.getColumnIndex("assoc_id"));
					entity.assoc_local_id = res.getString(res.getColumnIndex("_id"));
					entity.imageFileName = res.getString(res.getColumnIndex("imageFileName"));
					
					this.associatedImageList.add(entity);
				} while (res.moveToNext());
			}
			// The cursor is closed only on the normal path, while the finally block releases the
			// database handle in every case.
			res.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	
	/**
	 * Same pattern for associated-person signatures: associated_field_detail rows with
	 * is_sign_sync=1 whose parent associated_field_data row is not a draft.
	 */
	private void getAssociatedSignatureList() {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String query = "select FD.assoc_id,"
								+ "FD._id,FD.signature_name "  +
							   "from associated_field_detail FD " +
							   "JOIN associated_field_data as AFD " +
							   "ON FD.associated_db_id=AFD._id " +
							   "where FD.is_sign_sync=1" +
							   " and AFD.is_draft!=1";
			Cursor res = db.rawQuery(query,null);
			res.moveToFirst();
			if(res.getCount() > 0) {
				total += res.getCount();
				do {
					AssociatedDetail detail = new AssociatedDetail();
					detail.assoc_id = res.getString(res.getColumnIndex("assoc_id"));
					detail._id = res.getString(res.getColumnIndex("_id"));
					detail.signature_name = res.getString(res.getColumnIndex("signature_name"));
					
				    this.associatedSignList.add(detail);
				} while (res.moveToNext());
			}
			res.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	private void getMedicalSignatureList() {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// The medical, police, witness and comment queries filter drafts on the joined
			// incidents row and compare is_draft with the text '1', while the associated queries
			// compare it with the number 1.
			String query = "select MFD.medical_id,"
								+ "MFD._id,MFD.medical_signature_name " +
							   "from medical_field_data MFD " +
							   "JOIN incidents AS I " +
							   "ON MFD.incident_no=I._id " +
							   "where MFD.is_sign_sync=1" +
							   " and I.is_draft!='1'";
			Cursor res = db.rawQuery(query,null);
			res.moveToFirst();
			if(res.getCount() > 0) {
				total += res.getCount();
				do {
					MedicalDetailEntity entity = new MedicalDetailEntity();
					entity.medical_id = res.getString(res.getColumnIndex("medical_id"));
					entity.medical_local_id = res.getString(res.getColumnIndex("_id"));
					entity.medical_signature_name = res.getString(res.getColumnIndex("medical_signature_name"));
					
				    this.medicalSignList.add(entity);
				} while (res.moveToNext());
			}
			res.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	private void getPoliceSignatureList() {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String query = "select PFD.police_id,"
								+ "PFD._id,PFD.police_signature_name " +
							   "from police_field_data PFD " +
							   "JOIN incidents AS I " +
							   "ON PFD.incident_no=I._id " +
							   "where PFD.is_sign_sync=1" +
							   " and I.is_draft!='1'";
			Cursor res = db.rawQuery(query,null);
			res.moveToFirst();
			if(res.getCount() > 0) {
				total += res.getCount();
				do {
					PolicePersonEntity entity = new PolicePersonEntity();
					entity.police_id = res.getString(res.getColumnIndex("police_id"));
					entity.police_local_id = res.getString(res.getColumnIndex("_id"));
					entity.police_signature_name = res.getString(res.getColumnIndex("police_signature_name"));
					
				    this.policeSignList.add(entity);
				} while (res.moveToNext());
			}
			res.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	private void getWitnessSignatureList() {
		try {
			
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String query = "select WD.witness_id,"
								+ "WD._id,WD.witness_signature_name " +
							   "from witness_detail WD " +
							   "JOIN incidents AS I " +
							   "ON WD.incident_no=I._id " +
							   "where WD.is_sign_sync=1" +
							   " and I.is_draft!='1'";
			Cursor res = db.rawQuery(query,null);
			res.moveToFirst();
			if(res.getCount() > 0) {
				total += res.getCount();
				do {
					WitnessDetailEntity entity = new WitnessDetailEntity();
					entity.witness_id = res.getString(res.getColumnIndex("witness_id"));
					entity.witness_local_id = res.getString(res.getColumnIndex("_id"));
					entity.witness_signature_name = res.getString(res.getColumnIndex("witness_signature_name"));
					
				    this.witnessSignList.add(entity);
				} while (res.moveToNext());
			}
			res.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * Comment signatures also skip soft-deleted comments (is_deleted=0). Both ids are parsed to
	 * long, so a null or non-numeric comment_id throws NumberFormatException. The catch stops
	 * loading at that point, the rows already added stay, and total has already been raised by the
	 * full row count.
	 */
	private void getCommentsList() {
		Cursor res = null;
		try {
			
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String query = "select C.comment_id,"
								+ "C._id,C.signature_image " +
							   "from inc_comments C " +
							   "JOIN incidents AS I " +
							   "ON C.incident_no=I._id " +
							   "where C.is_sign_sync=1" +
							   " and C.is_deleted=0" +
							   " and I.is_draft!='1'";
			res = db.rawQuery(query,null);
			res.moveToFirst();
			if(res.getCount() > 0) {
				total += res.getCount();
				do {
					AComments entity = new AComments();
					entity.setCommentId(Long.parseLong(res.getString(res.getColumnIndex("comment_id"))));
					entity._id = Long.parseLong(res.getString(res.getColumnIndex("_id")));
					entity.setSignatureName(res.getString(res.getColumnIndex("signature_image")));
					
				    this.commentsList.add(entity);
				} while (res.moveToNext());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Here the cursor is closed in finally, so it is released even when parsing fails
			// partway through.
			if(res != null)
				res.close();
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/** Get Incident Addition Signature **/
	private void getAdditionalSignatureList() {
		try {
			
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// Additional signatures are stored on the incidents row itself, so the incident _id
			// serves as the media id, the update key and the broadcast id.
			String query = "select _id,ad_signature_image,"
								+ "is_ad_sign_sync"
						  +" from incidents"
						  +" where is_ad_sign_sync=1"
						  +" and is_draft!='1'";
			Cursor res = db.rawQuery(query,null);
			res.moveToFirst();
			if(res.getCount() > 0) {
				total += res.getCount();
				do {
					AdditionalSignatureEntity entity = new AdditionalSignatureEntity();
					entity.setIncidentId(res.getString(res.getColumnIndex("_id")));
					entity.setAd_signature_name(res.getString(res.getColumnIndex("ad_signature_image")));
					entity.setIsSignSync(res.getString(res.getColumnIndex("is_ad_sign_sync")));
					
				    this.additionalSignList.add(entity);
				} while (res.moveToNext());
			}
			res.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * Each upload is sent and its response read before the next one starts, so this call blocks
	 * until every list has been processed. The signature-syncing preference is set true before the
	 * six signature loops and false after them, and the media-syncing broadcast with type 3 goes
	 * out at both points.
	 */
	public void startUpload() {
		
		// Starting Sync
		this.pref.setIncidentSignatureSyncing(true);
		Intent syncIntent = new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 3);
		context.sendBroadcast(syncIntent);
		
		// Associated Signatures upload
		this.startSyncAssociatedSignatures();
				
		// Medical Signatures upload
		this.startSyncMedicalSignatures();
		
		// Police Signatures upload
		this.startSyncPoliceSignatures();
		
		// Witness Signatures upload
		this.startSyncWitnessSignatures();
		
		// Comment Signatures upload
		this.startSyncCommentSignatures();
		
		// Additional Signatures upload
		this.startSyncAdditionalSignature();
		
		// Ending Sync
		this.pref.setIncidentSignatureSyncing(false);
		// The end broadcast carries the same action and type as the start one; only the
		// preference, cleared just above, differs between the two moments.
		syncIntent = new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 3);
		context.sendBroadcast(syncIntent);
		
		// Associated Images upload
		this.startSyncAssociatedImages();
		
		// Equality holds only if every collected row had its file on disk and every request got as
		// far as onHttpResponseReceived; otherwise onComplete is not called here.
		if(current == total)
			this.listener.onComplete();
		
	}
	
	/**
	 * Uploads associated-person images from the images directory, with their own syncing
	 * preference and broadcast type 2. It runs after the signature-syncing preference has already
	 * been cleared.
	 */
	private void startSyncAssociatedImages() {
		try {
			if(this.associatedImageList.size() > 0) {
				
				// Starting Sync
				this.pref.setAssociatedImagesSyncing(true);
				Intent syncIntent = new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 2);
				context.sendBroadcast(syncIntent);
				
				// Associated Images Sync
				for(AssociatedPersionEntity entity : this.associatedImageList) {
					
					// The directory constant and the stored file name are joined as plain text,
					// with nothing inserted between them.
					file = new File(AppConstants.imagesDir + entity.imageFileName);
					
					// A row whose file is missing is skipped silently: no request is sent, current
					// does not change, and its sync flag stays set for the next run.
					if(file.exists()) {
						
						// Clearing the params and response first
						this.clearHttpParamsAndResponse();
						
						flag = "assoc_person";
						params = this.getHttpParams(entity.assoc_id, entity.imageFileName, flag);
						
						int status = this.sendHttpRequest();
						if(status == 200) {
							fldUpdateColumn = "is_image_sync";
							String extra = "assoc_id=?";
							
							// On success is_image_sync becomes 0 for every associated_field_data
							// row with this assoc_id, so the row drops out of the next constructor
							// query.
							this.updateSignatureUploadStatus("associated_field_data", fldUpdateColumn,
									0, extra, new String[]{String.valueOf(entity.assoc_id)});
							
							// The broadcast id is the local row id plus a kind suffix; for
							// example, local id 17 gives 17_associate_image. The signature loops
							// use _associate, _medical, _police, _witness, _comments and
							// _additional.
							StringBuilder sb = new StringBuilder(entity.assoc_local_id).append("_associate_image");
							
							Intent intent = new Intent("com.action.iss247.UNSYNC_ASSOCIATED_IMAGE_UPDATED").putExtra("DATA_ID", sb.toString());
							context.sendBroadcast(intent);
						}
					}
				}
				
				// Ending Sync
				this.pref.setAssociatedImagesSyncing(false);
				syncIntent = new Intent("com.action.iss247.MEDIA_SYNCING_START").putExtra("UNSYNC_DATA_TYPE", 2);
				context.sendBroadcast(syncIntent);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startSyncAssociatedSignatures() {
		try {
			
			if(this.associatedSignList.size() > 0) {
				
				// Associated Signatures Sync
				for(AssociatedDetail detail : this.associatedSignList) {
					file = new File(AppConstants.signatureDir + detail.signature_name);
					
					if(file.exists()) {
						
						// Clearing the params and response first
						this.clearHttpParamsAndResponse();
						
						flag = "assoc_person";
						params = this.getHttpParams(detail.assoc_id, detail.signature_name, flag);
						
						int status = this.sendHttpRequest();
						if(status == 200) {
							
							fldUpdateColumn = "is_sign_sync";
							String extra = "assoc_id=?";
							
							// The update matches on the server assoc_id, not the local _id, so it
							// clears the flag on every associated_field_detail row that shares
							// that id.
							this.updateSignatureUploadStatus("associated_field_detail", fldUpdateColumn,
									0, extra, new String[]{String.valueOf(detail.assoc_id)});
							
							StringBuilder sb = new StringBuilder(detail._id).append("_associate");
							
							Intent intent = new Intent("com.action.iss247.UNSYNC_SIGNATURE_UPDATED").putExtra("DATA_ID", sb.toString());
							context.sendBroadcast(intent);
							
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startSyncMedicalSignatures() {
		try {
			if(this.medicalSignList.size() > 0) {
				for(MedicalDetailEntity entity : this.medicalSignList) {
					file = new File(AppConstants.signatureDir + entity.medical_signature_name);
					if(file.exists()) {
						
						// Clearing the params and response first
						this.clearHttpParamsAndResponse();
						
						flag = "medical";
						params = this.getHttpParams(entity.medical_id, entity.medical_signature_name, flag);
						
						int status = this.sendHttpRequest();
						if(status == 200) {
							fldUpdateColumn = "is_sign_sync";
							String extra = "medical_id=?";
							
							// Example: medical_id 42 runs UPDATE medical_field_data SET
							// is_sign_sync=0 WHERE medical_id='42'.
							this.updateSignatureUploadStatus("medical_field_data", fldUpdateColumn,
									0, extra, new String[]{String.valueOf(entity.medical_id)});
							
							StringBuilder sb = new StringBuilder(entity.medical_local_id).append("_medical");
							
							Intent intent = new Intent("com.action.iss247.UNSYNC_SIGNATURE_UPDATED").putExtra("DATA_ID", sb.toString());
							context.sendBroadcast(intent);
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startSyncPoliceSignatures() {
		try {
			if(this.policeSignList.size() > 0) {
				for(PolicePersonEntity entity : this.policeSignList) {
					file = new File(AppConstants.signatureDir + entity.police_signature_name);
					if(file.exists()) {
						
						// Clearing the params and response first
						this.clearHttpParamsAndResponse();
						
						flag = "police";
						params = this.getHttpParams(entity.police_id, entity.police_signature_name, flag);
						
						int status = this.sendHttpRequest();
						if(status == 200) {
							fldUpdateColumn = "is_sign_sync";
							String extra = "police_id=?";
							
							this.updateSignatureUploadStatus("police_field_data", fldUpdateColumn,
									0, extra, new String[]{String.valueOf(entity.police_id)});
							
							StringBuilder sb = new StringBuilder(entity.police_local_id).append("_police");
							
							Intent intent = new Intent("com.action.iss247.UNSYNC_SIGNATURE_UPDATED").putExtra("DATA_ID", sb.toString());
							context.sendBroadcast(intent);
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startSyncWitnessSignatures() {
		try {
			if(this.witnessSignList.size() > 0) {
				for(WitnessDetailEntity entity : this.witnessSignList) {
					file = new File(AppConstants.signatureDir + entity.witness_signature_name);
					if(file.exists()) {
						
						// Clearing the params and response first
						this.clearHttpParamsAndResponse();
						
						flag = "witness";
						params = this.getHttpParams(entity.witness_id, entity.witness_signature_name, flag);
						
						int status = this.sendHttpRequest();
						if(status == 200) {
							fldUpdateColumn = "is_sign_sync";
							String extra = "witness_id=?";
							
							this.updateSignatureUploadStatus("witness_detail", fldUpdateColumn,
									0, extra, new String[]{String.valueOf(entity.witness_id)});
							
							StringBuilder sb = new StringBuilder(entity.witness_local_id).append("_witness");
							
							Intent intent = new Intent("com.action.iss247.UNSYNC_SIGNATURE_UPDATED").putExtra("DATA_ID", sb.toString());
							context.sendBroadcast(intent);
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startSyncCommentSignatures() {
		try {
			if(this.commentsList.size() > 0) {
				for(AComments entity : this.commentsList) {
					file = new File(AppConstants.signatureDir + entity.getSignatureName());
					if(file.exists()) {
						
						// Clearing the params and response first
						this.clearHttpParamsAndResponse();
						
						flag = "comment";
						// The long comment id is turned back into text with +"" to fill the
						// media_id parameter.
						params = this.getHttpParams(entity.getCommentId()+"", entity.getSignatureName(), flag);
						
						int status = this.sendHttpRequest();
						if(status == 200) {
							fldUpdateColumn = "is_sign_sync";
							String extra = "comment_id=?";
							
							this.updateSignatureUploadStatus("inc_comments", fldUpdateColumn,
									0, extra, new String[]{String.valueOf(entity.getCommentId())});
							
							StringBuilder sb = new StringBuilder(entity._id+"").append("_comments");
							
							Intent intent = new Intent("com.action.iss247.UNSYNC_SIGNATURE_UPDATED").putExtra("DATA_ID", sb.toString());
							context.sendBroadcast(intent);
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Upload Incident Additional Signature **/
	private void startSyncAdditionalSignature() {
		try {
			if(this.additionalSignList.size() > 0) {
				for(AdditionalSignatureEntity entity : this.additionalSignList) {
					file = new File(AppConstants.signatureDir + entity.getAd_signature_name());
					if(file.exists()) {
						
						// Clearing the params and response first
						this.clearHttpParamsAndResponse();
						
						flag = "additional_signature_image";
						// The incident _id is sent as media_id; this kind differs from the others
						// in its flag, its update column is_ad_sign_sync and its broadcast suffix
						// _additional.
						params = this.getHttpParams(entity.getIncidentId()+"", entity.getAd_signature_name(), flag);
						
						int status = this.sendHttpRequest();
						if(status == 200) {
							fldUpdateColumn = "is_ad_sign_sync";
							String extra = "_id=?";
							
							this.updateSignatureUploadStatus("incidents", fldUpdateColumn,
									0, extra, new String[]{String.valueOf(entity.getIncidentId())});
							
							StringBuilder sb = new StringBuilder(entity.getIncidentId()).append("_additional");
							
							Intent intent = new Intent("com.action.iss247.UNSYNC_SIGNATURE_UPDATED").putExtra("DATA_ID", sb.toString());
							context.sendBroadcast(intent);
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Resets the per-request state before each file: the shared params map and the last response.
	 */
	private void clearHttpParamsAndResponse() {
		if(params.size() > 0)
			params.clear();
		
		if(httpResponse != null)
			httpResponse = null;
	}
	
	
	/**
	 * Configures the client with the shared url, params, file and key, sends the request and maps
	 * the outcome to 200 or 500. Any exception from configure or send notifies
	 * onShutdownHttpConnection and returns 500 without raising current.
	 */
	private int sendHttpRequest() {
		try {
			// Configure http client
			httpRequest.configure(url, params, file, fileUploadKey);

			httpResponse = httpRequest.send(new ProgressBody.ProgressListener() {
				
				@Override
				public void transferred(long num) {
					// Checked on every progress callback: if the media-service preference is off
					// mid-transfer, the client is released and the listener is told.
					if (!pref.isMediaServiceStatus()) {
						httpRequest.release();
						listener.onShutdownHttpConnection();
					}
				}
				
				@Override
				public void onError(String message) {
					
				}
			});

			return onHttpResponseReceived();
			
		}catch (Exception e) {
			e.printStackTrace();
			listener.onShutdownHttpConnection();
		}
		return 500;
	}
	
	/**
	 * Counts the attempt first, then returns 200 only when the HTTP status is 200 and the JSON
	 * statuscode equals 1000, ignoring case. A null response, any other status, a missing key or a
	 * parse failure gives 500.
	 */
	private int onHttpResponseReceived() {
		try {
			current++;
			if(httpResponse != null) {
				if(httpResponse.getStatusLine().getStatusCode() == 200) {
					JSONObject json = httpRequest.parseResponse(httpResponse);
					if(json.getString("statuscode").equalsIgnoreCase("1000"))
						return 200;
					else
						return 500;
				}else
					return 500;
			} else
				return 500;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return 500;
	}
	
	/**
	 * Sets one column to val on every row matching the where clause; every caller passes 0, which
	 * marks the item as uploaded. Failures are printed and ignored, so the flag stays 1 and the
	 * item is picked up again on the next run, although current has already counted it.
	 */
	private void updateSignatureUploadStatus(String tblName, String tblColumn, int val, String extra, String[] extraArgs) {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			
			ContentValues val1 = new ContentValues();
			val1.put(tblColumn, val);
			db.update(tblName, val1,extra,extraArgs);
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * Builds a new map for each request from the stored device id, access token and stadium id
	 * plus the item's id, file name and kind flag; file_type is image for signatures too.
	 */
	private Map<String, String> getHttpParams(String mediaId, String mediaFileName, String flag) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_id", pref.getDeviceId());
		params.put("access_token", pref.getAccessToken());
		params.put("stadium_id", pref.getStadiumId());
		params.put("media_id", mediaId);
		params.put("media_file_name", mediaFileName);
		params.put("file_type", "image");
		params.put("flag", flag);
		
		return params;
	}

	/**
	 * onStart or onComplete is called from the constructor, and onComplete from startUpload once
	 * every item has been attempted. onShutdownHttpConnection is called when the media-service
	 * check cuts a transfer or when a request throws.
	 */
	public interface OnSignatureUploadListener {
		public void onStart();
		public void onComplete();
		public void onShutdownHttpConnection();
	}
}
