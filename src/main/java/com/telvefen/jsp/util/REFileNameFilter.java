/*
 * Filters directory listings by matching each name against an Apache regexp pattern, then
 * accepting it only if its kind, directory or not, was enabled in the constructor; a bad pattern
 * makes the constructor throw RESyntaxException.
 */
package com.telvefen.jsp.util;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class REFileNameFilter implements FilenameFilter {
	private RE      m_RE;
	private boolean m_bMatchDirs;
	private boolean m_bMatchFiles;
	
	public REFileNameFilter(String strExpr, boolean bMatchDirs, boolean bMatchFiles) throws RESyntaxException {
		m_RE = new RE(strExpr);
		m_bMatchDirs = bMatchDirs;
		m_bMatchFiles = bMatchFiles;
	}
	
	/* (non-Javadoc)
	 * @see java.io.FilenameFilter#accept(File, String)
	 */
	public boolean accept(File dir, String name) {
		// The name must match before the file's type is checked, and anything that is not a
		// directory counts as a file.
		if (!m_RE.match(name)) return false;
		File file = new File(dir, name);
		if (file.isDirectory())
			return m_bMatchDirs;
		else
			return m_bMatchFiles;
	}

}
