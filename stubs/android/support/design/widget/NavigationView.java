// Stand-in for the Android support library's NavigationView: holds a framework Menu and, each time
// it is shown, lists one row per item with its icon and title; tapping a row hands that item to
// the OnNavigationItemSelectedListener.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

public class NavigationView extends LinearLayout {
	private final LinearLayout header;
	private final LinearLayout rows;
	private Menu menu;
	private OnNavigationItemSelectedListener listener;

	public interface OnNavigationItemSelectedListener {
		boolean onNavigationItemSelected(MenuItem item);
	}

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new LinearLayout(context);
		header.setOrientation(VERTICAL);
		addView(header);
		rows = new LinearLayout(context);
		rows.setOrientation(VERTICAL);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(rows);
		addView(scroll);
	}

	public Menu getMenu() {
		if (menu == null) {
			menu = new PopupMenu(getContext(), this).getMenu();
		}
		return menu;
	}

	public View getHeaderView(int index) {
		return header.getChildAt(index);
	}

	public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == VISIBLE && rows != null) {
			showItems();
		}
	}

	private void showItems() {
		rows.removeAllViews();
		Menu items = getMenu();
		for (int i = 0; i < items.size(); i++) {
			final MenuItem item = items.getItem(i);
			LinearLayout row = new LinearLayout(getContext());
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(24, 16, 24, 16);
			ImageView icon = new ImageView(getContext());
			icon.setImageDrawable(item.getIcon());
			row.addView(icon, new LayoutParams(48, 48));
			TextView title = new TextView(getContext());
			title.setText(item.getTitle());
			title.setPadding(24, 0, 0, 0);
			row.addView(title);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener's boolean result is ignored here. In the support library, a
					// true result also marks a checkable item as the checked one.
					if (listener != null) {
						listener.onNavigationItemSelected(item);
					}
				}
			});
			rows.addView(row);
		}
	}
}
