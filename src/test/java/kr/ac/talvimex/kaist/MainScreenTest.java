/*
 * Robolectric tests that drive the main screen, ClickerMain, through its footer tabs, side drawer,
 * home menu grid, start extras, a QR scan result, the language link and the beacon auto-connect
 * setting. Each test checks which activity an action starts or which tab becomes current. The tab
 * host sits on the application object rather than on the activity, so the current screen is read
 * from the current tab's content intent. Intents that one screen records as started are fed into
 * the next screen, so the assertions within a test depend on the order of its clicks.
 */
package kr.ac.talvimex.kaist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Used only to read the search-point type constant that a QR scan puts on the web page intent.
	 */
	final LCCommon LC = new LCCommon();

	/**
	 * Each call builds a new ClickerMain and runs it through setup(), which covers create, start
	 * and resume. All instances share one application and so one mainTabHost.
	 */
	private ClickerMain main(Intent intent) {
		return Robolectric.buildActivity(ClickerMain.class, intent).setup().get();
	}

	/** The activity that the current tab's content intent names. */
	private static String currentTabScreen(ClickerMain main) {
		// The cast requires the test application to be a LibtechGlobal, which is where the tab
		// host is kept.
		TabHost tabs = ((LibtechGlobal) main.getApplication()).mainTabHost;
		// Shadow.extract gives access to the content intent stored in the tab spec, and that
		// intent's component class names the screen shown in the tab.
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs).getCurrentTabSpec());
		return spec.getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void footerAndDrawerSwitchTabs() {
		TestSupport.signIn();
		ClickerMain main = main(new Intent());
		// With an empty start intent, the first tab hosts BlankActivity.
		assertEquals(BlankActivity.class.getName(), currentTabScreen(main));
		main.findViewById(R.id.txtMainTab22).performClick();
		assertEquals(StudyRoomList.class.getName(), currentTabScreen(main));
		// Switching to a footer tab also hides the home menu grid.
		assertEquals(View.GONE, main.findViewById(R.id.clickerMainView).getVisibility());

		// The drawer shows the member's name here only because signIn ran before the activity was
		// built.
		main.findViewById(R.id.listSideBtn).performClick();
		assertEquals("김도서 님", ((TextView) main.findViewById(R.id.loginText)).getText().toString());
		main.findViewById(R.id.seatLink).performClick();
		assertEquals(FacilityReservation.class.getName(), currentTabScreen(main));
		// After a drawer link is picked, the layout holding the login text is GONE.
		assertEquals(View.GONE, ((View) main.findViewById(R.id.loginText).getParent()).getVisibility());
	}

	@Test
	public void drawerLinkWhileSignedOutLogsOut() {
		// The test does not sign in, so a drawer link that needs a member shows the relogin toast
		// and starts LoginPage.
		ClickerMain main = main(new Intent());
		main.findViewById(R.id.listSideBtn).performClick();
		main.findViewById(R.id.myclickerLink).performClick();
		assertEquals(main.getString(R.string.relogin), TestSupport.latestToast());
		assertEquals(LoginPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeMenuOpensTheBookListWithItsCode() {
		ClickerMain main = main(new Intent());
		GridView menu = main.findViewById(R.id.clickerMainView);
		// Position 0 is the new-books item, and getView with a null convertView inflates a fresh
		// row to read its title.
		View newBooks = menu.getAdapter().getView(0, null, menu);
		assertEquals(main.getString(R.string.newbook), ((TextView) newBooks.findViewById(R.id.grid_item_title)).getText().toString());
		// The item click passes position 0 and id 0, and the started intent carries that item's
		// code "7".
		menu.performItemClick(newBooks, 0, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(GetBookInformation.class.getName(), next.getComponent().getClassName());
		assertEquals("7", next.getStringExtra("code"));
	}

	@Test
	public void extrasFromOtherScreensPickTheirTab() {
		// A setupTab extra of "3" selects the tab hosting FacilityReservation.
		assertEquals(FacilityReservation.class.getName(), currentTabScreen(main(new Intent().putExtra("setupTab", "3"))));

		// The call extra does not open the chat bot directly. The current tab keeps an intent
		// that, given to BlankActivity, makes BlankActivity start QnAChatBot.
		ClickerMain qna = main(new Intent().putExtra("call", "qnachatbot"));
		Intent qnaTab = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(((LibtechGlobal) qna.getApplication()).mainTabHost)
				.getCurrentTabSpec())).getContentAsIntent();
		Activity blank = Robolectric.buildActivity(BlankActivity.class, qnaTab).setup().get();
		assertEquals(QnAChatBot.class.getName(), shadowOf(blank).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scannedQrCodeReachesTheQrPageAddress() {
		TestSupport.signIn();
		// Registers a scanner activity for the zxing SCAN action so that the package manager
		// resolves the intent ScanQR asks for.
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, scanner);

		ScanQR scanQR = Robolectric.setupActivity(ScanQR.class);
		// This is the request ScanQR started for a result. Sending RESULT_OK with SCAN_RESULT
		// "BK0042" back to it simulates a finished scan.
		Intent asked = shadowOf(scanQR).getNextStartedActivityForResult().intent;
		shadowOf(scanQR).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "BK0042").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		// After the result, ScanQR finishes and starts the main screen. The main screen then
		// starts the web page intent that is read next.
		assertTrue(scanQR.isFinishing());

		ClickerMain main = main(shadowOf(scanQR).getNextStartedActivity());
		Intent page = shadowOf(main).getNextStartedActivity();
		// The web page loads an address with the scanned code in its path, and the signed-in
		// member's id and password are URL-encoded at its end.
		assertEquals(LC.TypeReadingQrcode, page.getStringExtra("searchpoint"));
		ClickerWebview web = Robolectric.buildActivity(ClickerWebview.class, page).setup().get();
		String url = shadowOf((WebView) web.findViewById(R.id.clicker_webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://app.univ.example/Rfid/SearchQR/BK0042?devicename=android&"));
		assertTrue(url, url.endsWith("&userId=20231234&userpass=lib1234%21"));
	}

	@Test
	public void englishLinkReopensTheMainScreenInEnglish() {
		ClickerMain main = main(new Intent());
		// The English link shows a toast, finishes this instance and starts a new one. That new
		// instance is built from the recorded intent and shows English grid titles.
		main.findViewById(R.id.changeEngTxt).performClick();
		assertEquals("Changed to English.", TestSupport.latestToast());
		assertTrue(main.isFinishing());
		ClickerMain english = main(shadowOf(main).getNextStartedActivity());
		GridView menu = english.findViewById(R.id.clickerMainView);
		assertEquals("New books", ((TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.grid_item_title)).getText().toString());
		// Grid position 10 is the seat-extension item, the same one ReadingRoomTest clicks.
		assertEquals("Extend seat", ((TextView) menu.getAdapter().getView(10, null, menu).findViewById(R.id.grid_item_title)).getText().toString());
	}

	@Test
	public void beaconServiceFollowsTheAutoConnectSetting() {
		SharedPreference preference = new SharedPreference();
		// The setting is stored before the activity is created, which is when the main screen
		// starts BeaconScanService.
		preference.putSharedPreference(RuntimeEnvironment.getApplication(), "bluetoothAutoConn", "true");
		main(new Intent());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BeaconScanService.class.getName(), started.getComponent().getClassName());
		// Creating the service from the intent it was started with makes it post its foreground
		// notification, which uses channel "channel-02".
		Notification foreground = shadowOf(Robolectric.buildService(BeaconScanService.class, started).create().get()).getLastForegroundNotification();
		assertEquals("channel-02", foreground.getChannelId());

		// With the setting at "false", a new main screen stops the service and stores serviceStop
		// as "true".
		preference.putSharedPreference(RuntimeEnvironment.getApplication(), "bluetoothAutoConn", "false");
		main(new Intent());
		assertEquals(BeaconScanService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals("true", preference.getSharedPreference(RuntimeEnvironment.getApplication(), "serviceStop"));
	}
}
