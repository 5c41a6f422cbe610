/*
 * Broadcast receiver that runs when the alarm set by AndroidGCMPlugin.addLocalNofitication fires.
 * It shows the message carried by the alarm intent as a notification that opens
 * UnityPlayerActivity when tapped. Then it increments the local notification count in the shared
 * preferences file. Any exception is swallowed, so a failure only skips the notification or the
 * count.
 */
package com.ralrerix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayerActivity;

public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent mIntent) {
		try {
			
			// Reads the "notification_message" extra that addLocalNofitication put on the intent.
			String message = mIntent.getExtras().getString("notification_message");

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(
					com.facebook.R.drawable.abc_ab_share_pack_mtrl_alpha, message, // tickerText
					System.currentTimeMillis());
			// Auto-cancel removes the notification once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					1,
					new Intent(context, UnityPlayerActivity.class), 0);

			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = null;
			try {
				applicationInfo = packageManager.getApplicationInfo(AndroidGCMPlugin.Package_Name,
						0);
			} catch (final PackageManager.NameNotFoundException e) {
				applicationInfo = null;
			}
			// Uses the installed app's label when Package_Name resolves, and otherwise a fixed
			// fallback label.
			final String applicationName = (String) (applicationInfo != null ? packageManager
					.getApplicationLabel(applicationInfo) : "examplestudio");

			notification.setLatestEventInfo(context, applicationName, message,
					contentIntent);
			// ID 0 means a new notification replaces the one still shown instead of stacking.
			notificationManager.notify(0, notification);

			SharedPreferences prefs = context.getSharedPreferences(
					"com.google.android.gcm", Context.MODE_PRIVATE);
			// Runs after notify, so the count rises only when the notification was posted without
			// an exception.
			int receivedLocalNotificationCount = prefs.getInt(
					AndroidGCMPlugin.PrefLocalNotifCount, 0);
			receivedLocalNotificationCount++;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(AndroidGCMPlugin.PrefLocalNotifCount,
					receivedLocalNotificationCount);
			editor.commit();
			
		} catch (Exception e) {
			
		}
	}
}
