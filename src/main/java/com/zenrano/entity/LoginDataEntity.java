/*
 * Holds one row of the SQLite login table in memory and moves it between the database and the app.
 * The constructors load a row through parseCursor, which copies every column into a field.
 * getContentValues turns the fields back into a column map, and insertIntoDb and both updateIntoDb
 * variants write that map. The username, password and device admin credentials stay as AesCipher
 * ciphertext in both the fields and the columns: their setters encrypt and their getters decrypt,
 * so a row for a given username is found by decrypting and comparing each row in turn rather than
 * by a WHERE clause. authFlag and authentication_password are neither read nor written by these
 * methods, so they exist only in memory.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.AesCipher;
import com.zenrano.util.AppUtils;
import com.zenrano.models.BaseModel;

import java.io.Serializable;

public class LoginDataEntity extends BaseModel implements Serializable {

    /**
     * Filled straight from the approved_app_version column by parseCursor and written back
     * unchanged by getContentValues.
     */
    public String approved_app_version;
    public int can_use_advance_editor;
    /**
     * username, password, device_admin_username and device_admin_pass hold ciphertext; every other
     * string here holds the column text, or the decimal form of an integer column.
     */
    private String username, password, stadium_id, device_permission, location, section,
            row_seat, video, photo, audio, note, signature, admin_device_detail, device_clear_message_task, auto_approve_inc,
            device_type, device_status, device_auto_approve, device_server_id, device_name, access_token, facility,
            chat_with_device_operator, chat_with_device_admin, chat_with_web_operator, chat_from_web_to_device,
            device_admin_username, device_admin_pass, date_format, time_format, authFlag, authentication_password,device_24_7_event_mode,device_event_mode
            ,location_section_mapping,disclaimer,inc_signature_disclaimer,medical_details_disclaimer,police_details_disclaimer,witness_details_disclaimer;

    /**
     * These flags start at 0, so an entity built with the no-argument constructor writes 0 for
     * each of them unless a setter changes it.
     */
    private int device_can_create_request = 0, device_can_create_incident = 0, device_auto_approve_request = 0, auto_approve_requests = 0, grab_and_go = 0,can_view_incident = 0,can_view_request = 0;

    /**
     * Builds an empty entity: strings stay null and ints stay 0 until setters fill them, typically
     * before insertIntoDb.
     */
    public LoginDataEntity() {

    }

    /**
     * Loads the row whose decrypted username equals the argument, but only when AppUtils.hasValue
     * accepts it; otherwise, or when no row matches, the fields keep their defaults.
     */
    public LoginDataEntity(String username) {
        if (AppUtils.hasValue(username))
            loadData(username);
    }

    /**
     * Loads the first row whose column key equals value; if AppUtils.hasValue rejects the key, no
     * query runs.
     */
    public LoginDataEntity(String key, String value) {
        if (AppUtils.hasValue(key))
            loadData(key, value);
    }

    /**
     * Scans the whole login table, because the stored usernames are ciphertext and cannot be
     * matched in SQL.
     */
    private void loadData(String field_value) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            cursor = db.rawQuery("SELECT * FROM login", null);
            // On an empty table moveToFirst returns false, so nothing is parsed and every field
            // keeps its default.
            if (cursor.moveToFirst()) {
                do {
                    // stored usernames are encrypted, so compare the decrypted value
                    if (AesCipher.decrypt(cursor.getString(cursor.getColumnIndex("username"))).equals(field_value)) {
                        // The loop does not stop at a match, so later matching rows overwrite
                        // earlier ones: if two rows both decrypt to "ops1", the fields end up
                        // holding the second row.
                        parseCursor(cursor);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure while reading is printed and swallowed, which can leave the entity partly
            // filled.
            e.printStackTrace();
        } finally {
            // The finally block runs even after a caught exception, so the cursor and the database
            // are released on that path too.
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    private void loadData(String key, String value) {
        // key is spliced into the SQL as the column name, so it must be an exact column of login;
        // only value is bound as a parameter. For example, key "device_server_id" and value "42"
        // produce WHERE device_server_id=? with 42 bound.
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("SELECT * FROM login WHERE " + key + "=?", new String[]{value});
        // Only the first returned row is parsed, even when several rows match.
        if (cursor.moveToFirst()) {
            parseCursor(cursor);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Expects a cursor already positioned on a login row, and every named column must exist in
     * that table; a null cursor leaves the fields untouched.
     */
    private void parseCursor(Cursor cursor) {
        if (null != cursor) {
            // credentials are kept exactly as stored (already encrypted)
            username = cursor.getString(cursor.getColumnIndex("username"));
            password = cursor.getString(cursor.getColumnIndex("password"));
            // The integer column is kept as its decimal string: a stored 7 becomes "7", and
            // getContentValues writes that same string back.
            stadium_id = String.valueOf(cursor.getInt(cursor.getColumnIndex("stadium_id")));
            setDevice_permission(cursor.getString(cursor.getColumnIndex("device_permission")));
            setLocation(cursor.getString(cursor.getColumnIndex("location")));
            setSection(cursor.getString(cursor.getColumnIndex("section")));
            setRow_seat(cursor.getString(cursor.getColumnIndex("row_seat")));
            // The media and permission flags are read as ints and stored as strings, so a stored 1
            // reads back through getVideo as "1".
            setVideo(String.valueOf(cursor.getInt(cursor.getColumnIndex("video"))));
            setPhoto(String.valueOf(cursor.getInt(cursor.getColumnIndex("photo"))));
            setAudio(String.valueOf(cursor.getInt(cursor.getColumnIndex("audio"))));
            setNote(String.valueOf(cursor.getInt(cursor.getColumnIndex("note"))));
            setSignature(String.valueOf(cursor.getInt(cursor.getColumnIndex("signature"))));
            setAdmin_device_detail(String.valueOf(cursor.getInt(cursor.getColumnIndex("admin_device_detail"))));
            setAuto_approve_inc(String.valueOf(cursor.getInt(cursor.getColumnIndex("auto_approve_inc"))));
            setDevice_type(cursor.getString(cursor.getColumnIndex("device_type")));
            setDevice_status(String.valueOf(cursor.getInt(cursor.getColumnIndex("device_status"))));
            setDevice_auto_approve(String.valueOf(cursor.getInt(cursor.getColumnIndex("device_auto_approve"))));
            setDevice_server_id(cursor.getString(cursor.getColumnIndex("device_server_id")));
            setDevice_name(cursor.getString(cursor.getColumnIndex("device_name")));
            setAccess_token(cursor.getString(cursor.getColumnIndex("access_token")));
            // The column is named facilities while the field is facility; getContentValues uses
            // the same mapping.
            setFacility(cursor.getString(cursor.getColumnIndex("facilities")));
            setDevice_clear_message_task(String.valueOf(cursor.getInt(cursor.getColumnIndex("device_clear_message_task"))));
            setChat_with_device_operator(String.valueOf(cursor.getInt(cursor.getColumnIndex("chat_with_device_operator"))));
            setChat_with_device_admin(String.valueOf(cursor.getInt(cursor.getColumnIndex("chat_with_device_admin"))));
            setChat_with_web_operator(String.valueOf(cursor.getInt(cursor.getColumnIndex("chat_with_web_operator"))));
            setChat_from_web_to_device(String.valueOf(cursor.getInt(cursor.getColumnIndex("chat_from_web_to_device"))));
            // The device admin credentials stay as ciphertext here; getDeviceAdmin and
            // getDevicePass decrypt them when asked.
            device_admin_username = cursor.getString(cursor.getColumnIndex("device_admin_username"));
            device_admin_pass = cursor.getString(cursor.getColumnIndex("device_admin_pass"));
            setDate_format(cursor.getString(cursor.getColumnIndex("date_format")));
            setTime_format(cursor.getString(cursor.getColumnIndex("time_format")));
            // These flags stay ints, unlike the string flags above, and getContentValues writes
            // them back as ints.
            setDevice_can_create_incident(cursor.getInt(cursor.getColumnIndex("device_can_create_incident")));
            setDevice_can_create_request(cursor.getInt(cursor.getColumnIndex("device_can_create_request")));
            setDevice_auto_approve_request(cursor.getInt(cursor.getColumnIndex("device_auto_approve_request")));
            setAuto_approve_requests(cursor.getInt(cursor.getColumnIndex("auto_approve_requests")));
            setCan_view_incident(cursor.getInt(cursor.getColumnIndex("can_view_incident")));
            setCan_view_request(cursor.getInt(cursor.getColumnIndex("can_view_request")));
            setGrab_and_go(cursor.getInt(cursor.getColumnIndex("grab_and_go")));
            approved_app_version = cursor.getString(cursor.getColumnIndex("approved_app_version"));
            // can_use_advance_editor is a public field and is assigned directly without a setter.
            can_use_advance_editor = cursor.getInt(cursor.getColumnIndex("can_use_advance_editor"));
            // Both event-mode columns follow the int-to-string pattern, so a stored 0 becomes "0".
            setDevice_24_7_event_mode(String.valueOf(cursor.getInt(cursor.getColumnIndex("device_24_7_event_mode"))));
            setDevice_event_mode(String.valueOf(cursor.getInt(cursor.getColumnIndex("device_event_mode"))));
            // Read as stored, so a NULL column stays null here.
            setLocation_section_mapping(cursor.getString(cursor.getColumnIndex("location_section_mapping")));
            setDisclaimer(cursor.getString(cursor.getColumnIndex("disclaimer")));
            setInc_signature_disclaimer(cursor.getString(cursor.getColumnIndex("inc_signature_disclaimer")));
            setMedical_details_disclaimer(cursor.getString(cursor.getColumnIndex("medical_details_disclaimer")));
            setPolice_details_disclaimer(cursor.getString(cursor.getColumnIndex("police_details_disclaimer")));
            setWitness_details_disclaimer(cursor.getString(cursor.getColumnIndex("witness_details_disclaimer")));
        }
    }

    @Override
    public ContentValues getContentValues() {
        // Every column that parseCursor reads is written back under the same name, so a load
        // followed by an update keeps a row intact. authFlag and authentication_password are not
        // included.
        final ContentValues values = new ContentValues();
        // username and password go in as the ciphertext the fields already hold, so the table
        // never receives plaintext from these fields.
        values.put("username", username);
        values.put("password", password);
        // stadium_id is written as the string it was read into, not converted back to an int.
        values.put("stadium_id", stadium_id);
        values.put("device_permission", device_permission);
        values.put("location", location);
        values.put("section", section);
        values.put("row_seat", row_seat);
        values.put("audio", audio);
        values.put("video", video);
        values.put("photo", photo);
        values.put("note", note);
        values.put("signature", signature);
        values.put("admin_device_detail", admin_device_detail);
        values.put("device_clear_message_task", device_clear_message_task);
        values.put("auto_approve_inc", auto_approve_inc);
        values.put("device_auto_approve", device_auto_approve);
        values.put("device_server_id", device_server_id);
        values.put("device_name", device_name);
        values.put("access_token", access_token);
        // The facility field goes to the facilities column, mirroring parseCursor.
        values.put("facilities", facility);
        values.put("device_type", device_type);
        values.put("device_status", device_status);

        //chat permissions
        values.put("chat_with_device_operator", chat_with_device_operator);
        values.put("chat_with_device_admin", chat_with_device_admin);
        values.put("chat_with_web_operator", chat_with_web_operator);
        values.put("chat_from_web_to_device", chat_from_web_to_device);

        // The device admin fields are written as ciphertext, matching what parseCursor reads.
        values.put("device_admin_username", device_admin_username);
        values.put("device_admin_pass", device_admin_pass);

        values.put("date_format", date_format);
        values.put("time_format", time_format);

        // The int flags are written as ints; on a fresh entity each is 0.
        values.put("device_can_create_request", device_can_create_request);
        values.put("device_can_create_incident", device_can_create_incident);
        values.put("device_auto_approve_request", device_auto_approve_request);
        values.put("auto_approve_requests", auto_approve_requests);
        values.put("grab_and_go", grab_and_go);
        values.put("can_view_incident", can_view_incident);
        values.put("can_view_request", can_view_request);

        values.put("can_use_advance_editor", can_use_advance_editor);
        // approved_app_version may be null here, and a null is put as a NULL column value.
        values.put("approved_app_version", approved_app_version);

        values.put("device_24_7_event_mode", device_24_7_event_mode);
        values.put("device_event_mode", device_event_mode);
        values.put("location_section_mapping", location_section_mapping);
        values.put("disclaimer", disclaimer);
        values.put("inc_signature_disclaimer", inc_signature_disclaimer);
        values.put("medical_details_disclaimer", medical_details_disclaimer);
        values.put("police_details_disclaimer", police_details_disclaimer);
        // The disclaimer texts are written exactly as held, so null values read earlier are
        // written back as NULL.
        values.put("witness_details_disclaimer", witness_details_disclaimer);


        return values;
    }

    @Override
    public String getKey() {
        // This entity supplies no key for BaseModel and returns null.
        return null;
    }

    @Override
    public String getValue() {
        // It also supplies no display value and returns null.
        return null;
    }

    @Override
    public boolean getSelected() {
        // Selection is not tracked: this always reports false, and setSelected below stores
        // nothing.
        return false;
    }

    @Override
    public void setSelected(boolean selected) {

    }

    public String getDevice_24_7_event_mode() {
        return device_24_7_event_mode;
    }

    public void setDevice_24_7_event_mode(String device_24_7_event_mode) {
        this.device_24_7_event_mode = device_24_7_event_mode;
    }

    public String getDevice_event_mode() {
        return device_event_mode;
    }

    public void setDevice_event_mode(String device_event_mode) {
        this.device_event_mode = device_event_mode;
    }

    public int getCan_view_incident() {
        return can_view_incident;
    }

    public void setCan_view_incident(int can_view_incident) {
        this.can_view_incident = can_view_incident;
    }

    public int getCan_view_request() {
        return can_view_request;
    }

    public void setCan_view_request(int can_view_request) {
        this.can_view_request = can_view_request;
    }

    public int getGrab_and_go() {
        return grab_and_go;
    }

    public void setGrab_and_go(int grab_and_go) {
        this.grab_and_go = grab_and_go;
    }

    public int getAuto_approve_requests() {
        return auto_approve_requests;
    }

    public void setAuto_approve_requests(int auto_approve_requests) {
        this.auto_approve_requests = auto_approve_requests;
    }

    public int getDevice_auto_approve_request() {
        return device_auto_approve_request;
    }

    public void setDevice_auto_approve_request(int device_auto_approve_request) {
        this.device_auto_approve_request = device_auto_approve_request;
    }

    /**
     * Returns the stored flag as an int, such as 0 or 1, not as a boolean.
     */
    public int isDevice_can_create_request() {
        return device_can_create_request;
    }

    public void setDevice_can_create_request(int device_can_create_request) {
        this.device_can_create_request = device_can_create_request;
    }

    public int isDevice_can_create_incident() {
        return device_can_create_incident;
    }

    public void setDevice_can_create_incident(int device_can_create_incident) {
        this.device_can_create_incident = device_can_create_incident;
    }

    /**
     * authFlag is held only in memory; none of the database methods reads or writes it.
     */
    public String getAuthFlag() {
        return authFlag;
    }

    public void setAuthFlag(String authFlag) {
        this.authFlag = authFlag;
    }

    /**
     * authentication_password is held only in memory, in plain form, with no encryption step.
     */
    public String getAuthentication_password() {
        return authentication_password;
    }

    public void setAuthentication_password(String authentication_password) {
        this.authentication_password = authentication_password;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    /**
     * Decrypts the stored ciphertext. A null field yields "" rather than null, so updateIntoDb can
     * call equals on the result without checking for null.
     */
    public String getUsername() {
        if (username != null)
            return AesCipher.decrypt(username);
        else
            return "";
    }

    /**
     * Encrypts before storing, so the field always holds ciphertext, whether it was set here or
     * loaded by parseCursor.
     */
    public void setUsername(String username) {
        this.username = AesCipher.encrypt(username);
    }

    /**
     * Encrypts the password. No getter reads it back, so it leaves this entity only through
     * getContentValues.
     */
    public void setPassword(String password) {
        this.password = AesCipher.encrypt(password);
    }

    /**
     * The id is kept as a string because parseCursor converts the integer column.
     */
    public String getStadium_id() {
        return stadium_id;
    }

    public void setStadium_id(String stadium_id) {
        this.stadium_id = stadium_id;
    }

    public String getDevice_permission() {
        return device_permission;
    }

    public void setDevice_permission(String device_permission) {
        this.device_permission = device_permission;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getRow_seat() {
        return row_seat;
    }

    public void setRow_seat(String row_seat) {
        this.row_seat = row_seat;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getAuto_approve_inc() {
        return auto_approve_inc;
    }

    public void setAuto_approve_inc(String auto_approve_inc) {
        this.auto_approve_inc = auto_approve_inc;
    }


    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getDevice_status() {
        return device_status;
    }

    public void setDevice_status(String device_status) {
        this.device_status = device_status;
    }

    public String getDevice_auto_approve() {
        return device_auto_approve;
    }

    public void setDevice_auto_approve(String device_auto_approve) {
        this.device_auto_approve = device_auto_approve;
    }

    public String getDevice_server_id() {
        return device_server_id;
    }

    public void setDevice_server_id(String device_server_id) {
        this.device_server_id = device_server_id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getFacility() {
        return facility;
    }

    public void setFacility(String facility) {
        this.facility = facility;
    }

    public String getDevice_clear_message_task() {
        return device_clear_message_task;
    }

    public void setDevice_clear_message_task(String device_clear_message_task) {
        this.device_clear_message_task = device_clear_message_task;
    }

    public String getChat_with_device_operator() {
        return chat_with_device_operator;
    }

    public void setChat_with_device_operator(String chat_with_device_operator) {
        this.chat_with_device_operator = chat_with_device_operator;
    }

    public String getChat_with_device_admin() {
        return chat_with_device_admin;
    }

    public void setChat_with_device_admin(String chat_with_device_admin) {
        this.chat_with_device_admin = chat_with_device_admin;
    }

    public String getChat_with_web_operator() {
        return chat_with_web_operator;
    }

    public void setChat_with_web_operator(String chat_with_web_operator) {
        this.chat_with_web_operator = chat_with_web_operator;
    }

    public String getChat_from_web_to_device() {
        return chat_from_web_to_device;
    }

    public void setChat_from_web_to_device(String chat_from_web_to_device) {
        this.chat_from_web_to_device = chat_from_web_to_device;
    }

    /**
     * Passes the stored ciphertext straight to AesCipher.decrypt; unlike getUsername, it
     * substitutes nothing for a null field.
     */
    public String getDeviceAdmin() {
        return AesCipher.decrypt(device_admin_username);
    }

    /**
     * Encrypts the admin username before storing it, in the same way as setUsername.
     */
    public void setDeviceAdmin(String device_admin_username) {
        this.device_admin_username = AesCipher.encrypt(device_admin_username);
    }

    public String getDevicePass() {
        return AesCipher.decrypt(device_admin_pass);
    }

    /**
     * Encrypts the admin password before storing it, so the field never holds plain text.
     */
    public void setDevicePass(String device_admin_pass) {
        this.device_admin_pass = AesCipher.encrypt(device_admin_pass);
    }

    public String getDate_format() {
        return date_format;
    }

    public void setDate_format(String date_format) {
        this.date_format = date_format;
    }

    public String getTime_format() {
        return time_format;
    }

    public void setTime_format(String time_format) {
        this.time_format = time_format;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getAdmin_device_detail() {
        return admin_device_detail;
    }

    public void setAdmin_device_detail(String admin_device_detail) {
        this.admin_device_detail = admin_device_detail;
    }

    @Override
    public int updateIntoDb() {
        int rows_affected = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM login", null);
        if (cursor.moveToFirst()) {
            do {
                // Each stored username is decrypted and compared with the entity's decrypted
                // username, since ciphertext cannot be compared in the query.
                if (AesCipher.decrypt(cursor.getString(cursor.getColumnIndex("username"))).equals(getUsername())) {
                    // The row's own stored username text is bound as the WHERE argument, so the
                    // clause matches the scanned row exactly, whatever ciphertext the entity
                    // itself holds.
                    rows_affected = database.update("login", getContentValues(), "username=?", new String[]{cursor.getString(cursor.getColumnIndex("username"))});
                    // Only the first matching row is updated; the scan then stops.
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return rows_affected;
    }

    @Override
    public int updateIntoDb(String field) {
        // field is used as the whole WHERE clause with no bound arguments, so it must carry its
        // own values, such as "stadium_id=3"; a null field makes SQLiteDatabase.update change
        // every row.
        int rows = DatabaseManager.getInstance().openDatabase().update("login", getContentValues(), field, null);
        DatabaseManager.getInstance().closeDatabase();
        return rows;
    }

    @Override
    public long insertIntoDb() {
        // insertOrThrow throws SQLException on failure instead of returning -1, so a returned id
        // is always a real row id.
        long id = DatabaseManager.getInstance().openDatabase().insertOrThrow("login", null, getContentValues());
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * Returns null when the column was NULL, because parseCursor reads it with getString.
     */
    public String getLocation_section_mapping() {
        return location_section_mapping;
    }

    public void setLocation_section_mapping(String location_section_mapping) {
        this.location_section_mapping = location_section_mapping;
    }

    /**
     * The disclaimer getters return the stored text unchanged, and each one may be null.
     */
    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public String getInc_signature_disclaimer() {
        return inc_signature_disclaimer;
    }

    public void setInc_signature_disclaimer(String inc_signature_disclaimer) {
        this.inc_signature_disclaimer = inc_signature_disclaimer;
    }

    public String getMedical_details_disclaimer() {
        return medical_details_disclaimer;
    }

    public void setMedical_details_disclaimer(String medical_details_disclaimer) {
        this.medical_details_disclaimer = medical_details_disclaimer;
    }

    public String getPolice_details_disclaimer() {
        return police_details_disclaimer;
    }

    public void setPolice_details_disclaimer(String police_details_disclaimer) {
        this.police_details_disclaimer = police_details_disclaimer;
    }

    /**
     * Read from and written to the witness_details_disclaimer column under the same name.
     */
    public String getWitness_details_disclaimer() {
        return witness_details_disclaimer;
    }

    public void setWitness_details_disclaimer(String witness_details_disclaimer) {
        this.witness_details_disclaimer = witness_details_disclaimer;
    }
}
