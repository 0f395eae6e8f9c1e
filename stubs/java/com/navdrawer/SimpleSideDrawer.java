/*
 * Stand-in for the side drawer library com.navdrawer (not published in any registry): only the members
 * that the app calls. The drawer's layout is inflated into the activity's window beside its content,
 * hidden until it is toggled, so that the activity finds the drawer's views and keeps them when it sets
 * its content later.
 */
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer {
	private final Activity activity;
	private View rightBehind;

	public SimpleSideDrawer(Activity activity) {
		this.activity = activity;
	}

	public void setRightBehindContentView(int layout) {
		ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
		rightBehind = activity.getLayoutInflater().inflate(layout, window, false);
		rightBehind.setVisibility(View.GONE);
		window.addView(rightBehind, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
	}

	public void toggleRightDrawer() {
		rightBehind.setVisibility(rightBehind.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		rightBehind.bringToFront();
	}
}
