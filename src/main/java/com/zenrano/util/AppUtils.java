/*
 * Static helpers used across the app for date and time strings in yyyy-MM-dd and yyyy-MM-dd
 * HH:mm:ss form, MIME-type lookup, device, network and sound checks, bitmap and file handling, and
 * Android notification channel setup. The database helpers open the shared DatabaseManager
 * database, run one query or update, and then call closeDatabase. Several of them scan the login
 * table for the row whose username, after AesCipher.decrypt, equals the user name kept in
 * PrefsStore. The last-updated helpers compare a table's newest last_updated_on with a timestamp
 * kept in PrefsStore and write the merged value back. Some results are also written to shared
 * static fields, SharedCounter.count and AppConstants.requestLastUpdatedOn, which other code reads
 * without calling these methods again.
 */
package com.zenrano.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenrano.config.AppConstants;
import com.zenrano.config.SharedCounter;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.helpers.Placeholder;
import com.zenrano.imsapp.R;
import com.zenrano.items.MessageDialog2;
import com.zenrano.prefs.PrefsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static except isMarshmallowOrLater and hideKeyboard, which need an instance of
 * this class.
 */
public class AppUtils {
    /**
     * Switch read by isOnlineAllowed. Setting it to false makes that method report offline even
     * when a network is up, for every caller in the process.
     */
    public static boolean enabled = true;
   /**
    * Parses a yyyy-MM-dd string in the US locale and the default time zone, which gives midnight
    * of that day. Any failure, including a null or badly shaped input, is printed and the current
    * date and time is returned, so a caller cannot tell a bad input from a real result.
    */
   public static Date parseDate(String date){

        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        } catch (Exception e){
            e.printStackTrace();
        }
        return new Date();
    }
    /**
     * Counts the rows of tableName. The name is joined into the SQL text, so it must be a bare
     * table name. The cursor is closed and the database released on each of the three return
     * paths.
     */
    public static boolean isTableEmpty(String tableName){

        SQLiteDatabase db= DatabaseManager.getInstance().openDatabase();
        Cursor c=db.rawQuery("select count(*) from "+tableName,null);
        // count(*) always yields exactly one row, so this branch is the normal path. The final
        // return false is reached only if that row cannot be read.
        if(c.moveToFirst()){
            int count= c.getInt(0);
            if(0==count){
                c.close();
                DatabaseManager.getInstance().closeDatabase();
                return true;
            }
            else{
                c.close();
                DatabaseManager.getInstance().closeDatabase();
                return false;
            }

        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return false;
    }


    /**
     * Returns a MIME type for the file at path, but only when some installed app can open the file
     * with that type. In every other case it returns null, and that includes a null path, because
     * the exception is caught below.
     */
    public static String getMimeType(String path,Context context) {
        try{
            // Takes the text after the last dot. When there is no dot, lastIndexOf gives -1, so
            // the whole path becomes the extension. For example, "/x/notes" yields "/x/notes".
            String extension = path.substring(path.lastIndexOf(".") + 1);
            if (extension != null) {
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if(TextUtils.isEmpty(type)) {
                    // Falls back to the local table. An unknown extension comes back unchanged,
                    // for example "abc" gives "abc", and that string is then tested as the type.
                    type =  mimeFromExtension(extension);
                }

                // The type is passed to canOpenFile together with the full path. When no activity
                // resolves the intent, execution falls through to the null return.
                if(canOpenFile(context,type,path))
                    return type;

            }
            return null;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Case-insensitive table that maps Office, PDF, XML and plain-text extensions to MIME types,
     * for use when MimeTypeMap has no entry. Template extensions share the type of their main
     * format, for example dot gives msword and xlt gives vnd.ms-excel. Any extension not listed,
     * including "" or null, is returned exactly as passed in.
     */
    public static String mimeFromExtension(String extension) {
        String mimeType;

        if ("doc".equalsIgnoreCase(extension))
        {
            mimeType = "application/msword";
        }
        else if ("dot".equalsIgnoreCase(extension))
        {
            mimeType = "application/msword";
        }
        else if ("docx".equalsIgnoreCase(extension))
        {
            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        else if ("docm".equalsIgnoreCase(extension))
        {
            mimeType = "application/vnd.ms-word.document.macroEnabled.12";
        }
        else if ("dotx".equalsIgnoreCase(extension))
        {
            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
        }
        else if ("dotm".equalsIgnoreCase(extension))
        {
            mimeType = "application/vnd.ms-word.template.macroEnabled.12";
        }
        else if ("pptx".equalsIgnoreCase(extension))
        {
            mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        else if ("pptm".equalsIgnoreCase(extension))
        {
            mimeType = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
        }
        else if ("ppt".equalsIgnoreCase(extension))
        {
            mimeType = "application/vnd.ms-powerpoint";
        }
        else if ("xlt".equalsIgnoreCase(extension))
        {
            mimeType = "application/vnd.ms-excel";
        }
        else if ("xls".equalsIgnoreCase(extension))
        {
            mimeType = "application/vnd.ms-excel";
        }
		else if ("pdf".equalsIgnoreCase(extension))
        {
            mimeType = "application/pdf";
        }
        else if ("xml".equalsIgnoreCase(extension))
        {
            mimeType = "text/xml";
        }
        else if("txt".equalsIgnoreCase(extension)) {
			mimeType = "text/plain";
		}
		else
            mimeType= extension;


        return mimeType;
    }
    public static boolean canOpenFile(Context context,String type, String fileName) {
        File file = new File(fileName);
        Intent target = new Intent("android.intent.action.VIEW");
        Uri fileUri = Uri.fromFile(file);
        target.setDataAndType(fileUri, type);
        PackageManager packageManager = context.getPackageManager();
        return target.resolveActivity(packageManager) != null;
    }
    /**
     * Adds the current-event filter to the builder, but only when PrefsStore's event filter flag
     * is "1". The builder is changed in place and its full text is returned. For event id 4 it
     * appends: AND event_id="4" AND deleted=0. The builder must already hold a WHERE clause,
     * because the appended text starts with AND.
     */
    public static String appendEventClause(StringBuilder sb,PrefsStore prefs){
        if ("1".equalsIgnoreCase(prefs.getEventFilterFlag()))
        {
            sb.append(" AND event_id=\""+prefs.getEventId()+"\" AND deleted=0");
        }

        return sb.toString();
    }
    /**
     * Works on a fresh Calendar in the default time zone and sets hour, minute and second to zero.
     * The Date passed in is left untouched.
     */
    public static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }
    /**
     * Same pattern and locale as parseDate. For that reason parseDate(formatDate(d)) gives
     * midnight of d's day.
     */
    public static String formatDate(Date date){

        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
    /**
     * Adds HTML markup after the label that draws a red superscript asterisk.
     */
    public static String appendRequiredMarker(String rawVal){
        rawVal+="<font color=RED><sup>*</sup></font>";

        return rawVal;
    }
    /**
     * Puts the same red asterisk markup in front of rawVal, followed by a closing bold tag.
     */
    public static String prependRequiredMarker(String rawVal){
        rawVal="<font color=RED><sup>*</sup></font></b>"+rawVal;
        return rawVal;
    }

    /**
     * Scales by densityDpi/160, the ratio of the screen density to the 160 dpi baseline. The
     * fraction is dropped when casting to int. For example, 10 dp at 480 dpi gives 10 × 3 = 30 px,
     * and 10.5 dp at 240 dpi gives 15.75, which becomes 15 px.
     */
    public static int dpToPx(float dp,Context context) {
        Resources r = context.getResources();
        int px = (int) (dp * (r.getDisplayMetrics().densityDpi / 160f));
        return px;
    }

    /**
     * False for null, for an empty or whitespace-only string, and for the text "null" in any case.
     * That last case covers values that were stringified from a null field.
     */
    public static boolean hasValue(String val){
        if(val==null||val.trim().length()<=0||val.equalsIgnoreCase("null")){
            return false;
        }
        else
            return true;
    }
    /**
     * Rejects the same values as hasValue, plus the all-zero date-time and the all-zero date. The
     * date-time form is matched ignoring case and the date-only form is matched exactly.
     */
    public static boolean hasValidDate(String date){
        if(date==null||date.trim().length()<=0||date.equalsIgnoreCase("null")||date.equalsIgnoreCase("0000-00-00 00:00:00")||TextUtils.equals(date,"0000-00-00")){
            return false;
        }
        else
            return true;
    }

    /**
     * Only the MessageDialog2 constructor runs here, taking message and title in that order. The
     * new object is not stored or used after that.
     */
    public static void postItem(final Context context,String title,final String message){
        MessageDialog2 dialog=new MessageDialog2(context,message,title);

    }
    /**
     * Reads Settings.Secure.ANDROID_ID through the content resolver.
     */
    public static String getAndroidId(Context context){
        return  Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

    }


    /**
     * Prefers the TelephonyManager device id and falls back to the Android id when that id is
     * null. The missing-permission lint warning is suppressed, so whether the telephony call
     * succeeds depends on the phone-state permission being granted at run time.
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context){
        TelephonyManager telephonyManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        if(null==telephonyManager.getDeviceId()){
            return getAndroidId(context);
        }
        else
            return telephonyManager.getDeviceId();
    }
    /**
     * Checks mobile first, then WiFi, using the per-type NetworkInfo lookups. It returns true on
     * the first connected network it finds. As a side effect it sets SharedCounter.count to 1 for
     * a connected result and to 0 for a disconnected one.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isMobileConnected=false,isWiFiConnected=false;
        try{
            // A null mobile NetworkInfo throws here. The empty catch swallows it, so the check
            // goes on to WiFi.
            isMobileConnected = mobile.isConnected();
            if(isMobileConnected){SharedCounter.count=1;return isMobileConnected;}

        }
        catch (Exception e){

        }
        // This line is outside the try, so any exception raised while reading the WiFi state
        // propagates to the caller and SharedCounter.count is not updated.
        isWiFiConnected=wifi.isConnected();
        if(isWiFiConnected){SharedCounter.count=1;return isWiFiConnected;}
        SharedCounter.count=0;
        return false;


    }

    /**
     * The network check runs first, so SharedCounter.count is refreshed even when enabled is
     * false.
     */
    public static boolean isOnlineAllowed(Context context) {
        return isNetworkConnected(context) && enabled;
    }
    /**
     * Writes bitmap as a PNG named notFoundPath into an Images folder and returns the absolute
     * path of the file. It returns null when the file cannot be opened for writing.
     */
    public static String saveBitmap(Bitmap bitmap, Context context,String notFoundPath) {
        boolean valid=false;
        File dir=null;
        // App-specific external storage is used when it is mounted. Otherwise the internal files
        // directory is used.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            valid=true;
        }
        if(valid){dir=context.getExternalFilesDir(null);}
        else{
            dir=context.getFilesDir();
        }
        File path = new File(dir, "Images");
        // mkdir creates only one level, and that is enough because the base directory already
        // exists. If creation fails, opening the stream throws FileNotFoundException and null is
        // returned.
        if(!path.exists())
            path.mkdir();
        File mypath;
        String savedPath = null;
        try {
            // notFoundPath is taken as a name relative to the Images folder. An existing file with
            // the same name is overwritten.
            mypath = new File(path, notFoundPath);
            FileOutputStream fos;
            fos = new FileOutputStream(mypath);
            bitmap.compress(Bitmap.CompressFormat.PNG,0 /*ignored for PNG*/, fos);
            try {
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            savedPath = mypath.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The bitmap is recycled whether or not saving succeeded, so the caller must not draw or
        // reuse it after this call.
        bitmap.recycle();
        Placeholder.placeholder();

        return savedPath;
    }
    /**
     * Returns the newest last_updated_on of tableName, or "" when there is none or an error
     * occurs. For the incidents table, the result is also merged with the incident timestamp
     * stored in PrefsStore.
     */
    public static String getLastUpdated(Context context,String tableName)
    {
        SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        String s="";

        try {
            PrefsStore prefsStore=new PrefsStore(context);
            // incidents and event_marker are matched ignoring case, while tasks is matched
            // exactly. incidents filters on its events column and the other two filter on
            // event_id, each against PrefsStore's current event id.
            if(tableName.equalsIgnoreCase("incidents")){
                cursor =db.rawQuery("SELECT MAX(last_updated_on) FROM "+tableName+" where events=?",new String[]{String.valueOf(prefsStore.getEventId())});
            }
            else if(tableName.equalsIgnoreCase("event_marker")){
                cursor =db.rawQuery("SELECT MAX(last_updated_on) FROM "+tableName+" where event_id=?",new String[]{String.valueOf(prefsStore.getEventId())});
            }
            else if(tableName.equals("tasks"))
            {
                cursor =db.rawQuery("SELECT MAX(last_updated_on) FROM "+tableName+" where event_id=?",new String[]{String.valueOf(prefsStore.getEventId())});
            }
            else{
                // Any other table gives its newest last_updated_on over all rows. The table name
                // is joined into the SQL text.
                cursor =db.rawQuery("SELECT MAX(last_updated_on) FROM "+tableName,null);
            }

            if (cursor.moveToFirst()) {
                s = cursor.getString(0);
            }
            // MAX over zero rows returns SQL NULL, which is turned into "" here.
            if(s==null){
                s="";
            }
            cursor.close();
            // When both the stored incident time and the query result are present, the later one
            // wins and is stored. For example, stored "… 10:00:00" against table "… 09:00:00"
            // returns the stored value unchanged. If the table time is equal or later, the table
            // value is returned and written to PrefsStore.
            if(tableName.equalsIgnoreCase("incidents")&&!TextUtils.isEmpty(prefsStore.getIncidentLastUpdatedDate())&&!TextUtils.isEmpty(s)){

                // Both strings must be in yyyy-MM-dd HH:mm:ss form. A parse failure goes to the
                // catch, and the query result is returned without merging.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dateOfw = sdf.parse(prefsStore.getIncidentLastUpdatedDate());
                Date dateOfOne = sdf.parse(s);
                if (dateOfw.after(dateOfOne))
                {

                    s=prefsStore.getIncidentLastUpdatedDate();
                }else
                {
                    prefsStore.setIncidentLastUpdatedDate(s);

                }

            }
            else if(tableName.equalsIgnoreCase("incidents")){
                // Reached for incidents when either value is empty. The query result is written to
                // PrefsStore as is, even when it is "".
                prefsStore.setIncidentLastUpdatedDate(s);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{

        }
        // Still runs after an exception, because the catch takes every Exception and the finally
        // block is empty.
        DatabaseManager.getInstance().closeDatabase();
        return s;
    }
    /**
     * Returns the current time as yyyy-MM-dd HH:mm:ss in the default locale and time zone.
     * DateFormat.format(Object) accepts the long because it takes any Number as milliseconds.
     */
    public static String currentTimestamp(){

        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return  sdf.format(System.currentTimeMillis());

    }
    /**
     * Returns today's date joined with the given hour and minute, each zero-padded to two digits,
     * and seconds fixed at 00. For example, hour 9 and minute 5 give "<today> 09:05:00". The
     * values are not range-checked, so hour 25 is written as "25".
     */
    public static String  formatTodayTime(int hour,int minute){

        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
        String saveDate=dateFormat.format(System.currentTimeMillis());
        saveDate+=" "+String.format("%02d",hour)+":"+String.format("%02d",minute)+":00";
        return  saveDate;

    }
    /**
     * Returns a new ARGB_8888 bitmap of the same size that holds the source drawn through a mask.
     * The input bitmap is not changed or recycled.
     */
    public static Bitmap toRoundedBitmap(Bitmap bitmap) {

        Bitmap output = Bitmap.createBitmap(
                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        // The mask colour does not appear in the output. SRC_IN takes the colour from the source
        // bitmap and the coverage from the mask.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);


        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas, so areas outside the mask stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // Corner radii of 0 make the mask a square-cornered rectangle that covers the whole
        // bitmap.
        canvas.drawRoundRect(rectF, 0, 0, paint);

        // SRC_IN keeps source pixels only where the mask was drawn. This has to be set after the
        // mask is drawn and before the source bitmap is drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
    /**
     * Returns 1 when password equals the decrypted device_admin_pass and 0 otherwise. It also
     * returns 0 on any error, for example a null password or an empty login table.
     */
    public static int checkAdminPassword(Context context,String password){
        int result=0;
        try{
            SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
            Cursor cursor=db.rawQuery("select device_admin_pass  from login",null);
            if(cursor.moveToFirst()){
                // Only the first login row is checked.
                String adminPass=cursor.getString(cursor.getColumnIndex("device_admin_pass"));
                if(password.equals(AesCipher.decrypt(adminPass))){
                    result=1;
                }

            }
            cursor.close();

        }
        catch(Exception e){
            e.printStackTrace();
        }finally{
            DatabaseManager.getInstance().closeDatabase();
        }
        return result;
    }
    /**
     * Returns the stadium_id of the login row whose decrypted username matches PrefsStore's user
     * name. It returns "" when no row matches or the query fails.
     */
    public static String  getStadiumId(Context context){
        String stadiumId="";
        try{
            SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
            Cursor cursor=db.rawQuery("select username,stadium_id from login",null);
            if(cursor.moveToFirst()){
                // Every row is scanned, and a later match overwrites an earlier one, so when user
                // names repeat the last matching row wins.
                do{
                    String uName=cursor.getString(cursor.getColumnIndex("username"));
                    // An exception while decrypting or comparing ends the scan. The catch then
                    // keeps whatever value had been found before that point.
                    uName=AesCipher.decrypt(uName);
                    PrefsStore prefsStore=new PrefsStore(context);
                    if(uName.equals(prefsStore.getUserName())){
                        stadiumId=cursor.getString(cursor.getColumnIndex("stadium_id"));
                    }
                }while(cursor.moveToNext());
            }


            cursor.close();

        }
        catch(Exception e){
            e.printStackTrace();
        }finally{
            DatabaseManager.getInstance().closeDatabase();
        }

        return stadiumId;
    }

    /**
     * Same login-table scan as getStadiumId, but returns the access_token column of the row that
     * matches the stored user name, or "".
     */
    public static String  getAccessToken(Context context){
        String token="";
        try{
            SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
            Cursor cursor=db.rawQuery("select username, access_token from login",null);
            if(cursor.moveToFirst()){
                do{
                    String uName=cursor.getString(cursor.getColumnIndex("username"));
                    uName=AesCipher.decrypt(uName);
                    PrefsStore prefsStore=new PrefsStore(context);
                    if(uName.equals(prefsStore.getUserName())){
                        token=cursor.getString(cursor.getColumnIndex("access_token"));
                    }
                }while(cursor.moveToNext());
            }


            cursor.close();

        }
        catch(Exception e){
            e.printStackTrace();
        }finally{
            DatabaseManager.getInstance().closeDatabase();
        }

        return token;
    }
    /**
     * Same login-table scan, returning device_server_id for the stored user name, or "" when
     * nothing matches.
     */
    public static String  getDeviceServerId(Context context){
        String deviceServerId="";
        try{
            SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
            Cursor cursor=db.rawQuery("select username,device_server_id from login",null);
            if(cursor.moveToFirst()){
                do{
                    String uName=cursor.getString(cursor.getColumnIndex("username"));
                    uName=AesCipher.decrypt(uName);
                    PrefsStore prefsStore=new PrefsStore(context);
                    if(uName.equals(prefsStore.getUserName())){
                        deviceServerId=cursor.getString(cursor.getColumnIndex("device_server_id"));
                    }
                }while(cursor.moveToNext());
            }


            cursor.close();

        }
        catch(Exception e){
            e.printStackTrace();
        }finally{
            DatabaseManager.getInstance().closeDatabase();
        }

        return deviceServerId;
    }

    /**
     * Builds a tag in the form saTag_stadiumId_type_deviceId from the device_type stored for
     * deviceId. For example, "SA", stadium 7 and an ANDROID device "12" give "SA_7_android_12".
     * Types other than ANDROID, IPHONE and IPAD, and a missing device row, give "".
     */
    public static String  buildDeviceTag(Context context,String saTag,String deviceId){
        Cursor cursor = null;
        StringBuilder output=null;
        try
        {
            SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
            cursor=db.rawQuery("select device_type from devices where _id=?",new String[]{String.valueOf(deviceId)});
            // The cursor is positioned before getCount is checked. When there is no row,
            // deviceType stays "" and none of the branches below builds a tag.
            cursor.moveToFirst();
            String deviceType="";
            if(cursor.getCount()>0){
                deviceType=cursor.getString(cursor.getColumnIndex("device_type"));
            }
            cursor.close();
            if(TextUtils.equals(deviceType,"ANDROID")){
                PrefsStore store=new PrefsStore(context);
                output= new StringBuilder();
                output.append(saTag).append("_").append(store.getStadiumId()).append("_android_").append(deviceId);
            }
            else if(TextUtils.equals(deviceType,"IPHONE")){
                PrefsStore store=new PrefsStore(context);
                output= new StringBuilder();
                output.append(saTag).append("_").append(store.getStadiumId()).append("_iphone_").append(deviceId);
            }
            else if(TextUtils.equals(deviceType,"IPAD")){
                PrefsStore store=new PrefsStore(context);
                output= new StringBuilder();
                output.append(saTag).append("_").append(store.getStadiumId()).append("_ipad_").append(deviceId);
            }
        }
        catch(Exception e){e.printStackTrace();}
        finally{
            DatabaseManager.getInstance().closeDatabase();
        }



        // output is still null when no type matched or an exception occurred before building, so
        // "" is returned.
        return output!=null?output.toString():"";


    }

    /**
     * Maps a contact_id to a web recipient name. A contact of the form "SA_<n>" becomes
     * web_<stadium>_super_<n>, and any other "<prefix>_<n>" becomes web_<stadium>_user_<n>, with
     * the stadium taken from PrefsStore. For example, "SA_5" with stadium 3 gives "web_3_super_5".
     */
    public static String  getWebUserName(Context context,int contactId){
        Cursor cursor = null;
        String contact="";
        String recipient="";
        PrefsStore store=new PrefsStore(context);
        SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
        StringBuilder sb=new StringBuilder();
        sb.append("SELECT contact FROM contact WHERE contact_id=");
        sb.append(contactId);
        // contactId is an int, so joining it into the SQL text yields a plain number.
        cursor = db.rawQuery(sb.toString(), null);
        if(cursor.moveToFirst()){
            contact=cursor.getString(0);

        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        // An empty contact, or one with no "_", leaves a single-element array. array[1] then
        // throws below, and the caught exception leaves recipient as "".
        String[] array=contact.split("_");
        try{
            if(!TextUtils.isEmpty(contact)&& TextUtils.equals("SA",array[0])){
                recipient="web_"+store.getStadiumId()+"_super_"+array[1];
            }
            else{
                recipient="web_"+store.getStadiumId()+"_user_"+array[1];
            }
        }
        catch(ArrayIndexOutOfBoundsException exception){
            exception.printStackTrace();
        }

        return recipient;

    }

    /**
     * Same login-table scan, returning device_name for the stored user name, or "".
     */
    public static String  getDeviceName(Context context){
        String deviceName="";
        try{
            SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
            Cursor cursor=db.rawQuery("select username,device_name from login",null);
            if(cursor.moveToFirst()){
                do{
                    String uName=cursor.getString(cursor.getColumnIndex("username"));
                    uName=AesCipher.decrypt(uName);
                    PrefsStore prefsStore=new PrefsStore(context);
                    if(uName.equals(prefsStore.getUserName())){
                        deviceName=cursor.getString(cursor.getColumnIndex("device_name"));
                    }
                }while(cursor.moveToNext());
            }


            cursor.close();

        }
        catch(Exception e){
            e.printStackTrace();
        }finally{
            DatabaseManager.getInstance().closeDatabase();
        }

        return deviceName;
    }
    /**
     * Returns the events column of the incident with this _id. It returns "" when there is no such
     * row or the query fails.
     */
    public static String getEventsForIncident(String incidentId){

        SQLiteDatabase database= DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        String myEvent="";
        try {
            cursor=database.rawQuery("select events from incidents where _id=?",new String[]{String.valueOf(incidentId)});
            cursor.moveToFirst();
            if(cursor.getCount()>0){
                myEvent=cursor.getString(cursor.getColumnIndex("events"));
            }
            cursor.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            DatabaseManager.getInstance().closeDatabase();
        }


        return myEvent;

    }
    /**
     * Returns the current time as yyyy-MM-dd HH:mm:ss in the default locale and time zone, the
     * same format as currentTimestamp.
     */
    public static String currentDateTime(){


        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(c.getTime());
    }
    /**
     * Like currentDateTime but without seconds, which matches the input format of
     * compareDateTimesMinutes.
     */
    public static String currentDateTimeMinutes(){


        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return dateFormat.format(c.getTime());
    }
    /**
     * Decodes an image file at a reduced size. It does two passes over the file: the first reads
     * only the dimensions and the second decodes the pixels with a power-of-two inSampleSize. It
     * returns null on any exception, including a missing file.
     */
    public static Bitmap decodeSampledBitmap(File f){
        Bitmap b = null;

        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            // Halve the size while both sides stay at least 200 px
            int scale = 1;
            // Doubles the scale while the next halving keeps both sides at 200 px or more. For
            // example, 1000×800 goes to scale 2 (500×400) and then scale 4 (250×200). The next
            // step would give 125 px, so it stops and the result is about 250×200. Images smaller
            // than 400 px on either side stay at scale 1.
            while (o.outWidth / scale / 2 >= 200 && o.outHeight / scale / 2 >= 200) {
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A fresh stream is opened because the bounds pass has already consumed and closed the
            // first one.
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
            return b;
        } catch (Exception e) {

        }
finally {
            Placeholder.placeholder();
}
		return null;
    }

    /**
     * Deletes the cache directory itself along with its contents, because deleteRecursive also
     * removes the directory it is given. It returns false if the directory is missing or if any
     * entry could not be deleted.
     */
    public static boolean clearCache(Context context){
        boolean isSuccess=false;
        try{
            File dir=context.getCacheDir();
            if(dir!=null && dir.isDirectory()){
                isSuccess=deleteRecursive(dir);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return isSuccess;

    }
    /**
     * Deletes a file, or a directory with everything under it. It returns true only when every
     * deletion succeeded. A null argument, or a directory whose listing fails, ends in the catch
     * and returns false.
     */
    public static boolean deleteRecursive(File fileOrDirectory){
        try{
            if(fileOrDirectory!=null && fileOrDirectory.isDirectory()){
                String[] list=fileOrDirectory.list();
                // Works depth first, so children are deleted before their parent. The first
                // failure stops the walk and leaves the remaining entries in place.
                for(int i=0;i<list.length;i++){
                    boolean success=deleteRecursive(new File(fileOrDirectory,list[i]));
                    if(!success)
                        return false;
                }
            }

            // A plain file skips the loop and is deleted directly. A directory can be deleted here
            // only after the loop has emptied it.
            return fileOrDirectory.delete();
        }
        catch (Exception e){
            e.printStackTrace();
        }

       return false;
    }
    /**
     * Play services are checked on API 9 and later. Recoverable and unsupported errors both return false, and
     * no resolution dialog is shown.
     */
    public static boolean checkPlayServices(Context context) {

        if (Build.VERSION.SDK_INT >Build.VERSION_CODES.FROYO) {
            // The status code only decides which message is logged through Logger2 and the value
            // returned.
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

            if (status != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(status)) {

                    Logger2.debug("aws", "google play registration failed");
                    return false;
                } else {
                    // This device does not support Google Play services
                    Logger2.debug("aws", "google play registration failed");
                    return false;
                }

            } else {
                // This device does support Google Play services
                Logger2.debug("aws",  "google play registration successful");
                return true;
            }




        }

        else {

            Logger2.debug("aws", "google play registration failed FROYO");
            return false;
        }

    }

    /**
     * Returns the newest request last_updated_on for eventId, limited to the device's locations
     * when it has any, and merged with the request timestamp kept in PrefsStore. The merged value
     * is written back to PrefsStore, and "" is returned when there is no data.
     */
    public static String getRequestLastUpdated(String eventId,PrefsStore prefsStore)
    {
        SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        String s="";

        try {
            String locationIds=getDeviceLocationIds(prefsStore);
            // The comma-separated location ids are joined into an IN (...) list in the SQL text.
            // With no mapped locations, every request of the event counts.
            if(locationIds!=null&&locationIds.length()>0){
                cursor=db.rawQuery("select max(last_updated_on) as updated_on from request where event_id=?  and request_id IN (select request_id from request where location_id IN ("+getDeviceLocationIds(prefsStore)+"))",new String[]{String.valueOf(eventId)});
            }
            else{
                cursor=db.rawQuery("select max(last_updated_on) as updated_on from request where event_id=?",new String[]{String.valueOf(eventId)});
            }

            if (cursor.moveToFirst()) {
                s = cursor.getString(cursor.getColumnIndex("updated_on"));
            }
            if(TextUtils.isEmpty(s)){
                s="";
            }
            // The shared field receives the raw query result, and that happens before the merge
            // with the stored value.
            AppConstants.requestLastUpdatedOn=s;
            cursor.close();
            // When both values are present, the later one is returned. For example, stored "…
            // 10:00:00" against query "… 09:00:00" returns the stored value and leaves PrefsStore
            // as it is. An equal or later query value is returned and stored.
            if(!TextUtils.isEmpty(prefsStore.getRequestLastUpdatedDate())&&!TextUtils.isEmpty(s)){

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date storedDate = sdf.parse(prefsStore.getRequestLastUpdatedDate());
                Date latestDate = sdf.parse(s);
                if (storedDate.after(latestDate))
                {
                    s=prefsStore.getRequestLastUpdatedDate();
                }else
                {
                    prefsStore.setRequestLastUpdatedDate(s);
                }

            }
            else{
                // When either value is empty, the query result is stored as is, including "".
                prefsStore.setRequestLastUpdatedDate(s);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return s;
    }

    /**
     * Sets notes and is_sync on the request row whose _id equals id. Errors are printed and the
     * database is released in finally.
     */
    public static void updateRequestNotes(long id,String notes,int isSync){
        SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
        try{
            ContentValues values=new ContentValues();
            values.put("notes",notes);
            values.put("is_sync",isSync);
            db.update("request",values,"_id="+id,null);
        }
        catch(Exception e){
            e.printStackTrace();
        }finally{
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * There is no WHERE clause, so every request row in every event gets seen_flag "read".
     */
    public static void markAllRequestsRead(){
        try{
            SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
            ContentValues values=new ContentValues();
            values.put("seen_flag","read");
            db.update("request",values,null,null);
        }
        catch(Exception e){
            e.printStackTrace();
        }finally{
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Returns the number of unread requests in the current event, read from the cursor's row
     * count. It returns 0 when there are none or on error.
     */
    public static int getUnreadRequestCount(Context context){
        int count=0;
        try{
            String eventId=String.valueOf(new PrefsStore(context).getEventId());
            String query="select _id from request where seen_flag=\"unread\" AND  event_id=?";
            Cursor cursor=DatabaseManager.getInstance().openDatabase().rawQuery(query,new String[]{eventId});
            cursor.moveToFirst();
            if(cursor.getCount()>0){
                count=cursor.getCount();
            }
            cursor.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }finally{
            DatabaseManager.getInstance().closeDatabase();
        }
        return count;
    }

    /**
     * Compares two yyyy-MM-dd HH:mm:ss strings in the default time zone: negative if first is
     * earlier, 0 if equal, positive if later. Seconds count, so "… 10:00:05" is later than "…
     * 10:00:00".
     */
    public static int compareDateTimes(String first,String second){
        try{
            Calendar firstCal=Calendar.getInstance();
            Calendar secondCal=Calendar.getInstance();
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            firstCal.setTime(sdf.parse(first));
            secondCal.setTime(sdf.parse(second));
            return firstCal.compareTo(secondCal);
        }
        catch(ParseException e){
            e.printStackTrace();
        }
        // A parse failure returns 1, as if first were later. A null argument throws
        // NullPointerException, which is not caught.
        return 1;
    }

    /**
     * Same as compareDateTimes but in yyyy-MM-dd HH:mm form, so strings that carry seconds still
     * parse on their leading part. It also returns 1 on a parse failure.
     */
    public static int compareDateTimesMinutes(String first,String second){
        try{
            Calendar firstCal=Calendar.getInstance();
            Calendar secondCal=Calendar.getInstance();
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
            firstCal.setTime(sdf.parse(first));
            secondCal.setTime(sdf.parse(second));
            return firstCal.compareTo(secondCal);
        }
        catch(ParseException e){
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Returns the device's mapped locations as JSON text in the form
     * [{"location_id":"3"},{"location_id":"7"}]. It returns "[]" when there are none, and returns
     * whatever was collected so far on error.
     */
    public static String getDeviceLocationsJson(PrefsStore prefsStore){
        JSONArray locations=new JSONArray();
        SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
        try{
            // The device is looked up by PrefsStore's device id against the device_local_map_id
            // column.
            Cursor cursor=db.rawQuery("select location_server_id from device_location_map where device_local_map_id=?",new String[]{String.valueOf(prefsStore.getDeviceId())});
            cursor.moveToFirst();
            if(cursor.getCount()>0){
                do{
                    JSONObject location=new JSONObject();
                    location.put("location_id",cursor.getString(cursor.getColumnIndex("location_server_id")));
                    locations.put(location);
                }while(cursor.moveToNext());
            }
            cursor.close();
            return locations.toString();
        }
        catch(Exception e){
            e.printStackTrace();
            return locations.toString();
        }finally{
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Same lookup as getDeviceLocationsJson, returned as bare comma-separated ids for use in an
     * SQL IN list. It returns "" when the device has no mapped locations.
     */
    public static String getDeviceLocationIds(PrefsStore prefsStore){
        SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
        String ids="";
        try{
            Cursor cursor=db.rawQuery("select location_server_id from device_location_map where device_local_map_id=?",new String[]{String.valueOf(prefsStore.getDeviceId())});
            cursor.moveToFirst();
            if(cursor.getCount()<=0){
                cursor.close();
                return "";
            }
            // Comma-separated list of the device's location server ids
            for(int i=0;i<cursor.getCount();i++){
                // The last id gets no trailing comma. For example, rows 3, 7 and 9 give "3,7,9".
                if(i==cursor.getCount()-1){
                    ids+=cursor.getString(0);
                }
                else{
                    ids+=cursor.getString(0)+",";
                }
                cursor.moveToNext();
            }
            cursor.close();
            return ids;
        }
        catch(Exception e){
            e.printStackTrace();
            return ids;
        }finally{
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Recursive delete through Apache Commons IO FileUtils.deleteDirectory. An IOException is only
     * printed, so the caller cannot tell whether the directory was removed.
     */
    public static void deleteFile (File file) {
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * True on API 23 and later.
     */
    public boolean isMarshmallowOrLater(){
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.M;
    }
    /**
     * Hides the soft keyboard using the focused view's window token. Any exception is printed and
     * ignored.
     */
    public void hideKeyboard(Activity activity) {
        try {
            // Only hide when a view has focus
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        view.getWindowToken(), 0);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * For content: Uris, returns the type reported by the ContentResolver, which can be null. For
     * other Uris, it takes the extension from the URL text, or failing that from the text after
     * the last dot in the path, and resolves it the same way getMimeType does.
     */
    public static String getMimeTypeFromUri(Context context,Uri uri){
        String mimeType;
        if("content".equals(uri.getScheme())){
            mimeType=context.getContentResolver().getType(uri);
        }
        else{
            String extension=MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if(TextUtils.isEmpty(extension)){
                String path=uri.getPath();
                if(!TextUtils.isEmpty(path)){
                    extension=path.substring(path.lastIndexOf(".")+1,path.length());
                }
            }
            // The extension is lowercased for the platform lookup; the fallback table ignores case
            // anyway. An empty extension matches nothing, and mimeFromExtension then returns "".
            String type=MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            mimeType=TextUtils.isEmpty(type)?mimeFromExtension(extension):type;
        }
        return mimeType;
    }
    /**
     * Compares the fully qualified class name of serviceClass with the component class name of
     * each running service that ActivityManager reports. It returns true on the first match.
     */
    public static boolean isServiceRunning(Context con, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * False when stream index 5 of AudioManager is at volume 0. Otherwise the user's sound
     * preference from PrefsStore decides.
     */
    public static boolean isSoundEnabled(Context mContext){

        PrefsStore mPrefs = new PrefsStore(mContext);

        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // The volume check comes first, so a muted stream wins over an enabled preference.
        if (audio.getStreamVolume(5)==0) {
            return false;
        }else{
            return  mPrefs.isSoundEnabled();
        }

    }
    /**
     * False when the ringer is in silent mode. In vibrate or normal mode, the vibrate preference
     * from PrefsStore decides.
     */
    public static boolean shouldVibrate(Context mContext){

        PrefsStore mPrefs = new PrefsStore(mContext);

        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return false;
        }else{
            return   mPrefs.isVibrateEnabled();
        }

    }
    /**
     * On API 26 and later, creates three channel groups and ten channels, all with a red light
     * colour. Below API 26 it does nothing. The channel IDs are fixed strings, so code that posts
     * notifications must use the same literals.
     */
    public static void createNotificationChannels(Context context,NotificationManager notificationManager){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            String assigned_to_you_notification_group_name = context.getString(R.string.assigned_to_notification_group_name);
            CharSequence assigned_to_you_name = assigned_to_you_notification_group_name;
            String  assigned_to_you_notification_group_id = "ASSIGNED_TO_NOTIFICATION_GROUP_ID";
            // Each group is created before the channels that reference it through setGroup are
            // registered.
            NotificationChannelGroup notification_assigned_to_you = new NotificationChannelGroup(assigned_to_you_notification_group_id,assigned_to_you_name);
            notificationManager.createNotificationChannelGroup(notification_assigned_to_you);
            String assigned_to_you_description  = context.getString(R.string.incident_notification_channel_description);
            String assigned_to_you_incident_channel_id = "ASSIGNED_TO_INCIDENT_NOTIFICATION_CHANNEL_ID";
            CharSequence assigned_to_you_incident_channel_name = context.getString(R.string.assigned_to_you_incident_notification_channel_name);

            // One importance variable is shared by every channel below. Its value at the moment
            // each NotificationChannel is constructed decides that channel's importance.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannelIncident = new NotificationChannel(assigned_to_you_incident_channel_id, assigned_to_you_incident_channel_name, importance);
            mChannelIncident.setDescription(assigned_to_you_description);
            mChannelIncident.setLightColor(Color.RED);
            mChannelIncident.setGroup(assigned_to_you_notification_group_id);


            String assigned_to_you_channel_id_request = "ASSIGNED_TO_REQUEST_NOTIFICATION_CHANNEL_ID";
            String assigned_to_you_request_notification_channel_description = context.getString(R.string.request_notification_channel_description);
            CharSequence assigned_to_you_request_channel_name = context.getString(R.string.assigned_to_you_request_notification_channel_name);
            NotificationChannel mChannelRequest = new NotificationChannel(assigned_to_you_channel_id_request, assigned_to_you_request_channel_name, importance);
            mChannelRequest.setDescription(assigned_to_you_request_notification_channel_description);
            mChannelRequest.setLightColor(Color.RED);
            mChannelRequest.setGroup(assigned_to_you_notification_group_id);

            String assigned_to_you_channel_id_task="ASSIGNED_TO_TASK_NOTIFICATION_CHANNEL_ID";
            String assigned_to_you_task_notification_channel_description = context.getString(R.string.task_notification_channel_description);
            CharSequence assigned_to_you_task_channel_name = context.getString(R.string.assigned_to_you_task_notification_channel_name);
            NotificationChannel mChannelTask = new NotificationChannel(assigned_to_you_channel_id_task, assigned_to_you_task_channel_name, importance);
            mChannelTask.setDescription(assigned_to_you_task_notification_channel_description);
            mChannelTask.setLightColor(Color.RED);
            mChannelTask.setGroup(assigned_to_you_notification_group_id);
            // The incident, request and task channels are registered together in the assigned-to
            // group.
            notificationManager.createNotificationChannel(mChannelIncident);
            notificationManager.createNotificationChannel(mChannelRequest);
            notificationManager.createNotificationChannel(mChannelTask);

            //Message Notification Channel
            String message_notification_group_name = context.getResources().getString(R.string.messages_notification_group_name);
            String messsage_notification_group_id = "MESSAGE_NOTIFICATION_GROUP_ID";
            NotificationChannelGroup notification_messages = new NotificationChannelGroup(messsage_notification_group_id,message_notification_group_name);
            notificationManager.createNotificationChannelGroup(notification_messages);


            String chat_channel_id = "CHAT_NOTIFICATION_CHANNEL_ID";
            String chat_channel_name = context.getResources().getString(R.string.chat_notification_channel_name);
            String chat_channel_description = context.getResources().getString(R.string.chat_notification_channel_description);
            NotificationChannel mChanelChat = new NotificationChannel(chat_channel_id, chat_channel_name, importance);
            mChanelChat.setDescription(chat_channel_description);
            mChanelChat.setLightColor(Color.RED);
            mChanelChat.setGroup(messsage_notification_group_id);

            String announcement_channel_id = "ANNOUNCEMENT_NOTIFICATION_CHANNEL_ID";
            String announcement_channel_name = context.getResources().getString(R.string.announcement_notification_channel_name);
            String announcement_channel_description = context.getResources().getString(R.string.announcement_notification_channel_description);
            NotificationChannel importanceAnnouncement = new NotificationChannel(announcement_channel_id, announcement_channel_name, importance);
            importanceAnnouncement.setDescription(announcement_channel_description);
            importanceAnnouncement.setLightColor(Color.RED);
            importanceAnnouncement.setGroup(messsage_notification_group_id);


            String group_manager_channel_id = "GROUP_MANAGER_NOTIFICATION_CHANNEL_ID";
            String group_manager_channel_name = context.getResources().getString(R.string.group_manager_notification_channel_name);
            String group_manager_channel_description = context.getResources().getString(R.string.group_manager_notification_channel_description);
            NotificationChannel importanceGroupManager = new NotificationChannel(group_manager_channel_id, group_manager_channel_name, importance);
            importanceGroupManager.setDescription(group_manager_channel_description);
            importanceGroupManager.setLightColor(Color.RED);
            importanceGroupManager.setGroup(messsage_notification_group_id);

            // The chat, announcement and group-manager channels belong to the messages group.
            notificationManager.createNotificationChannel(mChanelChat);
            notificationManager.createNotificationChannel(importanceAnnouncement);
            notificationManager.createNotificationChannel(importanceGroupManager);

            //Reminder Channels
            String reminders_group_name  = context.getResources().getString(R.string.reminders_notification_group_name);
            String reminders_group_id = "REMINDERS_NOTIFICATION_GROUP_ID";
            NotificationChannelGroup notification_reminders = new NotificationChannelGroup(reminders_group_id,reminders_group_name);
            notificationManager.createNotificationChannelGroup(notification_reminders);

            String request_reminders_channel_id = "REQUEST_REMINDERS_NOTIFICATION_CHANNEL_ID";
            // The two reminder channels reuse the names of the assigned-to request and task
            // channels and differ only in their descriptions.
            String request_reminders_channel_name = context.getResources().getString(R.string.assigned_to_you_request_notification_channel_name);
            String request_reminders_channel_description = context.getResources().getString(R.string.request_reminder_notification_channel_description);
            NotificationChannel importanceRequestReminders = new NotificationChannel(request_reminders_channel_id, request_reminders_channel_name, importance);
            importanceRequestReminders.setDescription(request_reminders_channel_description);
            importanceRequestReminders.setLightColor(Color.RED);
            importanceRequestReminders.setGroup(reminders_group_id);


            String task_reminders_channel_id = "TASK_REMINDERS_NOTIFICATION_CHANNEL_ID";
            String task_reminders_channel_name = context.getResources().getString(R.string.assigned_to_you_task_notification_channel_name) ;
            String task_reminders_channel_description = context.getResources().getString(R.string.task_reminder_notification_channel_description);
            NotificationChannel importanceTaskReminders = new NotificationChannel(task_reminders_channel_id, task_reminders_channel_name, importance);
            importanceTaskReminders.setDescription(task_reminders_channel_description);
            importanceTaskReminders.setLightColor(Color.RED);
            importanceTaskReminders.setGroup(reminders_group_id);

            notificationManager.createNotificationChannel(importanceRequestReminders);
            notificationManager.createNotificationChannel(importanceTaskReminders);

            //Media Upload Channel
            importance = NotificationManager.IMPORTANCE_LOW;
            String media_upload_channel_id  = "MEDIA_UPLOAD_NOTIFICATION_CHANNEL_ID";
            String media_upload_channel_name  = context.getResources().getString(R.string.media_upload_notification_channel_name);
            String media_upload_channel_description  = context.getResources().getString(R.string.media_upload_notification_channel_description);
            // Built while importance is IMPORTANCE_LOW, so only this channel is low importance.
            NotificationChannel importanceMediaUpload = new NotificationChannel(media_upload_channel_id, media_upload_channel_name, importance);
            importanceMediaUpload.setDescription(media_upload_channel_description);
            importanceMediaUpload.setLightColor(Color.RED);

            String event_channel_id = "EVENT_NOTIFICATION_CHANNEL_ID";
            String event_channel_name = context.getString(R.string.event_notification_channel_name);
            // Reset to high before the event channel is constructed. If this assignment is moved
            // below the constructor, the event channel would be low importance as well.
            importance = NotificationManager.IMPORTANCE_HIGH;
            String event_channel_description = context.getString(R.string.event_notification_channel_description);
            NotificationChannel importanceEvent= new NotificationChannel(event_channel_id, event_channel_name, importance);
            importanceEvent.setDescription(event_channel_description);
            importanceEvent.setLightColor(Color.RED);

            // The media upload and event channels get no setGroup call, so they sit outside all
            // three groups.
            notificationManager.createNotificationChannel(importanceMediaUpload);
            notificationManager.createNotificationChannel(importanceEvent);

        }

    }

}
