/*
 * Fetches a URL with a plain GET through HttpURLConnection, reads the whole body, decodes it as
 * UTF-8 and parses it as a JSON object. Any failure returns null after being logged, such as a
 * timeout, an HTTP error status that makes getInputStream throw, or a body that is not a JSON
 * object.
 */
package kr.ac.talvimex.kaist;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** 주소를 조회하여 응답 본문을 JSONObject로 돌려줌 (실패 시 null) */
public class JSONmethod {
	public JSONObject downloadUrl(String strUrl, Context context) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream; the loop stops on any count not above zero.
			for (int n; (n = is.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			is.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("JSONmethod", "Error reading " + strUrl + ": " + e);
			return null;
		} finally {
			// Runs on success and failure alike, so the connection is always released.
			if (conn != null) conn.disconnect();
		}
	}
}
