/*
 * Reads the SSID of the current Wi-Fi connection through the application context's WifiManager and
 * returns it exactly as Android reports it.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

public class NetInfo {
	private final Activity activity;

	public NetInfo(Activity activity) {
		this.activity = activity;
	}

	public String getWiFiSSID() {
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getSSID();
	}
}
