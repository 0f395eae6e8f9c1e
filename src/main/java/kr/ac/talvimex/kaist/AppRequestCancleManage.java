/*
 * Screen that lets the signed-in user register this phone for the ID card service or release that
 * registration. On creation it reads the user ID and password from the local login database,
 * falling back to values read through LC when either is null or empty, then asks the server
 * whether a device is already on record. The server's reply, handled on the UI thread, chooses the
 * layout: the request layout with an agreement checkbox when the phone UID is empty, otherwise the
 * cancel layout, and both get a home button. onClick depends on that choice, because each button
 * only exists in the layout that was set.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRequestCancleManage extends Activity implements View.OnClickListener {
	LCCommon LC = new LCCommon();
	SharedPreference prefs = new SharedPreference(); // 쉐어드 프리퍼런스
	String Tag = "CHECK!";
	String clickerUserID = ""; // 사용자 아이디
	String clickerUserPW = ""; // 사용자 패스워드
	LoginDBAdapter loginDB;
	private Button requestBtn; // 등록
	private Button cancleBtn; // 해제
	private Button homeBtn; // 홈
	private CheckBox agreeCheckBox; // 서비스 동의 유무 박스

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** 엑티비티 리스트 추가 */
		ClickerMain.actList.add(AppRequestCancleManage.this);
		// Hands LC the same list object that ClickerMain holds, after this activity has been added
		// to it.
		LC.actLists = ClickerMain.actList;
		/** 로그인에서 ID/PW 가져오기 */
		loginDB = new LoginDBAdapter(this);
		clickerUserID = loginDB.SelectLoginData("l_user_id");
		clickerUserPW = loginDB.SelectLoginData("l_user_pw");
		// Database values win. The values read through LC are used only when the database returns
		// null or an empty string.
		if (clickerUserID == null || clickerUserID.equals("")) {
			clickerUserID = LC.GetUserRead(AppRequestCancleManage.this,
					"userid");
		}
		if (clickerUserPW == null || clickerUserPW.equals("")) {
			clickerUserPW = LC.GetUserRead(AppRequestCancleManage.this,
					"userpassword");
		}
		// Must run after both credentials are settled, because the status URL is built from them.
		ReadIDcardData();
	}

	/** Device ID 정보가 등록된 기기인지 아닌지 여부 판별 */
	private void ReadIDcardData() {
		/** 로딩 화면 */
		CDialog.showLoading(AppRequestCancleManage.this);
		
		// The URL template's placeholders are filled in order: %@1 with the encoded ID, %@2 with
		// the encoded password, %@3 with the encrypted USIM value, and %@4 with the encrypted
		// string "android".
		String myDevice = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL
				+ ((LibtechGlobal) getApplication()).GLOBAL_IDCARD_INFORMATION;
		myDevice = myDevice.replace("%@1", LCCommon.TxtEncodeer(clickerUserID))
				.replace("%@2", LCCommon.TxtEncodeer(clickerUserPW));
		myDevice = myDevice.replace("%@3",
				LC.GetSpongeEncryptString(LC.GetUsimRead(this)));
		myDevice = myDevice.replace("%@4",
				LC.GetSpongeEncryptString("android"));
		// The loading dialog shown above stays up until onPostExecute hides it, which it does on
		// every branch.
		new ReadIDcardData_AsyncTask().execute(myDevice);
	}

	/** 서버에 검색 데이터 요청 */
	private class ReadIDcardData_AsyncTask extends
			AsyncTask<String, Integer, JSONObject> {

		/**
		 * Stays null when the download throws, so a failure reaches onPostExecute as null.
		 */
		JSONObject jsonobject = null;

		// 이 메소드는 백그라운드에서 어떤 일을 할 건지 구현합니다.! 즉 이 부분이 기본 메소드 설정 입니다.
		@Override
		protected JSONObject doInBackground(String... urls) {
			// Exceptions are only logged here. A network failure shows up as a null result, not as
			// a thrown error.
			try {
				jsonobject = new JSONmethod().downloadUrl(urls[0],
						AppRequestCancleManage.this);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return jsonobject;
		}

		// 이 함수는 메인(UI) 스레드영역에서 실행이 됩니다. 개발자들은 복잡하게 스레드 영역을 지정하지 않아도 되서
		// 정말 편합니다.
		@Override
		protected void onPostExecute(JSONObject jobjson) {
			if (jobjson != null) {
				try {
					String status = jobjson.get("libtechAccountSuccess")
							.toString();
					// The status is compared as the text "1". Any other value closes the screen
					// with a user-not-found toast.
					if (status.equals("1")) {
						// An empty phone UID means no device is registered yet. Because get
						// returns an Object, only a String equal to "" matches.
						if (jobjson.get("libtechAccountPhoneUid").equals("")) { // 등록된 기기 없음
							setContentView(R.layout.app_use_request);
							agreeCheckBox = (CheckBox) findViewById(R.id.sendCheckBox);
							requestBtn = (Button) findViewById(R.id.sendBtn);
							requestBtn.setOnClickListener(AppRequestCancleManage.this);
						} else {
							setContentView(R.layout.app_use_cancle);
							cancleBtn = (Button) findViewById(R.id.cancleBtn);
							cancleBtn.setOnClickListener(AppRequestCancleManage.this);
						}
						// Looked up after either branch, so both layouts must contain a view with
						// this id.
						homeBtn = (Button) findViewById(R.id.homeBtn);
						homeBtn.setOnClickListener(AppRequestCancleManage.this);
					} else { // 사용자 정보 없음. 
						AppRequestCancleManage.this.finish();
						LC.clickerToast(AppRequestCancleManage.this, LC.getLocaleStringResource(R.string.notFindUser, AppRequestCancleManage.this));
					}
					CDialog.hideLoading(AppRequestCancleManage.this);
				} catch (JSONException e) {
					CDialog.hideLoading(AppRequestCancleManage.this);
					LC.clickerToast(AppRequestCancleManage.this, LC.getLocaleStringResource(R.string.networkConnNotGood, AppRequestCancleManage.this));
					AppRequestCancleManage.this.finish();
				}
			} else { // 서버 응답 없음
				CDialog.hideLoading(AppRequestCancleManage.this);
				LC.clickerToast(AppRequestCancleManage.this, LC.getLocaleStringResource(R.string.networkConnNotGood, AppRequestCancleManage.this));
				AppRequestCancleManage.this.finish();
			}
		}
	}

	/* 아이디 카드 등록 */
	@Override
	public void onClick(View v) {
		// One RequestIDcard instance serves both the register branch and the stop branch.
		RequestIDcard requestClass =  new RequestIDcard();
		switch (v.getId()) {
		case R.id.sendBtn: /* 등록 */

			String txtID = LCCommon.TxtEncodeer(clickerUserID);
			String txtPW = LCCommon.TxtEncodeer(clickerUserPW);
			// This encrypted USIM value is both sent to the server and saved locally as "UID" on
			// success.
			String txtUSIM = LC.GetSpongeEncryptString(LC
					.GetUsimRead(AppRequestCancleManage.this));
			String deviceModel = "android";
			boolean resultRequest = false;


			// Without agreement nothing is sent; the user only sees the guide toast.
			if (agreeCheckBox.isChecked()) {/* ID Card 등록 */
				// Returns a boolean directly, so this click handler waits for the outcome before
				// choosing a toast.
				resultRequest = requestClass.IDcardRequest(
						AppRequestCancleManage.this, txtID, txtPW, txtUSIM,
						deviceModel);
				if (resultRequest == true) {
					/* 핸드폰 ID Key를 등록 */
					prefs.putSharedPreference(AppRequestCancleManage.this,
							"UID", txtUSIM);
					LC.clickerToast(AppRequestCancleManage.this, LC.getLocaleStringResource(R.string.successRegister, AppRequestCancleManage.this));
					
					gotoClickerIndex();
				} else

				{
					LC.clickerToast(AppRequestCancleManage.this, LC.getLocaleStringResource(R.string.retry, AppRequestCancleManage.this));
				}
			} else {
				LC.clickerToast(AppRequestCancleManage.this, LC.getLocaleStringResource(R.string.agreeGuide, AppRequestCancleManage.this));
			}
			break;

		case R.id.homeBtn: /* 홈 */
			gotoClickerIndex();
			break;

		// Releasing is allowed only when the stored "userphonenumber" equals the stored
		// "userPhoneUID". Otherwise a mismatch toast is shown.
		case R.id.cancleBtn: /* 해지 */
			String userDefinePhoneNumber = LC.GetUserRead(
					AppRequestCancleManage.this, "userphonenumber");
			String userPhoneSec = LC.GetUserRead(AppRequestCancleManage.this,
					"userPhoneUID");
			if (userDefinePhoneNumber.equals(userPhoneSec)) { // Id card를
				// 최초 등록한 기기와
				// 같아야만 함.
				String myDevice = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL
						+ ((LibtechGlobal) getApplication()).GLOBAL_IDCARD_STOP;
				myDevice = myDevice.replace("%@1",
						LCCommon.TxtEncodeer(clickerUserID)).replace("%@2",
						LCCommon.TxtEncodeer(clickerUserPW));
				myDevice = myDevice.replace(
						"%@3",
						LC.GetSpongeEncryptString(LC
								.GetUsimRead(AppRequestCancleManage.this)));
				myDevice = myDevice.replace("%@4",
						LC.GetSpongeEncryptString("android"));

				// Nothing here acts on the result; StopIDcard gets the activity and the finished
				// URL.
				requestClass.StopIDcard(AppRequestCancleManage.this, myDevice);
			} else {
				LC.clickerToast(AppRequestCancleManage.this, LC.getLocaleStringResource(R.string.diffentAppNum, AppRequestCancleManage.this));
			}
			break;
		}
	}

	// 메인화면으로 이동
	private void gotoClickerIndex() {
		// Opens the main screen without finishing this activity.
		Intent intent = new Intent(AppRequestCancleManage.this, ClickerMain.class);
		startActivity(intent);
	}

	// Device 순정 버튼 '취소' 누르면
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Opens the main screen, then still falls through to the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gotoClickerIndex(); // 메인으로
		}
		return super.onKeyDown(keyCode, event);
	}
}
