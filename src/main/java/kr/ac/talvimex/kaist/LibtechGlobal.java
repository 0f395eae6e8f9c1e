/*
 * Application object that holds state shared by every screen: server base addresses, path
 * templates, flags and the main TabHost. Screens reach it by casting getApplication() to this
 * class. Code without an Activity uses the static getAppContext, which is null until onCreate has
 * run.
 */
package kr.ac.talvimex.kaist;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;
import android.widget.TabHost;

public class LibtechGlobal extends Application {
	private static Context appContext;

	// 서버 주소
	public String GLOBAL_CLICKER_URL = "http://app.univ.example";
	public String GLOBAL_LIBRARY_URL = "http://lib.univ.example";

	// 모바일 이용증 (%@1 아이디, %@2 비밀번호, %@3 단말키, %@4 기기)
	public String GLOBAL_IDCARD_INFORMATION = "/Clicker/IdcardInformation?userid=%@1&userpass=%@2&phonekey=%@3&device=%@4";
	public String GLOBAL_IDCARD_REQUEST = "/Clicker/IdcardRequest?userid=%@1&userpass=%@2&phonekey=%@3&device=%@4";
	public String GLOBAL_IDCARD_STOP = "/Clicker/IdcardStop?userid=%@1&userpass=%@2&phonekey=%@3&device=%@4";

	// 비콘 조회 (%@1 uuid, %@2 단말, %@3 아이디, %@4 비밀번호, %@5 유형, %@6 major, %@7 minor, %@8 rssi, %@9 WiFi, %@w MAC, %@t 토큰)
	public String GLOBAL_BEACON_JSONURL = "/Clicker/BeaconCommunication?uuid=%@1&phone=%@2&userid=%@3&userpass=%@4&type=%@5&major=%@6&minor=%@7&rssi=%@8&wifi=%@9&wifimac=%@w&token=%@t";
	public String GROUPCODE_WIFI_ACTION = "/Clicker/WifiAction?groupcode=%@1&userid=%@2&userpass=%@3";
	public String Get_Clicker_Token_URL = "/Clicker/GetToken?userid=%@1&phone=%@2";

	// 열람실
	public String g_clicker_release_reading_seat = "/Clicker/MySeatMobile?id=%@1&userid=%@2&userpass=%@3&Beacon=%@4&Guid=%@5&WiFi=%@6&WifiMac=%@7&Token=%@8&RequestDateTime=%@9";
	public String g_clicker_get_reading_room_brief_information = "/Clicker/GetReadingRoomBriefList";
	public String g_clicker_seat_extend = "/Clicker/SeatExtend?id=%@1&userid=%@2&userpass=%@3&WiFi=%@4&Beacon=%@5&WifiMac=%@6&Token=%@7";
	public String g_clicker_library_title = "KAIST 도서관";
	public String g_clicker_user_push_key = "";

	/**
	 * These flags are kept as the strings true and false, not booleans.
	 */
	public String Return_Wifi_Mac_Address = "false";
	public String Flag_Token_Secure = "false";

	public boolean appStartFlag = false;
	public boolean AppSingInCheck = false;
	/**
	 * Set by ClickerMain.onCreate; null until the main screen has been created.
	 */
	public TabHost mainTabHost;

	@Override
	public void onCreate() {
		super.onCreate();
		// Saved so JSONfunctionsHttpGetNotActivity can fetch with no Activity at hand.
		appContext = this;
		// 화면들이 UI 스레드에서 서버를 조회함
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	public static Context getAppContext() {
		return appContext;
	}
}
