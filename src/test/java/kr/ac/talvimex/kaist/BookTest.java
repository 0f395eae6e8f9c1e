/*
 * Robolectric tests of the book screens, run against LibraryServers, which setUp starts: the four
 * GetBookInformation lists chosen by code, the recommended-book popup, and self lending by NFC.
 * Tests edit LibraryServers.data() before opening a screen to steer what it receives, and read it
 * afterwards to see what the app changed. The lending tests go through lend. lend signs in and
 * turns NFC on. It opens SelfBookLend, taps a BookTag tag, accepts the question and returns the
 * title of the dialog that follows.
 */
package kr.ac.talvimex.kaist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubserver.LibraryServers;

/**
 * BookTag takes the place of the NFC tag technology, so tag reads and AFI writes go to its
 * in-memory books and afi maps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookTag.class)
public class BookTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		LibraryServers.start();
	}

	private static GetBookInformation list(String code) {
		// Builds the list screen with code set as ClickerMain sets it for the book menu items.
		return Robolectric.buildActivity(GetBookInformation.class, new Intent().putExtra("code", code)).setup().get();
	}

	private static View row(GetBookInformation screen, int position) {
		ListView list = screen.findViewById(R.id.bookList);
		// Builds the row view straight from the adapter instead of relying on the ListView's own
		// layout.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void bookListsAndNoticesComeFromTheServer() throws Exception {
		// Code 7 gives the new-book list; its title and two rows come from the server data.
		GetBookInformation newBooks = list("7");
		assertEquals(newBooks.getString(R.string.newbook), text(newBooks.getWindow().getDecorView(), R.id.adminRoomTitle));
		assertEquals(2, ((ListView) newBooks.findViewById(R.id.bookList)).getAdapter().getCount());
		View first = row(newBooks, 0);
		assertEquals("데이터베이스 시스템", text(first, R.id.bookTitle));
		assertEquals("김정연", text(first, R.id.authorTxt));
		assertEquals("한빛아카데미", text(first, R.id.publisherTxt));
		assertEquals("2025", text(first, R.id.yearTxt));

		GetBookInformation best = list("8");
		// Code 8 lists 15 books, and its first row, which has no year, shows an empty year.
		assertEquals(15, ((ListView) best.findViewById(R.id.bookList)).getAdapter().getCount());
		assertEquals("", text(row(best, 0), R.id.yearTxt));
		assertEquals("코스모스", text(row(list("9"), 0), R.id.bookTitle));

		GetBookInformation notices = list("10");
		View notice = row(notices, 1);
		assertEquals("전자자료 접속 점검", text(notice, R.id.bookTitle));
		// Tapping a notice starts a view intent for that notice's page on the library server.
		notice.findViewById(R.id.bookInfoLayout).performClick();
		assertEquals("http://lib.univ.example/bbs/content/1_102", shadowOf(notices).getNextStartedActivity().getDataString());

		JSONArray books = LibraryServers.data().getJSONArray("books");
		// Counting down keeps a removal from skipping the next entry; with no MustReadBook entries
		// left, list 9 shows its no-data toast.
		for (int i = books.length() - 1; i >= 0; i--) {
			if (books.getJSONObject(i).getString("list").equals("MustReadBook")) books.remove(i);
		}
		list("9");
		assertEquals("필독도서 정보가 없습니다.", TestSupport.latestToast());
	}

	@Test
	public void recommendedBookShowsOneOfTheDepartmentsBooks() throws Exception {
		TestSupport.signIn();
		PopupRecommendBookInfoDialog popup = Robolectric.setupActivity(PopupRecommendBookInfoDialog.class);
		// Opening the popup records a visit carrying the signed-in id and type 11.
		JSONObject visit = LibraryServers.data().getJSONArray("popupVisits").getJSONObject(0);
		assertEquals("20231234", visit.getString("userid"));
		assertEquals("11", visit.getString("type"));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("추천도서", TestSupport.dialogTitle(dialog));
		String title = text(dialog.getWindow().getDecorView(), R.id.booktitle);
		// The book is picked from the department's books, so either of two titles may come up.
		assertTrue(title, Arrays.asList("알고리즘 문제 해결 전략", "컴퓨터 구조").contains(title));
		ImageView cover = dialog.findViewById(R.id.bookImg);
		// The book without a cover shows noimg; the other's cover loads in the background and is
		// awaited until its bitmap is 285 pixels tall.
		if (title.equals("컴퓨터 구조")) { // the one without a cover
			assertEquals(R.drawable.noimg, shadowOf(cover.getDrawable()).getCreatedFromResId());
		} else {
			TestSupport.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() == 285);
		}

		// The second button stores today's date as yyyyMMdd under StopRecommendBookToday and
		// closes the popup.
		dialog.findViewById(R.id.sb_dialog_button2).performClick();
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()),
				new SharedPreference().getSharedPreference(app, "StopRecommendBookToday"));
		assertTrue(popup.isFinishing());
	}

	@Test
	public void noRecommendedBookIsSaid() throws Exception {
		TestSupport.signIn();
		// An empty department list makes the popup toast that there is no recommended book.
		LibraryServers.data().put("departBooks", new JSONArray());
		Robolectric.setupActivity(PopupRecommendBookInfoDialog.class);
		assertEquals("추천도서 정보가 없습니다.", TestSupport.latestToast());
	}

	private String lend(byte[] uid, String registrationNumber) throws Exception {
		TestSupport.signIn();
		// NFC must exist as hardware, be listed as a system feature and be enabled before
		// SelfBookLend starts.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		SelfBookLend lending = Robolectric.setupActivity(SelfBookLend.class);
		// Opening the lending screen records a gate check for the signed-in user.
		assertEquals("20231234", LibraryServers.data().getJSONArray("gateChecks").getJSONObject(0).getString("userid"));

		// BookTag keys its entries by the uid; a null registration number adds none, so reading
		// this tag throws as if it were lost.
		shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(BookTag.tag(uid, registrationNumber));
		Dialog question = ShadowDialog.getLatestDialog();
		assertEquals(lending.getString(R.string.requestLend), TestSupport.dialogTitle(question));
		question.findViewById(R.id.sb_dialog_button1).performClick();
		// The dialog after the accepted question carries the outcome as its title.
		return TestSupport.dialogTitle(TestSupport.nextDialog());
	}

	/**
	 * Returns null when no libraryBooks entry has that regNo.
	 */
	private static JSONObject libraryBook(String registrationNumber) throws Exception {
		JSONArray books = LibraryServers.data().getJSONArray("libraryBooks");
		for (int i = 0; i < books.length(); i++) {
			if (books.getJSONObject(i).getString("regNo").equals(registrationNumber)) return books.getJSONObject(i);
		}
		return null;
	}

	@Test
	public void selfLendingLendsTheTaggedBook() throws Exception {
		byte[] uid = { (byte) 0xE0, 0x04, 0x01, 0x50, 0x11, 0x22, 0x33, 0x44 };
		// A successful loan marks the book as lent to the signed-in id and writes AFI 0xC2 to the
		// tag through the command BookTag records as an AFI write.
		assertEquals("대출되었습니다.", lend(uid, "EM123456"));
		assertEquals("20231234", libraryBook("EM123456").getString("loanedTo"));
		assertEquals(Byte.valueOf((byte) 0xC2), BookTag.afi.get(Arrays.toString(uid)));
	}

	@Test
	public void selfLendingRefusesABookOnLoan() throws Exception {
		// A book already lent to another id is refused and stays lent to that id.
		assertEquals("이미 대출 중인 도서입니다.", lend(new byte[] { (byte) 0xE0, 0x04, 0x01, 0x50, 0x55, 0x66, 0x77, 0x01 }, "EM777001"));
		assertEquals("20195678", libraryBook("EM777001").getString("loanedTo"));
	}

	@Test
	public void selfLendingSaysWhenTheLibrarySystemFails() throws Exception {
		LibraryServers.data().put("apiKeys", "unreadable"); // the key request then ends in a server error
		assertEquals("도서관 시스템에 연결하지 못했습니다.", lend(new byte[] { (byte) 0xE0, 0x04, 0x01, 0x50, 0x11, 0x22, 0x33, 0x44 }, "EM123456"));
		// After the failure the book stays unlent, which shows as an empty loanedTo.
		assertEquals("", libraryBook("EM123456").getString("loanedTo"));
	}

	@Test
	public void selfLendingAsksToTagAgainWhenTheTagIsLost() throws Exception {
		// No book is registered for this uid, so BookTag's transceive throws IOException and the
		// screen asks for another tap.
		assertEquals("NFC를 사용할 수 없습니다. 다시 태그해 주세요.", lend(new byte[] { (byte) 0xE0, 0x04, 0, 0, 0, 0, 0, 0x09 }, null));
	}
}
