/*
 * A href and title pair for one book entry; both start as empty strings.
 */
package com.ralsarix.litpubsharedcode;

public class ContentItem {	
    public String href;
    public String title;
	
    public ContentItem(){
    	href = "";
    	title = "";
    }

	public String getTitle() {		
		return title;
	}
	
	public String getHref() {		
		return href;
	}
}
