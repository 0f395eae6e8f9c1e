/*
 * Drives the library sign-in screens against the local stub servers from LibraryServers. It checks
 * what each sign-in leaves behind: the stored user fields, the login database, the stub server's
 * account data and the next started activity. submit fills in and sends the login form.
 * TestSupport.nextDialog and waitFor then wait for the push dialog and for server changes made on
 * background threads. serverPushId reads an account's pushId from the stub data, so the push tests
 * compare the app's key with what the server holds. Other tests cover the portal redirect, drawer
 * logout, the language switch and NFC tag reads.
 */
package kr.ac.talvimex.kaist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.LibraryServers;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Reads and writes the stored user fields (GetUserRead, LocalFileSave) that the screens under
	 * test use.
	 */
	final LCCommon LC = new LCCommon();
	/**
	 * Cast to LibtechGlobal in the push tests to read or seed g_clicker_user_push_key.
	 */
	final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startServers() throws Exception {
		// Runs before every test, so the stub servers are up before any activity sends a request.
		LibraryServers.start();
	}

	/**
	 * Scans the accounts array for the first matching userid. It returns null when none matches,
	 * and the isEmpty calls in the waitFor lambdas then throw, which those lambdas turn into an
	 * AssertionError.
	 */
	static String serverPushId(String userid) throws Exception {
		JSONObject accounts = LibraryServers.data();
		for (int i = 0; i < accounts.getJSONArray("accounts").length(); i++) {
			JSONObject account = accounts.getJSONArray("accounts").getJSONObject(i);
			if (account.getString("userid").equals(userid)) return account.getString("pushId");
		}
		return null;
	}

	/**
	 * setupActivity creates, starts and resumes the screen before the fields are filled. The
	 * activity is returned so callers can read its toasts, dialogs and started activities.
	 */
	private KaistLibraryLogin submit(String id, String pw) {
		KaistLibraryLogin login = Robolectric.setupActivity(KaistLibraryLogin.class);
		((EditText) login.findViewById(R.id.editID)).setText(id);
		((EditText) login.findViewById(R.id.editPW)).setText(pw);
		login.findViewById(R.id.loginBtn).performClick();
		return login;
	}

	@Test
	public void libraryAccountSignInStoresTheAccountAndRegistersPush() throws Exception {
		// Accepting the push dialog (button1) must register a push id on the server, store the
		// account locally and open ClickerMain.
		KaistLibraryLogin login = submit("20231234", "lib1234!");
		Dialog push = TestSupport.nextDialog();
		assertEquals(login.getString(R.string.registerPush), TestSupport.dialogTitle(push));
		push.findViewById(R.id.sb_dialog_button1).performClick();

		// Registration finishes off the main thread, so this polls until the server holds a
		// non-empty pushId before comparing it with the app's key.
		TestSupport.waitFor(() -> {
			try {
				return !serverPushId("20231234").isEmpty();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(((LibtechGlobal) app).g_clicker_user_push_key, serverPushId("20231234"));
		assertEquals("20231234", LC.GetUserRead(login, "userid"));
		assertEquals("김도서", LC.GetUserRead(login, "username"));
		assertEquals("lib1234!", new LoginDBAdapter(login).SelectLoginData("l_user_pw"));
		assertEquals(ClickerMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusingPushUnregistersItAndStillOpensTheMainScreen() throws Exception {
		// Seeds the first account and the app with the same token, so that refusing has something
		// to remove on both sides.
		LibraryServers.data().getJSONArray("accounts").getJSONObject(0).put("pushId", "an-old-token");
		((LibtechGlobal) app).g_clicker_user_push_key = "an-old-token";
		KaistLibraryLogin login = submit("20231234", "lib1234!");
		// button3 is the refusing choice in the push dialog.
		TestSupport.nextDialog().findViewById(R.id.sb_dialog_button3).performClick();

		TestSupport.waitFor(() -> {
			try {
				return serverPushId("20231234").isEmpty();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// After refusal the app's key becomes the empty string, not null.
		assertEquals("", ((LibtechGlobal) app).g_clicker_user_push_key);
		assertEquals(ClickerMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() {
		// An empty ID or an empty password is caught with a toast before any request is made.
		KaistLibraryLogin login = submit("", "lib1234!");
		assertEquals(login.getString(R.string.requestId), TestSupport.latestToast());
		login = submit("20231234", "");
		assertEquals(login.getString(R.string.requestPw), TestSupport.latestToast());

		login = submit("20231234", "wrong");
		// A wrong password is only known after the server answers, so this waits for the server's
		// message toast. No userid is stored afterwards.
		TestSupport.waitFor(() -> TestSupport.latestToast().equals("아이디 또는 비밀번호가 맞지 않습니다."));
		assertEquals("", LC.GetUserRead(login, "userid"));
	}

	@Test
	public void portalSignInComesBackThroughTheReturnAddress() throws Exception {
		KaistSSoLoginNew sso = Robolectric.setupActivity(KaistSSoLoginNew.class);
		WebView web = sso.findViewById(R.id.clicker_webview);
		// The portal page that the WebView loaded carries the returnUrl query parameter used
		// below.
		String page = shadowOf(web).getLastLoadedUrl();

		// the browser posts the stand-in sign-in form, which sends it to the return address
		HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are turned off so the 302 response and its Location header stay readable.
		form.setInstanceFollowRedirects(false);
		form.setDoOutput(true);
		// returnUrl is itself an address, so it is encoded again before going into the form body.
		form.getOutputStream().write(("userid=20195678&password=seat5678&returnUrl="
				+ Uri.encode(Uri.parse(page).getQueryParameter("returnUrl"))).getBytes(StandardCharsets.UTF_8));
		assertEquals(302, form.getResponseCode());
		// A true result means the app takes over the return address instead of letting the WebView
		// load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, form.getHeaderField("Location")));

		TestSupport.nextDialog().findViewById(R.id.sb_dialog_button3).performClick();
		// The portal account yields a separate SSO id (userSsoId) next to the userid and password.
		assertEquals("20195678", LC.GetUserRead(sso, "userid"));
		assertEquals("kaist0002", LC.GetUserRead(sso, "userSsoId"));
		assertEquals("seat5678", LC.GetUserRead(sso, "userpassword"));
	}

	@Test
	public void logoutFromTheDrawerClearsTheAccount() {
		KaistLibraryLogin login = submit("20231234", "lib1234!");
		// Declines push so that sign-in ends without a registration request.
		TestSupport.nextDialog().findViewById(R.id.sb_dialog_button3).performClick();

		ClickerMain main = Robolectric.setupActivity(ClickerMain.class);
		main.findViewById(R.id.listSideBtn).performClick();
		// Logout must clear both the stored userid and the login database entry and return to
		// LoginPage.
		main.findViewById(R.id.logout).performClick();
		assertEquals(LoginPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", LC.GetUserRead(main, "userid"));
		assertEquals("", new LoginDBAdapter(main).SelectLoginData("l_user_id"));
	}

	@Test
	public void loginPageSwitchesLanguageAndLeavesOnASecondBack() {
		LoginPage page = Robolectric.setupActivity(LoginPage.class);
		page.findViewById(R.id.engModeTxt).performClick();
		assertEquals("en", new SharedPreference().getSharedPreference(page, "languageType"));
		// Switching language starts LoginPage again, so the English screen is rebuilt from that
		// started intent.
		LoginPage english = Robolectric.buildActivity(LoginPage.class, shadowOf(page).getNextStartedActivity()).setup().get();
		assertEquals("Portal sign-in", ((Button) english.findViewById(R.id.ssoLoginBtn)).getText().toString());

		// The first back press leaves the page open; only the second one finishes it.
		english.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(!english.isFinishing());
		english.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(english.isFinishing());
	}

	/**
	 * Builds an NDEF_DISCOVERED intent with a mock tag that has a three-byte id and no
	 * technologies.
	 */
	private Activity tagRead() {
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[] { 0x04, (byte) 0xA2, 0x1F }, new int[0], new Bundle[0], 0));
		return Robolectric.buildActivity(NfcTask.class, intent).setup().get();
	}

	@Test
	public void nfcTagAsksToSignInFirst() {
		// With no stored user, a tag read shows the possibleLoginUser toast and sends the user to
		// LoginPage.
		Activity task = tagRead();
		assertEquals(task.getString(R.string.possibleLoginUser), TestSupport.latestToast());
		assertEquals(LoginPage.class.getName(), shadowOf(task).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nfcTagOpensItsSeatPageWhenSignedIn() {
		// Saves only userid, password and name, which is enough for NfcTask to treat the user as
		// signed in.
		LC.LocalFileSave(Robolectric.setupActivity(LoginPage.class), "20231234", "lib1234!", "김도서", "", "", "", "", "", "", "", "", "");
		Intent page = shadowOf(tagRead()).getNextStartedActivity();
		assertEquals(ClickerWebview.class.getName(), page.getComponent().getClassName());
		assertEquals(LC.TypeReadingNFC, page.getStringExtra("searchpoint"));
		// The tag id bytes are expected as uppercase hex with no separators.
		assertEquals("04A21F", page.getStringExtra("nfctaguid"));
	}
}
