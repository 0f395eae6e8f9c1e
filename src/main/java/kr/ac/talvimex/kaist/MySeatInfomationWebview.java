/*
 * Shows the user's seat information page in a WebView, passing the login credentials and device
 * details in the URL. onCreate reads the stored user ID and password and wires up the buttons.
 * Every onResume runs ViewConnect, which rebuilds the URL from a server template, intent extras,
 * device identifiers and an optional token, then loads it through doWebViewLoadRead when a network
 * is present. doWebViewLoadRead configures the WebView, exposes AndroidBridge to page scripts as
 * HybridApp, and routes alerts, progress, link clicks and errors back to native code. Back steps
 * through WebView history before returning to ClickerMain.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class MySeatInfomationWebview extends Activity implements View.OnClickListener {
	private Button btnresearch;
	Dialog dialog;
	/** 좌석정보 WebView */
	private WebView seatInfoWv;
	/** 좌석정보 WebViewprogressBar */
    private ProgressBar progressBar;
    /** prefs */
	SharedPreference prefs = new SharedPreference();
    /** Webview Handler */
    Handler bridgeHandler = new Handler();
    /**
     * Created anew by each ViewConnect; it clears mFlag when a message whose what is 0 arrives.
     */
    private Handler backHandler;
    /** LC 객체 생성 */
    LCCommon LC = new LCCommon();
	/** object id */
	private String localStringClickerObjectId = "";
	/** search culture */
	private String localStringClickerCulture = "culture=ko-KR";
	/** beacon id */
	private String localStringBeacon = "";
	 /** load url */
	private String strLoadUrl = "";
	/** 회원 ID */
	private String struserid = "";
	/** 회원 PW */
	private String struserpassword = "";
	/** flag */
	private boolean mFlag = false;
	LoginDBAdapter loginDB = null;
	Boolean schemeCall = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** Menu */
		LC.MenuSetting(this);
		/** 액티비티 생성 */
		ClickerMain.actList.add(MySeatInfomationWebview.this);
		LC.actLists = ClickerMain.actList;
		
		loginDB = new LoginDBAdapter(MySeatInfomationWebview.this);
		/** 회원아이디 */
		struserid = loginDB.SelectLoginData("l_user_id");
		/** 회원비밀번호 */
		struserpassword = loginDB.SelectLoginData("l_user_pw");
		
		// Each credential falls back separately to LC's stored user record when the login table
		// returns null or empty, so the ID and the password may come from different sources.
		if(struserid == null || struserid.equals("")){
			struserid = LC.GetUserRead(MySeatInfomationWebview.this, "userid");
		}
		if(struserpassword == null || struserpassword.equals("")){
			struserpassword = LC.GetUserRead(MySeatInfomationWebview.this, "userpassword");
		}

		RelativeLayout loadingRL = (RelativeLayout)findViewById(R.id.relativelayout);
		btnresearch = (Button)findViewById(R.id.btnresearch);
		Button btnHome = (Button)findViewById(R.id.homeBtn);
		TextView webviewTitle = (TextView)findViewById(R.id.webviewTitle);
		progressBar = (ProgressBar) findViewById(R.id.pro);

		btnresearch.setOnClickListener(this);
		btnHome.setOnClickListener(this);

		// The loading layout is made visible before anything loads; the URL is built and loaded
		// later, in onResume.
		loadingRL.setVisibility(View.VISIBLE);
		webviewTitle.setText(R.string.seat);
	}
	/**
	 * webview main method define
	 */
	public void ViewConnect() {
		backHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					mFlag = false;
				}
			}
		};
		
		/** object ID seting */
		Intent intent = getIntent();

		// Deep-link extras override the object and beacon IDs. The fields are never reset, so an
		// absent extra leaves the value from an earlier resume.
		if (intent != null) {

			//매개변수 object id 파라메이터(딥링크)
			if (intent.getStringExtra("id") != null) {
				localStringClickerObjectId = intent.getStringExtra("id");
			}

			//매개변수 Beacon 파라메이터(딥링크)
			if (intent.getStringExtra("beaconid") != null) {
				localStringBeacon = intent.getStringExtra("beaconid");
			}
		}
		/** URL Sting */
		String clickerUrlString = "";
		/** Usim Number */
		String localString_user_usim = LC.GetUsimRead(MySeatInfomationWebview.this);
		/** User WifiAddress */
		String localString_wifi_address = "";
		// 각종 상수값을 가져옴
		LibtechGlobal libraryURL = ((LibtechGlobal) this.getApplication());

		// The flag is compared as the string true. Any other value uses the Wi-Fi SSID with its
		// quotes stripped, or an empty string when Wi-Fi is not connected.
		if (libraryURL.Return_Wifi_Mac_Address.equals("true")) {
			// Wi-Fi MAC Address
			localString_wifi_address = LC.GetWifiMacAddress(MySeatInfomationWebview.this);
		} else {

			if (LC.CheckWifiConnection(MySeatInfomationWebview.this)) {
				NetInfo netInfo = new NetInfo(MySeatInfomationWebview.this);
				//wifi 이므로 SSID  
				localString_wifi_address = netInfo.getWiFiSSID().replaceAll("\"", "");
			} else {				
				// Wi-Fi 미연결 시 빈 값
				localString_wifi_address = "";
			}
		}
		
		
		/** Token */
		String localString_Token = "";
		// The token is filled only when Flag_Token_Secure is the string true; otherwise the %@8
		// slot becomes empty.
		if (libraryURL.Flag_Token_Secure.equals("true")) {
			localString_Token = LC.GetClickerToken(MySeatInfomationWebview.this);
		} else {
			localString_Token = "";
		}
		
		// Keeps the encode of slot 4 below from receiving null.
		if (localStringBeacon == null)localStringBeacon = "";
		// 좌석 URL 생성
		clickerUrlString = ((LibtechGlobal) getApplicationContext()).g_clicker_release_reading_seat;
		// Each %@n placeholder in the template is replaced in turn. Slots 1 to 4 go through
		// TxtEncodeer; the USIM, network and MAC values, the token and the time are inserted as
		// returned. The password's ASCII ampersand is swapped for a full-width one before it is
		// encoded.
		clickerUrlString = clickerUrlString.replace("%@1", LCCommon.TxtEncodeer(localStringClickerObjectId));
		clickerUrlString = clickerUrlString.replace("%@2", LCCommon.TxtEncodeer(struserid));
		clickerUrlString = clickerUrlString.replace("%@3", LCCommon.TxtEncodeer(struserpassword.replace("&", "＆")));
		clickerUrlString = clickerUrlString.replace("%@4", LCCommon.TxtEncodeer(localStringBeacon));
		clickerUrlString = clickerUrlString.replace("%@5", localString_user_usim);
		clickerUrlString = clickerUrlString.replace("%@6", localString_wifi_address);
		clickerUrlString = clickerUrlString.replace("%@7", LC.GetWifiMacAddress(MySeatInfomationWebview.this));
		clickerUrlString = clickerUrlString.replace("%@8", localString_Token);
		clickerUrlString = clickerUrlString.replace("%@9", LC.GetNowTime());

		// The base URL is prefixed only after substitution, so placeholders are searched for in
		// the template part alone.
		strLoadUrl = libraryURL.GLOBAL_CLICKER_URL + clickerUrlString;
		String language =  prefs.getSharedPreference(MySeatInfomationWebview.this,"languageType");  
		
		/** 영문설성 */
		if(language.equals("en")){
			strLoadUrl =  strLoadUrl +"&Eng=true";
		}
		
		// With no network nothing is loaded and a toast asks the user to check the connection; the
		// next resume tries again.
		if(!LC.GetNetworkInfo(MySeatInfomationWebview.this)){
			LC.clickerToast(MySeatInfomationWebview.this, LC.getLocaleStringResource(R.string.networkConnCheck, MySeatInfomationWebview.this));
		}else{
			doWebViewLoadRead(strLoadUrl);
		}
		
	}
	/**
	 * webview load method define
	 * @param stringurl
	 * @return
	 */
	public Boolean doWebViewLoadRead(String stringurl) {

		// Always returns true, and onClick relies on that to show the reload button again. Each
		// call clears session cookies and reapplies all settings before loading; the empty
		// callback ignores the asynchronous cookie result.
		seatInfoWv = (WebView) this.findViewById(R.id.librarywebview);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {
			@Override
			public void onReceiveValue(Boolean value) { }
		});

		// Compatibility mode lets some HTTP resources load inside an HTTPS page.
		seatInfoWv.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // 웹뷰 javascript 사용
        seatInfoWv.getSettings().setJavaScriptEnabled(true);
        // 웹성공 실패 페이지에서 javascript 전송할 수 있는 함수
        seatInfoWv.addJavascriptInterface(new AndroidBridge(), "HybridApp");
        // 멀티 윈도우 사용 못하게
        seatInfoWv.getSettings().setSupportMultipleWindows(false);
        // 웹이미지 사용유무 (로딩속도 문제)
        seatInfoWv.getSettings().setLoadsImagesAutomatically(true);
        // 줌 지원 끄기
        seatInfoWv.getSettings().setSupportZoom(false);
        // 줌앤줌업 기능 막기
        seatInfoWv.getSettings().setBuiltInZoomControls(false);
        // 넓게보기 끄기
        seatInfoWv.getSettings().setUseWideViewPort(false);
        // 스크롤 바 숨기기
        seatInfoWv.setVerticalScrollBarEnabled(false);

        // HTML5 storage enabled
        seatInfoWv.getSettings().setDomStorageEnabled(true);
        //define useragent web test
		String useragent = android.webkit.WebSettings.getDefaultUserAgent(MySeatInfomationWebview.this);
		// Appends LC's app-specific tag to the platform's default user agent, so the server
		// receives both.
		seatInfoWv.getSettings().setUserAgentString(useragent + LC.SetUserAgent(MySeatInfomationWebview.this));

		seatInfoWv.loadUrl(stringurl);
		System.gc();

		seatInfoWv.setWebChromeClient(new WebChromeClient() {
			// 자바스크립트 alert 창을 네이티브로 처리
			@Override
			public boolean onJsAlert(WebView view, String url,String message, final JsResult result) {

				// Uses the parent activity when this one is hosted as a child. The dialog cannot
				// be cancelled, so the page's script resumes only when OK confirms the JsResult;
				// returning true tells the WebView the alert was handled natively.
				new AlertDialog.Builder(isChild() ? getParent() : MySeatInfomationWebview.this)
				.setTitle("알림").setMessage(message)
				.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						}).setCancelable(false).create().show();
				return true;
			}
			
			// 프로그레스 바 진행률 변경
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar hides once progress reaches 100, and onPageStarted shows it again for
				// the next load.
				if(progressBar.getProgress() >= 100){
					progressBar.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,final GeolocationPermissions.Callback callback) {
				// Grants location to any requesting origin without retaining the grant, so each
				// later request is granted again here.
				callback.invoke(origin, true, false);
			}
		});

		seatInfoWv.setWebViewClient(new WebViewClient() {
			
			//세부 URL 실행시 WebView 내에서 실행될 수 있도록 환경설정
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String clickedURL) {

				// http and https links load inside this WebView; any other scheme returns true
				// without loading, so such links do nothing.
				if (clickedURL.startsWith("http:")||clickedURL.startsWith("https:")) {
					view.loadUrl(clickedURL);
					return true;

				} else {
					return true;

				}
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The error description is appended directly after the localized connection
				// message.
				LC.clickerToast(MySeatInfomationWebview.this, LC.getLocaleStringResource(R.string.networkConnCheck, MySeatInfomationWebview.this)+ description);
			}
		});
        return true;

	}
	/**
	 * 백버튼
	 */
	public boolean onKeyDown(int keyCode, KeyEvent evet) {
        // Keys other than back get the default handling. Back first walks WebView history, and
        // only with no history left does it open ClickerMain and finish this activity.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, evet);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && seatInfoWv != null && seatInfoWv.canGoBack()) {
        	seatInfoWv.goBack();
        } else {
        	startActivity(new Intent(MySeatInfomationWebview.this, ClickerMain.class));
        	finish();
        }
        return true;
	}
	
	/**
	 * 웹캐시 삭제
	 * @param fileOrDirectory
	 */
	private void clearApplicationCache(java.io.File fileOrDirectory) {

		// A null argument means start at the app cache directory. Files are deleted at every depth
		// but directories are kept, and any exception, including a null listing, ends the walk
		// without notice.
		if (fileOrDirectory == null)
			fileOrDirectory = this.getCacheDir();
		if (fileOrDirectory == null)
			return;

		java.io.File[] children = fileOrDirectory.listFiles();
		try {
			for (int i = 0; i < children.length; i++) {
				if (children[i].isDirectory())
					clearApplicationCache(children[i]);
				else
					children[i].delete();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		ViewConnect();
	}
    /**
     * 자바스크립트 브리지
     */
    private class AndroidBridge {
        //닫기
        @JavascriptInterface
        public void ClosePage(){
            // JavascriptInterface methods are called on a WebView background thread. The runnable
            // is posted to bridgeHandler, which this activity creates on the main thread, so
            // ClickerMain is started with setupTab 3 and this screen finishes on the UI thread.
            Runnable runnable = new Runnable() {
                public void run() {
                	Intent intent = new Intent(MySeatInfomationWebview.this, ClickerMain.class);
                	intent.putExtra("setupTab", "3");
        			startActivity(intent);
                	finish();
                }
            };
            bridgeHandler.post(runnable);
        }
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		// The WebView is destroyed only when the activity is really finishing, so a stop caused by
		// another screen keeps the loaded page.
		if (isFinishing() == true && seatInfoWv != null) {
			seatInfoWv.destroy();
		}
	}
    /**
     * btn click event
     * @param v
     */
	public void topFooterMenuClickEvent(View v){
		// Passes the shared top and footer menu clicks to LC.
		LC.topFooterMenuClickEvent(v);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cache files are cleared even when no WebView was created; the second pass inside the
		// block runs only when one exists.
		clearApplicationCache(null);
		
		if(seatInfoWv != null){
			seatInfoWv.removeAllViews();
			seatInfoWv = null;
			clearCache();
			System.gc();
		}
	} 
	private void resetWebview(){
		seatInfoWv.clearCache(true);
	}
	
	private void clearCache(){
		File cacheDir = getCacheDir();
	    if(cacheDir != null && cacheDir.isDirectory()){
	        clearSubCacheFiles(cacheDir);
	    }
	}
	
	private void clearSubCacheFiles(File dir){
		// Returns at once for null or a plain file; otherwise it deletes every file under dir at
		// any depth and leaves the subdirectories in place.
		if(dir == null || dir.isFile()) return;
	 
	    for(File cacheFile : dir.listFiles()){
	        if(cacheFile.isFile()){
	            if(cacheFile.exists()){
	                cacheFile.delete();
	            }
	        }else{
	            clearSubCacheFiles(cacheFile);
	        }
	    }
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnresearch: {

			// Hiding the button first makes the check below always pass, and since
			// doWebViewLoadRead returns true the button reappears once the reload has started.
			btnresearch.setVisibility(View.GONE);
			if (btnresearch.getVisibility() == View.GONE) {
				/** btn click -> webview reload */
				if(doWebViewLoadRead(strLoadUrl) == true){
					btnresearch.setVisibility(View.VISIBLE);	
				}
			}
			break;
		}
		 
		case R.id.homeBtn:{
			// Unlike the home button in MyPushList, this one opens ClickerMain explicitly before
			// finishing.
			startActivity(new Intent(MySeatInfomationWebview.this, ClickerMain.class));
			finish();
			break;
		}
		default:break;
		}
	}
}
