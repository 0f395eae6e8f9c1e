/*
 * Registers this phone to a user and cancels that registration through server requests built from
 * URL templates in LibtechGlobal. IDcardRequest fills the request template, reads the JSON reply
 * where it is called, and on an "ok" logon saves the phone UID and sets the global sign-in flag.
 * StopIDcard runs the cancel request on an AsyncTask whose onPostExecute either shows the server's
 * error or clears the saved UID and returns to ClickerMain. Both entry points store their Activity
 * in callActivity, which the task reads later.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * callActivity is replaced by every public call, and the cancel task uses whichever value it holds
 * when it runs.
 */
public class RequestIDcard{
	public Activity callActivity;
	LCCommon LC = new LCCommon();
	SharedPreference prefs = new SharedPreference();
	/******************************************************************************************* 
	 * @iDCardRequest		:
	 * 					 	: 최초 가입 신청
	 *       @IDcardNum 	: ID 카드 번호
	 *       @Id 			: 아이디
	 *       @PId 			: PUSH ID
	 *       @Password		: 패스워드를 암호화해서 보내준다.
	 *******************************************************************************************/
	public Boolean IDcardRequest(Activity callView, String IDcardNum
			, String Id, String PId, String Password) {

		this.callActivity = callView;
		String ListUrl;
		Boolean booCheck = false;
		
		ListUrl = ((LibtechGlobal) this.callActivity.getApplication()).GLOBAL_CLICKER_URL + ((LibtechGlobal) this.callActivity.getApplicationContext()).GLOBAL_IDCARD_REQUEST ;
					
		// Placeholders %@1 to %@4 become the card number, id, push id and the password after
		// GetSpongeEncryptString; for example a template "...?card=%@1" with card "123" becomes
		// "...?card=123".
		ListUrl = ListUrl.replace("%@1", IDcardNum).replace("%@2",Id).replace("%@3", PId).replace("%@4", LC.GetSpongeEncryptString(Password));

		try {
					
			JSONObject json = null;
			json = JSONfunctions.getJSONfromURL(ListUrl,this.callActivity ); 

			// A null reply is only logged, and the method returns false.
			if(json != null ){
				
				// On "ok" these get calls only check that each key exists: org.json's get throws
				// JSONException for a missing key, which ends in the RuntimeException below. Only
				// the phone UID is kept.
				if(json.get("libtechAccountLogon").toString().equals("ok")){
					json.get("libtechAccountName").toString(); //이름
					json.get("libtechAccountPhoneNumber").toString(); //핸드폰번호
					json.get("libtechAccountUrl").toString();		
					json.get("libtechAccountDepart").toString();
					json.get("libtechAccountDepartName").toString(); //학부명
					json.get("libtechAccountSystemlevel").toString();
					json.get("libtechAccountStatuscode").toString();
					json.get("libtechAccountUserlevel").toString();
					Uri.encode(json.get("libtechAccountEmail").toString()); //이메일주소
					json.get("libtechAccountUserid").toString(); //유저아이디
					json.get("libtechAccountProfileimage").toString(); //프로필이미지
					String UidText = json.get("libtechAccountPhoneUid").toString(); //UID 저장
					json.get("libtechAccountPhoneValid").toString(); //폰 valid
					json.get("libtechAccountErrorMessage").toString();
					json.get("libtechAccountStatusMessage").toString();
					json.getString("libtechAccountFlagidcard").toString();
					json.getString("libtechAccountNickname").toString(); //닉네임
					LC.ClickerUserUidSave(callActivity,UidText);

					booCheck = true;
					((LibtechGlobal) callActivity.getApplication()).AppSingInCheck = true;

				}else{
					// If the error message is anything but the text "null", the user is told
					// another phone is registered and sent to AppRequestCancleManage with request
					// "재등록취소"; otherwise nothing is shown and false is returned.
					if(!"null".equals(json.get("libtechAccountErrorMessage").toString())){
						LC.clickerToast(this.callActivity, "이미 다른 스마트폰이 등록 되어 있습니다.\n사용중지 신청 후 재등록하여 사용하여 주십시오.");
						Intent iNonMenber = new Intent(this.callActivity, AppRequestCancleManage.class);
						iNonMenber.putExtra("request", "재등록취소");
						this.callActivity.startActivity(iNonMenber);
					}
				}
			}else{
				Log.e("requestIDcard", "json == null");
			}

		}catch (JSONException e) {
			// Any missing key or bad type in the reply is rethrown as an unchecked exception.
			throw new RuntimeException(e);
			
		}
		
		return booCheck;
		
	}
	
	/******************************************************************************************* 
	 * StopIDcard
	 * 				: 앱 신청 취소
	 *******************************************************************************************/
	public void StopIDcard(Activity callView, String pUrl){
		// Returns at once; the result is handled later in onPostExecute on the UI thread.
		this.callActivity = callView;
		new StopIDcard_AsyncTask().execute(pUrl);
	}
	private class StopIDcard_AsyncTask extends AsyncTask<String, Integer, JSONObject> {

		JSONObject jsonobject = null;
		
        @Override
        protected JSONObject doInBackground(String... params) {
            try {
            	// Any exception is logged and leaves jsonobject null, which onPostExecute shows as
            	// a network toast.
            	jsonobject = new JSONmethod().downloadUrl(params[0],callActivity);
            }catch (Exception e){
                Log.d("Background Task", e.toString());
            }
            return jsonobject;
        }

		@Override
        protected void onPostExecute(JSONObject result) {
        	if(result != null){
        		
            	try{
                	final String strErrmessage = result.getString("libtechAccountErrorMessage");

                	// The failure dialog opens only when the value is the string "0"; any other
                	// value, including a non-string, takes the cancel path.
                	if(result.get("libtechAccountSuccess").equals("0")){
                		
                		final NewClickerDialog.Builder builder = new NewClickerDialog.Builder(callActivity);
                         builder.setTitle(strErrmessage)
	                         .setPositiveButton("확인",
	                                 new android.content.DialogInterface.OnClickListener() {
	                                         public void onClick(DialogInterface arg0,
	                                                         int arg1) {
	                                                 arg0.cancel();
	                                         }
	                                 });
                         builder.create().show();
                	}else{
                		// A successful cancel clears the UID in LC and in the "UID" preference,
                		// shows a toast, opens ClickerMain and empties "newProfile".
                		LC.ClickerUserUidSave(callActivity,"");
    					prefs.putSharedPreference(callActivity, "UID", "");
                		
    					LC.clickerToast(callActivity, LC.getLocaleStringResource(R.string.applicationCancel1,callActivity));
                    	Intent iNonMenber = new Intent(callActivity, ClickerMain.class);
        				callActivity.startActivity(iNonMenber);
        				prefs.putSharedPreference(callActivity, "newProfile", "");
                	}
            	} catch (JSONException e) {
            		Log.e("log_tag", "Error parsing data " + e.toString());
            	}
        	} else {
        		LC.clickerToast(callActivity, LC.getLocaleStringResource(R.string.networkConnNotGood, callActivity));
        	}
        }
	}
}
