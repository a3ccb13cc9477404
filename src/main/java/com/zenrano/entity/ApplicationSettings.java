/*
 * Converts stored date-time strings or Date objects into the display formats picked in the stored
 * preferences, and compares dates by calendar day. Each static formatter builds a PrefsStore from
 * the caller's Context, reads the format number and picks a pattern with a switch. A number
 * outside the handled cases leaves the result empty. Exceptions during parsing or lookup are
 * caught and also give an empty string, so callers get "" rather than an exception. The Entity
 * overrides return null or false.
 */
package com.zenrano.entity;

import android.content.Context;

import com.zenrano.prefs.PrefsStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

//***************************************************************************************
// Formats dates and times according to the date and time format chosen in the app's settings
//***************************************************************************************
public class ApplicationSettings extends Entity {
	
	//Application Settings
	private String mDateFormat = "yyyy-MM-dd HH:mm:ss";
	private String mTimeFormat = "";
	
	public ApplicationSettings() {
		
		initSettings();
	}
	
	/**
	 * Returns a pattern string for the stored date-format number. The result is empty for any
	 * other number or when reading the preference throws.
	 */
	public static String getDeviceDateFormatByDeviceSettings(Context context) {
		String dateFormat = "";
		PrefsStore store = new PrefsStore(context);		
		try {
		switch (store.getDateFormat()) {
		case 1:
			dateFormat = "mm/dd/YYYY";
			break;
		case 2:
			dateFormat = "dd/mm/YYYY";
			break;
		case 3:
			dateFormat = "YYYY/mm/dd";
			break;
		default:
			break;
		}
		}
		catch(Exception e) {
			dateFormat="";
			}
		return dateFormat;
	}
	
	public static String getDateByDeviceSettings(Context context, String dateTime ) {
		String date = "";
		PrefsStore store = new PrefsStore(context);
		try {
		
		// Only the text before the first space is parsed, as yyyy-MM-dd; any time part is ignored.
		String dt[] = dateTime.split(" ");
		
		SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd");
	    Date result = sdf.parse(dt[0]);
		
		switch (store.getDateFormat()) {
		case 1:
			date = new SimpleDateFormat("MM/dd/yyyy").format(result);
			break;
		case 2:
			date = new SimpleDateFormat("dd/MM/yyyy").format(result);
			break;
		case 3:
			date = new SimpleDateFormat("yyyy/MM/dd").format(result);
			break;
		default:
			break;
		}
		}
		catch(Exception e) {
			date="";
		}
		
		return date;		
	}

	public static String getDateByDeviceSettingsCommunicator(Context context, Date thedate ) {
		String date = "";
		PrefsStore store = new PrefsStore(context);
		try {

			switch (store.getDateFormat()) {
				case 1:
					date = new SimpleDateFormat("MM/dd/yyyy").format(thedate);
					break;
				case 2:
					date = new SimpleDateFormat("dd/MM/yyyy").format(thedate);
					break;
				case 3:
					date = new SimpleDateFormat("yyyy/MM/dd").format(thedate);
					break;
				default:
					break;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			date="";
		}

		return date;
	}

	public static String getTimeByDeviceSettings(Context context, String dateTime ) {
		String time = "";
		PrefsStore store = new PrefsStore(context);
		try {
		
		// dateTime must contain a space, because index 1 holds the time; without one, an exception
		// is thrown and the result is "". Seconds are dropped, so a time part of 14:30:05 gives
		// 14:30 for setting 1 and 2:30 PM for setting 2.
		String dateTimeArr[]=dateTime.split(" ");
		String timeArr[] = dateTimeArr[1].split(":");
		
		switch (store.getTimeFormat()) {
		case 1:
			time = timeArr[0]+":"+ timeArr[1];
			break;
		case 2:
			SimpleDateFormat sdfSource = new SimpleDateFormat("H:mm");
			Date date = sdfSource.parse(timeArr[0]+":"+ timeArr[1]);
			SimpleDateFormat sdfDestination = new SimpleDateFormat("h:mm a");
			time = sdfDestination.format(date);
			break;
		default:
			break;
		}
		}
		catch(Exception e){
			time=""; 
		}
		
		return time;
	}
	
	/**
	 * Both arguments are treated as full date-time strings. The date comes from date, and the time
	 * from the text after the space in time, so passing a bare time yields an empty time piece.
	 */
	public static String getDateTimeByDeviceSettings(Context context, String date, String time ) {
		
		String dateTime = getDateByDeviceSettings(context, date) + " " + getTimeByDeviceSettings(context, time);
		return dateTime;
	}
	
	/**
	 * Returns null, after printing the stack trace, when the text does not match yyyy-MM-dd
	 * HH:mm:ss.
	 */
	public static Date getDateObjectFromString(String date) {
		
		Date dateObject = null;
		SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			dateObject =  sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return dateObject;
	}

	/**
	 * Both calendars are cut to midnight in the default time zone. The result is therefore true
	 * only for a date on a later day than today; any time later today still gives false.
	 */
	public static boolean isGreaterThanCurrentDate(Date thedate)
	{
		Calendar c2= Calendar.getInstance();
		c2.setTime(thedate);
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);

		Calendar c1= Calendar.getInstance();
		c1.set(Calendar.HOUR_OF_DAY, 0);
		c1.set(Calendar.MINUTE, 0);
		c1.set(Calendar.SECOND, 0);
		c1.set(Calendar.MILLISECOND, 0);

		return c2.getTimeInMillis()>c1.getTimeInMillis();

	}

	private void initSettings() {

		
	}

	@Override
	public String getValue() {

		return null;
	}

	@Override
	public String getKey() {

		return null;
	}

	@Override
	public boolean getSelected() {

		return false;
	}

	@Override
	public void setSelected(boolean selected) {

	}
}
