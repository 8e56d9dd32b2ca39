/*
 * Stand-in for the imaging engine's image server (/ImageServer.psp): serves
 * the picture whose URL is in the request attribute I (a URL under UserBaseUrl,
 * read from the same path under UserBaseDir) scaled to width x height (one of
 * them -1 keeps the aspect, both -1 the picture's size) in the format Fmt
 * (JPEG, PNG, GIF, BMP), padded with colour Pad. For Cmd=GetRenderedImageInfo
 * it answers that size as <ImageInfo><PixelWidth/><PixelHeight/></ImageInfo>.
 */
package com.telvefen.server;

import com.telvefen.jsp.util.Globals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageServerServlet extends HttpServlet {
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String strUrl = (String) req.getAttribute("I");
		String strBase = getServletContext().getInitParameter("com.telvefen.jsp.UserBaseUrl");
		if (strUrl == null || !strUrl.startsWith(strBase)) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		BufferedImage img = ImageIO.read(new File(getServletContext().getInitParameter("com.telvefen.jsp.UserBaseDir"), strUrl.substring(strBase.length())));
		if (img == null) throw new ServletException("Cannot decode " + strUrl);
		int iWidth = intParam(req, "width"), iHeight = intParam(req, "height");
		if (iWidth <= 0 && iHeight <= 0) {
			iWidth = img.getWidth();
			iHeight = img.getHeight();
		}
		if (iWidth <= 0) iWidth = Math.max(1, (int) Math.round(img.getWidth() * (double) iHeight / img.getHeight()));
		if (iHeight <= 0) iHeight = Math.max(1, (int) Math.round(img.getHeight() * (double) iWidth / img.getWidth()));
		if ("GetRenderedImageInfo".equals(req.getParameter("Cmd"))) {
			resp.setContentType("text/xml");
			resp.getWriter().write("<ImageInfo><PixelWidth>" + iWidth + "</PixelWidth><PixelHeight>" + iHeight + "</PixelHeight></ImageInfo>");
			return;
		}
		String strFmt = req.getParameter("Fmt") == null ? "jpeg" : req.getParameter("Fmt").toLowerCase();
		if (!strFmt.matches("png|gif|bmp")) strFmt = "jpeg";
		BufferedImage out = new BufferedImage(iWidth, iHeight, strFmt.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setColor(req.getParameter("Pad") != null ? Globals.getColor(req.getParameter("Pad")) : Color.white);
		g.fillRect(0, 0, iWidth, iHeight);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, iWidth, iHeight, null);
		g.dispose();
		resp.setContentType(getServletContext().getMimeType("x." + strFmt));
		ImageIO.write(out, strFmt, resp.getOutputStream());
	}

	private static int intParam(HttpServletRequest req, String strName) {
		String str = req.getParameter(strName);
		return str == null ? -1 : Integer.parseInt(str);
	}
}
