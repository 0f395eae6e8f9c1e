/*
 * Settings screen with three switches: one for push delivery as a whole and two for the notice and
 * event message types. The push switch starts checked when the application's
 * g_clicker_user_push_key is non-blank, and it hands changes to PushMsgCheck. The notice and event
 * switches mirror the noticePush and eventPush preferences. Each change saves that preference and
 * sends the combined type list to the server through SendPushSettingValue.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

public class PushMsgReceiveSetting extends Activity {
	LCCommon LC = new LCCommon();
	SharedPreference preference = new SharedPreference();
	
	Switch noticeSwitch;
	Switch eventSwitch;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LC.MenuSetting(PushMsgReceiveSetting.this);
		ClickerMain.actList.add(this);
		LC.actLists = ClickerMain.actList;
		
		final PushMsgCheck pushMsgChek = new PushMsgCheck();
	    
	    final Switch pushSwitch = (Switch) findViewById(R.id.pushSwitch);
	    // Initial states are set before the listeners are attached, so restoring them sends
	    // nothing and shows no dialog.
	    if(LC.isNullOrWhiteSpace(((LibtechGlobal) getApplication()).g_clicker_user_push_key) == false) {
	    	pushSwitch.setChecked(true);
		}
		else {
			pushSwitch.setChecked(false);
		}
	    pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	public void onCheckedChanged(CompoundButton compoundButton, boolean isOn)
        	{
	    		if(isOn) {
	    			// Turning push on shows the "add" dialog and turning it off shows the "cancle"
	    			// one. Both dialogs end by opening ClickerMain.
	    			pushMsgChek.PushCheck(PushMsgReceiveSetting.this, "add");
	    		}
	    		else {
	    			pushMsgChek.PushCheck(PushMsgReceiveSetting.this, "cancle");
	    		}
            }
	    });
		
		noticeSwitch = (Switch) findViewById(R.id.noticeSwitch);
		// Checked only when the stored value is exactly "true"; a missing or blank value counts as
		// off.
		if (LC.isNullOrWhiteSpace(preference.getSharedPreference(this, "noticePush")) == false
				&& preference.getSharedPreference(this, "noticePush").equals("true")) {
			noticeSwitch.setChecked(true);
		} else {
			noticeSwitch.setChecked(false);
		}

		noticeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean isOn) {
				if (isOn) {
					// The preference is written first. SendPushSettingValue then reads the current
					// state of both switches, not the stored values.
					preference.putSharedPreference(PushMsgReceiveSetting.this,
							"noticePush", "true");
					SendPushSettingValue();
				} else {
					preference.putSharedPreference(PushMsgReceiveSetting.this,
							"noticePush", "false");
					SendPushSettingValue();
				}
			}
		});

		eventSwitch = (Switch) findViewById(R.id.eventSwitch);
		if (LC.isNullOrWhiteSpace(preference.getSharedPreference(this, "eventPush")) == false 
				&& preference.getSharedPreference(this, "eventPush").equals("true")) {
			eventSwitch.setChecked(true);
		} else {
			eventSwitch.setChecked(false);
		}

		eventSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean isOn) {
				if (isOn) {
					preference.putSharedPreference(PushMsgReceiveSetting.this,
							"eventPush", "true");
					SendPushSettingValue();
				} else {
					preference.putSharedPreference(PushMsgReceiveSetting.this,
							"eventPush", "false");
					SendPushSettingValue();
				}
			}
		});

		// 홈버튼
		Button homeBtn = (Button) findViewById(R.id.homeBtn);
		homeBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {	
				// Opens ClickerMain with no intent flags, unlike PushMsgCheck.StartMainPage.
				Intent intentApp = new Intent(PushMsgReceiveSetting.this, ClickerMain.class);
				startActivity(intentApp);
			}
		});
		
	}
	
	public void SendPushSettingValue()
	{
		String type = "";
		// Builds a comma list of type codes: notice alone gives "1", event alone "3", both "1,3",
		// and neither an empty string, which is still sent.
		if(noticeSwitch.isChecked())
		{
			type = "1";
		}

		if(eventSwitch.isChecked())
		{
			if(LC.isNullOrWhiteSpace(type))
			{
				type = "3";
			}
			else
			{
				type += ",3";
			}
		}
		
		// Both the user id and the type list are passed through LCCommon.TxtEncodeer before going
		// into the query, so "1,3" is encoded too.
		String URL = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + "/Clicker/SetUserPushTypeReception?userid=" + LCCommon.TxtEncodeer(LC.GetUserRead(this, "userid")) + "&type=" + LCCommon.TxtEncodeer(type);
		
		try
		{
			// The JSON reply is not used and failures are only printed. The saved preference stays
			// changed whatever the server returns.
			JSONfunctions.getJSONfromURL(URL, this);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
