/*
 * Starts a barcode scan as soon as it is created and, once the scan returns text, opens
 * ClickerMain with that text in the "isbn" extra before finishing itself.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ScanQR extends Activity {
	LCCommon LC = new LCCommon();
    SharedPreference share = new SharedPreference();
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LC.MenuSetting(this);
    	ClickerMain.actList.add(ScanQR.this);
        LC.actLists = ClickerMain.actList;
        new IntentIntegrator(this).initiateScan();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    	// A null parse result means the activity result was not the scan's and goes to super; a
    	// scan with no contents still finishes without opening ClickerMain.
    	if(scanningResult != null) {
    		if(scanningResult.getContents() != null) {
    			Intent ClickerIntent = new Intent(ScanQR.this, ClickerMain.class);
				ClickerIntent.putExtra("isbn",scanningResult.getContents());
				startActivity(ClickerIntent);
    		}
    		finish();
    	} else {
    		super.onActivityResult(requestCode, resultCode, intent);
    	}
    }

}
