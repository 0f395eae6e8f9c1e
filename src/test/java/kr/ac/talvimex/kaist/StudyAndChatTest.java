/*
 * Checks the web-backed screens (study rooms, member pages, gate, chat) against the stub servers,
 * mostly by reading the last URL each WebView loaded and the activity each screen starts next.
 * setUp starts the servers and sets the phone's line number, which the study room page sends as
 * its Guid parameter. Most tests call TestSupport.signIn first, so that the account's id and
 * password appear in the expected URLs. The chat test calls the WebViewClient, WebChromeClient and
 * the JavaScript bridge directly to cover link routing, file picking and exit. The last tests
 * cover a signed-out chat and key presses other than back.
 */
package kr.ac.talvimex.kaist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LibraryServers;

@RunWith(RobolectricTestRunner.class)
public class StudyAndChatTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Base address that every expected page URL below starts with.
	 */
	static final String CLICKER = "http://app.univ.example";

	@Before
	public void setUp() throws Exception {
		LibraryServers.start();
		// This number reappears as Guid=01012345678 in the study room URL.
		TestSupport.phoneNumber("01012345678");
	}

	/**
	 * Returns the URL last handed to the given WebView, as recorded by its shadow.
	 */
	private static String loaded(Activity activity, int webview) {
		return shadowOf((WebView) activity.findViewById(webview)).getLastLoadedUrl();
	}

	/**
	 * Used for screens that read extras, since setupActivity cannot pass an intent.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void studyRoomListOpensTheReservationPage() {
		TestSupport.signIn();
		StudyRoomList list = Robolectric.setupActivity(StudyRoomList.class);
		ListView rooms = list.findViewById(R.id.Listview);
		// The room list arrives from a request on another thread, so the adapter appears only
		// after it is set.
		TestSupport.waitFor(() -> rooms.getAdapter() != null);
		// The stub data holds two study rooms.
		assertEquals(2, rooms.getAdapter().getCount());
		android.view.View first = rooms.getAdapter().getView(0, null, rooms);
		assertEquals("그룹스터디룸 A", ((TextView) first.findViewById(R.id.listname)).getText().toString());

		// Clicking the first row must start StudyRoomWebview with that room's id, SR01.
		rooms.performItemClick(first, 0, 0);
		Intent page = shadowOf(list).getNextStartedActivity();
		assertEquals("SR01", page.getStringExtra("id"));
		StudyRoomWebview study = open(StudyRoomWebview.class, page);
		// Guid comes from setUp, and UserId and UserPass come from signIn. The password is
		// percent-encoded, so lib1234! becomes lib1234%21.
		assertEquals(CLICKER + "/Clicker/UserpublicobjectsActionMobile?Guid=01012345678&spacesection=20180219171004410"
				+ "&UserId=20231234&UserPass=lib1234%21", loaded(study, R.id.study_webview));

		WebView web = study.findViewById(R.id.study_webview);
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
		// A one-element array lets the lambda hand out the JsResult that the alert dialog
		// confirms.
		JsResult[] alerted = new JsResult[1];
		shadowOf(web).getWebChromeClient().onJsAlert(web, "", "예약되었습니다.", new JsResult(result -> alerted[0] = result));
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		// Runs the queued main-thread work so the dialog's confirmation reaches the JsResult
		// listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alerted[0].getResult());
		// tel: links are taken over by the app and turned into an ACTION_DIAL intent.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0423500000"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(study).getNextStartedActivity().getAction());

		// a line number shorter than a mobile number is no phone key: the device's id stands in
		TestSupport.phoneNumber("4235000");
		// Only the spacesection part is checked here, because Guid no longer comes from the line
		// number.
		assertTrue(loaded(open(StudyRoomWebview.class, page), R.id.study_webview).contains("&spacesection=20180219171004410"));

		// The language is read from shared preferences when the list is built, so a new list shows
		// the English room name.
		new SharedPreference().putSharedPreference(app, "languageType", "en");
		StudyRoomList english = Robolectric.setupActivity(StudyRoomList.class);
		ListView englishRooms = english.findViewById(R.id.Listview);
		TestSupport.waitFor(() -> englishRooms.getAdapter() != null);
		assertEquals("Group Study Room A",
				((TextView) englishRooms.getAdapter().getView(0, null, englishRooms).findViewById(R.id.listname)).getText().toString());
	}

	@Test
	public void memberPagesCarryTheAccountAndTheLanguage() {
		TestSupport.signIn();
		// The userId and userpass suffix shared by both chat URLs.
		String credentials = "20231234&userpass=lib1234%21";
		// Korean-mode URLs. English mode appends &Eng=true to each one while culture=ko-KR stays,
		// for example …&UserPass=lib1234%21&Eng=true.
		String[] korean = {
				CLICKER + "/Clicker/myclickermobile?devicename=android&culture=ko-KR&UserId=20231234&UserPass=lib1234%21",
				CLICKER + "/Clicker/WiseGateOpen?userid=20231234&userpass=lib1234%21",
				CLICKER + "/Clicker/ClickerChatting/create/dummy?userId=" + credentials,
				CLICKER + "/Clicker/ClickerChatting/detail/C77?userId=" + credentials };
		for (String language : new String[] { "kr", "en" }) {
			new SharedPreference().putSharedPreference(app, "languageType", language);
			String eng = language.equals("en") ? "&Eng=true" : "";
			MyClickerWebview myClicker = Robolectric.setupActivity(MyClickerWebview.class);
			assertEquals(korean[0] + eng, loaded(myClicker, R.id.librarywebview));
			assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE,
					((WebView) myClicker.findViewById(R.id.librarywebview)).getSettings().getMixedContentMode());
			assertEquals(korean[1] + eng, loaded(Robolectric.setupActivity(GateManagement.class), R.id.clicker_webview));
			assertEquals(korean[2] + eng, loaded(Robolectric.setupActivity(QnAChatBot.class), R.id.qnaWebview));
			// The chatCode extra becomes the last path segment, so C77 gives detail/C77.
			assertEquals(korean[3] + eng, loaded(open(Chatting.class, new Intent().putExtra("chatCode", "C77")), R.id.chat_webview));
		}
	}

	@Test
	public void gateReloadsItsPageAndGoesHome() {
		TestSupport.signIn();
		GateManagement gate = Robolectric.setupActivity(GateManagement.class);
		String page = loaded(gate, R.id.clicker_webview);
		// The refresh button must reload exactly the page first loaded.
		gate.findViewById(R.id.btnresearch).performClick();
		assertEquals(page, loaded(gate, R.id.clicker_webview));
		gate.findViewById(R.id.homeBtn).performClick();
		assertEquals(ClickerMain.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chatHandlesItsLinksFilesAndExit() throws Exception {
		TestSupport.signIn();
		QnAChatBot chat = Robolectric.setupActivity(QnAChatBot.class);
		WebView web = chat.findViewById(R.id.qnaWebview);

		// Links under LibtechUpload open the image viewer with the image address, without loading
		// in the WebView.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CLICKER + "/LibtechUpload/chat/5.jpg");
		Intent image = shadowOf(chat).getNextStartedActivity();
		assertEquals(new LCCommon().TypeChattingImage, image.getStringExtra("searchpoint"));
		assertEquals(CLICKER + "/LibtechUpload/chat/5.jpg", image.getStringExtra("imgUrl"));
		// Chat room links stay inside the same WebView and start no activity.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CLICKER + "/Clicker/ClickerChatting/room/3");
		assertEquals(CLICKER + "/Clicker/ClickerChatting/room/3", loaded(chat, R.id.qnaWebview));
		assertNull(shadowOf(chat).getNextStartedActivity());
		// A link outside the app's address is handed to another activity as intent data.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/guide");
		assertEquals("https://www.example.org/guide", shadowOf(chat).getNextStartedActivity().getDataString());

		// Holds the array the page's upload callback receives, one entry per picked file.
		Uri[][] chosen = new Uri[1][];
		ValueCallback<Uri[]> upload = uris -> chosen[0] = uris;
		Uri one = Uri.parse("content://media/1"), two = Uri.parse("content://media/2");
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, upload, null);
		Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// A single pick comes back through the result's data and gives a one-element array.
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));
		assertEquals(1, chosen[0].length);

		shadowOf(web).getWebChromeClient().onShowFileChooser(web, upload, null);
		// A multiple pick comes back as ClipData. Both items are passed on in order, so the second
		// Uri sits at index 1.
		ClipData clip = ClipData.newRawUri("", one);
		clip.addItem(new ClipData.Item(two));
		Intent several = new Intent();
		several.setClipData(clip);
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);
		assertEquals(two, chosen[0][1]);

		shadowOf(web).getWebChromeClient().onShowFileChooser(web, upload, null);
		// A result without data shows the no-file toast.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("선택한 파일이 없습니다.", TestSupport.latestToast());

		// The bridge is registered under the name HybridApp. setAccessible lets reflection call
		// ExitView even when the bridge's class is not public.
		Object bridge = shadowOf(web).getJavascriptInterface("HybridApp");
		java.lang.reflect.Method exit = bridge.getClass().getMethod("ExitView", String.class);
		exit.setAccessible(true);
		exit.invoke(bridge, "");
		// Runs whatever ExitView posted to the main thread before the started activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ClickerMain.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		assertTrue(chat.isFinishing());
	}

	@Test
	public void chatAsksToSignInWhenSignedOut() {
		// No signIn here, so the stored user is empty when the chat opens.
		ActivityController<QnAChatBot> controller = Robolectric.buildActivity(QnAChatBot.class).setup();
		QnAChatBot chat = controller.get();
		assertEquals(chat.getString(R.string.relogin), TestSupport.latestToast());
		assertEquals(ClickerMain.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Drives the rest of the lifecycle after the back press, then checks that the screen is
		// finishing.
		controller.pause().stop().destroy();
		assertTrue(chat.isFinishing());
	}

	@Test
	public void keysOtherThanBackLeaveEachScreenOpen() {
		TestSupport.signIn();
		// ClickerWebview needs both the searchpoint and id extras to build its page.
		Activity[] screens = { open(ClickerWebview.class, new Intent().putExtra("searchpoint", "1").putExtra("id", "RR01")),
				Robolectric.setupActivity(MySeatInfomationWebview.class), open(StudyRoomWebview.class, new Intent()),
				Robolectric.setupActivity(GateManagement.class), Robolectric.setupActivity(MyClickerWebview.class),
				Robolectric.setupActivity(QnAChatBot.class), Robolectric.setupActivity(LoginPage.class) };
		for (Activity screen : screens) {
			// Each screen is pressed twice, so a handler that only acts on a second press, like
			// LoginPage's back handling, would also be caught.
			for (int press = 0; press < 2; press++) {
				screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			}
			// The class name is the failure message, so a failing screen names itself.
			assertNull(screen.getLocalClassName(), shadowOf(screen).getNextStartedActivity());
			assertFalse(screen.getLocalClassName(), screen.isFinishing());
		}
	}

	@Test
	public void blankTabOpensNothingWithoutAQuestionPoint() {
		// With no extras, BlankActivity starts nothing.
		assertNull(shadowOf(Robolectric.setupActivity(BlankActivity.class)).getNextStartedActivity());
	}
}
