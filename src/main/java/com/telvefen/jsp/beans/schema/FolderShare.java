/*
 * Maps one row of the FolderShare table, which ties a folder to a share set and an address book
 * entry, with a create time, a last-access time and an optional expiry time. Rows are read through
 * the ResultSet constructor by getById and getFolderSharesByShareSetId. New rows are inserted by
 * newFolderShare, which gives a FolderShareCreator to DBEntity.nextId and returns the object that
 * creator built after its insert. The getters for the related folder, share set and entry look
 * them up on demand through m_con; on a SQLException they print it and return null. update writes
 * back only the access time and deleted flag, while delete removes the row.
 */
package com.telvefen.jsp.beans.schema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

public class FolderShare extends DBEntity
{
    /**
     * ShareID primary key value, used in the where clause of update and delete.
     */
    private String m_strShareId;
    private String m_strShareSetId;
    private String m_strEntryId;
    private String m_strFolderId;
    private Timestamp m_tsCreated;
    private Timestamp m_tsAccessed;
    /**
     * May be null: createId stores SQL NULL when no expiry is given, and getTimestamp then reads
     * it back as null.
     */
    private Timestamp m_tsExpires;
    /**
     * Kept as the raw int column value; getDeleted treats any nonzero value as deleted, and
     * setDeleted writes only 0 or 1.
     */
    private int m_iDeleted;
    
    public String getId()
    {
        return m_strShareId;
    }
    
    public String getFolderId()
    {
        return m_strFolderId;
    }
    
    public Folder getFolder()    
    {
        try
        {
            return Folder.getById(m_con,m_strFolderId);           
        }
        catch(SQLException pre)
        {
            System.err.println("FolderShare.getFolder caught:");
            pre.printStackTrace(System.err);
            return null;
        }
    }


    public static boolean exists(Connection con,String strId) throws SQLException
    {
        return DBEntity.exists(con,"FolderShare","ShareID",strId);
    }

    /**
     * Returns null when no row matches. Shares marked deleted are returned too, since Deleted is
     * not filtered.
     */
    public static FolderShare getById(Connection con,String strId) throws SQLException
    {
        FolderShare ret=null;
        PreparedStatement stmt=con.prepareStatement("select * from FolderShare where ShareID=?");
        try
        {
            stmt.setString(1,strId);
            ResultSet rs=stmt.executeQuery();
            try
            {
                if(rs.next())
                    ret=new FolderShare(con,rs);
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
        
    public Timestamp getExpireDate()
    {
        return m_tsExpires;
    }
    
    public ShareSet getShareSet()
    {
        try
        {
            return ShareSet.getById(m_con,getShareSetId());
        }
        catch(SQLException pre)
        {
            System.err.println("FolderShare.getShareSet caught:");
            pre.printStackTrace(System.err);
            return null;
        }
    }        
    
    public AddressBookEntry getEntry()
    {
        try
        {
            return AddressBookEntry.getAddressBookEntryById(m_con,m_strEntryId);
        }
        catch(SQLException pre)
        {
            System.err.println("FolderShare.getEntry caught:");
            pre.printStackTrace(System.err);
            return null;
        }
    }

    /**
     * The caller must already have positioned rs on a row. Nullable timestamp columns come back as
     * null.
     */
    FolderShare(Connection con,ResultSet rs) throws SQLException
    {
        super(con);
        m_strShareId=rs.getString("ShareID");
        m_strShareSetId=rs.getString("ShareSetID");
        m_strEntryId=rs.getString("EntryID");
        m_strFolderId=rs.getString("FolderID");
        m_tsCreated=rs.getTimestamp("CreateDate");
        m_tsAccessed=rs.getTimestamp("LastAccessed");
        m_tsExpires=rs.getTimestamp("ExpireDate");
        m_iDeleted=rs.getInt("Deleted");        
    }
    
    /**
     * The access time starts equal to the creation time on the object only. The insert in createId
     * does not set LastAccessed, so the row holds its own value until update writes one.
     */
    FolderShare(Connection con,String strShareId,String strShareSetId,String strEntryId,String strFolderId,Timestamp tsCreate,Timestamp tsExpire)
    {
        super(con);
        m_strShareId=strShareId;
        m_strShareSetId=strShareSetId;
        m_strEntryId=strEntryId;
        m_strFolderId=strFolderId;
        m_tsCreated=tsCreate;
        m_tsAccessed=tsCreate;
        m_tsExpires=tsExpire;
        m_iDeleted=0;
    }
    
    public String getShareSetId()
    {
        return m_strShareSetId;
    }  
    
    public Timestamp getCreateDate()
    {
        return m_tsCreated;
    }
        
    /**
     * Sets LastAccessed in the row to the current time. m_tsAccessed is not changed, so
     * getAccessDate keeps the earlier value on this object.
     */
    public void update() throws SQLException
    {
        PreparedStatement stmt=m_con.prepareStatement("update FolderShare set LastAccessed=?,Deleted=? where ShareID=?");
        try
        {
            int nArg=1;
            Timestamp ts=new Timestamp(System.currentTimeMillis());
            stmt.setTimestamp(nArg++,ts);
            stmt.setInt(nArg++,m_iDeleted);
            stmt.setString(nArg++,m_strShareId);
            stmt.executeUpdate();
        }
        finally
        {
            stmt.close();
        }
    }
    

    public String getEntryId()
    {
        return m_strEntryId;
    }    
    
    
    /**
     * The Vector is created before the loop, so the result is empty rather than null when the
     * share set has no shares. Shares marked deleted are included.
     */
    public static Vector getFolderSharesByShareSetId(Connection con,String strId) throws SQLException
    {
        Vector ret=null;
        PreparedStatement stmt=con.prepareStatement("select * from FolderShare where ShareSetID=?");
        try
        {
            stmt.setString(1,strId);
            ResultSet rs=stmt.executeQuery();
            try
            {
                ret=new Vector();
                while(rs.next())
                    ret.addElement(new FolderShare(con,rs));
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

    public Timestamp getAccessDate()
    {
        return m_tsAccessed;
    }    
    

    public boolean getDeleted()
    {
        if(0==m_iDeleted)
            return false;
        return true;
    }
    
    public void setDeleted(boolean bDeleted)
    {
        m_iDeleted=bDeleted?1:0;
    }    
    
    /**
     * Removes the row outright, unlike setDeleted followed by update.
     */
    public void delete() throws SQLException
    {
        PreparedStatement stmt=m_con.prepareStatement("delete from FolderShare where ShareID=?");
        try
        {
            stmt.setString(1,m_strShareId);
            stmt.executeUpdate();
        }
        finally
        {
            stmt.close();
        } 
    }       
    

    /**
     * tsExpire may be null, in which case the ExpireDate column is written as SQL NULL.
     */
    public static FolderShare newFolderShare(Connection con,String strShareSetId,String strEntryId,String strFolderId,Timestamp tsExpire) throws SQLException
    {
    
        FolderShareCreator fsc=new FolderShareCreator(strShareSetId,strEntryId,strFolderId,tsExpire);

        DBEntity.nextId(con,"FolderShare",fsc);
        return fsc.getShare();
    }

    /**
     * Callback given to DBEntity.nextId. It carries the insert values and keeps the FolderShare
     * built once createId succeeds.
     */
    private static class FolderShareCreator extends HashedIdentityCreator
    {
        private String    m_strShareSetId;
        private String    m_strEntryId;
        private String    m_strFolderId;
        private Timestamp m_tsExpires;
        private Timestamp m_ts;
        private FolderShare    m_cShare;
                
        /**
         * Hashes the current timestamp text joined with strExtra. m_ts is set here, but createId
         * stamps CreateDate with its own timestamp.
         */
        public String genId(String strExtra)
        {
            m_ts=new Timestamp(System.currentTimeMillis());
            String strKey=m_ts.toString() + strExtra;
            return GenHashKey(strKey);
        }    

        public boolean exists(Connection con,String strId) throws SQLException
        {
            return FolderShare.exists(con,strId);
        }

        public FolderShareCreator(String strShareSetId,String strEntryId,String strFolderId,Timestamp tsExpire)
        {
            m_strShareSetId=strShareSetId;
            m_strEntryId=strEntryId;
            m_strFolderId=strFolderId;
            m_tsExpires=tsExpire;
        }

        public FolderShare getShare()
        {
            return m_cShare;
        }

        /**
         * Inserts the row with CreateDate set to now and Deleted set to 0. It then builds the
         * object with the same timestamp, so the object and row agree. If executeUpdate throws,
         * m_cShare stays unset and getShare returns null.
         */
        public void createId(Connection con,String strId) throws SQLException
        {
            PreparedStatement stmt=con.prepareStatement("insert into FolderShare (ShareID,ShareSetID,EntryID,FolderID,CreateDate,ExpireDate,Deleted) values (?,?,?,?,?,?,?)");
            try
            {
                Timestamp ts=new Timestamp(System.currentTimeMillis());
                int nArg=1;                
                stmt.setString(nArg++,strId);
                stmt.setString(nArg++,m_strShareSetId);
                stmt.setString(nArg++,m_strEntryId);
                stmt.setString(nArg++,m_strFolderId);
                stmt.setTimestamp(nArg++,ts);
                // A null expiry is bound with setNull and the TIMESTAMP type code rather than
                // passed to setTimestamp.
                if(null==m_tsExpires)
                    stmt.setNull(nArg++,Types.TIMESTAMP);
                else                
                    stmt.setTimestamp(nArg++,m_tsExpires);
                stmt.setInt(nArg++,0);
                stmt.executeUpdate();
                m_cShare=new FolderShare(con,strId,m_strShareSetId,m_strEntryId,m_strFolderId,ts,m_tsExpires);
            }
            finally
            {
                stmt.close();
            }    
        }
    }
    
}
