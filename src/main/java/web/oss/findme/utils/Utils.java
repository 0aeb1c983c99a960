/*
 * Reads network state for display: whether Wi-Fi is connected, the Wi-Fi name, and this phone's
 * IPv4 addresses, each straight from a system service or java.net with nothing cached.
 */
package web.oss.findme.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Utils {

	public static boolean isConnectedToWiFi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// When there is no Wi-Fi network info at all, it counts as not connected.
		return (info != null) && info.isConnected();
	}

	// Name of the connected Wi-Fi network without the quote marks newer Android adds, or null
	public static String getSSID(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		String ssid = (info == null) ? null : info.getSSID();
		// The platform's unknown-network placeholder is treated like no network.
		if ((ssid == null) || ssid.equals(WifiManager.UNKNOWN_SSID)) return null;
		// A length above one keeps a lone quote mark from being cut, which would throw. A name
		// wrapped in quote marks, such as HomeNet in quotes, becomes plain HomeNet.
		if ((ssid.length() > 1) && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	// IPv4 addresses of this phone, loopback left out
	public static Iterator<String> getIpAddresses() {
		List<String> list = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if ((addr instanceof Inet4Address) && !addr.isLoopbackAddress())
						list.add(addr.getHostAddress());
				}
			}
		} catch (SocketException e) {
			Lg.e(e.getMessage());
		}
		// If listing the interfaces fails, the addresses found so far are returned, possibly none.
		return list.iterator();
	}
}
