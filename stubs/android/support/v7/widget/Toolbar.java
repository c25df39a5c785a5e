// Stand-in for the Android support library's Toolbar: the framework's own toolbar under the
// support name, so the layouts and activities can use it as their action bar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
