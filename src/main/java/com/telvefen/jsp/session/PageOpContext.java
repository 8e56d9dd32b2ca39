package com.telvefen.jsp.session;

import com.telvefen.api.JPxDirect;
import com.telvefen.api.JPxPrintPageParser;
import com.telvefen.core.PxEscStrUtils;
import com.telvefen.core.PxPrintPageParser;
import com.telvefen.jsp.beans.schema.BookPage;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;

//----------------------------------------------------------------------------
// keeps context for a particular print page op from the client:
public class PageOpContext {
	/**
	 * The page is stored by id only, so updatePage fetches a fresh copy before writing to it.
	 */
	public String m_strBookPageId;
	public JPxPrintPageParser m_ppp;
	//------------------------------------------------------------------------
	// write the parser's layout back to the page and clear its print cache:
	public void updatePage(Connection con, JPxDirect pxd, SessionContext sctx) throws Exception {
		// The page is read again here, so the write starts from the row as it is stored now.
		BookPage page = BookPage.getById(con, m_strBookPageId);
		page.setLayoutXml(m_ppp.GetXML());
		page.setLayoutId(m_ppp.GetLayoutId());
		// Passing a null session context is allowed, and the update is then done with a null user
		// id.
		page.update(sctx == null ? null : sctx.UID);
		// The print cache is cleared only after the update, so nothing is rebuilt from the old
		// layout.
		pxd.ClearPrintPageCache(page.getId());
		}
	//------------------------------------------------------------------------
	// init for a new page op:
	public PageOpContext(JPxDirect pxd, BookPage page) throws Throwable {
		// grab the page id:
		m_strBookPageId = page.getId();
		// init to this page:
		m_ppp = PxPrintPageParser.Create();
		// The parser holds the page layout from here on, and updatePage saves whatever this parser
		// produces.
		m_ppp.Initialize(page.getLayoutXml());
		}
	//------------------------------------------------------------------------
	// get page info string for a book operation:
	public String getPageInfoString() throws Exception{
		// The format is id,width,height,frameCount followed by each frame's base fields, e.g.
		// "p1,600,400,2,<frame0>,<frame1>".
		String strPageInfo;
		// get base info first:
		strPageInfo = new StringBuffer()
			.append(m_strBookPageId)
			.append(",").append(Integer.toString(m_ppp.GetPageWidth()))
			.append(",").append(Integer.toString(m_ppp.GetPageHeight()))
			.append(",").append(Integer.toString(m_ppp.GetFrameCount()))
			.toString();
		// loop on frames:
		for (int i = 0; i < m_ppp.GetFrameCount(); i++){
			// add base frame info:
			strPageInfo = new StringBuffer()
							.append(strPageInfo)
							.append(",")
							.append(getFrameBaseString(i)).toString();
			}
		// return:
		return strPageInfo;
		}
	//------------------------------------------------------------------------
	// get base string for a frame, suitable for use in full page info string: 
	public String getFrameBaseString(int iFrame) throws Exception {
		// Each frame gives exactly eight comma separated integers: type, left, top, right, bottom,
		// moveable, resizeable and fixed aspect.
		String strFrameBase;
		// get the frame info:
		JPxPrintPageParser.PxFrameInfo fi;
		fi = m_ppp.GetFrameInfo(iFrame);
		// build the base string:
		strFrameBase = new StringBuffer()
			.append(Integer.toString(fi.m_iFrameType))
			.append(",").append(Integer.toString(fi.m_iLeft))
			.append(",").append(Integer.toString(fi.m_iTop))
			.append(",").append(Integer.toString(fi.m_iRight))
			.append(",").append(Integer.toString(fi.m_iBottom))
			.append(",").append(Integer.toString(fi.m_iMoveable))
			.append(",").append(Integer.toString(fi.m_iResizeable))
			.append(",").append(Integer.toString(fi.m_iFixedAspect)).toString();
		// return:
		return strFrameBase;
		}
	//------------------------------------------------------------------------
	// get info string for a frame:
	public String getFrameInfoString(int iFrame) throws Exception {
		String strFrameInfo;
		// get the frame info:
		JPxPrintPageParser.PxFrameInfo fi;
		fi = m_ppp.GetFrameInfo(iFrame);
		// The string starts with the frame index. Frames that are neither text nor image frames
		// return just this index.
		strFrameInfo = Integer.toString(iFrame);
		// add type specific data:
		if (fi instanceof JPxPrintPageParser.PxTextFrameInfo){
			JPxPrintPageParser.PxTextFrameInfo tfi;
			tfi = (JPxPrintPageParser.PxTextFrameInfo) fi;
			// The text field is escaped like the other string fields, so a comma inside the text
			// is not taken for a field separator.
			strFrameInfo = new StringBuffer()
				.append(strFrameInfo)
				.append(",").append("T")
				.append(",").append(PxEscStrUtils.escape(tfi.m_strText))
				.append(",").append(Integer.toString(tfi.m_iJustification))
				.append(",").append(PxEscStrUtils.escape(tfi.m_strBorderType))
				.append(",").append(Integer.toString(tfi.m_iBorderLeft))
				.append(",").append(Integer.toString(tfi.m_iBorderTop))
				.append(",").append(Integer.toString(tfi.m_iBorderRight))
				.append(",").append(Integer.toString(tfi.m_iBorderBottom))
				.append(",").append(PxEscStrUtils.escape(tfi.m_strFontName))
				.append(",").append(Integer.toString(tfi.m_iPointSize))
				.append(",").append(Integer.toString(tfi.m_iBoldStyle))
				.append(",").append(Integer.toString(tfi.m_iItalicStyle))
				.append(",").append(Integer.toString(tfi.m_iUnderlineStyle))
				.append(",").append(Integer.toString(tfi.m_iStrikeoutStyle))
				.append(",").append(Globals.getColorString(tfi.m_cTextColor))
				.append(",").append(PxEscStrUtils.escape(tfi.m_strClipArtRef))
				.append(",").append(Integer.toString(tfi.m_iRelatedImageFrame))
				.toString();
			} // end text frame info block
		else if (fi instanceof JPxPrintPageParser.PxImageFrameInfo){
			JPxPrintPageParser.PxImageFrameInfo ifi;
			ifi = (JPxPrintPageParser.PxImageFrameInfo) fi;
			// The border count comes last, so a reader knows how many width, opacity and colour
			// triples follow.
			strFrameInfo = new StringBuffer()
				.append(strFrameInfo)
				.append(",").append("I")
				.append(",").append(PxEscStrUtils.escape(ifi.m_strStyle))
				.append(",").append(PxEscStrUtils.escape(ifi.m_strImageRef))
				.append(",").append(PxEscStrUtils.escape(ifi.m_strEdgeRef))
				.append(",").append(Integer.toString(ifi.m_iFeather))
				.append(",").append(Integer.toString(ifi.m_iRotate))
				.append(",").append(Integer.toString(ifi.m_iFill))
				.append(",").append(Integer.toString(ifi.m_iScale))
				.append(",").append(Integer.toString(ifi.m_iDx))
				.append(",").append(Integer.toString(ifi.m_iDy))
				.append(",").append(Integer.toString(ifi.m_iRelatedTextFrame))
				.append(",").append(Integer.toString(ifi.m_vBorders.size()))
				.toString();
			// add the line borders, if defined:
			for (int i = 0; i < ifi.m_vBorders.size(); i++){
				JPxPrintPageParser.PxLineBorder lb;
				lb = (JPxPrintPageParser.PxLineBorder) ifi.m_vBorders.elementAt(i);
				strFrameInfo = new StringBuffer()
					.append(strFrameInfo)
					.append(",").append(Integer.toString(lb.m_width))
					.append(",").append(Integer.toString(lb.m_opacity))
					.append(",").append(Globals.getColorString(lb.m_color))
					.toString();
				} // end line border block
			} // end image frame info block
		// return:
		return strFrameInfo;
		}
	} // end PageOpContext
