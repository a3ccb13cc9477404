/*
 * Wraps one row of the push_notifications table as a serializable entity. The id constructor loads
 * a single row through getMessageDetails. getAllPushMessages runs a query supplied by the caller
 * and builds one object per row. updateMessage writes the values from getContentValues back to the
 * row matching _id. Each database method opens the shared database through DatabaseManager and
 * calls closeDatabase after its work. The extra_param column holds JSON text, which is parsed into
 * a JSONObject on reading and turned back into text on writing and on serialization.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class APushNoticationMessage extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;
    private int _id;
    private int accountId;
    private int toId;
    private int messageType;
    private String toName;
    private String message;
    /**
     * Marked transient so default serialization skips it; writeObject and readObject carry it as
     * its JSON text instead.
     */
    private transient JSONObject extraParams;
    private int badge;
    private int sound;
    /**
     * Read from and written to the is_sceen column.
     */
    private int isSeen;
    private int isSync;
    private int fromGroupManager;
    private String messageReadDateTime;

    public APushNoticationMessage() {
        fromGroupManager = 0;
    }

    /**
     * Loads the row whose _id equals id; if no row matches, every field keeps its Java default (0
     * or null).
     */
    public APushNoticationMessage(long id) {
        getMessageDetails(id);
    }

    /**
     * The order here must match readObject: the non-transient fields come first, then the extras
     * as a String, or null when there are none.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(extraParams == null ? null : extraParams.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String extra = (String) in.readObject();
        try {
            // A null string restores null extras; text that fails to parse becomes an
            // InvalidObjectException, so deserialization fails instead of yielding a half-filled
            // object.
            extraParams = extra == null ? null : new JSONObject(extra);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    private void getMessageDetails(long id) {
        Cursor cursor = null;
        try {
            // The numeric id is concatenated directly into the WHERE clause.
            cursor = DatabaseManager.getInstance().openDatabase()
                    .rawQuery("Select * FROM push_notifications WHERE _id=" + id, null);
            if (cursor.moveToFirst()) {
                _id = cursor.getInt(cursor.getColumnIndex("_id"));
                accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
                toId = cursor.getInt(cursor.getColumnIndex("to_id"));
                messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
                toName = cursor.getString(cursor.getColumnIndex("to_name"));
                message = cursor.getString(cursor.getColumnIndex("message"));
                String extraParam = cursor.getString(cursor.getColumnIndex("extra_param"));
                // If this parse throws, the catch below only prints it, and badge, sound, isSeen,
                // fromGroupManager and isSync keep their defaults.
                extraParams = new JSONObject(extraParam);
                badge = cursor.getInt(cursor.getColumnIndex("badge"));
                sound = cursor.getInt(cursor.getColumnIndex("sound"));
                isSeen = cursor.getInt(cursor.getColumnIndex("is_sceen"));
                fromGroupManager = cursor.getInt(cursor.getColumnIndex("from_group_manager"));
                isSync = cursor.getInt(cursor.getColumnIndex("is_sync"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Builds the column values that updateMessage writes; _id is not included, so the row key is
     * never changed. extraParams must be non-null, because its text form is taken here.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("to_id", toId);
        values.put("message_type", messageType);
        values.put("to_name", toName);
        values.put("message", message);
        values.put("extra_param", extraParams.toString());
        values.put("badge", badge);
        values.put("sound", sound);
        values.put("is_sceen", isSeen);
        values.put("is_sync", isSync);

        return values;
    }

    /**
     * Uses no state of this instance; sql must return every column read below. Any exception stops
     * the loop, and the rows gathered so far are still returned. For example, if the third row's
     * extra_param fails to parse, the list holds the first two.
     */
    public ArrayList<APushNoticationMessage> getAllPushMessages(String sql) {
        ArrayList<APushNoticationMessage> smsList = new ArrayList<APushNoticationMessage>();
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getInstance().openDatabase().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    APushNoticationMessage smsModel = new APushNoticationMessage();
                    smsModel.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
                    smsModel.setAccountId(cursor.getInt(cursor.getColumnIndex("account_id")));
                    smsModel.setToId(cursor.getInt(cursor.getColumnIndex("to_id")));
                    smsModel.setMessageType(cursor.getInt(cursor.getColumnIndex("message_type")));
                    smsModel.setToName(cursor.getString(cursor.getColumnIndex("to_name")));
                    String extaParam = cursor.getString(cursor.getColumnIndex("extra_param"));
                    JSONObject extraJSON = new JSONObject(extaParam);
                    smsModel.setExtraParams(extraJSON);
                    smsModel.setBadge(cursor.getInt(cursor.getColumnIndex("badge")));
                    smsModel.setSound(cursor.getInt(cursor.getColumnIndex("sound")));
                    smsModel.setIsSeen(cursor.getInt(cursor.getColumnIndex("is_sceen")));
                    smsModel.setFromGroupManager(cursor.getInt(cursor.getColumnIndex("from_group_manager")));
                    smsModel.setMessageReadDateTime(cursor.getString(cursor.getColumnIndex("message_read_date_time")));
                    smsList.add(smsModel);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return smsList;
    }

    /**
     * Returns the number of rows changed. When _id is 0, which is the value for an object never
     * loaded or assigned an id, the database is not touched and the method returns 0.
     */
    public int updateMessage() {
        int count = 0;
        if (_id != 0) {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            count = database.update("push_notifications", getContentValues(), "_id=" + _id, null);
            DatabaseManager.getInstance().closeDatabase();
        }
        return count;
    }

    public String getMessageReadDateTime() {
        return messageReadDateTime;
    }

    public void setMessageReadDateTime(String messageReadDateTime) {
        this.messageReadDateTime = messageReadDateTime;
    }

    public int isFromGroupManager() {
        return fromGroupManager;
    }

    public int getFromGroupManager() {
        return fromGroupManager;
    }

    public void setFromGroupManager(int fromGroupManager) {
        this.fromGroupManager = fromGroupManager;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    /**
     * Returns the int id as decimal text; for example, 42 becomes "42".
     */
    @Override
    public String getKey() {
        return _id + "";
    }

    @Override
    public String getValue() {
        return message;
    }

    /**
     * Selection is not tracked for this type: this always returns false, and setSelected ignores
     * its argument.
     */
    @Override
    public boolean getSelected() {
        return false;
    }

    @Override
    public void setSelected(boolean selected) {

    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getToId() {
        return toId;
    }

    public void setToId(int toId) {
        this.toId = toId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getToName() {
        return toName;
    }

    /**
     * Sets the same field as setToName.
     */
    public void setToNameId(String toName) {
        this.toName = toName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(JSONObject extraParams) {
        this.extraParams = extraParams;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public int getSound() {
        return sound;
    }

    public void setSound(int sound) {
        this.sound = sound;
    }

    public int getIsSeen() {
        return isSeen;
    }

    public void setIsSeen(int isSeen) {
        this.isSeen = isSeen;
    }

    public int getIsSync() {
        return isSync;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
    }
}
