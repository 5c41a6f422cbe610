/*
 * Runs the plug-in once from start to finish under Robolectric, with a UnityPlayerActivity as the
 * context and a Google Services Framework package installed first. The GCM service is then fed
 * hand-made REGISTRATION and RECEIVE intents in the order GCM would send them. Every step shares
 * the AndroidGCMPlugin singleton and the "com.google.android.gcm" preferences, where GCMRegistrar
 * keeps the ID and registerGCM keeps the last play time, so each step sees what the step before it
 * left. Nothing is asserted: a missing result shows up as null in the output or as a
 * NullPointerException.
 */
package com.ralrerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;
import com.ralrerix.patpatbattle.GCMIntentService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: does Unity's and GCM's part around the plug-in, printing what came back at each
 * step. Needs the game's server: java stubs/GcmServer.java 8080, then
 * mvn -B test -Dtest=UnityExample -Dserver=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		// Robolectric's package manager starts without this package, and GCMRegistrar.checkDevice
		// throws UnsupportedOperationException when it cannot find the Google Services Framework
		// package.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = AndroidGCMPlugin.GSF_PACKAGE;
		// The activity is built first because the shadow package manager is taken from it.
		Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
		shadowOf(activity.getPackageManager()).installPackage(gsf);
		System.out.println("device has " + activity.getPackageManager().getPackageInfo(gsf.packageName, 0).packageName);

		// Unity
		AndroidGCMPlugin plugin = AndroidGCMPlugin.getInstance();
		// The server path comes from -Dserver; without that flag, System.getProperty gives null
		// and null goes to init.
		plugin.init(activity, System.getProperty("server"));
		plugin.registerGCM();
		// GCMRegistrar.register sends its REGISTER intent through startService; Robolectric
		// records it instead of running it. If registerGCM started nothing, register is null and
		// the next line throws.
		Intent register = shadowOf(activity.getApplication()).getNextStartedService();
		System.out.println("sent " + register.getAction() + " sender=" + register.getStringExtra("sender"));

		// GCM answers with a new registration ID
		GCMIntentService gcm = Robolectric.setupService(GCMIntentService.class);
		// The time-based ID differs on every run, so GcmServer adds a new row instead of returning
		// the row of an ID it already knows.
		gcm.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "device-" + System.currentTimeMillis()));
		System.out.println("stored ID: " + GCMRegistrar.getRegistrationId(activity));
		// Now that an ID is stored, AndroidGCMPluginTest expects this call to start no further
		// REGISTER service.
		plugin.registerGCM();

		// GCM delivers a push message
		gcm.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Come back##0##7"));
		// The push is shown because registerGCM stored a last play time moments ago: per
		// GCMIntentServiceTest, the two numbers after ## bound the whole days since last play (0
		// to 7 here), and with no last play nothing is shown.
		printNotification(activity, "push");

		// Unity schedules a local notification; the alarm fires as it would 30 minutes later
		plugin.addLocalNofitication(activity, "Your energy is full", 30);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// fireAlarm sends the alarm's PendingIntent now instead of 30 minutes later. The broadcast
		// is queued on the main looper, so idle() must run before the notification exists.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		// Push and local notifications both post under ID 0, so this reads the local one, which
		// replaced the push.
		printNotification(activity, "local");
		// Only notifications actually shown are counted, so 1 is expected here.
		System.out.println("local notifications shown: " + plugin.getLocalNotificationCount(activity));
		System.out.println("simplified Chinese: " + plugin.isSimplifiedChinese(activity));

		// the settings screen listens; GCM reports a registration error
		plugin.settingsActivityHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("settings handler got " + msg.what);
			}
		};
		gcm.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		shadowOf(Looper.getMainLooper()).idle();

		// GCM delivers the unregistration
		gcm.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", activity.getPackageName()));
		// The quotes make an empty ID visible; GCMIntentServiceTest expects the ID cleared after
		// unregistration, even when the server's delete fails.
		System.out.println("stored ID after unregistration: \"" + GCMRegistrar.getRegistrationId(activity) + "\"");
	}

	/**
	 * getNotification(0) gives null when nothing was posted under ID 0, and then reading n.extras
	 * throws.
	 */
	private static void printNotification(Context context, String kind) {
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		System.out.println(kind + " notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
