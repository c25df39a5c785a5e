package com.ralsarix.litpubsharedcode;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sf.jazzlib.ZipFile;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

/**
 * The launcher screen: shelves of three books each. It also takes .epub files and links opened from
 * other apps, adds them to the library and opens them.
 */
public class Library extends AppCompatActivity {
	public ProgressDialog progressDialog;
	public Context context = this;
	/**
	 * Set before super.onDestroy so that work finishing later can check whether this screen is
	 * gone.
	 */
	public boolean mIsDestroyed;
	private ListView bookList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		bookList = (ListView) findViewById(R.id.bookList);
		// Must run before isFirstTime and getLibrary below, which read what it loads.
		ConfigurationManager.Init();
		// The loader is a process-wide singleton that outlives this activity, so a second Library
		// must not initialise it again.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}

		Uri data = getIntent().getData();
		// Both http and https links are downloaded. Any other URI is taken as a local file path.
		if (data != null && data.getScheme() != null && data.getScheme().startsWith("http")) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Downloading book");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			new DownloadFile(this).execute(data.toString());
		} else if (data != null) {
			new LoadBooksTask(this).execute(data.getPath());
		} else if (ConfigurationManager.isFirstTime()) {
			// A first start scans all of external storage. Later starts show only the saved list.
			new LoadBooksTask(this).execute(Environment.getExternalStorageDirectory().getPath());
		} else {
			init();
		}
	}

	@Override
	protected void onDestroy() {
		mIsDestroyed = true;
		super.onDestroy();
	}

	public void init() {
		createView(ConfigurationManager.getLibrary());
	}

	/**
	 * Puts the books on shelves of three, in library order.
	 */
	public void createView(List<BookDto> books) {
		List<List<BookDto>> rows = new ArrayList<List<BookDto>>();
		// Four books give subLists [0,3) and [3,4): one shelf of three, then one of one.
		for (int i = 0; i < books.size(); i += 3) {
			rows.add(books.subList(i, Math.min(i + 3, books.size())));
		}
		bookList.setAdapter(new BookListAdapter(this, rows));
	}

	/**
	 * A file epublib cannot read still gets an entry titled by its file name, so one bad file does
	 * not stop a scan. The book is read through a ZipFile: epublib's stream reader never returns on
	 * a file that is not a zip.
	 */
	public BookDto createBookDtoFromPath(String path) {
		BookDto dto = new BookDto();
		File file = new File(path);
		dto.BookPath = path;
		dto.Title = file.getName();
		try {
			ZipFile zip = new ZipFile(file);
			Book book;
			try {
				book = new EpubReader().readEpub(zip);
			} finally {
				// Closed even when readEpub throws.
				zip.close();
			}
			dto.Title = book.getTitle();
			Resource cover = book.getCoverImage();
			if (cover != null) {
				// The book's file name is prefixed, so "cover.png" from two books is saved as two
				// files, e.g. "Alpha.epub-cover.png".
				File image = new File(ConfigurationManager.getLibPath(), file.getName() + "-" + new File(cover.getHref()).getName());
				org.apache.commons.io.FileUtils.writeByteArrayToFile(image, cover.getData());
				dto.ImagePath = image.getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dto;
	}

	public void openBook(String path) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("extra--message", path);
		startActivity(intent);
		// Finishing here means Back from the reader does not return to this Library instance.
		finish();
	}

	public void addFileToLibraryAndOpenIt(File file) {
		new LoadBooksTask(this).execute(file.getAbsolutePath());
	}
}
