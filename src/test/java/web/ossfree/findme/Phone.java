/*
 * Fakes the world around the app for tests: a connected Wi-Fi network, an incoming SMS, a GPS fix
 * and a browser request. The first three set Robolectric shadows of the current test's
 * application. get opens a real TCP connection to the server on localhost and retries until the
 * server has bound its port.
 */
package web.ossfree.findme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** What surrounds the app on a phone: its Wi-Fi, an arriving SMS, a browser on the same network. */
final class Phone {

	static void wifi(String ssid) {
		Application app = RuntimeEnvironment.getApplication();
		// Both the connectivity state and the Wi-Fi connection info are set, since the app reads
		// the connected flag and the network name from different services.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
	}

	/** Delivers an SMS as the radio does: a GSM 7-bit SMS-DELIVER PDU in the SMS_RECEIVED broadcast. */
	static void sms(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		for (int b : new int[] { 0, 4, from.length(), 0x81 }) pdu.write(b);
		// The sender's digits go in swapped pairs, padded with F. "5551234" becomes 5551234F, then
		// bytes 0x55, 0x15, 0x32, 0xF4; for an even digit count the F is never read.
		String digits = from + "F";
		for (int i = 0; i + 1 < digits.length(); i += 2)
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		for (int b : new int[] { 0, 0, 0x62, 0x10, 0x10, 0, 0, 0, 0, text.length() }) pdu.write(b);
		int bits = 0, acc = 0;
		// Each character takes 7 bits, packed from the low end. For "Hi", 0x48 comes first, then
		// 0x69 shifted by 7 makes 0x34C8; byte 0xC8 is written and 0x34 is left for the end.
		for (char c : text.toCharArray()) {
			acc |= c << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) pdu.write(acc & 0xff);
		}
		// Leftover bits are written here; after 8 characters, exactly 56 bits, nothing is left
		// over.
		if (bits > 0) pdu.write(acc);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu.toByteArray() }));
		// Idling runs the receiver now, so callers can check the reply at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void gps(double latitude, double longitude) {
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		shadowOf(lm).simulateLocation(here);
	}

	static void assertRingingScreenOpened() {
		Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LocateFound.class.getName(), ring.getComponent().getClassName());
		assertTrue((ring.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** A browser's request to the phone's web server, on this machine, once the server has taken the port. */
	static String get(String path) throws Exception {
		// Up to 50 tries 100 ms apart, about 5 seconds, while the server thread binds. A refused
		// connection is a SocketException, and the last one is thrown.
		for (int tries = 1; ; tries++) {
			try (Socket socket = new Socket("127.0.0.1", AutoService.port)) {
				socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes("UTF-8"));
				// Reads until the server closes the connection.
				return new String(socket.getInputStream().readAllBytes(), "UTF-8");
			} catch (SocketException notYet) {
				if (tries == 50) throw notYet;
				Thread.sleep(100);
			}
		}
	}
}
