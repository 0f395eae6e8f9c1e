/*
 * Shows a study-room web page inside a WebView, signing the user in through query parameters built
 * from stored credentials. onCreate loads the user id and password, first from the login database
 * and then from LC's stored values, and finds the WebView and progress bar. Every onResume calls
 * ViewConnect, which builds the page URL and, when the network is available, hands it to
 * doWebViewLoadRead. That method clears session cookies, configures the WebView, starts the load
 * and installs the clients that handle alerts, progress, links and errors. On the way out, finish
 * clears the window, onStop destroys the WebView and onDestroy empties the cache directory.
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
import android.widget.TextView;

import java.io.File;

public class StudyRoomWebview extends Activity{
    TextView webviewTitle;
    Dialog dialog;

    SharedPreference prefs = new SharedPreference();
    LCCommon LC = new LCCommon();

    private WebView studyWv = null;
    private ProgressBar progressBar = null;

    private String localStringClickerObjectId = "";
    private String localStringTitle = "";
    private String strLoadUrl = "";
    private String struserid = "";
    private String struserpassword = "";

    LoginDBAdapter loginDB = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LC.MenuSetting(this);
        // Registers this activity in the list shared by ClickerMain and hands LC the same list
        // object.
        ClickerMain.actList.add(this);
        LC.actLists = ClickerMain.actList;
        
        loginDB = new LoginDBAdapter(this);
        
        struserid = loginDB.SelectLoginData("l_user_id");
		struserpassword = loginDB.SelectLoginData("l_user_pw");
		
		// The database values win; LC's stored values are used only when the database returns null
		// or an empty string.
		if(struserid == null || struserid.equals("")) 
			struserid = LC.GetUserRead(this, "userid");
		
		if(struserpassword == null || struserpassword.equals("")) 
			struserpassword = LC.GetUserRead(this, "userpassword");
        
        studyWv = (WebView) findViewById(R.id.study_webview);
        progressBar = (ProgressBar) findViewById(R.id.studyProgress);
    }

    public void ViewConnect() {

        localStringClickerObjectId = "20180219171004410";
        localStringTitle = "학술문화관(도서관) 그룹스터디룸";	
        webviewTitle = (TextView) findViewById(R.id.webviewTitle);
        webviewTitle.setText(localStringTitle);

        String usimno = LC.GetUsimRead(this);
        // The page comes from the application-wide base URL, with the value read by GetUsimRead as
        // Guid and the fixed object id as spacesection. With Guid "A1", the URL ends
        // "?Guid=A1&spacesection=20180219171004410".
        strLoadUrl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + "/Clicker/UserpublicobjectsActionMobile?Guid="+ usimno + "&spacesection=" + localStringClickerObjectId;

        if((prefs.getSharedPreference(this, "languageType")).equals("en")) {
            strLoadUrl += "&Eng=true";
        }
        
        // Credentials are appended only when both the id and the password are non-empty, and each
        // is encoded by TxtEncodeer first.
        if(!struserid.equals("") && !struserpassword.equals("")) 
        	strLoadUrl += "&UserId=" + LCCommon.TxtEncodeer(struserid) + "&UserPass=" + LCCommon.TxtEncodeer(struserpassword);
        
        // With no network a toast is shown and nothing loads, so the WebView keeps whatever it
        // showed before.
        if(LC.GetNetworkInfo(this) == false) 
        	LC.clickerToast(StudyRoomWebview.this, LC.getLocaleStringResource(R.string.networkConnCheck, StudyRoomWebview.this));
        else 
        	doWebViewLoadRead(strLoadUrl);
    }

    public Boolean doWebViewLoadRead(String temurl) {

        // Session cookies are dropped before each load, so every visit relies on the credentials
        // in the URL. The callback ignores its result.
        CookieManager.getInstance().removeSessionCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
            }});

        studyWv.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        studyWv.getSettings().setJavaScriptEnabled(true);        //자바스크립트 사용
        studyWv.getSettings().setLoadsImagesAutomatically(true); //자동 이미지 로딩
        studyWv.getSettings().setSupportZoom(false); 			 //확대 비활성화
        studyWv.getSettings().setBuiltInZoomControls(false);	 //안드로이드 줌 비활성화
        studyWv.getSettings().setUseWideViewPort(false);		 //가로사이즈 맞춤 비활성화
        studyWv.setVerticalScrollBarEnabled(false);				 //수직 스크롤 없음
        
        studyWv.getSettings().setDomStorageEnabled(true); 

        //=========user agent setting=========//
        String userAgent = android.webkit.WebSettings.getDefaultUserAgent(this);
        studyWv.getSettings().setUserAgentString(userAgent + LC.SetUserAgent(this));
        //====================================//
        studyWv.loadUrl(temurl); 	//url load
        // The clients below are set again on each call. Because onResume runs ViewConnect every
        // time, each resume reloads the page and replaces both clients.
        System.gc();

        //to use alert
        studyWv.setWebChromeClient(new WebChromeClient(){

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result){

                // When this activity is embedded as a child, the dialog is attached to its parent
                // activity.
                new AlertDialog.Builder(isChild() ? getParent() : StudyRoomWebview.this)
                        .setTitle("알림")
                        .setMessage(message)                                        
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the JsResult lets the page's alert() call return. The
                                // dialog cannot be cancelled, so OK is the only way out.
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                // Returning true tells the WebView this alert has been handled, so it shows no
                // dialog of its own.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // The bar hides once progress reaches 100, and onPageStarted shows it again for
                // the next navigation.
                if(progressBar.getProgress() >=100)
                    progressBar.setVisibility(View.GONE);
            }

        });
        
        studyWv.setWebViewClient(new WebViewClient(){
            // WebView.loadUrl로 url을 실행하는 것 이외의 방법으로 새 창을 띄우는 방식.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links stay in this WebView. Dial and mail links go to other apps through
                // intents, and any other scheme returns false so the WebView handles it itself.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                    return true;
                }
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    StudyRoomWebview.this.startActivity(intent);
                    return true;
                }
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    StudyRoomWebview.this.startActivity(intent);
                    return true;
                }
                return false;
            }

            // 페이지 로딩 시작
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            // 페이지 로딩 완료
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The description from the WebView is appended directly to the fixed error text.
                LC.clickerToast(StudyRoomWebview.this, "인터넷 접속 에러" + description);
            }
        });

        return true;
    }


    //=================================================================
    /** Event 모음 함수정리 **/
    //1. 하드웨어 back key 이벤트
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back go to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Back first steps through the WebView's own history and leaves the activity only when
        // there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && studyWv.canGoBack()) {
            studyWv.goBack(); // 이전 페이지로
            return true;
        }
        if(LC.sitemapOpen) {      //Menu open status
            LC.mSlidingMenu.toggleRightDrawer();
            LC.sitemapOpen = false;
            // When the side menu is open, back only closes it and clears the flag. Returning false
            // reports the key as not handled.
            return false;
        }
        else {
            // Otherwise ClickerMain is started on top; this activity is not finished here.
            startActivity(new Intent(StudyRoomWebview.this, ClickerMain.class));
            return true;
        }
    }

    // ======================================================================
    // 어플리케이션 캐쉬 삭제
    private void clearApplicationCache(java.io.File dir){
        // A null argument means start at the app's cache directory. Recursive calls always pass a
        // real subdirectory.
        if(dir==null)
            dir = getCacheDir();

        if(dir==null)
            return;

        java.io.File[] children = dir.listFiles();
        // Only files are deleted, and directories remain in place. Any exception, including a null
        // listing, ends the loop silently and skips the remaining entries.
        try{
            for(int i=0;i<children.length;i++)
                if(children[i].isDirectory()) {
                    clearApplicationCache(children[i]);
                }
                else {
                    children[i].delete();
                }
        }
        catch(Exception e){}
    }

    @Override
    protected void onResume() {
        super.onResume();

        ViewConnect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The WebView is destroyed only when the activity is actually finishing, not when it is
        // merely hidden.
        if(isFinishing()) {
            studyWv.destroy();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the cache directory once here and again through clearCache below, which walks the
        // same directory.
        clearApplicationCache(null);

        if(studyWv!=null)
        {
            studyWv.removeAllViews();
            // Dropping the reference makes the null check above skip this cleanup on any later
            // call.
            studyWv = null;

            // ========== 내부 저장소 캐시 삭제 ========= 
            clearCache();

            System.gc();
        }
    }

    // 어플 종료 시 웹뷰 레이아웃 초기화
    @Override
    public void finish() {
        ((ViewGroup)getWindow().getDecorView()).removeAllViews();
        // Removes every view from the window, not just the WebView, before the activity finishes.
        super.finish();
    }

    private void clearCache() {
        // 1. 내부 캐시 디렉터리 경로
        File cacheDir = getCacheDir();
        // Only walks the cache directory when it exists and is a directory.
        if (cacheDir != null && cacheDir.isDirectory()) {
            clearSubCacheFiles(cacheDir);
        }
    }

    private void clearSubCacheFiles(File src) {
        // Returning on a file or null means only directory contents are walked. Files are deleted,
        // and subdirectories are recursed into but not removed themselves.
        if (null == src || src.isFile()) {
            return;
        }
        File[] listFiles = src.listFiles();
        for (File file : listFiles) {
            if (file.isFile()) {
                if (file.exists()) {
                    file.delete();// 내부 프라이빗 저장소 캐시 파일 삭제
                }
            } else {
                clearSubCacheFiles(file);
            }
        }
    }


    public void topFooterMenuClickEvent(View v){
        // Hands the clicked view to LC unchanged.
        LC.topFooterMenuClickEvent(v);
    }
}
