/*
 * Tests the ringing screen by collecting every MediaPlayer it creates through a shadow create
 * listener. It checks their state, sound source, stream and looping, and the ring volume. One case
 * stops and restarts the screen and then presses stop; the other makes the ringtone fail, so the
 * alarm sound must be used.
 */
package web.ossfree.findme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LocateFoundTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	{
		// An instance initializer, so each test's own list gets the listener before any screen is
		// built.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private DataSource sound(int type) {
		return DataSource.toDataSource(app, RingtoneManager.getDefaultUri(type));
	}

	@Test
	public void ringsDefaultRingtoneLoopingAtFullVolumeUntilStop() {
		DataSource ringtone = sound(RingtoneManager.TYPE_RINGTONE);
		ShadowMediaPlayer.addMediaInfo(ringtone, new ShadowMediaPlayer.MediaInfo(3000, 0));
		AudioManager audio = app.getSystemService(AudioManager.class);
		// The volume is set low so the test can see the screen raise it to the maximum.
		audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);

		// Stop must end the player made on start, and restart must make a second one. So index 0
		// is ended and index 1 plays.
		ActivityController<LocateFound> screen = Robolectric.buildActivity(LocateFound.class).setup().stop().restart();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		ShadowMediaPlayer player = shadowOf(players.get(1));
		assertEquals(ringtone, player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertTrue(players.get(1).isLooping());
		assertEquals(AudioManager.STREAM_RING, player.getTheAudioStreamType());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));

		screen.get().findViewById(R.id.fStop).performClick();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void ringsDefaultAlarmSoundWithoutRingtone() {
		// The ringtone source now throws FileNotFoundException, so the only started player must
		// use the default alarm sound.
		ShadowMediaPlayer.addException(sound(RingtoneManager.TYPE_RINGTONE), new FileNotFoundException());
		DataSource alarm = sound(RingtoneManager.TYPE_ALARM);
		ShadowMediaPlayer.addMediaInfo(alarm, new ShadowMediaPlayer.MediaInfo(3000, 0));

		Robolectric.setupActivity(LocateFound.class);
		assertEquals(alarm, shadowOf(players.get(0)).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
	}
}
