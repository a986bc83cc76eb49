/*
 * Declares what a book-viewer widget offers scripts: loading a book from a URL, moving to a page,
 * reading the current and total page numbers, and a table of contents.
 */
package com.hp.marykay.mycustomer.widget;

import com.hp.eos.android.delegate.Delegate;

import java.util.List;

public interface IMoueeBookViewWidgetDelegate extends Delegate {
	public void loadBook(String url);
	public void switchToPage(int page);
	public int currentPageNumber();
	public int totalPageNumber();
	
	public List<Object> tableOfContent();
}
