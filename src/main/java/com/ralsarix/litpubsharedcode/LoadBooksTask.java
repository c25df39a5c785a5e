/*
 * Finds ebooks off the UI thread while a progress dialog names each directory being scanned. A
 * path that is a file is added as one book and later opened; otherwise the external storage tree
 * is walked recursively for names ending in ".epub", and the result replaces the stored library.
 * When the task finishes, the library view is rebuilt from the stored library, unless the owning
 * screen has been destroyed.
 */
package com.ralsarix.litpubsharedcode;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class LoadBooksTask extends AsyncTask<String, String, List<BookDto>> {

	private final Library library;

	LoadBooksTask(Library library) {
		this.library = library;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		library.progressDialog = ProgressDialog.show(library.context, "Loading Books", "Loading books.", true);
	}

	@Override
	protected List<BookDto> doInBackground(String... params) {
		// Stays null after a directory scan or an IOException, so onPostExecute opens nothing.
		List<BookDto> list = null;
		try {
			File p = new File(params[0]);
			if (p.isFile()) {
				BookDto b = library.createBookDtoFromPath(params[0]);
				ConfigurationManager.addBook(b);
				list = new ArrayList<BookDto>();
				list.add(b);
			} else {
				List<BookDto> res = walkdir(new File(Environment.getExternalStorageDirectory().getPath()));
				ConfigurationManager.setLibrary(res);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	protected List<BookDto> walkdir(File dir) throws IOException {
		String epubPattern = ".epub";
		// onProgressUpdate shows this path in the dialog on the UI thread.
		publishProgress(dir.getPath());
		File[] listFile = dir.listFiles();
		List<BookDto> paths = new ArrayList<BookDto>();
		BookDto o;
		// listFiles returns null for unreadable directories, which then add no books.
		if (listFile != null) {
			for (int i = 0; i < listFile.length; i++) {
				if (listFile[i].isDirectory()) {
					paths.addAll(walkdir(listFile[i]));
				} else {
					// The match is case-sensitive, so "Book.EPUB" is skipped.
					if (!listFile[i].isDirectory() && listFile[i].getName().endsWith(epubPattern)) {
						o = library.createBookDtoFromPath(listFile[i].getAbsolutePath());
						paths.add(o);
					}
				}
			}
		}
		return paths;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		library.progressDialog.setMessage("Loading books: " + values[0]);
	}

	@Override
	protected void onPostExecute(List<BookDto> books) {
		super.onPostExecute(ConfigurationManager.getLibrary());
		if (!library.mIsDestroyed) {
			
			library.createView(ConfigurationManager.getLibrary());
			// Only the single-file branch yields a one-item list, so that book is opened.
			if (books != null && books.size() == 1)
				library.openBook(books.get(0).BookPath);
			library.progressDialog.dismiss();
		}

	}
}
