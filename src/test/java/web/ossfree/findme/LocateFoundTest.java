package web.ossfree.findme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LocateFoundTest {

	@Test
	public void ringsDefaultRingtoneLoopingAtFullVolumeUntilStop() {
		Application app = RuntimeEnvironment.getApplication();
		DataSource ringtone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		ShadowMediaPlayer.addMediaInfo(ringtone, new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);

		LocateFound found = Robolectric.setupActivity(LocateFound.class);
		ShadowMediaPlayer player = shadowOf(players.get(0));
		assertEquals(ringtone, player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertTrue(players.get(0).isLooping());
		assertEquals(AudioManager.STREAM_RING, player.getTheAudioStreamType());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));

		found.findViewById(R.id.fStop).performClick();
		assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
		assertTrue(found.isFinishing());
	}
}
