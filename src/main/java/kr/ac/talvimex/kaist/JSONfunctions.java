/*
 * Hands the URL to JSONmethod.downloadUrl and returns its parsed JSONObject, or null on failure.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;

import org.json.JSONObject;

public class JSONfunctions {
	public static JSONObject getJSONfromURL(String url, Activity activity) {
		return new JSONmethod().downloadUrl(url, activity);
	}
}
