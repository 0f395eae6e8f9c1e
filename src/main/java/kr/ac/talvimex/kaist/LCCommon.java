/*
 * Shared helpers for a library seat and study-room app: screen setup, stored user data, network
 * checks, string wrapping, AES helpers, dialogs, toasts and session teardown. MenuSetting must run
 * first on each screen, because it stores the activity in the static act field. LogoutProcess,
 * clearApplicationCache, the drawer click handlers and the wifi-action task all read that field
 * later. User fields are kept in the "LibtechUser" preferences file, and many values are wrapped
 * with GetSpongeEncryptString before they are stored or sent, then unwrapped with
 * GetSpongeDecryptString for display.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.navdrawer.SimpleSideDrawer;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Holds per-instance drawer state (mSlidingMenu, sitemapOpen), so the same instance that ran
 * MenuSetting must also receive topFooterMenuClickEvent for the drawer links to respond.
 */
public class LCCommon {
	public LCCommon(){
		
	}
	
	/**
	 * String codes numbered "1" to "31", one for each feature type; callers compare them as
	 * strings, not integers.
	 */
	public String TypeReadingRoom ="1";
	public String TypeStudyRoom="2";
	public String TypeMyClicker="3";
	public String TypeMyLibraryHome="4";
	public String TypeMySeatInformation="5";
	public String TypeReadingShare="6";
	public String TypeReadingRenewal="7";
	public String TypeReadingCancel="8";
	public String TypeReadingNFC="9";
	public String TypeReadingQrcode="10";
	public String TypeReadingIdcard="11";
	public String TypeReadingRoomList="12";
	public String TypeSeatExtend="13";
	public String TypeConfirmStation="14";
	public String TypeNewbook="15";
	public String TypeSearchBook="16";
	public String TypeEjournal="17";
	public String TypeEbook="18";
	public String TypeDBlist="19";
	public String TypeEducation="20";
	public String TypeRequestBook="21";
	public String TypeLendStatus="22";
	public String TypeMyLibrary="23";
	public String TypeStudyroomSpace="24";
	public String TypeChattingManagement="25";
	public String TypeChattingImage="26";
	public String TypeGateManagement="27";
	public String TypeSmeOpen="28";
	public String TypeQna="29";
	public String FavoriteSeatType="30";
	public String BeforeSeatType="31";
	
	/**
	 * Tab indices passed to mainTabHost.setCurrentTab; FacilityTab (3) is used for both the seat
	 * link and the self-seat link.
	 */
	public int BlankTab=0;
	public int IdcardTab=1;
	public int SelfLendTab=2;
	public int FacilityTab=3;
	public int QnaTab=4;
	public int studyroomTab=5;
	public int MyclickerTab=6;
	
	/**
	 * Marker strings placed around every wrapped value; IsSpongeEncrypted checks for the start
	 * marker at index 0 to decide whether a string needs unwrapping.
	 */
	public static String SpongeEncryptIdStart ="AiZdoAGnNMyVmibRH";
	public static String SpongeEncryptIdStop ="HvEDbxxKwrtyHTJLbxzu";
	
	/**
	 * Only assigned when MenuSetting takes its drawer branch; on the plain-layout screens it stays
	 * null, and the listSideBtn click would then fail.
	 */
	SimpleSideDrawer mSlidingMenu;
	
	String seatID = "";
	
    // Properties
    public static Activity act;
 	/**
 	 * Stores the activity in the static act, applies the saved language, then picks a layout from
 	 * the lowercased activity class name. Screens in the first chain get a bare layout with no
 	 * drawer. All other screens get a SimpleSideDrawer with the sitemap and its click handlers,
 	 * and a layout only if their name matches the second chain.
 	 */
 	public void MenuSetting(Activity nowAct){
		act = nowAct;
		SharedPreference objSharedPreference = new SharedPreference();
		
		// Only the exact value "en" selects English; the "kr" written by the Korean toggle, an
		// empty value or any other value selects Korean.
		if (objSharedPreference.getSharedPreference(act, "languageType").equals("en")){
			setLocale(act, "en");
		}else{
			setLocale(act, "ko");
		}
		
		// Lowercasing makes the comparison independent of case, so "ClickerMain" is matched as
		// "clickermain".
		String ActivityName = getDataConvertLower(act.getLocalClassName().toString());
		if (ActivityName.equals("clickerstartbg")) {
			act.setContentView(R.layout.startbg);
		}else
		if (ActivityName.equals("kaistssologin")||
			ActivityName.equals("kaistssologinnew")||
			ActivityName.equals("clickerwebview")||
			ActivityName.equals("librarywebview")||		
			ActivityName.equals("gatemanagement")){
			act.setContentView(R.layout.webviews);
		}else
		if (ActivityName.equals("chatting")) {
			act.setContentView(R.layout.chatting_webviews);
		}else
		if (ActivityName.equals("myclickerwebview")) {
			act.setContentView(R.layout.myclicker_webviews);
		}else
		if (ActivityName.equals("studyroomwebview")) {
			act.setContentView(R.layout.study_webviews);
		}else
		if (ActivityName.equals("myseatinfomationwebview")) {
			act.setContentView(R.layout.seatinfo_webview);
		}else
		if (ActivityName.equals("loginpage")) {
			act.setContentView(R.layout.loginpage);
		}else
		if (ActivityName.equals("getbookinformation")) {
			act.setContentView(R.layout.bookview);
		}else
		if (ActivityName.equals("kaistlibrarylogin")) {
			act.setContentView(R.layout.librarylogin);
		}else
		if (ActivityName.equals("studyroomlist")) {
			act.setContentView(R.layout.studyroom_listview);
		}else
		if (ActivityName.equals("seatlistblescan")||ActivityName.equals("wifiscan")||ActivityName.equals("SeatListBleScan")) {
			act.setContentView(R.layout.empty);
		}else {
			// The drawer and its sitemap view are attached before the lookups below, because
			// loginText, logout and the link views are searched for in the activity's view tree.
			mSlidingMenu = new SimpleSideDrawer(act);
			mSlidingMenu.setRightBehindContentView(R.layout.sitemap);

			((TextView)act.findViewById(R.id.loginText)).setText(GetSpongeDecryptString(GetUserRead(act, "username")) + " 님");
			((TextView)act.findViewById(R.id.logout)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// Each drawer handler acts only while sitemapOpen is true, which the
		        	// listSideBtn click sets; taps made while the drawer is closed are ignored.
		        	if(sitemapOpen){		        		
		        		clickerToast(act, GetSpongeDecryptString(GetUserRead(act, "username")) + getLocaleStringResource(R.string.logoutText, act));	        		
		        		LogoutProcess();
		        	}
		        }
		    });
			
			((Button)act.findViewById(R.id.settingBtn)).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	if(sitemapOpen){
		        		Intent i = new Intent(act, AppSetting.class);
						act.startActivity(i);
						act.finish();
		        	}
		        }
		    });

	      	((RelativeLayout)act.findViewById(R.id.seatLink)).setOnClickListener(new View.OnClickListener() {
	      		public void onClick(View v) {
	      			String userid = GetUserRead(act, "userid");
		        	// An empty userid means LogoutProcess already blanked the stored user, so the
		        	// app shows the relogin toast and logs out again instead of switching tabs.
		        	if (userid.equals("")){
		        		clickerToast(act, getLocaleStringResource(R.string.relogin, act));
		        		LogoutProcess();
		        	}else if (sitemapOpen){
		        		mSlidingMenu.toggleRightDrawer();
		        		sitemapOpen=false;
		        		// Before the seat tab opens, the cache directory is emptied and "seat" is
		        		// stored under "tab"; the other links only switch tabs.
		        		clearApplicationCache(null);
	        			objSharedPreference.putSharedPreference(act, "tab", "seat");
	        			((LibtechGlobal) act.getApplication()).mainTabHost.setCurrentTab(FacilityTab);
		        	}
	      		}
	      	});

	      	((RelativeLayout)act.findViewById(R.id.studyroomLink)).setOnClickListener(new View.OnClickListener() {
	      		public void onClick(View v) {
	      			String userid = GetUserRead(act, "userid");
		        	if (userid.equals("")){
		        		clickerToast(act, getLocaleStringResource(R.string.relogin, act));
		        		LogoutProcess();
		        	}else if (sitemapOpen){
		        		mSlidingMenu.toggleRightDrawer();
		        		sitemapOpen=false;
		        		
		        		((LibtechGlobal) act.getApplication()).mainTabHost.setCurrentTab(studyroomTab);
		        	}
	      		}
	      	});
	      	
	      	((RelativeLayout)act.findViewById(R.id.myclickerLink)).setOnClickListener(new View.OnClickListener() {
	      		public void onClick(View v) {
	      			String userid = GetUserRead(act, "userid");
		        	if (userid.equals("")){
		        		clickerToast(act, getLocaleStringResource(R.string.relogin, act));
		        		LogoutProcess();
		        	}else if (sitemapOpen){
		        		mSlidingMenu.toggleRightDrawer();
		        		sitemapOpen=false;
		        		
		        		((LibtechGlobal) act.getApplication()).mainTabHost.setCurrentTab(MyclickerTab);
		        	}
	      		}
	      	});	      	
	      	
	      	((RelativeLayout)act.findViewById(R.id.selfSeatLink)).setOnClickListener(new View.OnClickListener() {
	      		public void onClick(View v) {
	      			String userid = GetUserRead(act, "userid");
		        	if (userid.equals("")){
		        		clickerToast(act, getLocaleStringResource(R.string.relogin, act));
		        		LogoutProcess();
		        	}else if (sitemapOpen){
		        		mSlidingMenu.toggleRightDrawer();
		        		sitemapOpen=false;
		        		((LibtechGlobal) act.getApplication()).mainTabHost.setCurrentTab(FacilityTab);
		        	}
	      		}
	      	});	 
			
			// These layouts load after the drawer is set up; a drawer screen whose name matches
			// none of them gets no content view here.
			if (ActivityName.equals("adminrooms")||
				ActivityName.equals("adminroomseatlist")){
				act.setContentView(R.layout.rooms);	
			}else
			if (ActivityName.equals("clickermain")) {
				act.setContentView(R.layout.main);		
			}else
			if (ActivityName.equals("clickerqrread")) {
				act.setContentView(R.layout.qrcode);
			}else
			if (ActivityName.equals("clickerrooms")) {
				act.setContentView(R.layout.rooms);		
			}else
			if (ActivityName.equals("imagezoom")) {
				act.setContentView(R.layout.image_zoom);		
			}else
			if (ActivityName.equals("lendnfctagread")) {
				act.setContentView(R.layout.lendnfctagread);		
			}else
			if (ActivityName.equals("mypushlist")) {
				act.setContentView(R.layout.mypushlist);		
			}else			
			if (ActivityName.equals("facilityreservation")) {
				act.setContentView(R.layout.facilitylayout);		
			}else
			if (ActivityName.equals("seatlist")) {
				act.setContentView(R.layout.seat_ticketing);		
			}else
			if (ActivityName.equals("appsetting")) {
				act.setContentView(R.layout.app_setting);
			}else
			if (ActivityName.equals("beaconpopupreceivesetting")) {
				act.setContentView(R.layout.beacon_setting);
			}else
			if (ActivityName.equals("pushmsgreceivesetting")) {
				act.setContentView(R.layout.push_setting);
			}
				
		}
	}      	
    /**
     * Lowercases one character at a time with Character.toLowerCase, so it does not depend on the
     * default locale. Example: "KaistSsoLogin" becomes "kaistssologin".
     */
    public String getDataConvertLower(String val){
		char[] chars = val.toCharArray();
    	for(int i = 0 ; i < val.length();i++){
    		chars[i] = Character.toLowerCase(val.charAt(i)); 
    	}
    	
		val = String.valueOf(chars);
		return val;
	}
	/**
	 * Set to true when the side button opens the drawer, and set back to false by the link
	 * handlers that close it.
	 */
	Boolean sitemapOpen = false;
	/**
	 * Handles the header and footer buttons by view id. The logo reopens ClickerMain on top of the
	 * stack. The language buttons store the choice, apply it, and restart ClickerMain so the whole
	 * screen reloads in the new language.
	 */
	public void topFooterMenuClickEvent(View v){	
	  	SharedPreference objSharedPreference = new SharedPreference();
	  	if (v.getId() == R.id.librarylogo) {
		Intent i = new Intent(act, ClickerMain.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivity(i);
	  	}else if (v.getId() == R.id.listSideBtn){
			mSlidingMenu.toggleRightDrawer();
			sitemapOpen=true;
	  	}else if (v.getId() == R.id.changeKorTxt){
			// Stores "kr", while readers only test for "en"; any value other than "en" gives
			// Korean.
			objSharedPreference.putSharedPreference(act, "languageType", "kr");
			setLocale(act, "ko");
			clickerToast(act, getLocaleStringResource(R.string.korModeTrue, act));
			Intent i = new Intent(act, ClickerMain.class);
			act.startActivity(i);
			act.finish();    		
	  	}else if (v.getId() == R.id.changeEngTxt){
			objSharedPreference.putSharedPreference(act, "languageType", "en");
			setLocale(act, "en");    		
			clickerToast(act, getLocaleStringResource(R.string.engModeTrue, act));
			Intent i = new Intent(act, ClickerMain.class);
			act.startActivity(i);
			act.finish();
	  	}else if (v.getId() == R.id.txtMainTab11){
	  		((LibtechGlobal) act.getApplication()).mainTabHost.setCurrentTab(FacilityTab);
	  	}else if (v.getId() == R.id.txtMainTab22){
	  		((LibtechGlobal) act.getApplication()).mainTabHost.setCurrentTab(studyroomTab);
	  	}else if (v.getId() == R.id.txtMainTab33){
	  		((LibtechGlobal) act.getApplication()).mainTabHost.setCurrentTab(MyclickerTab);
	  	}
	}
	/**
	 * Returns the text in the stored language without touching the activity's current
	 * configuration, by resolving the id through a configuration context built for that locale.
	 */
	public String getLocaleStringResource(int ResroucesId, Context mContext)
	{
		Locale locale = null;
		SharedPreference objSharedPreference = new SharedPreference();
		if (objSharedPreference.getSharedPreference(mContext, "languageType").equals("en")){
			locale = new Locale("en");
		}else{
			locale = new Locale("ko");
		}
		
		// Copies the configuration first, so the locale change applies only to the temporary
		// context.
		Configuration config = new Configuration(mContext.getResources().getConfiguration());
			config.setLocale(locale);
		Context context = mContext.createConfigurationContext(config);
		return context.getText(ResroucesId).toString();	                                                                                       
	}
	
	/**
	 * Overwrites every user field in "LibtechUser" in one commit; LogoutProcess calls it with all
	 * blanks to clear the session.
	 */
	public void LocalFileSave(Activity act,String UserId,String UserPass,String UserName,String UserPhonenumber,String UserDepart,String UserDepartName,String UserSystemLevel,String UserSystemStatusCode,String UserLevel,String UserStatus,String UserAdmin, String UserSsoId){
		SharedPreferences.Editor editlibtech = act.getSharedPreferences("LibtechUser",Context.MODE_PRIVATE).edit();
		editlibtech.putString("userid",UserId);
		editlibtech.putString("userpassword", UserPass);
		editlibtech.putString("username", UserName);
		editlibtech.putString("userphonenumber", UserPhonenumber);
		editlibtech.putString("userdepart", UserDepart);
		editlibtech.putString("userdepartname", UserDepartName);
		editlibtech.putString("usersystemlevel", UserSystemLevel);
		editlibtech.putString("usersystemstatuscode", UserSystemStatusCode);
		// The push flag is always reset to "ok" on each save, whatever it was before.
		editlibtech.putString("userpush","ok");
		editlibtech.putString("userlevel", UserLevel);
		editlibtech.putString("userstatus", UserStatus);
		editlibtech.putString("useradmin", UserAdmin);
		editlibtech.putString("userSsoId", UserSsoId);
		
		// commit writes synchronously, so a following GetUserRead sees the new values.
		editlibtech.commit();
	}
		
	/**
	 * Reads all stored user fields and returns the one named by type. An unknown type, or a
	 * missing key, returns "". It does not support the barcode or library-id keys that
	 * GetContextUserRead has.
	 */
	public String GetUserRead(Activity act,String type){
		SharedPreferences results = act.getSharedPreferences("LibtechUser", Context.MODE_PRIVATE);
		String Username = results.getString("username","");
		String Userid = results.getString("userid","");
		String Userpassword = results.getString("userpassword","");
		String Userpush = results.getString("userpush","");	
		String Userlevel = results.getString("userlevel","");
		String Userstatus = results.getString("userstatus","");
		String Useradmin = results.getString("useradmin","");
		String UserLoanCheck = results.getString("userLoanCheck", "");
		String userSsoId = results.getString("userSsoId", "");

		String temp = "";
		if (type.equals("username")){temp = Username;} else
		if (type.equals("userid")){temp = Userid;} else
		if (type.equals("userpassword")){temp = Userpassword;} else	
		if (type.equals("userpush")){temp = Userpush;} else	
		if (type.equals("userlevel")){temp = Userlevel;} else
		if (type.equals("userstatus")){temp = Userstatus;} else
		if (type.equals("useradmin")) {temp = Useradmin;} else
		if (type.equals("userLoanCheck")) {temp = UserLoanCheck;} else
		if (type.equals("userSsoId")) {temp = userSsoId;}
		return temp;
	}
	
	/**
	 * Same lookup as GetUserRead, but it accepts any Context and also supports "userbarcodenumber"
	 * and "userLibraryID".
	 */
	public String GetContextUserRead(Context act,String type){
		SharedPreferences results = act.getSharedPreferences("LibtechUser", Context.MODE_PRIVATE);
		String Username = results.getString("username","");
		String Userid = results.getString("userid","");
		String Userpassword = results.getString("userpassword","");
		String Userbarcodenumber = results.getString("userbarcodenumber","");
		String Userpush = results.getString("userpush","");	
		String Userlevel = results.getString("userlevel","");
		String Userstatus = results.getString("userstatus","");
		String UserLibraryID = results.getString("userLibraryID", "");
		String Useradmin = results.getString("useradmin","");
		String UserLoanCheck = results.getString("userLoanCheck", "");
		String userSsoId = results.getString("userSsoId", "");
		

		String temp = "";
		if (type.equals("username")){temp = Username;} else
		if (type.equals("userid")){temp = Userid;} else
		if (type.equals("userpassword")){temp = Userpassword;} else	
		if (type.equals("userbarcodenumber")){temp = Userbarcodenumber;} else
		if (type.equals("userpush")){temp = Userpush;} else	
		if (type.equals("userlevel")){temp = Userlevel;} else
		if (type.equals("userstatus")){temp = Userstatus;} else
		if (type.equals("userLibraryID")) {temp = UserLibraryID;} else
		if (type.equals("useradmin")) {temp = Useradmin;} else
		if (type.equals("userLoanCheck")) {temp = UserLoanCheck;} else
		if (type.equals("userSsoId")) {temp = userSsoId;}
		return temp;
	}	
	
	
	/**
	 * Keeps the clicker uid in its own preferences file, apart from the user fields, so
	 * LocalFileSave and LogoutProcess leave it untouched.
	 */
	public void ClickerUserUidSave(Activity act,String ClickerUid){
		SharedPreferences.Editor editclicker = act.getSharedPreferences("ClickerUserUid",Context.MODE_PRIVATE).edit();
		editclicker.putString("clickeruid", ClickerUid);	
		editclicker.commit();
	}	
	
	/**
	 * Only the type "clickeruid" returns the stored value; any other type returns "".
	 */
	public String GetClickerUid(Activity act,String type){
		SharedPreferences results = act.getSharedPreferences("ClickerUserUid", Context.MODE_PRIVATE);
		String ClickerUid = results.getString("clickeruid","");
		String temp = "";
		if (type.equals("clickeruid")){temp = ClickerUid;}
		return temp;
	}
	


	/**
	 * Form-style URL encoding in UTF-8, so a space becomes "+". On an exception it logs and
	 * returns "", which leaves an empty value in any URL built from it.
	 */
	public static String TxtEncodeer(String txt){
		String resultString = "";
		try{
			 resultString = URLEncoder.encode(txt, "utf-8");

		}catch(Exception e) {
		    Log.d("TxtEncodeer:", e.getMessage());
		}
		
		return resultString;
	}
	
    //network state
    public boolean GetNetworkInfo(Activity act){
    	// Starts as DISCONNECTED, so a missing manager or no active network gives false. Any
    	// active network type counts, not only wifi.
    	NetworkInfo.State wifi = NetworkInfo.State.DISCONNECTED;

        ConnectivityManager cm = (ConnectivityManager)act.getSystemService(act.CONNECTIVITY_SERVICE); 
        //check Connect
        if (cm != null){
       	 if(cm.getActiveNetworkInfo() != null){
            	wifi = cm.getActiveNetworkInfo().getState();
		    }
        }

		return (wifi == NetworkInfo.State.CONNECTED )? true : false; 
	}
	
	/**
	 * Returns "" when wifi is not connected; otherwise it formats the integer address held by
	 * WifiManager.
	 */
	public String WifiIpAddress(Activity act){
		String ip="";
		if(CheckWifiConnection(act)){
			WifiManager wifiManager = (WifiManager) act.getApplicationContext().getSystemService(act.WIFI_SERVICE);
       	 	int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

       	 	ip = intToIP(ipAddress);
		}

		return ip;
	}
	
	/**
	 * Returns the BSSID of the connected access point, or "" when wifi is off or the BSSID is
	 * null.
	 */
	public String GetWifiMacAddress(Activity act){
		String bssid = "";
		if(CheckWifiConnection(act)){
			 WifiManager wifiManager = (WifiManager)act.getApplicationContext().getSystemService(act.WIFI_SERVICE);
       	 	 WifiInfo wifiInfo = wifiManager.getConnectionInfo();
       	 	 bssid = wifiInfo.getBSSID();
       	 	 if(null==bssid){
       	 		bssid ="";
       	 	 }
		}

		return bssid;
	}
	
	
	public String intToIP(int ip) {
	     String result = ((ip) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
	           + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	     return result;
	}
	
	public Boolean IsValidIpRange(Activity act, String ValidIpRange,String ipAddress){
		Boolean result = false;
			
		//와이파이 연결 체크
		if(!CheckWifiConnection(act)){
			return result;
		}

		if(ValidIpRange.equals("")){
			return result;
		}
		
		// One entry in tempOK per pattern; an entry stays true until one of its parts fails to
		// match.
		String[] IpRanges = ValidIpRange.split(",");
		Boolean[] tempOK = new Boolean[IpRanges.length];
		String[] compareIpAddressValue = ipAddress.split("\\.");	
		for(int i = 0; i < IpRanges.length; i++){
			//입력값 Trim
			IpRanges[i] = IpRanges[i].trim();
			
			tempOK[i] = true;
			String[] tempSplitValue = IpRanges[i].split("\\.");

			// Loops over the address's parts, indexing the pattern by the same position, so each
			// pattern is expected to have as many dotted parts as the address.
			for(int y = 0; y < compareIpAddressValue.length; y++){
				if(!IsIncludeIp(tempSplitValue[y].trim(), compareIpAddressValue[y].trim())){
					tempOK[i] = false;
					break;
				}
			}
		}

		// Any single matching pattern is enough.
		for(int r = 0; r < IpRanges.length; r++){
			if(tempOK[r]){
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * True only when the wifi network is both available and connected or connecting; a connection
	 * that is still being set up already counts.
	 */
	public Boolean CheckWifiConnection(Activity act){
		Boolean result = false;
		
		ConnectivityManager manager = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE); 
		boolean isWifiAvail = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable(); 
		boolean isWifiConn = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting(); 
		if(isWifiAvail && isWifiConn){
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Tests one IP part. "*" and exact text equality match at once. A dashed range matches when
	 * its two ends parse as numbers and the value lies between them inclusive. Anything else is
	 * false.
	 */
	public Boolean IsIncludeIp(String range, String compareValue){
		Boolean result = true;
		
		// *와 완전히 같은 IP확인
		if(range.equals("*")){
			return result;
		}
		if(range.equals(compareValue)){
			return result;
		}
				
		// 입력된 IP범위가 "-" 구분되어 있다면
		if(range.indexOf("-") > -1){
			// Only the first two pieces of the split are used, so "1-5-9" is treated as 1 to 5.
			String[] tempValue = range.split("-");
			Boolean OnetempType = tryParseInt(tempValue[0].trim());
			Boolean TwotempType = tryParseInt(tempValue[1].trim());
			
			// IP 양쪽 앞에 값이 유효한 숫자의 체크
			if(OnetempType&&TwotempType){
				// Both ends passed the int check above; the comparison itself parses them as
				// short.
				if((Short.parseShort(tempValue[0].trim()) <= Short.parseShort(compareValue.trim()))&&
				   (Short.parseShort(tempValue[1].trim()) >= Short.parseShort(compareValue.trim()))){
					return result;
				}
			}else{
				return false;
			}
			
		}
		
		
		return false;
	}

	/**
	 * Tells whether value parses as an int, without keeping the number.
	 */
	Boolean tryParseInt(String value){
		try{
		  Integer.parseInt(value);
		  return true;
		}catch(NumberFormatException nfe){
		return false;
		}
	}

	// 와이파이 액션 API 호출
	private class DoClickerWifiAction_AsyncTask extends AsyncTask<String, Integer, JSONObject> {
		/**
		 * Fetches the wifi-action JSON in the background and, once back on the UI thread, shows
		 * the server's message when the task field is "wificonfirm". It reads the static act, so
		 * DoClickerWifiAction sets that field before starting it.
		 */
		JSONObject jsonobject =null;
	    protected JSONObject doInBackground(String... urls) {
	        try {
	    		jsonobject = new JSONmethod().downloadUrl(urls[0],act);
	        } catch (Exception e) {
	            Log.d("Background Task", e.toString());
	        }
	        return jsonobject;
	    }  
	    /**
	     * A null result, a missing field or any other error is only printed; no toast appears.
	     */
	    protected void onPostExecute(JSONObject json) {
            try {
				if (json != null) {
		        	if (json.get("l_communication_task").toString().equals("wificonfirm")) {
		        		String msg = json.get("l_communication_message").toString();
		        		clickerToast(act, msg);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

	    }
	}   

	//와이파이 액션 API 호출
	public void DoClickerWifiAction(Activity nowAct,String ActionType){
		// Fills the URL template's placeholders with the action type, the URL-encoded stored
		// userid and the URL-encoded stored password, then fires the request without waiting for
		// it.
		act = nowAct;
		LibtechGlobal v_GlobalVal = ((LibtechGlobal)act.getApplication());
    	String url = v_GlobalVal.GLOBAL_CLICKER_URL + v_GlobalVal.GROUPCODE_WIFI_ACTION;
    	url = url.replace("%@1", ActionType);
    	url = url.replace("%@2", TxtEncodeer(GetUserRead(act,"userid")));
    	url = url.replace("%@3", TxtEncodeer(GetUserRead(act,"userpassword")));
    	
        new DoClickerWifiAction_AsyncTask().execute(url);
	}
	
	//임시토큰 생성
	public String GetClickerToken(Activity nowAct){
		// Requests a token for the stored userid and the value from GetUsimRead, then returns it
		// wrapped with the sponge markers, or "" on any failure or a null response. The JSON is
		// read in-line, so this call returns only after the request has finished.
		String l_token = "";
			
		String MyPhoneNumber = GetUsimRead(nowAct);
	    act = nowAct;
    	LibtechGlobal v_GlobalVal = ((LibtechGlobal)act.getApplication());
    	String url = v_GlobalVal.GLOBAL_CLICKER_URL + v_GlobalVal.Get_Clicker_Token_URL;
    	url = url.replace("%@1", TxtEncodeer(GetUserRead(act,"userid")));
    	url = url.replace("%@2", MyPhoneNumber);
    	JSONObject json = null;
			
		try {
			json = JSONfunctionsHttpGet.getJSONfromURL(url,act);
			if (json != null){
				l_token = json.getString("l_token");
				l_token = GetSpongeEncryptString(l_token);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return l_token;
	}

	//현재 사용자 단말기에 설치되어 있는 어플리케이션 버전
	public String GetMyPhoneVersion(Activity act){
		// Returns the installed versionName; if the package lookup fails, it returns the exception
		// text instead.
		String v = "";
		try {
			PackageInfo i = act.getPackageManager().getPackageInfo( act.getPackageName(), PackageManager.GET_META_DATA);
			v = i.versionName;
		} catch(PackageManager.NameNotFoundException e) { v = e.toString();}	
		return v;   
	}
	
	/**
	 * Does a blocking fetch of the store page and pulls an 8-digit yyyyMMdd value from it. It
	 * returns "00000000" when the page fails to load or the extracted text is not 8 digits. The
	 * description text, with dots removed, is tried first; the date element is tried only when
	 * that text counts as empty under isNullOrWhiteSpace.
	 */
	public String GetAndroidVersion(Activity act){
		String v = "00000000";
		try {		    
			final Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + act.getPackageName() ).get();
			if (document != null) {
			    //android
			    String encryptTxt = document.getElementsByAttributeValue("itemprop","description").text().trim().replace(".", "");
			    if (isNullOrWhiteSpace(encryptTxt)) {
				    Elements elements = document.getElementsByClass("xg1aie");
				    if (elements != null){
				        String getTxt = elements.text();		       		        	
				        LocalDate newLocalDate = LocalDate.parse(getTxt, DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH));
				        v = newLocalDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
				    }else{
				        v = encryptTxt;
				    }
				}else{
			        // Takes 8 characters starting at the first "20" in the text; if there is no
			        // "20", substring throws and the catch below keeps the default.
			        v = encryptTxt.substring(encryptTxt.indexOf("20"), encryptTxt.indexOf("20") + 8);
				}
				// the callers read the date as a number: other text gives no version
				if (!v.matches("\\d{8}")) v = "00000000";
		    }    
		} catch (Exception e) { }	

		return v;
	}				

	
	/**
	 * Returns "0" plus the last 10 characters of the line number when it has at least 10
	 * characters. Example: "+821012345678" gives "01012345678". A null or shorter number falls
	 * back to ANDROID_ID. A SecurityException, for example when phone-state permission is missing,
	 * returns "".
	 */
	public String GetUsimRead(Activity act){
		String usim = "";

		try
		{
			TelephonyManager telManager = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE); 
			String phNumber = telManager.getLine1Number(); 	
	        if( phNumber == null || phNumber.length() < 10 ){	 
	        	usim = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);

	        }else{
	        	usim = "0"+ phNumber.substring(phNumber.length()-10, phNumber.length());
	        }	  
        
		}
		catch(SecurityException se){
			
		}
		
		return usim;		
	}
	
	/**
	 * Applies the locale to both the activity's and the application's resources, so later lookups
	 * through either context use the chosen language.
	 */
	public void setLocale(Activity act,String type) {	
			// locale
			Resources res = act.getResources();
			
			// change locale
			Configuration conf = res.getConfiguration();
			Locale locale = new Locale(type);
			conf.setLocale(locale); 
			res.updateConfiguration(conf, res.getDisplayMetrics());
	        
	    	//변경된 locale 적용
	        Resources appres = act.getApplicationContext().getResources();

	        Configuration configs = appres.getConfiguration();
	        configs.setLocale(locale);
	        appres.updateConfiguration(configs,appres.getDisplayMetrics());
	}
		
	/**
	 * Reverses the text, adds random padding after each character, and puts the result between the
	 * start and stop markers. Example: "ab" is reversed to "ba"; 'b' is followed by 3 padding
	 * characters and 'a' by 2, giving start + "bXXXaYY" + stop. Null or empty input gives just the
	 * two markers joined.
	 */
	public String GetSpongeEncryptString(String NormalString){
		String result = "";
		if(NormalString != null && NormalString.length() > 0){ 
			Random rand = new Random();
			String reverseStr = reverseString(NormalString);
			String cuteString = "HvEDbxxKwrtyHTJLbxzuAiZdoAGnNMyVmibRHKwrtyHTJLbxzuAiZdoAGnAGnNMyVmibRHKwrtyHiZdoAGnNMyVmibRHKwrtyHTJLbxzuAiZdoAGnAGnNMyGnNMyVmibRHKwrtyHTJLbxzuAiZdoAGnAGn";
			String	SpongeString = "";
			// each character is followed by 3 (even index) or 2 (odd index) random padding characters
			for (int i = 0; i < reverseStr.length(); i++) {
				SpongeString += reverseStr.substring(i, i+1);
				// r ranges from 0 to 50, so r+3 stays within the padding source string.
				int r = rand.nextInt(51);
				if(i % 2 == 0){
					SpongeString += cuteString.substring(r, r+3);
				}else{
					SpongeString += cuteString.substring(r, r+2);
				}
			}
			
			result = SpongeEncryptIdStart + SpongeString + SpongeEncryptIdStop;
		}else{
			result = SpongeEncryptIdStart+SpongeEncryptIdStop;
		}
		
		return result;
	}	
	
	/**
	 * Reverses GetSpongeEncryptString. It strips the markers, takes every first character while
	 * dropping 4 and then 3 characters in turn (each kept character plus its padding), and
	 * reverses the collected text. Example: "bXXXaYY" yields 'b', then "aYY" yields 'a', so "ba"
	 * is reversed to "ab". Input without the start marker is returned as is; null or empty returns
	 * "".
	 */
	public String GetSpongeDecryptString(String SpongeEncryptString){
		String result = "";
		if(SpongeEncryptString != null && SpongeEncryptString.length() > 0){
			if(IsSpongeEncrypted(SpongeEncryptString)){
				SpongeEncryptString = SpongeEncryptString.replace(SpongeEncryptIdStart, "").replace(SpongeEncryptIdStop, "");
				// At most 100 characters are recovered; longer payloads are cut to their first 100
				// wrapped characters, which become the last 100 after the reversal.
				for (int i = 0; i < 100; i++) {
					if(SpongeEncryptString != null && SpongeEncryptString.length() > 0){
						result += SpongeEncryptString.substring(0, 1);
						if(i % 2 == 0){
							SpongeEncryptString = SpongeEncryptString.substring(4);
						}else{
							SpongeEncryptString = SpongeEncryptString.substring(3);
						}
					}else{
						break;
					}
				}
				result = reverseString(result);
			}else{
				result = SpongeEncryptString;
			}
		}
		return result;
	}	
	
	/**
	 * Checks only that the text begins with the start marker; the stop marker is not checked.
	 */
	private static boolean IsSpongeEncrypted(String SpongeString){
		if(SpongeString != null && SpongeString.length() > 0 && SpongeString.indexOf(SpongeEncryptIdStart) == 0){
			return true;
		}else{
			return false;
		}
	}

	// 문자열 반전 
	public static String reverseString(String str){
	   // Reverses by UTF-16 code units.
	   StringBuffer s = new StringBuffer(str);
	   return s.reverse().toString();
	}

	//kaist 식별키 암호화
	public String KaistEncrypt(String str) throws Exception{
		// AES-CBC with PKCS5 padding. The key text's UTF-8 bytes are copied into 16 bytes, cut
		// short or zero-filled, and those same bytes serve as both key and IV. The output is
		// Base64, URL-encoded, with encoded line breaks removed.
		String result = "";
		
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		byte[] src = new byte[16];
		byte[] key = "ENCRYPTION_KEY_PLACEHOLDER".getBytes("UTF-8");
		int len = key.length;				
		if(len > src.length){
			len = src.length;
		}
		java.lang.System.arraycopy(key, 0, src, 0, len);
		
		SecretKeySpec keyspec = new SecretKeySpec(src, "AES");
		IvParameterSpec ivspec = new IvParameterSpec(src);
		
		cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
		
		byte[] encrypted = cipher.doFinal(str.getBytes("UTF-8"));
			
		String enStr = Base64.encodeToString(encrypted,Base64.DEFAULT);
		String enStrEncoded = TxtEncodeer(enStr);
		// Base64.DEFAULT breaks lines with newline characters, which URL encoding turns into
		// "%0A"; removing them leaves one unbroken token.
		result = enStrEncoded.replace("%0A", "");
		
		return result;	
	}	

	//개인정보 복호화
	public String KaistDecrypt(String str) throws Exception{
		// Uses the same 16-byte key and IV setup as KaistEncrypt, but expects plain Base64. A
		// value from KaistEncrypt must be URL-decoded first. A wrong key or corrupt input throws
		// to the caller.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		byte[] src = new byte[16];
		byte[] key = "ENCRYPTION_KEY_PLACEHOLDER".getBytes("UTF-8");
		int len = key.length;				
		if(len > src.length){
			len = src.length;
		}
		java.lang.System.arraycopy(key, 0, src, 0, len);
		
		SecretKeySpec keyspec = new SecretKeySpec(src, "AES");
		IvParameterSpec ivspec = new IvParameterSpec(src);
		
		cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
		
		byte[] decodedBytes = Base64.decode(str,Base64.DEFAULT);  // base64 decode 결과 
		byte[] decrypted = cipher.doFinal(decodedBytes);  // 복호화 시작
		String strResult = new String(decrypted,"UTF-8");
	    
	   return strResult;	
	}	

	/**
	 * Compares the store's 8-digit value with the installed versionName read as a number after its
	 * dots are removed, and offers an update dialog when the installed number is smaller. Example:
	 * versionName "1.2.3" is read as 123. Nothing happens when the store lookup returned
	 * "00000000".
	 */
	public void AndroidVersionCheck(Activity activity){
		final Activity act = activity;
		
		final String CurrentVersion = GetAndroidVersion(activity);
		if (!CurrentVersion.equals("00000000")) {
	        final String currentVer = GetMyPhoneVersion(activity); 
	        // Integer.parseInt is safe to call on CurrentVersion here, because GetAndroidVersion
	        // returns only 8-digit strings.
	        final int GooglePlayVersion = Integer.parseInt(CurrentVersion);        
	        final int novVer = Integer.parseInt(currentVer.replace(".", ""));	        
	        
	        if(novVer < GooglePlayVersion){
	   			// 업데이트 화면으로 연결
	   			NewClickerDialog.Builder builder = new NewClickerDialog.Builder(activity);

	   			builder.setTitle("최신버전이 있습니다.\n업데이트하시겠습니까?")
	   			.setPositiveButton("업데이트",new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface dialog, int which) {
	   		   			Intent intent = new Intent(Intent.ACTION_VIEW);
	   		   			// The positive button opens the app's store page through the market scheme
	   		   			// and leaves the dialog as it is.
	   		   			intent.setData(Uri.parse("market://details?id=" + act.getPackageName()));
	   		   			act.startActivity(intent);
	   				}
	   			}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface dialog, int which) {

	   					dialog.cancel();
	   				}
	   			});     
	   			builder.create().show();
	        }
		}		
	}	
	
	/**
	 * Keeps the last dialog built by ConfirmDialog; each call replaces it.
	 */
	NewClickerDialog ShowAlert;
	/**
	 * Shows a one-button dialog with the given message, unless the activity is already finishing.
	 */
	public void ConfirmDialog(Activity act, String msg) {
		Boolean isFinishing = act.isFinishing();
		if (!isFinishing) {			
			NewClickerDialog.Builder builder = new NewClickerDialog.Builder(act);
	      	builder.setTitle(msg)
	       	.setPositiveButton(getLocaleStringResource(R.string.confirm, act), new DialogInterface.OnClickListener() {
	      	public void onClick(DialogInterface dialog, int which) {
	      	dialog.cancel();
	      	}
	      	});     
	      	
	      	ShowAlert = builder.create();
	      	ShowAlert.show();
		}	 
	}
	
	/**
	 * Shows a short toast with the custom layout, placed at the bottom center; clickerLongToast is
	 * the same but uses the long duration.
	 */
	public void clickerToast(Activity act,String strText) {
		Context context = act.getApplicationContext();
		LayoutInflater inflater=act.getLayoutInflater();
		View layout= inflater.inflate(R.layout.custom_toast,null);
		((TextView)layout.findViewById(R.id.strtoast)).setText(strText);	
		Toast mtoast = new Toast(context);			
		mtoast.setView(layout);
		mtoast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
        mtoast.setDuration(Toast.LENGTH_SHORT);
        mtoast.show();
	}	
	
	public void clickerLongToast(Activity act,String strText) {
		Context context = act.getApplicationContext();
		LayoutInflater inflater=act.getLayoutInflater();
		View layout= inflater.inflate(R.layout.custom_toast,null);
		((TextView)layout.findViewById(R.id.strtoast)).setText(strText);	
		Toast mtoast = new Toast(context);			
		mtoast.setView(layout);
		mtoast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
        mtoast.setDuration(Toast.LENGTH_LONG);
        mtoast.show();
	}		

	/**
	 * Current local time as yyyyMMddHHmmss, the same format that CalendarFromString parses.
	 */
	public String GetNowTime(){
		long now = System.currentTimeMillis();
		Date date = new Date(now);		
		SimpleDateFormat CurDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		
		String strCurDate = CurDateFormat.format(date);
		
		return strCurDate;		
	}
	
	/**
	 * Parses yyyyMMddHHmmss text; on a parse failure it returns a Calendar holding the current
	 * time instead of null.
	 */
	public static Calendar CalendarFromString(String date){

	    Calendar result = Calendar.getInstance();
	    try {
	        result.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(date));
	    } catch (ParseException e) {
	        e.printStackTrace();
	    } catch (java.text.ParseException e) {
			e.printStackTrace();
	    }
	    return result;

	}	
	/**
	 * Builds a suffix with a leading space, meant to be appended to an existing user-agent string.
	 * It holds the app version and the wrapped current timestamp. A failed package lookup returns
	 * "".
	 */
	public String SetUserAgent(Activity act){
    	String v = "";
      
    	try {
    		String v_appVersion = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
	    	long now = System.currentTimeMillis();
			Date date = new Date(now);
			SimpleDateFormat CurDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String strCurDate = CurDateFormat.format(date);
			
	    	v = " spongeapp" + v_appVersion + " spongeandroid " + GetSpongeEncryptString(strCurDate);
		} catch (PackageManager.NameNotFoundException e) {			
			e.printStackTrace();
		} 
    	
    	return v;
	}
	
    /**
     * True for null, "" or the literal text "null"; strings made only of whitespace, such as " ",
     * return false.
     */
    public Boolean isNullOrWhiteSpace(String s){
        return s == null || s.equals("") || s.equals("null");        
    }
    
    public String CheckNullOrWhiteSpace(String value){
    	String reValue = value;
    	if (isNullOrWhiteSpace(reValue)) reValue = "";
    	return reValue;
    }		
	
	/**
	 * Exit finishes every activity in this list, then clears the cache.
	 */
	ArrayList<Activity> actLists = new ArrayList<Activity>();	  
	public void Exit(){
		for (int i = 0; i < actLists.size(); i++) {
		actLists.get(i).finish();
		}
		clearApplicationCache(null);
	}			

	/**
	 * Deletes files under dir recursively, starting from the app cache directory when dir is null.
	 * The directories themselves are kept. Errors, including a null listing, are caught inside the
	 * try and ignored.
	 */
	private void clearApplicationCache(File dir) {

		if(dir==null){
			// 지정된 디렉토리가 null인경우 기본 캐시디렉토리를 가져옴
			dir = act.getCacheDir();
		}
		// 그래도 null인경우 caching중인 디렉토리가 없으므로 리턴
	    if(dir==null){
	    	return ;
	    }
	
	    File[] children = dir.listFiles();
	    
	    try{	 
	    	    for(int i=0;i<children.length;i++)
	    	    {
	    	        if(children[i].isDirectory())
	    	        {
	    	            clearApplicationCache(children[i]);
	    	        }
	    	        else
	    	        {
	    	            children[i].delete();
	    	        }
	    	    }
	    }catch(Exception e){
	    }
	}	
	
	/**
	 * Two uppercase hex digits per byte. Example: byte -1 is masked to 255 and gives "FF".
	 */
	public String ByteArrayToHexString(byte[] bytes){//바이트 배열을 16진수 문자열로 변환
        StringBuilder sb = new StringBuilder();
        String[] hexDigits = new String[] {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        for(int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns a signed byte into 0 to 255 before the shift, so no sign
            // bits reach the high digit.
            int n = bytes[i];
            n &= 0xff;
            sb.append(hexDigits[n >> 4 & 0x0f]);
            sb.append(hexDigits[n & 0x0f]);
            
        }        
        return sb.toString();
    }    
	
	/**
	 * Ends the session in order: marks the app start flag, removes session cookies, deletes stored
	 * login rows, blanks every user field, then opens LoginPage and finishes the current activity.
	 * It uses the static act, so MenuSetting or another setter must have run before it.
	 */
	public void LogoutProcess(){
		LibtechGlobal v_GlobalVal = (LibtechGlobal) act.getApplication();
		v_GlobalVal.appStartFlag = true;
		
	  	 CookieManager mCookieManager = CookieManager.getInstance();
		 mCookieManager.removeSessionCookies(new ValueCallback<Boolean>(){
			 @Override public void onReceiveValue(Boolean arg0) {}
		});
		 
		new LoginDBAdapter(act).DeleteLoginData();
		
		// After this, GetUserRead returns "" for userid, which the drawer handlers read as logged
		// out.
		LocalFileSave(act, "", "", "", "", "", "", "", "", "", "", "", "");
		
		Intent i = new Intent(act, LoginPage.class);
		act.startActivity(i);
		act.finish();		
	}	
	
	/**
	 * Returns the SHA-256 digest as 64 lowercase hex characters, or null when the algorithm is
	 * missing. Input bytes use the platform's default charset.
	 */
	public String sha256(String msg){
        String encdata = null; 
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(msg.getBytes());
            byte byteData[] = messageDigest.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++){
                // Adding 0x100 forces three hex digits before the first is dropped. Example: byte
                // 0x0a gives 266, which is "10a", and the result is "0a".
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
            encdata = sb.toString();
           
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
            encdata = null;           
        }
        return encdata;
    }	
	
}
