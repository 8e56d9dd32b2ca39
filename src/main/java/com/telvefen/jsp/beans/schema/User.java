/*
 * Wraps one row of the SiteUser table as a user object tied to the database connection held by the
 * DBEntity base class (m_con). Users are loaded by site user id, or by partner user id through a
 * join with PxUser. Folder and address book work is passed to Folder and AddressBookEntry keyed by
 * the site user id, while book work goes to Book keyed by the partner user id. Setters change only
 * the in-memory copy until update() writes it back. newUser builds a partner API client and hands
 * a UserCreator, which inserts the row and then stores the partner id, to DBEntity.nextId.
 */
package com.telvefen.jsp.beans.schema;

import com.telvefen.api.JPxDirect;
import com.telvefen.core.PxDirect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.servlet.ServletContext;

public class User extends DBEntity
{
	/**
	 * Takes every value directly instead of reading a row; UserCreator uses it right after its
	 * insert, when the partner user id is still null.
	 */
	User(Connection con, String strUserId, String strPxUserId, String strEmailAddress, String strUserFolderName, String strFirstName, String strLastName)
	{
		super(con);
		m_strUserId = strUserId;
		m_strPxUserId = strPxUserId;
		m_strEmailAddress = strEmailAddress;
		m_strUserFolderName = strUserFolderName;
		m_strFirstName = strFirstName;
		m_strLastName = strLastName;
	}

	/**
	 * Reads the row the result set is positioned on, so the caller must already have called
	 * rs.next(); the Path column becomes the user folder name.
	 */
	private User(Connection con, ResultSet rs) throws SQLException
	{
		super(con);
		m_strUserId = rs.getString("SiteUserID");
		m_strPxUserId = rs.getString("PxUserID");
		m_strEmailAddress = rs.getString("EmailAddress");
		m_strUserFolderName = rs.getString("Path");
		m_strFirstName = rs.getString("FirstName");
		m_strLastName = rs.getString("LastName");
	}

	public static User getById(Connection con, String strId) throws SQLException
	{
		// Stays null when no row matches the id, so callers must check for null.
		User ret = null;
		PreparedStatement stmt = con.prepareStatement("select * from SiteUser where SiteUserID=?");
		try
		{
			stmt.setString(1, strId);
			ResultSet rs = stmt.executeQuery();
			try
			{
				// Only the first row is used; the finally blocks close the result set and then the
				// statement, even when a read throws.
				if(rs.next())
					ret = new User(con, rs);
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

	protected static User getByPxUserId(Connection con, String strPxUserId) throws SQLException
	{
		User ret = null;
		// Maps a partner user id back to its site user: the PxUser row with that UserID names the
		// site user in PartnerUserID.
		PreparedStatement stmt = con.prepareStatement("select su.* from SiteUser su, PxUser pu where su.SiteUserID=pu.PartnerUserID and pu.UserID=?");
		try
		{
			stmt.setString(1, strPxUserId);
			ResultSet rs = stmt.executeQuery();
			try
			{
				if(rs.next())
					ret = new User(con, rs);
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

	public static boolean exists(Connection con, String strUserId) throws SQLException
	{
		return DBEntity.exists(con, "SiteUser", "SiteUserID", strUserId);
	}

	/**
	 * Returns true if strPassword is the password of the user with the id strUserId.
	 */
	public static boolean checkPassword(Connection con, String strUserId, String strPassword) throws SQLException
	{
		boolean bRet = false;
		PreparedStatement stmt = con.prepareStatement("select UserPassword from SiteUser where SiteUserID=?");
		try
		{
			stmt.setString(1, strUserId);
			ResultSet rs = stmt.executeQuery();
			try
			{
				// False when there is no such user or the given password is null; otherwise the
				// stored value must match exactly, case included.
				bRet = rs.next() && strPassword != null && strPassword.equals(rs.getString(1));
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
		return bRet;
	}

	public String getId()
	{
		return m_strUserId;
	}

	public String getPxUserId()
	{
		return m_strPxUserId;
	}

	public void setPxUserId(String strPxUserId)
	{
		m_strPxUserId = strPxUserId;
	}

	public String getUserName()
	{
		// The email address serves as the user name; no separate name column is read.
		return m_strEmailAddress;
	}

	public String getEmailAddress()
	{
		return m_strEmailAddress;
	}

	public InternetAddress getInternetAddress() throws Exception
	{
		// Uses "first last" as the personal name; the InternetAddress constructor can throw an
		// encoding exception, hence the throws clause.
		return new InternetAddress(m_strEmailAddress, m_strFirstName + " " + m_strLastName);
	}

	public String getFirstName()
	{
		return m_strFirstName;
	}

	public void setFirstName(String strFirstName)
	{
		m_strFirstName = strFirstName;
	}

	public String getLastName()
	{
		return m_strLastName;
	}

	public void setLastName(String strLastName)
	{
		m_strLastName = strLastName;
	}

	public String getUserFolderName()
	{
		return m_strUserFolderName;
	}

	public void setUserFolderName(String strFolderName)
	{
		m_strUserFolderName = strFolderName;
	}

	public boolean ownsFolder(String strFolderId) throws SQLException
	{
		return Folder.userOwnsFolder(m_con, m_strUserId, strFolderId);
	}

	public boolean ownsBook(String strBookId) throws SQLException
	{
		// Book queries key on the partner user id, unlike folder queries, which use the site user
		// id.
		return Book.userOwnsBook(m_con, getPxUserId(), strBookId);
	}

	public boolean hasFolderWithName(String strFolderName) throws SQLException
	{
		return Folder.userHasFolderWithName(m_con, m_strUserId, strFolderName);
	}

	public boolean hasBookWithTitle(String strBookTitle) throws SQLException
	{
		return Book.userHasBookWithTitle(m_con, getPxUserId(), strBookTitle);
	}

	/**
	 * A database error is logged and reported as zero, so hasFolders treats a failed count as
	 * having no folders; the other count methods below work the same way.
	 */
	public int getFolderCount()
	{
		int ret = 0;
		try
		{
			ret = Folder.getUserFolderCount(m_con, m_strUserId);
		}
		catch(SQLException e)
		{
			System.err.println("User.getFolderCount caught:");
			e.printStackTrace(System.err);
		}
		return ret;
	}

	public int getBookCount(String strCategory)
	{
		int ret = 0;
		try
		{
			ret = Book.getUserBookCount(m_con, getPxUserId(), strCategory);
		}
		catch(SQLException e)
		{
			System.err.println("User.getBookCount caught:");
			e.printStackTrace(System.err);
		}
		return ret;
	}

	public int getAddressBookEntryCount()
	{
		int ret = 0;
		try
		{
			ret = AddressBookEntry.getUserAddressBookEntryCount(m_con, m_strUserId);
		}
		catch(SQLException e)
		{
			System.err.println("User.getAddressBookEntryCount caught:");
			e.printStackTrace(System.err);
		}
		return ret;
	}

	public boolean hasFolders()
	{
		if(getFolderCount() == 0)
			return false;
		return true;
	}

	public boolean hasBooks(String strCategory)
	{
		if(getBookCount(strCategory) == 0)
			return false;
		return true;
	}

	public boolean hasAddressBookEntries()
	{
		if(getAddressBookEntryCount() == 0)
			return false;
		return true;
	}

	public Vector getFolders() throws SQLException
	{
		return Folder.getUserFolders(m_con, m_strUserId);
	}

	public Vector getAddressBookEntries() throws SQLException
	{
		return AddressBookEntry.getUserAddressBookEntries(m_con, m_strUserId);
	}

	public Vector getBooks(String strCategory) throws SQLException
	{
		return Book.getUserBooks(m_con, getPxUserId(), strCategory);
	}

	public Folder createFolder(String strName, String strPath) throws SQLException
	{
		return Folder.newFolder(m_con, m_strUserId, strName, strPath);
	}

	public AddressBookEntry createAddressBookEntry(String strEmailAddress, String strDisplayName) throws SQLException
	{
		return AddressBookEntry.newAddressBookEntry(m_con, m_strUserId, strEmailAddress, strDisplayName);
	}

	public Book createBook(String strTitle) throws SQLException
	{
		return Book.newBook(m_con, getPxUserId(), strTitle);
	}

	public void update() throws SQLException
	{
		// Writes back the partner id, names and folder name only; the email address and password
		// are never changed here.
		PreparedStatement stmt = m_con.prepareStatement("update SiteUser set PxUserId=?, FirstName=?, LastName=?, Path=? where SiteUserID=?");
		try
		{
			int nArg = 1;
			stmt.setString(nArg++, m_strPxUserId);
			stmt.setString(nArg++, m_strFirstName);
			stmt.setString(nArg++, m_strLastName);
			stmt.setString(nArg++, m_strUserFolderName);
			stmt.setString(nArg++, m_strUserId);
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}

	public void deleteBook(String strBookId) throws SQLException
	{
		Book.deleteBookForUser(m_con, getPxUserId(), strBookId);
	}

	public Folder getFolderWithId(String strFolderId)
	{
		try
		{
			// Loads the folder only after the ownership check passes, so a folder owned by someone
			// else comes back as null, just as any error does.
			if(ownsFolder(strFolderId))
				return Folder.getById(m_con, strFolderId);
		}
		catch(Throwable e)
		{
			System.err.println("User.getFolderWithId caught:");
			e.printStackTrace(System.err);
		}
		return null;
	}

	static public User newUser(Connection con, ServletContext ctx, String strPartnerCode, String strEmailAddress, String strPassword, String strFirstName, String strLastName) throws SQLException
	{
		JPxDirect pxd = null;
		try
		{
			// Any failure other than SQLException is logged and rethrown as an SQLException that
			// keeps the cause, so callers only deal with SQLException.
			pxd = PxDirect.Create(ctx, con, "");
		}
		catch(Throwable e)
		{
			if(e instanceof SQLException)
				throw (SQLException)e;
			System.err.println("User.newUser caught:");
			e.printStackTrace(System.err);
			throw new SQLException("Cannot create the partner API client: " + e, e);
		}
		UserCreator uc = new UserCreator(strEmailAddress, strPassword, strFirstName, strLastName, strPartnerCode, pxd);
		// On return the creator holds the new User, read back through getUser().
		DBEntity.nextId(con, "SiteUser", uc);
		return uc.getUser();
	}

	private String m_strUserId;
	private String m_strPxUserId;
	private String m_strEmailAddress;
	private String m_strFirstName;
	private String m_strLastName;
	private String m_strUserFolderName;

	/**
	 * Supplies the id callbacks given to DBEntity.nextId for the SiteUser table and keeps the user
	 * it creates.
	 */
	private static class UserCreator extends DBEntity.HashedIdentityCreator
	{
		public UserCreator(String strEmailAddress, String strPassword, String strFirstName, String strLastName, String strPartnerCode, JPxDirect pxd)
		{
			m_strEmailAddress = strEmailAddress;
			m_strPassword = strPassword;
			m_strFirstName = strFirstName;
			m_strLastName = strLastName;
			m_strPartnerCode = strPartnerCode;
			m_pxd = pxd;
		}

		public boolean exists(Connection con, String strId) throws SQLException
		{
			// Checks a candidate id against existing SiteUser rows.
			return User.exists(con, strId);
		}

		public void createId(Connection con, String strId) throws SQLException
		{
			// folder name: first 10 lowercase letters/digits of the last name
			String strFolderName = "";
			// Keeps only digits and lowercase a to z. Example: "O'Brien-Smith" lowercases to
			// "o'brien-smith" and yields "obriensmit", which stops at ten characters. An empty
			// last name gives an empty folder name.
			for(int index = 0; index < m_strLastName.length(); ++index)
			{
				char ch = m_strLastName.toLowerCase().charAt(index);
				if(ch >= '0' && ch <= 'z' && (ch <= '9' || ch >= 'a'))
				{
					strFolderName = strFolderName + ch;
					if(strFolderName.length() >= 10)
						break;
				}
			}
			PreparedStatement stmt = con.prepareStatement("insert into SiteUser (SiteUserID,EmailAddress,UserPassword,Path,FirstName,LastName) values (?,?,?,?,?,?)");
			try
			{
				int nArg = 1;
				stmt.setString(nArg++, strId);
				stmt.setString(nArg++, m_strEmailAddress);
				stmt.setString(nArg++, m_strPassword);
				stmt.setString(nArg++, strFolderName);
				stmt.setString(nArg++, m_strFirstName);
				stmt.setString(nArg++, m_strLastName);
				stmt.executeUpdate();
				// Set only after the insert succeeds; the partner id is filled in below.
				m_cUser = new User(con, strId, null, m_strEmailAddress, strFolderName, m_strFirstName, m_strLastName);
			}
			finally
			{
				stmt.close();
			}
			String strPxUserId = "0";
			if(m_cUser != null)
			{
				try
				{
					// Asks the partner API for the partner user id that matches the partner code
					// and the new site user id.
					strPxUserId = m_pxd.GetPxUserId(m_strPartnerCode, m_cUser.getId());
				}
				catch(Exception e)
				{
					if(e instanceof SQLException)
						throw (SQLException)e;
					System.err.println("User.UserCreator.createId caught:");
					e.printStackTrace(System.err);
					throw new SQLException("Cannot get the partner user id: " + e, e);
				}
				// The insert left PxUserId unset, so update() writes it in a second statement on
				// the same connection.
				m_cUser.setPxUserId(strPxUserId);
				m_cUser.update();
			}
		}

		public String genId(String strExtra)
		{
			// The id is a hash key built from strExtra by DBEntity.GenHashKey.
			return DBEntity.GenHashKey(strExtra);
		}

		public User getUser()
		{
			return m_cUser;
		}

		/**
		 * Null until createId has inserted a row.
		 */
		private User m_cUser;
		private String m_strEmailAddress;
		private String m_strPassword;
		private String m_strFirstName;
		private String m_strLastName;
		private String m_strPartnerCode;
		private JPxDirect m_pxd;
	}
}
