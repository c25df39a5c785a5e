/*
 * Builds a reader-side summary of an epublib Book: its title, the folder holding the OPF package
 * file, the content resource list and the table of contents. Every field stays null until init is
 * called, so init must run before any getter.
 */
package com.ralsarix.litpubsharedcode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;

public class BookMetaData {
	public String Index;
	private ArrayList<ContentItem> TableOfContents;	
	public String Title;
	public String RootPath;
	public List<ContentItem> Contents ;
	
	public String getIndex() {
		return Index;
	}

	public String getTitle() {
		return Title;
	}

	public List<ContentItem> getContents() {
		return Contents ;
	}
	
	public String getRoot() {
		return RootPath;
	}

	public void init(Book book) {
		Title = book.getTitle();
		// A bare href has no parent: "OEBPS/content.opf" gives "OEBPS", and "content.opf" gives
		// null, which becomes "" below.
		RootPath = new File(book.getOpfResource().getHref()).getParent();
	    
	    if(RootPath == null) {
	    	RootPath = "";
	    }
	    
		Contents = new ArrayList<ContentItem>();
		TableOfContents = new ArrayList<ContentItem>();
	    // Only the top-level references are read; nested child entries are not added.
	    for(TOCReference res: book.getTableOfContents().getTocReferences()) {
		    ContentItem ci = new ContentItem();
		    ci.href = res.getCompleteHref();
		    ci.title = res.getTitle();
		    TableOfContents.add(ci);
	    }	    
	    
		// Keeps the order that epublib returns, and entries without a title get a null title.
		for(Resource res: book.getContents()) {
			ContentItem ci = new ContentItem();
			ci.href = res.getHref();
			ci.title = res.getTitle();
			Contents.add(ci);
		}
		// The first content entry becomes the start page, so a book with no contents throws
		// IndexOutOfBoundsException here.
		Index = Contents.get(0).getHref();		
	}

	public List<ContentItem> getTableOfContents() {
		return TableOfContents;
	}	
}
