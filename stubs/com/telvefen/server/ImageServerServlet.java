/*
 * Stand-in for the imaging engine's image server (/ImageServer.psp): serves
 * the picture whose URL is in the request attribute I (a URL under UserBaseUrl,
 * read from the same path under UserBaseDir) scaled to width x height (one of
 * them -1 keeps the aspect, both -1 the picture's size) in the format Fmt
 * (JPEG, PNG, GIF, BMP), padded with colour Pad. For Cmd=GetRenderedImageInfo
 * it answers that size as <ImageInfo><PixelWidth/><PixelHeight/></ImageInfo>.
 */
package com.telvefen.server;

import com.telvefen.api.JPxDirect;
import com.telvefen.core.PxDirect;
import com.telvefen.jsp.servlet.EditServletBase;
import com.telvefen.jsp.util.Globals;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageServerServlet extends HttpServlet {
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			String strFmt = req.getParameter("Fmt");
			JPxDirect.RenderedImage ri = PxDirect.scale(PxDirect.userImage(getServletContext(), (String) req.getAttribute("I")),
					intParam(req, "width"), intParam(req, "height"), strFmt, Globals.getColor(req.getParameter("Pad")));
			if ("GetRenderedImageInfo".equals(req.getParameter("Cmd"))) {
				resp.setContentType("text/xml");
				resp.getWriter().write("<ImageInfo><PixelWidth>" + ri.iWidth + "</PixelWidth><PixelHeight>" + ri.iHeight + "</PixelHeight></ImageInfo>");
				return;
			}
			resp.setContentType(EditServletBase.getContentType(getServletContext(), strFmt == null ? "JPEG" : strFmt));
			resp.getOutputStream().write(ri.abyImageData);
		}
		catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private static int intParam(HttpServletRequest req, String strName) {
		String str = req.getParameter(strName);
		return str == null ? -1 : Integer.parseInt(str);
	}
}
