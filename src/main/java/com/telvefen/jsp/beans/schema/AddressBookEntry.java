/*
 * Maps one row of the AddressBookEntry table, an e-mail address and display name owned by a site
 * user, to an object and back. Static methods query rows by user or by id and build an entry from
 * each result row. Setters change only the in-memory fields until update writes the address, name
 * and deleted flag back by EntryID. Setting Deleted to 1 hides a row from the user listings, while
 * delete removes it outright. New entries go through DBEntity.nextId with a nested creator that
 * supplies id generation, an existence check and the insert.
 */
package com.telvefen.jsp.beans.schema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

public class AddressBookEntry extends DBEntity
{
	private String m_strEntryId;
	private String m_strUserId;
	private String m_strEmailAddress;
	private String m_strDisplayName;
	private Timestamp m_tsCreated;
	/**
	 * 0 marks a live row; the listing and count queries only see rows with Deleted=0.
	 */
	private int m_iDeleted;
	public String getId()
	{
		return m_strEntryId;
	}

	public static boolean exists(Connection con,String strId)
		throws SQLException
	{
		return DBEntity.exists(con,"AddressBookEntry","EntryID",strId);
	}

	/**
	 * Reads the current row by column name, so the caller must already have moved the cursor onto
	 * it.
	 */
	AddressBookEntry(Connection con,ResultSet rs)
		throws SQLException
	{
		super(con);

		m_strEntryId = rs.getString("EntryID");
		m_strUserId = rs.getString("SiteUserID");
		m_strEmailAddress = rs.getString("EmailAddress");
		m_strDisplayName = rs.getString("DisplayName");
		m_tsCreated = rs.getTimestamp("CreateDate");
		m_iDeleted = rs.getInt("Deleted");
	}
	/**
	 * Builds an entry from values that have just been inserted; Deleted starts at 0 to match the
	 * inserted row.
	 */
	AddressBookEntry(Connection con
		,String strEntryId
		,String strUserId
		,String strEmailAddress
		,String strDisplayName
		,Timestamp tsCreated)
	{
		super(con);

		m_strEntryId = strEntryId;
		m_strUserId = strUserId;
		m_strEmailAddress = strEmailAddress;
		m_strDisplayName = strDisplayName;
		m_tsCreated = tsCreated;
		m_iDeleted = 0;
	}
	public String getUserId()
	{
		return m_strUserId;
	}

	/**
	 * On SQLException it prints the trace to standard error and returns null instead of throwing.
	 */
	public User getUser()
	{
		try
		{
			return User.getById(m_con,getUserId());	
		}
		catch(SQLException e)
		{
			System.err.println("AddressBookEntry.getUser caught:");
			e.printStackTrace(System.err);
			return null;
		}
	}
	/**
	 * Returns the user's live entries sorted by display name, or an empty Vector when there are
	 * none; the result set and statement are closed in finally blocks even when reading throws.
	 */
	protected static Vector getUserAddressBookEntries(Connection con
		,String strUserId) throws SQLException
	{
		Vector ret = new Vector();

		PreparedStatement stmt = con.prepareStatement("select * from AddressBookEntry where SiteUserID=? and Deleted=0 order by DisplayName");

		try
		{
			stmt.setString(1,strUserId);

			ResultSet rs = stmt.executeQuery();
			try
			{
				while(rs.next())
				{
					ret.addElement(new AddressBookEntry(con,rs));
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
	public Timestamp getCreateDate()
	{
		return m_tsCreated;
	}
	protected static int getUserAddressBookEntryCount(Connection con
		,String strUserId) throws SQLException
	{
		int ret = 0;

		PreparedStatement stmt = con.prepareStatement("select count(*) from "
			+" AddressBookEntry "
			+" where SiteUserID=? and Deleted=0");

		try
		{
			stmt.setString(1,strUserId);

			ResultSet rs = stmt.executeQuery();
			try
			{
				// Gives 0 if the query returns no row.
				if(rs.next())
					ret = rs.getInt(1);	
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

	/**
	 * User id and create date are never written back; an EntryID that no longer exists changes no
	 * rows and raises no error.
	 */
	public void update()
		throws SQLException
	{
		PreparedStatement stmt = m_con.prepareStatement("update AddressBookEntry set EmailAddress=?"
			+",DisplayName=?,Deleted=? where EntryID=?");

		try
		{
			int nArg = 1;
			stmt.setString(nArg++,m_strEmailAddress);
			stmt.setString(nArg++,m_strDisplayName);
			stmt.setInt(nArg++,m_iDeleted);
			stmt.setString(nArg++,m_strEntryId);

			stmt.executeUpdate();	
		}
		finally
		{
			stmt.close();	
		}
	}

	public String getEmailAddress()
	{
		return m_strEmailAddress;	
	}

	public InternetAddress getInternetAddress()
		throws Exception
	{
		// This constructor can throw when the display name cannot be encoded, which is why the
		// method declares Exception.
		return new InternetAddress(m_strEmailAddress,m_strDisplayName);	
	}
	public void setEmailAddress(String strEmailAddress)
	{
		m_strEmailAddress = strEmailAddress;
	}

	/**
	 * Unlike the user listing, this lookup also returns deleted rows; null when no row has the id.
	 */
	public static AddressBookEntry getAddressBookEntryById(Connection con
		,String strId)
		throws SQLException
	{
		AddressBookEntry ret = null;

		PreparedStatement stmt = con.prepareStatement("select * from"
			+" AddressBookEntry where EntryID=?");

		try
		{
			stmt.setString(1,strId);

			ResultSet rs = stmt.executeQuery();
			try
			{
				if(rs.next())
					ret = new AddressBookEntry(con,rs);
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
	public String getDisplayName()
	{
		return m_strDisplayName;
	}
	public void setDisplayName(String strDisplayName)
	{
		m_strDisplayName = strDisplayName;
	}
	/**
	 * Removes the row permanently and leaves this object's fields untouched.
	 */
	public void delete()
		throws SQLException
	{
		PreparedStatement stmt = m_con.prepareStatement("delete from "
			+ "AddressBookEntry where EntryID=?");

		try
		{
			stmt.setString(1,m_strEntryId);
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}
	public boolean getDeleted()
	{
		// Any nonzero value counts as deleted, so a stored 2 gives true.
		if(m_iDeleted == 0)
			return false;
		else
			return true;
	}

	public void setDeleted(boolean bDeleted)
	{
		m_iDeleted = (bDeleted ? 1 : 0);
	}

	public static AddressBookEntry newAddressBookEntry(Connection con
		,String strUserId
		,String strEmailAddress
		,String strDisplayName)
			throws SQLException
	{
		AddressBookEntryCreator abec = new AddressBookEntryCreator(strUserId
			,strEmailAddress,strDisplayName);

		DBEntity.nextId(con,"AddressBookEntry",abec);

		// Null if createId was never reached.
		return abec.getEntry();
	}
	private static class AddressBookEntryCreator extends HashedIdentityCreator
	{
		private String m_strUserId;
		private String m_strEmailAddress;
		private String m_strDisplayName;
		private Timestamp m_ts;
		private AddressBookEntry m_cEntry;

		public String genId(String strExtra)
		{
			m_ts = new Timestamp(System.currentTimeMillis());

			// The key is the timestamp text followed by strExtra, so two calls in the same
			// millisecond differ only through strExtra.
			String strKey = m_ts.toString() + strExtra;

			return GenHashKey(strKey);
		}
		public boolean exists(Connection con,String strId) throws SQLException
		{
			return AddressBookEntry.exists(con,strId);
		}
		public AddressBookEntryCreator(String strUserId
			,String strEmailAddress
			,String strDisplayName)
		{
			m_strUserId = strUserId;
			m_strEmailAddress = strEmailAddress;
			m_strDisplayName = strDisplayName;
		}
		public AddressBookEntry getEntry()
		{
			return m_cEntry;
		}
		public void createId(Connection con,String strId) throws SQLException
		{
			PreparedStatement stmt = con.prepareStatement("insert into AddressBookEntry"
				+" (EntryID,SiteUserID,EmailAddress,DisplayName,CreateDate,Deleted)"
				+" values"
				+" (?,?,?,?,?,?)");

			try
			{
				// A fresh timestamp is taken here rather than the one from genId, and the same
				// value goes into the in-memory entry so its create date matches the stored row.
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				int nArg = 1;

				stmt.setString(nArg++,strId);
				stmt.setString(nArg++,m_strUserId);
				stmt.setString(nArg++,m_strEmailAddress);
				stmt.setString(nArg++,m_strDisplayName);
				stmt.setTimestamp(nArg++,ts);
				stmt.setInt(nArg++,0);
				stmt.executeUpdate();

				// The entry is built only after the insert succeeds, so a failed insert leaves
				// getEntry returning null.
				m_cEntry = new AddressBookEntry(con,strId
					,m_strUserId,m_strEmailAddress,m_strDisplayName,ts);
			}
			finally
			{
				stmt.close();
			}
		}
	}
}
