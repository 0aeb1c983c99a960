/*
 * Tests the main screen under Robolectric: its default texts, keeping typed phrases across starts,
 * the about dialog, the exit menu and the address list on Wi-Fi. Each setupActivity runs a new
 * screen through create, start and resume. Stored preferences carry over from one screen to the
 * next within a test, and two cases rely on that.
 */
package web.ossfree.findme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocateMainTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static String text(LocateMain main, int id) {
		// This helper also serves the input fields, since EditText is a TextView.
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithDefaultPhrasesOffWifiAndStartsService() {
		LocateMain main = Robolectric.setupActivity(LocateMain.class);
		assertEquals("Send an SMS with the text 'Find my droid now' from any phone and this phone rings loudly, even when set to silent.",
				text(main, R.id.mPanic2));
		assertTrue(text(main, R.id.mGPS2).contains("'GPS my droid now' from any phone and this phone texts its GPS position back."));
		// No Wi-Fi is faked here, so no addresses are listed.
		assertTrue(text(main, R.id.mIPAdr).contains("No Network Connection"));
		assertEquals(AutoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void typedPhrasesAreSavedOnPauseAndShownOnNextStart() {
		ActivityController<LocateMain> first = Robolectric.buildActivity(LocateMain.class).setup();
		((EditText) first.get().findViewById(R.id.ePanic)).setText("Ring it");
		((EditText) first.get().findViewById(R.id.eWLck)).setText("HomeNet");
		// Running pause, stop and destroy is what stores the typed phrases for the next screen.
		first.pause().stop().destroy();
		LocateMain main = Robolectric.setupActivity(LocateMain.class);
		assertEquals("Ring it", text(main, R.id.ePanic));
		assertTrue(text(main, R.id.mPanic2).contains("'Ring it'"));
		// The GPS field was left alone, so it keeps its default.
		assertEquals("GPS my droid now", text(main, R.id.eGPS));
		assertEquals("HomeNet", text(main, R.id.eWLck));
	}

	@Test
	public void aboutShowsOnFirstStartOnlyAndFromMenu() {
		LocateMain main = Robolectric.setupActivity(LocateMain.class);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(app.getString(R.string.about_1), ((TextView) about.findViewById(R.id.atext)).getText().toString());
		about.findViewById(R.id.aOK).performClick();
		assertFalse(about.isShowing());

		Robolectric.setupActivity(LocateMain.class);
		// Still one dialog: the second start showed no about dialog, since only the first start
		// does.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// Menu item 2 reopens the about dialog, making two shown.
		shadowOf(main).clickMenuItem(2);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void exitStopsServiceAndClosesScreen() {
		LocateMain main = Robolectric.setupActivity(LocateMain.class);
		// Menu item 3 exits.
		shadowOf(main).clickMenuItem(3);
		assertEquals(AutoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void onWifiListsWebAddressesAndNetworkName() throws Exception {
		Phone.wifi("HomeNet");
		LocateMain main = Robolectric.setupActivity(LocateMain.class);
		String addresses = text(main, R.id.mIPAdr);
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(ni.getInetAddresses()))
				if (address instanceof Inet4Address)
					assertEquals(address.toString(), !address.isLoopbackAddress(),
							addresses.contains("http://" + address.getHostAddress() + ":" + AutoService.port));
		// The wake-lock text names the current network in quote marks.
		assertTrue(text(main, R.id.mWLck2).contains("'HomeNet'"));
	}
}
