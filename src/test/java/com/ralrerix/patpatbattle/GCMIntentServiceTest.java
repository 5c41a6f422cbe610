/*
 * Tests GCMIntentService's callbacks by calling onHandleIntent directly with REGISTRATION and
 * RECEIVE intents, which GCMBaseIntentService dispatches, against TestServer. A new ID is saved on
 * the server and stored. An unregistration deletes the ID on the server and clears it even when
 * the server fails. A registration error reaches the settings handler. A push message is shown
 * only when the whole days since the last play fall inside the window the message carries as
 * "text##min##max".
 */
package com.ralrerix.patpatbattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;
import com.ralrerix.AndroidGCMPlugin;
import com.ralrerix.TestServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private static final long HOUR = 60 * 60 * 1000, DAY = 24 * HOUR;
	private Application app;
	private GCMIntentService service;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Each test resets TestServer's reply to an empty 200; the unregistration test relies on
		// that for its first registration.
		AndroidGCMPlugin.getInstance().init(app, TestServer.start());
		service = Robolectric.setupService(GCMIntentService.class);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void registration(String extra, String value) {
		service.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value));
	}

	@Test
	public void registeredIdIsSavedOnTheServer() {
		TestServer.body = "{\"device_id\": 4}";
		registration("registration_id", "r1");
		assertEquals("/gcm_save_device.php?reg_id=r1", TestServer.lastPath);
		assertEquals("r1", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void unregisteredIdIsDeletedOnTheServerAndCleared() {
		// The empty reply makes the save fail, but GCMBaseIntentService has already stored r1, so
		// there is an ID for the delete.
		registration("registration_id", "r1");
		// A 500 makes the delete fail; the ID is expected to be cleared anyway.
		TestServer.status = 500;
		registration("unregistered", AndroidGCMPlugin.Package_Name);
		assertEquals("/gcm_delete_device.php?reg_id=r1", TestServer.lastPath);
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void registrationErrorReachesTheSettingsHandler() {
		List<Integer> got = new ArrayList<>();
		// The handler is set on the shared singleton and reset to null afterwards, so it cannot
		// outlive this test and collect messages from others.
		AndroidGCMPlugin.getInstance().settingsActivityHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		};
		registration("error", "SERVICE_NOT_AVAILABLE");
		// The error is posted to the main looper, so idle() must run before got is read.
		shadowOf(Looper.getMainLooper()).idle();
		AndroidGCMPlugin.getInstance().settingsActivityHandler = null;
		assertEquals(List.of(-1), got);
	}

	@Test
	public void pushMessageShowsItsText() {
		// 3 days and 1 hour is 3 whole days, inside the window 3 to 7, and the text shown is the
		// part before the first ##.
		assertTrue(shown("Come back##3##7", 3 * DAY + HOUR));
		Notification shown = shadowOf(notifications).getNotification(0);
		assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void pushMessageShowsOnlyInsideTheDayWindow() {
		// 7d+1h counts as 7 days, which is shown; 3d-1h counts as 2 days, below the window; 8d+1h
		// counts as 8 days, above it. With both bounds at 0 the message shows even after 10 days,
		// with no last play it never shows, and with only one number it does not show even at age
		// 0.
		assertTrue(shown("a##3##7", 7 * DAY + HOUR));
		assertFalse(shown("a##3##7", 3 * DAY - HOUR));
		assertFalse(shown("a##3##7", 8 * DAY + HOUR));
		assertTrue(shown("a##0##0", 10 * DAY));
		assertFalse(shown("a##0##0", null));
		assertFalse(shown("a##0", 0L));
	}

	/** Delivers message with the last play that long ago (none when null); true when it was shown. */
	private boolean shown(String message, Long ago) {
		// Cancelling first means getNotification(0) reflects only this delivery.
		notifications.cancelAll();
		String lastPlay = ago == null ? ""
				: new SimpleDateFormat(AndroidGCMPlugin.DateTimeFormat).format(new Date(System.currentTimeMillis() - ago));
		// commit writes synchronously, so the last play time is in place before the message
		// arrives.
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit()
				.putString(AndroidGCMPlugin.PrefLastPlay, lastPlay).commit();
		service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
		return shadowOf(notifications).getNotification(0) != null;
	}
}
