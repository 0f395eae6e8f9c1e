/*
 * Reads and writes string settings in the private preferences file LibtechSetting; a missing key
 * reads as an empty string, never null. putSharedPreference uses commit, which writes the change
 * synchronously before returning.
 */
package kr.ac.talvimex.kaist;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {
	private static final String PREFERENCE_NAME = "LibtechSetting";

	public String getSharedPreference(Context context, String key) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public void putSharedPreference(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}
}
