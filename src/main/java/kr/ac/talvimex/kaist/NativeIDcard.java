/*
 * Shows the signed-in user's ID card with a QR code, reloading it from the server each time the
 * screen resumes. onCreate sends the user back to the main screen if no user id is stored;
 * otherwise it sets up the layout and looks up the views. onResume builds the request URL from
 * stored account values and runs the download one second later. onPostExecute routes the user by
 * the response's status fields or fills in the card. The QR text is kept in QrId, which the
 * refresh runnable and the zoom click handler both read. The QR bitmap is redrawn every five
 * minutes until onPause removes the runnable.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeIDcard extends Activity implements View.OnClickListener {
	/**
	 * Each activity creates its own helper; the shared list of open activities is handed to it in
	 * onCreate.
	 */
	LCCommon LC = new LCCommon();
	SharedPreference shareInfo = new SharedPreference();
	
	TextView userId, userName, userEngName, userLevel;
	ImageView userQrImg;
	
	/**
	 * A single handler carries the repeating QR redraw, so onPause can cancel that chain through
	 * it.
	 */
	private Handler qrHandler = new Handler();
	ScrollView idcardLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LC.MenuSetting(this);
		ClickerMain.actList.add(this);
		LC.actLists = ClickerMain.actList;
		
		// 계정 정보 없을경우
		if (LC.GetUserRead(this, "userid").equals("")) {
			LC.clickerToast(this, LC.getLocaleStringResource(R.string.notFindUser, this));
			Intent intent = new Intent(this,ClickerMain.class);
			startActivity(intent);
			finish();
		} else {	
			Window window = this.getWindow();
	        window.setContentView(R.layout.native_idcard_1);
	        // The whitepage_point view is laid over the ID card layout at full size instead of
	        // replacing it.
	        window.addContentView(
	        		((LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.whitepage_point, null),
	        					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	
			userId = (TextView)findViewById(R.id.idTxt);
			userName = (TextView)findViewById(R.id.nameTxt);
			userEngName = (TextView)findViewById(R.id.engNameTxt);
			userLevel = (TextView)findViewById(R.id.levelTxt);
			userQrImg = (ImageView)findViewById(R.id.qrImg);
			idcardLayout = (ScrollView) findViewById(R.id.idcardLayout);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ReadIDcardData();
	}
	
	// 화면을 떠나면 QR 갱신을 멈춤 (돌아오면 조회 후 다시 시작)
	@Override
	protected void onPause() {
		super.onPause();
		qrHandler.removeCallbacks(updateQR);
	}
	
	/**
	 * QrId stays empty until a successful response arrives, so before then the zoom screen and the
	 * refresh runnable get "".
	 */
	String QrId = "";
	String idcardAPIUrl = "";
	private void ReadIDcardData() {
		try {
			CDialog.showLoading(this);
			idcardAPIUrl = ((LibtechGlobal)getApplication()).GLOBAL_CLICKER_URL + ((LibtechGlobal)getApplication()).GLOBAL_IDCARD_INFORMATION;
			idcardAPIUrl = idcardAPIUrl.replace("%@1", LCCommon.TxtEncodeer(LC.GetUserRead(this, "userid")));
			idcardAPIUrl = idcardAPIUrl.replace("%@2", LCCommon.TxtEncodeer(LC.GetUserRead(this, "userpassword")));
			idcardAPIUrl = idcardAPIUrl.replace("%@3", LC.GetSpongeEncryptString(LC.GetUsimRead(this)));
			idcardAPIUrl = idcardAPIUrl.replace("%@4", LC.GetSpongeEncryptString("android"));
			
			// The task starts after 1000 ms. The runnable reads the idcardAPIUrl field when it
			// runs, so it uses the URL as it stands at that moment.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					new ReadIDcardData_AsyncTask().execute(idcardAPIUrl);
				}
			}, 1000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private class ReadIDcardData_AsyncTask extends AsyncTask<String, Integer, JSONObject> {
		JSONObject jsonobject = null;
		
		@Override
		protected JSONObject doInBackground(String... string) {
			try {
				// Any exception is only logged and leaves jsonobject null; onPostExecute then
				// skips all handling and just hides the loading dialog.
				jsonobject = new JSONmethod().downloadUrl(string[0], NativeIDcard.this);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return jsonobject;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					// A value other than "1" sends the user back to the main screen as an unknown
					// user.
					String jsonStatus = result.getString("libtechAccountSuccess");
					if (jsonStatus.equals("1")) {
						String GLOBAL_LOGININFO_UID = "UID";
						// The phone UID is saved before it is checked, so an empty UID is stored
						// too.
						shareInfo.putSharedPreference(NativeIDcard.this, GLOBAL_LOGININFO_UID, result.get("libtechAccountPhoneUid").toString());
						
						// UID 없을경우
						if (result.get("libtechAccountPhoneUid").equals("")) {
							// An empty UID opens the app registration screen; this activity is not
							// finished and stays on the back stack.
							LC.clickerToast(NativeIDcard.this, LC.GetUserRead(NativeIDcard.this, "username") + LC.getLocaleStringResource(R.string.requestRegisterApp, NativeIDcard.this));
							Intent intent = new Intent(NativeIDcard.this,AppRequestCancleManage.class);
							startActivity(intent);
						} else {
							String GLOBAL_LOGININFO_UIDVALID = "libtechAccountPhoneValid";
							String GLOBAL_LOGININFO_QR = "libtechAccountUseridQr";
							String GLOBAL_LOGININFO_ENGUSERNAME = "libtechAccountEngName";
							String GLOBAL_LOGININFO_USERNAME = "libtechAccountName";
							String GLOBAL_LOGININFO_USERID = "libtechAccountUserid";
							String GLOBAL_LOGININFO_LEVEL = "libtechAccountSystemlevel";
							
							
							// A valid flag of "0" sends the user back to main. hideLoading is
							// called here and again at the end of onPostExecute.
							if (result.get(GLOBAL_LOGININFO_UIDVALID).equals("0")) {
								LC.clickerToast(NativeIDcard.this, LC.getLocaleStringResource(R.string.notRegisterPhone, NativeIDcard.this));
								
								CDialog.hideLoading(NativeIDcard.this);
								Intent intent = new Intent(NativeIDcard.this,ClickerMain.class);
								startActivity(intent);
								finish();
							} else {
								idcardLayout.setVisibility(View.VISIBLE);
								QrId = result.get(GLOBAL_LOGININFO_QR).toString();
								Bitmap thisBitmap = null;
								try {
									// The QR code is 200 by 200. If encoding fails, the user gets
									// a toast, but the names and the refresh are still set.
									thisBitmap = encodeAsBitmap(QrId, BarcodeFormat.QR_CODE, 200, 200);
									userQrImg.setImageBitmap(thisBitmap);
								} catch (WriterException e) {
									e.printStackTrace();
									LC.clickerToast(NativeIDcard.this, "QR코드를 생성하는데 오류가 발생하였습니다. 다시 시도하시기 바랍니다.");
								}
								userQrImg.setOnClickListener(NativeIDcard.this);
								
								// The English name is shown only when the stored languageType is
								// exactly "en"; any other value shows the local name.
								if (shareInfo.getSharedPreference(NativeIDcard.this, "languageType").equals("en")) {
									userName.setText(result.get(GLOBAL_LOGININFO_ENGUSERNAME).toString());
								} else {
									userName.setText(result.get(GLOBAL_LOGININFO_USERNAME).toString());
								}
								
								userId.setText(result.get(GLOBAL_LOGININFO_USERID).toString());
								userLevel.setText(result.get(GLOBAL_LOGININFO_LEVEL).toString());
								
								// The first redraw happens after 300000 ms (5 minutes). updateQR
								// then posts itself again.
								qrHandler.postDelayed(updateQR, 300000);
							}
						}
					} else {
						LC.clickerToast(NativeIDcard.this, LC.getLocaleStringResource(R.string.notFindUser, NativeIDcard.this));
						Intent intent = new Intent(NativeIDcard.this,ClickerMain.class);
						startActivity(intent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			CDialog.hideLoading(NativeIDcard.this);
		}
	}
	
	public void topFooterMenuClickEvent(View v) {
		LC.topFooterMenuClickEvent(v);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.qrImg:
				Intent intent = new Intent(NativeIDcard.this,ImageZoom.class);
				// The zoom screen receives the QR text, not the bitmap, under the key "barcodeID".
				intent.putExtra("barcodeID", QrId);			
				startActivity(intent);
				break;
		}
	}

	
	/**
	 * These are opaque ARGB colours for set and unset QR modules.
	 */
	private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    
	/**
	 * It redraws the bitmap from the current QrId without contacting the server, then reposts
	 * itself. The chain repeats every five minutes until onPause removes it.
	 */
	private Runnable updateQR = new Runnable() {
		@Override
		public void run() {
			Bitmap thisBitmap = null;
			try {
				thisBitmap = encodeAsBitmap(QrId, BarcodeFormat.QR_CODE, 200, 200);
				userQrImg.setImageBitmap(thisBitmap);
			} catch (WriterException e) {
				e.printStackTrace();
				LC.clickerToast(NativeIDcard.this, "QR코드를 생성하는데 오류가 발생하였습니다. 다시 시도하시기 바랍니다.");
			}
			
			qrHandler.postDelayed(updateQR, 300000);
		}
	};
	
	/**
	 * A null input returns null, and an IllegalArgumentException from the writer also returns
	 * null; other WriterExceptions reach the caller.
	 */
	static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
		if (contents == null) {
            return null;
        }
		
		Map<EncodeHintType, Object> hints = null;
        // A character-set hint is added only when UTF-8 is needed; otherwise hints stays null and
        // the writer uses its default.
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // The size is read from the matrix rather than taken from the requested arguments.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row at index y*width + x. In a 200-wide matrix, module (5,
            // 2) lands at 405.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
	}
	
	private static String guessAppropriateEncoding(CharSequence contents) {
        // Any character beyond Latin-1 needs UTF-8
        for (int i = 0; i < contents.length(); i++) {
            // It returns at the first character above 0xFF. "AB12" gives null, while any Hangul
            // character gives "UTF-8".
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
	
}
