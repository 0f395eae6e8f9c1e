/*
 * Shows the msg_sort layout as a dialog over an activity with no title bar, adding itself to
 * ClickerMain's shared activity list.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class MsgSortDialog extends Activity
{
	LCCommon LC = new LCCommon();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ClickerMain.actList.add(this); 
		LC.actLists = ClickerMain.actList;
		
		View popupLayout = View.inflate(MsgSortDialog.this, R.layout.msg_sort, null); 
		
		// The dialog is shown first, then given a background whose alpha byte is zero, so only the
		// inflated layout is visible.
		AlertDialog alertDialog = new AlertDialog.Builder(MsgSortDialog.this).show();
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000ff00)); 
		alertDialog.setContentView(popupLayout);
	}
}
