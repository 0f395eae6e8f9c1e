/*
 * Shows a dialog built from the launching intent's "title" and "content" extras, with one confirm
 * button that finishes this activity. Before that, it allows all operations on the main thread
 * through StrictMode, drops the window title and adds itself to the shared activity list.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Window;

public class BeaconPopup extends Activity {
	LCCommon LC = new LCCommon();
	SharedPreference share = new SharedPreference();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 엑티비티 리스트어 지수 추가
		ClickerMain.actList.add(BeaconPopup.this);
		LC.actLists = ClickerMain.actList;
		String message = "";
		String title = "";

		Intent intent = getIntent();
		// Without an intent both texts stay empty strings. A missing extra gives null instead.
		if (intent != null) {
			title = intent.getStringExtra("title");
			message = intent.getStringExtra("content");
		}

		NewClickerDialog.Builder builder = new NewClickerDialog.Builder(this);
		builder
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								BeaconPopup.this.finish();
							}
						}).create().show();
	}

}
