/*
 * Hosts the reading screen for one EPUB book. onCreate takes the book path from the intent, shows
 * a progress dialog and starts UnzipBook. initBook then sets up the EpubWebView, fills the
 * navigation drawer with the table of contents, and opens either the saved last location or the
 * book's index page. Drawer items, the options menu and the back key drive navigation and
 * annotation, mostly by loading page URLs or calling JavaScript functions inside the web view. A
 * second, hidden WebView acts as a zoomable image overlay: openImage shows it, and pause, stop,
 * back and section changes hide it. Ads are requested only when isFreeVersion returns true.
 */
package com.ralsarix.litpubsharedcode;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	private NavigationView navigationView;
	private DrawerLayout drawer;
	public boolean mDestroyed;
	private ActionBarDrawerToggle drawerToggle;
	public BookMetaData book = null;
	private String rootPath;
	private List<ContentItem> tocs;
	public EpubWebView webView;
	private Context context = this;
	public LinearLayout rootLayout;
	public WebView imageView;
	private AdView mAdView;
	int width;
	/**
	 * Static, so other classes can read it without a reference to the activity; it is set true in
	 * onStart and false in onStop.
	 */
	static boolean active = false;
	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
		// Hides the image overlay so the reader does not come back to a stale full-screen image.
		closeImageView();
	}

	/**
	 * Depth first: each child is deleted before its parent directory, because File.delete cannot
	 * remove a directory that still has entries.
	 */
	public void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back is consumed in priority order: an open drawer closes first, then a visible image
		// overlay, then web history. Only when none of these applies does it leave for the
		// library. Every other key goes to the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			} else if (isImageOpen()) {
				closeImageView();
			} else if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				goHome();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Scales by screen density and truncates the result, e.g. 16 dp at density 2.0 gives 32 px and
	 * at density 1.5 gives 24 px.
	 */
	public int convertDpToPixels(int input) {
		Resources r = getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, r.getDisplayMetrics());
	}


	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null)
			mAdView.resume();
	}

	/**
	 * Dismisses the dialog only while mDestroyed is false.
	 */
	private void closeProgress() {
		if (progressDialog != null) {
			if (mDestroyed == false)
				progressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		if (mAdView != null)
			mAdView.destroy();
		// Set before closeProgress, so closeProgress skips its dismiss during destruction.
		mDestroyed = true;
		closeProgress();
		super.onDestroy();
	}

	/**
	 * Case-insensitive substring test on the package name: any package name containing "donate"
	 * counts as not free.
	 */
	public boolean isFreeVersion() {
		return !getPackageName().toLowerCase().contains("donate");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_master);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle ties the toolbar's drawer icon to the drawer; onPostCreate syncs its state
		// again once the activity is restored.
		drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(drawerToggle);
		drawerToggle.syncState();

		navigationView = (NavigationView) findViewById(R.id.navigation_view);
		navigationView.setNavigationItemSelectedListener(this);
		// NavigationView keeps only one selection listener, so this registration replaces the one
		// set on the line above, and drawer taps reach selectDrawerItem.
		setupDrawerContent(navigationView);
		headerLayout = navigationView.getHeaderView(0);


		LayoutInflater inflater = getLayoutInflater();
		LinearLayout container = (LinearLayout) findViewById(R.id.content_frame);
		inflater.inflate(R.layout.epub_view, container);
		// Runs before the unzip task starts, ahead of initBook's call to
		// ConfigurationManager.getLastLocation.
		ConfigurationManager.Init();
		rootLayout = (LinearLayout) findViewById(R.id.root);

		width = getResources().getDisplayMetrics().widthPixels;
		// Integer division, e.g. a 1080 px wide screen gives 1080 / 11 = 98, minus 20 = 78.
		width = (width / 11) - 20;
		// The same path is recorded in Crashlytics and used to name the unzip folder below.
		String fileName = getIntent().getStringExtra("extra--message");
		Crashlytics.setString("open to read book", fileName);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mAdView = (AdView) findViewById(R.id.adView);

		if (isFreeVersion()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					mAdView.setVisibility(View.VISIBLE);
				}
			});
		}

		// Runs after the listener is attached, so the banner stays hidden until onAdLoaded shows
		// it, and stays hidden permanently when no ad is requested.
		mAdView.setVisibility(View.GONE);
		// Stays up until initBook, onPause or onDestroy calls closeProgress.
		progressDialog = ProgressDialog.show(context, "Loading", "Loading...", true);
		// Must be set before the unzip task runs, because initBook builds baseUrl from it. For
		// example, "/x/book.epub" gives "<external storage>/litpub/book.epub/".
		unzipLocation = Environment.getExternalStorageDirectory().getPath() + "/litpub/" + new File(fileName).getName() + "/";
		new UnzipBook(this).execute(fileName);

	}

	private View headerLayout;

	private void setupDrawerContent(NavigationView navigationView) {
		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						selectDrawerItem(menuItem);
						return true;
					}
				});
	}


	public void selectDrawerItem(MenuItem menuItem) {
		// Both checks are needed: the Library entry is group 0 with id 0, while the first
		// table-of-contents entry also has id 0 but sits in group 1.
		if (menuItem.getGroupId() == 0 && menuItem.getItemId() == 0) {
			goHome();
		} else {
			// Drawer ids for table-of-contents items equal their positions in tocs, so the id
			// doubles as the list index.
			ContentItem toc = tocs.get(menuItem.getItemId());
			webView.loadPage(toc.getHref());
			closeImageView();
			drawer.closeDrawers();
		}
	}

	public void closeImageView() {
		if (imageView != null) {
			imageView.setVisibility(View.GONE);
		}
	}

	public boolean isImageOpen() {
		return imageView != null && imageView.getVisibility() == View.VISIBLE;
	}

	/**
	 * href is resolved against baseUrl, so it must be relative to the book's root folder.
	 */
	public void openImage(String href) {
		if (imageView != null) {
			imageView.loadUrl(baseUrl + href);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		if (mAdView != null)
			mAdView.pause();
		closeProgress();
		closeImageView();
		super.onPause();
	}

	public ProgressDialog progressDialog;
	public String baseUrl;
	public String unzipLocation;

	public void initBook(BookMetaData bookMetaData) {
		this.book = bookMetaData;

		// A null book means unzipping or parsing produced nothing. The user is sent back to the
		// library before any view is set up.
		if (this.book == null) {
			Toaster.Show("Something went wrong. Either this epub is not compatible with LitPub or it is corrupt and you need to re-download this publication.", context);
			goHome();
			return;
		}
		setTitle(book.getTitle());
		rootPath = new File(book.getRoot()).getPath();
		if (rootPath == null)
			rootPath = "";
		else
			rootPath = rootPath + "/";
		baseUrl = "file://" + unzipLocation + rootPath;
		webView = (EpubWebView) findViewById(R.id.epubView);
		webView.init(this, baseUrl, book);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
		Menu menu = navigationView.getMenu();
		// Group 0, id 0; selectDrawerItem relies on this pair to recognise the Library entry.
		MenuItem m = menu.add(0, 0, 0, "Library");
		m.setIcon(R.drawable.home_gray);
		int count = 0;
		tocs = book.getTableOfContents();
		for (ContentItem ci : tocs) {
			// Group 1, with id and order both set to count, so entry n maps back to tocs.get(n).
			MenuItem it = menu.add(1, count, count, ci.getTitle());
			it.setIcon(R.drawable.toc);
			count++;
		}
		// Saved reading positions are keyed by book title. The last saved URL wins over the book's
		// index page.
		LastLocationModel lastLocation = ConfigurationManager.getLastLocation(book.getTitle());
		if (lastLocation != null) {
			webView.loadPage(lastLocation.url);
		} else {
			webView.loadPage(book.getIndex());
		}
		try {
			closeProgress();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Hidden overlay used to show images full width with zoom
		imageView = new WebView(context);
		imageView.getSettings().setAllowFileAccess(true);
		imageView.getSettings().setAllowContentAccess(true);
		imageView.getSettings().setAllowFileAccessFromFileURLs(false);
		imageView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		imageView.getSettings().setBuiltInZoomControls(true);
		imageView.getSettings().setDisplayZoomControls(true);
		imageView.getSettings().setSupportZoom(true);
		imageView.getSettings().setJavaScriptEnabled(true);
		imageView.setVisibility(View.GONE);
		imageView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		imageView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			// Every page load replaces the document, so the loadStyle helper is defined again on
			// each finish and then called to stretch images to the overlay's full width.
			@Override
			public void onPageFinished(WebView view, String url) {
				imageView.loadUrl("javascript:" +
						"function loadStyle(css){" +
						"   var head = document.getElementsByTagName('head')[0]; " +
						"\tvar style = document.createElement('style');" +
						"   style.type = 'text/css';" +
						"\tif (style.styleSheet){" +
						"\t\tstyle.styleSheet.cssText = css;" +
						"\t} else {" +
						"\t\tstyle.appendChild(document.createTextNode(css));" +
						"\t}" +
						"\thead.appendChild(style);" +
						"}");
				imageView.loadUrl("javascript:loadStyle('img{width:100%;}');");
				super.onPageFinished(view, url);
			}
		});
		imageView.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0));
		// Starts blank and hidden; openImage later loads the real image URL and makes the view
		// visible.
		imageView.loadUrl("about:blank");
		imageView.setTop(webView.getTop());

		// Added to the same root layout as the reading view and sized to fill the parent.
		rootLayout.addView(imageView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		// Each color at index i gets a highlight id of 2 + i and an underline id of 7 + i. For
		// example, pink (i = 2) gets ids 4 and 9. onOptionsItemSelected decodes these same ids.
		String[] colors = {"yellow", "green", "pink", "blue", "purple"};
		for (int i = 0; i < colors.length; i++) {
			menu.add(0, 2 + i, 2 + i, "Highlight " + colors[i]);
			menu.add(0, 7 + i, 7 + i, "Underline " + colors[i]);
		}
		menu.add(0, 12, 12, "Remove highlight");
		menu.add(0, 13, 13, "Add note");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	public void nextSection() {
		try {
			if (this.book != null) {
				webView.endSelectionMode();
				// The URL is decoded, then baseUrl and any fragment are removed, so it can be
				// compared with content hrefs, e.g. "…/OEBPS/ch%202.html#p3" becomes "ch 2.html".
				String currentUrl = URLDecoder.decode(webView.getUrl(), "UTF-8");
				currentUrl = currentUrl.replace(baseUrl, "").split("#")[0];
				ContentItem cur = null;
				List<ContentItem> contents = this.book.getContents();
				for (ContentItem res : contents) {
					if (res.getHref().equals(currentUrl)) {
						cur = res;
						break;
					}
				}

				// indexOf returns -1 when no href matched, so the reader jumps to the first
				// section. On the last of five sections the index 5 is clamped to 4 and the same
				// section reloads.
				int nextId = contents.indexOf(cur) + 1;
				if (nextId > contents.size() - 1)
					nextId = contents.size() - 1;
				ContentItem next = contents.get(nextId);
				webView.loadPage(next.getHref());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void prevSection() {
		try {
			if (this.book != null) {
				webView.endSelectionMode();
				String currentUrl = URLDecoder.decode(webView.getUrl(), "UTF-8");
				currentUrl = currentUrl.replace(baseUrl, "").split("#")[0];
				ContentItem cur = null;
				List<ContentItem> contents = this.book.getContents();
				for (ContentItem res : contents) {
					if (res.getHref().equals(currentUrl)) {
						cur = res;
						break;
					}
				}

				// An unmatched page gives -2 and the first section is clamped to 0, so both cases
				// load section 0.
				int prev = contents.indexOf(cur) - 1;
				if (prev < 0)
					prev = 0;
				ContentItem next = contents.get(prev);
				webView.loadPage(next.getHref());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation or other configuration change drops any text selection and hides popups
		// before the layout changes.
		webView.endSelectionMode();
		webView.hidePopups();
		drawerToggle.onConfigurationChanged(newConfig);
	}


	public void goHome() {
		Intent intent = new Intent(this, Library.class);
		startActivity(intent);
		// Finishing the activity means Back from the library does not return to this book.
		finish();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance at the item. The method returns true whatever
		// the item was.
		if (!drawerToggle.onOptionsItemSelected(item)) {
			if (item.getItemId() == R.id.action_exit) {
				finish();
			} else if (item.getItemId() == R.id.action_lock) {
				// Toggles annotation lock, updates the item's icon and title to match the new
				// state, and clears any current selection.
				webView.annLocked = !webView.annLocked;
				if (webView.annLocked) {
					item.setIcon(R.drawable.ic_action_mode_edit);
					item.setTitle("View Mode");
					Toaster.Show("View mode has been enabled", this);
				} else {
					Toaster.Show("Edit mode has been enabled", this);
					item.setTitle("Edit Mode");
					item.setIcon(R.drawable.ic_action_remove_red_eye);
				}
				webView.endSelectionMode();
			} else if (item.getItemId() == R.id.action_decrease_font) {
				webView.loadUrl("javascript:window.decreaseFontSize()");
			} else if (item.getItemId() == R.id.action_increase_font) {
				webView.loadUrl("javascript:window.increaseFontSize()");
			}
			// These ids come from onCreateOptionsMenu. Ids 2–6 pass "high-" and 7–11 pass "under-"
			// plus the color to the page's highlightSelectedText.
			if (item.getItemId() == 2) {
				webView.loadUrl("javascript:window.highlightSelectedText('high-yellow')");
			} else if (item.getItemId() == 3) {
				webView.loadUrl("javascript:window.highlightSelectedText('high-green')");
			} else if (item.getItemId() == 4) {
				webView.loadUrl("javascript:window.highlightSelectedText('high-pink')");
			} else if (item.getItemId() == 5) {
				webView.loadUrl("javascript:window.highlightSelectedText('high-blue')");
			} else if (item.getItemId() == 6) {
				webView.loadUrl("javascript:window.highlightSelectedText('high-purple')");
			} else if (item.getItemId() == 7) {
				webView.loadUrl("javascript:window.highlightSelectedText('under-yellow')");
			} else if (item.getItemId() == 8) {
				webView.loadUrl("javascript:window.highlightSelectedText('under-green')");
			} else if (item.getItemId() == 9) {
				webView.loadUrl("javascript:window.highlightSelectedText('under-pink')");
			} else if (item.getItemId() == 10) {
				webView.loadUrl("javascript:window.highlightSelectedText('under-blue')");
			} else if (item.getItemId() == 11) {
				webView.loadUrl("javascript:window.highlightSelectedText('under-purple')");
			} else if (item.getItemId() == 12) {
				webView.loadUrl("javascript:window.unhighlightSelection()");
			} else if (item.getItemId() == 13) {
				// Multi-line text input; the note is sent to the page's addNote only when Ok is
				// pressed.
				final EditText input = new EditText(this);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				new AlertDialog.Builder(this)
						.setTitle("Add Note")
						.setMessage("Enter a note")
						.setView(input)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Editable value = input.getText();
								// Escape the note so it stays inside the JavaScript string literal
								String escaped = value.toString().replace("\\", "\\\\").replace("'", "\\'")
										.replace("\n", "\\n").replace("\r", "\\r");
								webView.loadUrl("javascript:window.addNote('" + escaped + "')");
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
			}
		}
		return true;
	}


}
