/*
 * Tests the reader screen under Robolectric: unpacking and caching a book, failing on a broken
 * one, the contents drawer, flings between pages, the toolbar menu, the order of back presses, the
 * image overlay, rotation, and the saved location and font size. Books are written into a
 * temporary storage folder. Most tests reach the reader by tapping a title in the Library; others
 * build it directly with the same extra the Library sends. Page changes are checked through the
 * WebView's URL, including the javascript: URLs that carry calls into the page script.
 */
package com.ralsarix.litpubsharedcode;

import static com.ralsarix.litpubsharedcode.TestBooks.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toolbar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.crashlytics.android.Crashlytics;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File storage;
	String base;

	@Before
	public void setUp() throws Exception {
		storage = tmp.newFolder("sdcard");
		useStorage(storage);
		// Alpha is written with an extra "../x" argument, and the first test checks that litpub/x
		// never appears, so unpacking must keep everything inside litpub/Alpha.epub.
		write(new File(storage, "Alpha.epub"), "Alpha", "../x");
		// An empty file is not a zip, so opening it must fail.
		new File(storage, "Broken.epub").createNewFile();
		// This is where Alpha is unpacked; every page URL the tests expect starts here.
		base = "file://" + storage + "/litpub/Alpha.epub/OEBPS/";
	}

	/**
	 * Goes through the Library as a user would: start it, then tap the book with the given title.
	 */
	private MainActivity open(String title) {
		return openReader(startLibrary(new Intent()), title);
	}

	/** The reader as the library starts it on that file, not yet created. */
	private ActivityController<MainActivity> reader(String fileName) {
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("extra--message", storage + "/" + fileName));
	}

	private static String url(MainActivity reader) {
		return reader.webView.getUrl();
	}

	@Test
	public void openUnpacksParsesOnceAndShowsFirstPage() throws Exception {
		MainActivity reader = open("Alpha");
		assertEquals("Alpha", reader.getTitle().toString());
		assertEquals(base + "p1.xhtml", url(reader));
		// Neither file-URL access setting may be on, so page scripts cannot reach other local
		// files through file: URLs.
		assertFalse(reader.webView.getSettings().getAllowFileAccessFromFileURLs() || reader.webView.getSettings().getAllowUniversalAccessFromFileURLs());
		assertTrue(new File(storage, "litpub/Alpha.epub/OEBPS/p2.xhtml").exists());
		assertFalse(new File(storage, "litpub/x").exists());
		File meta = new File(storage, "litpub/Alpha.epub/meta.json");
		// The title is changed only in meta.json. Reopening then shows "Cached", which proves the
		// second open reads the saved metadata instead of parsing the book again.
		FileUtils.writeToFile(meta.getPath(), FileUtils.ReadFromFile(meta.getPath()).replace("\"Alpha\"", "\"Cached\""));
		assertEquals("Cached", open("Alpha").getTitle().toString());
	}

	@Test
	public void unreadableBookShowsToastAndGoesBackToLibrary() throws Exception {
		MainActivity reader = open("Broken.epub");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Something went wrong"));
		assertEquals(Library.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reader.isFinishing());
		// A copy cut short inside the cover's data, then the whole book again.
		File alpha = new File(storage, "Alpha.epub");
		byte[] whole = Files.readAllBytes(alpha.toPath());
		// ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the cover's
		// entry name. Cutting 25 bytes past it ends the file inside that entry.
		Files.write(alpha.toPath(), Arrays.copyOf(whole, new String(whole, StandardCharsets.ISO_8859_1).indexOf("OEBPS/cover.png") + 25));
		// Opening the cut copy must fail and close the reader.
		assertTrue(reader("Alpha.epub").setup().get().isFinishing());
		Files.write(alpha.toPath(), whole);
		reader("Alpha.epub").setup();
		idle();
		// With the whole book restored, the cover unpacks at its full size, so the failed attempt
		// did not leave a short cover in place.
		assertEquals(COVER.length, new File(storage, "litpub/Alpha.epub/OEBPS/cover.png").length());
	}

	/**
	 * Rows are found by their text, and the click goes to the text's parent, which is the row.
	 */
	private static void tapRow(MainActivity reader, String title) {
		((View) withText(reader.findViewById(R.id.navigation_view), title).getParent()).performClick();
	}

	private static DrawerLayout drawer(MainActivity reader) {
		return reader.findViewById(R.id.drawer_layout);
	}

	private static void openDrawer(MainActivity reader) {
		Toolbar toolbar = reader.findViewById(R.id.toolbar);
		// Clicks each ImageButton in the toolbar, which the following assertions expect to open
		// the drawer.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
	}

	private static WebAppInterface bridge(MainActivity reader) {
		// The bridge the page script calls, registered under the name Android.
		return (WebAppInterface) shadowOf(reader.webView).getJavascriptInterface("Android");
	}

	@Test
	public void drawerListsContentsAndJumpsThere() {
		MainActivity reader = open("Alpha");
		openDrawer(reader);
		assertTrue(drawer(reader).isDrawerOpen(GravityCompat.START));
		// The drawer lists a Library entry first, then the book's contents.
		assertEquals(java.util.List.of("Library", "Chapter 1", "Chapter 2", "Chapter 3"), texts(reader.findViewById(R.id.navigation_view)));
		// An open image must be closed by the jump to a chapter.
		bridge(reader).openImage("cover.png");
		tapRow(reader, "Chapter 2");
		assertEquals(base + "p2.xhtml", url(reader));
		assertFalse(drawer(reader).isDrawerOpen(GravityCompat.START));
		assertFalse(reader.isImageOpen());
		openDrawer(reader);
		tapRow(reader, "Library");
		assertEquals(Library.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
	}

	private static void fling(MainActivity reader, int fromX, int toX) {
		// Moves from fromX to toX with a velocity ten times the distance. A rightward fling goes
		// back a page and a leftward one goes forward.
		reader.webView.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0), MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 100, 0), (toX - fromX) * 10, 0);
	}

	@Test
	public void flingsStepThroughContentsStoppingAtTheEnds() {
		MainActivity reader = open("Alpha");
		// Going back from the first page stays on it.
		fling(reader, 20, 300);
		assertEquals(base + "p1.xhtml", url(reader));
		// Forward flings step to p2, then p3, then stay on p3, the last entry.
		for (int page : new int[] {2, 3, 3}) {
			fling(reader, 300, 20);
			assertEquals(base + "p" + page + ".xhtml", url(reader));
		}
		openDrawer(reader);
		tapRow(reader, "Chapter 3");
		// Chapter 3's entry carries the #part anchor. A fling back from it still finds p2, so the
		// fragment does not stop the current entry from being found.
		assertEquals(base + "p3.xhtml#part", url(reader));
		fling(reader, 20, 300);
		assertEquals(base + "p2.xhtml", url(reader));
	}

	private static void choose(MainActivity reader, int id) {
		Toolbar toolbar = reader.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
	}

	@Test
	public void optionsMenuSendsScriptCallsAndTogglesMode() {
		MainActivity reader = open("Alpha");
		String[] colors = {"yellow", "green", "pink", "blue", "purple"};
		for (int i = 0; i < colors.length; i++) {
			// Menu ids 2 to 6 highlight in the five colors, 7 to 11 underline in them, 12 removes
			// highlighting and 13 adds a note.
			choose(reader, 2 + i);
			assertEquals("javascript:window.highlightSelectedText('high-" + colors[i] + "')", url(reader));
			choose(reader, 7 + i);
			assertEquals("javascript:window.highlightSelectedText('under-" + colors[i] + "')", url(reader));
		}
		choose(reader, 12);
		assertEquals("javascript:window.unhighlightSelection()", url(reader));
		choose(reader, R.id.action_decrease_font);
		assertEquals("javascript:window.decreaseFontSize()", url(reader));
		choose(reader, R.id.action_increase_font);
		assertEquals("javascript:window.increaseFontSize()", url(reader));

		choose(reader, 13);
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(note).getView()).setText("it's a \\ b\nc");
		note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Each character is escaped for the single-quoted script string: ' becomes \', \ becomes
		// \\, and the newline becomes \n.
		assertEquals("javascript:window.addNote('it\\'s a \\\\ b\\nc')", url(reader));

		MenuItem lock = ((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_lock);
		// The title names the current mode: "View Mode" while annotations are locked, "Edit Mode"
		// after the first toggle.
		assertEquals("View Mode", lock.getTitle().toString());
		choose(reader, R.id.action_lock);
		assertEquals("Edit Mode", lock.getTitle().toString());
		assertEquals(R.drawable.ic_action_remove_red_eye, shadowOf(lock.getIcon()).getCreatedFromResId());
		assertEquals("Edit mode has been enabled", ShadowToast.getTextOfLatestToast());
		assertFalse(reader.webView.annLocked);
		choose(reader, R.id.action_lock);
		assertEquals("View Mode", lock.getTitle().toString());
		assertEquals(R.drawable.ic_action_mode_edit, shadowOf(lock.getIcon()).getCreatedFromResId());
		assertEquals("View mode has been enabled", ShadowToast.getTextOfLatestToast());
		assertTrue(reader.webView.annLocked);

		choose(reader, R.id.action_exit);
		assertTrue(reader.isFinishing());
	}

	private static void back(MainActivity reader) {
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backClosesDrawerThenOverlayThenHistoryThenGoesToLibrary() {
		MainActivity reader = open("Alpha");
		openDrawer(reader);
		bridge(reader).openImage("cover.png");
		// Back closes one thing per press: first the drawer, while the image stays open.
		back(reader);
		assertFalse(drawer(reader).isDrawerOpen(GravityCompat.START));
		assertTrue(reader.isImageOpen());
		back(reader);
		assertFalse(reader.isImageOpen());
		shadowOf(reader.webView).pushEntryToHistory(base + "p2.xhtml");
		shadowOf(reader.webView).pushEntryToHistory(base + "p3.xhtml");
		// The test expects this press to be taken by the WebView's history, leaving no step back
		// and starting nothing.
		back(reader);
		assertFalse(reader.webView.canGoBack());
		assertNull(shadowOf(reader).getNextStartedActivity());
		// Once nothing is left to close, back returns to the Library and finishes the reader.
		back(reader);
		assertEquals(Library.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reader.isFinishing());
	}

	@Test
	public void imageOverlayShowsPageImageAndHidesOnPause() {
		ActivityController<MainActivity> controller = reader("Alpha.epub").setup();
		// Runs the queued loading so the page is in place before the bridge is used.
		idle();
		MainActivity reader = controller.get();
		bridge(reader).openImage("images/cover.png");
		assertTrue(reader.isImageOpen());
		// The image path is resolved against the unpack folder.
		assertEquals(base + "images/cover.png", reader.imageView.getUrl());
		// Pausing the activity must close the overlay.
		controller.pause();
		assertFalse(reader.isImageOpen());
	}

	@Test
	public void adShowsOnceLoadedAndBookIsReportedToCrashReporting() {
		MainActivity reader = reader("Alpha.epub").create().get();
		// The ad view stays gone until idle runs the queued work; only then does it show.
		assertEquals(View.GONE, reader.findViewById(R.id.adView).getVisibility());
		idle();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.adView).getVisibility());
		// The opened book's path is recorded under the key "open to read book".
		assertEquals(storage + "/Alpha.epub", Crashlytics.strings.get("open to read book"));
	}

	@Test
	public void rotationEndsSelectionWithoutRestarting() {
		ActivityController<MainActivity> controller = reader("Alpha.epub").setup();
		idle();
		MainActivity reader = controller.get();
		// Unlocks annotations directly, as edit mode would, so the selection can start.
		reader.webView.annLocked = false;
		bridge(reader).startSelectionMode(10, 10, 50, 30, "high");
		Configuration landscape = new Configuration(reader.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// assertSame shows the activity is kept through the change rather than recreated. The
		// selection is dropped and the page is told to hide its popups.
		controller.configurationChange(landscape);
		assertSame(reader, controller.get());
		assertEquals(View.GONE, reader.webView.selView.getVisibility());
		assertEquals("javascript:window.hidePopups()", url(reader));
	}

	@Test
	public void lastLocationIsSavedAndRestoredOnReopen() {
		MainActivity reader = open("Alpha");
		reader.webView.loadPage("p2.xhtml");
		// setScroll takes top, then left, so 120 is saved as scrollTop.
		bridge(reader).setScroll(120, 5);
		LastLocationModel saved = ConfigurationManager.getLastLocation("Alpha");
		assertEquals("p2.xhtml", saved.url);
		assertEquals(120, saved.scrollTop);
		reader = open("Alpha");
		assertEquals(base + "p2.xhtml", url(reader));
		// This page's getUrl reports p2, so onPageFinished treats it as the saved page and scrolls
		// it.
		WebView page = new WebView(reader) {
			@Override
			public String getUrl() {
				return base + "p2.xhtml";
			}
		};
		shadowOf(reader.webView).getWebViewClient().onPageFinished(page, base + "p2.xhtml");
		// The scroll is restored as scrollTo(left, top), here (5,120).
		assertEquals("javascript:window.scrollTo(5,120); ", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void pageFontButtonsChangeSizeForNextBook() throws Exception {
		MainActivity reader = open("Alpha");
		int size = reader.webView.getSettings().getDefaultFontSize();
		// Two steps up and one down leave the size one above where it started.
		bridge(reader).increaseFontSize();
		bridge(reader).increaseFontSize();
		bridge(reader).decreaseFontSize();
		assertEquals(size + 1, reader.webView.getSettings().getDefaultFontSize());
		write(new File(storage, "Other.epub"), "Other");
		reader = reader("Other.epub").setup().get();
		idle();
		// A different book opened afterwards gets the same size, so the setting carries across
		// books.
		assertEquals(size + 1, reader.webView.getSettings().getDefaultFontSize());
	}
}
