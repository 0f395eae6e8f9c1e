/*
 * Signs the user in through the portal inside a WebView. It opens the server's SSO login page with
 * a return address and lets the portal pages load as usual. It intercepts the redirect back to
 * that return address and takes the ssoid query value from it. It passes that value through
 * LC.KaistEncrypt and starts KaistLibraryLogin.Login_AsyncTask against SsoLogin, so the rest of
 * the login is shared with the library account screen.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KaistSSoLoginNew extends Activity {
	LCCommon LC = new LCCommon();
	WebView ssoWebview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LC.MenuSetting(this);
		ClickerMain.actList.add(this);
		LC.actLists = ClickerMain.actList;

		((TextView) findViewById(R.id.webviewTitle)).setText(R.string.portalLogin);
		findViewById(R.id.btnresearch).setVisibility(View.GONE);
		findViewById(R.id.homeBtn).setVisibility(View.GONE);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.clicker_pro);

		// 포털 로그인 후 돌아오는 주소 (SSO 아이디를 ssoid로 전달받음)
		final String clickerUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL;
		final String returnUrl = clickerUrl + "/Clicker/SsoReturn";

		ssoWebview = (WebView) findViewById(R.id.clicker_webview);
		ssoWebview.getSettings().setJavaScriptEnabled(true);
		ssoWebview.getSettings().setDomStorageEnabled(true);
		ssoWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only addresses starting with the return address are handled here; false lets the
				// WebView load every other page itself.
				if (!url.startsWith(returnUrl)) {
					return false;
				}
				// getQueryParameter decodes the value and gives null when ssoid is absent.
				String ssoId = Uri.parse(url).getQueryParameter("ssoid");
				// Any exception from encrypting the id or starting the task ends in a
				// poor-connection toast.
				try {
					new KaistLibraryLogin.Login_AsyncTask(KaistSSoLoginNew.this, ssoId)
							.execute(clickerUrl + "/Clicker/SsoLogin?ssoid=" + LC.KaistEncrypt(ssoId));
				} catch (Exception e) {
					LC.clickerToast(KaistSSoLoginNew.this, LC.getLocaleStringResource(R.string.networkConnNotGood, KaistSSoLoginNew.this));
				}
				// True keeps the WebView from loading the return page, whether or not the task
				// started.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});
		// The return address is encoded because it travels as a query value.
		ssoWebview.loadUrl(clickerUrl + "/SSO/Login?returnUrl=" + LCCommon.TxtEncodeer(returnUrl));
	}

	public void topFooterMenuClickEvent(View v) {
		LC.topFooterMenuClickEvent(v);
	}
}
