/*
 * Runs a background BLE scan once a minute and reports each matching beacon to a server.
 * onStartCommand schedules the TimerTask built in onCreate. Each tick calls scanLeDevice, which
 * starts a scan and posts a runnable that stops it 10 seconds later and clears BleListArray.
 * scanCallback filters advertisements by the UUID from getUUID, skips major/minor pairs already in
 * BleListArray for the current window, and passes new ones to ReadBeaconInfo. That method fills a
 * URL template and runs ReadBeaconInfo_AsyncTask, whose result can end the scan early or open
 * BeaconPopup.
 */
package kr.ac.talvimex.kaist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BeaconScanService extends Service {
	LCCommon LC = new LCCommon();
    BluetoothAdapter bluetoothAdapter;
    BluetoothLeScanner bluetoothLeScanner;
    Handler mHandler;
    /**
     * Milliseconds each scan runs before the delayed runnable stops it; 10000 gives a 10-second
     * window inside each 60-second timer period.
     */
    static int SCAN_PERIOD = 10000;
	TimerTask tt; 
	Timer timer;

	/**
	 * Major/minor pairs already reported in the current scan window. The list is cleared only when
	 * the scan stops, so a beacon is sent to the server at most once per window.
	 */
	ArrayList<HashMap<String, Object>> BleListArray;
    @Override
    public void onCreate() {
		super.onCreate();
		// The channel and the foreground notification (id 999) are created only on API 26 and
		// later; older versions run this as an ordinary started service.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			//API level 26 이상을 대상으로 작업 중이면 알림 채널을 만듭니다.
			String CHANNEL_ID = "channel-02";
			String CHANNEL_NAME = "도서관 비콘알림메시지";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);

			Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);

			builder.setContentTitle("안내")
					.setContentText("도서관에 진입하였으므로 도서관 관련 안내사항을 수신하게 됩니다.");
			Notification notification = builder.build();

			startForeground(999, notification);
		}
		// Created in onCreate, so it is bound to the main thread's looper, and the delayed stop in
		// scanLeDevice runs there rather than on the Timer thread.
		mHandler = new Handler();  
		BleListArray	=	new ArrayList<HashMap<String, Object>>();

		bluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
		bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		
		final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Runs on the Timer's background thread once a minute. On API 26 and later a scan starts
		// only while the GPS provider is enabled; below that it starts unconditionally.
		tt  =  new TimerTask() { 

			@Override 
			public void run() { 
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
				{
					if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
						scanLeDevice();
					}
				} else {
					scanLeDevice();
				}
			} 
		}; 
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) { 

		// A TimerTask can be scheduled only once, so without this guard a repeated onStartCommand
		// would make Timer.schedule throw IllegalStateException for tt.
		if (timer == null) { // 이미 실행 중이면 다시 예약하지 않음
			timer = new Timer(); 
			timer.schedule(tt, 1000, 60000); //딜레이 (1초)와 반복 (1분)를 주어서 반복 실행 
		}
		
		// START_STICKY asks the system to recreate the service after it is killed; onCreate then
		// builds a fresh tt, and this method schedules it on a new timer.
		return START_STICKY; 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is always cancelled, but tt and the running scan are stopped only when the
		// stored serviceStop preference is the string true.
		if (timer != null) timer.cancel();

		String strServiceStop = new SharedPreference().getSharedPreference(this, "serviceStop");
		if (strServiceStop.equals("true")) {
			tt.cancel();
			try {
				if(bluetoothLeScanner != null)	bluetoothLeScanner.stopScan(scanCallback);
			} catch (SecurityException se){
				// 권한이 없으면 stopScan도 같은 예외를 던짐
			}

		}

	}
    
    /**
     * BLE 스캔을 시작하고 SCAN_PERIOD 뒤에 종료한다.
     */
    private void scanLeDevice() {
        try {
			// Refetched on every tick rather than reusing the objects from onCreate. While
			// Bluetooth is off, getBluetoothLeScanner returns null, and the resulting exception
			// lands in the generic catch below.
			bluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
			bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
			bluetoothLeScanner.startScan(scanCallback);		// 스캔 시작

            // The runnable fires SCAN_PERIOD later, clears the dedupe list and stops the scan.
            // Each minute therefore has one 10-second window in which every matching beacon is
            // reported once.
            mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					BleListArray.clear();
					bluetoothLeScanner.stopScan(scanCallback);		// 지정된 시간 뒤 스캔 종료
				}
            }, SCAN_PERIOD);
        } catch (SecurityException se){
			// 권한이 없으면 스캔이 시작되지 않았고, stopScan도 같은 예외를 던짐
		} catch (Exception e){
			if(bluetoothLeScanner != null)	bluetoothLeScanner.stopScan(scanCallback);
		}
    }

    // 블루투스 비콘의 ID를 얻어와
    private ScanCallback scanCallback = new ScanCallback() {
    	@Override
    	public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			// Only advertisements whose getUUID result equals this value go further. The
			// comparison is in lower case because IntToHex2 emits upper-case digits, and other
			// formats yield an empty string and are dropped.
			String UUID_TypeBeacon = "24ddf411-8cf1-440c-87cd-e368daf9c93e";
			String UUID = getUUID(result.getScanRecord().getBytes()).toLowerCase();
			if(UUID.equals(UUID_TypeBeacon)){
				String s_major				=	getMajor(result.getScanRecord().getBytes());
				String s_minor				=	getMinor(result.getScanRecord().getBytes());
				String s_rssi				=	String.valueOf(result.getRssi());
	        	boolean beaconOverlap		=	false;
				
				// Linear search on both minor and major. The maps hold them as strings, so equals
				// compares decimal text, for example 258 with 258.
				if(BleListArray.size() > 0 ){
					for(int i = 0 ; i <BleListArray.size() ; i++ ){
						if(BleListArray.get(i).get("minor").equals(s_minor) && BleListArray.get(i).get("major").equals(s_major)){
									beaconOverlap	=	true;
							break;
						}
					}
				}
				if(beaconOverlap == false){
					HashMap<String, Object>	map	=	new HashMap<String, Object>();
					map.put("major", s_major);
					map.put("minor", s_minor);
					
					BleListArray.add(map);
					// ReadBeaconInfo only builds the request and hands the network call to an
					// AsyncTask, so the callback returns without waiting for the server.
					ReadBeaconInfo(s_major, s_minor, s_rssi);
			
				}
			}
    	}
    	@Override
    	public void onScanFailed(int errorCode) {
    		super.onScanFailed(errorCode);
    	}

    	@Override
    	public void onBatchScanResults(List<ScanResult> results)    {
    		super.onBatchScanResults(results);
    	}
    };
    
    private	void ReadBeaconInfo(String s_major, String s_minor,String s_rssi){
    	SharedPreferences pref = getSharedPreferences("LibtechUser", MODE_PRIVATE);
    	String mUserId = pref.getString("userid","");
    	String mUserPswd = pref.getString("userpassword", "");
    	String typeQuery = "RECO";
    	String Param = "";
		String UUID_Void = "";
    	String url = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL  + ((LibtechGlobal) getApplication()).GLOBAL_BEACON_JSONURL;
    	String uuid				=	"24ddf411" + "8cf14" + "40c" + "87c" + "d" + "e3" + "68" + "daf" + "9" + "c9" + "3e";
    	url = url.replace("%@1", uuid); 
    	url = url.replace("%@2" , UUID_Void);
    	url = url.replace("%@3" , LCCommon.TxtEncodeer(mUserId)); 
    	url = url.replace("%@4" , LCCommon.TxtEncodeer(mUserPswd));
    	url = url.replace("%@5" , typeQuery); 
    	url = url.replace("%@6" , s_major); 
    	url = url.replace("%@7" , s_minor); 
    	url = url.replace("%@8", s_rssi);
    	url = url.replace("%@9" , Param); 
    	url =	url.replace("%@w", "");
		url =	url.replace("%@t", "");
    	new ReadBeaconInfo_AsyncTask().execute(url);
    }

    /**
     * Fetches JSON on a worker thread. Any exception is logged and leaves json null, which
     * onPostExecute treats as no response.
     */
    private class ReadBeaconInfo_AsyncTask extends AsyncTask<String, Integer, JSONObject> {
		JSONObject   json = null;

		@Override
		protected JSONObject doInBackground(String... params)
		{
			try
			{  
					json =JSONfunctionsHttpGetNotActivity.getJSONfromURL(params[0]);
			}
			catch(Exception e) 
			{ 
			    Log.d("Background Task", e.toString());
			}

			return json;
		}

		protected void onPostExecute(JSONObject result)
		{
			super.onPostExecute(result);

			try{
				if(json != null){
					// If the status key is missing, opt returns null and toString throws, so the
					// generic catch below stops the scan.
					String	s_l_QNA_status	=	json.opt("l_communication_status").toString();
					if(s_l_QNA_status.equals("1") ){// 1인 경우 스캔을 멈춘다
						  bluetoothLeScanner.stopScan(scanCallback);
					}
					// 비콘 안내 메시지: 비콘 알림을 켠 경우 팝업으로 보여줌
					if(!json.optString("l_communication_message").equals("") && new SharedPreference().getSharedPreference(BeaconScanService.this, "beaconPopup").equals("true")){
						Intent popup = new Intent(BeaconScanService.this, BeaconPopup.class);
						// FLAG_ACTIVITY_NEW_TASK is needed because a Service context has no task
						// of its own. The room name becomes the popup title and the message its
						// content.
						popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						popup.putExtra("title", json.optString("l_communication_clicker_roomname"));
						popup.putExtra("content", json.optString("l_communication_message"));
						startActivity(popup);
					}
				}
			}catch (SecurityException se){
				// 권한이 없으면 stopScan도 같은 예외를 던짐
			} catch (Exception e){
				if(bluetoothLeScanner != null)	bluetoothLeScanner.stopScan(scanCallback);
			}
		}
    }
	//UUID값 얻어오는 함수
	public  String getUUID(byte[] scanRecord)
	{
		if( (scanRecord[5] == (byte)0x4C)
			&& (scanRecord[6] == (byte)0x00) 
			&& (scanRecord[7] == (byte)0x02)
			&& (scanRecord[8] == (byte)0x15)) //0x15: 포맷타입. 
		{
			return 	IntToHex2(scanRecord[9] & 0xff) +  IntToHex2(scanRecord[10] & 0xff)+ IntToHex2(scanRecord[11] & 0xff) + IntToHex2(scanRecord[12] & 0xff) +"-"
					+IntToHex2(scanRecord[13] & 0xff) +  IntToHex2(scanRecord[14] & 0xff)+ "-"
					+ IntToHex2(scanRecord[15] & 0xff) + IntToHex2(scanRecord[16] & 0xff)+ "-"
					+ IntToHex2(scanRecord[17] & 0xff) + IntToHex2(scanRecord[18] & 0xff)+ "-"
					+IntToHex2(scanRecord[19] & 0xff) +  IntToHex2(scanRecord[20] & 0xff)+
					IntToHex2(scanRecord[21] & 0xff) +  IntToHex2(scanRecord[22] & 0xff)+ IntToHex2(scanRecord[23] & 0xff) + IntToHex2(scanRecord[24] & 0xff);
		}
		return "";
	}
	//Major값 얻어오는 함수
	public String getMajor(byte[] scanRecord)
	{
		int major;
		int b1 = scanRecord[25];
		int b2 = scanRecord[26];
		major = (b1 & 0xff)*256  + (b2 & 0xff);
		return String.valueOf(major);
	}
	//Minor값 얻어오는 함수
	public String getMinor(byte[] scanRecord)
	{
		int minor;
		int b2 =  scanRecord[27] ;
		int b3 =  scanRecord[28] ;
		minor =  (b2 & 0xff) * 256  +  (b3 & 0xff);
		return String.valueOf(minor);		
	}
	/**
	 * Expects 0 to 255 and always returns two upper-case digits, padding with a leading zero: 10
	 * gives 0A, 63 gives 3F.
	 */
	private String IntToHex2(int i) {
		 char hex_2[] = {Character.forDigit((i>>4) & 0x0f,16),Character.forDigit(i&0x0f, 16)};
		 String hex_2Str = new String(hex_2);
		 return hex_2Str.toUpperCase();
	}

}
