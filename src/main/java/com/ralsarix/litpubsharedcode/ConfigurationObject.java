/*
 * Gson-serialised root of all settings. The constructor starts every collection empty and adds
 * five default highlight colours, so a new config file is complete. Notes are keyed as pathname +
 * "--" + id, and scroll positions are stored per page as a "top--left" string.
 */
package com.ralsarix.litpubsharedcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ConfigurationObject {
	public List<BookDto> library;
	/**
	 * Stays 0 until setFontSize is called, because the constructor does not set it.
	 */
	public int fontSize; 	
	public HashMap<String, String> highlights;
	public HashMap<String, String> notes;
	public HashMap<String, String> scrolls;
	public HashMap<String, LastLocationModel> lastLocation;
	public List<HighlightColor> highlightColors;
	
	public ConfigurationObject() {
		library = new ArrayList<BookDto>();
		highlights = new HashMap<String, String>();
		notes = new HashMap<String, String>();
		scrolls= new HashMap<String, String>();
		lastLocation = new HashMap<String, LastLocationModel>();
		// The defaults start with yellow, while the fallback list in ConfigurationManager starts
		// with blue, so the colour order depends on which path filled it.
		highlightColors = new ArrayList<HighlightColor>();
		// Add default colors
		highlightColors.add(new HighlightColor("yellow","#FFFF00","#000000")); // Yellow
		highlightColors.add(new HighlightColor("blue","#00FFFF","#000000")); // Cyan
		highlightColors.add(new HighlightColor("pink","#FF6699","#000000")); // Pink
		highlightColors.add(new HighlightColor("green","#00FF00","#000000")); // Green
		highlightColors.add(new HighlightColor("purple","#990099","#ffffff")); // Purple
		
	}

	public List<BookDto> getLibrary() {
		return library;
	}

	public void setLibrary(List<BookDto> library) {
		this.library = library;
	}
	
	public HashMap<String, String> getHighlights() {
		return highlights;
	}

	public void setHighlights(HashMap<String, String> highlights) {		
		this.highlights = highlights;
	}
	
	public void addHighlight(String url, String value) {
		highlights.put(url, value);
	}
	
	public void setNote(String pathname, String id, String value) {		
		// For example "book.epub" and "n1" are stored under "book.epub--n1", and setting the same
		// pair again overwrites the note.
		notes.put(pathname + "--" + id, value);
	}	
	
	public String getNote(String pathname, String id) {
		return notes.get(pathname + "--" + id);		
	}
	
	public void removeNote(String pathname, String id) {
		notes.remove(pathname + "--" + id);		
	}

	public List<String> getScroll(String pathname) {
		// "120--0" gives ["120", "0"]. The stored result is a fixed-size list, while a missing
		// page gives a new empty ArrayList.
		return scrolls.containsKey(pathname) ?  Arrays.asList(scrolls.get(pathname).split("--")) : new ArrayList<String>();
		 	
	}
	public LastLocationModel getLastLocation(String bookname) {
		return lastLocation.get(bookname);		
	}

	public void setScroll(String pathname, String bookname, int top, int left) {		
		scrolls.put(pathname, top + "--" + left);
	}
	public void setLastLocation(String url, String title, int top, int left) {		
		// Keyed by title, so each book keeps only its latest url, top and left.
		lastLocation.put(title, new LastLocationModel(url, top, left));		
	}
	public void setFontSize(int size) {		
		this.fontSize = size;		
	}

	public int getFontSize() {
		return fontSize;		
	}

}
