/*
 * Keeps one stack of regions per request in a request-scope attribute, so nested page includes can
 * reach the enclosing region through static push, peek and pop.
 */
package com.telvefen.jsp.beans.regions;

import java.util.Stack;

import javax.servlet.jsp.PageContext;

public class RegionStack {

  public static Region pop(PageContext pc) {
    // pop and peek on an empty stack throw EmptyStackException, so each pop needs an earlier push.
    return (Region) getStack(pc).pop();
  }

  private RegionStack() {
  }

  public static Region peek(PageContext pc) {
    return (Region) getStack(pc).peek();
  }

  @SuppressWarnings("unchecked")
  public static void push(PageContext pc, Region region) {
    getStack(pc).push(region);
  }

  @SuppressWarnings("unchecked")
  public static Stack getStack(PageContext pc) {
    Stack s = (Stack) pc.getAttribute("com.telvefen.jsp.beans.regions.RegionStack", PageContext.REQUEST_SCOPE);
    // The stack is created and stored on first use.
    if (s == null)
    {
      s = new Stack();
      pc.setAttribute("com.telvefen.jsp.beans.regions.RegionStack", s, PageContext.REQUEST_SCOPE);
    }
    return s;
  }

}
