/*
 * Stand-in for the upload server's plug-in interface (com.telvefen.api): the
 * upload server loads a handler class, calls setContext with its init args, and
 * hands each received file to it.
 */
package com.telvefen.api;

import java.util.Properties;

import javax.servlet.ServletContext;

public interface JPxUploadHandler {
	/** The outcome of one uploaded file, as the upload server reports it. */
	public static class HtmlUploadStatus {
		public String	m_strUsersFileName;
		public long		m_lFileSize;
		public String	m_strResult;
	}

	public void setContext(ServletContext context, String strInitArgs) throws Exception;
	public Properties GetUploadProperties() throws Exception;
	public boolean IsValidUserId(String strUserId, String strPartnerData) throws Exception;
	public long GetUploadId(String strUserId, String strPartnerData) throws Exception;
	public String GetUploadDirName();
	public String GetUploadFileName(long lUploadId, int iFileNo, String strPartnerData) throws Exception;
	public int HandleFile(String strUploadFileName, long lFileSize, String strUserName, String strUsersFileName,
			long lUploadId, int iFileNo, String strPartnerData) throws Exception;
	public String EndHtmlUpload(String strUserName, int numFiles, HtmlUploadStatus[] vUploadStatus,
			String strRedirectURL, String strPartnerData) throws Exception;
}
