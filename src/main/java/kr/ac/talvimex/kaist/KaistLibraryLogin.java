/*
 * Handles library account login. onClick checks that both fields are filled, then sends the id and
 * the password, first passed through LC.GetSpongeEncryptString, to the server's LibraryLogin
 * address. Login_AsyncTask fetches off the UI thread and reads the reply on it. When
 * libtechAccountLogon is ok, it stores the account with LC.LocalFileSave and LoginDBAdapter and
 * then calls PushMsgCheck. The portal sign-in screen reuses the same task with the SSO id it
 * received.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class KaistLibraryLogin extends Activity implements View.OnClickListener {
	LCCommon LC = new LCCommon();
	EditText editID, editPW;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LC.MenuSetting(this);
		ClickerMain.actList.add(this);
		LC.actLists = ClickerMain.actList;

		editID = (EditText) findViewById(R.id.editID);
		editPW = (EditText) findViewById(R.id.editPW);
		((Button) findViewById(R.id.loginBtn)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The id is trimmed but the password is not, so a password of only spaces passes the empty
		// check.
		String userId = editID.getText().toString().trim();
		String userPw = editPW.getText().toString();
		if (userId.equals("")) {
			LC.clickerToast(this, LC.getLocaleStringResource(R.string.requestId, this));
		} else if (userPw.equals("")) {
			LC.clickerToast(this, LC.getLocaleStringResource(R.string.requestPw, this));
		} else {
			String loginUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + "/Clicker/LibraryLogin?userid="
					+ LCCommon.TxtEncodeer(userId) + "&userpass=" + LCCommon.TxtEncodeer(LC.GetSpongeEncryptString(userPw));
			// An empty ssoId marks a library-account login and is passed to LocalFileSave as is.
			new Login_AsyncTask(this, "").execute(loginUrl);
		}
	}

	/** 로그인 요청: 성공 시 계정을 저장하고 PUSH 수신 여부를 물음 (도서관 계정, 포털 SSO 공용) */
	static class Login_AsyncTask extends AsyncTask<String, Integer, JSONObject> {
		final Activity act;
		/**
		 * Empty for library logins; the portal's SSO id when started from the portal sign-in
		 * screen.
		 */
		final String ssoId;
		final LCCommon LC = new LCCommon();

		Login_AsyncTask(Activity act, String ssoId) {
			this.act = act;
			this.ssoId = ssoId;
		}

		@Override
		protected JSONObject doInBackground(String... urls) {
			return new JSONmethod().downloadUrl(urls[0], act);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// JSONmethod returns null for any network or parse failure, which is shown as a
			// connection message.
			if (json == null) {
				LC.clickerToast(act, LC.getLocaleStringResource(R.string.networkConnCheck, act));
				return;
			}
			try {
				// Any value but ok is a refusal and shows the server's own message; a missing key
				// throws JSONException and ends in the catch below.
				if (!json.getString("libtechAccountLogon").equals("ok")) {
					LC.clickerToast(act, json.getString("libtechAccountErrorMessage"));
					return;
				}
				// The saved id and password are the ones the server returns, not what was typed.
				String userId = json.getString("libtechAccountUserid");
				String userPw = json.getString("libtechAccountPassword");
				LC.LocalFileSave(act, userId, userPw, json.getString("libtechAccountName"),
						json.getString("libtechAccountPhoneNumber"), json.getString("libtechAccountDepart"),
						json.getString("libtechAccountDepartName"), json.getString("libtechAccountSystemlevel"),
						json.getString("libtechAccountStatuscode"), json.getString("libtechAccountUserlevel"),
						json.getString("libtechAccountUserstatus"), json.getString("libtechAccountAdmin"), ssoId);
				// InsertLoginData deletes all rows before inserting, so only this account remains.
				new LoginDBAdapter(act).InsertLoginData(userId, userPw);
				// Reached only after both saves succeed.
				new PushMsgCheck().PushCheck(act, "new");
			} catch (JSONException e) {
				LC.clickerToast(act, LC.getLocaleStringResource(R.string.networkConnNotGood, act));
			}
		}
	}
}
