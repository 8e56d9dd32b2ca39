package com.telvefen.jsp.beans.regions;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Named content of a region: direct content is written as it is, other content is included.
 */
public class Section extends Content {

  private final String name;

  public Section(String name, String content, String direct) {
    super(content, direct);
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return "Section: " + name + " " + content;
  }

  public void render(PageContext pc) throws JspException {
    try {
      if (isDirect()) {
        pc.getOut().print(content);
      } else {
        pc.include(content);
      }
    } catch (Exception ex) {
      throw new JspException(ex.getMessage() + " " + content);
    }
  }
}
