/*
 * Tests the web server end to end: each test fakes Wi-Fi, creates the service, and sends real HTTP
 * requests with Phone.get, which retries until the server is listening. Destroying the service
 * after each test is expected to close the port for the next one.
 */
package web.ossfree.findme;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AutoService> service;

	@Before
	public void startServiceOnWifi() {
		Phone.wifi("HomeNet");
		service = Robolectric.buildService(AutoService.class).create();
	}

	@After
	public void endService() {
		// service is null when the test already destroyed the service itself.
		if (service != null) service.destroy();
	}

	@Test
	public void pageOffersRingAndPositionLinksAndUnknownPathIs404() throws Exception {
		String page = Phone.get("/");
		assertTrue(page.startsWith("HTTP/1.0 200 OK"));
		assertTrue(page.contains("<h1>" + app.getString(R.string.app_name) + "</h1>"));
		assertTrue(page.contains("<a href=\"/ring\">" + app.getString(R.string.sendSMS) + "</a>"));
		assertTrue(page.contains("<a href=\"/gps\">" + app.getString(R.string.sendGPS) + "</a>"));
		assertTrue(Phone.get("/admin").startsWith("HTTP/1.0 404 Not Found"));
	}

	@Test
	public void ringLinkOpensRingingScreen() throws Exception {
		assertTrue(Phone.get("/ring").contains(app.getString(R.string.panic_locate)));
		Phone.assertRingingScreenOpened();
	}

	@Test
	public void positionLinkGivesMapLinkOrGpsOff() throws Exception {
		// GPS starts off in a test, so the page gives the off text until Phone.gps sets a fix.
		assertTrue(Phone.get("/gps").contains(app.getString(R.string.panic_GPS_off)));
		Phone.gps(-33.8568, 151.2153);
		assertTrue(Phone.get("/gps").contains(app.getString(R.string.panic_GPS_on)
				+ "<a href=\"https://maps.google.com/maps?q=-33.8568,151.2153\">"));
	}

	@Test
	public void newServerAnswersOnSamePortAfterConnectivityChangeAndPortClosesWhenServiceEnds() throws Exception {
		// A connectivity change is expected to replace the server with a new one on the same port;
		// Phone.get retries while the port changes hands.
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Phone.get("/").startsWith("HTTP/1.0 200 OK"));
		service.destroy();
		service = null;
		// Polls up to 50 times, 100 ms apart. A refused connection means nothing is listening, and
		// the test passes.
		for (int tries = 0; tries < 50; tries++) {
			try {
				new Socket("127.0.0.1", AutoService.port).close();
			} catch (ConnectException closed) {
				return;
			}
			Thread.sleep(100);
		}
		fail("port still open");
	}
}
