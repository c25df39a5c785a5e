// Stand-in for the Android support library's ActionBar: wraps the framework action bar that the
// activity's toolbar provides.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public int getHeight() {
		return actionBar.getHeight();
	}
}
