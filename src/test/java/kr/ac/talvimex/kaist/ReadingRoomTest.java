/*
 * Tests for the reading-room screens: the room list with its library tabs, the beacon scan before
 * a seat page, the Wi-Fi range check, NFC tags, seat extension from the home menu, and the
 * addresses, link handling, script dialogs and bridge of the two seat web views. setUp starts the
 * stub servers, sets the phone number and makes NFC present and enabled for every test. The
 * helpers chain together: click() taps a room row and returns the intent the list started, and
 * loadedUrl() builds the web screen from such an intent to read the address it loaded. As a
 * result, most tests assert on the final address rather than on the steps in between.
 */
package kr.ac.talvimex.kaist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubserver.LibraryServers;

@RunWith(RobolectricTestRunner.class)
public class ReadingRoomTest {
	final Application app = RuntimeEnvironment.getApplication();
	final LCCommon LC = new LCCommon();

	@Before
	public void setUp() throws Exception {
		LibraryServers.start();
		// This phone number is the value that seat addresses carry in their Guid parameter.
		TestSupport.phoneNumber("01012345678");
		// NFC needs three settings here: the hardware flag, the package manager feature and the
		// adapter's enabled state.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
	}

	/**
	 * Returns a new room list only once its adapter is set, because the rooms arrive from the
	 * server asynchronously.
	 */
	private FacilityReservation rooms() {
		FacilityReservation rooms = Robolectric.setupActivity(FacilityReservation.class);
		ListView list = rooms.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> list.getAdapter() != null);
		return rooms;
	}

	private static View row(FacilityReservation rooms, int position) {
		ListView list = rooms.findViewById(android.R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Returns "" for a view that is not VISIBLE, so a hidden status label compares equal to an
	 * empty one.
	 */
	private static String text(View row, int id) {
		TextView view = row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private static Intent click(FacilityReservation rooms, int position) {
		ListView list = rooms.findViewById(android.R.id.list);
		// Clicks the row with its position as both position and id. It then advances the main
		// looper's clock by 1500 ms so that work the click posts with a delay up to that long runs
		// before the started activity is read.
		list.performItemClick(row(rooms, position), position, position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return shadowOf(rooms).getNextStartedActivity();
	}

	/**
	 * Builds ClickerWebview from the intent and returns the last address its WebView loaded, which
	 * is null when nothing was loaded.
	 */
	private static String loadedUrl(Intent intent) {
		ClickerWebview page = Robolectric.buildActivity(ClickerWebview.class, intent).setup().get();
		return shadowOf((WebView) page.findViewById(R.id.clicker_webview)).getLastLoadedUrl();
	}

	/**
	 * Marks Wi-Fi as a connected network and gives the Wi-Fi connection the given IP address.
	 */
	private void wifi(String ip) throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	@Test
	public void roomListShowsEachRoomOfTheChosenLibrary() {
		ActivityController<FacilityReservation> screen = Robolectric.buildActivity(FacilityReservation.class).setup();
		FacilityReservation rooms = screen.get();
		TestSupport.waitFor(() -> ((ListView) rooms.findViewById(android.R.id.list)).getAdapter() != null);
		// The main library has four rooms. Row 0 shows its occupied and total counts with no
		// status label, row 1 shows "Full" and row 3 shows the closed label.
		assertEquals(4, ((ListView) rooms.findViewById(android.R.id.list)).getAdapter().getCount());
		View first = row(rooms, 0), full = row(rooms, 1), closed = row(rooms, 3);
		assertEquals("제1열람실", text(first, R.id.item_room_name));
		assertEquals("1", text(first, R.id.item_occupied));
		assertEquals("4", text(first, R.id.item_room_count));
		assertEquals("", text(first, R.id.item_room_status));
		assertEquals("Full", text(full, R.id.item_room_status));
		assertEquals("휴실중", text(closed, R.id.item_room_status));

		rooms.findViewById(R.id.libraryTab2).performClick();
		// The second library tab replaces the list with that library's single room, which shows
		// the maintenance label.
		TestSupport.waitFor(() -> ((ListView) rooms.findViewById(android.R.id.list)).getAdapter().getCount() == 1);
		assertEquals("분관 열람실", text(row(rooms, 0), R.id.item_room_name));
		assertEquals("정비중", text(row(rooms, 0), R.id.item_room_status));

		// coming back to the screen reloads the library of the chosen tab
		ListView list = rooms.findViewById(android.R.id.list);
		android.widget.ListAdapter before = list.getAdapter();
		// A pause and resume installs a new adapter, which the test detects by comparing object
		// identity. The content shown is still the second tab's library.
		screen.pause().resume();
		TestSupport.waitFor(() -> list.getAdapter() != before);
		assertEquals("분관 열람실", text(row(rooms, 0), R.id.item_room_name));

		new SharedPreference().putSharedPreference(app, "languageType", "en");
		// With the language preference set to "en", a newly built room list shows English room
		// names.
		assertEquals("Reading Room 1", text(row(rooms(), 0), R.id.item_room_name));

		// without a network a tab says so, and its answer closes the screen
		TestSupport.networkOff();
		// This clicks on the first room list built in this test, which is still open. Without a
		// network, the tab shows a dialog whose confirm button finishes the screen.
		rooms.findViewById(R.id.libraryTab1).performClick();
		Dialog offline = TestSupport.nextDialog();
		assertEquals(rooms.getString(R.string.networkConnCheck), TestSupport.dialogTitle(offline));
		offline.findViewById(R.id.sb_dialog_button1).performClick();
		assertTrue(rooms.isFinishing());
	}

	@Test
	public void beaconRoomScansToTheSeatPageWithTheBeaconId() throws Exception {
		TestSupport.signIn();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// Row 2 is the beacon room. Its intent opens SeatListBleScan with the room's beacon group,
		// and a toast says the scan has started.
		Intent scan = click(rooms(), 2);
		assertEquals(SeatListBleScan.class.getName(), scan.getComponent().getClassName());
		assertEquals("G-LAPTOP", scan.getStringExtra("beacongroup"));
		SeatListBleScan scanner = Robolectric.buildActivity(SeatListBleScan.class, scan).setup().get();
		assertEquals(scanner.getString(R.string.findingBeacon), TestSupport.latestToast());

		// an iBeacon advertisement of the library's UUID, major 1001, minor 1
		byte[] record = new byte[30];
		byte[] head = { 0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15, 0x24, (byte) 0xDD, (byte) 0xF4, 0x11, (byte) 0x8C,
				(byte) 0xF1, 0x44, 0x0C, (byte) 0x87, (byte) 0xCD, (byte) 0xE3, 0x68, (byte) 0xDA, (byte) 0xF9, (byte) 0xC9, 0x3E, 0x03,
				(byte) 0xE9, 0x00, 0x01, (byte) 0xC5 };
		// head is exactly 30 bytes, so record becomes a full copy of it.
		System.arraycopy(head, 0, record, 0, 30);
		// The callback that SeatListBleScan registered. Calling it directly stands in for the
		// scanner finding the device.
		ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
				ScanRecord.parseFromBytes(record), -60, 0));

		// A matching beacon shows the checkBeacon toast, finishes the scan screen and opens the
		// seat page for RR03. The page's Beacon parameter carries the major and minor from the
		// record above.
		assertEquals(scanner.getString(R.string.checkBeacon), TestSupport.latestToast());
		assertTrue(scanner.isFinishing());
		String url = loadedUrl(shadowOf(scanner).getNextStartedActivity());
		assertTrue(url, url.startsWith("http://app.univ.example/Clicker/UserSeatMobile/RR03?devicename=android&culture=ko-KR&Guid="));
		assertTrue(url, url.contains("&Beacon=BCN-1001-1&"));
	}

	@Test
	public void beaconScanNeedsBluetoothAndStopsWithItsScreen() {
		TestSupport.signIn();
		// The same extras a room row gives the scan screen: the reading-room search point, the
		// room id and the beacon group.
		Intent room = new Intent().putExtra("searchpoint", LC.TypeReadingRoom).putExtra("id", "RR03").putExtra("beacongroup", "G-LAPTOP");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// location alone is not enough to scan: the Bluetooth permissions are asked for, without background location
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SeatListBleScan asking = Robolectric.buildActivity(SeatListBleScan.class, room).setup().get();
		java.util.List<String> asked = java.util.Arrays.asList(shadowOf(asking).getLastRequestedPermission().requestedPermissions);
		assertTrue(asked.toString(), asked.contains(Manifest.permission.BLUETOOTH_SCAN));
		assertTrue(asked.toString(), !asked.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
		// The permission request screen may have recorded intents, so these are cleared before the
		// next part checks for started activities.
		shadowOf(app).clearNextStartedActivities();

		// leaving the screen while it scans stops the scan, and nothing opens later
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		ActivityController<SeatListBleScan> scanning = Robolectric.buildActivity(SeatListBleScan.class, room).setup();
		android.bluetooth.le.BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		// Exactly one scan is running while the screen is up.
		assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
		scanning.pause().stop().destroy();
		// After the screen is destroyed, eleven seconds of main looper time pass with no scan
		// callback left and no activity started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
		assertEquals(null, shadowOf(scanning.get()).getNextStartedActivity());

		// without a Bluetooth adapter there is no scanner: the room opens without a beacon
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		SeatListBleScan off = Robolectric.buildActivity(SeatListBleScan.class, room).setup().get();
		// When Bluetooth is not supported, the screen goes straight to ClickerWebview and shows no
		// dialog.
		assertEquals(ClickerWebview.class.getName(), shadowOf(off).getNextStartedActivity().getComponent().getClassName());
		assertTrue(!CDialog.isShowingDialog());
	}

	@Test
	public void wifiWayTellsWhenThePhoneIsInTheRoomsRange() throws Exception {
		wifi("192.168.10.23");
		FacilityReservation rooms = rooms();
		Intent page = click(rooms, 0);
		assertEquals(rooms.getString(R.string.libraryWifiConnn), TestSupport.latestToast());
		assertEquals(LC.TypeReadingRoom, page.getStringExtra("searchpoint"));
		assertTrue(loadedUrl(page).startsWith("http://app.univ.example/Clicker/UserSeatMobile/RR01?"));

		// The toasts are reset so that an empty latestToast after the second click means that
		// click showed no toast.
		ShadowToast.reset();
		wifi("10.0.0.5");
		page = click(rooms, 0);
		assertEquals("", TestSupport.latestToast());
		assertEquals("RR01", page.getStringExtra("id"));
	}

	@Test
	public void nfcTagOpensTheTagsSeatPage() {
		TestSupport.signIn();
		FacilityReservation rooms = rooms();
		// Delivers a mock tag whose three id bytes become the nfctaguid extra and the path of the
		// search address, in the hex form the assertions show.
		shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(Tag.createMockTag(new byte[] { 0x04, 0x33, (byte) 0xBE }, new int[0], new Bundle[0], 0));
		Intent page = shadowOf(rooms).getNextStartedActivity();
		assertEquals(LC.TypeReadingNFC, page.getStringExtra("searchpoint"));
		assertEquals("0433BE", page.getStringExtra("nfctaguid"));
		assertTrue(loadedUrl(page).startsWith("http://app.univ.example/Rfid/Search/0433BE?devicename=android&"));
	}

	@Test
	public void seatExtensionFromTheHomeMenuShowsTheServersAnswer() throws Exception {
		TestSupport.signIn();
		ClickerMain main = Robolectric.buildActivity(ClickerMain.class).setup().get();
		GridView menu = main.findViewById(R.id.clickerMainView);
		// Grid position 10 is the seat-extension item.
		View item = menu.getAdapter().getView(10, null, menu);
		assertEquals("좌석 연장", ((TextView) item.findViewById(R.id.grid_item_title)).getText().toString());
		// The same item is clicked twice. The first answer reports the extension, the second
		// reports the refusal with 240 minutes left, and the server's remaining time reads 240
		// after each click.
		for (String expected : new String[] { "좌석이 연장되었습니다.", "연장은 이용 종료 1시간 전부터 가능합니다.\n남은 시간: 240분" }) {
			menu.performItemClick(item, 10, 10);
			SeatListBleScan extend = Robolectric.buildActivity(SeatListBleScan.class, shadowOf(main).getNextStartedActivity()).setup().get();
			String[] asked = shadowOf(extend).getLastRequestedPermission().requestedPermissions;
			// 0 equals PERMISSION_GRANTED, so only the first permission is refused. The extension
			// request still reaches the server, and its answer is the title of the next dialog.
			extend.onRequestPermissionsResult(1000, asked, new int[] { PackageManager.PERMISSION_DENIED, 0, 0, 0 });
			assertEquals(expected, TestSupport.dialogTitle(TestSupport.nextDialog()));
			assertEquals(240, LibraryServers.data().getJSONArray("readingRooms").getJSONObject(0).getJSONArray("seats").getJSONObject(0).getInt("remain"));
		}
	}

	@Test
	public void seatPagesLoadTheAddressOfTheirSearchPoint() {
		TestSupport.signIn();
		String clicker = "http://app.univ.example";
		// Each case pairs a search-point code with the start of the address it must load. Code 5
		// is the member's seat page, which carries the room id, the member's credentials and the
		// phone number as Guid.
		String[][] cases = {
				{ "12", clicker + "/Clicker/UserSeatMobile/RR02?devicename=android&culture=ko-KR&Guid=" },
				{ "5", clicker + "/Clicker/MySeatMobile?id=RR02&userid=20231234&userpass=lib1234%21&Beacon=&Guid=01012345678&WiFi=&WifiMac=&Token=&RequestDateTime=" },
				{ "25", clicker + "/Clicker/ClickerChatting" },
				{ "27", clicker + "/Clicker/WiseGateOpen" },
				{ "28", clicker + "/Clicker/SmeAdminOpen" } };
		for (String[] c : cases) {
			String url = loadedUrl(new Intent().putExtra("searchpoint", c[0]).putExtra("id", "RR02"));
			assertTrue(c[0] + ": " + url, url.startsWith(c[1]));
		}
		// A chat image address is loaded as it is.
		Intent image = new Intent().putExtra("searchpoint", LC.TypeChattingImage).putExtra("imgUrl", clicker + "/LibtechUpload/chat/1.png");
		assertEquals(clicker + "/LibtechUpload/chat/1.png", loadedUrl(image));
		Intent qr = new Intent().putExtra("searchpoint", LC.TypeReadingQrcode);
		// The same intent is reused, and putExtra replaces qrcodeuid. An address on the library
		// server gets the member's id and password appended, while an address on another host is
		// loaded unchanged.
		assertEquals(clicker + "/Clicker/Event/7?userId=20231234&userpass=lib1234%21", loadedUrl(qr.putExtra("qrcodeuid", clicker + "/Clicker/Event/7")));
		assertEquals("https://www.example.org/event", loadedUrl(qr.putExtra("qrcodeuid", "https://www.example.org/event")));

		new SharedPreference().putSharedPreference(app, "languageType", "en");
		// With English chosen, Eng=true is added: as the only query parameter for chatting, and at
		// the end of the existing query for a room page.
		assertEquals(clicker + "/Clicker/ClickerChatting?Eng=true", loadedUrl(new Intent().putExtra("searchpoint", "25")));
		assertTrue(loadedUrl(new Intent().putExtra("searchpoint", "1").putExtra("id", "RR01")).endsWith("&Eng=true"));

		TestSupport.networkOff();
		// Offline, nothing is loaded and the network toast is shown in English, because the
		// language preference is still "en".
		assertEquals(null, loadedUrl(new Intent().putExtra("searchpoint", "25")));
		assertEquals("Please check your network connection.", TestSupport.latestToast());
	}

	@Test
	public void seatPageHandsLinksToTheSystemAndClosesThroughTheBridge() throws Exception {
		TestSupport.signIn();
		ClickerWebview page = Robolectric.buildActivity(ClickerWebview.class, new Intent().putExtra("searchpoint", "1").putExtra("id", "RR01"))
				.setup().get();
		WebView web = page.findViewById(R.id.clicker_webview);
		String loaded = shadowOf(web).getLastLoadedUrl();
		page.findViewById(R.id.btnresearch).performClick();
		// The refresh button reloads exactly the address the page first loaded.
		assertEquals(loaded, shadowOf(web).getLastLoadedUrl());

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0423505555"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:library@univ.example"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(page).getNextStartedActivity().getAction());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://pay#Intent;scheme=bankapp://pay;end;"));
		assertEquals("bankapp://pay", shadowOf(page).getNextStartedActivity().getDataString());
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());

		// a script's question waits for an answer: the back key does not drop it
		JsResult question = new JsResult(null);
		shadowOf(web).getWebChromeClient().onJsConfirm(web, loaded, "좌석을 반납하시겠습니까?", question);
		Dialog asked = ShadowDialog.getLatestDialog();
		asked.onBackPressed();
		assertTrue(asked.isShowing());
		asked.findViewById(android.R.id.button2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(question).wasCancelled());

		// The bridge is fetched as an Object, so ClosePage is called by reflection. setAccessible
		// lets the call succeed when the bridge's class is not public.
		Object bridge = shadowOf(web).getJavascriptInterface("HybridApp");
		java.lang.reflect.Method close = bridge.getClass().getMethod("ClosePage");
		close.setAccessible(true);
		close.invoke(bridge);
		shadowOf(Looper.getMainLooper()).idle();
		Intent main = shadowOf(page).getNextStartedActivity();
		assertEquals(ClickerMain.class.getName(), main.getComponent().getClassName());
		// Closing through the bridge returns to ClickerMain with setupTab "3", the room list tab,
		// and finishes the page.
		assertEquals("3", main.getStringExtra("setupTab"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void mySeatPageLoadsTheMembersSeatAddress() {
		TestSupport.signIn();
		MySeatInfomationWebview seat = Robolectric.setupActivity(MySeatInfomationWebview.class);
		WebView web = seat.findViewById(R.id.librarywebview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The member's seat page loads with an empty room id, the member's credentials and the
		// phone number as Guid.
		assertTrue(url, url.startsWith("http://app.univ.example/Clicker/MySeatMobile?id=&userid=20231234&userpass=lib1234%21&Beacon=&Guid=01012345678&"));
		assertEquals(seat.getString(R.string.seat), ((TextView) seat.findViewById(R.id.webviewTitle)).getText().toString());
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
		JsResult[] alerted = new JsResult[1];
		// The receiver lambda keeps the result the alert dialog confirms. Pressing button1 and
		// idling the looper must leave a result that reports true.
		shadowOf(web).getWebChromeClient().onJsAlert(web, url, "좌석이 반납되었습니다.", new JsResult(result -> alerted[0] = result));
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alerted[0].getResult());

		// The home button starts ClickerMain and finishes the seat page.
		seat.findViewById(R.id.homeBtn).performClick();
		assertEquals(ClickerMain.class.getName(), shadowOf(seat).getNextStartedActivity().getComponent().getClassName());
		assertTrue(seat.isFinishing());
	}
}
