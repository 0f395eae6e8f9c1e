/*
 * Shows a login chooser with two login buttons and a language toggle. onCreate registers the
 * activity in ClickerMain's shared list and shows one of the two language labels, based on the
 * stored "languageType" preference. onClick opens a login activity, or stores the new language and
 * starts a fresh LoginPage. onKeyDown and backHandler together make back a two-press exit: the
 * first press sets mFlag and schedules message 0 two seconds later to clear it, and a second press
 * inside that window moves the task back and calls LC.Exit().
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LoginPage extends Activity implements android.view.View.OnClickListener {
	LCCommon LC = new LCCommon();
	SharedPreference preference = new SharedPreference();
	/**
	 * True only between a first back press and backHandler's message 0 two seconds later.
	 */
	private boolean mFlag = false;
	TextView krMode, engMode;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LC.MenuSetting(this);
		// Hands ClickerMain's static list to LC as well, so both work on the same list of open
		// activities.
		ClickerMain.actList.add(this);
		LC.actLists = ClickerMain.actList;
		
		Button ssoLoginBtn = (Button) findViewById(R.id.ssoLoginBtn); 
		Button libLoginBtn = (Button) findViewById(R.id.libLoginBtn);
		
		krMode = (TextView) findViewById(R.id.krModeTxt);
		engMode = (TextView) findViewById(R.id.engModeTxt);

		ssoLoginBtn.setOnClickListener(this);
		libLoginBtn.setOnClickListener(this);
		krMode.setOnClickListener(this);
		engMode.setOnClickListener(this);
		
		// A missing or whitespace-only language is handled like any value other than "en": the
		// Korean label is hidden and the English label shown.
		if(LC.isNullOrWhiteSpace(preference.getSharedPreference(LoginPage.this, "languageType")))
		{
			krMode.setVisibility(krMode.GONE);
			engMode.setVisibility(engMode.VISIBLE);
		}
		else
		{
			// With "en" stored, only the Korean label shows, so the visible label is always the
			// language the user can switch to.
			if(preference.getSharedPreference(LoginPage.this, "languageType").equals("en"))
			{	
				krMode.setVisibility(krMode.VISIBLE);
				engMode.setVisibility(engMode.GONE);
			}
			else
			{
				krMode.setVisibility(krMode.GONE);
				engMode.setVisibility(engMode.VISIBLE);
			}
		}
		
		// Must be assigned here, before any back press, because onKeyDown sends messages to it.
		backHandler = new Handler(){
			 public void handleMessage(Message msg){
				  if(msg.what == 0){
				   mFlag = false;
				  }
			 }
		};
		
	}
	
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.ssoLoginBtn:
				startActivity(new Intent(this, KaistSSoLoginNew.class));
				break;
			case R.id.libLoginBtn:
				startActivity(new Intent(this, KaistLibraryLogin.class));
				break;
			case R.id.krModeTxt:
				krMode.setVisibility(krMode.GONE);
				engMode.setVisibility(engMode.VISIBLE);
				// Stores the choice and starts a new LoginPage so the screen is built again with
				// that language; this instance is not finished.
				preference.putSharedPreference(this, "languageType", "kr");
				startActivity(new Intent(this, LoginPage.class));	
				break;
			case R.id.engModeTxt:
				krMode.setVisibility(krMode.VISIBLE);
				engMode.setVisibility(engMode.GONE);	
				preference.putSharedPreference(this, "languageType", "en");
				startActivity(new Intent(this, LoginPage.class));
				break;
				
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  if(keyCode != KeyEvent.KEYCODE_BACK){
		   return super.onKeyDown(keyCode, event);
		  }
		  if(!mFlag){
		   LC.clickerToast(LoginPage.this, "'뒤로' 버튼 한번 더 누르면 종료됩니다."); 
		   mFlag = true;
		   // For example, presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s each only
		   // show the toast again.
		   backHandler.sendEmptyMessageDelayed(0, 2000);
		   // The first press is not passed to super, so the default back handling does not close
		   // the activity.
		   return false;
		  }else{
		   moveTaskToBack(true);
		   LC.Exit();
		  }
		  return super.onKeyDown(keyCode, event);
	}
	private Handler backHandler;
}
