package com.telvefen.jsp.session;

import com.telvefen.api.JPxDirect;
import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.beans.schema.BookPage;

import java.sql.Connection;

//----------------------------------------------------------------------------
// keeps context for print book ops from the client:
public class BookOpContext {
	/**
	 * The book id and page ids come from the book when this object is built, and m_iCurrPageIndex
	 * indexes m_astrBookPageIds.
	 */
	public String m_strBookId;
	public String[] m_astrBookPageIds;
	public int m_iCurrPageIndex;
	public PageOpContext m_poc;
	//------------------------------------------------------------------------
	// get book/page info string for a book operation:
	public String getPageInfoString() throws Exception {
		// The page count and current index go before the page string, e.g. 3 pages on index 1
		// gives "3,1,<page info>".
		String strRet;
		// get page info first:
		strRet = m_poc.getPageInfoString();
		// add book info at beginning:
		strRet = new StringBuffer()
			.append(Integer.toString(m_astrBookPageIds.length)).append(",")
			.append(Integer.toString(m_iCurrPageIndex)).append(",")
			.append(strRet).toString();
		// return:
		return strRet;
		}
	//------------------------------------------------------------------------
	// init for a new book op:
	public BookOpContext(Connection con, JPxDirect pxd
			, Book book) throws Throwable {
		// store book data:
		m_strBookId = book.getId();
		// An empty page id array makes getCurrentPageContext throw on index 0, so each book needs
		// at least one page.
		m_astrBookPageIds = book.getPageIds();
		// default to front page:
		m_iCurrPageIndex = 0;
		// get context for current page:
		m_poc = getCurrentPageContext(con, pxd);
		}
	//------------------------------------------------------------------------
	// get context for current page:
	public PageOpContext getCurrentPageContext(Connection con, JPxDirect pxd) throws Throwable {
		// get current page from book array:
		BookPage page;
		// m_iCurrPageIndex has to lie within m_astrBookPageIds, or this throws
		// ArrayIndexOutOfBoundsException.
		page = BookPage.getById(con, m_astrBookPageIds[m_iCurrPageIndex]);
		// build context from op and page id.
		// The page context is built once here, so after m_iCurrPageIndex changes, m_poc stays on
		// the old page until this method is called again and its result stored.
		return new PageOpContext(pxd, page);
		}
	} // end BookOpContext
