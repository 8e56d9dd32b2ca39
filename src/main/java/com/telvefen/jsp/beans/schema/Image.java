/*
 * Image rows are read, created, changed and removed through JDBC on a connection that each Image
 * keeps for its own later updates, deletes and folder lookups. Static finders build Image objects
 * straight from result set rows; newImage hands an ImageCreator to DBEntity.nextId, which receives
 * the id hashing, existence check and insert, and then returns the Image that createId built.
 * Deletion comes in two forms: setDeleted followed by update only flags the row, which the folder
 * and caption listings then skip, while delete removes the row and the stored file.
 */
package com.telvefen.jsp.beans.schema;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * 
 * Entity defining a single image stored in a user folder
 * 
 */
public class Image extends DBEntity {
	private String       m_strImageId;
	private String       m_strFolderId;
	private String       m_strPath;
	private String       m_strOriginalFileName;
	private String       m_strCaption;
	/**
	 * Read as true for any non-zero Deleted value; update writes it back as 1 or 0.
	 */
	private boolean      m_bDeleted;
	private Timestamp    m_tsCreateTime;
	/**
	 * Not read by the result set constructor, so a loaded Image reports null here until update has
	 * run on it.
	 */
	private Timestamp    m_tsLastModified;
	
	public String getId() {
		return m_strImageId;
	}
	/**
	 * @return the folderId
	 */
	public String getFolderId() {
		return m_strFolderId;
	}
	
	/**
	 * Any SQL error is printed to standard error and turned into a null result, so callers cannot
	 * tell a failed lookup from a missing folder.
	 */
	public Folder getFolder() {
		try {
			return Folder.getById(m_con, m_strFolderId);
		} catch (SQLException sqlErr) {
			System.err.println("Image.getFolder caught:");
			sqlErr.printStackTrace(System.err);
		}
		return null;
	}
	
	/**
	 * @return the originalFileName
	 */
	public String getOriginalFileName() {
		return m_strOriginalFileName;
	}
	
	public String getCaption() {
		return m_strCaption;
	}
	
	public void setCaption(String strCaption) {
		m_strCaption = strCaption;
	}
	
	public static boolean exists(Connection con, String strImageId) throws SQLException {
		return DBEntity.exists(con, "Image", "ImageID", strImageId);
	}
	
	/**
	 * Returns null when no row matches; the result set and statement are closed in finally blocks
	 * even if reading the row throws.
	 */
	public static Image getById(Connection con, String strImageId) throws SQLException {
		
		Image ret = null;
		PreparedStatement stmt = con.prepareStatement(
				"select * from Image where ImageID=?");
		try {
			stmt.setString(1, strImageId);
			ResultSet rs = stmt.executeQuery();
			try {
				if (rs.next()) {
					ret = new Image(con, rs);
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
	 * True as soon as one row matches; rows flagged as deleted count too, because the query has no
	 * Deleted condition.
	 */
	protected static boolean folderHasImageWithCaption
		(Connection con, String strFolderId, String strCaption) throws SQLException {
		
		boolean bRet = false;
		PreparedStatement stmt = con.prepareStatement(
				"select * from Image where FolderID=? and Caption=?");
		try {
			stmt.setString(1, strFolderId);
			stmt.setString(2, strCaption);
			ResultSet rs = stmt.executeQuery();
			try {
				if (rs.next()) {
					bRet = true;
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return bRet;
	}
	
	/**
	 * Maps one current row by column name and leaves the row cursor where the caller put it.
	 */
	private Image(Connection con, ResultSet rs) throws SQLException {
		super(con);
		m_strImageId         = rs.getString("ImageID");
		m_strFolderId        = rs.getString("FolderID");
		m_strPath            = rs.getString("Path");
		m_strOriginalFileName= rs.getString("OriginalFileName");
		m_strCaption         = rs.getString("Caption");
		m_bDeleted           = rs.getInt("Deleted")!=0;
		m_tsCreateTime       = rs.getTimestamp("CreateTime");
	}

	/**
	 * Used by ImageCreator right after its insert, so a new Image starts undeleted with the
	 * insert's timestamp.
	 */
	Image(Connection con, String strId, String strFolderId, String strPath, 
			String strOriginalFileName, String strCaption, Timestamp tsCreated) {
		
		super(con);
		m_strImageId         = strId;
		m_strFolderId        = strFolderId;
		m_strPath            = strPath;
		m_strOriginalFileName= strOriginalFileName;
		m_strCaption         = strCaption;
		m_bDeleted           = false;
		m_tsCreateTime       = tsCreated;
	}
	
	/**
	 * Returns an empty Vector when the folder has no undeleted images; the order follows the
	 * Caption column as the database sorts it.
	 */
	protected static Vector getImagesByFolderId(Connection con, String strFolderId) throws SQLException {
		Vector ret = new Vector();
		
		PreparedStatement stmt = con.prepareStatement(
				"select * from Image where FolderID=? and Deleted=0 order by Caption");
		try {
			stmt.setString(1, strFolderId);
			ResultSet rs = stmt.executeQuery();
			try {
				while (rs.next()) {
					ret.addElement(new Image(con, rs));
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
	 * @return the createTime
	 */
	public Timestamp getCreateTime() {
		return m_tsCreateTime;
	}
	
	/**
	 * The returned Image is whatever ImageCreator.createId stored, so it is null if createId never
	 * completed.
	 */
	protected static Image newImage(Connection con, String strFolderId, String strPath, String strOriginalFileName, String strCaption) throws SQLException {		
		ImageCreator ic = new ImageCreator(strFolderId, strPath, strOriginalFileName, strCaption);
		DBEntity.nextId(con, "Image", ic);
		return ic.getImage();
	}
	
	/**
	 * The join to Folder limits results to folders whose SiteUserID matches, and strCaption is
	 * used as a LIKE pattern, so a caller can pass "%beach%" to match any caption containing
	 * beach.
	 */
	public static Vector getImagesByCaption(Connection con, String strUserId, String strCaption) throws SQLException {
		Vector ret = new Vector();
		
		PreparedStatement stmt = con.prepareStatement(
				"select i.* from Image i, Folder f " + 
				"where i.FolderID=f.FolderID and " + 
				"f.SiteUserID=? and " + 
				"i.Caption like ? and " +
				"i.Deleted=0 " +
				"order by i.Caption");
		try {
			stmt.setString(1, strUserId);
			stmt.setString(2, strCaption);
			ResultSet rs = stmt.executeQuery();
			try {
				while (rs.next()) {
					ret.addElement(new Image(con, rs));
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
	 * Checks one folder and image pair; soft-deleted images still return true.
	 */
	protected static boolean folderOwnsImage
		(Connection con, String strFolderId, String strImageId) throws SQLException {
		
		boolean bRet = false;
		PreparedStatement stmt = con.prepareStatement(
				"select * from Image where FolderID=? and ImageID=?");
		try {
			stmt.setString(1, strFolderId);
			stmt.setString(2, strImageId);
			ResultSet rs = stmt.executeQuery();
			try {
				if (rs.next()) {
					bRet = true;
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return bRet;
	}
	
	/**
	 * Only Caption, Deleted and LastModified are written; LastModified is stamped here just before
	 * the write, and strUserId is not used in the statement.
	 */
	public void update(String strUserId) throws SQLException {
		PreparedStatement stmt = m_con.prepareStatement(
				"update Image set Caption=?,Deleted=?,LastModified=? where ImageID=?");
		try {
			int nArg = 1;
			m_tsLastModified = new Timestamp(System.currentTimeMillis());
			stmt.setString(nArg++, m_strCaption);
			stmt.setInt(nArg++, m_bDeleted?1:0);
			stmt.setTimestamp(nArg++, m_tsLastModified);
			stmt.setString(nArg++, m_strImageId);
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}
	/**
	 * @return the lastModified
	 */
	public Timestamp getLastModified() {
		return m_tsLastModified;
	}
	/**
	 * @return the path
	 */
	public String getPath() {
		return m_strPath;
	}
	
	/**
	 * The row is deleted before the file, so if executeUpdate throws, the file is left alone; with
	 * base "/data" and path "u1/a.jpg" the file removed is "/data/u1/a.jpg", and a missing file is
	 * skipped.
	 */
	public void delete(String strBaseDir) throws SQLException {
		PreparedStatement stmt = m_con.prepareStatement("delete from Image where ImageID=?");
		try {
			stmt.setString(1, m_strImageId);
			stmt.executeUpdate();
			File f = new File(strBaseDir + "/" + getPath());
			if (f.exists()) {
				f.delete();
			}
		} finally {
			stmt.close();
		}
	}

	/**
	 * Holds the new image's values between newImage and the insert, and keeps the resulting Image
	 * for getImage.
	 */
	private static class ImageCreator extends HashedIdentityCreator {
		private String     m_strFolderId;
		private String     m_strPath;
		private String     m_strOriginalFileName;
		private String     m_strCaption;
		private Timestamp  m_ts;
		private Image      m_cImage;
		
		/**
		 * The key joins path, original name, caption, folder id, the current time and the caller's
		 * strExtra, in that order, before hashing.
		 */
		public String genId(String strExtra) {
			m_ts = new Timestamp(System.currentTimeMillis());
			String strKey = m_strPath + m_strOriginalFileName + m_strCaption + m_strFolderId + m_ts.toString() + strExtra;
			return GenHashKey(strKey);
		}
		public boolean exists(Connection con, String strId) throws SQLException {
			return Image.exists(con, strId);
		}
		public ImageCreator(String strFolderId, String strPath, String strOriginalFileName, String strCaption) {
			m_strFolderId         = strFolderId;
			m_strPath             = strPath;
			m_strOriginalFileName = strOriginalFileName;
			m_strCaption          = strCaption;
		}
		/**
		 * Takes its own CreateTime, separate from the time used in genId, and inserts Deleted as
		 * 0.
		 */
		public void createId(Connection con, String strId) throws SQLException {
			PreparedStatement stmt = con.prepareStatement(
					"insert into Image (ImageID,FolderID,Path,OriginalFileName,Caption,Deleted,CreateTime) " +
					"values (?,?,?,?,?,?,?)");
			try {
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				stmt.setString(1, strId);
				stmt.setString(2, m_strFolderId);
				stmt.setString(3, m_strPath);
				stmt.setString(4, m_strOriginalFileName);
				stmt.setString(5, m_strCaption);
				stmt.setInt(6,    0);
				stmt.setTimestamp(7, ts);
				stmt.executeUpdate();
				// Built only after executeUpdate returns, so an insert that throws leaves m_cImage
				// null.
				m_cImage = new Image(con, strId, m_strFolderId, m_strPath, m_strOriginalFileName, m_strCaption, ts);
			} finally {
				stmt.close();
			}
		}
		public Image getImage() {
			return m_cImage;
		}
	}

	/**
	 * @return the deleted
	 */
	public boolean getDeleted() {
		return m_bDeleted;
	}
	/**
	 * @param bDeleted the deleted to set
	 */
	public void setDeleted(boolean bDeleted) {
		m_bDeleted = bDeleted;
	}
	
	/**
	 * Returns the text after the last slash; "u1/a.jpg" gives "a.jpg", and a path with no slash
	 * gives lastIndexOf -1, so substring(0) returns the whole path.
	 */
	public String getFileName() {
		return m_strPath.substring(m_strPath.lastIndexOf("/")+1);
	}
}
