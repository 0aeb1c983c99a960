/*
 * Runs as a sticky foreground service that listens for incoming SMS and for connectivity changes.
 * When an incoming text's body matches one of two phrases stored in default shared preferences,
 * the service texts the sender back. It then either opens the ringing LocateFound screen or
 * replies with a location string from LocateGPS. Creation and every connectivity broadcast stop
 * any running HTTP Server and drop held locks; a new server on port 8880 starts only while on
 * Wi-Fi, with wake and Wi-Fi locks taken when the network name matches a stored SSID. orgSender is
 * shared by the receivers and the reply methods and must be set before doPanic or doGPS run.
 */
package web.ossfree.findme;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import web.oss.findme.httpDaemon.Server;
import web.oss.findme.utils.Lg;
import web.oss.findme.utils.LocateGPS;
import web.oss.findme.utils.Utils;

public class AutoService extends Service {
	 
	/**
	 * Port for the HTTP Server; LocateMain also reads it to build the address URLs it shows.
	 */
	public static final int port = 8880;
   
    // BroadCast String
    private static final String RECEIVED_ACTION =
     "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Action the sender receiver listens for; on a failed send it records the recipient extra.
     */
    private static final String SENT_ACTION ="SENT_SMS";
    private static final String NETWORK_ACTION ="android.net.conn.CONNECTIVITY_CHANGE";
    
    /**
     * Number every reply goes to: set from the latest incoming SMS, and overwritten by the
     * 'recipient' extra of a failed send.
     */
    private String orgSender = "";
    
    // Foreground Service
    private Notification notification;
	private NotificationManager nm; 
	private Server server = null;
	private SharedPreferences myprefs;
	private WifiManager.WifiLock lock = null;
	private PowerManager.WakeLock wakeLock = null;

	@Override
	public void onCreate() {
		
		super.onCreate();
		myprefs = PreferenceManager.getDefaultSharedPreferences(this);

		
		// Register Intent
		this.registerReceiver(this.receiver, new IntentFilter(RECEIVED_ACTION));
		// All three receivers are unregistered in onDestroy, so each registration here must be
		// matched there.
		this.registerReceiver(this.sender, new IntentFilter(SENT_ACTION));
		this.registerReceiver(this.network, new IntentFilter(NETWORK_ACTION));
		
		// Start / Restart Server
		restartHTTP();
		
		// Start Foreground Service so it won't disappear
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.ic_launcher, this.getString(R.string.app_name),
				  System.currentTimeMillis());
		// Ongoing notification
		notification.flags =  Notification.FLAG_ONGOING_EVENT;
		
		Intent intent =  new Intent(this,LocateMain.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing LocateMain to the front instead of stacking
		// a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		PendingIntent pending =  PendingIntent.getActivity(this, 0, intent, 0);
		notification.setLatestEventInfo(this, this.getString(R.string.app_name), "", pending);
		notification.flags |=  Notification.FLAG_NO_CLEAR;
		// Foreground status with an ongoing, non-clearable notification keeps the system from
		// treating the service as expendable.
		startForeground(1337,notification);	
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, which reruns
		// onCreate and so restarts the server and receivers.
		return START_STICKY;
	}
	
	private BroadcastReceiver network = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context _context, Intent _intent) {
            // Any connectivity change, including losing Wi-Fi, rebuilds the server; restartHTTP
            // decides whether a new one starts.
            restartHTTP();
	    }
	};
	
	private BroadcastReceiver sender = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context _context, Intent _intent) {
	    	try {	    		
		    	if (_intent.getAction().equals(SENT_ACTION)) {
		    		// Only a result other than RESULT_OK replaces orgSender with the intent's
		    		// 'recipient' extra.
		    		int result = getResultCode();
		    		if (result!=Activity.RESULT_OK) 
		    			orgSender = _intent.getStringExtra("recipient");
		    	}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		Lg.e(e.getMessage());
	    	}
	    }
	};
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context _context, Intent _intent) {
	    	try {
		        if (_intent.getAction().equals(RECEIVED_ACTION)) {
		        	 SmsMessage[] msgs = null;
		             Bundle bundle = _intent.getExtras();
		             if (bundle == null) return;
		        	 
		             // Without a 'pdus' entry pdus is null, and reading its length throws into the
		             // catch below, which only logs.
		             Object[] pdus = (Object[]) bundle.get("pdus");
		             msgs = new SmsMessage[pdus.length];
		             String msgBody = "";
		             for (int i=0; i < pdus.length; i++) {  msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]); }
		             // Each pass overwrites sender and body, so the last PDU decides both; for a
		             // text split into two PDUs, only the second part's body is compared.
		             for ( SmsMessage msg : msgs) {    
		            	 orgSender = msg.getOriginatingAddress();
		            	 msgBody = msg.getMessageBody();
		             }  
					 
					 // Comparison is exact and case-sensitive against the stored phrases, with
					 // defaults matching the ones LocateMain shows.
					 String panicPhrase = myprefs.getString(LocateMain.LOCATE_PANIC,"Find my droid now"); 
					 String gpsPhrase = myprefs.getString(LocateMain.LOCATE_GPS,"GPS my droid now"); 
					 
					 if (msgBody.equals(panicPhrase)) {
		                 doPanic ();
		             } else if (msgBody.equals(gpsPhrase)) {
		                 doGPS ();
		             }
		             
		        }
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		Lg.e(e.getMessage());
	    	}
	    }
	};
	
	/*
	 * Actually do the location of the droid,  turning on speaker and let it be for later
	 */

	public void doPanic () {
		SmsManager smgr = SmsManager.getDefault();		         
		// The acknowledgement is sent before the ringing screen opens; the null intents request no
		// sent or delivery broadcast.
		smgr.sendTextMessage(orgSender, null,getString(R.string.panic_locate) , null, null);
    	Intent intent = new Intent(this, LocateFound.class);
		// NEW_TASK is required when starting an activity from a service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(intent);
	}
	/*
	 * Actually do the Droid location from GPS
	 */
	public void doGPS () {
		SmsManager smgr = SmsManager.getDefault();		         
		smgr.sendTextMessage(orgSender, null,getString(R.string.panic_GPS_locate) , null, null);
		LocateGPS mGPS = new LocateGPS();
		String location = mGPS.getGoogleString(this);
		// An empty string from getGoogleString is treated as no fix and gives the GPS-off reply;
		// otherwise the location is appended to the GPS-on text.
		if (location.equals("")) smgr.sendTextMessage(orgSender, null,getString(R.string.panic_GPS_off) , null, null);
		else smgr.sendTextMessage(orgSender, null,
				getString(R.string.panic_GPS_on)+location , null, null);
	}

	// Start/Restart Web server
	private boolean restartHTTP () {
		// The old server is stopped and locks are dropped first, so losing Wi-Fi leaves no server
		// reference and no held locks.
		if (server!=null)   server.endInBackground();  
		server = null;
		
		releaselock();
		
		if (!Utils.isConnectedToWiFi(this)) return false;
		 
		server = new Server(port, AutoService.this);
		server.execute();
		// Locks are considered only after a new server has started.
		wakelock();
		return true;
	}
	
	private void wakelock () {
		String wLckssid = myprefs.getString(LocateMain.WAKELOCK_SSID,""); 
		String ssid = Utils.getSSID(this);
		
		// When the current SSID is null or differs from the stored one, no locks are taken.
		if ((ssid!=null) && (wLckssid.equals(ssid))) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// The partial wake lock keeps the CPU running and the full Wi-Fi lock keeps the radio
			// active, so the server stays reachable with the screen off.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SSHDService_pm");
    		wakeLock.acquire();
    		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
    		lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "SSHDService_wifi");
    		lock.acquire();
		} 
	}
	private void releaselock() {
		// The null and isHeld checks let this run repeatedly, including before any lock exists.
		if ((lock!=null) && (lock.isHeld())) { lock.release (); } 
		if ((wakeLock!=null) && (wakeLock.isHeld())) wakeLock.release();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancelAll removes every notification this app posted, including the foreground one.
		nm.cancelAll();		
		
		this.unregisterReceiver(this.receiver);
		this.unregisterReceiver(this.sender);
		this.unregisterReceiver(this.network);
		if (server!=null)   server.endInBackground(); 
		releaselock();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

}
