/*
 * Dispatches a schema update command to a handler class chosen at run time, then sends the browser
 * on. The Cmd parameter names the handler: Cmd=Foo loads
 * com.telvefen.jsp.servlet.schema.FooHandler, which must implement SchemaActionHandler. The
 * handler runs on a fresh connection inside one transaction and gets the session's User if one
 * resolves; the transaction is committed on success and rolled back on any throwable. Unless the
 * response is already committed, the request is then forwarded to Forward-To or redirected to a
 * local Referer. Any failure is stored in the session and the browser is sent to the error page.
 */
package com.telvefen.jsp.servlet;

import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.servlet.schema.SchemaActionHandler;
import com.telvefen.jsp.session.SessionContext;
import com.telvefen.jsp.util.Globals;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class SchemaActionServlet extends EditServletBase
{
	public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException 
	{
	    HttpSession session = req.getSession();
	    
	    try
		{
	        String strCmd = req.getParameter("Cmd");
	        if (strCmd == null) throw new Exception("Cmd parameter not specified");
	        // Forward-To is checked before any class loading or connection, so a path that
	        // GuestAccessServlet.isPublicPath rejects stops the request early; the same value is
	        // used later for the forward.
	        if (req.getParameter("Forward-To") != null && !GuestAccessServlet.isPublicPath(req.getParameter("Forward-To")))
	            throw new Exception("Invalid Forward-To: " + req.getParameter("Forward-To"));
	        
	        long ticks = System.currentTimeMillis();

	        m_ctx.log("SchemaActionServlet: "+HttpUtils.getRequestURL(req)+"?Cmd="+strCmd);

	        String strHandler = "com.telvefen.jsp.servlet.schema."+strCmd+"Handler";
	        // Class.forName throws ClassNotFoundException for an unknown command, which ends in
	        // the outer catch like any other error; the check below rejects classes that exist but
	        // are not handlers.
	        Class cHandler = Class.forName(strHandler);
	        if (!SchemaActionHandler.class.isAssignableFrom(cHandler))
	        {
	            m_ctx.log("SchemaActionServlet: didn't find class: "+strHandler);
	            throw new Exception("No handler for requested update: "+strCmd);
	        }
	        
	        Connection con = m_DBCF.getNewConnection();
	        try
	        {
	            // Turning auto-commit off makes everything the handler writes a single
	            // transaction, committed or rolled back below.
	            con.setAutoCommit(false);
	            
	            // try to detect the current user
	            String strUserId = null;
	            
	            SessionContext sc = (SessionContext) session.getAttribute(Globals.strUserContextPropName);
	            if (sc != null) strUserId = sc.UID;
	            
	            User user = null;
	            if (strUserId != null)
	            {
	                user = User.getById(con, strUserId);
	            }

	            SchemaActionHandler handler = (SchemaActionHandler) cHandler.newInstance();
	            // A handler that needs a user is not run when no session user resolves; the
	            // browser is redirected to login instead, and the commit that follows has no
	            // handler writes to apply.
	            if (handler.requiresUser() && user == null)
	            {
	                resp.sendRedirect(Globals.strLoginPage);
	            }
	            else
	            {
	                handler.serviceEx(m_ctx, req, resp, con, user);
	            }
	
	            con.commit();
	        }
	        catch (Throwable e)
	        {
	            // Rolling back before rethrowing keeps partial handler writes out of the database;
	            // the rethrow reaches the outer catch, and finally closes the connection on both
	            // paths.
	            con.rollback();
	            throw e;
	        }
	        finally
	        {
	            con.close();
	        }

	        String strForward = req.getParameter("Forward-To");
	        if (resp.isCommitted())
	        {
	            // answered already: the redirect to the login page
	        }
	        else if (strForward != null)
	        {
	            RequestDispatcher rd = m_ctx.getRequestDispatcher("/"+strForward);
	            rd.forward(req, resp);
	        }
	        else
	        {
		        // The destination is sought first in a request attribute, then in the Referer
		        // parameter, then in the Referer header; if getLocalUrl yields null, no redirect
		        // is sent.
		        String strDest = (String) req.getAttribute("Referer");
		        if (strDest == null) strDest = req.getParameter("Referer");
		        if (strDest == null) strDest = req.getHeader("Referer");
		        strDest = getLocalUrl(req, strDest);
		        if (strDest != null) resp.sendRedirect(strDest);
	        }
	        
	        // Elapsed time is logged only when nothing was thrown.
	        m_ctx.log("SchemaActionServlet: elapsed time "+(System.currentTimeMillis()-ticks)+"ms.");
		}
	    catch (Throwable e)
		{
		    m_ctx.log("SchemaActionServlet Error", e);
		    // The throwable is kept in the session under this name so that it outlives the
		    // redirect to the error page.
		    session.setAttribute(Globals.strErrorObjectPropName, e);
		    resp.sendRedirect(Globals.strErrorPage);
		}
	}
}
