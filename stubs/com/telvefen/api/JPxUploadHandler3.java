/*
 * Stand-in for the upload server's third plug-in interface (com.telvefen.api):
 * adds the calls that return the picture's URL and that see the request.
 */
package com.telvefen.api;

import javax.servlet.http.HttpServletRequest;

public interface JPxUploadHandler3 extends JPxUploadHandler {
	public String HandleFileEx(String strUploadFileName, long lFileSize, String strUserName, String strUsersFileName,
			long lUploadId, int iFileNo, String strPartnerData) throws Exception;
	public String EndHtmlUploadEx(String strUserName, int numFiles, HtmlUploadStatus[] vUploadStatus,
			String strRedirectURL, String strPartnerData, HttpServletRequest req) throws Exception;
}
