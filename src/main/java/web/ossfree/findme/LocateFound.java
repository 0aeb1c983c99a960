/*
 * Full-screen alert opened by AutoService after a panic text. It wakes the device, shows over the
 * lock screen, and loops the default ringtone on the ring stream at maximum volume until the Stop
 * button or leaving the screen ends it. Playback starts in onStart and ends in onStop or finish,
 * and the wake lock taken in onCreate is released in onStop.
 */
package web.ossfree.findme;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.IOException;

import web.oss.findme.utils.Lg;

public class LocateFound extends Activity implements View.OnClickListener {
	private MediaPlayer mMediaPlayer;
	private PowerManager.WakeLock wl;
		
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        // Wake up the devIce
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at once, and ON_AFTER_RELEASE keeps it lit
        // briefly after release.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "LocateFound_Tag");
        wl.acquire();
        
        // The mask equals the value, so exactly these four flags are set: show over and dismiss
        // the keyguard, turn the screen on, and keep it on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
        		| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 
        		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON 
        		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,             		    
        	         WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
        	       | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        	       | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        	       | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          
        setContentView(R.layout.locatefound); 
        Button bStop = findViewById(R.id.fStop);
        bStop.setBackgroundResource(R.drawable.stop);
        bStop.setOnClickListener(this);
        
    }
    @Override
    public void finish () {
    	// Stopping here as well as in onStop silences playback as soon as Stop is pressed; a
    	// second stop call returns early because the player is already null.
    	this.stop();    	
    	super.finish();
    }
        
    @Override
    public void onStart() {
        super.onStart();
        this.play ();
    }
    
    @Override
    public void onStop() {
    	this.stop();
    	super.onStop();
    	// Released in onStop rather than onDestroy, so the device may sleep once the screen is
    	// left.
    	if (this.wl.isHeld()) {
    		wl.release();
    	}
    }
    
    private void stop() {
    	if (mMediaPlayer == null) return;
    	if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();    	
    	mMediaPlayer.release();
    	mMediaPlayer = null;
    }
    
    private void play () {
    	try {
    		// Waits half a second on the calling thread before the player is built.
    		Thread.sleep(500);

    		// Loop the default ringtone on the ring stream at full volume
    		Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    		mMediaPlayer = new MediaPlayer();
    		try {
    			mMediaPlayer.setDataSource(this, ringtone);
    		} catch (IOException e) {
    			Lg.e(e.getMessage());
    			// If the ringtone cannot be opened, the default alarm sound is tried; a second
    			// failure reaches the outer catch and nothing plays.
    			mMediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
    		}
    		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    		// Volume goes to the ring stream's maximum and the ringer mode to normal, so silent or
    		// vibrate mode does not mute the alert; neither setting is restored afterwards.
    		audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, 0);
    		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
    		// Looping keeps the sound going until stop() is called.
    		mMediaPlayer.setLooping(true);
    		mMediaPlayer.prepare();
    		mMediaPlayer.start();
    	} catch (Exception e) {
    		Lg.e(e.getMessage());
    	}
    }

	@Override
	public void onClick(View v) {
		finish();	
	}

}
