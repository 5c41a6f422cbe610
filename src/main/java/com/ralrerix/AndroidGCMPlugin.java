/*
 * Singleton that links the app to GCM and to a server reached by plain HTTP GET, and schedules
 * local notification alarms. init must run first, because registerGCM uses the stored context and
 * the server calls build their URLs from the stored serverPath. registerGCM stores a last-play
 * timestamp in the private preferences file "com.google.android.gcm", which GCMIntentService reads
 * later. The same file holds the local notification count, which LocalNotificationReceiver
 * increments and getLocalNotificationCount reads. GCMIntentService calls saveRegistrationId and
 * deleteRegistrationId when GCM reports registration changes.
 */
package com.ralrerix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.android.gcm.GCMRegistrar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AndroidGCMPlugin {
	/**
	 * Used both in GCMRegistrar.register and in GCMIntentService's superclass constructor, so the
	 * two always register and receive with the same sender.
	 */
	public static final String Sender_ID = "YOUR_GCM_SENDER_ID";
	private static AndroidGCMPlugin instance;
	private Context context;
	/**
	 * Script names are appended straight after this value, so it has to end with a path separator.
	 */
	private String serverPath;
	public static final String Package_Name = "com.ralrerix.patpatbattle";
	public static final String PrefLocalNotifCount = "lnoti_count";
	public static final String PrefLastPlay = "last_play";
	public static final String GSF_PACKAGE = "com.google.android.gsf";

	/**
	 * registerGCM writes the last-play time in this pattern and GCMIntentService parses it back
	 * with the same pattern, so changing it breaks values already saved.
	 */
	public static final String DateTimeFormat = "yyyy_MM_dd_HH_mm_ss";

	public final static String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";

	private AndroidGCMPlugin() {
		// Empty Constructor
	}

	public Handler settingsActivityHandler;

	public static AndroidGCMPlugin getInstance() {
		if (instance == null) {
			instance = new AndroidGCMPlugin();
		}
		return instance;
	}

	public void init(Context c, String p) {
		context = c;
		serverPath = p;
	}

	/**
	 * Returns true only on HTTP 200 with a non-empty JSON body whose "device_id" is 0 or more:
	 * {"device_id":5} gives true and {"device_id":-1} gives false. Network errors, bad JSON and a
	 * missing key are caught and give false.
	 */
	public boolean saveRegistrationId(Context c, String regId) {
		context = c;
		String response = null;
		JSONObject json = null;
		if (regId != null && regId.equals("") == false) {
			// Shut down after the call, so its connection is released whatever the reply.
			HttpClient httpClient = new DefaultHttpClient();
			try {
				String myPath = serverPath + "gcm_save_device.php?reg_id=";
				// The id is appended to the query string as it is, with no encoding.
				myPath += regId;

				HttpGet httpGet = new HttpGet(myPath);
				HttpResponse mResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = null;
				if (mResponse.getStatusLine().getStatusCode() == 200) {
					httpEntity = mResponse.getEntity();
					response = EntityUtils.toString(httpEntity);
					if (response != null && response.equals("") == false) {
						json = new JSONObject(response);
						int id = json.getInt("device_id");
						if (id > -1)
							return true;
					}
				}
			} catch (Exception e) {
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return false;
	}

	public boolean deleteRegistrationId(Context c, String regId) {
		context = c;
		String response = null;
		JSONObject json = null;
		if (regId.equals("") == false) {
			// Shut down after the call, so its connection is released whatever the reply.
			HttpClient httpClient = new DefaultHttpClient();
			try {
				String myPath = serverPath + "gcm_delete_device.php?reg_id=";
				myPath += regId;

				HttpGet httpGet = new HttpGet(myPath);
				HttpResponse mResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity;
				if (mResponse.getStatusLine().getStatusCode() == 200) {
					httpEntity = mResponse.getEntity();
					response = EntityUtils.toString(httpEntity);
					if (response != null && response.equals("") == false) {
						json = new JSONObject(response);
						// Returns the server's own "success" flag; a missing key throws, which the
						// catch turns into false.
						return json.getBoolean("success");
					}
				}
			} catch (Exception e) {
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return false;

	}

	/**
	 * Saves the current time as the last play before registering, so GCMIntentService can measure
	 * days since play.
	 */
	public void registerGCM() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				DateTimeFormat);
		Date dateNow = new Date();

		SharedPreferences prefs = context.getSharedPreferences(
				"com.google.android.gcm", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PrefLastPlay, dateFormat.format(dateNow));
		editor.commit();

		GCMRegistrar.checkDevice(context); // para detallar cualquier error en el LogCat.
		GCMRegistrar.checkManifest(context); // verifica el manifesto XML

		// An empty stored id is treated as not yet registered; the new id arrives later through
		// GCMIntentService.onRegistered, not here.
		if (GCMRegistrar.getRegistrationId(context).equals("")) {
			GCMRegistrar.register(context, Sender_ID);
		} else {
			System.out.println("already registered gcm");
		}
	}

	/**
	 * time is in minutes from now: time 30 sets the alarm 30 minutes ahead.
	 */
	public void addLocalNofitication(Context context, String message, int time) {

		Calendar cal = Calendar.getInstance();

		cal.add(Calendar.MINUTE, time);

		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.putExtra("notification_message", message);
		// Request code 1 and the same target class match every earlier call, so only one such
		// alarm exists at a time.
		PendingIntent sender = PendingIntent.getBroadcast(context, 1,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Cancels any pending alarm and its PendingIntent before creating a new one, so a new call
		// replaces the earlier schedule.
		am.cancel(sender);
		sender.cancel();

		sender = PendingIntent.getBroadcast(context, 1,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
	}

	public int getLocalNotificationCount(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.google.android.gcm", Context.MODE_PRIVATE);
		// Gives 0 until LocalNotificationReceiver has stored a count.
		return prefs.getInt(PrefLocalNotifCount, 0);
	}

	public boolean isSimplifiedChinese(Context context) {
		// Checks only the country code, so any locale with country "CN" returns true.
		return context.getResources().getConfiguration().locale.getCountry()
				.equals("CN");
	}

}
