package com.ralsarix.litpubsharedcode;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Reader view for a book's pages. Horizontal flings turn sections. In edit mode, a long press
 * starts a JavaScript text selection, and dragging afterwards shows a magnifier drawn in onDraw.
 */
@SuppressLint({ "SetJavaScriptEnabled", "ViewConstructor" })
public class EpubWebView extends WebView implements GestureDetector.OnGestureListener {
	
	// The context of the program
	Context context = null;
	
	// The book that is being loaded in the web view
	private BookMetaData book;
	
	// Gesture detector 
	GestureDetector detector;
	
	// This determines whether the touching is to be handled in selection mode or normal touch mode
	// Sometimes the user can touch the text and select stuff and sometimes they can just flip pages
	boolean inStartActionMode;
	
	// These handlers are used for updating the selection view thats made to look like the action bar
	SelectionHandlesView selView;
	
	ProgressDialog progress;
	
	boolean quickSelection;
	
	String highlightId = null;
	
	// This variable determines if the reader win web view 
	// is running in view mode or in edit mode. The difference
	// between the two is that in edit mode annotations can be made
	// while in view mode you can only read the text.
	boolean annLocked = true;
	
	// This is the path of the book
	String baseUrl = null;
	
	String chapter = "";
	
	// This is the reference to the WebView object contained in the current control
	WebView myWebView;
	
	float lasttouchx, lasttouchy;
	
	protected boolean longClicked;
	
	private boolean isScrolling;
	
	protected float lastRawX;
	protected float lastRawY;
	
	private float longClickX, longClickY;
	
	public EpubWebView(Context c) {
		super(c);
		myWebView = this;
	}

	public EpubWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myWebView = this;
	}
	
	public EpubWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		myWebView = this;
	}
	
	@Override
	public ActionMode startActionMode (ActionMode.Callback callback) {
		// The platform selection toolbar is replaced by a CustomActionMode, so the callback passed
		// in is never used.
		return new CustomActionMode();
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		return new CustomActionMode();
	}
	
	/**
	 * Start the selection mode of the web view.
	 * 
	 * @param top
	 *            The top of the selection
	 * @param left
	 *            The left of the selection
	 * @param right
	 *            The right of the selection
	 * @param bottom
	 *            The bottom of the selection
	 */
	public void startSelectionMode(int top, int left, int right, int bottom) {
		// Flag that the actionmode is on
		inStartActionMode = true;
		
		// Make the selection view visible
		selView.setVisibility(View.VISIBLE);

		// Set the graphics for the handles
		selView.setSelectionHandles(top, left, right, bottom);
	}
	
	// Convert a dip value to pixels
	public static Float dipToPixels(Context context, int dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Rounded up, so 3 dip at density 1.33 gives 4 pixels rather than 3.99.
		return ((float)Math.ceil(dipValue * metrics.density));
	}
	
	@Override
	protected int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}
	
	/**
	 * End the selection mode of the web view. This involves hiding the
	 * selection handle view, changing the selection mode flag, then clear the
	 * selection element.
	 */
	public void endSelectionMode() {
		// If we are currently in selection mode then end it.
		if (inStartActionMode) {
			// Make the selection view not visible
			selView.setVisibility(View.GONE);
			// Call the end selection function in the javascript
			loadUrl("javascript:window.highlightThenClearSelection();");
			// No longer in selection mode
			inStartActionMode = false;
			// Hide the selection view popupmenu
			selView.hideMenu();
		}
	}
	
	public void setFontSize(int fontSize) {
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setDefaultFontSize(fontSize);
		// Stored so that init restores the same size the next time a book is opened.
		ConfigurationManager.setFontSize(fontSize);
		
		hidePopups();
	}
	
	public void increaseFontSize() {
		WebSettings webSettings = myWebView.getSettings();
		
		setFontSize(webSettings.getDefaultFontSize()+1);
		hidePopups();
	}
	
	public void decreaseFontSize() {
		WebSettings webSettings = myWebView.getSettings();
		setFontSize(webSettings.getDefaultFontSize()-1);
		hidePopups();
	}
	
	public void hidePopups() {
		loadUrl("javascript:window.hidePopups()");
	}
	
	private Matrix matrix;
	private Paint shaderPaint;
	private boolean actuallyUsedQuickSelection;
	private Paint quickSelectOutlinePaint;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The magnifier is drawn only while a quick-selection drag is in progress.
		if(actuallyUsedQuickSelection) {
			try {
				float newx = lastRawX+myWebView.getScrollX();
				float newy = lastRawY+myWebView.getScrollY();
				// The loupe sits 115dp above the finger. If that would pass the top edge, it moves
				// 120dp below the finger and the image shifts up a further 100dp.
				int y = convertDpToPixels(-115);
				int yBelow = convertDpToPixels(120);
				int x = convertDpToPixels(-120);
				int offset = 0;
				if(lastRawY+y < 0) {
					y = yBelow;
					offset = convertDpToPixels(100);
				}
				
				matrix.reset();
		         
				// The snapshot's origin lies 120dp left of the touch point. Scaling by 1.6 around
				// the touch point then enlarges the text under the finger.
				matrix.setTranslate( x + newx, y +  newy - offset);
		         
				matrix.postScale(1.6f, 1.6f, newx, newy);
				shaderPaint.getShader().setLocalMatrix(matrix);
				
				
				// The cyan outline is drawn first, and the magnified snapshot circle of the same
				// 72dp radius is drawn over it.
				canvas.drawCircle(newx, y+newy, convertDpToPixels(72), quickSelectOutlinePaint);
				canvas.drawCircle(newx, y+newy, convertDpToPixels(72), shaderPaint);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public int convertDpToPixels(int input) {
		Resources r = getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, r.getDisplayMetrics());
	}
	
	public Bitmap getBitmapFromView(View view) {
		// The flag is cleared while drawing, so the view's own onDraw does not paint the magnifier
		// into the snapshot. It is restored afterwards.
		boolean changeItBack = false;
		if(actuallyUsedQuickSelection) {
			actuallyUsedQuickSelection = false;
			changeItBack = true;
		}
		
		
	    // The snapshot is 240 by 120 dp, matching the area around the touch point that the
	    // translate below selects.
	    Bitmap returnedBitmap = Bitmap.createBitmap(convertDpToPixels(240), convertDpToPixels(120),Bitmap.Config.ARGB_4444);
	    
	    //Bind a canvas to it
	    Canvas canvas = new Canvas(returnedBitmap);
	    //Get the view's background
	    Drawable bgDrawable =view.getBackground();
	    if (bgDrawable!=null) 
	        //has background drawable, then draw it on the canvas
	        bgDrawable.draw(canvas);
	    else 
	        //does not have background drawable, then draw white background on the canvas
	         canvas.drawColor(Color.WHITE);

	    // Content starting 120dp left of and 40dp above the touch point lands at the bitmap
	    // origin. At density 2, a touch at content (500, 800) gives origin (260, 720).
	    canvas.translate(((lastRawX+myWebView.getScrollX())-convertDpToPixels(120)) * -1, ((lastRawY+myWebView.getScrollY())-convertDpToPixels(40)) * -1);
	    
	    // draw the view on the canvas
	    view.draw(canvas);
	    
		if(changeItBack) actuallyUsedQuickSelection = true;
	    //return the bitmap
	    return returnedBitmap;
	}
	
	
	
	/**
	 * Initialize the web control.
	 * 
	 * @param context
	 *            The context of the web control
	 * @param baseUrl
	 *            The folder that contains all the pages for this control
	 * @param book
	 *            The book that is being loaded
	 */
	@SuppressLint("NewApi")
	public void init(Context context, String baseUrl, BookMetaData book) {
		
		// Store reference to the context
		this.context = context;
		
		
		
		// Set the private variables
		this.baseUrl = baseUrl;
		this.book = book;
		
		
		matrix = new Matrix();
	    shaderPaint = new Paint();
	    
	    quickSelectOutlinePaint = new Paint();
	    quickSelectOutlinePaint.setStyle(Paint.Style.STROKE);
	    quickSelectOutlinePaint.setColor(Color.CYAN);
	    quickSelectOutlinePaint.setStrokeWidth(10);
		
		
		// Set up the gesture handler
		detector = new GestureDetector(context, this);
		// Set up the web view to allow java script and database and dom storage
		WebSettings webSettings = myWebView.getSettings();
        // JavaScript is needed for every window.* call made through loadUrl and for the Android
        // bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        
        webSettings.setLightTouchEnabled(false);
        
        // Zero means no size was saved yet, so the WebView default is taken and stored.
        if(ConfigurationManager.getFontSize() == 0) {
        	setFontSize(webSettings.getDefaultFontSize());
        } else {
        	setFontSize(ConfigurationManager.getFontSize());
        }
        
        // Scripts in a book's pages may read neither other local files nor other origins
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowUniversalAccessFromFileURLs(false);
			webSettings.setAllowFileAccessFromFileURLs(false);
		}

		// Set up the selection view pretty icons over the web view
		selView = new SelectionHandlesView(this);
		
		
		// Add the selection view to the current view
		addView(selView);

		// Set the selection view location to right over the web view
		selView.setTop(getTop());
		// No longer in selection mode
        selView.setVisibility(View.GONE);
		
		// add the interface that acts as a gate between android and javascript
		addJavascriptInterface(new WebAppInterface(this, context, book, baseUrl), "Android");
		
		// Add on change functions to the web control
		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
			    return super.onJsAlert(view, url, message, result);
			}  
		});
		
		/**
		 * Attach an event handler to this web control when the user holds
		 * their finger down on a selection (i.e. long tap or always tap)
		 */
		myWebView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// In view mode a long press only shows a message, and it is still consumed.
				if(annLocked) {
					Toaster.Show("The book is currently in view mode, if you would like to annotate this book please turn on edit mode.", context);
				}
				else {
					// If we are inStartActionMode then end the selection mode
					// and 'disable' annotations
					if (inStartActionMode)
						endSelectionMode();
					// Call the startSelection JavaScript function
					myWebView.loadUrl(String.format(Locale.US, "javascript:window.startSelection(%f,%f);", lasttouchx, lasttouchy));
					longClicked = true;
					// The long-press point is kept so that later moves can be measured from it.
					longClickY = lasttouchy;
					longClickX = lasttouchx;
					
					quickSelection = true;
				}
				// Returning true consumes the long click, so the WebView's own selection does not
				// start.
				return true;
			}
		});

		/**
		 * When a user clicks on the web view for any reason we need to know
		 * about it, and it also depends on whether the end selection mode is
		 * happening. We only want this event to end the selection mode only,
		 * all regular touches and movements and stuff should be handled by the
		 * scroll view, and the rest of the ui.
		 */
		myWebView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pass the event to the gesture detector
				detector.onTouchEvent(event);
				boolean handled = false;
				if(!annLocked) 
				{
					// The dp values go to JavaScript, and the raw pixel values are used to place
					// the magnifier.
					lasttouchx = getDensityIndependentValue(event.getX());
					lasttouchy = getDensityIndependentValue(event.getY());
					lastRawX = event.getX();
					lastRawY = event.getY();
					
					boolean didMatchDistance = false;
					// The differences are signed, so only moving more than 20 dp right of or below
					// the long-press point counts.
					if(lasttouchy - longClickY > 20) didMatchDistance = true;
					if(lasttouchx - longClickX > 20) didMatchDistance = true;
					
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if(quickSelection) {
							quickSelection = false;
							
							if(actuallyUsedQuickSelection) {
								actuallyUsedQuickSelection = false;
								// Make the selection view visible
								selView.setVisibility(View.VISIBLE);
								
								myWebView.invalidate();

								// Set the graphics for the handles
								selView.setEndSelection((event.getRawX()+(int)(convertDpToPixels(67)*.15)), (event.getRawY()+(int)(convertDpToPixels(67)*.75)));
							}
						}
						
						// A plain tap ends the selection. A scroll or the lift after a long press
						// does not.
						if(!longClicked && !isScrolling) endSelectionMode();
						else if(longClicked) {
							longClicked = false;
							// On KitKat and later, this lift is consumed and isScrolling is not
							// reset below.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								return true;
							}
						}
						
					
						longClicked = false;
						isScrolling = false;
						actuallyUsedQuickSelection = false;
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if(quickSelection) {
							// Once the magnifier has started, every move updates it, even within
							// 20 dp.
							if(didMatchDistance || actuallyUsedQuickSelection) {
								Bitmap snapshot = getBitmapFromView(myWebView);
								
								shaderPaint.setShader(new BitmapShader(snapshot, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
								selView.setVisibility(View.GONE);
								myWebView.invalidate();
								
								int delay = 150;   // throttle delay in milliseconds

								// selectText is wrapped in a 150 ms page-side throttle and given
								// dp coordinates.
								myWebView.loadUrl(String.format("javascript:window.throttle(window.selectText, %s)(null, null,%s,%s);", Integer.toString(delay), Float.toString(lasttouchx), Float.toString(lasttouchy)));
								
								actuallyUsedQuickSelection = true;
							}
							// Moves are consumed during quick selection so the WebView does not
							// scroll under the finger.
							handled = true;
						}
					}	
				}
				
				// Returning false lets the WebView process the event itself.
				return handled;
			}
			
		});
		
		// Set up some last visit stuff for the page that we are currently on
		myWebView.setWebViewClient(new WebViewClient() {
			/**
			 * Show a loading dialog when a local page starts loading.
			 */
			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon) {
				// If we're using a file scheme to look for books 
				// we expect that the URL begins with file:///
				if(url != null && url.contains("file:///")) {
					try {
						// Showing can throw, for example when the context can no longer host a
						// window; the error is only printed.
						progress = ProgressDialog.show(context, "Loading", "Loading...", true);
					} catch(Exception ex) {
						ex.printStackTrace();	
					}
				}
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			
			@Override
			public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
				// On error hide the progress dialog
				try {
					// The context must be a MainActivity. A failed cast or a null dialog is caught
					// here.
					if(!((MainActivity)context).mDestroyed)
						progress.dismiss();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				super.onReceivedError(view, request, error);
			}
			
			/**
			 * Whenever the page has finished loading, inject the script
			 * loader, load the config script and restore the last scroll
			 * position if this is the content file the user was last on.
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				
				super.onPageFinished(view, url);
				
				// Each navigation clears page globals, so loadScript is defined again before
				// config.js is loaded.
				view.loadUrl("javascript:function loadScript(url, callback){    var head = document.getElementsByTagName('head')[0];    var script = document.createElement('script');    script.type = 'text/javascript';    script.src = url;    script.onreadystatechange = callback;    script.onload = callback;    head.appendChild(script);}");
				view.loadUrl("javascript:loadScript('file:///android_asset/production/scripts/app/config.js')");
				try {
					String urlFromView = view.getUrl();
					// If we were able to get the url then lookup the last location in the book
					// and update the page x scroll and y scroll for the current page
					if(urlFromView != null) {
						String shortUrl = URLDecoder.decode(urlFromView, "UTF-8").replace(baseUrl, "");
						LastLocationModel llm = ConfigurationManager.getLastLocation(book.getTitle());
						// If we have a last location then go to it
						if(llm != null) {
							// But only if we are talking about the same content file
							if(shortUrl.equals(llm.url)) {
								
								// Go to the last section that the user loaded up
								String scrollCmd = "javascript:window.scrollTo(" + Integer.toString(llm.scrollLeft) + "," + Integer.toString(llm.scrollTop) + "); ";
								view.loadUrl(scrollCmd);
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * A horizontal fling moves to the next or previous section,
	 * a vertical fling is consumed.
	 */
	@Override
	public boolean onFling(MotionEvent departure, MotionEvent arrival, float xVelocity, float yVelocity) {
		
		boolean result = false;
		if(!inStartActionMode) {
			// The distance is in pixels derived from 170dp, and the velocity threshold is 800
			// pixels per second.
			int SWIPE_MIN_DISTANCE = convertDpToPixels(170);
			int SWIPE_THRESHOLD_VELOCITY = 800;
			
		   // A finger moving right to left goes to the next section, and left to right to the
		   // previous one.
		   if(departure.getX() - arrival.getX() > SWIPE_MIN_DISTANCE && Math.abs(xVelocity) > SWIPE_THRESHOLD_VELOCITY) {
				   ((MainActivity)context).nextSection();
				   result = true;
		   }
		   else if (arrival.getX() - departure.getX() > SWIPE_MIN_DISTANCE && Math.abs(xVelocity) > SWIPE_THRESHOLD_VELOCITY) {
				   ((MainActivity)context).prevSection();
				   result = true;
		   }
		   else if (departure.getY() - arrival.getY() > SWIPE_MIN_DISTANCE && Math.abs(yVelocity) > SWIPE_THRESHOLD_VELOCITY) {
			   result = true;
		   } 	
		   else if (arrival.getY() - departure.getY() > SWIPE_MIN_DISTANCE && Math.abs(yVelocity) > SWIPE_THRESHOLD_VELOCITY) {
			   result = true;
		   }     
		}
		
		return result;
	}
	
	/**
	 * We want to always handle and accept the event, that way we can be sure
	 * what the rest of the events will do
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		// onDown must return true, or the detector delivers no scroll or fling for the gesture.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
	
	/**
	 * Record that the user is scrolling.
	 */
	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float xVelocity, float yVelocity) {
		isScrolling = true;
		// Cleared again on the finger lift in the touch listener, but only in edit mode.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}
	
	@SuppressWarnings("deprecation")
	private float getDensityDependentValue(float val) {
		return (val * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	@SuppressWarnings("deprecation")
	private float getDensityIndependentValue(float val) {
		// Divides by densityDpi / 160. At 320 dpi, 100 px becomes 50.
		return val / (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}
	
	public void loadPage(String myUrl)
	{
		// The page path is appended to baseUrl without any separator or encoding.
		loadUrl(baseUrl+myUrl);
	}
}
