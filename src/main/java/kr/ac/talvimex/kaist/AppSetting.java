/*
 * Settings screen that mirrors three switches to shared preference strings and reports the beacon
 * popup choice to the server. Each switch is seeded from its stored value before its listener is
 * attached, so seeding triggers no writes, toasts or requests. Toggling stores "true"/"false" for
 * bluetooth and beacon popup, or "en"/"kr" for language, and shows a toast. Only the beacon popup
 * toggle also calls the server. Taps on the registration row and the update link go through
 * onClick, while the push-setting row has its own listener.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class AppSetting extends Activity implements View.OnClickListener {
	RelativeLayout appRegisterStatus; // ID 카드 등록상태 메뉴
	LCCommon LC = new LCCommon();
	SharedPreference preference = new SharedPreference();
	Switch pushStatus, bluetoothStatus, beaconPopupStatus,
			languageTypeStatus; // 푸쉬수신설정

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Called before any findViewById, since this class sets no content view of its own.
		LC.MenuSetting(AppSetting.this);

		ClickerMain.actList.add(AppSetting.this);
		LC.actLists = ClickerMain.actList;
		appRegisterStatus = (RelativeLayout) findViewById(R.id.appRegisterLayout);
		appRegisterStatus.setOnClickListener(this);
		
		RelativeLayout pushReceiveSetting = (RelativeLayout) findViewById(R.id.pushReceiveSetting);
		pushReceiveSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppSetting.this,PushMsgReceiveSetting.class);
				startActivity(intent);
			}
		});
		
		bluetoothStatus = (Switch) findViewById(R.id.bluetoothSwitch);
		// The switch is on only when the stored value is non-blank and exactly "true". A missing,
		// blank or other value leaves it off.
		if(LC.isNullOrWhiteSpace(preference.getSharedPreference(AppSetting.this, "bluetoothAutoConn")) == false&&preference.getSharedPreference(AppSetting.this, "bluetoothAutoConn").equals("true")){
			bluetoothStatus.setChecked(true);
		}else{
			bluetoothStatus.setChecked(false);
		}
		
		
		bluetoothStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					preference.putSharedPreference(AppSetting.this, "bluetoothAutoConn", "true");
					LC.clickerToast(AppSetting.this, LC.getLocaleStringResource(R.string.bluetoothModeTrue,AppSetting.this));
				}else{
					preference.putSharedPreference(AppSetting.this, "bluetoothAutoConn", "false");
					LC.clickerToast(AppSetting.this, LC.getLocaleStringResource(R.string.bluetoothModeFalse,AppSetting.this));
				}
			}
		});
		
		beaconPopupStatus = (Switch) findViewById(R.id.beaconPopupSwitch);
		if(LC.isNullOrWhiteSpace(preference.getSharedPreference(AppSetting.this, "beaconPopup")) == false&&preference.getSharedPreference(AppSetting.this, "beaconPopup").equals("true")){
			beaconPopupStatus.setChecked(true);
		}else{
			beaconPopupStatus.setChecked(false);
		}
		
		beaconPopupStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					preference.putSharedPreference(AppSetting.this, "beaconPopup", "true");
					LC.clickerToast(AppSetting.this, LC.getLocaleStringResource(R.string.beaconPopupModeTrue,AppSetting.this));
					SendBeaconSettingValue();
				}else{
					preference.putSharedPreference(AppSetting.this, "beaconPopup", "false");
					LC.clickerToast(AppSetting.this, LC.getLocaleStringResource(R.string.beaconPopupModeFalse,AppSetting.this));
					// SendBeaconSettingValue reads the switch itself, so it sends the new state on
					// both branches.
					SendBeaconSettingValue();
				}
			}
		});
		
		languageTypeStatus = (Switch) findViewById(R.id.languageSwitch);
		// Checked means English. Only a stored "en" turns it on; "kr" or a missing value shows
		// Korean.
		if(LC.isNullOrWhiteSpace(preference.getSharedPreference(AppSetting.this, "languageType")) == false&&preference.getSharedPreference(AppSetting.this, "languageType").equals("en")){
			languageTypeStatus.setChecked(true);
		}else{
			languageTypeStatus.setChecked(false);
		}
		
		languageTypeStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					LC.clickerToast(AppSetting.this, LC.getLocaleStringResource(R.string.engModeTrue,AppSetting.this));
					preference.putSharedPreference(AppSetting.this, "languageType", "en");
				}else{
					LC.clickerToast(AppSetting.this, LC.getLocaleStringResource(R.string.korModeTrue,AppSetting.this));
					preference.putSharedPreference(AppSetting.this, "languageType", "kr");
				}
			}
		});
	
		/* 버젼 업데이트 */
		TextView updateBtn = (TextView)findViewById(R.id.updateBtn);
		
		
		
		TextView nowVersion = (TextView) findViewById(R.id.appVersionTitle);
		String nowVersionString = LC.GetMyPhoneVersion(AppSetting.this);
		String andVersionString = LC.GetAndroidVersion(AppSetting.this);
		// Dots are stripped and the rest compared as integers. For example, "1.2.3" becomes 123
		// and "1.3.0" becomes 130, so 123 < 130 shows the update link.
		nowVersionString = nowVersionString.replace(".","");
		andVersionString = andVersionString.replace(".","");
		int nowVersionNum = Integer.parseInt(nowVersionString);
		int andVersionNum = Integer.parseInt(andVersionString);
		
		// Appends the dot-free number, for example 123, not the original dotted text.
		nowVersion.append(" "+nowVersionNum);
		// The link is visible and clickable only when the installed number is lower; otherwise it
		// is removed from layout with GONE.
		if(nowVersionNum<andVersionNum){
			updateBtn.setVisibility(View.VISIBLE);
			updateBtn.setOnClickListener(this);
		}else{
			updateBtn.setVisibility(View.GONE);
		}
		
	}
	
	
	public void SendBeaconSettingValue(){
		// Sends "1" for checked and "0" for unchecked.
		String strPopup = beaconPopupStatus.isChecked()?"1":"0";
	
		String serverUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL
				+ "/Clicker/SetUserBeaconStatus"
				+ "?userid="
				+ LCCommon.TxtEncodeer(LC.GetUserRead(AppSetting.this, "userid"))
				+ "&type="
				+ LCCommon.TxtEncodeer(strPopup);
		
		// Runs on the calling thread, which is the switch listener here. A null reply gives the
		// network toast; any exception is only printed.
		try {
			if (JSONfunctions.getJSONfromURL(serverUrl, AppSetting.this) == null) {
				LC.clickerToast(AppSetting.this, LC.getLocaleStringResource(R.string.networkConnNotGood, AppSetting.this));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/** 안드로이드 하드웨어 백버튼 이벤트 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default handling does not run. The main
		// screen is opened on top instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(AppSetting.this, ClickerMain.class);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.appRegisterLayout:
			gotoRequestCancle();
			break;	
			
		case R.id.updateBtn: /* 버젼업데이트 */
			// A market URI for this app's own package, which opens its store page.
			Intent intent = new Intent(Intent.ACTION_VIEW, 
			Uri.parse("market://details?id="+getPackageName()));
			startActivity(intent);
			break;
		}
	}

	/** ID 카드 등록 페이지로 이동 */
	private void gotoRequestCancle() {
		Intent intent = new Intent(AppSetting.this,
				AppRequestCancleManage.class);
		startActivity(intent);
	}
}
