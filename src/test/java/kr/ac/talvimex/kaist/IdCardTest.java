/*
 * Robolectric tests of the mobile ID card screens. Before each test, setUp starts LibraryServers,
 * signs in and sets the phone number to 01012345678. card() opens NativeIDcard, checks that the
 * loading dialog is up, advances the main looper one second and waits for the dialog to close.
 * decodeQr reads a shown QR image back to text with ZXing. The tests cover showing and enlarging
 * the card, when the QR code refreshes, registering and cancelling a phone, and how loading
 * dialogs end on failure and across screens.
 */
package kr.ac.talvimex.kaist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LibraryServers;

@RunWith(RobolectricTestRunner.class)
public class IdCardTest {
	/**
	 * The first entry of the server's accounts; tests change its fields to set the server's
	 * answers and read them to see what the app changed.
	 */
	JSONObject account;

	@Before
	public void setUp() throws Exception {
		LibraryServers.start();
		account = LibraryServers.data().getJSONArray("accounts").getJSONObject(0);
		TestSupport.signIn();
		TestSupport.phoneNumber("01012345678");
	}

	private NativeIDcard card() {
		NativeIDcard card = Robolectric.setupActivity(NativeIDcard.class);
		assertTrue(CDialog.isShowingDialog());
		// Advancing the looper's clock one second lets work posted with a delay run before waiting
		// for the dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.waitFor(() -> !CDialog.isShowingDialog());
		return card;
	}

	static String decodeQr(ImageView view) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Copies the bitmap into an ARGB int array, the input RGBLuminanceSource takes;
		// HybridBinarizer then turns it black and white for QRCodeReader.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}

	@Test
	public void registeredPhoneShowsTheCardAndItsQrCodeEnlarged() throws Exception {
		NativeIDcard card = card();
		assertEquals(View.VISIBLE, card.findViewById(R.id.idcardLayout).getVisibility());
		assertEquals("김도서", ((TextView) card.findViewById(R.id.nameTxt)).getText().toString());
		assertEquals("20231234", ((TextView) card.findViewById(R.id.idTxt)).getText().toString());
		assertEquals("학부생", ((TextView) card.findViewById(R.id.levelTxt)).getText().toString());
		// The card's QR code encodes Q2023123400 for this account.
		assertEquals("Q2023123400", decodeQr(card.findViewById(R.id.qrImg)));

		card.findViewById(R.id.qrImg).performClick();
		// Starts ImageZoom with the intent the QR tap produced, so its barcodeID extra comes from
		// the card screen.
		ImageZoom zoom = Robolectric.buildActivity(ImageZoom.class, shadowOf(card).getNextStartedActivity()).setup().get();
		ImageView large = zoom.findViewById(R.id.zoomImg);
		// ImageZoom draws at 600 pixels wide, and the enlarged image decodes to the same text.
		assertEquals(600, ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth());
		assertEquals("Q2023123400", decodeQr(large));
	}

	@Test
	public void qrCodeRefreshesOnlyWhileTheCardIsShown() throws Exception {
		ActivityController<NativeIDcard> screen = Robolectric.buildActivity(NativeIDcard.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.waitFor(() -> !CDialog.isShowingDialog());
		ImageView qr = screen.get().findViewById(R.id.qrImg);
		Drawable shown = qr.getDrawable();
		// While paused, six minutes pass with the same drawable, so no refresh happens off screen.
		screen.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertSame(shown, qr.getDrawable());

		// Resuming redraws the image, and another redraw follows within five more minutes.
		screen.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.waitFor(() -> qr.getDrawable() != shown);
		Drawable again = qr.getDrawable();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertNotSame(again, qr.getDrawable());
	}

	@Test
	public void registrationScreenEndsItsLoadingWhenTheAnswerFails() throws Exception {
		// With a changed password the server finds no user; the screen toasts notFindUser,
		// finishes and leaves no loading dialog open.
		account.put("password", "changed!");
		AppRequestCancleManage unknown = Robolectric.setupActivity(AppRequestCancleManage.class);
		TestSupport.waitFor(unknown::isFinishing);
		assertEquals(unknown.getString(R.string.notFindUser), TestSupport.latestToast());
		assertFalse(CDialog.isShowingDialog());

		// An unreadable accounts value makes the reply fail; the screen shows networkConnNotGood
		// and still closes the dialog.
		LibraryServers.data().put("accounts", "unreadable");
		AppRequestCancleManage failed = Robolectric.setupActivity(AppRequestCancleManage.class);
		TestSupport.waitFor(failed::isFinishing);
		assertEquals(failed.getString(R.string.networkConnNotGood), TestSupport.latestToast());
		assertFalse(CDialog.isShowingDialog());
	}

	@Test
	public void loadingCancelledOnOneScreenIsNotShownOnTheNext() {
		NativeIDcard card = Robolectric.setupActivity(NativeIDcard.class);
		Dialog cancelled = ShadowDialog.getLatestDialog();
		// Back press cancels the loading dialog; the next screen's latest dialog must be a
		// different object.
		cancelled.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		card.finish();
		Robolectric.setupActivity(StudyRoomList.class);
		assertNotSame(cancelled, ShadowDialog.getLatestDialog());
	}

	@Test
	public void anotherRegisteredPhoneLeadsBackToTheMainScreen() throws Exception {
		// A phone key other than this phone's number brings the notRegisterPhone toast, a return
		// to ClickerMain and a hidden card.
		account.put("phoneKey", "01099990000");
		NativeIDcard card = card();
		assertEquals(card.getString(R.string.notRegisterPhone), TestSupport.latestToast());
		assertEquals(ClickerMain.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, card.findViewById(R.id.idcardLayout).getVisibility());
	}

	@Test
	public void unregisteredPhoneIsRegisteredOnlyWithTheAgreement() throws Exception {
		// An empty phone key sends the user to AppRequestCancleManage with a toast of the name
		// followed by requestRegisterApp.
		account.put("phoneKey", "");
		NativeIDcard card = card();
		assertEquals("김도서" + card.getString(R.string.requestRegisterApp), TestSupport.latestToast());
		Intent manage = shadowOf(card).getNextStartedActivity();
		assertEquals(AppRequestCancleManage.class.getName(), manage.getComponent().getClassName());

		AppRequestCancleManage request = Robolectric.buildActivity(AppRequestCancleManage.class, manage).setup().get();
		TestSupport.waitFor(() -> request.findViewById(R.id.sendBtn) != null);
		assertFalse(CDialog.isShowingDialog());
		// With the agreement box unchecked, the send button only shows agreeGuide and the server
		// key stays empty.
		request.findViewById(R.id.sendBtn).performClick();
		assertEquals(request.getString(R.string.agreeGuide), TestSupport.latestToast());
		assertEquals("", account.getString("phoneKey"));

		((CheckBox) request.findViewById(R.id.sendCheckBox)).setChecked(true);
		request.findViewById(R.id.sendBtn).performClick();
		assertEquals(request.getString(R.string.successRegister), TestSupport.latestToast());
		assertEquals("01012345678", account.getString("phoneKey"));
		// The number is also saved under UID in a form that GetSpongeDecryptString turns back into
		// 01012345678.
		assertEquals("01012345678", new LCCommon().GetSpongeDecryptString(new SharedPreference().getSharedPreference(request, "UID")));
		assertEquals(ClickerMain.class.getName(), shadowOf(request).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registeredPhoneCancelsItsRegistration() throws Exception {
		AppRequestCancleManage manage = Robolectric.setupActivity(AppRequestCancleManage.class);
		TestSupport.waitFor(() -> manage.findViewById(R.id.cancleBtn) != null);
		manage.findViewById(R.id.cancleBtn).performClick();
		// Waits for the applicationCancel1 toast, since the cancellation ends after the click
		// returns; then the server key is empty and the app returns to ClickerMain.
		TestSupport.waitFor(() -> TestSupport.latestToast().equals(manage.getString(R.string.applicationCancel1)));
		assertEquals("", account.getString("phoneKey"));
		assertEquals(ClickerMain.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
	}
}
