/*
 * Sends this device's Firebase push token to the server's /PushService endpoint, or clears it
 * there, through a ServerRequest. sendRegistrationToServer fetches the token asynchronously. On
 * success it stores the token in the application's g_clicker_user_push_key and posts pushid,
 * userid and phonename. sendUnRegistrationToServer posts the same fields with an empty pushid.
 * mResHandler reduces the reply body to "success" or "fail" and passes it to mHandler, which
 * interrupts serverRequest_insert and logs the outcome; because that field is shared, the request
 * interrupted is the one started last.
 */
package kr.ac.talvimex.kaist;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class MyFirebaseInstanceIDService {
	Context mContext;

	public ServerRequest serverRequest_insert = null;

	public void sendRegistrationToServer() {
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							return; // 토큰을 받지 못함 (예: 네트워크 없음)
						}

						String mToken = task.getResult().getToken();

						// The cast means the application class must be LibtechGlobal.
						mContext = LibtechGlobal.getAppContext();
						((LibtechGlobal) mContext).g_clicker_user_push_key = mToken;

						HashMap<Object, Object> nameValuePairs_insert = new HashMap<Object, Object>();
						nameValuePairs_insert.put("pushid", mToken);
						nameValuePairs_insert.put("userid", LC.GetContextUserRead(mContext, "userid"));
						nameValuePairs_insert.put("phonename", "android");

						String insertUrl = (((LibtechGlobal) mContext).GLOBAL_CLICKER_URL + "/PushService");

						serverRequest_insert = new ServerRequest(insertUrl, nameValuePairs_insert, mResHandler,mHandler);
						serverRequest_insert.start();

					}
				});
	}

	/**
	 * Clears the key kept in the application first, then sends an empty pushid for the stored
	 * userid.
	 */
	public void sendUnRegistrationToServer(String token) {
		mContext = LibtechGlobal.getAppContext();
		((LibtechGlobal) mContext).g_clicker_user_push_key = "";

		HashMap<Object, Object> nameValuePairs_insert = new HashMap<Object, Object>();
		nameValuePairs_insert.put("pushid", "");
		nameValuePairs_insert.put("userid", LC.GetContextUserRead(mContext, "userid"));
		nameValuePairs_insert.put("phonename", "android");

		String insertUrl = (((LibtechGlobal) mContext).GLOBAL_CLICKER_URL + "/PushService");

		serverRequest_insert = new ServerRequest(insertUrl, nameValuePairs_insert, mResHandler,mHandler);
		serverRequest_insert.start();

	}

	LCCommon LC = new LCCommon();

	private ResponseHandler<String> mResHandler = new ResponseHandler<String>() {
		public String handleResponse(final HttpResponse response)
				throws ClientProtocolException, IOException {
			HttpEntity entity = response.getEntity();
			Message msg = mHandler.obtainMessage();
			Bundle mBundle = new Bundle();

			// Any trimmed body other than exactly "success", including an empty one, is reported
			// as "fail"; the handler itself returns null.
			if (EntityUtils.toString(entity).trim().equals("success")) {
				mBundle.putString("result", "success");
			} else {
				mBundle.putString("result", "fail");
			}

			msg.setData(mBundle);
			mHandler.sendMessage(msg);

			return null;
		}
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so that
	 * thread must have one.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Stops the request thread once its reply has been handled.
			serverRequest_insert.interrupt();

			if (msg.getData().getString("result").equals("success")) {
				Log.e("tag", "메시지 서비스 등록 성공");
			} else {
				Log.e("tag", "메시지 서비스 등록 실패");
			}
		};
	};

}
