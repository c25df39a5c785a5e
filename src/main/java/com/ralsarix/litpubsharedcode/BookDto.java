/*
 * Plain data record for one library book, saved inside the settings JSON.
 */
package com.ralsarix.litpubsharedcode;

public class BookDto {
	public String ImagePath;
	public String Title;
	public String BookPath;
}
