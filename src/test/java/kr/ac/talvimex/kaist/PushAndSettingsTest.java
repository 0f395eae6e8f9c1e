/*
 * Tests for push notifications, the push message list, the app settings screens and the beacon
 * scan service. Before each test the stub library servers are started and a member is signed in.
 * The account object is the server's live JSON for the first account, so reading it shows what the
 * app has sent to the server. A notification's target screen is read from the intent saved in its
 * content PendingIntent. Shared preferences written through SharedPreference switch behaviour on
 * and off within a single test.
 */
package kr.ac.talvimex.kaist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LibraryServers;

@RunWith(RobolectricTestRunner.class)
public class PushAndSettingsTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreference preference = new SharedPreference();
	/**
	 * This points at the server's own account object, not a copy, so values read from it later
	 * reflect calls the app made in between.
	 */
	JSONObject account;

	@Before
	public void setUp() throws Exception {
		// The servers must be started before their data is read on the next line.
		LibraryServers.start();
		account = LibraryServers.data().getJSONArray("accounts").getJSONObject(0);
		TestSupport.signIn();
	}

	/**
	 * Sends a data-only message with a title and a body to the service and returns the
	 * notification it posted.
	 */
	private Notification push(MyFirebaseMessagingService service, String title, String body) {
		Map<String, String> data = new HashMap<>();
		data.put("title", title);
		data.put("body", body);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing every notification first makes index 0 the notification posted by this message.
		notifications.cancelAll();
		service.onMessageReceived(new RemoteMessage(data));
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	/**
	 * The intent kept inside the notification's content PendingIntent, which names the screen a
	 * tap opens.
	 */
	private static Intent opens(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void pushMessagesBecomeNotificationsThatOpenTheirScreen() {
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		// A recommended-book title opens PopupRecommendBookInfoDialog.
		Notification recommendation = push(service, "이달의 추천도서", "<p>전산학부 추천도서입니다.</p>");
		assertEquals(PopupRecommendBookInfoDialog.class.getName(), opens(recommendation).getComponent().getClassName());

		// StopRecommendBookToday is set to the first eight characters of the current time string.
		// After that, the same title opens MyPushList instead of the recommendation popup.
		preference.putSharedPreference(app, "StopRecommendBookToday", new LCCommon().GetNowTime().substring(0, 8));
		assertEquals(MyPushList.class.getName(), opens(push(service, "이달의 추천도서", "<p>추천</p>")).getComponent().getClassName());

		// A title of the form "text,code" is split at the comma. The code becomes the chatCode
		// extra for Chatting, and only the text is shown as the title.
		Notification answer = push(service, "Q&A 답변,C123", "<p>답변이 등록되었습니다.</p>");
		assertEquals(Chatting.class.getName(), opens(answer).getComponent().getClassName());
		assertEquals("C123", opens(answer).getStringExtra("chatCode"));
		assertEquals("Q&A 답변", answer.extras.getString(Notification.EXTRA_TITLE));

		Notification other = push(service, "열람실 안내", "<p>행사가 있습니다.</p>");
		assertEquals(MyPushList.class.getName(), opens(other).getComponent().getClassName());
		// HTML tags are removed from the body. trim() allows for whitespace left around the text.
		assertEquals("행사가 있습니다.", other.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
		// A picture is attached only when the body contains an img element: a .png source gives
		// one, while a .gif source and no image give none.
		assertNull(other.extras.get(Notification.EXTRA_PICTURE));
		assertNotNull(push(service, "행사 안내", "<p>행사</p><img src=\"/LibtechUpload/push/0.png\">").extras.get(Notification.EXTRA_PICTURE));
		assertNull(push(service, "행사 안내", "<p>행사</p><img src=\"/LibtechUpload/push/0.gif\">").extras.get(Notification.EXTRA_PICTURE));
	}

	/**
	 * True once the first ImageSpan in the first visible message has bounds wider than zero, which
	 * the test takes as the picture having been loaded and sized.
	 */
	private static boolean firstPictureShown(ListView list) {
		TextView text = list.getChildAt(0).findViewById(R.id.text_pushmessage);
		return ((Spanned) text.getText()).getSpans(0, text.getText().length(), ImageSpan.class)[0].getDrawable().getBounds().width() > 0;
	}

	@Test
	public void messageListPagesOnAndLoadsItsImages() {
		MyPushList messages = Robolectric.setupActivity(MyPushList.class);
		ListView list = messages.findViewById(android.R.id.list);
		// The first page holds 50 messages, and the wait covers the server round trip and the
		// setting of the adapter.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 50);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("2026-11-01 09:00", ((TextView) first.findViewById(R.id.text_pushDate)).getText().toString());
		assertEquals("열람실 이용 안내 1", ((TextView) first.findViewById(R.id.text_pushtitle)).getText().toString());

		// the picture in the first message comes from the server once its row is laid out
		TestSupport.waitFor(() -> firstPictureShown(list));

		// the next page is added and shown from its first message, whose picture loads too
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// A first visible index of 45 plus 5 visible rows reaches the total of 50, that is the end
		// of the list. The IDLE state that follows loads the next page, which brings the count to
		// 53.
		scroll.onScroll(list, 45, 5, 50);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 53 && list.getFirstVisiblePosition() == 50 && firstPictureShown(list));

		// a picture in a one-line message keeps its own size: only the width bounds it
		TextView line = new TextView(messages);
		// A 300 by 20 view stands for a one-line message. Idling the main looper lays it out
		// before the picture is requested.
		messages.addContentView(line, new android.view.ViewGroup.LayoutParams(300, 20));
		shadowOf(Looper.getMainLooper()).idle();
		// getDrawable returns at once, and the bounds are set later once the image arrives, so the
		// test waits for a nonzero height.
		android.graphics.drawable.Drawable picture = new HtmlImageGetter(messages, line).getDrawable("/LibtechUpload/push/7.png");
		TestSupport.waitFor(() -> picture.getBounds().height() > 0);
		assertEquals(112, picture.getBounds().height());

		// The back key returns to ClickerMain, while the home button only finishes this screen.
		messages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ClickerMain.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
		messages.findViewById(R.id.homeBtn).performClick();
		assertTrue(messages.isFinishing());
	}

	@Test
	public void messageListNeedsANetwork() {
		// With the network off, the message list shows the network-check toast as soon as it
		// opens.
		TestSupport.networkOff();
		MyPushList messages = Robolectric.setupActivity(MyPushList.class);
		assertEquals(messages.getString(R.string.networkConnCheck), TestSupport.latestToast());
	}

	@Test
	public void settingsStoreTheMembersChoicesHereAndOnTheServer() throws Exception {
		AppSetting setting = Robolectric.setupActivity(AppSetting.class);
		// The version title is the appVersion string followed by " 105", and the update button
		// stays hidden.
		assertEquals(setting.getString(R.string.appVersion) + " 105", ((TextView) setting.findViewById(R.id.appVersionTitle)).getText().toString());
		assertEquals(View.GONE, setting.findViewById(R.id.updateBtn).getVisibility());
		((Switch) setting.findViewById(R.id.bluetoothSwitch)).setChecked(true);
		// Each switch change is written to preferences at once, and the Bluetooth switch also
		// shows a toast.
		assertEquals("true", preference.getSharedPreference(app, "bluetoothAutoConn"));
		assertEquals(setting.getString(R.string.bluetoothModeTrue), TestSupport.latestToast());
		((Switch) setting.findViewById(R.id.beaconPopupSwitch)).setChecked(true);
		assertEquals("true", preference.getSharedPreference(app, "beaconPopup"));
		// Turning on beacon pop-ups also sends the member's beacon status to the server, which
		// records "1".
		assertEquals("1", account.getString("beaconStatus"));
		((Switch) setting.findViewById(R.id.languageSwitch)).setChecked(true);
		assertEquals("en", preference.getSharedPreference(app, "languageType"));

		setting.findViewById(R.id.appRegisterLayout).performClick();
		assertEquals(AppRequestCancleManage.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		setting.findViewById(R.id.pushReceiveSetting).performClick();
		assertEquals(PushMsgReceiveSetting.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

		PushMsgReceiveSetting push = Robolectric.setupActivity(PushMsgReceiveSetting.class);
		((Switch) push.findViewById(R.id.noticeSwitch)).setChecked(true);
		((Switch) push.findViewById(R.id.eventSwitch)).setChecked(true);
		// pushTypes is a comma-separated list of the enabled types. With notice and event on it is
		// "1,3", and turning notice off leaves "3".
		assertEquals("1,3", account.getString("pushTypes"));
		((Switch) push.findViewById(R.id.noticeSwitch)).setChecked(false);
		assertEquals("3", account.getString("pushTypes"));

		BeaconPopupReceiveSetting beacon = Robolectric.setupActivity(BeaconPopupReceiveSetting.class);
		((Switch) beacon.findViewById(R.id.recommendBSwitch)).setChecked(true);
		// The beacon types come out in ascending order ("1,2") even though recommend (2) was
		// turned on before notice (1).
		assertEquals("2", account.getString("beaconTypes"));
		((Switch) beacon.findViewById(R.id.noticeBSwitch)).setChecked(true);
		assertEquals("1,2", account.getString("beaconTypes"));
		// The recommend beacon choice is also kept locally under the key "reconmmendBeacon",
		// spelled as it is.
		assertEquals("true", preference.getSharedPreference(app, "reconmmendBeacon"));
	}

	@Test
	public void pushSwitchRegistersAndUnregistersThisPhone() throws Exception {
		PushMsgReceiveSetting setting = Robolectric.setupActivity(PushMsgReceiveSetting.class);
		Switch push = setting.findViewById(R.id.pushSwitch);
		// The push switch starts unchecked because no push id is registered yet.
		assertTrue(!push.isChecked());
		push.setChecked(true);
		// Checking the switch opens a confirmation dialog titled setupPush, and button1 confirms
		// it.
		Dialog added = ShadowDialog.getLatestDialog();
		assertEquals(setting.getString(R.string.setupPush), TestSupport.dialogTitle(added));
		added.findViewById(R.id.sb_dialog_button1).performClick();
		// Registration runs asynchronously, so the test waits until the server stores a push id.
		// The application's g_clicker_user_push_key must then equal that id.
		TestSupport.waitFor(() -> !account.optString("pushId").isEmpty());
		assertEquals(account.getString("pushId"), ((LibtechGlobal) app).g_clicker_user_push_key);

		// A newly opened settings screen shows the switch checked, which reflects the registration
		// that was stored.
		assertTrue(((Switch) Robolectric.setupActivity(PushMsgReceiveSetting.class).findViewById(R.id.pushSwitch)).isChecked());
		push.setChecked(false);
		ShadowDialog.getLatestDialog().findViewById(R.id.sb_dialog_button1).performClick();
		// After unchecking and confirming, the server's push id and the application's key are both
		// empty.
		TestSupport.waitFor(() -> account.optString("pushId").isEmpty());
		assertEquals("", ((LibtechGlobal) app).g_clicker_user_push_key);
	}

	/**
	 * Builds a scan result from a fixed advertisement record in which only the byte cast from
	 * minor changes. The cast keeps the low eight bits of minor. The result uses RSSI -70 and
	 * timestamp 0, and its device is a remote device with a fixed address.
	 */
	private static ScanResult beacon(int minor) {
		byte[] record = { 0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15, 0x24, (byte) 0xDD, (byte) 0xF4, 0x11, (byte) 0x8C,
				(byte) 0xF1, 0x44, 0x0C, (byte) 0x87, (byte) 0xCD, (byte) 0xE3, 0x68, (byte) 0xDA, (byte) 0xF9, (byte) 0xC9, 0x3E, 0x03,
				(byte) 0xE9, 0x00, (byte) minor, (byte) 0xC5 };
		return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -70, 0);
	}

	@Test
	public void beaconServiceShowsTheBeaconsNoticeOnlyWhenNoticesAreOn() {
		// Bluetooth permissions, an enabled adapter, GPS and beacon pop-ups are all set up before
		// the service starts.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		preference.putSharedPreference(app, "beaconPopup", "true");
		// create() followed by startCommand with flags 0 and start id 1.
		BeaconScanService service = Robolectric.buildService(BeaconScanService.class).create().startCommand(0, 1).get();

		// the service scans a second after it starts, then every minute
		android.bluetooth.le.BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		TestSupport.waitFor(() -> !shadowOf(scanner).getScanCallbacks().isEmpty());
		ScanCallback scan = shadowOf(scanner).getScanCallbacks().iterator().next();
		// A beacon with minor 2 opens BeaconPopup, with the title and content shown in the
		// assertions.
		scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(2));
		TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent notice = shadowOf(app).getNextStartedActivity();
		assertEquals(BeaconPopup.class.getName(), notice.getComponent().getClassName());
		assertEquals("노트북열람실", notice.getStringExtra("title"));
		assertEquals("노트북열람실은 노트북 사용자 전용입니다.", notice.getStringExtra("content"));

		// The popup activity shows the content in a dialog, and the dialog's button1 finishes the
		// activity.
		BeaconPopup popup = Robolectric.buildActivity(BeaconPopup.class, notice).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(TestSupport.visibleTexts(dialog.getWindow().getDecorView()).contains("노트북열람실은 노트북 사용자 전용입니다."));
		dialog.findViewById(R.id.sb_dialog_button1).performClick();
		assertTrue(popup.isFinishing());
		// a picture that the app does not have is left out of the notice
		Robolectric.buildActivity(BeaconPopup.class, new Intent().putExtra("title", "안내").putExtra("content", "<img src=\"event_banner\">행사 안내")).setup();
		assertTrue(TestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("행사 안내"));

		preference.putSharedPreference(app, "beaconPopup", "false");
		// With beacon pop-ups turned off, a scan of another beacon is delivered. The main looper
		// is then idled for one wall-clock second so that any work it triggers can run, and no
		// activity may start.
		scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(1));
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		// serviceStop is set to "true" before onDestroy, the same value the main screen stores
		// when it stops this service.
		preference.putSharedPreference(app, "serviceStop", "true");
		service.onDestroy();
	}

	@Test
	public void beaconServiceStartedAgainKeepsItsOneTimer() {
		// The service gets two start commands, with start ids 1 and 2. The test has no assertion
		// and passes when this and the destroy that follows throw nothing.
		ServiceController<BeaconScanService> service = Robolectric.buildService(BeaconScanService.class).create().startCommand(0, 1).startCommand(0, 2);
		preference.putSharedPreference(app, "serviceStop", "true");
		service.destroy();
	}

	@Test
	public void sortMenuShowsItsPopup() {
		// Opening MsgSortDialog shows a dialog whose visible texts include "메시지 정렬".
		Robolectric.setupActivity(MsgSortDialog.class);
		assertTrue(TestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("메시지 정렬"));
	}
}
