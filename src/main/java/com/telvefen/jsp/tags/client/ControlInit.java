package com.telvefen.jsp.tags.client;

import com.telvefen.jsp.util.Globals;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletContext;

//-----------------------------------------------------------------------
// ensures that the client control info table is in the application scope:
public abstract class ControlInit {
	/**
	 * This static flag is shared by every tag in the JVM and has no locking, so two first requests
	 * at the same moment may both build the table.
	 */
	private static boolean sm_bInitialized = false;
	public static void init(ServletContext ctx) throws Throwable {
		if (!sm_bInitialized){
			// find the control dir:
			HashMap hm = new HashMap();
			// getRealPath returns null when the webapp is not unpacked to disk: the control files
			// are then listed and read through the context.
			String strPath = ctx.getRealPath(Globals.strControlsDirName);
			if (strPath == null){
				Iterator it = ctx.getResourcePaths("/WEB-INF/controls/").iterator();
				while (it.hasNext()){
					String fn = (String)it.next();
					int index = fn.indexOf(".properties");
					if (!fn.endsWith("/") && -1 != index){
						Properties ps = new Properties();
						InputStream is = ctx.getResourceAsStream(fn);
						try {
							ps.load(is);
							}
						finally {
							is.close();
							}
						hm.put(fn.substring(fn.lastIndexOf('/') + 1, index), ps);
						}
					}
				}
			else {
				File dControlDir = new File(strPath);
				if (!dControlDir.isDirectory())
					throw new Exception("Not a directory: " + strPath);
				// listFiles returns null if the directory cannot be read, which would throw in the
				// loop below.
				File[] afControls = dControlDir.listFiles();
				for (int i = 0; i < afControls.length; i++){
					if (!afControls[i].isDirectory()){
						String fn = afControls[i].getName();
						if (fn != null){
							// indexOf finds ".properties" anywhere in the name, so the control id is
							// the part before its first occurrence.
							int index = fn.indexOf(".properties");
							if (-1 != index){
								// get the control name:
								String controlId = fn.substring(0, index);
								// get properties for this file:
								Properties ps = Globals.loadPropertiesFile(afControls[i].getAbsolutePath());
								// add these properties to the table:
								hm.put(controlId, ps);
								}
							}
						}
					} // end control file search loop
				}
			// add the table to top of application store:
			ctx.setAttribute(Globals.strControlPropsName, hm);
			// flag that we're done:
			sm_bInitialized = true;
			} // end if not yet initialized
		}
	}
