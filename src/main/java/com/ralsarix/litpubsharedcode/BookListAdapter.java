/*
 * Backs a list view where each row is a shelf of books, built from a list of rows with each row a
 * list of BookDto. getView reuses or inflates a row, clears its shelf and adds one item view per
 * book. Each item shows the title and loads its cover from a local file through Universal Image
 * Loader with shared display options. A tap opens MainActivity with the book path and finishes the
 * host; a long press asks to remove the book, then saves and reloads the list through
 * Library.init. The context must be a Library, because both listeners cast it.
 */
package com.ralsarix.litpubsharedcode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.List;

public class BookListAdapter extends BaseAdapter{
	private Context context;
	private List<List<BookDto>> books;
	private LayoutInflater inflater;
	private DisplayImageOptions displayOptions;
	
	public BookListAdapter(Context context, List<List<BookDto>> books) {
		super();
		this.context = context;
		this.books = books;
		
		// Resetting the view before loading keeps a recycled ImageView from briefly showing the
		// previous cover, and RGB_565 uses 2 bytes per pixel instead of 4.
		this.displayOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.displayer(new FadeInBitmapDisplayer(1500))
		.showImageOnFail(R.drawable.book_cover)
		.showImageOnLoading(null)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		List<BookDto> bookRow = books.get(position);		
		// A recycled convertView is assumed to be an inflated bookrow, so the cast only holds
		// while this adapter supplies every row.
		LinearLayout rowView = (LinearLayout)convertView;
		if(convertView == null) {
			rowView = (LinearLayout)inflater.inflate(R.layout.bookrow, null);
		}
		
		LinearLayout shelf = (LinearLayout) rowView.findViewById(R.id.shelf);
		// A recycled row still holds the previous row's book views, so without this the shelf
		// would keep growing on each scroll.
		shelf.removeAllViews();
				
		for(BookDto book: bookRow) {
			createBookView(book, shelf);
		}
				
		return rowView;
	}
	
	private LinearLayout createBookView(final BookDto book, ViewGroup parent) {
		// The screen width less a 10 px margin is shared by three items at the end, for example
		// 1080 px gives 1070 / 3 = 356 px per book.
		int width = context.getResources().getDisplayMetrics().widthPixels - 10;
		// Inflating with a null parent drops the XML root's layout params, so explicit params are
		// set before returning.
		LinearLayout bookitem = (LinearLayout)inflater.inflate(R.layout.bookitem, null);		
		parent.addView(bookitem);
		
		TextView textView = (TextView)bookitem.findViewById(R.id.grid_book_title);
		textView.setText(book.Title);
		ImageView imageView = (ImageView) bookitem.findViewById(R.id.grid_book_image);
		
    	// With a null ImagePath the image view keeps the layout's book_cover placeholder.
    	if(book.ImagePath != null) {
    		File coverFile = new File(book.ImagePath);
    		if(coverFile.exists()) {
    			// The image loader takes a URI, so the absolute path is prefixed with the file
    			// scheme.
    			ImageLoader.getInstance().displayImage("file:///" + coverFile.getAbsolutePath(), imageView, displayOptions);
    		} else { 
        		imageView.setImageResource(R.drawable.book_cover);
        	}
    	}
    	imageView.setBaselineAlignBottom(true);
    	imageView.setAdjustViewBounds(true);
    	
    	bookitem.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(context, MainActivity.class);
            	// The reader receives the book path under the key "extra--message".
            	intent.putExtra("extra--message", book.BookPath);
            	// The library activity is finished after the reader starts.
            	BookListAdapter.this.context.startActivity(intent);
            	((Library) BookListAdapter.this.context).finish();
            }
        });
    	
    	bookitem.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View view) {
				new AlertDialog.Builder(context).setMessage("Do you want to remove this book from your library?").
				setTitle("Delete Confirmation")
				.setCancelable(true) 
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {                    
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Removal updates the saved library, and Library.init then rebuilds the
						// rows from it.
						ConfigurationManager.removeBookByPath(book.BookPath);
						((Library)context).init();
					}
				})
				.setNeutralButton(android.R.string.no,  new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, int whichButton) { 
						dialog.dismiss();
				}}).show();		
					
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});
        
    	bookitem.setLayoutParams(new LinearLayout.LayoutParams(width/3, LinearLayout.LayoutParams.WRAP_CONTENT));
    	return bookitem;
	}

	@Override
	public int getCount() {
		// Counts shelf rows, not individual books.
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
