/*
 * Tests the background service by creating it under Robolectric, delivering texts with Phone.sms
 * and reading what it sent from the shadow SmsManager. The cases cover its foreground
 * notification, the ring and GPS phrases, a phrase changed on the main screen, and the wake and
 * Wi-Fi locks. Each test creates its own service, and the After method destroys it.
 */
package web.ossfree.findme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class AutoServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Records every SMS the app sends. reply() reads the last one and throws if none was sent.
	 */
	private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
	private ServiceController<AutoService> service;

	@After
	public void endService() {
		// service is null when a test never called start.
		if (service != null) service.destroy();
	}

	private void start() {
		// Only create is run, with no start command.
		service = Robolectric.buildService(AutoService.class).create();
	}

	private String reply() {
		return sms.getLastSentTextMessageParams().getText();
	}

	@Test
	public void runsInForegroundWithNotificationThatOpensMainScreen() {
		start();
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(LocateMain.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void panicPhraseRepliesToSenderAndOpensRingingScreen() {
		start();
		Phone.sms("5551234", "Find my droid now");
		assertEquals("5551234", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(app.getString(R.string.panic_locate), reply());
		Phone.assertRingingScreenOpened();
	}

	@Test
	public void gpsPhraseRepliesWithPositionLinkOrGpsOff() {
		start();
		Phone.sms("5551234", "GPS my droid now");
		// GPS stays off until Phone.gps enables it and gives a fix. So the same text first gets
		// the off reply, then a link of latitude,longitude.
		assertEquals(app.getString(R.string.panic_GPS_off), reply());
		Phone.gps(48.8584, 2.2945);
		Phone.sms("5551234", "GPS my droid now");
		assertEquals(app.getString(R.string.panic_GPS_on) + "https://maps.google.com/maps?q=48.8584,2.2945", reply());
	}

	@Test
	public void phraseChangedOnMainScreenCountsAndOtherTextGetsNoReply() {
		LocateMain main = Robolectric.setupActivity(LocateMain.class);
		((EditText) main.findViewById(R.id.ePanic)).setText("Ring it");
		// The test expects the phrase typed on the main screen to be in effect for the service
		// created afterwards, so the old default gets no reply.
		main.finish();
		start();
		// Cleared so the null check only sees replies to the two texts that follow.
		sms.clearLastSentTextMessageParams();
		Phone.sms("5551234", "Find my droid now");
		Phone.sms("5551234", "Hello");
		assertNull(sms.getLastSentTextMessageParams());
		Phone.sms("5551234", "Ring it");
		assertEquals(app.getString(R.string.panic_locate), reply());
	}

	@Test
	public void locksHeldOnWakeLockNetworkOnlyAndReleasedWhenServiceEnds() {
		// The wake-lock network is stored under its preference key, as the main screen would store
		// it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LocateMain.WAKELOCK_SSID, "HomeNet").commit();
		WifiManager wifi = app.getSystemService(WifiManager.class);
		Phone.wifi("HomeNet");
		start();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		service.destroy();
		assertFalse(wakeLock.isHeld());
		assertEquals(0, shadowOf(wifi).getActiveLockCount());

		Phone.wifi("Cafe");
		start();
		// The latest wake lock is still the old one. So on another network no new wake lock was
		// made and no Wi-Fi lock was taken.
		assertEquals(wakeLock, ShadowPowerManager.getLatestWakeLock());
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
	}
}
