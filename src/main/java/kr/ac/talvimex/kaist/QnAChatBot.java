/*
 * Hosts a server chat page in a WebView, reached only when a user id is stored, with the stored id
 * and password sent as query parameters of the page URL. onCreate builds that URL and calls
 * doWebViewLoadRead, which sets up the WebView, the "HybridApp" script bridge and two clients. The
 * chrome client handles alerts, progress and file pickers; the web view client decides where each
 * followed link opens. A file picker request keeps its WebView callback in mUploadMessage or
 * mFilePathCallback until onActivityResult answers it. The home button, the back key and the
 * bridge's ExitView each start ClickerMain and finish this activity.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QnAChatBot extends Activity {
    WebView chatWebview;
    ProgressBar chatBar;
    String chattingUrl;
    LCCommon LC = new LCCommon();
    SharedPreference prefs = new SharedPreference();
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LC.MenuSetting(this);
        // Adds this activity to ClickerMain's static list and hands LC that same list.
        ClickerMain.actList.add(QnAChatBot.this);
        LC.actLists = ClickerMain.actList;

        // With no stored user id the activity only shows a toast and starts ClickerMain; no layout
        // is set and this activity is not finished here.
        if(LC.GetUserRead(this,"userid").equals("")) {
            LC.clickerToast(this,LC.getLocaleStringResource(R.string.relogin,this));
            startActivity(new Intent(QnAChatBot.this, ClickerMain.class));
        }else{
            setContentView(R.layout.chatbot);

            chatWebview = (WebView) findViewById(R.id.qnaWebview);
            chatBar =  (ProgressBar) findViewById(R.id.qnaProgress);

            Button homeBtn = (Button)findViewById(R.id.homeBtn);
            homeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent iMain = new Intent(QnAChatBot.this, ClickerMain.class);
                    startActivity(iMain);
                    finish();
                }
            });

            // When GetNetworkInfo reports no connection, only a toast is shown and no page is
            // loaded.
            if (!LC.GetNetworkInfo(QnAChatBot.this)) {
                LC.clickerToast(QnAChatBot.this, LC.getLocaleStringResource(R.string.networkConnCheck,this));
            }else {
                // Base URL from the application object, then the chat path, then the user id and
                // password, each passed through TxtEncodeer, as the userId and userpass
                // parameters.
                chattingUrl = ((LibtechGlobal) QnAChatBot.this.getApplication()).GLOBAL_CLICKER_URL+"/Clicker/ClickerChatting/create/dummy?userId=" + LCCommon.TxtEncodeer(LC.GetUserRead(this, "userid")) + "&userpass=" + LCCommon.TxtEncodeer(LC.GetUserRead(this, "userpassword"));
                // Only a stored languageType of exactly "en" adds the Eng=true parameter.
                if(prefs.getSharedPreference(this, "languageType").equals("en")){
                    chattingUrl += "&Eng=true";
                }
                doWebViewLoadRead(chattingUrl);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Applies all WebView settings and both clients, then returns true in every case.
     */
    public Boolean doWebViewLoadRead(String url) {
        chatWebview.getSettings().setJavaScriptEnabled(true);
        chatWebview.getSettings().setLoadsImagesAutomatically(true);
        chatWebview.getSettings().setLoadWithOverviewMode(true);
        chatWebview.getSettings().setUseWideViewPort(true); //화면에 맞게
        chatWebview.getSettings().setDomStorageEnabled(true);
        // Exposes AndroidBridge to page scripts as the HybridApp object, so a page can call
        // HybridApp.ExitView(...).
        chatWebview.addJavascriptInterface(new AndroidBridge(), "HybridApp");
        String currentUserAgentPcView = chatWebview.getSettings().getUserAgentString();
        // The text from LC.SetUserAgent is appended to the WebView's default user agent.
        chatWebview.getSettings().setUserAgentString(currentUserAgentPcView + LC.SetUserAgent(QnAChatBot.this));
        currentUserAgentPcView = chatWebview.getSettings().getUserAgentString();

        chatWebview.loadUrl(url);

        System.gc();

        chatWebview.setWebChromeClient(new WebChromeClient() {
            // Shows page alerts as a native dialog that cannot be cancelled; result.confirm() runs
            // only on OK, and returning true stops the WebView from showing its own alert.
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                try {
                    new AlertDialog.Builder(QnAChatBot.this).setTitle("알림").setMessage(message).setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Once progress reaches 100 the bar is hidden, as onPageFinished also does.
            public void onProgressChanged(WebView view, int progress) {
                //진행 상태 표시줄
                chatBar.setProgress(progress);
                if(chatBar.getProgress() >= 100){
                    chatBar.setVisibility(View.GONE);
                }
            }
            /* 이 메소드를 통해 웹뷰에 있는 URI 형태로 파일 선택을 처리  */
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                LC.clickerLongToast(QnAChatBot.this, LC.getLocaleStringResource(R.string.fileUploadGuide,QnAChatBot.this));
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TYPE_IMAGE);
                startActivityForResult(i, INPUT_FILE_REQUEST_CODE);
            }
            /* accept_type 매개 변수를 받는 버전 */
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                LC.clickerLongToast(QnAChatBot.this, LC.getLocaleStringResource(R.string.fileUploadGuide,QnAChatBot.this));
                openFileChooser(uploadMsg, acceptType, "");
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                        String capture) {
                LC.clickerLongToast(QnAChatBot.this, LC.getLocaleStringResource(R.string.fileUploadGuide,QnAChatBot.this));
                mUploadMessage = uploadMsg;
                imageChooser();
            }
            // 안드로이드 5.0이상 롤리팝에서만 구동댐
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                LC.clickerLongToast(QnAChatBot.this, LC.getLocaleStringResource(R.string.fileUploadGuide,QnAChatBot.this));
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                imageChooser();
                return true;
            }
            private void imageChooser() {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(TYPE_IMAGE);
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                Intent[] intentArray = new Intent[0];
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "파일을 선택하세요.");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            }
        });

        chatWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView pView, String pUrl) {
                if(pUrl.toLowerCase().contains("libtechupload")){
                    Intent iWebview = new Intent(QnAChatBot.this, ClickerWebview.class);
                    iWebview.putExtra("searchpoint", LC.TypeChattingImage);
                    iWebview.putExtra("imgUrl", pUrl);
                    startActivity(iWebview);
                }else if(pUrl
                        .toLowerCase().contains("/clicker/clickerchatting")){
                    pView.loadUrl(pUrl);
                } else if (pUrl.startsWith("http:") || pUrl.startsWith("https:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl));
                    startActivity(intent);
                } else {
                    pView.loadUrl(pUrl);
                }
                return true;
            }

            @Override
            public void onPageStarted(final WebView pView,
                                      final String pUrl, final Bitmap pFavicon) {
                super.onPageStarted(pView, pUrl, pFavicon);
                chatBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView pView, String pUrl) {
                super.onPageFinished(pView, pUrl);
                chatBar.setVisibility(View.GONE);
            }
            @Override
            public void onPageCommitVisible (WebView view, String url){
                // Once the new page is visible, pageDown(true) scrolls to its end, where the
                // latest chat lines are.
                chatWebview.pageDown(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Errors on URLs containing "exitview" stay silent; other errors show the network
                // message followed by the WebView's description.
                if(failingUrl.indexOf("exitview")<0)
                {
                    LC.clickerToast(QnAChatBot.this, LC.getLocaleStringResource(R.string.networkConnCheck,QnAChatBot.this) + description);
                }
            }
        });

        return true;

    }

    /** 뒤로 키 입력 시 메인화면으로 전환 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys go to the default handling; the back key starts ClickerMain and finishes this
        // activity, then still passes the event to super.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        Intent iMain = new Intent(QnAChatBot.this, ClickerMain.class);
        startActivity(iMain);
        finish();

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both picker paths use this request code, so onActivityResult treats every other code as a
     * cancelled pick.
     */
    private final static int INPUT_FILE_REQUEST_CODE = 1;
    private static final String TYPE_IMAGE = "image/*";
    /**
     * Single-URI callback from the openFileChooser overloads; the array callback below comes from
     * onShowFileChooser.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Read only by getResultUri, as the fallback when a result carries no data string.
     */
    private String mCameraPhotoPath;

    /**
     * Creates an empty ".jpg" file in the public Pictures folder; createTempFile puts its own
     * digits between the "JPEG_<yyyyMMdd_HHmmss>_" prefix and the suffix so names do not clash.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a foreign request code answers both pending callbacks with null and
        // clears them, so the next chooser starts clean.
        if (requestCode != INPUT_FILE_REQUEST_CODE || resultCode != RESULT_OK) {
            if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
            if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
            mFilePathCallback = null;
            mUploadMessage = null;
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (data != null) {
            Uri[] dataUris = null;
            // A single pick gives a one-element array; a multiple pick gives one entry for each
            // ClipData item. If the intent has neither, the array stays null.
            if (data.getData() != null) {
                dataUris = new Uri[] {data.getData()};
            }
            else if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                String clipDataString = data.getDataString();
                dataUris = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    dataUris[i] = clipData.getItemAt(i).getUri();
                }
                if (clipDataString != null) {
                    dataUris = new Uri[] {Uri.parse(clipDataString)};
                }
            }
            // When only the single-URI callback is pending, it gets the one URI from getResultUri
            // instead of the array.
            if (mFilePathCallback == null) {
                if (mUploadMessage != null) mUploadMessage.onReceiveValue(getResultUri(data));
                mUploadMessage = null;
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            mFilePathCallback.onReceiveValue(dataUris);
            mFilePathCallback = null;
        }
        else {
            // RESULT_OK with no intent answers both callbacks with null and shows a "no file
            // selected" toast.
            if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
            if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
            mFilePathCallback = null;
            mUploadMessage = null;
            LC.clickerToast(this, "선택한 파일이 없습니다.");
        }
    }

    /**
     * Uses the intent's data string when it is not empty, else mCameraPhotoPath; returns null when
     * neither is set.
     */
    private Uri getResultUri(Intent data) {
        Uri result = null;
        if(data == null || TextUtils.isEmpty(data.getDataString())) {
            // If there is not data, then we may have taken a photo
            if(mCameraPhotoPath != null) { result = Uri.parse(mCameraPhotoPath);
            }
        }
        else { result = Uri.parse(data.getDataString());
        }
        return result;
    }

    /** 케시 삭제(내부)
     * @param dir : 케시 삭제할 위치
     */
    private void clearApplicationCache(File dir){
        // A null dir means the app cache directory. Files are deleted and subfolders emptied
        // recursively, but the folders themselves remain; a null listing ends in the empty catch.
        if(dir == null)
            dir = getCacheDir();
        if(dir == null)
            return;

        File[] children = dir.listFiles();
        try{
            for(int i=0;i<children.length;i++){
                if(children[i].isDirectory())
                    clearApplicationCache(children[i]);
                else children[i].delete();
            }
        }catch(Exception e){ }
    }

    /* 웹뷰로 부터 전달 받은 자바 스크립트 이벤트 */
    private class AndroidBridge {
        @JavascriptInterface
        public void ExitView(final String arg) {

            handler.post(new Runnable() {
                public void run() {
                    Intent iMain = new Intent(QnAChatBot.this, ClickerMain.class);
                    startActivity(iMain);
                    finish();
                }
            });
        }
    }

    /* 액티비티 종료 */
    @Override
    protected void onStop() {
        super.onStop();
        // The WebView is destroyed only when the activity is finishing, so a stop from going to
        // the background keeps the page.
        if(this.isFinishing() && chatWebview != null) {
            chatWebview.destroy();
        }
    }

    /* 액티비티 전체 종료 */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every destroy empties the internal cache directory.
        clearApplicationCache(null); // 캐시 삭제
    }

    @Override
    public void finish() {
        //Remove All Views
        ((ViewGroup)getWindow().getDecorView()).removeAllViews();
        //Finish Activity
        super.finish();
    }

    /**
     * Forwards top and footer menu clicks from the layout to LC.
     */
    public void topFooterMenuClickEvent(View v) {
        LC.topFooterMenuClickEvent(v);
    }
}
