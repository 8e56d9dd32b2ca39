/*
 * Abstract base for a piece of page content that keeps a content string and a "direct" flag held
 * as text; each subclass supplies render to write itself into a JSP page context.
 */
package com.telvefen.jsp.beans.regions;

import java.io.Serializable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public abstract class Content implements Serializable {

  protected final String content;
  protected final String direct;

  public String getDirect() {
    return direct;
  }

  public String getContent() {
    return content;
  }

  public String toString() {
    return "Content: " + content;
  }

  /**
   * Without an explicit flag, direct is the text "false", so isDirect gives false.
   */
  public Content(String content) {
    this(content,"false");
  }

  public Content(String content, String direct) {
    this.content = content;
    this.direct = direct;
  }

  /**
   * Only the text "true", in any letter case, gives true; null or any other string gives false.
   */
  public boolean isDirect() {
    return Boolean.valueOf(direct);
  }

  abstract void render(PageContext pc) throws JspException;

}
