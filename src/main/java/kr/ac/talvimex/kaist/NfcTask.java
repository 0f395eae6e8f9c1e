/*
 * Handles NFC tag launches. For an NDEF-discovered intent it turns the tag id bytes into hex. If a
 * user id and password are stored, it opens the web view in NFC mode with that id; otherwise it
 * shows a login prompt, opens the login screen and finishes.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

public class NfcTask extends Activity {
	LCCommon LC = new LCCommon();
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emptypage);
        
        Intent it = getIntent();
        // Any other intent action leaves the empty page on screen.
        if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(it.getAction())) {
            Tag tag = it.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] tagId = tag.getId();
            
            moveReservationPage(LC.ByteArrayToHexString(tagId));
        }
	}
	
	private void moveReservationPage(String tagId) {
		if (LC.isNullOrWhiteSpace(LC.GetUserRead(this, "userid")) ||
				LC.isNullOrWhiteSpace(LC.GetUserRead(this, "userpassword"))) {
			LC.clickerToast(this, LC.getLocaleStringResource(R.string.possibleLoginUser, this));
			startActivity(new Intent(this,LoginPage.class));
			finish();
		} else {
			// This activity is not finished here, so it stays under the web view.
			Intent intent = new Intent(this,ClickerWebview.class);
			intent.putExtra("searchpoint", LC.TypeReadingNFC);
			intent.putExtra("nfctaguid", tagId);
			startActivity(intent);
		}
	}
}
