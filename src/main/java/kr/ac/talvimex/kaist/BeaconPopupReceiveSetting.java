/*
 * Settings screen for two beacon message categories: notices and recommendations. Each switch is
 * seeded from its shared preference string before its listener is attached. Each toggle then
 * stores "true" or "false" and sends the combined choice of both switches to the server. The home
 * button opens the main screen. GetBeaconServiceList fetches a service list in a background task,
 * whose reply is only probed for an array before the loading dialog is hidden.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconPopupReceiveSetting extends Activity {
	LCCommon LC = new LCCommon();
	SharedPreference preference = new SharedPreference();

	Switch noticeSwitch, recommendSwitch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LC.MenuSetting(BeaconPopupReceiveSetting.this);

		ClickerMain.actList.add(BeaconPopupReceiveSetting.this);
		LC.actLists = ClickerMain.actList;

		// 시설 공지사항 수신 설정
		noticeSwitch = (Switch) findViewById(R.id.noticeBSwitch);
		// The switch is on only when the stored value is non-blank and exactly "true".
		if (LC.isNullOrWhiteSpace(preference.getSharedPreference(
				BeaconPopupReceiveSetting.this, "noticeBeacon")) == false
				&&
				preference.getSharedPreference(BeaconPopupReceiveSetting.this,
						"noticeBeacon").equals("true")) {
			noticeSwitch.setChecked(true);
		} else {
			noticeSwitch.setChecked(false);
		}
		noticeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					preference.putSharedPreference(BeaconPopupReceiveSetting.this,
							"noticeBeacon", "true");
					SendBeaconSettingValue();
				} else {
					preference.putSharedPreference(BeaconPopupReceiveSetting.this,
							"noticeBeacon", "false");
					SendBeaconSettingValue();
				}
			}
		});

		// 브라우징 추천 수신 설정
		recommendSwitch = (Switch) findViewById(R.id.recommendBSwitch);
		// The key is spelled "reconmmendBeacon" here and in the listener below. Reads and writes
		// only match while both spellings stay identical.
		if (LC.isNullOrWhiteSpace(preference.getSharedPreference(
				BeaconPopupReceiveSetting.this, "reconmmendBeacon")) == false
				&&
				preference.getSharedPreference(BeaconPopupReceiveSetting.this,
						"reconmmendBeacon").equals("true")) {
			recommendSwitch.setChecked(true);
		} else {
			recommendSwitch.setChecked(false);
		}
		recommendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					preference.putSharedPreference(BeaconPopupReceiveSetting.this,
							"reconmmendBeacon", "true");
					SendBeaconSettingValue();
				} else {
					preference.putSharedPreference(BeaconPopupReceiveSetting.this,
							"reconmmendBeacon", "false");
					SendBeaconSettingValue();
				}
			}
		});
		
		Button homeBtn = (Button) findViewById(R.id.homeBtn);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BeaconPopupReceiveSetting.this, ClickerMain.class);
				startActivity(intent);
			}
		});
	}
	
	
	
	
	
	
	/**
	 * Builds the type list from both switches: notice gives "1", recommend gives "2", both give
	 * "1,2", and neither gives an empty string, which is still sent.
	 */
	public void SendBeaconSettingValue(){
		String strType = "";
		if(noticeSwitch.isChecked()){
			strType = "1";
		}
		if(recommendSwitch.isChecked()){
			// A comma is added only when a value is already present, so the list never starts with
			// one.
			if(LC.isNullOrWhiteSpace(strType)){
				strType = "2";
			}else{
				strType = strType.concat(",2");
			}	
		}
		
		String serverUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL
				+ "/Clicker/SetUserBeaconTypeReception"
				+ "?userid="
				+ LCCommon.TxtEncodeer(LC.GetUserRead(BeaconPopupReceiveSetting.this, "userid"))
				+ "&type="
				+ LCCommon.TxtEncodeer(strType);
		
		// Runs on the calling thread. A null reply gives the network toast; exceptions are only
		// printed.
		try {
			if (JSONfunctions.getJSONfromURL(serverUrl, BeaconPopupReceiveSetting.this) == null) {
				LC.clickerToast(BeaconPopupReceiveSetting.this, LC.getLocaleStringResource(R.string.networkConnNotGood, BeaconPopupReceiveSetting.this));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void GetBeaconServiceList() {
		String serverUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL
				+ "/Clicker/GetBeaconServiceList";
		// No loading dialog is shown here, but onPostExecute hides it either way.
		new BeaconServiceList_AsyncTask().execute(serverUrl);
	}

	// 비콘 서비스 목록 가져오기
		private class BeaconServiceList_AsyncTask extends
				AsyncTask<String, Integer, JSONObject> {
			JSONObject jsonobject = null;
			String strID, strPassword;
			// 이 메소드는 백그라운드에서 어떤 일을 할 건지 구현합니다.! 즉 이 부분이 기본 메소드 설정 입니다.

			@Override
			protected JSONObject doInBackground(String... urls) {
				// Exceptions are only logged, so a failed download arrives in onPostExecute as
				// null.
				try {
					jsonobject = new JSONmethod().downloadUrl(urls[0],
							BeaconPopupReceiveSetting.this);
				} catch (Exception e) {
					Log.d("Background Task", e.toString());
				}
				return jsonobject;
			}

			// 이 함수는 메인(UI) 스레드영역에서 실행이 됩니다. 개발자들은 복잡하게 스레드 영역을 지정하지
			// 않아도 되서 정말 편합니다.
			@Override
			protected void onPostExecute(JSONObject jobjson) {

				if (jobjson != null) {
					try {

						// The array is read and discarded. When it is absent, the JSONException is
						// only printed.
						jobjson.getJSONArray("_ModelSpaceSections");

					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
				// Runs whether or not a reply arrived, so the loading dialog is always dismissed.
				CDialog.hideLoading(BeaconPopupReceiveSetting.this);
			}
		}
}
