/*
 * Runs the Library screen under Robolectric, using a temporary folder as external storage. It
 * covers the first scan, the saved list, opening and removing books, books handed over by other
 * apps or by links, and the saved settings. Each test starts from the four books laid out by
 * setUp. It starts the Library through the shared helpers, then checks both the screen and what
 * was written to litpub/lib/config.json. Tests that start the Library again rely on the list saved
 * by the earlier start.
 */
package com.ralsarix.litpubsharedcode;

import static com.ralsarix.litpubsharedcode.TestBooks.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import android.net.Uri;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File storage;

	@Before
	public void setUp() throws Exception {
		storage = tmp.newFolder("sdcard");
		// Points external storage at the temporary folder, so everything the app writes, such as
		// litpub/lib/config.json, lands under it and is removed after each test.
		useStorage(storage);
		// The books sit at three depths, so the first scan finds all four only if it walks into
		// nested folders.
		write(new File(storage, "a/Alpha.epub"), "Alpha");
		write(new File(storage, "a/b/Beta.epub"), "Beta");
		write(new File(storage, "Gamma.epub"), "Gamma");
		write(new File(storage, "c/Delta.epub"), "Delta");
	}

	@Test
	public void firstStartScansSubFoldersAndShowsShelvesOfThree() {
		Library library = startLibrary(new Intent());
		List<BookDto> saved = ConfigurationManager.getLibrary();
		assertEquals(4, saved.size());
		// The scan runs behind a progress dialog whose message begins with the folder being
		// scanned.
		assertTrue(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Loading books: " + storage));
		// Beta's nested path appears in config.json only if the scan reached the second folder
		// level.
		assertTrue(FileUtils.ReadFromFile(storage + "/litpub/lib/config.json").contains("a/b/Beta.epub"));
		// Shelves hold three books: four books give subList(0,3) and subList(3,4), which is two
		// shelves of 3 and 1.
		assertEquals(2, shelves(library).size());
		assertEquals(3, shelves(library).get(0).getChildCount());
		assertEquals(1, shelves(library).get(1).getChildCount());
		assertTrue(texts(library.getWindow().getDecorView()).containsAll(List.of("Alpha", "Beta", "Gamma", "Delta")));
		// The first book's cover is copied into the library folder, and the saved path must point
		// at a real file.
		assertNotNull(saved.get(0).ImagePath);
		assertTrue(new File(saved.get(0).ImagePath).exists());
	}

	@Test
	public void laterStartShowsSavedListWithoutScanning() throws Exception {
		// The first start scans and saves the list. A book added afterwards could only be found by
		// another scan, so its absence shows the second start read the saved list.
		startLibrary(new Intent());
		write(new File(storage, "New.epub"), "New");
		Library library = startLibrary(new Intent());
		assertEquals(4, ConfigurationManager.getLibrary().size());
		assertFalse(texts(library.getWindow().getDecorView()).contains("New"));
	}

	@Test
	public void tapOpensReaderOnThatBookAndClosesLibrary() {
		Library library = startLibrary(new Intent());
		// This is the second book on the first shelf, so the path to compare is library entry 1.
		shelves(library).get(0).getChildAt(1).performClick();
		Intent next = shadowOf(library).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ConfigurationManager.getLibrary().get(1).BookPath, next.getStringExtra("extra--message"));
		assertTrue(library.isFinishing());
	}

	@Test
	public void longPressAsksBeforeRemovingBook() {
		Library library = startLibrary(new Intent());
		String first = ConfigurationManager.getLibrary().get(0).BookPath;
		shelves(library).get(0).getChildAt(0).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Confirmation", shadowOf(dialog).getTitle().toString());
		// The neutral button backs out, and nothing is removed.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(4, ConfigurationManager.getLibrary().size());

		shelves(library).get(0).getChildAt(0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets queued work finish before the list and config.json are checked.
		idle();
		assertEquals(3, ConfigurationManager.getLibrary().size());
		assertFalse(FileUtils.ReadFromFile(storage + "/litpub/lib/config.json").contains(first));
		// The three remaining books fit on one shelf.
		assertEquals(1, shelves(library).size());
	}

	@Test
	public void epubFromAnotherAppIsAddedOnceAndOpened() throws Exception {
		startLibrary(new Intent());
		// The file lives outside the scanned storage folder, as an attachment handed over by
		// another app would.
		File mail = write(new File(tmp.getRoot(), "mail/Attached.epub"), "Attached");
		for (int i = 0; i < 2; i++) {
			// The same file is opened twice. Each start opens the reader on it, but the list grows
			// only once, from 4 to 5, with the new entry appended last.
			Library library = startLibrary(new Intent(Intent.ACTION_VIEW, Uri.fromFile(mail)));
			assertEquals(mail.getPath(), shadowOf(library).getNextStartedActivity().getStringExtra("extra--message"));
		}
		assertEquals(5, ConfigurationManager.getLibrary().size());
		assertEquals("Attached", ConfigurationManager.getLibrary().get(4).Title);
	}

	@Test
	public void linkDownloadsIntoDownloadFolderThenOpens() throws Exception {
		startLibrary(new Intent());
		byte[] book = Files.readAllBytes(write(new File(tmp.getRoot(), "served.epub"), "Served").toPath());
		// Port 0 picks a free local port. Every path serves the same book, with a file-name header
		// on /get and a bodiless 404 on paths containing "missing".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/get")) {
				// The header's name starts with ../ and the test expects that part dropped, so the
				// file still lands in the Download folder as Named.epub.
				exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"../Named.epub\"");
			}
			// A length of 0 sends the book in chunks, without a Content-Length.
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("missing") ? -1 : path.contains("chunked") ? 0 : book.length);
			exchange.getResponseBody().write(path.contains("missing") ? new byte[0] : book);
			exchange.close();
		});
		server.start();
		try {
			String host = "http://127.0.0.1:" + server.getAddress().getPort();
			String download = storage + "/litpub/lib/Download/";
			// Without the header, the saved name is the last segment of the link's path.
			Library library = startLibrary(new Intent(Intent.ACTION_VIEW, Uri.parse(host + "/books/plain.epub")));
			assertEquals(download + "plain.epub", shadowOf(library).getNextStartedActivity().getStringExtra("extra--message"));
			library = startLibrary(new Intent(Intent.ACTION_VIEW, Uri.parse(host + "/get?id=1")));
			assertEquals(download + "Named.epub", shadowOf(library).getNextStartedActivity().getStringExtra("extra--message"));
			// Entries 4 and 5 are the first two downloads, and entry 5 carries the book's own
			// title, not its file name.
			assertEquals("Served", ConfigurationManager.getLibrary().get(5).Title);
			library = startLibrary(new Intent(Intent.ACTION_VIEW, Uri.parse(host + "/missing.epub")));
			// A 404 opens nothing and adds nothing, so the count stays at 6.
			assertNull(shadowOf(library).getNextStartedActivity());
			assertEquals(6, ConfigurationManager.getLibrary().size());
			// A chunked reply carries no length, yet the download must still finish and open; this
			// adds the seventh entry.
			library = startLibrary(new Intent(Intent.ACTION_VIEW, Uri.parse(host + "/books/chunked.epub")));
			assertEquals(download + "chunked.epub", shadowOf(library).getNextStartedActivity().getStringExtra("extra--message"));
		} finally {
			server.stop(0);
		}
		// A connection that drops once the first bytes are written to the file.
		try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = dropping.accept()) {
					socket.getInputStream().read(new byte[4096]);
					socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + book.length + "\r\n\r\n").getBytes());
					socket.getOutputStream().write(book, 0, 100);
					// Waits until the app has written those first bytes, so the break comes
					// mid-download rather than before the file exists.
					while (new File(storage, "litpub/lib/Download/dropped.epub").length() < 100) {
						Thread.sleep(10);
					}
					// A linger time of zero makes the close at the end of the try block send a
					// reset instead of a normal end of stream.
					socket.setSoLinger(true, 0);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
			Library library = startLibrary(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + dropping.getLocalPort() + "/dropped.epub")));
			// A broken download opens nothing and leaves the count at 7.
			assertNull(shadowOf(library).getNextStartedActivity());
			assertEquals(7, ConfigurationManager.getLibrary().size());
		}
	}

	@Test
	public void settingsAreCreatedWithDefaultsAndReadBack() {
		// The first Init creates litpub with a .nomedia marker and reports a first start with five
		// default highlight colors.
		ConfigurationManager.Init();
		assertTrue(new File(storage, "litpub/.nomedia").exists());
		assertTrue(ConfigurationManager.isFirstTime());
		assertEquals(5, ConfigurationManager.getHighlightColors().size());
		ConfigurationManager.setFontSize(21);
		ConfigurationManager.setLastLocation("p2.xhtml", "Alpha", 30, 0);
		// A second Init re-reads what the setters saved, so first-start is now false and both
		// values come back.
		ConfigurationManager.Init();
		assertFalse(ConfigurationManager.isFirstTime());
		assertEquals(21, ConfigurationManager.getFontSize());
		assertEquals("p2.xhtml", ConfigurationManager.getLastLocation("Alpha").url);
	}
}
