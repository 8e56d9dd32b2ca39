/*
 * Stand-in for the imaging engine's upload server: it receives pictures sent
 * in a multipart POST (fields UserId, PartnerData, optional RedirectURL, and
 * the files) and hands them to the upload handler plug-in named by the init
 * params HandlerClass and HandlerInitArgs (JPxUploadHandler3). The answer is
 * the status page the handler returns from EndHtmlUploadEx.
 */
package com.telvefen.server;

import com.telvefen.api.JPxUploadHandler;
import com.telvefen.api.JPxUploadHandler3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class UploadServlet extends HttpServlet {
	private JPxUploadHandler3 m_cHandler;

	public void init() throws ServletException {
		try {
			m_cHandler = (JPxUploadHandler3) Class.forName(getInitParameter("HandlerClass")).newInstance();
			m_cHandler.setContext(getServletContext(), getInitParameter("HandlerInitArgs"));
			new File(m_cHandler.GetUploadDirName()).mkdirs();
		}
		catch (Exception e) {
			throw new ServletException("Cannot set up the upload handler", e);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			String strUserId = req.getParameter("UserId");
			String strPartnerData = req.getParameter("PartnerData");
			if (strUserId == null || !m_cHandler.IsValidUserId(strUserId, strPartnerData)) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid user");
				return;
			}
			long lUploadId = m_cHandler.GetUploadId(strUserId, strPartnerData);
			Vector vStatus = new Vector();
			for (Iterator it = req.getParts().iterator(); it.hasNext();) {
				Part part = (Part) it.next();
				if (part.getSubmittedFileName() == null) continue;
				String strName = m_cHandler.GetUploadFileName(lUploadId, vStatus.size(), strPartnerData);
				InputStream is = part.getInputStream();
				try {
					Files.copy(is, new File(m_cHandler.GetUploadDirName(), strName).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				finally { is.close(); }
				JPxUploadHandler.HtmlUploadStatus status = new JPxUploadHandler.HtmlUploadStatus();
				status.m_strUsersFileName = part.getSubmittedFileName();
				status.m_lFileSize = part.getSize();
				status.m_strResult = m_cHandler.HandleFileEx(strName, status.m_lFileSize, strUserId, status.m_strUsersFileName,
					lUploadId, vStatus.size(), strPartnerData);
				vStatus.addElement(status);
			}
			JPxUploadHandler.HtmlUploadStatus[] aStatus = new JPxUploadHandler.HtmlUploadStatus[vStatus.size()];
			vStatus.copyInto(aStatus);
			String strPage = m_cHandler.EndHtmlUploadEx(strUserId, aStatus.length, aStatus, req.getParameter("RedirectURL"), strPartnerData, req);
			resp.setContentType("text/html; charset=UTF-8");
			resp.getWriter().write(strPage);
		}
		catch (Exception e) {
			throw new ServletException("Upload failed", e);
		}
	}
}
