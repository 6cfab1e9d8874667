/*
 * Stand-in for the support library's ActionBarActivity (not served by the registries here):
 * a plain Activity whose support action bar wraps the platform action bar.
 */
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

	public ActionBar getSupportActionBar() {
		android.app.ActionBar actionBar = getActionBar();
		return actionBar == null ? null : new ActionBar(actionBar);
	}
}
