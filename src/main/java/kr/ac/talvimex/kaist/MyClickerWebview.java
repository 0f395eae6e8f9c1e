/*
 * Hosts a WebView that loads the clicker mobile page from the application's base URL, with the
 * stored user id and password appended as query parameters. onCreate reads the credentials and
 * finds the views. onResume calls ViewConnect on every resume, which builds the URL and, when the
 * network check passes, lets doWebViewLoadRead configure the WebView and load it. onKeyDown steps
 * back through WebView history, closes an open sitemap drawer, or else opens ClickerMain. onStop,
 * onDestroy and finish release the WebView and delete files under the cache directory.
 */
package kr.ac.talvimex.kaist;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.File;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MyClickerWebview  extends Activity 
{
	Dialog dialog;
	SharedPreference prefs = new SharedPreference();
	private WebView myclickerWv;
	private ProgressBar progressBar;
	private String strLoadUrl = "";
	LCCommon LC = new LCCommon();

	/**
	 * Both start empty; ViewConnect appends them to the URL only when both are non-empty.
	 */
	private String struserid="";
	private String struserpassword="";
	private boolean mFlag = false;

	LoginDBAdapter loginDB = null;
	
	Boolean schemeCall = false;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		LC.MenuSetting(this);
 
		ClickerMain.actList.add(this); 
		LC.actLists = ClickerMain.actList;
		
		
		// The database value wins; LC.GetUserRead is consulted only when the database returns null
		// or an empty string.
		loginDB = new LoginDBAdapter(this);
		struserid = loginDB.SelectLoginData("l_user_id");
		struserpassword = loginDB.SelectLoginData("l_user_pw");
		
		if(struserid == null || struserid.equals("")) struserid = LC.GetUserRead(MyClickerWebview.this, "userid");
		if(struserpassword == null || struserpassword.equals("")) struserpassword = LC.GetUserRead(MyClickerWebview.this, "userpassword");

		myclickerWv = (WebView)findViewById(R.id.librarywebview);
		progressBar = (ProgressBar)findViewById(R.id.pro);
	}
	
	
	public void ViewConnect(){
		backHandler = new Handler(){
			 public void handleMessage(Message msg){
				  if(msg.what == 0){
					  mFlag = false;
				  }
			 }
		};
		// Example: with base B the URL starts as
		// B/Clicker/myclickermobile?devicename=android&culture=ko-KR. It then gains
		// &UserId=…&UserPass=…, encoded by LC.TxtEncodeer, when both credentials are set, and
		// &Eng=true when the language preference is "en".
		strLoadUrl = ((LibtechGlobal)this.getApplication()).GLOBAL_CLICKER_URL+ "/Clicker/myclickermobile?devicename=android&culture=ko-KR";
		
		if(!struserid.equals("") && !struserpassword.equals(""))
			strLoadUrl = strLoadUrl + "&UserId=" + LC.TxtEncodeer(struserid) + "&UserPass=" + LC.TxtEncodeer(struserpassword);
			
		if(prefs.getSharedPreference(MyClickerWebview.this, "languageType").equals("en"))
			strLoadUrl = strLoadUrl + "&Eng=true";
		
		// Without a network only a toast appears, and the WebView keeps whatever it showed before.
		if (!LC.GetNetworkInfo(MyClickerWebview.this))
		{
			LC.clickerToast(this,LC.getLocaleStringResource(R.string.networkConnCheck,this));
		}
		else
		{
			doWebViewLoadRead(strLoadUrl);
		}
	}
	
	@SuppressLint("NewApi")
	public Boolean doWebViewLoadRead(String urlPath)
	{
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout( httpParameters, 100000);
		
		// Clears session cookies before each load; the callback ignores the result.
		CookieManager.getInstance().removeSessionCookies(new ValueCallback<Boolean>() {
			public void onReceiveValue(Boolean arg0) {
			}
		});
		
		// setMixedContentMode needs API 21, which is why the method suppresses NewApi.
		myclickerWv.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		
		myclickerWv.getSettings().setJavaScriptEnabled(true);
		myclickerWv.getSettings().setLoadsImagesAutomatically(true);
		myclickerWv.getSettings().setSupportZoom(false);
		myclickerWv.getSettings().setBuiltInZoomControls(false);
		myclickerWv.getSettings().setUseWideViewPort(false);
		myclickerWv.setVerticalScrollBarEnabled(false);
		myclickerWv.getSettings().setDomStorageEnabled(true);
		
		String toLoadURL = urlPath;
		// The user agent is the platform default with whatever LC.SetUserAgent returns appended.
		String newUa= android.webkit.WebSettings.getDefaultUserAgent(this);
		myclickerWv.getSettings().setUserAgentString(newUa + LC.SetUserAgent(this));
		
		// The load is started before the chrome and view clients below are attached.
		myclickerWv.loadUrl(toLoadURL);
		System.gc();
		
		myclickerWv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// JavaScript alerts become a native dialog that cannot be cancelled. The JsResult
				// is confirmed only when OK is pressed, and returning true tells the WebView the
				// alert was handled here.
				new AlertDialog.Builder(getParent())
						.setTitle("알림")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();
				return true;
			}

			@SuppressWarnings("unused")
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
				// The bar hides once progress reaches 80 rather than 100; onPageStarted shows it
				// again for the next page.
				if (progressBar.getProgress() >= 80) {
					progressBar.setVisibility(View.GONE);

				}

			}
		});
		myclickerWv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView current, String Url) {
				// http(s)가 아닌 스킴은 로드하지 않음
				if (Url.startsWith("http:") || Url.startsWith("https:")) {
					current.loadUrl(Url);
				}
				// Every URL is reported as handled, so only the http(s) branch above ever loads
				// anything.
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			};

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);

			};
			
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) 
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The toast text is the localized network-check message followed directly by the
				// WebView's error description.
				LC.clickerToast(MyClickerWebview.this,LC.getLocaleStringResource(R.string.networkConnCheck,MyClickerWebview.this)+ description);
			}
			

		});
		return true;
		
	}
	

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Back first goes back in WebView history; only when there is none does it close the
		// sitemap drawer or, failing that, start ClickerMain.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& myclickerWv.canGoBack()) {
			myclickerWv.goBack();
			return true;
		} 
		
		if(LC.sitemapOpen == true){
			  LC.mSlidingMenu.toggleRightDrawer();
			  LC.sitemapOpen = false;
			  
			  
			  // After closing the drawer the key is reported as not consumed, and super is not
			  // called.
			  return false;
		  }
		
		  // Starts ClickerMain without finishing this activity.
		  Intent i = new Intent(MyClickerWebview.this, ClickerMain.class);
		  startActivity(i);
		  
		  return true;
	}
	
	
	/**
	 * Deletes files recursively, starting at getCacheDir() when dir is null; directories
	 * themselves stay. Any exception, for example listFiles returning null, silently ends the loop
	 * at that level.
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

	    catch(Exception e) 
	    {
	    	
	    }

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		ViewConnect();
	}
	
	@Override
    protected void onStop()
	{
        super.onStop();
        // The WebView is destroyed only when the activity is finishing, so a plain stop, such as
        // another activity on top, keeps it for the next resume.
        if(this.isFinishing())
        {
        	myclickerWv.destroy();
        }
    }
	
	private Handler backHandler;
	
	public void topFooterMenuClickEvent(View v)
	{
		LC.topFooterMenuClickEvent(v);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// onStop has already destroyed the WebView by the time a finishing activity gets here;
		// this step drops the reference and empties the cache directory again.
		clearApplicationCache(null);
		if (myclickerWv != null) {
			myclickerWv.removeAllViews();
			myclickerWv = null;
			clearCache();
			System.gc();
		}
	}

	@Override
	public void finish() {
		// Removing every view from the decor view detaches the WebView from the window before the
		// activity finishes.
		ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
		rootView.removeAllViews();
		super.finish();
	}

	private void clearCache() {
		File internalCacheDir = getCacheDir();
		if ((internalCacheDir != null) && (internalCacheDir.isDirectory()))
			clearSubCacheFiles(internalCacheDir);
	}

	/**
	 * Walks the tree depth first and deletes only files, leaving the directories.
	 */
	private void clearSubCacheFiles(File subRootPath) {
		if (subRootPath == null) {
			return;
		}
		if (!subRootPath.isFile()) {
			File[] subFiles = subRootPath.listFiles();
			for (File unknown : subFiles) {
				if (unknown.isFile()) {
					if (unknown.exists())
						unknown.delete();
				} else {
					clearSubCacheFiles(unknown);
				}
			}
		}
	}
	
	
	
}
