/*
 * Starts LibraryServers and launches FirstPermissionPopup under Robolectric. It prints the
 * activity's class name and then each text TestSupport.visibleTexts finds on its window. It does
 * the same for every dialog shown so far.
 */
package kr.ac.talvimex.kaist;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LibraryServers;

/** The README's start: runs the launcher activity and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		LibraryServers.start();
		FirstPermissionPopup launcher = Robolectric.setupActivity(FirstPermissionPopup.class);
		System.out.println("== " + launcher.getClass().getSimpleName());
		for (String text : TestSupport.visibleTexts(launcher.getWindow().getDecorView())) System.out.println(text);
		// ShadowDialog keeps every dialog shown during the run, including ones the launcher opened
		// while starting.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			for (String text : TestSupport.visibleTexts(dialog.getWindow().getDecorView())) System.out.println(text);
		}
	}
}
