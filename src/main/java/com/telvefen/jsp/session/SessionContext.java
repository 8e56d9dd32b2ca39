package com.telvefen.jsp.session;

import com.telvefen.jsp.beans.schema.User;

//---------------------------------------------------------------------------
// passed around the db and in session, useful shorthand for session context:
public class SessionContext {
	/**
	 * The user's id and name are copied when the context is built, so later changes to the User
	 * are not seen here.
	 */
	public String UID;
	public String userName;
	public SessionContext(User user){
		UID = user.getId();
		userName = user.getUserName();
		}
	}
