/*
 * GCM callback service that handles registration changes and incoming push messages. Registration
 * events go to the AndroidGCMPlugin singleton, which reports the id to the server. Errors are
 * passed to settingsActivityHandler when one is set. A push message is shown as a notification
 * only when the days since the last-play time saved by registerGCM fall in the range the message
 * carries.
 */
package com.ralrerix.patpatbattle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.ralrerix.AndroidGCMPlugin;
import com.unity3d.player.UnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GCMIntentService extends GCMBaseIntentService {
	private AndroidGCMPlugin gcmPlugin;

	public GCMIntentService() {
		// Must use the same sender id that registerGCM registers with.
		super(AndroidGCMPlugin.Sender_ID);
		gcmPlugin = AndroidGCMPlugin.getInstance();
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.w("GCMIntentService-onError", errorId);
		// Sends what = -1 so a listening screen can tell a failure apart from other messages.
		if (gcmPlugin.settingsActivityHandler != null)
			gcmPlugin.settingsActivityHandler.sendEmptyMessage(-1);
	}

	@Override
	protected void onMessage(Context context, Intent mIntent) {
		Log.w("GCMIntentService", "onMessage");

		Bundle msg = mIntent.getExtras();
		if (msg != null) {
			String message = mIntent.getStringExtra("message");
			if (message != null && !message.equals("")) {
				// Expected form is "text##min##max", for example "Come back##2##5". Messages with
				// fewer than three parts are dropped.
				String[] parts = message.split("##");

				if (parts != null && parts.length > 2) {

					message = parts[0];

					int minDays = Integer.parseInt(parts[1]);
					int maxDays = Integer.parseInt(parts[2]);
					SharedPreferences prefs = context.getSharedPreferences(
							"com.google.android.gcm", Context.MODE_PRIVATE);
					String lastPlayTimeStr = prefs.getString(
							AndroidGCMPlugin.PrefLastPlay, "");

					// With no saved last-play time, nothing is shown.
					if (lastPlayTimeStr.equals("") == false) {
						try {
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									AndroidGCMPlugin.DateTimeFormat);
							Date dateNow = new Date();

							Date lastPlayTime = dateFormat
									.parse(lastPlayTimeStr);

							long diff = dateNow.getTime()
									- lastPlayTime.getTime();
							// Integer division drops partial days: 3.5 days since play gives 3.
							long dayDifference = diff / (1000 * 60 * 60 * 24);

							// A minimum of 0 or less shows the message always. Otherwise the day
							// count must lie in [min, max] inclusive: with 2##5, 3 days shows it
							// and 6 days returns early.
							if (!(minDays <= 0 || (dayDifference >= minDays && dayDifference <= maxDays))) {
								return;
							}

							NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							Notification notification = new Notification(
									R.drawable.abc_ab_share_pack_mtrl_alpha, message, // tickerText
									System.currentTimeMillis());
							notification.flags |= Notification.FLAG_AUTO_CANCEL;
							PendingIntent contentIntent = PendingIntent.getActivity(
									GCMIntentService.this, 0,
									new Intent(this, UnityPlayerActivity.class), 0);

							PackageManager packageManager = context
									.getPackageManager();
							ApplicationInfo applicationInfo = null;
							try {
								applicationInfo = packageManager
										.getApplicationInfo(
												AndroidGCMPlugin.Package_Name, 0);
							} catch (final PackageManager.NameNotFoundException e) {
								applicationInfo = null;
							}
							final String applicationName = (String) (applicationInfo != null ? packageManager
									.getApplicationLabel(applicationInfo)
									: "examplestudio");

							notification.setLatestEventInfo(this,
									applicationName, message,
									contentIntent);
							// Shares ID 0 with LocalNotificationReceiver, so a push notification
							// and a local one replace each other.
							notificationManager.notify(0, notification);
						} catch (final Exception e) {
						}
					}
				}
			}
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.w("GCMIntentService-onRegistered", registrationId);
		// The server result is not checked here.
		gcmPlugin.saveRegistrationId(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.w("GCMIntentService-onUnregistered", "got here!");
		gcmPlugin.deleteRegistrationId(context, registrationId);
		// Clears the local id after the server call, so the next registerGCM sees an empty id and
		// registers again.
		GCMRegistrar.clearRegistrationId(context);
	}
}
