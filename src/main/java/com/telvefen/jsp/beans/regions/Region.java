/*
 * Content whose string is a resource path that render includes into the page, carrying a
 * name-keyed table of sections that put fills and get reads back.
 */
package com.telvefen.jsp.beans.regions;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class Region extends Content {

  private Hashtable sections;

  public void put(Section section) {
    // A repeated name replaces the earlier section; a null name makes Hashtable throw
    // NullPointerException.
    sections.put(section.getName(), section);
  }

  public Section get(String strName) {
    return (Section) sections.get(strName);
  }

  public String toString() {
    String str = "Region: " + content + "<br/>";
    int indent = 4;
    // Each section goes on its own line after four non-breaking spaces; Hashtable gives no fixed
    // order, so the lines may appear in any order.
    for (Enumeration e = sections.elements(); e.hasMoreElements(); ) {
      Section section = (Section) e.nextElement();
      for (int i = 0; i < indent; i++) {
        str += "&nbsp;";
      }
      str += section.toString() + "<br/>";
    }
    return str;
  }

  public Region(String content) {
    this(content,null);
  }

  @SuppressWarnings("unchecked")
  public Region(String content, Hashtable hashtable) {
    super(content);

    // A null table leaves this empty one; otherwise a shallow clone is kept, so later put calls do
    // not change the caller's table.
    sections = new Hashtable();
    if (hashtable != null) {
      sections = (Hashtable) hashtable.clone();
    }
  }

  public void render(PageContext ctxt) throws JspException {
    try {
      ctxt.include(content);
    } catch (Exception ex) {
      // Any include failure becomes a JspException whose message is the original message followed
      // by the path.
      throw new JspException(ex.getMessage() + " " + content);
    }
  }

  public Hashtable getSections() {
    return sections;
  }
}
