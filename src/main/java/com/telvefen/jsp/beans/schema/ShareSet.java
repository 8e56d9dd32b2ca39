/*
 * ShareSet rows record a user's share jobs, each holding a message, a creation date and an integer
 * status. getById and getUserShareSets build ShareSet objects from rows, and getUserShareSetCount
 * counts them. newShareSet passes a ShareSetCreator to DBEntity.nextId, which receives the id
 * hashing, existence check and insert, and then returns the entry that createId built. A ShareSet
 * keeps its connection, so a caller can change its status with setStatus and then update, or
 * remove it with delete.
 */
package com.telvefen.jsp.beans.schema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

/** 
 * Entity for keeping track of share jobs performed by a user
 * 
 */
public class ShareSet extends DBEntity {
	private String       m_strShareSetId;
	private String       m_strUserId;
	private Timestamp    m_tsCreated;
	private String       m_strMessage;
	/**
	 * Set to 0 on creation; the code gives no other meaning to its values.
	 */
	private int          m_iStatus;
	
	public String getId() {
		return m_strShareSetId;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static ShareSet getById(Connection con, String strId) throws SQLException {
		
		ShareSet ret = null;
		PreparedStatement stmt = con.prepareStatement(
				"select * from ShareSet where ShareSetID=?");
		try {
			stmt.setString(1, strId);
			ResultSet rs = stmt.executeQuery();
			try {
				if (rs.next()) {
					ret = new ShareSet(con, rs);
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return ret;
	}
	
	public static boolean exists(Connection con, String strId) throws SQLException {
		return DBEntity.exists(con, "ShareSet", "ShareSetID", strId);
	}

	/**
	 * Maps the current row by column name; the owner comes from the SiteUserID column and the date
	 * from CreateDate.
	 */
	ShareSet(Connection con, ResultSet rs) throws SQLException {
		super(con);
		
		m_strShareSetId = rs.getString("ShareSetID");
		m_strUserId     = rs.getString("SiteUserID");
		m_tsCreated     = rs.getTimestamp("CreateDate");
		m_strMessage    = rs.getString("Message");
		m_iStatus       = rs.getInt("Status");
	}

	ShareSet(Connection con, String strShareSetId, String strUserId, 
			Timestamp tsCreated, String strMessage) {
		
		super(con);
		
		m_strShareSetId = strShareSetId;
		m_strUserId     = strUserId;
		m_strMessage    = strMessage;
		m_tsCreated     = tsCreated;
		m_iStatus       = 0;
	}
	
	/**
	 * count(*) always yields one row, so the 0 default only stands when that row is absent.
	 */
	protected static int getUserShareSetCount(Connection con, String strUserId) throws SQLException {
		int ret = 0;
		PreparedStatement stmt = con.prepareStatement(
				"select count(*) from  ShareSet  where SiteUserID=?");
		try {
			stmt.setString(1, strUserId);
			ResultSet rs = stmt.executeQuery();
			try {
				if (rs.next()) {
					ret = rs.getInt(1);
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return ret;
	}
	
	/**
	 * @return the userId
	 */
	public String getUserId() {
		return m_strUserId;
	}
	/**
	 * @return the message
	 */
	public String getMessage() {
		return m_strMessage;
	}
	/**
	 * @param strMessage the message to set
	 */
	public void setMessage(String strMessage) {
		m_strMessage = strMessage;
	}
	/**
	 * @return the createDate
	 */
	public Timestamp getCreateDate() {
		return m_tsCreated;
	}

	/**
	 * Writes Status only; a message changed with setMessage is not saved by this method.
	 */
	public void update() throws SQLException {
		PreparedStatement stmt = m_con.prepareStatement(
				"update ShareSet set Status=? where ShareSetID=?");
		try {
			int nArg = 1;
			stmt.setInt(nArg++, m_iStatus);
			stmt.setString(nArg++, m_strShareSetId);
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return m_iStatus;
	}
	/**
	 * @param iStatus the status to set
	 */
	public void setStatus(int iStatus) {
		m_iStatus = iStatus;
	}

	/**
	 * Returns every share set of the user in the order the database gives, since the query has no
	 * order clause; the Vector is empty for a user with none.
	 */
	protected static Vector getUserShareSets(Connection con, String strUserId) throws SQLException {
		Vector ret = new Vector();
		
		PreparedStatement stmt = con.prepareStatement(
				"select * from ShareSet where SiteUserID=?");
		try {
			stmt.setString(1, strUserId);
			ResultSet rs = stmt.executeQuery();
			try {
				while (rs.next()) {
					ret.addElement(new ShareSet(con, rs));
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return ret;
	}
	
	/**
	 * Returns null if createId did not complete, because getEntry then reports the unset field.
	 */
	public static ShareSet newShareSet(Connection con, String strUserId, String strMessage) throws SQLException {		
		ShareSetCreator ssc = new ShareSetCreator(strUserId, strMessage);
		DBEntity.nextId(con, "ShareSet", ssc);
		return ssc.getEntry();
	}
	
	/**
	 * Removes only the ShareSet row by id; nothing else is touched here.
	 */
	public void delete() throws SQLException {
		PreparedStatement stmt = m_con.prepareStatement(
				"delete from ShareSet where ShareSetID=?");
		try {
			stmt.setString(1, m_strShareSetId);
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}
	
	private static class ShareSetCreator extends HashedIdentityCreator {
		private String     m_strUserId;
		private String     m_strMessage;
		private Timestamp  m_ts;
		private ShareSet   m_cEntry;
		
		/**
		 * Unlike the Image key, this hash input is only the current time followed by strExtra, so
		 * the user and message do not affect the id.
		 */
		public String genId(String strExtra) {
			m_ts = new Timestamp(System.currentTimeMillis());
			String strKey = m_ts.toString() + strExtra;
			return GenHashKey(strKey);
		}
		public boolean exists(Connection con, String strId) throws SQLException {
			return ShareSet.exists(con, strId);
		}
		public ShareSetCreator(String strUserId, String strMessage) {
			m_strUserId         = strUserId;
			m_strMessage        = strMessage;
		}
		public ShareSet getEntry() {
			return m_cEntry;
		}
		/**
		 * Stamps the creation date here rather than reusing genId's time, and inserts Status as 0
		 * to match the constructor below.
		 */
		public void createId(Connection con, String strId) throws SQLException {
			PreparedStatement stmt = con.prepareStatement(
					"insert into ShareSet (ShareSetID,SiteUserID,CreateDate,Message,Status) " +
					"values (?,?,?,?,?)");
			try {
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				int nArg = 1;
				stmt.setString(nArg++, strId);
				stmt.setString(nArg++, m_strUserId);
				stmt.setTimestamp(nArg++, ts);
				stmt.setString(nArg++, m_strMessage);
				stmt.setInt(nArg++,    0);
				stmt.executeUpdate();
				// Assigned only after the insert succeeds, so an exception from executeUpdate
				// leaves getEntry returning null.
				m_cEntry = new ShareSet(con, strId, m_strUserId, ts, m_strMessage);
			} finally {
				stmt.close();
			}
		}
	}
}
