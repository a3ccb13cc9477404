package com.zenrano.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrano.util.AesCipher;

/**
 * Every accessor reads and writes the single private preferences file named by prefName. Each key
 * is bound to one value type, because SharedPreferences throws ClassCastException when a key
 * written as one type is read as another.
 */
public class PrefsStore {

    private final String prefName = "iss_pref";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;


    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // One editor is created here and reused by every setter. Each put is followed by its own
        // commit, so no change is left pending. A setter that skipped commit would have its value
        // written by whichever later setter commits next.
        editor = prefs.edit();
    }

    // Set eventId
    public void setEventId(String eventId) {
        editor.putString("eventId", eventId);
        editor.commit();
    }

    // Returns eventId
    public String getEventId() {
        // This returns "" when unset. Most string getters in this file share that default, except
        // those that return null or "0".
        return prefs.getString("eventId", "");
    }

    // Returns event system mode
    public String getEventSystemMode() {
        return prefs.getString("event_system_mode", "");
    }

    // Set usename (stored encrypted)
    public void setUserName(String userName) {
        editor.putString("userName", AesCipher.encrypt(userName));
        editor.commit();
    }

    // Returns username
    public String getUserName() {
        // If nothing has been stored, "" is passed to AesCipher.decrypt, and the result in that
        // case is whatever decrypt makes of it.
        return AesCipher.decrypt(prefs.getString("userName", ""));
    }

    // Returns username as stored (encrypted)
    public String getStoredUserName() {
        // This returns the encrypted form exactly as stored, or "" when unset, with no call to
        // AesCipher.
        return prefs.getString("userName", "");
    }


    // Set facility, place ID
    public void setFacilityId(String facilityId) {
        editor.putString("facilityId", facilityId);
        editor.commit();
    }

    // Returns Facility, Place Id
    public String getFacilityId() {
        return prefs.getString("facilityId", "");
    }

    // Set Current LoginType
    public void setCurrentLoginType(String currentLoginType) {
        editor.putString("currentLoginType", currentLoginType);
        editor.commit();
    }

    // Returns Current LoginType
    public String getCurrentLoginType() {
        return prefs.getString("currentLoginType", "");
    }

    // Set device Name
    public void setDeviceName(String deviceName) {
        String currentLoginType = prefs.getString("currentLoginType", "");

        // The device name goes to one of two slots chosen by the stored login type. Only the
        // exact, case-sensitive "admin" selects the admin slot. Any other value, including an
        // unset type read as "", writes the usher slot. The login type must therefore be set
        // before this is called.
        if(currentLoginType.equals("admin")){
            editor.putString("adminDeviceName", deviceName);

        }else{
            editor.putString("usherDeviceName", deviceName);
        }

        editor.commit();
}

    // Returns device ID
    public String getDeviceId() {
        String currentLoginType = prefs.getString("currentLoginType", "");
        // This reads whichever slot matches the current login type, using the same rule as
        // setDeviceId. Switching the login type does not move or clear the other slot, so each
        // role keeps its own device ID.
        if(currentLoginType.equals("admin")){
            return prefs.getString("adminDeviceId", "");

        }else{
            return prefs.getString("usherDeviceId", "");
        }

    }

    // set Clear Message Permission
    public void setClearMessagePermission(String permission) {
        // The key is spelled "permissiom". Renaming it would make existing stored values
        // unreadable, since the getter reads this exact string.
        editor.putString("clear_message_permissiom", permission);
        editor.commit();
    }

    // Returns Clear Message Permission
    public String getClearMessagePermission() {
        // This defaults to the string "0", not "". Callers comparing against "0" treat an unset
        // value as that state.
        return prefs.getString("clear_message_permissiom", "0");
    }

    // set daily task assignment mode
    public void setDailyTaskMode(String mode) {
        editor.putString("daily_task_mode", mode);
        editor.commit();
    }

    // set event task assignment mode
    public void setEventTaskMode(String mode) {
        editor.putString("event_task_mode", mode);
        editor.commit();
    }

    // Returns daily task assignment mode
    public String getDailyTaskMode() {
        return prefs.getString("daily_task_mode", "");
    }

    // Returns event task assignment mode
    public String getEventTaskMode() {
        return prefs.getString("event_task_mode", "");
    }

    // Set device ID
    public void setDeviceId(String deviceId) {
        String currentLoginType = prefs.getString("currentLoginType", "");
        // This branch must stay in step with the one in getDeviceId. Otherwise an ID stored under
        // one slot would be looked up under the other and come back as "".
        if(currentLoginType.equals("admin")){
            editor.putString("adminDeviceId", deviceId);

        }else{
            editor.putString("usherDeviceId", deviceId);
        }

        editor.commit();
    }

    // Returns device Name
    public String getDeviceName() {
        String currentLoginType = prefs.getString("currentLoginType", "");
        // This uses the same admin-or-usher choice as setDeviceName, so the name returned follows
        // the login type in effect now, not the one in effect when it was stored.
        if(currentLoginType.equals("admin")){
            return prefs.getString("adminDeviceName", "");

        }else{
            return prefs.getString("usherDeviceName", "");
        }

    }

    // Clears all preferences
    public void clearAll() {
        // This removes every key in the file, including the encrypted usernames, login flags,
        // tokens and sync markers. Afterwards each getter returns its default again. For example,
        // isFirstTimeApp and isSoundEnabled become true, and getLogoutTime becomes -1.
        editor.clear();
        editor.commit();
    }

    // Store value under key
    public void putString(String key, String value) {
        // This generic write can store a string under any key, including one another accessor
        // reads as boolean, int or long. That typed getter would then throw ClassCastException.
        editor.putString(key, value);
        editor.commit();
    }

    // Get value for key
    public String getString(String key) {
        // An absent key and a stored empty string both come back as "", so callers cannot tell
        // them apart. This also does not decrypt, so encrypted keys come back as stored.
        return prefs.getString(key, "");
    }

    // Get event type
    public String getEventType() {
        return prefs.getString("event_type", "");
    }

    // Set event type
    public void setEventType(String value) {
        editor.putString("event_type", value);
        editor.commit();
    }


    // Set event system mode
    public void setEventSystemMode(String value) {
        editor.putString("event_system_mode", value);
        editor.commit();
    }

    // Set event name
    public void setEventName(String value) {
        editor.putString("event_name", value);
        editor.commit();
    }

    // Get event name
    public String getEventName() {
        return prefs.getString("event_name", "");
    }

    // Set Username
    public void setRememberUsername(String username) {
        // This is stored encrypted under its own key, separate from "userName", so it lasts until
        // overwritten or clearAll runs.
        editor.putString("remember_username", AesCipher.encrypt(username));
        editor.commit();
    }

    // Get Username
    public String getRememberUsername() {
        return AesCipher.decrypt(prefs.getString("remember_username", ""));
    }

    // Set sound
    public void setSoundEnabled(boolean isSound) {
        editor.putBoolean("sound", isSound);
        editor.commit();
    }

    // Check sound enabled
    public boolean isSoundEnabled() {
        // Sound is on by default until it is explicitly set to false. Vibrate follows the same
        // rule.
        return prefs.getBoolean("sound", true);
    }

    // Set vibrate
    public void setVibrateEnabled(boolean isVibrate) {
        editor.putBoolean("vibrate", isVibrate);
        editor.commit();
    }

    // Check vibrate
    public boolean isVibrateEnabled() {
        return prefs.getBoolean("vibrate", true);
    }

    // Set login status
    public void setLoggedIn(boolean isLoggedIn) {
        editor.putBoolean("is_logged_in", isLoggedIn);
        // The logged-in flag and the login-done flag are separate keys. Setting one does not
        // change the other.
        editor.commit();
    }

    // Check login status
    public boolean isLoggedIn() {
        return prefs.getBoolean("is_logged_in", false);
    }


    // Set login all done status
    public void setLoginDone(boolean isDone) {
        editor.putBoolean("is_login_done", isDone);
        editor.commit();
    }

    // Check login all done status
    public boolean isLoginDone() {
        return prefs.getBoolean("is_login_done", false);
    }

    // Set Chat Id
    public void setChatId(String chatId) {
        editor.putString("chat_id", chatId);
        editor.commit();
    }

    // Check chat connect status
    public boolean isChatConnected() {
        return prefs.getBoolean("chat_connected", false);
    }

    // Set chat connect status
    public void setChatConnected(boolean flag) {
        editor.putBoolean("chat_connected", flag);
        editor.commit();
    }

    // Get chat id
    public String getChatId() {
        return prefs.getString("chat_id", "");
    }

    // Set device username
    public void setDeviceUsername(String deviceUsername) {
        editor.putString("device_username", deviceUsername);
        editor.commit();
    }

    // Get device username
    public String getDeviceUsername() {
        return prefs.getString("device_username", "");
    }

    // Set first time app
    public void setFirstTimeApp(boolean flag) {
        editor.putBoolean("first_time_app", flag);
        editor.commit();
    }

    // Check first time app
    public boolean isFirstTimeApp() {
        // This reports true until it is explicitly stored as false, and it reports true again
        // after clearAll.
        return prefs.getBoolean("first_time_app", true);
    }

    // Set fcm registration id
    public void setFcmRegistrationId(String value) {
        editor.putString("fcm_registration_id", value);
        editor.commit();
    }

    // get fcm registration id
    public String getFcmRegistrationId() {
        return prefs.getString("fcm_registration_id", "");
    }

    // set stadium id
    public void setStadiumId(String value) {
        editor.putString("stadium_id", value);
        editor.commit();
    }

    // get stadium id
    public String getStadiumId() {
        return prefs.getString("stadium_id", "");
    }


    // set access token
    public void setAccessToken(String value) {
        editor.putString("access_token", value);
        editor.commit();
    }

    // get access token
    public String getAccessToken() {
        return prefs.getString("access_token", "");
    }


    // set device contact id
    public void setDeviceContactId(String value) {
        editor.putString("device_contact_id", value);
        editor.commit();
    }

    // get device contact id
    public String getDeviceContactId() {
        return prefs.getString("device_contact_id", "");
    }

    // set device auto approve request
    public void setDeviceAutoApproveRequest(int value) {
        editor.putInt("device_auto_approve_request", value);
        editor.commit();
    }

    // get device auto approve request
    public int getDeviceAutoApproveRequest() {
        // An unset value reads as 0. The other int flags and permissions here follow the same
        // rule, so 0 cannot be told apart from "never set".
        return prefs.getInt("device_auto_approve_request", 0);
    }


    // set auto approve incident
    public void setAutoApproveIncident(int value) {
        editor.putInt("auto_approve_incident", value);
        editor.commit();
    }

    // get auto approve incident
    public int getAutoApproveIncident() {
        return prefs.getInt("auto_approve_incident", 0);
    }


    // set audio permission
    public void setAudioPermission(int value) {
        editor.putInt("audio_permission", value);
        editor.commit();
    }

    // get audio permission
    public int getAudioPermission() {
        return prefs.getInt("audio_permission", 0);
    }

    // set video permission
    public void setVideoPermission(int value) {
        editor.putInt("video_permission", value);
        editor.commit();
    }

    // get video permission
    public int getVideoPermission() {
        return prefs.getInt("video_permission", 0);
    }

    // set note permission
    public void setNotePermission(int value) {
        editor.putInt("note_permission", value);
        editor.commit();
    }


    // set signature permission
    public void setSignaturePermission(int value) {
        editor.putInt("signature_permission", value);
        editor.commit();
    }

    // get signature permission
    public int getSignaturePermission() {
        return prefs.getInt("signature_permission", 0);
    }

    // set is based on ims field setting
    public void setIsBasedOnImsFieldSetting(int value) {
        // The key is spelled "feild". It must match the getter exactly, and changing it would
        // orphan values already stored.
        editor.putInt("is_based_on_ims_feild_setting", value);
        editor.commit();
    }

    // get is based on ims field setting
    public int getIsBasedOnImsFieldSetting() {
        return prefs.getInt("is_based_on_ims_feild_setting", 0);
    }

    // set image permission
    public void setImagePermission(int value) {
        editor.putInt("image_permission", value);
        editor.commit();
    }

    // get image permission
    public int getImagePermission() {
        return prefs.getInt("image_permission", 0);
    }

    // set time format
    public void setTimeFormat(int value) {
        editor.putInt("time_format", value);
        editor.commit();
    }

    // get time format
    public int getTimeFormat() {
        return prefs.getInt("time_format", 0);
    }

    // set date format
    public void setDateFormat(int value) {
        editor.putInt("date_format", value);
        editor.commit();
    }

    // get date format
    public int getDateFormat() {
        return prefs.getInt("date_format", 0);
    }

    // set is application set
    public void setApplicationSet(boolean value) {
        editor.putBoolean("is_application_set", value);
        editor.commit();
    }

    // get Is application set
    public boolean isApplicationSet() {
        return prefs.getBoolean("is_application_set", false);
    }

    // set Event Change
    public void setEventChange(boolean value) {
        editor.putBoolean("event_change", value);
        editor.commit();
    }


    // get Coming due alert time
    public int getComingDueTime() {
        return prefs.getInt("coming_due_time", 0);
    }

    // set Coming due alert time
    public void setComingDueTime(int time) {
        editor.putInt("coming_due_time", time);
        editor.commit();
    }

    // set has camera
    public void setHasCamera(boolean hasCamera) {
        editor.putBoolean("HAS_CAMERA", hasCamera);
        editor.commit();
    }

    // check is has camera
    public boolean hasCamera() {
        // Keys are case-sensitive. "HAS_CAMERA" and the other upper-case keys are different
        // entries from any lower-case spelling.
        return prefs.getBoolean("HAS_CAMERA", false);
    }

    // set grab and go
    public void setGrabAndGo(int value) {
        editor.putInt("grab_and_go", value);
        editor.commit();
    }

    // get grab and go
    public int getGrabAndGo() {
        return prefs.getInt("grab_and_go", 0);
    }

    // set request read only
    public void setRequestReadOnly(boolean value) {
        editor.putBoolean("IS_REQUEST_READ_ONLY", value);
        editor.commit();
    }

    // get request read only
    public boolean isRequestReadOnly() {
        return prefs.getBoolean("IS_REQUEST_READ_ONLY", false);
    }

    // set Time Zone info
    public void setAccTimeZone(String value) {
        editor.putString("ACC_TIME_ZONE", value);
        editor.commit();
    }

    // set date time
    public void setAccDateTime(String value) {
        editor.putString("ACC_DATE_TIME", value);
        editor.commit();
    }

    // set media service status (start and stop)
    public void setMediaServiceStatus(boolean value) {
        editor.putBoolean("MEDIA_SERVICE_STATUS", value);
        editor.commit();
    }

    // get media service status
    public boolean isMediaServiceStatus() {
        // This defaults to true, so an unset status reads as started.
        return prefs.getBoolean("MEDIA_SERVICE_STATUS", true);
    }

    // set incident syncing
    public void setIncidentSyncing(boolean value) {
        editor.putBoolean("IS_INCIDENT_SYNCING", value);
        editor.commit();
    }

    // get incident syncing
    public boolean isIncidentSyncing() {
        return prefs.getBoolean("IS_INCIDENT_SYNCING", false);
    }

    // set incident media syncing
    public void setIncidentMediaSyncing(boolean value) {
        editor.putBoolean("IS_INCIDENT_MEDIA_SYNCING", value);
        editor.commit();
    }

    // get incident media syncing
    public boolean isIncidentMediaSyncing() {
        return prefs.getBoolean("IS_INCIDENT_MEDIA_SYNCING", false);
    }

    // set associated images syncing
    public void setAssociatedImagesSyncing(boolean value) {
        editor.putBoolean("IS_ASSOCIATED_IMAGES_SYNCING", value);
        editor.commit();
    }

    // get associated images syncing
    public boolean isAssociatedImagesSyncing() {
        return prefs.getBoolean("IS_ASSOCIATED_IMAGES_SYNCING", false);
    }

    // set request syncing
    public void setRequestSyncing(boolean value) {
        editor.putBoolean("IS_REQUEST_SYNCING", value);
        editor.commit();
    }

    // get request syncing
    public boolean isRequestSyncing() {
        return prefs.getBoolean("IS_REQUEST_SYNCING", false);
    }

    // set request media syncing
    public void setRequestMediaSyncing(boolean value) {
        editor.putBoolean("IS_REQUEST_MEDIA_SYNCING", value);
        editor.commit();
    }

    // get request media syncing
    public boolean isRequestMediaSyncing() {
        return prefs.getBoolean("IS_REQUEST_MEDIA_SYNCING", false);
    }

    // set event task syncing
    public void setEventTaskSyncing(boolean value) {
        editor.putBoolean("IS_EVENT_TASK_SYNCING", value);
        editor.commit();
    }

    // get event task syncing
    public boolean isEventTaskSyncing() {
        return prefs.getBoolean("IS_EVENT_TASK_SYNCING", false);
    }

    // set event task media syncing
    public void setEventTaskMediaSyncing(boolean value) {
        editor.putBoolean("IS_EVENT_TASK_MEDIA_SYNCING", value);
        editor.commit();
    }

    // get event task media syncing
    public boolean isEventTaskMediaSyncing() {
        return prefs.getBoolean("IS_EVENT_TASK_MEDIA_SYNCING", false);
    }

    // set daily task syncing
    public void setDailyTaskSyncing(boolean value) {
        editor.putBoolean("IS_DAILY_TASK_SYNCING", value);
        editor.commit();
    }

    // get daily task syncing
    public boolean isDailyTaskSyncing() {
        return prefs.getBoolean("IS_DAILY_TASK_SYNCING", false);
    }

    // set daily task media syncing
    public void setDailyTaskMediaSyncing(boolean value) {
        editor.putBoolean("IS_DAILY_TASK_MEDIA_SYNCING", value);
        editor.commit();
    }

    // get daily task media syncing
    public boolean isDailyTaskMediaSyncing() {
        return prefs.getBoolean("IS_DAILY_TASK_MEDIA_SYNCING", false);
    }

    // set incident last updated date
    public void setIncidentLastUpdatedDate(String value) {
        editor.putString("INCIDENT_LAST_UPDATED_DATE", value);
        editor.commit();
    }

    // get incident last updated date
    public String getIncidentLastUpdatedDate() {
        // This returns null, not "", when unset, so callers must check for null before using it.
        // The same holds for the other *_LAST_UPDATED_DATE getters, the ARN, the section getters
        // and the *_ALLOWED getters.
        return prefs.getString("INCIDENT_LAST_UPDATED_DATE", null);
    }

    // set request last updated date
    public void setRequestLastUpdatedDate(String value) {
        editor.putString("REQUEST_LAST_UPDATED_DATE", value);
        editor.commit();
    }

    // get request last updated date
    public String getRequestLastUpdatedDate() {
        return prefs.getString("REQUEST_LAST_UPDATED_DATE", null);
    }

    // set event task last updated date
    public void setEventTaskLastUpdatedDate(String value) {
        editor.putString("EVENT_TASK_LAST_UPDATED_DATE", value);
        editor.commit();
    }

    // get event task last updated date
    public String getEventTaskLastUpdatedDate() {
        return prefs.getString("EVENT_TASK_LAST_UPDATED_DATE", null);
    }

    // set daily task last updated date
    public void setDailyTaskLastUpdatedDate(String value) {
        editor.putString("DAILY_TASK_LAST_UPDATED_DATE", value);
        editor.commit();
    }

    // get daily task last updated date
    public String getDailyTaskLastUpdatedDate() {
        return prefs.getString("DAILY_TASK_LAST_UPDATED_DATE", null);
    }


    // set incident signature syncing
    public void setIncidentSignatureSyncing(boolean value) {
        editor.putBoolean("IS_INCIDENT_SIGNATURE_SYNCING", value);
        editor.commit();
    }

    // get incident signature syncing
    public boolean isIncidentSignatureSyncing() {
        return prefs.getBoolean("IS_INCIDENT_SIGNATURE_SYNCING", false);
    }


    // get event total incidents
    public int getEventIncidentTotalCount() {
        return prefs.getInt("EVENT_INCIDENT_TOTAL_COUNT",0);
    }


    // set event total incidents
    public void setEventIncidentTotalCount(int value) {
        editor.putInt("EVENT_INCIDENT_TOTAL_COUNT", value);
        editor.commit();
    }

    // set amazon end point arn id
    public void setAmazonEndpointArnId(String value) {
        editor.putString("AMAZON_ENDPOINT_ARN_ID", value);
        editor.commit();
    }

    // get amazon end point arn id
    public String getAmazonEndpointArnId() {
        return prefs.getString("AMAZON_ENDPOINT_ARN_ID", null);
    }

    // set can view advance editor
    public void setCanViewAdvanceEditor(String value) {
        editor.putString("CAN_VIEW_ADVANCE_EDITOR", value);
        editor.commit();
    }

    // get can view advance editor
    public String getCanViewAdvanceEditor() {
        // This permission is kept as a string with a default of "0", while most other permissions
        // here are ints with a default of 0.
        return prefs.getString("CAN_VIEW_ADVANCE_EDITOR", "0");
    }

    // set Is app updated
    public void setAppVersionUpdated(boolean value) {
        editor.putBoolean("IS_APP_VERSION_UPDATED", value);
        editor.commit();
    }

    // get Is app updated
    public boolean isAppVersionUpdated() {
        return prefs.getBoolean("IS_APP_VERSION_UPDATED", false);
    }

    // set logout time
    public void setLogoutTime(long value) {
        editor.putLong("logout_time", value);
        editor.commit();
    }

    // get logout time, -1 if not set
    public long getLogoutTime() {
        // -1 marks "never stored". A real stored value of -1 would be indistinguishable from that.
        return prefs.getLong("logout_time", -1);
    }


    // set note auto correction
    public void setNoteAutoCorrection(boolean value) {
        editor.putBoolean("NOTE_AUTO_CORRECTION", value);
        editor.commit();
    }

    // get note auto correction
    public boolean isNoteAutoCorrection() {
        return prefs.getBoolean("NOTE_AUTO_CORRECTION", false);
    }



    // set language code
    public void setLanguageCode(int value) {
        editor.putInt("LANGUAGE_CODE", value);
        editor.commit();
    }

    // get language code
    public int getLanguageCode() {
        return prefs.getInt("LANGUAGE_CODE", 0);
    }

    // set necessary lang set
    public void setLangSet(boolean value) {
        editor.putBoolean("IS_LANG_SET", value);
        editor.commit();
    }

    // Get necessary lang set
    public boolean isLangSet() {
        return prefs.getBoolean("IS_LANG_SET", false);
    }

    public void setDeviceCanCreateIncident(int value) {
        editor.putInt("DEVICE_CAN_CREATE_INCIDENT", value);
        editor.commit();
    }

    public int getDeviceCanCreateIncident() {
        return prefs.getInt("DEVICE_CAN_CREATE_INCIDENT", 0);
    }

    public void setDeviceCanCreateRequest(int value) {
        editor.putInt("DEVICE_CAN_CREATE_REQUEST", value);
        editor.commit();
    }
    public int getDeviceCanCreateRequest() {
        return prefs.getInt("DEVICE_CAN_CREATE_REQUEST", 0);
    }

    public void setMyIncidentPermission(int value) {
        editor.putInt("MY_INCIDENT_PERMISSION", value);
        editor.commit();
    }

    public int getMyIncidentPermission() {
        return prefs.getInt("MY_INCIDENT_PERMISSION", 0);
    }

    public void setMyRequestPermission(int value) {
        editor.putInt("MY_REQUEST_PERMISSION", value);
        editor.commit();
    }
    public int getMyRequestPermission() {
        return prefs.getInt("MY_REQUEST_PERMISSION", 0);
    }

    // Prev Section
    public void setPrevSection(String value) {
        editor.putString("PREV_SECTION", value);
        editor.commit();
    }
    public String getPrevSection() {
        return prefs.getString("PREV_SECTION", null);
    }
    // Curr Section
    public void setCurrSection(String value) {
        editor.putString("CURR_SECTION", value);
        editor.commit();
    }
    public String getCurrSection() {
        return prefs.getString("CURR_SECTION", null);
    }
    // Next Section
    public void setNextSection(String value) {
        editor.putString("NEXT_SECTION", value);
        editor.commit();
    }
    public String getNextSection() {
        return prefs.getString("NEXT_SECTION", null);
    }

    public void setPhotoAllowed(String value) {
        editor.putString("IS_PHOTO_ALLOWED", value);
        editor.commit();
    }
    public String getPhotoAllowed() {
        return prefs.getString("IS_PHOTO_ALLOWED", null);
    }

//audio allowed
    public void setAudioAllowed(String value) {
        editor.putString("IS_AUDIO_ALLOWED", value);
        editor.commit();
    }
    public String getAudioAllowed() {
        return prefs.getString("IS_AUDIO_ALLOWED", null);
    }

//video allowed
    public void setVideoAllowed(String value) {
        editor.putString("IS_VIDEO_ALLOWED", value);
        editor.commit();
    }
    public String getVideoAllowed() {
        return prefs.getString("IS_VIDEO_ALLOWED", null);
    }


    // Message last updated date
    public void setMessageLastUpdatedDate(String value) {
        editor.putString("MESSAGE_LAST_UPDATED_DATE", value);
        editor.commit();
    }
    // get Message last updated date
    public String getMessageLastUpdatedDate() {
        // Unlike the incident, request and task dates, this one defaults to "" rather than null.
        return prefs.getString("MESSAGE_LAST_UPDATED_DATE", "");
    }

    // Incident Last Updated Before Delete
    public void setIncidentLastUpdatedBeforeDelete(String value){
        editor.putString("INCIDENT_LAST_UPDATED_BEFORE_DELETE", value);
        editor.commit();
    }
    public String getIncidentLastUpdatedBeforeDelete(){
        // This defaults to "". It is read under a different key from getIncidentLastUpdatedDate,
        // so the two values are kept apart.
        return prefs.getString("INCIDENT_LAST_UPDATED_BEFORE_DELETE", "");
    }
    // Request Last Updated Before Delete
    public void setRequestLastUpdatedBeforeDelete(String value){
        editor.putString("REQUEST_LAST_UPDATED_BEFORE_DELETE", value);
        editor.commit();
    }
    public String getRequestLastUpdatedBeforeDelete(){
        return prefs.getString("REQUEST_LAST_UPDATED_BEFORE_DELETE", "");
    }

    //SECTION (FACILITY CENTRIC)
    public void setLinkedLocationSectionMapping(String value){
        editor.putString("LINKED_LOCATION_SECTION_MAPPING", value);
        editor.commit();
    }
    public String getLinkedLocationSectionMapping(){
        return prefs.getString("LINKED_LOCATION_SECTION_MAPPING", "");
    }

    public void setLastUpdatedOn(String value){
        editor.putString("last_updated_on", value);
        editor.commit();
    }
    public String getLastUpdatedOn(){
        return prefs.getString("last_updated_on", "");
    }
    public void setBatchMaxId(String value){
        editor.putString("batch_max_id", value);
        editor.commit();
    }
    public String getBatchMaxId(){
        return prefs.getString("batch_max_id", "");
    }


    // V2 accessors share the same keys as above

    public void setLastUpdatedOnV2(String value){
        // The V2 accessors use the same "last_updated_on" key as setLastUpdatedOn, so a write
        // through either one replaces the value the other reads.
        editor.putString("last_updated_on", value);
        editor.commit();
    }
    public String getLastUpdatedOnV2(){
        return prefs.getString("last_updated_on", "");
    }
    public void setBatchMaxIdV2(String value){
        // This shares "batch_max_id" with setBatchMaxId, so the two are one stored value under two
        // names.
        editor.putString("batch_max_id", value);
        editor.commit();
    }
    public String getBatchMaxIdV2(){
        return prefs.getString("batch_max_id", "");
    }

    // set flash on, stored as "TRUE" / "FALSE"
    public void setFlashOn(boolean value){
        // This is stored as the string "TRUE" or "FALSE", not as a boolean. It must be read with
        // getString, which returns "" if it was never set. Reading it with getBoolean would throw
        // ClassCastException.
        editor.putString("IS_FLASH_ON", value ? "TRUE" : "FALSE");
        editor.commit();
    }

    // set device type of the login
    public void setDeviceType(String value) {
        editor.putString("DEVICE_TYPE", value);
        editor.commit();
    }

    // get device type of the login
    public String getDeviceType() {
        return prefs.getString("DEVICE_TYPE", "");
    }

    // set authenticated (new installation authorised)
    public void setAuthenticated(boolean value) {
        editor.putBoolean("IS_AUTHENTICATED", value);
        editor.commit();
    }

    // get authenticated
    public boolean isAuthenticated() {
        return prefs.getBoolean("IS_AUTHENTICATED", false);
    }

    // set new installation
    public void setNewInstallation(boolean value) {
        editor.putBoolean("IS_NEW_INSTALLATION", value);
        editor.commit();
    }

    // offline login is allowed until it is turned off
    public boolean isOfflineLoginEnabled() {
        return prefs.getBoolean("IS_OFFLINE_LOGIN_ENABLED", true);
    }

    // get device mode
    public int getDeviceMode() {
        return prefs.getInt("DEVICE_MODE", 0);
    }

    // get device selection mode, 1 = always select the device
    public int getDeviceSelectionMode() {
        return prefs.getInt("DEVICE_SELECTION_MODE", 0);
    }

    // set session data
    public void setSessionData(String value) {
        editor.putString("SESSION_DATA", value);
        editor.commit();
    }

    // set sync progress
    public void setSyncProgress(int value) {
        editor.putInt("SYNC_PROGRESS", value);
        editor.commit();
    }

    // set sync start time
    public void setSyncStartTime(String value) {
        editor.putString("SYNC_START_TIME", value);
        editor.commit();
    }

    // set sync end time
    public void setSyncEndTime(String value) {
        editor.putString("SYNC_END_TIME", value);
        editor.commit();
    }

    // set event sync time
    public void setEventSyncTime(String value) {
        editor.putString("EVENT_SYNC_TIME", value);
        editor.commit();
    }

    // get event sync time, null when never synced
    public String getEventSyncTime() {
        return prefs.getString("EVENT_SYNC_TIME", null);
    }

    // set marker sync time
    public void setMarkerSyncTime(String value) {
        editor.putString("MARKER_SYNC_TIME", value);
        editor.commit();
    }

    // get marker sync time, null when never synced
    public String getMarkerSyncTime() {
        return prefs.getString("MARKER_SYNC_TIME", null);
    }

    // set message sync time
    public void setMessageSyncTime(String value) {
        editor.putString("MESSAGE_SYNC_TIME", value);
        editor.commit();
    }

    // get message sync time, null when never synced
    public String getMessageSyncTime() {
        return prefs.getString("MESSAGE_SYNC_TIME", null);
    }

    // set user sync time
    public void setUserSyncTime(String value) {
        editor.putString("USER_SYNC_TIME", value);
        editor.commit();
    }

    // get user sync time, null when never synced
    public String getUserSyncTime() {
        return prefs.getString("USER_SYNC_TIME", null);
    }

    // set last sync time of the daily tasks
    public void setLastSyncTime(String value) {
        editor.putString("LAST_SYNC_TIME", value);
        editor.commit();
    }

    // set upload service running: the media service status that the uploaders read
    public void setUploadServiceRunning(boolean value) {
        setMediaServiceStatus(value);
    }

    // set event active
    public void setEventActive(boolean value) {
        editor.putBoolean("IS_EVENT_ACTIVE", value);
        editor.commit();
    }

    // get whether other running events can be selected; true until set otherwise
    public boolean hasRunningEvents() {
        return prefs.getBoolean("HAS_RUNNING_EVENTS", true);
    }

    // get event filter flag, "1" limits lists to the current event
    public String getEventFilterFlag() {
        return prefs.getString("EVENT_FILTER_FLAG", "");
    }

    // set incident edit access
    public void setIncidentEditAccess(int value) {
        editor.putInt("INCIDENT_EDIT_ACCESS", value);
        editor.commit();
    }

    // get incident edit access
    public int getIncidentEditAccess() {
        return prefs.getInt("INCIDENT_EDIT_ACCESS", 0);
    }

    // set edit mode
    public void setEditMode(int value) {
        editor.putInt("EDIT_MODE", value);
        editor.commit();
    }

    // get edit mode
    public int getEditMode() {
        return prefs.getInt("EDIT_MODE", 0);
    }

    // set prefilled sections mode
    public void setPrefilledSectionsMode(int value) {
        editor.putInt("PREFILLED_SECTIONS_MODE", value);
        editor.commit();
    }

    // get prefilled sections mode
    public int getPrefilledSectionsMode() {
        return prefs.getInt("PREFILLED_SECTIONS_MODE", 0);
    }

    // set the time the queue was last updated from the server
    public void setLastUpdated(String value) {
        editor.putString("LAST_UPDATED_DATE_TIME", value);
        editor.commit();
    }

    // get the time the queue was last updated, shown by the queues
    public String getDateTimeSetting() {
        return prefs.getString("LAST_UPDATED_DATE_TIME", "");
    }

    // get facility name
    public String getFacilityName() {
        return prefs.getString("FACILITY_NAME", "");
    }

    // get user designation
    public String getUserDesignation() {
        return prefs.getString("USER_DESIGNATION", "");
    }

    // get section level one label
    public String getSectionLevelOne() {
        return prefs.getString("SECTION_LEVEL_ONE", "");
    }

    // get section level two label
    public String getSectionLevelTwo() {
        return prefs.getString("SECTION_LEVEL_TWO", "");
    }

    // get section level three label
    public String getSectionLevelThree() {
        return prefs.getString("SECTION_LEVEL_THREE", "");
    }

    // get media enabled
    public boolean isMediaEnabled() {
        return prefs.getBoolean("IS_MEDIA_ENABLED", true);
    }

    // get message view open
    public boolean isMessageViewOpen() {
        return prefs.getBoolean("IS_MESSAGE_VIEW_OPEN", false);
    }

    // get Incident section expanded in items to sync
    public boolean isIncidentSectionExpanded() {
        return prefs.getBoolean("IS_INCIDENT_SECTION_EXPANDED", false);
    }

    // get AssociatedImages section expanded in items to sync
    public boolean isAssociatedImagesSectionExpanded() {
        return prefs.getBoolean("IS_ASSOCIATEDIMAGES_SECTION_EXPANDED", false);
    }

    // get Signature section expanded in items to sync
    public boolean isSignatureSectionExpanded() {
        return prefs.getBoolean("IS_SIGNATURE_SECTION_EXPANDED", false);
    }

    // get IncidentMedia section expanded in items to sync
    public boolean isIncidentMediaSectionExpanded() {
        return prefs.getBoolean("IS_INCIDENTMEDIA_SECTION_EXPANDED", false);
    }

    // get Request section expanded in items to sync
    public boolean isRequestSectionExpanded() {
        return prefs.getBoolean("IS_REQUEST_SECTION_EXPANDED", false);
    }

    // get RequestMedia section expanded in items to sync
    public boolean isRequestMediaSectionExpanded() {
        return prefs.getBoolean("IS_REQUESTMEDIA_SECTION_EXPANDED", false);
    }

    // get Tasks section expanded in items to sync
    public boolean isTasksSectionExpanded() {
        return prefs.getBoolean("IS_TASKS_SECTION_EXPANDED", false);
    }

    // get TaskMedia section expanded in items to sync
    public boolean isTaskMediaSectionExpanded() {
        return prefs.getBoolean("IS_TASKMEDIA_SECTION_EXPANDED", false);
    }

    // get DailyTasks section expanded in items to sync
    public boolean isDailyTasksSectionExpanded() {
        return prefs.getBoolean("IS_DAILYTASKS_SECTION_EXPANDED", false);
    }

    // get DailyTaskMedia section expanded in items to sync
    public boolean isDailyTaskMediaSectionExpanded() {
        return prefs.getBoolean("IS_DAILYTASKMEDIA_SECTION_EXPANDED", false);
    }

    // set user type
    public void setUserType(int value) {
        editor.putInt("USER_TYPE", value);
        editor.commit();
    }

    // get user type, 1 opens the new-incident screens
    public int getUserType() {
        return prefs.getInt("USER_TYPE", 0);
    }

    // set request queue setting
    public void setRequestQueueSetting(int value) {
        editor.putInt("REQUEST_QUEUE_SETTING", value);
        editor.commit();
    }

    // get request queue setting (show new requests in the queue)
    public int getRequestQueueSetting() {
        return prefs.getInt("REQUEST_QUEUE_SETTING", 0);
    }

    // get user key
    public String getUserKey() {
        return prefs.getString("USER_KEY", "");
    }

    // get user code
    public String getUserCode() {
        return prefs.getString("USER_CODE", "");
    }

    // get whether this device may reply to messages; allowed until turned off
    public boolean canReply() {
        return prefs.getBoolean("CAN_REPLY", true);
    }

}
