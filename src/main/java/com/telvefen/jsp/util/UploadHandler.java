/*
 * Receives files from an upload server, moves each temporary upload into a user's folder and
 * records it as an image in the database. setContext must be called first: it loads the properties
 * file named by the init string, which supplies the upload directory used by HandleFileEx and
 * GetUploadDirName. GetUploadId and GetUploadFileName name the temporary file. HandleFileEx copies
 * that file, registers it and commits in one transaction. At the end of an HTML form upload,
 * EndHtmlUploadEx stores the statuses in the session and returns the HTML of a status page,
 * fetched from the same server with the caller's cookie.
 */
package com.telvefen.jsp.util;

import com.telvefen.api.JPxUploadHandler;
import com.telvefen.api.JPxUploadHandler3;
import com.telvefen.jsp.beans.schema.DBEntity;
import com.telvefen.jsp.beans.schema.Folder;
import com.telvefen.jsp.beans.schema.Image;
import com.telvefen.jsp.beans.schema.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

public class UploadHandler implements JPxUploadHandler3 {
  
  /**
   * Set by setContext; used for logging, init parameters and finding the database factory.
   */
  protected ServletContext    m_servContext;
  protected Properties        m_cProps;
  /**
   * Directory of temporary upload files, from the UploadDirName property; null if the property is
   * absent.
   */
  protected String            m_strUploadDirName;
  
  public Properties GetUploadProperties()  throws Exception {
    return m_cProps;
  }
  
  /**
   * Session snapshot of one HTML upload for the status page; only the first numFiles statuses are
   * copied, and a numFiles above the array length makes arraycopy throw.
   */
  public static class HtmlUploadInfo {
    public HtmlUploadInfo(JPxUploadHandler.HtmlUploadStatus[] aUploadStatus,int numFiles,String strUserName,String strPartnerData) {
      m_aUploadStatus = new JPxUploadHandler.HtmlUploadStatus[numFiles];
      System.arraycopy(aUploadStatus,0,m_aUploadStatus,0,numFiles);
      m_strUserName=strUserName;
      m_strPartnerData=strPartnerData;
    }
    public JPxUploadHandler.HtmlUploadStatus[]  m_aUploadStatus;
    public String              m_strUserName;
    public String              m_strPartnerData;
  }
  
  public String EndHtmlUploadEx(String strUserName,int numFiles,
                                  JPxUploadHandler.HtmlUploadStatus[] vUploadStatus,
                                  String strRedirectURL, String strPartnerData, HttpServletRequest req) throws Exception {
    
    // For diagnosability sake...
    m_servContext.log("UploadHandler: Cookie=" + req.getHeader("Cookie"));
    
    // Store the results in the session so we can find them on the status page...
    req.getSession().setAttribute(Globals.strUploadInfoPropName,new HtmlUploadInfo(vUploadStatus, numFiles, strUserName, strPartnerData ));
    
    // The status page sits beside the requested path, e.g. /app/up/Recv becomes
    // /app/up/HtmlUploadStatus.jsp.
    String strStatusURL = new String(HttpUtils.getRequestURL(req));
    strStatusURL = strStatusURL.substring(0,strStatusURL.lastIndexOf("/")) + "/HtmlUploadStatus.jsp";
    m_servContext.log("UploadHandler: forwarding to " + strStatusURL + " for HTML status formatting");
    
    // Fetch the status page with the caller's cookie and return its content
    URL url = new URL(strStatusURL);
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setRequestMethod("GET");
    // Sending the caller's cookie puts the request in the same session, so the page finds the
    // HtmlUploadInfo just stored.
    con.setRequestProperty("Cookie",req.getHeader("Cookie"));
    con.connect();
    InputStream is = con.getInputStream();
    byte[] abyBuffer = new byte[8192];
    int bytesRead=0;
    byte[] abyReturn = new byte[0];
    // Grows the result by each chunk read until end of stream; the bytes are decoded with the
    // platform default charset.
    while(true) {
      bytesRead = is.read(abyBuffer);
      if (-1==bytesRead) {
        break;
      }
      byte[] abyTemp = new byte[abyReturn.length+bytesRead];
      System.arraycopy(abyReturn,0,abyTemp,0,abyReturn.length);
      System.arraycopy(abyBuffer,0,abyTemp,abyReturn.length,bytesRead);
      abyReturn = abyTemp;
    }
    is.close();
    
    return new String(abyReturn);
  }
  
  public String HandleFileEx(
                  String strUploadFileName, 
                  long lFileSize, 
                  String strUserName, 
                  String strUsersFileName, 
                  long lUploadId,
                  int iFileNo,
                  String strPartnerData) throws Exception {
    // Error codes returned as strings; HandleFile turns them into ints.
    final String HANDLEFILE_FILENOTFOUND="-2";
    final String HANDLEFILE_FILECORRUPTED="-1";
    
    m_servContext.log("UploadHandler.HandleFileEx(" + strUploadFileName + "," + lFileSize + "," + strUserName + "," + strUsersFileName + "," + lUploadId + "," + iFileNo + ")");
    
    String strFullUploadName = m_strUploadDirName + "/" + strUploadFileName;
    m_servContext.log("UploadHandler.HandleFile - full upload name=" + strFullUploadName);
    File transferFile = new File(strFullUploadName);
    
    // the image name is the unique upload name plus the user's file extension, lower-cased,
    // when that extension names a picture format; any other extension is left off
    String strImageName = strUploadFileName;
    // E.g. upload name "img_42" with user file "Beach.JPG" gives "img_42.jpg", while "notes.txt"
    // gives plain "img_42".
    int iExt = strUsersFileName.lastIndexOf(".");
    if (-1!=iExt && strUsersFileName.substring(iExt).toLowerCase().matches("\\.(jpe?g|png|gif|bmp|tiff?)")) { 
      strImageName += strUsersFileName.substring(iExt).toLowerCase();
    }

    String strURL="-3";
    Connection con = getConnection();
    // Auto-commit is off, so the image record and folder update commit together below or are
    // rolled back by the catch.
    con.setAutoCommit(false);
    try {
      try {
        // validate the results of the upload
        if (transferFile.exists()) {
          // The size must equal lFileSize exactly; otherwise nothing is copied and -1 is returned.
          if (lFileSize == transferFile.length()) {
            User cUser = User.getById(con,strUserName);
            Folder cFolder = cUser.getFolderWithId(strPartnerData);
            
            File userFile = cFolder.createImagefile(m_servContext.getInitParameter(Globals.strBaseDirPropName),strImageName);
            String strFullUserFileName = userFile.getAbsolutePath();
            // The name of the file actually created replaces strImageName, since the database path
            // below is built from it.
            strImageName = userFile.getName();
            m_servContext.log("UploadHandler.HandleFile - full user file name=" + strFullUserFileName);
            
  
            FileInputStream finSrc = new FileInputStream(transferFile); // we already checked the size..
            try {
              FileOutputStream foutDest = new FileOutputStream(userFile);
              try {
                int bufferSize=32*1024; // 32k
                // Copies in blocks of at most 32 KB, e.g. 70000 bytes go as 32768, 32768, then
                // 4464.
                int remain = finSrc.available();
                byte[] abyBuffer = new byte[bufferSize];
                while(0!=remain) {
                  int blockSize=bufferSize;
                  if (blockSize > remain) {
                    blockSize = remain;
                  }
                  finSrc.read(abyBuffer, 0, blockSize);
                  foutDest.write(abyBuffer, 0, blockSize);
                  remain-=blockSize;
                }
              }
              finally {
                foutDest.close();
              }
            }
            finally {
              finSrc.close();
            }
            // The temporary file is deleted only after both streams are closed.
            transferFile.delete();
            
            // now add to database...
            String strCaption = strUsersFileName;
            int index = strCaption.lastIndexOf(".");
            if (-1 != index) {
              strCaption = strCaption.substring(0, index);
            }
            strImageName = cFolder.getPath() + "/" +strImageName;
            Image cImage = cFolder.createImage(strImageName,strUsersFileName, strCaption);
            cFolder.update(cUser.getId());
            // On success the result is the base URL init parameter plus the image's stored path.
            strURL = m_servContext.getInitParameter(Globals.strBaseUrlPropName) + "/" + cImage.getPath();
            m_servContext.log("UploadHandler.HandleFile - final URL: " + strURL);
            con.commit();
          }
          else {
            m_servContext.log("UploadHandler.HandleFile - upload file wrong size");
            strURL=HANDLEFILE_FILECORRUPTED; // an arbitrary error, shall return to the user
          }
        }
        else {
          m_servContext.log("UploadHandler.HandleFile - upload file not found");
          strURL=HANDLEFILE_FILENOTFOUND; 
        }
      }
      catch (Throwable eOhShucks) {
        eOhShucks.printStackTrace();
        con.rollback();
        strURL=HANDLEFILE_FILECORRUPTED;
      }
    }
    finally {
      // The connection is closed on every path, after commit or rollback.
      con.close();
    }
    return strURL;
  }

  /**
   * Only the numeric error codes parse; a success URL fails to parse and becomes 0, so 0 means
   * success and -1 or -2 means failure.
   */
  public int HandleFile(String strUploadFileName, 
                        long lFileSize, 
                        String strUserName, 
                        String strUsersFileName, 
                        long lUploadId,
                        int iFileNo, String strPartnerData) throws Exception {
    String strRet = HandleFileEx(strUploadFileName, lFileSize, strUserName, strUsersFileName, lUploadId, iFileNo,strPartnerData);
    int ret=0;
    try {
      ret = Integer.parseInt(strRet);
    }
    catch (NumberFormatException eIgnored) {
    }
    return ret;
  }                         
  
  public String GetUploadDirName() {
    return m_strUploadDirName;
  }

  public String GetUploadFileName(long uploadId,int fileNo, String strPartnerData)  throws Exception {
    // E.g. upload id 42 gives the temporary name "img_42"; fileNo and strPartnerData do not affect
    // it.
    return "img_" + uploadId;
  }
  
  public String EndHtmlUpload(String strUserName,int numFiles,
                                  JPxUploadHandler.HtmlUploadStatus[] vUploadStatus,
                                  String strRedirectURL, String strPartnerData) throws Exception {
    // Always throws, so HTML uploads are served only through EndHtmlUploadEx.
    throw new Exception("This handler must be used with a server that support JPxUploadHandler3");
  }
  
  //
  // additional security
  //
  public boolean  IsValidUserId(String strUserId, String strPartnerData) throws Exception {
    // Valid only when a user record with that id is found.
    boolean bValid = false;
    Connection con = getConnection();
    try {
      User cUser = User.getById(con,strUserId);
      if (null!=cUser) {
        bValid=true;
      }
    }
    finally {
      con.close();
    }
    return bValid;
  }
  /**
   * Last id handed out, shared by all instances and guarded by the class lock.
   */
  private static long sm_lLastUploadId = 0;
  public long  GetUploadId(String strUserId, String strPartnerData)  throws Exception {
    // the clock, moved past the last id given, so two uploads in one millisecond get different ids
    synchronized (UploadHandler.class) {
      // Ids strictly increase: with last id 1000 and clock 1000 the result is 1001; with clock
      // 2000 it is 2000.
      sm_lLastUploadId = Math.max(sm_lLastUploadId+1, System.currentTimeMillis());
      return sm_lLastUploadId;
    }
  }
  
  private Connection getConnection() throws Exception {
    DBEntity.DBConnectionFactory cf = DBEntity.getDBFactoryFromContext(m_servContext);
    // The first factory seen becomes DBEntity's identity factory; later calls leave it unchanged.
    if (DBEntity.getIdentityConnectionFactory()==null) {
      DBEntity.setIdentityConnectionFactory(cf);
    }
    return cf.getNewConnection();
  }
  
  public void setContext(ServletContext context, String strInitArgs) throws Exception {
    m_servContext = context;
    // The context is stored before this check, so logging still works after a null init string is
    // rejected.
    if (null==strInitArgs) {
      throw new Exception("Invalid (null) initialization string");
    }
    // The init string is a web-application path, resolved to a file system path before loading.
    String strPropsName = m_servContext.getRealPath(strInitArgs);
    m_cProps = Globals.loadPropertiesFile(strPropsName);
    m_strUploadDirName = m_cProps.getProperty("UploadDirName");
    
    // Logs every loaded property once, at setup.
    Enumeration en = m_cProps.propertyNames();
    while (en.hasMoreElements()) {
      String strPropName = (String)en.nextElement();
      String strPropValue= m_cProps.getProperty(strPropName);
      m_servContext.log("UploadHander: " + strPropName + "=" + strPropValue);
    }
  }
}
