// Stand-in for the Android support library's DrawerLayout: a FrameLayout whose child laid out with
// gravity START is the drawer, shown over the content while open and hidden while closed.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {
	private final List<DrawerListener> listeners = new ArrayList<DrawerListener>();

	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffset);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);

		void onDrawerStateChanged(int newState);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findDrawer(Gravity.START).setVisibility(View.GONE);
	}

	public void addDrawerListener(DrawerListener listener) {
		listeners.add(listener);
	}

	private View findDrawer(int gravity) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
			if (Gravity.getAbsoluteGravity(childGravity, getLayoutDirection()) == Gravity.getAbsoluteGravity(gravity, getLayoutDirection())) {
				return child;
			}
		}
		return null;
	}

	public boolean isDrawerOpen(int gravity) {
		View drawer = findDrawer(gravity);
		return drawer != null && drawer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Opening and closing here are instant, and only onDrawerOpened and onDrawerClosed are sent.
	 * The support library's DrawerLayout also reports onDrawerSlide and onDrawerStateChanged as
	 * the drawer moves.
	 */
	public void openDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		drawer.setVisibility(View.VISIBLE);
		drawer.bringToFront();
		for (DrawerListener listener : listeners) {
			listener.onDrawerOpened(drawer);
		}
	}

	public void closeDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer.getVisibility() == View.VISIBLE) {
			drawer.setVisibility(View.GONE);
			for (DrawerListener listener : listeners) {
				listener.onDrawerClosed(drawer);
			}
		}
	}

	public void closeDrawers() {
		closeDrawer(Gravity.START);
	}
}
