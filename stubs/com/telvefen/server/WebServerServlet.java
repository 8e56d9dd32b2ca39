/*
 * Stand-in for the imaging engine's web server (/WebServer.psp), to which
 * BookEditServlet forwards the commands it has no handler for. The engine's
 * commands are not here: it answers 404 naming the command.
 */
package com.telvefen.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebServerServlet extends HttpServlet {
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
		resp.setContentType("text/plain");
		resp.getWriter().print("No handler for command " + req.getParameter("Cmd"));
	}
}
