/*
 * Shows a gate-opening web page for the signed-in user inside a WebView. onCreate registers the
 * activity in ClickerMain.actList and finds the WebView and progress bar. onResume calls
 * ViewConnect on each return to the screen: it checks the network, reads the id and password,
 * builds the request URL and hands it to doWebViewLoadRead, which configures and loads the
 * WebView. The back key walks the page history, then closes the sitemap drawer, then goes back to
 * ClickerMain. onDestroy deletes files under the cache directory.
 */
package kr.ac.talvimex.kaist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GateManagement extends Activity implements View.OnClickListener{
    /**
     * Shared helper for the menu, toasts, the network check, the user agent suffix and the sitemap
     * drawer state.
     */
    LCCommon LC = new LCCommon();
	
    private ProgressBar pBar;
    private WebView wv;
    
	private Handler backHandler;
    /**
     * Set back to false by backHandler when a message with what == 0 arrives.
     */
    private boolean mFlag = false;
    
    /**
     * Kept by ViewConnect so the research button can rebuild the same URL without reading the
     * database again.
     */
    String struserid;
    String struserpassword;
    
    Button btnresearch;
    Button homeBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	LC.MenuSetting(GateManagement.this);

    	// LC.actLists is given the same list object, so both see every activity added here.
    	ClickerMain.actList.add(GateManagement.this);
    	LC.actLists = ClickerMain.actList;
    	
    	// Looked up once here; doWebViewLoadRead and the clients it installs rely on both being
    	// set.
    	wv = (WebView)findViewById(R.id.clicker_webview);
    	pBar = (ProgressBar)findViewById(R.id.clicker_pro);
    }
    
    @SuppressWarnings("deprecation")
	public void ViewConnect(){
   	 	// A new Handler replaces the old one on each call, which means on each onResume.
   	 	backHandler = new Handler(){
   	 		public void handleMessage(Message msg){
   	 			if(msg.what == 0) {
   	 				//false 입력,
   	 				mFlag = false;
   	 			}
   	 		}
   	 	};
    	
   	 	// When the network check fails, only a toast is shown and nothing is loaded.
   	 	if(LC.GetNetworkInfo(GateManagement.this)){
   	 		RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativelayout);
   	        btnresearch = (Button)findViewById(R.id.btnresearch);
   	        homeBtn = (Button)findViewById(R.id.homeBtn);
		    TextView reviewTitle = (TextView)findViewById(R.id.webviewTitle);
		    
		    layout.setVisibility(View.VISIBLE);
		    reviewTitle.setText(R.string.gate);
    
		    btnresearch.setOnClickListener(this);
		    homeBtn.setOnClickListener(this);

			//Get Id, Password
			LoginDBAdapter login_manager = new LoginDBAdapter(GateManagement.this);
			// Values from the login database come first; a null or empty value falls back to the
			// one LC.GetUserRead returns.
			String userid = login_manager.SelectLoginData("l_user_id");
			String userpass = login_manager.SelectLoginData("l_user_pw");
			
			if(userid == null || userid.equals("")) userid = LC.GetUserRead(GateManagement.this, "userid");
			if(userpass == null || userpass.equals("")) userpass = LC.GetUserRead(GateManagement.this, "userpassword");
			struserid = userid;
			struserpassword = userpass;

			LibtechGlobal global_clicker = ((LibtechGlobal)getApplication());
			// The URL is GLOBAL_CLICKER_URL + "/Clicker/WiseGateOpen?userid=<encoded
			// id>&userpass=<encoded password>"; with languageType "en" it ends in "&Eng=true", and
			// any other value leaves it off.
			String url_list = global_clicker.GLOBAL_CLICKER_URL+"/Clicker/WiseGateOpen?userid="+LCCommon.TxtEncodeer(userid)+"&userpass="+LCCommon.TxtEncodeer(userpass);
			SharedPreference sharedPreference = new SharedPreference();
			String lan = sharedPreference.getSharedPreference(GateManagement.this, "languageType");
			if (lan.equals("en")) {
				url_list += "&Eng=true";
			}
			if(doWebViewLoadRead(url_list));
     	}else{
     		LC.clickerToast(GateManagement.this, LC.getLocaleStringResource(R.string.networkConnCheck, GateManagement.this));
     	}
    }

    @SuppressLint("SetJavaScriptEnabled")
	public Boolean doWebViewLoadRead(String url){
    	
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        int timeoutConnection = 100000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        
        // JavaScript, DOM storage and script-opened windows are on; mixed content in compatibility
        // mode lets an https page load some http resources, and LOAD_NO_CACHE fetches the page
        // from the network each time.
        wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        String userAgent = WebSettings.getDefaultUserAgent(this);
		// The device's default user agent with the suffix from LC.SetUserAgent appended.
		wv.getSettings().setUserAgentString(userAgent+LC.SetUserAgent(GateManagement.this));
		
        wv.loadUrl(url);
        System.gc();

        wv.setWebChromeClient(new WebChromeClient(){
            //alert창 재정의
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }
            @Override
            public void onProgressChanged(WebView view, int progress) {
            	pBar.setProgress(progress);
            	// The bar hides once progress reaches 80, before onPageFinished; for example
            	// progress 85 hides it, 79 keeps it shown.
            	if(pBar.getProgress() >= 80){
            		pBar.setVisibility(View.GONE);
            	}
            }
            
            // 위치 정보 허용일 때
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin that asks, without a prompt; retain false
                // means the grant is not remembered, so this runs again on the next request.
                callback.invoke(origin, true, false);

            }
		});
		
        wv.setWebViewClient(new WebViewClient(){
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
            {

                // http and https links load in this same WebView, tel opens the dialer, mailto
                // opens a mail composer; any other scheme returns false and the WebView handles it
                // itself.
                if( url.startsWith("http:") || url.startsWith("https:") )
                {
                    view.loadUrl(url);
                    return true;
                }
                else if(url.startsWith("tel:")){
                    Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url) );
                    startActivity(phoneCallIntent);
                    return true;
                }
                else if(url.startsWith("mailto:")){
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        	
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown again at the start of each navigation, since onProgressChanged and
                // onPageFinished hide it.
                pBar.setVisibility(View.VISIBLE);
            }
        	
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pBar.setVisibility(View.GONE);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	super.onReceivedError(view, errorCode, description, failingUrl);
               	// The toast joins the localized network message and the WebView's error
               	// description.
               	LC.clickerToast(GateManagement.this, LC.getLocaleStringResource(R.string.networkConnCheck, GateManagement.this) + description);
            }
        });
        return true;
    }

    /* 하드웨어 백버튼 재정의시 사용
    */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key gets special handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Back first steps through the WebView history, one page per press.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&& wv.canGoBack()) {
        	wv.goBack();
			return true;
      		}else{
      			// With the sitemap drawer open, back closes it and clears the flag, returning
      			// false instead of leaving the screen.
      			if(LC.sitemapOpen){
      				LC.mSlidingMenu.toggleRightDrawer();
      				LC.sitemapOpen = false;
      				return false;
      			}else{
						// With no history and no open drawer, back opens ClickerMain and finishes
						// this activity.
						Intent intent = new Intent(
								GateManagement.this, ClickerMain.class
						);
						startActivity(intent);
						finish();
				}
      		}
    	return true;
    }
    /**
     * Deletes the files under dir, recursing into subdirectories; directories themselves stay. A
     * null dir means the app cache directory. Any exception stops the loop for that directory and
     * is dropped.
     */
    private void clearApplicationCache(java.io.File dir){
		if(dir==null)
        dir = getCacheDir();
		if(dir==null)
        return;

		java.io.File[] children = dir.listFiles();

		try{
			for(int i=0;i<children.length;i++)
				if(children[i].isDirectory())
					clearApplicationCache(children[i]);
				else children[i].delete();
			}
		catch(Exception e){}
	}

    /* 화면 포커스를 받을 때 사용
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	// ViewConnect runs on each resume, so the gate URL is requested again whenever the screen
    	// comes back to the front.
    	ViewConnect();
    }

    
    @Override
    protected void onStop(){
    	super.onStop();
    	// The WebView is destroyed only when the activity is finishing, so a plain stop keeps it
    	// for the next resume.
    	if(isFinishing()){
    		wv.destroy();
    	}
    }
    
    public void topFooterMenuClickEvent(View v){
    	LC.topFooterMenuClickEvent(v);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
	
        // Both clearApplicationCache and clearCache empty the same cache directory; clearCache
        // runs only while wv is still set.
        clearApplicationCache(null);
        if(wv != null){
        	wv.removeAllViews();
    	    wv = null;
    	    clearCache();	
    	    System.gc();
        }
    }
    private void clearCache() {
    	File file = getCacheDir();
        if(file != null && file.isDirectory()){
        clearSubCacheFiles(file);
    	}
   	}

	/**
	 * Deletes files at any depth below the given directory and leaves the directories; a file or
	 * null argument does nothing.
	 */
	private void clearSubCacheFiles(File fileOrDirectory) {
    	if(fileOrDirectory != null && !fileOrDirectory.isFile()){
    		for (File child : fileOrDirectory.listFiles())
    		{
    			if(child.isFile()){
    				if(child.exists())
    				child.delete();
    			}else{
    				clearSubCacheFiles(child);
    			}
    		}
    	}
   	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnresearch:{
			// The button is hidden, so the visibility check below always passes; the page reloads
			// with the stored credentials but without the Eng parameter, and since
			// doWebViewLoadRead returns true on each path, the button is shown again.
			btnresearch.setVisibility(View.GONE);
			LibtechGlobal global_clicker = ((LibtechGlobal)getApplication());
			String url_list = global_clicker.GLOBAL_CLICKER_URL+"/Clicker/WiseGateOpen?userid="+LCCommon.TxtEncodeer(struserid)+"&userpass="+LCCommon.TxtEncodeer(struserpassword);

		    if(btnresearch.getVisibility() == View.GONE){
				if(doWebViewLoadRead(url_list)) btnresearch.setVisibility(View.VISIBLE);
			}
		}
		break;

		case R.id.homeBtn:{
			// Home opens ClickerMain and finishes this activity.
			Intent intent = new Intent(
					GateManagement.this, ClickerMain.class
			);
			startActivity(intent);
			finish();
		}
		break;

		} 	
	}
}
