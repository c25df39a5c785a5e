package com.ralsarix.litpubsharedcode;

import static com.ralsarix.litpubsharedcode.TestBooks.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File storage;

	@Before
	public void setUp() throws Exception {
		storage = tmp.newFolder("sdcard");
		useStorage(storage);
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
		assertTrue(FileUtils.ReadFromFile(storage + "/litpub/lib/config.json").contains("a/b/Beta.epub"));
		assertEquals(2, shelves(library).size());
		assertEquals(3, shelves(library).get(0).getChildCount());
		assertEquals(1, shelves(library).get(1).getChildCount());
		assertTrue(texts(library.getWindow().getDecorView()).containsAll(List.of("Alpha", "Beta", "Gamma", "Delta")));
		assertNotNull(saved.get(0).ImagePath);
		assertTrue(new File(saved.get(0).ImagePath).exists());
	}
}
