package com.telvefen.jsp.beans.schema;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

//=============================================================================================
/**
 * Class which describes a link, via a Share Set, between an Address Book Entry
 * and a book.
 */
public class BookShare extends DBEntity
//=============================================================================================
{
    /**
     * Builds one AlbumShare row under a random hashed key. DBEntity.nextId supplies the integer
     * seed, and the inherited createId(Connection,int) keeps calling genId and exists until it
     * finds a key that is not taken.
     */
    private static class BookShareCreator extends DBEntity.HashedIdentityCreator
    //-----------------------------------------------------------
    {
	private String    	m_strShareSetId;
	private String    	m_strEntryId;
	private String 		m_strAlbumId;
	private Timestamp 	m_tsExpires;
	private Timestamp	m_ts;
	/**
	 * Stays null until createId(Connection,String) has inserted the row. After a successful
	 * newBookShare it holds the new share.
	 */
	private BookShare 	m_cShare;

	private static final SecureRandom sm_cRandom = new SecureRandom();

	public String genId(String strExtra)
	{
	    // The timestamp is kept in a field, but createId takes a fresh one for CreateDate, so the
	    // two can differ by the time the existence check takes.
	    m_ts = new Timestamp(System.currentTimeMillis());
	    // The key mixes the current time, the caller's seed and 128 random bits. A repeat call
	    // with the same seed still gets a different key. The hash cuts it to DB_KEY_SIZE
	    // characters, so clashes are possible, and the caller checks for them.
	    String strKey = new StringBuffer().append(m_ts.toString()).append(strExtra)
		.append(Long.toString(sm_cRandom.nextLong()))
		.append(Long.toString(sm_cRandom.nextLong())).toString();
	    return DBEntity.GenHashKey(strKey);
	}

	public boolean exists(Connection con, String strId)
	    throws SQLException
	{
	    return BookShare.exists(con, strId);
	}

	public BookShareCreator(String strShareSetId,
			         String strEntryId,
			         String strAlbumId,
			         Timestamp tsExpires)
	{
	    m_strShareSetId = strShareSetId;
	    m_strEntryId = strEntryId;
	    m_strAlbumId = strAlbumId;
	    m_tsExpires  = tsExpires;
	}

	public BookShare getShare()
	{
	    return m_cShare;
	}

	/**
	 * Inserts the row first and builds the in-memory BookShare only once executeUpdate has
	 * succeeded. If the insert fails, getShare stays null and the SQLException propagates.
	 */
	public void createId(Connection con, String strId)
		throws SQLException
	{
	    PreparedStatement stmt = con.prepareStatement("insert into AlbumShare (ShareID,ShareSetID,EntryID,AlbumID,CreateDate,ExpireDate,Deleted) values (?,?,?,?,?,?,?)");
	    try
	    {
		// The CreateDate stored and the one on the returned object are the same value, so the
		// object matches the row without a re-read.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		int nArg = 1;
		stmt.setString(nArg++, strId);
		stmt.setString(nArg++, m_strShareSetId);
		stmt.setString(nArg++, m_strEntryId);
		stmt.setString(nArg++, m_strAlbumId);
		stmt.setTimestamp(nArg++, ts);

		// A null expiry is written as SQL NULL. setTimestamp is given a value only when one
		// exists.
		if(m_tsExpires == null)
		{
		    stmt.setNull(nArg++, Types.TIMESTAMP);
		}
		else
		{
		    stmt.setTimestamp(nArg++, m_tsExpires);
		}
		// New shares always start with Deleted = 0, which matches the state the constructor sets.
		stmt.setInt(nArg++, 0);
		stmt.executeUpdate();

		m_cShare = new BookShare(con, strId, m_strShareSetId, m_strEntryId, m_strAlbumId, ts, m_tsExpires);
	    }
	    finally
	    {
		stmt.close();
	    }
	}
    }

    private String    m_strShareId;
    private String    m_strShareSetId;
    private String    m_strEntryId;
    private String    m_strAlbumId;
    private Timestamp m_tsCreated;
    private Timestamp m_tsAccessed;
    private Timestamp m_tsExpires;
    private int	      m_iDeleted;

    //-----------------------------------------------------------------------------------------
    public String getId()
    //-----------------------------------------------------------------------------------------
    {
	return m_strShareId;
    }
    //-----------------------------------------------------------------------------------------
    /**
     * Lookup table row by id.
     * @param con		Connection to use.
     * @param strId		Key of record to retrieve.
     * @return			Object instance representing this row, or null if this row does not exist.
     */
    public static BookShare getById(Connection con, String strId)
    	throws SQLException
    //-----------------------------------------------------------------------------------------
    {
	// Stays null when no row matches the id. Only the first row is read; ShareID is treated as a
	// unique key.
	BookShare ret = null;
	PreparedStatement stmt = con.prepareStatement("select * from AlbumShare where ShareID=?");
	try
	{
	    stmt.setString(1, strId);
	    ResultSet rs = stmt.executeQuery();
	    try
	    {
		if(rs.next())
		{
		    ret = new BookShare(con, rs);
		}
	    }
	    finally
	    {
		rs.close();
	    }
	}
	finally
	{
	    stmt.close();
	}
	return ret;
    }
    //-----------------------------------------------------------------------------------------
    /**
     * Validate Book share key.
     * @param con	Open Connection.
     * @param strId	Book share key.
     * @return		true if this key is a valid Book share key, false otherwise.
     */
    public static boolean exists(Connection con, String strId)
    	throws SQLException
    //-----------------------------------------------------------------------------------------
    {
	return DBEntity.exists(con, "AlbumShare", "ShareID", strId);
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Return Book for this share.
     * @return		Book.
     */
    public Book getBook()
    //-----------------------------------------------------------------------------------------
    {
	// A database error is logged to stderr and turned into null, so callers cannot tell a failure
	// from a missing book.
	try
	{
	    return Book.getById(m_con, m_strAlbumId);
	}
	catch(SQLException e)
	{
	    System.err.println("BookShare.getBook caught:");
	    e.printStackTrace(System.err);
	    return null;
	}
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Get the date on which this share expires.
     * @return		Expiry date.
     */
    public Timestamp getExpireDate()
    //-----------------------------------------------------------------------------------------
    {
	return m_tsExpires;
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Get ShareSet object (high level).
     * @return			ShareSet object.
     */
    public ShareSet getShareSet()
    //-----------------------------------------------------------------------------------------
    {
	try
	{
	    return ShareSet.getById(m_con, getShareSetId());
	}
	catch(SQLException e)
	{
	    System.err.println("BookShare.getShareSet caught:");
	    e.printStackTrace(System.err);
	    return null;
	}
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Get address book entry.
     * @return			Entry object.
     */
    public AddressBookEntry getEntry()
    //-----------------------------------------------------------------------------------------
    {
	try
	{
	    return AddressBookEntry.getAddressBookEntryById(m_con, m_strEntryId);
	}
	catch(SQLException e)
	{
	    System.err.println("BookShare.getEntry caught:");
	    e.printStackTrace(System.err);
	    return null;
	}
    }
    //-----------------------------------------------------------------------------------------
    /**
     * Create by reading db row.
     * @param con		Connection
     * @param rs		database row.
     */
    BookShare(Connection con, ResultSet rs)
    	throws SQLException
    //-----------------------------------------------------------------------------------------
    {
	// Reads every column by name, including LastAccessed, which the insert in createId does not
	// set. The value depends on the table's default for that column.
	super(con);
        m_strShareId = rs.getString("ShareID");
	m_strShareSetId  = rs.getString("SharesetID");
	m_strEntryId = rs.getString("EntryID");
	m_strAlbumId = rs.getString("AlbumID");
	m_tsCreated = rs.getTimestamp("CreateDate");
	m_tsAccessed = rs.getTimestamp("LastAccessed");
	m_tsExpires = rs.getTimestamp("ExpireDate");
	m_iDeleted = rs.getInt("Deleted");
    }
    //-----------------------------------------------------------------------------------------
    /**
     * Create from known initial state.
     */
    BookShare(Connection con, String strShareId, String strShareSetId, String strEntryId, String strAlbumId, Timestamp tsCreated, Timestamp tsExpires)
    //-----------------------------------------------------------------------------------------
    {
	super(con);
	m_strShareId = strShareId;
	m_strShareSetId = strShareSetId;
	m_strEntryId = strEntryId;
	m_strAlbumId = strAlbumId;
	m_tsCreated = tsCreated;
	// A share that was just created has not been accessed yet, so its access time starts equal to
	// its creation time.
	m_tsAccessed = tsCreated;
	m_tsExpires = tsExpires; // may be null
	m_iDeleted = 0;
    }
    //-----------------------------------------------------------------------------------------
    /**
     * Return the corresponding ShareSet id.
     * @return	ShareSetId.
     */
    public String getShareSetId()
    //-----------------------------------------------------------------------------------------
    {
	return m_strShareSetId;
    }
    //-----------------------------------------------------------------------------------------
    /**
     * Get creation date/time
     * @return	Creation date.
     */
    public Timestamp getCreateDate()
    //-----------------------------------------------------------------------------------------
    {
	return m_tsCreated;
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Commit changes to this object to the database.
     * Writes the deleted flag and sets the last access date to now.
     */
    public void update()
    	throws SQLException
    //-----------------------------------------------------------------------------------------
    {
	// Only LastAccessed and Deleted are written back. Other field changes are not saved here, and
	// LastAccessed is set to now, not to m_tsAccessed.
	PreparedStatement stmt = m_con.prepareStatement("update AlbumShare set LastAccessed=?,Deleted=? where ShareID=?");
	try
	{
	    int nArg = 1;
	    // m_tsAccessed is not updated to this time, so getAccessDate keeps its old value until the
	    // row is read again.
	    Timestamp ts = new Timestamp(System.currentTimeMillis());
	    stmt.setTimestamp(nArg++, ts);
	    stmt.setInt(nArg++, m_iDeleted);
	    stmt.setString(nArg++, m_strShareId);
	    stmt.executeUpdate();
	}
	finally
	{
	    stmt.close();
	}
    }
    //-----------------------------------------------------------------------------------------
    /**
     * Create a new Book share.
     * @param con	Open connection.
     * @param strShareSetId		Identifier of the corresponding Share Set.
     * @param strEntryId	Address book entry id.
     * @param strAlbumId	Book id.
     * @param tsExpires	Expiry date, or null.
     * @return		The new BookShare.
     */
    public static BookShare newBookShare(Connection con, String strShareSetId, String strEntryId, String strAlbumId, Timestamp tsExpires)
    	throws SQLException
    //-----------------------------------------------------------------------------------------
    {
	// The creator holds the share's data while nextId allocates a seed and calls back into it
	// under the caller's connection.
	BookShareCreator bsc = new BookShareCreator(strShareSetId, strEntryId, strAlbumId, tsExpires);

	DBEntity.nextId(con,
		"AlbumShare",
		bsc);
	// Returns the object that createId built. It is non-null whenever nextId returns normally.
	return bsc.getShare();
    }
    //-----------------------------------------------------------------------------------------
    /**
     * Return the corresponding Entry id
     * @return	Entry id.
     */
    public String getEntryId()
    //-----------------------------------------------------------------------------------------
    {
	return m_strEntryId;
    }
    //-----------------------------------------------------------------------------------------
    /**
     * Return all Shares for a ShareSet.
     * @param con		Connection.
     * @param strId		ShareSet Id
     * @return	Vector of BookShare objects.
     */
    public static Vector getBookSharesByShareSetId(Connection con, String strId)
    	throws SQLException
    //-----------------------------------------------------------------------------------------
    {
	// Returns an empty Vector when there are no matching rows. It never returns null unless a
	// SQLException is thrown first.
	Vector ret = null;
	PreparedStatement stmt = con.prepareStatement("select * from AlbumShare where ShareSetID=?");
	try
	{
	    stmt.setString(1, strId);
	    ResultSet rs = stmt.executeQuery();
	    try
	    {
		ret = new Vector();
		while(rs.next())
		{
		    ret.addElement(new BookShare(con, rs));
		}
	    }
	    finally
	    {
		rs.close();
	    }
	}
	finally
	{
	    stmt.close();
	}
	return ret;
    }
    //-----------------------------------------------------------------------------------------
    /**
     * @return id of this share's album.
     */
    public String getBookId()
    //-----------------------------------------------------------------------------------------
    {
	return m_strAlbumId;
    }
    //-----------------------------------------------------------------------------------------
    /**
     * @return Date of access.
     */
    public Timestamp getAccessDate()
    //-----------------------------------------------------------------------------------------
    {
	return m_tsAccessed;
    }
    //-----------------------------------------------------------------------------------------
    /**
     * @return true if this share has been deleted, false otherwise.
     */
    public boolean getDeleted()
    //-----------------------------------------------------------------------------------------
    {
        // Any non-zero value in the Deleted column counts as deleted, not just 1.
        if (m_iDeleted == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
        
    }
    //-----------------------------------------------------------------------------------------
    public void setDeleted(boolean bDeleted)
    //-----------------------------------------------------------------------------------------
    {
        m_iDeleted = bDeleted ? 1 : 0;
    }
    //-----------------------------------------------------------------------------------------
    /**
     * Deletion. This object should not be re-used after this since the corresponding db row will have gone.
     */
    public void delete()
    	throws SQLException
    {
	// Removes the row for good, unlike setDeleted(true) followed by update(), which only flags it.
	PreparedStatement stmt = m_con.prepareStatement("delete from AlbumShare where ShareID=?");
	try
	{
	    stmt.setString(1, m_strShareId);
	    stmt.executeUpdate();
	}
	finally
	{
	    stmt.close();
	}
    }
}
