/*
 * Tests text selection, highlights and notes in the reader at xhdpi, where screen pixels and the
 * page's CSS pixels differ by a factor of two. Each test opens Alpha through the Library. It then
 * drives the touch listeners, the selection view's handles and toolbar, and the page bridge
 * directly. It checks the javascript: URLs sent to the page and the placement of the handles.
 * Selection needs edit mode, switched on through the toolbar's lock item, since the book opens in
 * view mode.
 */
package com.ralsarix.litpubsharedcode;

import static com.ralsarix.litpubsharedcode.TestBooks.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** At xhdpi one CSS pixel is two screen pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class SelectionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MainActivity reader;
	EpubWebView web;
	WebAppInterface bridge;

	@Before
	public void setUp() throws Exception {
		File storage = tmp.newFolder("sdcard");
		useStorage(storage);
		write(new File(storage, "Alpha.epub"), "Alpha");
		reader = openReader(startLibrary(new Intent()), "Alpha");
		web = reader.webView;
		bridge = (WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
	}

	private void editMode() {
		((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_lock, 0);
	}

	private void touch(View view, int action, float x, float y) {
		// Feeds one event straight to the view's touch listener; every event other than a down is
		// stamped 500 ms after it.
		shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(0, action == MotionEvent.ACTION_DOWN ? 0 : 500, action, x, y, 0));
	}

	private String url() {
		return web.getUrl();
	}

	private View toolbar() {
		// The selection toolbar is the spinner's parent view.
		return (View) web.selView.toolSpinner.getParent();
	}

	@Test
	public void longPressStartsSelectionOnlyInEditMode() {
		touch(web, MotionEvent.ACTION_DOWN, 200, 300);
		shadowOf(web).getOnLongClickListener().onLongClick(web);
		// In view mode a long press only warns and starts nothing.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The book is currently in view mode"));
		assertFalse(url().contains("startSelection"));
		editMode();
		// German formatting would use a decimal comma. The expected 100.000000 shows the
		// coordinates are written with a dot whatever the locale.
		Locale.setDefault(Locale.GERMANY);
		touch(web, MotionEvent.ACTION_DOWN, 200, 300);
		shadowOf(web).getOnLongClickListener().onLongClick(web);
		// The touch at 200,300 screen pixels is halved to 100,150 CSS pixels.
		assertEquals("javascript:window.startSelection(100.000000,150.000000);", url());
	}

	@Test
	public void longPressThenDragSelectsToFingerAndShowsToolbarOnLift() {
		editMode();
		touch(web, MotionEvent.ACTION_DOWN, 200, 300);
		shadowOf(web).getOnLongClickListener().onLongClick(web);
		touch(web, MotionEvent.ACTION_MOVE, 220, 320);
		// After the short 20-pixel move, the last call sent is still startSelection.
		assertTrue(url().contains("startSelection"));
		touch(web, MotionEvent.ACTION_MOVE, 300, 400);
		// The finger at 300,400 becomes the selection end at 150,200 in CSS pixels, with the start
		// side left null.
		assertEquals("javascript:window.throttle(window.selectText, 150)(null, null,150.0,200.0);", url());
		touch(web, MotionEvent.ACTION_UP, 300, 400);
		assertEquals(View.VISIBLE, web.selView.getVisibility());
		assertEquals(View.VISIBLE, toolbar().getVisibility());
		RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) web.selView.rightSelectionHandle.getLayoutParams();
		// 67dp is 134 pixels here, and 15 percent of that truncates to 20, so the right handle's
		// margin is 320 minus half its width.
		assertEquals(300 + (int) (web.convertDpToPixels(67) * .15) - web.selView.rightSelectionHandle.getWidth() / 2, right.leftMargin);
	}

	@Test
	public void selectionModeFromPagePlacesHandlesAndToolbar() {
		// Returns false and warns while in view mode.
		assertFalse(bridge.startSelectionMode(10, 20, 80, 40, "high"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The book is currently in view mode"));
		editMode();
		assertTrue(bridge.startSelectionMode(10, 20, 80, 40, "under"));
		idle();
		assertEquals(View.VISIBLE, web.selView.getVisibility());
		RelativeLayout.LayoutParams left = (RelativeLayout.LayoutParams) web.selView.leftSelectionHandle.getLayoutParams();
		RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) web.selView.rightSelectionHandle.getLayoutParams();
		assertEquals(0, left.topMargin);
		// 134*0.75 is 100.5, which truncates to 100, so the left margin is 40-100 = -60. The right
		// margin is 160-134/4 = 160-33 = 127.
		assertEquals(40 - (int) (134 * 0.75), left.leftMargin);
		assertEquals(160 - 134 / 4, right.leftMargin);
		assertEquals(60, right.topMargin);
		// Seven buttons: five colors, then note and erase, used in that order by the next test.
		assertEquals(7, ((ViewGroup) ((ViewGroup) toolbar()).getChildAt(0)).getChildCount());
		// The "under" tool preselects Underline in the spinner.
		assertEquals("Underline", web.selView.toolSpinner.getSelectedItem());
		assertSame(toolbar(), withText(web.selView, "long tap a color for underline").getParent());
	}

	@Test
	public void draggingHandleMovesSelectionEndInCssPixels() {
		editMode();
		bridge.startSelectionMode(10, 20, 80, 40, "high");
		idle();
		View handle = web.selView.leftSelectionHandle;
		int bar = reader.getActionBar().getHeight();
		touch(handle, MotionEvent.ACTION_MOVE, 300, 500);
		// The drop point is offset by the action bar's height and the handle's size, then halved
		// to CSS pixels. Top comes first in the call and the end side stays null.
		int top = (500 - bar - (int) (handle.getHeight() * 0.75)) / 2;
		int left = (300 - handle.getWidth() / 2 + (int) (handle.getWidth() * 0.75)) / 2;
		assertEquals("javascript:window.throttle(window.selectText, 150)(" + top + "," + left + ",null,null);", url());
		// The toolbar hides while a handle is dragged and shows again when it is lifted.
		assertEquals(View.INVISIBLE, toolbar().getVisibility());
		touch(handle, MotionEvent.ACTION_UP, 300, 500);
		assertEquals(View.VISIBLE, toolbar().getVisibility());
	}

	@Test
	public void toolbarButtonsAndSpinnerSendTheirCalls() {
		editMode();
		bridge.startSelectionMode(10, 20, 80, 40, "high");
		idle();
		ViewGroup buttons = (ViewGroup) ((ViewGroup) toolbar()).getChildAt(0);
		// Button 1 sends pink on a click; a long press on button 4 sends blue through the same
		// call.
		buttons.getChildAt(1).performClick();
		assertEquals("javascript:window.setHighlightColor('pink', true)", url());
		buttons.getChildAt(4).performLongClick();
		assertEquals("javascript:window.setHighlightColor('blue', true)", url());
		buttons.getChildAt(5).performClick();
		assertEquals("javascript:window.startAddNoteToSelection();", url());
		buttons.getChildAt(6).performClick();
		assertEquals("javascript:window.unhighlightSelection()", url());
		web.selView.toolSpinner.setSelection(1);
		// The spinner's selection reaches its listener only once the looper runs.
		idle();
		assertEquals("javascript:window.setTool('under')", url());
	}

	@Test
	public void plainTapEndsSelectionButTapAfterScrollDoesNot() {
		editMode();
		bridge.startSelectionMode(10, 20, 80, 40, "high");
		// A drag from y 400 to 100 followed by a lift counts as a scroll and leaves the selection
		// up.
		touch(web, MotionEvent.ACTION_DOWN, 100, 400);
		touch(web, MotionEvent.ACTION_MOVE, 100, 100);
		touch(web, MotionEvent.ACTION_UP, 100, 100);
		assertEquals(View.VISIBLE, web.selView.getVisibility());
		// A tap without movement ends the selection and commits the highlight.
		touch(web, MotionEvent.ACTION_DOWN, 100, 100);
		touch(web, MotionEvent.ACTION_UP, 100, 100);
		assertEquals(View.GONE, web.selView.getVisibility());
		assertEquals("javascript:window.highlightThenClearSelection();", url());
	}

	private Dialog noteDialog(String note) {
		// Opens the note dialog for highlight h1 on p1 and checks it shows the saved note.
		bridge.showNoteForHighlight("OEBPS/p1.xhtml", "h1");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(note, ((EditText) dialog.findViewById(R.id.note)).getText().toString());
		return dialog;
	}

	@Test
	public void noteDialogSavesDeletesAndCloses() {
		editMode();
		bridge.startSelectionMode(10, 20, 80, 40, "high");
		Dialog dialog = noteDialog("");
		((EditText) dialog.findViewById(R.id.note)).setText("Mind this");
		// Saving closes the dialog and also ends the selection.
		dialog.findViewById(R.id.saveButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(View.GONE, web.selView.getVisibility());
		dialog = noteDialog("Mind this");
		// Closing the dialog keeps the saved note.
		dialog.findViewById(R.id.closeButton).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(bridge.hasNote("OEBPS/p1.xhtml", "h1"));
		noteDialog("Mind this").findViewById(R.id.deleteButton).performClick();
		assertEquals("javascript:window.removeCurrentNoteIcon();", url());
		assertFalse(bridge.hasNote("OEBPS/p1.xhtml", "h1"));

		// Notes are stored in config.json under the key "page--highlight id".
		bridge.setNote("OEBPS/p2.xhtml", "h2", "Second");
		String config = FileUtils.ReadFromFile(ConfigurationManager.getLibPath() + "config.json");
		assertTrue(config.contains("\"OEBPS/p2.xhtml--h2\":\"Second\""));
		bridge.removeNote("OEBPS/p2.xhtml", "h2");
		assertFalse(bridge.hasNote("OEBPS/p2.xhtml", "h2"));
		assertFalse(FileUtils.ReadFromFile(ConfigurationManager.getLibPath() + "config.json").contains("h2"));
	}

	@Test
	public void highlightsPersistAndModelCarriesStyles() {
		bridge.saveHighlights("OEBPS/p1.xhtml", "[[0,5,\"high-pink\",\"h1\"]]");
		bridge.setScroll(40, 0);
		// Init re-reads config.json, so the highlight surviving it shows it was written to disk.
		ConfigurationManager.Init();
		assertEquals("[[0,5,\"high-pink\",\"h1\"]]", bridge.getHighlights("OEBPS/p1.xhtml"));
		String model = bridge.getModel("OEBPS/p1.xhtml");
		for (String color : new String[] {"yellow", "green", "pink", "blue", "purple"}) {
			assertTrue(model.contains(".high-" + color + "{background-color: "));
			assertTrue(model.contains(".under-" + color + "{border-bottom: solid 2px "));
		}
		// The model carries CSS for each color in both styles, the body font size, and the last
		// location from setScroll(40,0) as scrollTop 40.
		assertTrue(model.contains("body{font-size:" + web.getSettings().getDefaultFontSize() + "}"));
		assertTrue(model.contains("\"lastLocation\":{\"url\":\"p1.xhtml\",\"scrollLeft\":0,\"scrollTop\":40}"));
		// Splitting on backColor gives one more piece than there are matches, so five colors are
		// listed.
		assertEquals(5, bridge.getHighlightColors().split("backColor").length - 1);
		// After the colors are replaced with one red entry, the next getHighlightColors returns
		// only that entry.
		ConfigurationManager.setHighlightsColors(new java.util.ArrayList<>(java.util.List.of(new HighlightColor("red", "#FF0000", "#000000"))));
		bridge.getHighlights("OEBPS/p1.xhtml");
		assertEquals("[{\"name\":\"red\",\"backColor\":\"#FF0000\",\"fontColor\":\"#000000\"}]", bridge.getHighlightColors());
	}

	@Test
	public void webViewOwnActionBarNeverShows() {
		// Both overloads return the do-nothing action mode, so the WebView's own copy bar never
		// appears.
		assertTrue(web.startActionMode(null) instanceof CustomActionMode);
		assertTrue(web.startActionMode(null, 1) instanceof CustomActionMode);
	}

	@Test
	public void contentsAdapterShowsTitlesInRows() {
		TableOfContentsAdapter adapter = new TableOfContentsAdapter(reader, reader.book.getTableOfContents());
		View row = adapter.getView(1, null, new LinearLayout(reader));
		assertEquals("Chapter 2", ((TextView) row.findViewById(R.id.singleItem)).getText().toString());
		// Passing the row back as convertView reuses it with the new title, and a null parent is
		// accepted in that case.
		assertSame(row, adapter.getView(2, row, null));
		assertEquals("Chapter 3", ((TextView) row.findViewById(R.id.singleItem)).getText().toString());
	}
}
