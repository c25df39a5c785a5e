package com.ralsarix.litpubsharedcode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SelectionHandlesView extends RelativeLayout {
    //this contains the pointers to the selection handles that are used to edit the selection.
    //it contains the logic that allows them to be dragged accurately, and sends messages
    //to the js code in the text about the selection changes so it can update its idea of what
    //is selected. It is also transparent and is layed over the entire webview, whereas the handles are only
    //the size of the image.

    protected String TAG;
    /**
     * Kept from the webview so handles, toolbar buttons and the spinner are created on the same
     * activity context that refreshHeights casts to MainActivity.
     */
    private Context context;
    private EpubWebView webview;
    ImageView leftSelectionHandle;
    ImageView rightSelectionHandle;
    private int statusBarHeight;
    private int titleBarHeight;
    LinearLayout mContextMenu;
    boolean mContextMenuVisible;
    private LinearLayout toolbar;
    private int width;
    Spinner toolSpinner;
    private SelectionHandlesView me = this;

    public SelectionHandlesView(EpubWebView webview) {
        super(webview.context);
        this.webview = webview;
        this.context = this.webview.context;
        // Per-button ceiling for toolbar icons: about one eleventh of the screen width less 20px,
        // e.g. 1080px wide gives 1080/11 - 20 = 78px.
        this.width = (getResources().getDisplayMetrics().widthPixels / 11) - 20;

        setBackgroundColor(Color.TRANSPARENT); //mostly so you can't see it
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        //paste drag handles into this view
        leftSelectionHandle = new ImageView(context); //left handle
        rightSelectionHandle = new ImageView(context); //right handle

        leftSelectionHandle.setBackgroundResource(R.drawable.text_select_handle_left); // left pointer shape
        rightSelectionHandle.setBackgroundResource(R.drawable.text_select_handle_right); //setup handle drawables

        // 67dp converted to pixels; setSelectionHandles repeats the same 67dp when offsetting
        // margins, so both numbers have to change together.
        leftSelectionHandle.setLayoutParams(new LayoutParams(convertDpToPixels(67), convertDpToPixels(67)));
        //saved height and width for handle drawables
        rightSelectionHandle.setLayoutParams(new LayoutParams(convertDpToPixels(67), convertDpToPixels(67)));

        //most of the following logic is filled to deal with a lot of screen conversions, and
        //making sure the changes to the page are smooth as possible
        View.OnTouchListener handleTouchListener = new OnTouchListener() {
            private int x_cord, y_cord;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Relies on the handle sitting directly in this RelativeLayout; the cast fails if
                // it is ever reparented into another layout type.
                RelativeLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams(); // these are the positions from the old selection
                // Raw touch coordinates include the status bar and action bar, so their current
                // heights are subtracted below.
                refreshHeights(); //the status bar and title bar change size, so we need to check them each time
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        // The toolbar is only created by posMenu, so a lift without an earlier
                        // move or setSelectionHandles call would hit a null toolbar here.
                        toolbar.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        x_cord = (int) event.getRawX();
                        y_cord = (int) event.getRawY();
                        //in order to position the handle correctly while it moves, we need to account for its position on the page currently
                        layoutParams.leftMargin = x_cord + me.webview.getScrollX() - (view.getWidth() / 2);
                        //for top, we want the handles to actually lift up while dragging.
                        layoutParams.topMargin = y_cord + me.webview.getScrollY() - titleBarHeight - statusBarHeight - (int) (view.getHeight() * 0.75);
                        view.setLayoutParams(layoutParams);
                        view.bringToFront();
                        Rect newSelectionRect = new Rect();
                        LayoutParams leftParams = (LayoutParams) leftSelectionHandle.getLayoutParams();
                        LayoutParams rightParams = (LayoutParams) rightSelectionHandle.getLayoutParams();
                        // Identity compare on the params object decides which handle is moving; it
                        // holds because each handle keeps its own params instance.
                        if (layoutParams == leftParams) {
                            newSelectionRect.top = (int) getDensityIndependentValue(leftParams.topMargin - me.webview.getScrollY());
                            // Adds back 75% of the width that setSelectionHandles took off the
                            // left margin, so the value sent to JS is the selection point, not the
                            // image edge.
                            newSelectionRect.left = (int) getDensityIndependentValue(leftParams.leftMargin - me.webview.getScrollX() + (int) (leftSelectionHandle.getWidth() * 0.75));
                            // Coordinates are converted back to CSS pixels (divided by
                            // densityDpi/160) before going to JS; nulls leave the other end of the
                            // selection unchanged.
                            me.webview.loadUrl(String.format("javascript:window.throttle(window.selectText, 150)(%s,%s,null,null);", Integer.toString(newSelectionRect.top), Integer.toString(newSelectionRect.left))); //set the new selection
                        } else {
                            // Quarter-width offset mirrors the one in setSelectionHandles for the
                            // right handle.
                            newSelectionRect.right = (int) getDensityIndependentValue(rightParams.leftMargin - me.webview.getScrollX() + rightSelectionHandle.getWidth() / 4);
                            newSelectionRect.bottom = (int) getDensityIndependentValue(rightParams.topMargin - me.webview.getScrollY());
                            me.webview.loadUrl(String.format("javascript:window.throttle(window.selectText, 150)(null, null,%s,%s);", Integer.toString(newSelectionRect.right), Integer.toString(newSelectionRect.bottom)));
                        }

                        // Hidden while dragging and repositioned; it is shown again on ACTION_UP.
                        hideMenu();
                        posMenu(view);
                        break;
                }
                // Consumes every event so the webview underneath does not scroll or select while a
                // handle is held.
                return true;
            }
        };
        leftSelectionHandle.setOnTouchListener(handleTouchListener);
        rightSelectionHandle.setOnTouchListener(handleTouchListener);
        addView(leftSelectionHandle);
        addView(rightSelectionHandle);
    }

    /**
     * A null cls gives a plain sized button with no listeners, used by the note and delete
     * buttons, which set their own click handler.
     */
    public ImageView createColorButton(int drawable, final String cls) {
        int widthInPixels=convertDpToPixels(30);
        // Capped by this.width so seven buttons plus margins fit across narrow screens.
        if(widthInPixels>this.width){widthInPixels=this.width;}
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthInPixels, widthInPixels);
        ImageView iv = new ImageView(context);
        iv.setBackgroundResource(drawable);
        lp.setMargins(15, 15, 15, 15);
        iv.setLayoutParams(lp);
        if (cls != null) {
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    webview.loadUrl("javascript:window.setTool('high')");
                    webview.loadUrl("javascript:window.setHighlightColor('" + cls + "', true)");
                }
            });
            iv.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View view) {
                    webview.loadUrl("javascript:window.setTool('under')");
                    webview.loadUrl("javascript:window.setHighlightColor('" + cls + "', true)");
                    return true;
                }
            });
        }
        return iv;
    }

    public void showMenu(View view) {
        posMenu(view);
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Places the toolbar vertically near the given handle; the first call also builds, adds and
     * measures it, because getMeasuredHeight is used below.
     */
    public void posMenu(View view) {
        if (toolbar == null) {
            createMenu();
            addView(toolbar);
            toolbar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }

        LayoutParams params = (LayoutParams) view.getLayoutParams();

        LayoutParams tParams = (LayoutParams) toolbar.getLayoutParams();

        LayoutParams leftH = (LayoutParams) leftSelectionHandle.getLayoutParams();
        LayoutParams rightH = (LayoutParams) rightSelectionHandle.getLayoutParams();

        // Default puts the toolbar above the handle with a 24dp gap; for the right handle it goes
        // just below instead.
        int margin = params.topMargin - toolbar.getMeasuredHeight() - convertDpToPixels(24);
        if (view == rightSelectionHandle) {
            margin = params.topMargin + leftSelectionHandle.getHeight() + convertDpToPixels(2);
        }

        // If that lands above the visible scroll area, it flips below the handle.
        if (margin - webview.getScrollY() < 0) margin = params.topMargin + leftSelectionHandle.getHeight() + convertDpToPixels(24);

        // Off the bottom of the visible area takes priority and moves it back above, even if that
        // was just ruled out.
        if (margin - webview.getScrollY() + leftSelectionHandle.getHeight() > webview.getHeight()) //if off the bottom
        {
            margin = params.topMargin - toolbar.getMeasuredHeight() - convertDpToPixels(24); //then put it above
        }

        // Overlap checks run left then right, so the right-handle rule wins when both apply.
        if ((leftH.topMargin < margin && leftH.topMargin + leftSelectionHandle.getHeight() > margin)||
                (leftH.topMargin < margin + toolbar.getMeasuredHeight() && margin< leftH.topMargin))//if it would overlap the left handle
        {
            margin = leftH.topMargin - toolbar.getMeasuredHeight() - convertDpToPixels(2);
        }
        if ((margin >rightH.topMargin && margin <rightH.topMargin + rightSelectionHandle.getHeight())||
                (margin + toolbar.getMeasuredHeight() >rightH.topMargin && margin< rightH.topMargin))//if it would overlap the right handle
        {
            margin = rightH.topMargin + rightSelectionHandle.getHeight() + convertDpToPixels(2);
        }


        // Only the margin is changed; the new position applies at the next layout pass.
        tParams.topMargin = margin;
    }

    public void createMenu() {
        toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.VERTICAL);

        toolbar.setBackgroundResource(R.drawable.toolbarbackground);

        LinearLayout toolbarColors = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setText("long tap a color for underline");
        message.setPadding(5, 5, 5, 5);
        message.setGravity(Gravity.CENTER);

// Spinner Drop down elements
        toolSpinner = new Spinner(context);
        List<String> list = new ArrayList<String>();
        list.add("Highlight");
        list.add("Underline");
// Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
// Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// attaching data adapter to spinner
        toolSpinner.setAdapter(dataAdapter);

        toolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) toolSpinner.getItemAtPosition(position);
                String tool = "high";
                if (!item.equals("Highlight"))
                    tool = "under";
                webview.loadUrl("javascript:window.setTool('" + tool + "')");

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        //add buttons for things like highlight colors and note boxes
        toolbarColors.addView(createColorButton(R.drawable.yellow, "yellow"));
        toolbarColors.addView(createColorButton(R.drawable.pink, "pink"));
        toolbarColors.addView(createColorButton(R.drawable.green, "green"));
        toolbarColors.addView(createColorButton(R.drawable.purple, "purple"));
        toolbarColors.addView(createColorButton(R.drawable.blue, "blue"));

        ImageView noteButton = createColorButton(R.drawable.note_black, null);
        noteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                webview.loadUrl("javascript:window.startAddNoteToSelection();");
            }
        });
        toolbarColors.addView(noteButton);

        ImageView deleteButton = createColorButton(R.drawable.delete, null);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                webview.loadUrl("javascript:window.unhighlightSelection()");
            }
        });
        toolbarColors.addView(deleteButton);

        // Params for the container
        LayoutParams layoutparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Starts far off-screen so the toolbar is invisible until posMenu places it.
        layoutparams.topMargin = -1000; //send it off the edge of the world at first


        toolbar.addView(toolbarColors);
        toolbar.addView(message);
        toolbar.addView(toolSpinner);
        toolbar.setLayoutParams(layoutparams);
    }

    //these functions put the selection handles where they need to go in the same coords as the selection
    public void setSelectionHandles(int top, int left, int right, int bottom) {
        //SetSelectionHandles sets the left-top and right-bottom selection handles
        LayoutParams leftH = (LayoutParams) leftSelectionHandle.getLayoutParams();
        LayoutParams rightH = (LayoutParams) rightSelectionHandle.getLayoutParams();

        //resize the view to match the webview
        ViewGroup.LayoutParams overlayParams = me.getLayoutParams();
        // This overlay spans the whole scrollable page height so handle margins can be in page
        // coordinates, not screen coordinates.
        overlayParams.height = me.webview.computeVerticalScrollRange();
        overlayParams.width = me.webview.getWidth();



        //offset the handles by 75% to so the intersection of the X and Y is the start point - Gives the touch action exact coordinates
        leftH.topMargin = (int) this.getDensityDependentValue(top - 10); //10px padding to offset the spans
        // Shifts left by 75% of the 67dp handle so the pointer tip, not the image corner, sits on
        // the selection start.
        leftH.leftMargin = (int) this.getDensityDependentValue(left) - (int) (convertDpToPixels(67) * 0.75); //two offsets: make it pop up, and make it be to the left of the left selection
        rightH.leftMargin = (int) this.getDensityDependentValue(right) - (convertDpToPixels(67) / 4); //just one offset for this one - make it pop up
        rightH.topMargin = (int) this.getDensityDependentValue(bottom - 10); //10px padding to offset the spans


        leftSelectionHandle.setLayoutParams(leftH);
        rightSelectionHandle.setLayoutParams(rightH);

        leftSelectionHandle.bringToFront();
        rightSelectionHandle.bringToFront();
        showMenu(leftSelectionHandle);
    }
    /**
     * Converts a dp value to pixels.
     */
    public int convertDpToPixels(int input) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                input,
                r.getDisplayMetrics()
        );
    }
    /**
     * Moves only the right handle; the computed rectangle is not sent to JS here.
     */
    public void setEndSelection(float x_cord, float y_coord) {
        // set handle position with touch coordinates
        refreshHeights();

        LayoutParams layoutParams = (LayoutParams) rightSelectionHandle.getLayoutParams(); // these are the positions from the old selection

        layoutParams.leftMargin = (int) (me.webview.getScrollX() + x_cord - rightSelectionHandle.getWidth() / 2); //account for scroll when moving the handle
        layoutParams.topMargin = (int) (me.webview.getScrollY() + y_coord - titleBarHeight - statusBarHeight - (int) (rightSelectionHandle.getHeight() * 0.75));
        rightSelectionHandle.setLayoutParams(layoutParams);
        rightSelectionHandle.bringToFront();
        Rect newSelectionRect = new Rect();
        LayoutParams rightParams = (LayoutParams) rightSelectionHandle.getLayoutParams();
        newSelectionRect.right = (int) getDensityIndependentValue(rightParams.leftMargin - me.webview.getScrollX() + rightSelectionHandle.getWidth() / 4);
        newSelectionRect.bottom = (int) getDensityIndependentValue(rightParams.topMargin - me.webview.getScrollY());

        showMenu(rightSelectionHandle);

    }

    /**
     * Must run before each position calculation; the cast assumes the view lives in a MainActivity
     * with a support action bar.
     */
    public void refreshHeights() {
        Rect rectangle = new Rect();
        ActionBar ab = ((MainActivity) webview.context).getSupportActionBar(); // get the actionbar

        ((MainActivity) webview.context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle); //gets the visible rect of the screen
        statusBarHeight = rectangle.top;
        titleBarHeight = ab.getHeight(); //gets the titlebar height
    }

    private float getDensityDependentValue(float val) {
        // 160dpi is the Android baseline, e.g. at 480dpi a value of 10 becomes 30.
        return (val * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    private float getDensityIndependentValue(float val) {
        return (val / (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Assumes posMenu has already created the toolbar.
     */
    public void hideMenu() {
        toolbar.setVisibility(View.INVISIBLE);
    }
}
