/*
 * Loads, creates, updates and deletes album rows in the PxAlbum table and manages their pages
 * through BookPage. Instances come from getById, getUserBooks or newBook and keep the shared JDBC
 * connection handed to DBEntity, so every later query runs on it. Field changes stay in memory
 * until update writes them back. createPagesFromPackage and reorderPages build on the BookPage
 * helpers to add pages in sort order or renumber them. newBook creates the row through a
 * BookCreator callback passed to DBEntity.nextId, which generates the key and inserts the row.
 */
package com.telvefen.jsp.beans.schema;

import com.telvefen.api.JPxDirect;
import com.telvefen.api.JPxPrintPageParser;
import com.telvefen.core.PxDirect;
import com.telvefen.core.PxPrintPageParser;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;

public class Book extends DBEntity {
	
	//
	// <!-- Database constants: these must agree with what's in the database !-->
	//
	
	public static final int STATUS_CREATED = 0;			// The album has been created, but not saved
	public static final int STATUS_SAVED = 1;			// The album has been saved
	public static final int STATUS_DELETED = 2;			// The album has been "deleted" by the user, it no longer appears in their albums list.
 	public static final int STATUS_IN_CART = 3;			// The album has been written into the shopping cart
 	
 	/**
 	 * Distinct powers of two, so they can be OR'ed into the RenderOptions int; for example 2|4 = 6
 	 * grays the pages but keeps the last page in color.
 	 */
 	public static final int RENDER_GRAY_COVER = 1;		// Grayscale the album cover
 	public static final int RENDER_GRAY_PAGES = 2;		// Grayscale the album pages, except:
 	public static final int RENDER_GRAY_LAST_PAGE = 4;	// Keep the last page of the album in full color

	public String getId() { return( m_strBookId); }

	public void setCoverType( String strCoverType) { m_strCoverType = strCoverType; }
	
	public void setRenderOpt( int iRenderOpt) { m_iRenderOpt = iRenderOpt; }
	public int getRenderOpt() { return( m_iRenderOpt); }
	
	// The package list is a comma separated list of pairs:
	// element 0: Layout ID
	// element 1: Page background image name
	// A page is created for each pair
	public void createPagesFromPackage( ServletContext ctx, String strPackageList, String strCaption) throws Throwable
	{
		// Used only to fetch each layout's XML by ID inside the loop below.
		JPxDirect pxd = PxDirect.Create( ctx, m_con, null);
		String[] astrPackage = Globals.splitString( strPackageList, ",");
		// Odd number to package elements, make them into pairs with 
		// an empty name
		if( 1 == (astrPackage.length % 2))
		{
			// Pads an odd list with an empty background name, so "L1,bg1,L2" becomes the pairs
			// (L1,bg1) and (L2,"") and the last layout still gets a page.
			String[] astr = new String[ astrPackage.length+1];
			System.arraycopy( astrPackage, 0, astr, 0, astrPackage.length);
			astr[ astr.length-1] = "";
			astrPackage = astr;
		}

		// Integer division is exact here because the array length is even after padding.
		int iNumPages = astrPackage.length/2;
		for( int iPage=0; iPage < iNumPages; iPage++) {
			String strLayoutId = astrPackage[ iPage*2+0];
			String strPageBackgroundImagename = astrPackage[ iPage*2+1];
			String strLayoutXml = pxd.GetPrintLayoutXML( strLayoutId);
			
			// Set the caption and background in the page parser
			JPxPrintPageParser pp = PxPrintPageParser.Create();
			pp.Initialize( strLayoutXml);
			pp.ChangeBackground( strPageBackgroundImagename);
			
			// The caption goes into the first text frame
			if( null != strCaption && 0 == strCaption.length()) strCaption = null;
			if( null != strCaption) {
				// Only the first text frame found by index gets the caption; later text frames are
				// left as the layout defines them.
				for( int i=0; i<pp.GetFrameCount(); i++) {
					JPxPrintPageParser.PxFrameInfo fi = pp.GetFrameInfo( i);
					if( fi instanceof JPxPrintPageParser.PxTextFrameInfo) {
						pp.AddTextToFrame( i, strCaption);
						break;
					}
				}
			}
			
			// createPage reads the current maximum sort order on each call, so pages are appended
			// in the order of the package list.
			createPage( strLayoutId, pp.GetXML());
		}
	}
		

	/**
	 * IDs come back sorted by page sort order (RefNum ascending), or as an empty array when the
	 * book has no pages.
	 */
	public String[] getPageIds() throws SQLException {
		Vector v = BookPage.getBookPageIdsByBookId( m_con, m_strBookId);
		return( (String[]) v.toArray( new String[0]));
	}
	
	public User getUser() {
		try {
			// Returns null instead of throwing when the query fails; the error is only printed to
			// stderr.
			return( User.getByPxUserId( m_con, m_strUserId));
		}
		catch( SQLException e) {
			System.err.println( "Book.getUser caught:");
			e.printStackTrace( System.err);
			return( null);
		}
	}

	/**
	 * Checks ownership by matching both IDs in one query, whatever the album's status, so deleted
	 * albums still count as owned.
	 */
	protected static boolean userOwnsBook( Connection con, String strUserId, String strBookId) throws SQLException {
		boolean ret = false;
		PreparedStatement stmt = con.prepareStatement(
			"select b.AlbumID from PxAlbum b where b.UserID=? and b.AlbumID=?");
		try {
			stmt.setString( 1, strUserId);
			stmt.setString( 2, strBookId);
			ResultSet rs = stmt.executeQuery();
			try {
				if( rs.next()) {
					ret = true;
				}
			}
			finally { rs.close(); }
		}
		finally { stmt.close(); }
		return( ret);
	}
	
	/**
	 * Writes all editable fields back to the row and stamps AccessTime with the current time,
	 * which getLastModified then returns.
	 */
	public void update( String strUserId) throws SQLException {
		
		PreparedStatement stmt = m_con.prepareStatement(
			"update PxAlbum set Description=?,Status=?,RenderOptions=?,AccessTime=?,CoverType=?,CoverColor=?,Lamination=?,SlipCase=? " +
			"where AlbumID=?");
		try {
			// The in-memory timestamp is set before the statement runs, so it changes even if
			// executeUpdate later throws.
			m_tsLastModified = new Timestamp(System.currentTimeMillis());
			// Parameters are bound in the order of the placeholders in the SQL; adding a column
			// means inserting its setter at the matching position.
			int nArg = 1;
			stmt.setString( nArg++, m_strTitle);
			stmt.setInt( nArg++, m_iStatus);
			stmt.setInt( nArg++, m_iRenderOpt);
			stmt.setTimestamp( nArg++, m_tsLastModified);
			// Null cover values are written as SQL NULL of type VARCHAR rather than passed to
			// setString.
			if( null == m_strCoverType) {
				stmt.setNull( nArg++, Types.VARCHAR);
			}
			else {
				stmt.setString( nArg++, m_strCoverType);
			}
			if( null == m_strCoverColor) {
				stmt.setNull( nArg++, Types.VARCHAR);
			}
			else {
				stmt.setString( nArg++, m_strCoverColor);
			}
			// Booleans are stored as integers 1 and 0, matching the nonzero test in the ResultSet
			// constructor.
			stmt.setInt( nArg++, ( m_bLamination?1:0));
			stmt.setInt( nArg++, ( m_bSlipCase?1:0));
			stmt.setString( nArg++, m_strBookId);
			stmt.executeUpdate();
		}
		finally { stmt.close(); }
	}
	
	public Timestamp getLastModified() { return( m_tsLastModified); }
	
	public String getCoverColor() { return( m_strCoverColor); }
	public void setCoverColor( String s) { m_strCoverColor = s; }
	
	// Return the user's albums that are not deleted, optionally
	// restricted to a product category
	
	protected static Vector getUserBooks(
		Connection con, String strUserId, String strCategory) throws SQLException {
		// Returns a Vector of Book objects sorted by Description; it is empty, not null, when no
		// album matches.
		Vector ret = new Vector();
		PreparedStatement stmt;
		// A null category selects the plain query; otherwise a join keeps only albums whose
		// product has that category.
		if( null == strCategory) {
			stmt = con.prepareStatement(
				"select b.* from PxAlbum b " +
				"where b.UserID=? and b.Status<" + Book.STATUS_DELETED + " " +
				"order by Description");
		}
		else {
			stmt = con.prepareStatement(
				"select b.* from PxAlbum b, PxPrintProduct p " +
				"where b.UserID=? and b.Status<" + Book.STATUS_DELETED + " " +
					"and b.ProductID=p.ProductID and p.ProductCategory=? " +
				"order by Description");
		}
		try {
			stmt.setString( 1, strUserId);
			// The second placeholder exists only in the category query, so it is bound only then.
			if( null != strCategory) stmt.setString( 2, strCategory);
			ResultSet rs = stmt.executeQuery();
			try {
				while( rs.next()) {
					ret.addElement( new Book( con, rs));
				}
			}
			finally { rs.close(); }
		}
		finally { stmt.close(); }
		return( ret);
	}
	
	public String getTitle() { return( m_strTitle); }
	public void setTitle( String str) { m_strTitle = str; }
	
	/**
	 * Exact match on Description among the user's albums with status 0 or 1; deleted albums never
	 * block reuse of a title.
	 */
	protected static boolean userHasBookWithTitle( Connection con, String strUserId, String strBookTitle) throws SQLException  {
		boolean ret = false;
		PreparedStatement stmt = con.prepareStatement(
			"select b.AlbumID from PxAlbum b where b.UserID=? and b.Description=? and b.Status<" + Book.STATUS_DELETED);
		try {
			stmt.setString( 1, strUserId);
			stmt.setString( 2, strBookTitle);
			ResultSet rs = stmt.executeQuery();
			try {
				if( rs.next()) {
					ret = true;
				}
			}
			finally { rs.close(); }
		}
		finally { stmt.close(); }
		return( ret);
	}
	
	public int getStatus() { return( m_iStatus); }
	public void setStatus( int i) { m_iStatus = i; }
	
	public boolean getSlipCase() { return( m_bSlipCase); }
	public void setSlipCase( boolean b) { m_bSlipCase = b; }
	
	/**
	 * Passes the ID from getFirstPageId straight to BookPage.getById, so a book without pages
	 * makes that lookup use a null ID.
	 */
	public BookPage getFirstPage() throws SQLException {
		return( BookPage.getById( m_con, getFirstPageId()));
	}
	
	public String getFirstPageId() throws SQLException
	{
		return( BookPage.getFirstPageIdForBook( m_con, m_strBookId));
	}
	
	public Vector getPages() throws SQLException {
		return( BookPage.getPagesByBookId( m_con, m_strBookId));
	}
	
	// Append a new page with specified xml to a book
	public BookPage createPage( String strLayoutId, String strLayoutXml) throws SQLException {
		// The new page gets one past the book's current highest sort order, or 1 for a book with
		// no pages.
		return( BookPage.newPage( m_con, m_strBookId, BookPage.getNextSortOrderForBook( m_con, m_strBookId), strLayoutId, strLayoutXml));
	}
	
	/**
	 * Returns null when no row has that ID.
	 */
	public static Book getById( Connection con, String strBookId) throws SQLException {
		Book ret = null;
		PreparedStatement stmt = con.prepareStatement( "select * from PxAlbum where AlbumID=?");
		try {
			stmt.setString( 1, strBookId);
			ResultSet rs = stmt.executeQuery();
			try {
				if( rs.next()) {
					ret = new Book( con, rs);
				}
			}
			finally { rs.close(); }
		}
		finally { stmt.close(); }
		return( ret);
	}
	
	// Deletes the book and all of its pages from the database
	protected static void deleteBookForUser( Connection con, String strUserId, String strBookId) throws SQLException {
		// Returns silently when the user does not own the book, so callers get no signal that
		// nothing was deleted.
		if( !userOwnsBook( con, strUserId, strBookId)) return;
		Book book = Book.getById( con, strBookId);
		book.delete();
	}
	
	public static boolean exists( Connection con, String strBookId) throws SQLException {
		return( DBEntity.exists( con, "PxAlbum", "AlbumID", strBookId));
	}

	public boolean getLamination() { return( m_bLamination); }
	public void setLamination( boolean b) { m_bLamination = b; }
	
	/**
	 * Returns 0 both for a book without pages and when the count query fails; failures are only
	 * printed to stderr.
	 */
	public int getPageCount() {
		int ret = 0;
		try {
			ret = BookPage.getBookPageCount( m_con, m_strBookId);
		}
		catch( SQLException e) {
			System.err.println( "Book.getPageCount caught:");
			e.printStackTrace( System.err);
		}
		return( ret);
	}
	
	private String m_strBookId;
	private String m_strUserId;
	private String m_strTitle;
	private int m_iStatus;
	private int m_iRenderOpt;
	private Timestamp m_tsLastModified;
	/**
	 * Read from the row but never written back by update; the insert in BookCreator sets it to 0.
	 */
	private int m_iPrintOpt;
	private String m_strCoverType;
	private String m_strCoverColor;
	private boolean m_bLamination;
	private boolean m_bSlipCase;
	/**
	 * Builds a Book from the current row of a result set that must include all PxAlbum columns
	 * read below, as the select * queries here return.
	 */
	private Book( Connection con, ResultSet rs) throws SQLException {
		super( con);
		m_strBookId = rs.getString( "AlbumID");
		m_strUserId = rs.getString( "UserID");
		m_strTitle = rs.getString( "Description");
		m_iStatus = rs.getInt( "Status");
		m_iRenderOpt = rs.getInt( "RenderOptions");
		m_tsLastModified = rs.getTimestamp( "AccessTime");
		m_iPrintOpt = rs.getInt( "PrintOptions");
		m_strCoverType = rs.getString( "CoverType");
		m_strCoverColor = rs.getString( "CoverColor");
		m_bLamination = ( 0 != rs.getInt( "Lamination"));
		m_bSlipCase = ( 0 != rs.getInt( "SlipCase"));
	}
	
	// Direct constructor, for when we just create the
	// beast in the database
	Book(
		Connection con, String strId, String strUserId,
		String strTitle, Timestamp ts) {
		// Mirrors the row that BookCreator inserts: status created, no render options, and cover,
		// lamination, slip case and print options left at Java defaults.
		super( con);
		m_strBookId = strId;
		m_strUserId = strUserId;
		m_strTitle = strTitle;
		m_iStatus = Book.STATUS_CREATED;
		m_iRenderOpt = 0;
		m_tsLastModified = ts;
	}
	
	public int getPrintOpt() { return( m_iPrintOpt); }
	public String getUserId() { return( m_strUserId); }

	/**
	 * The creator's genId, exists and createId are the callbacks for DBEntity.nextId; the Book
	 * returned is the one createId built after the insert.
	 */
	public static Book newBook(
		Connection con, String strUserId, String strTitle) throws SQLException {
		BookCreator bc = new BookCreator( strUserId, strTitle);
		DBEntity.nextId( con, "PxAlbum", bc);
		return( bc.getBook());
	}
		
	// Reorder pages for a book
	// 
	// The page sort order is considered to be the order of the pages 
	// specified in the argument list
	//
	// Every page ID in the list must be a page in the book
	// There is no need for the list to have every page
	// in the book in it--only those where they changed
	// position are needed
	// If a page in the book is not in the list,
	// it is just assigned the next sort order and
	// so, is pushed towards the end of the book
	//
	public void reorderPages( String[] astrPageIds, String strUserId) throws Exception {
		// Pages come back ordered by current sort order, which is what the unchanged-order test
		// below compares against.
		Vector vPages = getPages();

		// See if we actually have a change to make
		if( astrPageIds.length == vPages.size()) {
			// With a full list in the existing order nothing is written; a shorter list always
			// goes on to renumber.
			boolean bChanged = false;
			for( int iPage=0; iPage < vPages.size(); iPage++) {
				BookPage page = (BookPage) vPages.elementAt( iPage);
				if( !page.getId().equals( astrPageIds[iPage])) {
					bChanged = true;
					break;
				}
			}
			if( !bChanged) return;
		}
			
		// Maps each listed page ID to its new sort order, its index in the argument array.
		HashMap map = new HashMap();
		for( int iPage=0; iPage < astrPageIds.length; iPage++) {
			String strPageId = astrPageIds[iPage];
			BookPage page = BookPage.getById( m_con, strPageId);
			// Throws on a duplicate ID or a page of another book before any row is updated, so a
			// bad list leaves the book unchanged.
			if( map.containsKey( strPageId)) {
				throw( new Exception( "PageID "+strPageId+" is specified in the ordering more than once"));
			}
			if( !page.getBookId().equals( m_strBookId)) {
				throw( new Exception( "PageID "+strPageId+" does not belong to book "+m_strBookId));
			}
			map.put( strPageId, new Integer( iPage));
		}
		
		// Unlisted pages take the next free order in their current sequence; for pages A,B,C,D and
		// list C,A: C=0, A=1, then B=2, D=3.
		for( int iPage=0; iPage < vPages.size(); iPage++) {
			BookPage page = (BookPage) vPages.elementAt( iPage);
			String strPageId = page.getId();
			if( !map.containsKey( strPageId)) {
				map.put( strPageId, new Integer( map.size()));
			}
			page.setSortOrder( (Integer) map.get( strPageId));
			// Every page is written, even one whose order did not change.
			page.update( strUserId);
		}
	}
	
	/**
	 * Uses the same filters as getUserBooks, so the count equals the length of that list for the
	 * same arguments.
	 */
	protected static int getUserBookCount( Connection con, String strUserId, String strCategory) throws SQLException {
		int ret = 0;
		PreparedStatement stmt;
		if( null == strCategory) {
			stmt = con.prepareStatement(
				"select count(*) from PxAlbum b " +
				"where b.UserID=? and b.Status<" + Book.STATUS_DELETED);
		}
		else {
			stmt = con.prepareStatement(
				"select count(*) from PxAlbum b, PxPrintProduct p " +
				"where b.UserID=? and b.Status<" + Book.STATUS_DELETED + " " +
				"and b.ProductID=p.ProductID and p.ProductCategory=?");
		}
		try {
			stmt.setString( 1, strUserId);
			if( null != strCategory) stmt.setString( 2, strCategory);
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
	
	//==========================================================
	// SQL object ID generation
	
	private static class BookCreator extends HashedIdentityCreator {
		/**
		 * Holds the values for a new PxAlbum row until DBEntity.nextId calls createId with a free
		 * key, then keeps the Book built from them.
		 */
		private String m_strUserId;
		private String m_strTitle;
		private Timestamp m_ts;
		private Book m_cBook;
		/**
		 * The key is GenHashKey of the current timestamp text plus strExtra, so calls with
		 * different extra text yield different keys within the same millisecond.
		 */
		public String genId( String strExtra) {
			m_ts = new Timestamp( System.currentTimeMillis());
			String strKey = m_ts.toString() + strExtra;
			return( GenHashKey( strKey));
		}
		public boolean exists( Connection con, String strId) throws SQLException {
			return( Book.exists( con, strId));
		}
		public Book getBook() { return( m_cBook); }
		public BookCreator( String strUserId, String strTitle) {
			m_strUserId = strUserId;
			m_strTitle = strTitle;
		}
		/**
		 * Inserts with its own fresh timestamp instead of the one stored by genId, and builds the
		 * Book only after executeUpdate succeeds.
		 */
		public void createId( Connection con, String strId) throws SQLException {
			PreparedStatement stmt = con.prepareStatement(
				"insert into PxAlbum " +
				"(AlbumID,UserID,ProductID,Description,Status,RenderOptions,PrintOptions,AccessTime) " +
				"values (?,?,?,?,?,?,?,?)");
			try {
				Timestamp ts = new Timestamp( System.currentTimeMillis());
				int nArg = 1;
				stmt.setString( nArg++, strId);
				stmt.setString( nArg++, m_strUserId);
				stmt.setInt( nArg++, 110);
				stmt.setString( nArg++, m_strTitle);
				stmt.setInt( nArg++, Book.STATUS_CREATED);
				stmt.setInt( nArg++, 0);
				stmt.setInt( nArg++, 0);
				stmt.setTimestamp( nArg++, ts);
				stmt.executeUpdate();
				// Both the row and the in-memory Book use the same ts value, so getLastModified
				// matches AccessTime.
				m_cBook = new Book( con, strId, m_strUserId, m_strTitle, ts);
			}
			finally { stmt.close(); }
		}
	}

	/**
	 * Deletes each page row first, then the album row; an exception partway leaves the pages
	 * deleted so far removed.
	 */
	public void delete() throws SQLException {
		Vector vPages = this.getPages();
		for( int i=0; i<vPages.size(); i++) {
			BookPage bp = (BookPage) vPages.elementAt( i);
			bp.delete();
		}
		
		PreparedStatement stmt = m_con.prepareStatement(
			"delete from PxAlbum where AlbumID=?");
		try {
			stmt.setString( 1, m_strBookId);
			stmt.executeUpdate();
		}
		finally { stmt.close(); }
	}
	
	public String getCoverType() { return( m_strCoverType); }
}
