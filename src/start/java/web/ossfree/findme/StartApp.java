/*
 * Runs the whole app under Robolectric for a set number of seconds rather than testing it. It
 * fakes Wi-Fi, lets the ringtone play, opens the main screen and the service it starts, and prints
 * the screen's texts. It then keeps the main looper running, opening the ringing screen whenever
 * something asks for it.
 */
package web.ossfree.findme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Start of the app on Robolectric as its host, as a phone would run it; not one of the tests:
 * mvn test -Dtest=StartApp -Dssid=HomeNet -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone.wifi(System.getProperty("ssid", "HomeNet"));
		// The ringtone's media info is registered so the shadow player accepts the default
		// ringtone as a data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(3000, 0));

		LocateMain main = Robolectric.setupActivity(LocateMain.class);
		// The service is built from the intent the main screen started, so it is created and
		// started as that screen asked.
		ServiceController<AutoService> service = Robolectric
				.buildService(AutoService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		LinearLayout screen = main.findViewById(R.id.mainv);
		for (int i = 0; i < screen.getChildCount(); i++)
			if (screen.getChildAt(i) instanceof TextView) System.out.println(((TextView) screen.getChildAt(i)).getText());

		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "60"));
		while (System.currentTimeMillis() < end) {
			// Robolectric runs queued main-thread work only when the looper is idled, so this loop
			// is what lets broadcasts and posted tasks happen.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedActivity();
			// A started activity is only recorded, so the ringing screen is built and shown here.
			if ((started != null) && started.getComponent().getClassName().equals(LocateFound.class.getName())) {
				Robolectric.buildActivity(LocateFound.class, started).setup();
				System.out.println(app.getString(R.string.found) + " (ringing)");
			}
			Thread.sleep(200);
		}
		service.destroy();
	}
}
