package com.ralsarix.litpubsharedcode;

import static com.ralsarix.litpubsharedcode.TestBooks.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the Library as the launcher does, on the storage folder
 * given by -Dstorage; with -Dtap=N it then taps the N-th book (from 1) and shows the reader. Each
 * screen's text is printed and its picture saved as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LitPubStart {
	@Test
	public void start() throws Exception {
		// -Dstorage is required; without it, new File(null) throws a NullPointerException.
		useStorage(new File(System.getProperty("storage")).getAbsoluteFile());
		Library library = startLibrary(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		show(library, "library");
		String tap = System.getProperty("tap", "");
		if (!tap.isEmpty()) {
			// tap counts from 1 in library order: -Dtap=1 opens the first book. A non-number
			// throws NumberFormatException.
			MainActivity reader = openReader(library, ConfigurationManager.getLibrary().get(Integer.parseInt(tap) - 1).Title);
			show(reader, "reader");
			System.out.println("page: " + (reader.webView == null ? "none" : reader.webView.getUrl()));
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + name + " screen ==");
		for (String text : texts(screen)) {
			System.out.println(text);
		}
		// The screen must already be laid out; a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory; target/ must already exist.
		File png = new File("target/litpub-" + name + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png);
	}
}
