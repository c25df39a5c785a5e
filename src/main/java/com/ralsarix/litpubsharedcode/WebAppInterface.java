/*
 * Acts as the bridge that the book's web page calls from JavaScript, linking page events to the
 * reader UI and to ConfigurationManager storage. Android runs bridge methods on a background
 * thread, so each method that touches views, dialogs or the WebView posts its work to the
 * activity's UI thread with runOnUiThread. Plain storage reads and writes run directly on the
 * calling thread and return their result at once. Objects go back to the page as JSON strings made
 * with Gson. All methods share the WebView, the book's metadata and the base URL given at
 * construction.
 */
package com.ralsarix.litpubsharedcode;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebAppInterface {
    private final EpubWebView epubWebView;
    Context mContext;
    String url;
    /**
     * Removed from the decoded page URL in setScroll to form the stored location, so saved
     * positions are relative paths within the book.
     */
    String baseUrl;
    private BookMetaData book;

    WebAppInterface(EpubWebView epubWebView, Context c, BookMetaData book, final String baseUrl) {
        this.epubWebView = epubWebView;
        mContext = c;
        this.book = book;
        this.baseUrl = baseUrl;
    }

    private String currentUrl = "";
    @JavascriptInterface
    public void setScroll(final int top, final int left) {
        ((Activity)epubWebView.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try
                {

                    // The WebView URL is decoded first so that the plain base URL can match it; a
                    // base of ".../book/" and a page of ".../book/OEBPS/ch%201.html" give
                    // "OEBPS/ch 1.html".
                    String shortUrl = URLDecoder.decode(epubWebView.getUrl(), "UTF-8").replace(baseUrl, "");
                    // Keyed by the book title as well, so each book keeps its own last position.
                    ConfigurationManager.setLastLocation(shortUrl, book.getTitle(), top, left);
                }
                catch (UnsupportedEncodingException e)
                {
                    // If decoding fails, the error is only logged and no location is saved.
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void openImage(final String href) {
        ((Activity)epubWebView.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)epubWebView.context).openImage(href);
            }
        });
    }

    @JavascriptInterface
    public void increaseFontSize() {
        ((Activity)epubWebView.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                epubWebView.increaseFontSize();
            }
        });
    }

    @JavascriptInterface
    public void decreaseFontSize() {
        ((Activity)epubWebView.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                epubWebView.decreaseFontSize();
            }
        });
    }

    @JavascriptInterface
    public String getHighlightColors() {
        // The bridge hands the page a string, which the page must parse as JSON.
        return new Gson().toJson(ConfigurationManager.getHighlightColors());
    }

    @JavascriptInterface
    public String getModel(String url) {
        // The lookup key is the book title plus the URL the page passes in.
        return new Gson().toJson(ConfigurationManager.getPageModel(book.getTitle(), url));
    }

    /** The book root's URL, not percent-encoded; openImage and loadPage take paths below it. */
    @JavascriptInterface
    public String getBaseUrl() {
        return baseUrl;
    }

    @JavascriptInterface
    public void loadPage(final String url) {
        ((Activity)epubWebView.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                epubWebView.loadPage(url);
            }
        });
    }

    @JavascriptInterface
    public boolean startSelectionMode(final int top, final int left, final int right, final int bottom, final String toolMode) {
        // This check runs on the bridge thread before any UI work is posted, and the returned
        // false tells the page not to enter selection mode.
        if (epubWebView.annLocked) {
            Toaster.Show("The book is currently in view mode, if you would like to annotate this book please turn on edit mode.", mContext );
            return false;
        }
        else {
            ((Activity)epubWebView.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Selection starts first, so the menu can be anchored to the left handle that
                    // it creates.
                    epubWebView.startSelectionMode(top, left, right, bottom);
                    epubWebView.selView.showMenu(epubWebView.selView.leftSelectionHandle);

                    String realTool = "Highlight";
                    // Only the exact value "high" selects Highlight, and any other value, null
                    // excepted, falls back to Underline.
                    if (!toolMode.equals("high")){
                        realTool = "Underline";
                    }

                    //set tool
                    Spinner mySpinner = epubWebView.selView.toolSpinner;
                    ArrayAdapter<String> myAdap = (ArrayAdapter<String>) mySpinner.getAdapter();
                    // The position is found by label, so the spinner's adapter must hold the
                    // strings "Highlight" and "Underline". getPosition returns -1 for a missing
                    // label.
                    int spinnerPosition = myAdap.getPosition(realTool);
                    mySpinner.setSelection(spinnerPosition);

                }
            });
            // Returns true as soon as the UI work is queued, before it has run.
            return true;
        }
    }

    @JavascriptInterface
    public boolean hasNote(final String pathname, final String id){
        return ConfigurationManager.hasNote(pathname, id);
    }

    @JavascriptInterface
    public void removeNote(final String pathname, final String id) {
        ((Activity)epubWebView.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConfigurationManager.removeNote(pathname, id);
            }
        });
    }

    /**
     * Kept in a field so that the button listeners, created before the dialog exists, can read its
     * text and dismiss it.
     */
    NoteInputDialog notesDialog;
    @JavascriptInterface
    public void showNoteForHighlight(final String pathname, final String id) {
        ((Activity)epubWebView.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A highlight with no stored note opens the dialog with empty text.
                String note = "";
                if(hasNote(pathname, id)){
                    note = ConfigurationManager.getNote(pathname, id);
                }

                notesDialog = new NoteInputDialog(note, epubWebView.context, new View.OnClickListener() {
                    public void onClick(View v) {
                        // The save path stores the note, then closes the dialog and leaves
                        // selection mode.
                        setNote(pathname, id, notesDialog.getNote());
                        try {
                            notesDialog.dismiss();
                            endSelectionMode();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new View.OnClickListener() {
                    public void onClick(View v) {

                        try {
                            // Deleting first asks the page to remove its note icon, then deletes
                            // the stored note. Unlike saving, it does not end selection mode.
                            epubWebView.loadUrl("javascript:window.removeCurrentNoteIcon();");
                            ConfigurationManager.removeNote(pathname, id);
                            notesDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } );

                // The dialog's current attributes are copied, then widened to full width and
                // applied once the dialog is shown.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(notesDialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                notesDialog.show();
                notesDialog.getWindow().setAttributes(lp);
            }
        });

    }

    @JavascriptInterface
    public void setNote(final String pathname, final String id, final String text){
        // Runs on whichever thread calls it: the bridge thread when the page calls it, the UI
        // thread when the save button does.
        ConfigurationManager.setNote(pathname, id, text);
    }

    @JavascriptInterface
    public void endSelectionMode() {
        ((Activity)epubWebView.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                epubWebView.endSelectionMode();
            }
        });
    }

    @JavascriptInterface
    public void startEpubReading() {
        //try and hide the progress spinner
        if(epubWebView.progress != null && epubWebView.progress.isShowing()) {
            try {
                // The progress dialog is only dismissed while the activity is alive. Any other
                // exception from dismissing is logged and ignored.
                if (!((MainActivity) epubWebView.context).mDestroyed) {
                    epubWebView.progress.dismiss();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public String getHighlights(final String webUrl) {
        // Highlights are stored as one serialized string per page URL, and the page gets back
        // exactly the string it saved through saveHighlights.
        return ConfigurationManager.getHighlightsForUrl(webUrl);
    }

    @JavascriptInterface
    public void saveHighlights(String webUrl, String serializedHighlights) {
        ConfigurationManager.setHighlightsForUrl(webUrl, serializedHighlights);
    }
}
