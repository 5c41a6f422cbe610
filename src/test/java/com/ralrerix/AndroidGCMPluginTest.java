/*
 * Unit tests for AndroidGCMPlugin under Robolectric, run against TestServer's loopback server.
 * Each test first points the shared singleton at that server, then sets the reply the server will
 * give. It then checks what the plug-in stores, what service it starts, what it asks of the
 * server, what it schedules and shows, and how it reads the locale. The plug-in is a singleton and
 * TestServer's reply is static, so both are reset in setUp and the tests do not depend on their
 * order.
 */
package com.ralrerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.ralrerix.patpatbattle.GCMIntentService;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidGCMPluginTest {
	private Application app;
	private AndroidGCMPlugin plugin;
	/**
	 * A shadow of the application's AlarmManager, which lets tests read and fire scheduled alarms
	 * without waiting.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		plugin = AndroidGCMPlugin.getInstance();
		// TestServer.start resets the reply to an empty 200 and clears lastPath, so each test
		// begins from that state.
		plugin.init(app, TestServer.start());
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void registerGCMStoresLastPlayAndRegistersOnlyWithoutAnId() throws Exception {
		// The package is installed before registerGCM so that the Google Services Framework check
		// finds it.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = AndroidGCMPlugin.GSF_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(gsf);

		plugin.registerGCM();
		// The last play time is stored as text in the same preferences file GCMRegistrar uses.
		// Parsing it back with DateTimeFormat and requiring an age of 0 to 5 seconds checks that
		// it is the time of this call.
		String lastPlay = app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE)
				.getString(AndroidGCMPlugin.PrefLastPlay, "");
		long age = System.currentTimeMillis()
				- new SimpleDateFormat(AndroidGCMPlugin.DateTimeFormat).parse(lastPlay).getTime();
		assertTrue(age >= 0 && age < 5000);
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(AndroidGCMPlugin.REQUEST_REGISTRATION_INTENT, register.getAction());
		// With a single sender ID, GCMRegistrar.register's comma join leaves Sender_ID unchanged.
		assertEquals(AndroidGCMPlugin.Sender_ID, register.getStringExtra("sender"));

		// GCM answers; with an ID stored, a second call sends nothing
		TestServer.body = "{\"device_id\": 0}";
		Robolectric.setupService(GCMIntentService.class).onHandleIntent(
				new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "r1"));
		plugin.registerGCM();
		// getNextStartedService removes what it returns; the first REGISTER was taken above, so
		// null means the second call started nothing.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void saveRegistrationIdNeedsA200WithDeviceIdOfZeroOrMore() {
		// An empty ID gives false without any request, since lastPath is still null from start.
		assertFalse(plugin.saveRegistrationId(app, ""));
		assertNull(TestServer.lastPath);
		// Saving succeeds only with status 200 and a JSON body whose device_id is 0 or more: a
		// 500, an empty body, a missing key and -1 all give false.
		assertFalse(save(500, "{\"device_id\": 3}"));
		assertFalse(save(200, ""));
		assertFalse(save(200, "{\"id\": 3}"));
		assertFalse(save(200, "{\"device_id\": -1}"));
		assertTrue(save(200, "{\"device_id\": 0}"));
		// lastPath keeps only the latest request; the path is the server path, which ends in /,
		// plus the PHP file, with the ID as reg_id.
		assertEquals("/gcm_save_device.php?reg_id=r1", TestServer.lastPath);
	}

	/**
	 * The server handler reads status and body at request time, so they are set before the call.
	 */
	private boolean save(int status, String body) {
		TestServer.status = status;
		TestServer.body = body;
		return plugin.saveRegistrationId(app, "r1");
	}

	@Test
	public void deleteRegistrationIdReturnsTheServersFlag() {
		// The result follows the server's success flag, and a reply without that key gives false.
		TestServer.body = "{\"success\": true}";
		assertTrue(plugin.deleteRegistrationId(app, "r1"));
		assertEquals("/gcm_delete_device.php?reg_id=r1", TestServer.lastPath);
		TestServer.body = "{\"success\": false}";
		assertFalse(plugin.deleteRegistrationId(app, "r1"));
		TestServer.body = "{\"device_id\": 1}";
		assertFalse(plugin.deleteRegistrationId(app, "r1"));
	}

	@Test
	public void localNotificationShowsWhenTheAlarmFires() {
		plugin.addLocalNofitication(app, "first", 30);
		// Both calls use the same delay, yet only one alarm remains, and the text shown is the
		// second one, so the second call replaces the first.
		plugin.addLocalNofitication(app, "Your energy is full", 30);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The trigger time is computed before this line's clock read, so ahead is slightly under
		// 30 minutes; the 29-minute lower bound allows for that slack.
		long ahead = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue(ahead > 29 * 60000 && ahead <= 30 * 60000);

		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = notification();
		assertEquals("Your energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, plugin.getLocalNotificationCount(app));
	}

	@Test
	public void localNotificationCountAddsUpOnlyWhatIsShown() {
		assertEquals(0, plugin.getLocalNotificationCount(app));
		// A bare broadcast to the receiver, not scheduled by addLocalNofitication, shows nothing
		// and is not counted.
		app.sendBroadcast(new Intent(app, LocalNotificationReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification());
		assertEquals(0, plugin.getLocalNotificationCount(app));
		for (int i = 0; i < 2; i++) {
			// A delay of 0 still goes through an alarm; each pass schedules, fires and drains the
			// looper, so the count adds up to 2.
			plugin.addLocalNofitication(app, "again", 0);
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, plugin.getLocalNotificationCount(app));
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	/**
	 * Both configurations use the language zh and differ only in region, so the answer depends on
	 * the country, not on the language alone.
	 */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void simplifiedChineseForCN() {
		assertTrue(plugin.isSimplifiedChinese(app));
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void notSimplifiedChineseForTW() {
		assertFalse(plugin.isSimplifiedChinese(app));
	}
}
