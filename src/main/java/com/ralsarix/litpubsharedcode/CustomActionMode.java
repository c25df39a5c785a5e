package com.ralsarix.litpubsharedcode;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * An action mode that does nothing and shows nothing, so the WebView's own copy/paste bar never
 * covers the selection handles.
 */
public class CustomActionMode extends ActionMode {
	@Override
	public void setTitle(CharSequence title) {
	}

	@Override
	public void setTitle(int resId) {
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
	}

	@Override
	public void setSubtitle(int resId) {
	}

	@Override
	public void setCustomView(View view) {
	}

	@Override
	public void invalidate() {
	}

	/**
	 * Nothing was shown, so there is nothing to close.
	 */
	@Override
	public void finish() {
	}

	/**
	 * Returns null because this mode has no menu, title or custom view; callers must not use these
	 * results without checking.
	 */
	@Override
	public Menu getMenu() {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public CharSequence getSubtitle() {
		return null;
	}

	@Override
	public View getCustomView() {
		return null;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return null;
	}
}
