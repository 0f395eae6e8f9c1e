/*
 * Keeps one static loading dialog with a spinner for the whole app. showLoading builds it on first
 * use with the given context and shows it. hideLoading dismisses it and drops the reference, so
 * the next showLoading builds a new one with a new context.
 */
package kr.ac.talvimex.kaist;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;

public class CDialog {
	private static Dialog m_loadingDialog;
	
	public static void showLoading(Context context) {
		if(m_loadingDialog == null) {
			m_loadingDialog = new Dialog(context, R.style.TransDialog);
			
			ProgressBar progBar = new ProgressBar(context);
		    ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.WRAP_CONTENT);
		    m_loadingDialog.addContentView(progBar, params);
			
			m_loadingDialog.setCancelable(true);
			// 뒤로 키로 닫은 대화상자는 다음 화면에서 다시 쓰지 않음
			m_loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					m_loadingDialog = null;
				}
			});
		}
		
		m_loadingDialog.show();
	}
	
	public static void hideLoading(Activity activity) {
		if(m_loadingDialog == null)
			return;
		
		// Dismissal is skipped when the activity is already destroyed, but the reference is still
		// cleared.
		if(!activity.isDestroyed()) {
			if(isShowingDialog()) {
				m_loadingDialog.dismiss();
			}
		}
		m_loadingDialog = null;
	}

	public static boolean isShowingDialog() {
		return (m_loadingDialog != null && m_loadingDialog.isShowing())? true : false;
	}
}
