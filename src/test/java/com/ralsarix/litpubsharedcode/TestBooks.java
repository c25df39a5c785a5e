/*
 * Builds small EPUB archives and drives the Library and MainActivity activities under Robolectric,
 * as the launcher and a user would. write assembles an archive entry by entry through put.
 * useStorage changes process-wide Robolectric state: it points external storage at a folder and
 * makes every later AsyncTask run its background work inline. startLibrary and openReader start
 * activities and then drain the main looper with idle, so posted callbacks have run before a test
 * inspects anything. shelves, texts and withText read the resulting view trees; texts and withText
 * skip any view that is not VISIBLE.
 */
package com.ralsarix.litpubsharedcode;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Writes small .epub files and drives the app the way the launcher and a user do. */
final class TestBooks {
	/**
	 * Written unchanged as OEBPS/cover.png, the file that the manifest's "cover" item and the
	 * cover meta entry point to.
	 */
	static final byte[] COVER = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNQSDgAAAHkAUGcFuGgAAAAAElFTkSuQmCC");

	/** Three pages p1-p3 under OEBPS, a cover, and contents entries "Chapter 1-3" (the third with a #fragment). */
	static File write(File file, String title, String... extraEntries) throws IOException {
		// Parent folders are created first, because FileOutputStream fails when they are missing.
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// The mimetype entry goes first, because EPUB readers expect it at the start of the
			// archive.
			put(zip, "mimetype", "application/epub+zip");
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			StringBuilder items = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
			// Each pass adds one manifest item, one spine ref and one navPoint, and writes that
			// page. For i = 3 the navPoint src becomes "p3.xhtml#part"; it resolves because every
			// page carries a paragraph with id "part".
			for (int i = 1; i <= 3; i++) {
				items.append("<item id=\"p" + i + "\" href=\"p" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"p" + i + "\"/>");
				nav.append("<navPoint id=\"n" + i + "\" playOrder=\"" + i + "\"><navLabel><text>Chapter " + i + "</text></navLabel><content src=\"p" + i + ".xhtml" + (i == 3 ? "#part" : "") + "\"/></navPoint>");
				put(zip, "OEBPS/p" + i + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Chapter " + i + "</title></head><body><p id=\"part\">Page " + i + " of " + title + "</p></body></html>");
			}
			// The title serves as both dc:title and the unique identifier.
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:identifier id=\"id\">" + title + "</dc:identifier><meta name=\"cover\" content=\"cover\"/></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"cover\" href=\"cover.png\" media-type=\"image/png\"/>" + items + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>" + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
			zip.putNextEntry(new ZipEntry("OEBPS/cover.png"));
			zip.write(COVER);
			// Each extra entry holds the single byte "x". ZipOutputStream throws ZipException if a
			// name repeats an entry already written.
			for (String name : extraEntries) {
				put(zip, name, "x");
			}
		}
		return file;
	}

	/**
	 * putNextEntry closes the previous entry, so no explicit closeEntry is needed between calls.
	 */
	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Points external storage at dir and runs AsyncTasks' background work at once. */
	static void useStorage(File dir) {
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		// With Runnable::run, doInBackground runs on the calling thread, while onPostExecute is
		// still posted to the main looper and waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		// Runs every task already due on the paused main looper, including tasks those tasks post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Library startLibrary(Intent intent) {
		Library library = Robolectric.buildActivity(Library.class, intent).setup().get();
		idle();
		return library;
	}

	/** The book tiles of the library's shelves, row by row. */
	static List<ViewGroup> shelves(Library library) {
		ListView list = library.findViewById(R.id.bookList);
		List<ViewGroup> shelves = new ArrayList<ViewGroup>();
		// Only rows the ListView has currently laid out are its children, so rows scrolled away
		// are not returned.
		for (int i = 0; i < list.getChildCount(); i++) {
			shelves.add(list.getChildAt(i).findViewById(R.id.shelf));
		}
		return shelves;
	}

	/** Taps the book with that title and starts the reader the library asked for. */
	static MainActivity openReader(Library library, String title) {
		int n = 0;
		// A linear search over the configured library that runs past the end if no book has this
		// title.
		while (!ConfigurationManager.getLibrary().get(n).Title.equals(title)) {
			n++;
		}
		// Three tiles per shelf. For example, n = 4 taps shelf 4 / 3 = 1 (the second row), tile 4
		// % 3 = 1 (the middle tile).
		shelves(library).get(n / 3).getChildAt(n % 3).performClick();
		// This is the intent the click started; the reader is built from it directly rather than
		// launched by the system.
		Intent next = shadowOf(library).getNextStartedActivity();
		MainActivity reader = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idle();
		return reader;
	}

	/** The text of every shown TextView under root, in layout order. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		// A hidden or gone view hides its whole subtree, so no child of it is visited.
		if (root.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
			texts.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				// Depth-first, parent before children, which matches layout order.
				texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The shown TextView under root whose text is text, or null. */
	static TextView withText(View root, String text) {
		if (root.getVisibility() == View.VISIBLE && root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return (TextView) root;
		}
		// Uses the same visibility rule as texts. The first match in depth-first order wins.
		for (int i = 0; root.getVisibility() == View.VISIBLE && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
