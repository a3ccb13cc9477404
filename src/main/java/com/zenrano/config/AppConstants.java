/*
 * Holds process-wide constants and mutable static values: server endpoints, media directory paths
 * built under the external storage root, and broadcast action names. The path fields are computed
 * once, when the class is first loaded, from whatever external storage root the platform reports
 * at that moment.
 */
package com.zenrano.config;

import android.os.Environment;

public class AppConstants {
    public static final String nullPlaceholder = null;
    public static String serverUrl = "http://app.service.example/communicator/admin/index.php";
    public static String uploadMediaUrl = "http://app.service.example/index.php/IphoneApi/UploadMedia/upload_media";
    public static final String signatureDir = Environment.getExternalStorageDirectory() + "/IMS/Files/Media/Signature/";
    public static final String imagesDir = Environment.getExternalStorageDirectory() + "/IMS/Files/Media/Images/";
    public static final String videosDir = Environment.getExternalStorageDirectory() + "/IMS/Files/Media/Videos/";
    public static final String audioDir = Environment.getExternalStorageDirectory() + "/IMS/Files/Media/Audio/";
    public static final String documentsDir = Environment.getExternalStorageDirectory() + "/IMS/Files/Media/Documents/";


    /**
     * ACTIONS
     */
    public static String incidentUpdatedAction = "incident_updated";
    /**
     * These fields are non-final statics, so any code can assign them and readers see whatever
     * value was written last.
     */
    public static String pendingAction = "";
    public static String pendingActionExtra = "";
    public static String taskListUpdatedAction = "ACTION_TASK_LIST_UPDATED";
    public static String requestLastUpdatedOn = "";
    /**
     * Both app-data paths produce the same string; the second one only splits the literal into two
     * parts.
     */
    public static final String appDataImagesDir = Environment.getExternalStorageDirectory() + "/Android/data/com.zenrano.imsapp/files/Images/";
    public static final String appDataImagesDirAlt = Environment.getExternalStorageDirectory() + "/Android/data/" + "com.zenrano.imsapp/files/Images/";
}
