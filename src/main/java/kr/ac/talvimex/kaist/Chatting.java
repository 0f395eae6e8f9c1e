/*
 * Shows one chat in a WebView, picked by the intent's chatCode extra. The screen joins the shared
 * ClickerMain.actList. It builds the page address from the app's server address, the chat code and
 * the stored user id and password, each encoded by LCCommon.TxtEncodeer, and adds an English flag
 * when the saved language is en. The progress bar is hidden once the page finishes loading.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/** Q&A PUSH로 열리는 채팅 (chatCode: 채팅 코드) */
public class Chatting extends Activity {
	LCCommon LC = new LCCommon();
	SharedPreference prefs = new SharedPreference();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LC.MenuSetting(this);
		ClickerMain.actList.add(this);
		LC.actLists = ClickerMain.actList;

		final ProgressBar chatBar = (ProgressBar) findViewById(R.id.chat_pro);
		WebView chatWebview = (WebView) findViewById(R.id.chat_webview);
		chatWebview.getSettings().setJavaScriptEnabled(true);
		chatWebview.getSettings().setDomStorageEnabled(true);
		chatWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				chatBar.setVisibility(View.GONE);
			}
		});

		String chattingUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + "/Clicker/ClickerChatting/detail/"
				+ LCCommon.TxtEncodeer(getIntent().getStringExtra("chatCode")) + "?userId=" + LCCommon.TxtEncodeer(LC.GetUserRead(this, "userid"))
				+ "&userpass=" + LCCommon.TxtEncodeer(LC.GetUserRead(this, "userpassword"));
		// getSharedPreference returns an empty string for an unset key, so this equals call never
		// sees null; any value other than en keeps the default language.
		if (prefs.getSharedPreference(this, "languageType").equals("en")) {
			chattingUrl += "&Eng=true";
		}
		chatWebview.loadUrl(chattingUrl);
	}
}
