/*
 * Mutable holder for a shelf row's books, storing the given list itself.
 */
package com.ralsarix.litpubsharedcode;

import java.util.List;

public class BookRow {
	List<BookDto> books;

	public void setBooks(List<BookDto> newBooks) {
		books = newBooks;
	}

	public List<BookDto> getBooks() {
		return books;
	}
}
