/*
 * Stand-in for the support library's ActionBar (not served by the registries here):
 * the setters the app calls, passed to the platform action bar.
 */
package android.support.v7.app;

import android.view.View;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar platformActionBar) {
		actionBar = platformActionBar;
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		actionBar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setCustomView(View view) {
		actionBar.setCustomView(view);
	}
}
