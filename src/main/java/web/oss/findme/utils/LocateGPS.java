package web.oss.findme.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocateGPS {

	// Last known GPS position as a Google Maps link, or "" when GPS is off or has none
	public String getGoogleString(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return "";
		Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null) return "";
		return "https://maps.google.com/maps?q=" + loc.getLatitude() + "," + loc.getLongitude();
	}
}
