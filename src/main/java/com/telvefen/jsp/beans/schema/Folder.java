/*
 * Maps one row of the Folder table to an object. It offers static lookups by id and by owning
 * user, plus instance methods that read, update or delete the row and the images filed under it.
 * Existing rows are loaded through the private ResultSet constructor. New rows go through
 * newFolder, which hands a FolderCreator to DBEntity.nextId and returns the Folder that creator
 * built on insert. Instance queries, including those passed to Image and User, run on the m_con
 * held by DBEntity. Besides the database, the class works on files under a base directory joined
 * to the folder's Path: it creates uniquely named image files and removes the folder's directory
 * on delete.
 */
package com.telvefen.jsp.beans.schema;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class Folder extends DBEntity
{

    /**
     * FolderID primary key value, used in the where clause of update and delete and to scope every
     * image query to this folder.
     */
    private String        m_strFolderId;
    private String        m_strUserId;
    private String        m_strName;
    private String        m_strPath;
    private Timestamp     m_tsLastModified;
    /**
     * Soft-delete flag read from an int column, where any nonzero value means deleted; changes
     * reach the database only when update is called.
     */
    private boolean       m_bDeleted;
    

    public String getId()
    {
        return m_strFolderId;
    }
    

    /**
     * Returns null when no row matches. Deleted folders are returned as well, since the query does
     * not filter on Deleted. The statement and result set are closed in finally blocks even when
     * reading fails.
     */
    public static Folder getById(Connection con,String strFolderId) throws SQLException
    {
        Folder ret=null;
        PreparedStatement stmt=con.prepareStatement("select * from Folder where FolderID=?");
        try
        {
            stmt.setString(1,strFolderId);
            ResultSet rs=stmt.executeQuery();
            try
            {
                if(rs.next())
                    ret=new Folder(con,rs);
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

    public static boolean exists(Connection con,String strFolderId) throws SQLException
    {
        return DBEntity.exists(con,"Folder","FolderID",strFolderId);
    }
    
    /**
     * The lock is on this Folder object only, so the caption check and the insert are serialized
     * just for calls made through the same instance.
     */
    public synchronized Image createImage(String strFileName,String strOriginalFileName,String strCaption)  throws SQLException
    {
        int tries=0;
        // Strip any previous "(n)" suffix and append a new counter until the caption is unique
        while(hasImageWithCaption(strCaption))
        {
            tries++;
            try
            {
                // Example: if "Beach" is taken, there is no match and it becomes "Beach(1)". If
                // that is taken too, the regex strips "(1)" back to "Beach" and tries makes it
                // "Beach(2)". A caption that already ends in parentheses, such as "Trip(a)", loses
                // that part on the first retry and becomes "Trip(1)".
                RE re = new RE("^(.*)\\(.*\\)$");
                if(re.match(strCaption))
                     strCaption=re.getParen(1);
            }
            catch (RESyntaxException preIgnored) 
            {                
            }    
            strCaption=strCaption + "(" + tries + ")";    
        }
        
        // The adjusted caption, not the one passed in, is stored with the new image.
        return Image.newImage(m_con,m_strFolderId,strFileName,strOriginalFileName,strCaption);    
    }
    
    /**
     * Counts only folders not marked deleted; returns 0 if the count query yields no row.
     */
    protected static int getUserFolderCount(Connection con,String strUserId) throws SQLException
    {
        int ret=0;
        PreparedStatement stmt=con.prepareStatement("select count(*) from  Folder f  where f.SiteUserID=? and f.Deleted=0");
        try
        {
            stmt.setString(1,strUserId);
            ResultSet rs=stmt.executeQuery();
            try
            {
                if(rs.next())
                    ret=rs.getInt(1);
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
     * Lists only folders not marked deleted, sorted by Name. Returns an empty Vector, never null,
     * when the user has none.
     */
    protected static Vector getUserFolders(Connection con,String strUserId) throws SQLException
    {
        Vector ret=new Vector();    
        PreparedStatement stmt=con.prepareStatement("select f.* from Folder f where f.SiteUserID=? and f.Deleted=0 order by f.Name");
        try
        {
            stmt.setString(1,strUserId);
            ResultSet rs=stmt.executeQuery();
            try
            {
                while(rs.next())
                ret.addElement(new Folder(con,rs));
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
     * The caller must already have moved rs onto a row with next(). The Deleted column is
     * converted from int to boolean here.
     */
    private Folder(Connection con,ResultSet rs) throws SQLException
    {
        super(con);
        m_strFolderId=rs.getString("FolderID");
        m_strUserId=rs.getString("SiteUserID");
        m_strName=rs.getString("Name");
        m_strPath=rs.getString("Path");
        m_tsLastModified=rs.getTimestamp("LastModified");
        m_bDeleted=rs.getInt("Deleted")!=0;
    }
    
    /**
     * Used by FolderCreator right after its insert, so a new object always starts as not deleted.
     */
    Folder(Connection con,String strId,String strUserId,String strName,String strPath,Timestamp tsLastModified)
    {
        super(con);
        m_strFolderId=strId;
        m_strUserId=strUserId;
        m_strName=strName;
        m_strPath=strPath;
        m_tsLastModified=tsLastModified;
        m_bDeleted=false;
    }
    
    public String getUserId()
    {
        return m_strUserId;
    }
    
    /**
     * A SQLException is printed to standard error and turned into a null result.
     */
    public User getUser() 
    {
        try
        {
            return User.getById(m_con,m_strUserId);
        }
        catch(SQLException pre)
        {
            System.err.println("Folder.getUser caught:");
            pre.printStackTrace(System.err);
            return null;
        }
    }
    
    /**
     * Returns the image only when ownsImage confirms it belongs to this folder. It returns null
     * when the image is not owned or when a SQLException is printed.
     */
    public Image getImageWithId(String strImageId)
    {
        try
        {
            if(ownsImage(strImageId))
                return Image.getById(m_con,strImageId);
        }
        catch(SQLException pre)
        {
            System.err.println("Folder.getImageWithId caught:");
            pre.printStackTrace(System.err);
        }
        return null;
    }    
    
    /**
     * Does not filter on Deleted, so a soft-deleted folder still counts as owned by its user.
     */
    protected static boolean userOwnsFolder(Connection con,String strUserId,String strFolderId) throws SQLException
    {
        boolean ret=false;
        PreparedStatement stmt=con.prepareStatement("select f.FolderID from Folder f where f.SiteUserID=? and f.FolderID=?");           
        try
        {
            stmt.setString(1,strUserId);
            stmt.setString(2,strFolderId);
            ResultSet rs=stmt.executeQuery();
            try
            {
                if(rs.next())
                    ret=true;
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
    
    
    
    public boolean ownsImage(String strImageId) throws SQLException
    {
        return Image.folderOwnsImage(m_con,m_strFolderId,strImageId);
    }
    
    /**
     * Writes name, path and deleted flag back to the row and stamps LastModified with the current
     * time. The same stamp is kept on the object, so getLastModified reflects it.
     */
    public void update(String strUserId) throws SQLException
    {
        PreparedStatement stmt=m_con.prepareStatement("update Folder set Name=?,Path=?,LastModified=?,Deleted=? where FolderID=?");
        try
        {
            int nArg=1;
            m_tsLastModified=new Timestamp(System.currentTimeMillis());
            stmt.setString(nArg++,m_strName);                
            stmt.setString(nArg++,m_strPath);                
            stmt.setTimestamp(nArg++,m_tsLastModified);                
            stmt.setInt(nArg++,m_bDeleted?1:0);
            stmt.setString(nArg++,m_strFolderId);
            stmt.executeUpdate();
        }
        finally
        {
            stmt.close();
        }     
    }
    
    public Timestamp getLastModified()
    {
        return m_tsLastModified;
    }
    
    
    public String getPath()
    {
        return m_strPath;
    } 
    
    
    
    /**
     * Synchronized on this Folder so calls through one instance do not pick the same free name
     * between the exists check and createNewFile. The file lives at strBaseDir/Path/name.
     */
    public synchronized File createImagefile(String strBaseDir,String strImageName) throws IOException
    {
        String strFolderDirName=strBaseDir + "/" + getPath();
        String strFullUserFileName=strFolderDirName + "/" + strImageName;  
        File userFile=new File(strFullUserFileName);
        // While the file exists, add or increment a "_n" suffix before the extension
        while(userFile.exists())
        {
            // Both indexes are taken from the current name. A name with no dot has its end taken as
            // the dot, so "scan" becomes "scan_1".
            int iUnder=strImageName.lastIndexOf("_");
            int iDot=strImageName.lastIndexOf(".");
            if(-1==iDot)
                iDot=strImageName.length();
            int iFileNum=0;
            if(-1!=iUnder)
            {
                String strFileNum=strImageName.substring(iUnder+1,iDot);
                try
                {
                    iFileNum=Integer.parseInt(strFileNum);    
                }
                catch(NumberFormatException preIgnored)
                {}                    
            }
            else
                iUnder=iDot;
                
            // An "_" more than four characters before the dot is not treated as a counter. For
            // "my_holiday.jpg", iUnder=2 and iDot=10, so the gap of 8 moves iUnder to the dot and
            // the result is "my_holiday_1.jpg". On the next pass, "1" parses and the name becomes
            // "my_holiday_2.jpg". A shorter tail is replaced even if it is not a number:
            // "a_bc.jpg" becomes "a_1.jpg".
            if((iDot-iUnder)>4)
                iUnder=iDot;                        
            iFileNum++;
            strImageName=strImageName.substring(0,iUnder)+"_"+iFileNum+strImageName.substring(iDot);
            strFullUserFileName=strFolderDirName + "/" + strImageName;  
            userFile=new File(strFullUserFileName);
        }
        
        try
        {
            userFile.createNewFile();   
        }
        catch(IOException pre)
        {
            // The new exception names the absolute path, but the original exception's message is
            // not carried over.
            throw new IOException("Error creating " + userFile.getAbsolutePath());        
        }
        
        return userFile;
    }
    
    /**
     * Returns whatever FolderCreator.createId stored, which is null if nextId returns without
     * calling createId.
     */
    public static Folder newFolder(Connection con,String strUserId,String strName,String strPath) throws SQLException
    {
        FolderCreator fc=new FolderCreator(strUserId,strName,strPath);
        DBEntity.nextId(con,"Folder",fc);
        return fc.getFolder();
    }

    public String getName()
    {
        return m_strName;
    }
    
    /**
     * Takes the text after the last "/", or the whole path when there is none, because lastIndexOf
     * gives -1 and -1+1 is 0. For example, "u7/trips" gives "trips".
     */
    public String getDirName()
    {
        return m_strPath.substring(m_strPath.lastIndexOf("/")+1);
    }
    
    public void setName(String strName)
    {
        m_strName=strName;
    }

    public boolean hasImageWithCaption(String strCaption) throws SQLException
    {
        return Image.folderHasImageWithCaption(m_con,m_strFolderId,strCaption);        
    }
    
    public Vector getImages() throws SQLException
    {
        return Image.getImagesByFolderId(m_con,m_strFolderId);
    } 
    
    

    /**
     * Removes the folder for good, unlike setDeleted plus update. Images are deleted first, then
     * the directory, then the row. File.delete removes a directory only when it is empty, and its
     * result is not checked, so the row is deleted even if the directory remains.
     */
    public void delete(String strBase) throws SQLException
    {
        Vector vImages=getImages();
        for(int i=0;i<vImages.size();i++)
        {
            Image image=(Image)vImages.elementAt(i);
            image.delete(strBase);
        }        
        File f=new File(strBase + "/" + getPath());
        if(f.exists())
            f.delete();
        
        PreparedStatement stmt=m_con.prepareStatement("delete from Folder where FolderID=?");
        try
        {
            stmt.setString(1,m_strFolderId);
            stmt.executeUpdate();
        }
        finally
        {
            stmt.close();
        }

    }

    public boolean getDeleted()
    {
        return m_bDeleted;
    }
    
    public void setDeleted(boolean bDeleted)
    {
        m_bDeleted=bDeleted;
    }

    /**
     * Matches the exact Name among the user's folders that are not marked deleted; returns true on
     * the first matching row.
     */
    protected static boolean userHasFolderWithName(Connection con,String strUserId,String strFolderName) throws SQLException
    {
        boolean ret=false;
        PreparedStatement stmt=con.prepareStatement("select f.FolderID from Folder f where f.SiteUserID=? and f.Name=? and f.Deleted=0");           
        try
        {
            stmt.setString(1,strUserId);
            stmt.setString(2,strFolderName);
            ResultSet rs=stmt.executeQuery();
            try
            {
                if(rs.next())
                    ret=true;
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
     * Callback given to DBEntity.nextId. It holds the values for the insert and keeps the Folder
     * built once createId succeeds.
     */
    private static class FolderCreator extends HashedIdentityCreator
    {
        private String    m_strUserId;
        private String    m_strName;
        private String    m_strPath;
        private Timestamp m_ts;
        private Folder    m_cFolder;
                
        /**
         * Hashes the current timestamp text joined with strExtra. m_ts is set here, but createId
         * takes its own timestamp.
         */
        public String genId(String strExtra)
        {
            m_ts=new Timestamp(System.currentTimeMillis());
            String strKey=m_ts.toString() + strExtra;
            return GenHashKey(strKey);
        }    

        public Folder getFolder()
        {
            return m_cFolder;
        }
        

        public boolean exists(Connection con,String strId) throws SQLException
        {
            return Folder.exists(con,strId);
        }

        public FolderCreator(String strUserId,String strName,String strPath)
        {
            m_strUserId=strUserId;
            m_strName=strName;
            m_strPath=strPath;
        }

        /**
         * Inserts the row with LastModified set to now and Deleted set to 0, then builds the
         * Folder with that same timestamp so the object and row agree. If executeUpdate throws,
         * m_cFolder stays unset.
         */
        public void createId(Connection con,String strId) throws SQLException
        {
            PreparedStatement stmt=con.prepareStatement("insert into Folder (FolderID,SiteUserID,Name,Path,LastModified,Deleted) values (?,?,?,?,?,?)");
            try
            {
                Timestamp ts=new Timestamp(System.currentTimeMillis());
                int nArg=1;                
                stmt.setString(nArg++,strId);
                stmt.setString(nArg++,m_strUserId);
                stmt.setString(nArg++,m_strName);
                stmt.setString(nArg++,m_strPath);
                stmt.setTimestamp(nArg++,ts);
                stmt.setInt(nArg++,0);
                stmt.executeUpdate();
                m_cFolder=new Folder(con,strId,m_strUserId,m_strName,m_strPath,ts);
            }
            finally
            {
                stmt.close();
            }    
        }
    }
}
