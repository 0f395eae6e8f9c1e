/*
 * Finds a nearby beacon with Bluetooth LE and asks the library server what it means, then moves on
 * to a web view or a seat extension. onCreate gathers credentials, intent extras, Wi-Fi data and a
 * token. permissionCheck then either requests permissions or calls UISetting, which starts
 * scanLeDevice unless location is off. Each new iBeacon with the fixed UUID goes from scanCallback
 * to ReadBeaconJson, which sets breakCheck and leaves the screen on a match. A 10-second timeout
 * stops the scan and, while breakCheck is still false, hands over to BeaconSkipAction, which
 * extends the seat without a beacon id or opens the web view.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity with no layout of its own: it only shows toasts, a loading indicator and dialogs, then
 * finishes once it has started the next screen or the seat extension has answered.
 */
public class SeatListBleScan extends Activity{
	
	// 비콘을 스캔해서 서버에 조회한 뒤, 찾지 못한 경우 해당 업무 화면으로 넘어간다.
	
	LoginDBAdapter loginDB;
	/**
	 * Created here but not read anywhere in this class.
	 */
	SharedPreference preference = new SharedPreference();
    
    LCCommon LC		= new LCCommon();
    
    /**
     * Log tag shared by every Log call in the class.
     */
    String Tag = "CHECK!";
    
    // 로그인 상태라면 넘어오는 데이터
    String clickerUserID = "";		//로그인 상태일때.
    /**
     * Read once in onCreate and sent, encoded, in both the beacon lookup URL and the seat
     * extension URL.
     */
    String clickerUserPW = "";
    
    /**
     * Selects the branch in BeaconSkipAction and ReadBeaconJson by comparison with
     * LC.TypeReadingRoom, LC.TypeMySeatInformation or LC.TypeSeatExtend; an empty value matches
     * none of them, so a found beacon then leads nowhere.
     */
    String searchpoint	= "";
	/**
	 * IP list checked in BeaconSkipAction only; when empty, the range check is skipped entirely.
	 */
	String seatIpList	= "";
	/**
	 * Only the value "1" triggers the gate call in BeaconSkipAction.
	 */
	String gateConfirm	= "";
	/**
	 * Group code that a group beacon's server reply must equal before its id and group are kept in
	 * ReadBeaconJson.
	 */
	String strbeacongroup = "";	//스터디카페 바코드 그룹코드
	
    String seatid		= "";
    String viewtitle	= "";
	
	/**
	 * The four beacon fields are overwritten by each ReadBeaconJson call and live across scan
	 * callbacks, so they hold the last group beacon's reply.
	 */
	String beaconID			= "";
	String beaconGroup		= "";
	String beaconTask		= "";
	String beaconMsg		= "";	//공지용 메시지
	
	String token			= "";
	/**
	 * Holds either the Wi-Fi MAC address or the SSID with quotes stripped, depending on
	 * Return_Wifi_Mac_Address; it stays empty when SSID mode is on and no Wi-Fi is connected.
	 */
	String strWiFi			= "";
	
    /**
     * Shared between ReadBeaconJson, which sets it to true on a match, and the scan timeout, which
     * falls back to BeaconSkipAction only while it is still false.
     */
    Boolean breakCheck		= false;

    /**
     * Set in the extension task's onPostExecute so the dialog's confirm button can cancel the
     * dialog it belongs to.
     */
    private NewClickerDialog ShowAlert; 
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Registering this activity in the shared list lets other screens close it; LC.actLists is
	    // pointed at the same list object.
	    LC.MenuSetting(this);
	    
	    // ActivityList 관리
	    ClickerMain.actList.add(this);
	    LC.actLists = ClickerMain.actList;
	    
	    //DB오픈
	    loginDB = new LoginDBAdapter(this);
	    
	    // Credentials from the login database win; the stored user values below fill in only a
	    // null or empty result.
	    clickerUserID = loginDB.SelectLoginData("l_user_id");	// 로그인된 라이브러리의 사용자 아이디
	    clickerUserPW = loginDB.SelectLoginData("l_user_pw");			// 로그인된 라이브러리의 사용자 패스워드
	    
	    // DB에 로그인 정보가 없을 경우 저장된 사용자 정보 사용
	    if(clickerUserID == null || clickerUserID.equals("")){
	    	clickerUserID = LC.GetUserRead(this, "userid");
	    }
	    if(clickerUserPW == null || clickerUserPW.equals("")){
	    	clickerUserPW = LC.GetUserRead(this, "userpassword");
	    }
	    
	    Intent getintent = getIntent();
	    
	    // Each extra is copied only when present, so missing extras leave the field at "" rather
	    // than null, and later equals calls on these fields do not fail.
	    if(getintent.getStringExtra("searchpoint") != null){
	    	searchpoint	= getintent.getStringExtra("searchpoint");
	    }
	    
	    if(getintent.getStringExtra("customtitle") != null){
	    	viewtitle	= getintent.getStringExtra("customtitle");
	    }
	    
	    //좌석연장
	    if(getintent.getStringExtra("id") != null)
	    {
	    	seatid	= getintent.getStringExtra("id");	//좌석연장코드
	    }
	    if(getintent.getStringExtra("iplist") != null){						// IP리스트
	    	seatIpList	= getintent.getStringExtra("iplist");
	    }
		if(getintent.getStringExtra("gateconfirm") != null)
	    {
	    	gateConfirm	= getintent.getStringExtra("gateconfirm");
	    }
	    if(getintent.getStringExtra("beacongroup") != null)
	    {
	    	strbeacongroup	= getintent.getStringExtra("beacongroup");	//그룹코드
	    }
	    
		//WIFI Mac Address를 가져올지 SSID를 가져올지 결정해야됨
		if(((LibtechGlobal) this.getApplication()).Return_Wifi_Mac_Address.equals("true")) {
			//wifi Mac Address
			strWiFi = LC.GetWifiMacAddress(this);
		}
		else {
			//wifi SSID
	        if(LC.CheckWifiConnection(this)) {
	        	// The SSID is read only when LC.CheckWifiConnection passes; otherwise strWiFi
	        	// stays "".
	        	NetInfo info = new NetInfo(SeatListBleScan.this);
	        	strWiFi = info.getWiFiSSID(); // Wifi SSID
	        	strWiFi = strWiFi.replaceAll("\"", ""); // 따옴표(") 제거
	        }
		}
		
        //라이브러리 API 토큰처리
        if(((LibtechGlobal) this.getApplication()).Flag_Token_Secure.equals("true")) {
	        	token = LC.GetClickerToken(SeatListBleScan.this);
	    }
	    
		// All scanning starts from here; onCreate does no Bluetooth work itself.
		permissionCheck();
	}
    
    /**
     * Picks the permission set by SDK level and either goes straight to UISetting or requests
     * permissions with code 1000, in which case onRequestPermissionsResult continues the flow.
     */
    public void permissionCheck() {
    	// 10.0(29) 미만은 대략적인 위치 | 10.0(29) 이상은 LOCATION 2개 | 12.0(31) BLE추가
    	String scanPermission = "android.permission.BLUETOOTH_SCAN"; // 블루투스 스캔
    	String connectPermission = "android.permission.BLUETOOTH_CONNECT"; // 블루투스 연결
        String fineLocationPermission = "android.permission.ACCESS_FINE_LOCATION"; // 정확한 위치 권한
        String backgroundLocationPermission = "android.permission.ACCESS_BACKGROUND_LOCATION"; // 항상 허용 권한
    	
        String coarseLocationPermission = "android.permission.ACCESS_COARSE_LOCATION"; // 대략적인 위치 권한
        
        // On 31 and above, scan and connect must both be granted, plus fine or background
        // location; any missing one sends all three requests again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        	if (checkSelfPermission(scanPermission) == PackageManager.PERMISSION_GRANTED 
        		&& checkSelfPermission(connectPermission) == PackageManager.PERMISSION_GRANTED 
        		&& (checkSelfPermission(fineLocationPermission) == PackageManager.PERMISSION_GRANTED 
        		|| checkSelfPermission(backgroundLocationPermission) == PackageManager.PERMISSION_GRANTED)) {
        		// 권한이 허용된 경우
        		UISetting();
        	} else {
        		// 블루투스 + 위치 권한 요청 (항상 허용 권한은 함께 요청하면 시스템이 요청 전체를 거절함)
        		String[] permissions = new String[3];
        		// Background location is deliberately left out of the request, per the existing
        		// comment, even though it counts as sufficient in the check above.
        		permissions[0] = scanPermission;
        		permissions[1] = connectPermission;
        		permissions[2] = fineLocationPermission;
        		requestPermissions(permissions, 1000);
        	}
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        	// On 29 and 30 the request happens only when fine and background are both denied;
        	// either one granted is enough to scan.
        	if (checkSelfPermission(fineLocationPermission) == PackageManager.PERMISSION_DENIED 
        		&& checkSelfPermission(backgroundLocationPermission) == PackageManager.PERMISSION_DENIED) {
                String[] permissions = new String[2];
                permissions[0] = fineLocationPermission;
                permissions[1] = backgroundLocationPermission;
                requestPermissions(permissions, 1000);
        	} else {
        		UISetting();
        	}
        } else if (checkSelfPermission(coarseLocationPermission) == PackageManager.PERMISSION_DENIED 
        		&& checkSelfPermission(backgroundLocationPermission) == PackageManager.PERMISSION_DENIED) {
            //허락이 안되어있는경우 (10.0 미만에는 항상 허용 권한이 없음)
            String[] permissions = new String[1];
            // Below 29 only coarse location is requested; a granted background permission, if any,
            // also counts as enough.
            permissions[0] = coarseLocationPermission;
            requestPermissions(permissions, 1000);
        } else {
            UISetting();
        }
    }

    //퍼미션 요청 결과 처리
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Only results for code 1000 are handled; an empty grant array, as when the request is
        // interrupted, leaves the screen without scanning or moving on.
        if (requestCode == 1000 && grantResults.length > 0) {   // 요청결과 배열의길이가 1이상   
        	boolean checkResult = true;
        	//모든개체의 퍼미션을 확인해야하기때문에 for문을 통한 분류
        	for (int i = 0; i < grantResults.length; i++) {
        		 // A single denied entry is enough to fail; for example, scan and connect granted
        		 // but fine location denied gives checkResult false.
        		 if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
             		checkResult = false;
             	}
			}

        	// 사용자가 허락을 한경우?
            if (checkResult) {
            	UISetting();
            // 사용자가 권한을 거절한경우?
            } else {
            	// The toast text names the nearby-devices permission on 31 and above and location
            	// below that, matching what permissionCheck requested.
            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
	            	 LC.clickerLongToast(this, "블루투스 스캔/연결 권한을 허용하지 않아 비콘을 스캔할 수 없습니다.\n휴대폰 설정 → 애플리케이션 관리 → "+ ((LibtechGlobal) this.getApplication()).g_clicker_library_title+" → 권한 → 근처기기를 허용해주시기 바랍니다.");
            	}			
            	
            	else {
            		LC.clickerLongToast(this, "위치 권한을 허용하지 않아 비콘을 스캔할 수 없습니다.\n휴대폰 설정 → 애플리케이션 관리 → "+ ((LibtechGlobal) this.getApplication()).g_clicker_library_title+" → 권한 → 위치를 허용해주시기 바랍니다.");
            	}
            	
            	//권한 거부 시 비콘 스캔 없이 진행
                BeaconSkipAction();
            }
        }
    }
    
    /**
     * Must run before scanLeDevice, because it creates the adapter and the duplicate list that the
     * scan and its callback use.
     */
    public void UISetting(){
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();      
        BleScanArray	= new ArrayList<HashMap<String, Object>>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {	//8.0이상버전인지 체크해서 분기처리
            //스마트폰 위치설정 유무체크
            LocationManager locationManager = (LocationManager) SeatListBleScan.this.getSystemService(LOCATION_SERVICE);
            
            // Only the GPS provider is checked; with it off, no scan is attempted and the dialog's
            // button leads to BeaconSkipAction.
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            	//스마트폰 위치설정 disable시 동작로직
		            NewClickerDialog.Builder builder = new NewClickerDialog.Builder(SeatListBleScan.this);
		            builder.setTitle("안드로이드 오레오(8.0) 버전 이상은 위치서비스를 켜신 후에 비콘 스캔이 가능합니다.")
		            // 버튼 추가
		            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                // Cancelling before BeaconSkipAction closes the dialog before the activity
		                // finishes or the extension starts.
		                dialog.cancel(); //다이얼로그 취소
		                
		                BeaconSkipAction();
		                }
		            });
		            //다이얼로그 생성
		            NewClickerDialog dialog = builder.create();
		            dialog.show(); //다이얼로그 보여줌
        	}else{
        		//스마트폰 위치설정 enable시 동작로직
        		scanLeDevice();
        	}
        }else{		//8.0 이상버전이 아닌경우 뒷단로직 진행유도
        	scanLeDevice();
        }
    }
    
    //비콘 스캔 없이 진행하는 동작로직
    public void BeaconSkipAction(){

    	// Seat extension proceeds with an empty beacon id, which becomes %@5 in the extension URL.
    	if(searchpoint.equals(LC.TypeSeatExtend))
        {
        	//좌석연장(Seat Extend)
        	DoSeatExtend("");
        	
		}else{
				// Uses the MAC address or the Wi-Fi IP address, chosen by the same application
				// flag as in onCreate, as the value checked against seatIpList.
				String strClientIp = ((LibtechGlobal) this.getApplication()).Return_Wifi_Mac_Address.equals("true") ?  LC.GetWifiMacAddress(SeatListBleScan.this) : LC.WifiIpAddress(SeatListBleScan.this);
				
				//IP범위 내에 있을 경우
				if(!seatIpList.equals("") && LC.IsValidIpRange(SeatListBleScan.this, seatIpList, strClientIp)) {
					LC.clickerToast(this, LC.getLocaleStringResource(R.string.libraryWifiConnn, this));
					// The gate call happens only inside the IP range and only when gateConfirm is
					// "1"; the web view opens in every case.
					if(gateConfirm.equals("1")){
						//URL연결전에 체크인처리진행
						LC.DoClickerWifiAction(SeatListBleScan.this, strbeacongroup);
					}
				}
				
				//웹뷰 화면으로 이동
				Intent intent = new Intent(SeatListBleScan.this, ClickerWebview.class);
				// Unlike the match path in ReadBeaconJson, no beaconid extra is added here.
				intent.putExtra("searchpoint", searchpoint);
				intent.putExtra("customtitle", viewtitle);
				intent.putExtra("id", seatid);			//좌석연장(ID)
				// NO_HISTORY keeps the web view out of the back stack, and CLEAR_TOP reuses an
				// existing instance; finish then removes this screen too.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler drops the pending 10-second timeout, so BeaconSkipAction cannot run
        // after this screen is gone.
        super.onDestroy();
        CDialog.hideLoading(this);
        // 화면을 떠나면 스캔과 스캔 종료 예약을 멈춤
        scanHandler.removeCallbacksAndMessages(null);
        if(mBluetoothLeScanner != null){
        	mBluetoothLeScanner.stopScan(scanCallback);
        }
    }

	private BluetoothAdapter mBluetoothAdapter;
	
	private BluetoothLeScanner mBluetoothLeScanner;
	
	/**
	 * Milliseconds; a scan that finds no match ends after 10 seconds.
	 */
	private static final long SCAN_PERIOD = 10000;		//비콘 최대 스캔시간
	/**
	 * Created on the thread that constructs the activity, so the timeout runs on the main thread.
	 */
	private Handler scanHandler = new Handler();
	/**
	 * Holds one map per beacon with "major" and "minor", so the server is queried once per pair
	 * during this screen's life.
	 */
	private ArrayList<HashMap<String, Object>> BleScanArray;		//중복비콘 제거용
	
    /**
     * Starts the LE scan and arms the timeout; the scan ends either when ReadBeaconJson stops it
     * on a match or when the timeout fires.
     */
    private void scanLeDevice() {	
		try{	//스캔 중 예외 발생 시 스캔 중지
			LC.clickerToast(this, LC.getLocaleStringResource(R.string.findingBeacon, this));
        	CDialog.showLoading(this);
        	
        	//블루투스 스캔 및 콜백 리스너 설정
        	mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        	// If Bluetooth is off the scanner is null, so this call throws and the generic catch
        	// below takes over.
        	mBluetoothLeScanner.startScan(scanCallback);
            
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	// The timeout always stops the scan and hides loading; it only continues to
                	// BeaconSkipAction when no match was found.
                	CDialog.hideLoading(SeatListBleScan.this);
                    
                	mBluetoothLeScanner.stopScan(scanCallback);
                    
                    if(breakCheck == false)
                    {
                        LC.clickerToast(SeatListBleScan.this, LC.getLocaleStringResource(R.string.failBeaconFind, SeatListBleScan.this));        	
                        
                        BeaconSkipAction();
                    }
                }
            }, SCAN_PERIOD);
    	
		}catch(SecurityException e){
			// A SecurityException only stops the scan; no fallback or message follows, so the
			// screen stays where it is.
			if(mBluetoothLeScanner != null){
				mBluetoothLeScanner.stopScan(scanCallback);
			}
            
        }catch(Exception e){
            if(mBluetoothLeScanner != null){
				mBluetoothLeScanner.stopScan(scanCallback);
			}
            // 블루투스가 꺼져 있으면 스캐너가 없음: 비콘 없이 진행
            CDialog.hideLoading(this);
            BeaconSkipAction();
        }
    }
    
    //스캔 콜백 ble 기반
    private ScanCallback scanCallback = new ScanCallback() {
        // Runs once per received advertisement; most are discarded by the UUID filter because
        // getUUID returns "" for non-iBeacon data.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            //uuid, major, minor값 추출부분
            String uuid			= getUUID(result.getScanRecord().getBytes());
            
            //지정된 비콘 uuid로 필터링
            if(uuid.toLowerCase().equals("24ddf411-8cf1-440c-87cd-e368daf9c93e")) {
                String major 		= getMajor(result.getScanRecord().getBytes());
                String minor 		= getMinor(result.getScanRecord().getBytes());
                // The RSSI of this single reading is sent as "accuracy" (placeholder %@8).
                String accuracy 	= String.valueOf(result.getRssi());

                //중복 비콘 통과용
                boolean overlaped = false;
                if(BleScanArray.size() > 0){
                    for(int i=0; i<BleScanArray.size(); i++) {
                        HashMap<String, Object> oldFocusItem = BleScanArray.get(i);
                        // Duplicates are matched on the major and minor pair only; the same pair
                        // with a different RSSI is still skipped.
                        if(oldFocusItem.get("minor").equals(minor) && oldFocusItem.get("major").equals(major)){
                            overlaped = true;
                            break;
                        }
                    }
                }
                
                // The pair is recorded before the server call, so repeat advertisements arriving
                // while it runs are already filtered out.
                if(overlaped == false){
                	//최초 매칭
                	HashMap<String, Object> beaconInfo = new HashMap<String, Object>();
	               	beaconInfo.put("major", major);
	                beaconInfo.put("minor", minor);
	                BleScanArray.add(beaconInfo);
	                
                	// Called directly from the scan callback; its boolean result is not used here,
                	// since breakCheck carries the outcome.
                	ReadBeaconJson(major, minor, accuracy);
                }
            }
        }

        // Scan errors are passed to the base class only; the timeout still runs and falls back to
        // BeaconSkipAction if nothing matched.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }
    };
	
    /**
     * Returns the 16 bytes at indices 9 to 24 as an upper-case 8-4-4-4-12 hex string when bytes 5
     * to 8 hold the fixed iBeacon header, or "" otherwise. The caller lower-cases the result
     * before comparing it.
     */
    public String getUUID(byte[] data)
    {
    	if ( (data[5] == (byte)0x4c) && (data[6] == 0) && (data[7] == 2) && (data[8] == (byte)0x15) )    	//iBeacon 형식
    	{
            // Masking with 0xff turns a signed byte such as -1 into 255 before formatting, so it
            // prints as "FF" and not a negative value.
            String uuid = IntToHex2(data[9] & 0xff)+ IntToHex2(data[10] & 0xff) + IntToHex2(data[11] & 0xff) + IntToHex2(data[12] & 0xff);
		    uuid += "-";
			uuid += IntToHex2(data[13] & 0xff) + IntToHex2(data[14] & 0xff);
			uuid += "-";
			uuid += IntToHex2(data[15] & 0xff) + IntToHex2(data[16] & 0xff);
			uuid += "-";
			uuid += IntToHex2(data[17] & 0xff) + IntToHex2(data[18] & 0xff);
			uuid += "-";
			uuid += IntToHex2(data[19] & 0xff) + IntToHex2(data[20] & 0xff) + IntToHex2(data[21] & 0xff) + IntToHex2(data[22] & 0xff) + IntToHex2(data[23] & 0xff) + IntToHex2(data[24] & 0xff);
    		 return uuid;
    	}
    	return "";
    }
    
    /**
     * Reads bytes 25 and 26 as a big-endian unsigned number; for example 0x01 and 0x02 give
     * 1*256+2 = "258". The result is only meaningful after getUUID has matched the iBeacon header.
     */
    public String getMajor(byte[] data)
    {
    	return String.valueOf((data[25] & 0xff)  * 256 + (data[26] & 0xff));
    }
    
    /**
     * Same big-endian rule on bytes 27 and 28; 0xFF and 0xFF give 65535, the largest value.
     */
    public String getMinor(byte[] data)
    {
    	return String.valueOf((data[27] & 0xff)  * 256 + (data[28] & 0xff));
    }

    /**
     * Formats the low 8 bits of Value as two hex digits; for example 171 gives (171>>4)&0x0F = 10
     * -> 'a' and 171&0x0F = 11 -> 'b', so "AB". Leading zeros are kept, so 5 gives "05".
     */
    public String IntToHex2(int Value)
    {
    	char HEX2[] = new char[2];
    	HEX2[0] = Character.forDigit((Value >> 4) & 0x0F, 16);
    	HEX2[1] = Character.forDigit(Value & 0x0F, 16);
    	String Result = new String(HEX2);
    	return Result.toUpperCase();
    }
     
	/**
	 * Builds the lookup URL, fetches the server's JSON and acts on it according to searchpoint,
	 * setting breakCheck and leaving the screen on a match. It returns breakCheck.
	 */
	public Boolean ReadBeaconJson(String major, String minor, String accuracy) {//json읽는곳
		// 스캔한 비콘 정보로 서버에 조회 후 메뉴별로 분기 처리
		
		String JsonURL = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + ((LibtechGlobal) getApplication()).GLOBAL_BEACON_JSONURL;
		// The same UUID as the scan filter, without dashes and in lower case.
		String strPhoneUUID	= "24ddf4118cf1440c87cde368daf9c93e";//지정된 비콘 uuid
		JsonURL = JsonURL.replace("%@1", strPhoneUUID);  // uuid
		// Placeholder %@2 is always replaced with an empty string.
		JsonURL = JsonURL.replace("%@2", "");
		JsonURL = JsonURL.replace("%@3", LCCommon.TxtEncodeer(clickerUserID));			// clickerUserID
		JsonURL = JsonURL.replace("%@4", LCCommon.TxtEncodeer(clickerUserPW));			// clickerUserPW
		JsonURL = JsonURL.replace("%@5", "RECO");			// 위치기반 체크인
		JsonURL = JsonURL.replace("%@6", major);			// major
		JsonURL = JsonURL.replace("%@7", minor);			// minor
		JsonURL = JsonURL.replace("%@8", accuracy);			// rssi
		JsonURL = JsonURL.replace("%@9", strWiFi); 		// WIFI SSID 또는 Mac Address
		JsonURL = JsonURL.replace("%@w", LC.GetWifiMacAddress(SeatListBleScan.this)); 		// WIFI Mac Address
		//라이브러리 API 토큰처리
        JsonURL = JsonURL.replace("%@t", token); 
        // A null reply skips every branch, so scanning continues until another beacon or the
        // timeout.
        JSONObject json = null;
        
        try {    
            json = JSONfunctionsHttpGet.getJSONfromURL(JsonURL, this);
            
            if(json != null ) 
            {
                HashMap<String, Object> map=new HashMap<String, Object>();
                                
                // 스터디카페
                if(searchpoint.equals(LC.TypeReadingRoom)) {
                    // General beacons (null group code) only log; the status test below then uses
                    // whatever beaconTask and beaconGroup hold from an earlier group beacon.
                    if(json.isNull("l_communication_clicker_group_code")){ // 일반비콘 
                    	//일반비콘 매칭확인
                    	Log.i(Tag, "일반비콘 확인");
                    }else{ // 그룹비콘 
                    	//그룹비콘 매칭확인
                    	Log.i(Tag, "그룹비콘 확인");
                    	
                        beaconTask		= json.opt("l_communication_task").toString();
                        beaconMsg		= json.opt("l_communication_message").toString();
                        
                        // For a group beacon outside strbeacongroup, the id and group are blanked,
                        // so the "g" test below fails for it, but a "gcc" task still passes.
                        if(strbeacongroup.equals(json.opt("l_communication_clicker_group_code").toString())){ // 해당 그룹비콘에 대해서만 노출
		                    beaconID		= json.opt("l_communication_beacon_id").toString();
		                    beaconGroup		= json.opt("l_communication_clicker_group_code").toString(); // 그룹비콘일경우 그룹코드 뿌려주고 아니면 빈값으로
	                    }else{
	                    	beaconID		= "";
		                    beaconGroup		= "";
	                    }
                        
		                // This map is filled but not passed on anywhere.
		                map.put("l_communication_status", json.opt("l_communication_status").toString()); // 사용자 접속상태
		                map.put("l_communication_clicker_id", json.opt("l_communication_clicker_id").toString()); // 클리커데이터 idx
		                map.put("l_communication_clicker_roomname", json.opt("l_communication_clicker_roomname").toString()); // 열람실이름
		                map.put("l_communication_clicker_type", json.opt("l_communication_clicker_type").toString()); // 열람실타입
		                
		                if(!json.isNull("l_communication_on_seat")) {
		                	map.put("l_communication_on_seat", json.opt("l_communication_on_seat")); // 좌석번호	
		                }else {
		                	map.put("l_communication_on_seat", ""); // 좌석번호	
		                }
		                
		                if(!json.isNull("l_communication_clicker_group_roomname")) {
		                	map.put("l_communication_clicker_group_roomname", json.opt("l_communication_clicker_group_roomname")); // 좌석그룹핑
		                }else {
		                	map.put("l_communication_clicker_group_roomname", ""); // 좌석그룹핑
		                }
		                map.put("l_communication_task",beaconTask);			// 비콘테스크
		                map.put("l_communication_message", beaconMsg); 		// 비콘관련메시지
		                map.put("l_communication_clicker_group_code",beaconGroup); 		// 그룹코드
		                map.put("l_communication_beacon_id",beaconID); 					// 비콘id
		                map.put("major",major); 										// major
		                map.put("minor",minor); 										// minor
		                map.put("accuracy",accuracy); 									// rssi
                    }
                    
                    if(json.opt("l_communication_status").toString().equals("1"))
                    {
                        // "g" passes only when the beacon's group equals the requested one; "gcc"
                        // passes on task alone and shows the server's message as the toast.
                        if(beaconTask.equals("g") && strbeacongroup.equals(beaconGroup)){
                    		LC.clickerToast(this, LC.getLocaleStringResource(R.string.checkBeacon, this));
                    		breakCheck = true;
	                    }
	                    else if(beaconTask.equals("gcc")){
	                		LC.clickerToast(this, beaconMsg);
	                		breakCheck = true;
	                    }
                        else
                        {
                            	Log.i(Tag, "해당사항없음");
                        }
		                if(breakCheck == true){
		                	// Stopping the scan here keeps the callback from starting more lookups
		                	// before finish() takes effect.
		                	mBluetoothLeScanner.stopScan(scanCallback);
		                	Intent intent = new Intent(this, ClickerWebview.class);
	                		intent.putExtra("searchpoint", searchpoint);
	                		intent.putExtra("customtitle", viewtitle);
	                		intent.putExtra("id",seatid);					//좌석연장
	                		// 웹뷰 호출할때 비콘아이디 넘겨줌
	                		intent.putExtra("beaconid",beaconID);
	                		startActivity(intent);
	                		finish();
	                	}
                    }
                }
                // 내좌석정보
                else if(searchpoint.equals(LC.TypeMySeatInformation)){
                	// Compares the raw opt value with "", so a missing group code (null from opt)
                	// does not equal "" and passes this test.
                	if(json.opt("l_communication_status").toString().equals("1") && !json.opt("l_communication_clicker_group_code").equals("")){
                		beaconID		= json.opt("l_communication_beacon_id").toString();
                    	map.put("l_communication_beacon_id", beaconID); 
                        breakCheck = true;
                        LC.clickerToast(this, LC.getLocaleStringResource(R.string.checkBeacon, this));
                    }
                	if(breakCheck == true){
                		mBluetoothLeScanner.stopScan(scanCallback);
                		Intent intent = new Intent(this, ClickerWebview.class);
                		intent.putExtra("searchpoint", searchpoint);
                		// Unlike the study cafe branch, no customtitle extra is added here.
                		intent.putExtra("id",seatid);					//좌석연장
                		// 웹뷰 호출할때 비콘아이디 넘겨줌
                		intent.putExtra("beaconid",beaconID);
					    startActivity(intent);
					    finish();
                	}
                }
                // 좌석연장
                else if(searchpoint.equals(LC.TypeSeatExtend)){
                	
                	if(json.opt("l_communication_status").toString().equals("1") && !json.opt("l_communication_clicker_group_code").equals("") ){
                		beaconID		= json.opt("l_communication_beacon_id").toString();
                        map.put("l_communication_beacon_id", beaconID);
                        breakCheck = true;
                        
                        Log.i(Tag, "groupcode : "+json.opt("l_communication_clicker_group_code").toString()   );
                        
                        LC.clickerToast(this, LC.getLocaleStringResource(R.string.checkBeacon, this));
                    }
                	if(breakCheck == true){
                		mBluetoothLeScanner.stopScan(scanCallback);
                		// Extension continues with the matched beacon id; this activity stays open
                		// until the extension result dialog is confirmed.
                		DoSeatExtend(beaconID);
                	}
                }
            }
        } catch (Exception e) {
        	// Any exception while reading the reply, including a missing key, ends this screen
        	// with a network message.
        	LC.clickerToast(this, LC.getLocaleStringResource(R.string.networkConnCheck, this));
            finish();
        }
		return breakCheck;
	}
	
	/**
	 * Builds the extension URL from seat id, credentials, Wi-Fi data, beacon id (possibly "") and
	 * token, then runs it off the main thread.
	 */
	public void DoSeatExtend(String beacon){
        
		//WIFI Mac Address를 가져올지 SSID를 가져올지 결정해야됨
        String wifiAddress="";
        
		if(((LibtechGlobal) this.getApplication()).Return_Wifi_Mac_Address.equals("true")) {
			//wifi Mac Address
			wifiAddress =  LC.GetWifiMacAddress(SeatListBleScan.this);
		}
		else {
			//wifi SSID
	        if(LC.CheckWifiConnection(this)) {
	        	NetInfo info = new NetInfo(SeatListBleScan.this);
	        	// Shadows the strWiFi field with a fresh SSID read; the field is left unchanged.
	        	String strWiFi = info.getWiFiSSID(); // Wifi SSID
	        	strWiFi = strWiFi.replaceAll("\"", ""); // 따옴표(") 제거
	        	wifiAddress = strWiFi;

	        	Log.i(Tag, "SeatListBleScan DoSeatExtend wifi o");
	        }else {
	        	Log.i(Tag, "SeatListBleScan DoSeatExtend wifi x");
	        }
		}
        
        //라이브러리 API 토큰처리
        String token = "";
        if(((LibtechGlobal) this.getApplication()).Flag_Token_Secure.equals("true")) {
        	token = LC.GetClickerToken(SeatListBleScan.this);
        }
        
        String g_clicker_seat_extend = ((LibtechGlobal) this.getApplicationContext()).g_clicker_seat_extend;
        String URL = "";
        URL = ((LibtechGlobal) this.getApplication()).GLOBAL_CLICKER_URL + g_clicker_seat_extend;
        URL = URL.replace("%@1", seatid);  // 좌석 id
        URL = URL.replace("%@2", LC.TxtEncodeer(clickerUserID));   // clickerUserID
        URL = URL.replace("%@3", LC.TxtEncodeer(clickerUserPW));			// clickerUserPW
        URL = URL.replace("%@4", wifiAddress);					// wifi정보
        URL = URL.replace("%@5", beacon);			// beacon id
        
        // Placeholder %@6 always receives the MAC address, whichever Wi-Fi mode %@4 used.
        URL = URL.replace("%@6", LC.GetWifiMacAddress(this));
        
        //라이브러리 API 토큰처리
        URL = URL.replace("%@7", token);
		new DoSeatExtend_AsyncTask().execute(URL);
	}
	
	/**
	 * Downloads the extension reply in the background and shows the outcome on the main thread.
	 */
	private class DoSeatExtend_AsyncTask extends AsyncTask<String, Integer, JSONObject> {

		JSONObject jsonobject=null;		
		
		@Override
		protected JSONObject doInBackground(String... urls) {
			try{
				JSONmethod jParser = new JSONmethod();	
				// Exceptions are only logged, so a failed download returns null and onPostExecute
				// handles it.
				jsonobject = jParser.downloadUrl(urls[0],SeatListBleScan.this);
			}catch(Exception e){
				Log.d("Background Task", e.toString());
			}
			return jsonobject;
		}
	
		@Override
		protected void onPostExecute(JSONObject result) {
	        try {
	        	if(result != null){
		        	// A reply without l_communication_status shows nothing and leaves the activity
		        	// open.
		        	if(result.isNull("l_communication_status") == false){
					String clickerMessge = "";
			        	// Status "0" means success; any other value shows the server's message.
			        	if(result.get("l_communication_status").toString().equals("0"))
			        	{
			        		clickerMessge = LC.getLocaleStringResource(R.string.extendSuccess, SeatListBleScan.this);
			            }else{
			            	// Line-break tags become newlines and closing span tags are dropped;
			            	// for example "A<br/>B</span>" becomes "A" newline "B". Other tags
			            	// stay as they are.
			            	clickerMessge = result.getString("l_communication_message").replace("<br />", "\n").replace("<br/>", "\n").replace("</span>", "");
			            }
			            
			        	// 연장 성공 및 실패 알림 팝업 확인클릭시 창닫기
			        	NewClickerDialog.Builder builder = new NewClickerDialog.Builder(SeatListBleScan.this);
			        	builder.setTitle(clickerMessge)
		                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
					    		// ShowAlert is assigned below before show(), so it refers to this
					    		// dialog by the time the button can be pressed.
					    		ShowAlert.cancel();					    		
					 			finish();
							}
				         });
			        	ShowAlert = builder.create();
			        	ShowAlert.show();
		            }
		        }
	        	else{
	        		// A null reply finishes the screen after the retry message.
	        		LC.clickerToast(SeatListBleScan.this, LC.getLocaleStringResource(R.string.retryExtend, SeatListBleScan.this));
	        		finish();
	        	}
			}catch (Exception e) {
	        	Log.i(Tag, e.toString());
	        	// finish() is only a request, so the toast that follows still uses this context.
	        	finish();
	        	LC.clickerToast(SeatListBleScan.this, LC.getLocaleStringResource(R.string.networkConnCheck, SeatListBleScan.this));
	        }
		}
	}
}
