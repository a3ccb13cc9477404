package com.zenrano.database2;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Works out when a daily task's reminder is due: the task's "yyyy-MM-dd HH:mm:ss" time moved back
 * by the reminder minutes, in the same format, as stored in daily_task.notification_time.
 */
public class ReminderTimeHelper {

	public ReminderTimeHelper(Context context) {
	}

	/**
	 * 2024-05-01 10:00:00 with 15 minutes gives 2024-05-01 09:45:00; crossing midnight changes the
	 * date. An unparseable time returns null.
	 */
	public String getNotificationTime(String taskDateTime, int reminderMinutes) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(format.parse(taskDateTime));
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		calendar.add(Calendar.MINUTE, -reminderMinutes);
		return format.format(calendar.getTime());
	}
}
