/*
 * Hosts a WebView for the clicker service. Each time the activity resumes, ViewConnect reads the
 * launch intent's extras, picks a URL by the searchpoint value, appends device, language and login
 * parameters, and hands the URL to doWebViewLoadRead. doWebViewLoadRead clears session cookies,
 * configures the WebView, loads the URL and installs clients that show JavaScript dialogs, drive
 * the progress bar and route non-web schemes to other apps. strLoadUrl and localStringSearchPoint
 * are shared state: the retry button reloads strLoadUrl, and the back key chooses its destination
 * by the searchpoint. Pages can call ClosePage through the HybridApp bridge to return to
 * ClickerMain.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ClickerWebview extends Activity implements View.OnClickListener
{
	SharedPreference prefs = new SharedPreference();
	
	private WebView facilityWv;
    private ProgressBar progressBar;
    
    Dialog dialog;
    
    private Handler backHandler;
    /**
     * Cleared to false when backHandler receives a message whose what is 0.
     */
    private boolean mFlag = false;
    
	/**
	 * These hold intent extras copied in ViewConnect. Each starts empty, so the equals checks and
	 * URL concatenation below never meet null when an extra is missing.
	 */
	private String localStringSearchPoint = "";
	private	String localStringClickerObjectId = "";
	private	String localStringBeacon = "";
	/**
	 * Fixed query pair, appended as is only to the reading-room seat URL.
	 */
	private String localStringClickerCulture = "culture=ko-KR";
	private String localStringNfcTagUid = "";
	private String localStringQRcodeUid = "";
	private	String localStringImgLink = "";
	/**
	 * Built by ViewConnect and reloaded unchanged by the retry button in onClick.
	 */
	private String strLoadUrl = "";
	/**
	 * Login values are read from LoginDBAdapter first and fall back to GetUserRead when the stored
	 * value is null or empty.
	 */
	private String struserid = "";
	private String struserpassword = "";
	private String languageCode = "";
	
	/**
	 * These two markers cut the target out of an intent: link in shouldOverrideUrlLoading. The +7
	 * offset there is the length of "scheme=".
	 */
	public static final String INTENT_PROTOCOL_START = "scheme=";
	public static final String INTENT_PROTOCOL_END = ";end;";
	public static final String GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";
    
	LoginDBAdapter loginDB = null;
	LCCommon LC = new LCCommon();
	
	RelativeLayout topLayout;
	Button btnresearch, homeBtn;
	TextView webviewTitle;
	
	/**
	 * Created during field initialisation on the UI thread. ClosePage posts to it because
	 * JavascriptInterface calls arrive on a WebView background thread, and starting activities
	 * needs the UI thread.
	 */
	Handler bridgeHandler = new Handler();
	
	/**
	 * Registers this activity in the shared activity list, loads the stored credentials and
	 * language code, and binds the views and click listeners. Nothing is loaded here; the first
	 * load happens in onResume through ViewConnect.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		LC.MenuSetting(this);
		ClickerMain.actList.add(this);
		LC.actLists = ClickerMain.actList;

		// DB 생성열기
		loginDB = new LoginDBAdapter(this);
		struserid = loginDB.SelectLoginData("l_user_id");
		struserpassword = loginDB.SelectLoginData("l_user_pw");		

		if (struserid == null || struserid.equals("")) {
			struserid = LC.GetUserRead(this, "userid");
		}

		if (struserpassword == null || struserpassword.equals("")) {
			struserpassword = LC.GetUserRead(this, "userpassword");
		}							
		
		languageCode = prefs.getSharedPreference(this, "languageType");
		
		topLayout = (RelativeLayout)findViewById(R.id.relativelayout);
		btnresearch = (Button)findViewById(R.id.btnresearch);
		homeBtn = (Button)findViewById(R.id.homeBtn);
		webviewTitle = (TextView)findViewById(R.id.webviewTitle);
		facilityWv = (WebView)findViewById(R.id.clicker_webview);
		progressBar = (ProgressBar)findViewById(R.id.clicker_pro);
		
		btnresearch.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
	}
	
	/**
	 * Runs on every onResume, so the URL is rebuilt and the page reloaded each time the activity
	 * comes back to the foreground. Each matching branch overwrites strLoadUrl; a searchpoint that
	 * matches no branch keeps the previous value, which is empty on the first run.
	 */
	public void ViewConnect( ) 
	{
		backHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				if( msg.what == 0 )
				{
					mFlag = false;
				}
			}
		};

		Intent intent = getIntent();
		// Only non-null extras overwrite the fields, so a missing extra keeps the value from an
		// earlier resume or the empty default.
		if (intent != null) {
			if (intent.getStringExtra("searchpoint") != null) {
				localStringSearchPoint = intent.getStringExtra("searchpoint");
			}

			if (intent.getStringExtra("id") != null) {
				localStringClickerObjectId = intent.getStringExtra("id");
			}

			if (intent.getStringExtra("beaconid") != null) {
				localStringBeacon = intent.getStringExtra("beaconid");
			}
			
			if (intent.getStringExtra("nfctaguid") != null) {
				localStringNfcTagUid = intent.getStringExtra("nfctaguid");
			}
			
			if (intent.getStringExtra("qrcodeuid") != null) {
				localStringQRcodeUid = intent.getStringExtra("qrcodeuid");
			}
			
			if( intent.getStringExtra("imgUrl") != null ) {
				localStringImgLink = intent.getStringExtra("imgUrl");
			}
		}

		// WiFi and DeviceToken stay empty unless the global flags below hold the string "true". In
		// that case the URL carries empty parameters such as "&WiFi=&".
		String Guid = LC.GetUsimRead(this);
		String WiFi = "";
		String DeviceToken = "";
		
		// WiFi parameter carries either the MAC address or the SSID
		if( ((LibtechGlobal) getApplication()).Return_Wifi_Mac_Address.equals("true") ) {
			WiFi = LC.GetWifiMacAddress(this);
		} else {
			if( LC.CheckWifiConnection(this) ) {
				WiFi = new NetInfo(this).getWiFiSSID();
	    		// Every double quote is removed from the SSID so the value can be placed straight
	    		// into the query string.
	    		WiFi = WiFi.replaceAll("\"", "");
			}
		}

		// Add device token to url parameter
		if( ((LibtechGlobal) getApplication()).Flag_Token_Secure.equals("true") ) {
			DeviceToken = LC.GetClickerToken(this);
		}

		// Seat page: the object id goes in the path, followed by device parameters, the beacon,
		// the token and a RequestDateTime from GetNowTime.
		if (localStringSearchPoint.equals(LC.TypeReadingRoom)
				|| localStringSearchPoint.equals(LC.TypeReadingRoomList)) 
		{
			topLayout.setVisibility(View.VISIBLE);
			webviewTitle.setText(R.string.seat);
			if (localStringBeacon == null)
				localStringBeacon = "";
			
			strLoadUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + 
					"/Clicker/UserSeatMobile/" + 
					localStringClickerObjectId + 
					"?devicename=android&" + 
					localStringClickerCulture + "&Guid=" + 
					Guid + "&WiFi=" + WiFi + "&WifiMac=" + LC.GetWifiMacAddress(this) + 
					"&Beacon=" + localStringBeacon + 
					"&Token=" + DeviceToken + 
					"&RequestDateTime=" + LC.GetNowTime();
			// If either value is empty, no credential parameter is added at all, and the URL ends
			// after RequestDateTime.
			if (struserid.equals("") || struserpassword.equals(""))
			{
				// do nothing	
			}
			else 
			{
				strLoadUrl = strLoadUrl + "&userid=" 
						+ LCCommon.TxtEncodeer(struserid) 
						+ "&userpass=" 
						+ LCCommon.TxtEncodeer(struserpassword);
			}
		} 
		else if( localStringSearchPoint.equals(LC.TypeReadingNFC) ) 
		{
			// The NFC tag lookup hides the retry button. Its credential key is userId with a
			// capital I, unlike userid in the seat branch.
			topLayout.setVisibility(View.VISIBLE);
			webviewTitle.setText(R.string.selfseat);
			btnresearch.setVisibility(View.INVISIBLE);

			strLoadUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + 
					"/Rfid/Search/" + 
					localStringNfcTagUid + 
					"?devicename=android&Guid=" + 
					Guid + "&WiFi=" + WiFi + "&WifiMac=" + LC.GetWifiMacAddress(this);
	
			if (struserid.equals("") || struserpassword.equals(""))
			{
				// do nothing	
			}
			else 
			{
				strLoadUrl = strLoadUrl + "&userId=" + LCCommon.TxtEncodeer(struserid) + "&userpass=" + LCCommon.TxtEncodeer(struserpassword);
			}
		}
		else if( localStringSearchPoint.equals(LC.TypeReadingQrcode) ) 
		{
			// A QR code that holds a full http or https URL is loaded as it is. Credentials are
			// added only when its host matches the clicker host, so other sites never receive them
			// in the query. The separator follows the existing query: a URL that already contains
			// ? gets "&userId=", and any other gets "?userId=".
			if (localStringQRcodeUid.contains("http://") || localStringQRcodeUid.contains("https://"))
			{
				strLoadUrl = localStringQRcodeUid;
				
				if (struserid.equals("") || struserpassword.equals("") || !isClickerHost(strLoadUrl))
				{
					// do nothing	
				}
				else 
				{
					strLoadUrl = strLoadUrl + (strLoadUrl.contains("?") ? "&" : "?") + "userId=" + LCCommon.TxtEncodeer(struserid) + "&userpass=" + LCCommon.TxtEncodeer(struserpassword);
				}
			}
			else
			{
				// Any other QR content is treated as an id and placed in the SearchQR path.
				strLoadUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + "/Rfid/SearchQR/" + localStringQRcodeUid + "?devicename=android&Guid=" + Guid + "&WiFi=" + WiFi + "&WifiMac=" + LC.GetWifiMacAddress(this);
				
				if (struserid.equals("") || struserpassword.equals(""))
				{
					// do nothing	
				}
				else 
				{
					strLoadUrl = strLoadUrl + "&userId=" + LCCommon.TxtEncodeer(struserid) + "&userpass=" + LCCommon.TxtEncodeer(struserpassword);
				}
			}
		} 
		else if (localStringSearchPoint.equals(LC.TypeMySeatInformation)) 
		{
			topLayout.setVisibility(View.VISIBLE);
			webviewTitle.setText(R.string.seat);
			if (localStringBeacon == null)
			{
				localStringBeacon = "";
			}	
			
			// The template in g_clicker_release_reading_seat has placeholders %@1 to %@9, which
			// are filled in order. For example, %@1 becomes the object id and %@9 the current
			// time; the filled template is then appended to GLOBAL_CLICKER_URL.
			String replaceIntentUrl = "";
			replaceIntentUrl = ((LibtechGlobal) getApplicationContext()).g_clicker_release_reading_seat;
		
			replaceIntentUrl = replaceIntentUrl.replace("%@1", localStringClickerObjectId);
			replaceIntentUrl = replaceIntentUrl.replace("%@2", LCCommon.TxtEncodeer(struserid));
			// This is the only branch that turns each & in the password into the fullwidth ＆
			// before encoding; the other branches encode the password unchanged.
			replaceIntentUrl = replaceIntentUrl.replace("%@3", LCCommon.TxtEncodeer(struserpassword.replace("&", "＆")));
			replaceIntentUrl = replaceIntentUrl.replace("%@4", localStringBeacon);
			replaceIntentUrl = replaceIntentUrl.replace("%@5", Guid);
			replaceIntentUrl = replaceIntentUrl.replace("%@6", WiFi);
			replaceIntentUrl = replaceIntentUrl.replace("%@7", LC.GetWifiMacAddress(this));
			replaceIntentUrl = replaceIntentUrl.replace("%@8", DeviceToken);
			replaceIntentUrl = replaceIntentUrl.replace("%@9", LC.GetNowTime());
			
			strLoadUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + replaceIntentUrl;
		}
		else if( localStringSearchPoint.equals(LC.TypeChattingManagement) ) 
		{
			topLayout.setVisibility(View.VISIBLE);
			webviewTitle.setText(R.string.chatting);
			strLoadUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + "/Clicker/ClickerChatting";
		} 
		else if( localStringSearchPoint.equals(LC.TypeChattingImage) ) 
		{
			// Chat image links are loaded directly with the title bar hidden. doWebViewLoadRead
			// turns zoom on only for this type.
			topLayout.setVisibility(View.GONE);
			strLoadUrl = localStringImgLink;
		} 
		else if( localStringSearchPoint.equals(LC.TypeGateManagement) ) 
		{
			topLayout.setVisibility(View.VISIBLE);
			webviewTitle.setText(R.string.gate);
			strLoadUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + "/Clicker/WiseGateOpen";
		} 
		else if( localStringSearchPoint.equals(LC.TypeSmeOpen) ) 
		{
			topLayout.setVisibility(View.VISIBLE);
			webviewTitle.setText(R.string.smeOpen);
			strLoadUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + "/Clicker/SmeAdminOpen";
		}
		
		// English users get Eng=true, joined with & or ? depending on whether a query already
		// exists. For example, the ClickerChatting URL has no query, so it ends with "?Eng=true".
		if( languageCode.equals("en") )
		{
			if( strLoadUrl.contains("?") )
			{
				strLoadUrl += "&Eng=true";
			}
			else
			{
				strLoadUrl += "?Eng=true";
			}
		}

		// 네트워크 연결상태 체크
		if(!LC.GetNetworkInfo(ClickerWebview.this))
		{
			LC.clickerToast(ClickerWebview.this, LC.getLocaleStringResource(R.string.networkConnCheck,ClickerWebview.this));
		} 
		else
		{
			doWebViewLoadRead(strLoadUrl);
		}
	}
		
	/**
	 * Compares only host names, ignoring case, scheme, port and path. A null host on either side,
	 * as with a relative or unparsable URL, gives false.
	 */
	private boolean isClickerHost( String url )
	{
		String clickerHost = Uri.parse(String.valueOf(((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL)).getHost();
		String host = Uri.parse(url).getHost();
		return host != null && clickerHost != null && host.equalsIgnoreCase(clickerHost);
	}
		
	/**
	 * Called from ViewConnect and from the retry button, so every call reapplies all settings,
	 * adds the bridge again and replaces both clients. It returns true on every path, and onClick
	 * relies on that to show the retry button again.
	 */
	public Boolean doWebViewLoadRead( String webviewUrl )
	{
		CookieManager cookieManager = CookieManager.getInstance();
		// Session cookies are dropped before every load. The removal is asynchronous, and its
		// result is ignored by the empty callback.
		cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {
			@Override
			public void onReceiveValue(Boolean value) {
			}
		});

		// Enable Javascript
		facilityWv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		facilityWv.getSettings().setJavaScriptEnabled(true);
		// Exposes AndroidBridge to page scripts under the name HybridApp; ClosePage is its only
		// callable method.
		facilityWv.addJavascriptInterface(new AndroidBridge(), "HybridApp");

		facilityWv.getSettings().setLoadsImagesAutomatically(true);
		if (localStringSearchPoint.equals(LC.TypeChattingImage)) {
			facilityWv.getSettings().setSupportZoom(true);
			facilityWv.getSettings().setBuiltInZoomControls(true);
		} else {
			facilityWv.getSettings().setSupportZoom(false);
			facilityWv.getSettings().setBuiltInZoomControls(false);
		}
		
		facilityWv.getSettings().setUseWideViewPort(true);
		facilityWv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		facilityWv.setVerticalScrollBarEnabled(false);

		// 암호화 모듈에서 세션 유지를 위한 DomStorage 사용 장치 설정
		facilityWv.getSettings().setDomStorageEnabled(true);
		
		// Keeps the platform's default agent string and appends the SetUserAgent value to its end.
		String sUserAgnetInfo = WebSettings.getDefaultUserAgent(this);
		sUserAgnetInfo += LC.SetUserAgent(this);
		facilityWv.getSettings().setUserAgentString(sUserAgnetInfo);
		
		// Load the URL that was passed to this method
		facilityWv.loadUrl(webviewUrl);
		System.gc();
		
		facilityWv.setWebChromeClient(new WebChromeClient() {

			// WebView 자바스크립트의 alert창 표시 설정
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Both the alert and the confirm dialog are non-cancelable, so their JsResult is
				// always settled by a button. Returning true tells the WebView that the app shows
				// the dialog itself.
				new AlertDialog.Builder(ClickerWebview.this)
						.setTitle("알림")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).setCancelable(false).create().show();
				return true;
			}
			
			// WebView 자바스크립트의 confirm창 표시 설정
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				
				new AlertDialog.Builder(ClickerWebview.this)
					.setTitle("")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
					})
					.setNegativeButton(android.R.string.cancel,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
					})
					.setCancelable(false)
					.create()
					.show();
			return true;
			}
			
			@Override
	        public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				
	            // The bar is hidden at 80 percent instead of 100. onPageStarted shows it again for
	            // the next page.
	            if(progressBar.getProgress() >= 80) {
	            	progressBar.setVisibility(View.GONE); // 진행이 80% 이상 되면 ProgressBar 종료
	            }
	        }
		});

		facilityWv.setWebViewClient(new WebViewClient() 
		{
			// http and https links stay in this WebView, and intent: links open the text between
			// scheme= and ;end; with ACTION_VIEW. tel: opens the dialer and mailto: a send intent;
			// anything else returns false so the WebView handles it itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http:") || url.startsWith("https:")) 
				{
					view.loadUrl(url);
					return true;
				}
				// Otherwise allow the OS to handle it
				else if (url.startsWith("intent")) {
					int sIndex = url.indexOf(INTENT_PROTOCOL_START);
					int eIndex = url.indexOf(INTENT_PROTOCOL_END);
					
					// Without the ;end; marker, the link is handed back to the WebView.
					if ( eIndex < 0 )
						return false;
					
					String newUrl = url.substring( sIndex + 7, eIndex);
					
					// If starting the target fails, for example because no app handles it, the
					// error is only logged and the link still counts as handled.
					try {
						Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(newUrl) );
						
						startActivity(intent);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return true;
				}
				else if( url.startsWith("tel:") ) {
					Intent intent = new Intent( Intent.ACTION_DIAL, Uri.parse( url ) );
											
					startActivity( intent );
					return true;
				} 
				else if( url.startsWith("mailto:") ) {
					Intent i = new Intent ( Intent.ACTION_SENDTO, Uri.parse(url) );
											
					startActivity( i );
					return true;
				} else {
					return false;
				}
			}
			
			@Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
	        }
			
			@Override
	        public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
	            progressBar.setVisibility(View.GONE);
	        }
		});
		return true;
	}

	/**
	 * The back key is handled in this order: WebView history first, then an open sitemap drawer,
	 * then a destination chosen by the searchpoint. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{		
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if ((keyCode == KeyEvent.KEYCODE_BACK ) && facilityWv.canGoBack()) {
		facilityWv.goBack();
		return true;
		}

		
		// When sitemapOpen is set, the right drawer is toggled and the flag cleared, and false is
		// returned instead of leaving the page.
		if( LC.sitemapOpen ) {
			LC.mSlidingMenu.toggleRightDrawer();
			LC.sitemapOpen = false;
			return false;			
		}
		
		// Seat, NFC, my-seat and SME pages return to a new ClickerMain, and chat images return
		// with call=qnachatbot. Every other type, including QR, chatting and gate pages, moves the
		// task to the background and calls Exit.
		if( localStringSearchPoint.equals(LC.TypeReadingRoom) || localStringSearchPoint.equals(LC.TypeReadingRoomList) ||
				localStringSearchPoint.equals(LC.TypeReadingNFC)  || localStringSearchPoint.equals(LC.TypeMySeatInformation) || localStringSearchPoint.equals(LC.TypeSmeOpen)) {	
			startActivity( new Intent(this, ClickerMain.class) );
			finish( );
		} else if( localStringSearchPoint.equals(LC.TypeChattingImage) ) {
			Intent intent = new Intent(this, ClickerMain.class);
			intent.putExtra("call", "qnachatbot");
			startActivity(intent);
			finish( );
		} else {
			moveTaskToBack( true );
			LC.Exit( );
		}		
		return true;
	}
	
	/**
	 * ViewConnect runs here rather than in onCreate, so the page reloads after every return from
	 * another activity or app.
	 */
	@Override  
	protected void onResume() {  
	    super.onResume();

	    ViewConnect();
	}

	public void topFooterMenuClickEvent( View view ) {
		LC.topFooterMenuClickEvent(view);
	}
	
	@Override
	public void onClick(View v) {
		
		// The retry button is hidden while strLoadUrl is reloaded, then shown again because
		// doWebViewLoadRead returns true.
		if (v.getId() == R.id.btnresearch) {
			
			btnresearch.setVisibility(View.GONE);
			
			if(btnresearch.getVisibility()==View.GONE){
				if( doWebViewLoadRead(strLoadUrl) == true ) {
					btnresearch.setVisibility(View.VISIBLE);
				}
			}			
		} else if (v.getId() == R.id.homeBtn) {
			startActivity(new Intent(this, ClickerMain.class));
			finish();
		}
		
	}
	
	private class AndroidBridge {
        @JavascriptInterface
		public void ClosePage() {
			bridgeHandler.post(new Runnable() {
				@Override
				public void run() {
					// 닫기 구현하기
					Intent intent = new Intent(ClickerWebview.this, ClickerMain.class);
					intent.putExtra("setupTab", "3");
					startActivity(intent);
					finish();
				}
			});

		}
	}
	
}
