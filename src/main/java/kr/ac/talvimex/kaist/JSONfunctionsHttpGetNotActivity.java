/*
 * For callers without an Activity; uses the application context saved in LibtechGlobal.onCreate.
 */
package kr.ac.talvimex.kaist;

import org.json.JSONObject;

public class JSONfunctionsHttpGetNotActivity {
	public static JSONObject getJSONfromURL(String url) {
		return new JSONmethod().downloadUrl(url, LibtechGlobal.getAppContext());
	}
}
