package com.telvefen.core;

import com.telvefen.api.JPxDirect;

import java.sql.Connection;

import javax.servlet.ServletContext;

// TODO skeleton, filled in next
public abstract class PxDirect implements JPxDirect {
	public static JPxDirect Create(ServletContext ctx, Connection con, String strLogLevels) {
		throw new UnsupportedOperationException();
	}
}
