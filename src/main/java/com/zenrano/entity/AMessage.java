/*
 * Holds the fields of one chat message row: text, date strings, sender and recipient names and
 * ids, unread count, photo and contact id. It also offers static helpers that work on the local
 * "messages" SQLite table and on bitmaps. Each database helper gets the shared database from
 * DatabaseManager and releases it with closeDatabase once done, so opens and closes stay paired.
 * Queries are narrowed by the login type and chat id read from PrefsStore, and by the clause that
 * AppUtils.appendEventClause adds. The Entity overrides return null or false, so the Entity
 * contract gets no key, value or selection from a message.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.helpers.Placeholder;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AMessage extends Entity implements Serializable, Cloneable {

	private static final long serialVersionUID = 7112057067413206560L;
	private String _id;
	private String message;
	private String date;
	private String firstname;
	private String lastname;
	private int unreadCount;
	private String toName;
	private String to_id;
    private String profilePhoto;
    public String getContactID() {
        return contactID;
    }

    public void setContactID(String contactID) {
        this.contactID = contactID;
    }

    private String contactID;
	private boolean device;
    private Date messageDate;
	/**
	 * Returns null, so code that keys entities through the Entity contract gets no key for a
	 * message; getValue below does the same.
	 */
	@Override
	public String getKey() {
		return null;
	}

	@Override
	public String getValue() {
		return null;
	}

	@Override
	public boolean getSelected() {
		return false;
	}

	/**
	 * Ignores the argument; getSelected always reports false.
	 */
	@Override
	public void setSelected(boolean selected) {

	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int count) {
		this.unreadCount = count;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getTo_id() {
		return to_id;
	}

	public void setTo_id(String to_id) {
		this.to_id = to_id;
	}

	public String getProfilePhoto() {
		return profilePhoto;
	}

	public void setProfilePhoto(String profilePhoto) {
		this.profilePhoto = profilePhoto;
	}

	public boolean isDevice() {
		return device;
	}

	public void setDevice(boolean device) {
		this.device = device;
	}

	public Date getMessageDate() {
		return messageDate;
	}

	public void setMessageDate(Date messageDate) {
		this.messageDate = messageDate;
	}


	/**
	 * Soft-deletes messages rather than removing them: every row of the current login type,
	 * further narrowed by appendEventClause, gets deleted set to "1". It always returns true, even
	 * when no row matched.
	 */
	public static boolean clearDeviceMessages(Context act) {

		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		ContentValues cv = new ContentValues();
		// getNewMsgCount counts only rows with deleted=0, so rows marked here drop out of the
		// unread count.
		cv.put("deleted", "1");
		PrefsStore store = new PrefsStore(act);
		String userType = store.getCurrentLoginType();
		StringBuilder sBuilder = new StringBuilder("user_type='"+ userType+"'");
		// appendEventClause adds its condition to the user_type filter, and the builder's result
		// becomes the whereClause of the update; no selection args are passed.
		database.update("messages", cv, AppUtils.appendEventClause(sBuilder, new PrefsStore(act)), null);

		// Balances the openDatabase call at the top of this method.
		DatabaseManager.getInstance().closeDatabase();

		// Sent after the update, so any receiver registered for this action sees counts that
		// already exclude the cleared rows.
		Intent broadCastIntent = new Intent().setAction("com.iss.action.NEW_MSG_COUNT");
		act.sendBroadcast(broadCastIntent);

		return true;
	}


	/**
	 * Formats the current time in the default time zone with fixed-width, zero-padded fields on a
	 * 24-hour clock, so two such strings compare as text in time order.
	 */
	public static String getNewMessageDate() {
		SimpleDateFormat crunchifyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return crunchifyFormat.format(System.currentTimeMillis());
	}

	/**
	 * Counts messages addressed to the current chat id with read_status 1, for the current login
	 * type, not soft-deleted, plus the event clause. Returns 0 when the query throws, because the
	 * exception is caught and count keeps its start value.
	 */
	public static int getNewMsgCount( Context context) {
        int count = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            Cursor cursor = null;
            String getUnReadMessageQuery;

                getUnReadMessageQuery ="select count(read_status) from messages where "
                        + "to_id='" + new PrefsStore(context).getChatId() + "' AND "
                        + "read_status=1 AND user_type=\""
                        +new PrefsStore(context).getCurrentLoginType()+"\" and deleted=0";

            String query = AppUtils.appendEventClause(new StringBuilder(getUnReadMessageQuery),
                    new PrefsStore(context));
            cursor = database.rawQuery(query, null);
            // COUNT returns a single row even when no message matches (its value is then 0), so
            // the row is read as a string and parsed.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                count = Integer.parseInt(cursor.getString(0));
            }

            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when the query throws, so the database reference taken above is always
            // released.
            DatabaseManager.getInstance().closeDatabase();
        }
        return count;
	}

    /**
     * Returns a copy of the bitmap with rounded corners of radius 10 px. It draws an opaque
     * rounded rectangle on a transparent canvas of the same size, then draws the source with
     * SRC_IN, so only source pixels inside the rounded shape survive and the corners stay
     * transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Under SRC_IN only the alpha of this mask colour matters, and here it is fully opaque.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(),bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 10;

        paint.setAntiAlias(true);
        // Clears the new canvas to transparent so that pixels outside the rounded rectangle keep
        // alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        // The input bitmap is recycled here, so callers must not draw or read the bitmap they
        // passed in after this call.
        bitmap.recycle();
        Placeholder.placeholder();
        return output;
    }

    /**
     * Returns the largest last_updated_on among messages addressed to the current chat id, or null
     * when no row matches (MAX over no rows gives NULL) or when the query throws. Unlike
     * getNewMsgCount, it does not filter by login type or deleted, and SQLite compares these
     * values as text.
     */
    public static String getLastUpdatedDate(Context context) {
        String maxDate = null;
        PrefsStore store = new PrefsStore(context);
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            String query;
            query = "SELECT MAX(last_updated_on) AS max_date" + " FROM messages"
                    + " WHERE to_id='" + store.getChatId() + "'";

            Cursor cursor = database.rawQuery(query, null);
            if(cursor.moveToFirst()){
                maxDate = cursor.getString(cursor.getColumnIndex("max_date"));
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return maxDate;

	}

}
