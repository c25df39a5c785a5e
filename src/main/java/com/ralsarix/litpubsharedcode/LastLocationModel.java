package com.ralsarix.litpubsharedcode;

public class LastLocationModel {
	// Hold the url that the user was at when they were last in the book
	public String url;
	
	// Hold the scroll info for the last time the user was in the book
	public int scrollLeft, scrollTop;
	
	/**
	 * This is the constructor that is used to initialize this location
	 * Class for storing the last location of the book.
	 * @param url
	 * @param scrollTop
	 * @param scrollLeft
	 */
	public LastLocationModel(String url, int scrollTop, int scrollLeft) {
		// Arguments come top first, then left, which is the reverse of the field declaration.
		// Swapping them at a call site swaps the restored scroll.
		this.url = url;
		this.scrollLeft = scrollLeft;
		this.scrollTop = scrollTop;
	}
}
