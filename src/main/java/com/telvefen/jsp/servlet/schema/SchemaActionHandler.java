/*
 * Base for the schema action handlers. The default serviceEx forwards to service without the
 * response. Handlers that need the response, like the share handlers setting a cookie, override
 * serviceEx, and the rest override service.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.User;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class SchemaActionHandler
{
    public boolean requiresUser()
    {
        return true;
    }
    
    public void serviceEx(ServletContext ctx,
                          HttpServletRequest req,
                          HttpServletResponse resp,
                          java.sql.Connection con,
                          User user) throws Throwable
    {
        // default implementation just calls service()
        service(ctx, req, con, user);
    }

    /**
     * Throws AbstractMethodError when neither service nor serviceEx is overridden, so the mistake
     * surfaces at the first call rather than at compile time.
     */
    public void service(ServletContext ctx,
                        HttpServletRequest req,
                        java.sql.Connection con,
                        User user) throws Throwable
    {
        // Subclasses must override this
        throw new AbstractMethodError("SchemaActionHandler.service wasn't overridden");
    }
}
