/*
 * Declares the one entry point that book-editing handlers implement: each receives the servlet
 * context, request, response, session and an open connection, and may throw anything.
 */
package com.telvefen.jsp.servlet.book;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class BookEditHandler
{
    abstract public void service(
        ServletContext ctx, 
        HttpServletRequest req, 
        HttpServletResponse resp, 
        HttpSession session, 
        Connection con) throws Throwable;
}
