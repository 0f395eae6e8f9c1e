/*
 * Tests for the first-run permission guide, FirstPermissionPopup. It shows a guide dialog, and the
 * dialog's OK button either goes straight to the login page, when the permissions are already
 * granted, or leads to a permission request whose refusal closes the guide with a toast.
 */
package kr.ac.talvimex.kaist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionGuideTest {
	/**
	 * Opens the guide, checks that the guide title is among the dialog's visible texts and presses
	 * OK. It returns the activity so the caller can check what followed the press.
	 */
	private FirstPermissionPopup openGuide() {
		FirstPermissionPopup guide = Robolectric.setupActivity(FirstPermissionPopup.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(TestSupport.visibleTexts(dialog.getWindow().getDecorView()).contains(guide.getString(R.string.guideTitle)));
		dialog.findViewById(R.id.okTextview).performClick();
		return guide;
	}

	@Test
	public void grantedPermissionsLeadToTheLoginPage() {
		// Both permissions are granted before the guide opens, so OK leads straight to LoginPage
		// without any request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS,
				Manifest.permission.ACCESS_FINE_LOCATION);
		FirstPermissionPopup guide = openGuide();

		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(LoginPage.class.getName(), next.getComponent().getClassName());
		assertTrue(guide.isFinishing());
		LoginPage login = Robolectric.buildActivity(LoginPage.class, next).setup().get();
		// The login page shows both the SSO button and the library login button.
		assertTrue(login.findViewById(R.id.ssoLoginBtn).isShown());
		assertTrue(login.findViewById(R.id.libLoginBtn).isShown());
	}

	@Test
	public void refusedPermissionsCloseTheGuideWithAToast() {
		FirstPermissionPopup guide = openGuide();
		// With nothing granted, OK triggers a permission request whose first entry is
		// READ_PHONE_NUMBERS.
		String[] asked = shadowOf(guide).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_PHONE_NUMBERS, asked[0]);

		// Answers request code 1000 with both results denied, which shows the refusal toast and
		// finishes the guide.
		guide.onRequestPermissionsResult(1000, asked, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertEquals("필수 권한을 허용하지 않았습니다.", TestSupport.latestToast());
		assertTrue(guide.isFinishing());
	}
}
