package com.telvefen.jsp.tags.client;

import com.telvefen.jsp.util.Globals;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

//--------------------------------------------------------------------------
// implements <client:control> tag
public class ControlTag extends BodyTagSupport {
	/**
	 * The control type also picks the "has<type>" entry in the client caps and the properties file
	 * from ControlInit.
	 */
	String m_strType = null;
	String m_strBorder = "0";
	String m_strWidth = "100";
	String m_strHeight = "100";
	String m_strStyle = null;
	String m_strAlign = null;
	String m_strClass = null;
	/**
	 * This flag is set in haveControl, which must run before emitControl chooses between IE and
	 * other browsers.
	 */
	boolean m_bIE = false;
	// handle css style name:
	public void setClass(String value){
		m_strClass = value;
		}
	/**
	* @see javax.servlet.jsp.tagext.Tag#release
	*/
	public void release() {
		// dump development shared properties:
		m_strBorder = "0";
		// Width and height are not reset, so a pooled tag instance can keep the values from its
		// last use.
		m_strStyle = null;
		m_strAlign = null;
		m_strClass = null;
		m_strType = null;
		}
	// handle css style:
	public void setStyle(String value){
		m_strStyle = value;
		}
	// handle border:
	public void setBorder(String value){
		m_strBorder = value;
		}
	// handle align:
	public void setAlign(String value){
		m_strAlign = value;
		}
	// determine if the control requested is available, and return that:
	boolean haveControl() throws JspException {
		// findAttribute searches page, request, session and then application scope.
		Properties caps = (Properties)pageContext.findAttribute("com.telvefen.jsp.client-caps");
		if (caps == null)
			throw new JspException("<client:control> : No client Capabilities stashed in session scope!");
		Object obj;
		obj = caps.get("isIE");
		// Only the exact string "true" counts as IE.
		m_bIE = (obj != null) && obj.toString().equals("true"); 
		// get capabilities entry for this control:
		obj = caps.get(new StringBuffer().append("has").append(m_strType).toString());
		// A missing caps entry is an error. An entry with any value other than "1" only falls back
		// to the HTML body.
		if (obj == null)
			throw new JspException("<client:control> : Invalid control type: " + m_strType);
		// if overridden by ForceHtml, go low-end:
		String strForce = pageContext.getRequest().getParameter("ForceHtml");
		// ForceHtml "1" sends the plain HTML body even when the client supports the control.
		if (strForce != null && strForce.equals("1"))
			return false;
		String value = (String)obj;
		return value.equals("1");
		}
	/**
	* @see javax.servlet.jsp.tagext.BodyTag#doAfterBody
	*/
	public int doAfterBody() throws JspException {
		try {
			// if we have it, emit the control;
			if (haveControl()){
				// The output goes to the enclosing writer, and the buffered body is thrown away
				// when the control is emitted.
				emitControl(getPreviousOut());
				}
			// else emit contained HTML:
			else {
				// The body is written only in the fallback case, so it serves as the HTML shown
				// when the control is missing.
				getBodyContent().writeOut(getPreviousOut());
				}
			} // end try block
		catch (Throwable x){
			// Only the message text of the failure is kept, and the original stack trace is lost.
			throw new JspException(x.toString());
			}
		// return just like an include would:
		return (SKIP_BODY);
		}
	// emit the actual intro tag for the control:
	void emitControl(Writer writer) throws IOException {
		// look for the control:
		HashMap hm;
		// ControlInit stores this table in application scope. An unknown type means ps is null and
		// the lookups below throw.
		hm = (HashMap)pageContext
				.findAttribute(Globals.strControlPropsName);
		Properties ps;
		ps = (Properties)hm.get(m_strType);
		if (m_bIE){
			// build the outrider:
			writer.write(new StringBuffer()
				.append("<object classid=\"clsid:").append(ps.getProperty("CLSID"))
				.append("\" \r\n")
				.append("id=\"").append(getId())
				.append("\" name=\"").append(getId())
				.append("\" \r\n")
				.append("width=\"").append(m_strWidth)
				.append("\" height=\"").append(m_strHeight)
				.append("\" \r\n").toString());
			// add style:
			if (m_strStyle != null)
				writer.write(new StringBuffer()
				.append("style=\"").append(m_strStyle)
				.append("\" \r\n").toString());
			// add align:
			if (m_strAlign != null)
				writer.write(new StringBuffer()
				.append("align=\"").append(m_strAlign)
				.append("\" \r\n").toString());
			// add class name:
			if (m_strClass != null)
				writer.write(new StringBuffer()
				.append("class=\"").append(m_strClass).append("\"").toString());
			// finish the outrider:
			writer.write(new StringBuffer()
				.append(">\r\n")	
				.append("  <param name=\"_Version\" value=\"65536\">\r\n")
				.append("<param name=\"_ExtentX\" value=\"18124\">\r\n")
				.append("<param name=\"_ExtentY\" value=\"7911\">\r\n")
				.append("<param name=\"_StockProps\" value=\"0\">\r\n")
				.append("<embed width=\"").append(m_strWidth)
				.append("\" height=\"").append(m_strHeight)
				.append("\" \r\n").append("  border=\"")
				.append(m_strBorder)
				.append("\" _version=\"65536\" _extentx=\"3750\" _extenty=\"3750\" \r\n")
				.toString());
			// add align:
			if (m_strAlign != null)
				writer.write(new StringBuffer()
				.append("align=\"").append(m_strAlign)
				.append("\" ").toString());
			// finish the inner part:
			writer.write("  _stockprops=\"0\" src=\"65536\"></embed> </object>");
			} // end IE block
		else {
			// do Netscape:
			writer.write(new StringBuffer()
				.append("<EMBED id=\"").append(getId())
				.append("\" name=\"").append(getId())
				.append("\" type=\"").append(ps.getProperty("MimeType"))
				.append("\" ").append("src=\"")
				.append(ps.getProperty("NetscapeSrc"))
				.append("\" width=\"").append(m_strWidth)
				.append("\" height=\"").append(m_strHeight)
				.append("\" ").toString());
			// Any align value gives align="bottom" here, and the value itself is not used.
			if (m_strAlign != null)
				writer.write(" align=\"bottom\"");
			// finish the tag:
			writer.write(">");
			} // end non IE block
		}
	public void setType(String type){
		m_strType = type;
		}
	public void setHeight(String value){
		m_strHeight = value;
		}
	public void setWidth(String value){
		m_strWidth = value;
		}
	// override doStartTag to ensure control properties:
	public int doStartTag() throws JspException {
		try {
			// ensure control properties:
			ControlInit.init(pageContext.getServletContext());
			} // end start tag try block
		catch (Throwable e){
			// ControlInit must run before body processing, because emitControl reads the table it
			// stores.
			throw new JspException("Unable to initialize control support: " + e.toString());
			}
		// proceed with normal start
		return super.doStartTag();
		}
	} // end control tag
