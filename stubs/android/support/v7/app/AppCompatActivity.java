// Stand-in for the Android support library's AppCompatActivity: a framework Activity whose
// support toolbar becomes the window's action bar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	public ActionBar getSupportActionBar() {
		// A new wrapper on each call; AppCompat returns the same one.
		return getActionBar() == null ? null : new ActionBar(getActionBar());
	}
}
