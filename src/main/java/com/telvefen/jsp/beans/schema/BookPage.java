/*
 * Loads, inserts, updates and deletes page rows in PxPrintPage, where RefID holds the owning
 * book's ID and RefNum its sort order. Book calls the static helpers to list, count and append
 * pages and to find the first page. Pages are always listed by ascending RefNum. A modified flag
 * set by the layout setters decides whether update refreshes LastModified. New pages are inserted
 * through a BookPageCreator callback passed to DBEntity.nextId, as albums are.
 */
package com.telvefen.jsp.beans.schema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

//*******************************************************
// BookPage: a page in a book
//*******************************************************

public class BookPage extends DBEntity {

	public String getId() { return( m_strBookPageId); }
	
	/**
	 * Returns null when no page has the given ID; callers such as Book.reorderPages use the result
	 * without a null check.
	 */
	public static BookPage getById( Connection con, String strPageId) throws SQLException {
		BookPage ret = null;
		PreparedStatement stmt = con.prepareStatement(
			"select PrintPageID,RefID,RefNum,LayoutID,LayoutXML,LastModified " +
			"from PxPrintPage where PrintPageID=?");
		try {
			stmt.setString( 1, strPageId);
			ResultSet rs = stmt.executeQuery();
			try {
				if( rs.next()) {
					ret = new BookPage( con, rs);
				}
			}
			finally { rs.close(); }
		}
		finally { stmt.close(); }
		return( ret);
	}
	
	public static boolean exists( Connection con, String strBookPageId) throws SQLException {
		return( DBEntity.exists( con, "PxPrintPage", "PrintPageID", strBookPageId));
	}
	

	// Append a new page to a book
	
	protected static BookPage newPage(
		Connection con, String strBookId, int iSortOrder, String strLayoutId, String strLayoutXml) throws SQLException {
		// The sort order is supplied by the caller; Book passes getNextSortOrderForBook so the
		// page lands after the existing ones.
		BookPageCreator pc = new BookPageCreator( strBookId, iSortOrder, strLayoutId, strLayoutXml);
		DBEntity.nextId( con, "PxPrintPage", pc);
		return( pc.getBookPage());
	}
	
	public String getLayoutXml() { return( m_strLayoutXml); }
	/**
	 * Marks the page modified so the next update refreshes LastModified.
	 */
	public void setLayoutXml( String str) { m_strLayoutXml = str; m_bModified = true; }
	
	private String m_strBookPageId;
	private String m_strBookId;
	private int m_iSortOrder;
	private String m_strLayoutId;
	private String m_strLayoutXml;
	private Timestamp m_tsLastModified;
	/**
	 * Set by setLayoutXml and setLayoutId and cleared by update; setSortOrder leaves it alone, so
	 * reordering keeps each page's LastModified.
	 */
	private boolean m_bModified;
	private BookPage( Connection con, ResultSet rs) throws SQLException {
		super( con);
		m_strBookPageId = rs.getString( "PrintPageID");
		m_strBookId = rs.getString( "RefID");
		m_iSortOrder = rs.getInt( "RefNum");
		m_strLayoutId = rs.getString( "LayoutID");
		m_strLayoutXml = rs.getString( "LayoutXML");
		m_tsLastModified = rs.getTimestamp( "LastModified");
		// Rows with a null LastModified get the load time, so getLastModified never returns null
		// for a loaded page.
		if( null == m_tsLastModified) 
			m_tsLastModified = new Timestamp( System.currentTimeMillis());
		m_bModified = false;
	}
	
	// Direct constructor, for a page we just inserted
	BookPage(
		Connection con, String strId, String strBookId, int iSortOrder, String strLayoutId, String strLayoutXml,
		Timestamp ts) {
		// Used after an insert so the object matches the new row without reading it back.
		super( con);
		m_strBookPageId = strId;
		m_strBookId = strBookId;
		m_iSortOrder = iSortOrder;
		m_strLayoutId = strLayoutId;
		m_strLayoutXml = strLayoutXml;
		m_tsLastModified = ts;
		m_bModified = false;
	}
	
	//==========================================================
	// OTHER METHODS
	
	protected static Vector getBookPageIdsByBookId( Connection con, String strBookId) throws SQLException {
		// Returns only IDs, sorted by RefNum, as an empty Vector when the book has no pages.
		Vector ret = new Vector();
		PreparedStatement stmt = con.prepareStatement(
			"select PrintPageID from PxPrintPage where RefID=? order by RefNum asc");
		try {
			stmt.setString( 1, strBookId);
			ResultSet rs = stmt.executeQuery();
			try {
				while( rs.next()) {
					ret.addElement( rs.getString( 1));
				}
			}
			finally { rs.close(); }
		}
		finally { stmt.close(); }
		return( ret);
	}
	
	/**
	 * Writes sort order, layout ID and XML every time; only the timestamp depends on whether a
	 * setter changed something.
	 */
	public void update( String strUserId) throws SQLException {
		PreparedStatement stmt = m_con.prepareStatement(
			"update PxPrintPage set RefNum=?,LayoutID=?,LayoutXML=?,LastModified=? " +
			"where PrintPageID=?");
		try {
			int nArg = 1;
			stmt.setInt( nArg++, m_iSortOrder);
			stmt.setString( nArg++, m_strLayoutId);
			stmt.setString( nArg++, m_strLayoutXml);
			// If something in the page was changed, then update LastModified,
			// otherwise don't
			if( m_bModified) {
				// The new time is kept in the object as well, so getLastModified reflects the
				// value just written.
				m_tsLastModified = new Timestamp( System.currentTimeMillis());
			}
			// The flag is cleared before the statement runs, so a second update without further
			// changes keeps the same timestamp.
			m_bModified = false;
			stmt.setTimestamp( nArg++, m_tsLastModified);
			stmt.setString( nArg++, m_strBookPageId);
			stmt.executeUpdate();
		}
		finally { stmt.close(); }
	}
	
	public Timestamp getLastModified() { return( m_tsLastModified); }
	
	public int getSortOrder() { return( m_iSortOrder); }
	/**
	 * Does not set the modified flag, so a sort order change alone leaves LastModified untouched.
	 */
	public void setSortOrder( int i) { m_iSortOrder = i; }
	
	protected static String getFirstPageIdForBook( Connection con, String strBookId) throws SQLException
	{
		String strRet = null;
		// The subquery finds the lowest RefNum for the book; if several pages share it, the first
		// row returned is used, and with no pages the result is null.
		PreparedStatement stmt = con.prepareStatement(
			"select PrintPageID from PxPrintPage " +
			"where RefID=? and RefNum = " +
			"(select min(RefNum) from PxPrintPage where RefID=?)");
		try {
			stmt.setString( 1, strBookId);
			stmt.setString( 2, strBookId);
			ResultSet rs = stmt.executeQuery();
			try {
				if( rs.next()) {
					strRet = rs.getString( 1);
				}
			}
			finally { rs.close(); }
		}
		finally { stmt.close(); }
		return( strRet);
	}
	
	public String getBookId() { return( m_strBookId); }
	public String getLayoutId() { return( m_strLayoutId); }
	public void setLayoutId( String str) { m_strLayoutId = str; m_bModified = true; }
	
	protected static Vector getPagesByBookId( Connection con, String strBookId) throws SQLException {
		Vector ret = new Vector();
		// Same columns as getById, so the private constructor can read each row.
		PreparedStatement stmt = con.prepareStatement(
			"select PrintPageID,RefID,RefNum,LayoutID,LayoutXML,LastModified " +
			"from PxPrintPage where RefID=? order by RefNum asc");
		try {
			stmt.setString( 1, strBookId);
			ResultSet rs = stmt.executeQuery();
			try {
				while( rs.next()) {
					ret.addElement( new BookPage( con, rs));
				}
			}
			finally { rs.close(); }
		}
		finally { stmt.close(); }
		return( ret);
	}
	/**
	 * Returns one past the highest RefNum; for an empty book max() is SQL NULL, getInt reads it as
	 * 0, and the result is 1.
	 */
	protected static int getNextSortOrderForBook( Connection con, String strBookId) throws SQLException {
		int iRet = 0;
		PreparedStatement stmt = con.prepareStatement(
			"select max(RefNum) from PxPrintPage where RefID=?");
		try {
			stmt.setString( 1, strBookId);
			ResultSet rs = stmt.executeQuery();
			try {
				if( rs.next()) {
					iRet = rs.getInt( 1) + 1;
				}
			}
			finally { rs.close(); }
		}
		finally { stmt.close(); }
		return( iRet);
	}	
	
	/**
	 * Counts rows by RefID; count(*) always yields one row, so 0 here means no pages.
	 */
	protected static int getBookPageCount( Connection con, String strBookId) throws SQLException {
		int ret = 0;
		PreparedStatement stmt = con.prepareStatement(
			"select count(*) from PxPrintPage where RefID=?");
		try {
			stmt.setString( 1, strBookId);
			ResultSet rs = stmt.executeQuery();
			try {
				if( rs.next()) {
					ret = rs.getInt( 1);
				}
			}
			finally { rs.close(); }
		}
		finally { stmt.close(); }
		return( ret);
	}

	/**
	 * Removes only this page's row; Book.delete calls it for each page before removing the album.
	 */
	public void delete() throws SQLException {
		PreparedStatement stmt = m_con.prepareStatement(
			"delete from PxPrintPage where PrintPageID=?");
		try {
			stmt.setString( 1, m_strBookPageId);
			stmt.executeUpdate();
		}
		finally { stmt.close(); }
	}
	
	//==========================================================
	// SQL object ID generation
	
	private static class BookPageCreator extends HashedIdentityCreator {
		/**
		 * Holds the new page's values until DBEntity.nextId calls createId with a free key, then
		 * keeps the BookPage built from them.
		 */
		private String m_strBookId;
		private int m_iSortOrder;
		private String m_strLayoutId;
		private String m_strLayoutXml;
		private Timestamp m_ts;
		private BookPage m_cBookPage;
		/**
		 * Mixes the book ID into the hashed key, so pages of different books created in the same
		 * millisecond get different keys.
		 */
		public String genId( String strExtra) {
			m_ts = new Timestamp( System.currentTimeMillis());
			String strKey = m_ts.toString() + m_strBookId + strExtra;
			return( GenHashKey( strKey));
		}
		public boolean exists( Connection con, String strId) throws SQLException {
			return( BookPage.exists( con, strId));
		}
		public BookPageCreator(
			String strBookId, int iSortOrder, String strLayoutId, String strLayoutXml) {
			m_strBookId = strBookId;
			m_iSortOrder = iSortOrder;
			m_strLayoutId = strLayoutId;
			m_strLayoutXml = strLayoutXml;
		}
		/**
		 * Inserts the row, then builds the in-memory page from the same values and timestamp.
		 */
		public void createId( Connection con, String strId) throws SQLException {
			PreparedStatement stmt = con.prepareStatement(
				"insert into PxPrintPage (PrintPageID,RefID,RefNum,LayoutID,LayoutXML,LastModified) " +
				"values (?,?,?,?,?,?)");
			try {
				Timestamp ts = new Timestamp( System.currentTimeMillis());
				stmt.setString( 1, strId);
				stmt.setString( 2, m_strBookId);
				stmt.setInt( 3, m_iSortOrder);
				stmt.setString( 4, m_strLayoutId);
				stmt.setString( 5, m_strLayoutXml);
				stmt.setTimestamp( 6, ts);
				stmt.executeUpdate();
				m_cBookPage = new BookPage( con, strId, m_strBookId, m_iSortOrder, m_strLayoutId, m_strLayoutXml, ts);
			}
			finally { stmt.close(); }
		}
		/**
		 * Set only after createId has inserted the row.
		 */
		public BookPage getBookPage() { return( m_cBookPage); }
	}
}
