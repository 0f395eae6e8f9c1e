package kr.ac.talvimex.kaist;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Reads what the app shows: visible texts and the text of its own toasts. */
public class TestSupport {
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** Runs the main thread's work until the condition holds: the app's requests run on other threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next dialog that the app shows. */
	public static Dialog nextDialog() {
		final Dialog before = ShadowDialog.getLatestDialog();
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	public static String dialogTitle(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.sb_dialog_title_text)).getText().toString();
	}

	/** Signs the first account of stubs/data.json in as the login screens store it. */
	public static void signIn() {
		new LCCommon().LocalFileSave(org.robolectric.Robolectric.buildActivity(LoginPage.class).get(), "20231234", "lib1234!", "김도서",
				"01012345678", "CS", "전산학부", "학부생", "1", "1", "재학", "N", "kaist0001");
		new LoginDBAdapter(org.robolectric.RuntimeEnvironment.getApplication()).InsertLoginData("20231234", "lib1234!");
	}

	/** The phone's own number, which the app reads as the phone's key. */
	public static void phoneNumber(String number) {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_PHONE_NUMBERS);
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setLine1Number(number);
	}

	/** The phone has no network connection. */
	public static void networkOff() {
		shadowOf((android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
						android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
	}

	public static String latestToast() {
		if (ShadowToast.getLatestToast() == null) return "";
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.strtoast)).getText().toString();
	}
}
