/*
 * A background thread that sends a form-encoded POST with the Apache HTTP client. Each params
 * entry becomes a name/value pair through String.valueOf, so a null key or value is sent as the
 * text null. The reply goes to the given ResponseHandler on this thread. Any exception, including
 * one the handler throws, is logged and reported to the Handler as a message whose data has result
 * set to fail.
 */
package kr.ac.talvimex.kaist;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/** 값을 form 형식으로 POST 하고, 응답을 ResponseHandler에 넘김 (실패는 Handler로 알림) */
public class ServerRequest extends Thread {
	private final String url;
	private final HashMap<Object, Object> params;
	private final ResponseHandler<String> responseHandler;
	private final Handler handler;

	public ServerRequest(String url, HashMap<Object, Object> params, ResponseHandler<String> responseHandler, Handler handler) {
		this.url = url;
		this.params = params;
		this.responseHandler = responseHandler;
		this.handler = handler;
	}

	@Override
	public void run() {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			List<NameValuePair> values = new ArrayList<NameValuePair>();
			for (Map.Entry<Object, Object> entry : params.entrySet()) {
				values.add(new BasicNameValuePair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
			}
			HttpPost post = new HttpPost(url);
			// Encoding the form as UTF-8 lets non-ASCII values reach the server intact.
			post.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
			client.execute(post, responseHandler);
		} catch (Exception e) {
			Log.e("ServerRequest", "Error posting to " + url + ": " + e);
			// obtainMessage binds the message to handler, so sendMessage delivers it on that
			// handler's thread.
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("result", "fail");
			msg.setData(bundle);
			handler.sendMessage(msg);
		} finally {
			// Runs on every path and releases the client's connections.
			client.getConnectionManager().shutdown();
		}
	}
}
