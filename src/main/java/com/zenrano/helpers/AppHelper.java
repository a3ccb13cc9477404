/*
 * Gathers app-wide helpers for device and environment details, for copying the signed-in user's
 * stored login row into PrefsStore, and for the server calls that mark this device free.
 * loadDeviceSettings reads the login, contact and task_settings tables, then calls
 * loadReadOnlyMode and SyncManager, which both depend on the device id it has just saved.
 * resetDeviceStatus and resetDevice send a Volley GET that reports the device free. When
 * resetDevice gets status code 1033 back, it stops services, wipes prefs, files and tables, and
 * broadcasts logout. Every database access opens through DatabaseManager and pairs with
 * closeDatabase before the next open.
 */
package com.zenrano.helpers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenrano.activities.ActDeviceSelection;
import com.zenrano.activities.ActivitySplash;
import com.zenrano.config.SyncManager;
import com.zenrano.database.IncidentDbQueries;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.DevicesEntity;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.imsapp.R;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.LogoutTask;
import com.zenrano.services.SaveNewTaskService;
import com.zenrano.services.ServiceIncident;
import com.zenrano.services.ServiceMessaging;
import com.zenrano.services.ServiceTasks;
import com.zenrano.services.ServiceTasksWorker;
import com.zenrano.services.UpdateIndicatorService;
import com.zenrano.services.UploadMediaService;
import com.zenrano.util.AesCipher;
import com.zenrano.util.AppUtils;
import com.zenrano.util.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>AppHelper class for app helping.</h1> This is the helper class for
 * application.
 */
public class AppHelper {

	/**
	 * Holds the dialog most recently built by showMessage; each call replaces it.
	 */
	private AlertDialog dialog = null;
	/**
	 * Static, so every AppHelper constructed with a context replaces the context used by all
	 * instances.
	 */
	private static Context context;
	/**
	 * The context this helper was constructed with, used by showMessage.
	 */
	private Context ownerContext;
	public static LocalBroadcastManager broadcastManager;

	/**
	 * Used only inside this class, so saveDeviceSections can call filterExistingSections without
	 * touching the static context or broadcastManager.
	 */
	private AppHelper() {

	}

	/**
	 * Parameterized constructor to initialize the context.
	 * 
	 * @param ctx
	 */
	public AppHelper(Context ctx) {
		context = ctx;
		ownerContext = ctx;
		// The manager comes from the context just stored, so the static field follows whichever
		// helper was constructed last.
		broadcastManager = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * This method will show dialog to application by using given message.
	 * 
	 * @param message
	 *            - String
	 */
	public void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ownerContext);

		builder.setTitle(ownerContext.getResources().getString(R.string.app_name));
		// Together with setCanceledOnTouchOutside below, this means neither the back key nor a
		// touch outside closes the dialog; only the OK button does.
		builder.setCancelable(false);

		builder.setMessage(message);
		builder.setPositiveButton(ownerContext.getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Check whether a login exists for the given stadium.
	 * 
	 * @param stadiumId
	 */
	public boolean hasLogin(String stadiumId) {
		// Stays false when no row matches or when the query throws, so a database error reads as
		// "no login".
		boolean loginFlag = false;

		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			Cursor cursor = db
					.rawQuery("select * from login where stadium_id=?",
							new String[] { String.valueOf(stadiumId) });
			cursor.moveToFirst();
			// The result of moveToFirst is not used; the row count alone decides the flag.
			if (cursor.getCount() > 0) {
				loginFlag = true;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on exception, keeping the DatabaseManager open and close calls
			// paired.
			DatabaseManager.getInstance().closeDatabase();
		}

		return loginFlag;
	}

	/**
	 * Return device manufacturer.
	 */
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * Return model name.
	 */
	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * Return OS version.
	 */
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Return app version.
	 * 
	 * @param c
	 */
	public static String getAppVersion(Context c) {
		return c.getResources().getString(R.string.version_name);
	}

	/**
	 * Return NetWork Operator.
	 * 
	 * @param c
	 */
	public static String getNetworkOperator(Context c) {
		String networkOperatorName = "";

		TelephonyManager telephonyManager = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The empty default is always replaced by the operator name returned by TelephonyManager.
		networkOperatorName = telephonyManager.getNetworkOperatorName();

		return networkOperatorName;
	}

	/**
	 * Return network type.
	 * 
	 * @param ctx
	 */
	public static String getNetworkType(Context ctx) {
		String networkType = "";
		ConnectivityManager conManager;

		conManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = conManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = conManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Mobile is tested first, so a device connected to both mobile and WiFi reports "Mobile";
		// with neither connected the result is "".
		if (mobile != null && mobile.isConnected()) {
			networkType = "Mobile";
		} else if (wifi != null && wifi.isConnected()) {
			networkType = "WiFi";
		} else {
			networkType = "";
		}

		return networkType;
	}

	/**
	 * Return airplane mode.
	 * 
	 * @param ctx
	 */
	public static String getAirplaneMode(Context ctx) {
		String airplaneMode = "";
		int airplaneModeCurrentValue;

		// A missing setting falls back to 0 and is reported as "Off"; any non-zero value is
		// reported as "On".
		airplaneModeCurrentValue = Settings.System.getInt(
				ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);

		if (airplaneModeCurrentValue != 0) {
			airplaneMode = "On";
		} else {
			airplaneMode = "Off";
		}
		return airplaneMode;
	}

	/**
	 * Return RAM details.
	 */
	public static String getMemoryInfo() {
		RandomAccessFile reader = null;
		String load = "";
		DecimalFormat decimalFormat = new DecimalFormat("#.##");
		double totalRAM = 0.0;
		String mTwo = "";

		try {

			// Start parsing information from RAM info.
			reader = new RandomAccessFile("/proc/meminfo", "r");
			// Only the first line of /proc/meminfo is read, which is the MemTotal line in kB.
			load = reader.readLine();

			// Selecting number from RAM info text.
			Pattern p = Pattern.compile("(\\d+)");
			Matcher m = p.matcher(load);
			String value = "";
			// Keeps the last run of digits on the line; "MemTotal: 3891244 kB" yields "3891244".
			// If the line has no digits, value stays "" and parseDouble throws a
			// NumberFormatException, which the IOException catch does not handle.
			while (m.find()) {
				value = m.group(1);
			}
			reader.close();

			// Converting obtained RAM info in subsequent unit (mb,gb...).
			// Converting in KB first.
			totalRAM = Double.parseDouble(value);

			// Converting In MB.
			double kb = totalRAM / 1024.0;

			// Converting In GB.
			double gb = totalRAM / 1048576.0;

			// Converting In TB.
			double tb = totalRAM / 1073741824.0;

			// Add unit to value.
			if (tb > 1) {
				mTwo = decimalFormat.format(tb).concat(" TB");
			} else if (gb > 1) {
				mTwo = decimalFormat.format(gb).concat(" GB");
			} else if (kb > 1) {
				mTwo = decimalFormat.format(kb).concat(" MB");
			} else {
				mTwo = decimalFormat.format(totalRAM).concat(" KB");
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Returns "" when reading the file fails with an IOException.
		return mTwo;
	}

	/**
	 * This method is used to check whether app is ready to use or not.
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean isAppReady(Context context) {
		// The context argument is ignored; the answer is the static flag held by MyApplication.
		return MyApplication.appReady;
	}

	/**
	 * Load settings.
	 * 
	 * @param context
	 */
	public static void loadDeviceSettings(Context context) {
		PrefsStore prefsStore = new PrefsStore(context);
		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();
		// Walks every login row and decrypts its username. Every row whose username matches the
		// one in prefs is copied into prefs, so if several match, the last one wins. If none
		// match, prefs keep their earlier values.
		Cursor deviceCursor = database.rawQuery("select * from login", null);
		if (deviceCursor.moveToFirst()) {
			do {
				String userName = AesCipher.decrypt(deviceCursor.getString(deviceCursor
						.getColumnIndex("username")));
				if (userName.equals(prefsStore.getUserName())) {
					// The login type picks the device id slot, so it is set before the id.
					prefsStore.setCurrentLoginType(new DevicesEntity(deviceCursor.getLong(deviceCursor
							.getColumnIndex("device_server_id"))).getAdministratorString());
					prefsStore.setStadiumId(deviceCursor.getString(deviceCursor
									.getColumnIndex("stadium_id")));
					prefsStore.setAccessToken(deviceCursor
							.getString(deviceCursor
									.getColumnIndex("access_token")));
					prefsStore.setDeviceId(deviceCursor.getString(deviceCursor
							.getColumnIndex("device_server_id")));
					prefsStore.setDeviceName(deviceCursor.getString(deviceCursor
							.getColumnIndex("device_name")));

					// Boolean values
					prefsStore.setDeviceAutoApproveRequest(deviceCursor.getInt(deviceCursor
									.getColumnIndex("device_auto_approve_request")));
					prefsStore.setVideoPermission(deviceCursor.getInt(deviceCursor
									.getColumnIndex("video")));
					prefsStore.setImagePermission(deviceCursor.getInt(deviceCursor
									.getColumnIndex("photo")));
					prefsStore.setNotePermission(deviceCursor
							.getInt(deviceCursor.getColumnIndex("note")));
					prefsStore.setAudioPermission(deviceCursor.getInt(deviceCursor
									.getColumnIndex("audio")));
					prefsStore.setSignaturePermission(deviceCursor.getInt(deviceCursor
									.getColumnIndex("signature")));

					// ims field setting or custom field setting

					prefsStore.setIsBasedOnImsFieldSetting(deviceCursor.getInt(deviceCursor
									.getColumnIndex("admin_device_detail")));
					prefsStore.setAutoApproveIncident(deviceCursor.getInt(deviceCursor
									.getColumnIndex("device_auto_approve")));
					prefsStore.setTimeFormat(deviceCursor
							.getInt(deviceCursor
									.getColumnIndex("time_format")));
					prefsStore.setDateFormat(deviceCursor
							.getInt(deviceCursor
									.getColumnIndex("date_format")));

					prefsStore
							.setDeviceCanCreateRequest(deviceCursor
									.getInt(deviceCursor
											.getColumnIndex("device_can_create_request")));
					prefsStore
							.setDeviceCanCreateIncident(deviceCursor
									.getInt(deviceCursor
											.getColumnIndex("device_can_create_incident")));
					prefsStore.setMyIncidentPermission(deviceCursor
							.getInt(deviceCursor
									.getColumnIndex("can_view_incident")));
					prefsStore.setMyRequestPermission(deviceCursor
							.getInt(deviceCursor
									.getColumnIndex("can_view_request")));

					// Editor permission
					prefsStore.setCanViewAdvanceEditor(deviceCursor.getString(deviceCursor
							.getColumnIndex("note")));
					// The audio, photo and video columns, like note above, are read a second time
					// as strings into separate "allowed" settings, next to the integer permissions
					// set earlier.
					prefsStore.setAudioAllowed(deviceCursor.getString(deviceCursor
							.getColumnIndex("audio")));
					prefsStore.setPhotoAllowed(deviceCursor.getString(deviceCursor
							.getColumnIndex("photo")));
					prefsStore.setVideoAllowed(deviceCursor.getString(deviceCursor
							.getColumnIndex("video")));
					// Daily task mode comes from device_24_7_event_mode and event task mode from
					// device_event_mode.
					prefsStore.setDailyTaskMode(deviceCursor
							.getString(deviceCursor
									.getColumnIndex("device_24_7_event_mode")));
					prefsStore.setEventTaskMode(deviceCursor
							.getString(deviceCursor
									.getColumnIndex("device_event_mode")));
				}
			} while (deviceCursor.moveToNext());
		}
		deviceCursor.close();

		// Has to run after the loop, because the chat tag is built from the device id just saved;
		// if no row matched, it uses whatever device id prefs already held.
		String userTag = AppUtils.buildDeviceTag(context, "device",
				prefsStore.getDeviceId());
		prefsStore.setChatId(userTag);

		// Looks for a contact row for this device that is not marked deleted and stores the first
		// contact_id found; "-1" is stored when there is no row or the column is null.
		String otherDeviceQuery = "select contact_id from contact where device_id=? and deleted=0";
		Cursor contactCursor = database.rawQuery(otherDeviceQuery,
				new String[] { String.valueOf(prefsStore.getDeviceId()) });
		String contact_id = null;

		if (contactCursor.moveToFirst()) {
			contact_id = contactCursor.getString(contactCursor
					.getColumnIndex("contact_id"));
		}

		if (contact_id == null) {
			prefsStore.setDeviceContactId("-1");
		} else {
			prefsStore.setDeviceContactId(contact_id);
		}
		contactCursor.close();

		// Select Settings Data
		String settingsQuery = "SELECT coming_due_time FROM task_settings";
		// Only the first task_settings row is used; an empty table leaves the stored coming-due
		// time unchanged.
		Cursor settingsCursor = database.rawQuery(settingsQuery, null);
		if (settingsCursor.moveToFirst()) {
			prefsStore.setComingDueTime(settingsCursor
					.getInt(settingsCursor
							.getColumnIndex("coming_due_time")));
		}
		settingsCursor.close();
		// The database is released here because loadReadOnlyMode opens it again on its own.
		DatabaseManager.getInstance().closeDatabase();

		// Read-only mode and sync run last, so they see the stadium id, device id and token saved
		// above.
		loadReadOnlyMode(context);
		syncWithServer();
	}

	/**
	 * Check for Request Read-Only Mode.
	 * 
	 * @param context
	 */
	private static void loadReadOnlyMode(Context context) {
		PrefsStore pref = new PrefsStore(context);
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		try {
			// Reads the devices row whose _id equals the device id in prefs.
			String sql = "select request_read_only_mode from devices where _id="
					+ pref.getDeviceId();
			Cursor c = db.rawQuery(sql, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				// 1 sets read-only on and 0 sets it off; any other number leaves the stored value
				// as it was. A null or non-numeric value throws, and the catch then sets read-only
				// off.
				int count = Integer.parseInt(c.getString(c
						.getColumnIndex("request_read_only_mode")));
				if (count == 1) {
					pref.setRequestReadOnly(true);
				} else if (count == 0) {
					pref.setRequestReadOnly(false);
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			pref.setRequestReadOnly(false);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

	}

	/**
	 * This method perform the synchronization with server.
	 */
	private static void syncWithServer() {
		// Creates a new SyncManager for each call and starts its sync.
		new SyncManager().sync();
	}

	/**
	 * Check flash availability in device.
	 * 
	 * @param c
	 */
	public static boolean hasCameraFlash(Context c) {
		return c.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
	}

	/**
	 * Reset device status on the server.
	 * 
	 * @param context
	 */
	public static void resetDeviceStatus(final Context context) {

		final PrefsStore pref = new PrefsStore(context);
		// This dialog is dismissed in both response listeners and in the offline branch at the
		// end.
		final ProgressDialog progressDialog = ProgressDialog.show(context,
				context.getResources().getString(R.string.app_name), context
						.getResources().getString(R.string.resetting_device));
		progressDialog.show();

		// The query carries the stadium id and device id from prefs, the Android id, and a fixed
		// status of "free".
		String url = "https://backend.example"
				+ context.getResources()
						.getString(R.string.url_update_device_status)
				+ "stadium_id=" + pref.getStadiumId() + "&udid="
				+ AppUtils.getAndroidId(context) + "&device_server_id="
				+ pref.getDeviceId() + "&status=free";

		JsonObjectRequest request = new JsonObjectRequest(url,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Any successful response first marks the server reachable and broadcasts
						// netWorkStatusChange, whatever status code it holds.
						AppUtils.enabled = true;
						Intent intent = new Intent("netWorkStatusChange");
						intent.putExtra("IS_REACHABLE", true);
						LocalBroadcastManager.getInstance(context).sendBroadcast(
								intent);
						progressDialog.dismiss();
						try {
							String statusCode = response.getString("statuscode");
							// The code is compared as a string, ignoring case. A response without
							// "statuscode" throws a JSONException, which is only printed, so no
							// message is shown in that case.
							if (statusCode.equalsIgnoreCase("1033")) {
								// Broadcast logout to the activities.
								Intent intent2 = new Intent(
										"COM.ISS247.LOGOUT");
								LocalBroadcastManager.getInstance(context)
										.sendBroadcast(intent2);
								// After the logout broadcast, device selection is opened; this
								// needs a context that can start activities.
								Intent intent3 = new Intent(context,
										ActDeviceSelection.class);
								context.startActivity(intent3);
							} else {
								AppUtils.postItem(
										context,
										context.getResources().getString(
												R.string.app_name),
										context.getResources()
												.getString(
														R.string.error_reset_server_do_manully));
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						AppUtils.postItem(
								context,
								context.getResources().getString(
										R.string.app_name),
								context.getResources()
										.getString(
												R.string.error_reset_server_do_manully));
						// The error message is always shown first. Only a NoConnectionError marks
						// the network unreachable; every other Volley error still broadcasts it as
						// reachable.
						if (error instanceof com.android.volley.NoConnectionError) {
							AppUtils.enabled = false;
							Intent intent = new Intent("netWorkStatusChange");
							intent.putExtra("IS_REACHABLE",
									false);
							LocalBroadcastManager.getInstance(
									context).sendBroadcast(intent);
						} else {
							AppUtils.enabled = true;
							Intent intent = new Intent("netWorkStatusChange");
							intent.putExtra("IS_REACHABLE",
									true);
							LocalBroadcastManager.getInstance(
									context).sendBroadcast(intent);
						}
					}
				});
		// The request is queued only when a connection exists; otherwise the dialog is closed and
		// a toast is shown, so neither listener runs.
		if (AppUtils.isNetworkConnected(context)) {
			RequestQueues.getRequestQueue(context).add(
					request);
		} else {
			progressDialog.dismiss();
			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.connection_error_internet),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Start application services.
	 * 
	 * @param context
	 */
	public static void startServices(Context context) {
		// The set of services started here differs from the set stopServices stops:
		// UpdateIndicatorService is not stopped there, and ServiceTasksWorker is stopped there but
		// not started here.
		context.startService(new Intent(context, ServiceTasks.class));
		context.startService(new Intent(context, UploadMediaService.class));
		context.startService(new Intent(context, UpdateIndicatorService.class));
		context.startService(new Intent(context, ServiceMessaging.class));
		context.startService(new Intent(context, ServiceIncident.class));
		context.startService(new Intent(context, SaveNewTaskService.class));
		// A non-administrator sign-in (no countdown stored yet) starts ServiceIncident's 12-hour
		// session countdown, posted so that the service started above runs when it arrives.
		final PrefsStore prefs = new PrefsStore(context);
		if (!prefs.getCurrentLoginType().equals("admin") && prefs.getLogoutTime() == -1) {
			// The posted runnable holds the application context rather than the caller's context.
			final Context appContext = context.getApplicationContext();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(
							new Intent("com.zenrano.logoutsession").putExtra(LogoutTask.loginSessionKey, true));
				}
			});
		}
	}

	/**
	 * Stop application services.
	 * 
	 * @param context
	 */
	public static void stopServices(Context context) {
		// Stops each service by its Intent; stopping a service that is not running has no effect.
		context.stopService(new Intent(context, ServiceIncident.class));
		context.stopService(new Intent(context, SaveNewTaskService.class));
		context.stopService(new Intent(context, ServiceMessaging.class));
		context.stopService(new Intent(context, ServiceTasks.class));
		context.stopService(new Intent(context, ServiceTasksWorker.class));
		context.stopService(new Intent(context, UploadMediaService.class));
	}

	/**
	 * Save the previous, current and next sections of a device.
	 * 
	 * @param context
	 * @param deviceId
	 */
	public static void saveDeviceSections(Context context, String deviceId) {
		Cursor cursor = null;
		try {
			PrefsStore pref = new PrefsStore(context);
			SQLiteDatabase db = DatabaseManager.getInstance()
					.openDatabase();
			String query = "select previous_section,next_section,current_section from device_sections "
					+ "where device_map_id=? and facility_id=?";

			cursor = db.rawQuery(query, new String[] {
					String.valueOf(deviceId),
					String.valueOf(pref.getFacilityId()) });

			StringBuilder previousSection = new StringBuilder();
			StringBuilder nextSection = new StringBuilder();
			StringBuilder currentSection = new StringBuilder();

			if (cursor.moveToFirst()) {
				do {
					// Indexes 0, 1 and 2 follow the select order: previous_section, next_section,
					// current_section.
					String prev = cursor.getString(0);
					String next = cursor.getString(1);
					String curr = cursor.getString(2);

					// An empty value or "0" adds nothing, and any other value is added with a
					// leading space. For example, previous values "4", "0" and "7" build " 4 7",
					// which becomes "4,7" after trim and replace. A null column throws here, the
					// catch prints it, and prefs are not updated.
					if ((prev.equals("")) || (prev.equals("0"))) {
						previousSection.append("");
					} else {
						// Previous and next values are appended with a space separator.
						previousSection.append(" " + prev);
					}
					if ((curr.equals("")) || (curr.equals("0"))) {
						currentSection.append("");
					} else {
						currentSection.append(" " + curr);
					}
					if (next.equals("") || next.equals("0")) {
						nextSection.append("");
					} else {
						nextSection.append(" " + next);
					}
				} while (cursor.moveToNext());
			}
			// Built with the private constructor because only the database query in
			// filterExistingSections is needed.
			AppHelper helper = new AppHelper();
			String prevSection = helper.filterExistingSections(previousSection
					.toString().trim().replace(" ", ","));
			String currSection = helper
					.filterExistingSections(currentSection.toString().trim()
							.replace(" ", ","));
			String nextSection2 = helper.filterExistingSections(nextSection
					.toString().trim().replace(" ", ","));
			pref.setPrevSection(prevSection);
			pref.setCurrSection(currSection);
			pref.setNextSection(nextSection2);
			// Closed here on success; the finally block checks isClosed so it does not close the
			// cursor twice.
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Build the authentication parameters of the device.
	 */
	public static Map<String, String> buildAuthParams(PrefsStore pref) {
		// The values are taken from prefs as they are, so a field that has not been set goes in as
		// whatever PrefsStore returns.
		Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", pref.getStadiumId());
		params.put("access_token", pref.getAccessToken());
		params.put("device_id", pref.getDeviceId());
		return params;
	}

	/**
	 * Return the current date as yyyy-MM-dd.
	 */
	public static String getCurrentDate() {
		// A new formatter for each call, using the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(System.currentTimeMillis());
	}

	/**
	 * Reset Device.
	 * 
	 * @param context
	 */
	public static void resetDevice(final Context context) {
		final PrefsStore prefsStore = new PrefsStore(context);
		// Reassigns the static manager so the success listener has one even if no AppHelper was
		// constructed.
		broadcastManager = LocalBroadcastManager.getInstance(context);
		final ProgressDialog progressDialog = ProgressDialog.show(context, "",
				context.getString(R.string.resetting_device));
		progressDialog.show();
		String status = "";

		// Set only inside a matching login row; if several rows match, the URL from the last match
		// is used.
		String url = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = db.rawQuery("select * from login", null);
		if (c.moveToFirst()) {
			do {
				String userName = AesCipher.decrypt(c.getString(c
						.getColumnIndex("username")));
				if (userName.equals(prefsStore.getUserName())) {
					// A grab-and-go value of 0 reports "free"; any other value reports
					// "grab_go_free".
					if (prefsStore.getGrabAndGo() == 0) {
						status = "free";
					} else {
						status = "grab_go_free";
					}
					String stadiumId = c.getString(c
							.getColumnIndex("stadium_id"));
					String deviceServiceId = c.getString(c
							.getColumnIndex("device_server_id"));
					url = "https://backend.example"
							+ context
									.getResources()
									.getString(
											R.string.url_update_device_status)
							+ "stadium_id=" + stadiumId + "&udid="
							+ AppUtils.getAndroidId(context)
							+ "&device_server_id=" + deviceServiceId
							+ "&status=" + status;
				}
			} while (c.moveToNext());
		}
		c.close();
		// The database is released before the request is queued, so the listeners never hold it
		// open.
		DatabaseManager.getInstance().closeDatabase();

		JsonObjectRequest request = new JsonObjectRequest(url,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						AppUtils.enabled = true;
						Intent intent = new Intent("netWorkStatusChange");
						intent.putExtra("IS_REACHABLE", true);
						LocalBroadcastManager.getInstance(context).sendBroadcast(
								intent);
						progressDialog.dismiss();
						try {
							String statusCode = response.getString("statuscode");
							// Parsed as an integer here, unlike the string compare in
							// resetDeviceStatus; a non-numeric code throws a
							// NumberFormatException, which is caught and printed.
							if (Integer.parseInt(statusCode) == 1033) {
								// This will stop further execution of services
								ServiceIncident.running = false;

								// Runs after ServiceIncident.running is cleared, then shutdownNow
								// interrupts the shared TaskExecutor pool.
								stopServices(context);

								TaskExecutor.getInstance().getThreadPool()
										.shutdownNow();
								// Clear preferences and stored media.
								PrefsStore prefsStore = new PrefsStore(context);
								// A new PrefsStore is cleared here; the user data it held is gone
								// before the files and tables are removed.
								prefsStore.clearAll();

								File[] files = context.getExternalFilesDir(null)
										.listFiles();
								// Directories are removed through AppUtils.deleteFile and plain
								// files through File.delete.
								for (File f : files) {
									if (f.isDirectory()) {
										AppUtils.deleteFile(f);
									} else {
										f.delete();
									}
								}
								File mediaFile = new File(
										Environment
												.getExternalStorageDirectory(),
										"/IMS/");
								// Also removes the IMS folder under external storage.
								AppUtils.deleteFile(mediaFile);

								// Clear stored tables.
								IncidentDbQueries.clearAllTables();

								// Broadcast logout to the activities.
								Intent intent2 = new Intent(
										"COM.ISS247.LOGOUT");
								// Sends the logout broadcast through the static manager set at the
								// start of this method, then opens the splash screen.
								broadcastManager.sendBroadcast(intent2);
								Intent intent3 = new Intent(context,
										ActivitySplash.class);
								context.startActivity(intent3);
							} else {
								// Any code other than 1033 keeps ServiceIncident running and asks
								// the user to reset the device by hand.
								ServiceIncident.running = true;
								AppUtils.postItem(
										context,
										context.getResources().getString(
												R.string.app_name),
										context.getResources()
												.getString(
														R.string.error_reset_server_do_manully));
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						AppUtils.postItem(
								context,
								context.getResources().getString(
										R.string.app_name),
								context.getResources()
										.getString(
												R.string.error_reset_server_do_manully));
						if (error instanceof com.android.volley.NoConnectionError) {
							AppUtils.enabled = false;
							Intent intent = new Intent("netWorkStatusChange");
							intent.putExtra("IS_REACHABLE",
									false);
							LocalBroadcastManager.getInstance(
									context).sendBroadcast(intent);
						} else {
							AppUtils.enabled = true;
							Intent intent = new Intent("netWorkStatusChange");
							intent.putExtra("IS_REACHABLE",
									true);
							LocalBroadcastManager.getInstance(
									context).sendBroadcast(intent);
						}
					}
				});
		// Unlike resetDeviceStatus, this queues the request without checking connectivity, so an
		// offline device reaches the error listener, where a NoConnectionError marks the network
		// unreachable.
		RequestQueues.getRequestQueue(context).add(request);
	}

	/**
	 * Delete all location and section data.
	 */
	public void clearLocationTables() {
		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();
		try {
			// Each table is emptied by its own statement; if one throws, the statements after it
			// are skipped and the error is only printed.
			database.execSQL("DELETE FROM  locationTable");
			database.execSQL("DELETE FROM  section");
			database.execSQL("DELETE FROM  linked_locations");
			database.execSQL("DELETE FROM  linked_sections");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * This method filters the section id's. It is used for checking valid
	 * section id's of prev and next sections.
	 * 
	 * @param sectionIds
	 * @return sectionIds
	 */
	private String filterExistingSections(String sectionIds) {
		String query;
		Cursor cursor = null;
		try {
			SQLiteDatabase database = DatabaseManager.getInstance()
					.openDatabase();
			// The comma-separated ids are placed directly inside the IN clause. Only sections with
			// deleted_status '0' and ims_status '1' count, and an empty input matches no rows.
			query = "select section_id from section where section_id in (" + sectionIds
					+ ") and deleted_status='0' and ims_status='1'";
			cursor = database.rawQuery(query, null);
			// Returns the whole input unchanged when at least one id matches, so for "4,7" where
			// only 7 is live the result is still "4,7"; "" is returned when none match.
			if (cursor.moveToFirst()) {
				return sectionIds;
			} else {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		// Reached only after an exception, and it returns the ids unfiltered.
		return sectionIds;
	}
}
