package com.telvefen.jsp.tags.schema;

import com.telvefen.jsp.beans.schema.Folder;
import com.telvefen.jsp.beans.schema.Image;

import java.sql.Connection;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *  Allows a user to iterate on all the images in a folder or by filter
*/

	

public class ImageEnumTag extends BodyTagSupport 
{ 
	///////////////////////////////////////// Fields

	String m_strFolder = null;
	String m_strFilter = null;
	Vector m_vImages;
	int m_index;

	///////////////////////////////////////// Methods
	/**
	 * Sets default folder which enum tag will get images for
	 *<dl>
	 *<dd>
	 @param folder String containing folder Id
	 *</dl>
	 */
	public void setFolder(String folder)	{
		// A folder id, looked up through Folder.getById. It is ignored whenever a filter is set.
		m_strFolder = folder;
	}
	/**
	 *  Releases enum tag fields back to garbage collector
	 */
	public void release()	{
		m_vImages = null;
		m_strFolder = null;
		m_strFilter = null;
	}
	//////////////////////////
	// Sets default filter with which enum tag will get images
	/**
	* sets caption filter with which enum tag will get images
	*<dl>
	*<dd>
	@param filter String containing filter
	*</dl>
	*/
	public void setFilter(String filter)	{
		m_strFilter = filter;
	}
	/**
	 *  <dl>
	 *	<dd>
	 *	If another image is left, it is set as the page attribute named by the tag id
	 *  and the body is evaluated again; otherwise the body content is written out
	 *	and the attribute is removed.
	 *  @return EVAL_BODY_AGAIN while images remain, SKIP_BODY otherwise
	 *	@throws JspException if the body content cannot be written
	 *	</dl>
	 */


	public int doAfterBody() throws JspException	{
		// Pre-increment, because doStartTag exposed index 0. This runs only after a non-empty list
		// was found, so m_vImages is not null here.
		if(++m_index < m_vImages.size()){
			this.pageContext.setAttribute(this.getId(), m_vImages.elementAt(m_index));
			return EVAL_BODY_AGAIN;
		}
		else
		{
			try{
				BodyContent bb = this.getBodyContent();
				bb.writeOut(getPreviousOut());
			}catch (Throwable x){
				throw new JspException(x.toString());
			}
			// Removed only after the body is written, so it stays set if writing fails.
			this.pageContext.removeAttribute(this.getId());
		}
		return SKIP_BODY;
	}
	
	/**
	 *  <dl>
	 *	<dd>
	 *	With a filter, the images of the current user of the enclosing &lt;schema:user&gt;
	 *	whose captions match the filter are used. Otherwise the images of the named folder,
	 *	or of the folder from the enclosing &lt;schema:forEachFolder&gt; or &lt;schema:folder&gt;, are used.
	 *	The first image is set as the page attribute named by the tag id.
	 *  @return EVAL_BODY_AGAIN if there are images, SKIP_BODY otherwise
	 *	@throws JspException if the required enclosing tags or the folder are missing, or loading fails
	 *	</dl>
	 */

	public int doStartTag() throws JspException	{
		// The filter takes precedence: when both attributes are given, the folder attribute is
		// ignored.
		if (m_strFilter != null){
			TransactionTag dbTag = (TransactionTag)TagSupport.findAncestorWithClass(this, TransactionTag.class);
			if(dbTag == null){
				throw new JspException("<schema:forEachImage> must be within the body of a <schema:transation> tag");
			}
			Connection conn = dbTag.getConnection();
			if(conn == null){
				throw new JspException("<schema:forEachImage> cannot get a database connection");
			}
			UserTag userTag = (UserTag)TagSupport.findAncestorWithClass(this, UserTag.class);
			if(userTag == null){
				throw new JspException("<schema:forEachImage> must be within the body of a <schema:user> tag");
			}	
			try{
				// The caption search is limited to the current user of the nearest enclosing user
				// tag.
				m_vImages = Image.getImagesByCaption(conn, userTag.getCurrentUser().getId(), m_strFilter);
			}catch(Throwable x){
				throw new JspException(x.getMessage());
			}	
		}
		else{
			Folder folder = null;
			if(m_strFolder != null){
				TransactionTag dbTag = (TransactionTag)TagSupport.findAncestorWithClass(this, TransactionTag.class);
				if(dbTag == null){
					throw new JspException("<schema:forEachImage> must be within the body of a <schema:transation> tag");
				}
				Connection conn = dbTag.getConnection();
				if(conn == null){
					throw new JspException("<schema:forEachImage> cannot get a database connection");
				}
				try{
					folder = Folder.getById(conn, m_strFolder);
				}catch(Throwable x){
					throw new JspException(x.getMessage());
				}	
			}
			else{
				// An enclosing forEachFolder is preferred over an enclosing folder tag, even when
				// the folder tag is nested closer.
				FolderEnumTag tag = (FolderEnumTag)TagSupport.findAncestorWithClass(this, FolderEnumTag.class);
				if(tag != null){
					folder = tag.getCurrentFolder();
				}else{
					FolderTag folderTag = (FolderTag)TagSupport.findAncestorWithClass(this, FolderTag.class);
					if(folderTag == null){
						throw new JspException("<schema:forEachImage> : Neither Folder nor Filter attribute supplied, no enclosing <schema:{forEach}Folder>");
					}
					folder = folderTag.getFolder();
				}	
			}
			// Catches a null folder from any of the three sources. The message shows null for
			// m_strFolder when the folder came from an enclosing tag.
			if(folder == null){
				throw new JspException("<schema:forEachImage> Could not find enclosing or named folder " + m_strFolder);
			}
			try{
				m_vImages = folder.getImages();
			}catch(Exception x){
				throw new JspException(x.getMessage());
			}	
		}
		//////////////////////////
		if(m_vImages == null || m_vImages.size() == 0){
			return SKIP_BODY;
		}	
		// Reset because a reused handler keeps the index from its previous use.
		m_index=0;
		this.pageContext.setAttribute(this.getId(),m_vImages.elementAt(m_index));
		return EVAL_BODY_AGAIN; 
	}
}
