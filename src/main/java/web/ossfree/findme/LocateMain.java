/*
 * Settings screen for the two SMS trigger phrases and for the SSID that enables locks, stored in
 * default shared preferences under the public keys AutoService reads. It starts AutoService when
 * created and shows the current values. While on Wi-Fi, it also lists the device's http addresses
 * on AutoService.port. Edits are written back on every pause and on finish, so the service sees
 * them once the screen is left; the Exit menu item stops the service.
 */
package web.ossfree.findme;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Iterator;

import web.oss.findme.utils.Utils;

public class LocateMain extends Activity {
	
	/**
	 * These keys are shared with AutoService, so changing one changes what the service reads.
	 */
	public static final String LOCATE_PANIC = "web.ossfree.findme.Panic";
	public static final String LOCATE_GPS   = "web.ossfree.findme.PanicGPS";
	public static final String WAKELOCK_SSID = "web.ossfree.findme.WakeLockSSID";
	/**
	 * Offsets from Menu.FIRST keep the two item ids distinct for the switch in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_ABOUT = Menu.FIRST + 1;
    private static final int MENU_EXIT = Menu.FIRST + 2;

    private EditText ePanic;
    private EditText eGPS;
    private EditText eWLck;
    private TextView mPanic2;
    private TextView mGPS2;
    private TextView mIPAdr;
    private TextView mWLck2;
    
	private SharedPreferences myprefs;
	private SharedPreferences.Editor updater;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locatemain);
                
        myprefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        ePanic = findViewById(R.id.ePanic);
        eGPS = findViewById(R.id.eGPS); 
        eWLck = findViewById(R.id.eWLck); 
        
        mPanic2 = findViewById(R.id.mPanic2);
        mGPS2 = findViewById(R.id.mGPS2);
        mIPAdr = findViewById(R.id.mIPAdr); 
        mWLck2 = findViewById(R.id.mWLck2);
        
    	// The banner is inserted at index 0, above the other children of the mainv layout.
    	AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
    	LinearLayout layout = findViewById(R.id.mainv);
    	layout.addView(adView, 0);
    	adView.loadAd (new AdRequest());
        
    	Intent mIntent = new Intent(this,AutoService.class);
    	// On an already running service startService only calls onStartCommand, so reopening the
    	// screen does not rerun onCreate or restart the server.
    	startService (mIntent);
 
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// Reloads stored values into the fields, overwriting any unsaved text in them.
		setStatus();
	}

	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		 menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, getString(R.string.about));
		 menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, getString(R.string.exit));
			return super.onCreateOptionsMenu(menu);
	 }
	 	 
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {	    
	        case MENU_ABOUT:  	
	        	doAbout (this);
	        	break;  
	        case MENU_EXIT:  
	        	Intent intent = new Intent(this,AutoService.class);
	        	// Stopping the service unregisters its receivers and ends its server, so trigger
	        	// texts are ignored until this screen starts it again.
	        	stopService(intent);
	        	finish();
	        	break;
	        }
			return super.onOptionsItemSelected(item);
		}
	    
	    @Override
		public void finish () {	    	
	    	// finish is followed by onPause, so the same values may be written twice.
	    	updatePrefs ();
	    	super.finish();
	    }
	    
	    @Override
		public void onPause () {	    	
	    	updatePrefs ();
	    	super.onPause();
	    }
	    
	    /**
	     * Saves the three fields exactly as typed, and commit writes them synchronously before
	     * returning.
	     */
	    private void updatePrefs () {
	    	updater = myprefs.edit();
	    	updater.putString(LOCATE_PANIC, ePanic.getText().toString());
	    	updater.putString(LOCATE_GPS, eGPS.getText().toString());
	    	updater.putString(WAKELOCK_SSID,eWLck.getText().toString());
	    	updater.commit();
	    }
	    
	    public void doAbout (Context context) {
	    	final Dialog dialog = new Dialog(context);
	    	dialog.setContentView(R.layout.aboutbox);
	    	dialog.setTitle(getString(R.string.about));
	    	TextView text = dialog.findViewById(R.id.atext);
	    	text.setText(getString(R.string.about_1));
	    	Button aOK = dialog.findViewById(R.id.aOK);
	    	// The OK button closes the dialog through cancel.
	    	aOK.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			dialog.cancel(); 
	    		}
	    	});
	    	dialog.show();
	    }
	    
	    @Override
	    public void onStart() {
	        super.onStart();
	        
	        setStatus();
	        
	        // The about box appears only while the FirstTimeIn flag is unset or true; the flag is
	        // then written false on every start.
	        if (myprefs.getBoolean("web.ossfree.findme.FirstTimeIn",true))
	        	doAbout (this);
	       
	        myprefs.edit().putBoolean("web.ossfree.findme.FirstTimeIn",false).commit();
	        
	    }
	    
	    private void setStatus() {
	    	// These defaults repeat AutoService's, so an untouched install shows the phrases the
	    	// service answers to.
	    	String lpanicstr = myprefs.getString(LOCATE_PANIC,"Find my droid now");
	        String lgpsstr =  myprefs.getString(LOCATE_GPS,"GPS my droid now");
	        String wLckssid = myprefs.getString(WAKELOCK_SSID,"");
	    
	        ePanic.setText(lpanicstr);
	        // The phrases are spliced into HTML and rendered by Html.fromHtml in bold italics.
	        mPanic2.setText(Html.fromHtml( 
	            	getString(R.string.text_1)+
	            	" <b><i>'" + lpanicstr + "'</i></b> "+ getString(R.string.text_2)));
	        
	        eGPS.setText(lgpsstr);
	        mGPS2.setText(Html.fromHtml( 
	            	getString(R.string.text_1)+
	             	" <b><i>'" + lgpsstr + "'</b></i> "+ getString(R.string.text_3)));
	    
	        eWLck.setText(wLckssid);
	        
	    	if (Utils.isConnectedToWiFi(this)) {
	    	 Iterator <String> localIterator = Utils.getIpAddresses();
	         StringBuffer line = new StringBuffer();
	         while (localIterator.hasNext())
			  line.append("<br><b><i> http://"+localIterator.next().trim()+":"+AutoService.port+" </b></i>");
			 mWLck2.setText(Html.fromHtml( 
		            	getString(R.string.text_5)+
		             	" <b><i>'" +Utils.getSSID(this) +"'</i></b> "+ getString(R.string.text_6)));
			 
	    		mIPAdr.setText(Html.fromHtml(getString(R.string.text_4)+line.toString()+
	    				" <br> "+getString(R.string.text_7)));
	    	} else {
		    	 // Without Wi-Fi only the address line changes, and mWLck2 keeps whatever text it
		    	 // had before.
		    	 mIPAdr.setText(Html.fromHtml(getString(R.string.text_4)+"<br><b><i> No Network Connection </b></i>"));
	    	} 
	    }
	    
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}

	   public void onNothingSelected(AdapterView<?> parent) {
	   }

}
