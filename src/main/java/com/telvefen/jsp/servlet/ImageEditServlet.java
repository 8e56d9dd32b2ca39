/*
 * A servlet that runs image-editing commands chosen by the Cmd request parameter, with service
 * dispatching to one of five private handlers. Each handler opens its own database connection from
 * m_DBCF and closes it in a finally block. Edits arrive as a compact journal string, which
 * expandJournal turns into XML and UpdateSessionJournal stores against the SID edit session.
 * Rendering and saving then work from that stored journal by session ID. Access to a stored image
 * is granted to the folder's owner or to a session whose FID attribute names the folder, and any
 * thrown error ends in the error-page redirect inside service.
 */
package com.telvefen.jsp.servlet;

import com.telvefen.api.JPxDirect;
import com.telvefen.core.PxDirect;
import com.telvefen.jsp.beans.schema.Folder;
import com.telvefen.jsp.beans.schema.Image;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.util.Globals;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * m_DBCF, m_ctx, getIntParameter, getUser, getLocalUrl and getContentType are not declared here
 * and come from EditServletBase or its ancestors; no per-request state is kept in fields of this
 * class.
 */
public class ImageEditServlet extends EditServletBase {

  /**
   * Render an edited version of the specified source image
   * after applying all journal actions specified in the compact
   * journal string.
   */
  private void getEditedImage( ServletContext ctx, HttpServletRequest req, HttpServletResponse resp) throws java.lang.Throwable {
    ctx.log( "ImageEdit: " + req.getQueryString());
    // Jnl and SID are both required; a missing one throws here, and service turns that into the
    // error-page redirect.
    String strJnl = req.getParameter( "Jnl"/*URL*/);
    if( null == strJnl) 
      throw new Exception( "Jnl not specified");
    String strSessionId = req.getParameter( "SID"/*URL*/);
    if( null == strSessionId) 
      throw new Exception( "SID not specified");
    int iWidth = getIntParameter( req, "width"/*URL*/);
    int iHeight = getIntParameter( req, "height"/*URL*/);
    // cPadColor stays null unless Pad is given, and it is passed to the renderer either way.
    Color cPadColor = null;
    String strPad = req.getParameter( "Pad"/*URL*/);
    if( null != strPad) 
      cPadColor = Globals.getColor( strPad);

    String strFmt = req.getParameter( "Fmt"/*URL*/);
    // Without Fmt the format is JPEG, and without Q the quality passed on is 0.
    if( null == strFmt) 
      strFmt = "JPEG";
    int iQuality = 0;
    if( null != req.getParameter( "Q"/*URL*/)) 
      iQuality = getIntParameter( req, "Q"/*URL*/);
    String strCI = req.getParameter( "CI"/*URL*/);

    Connection con = m_DBCF.getNewConnection();
    try {
      // The journal update is committed on its own before rendering starts, so the stored journal
      // persists even if the render below fails.
      con.setAutoCommit( false);
      JPxDirect pxd = PxDirect.Create( ctx, con, null /*pUserBean*/);
      String strXml = expandJournal( strJnl);
      ctx.log( "ImageEdit: XML journal=" + strXml );
      pxd.UpdateSessionJournal( strSessionId, strXml);
      con.commit();
      // Only abyImageData, iWidth and iHeight of the result are used: the bytes become the body
      // and the dimensions go into the cookie.
      JPxDirect.RenderedImage ri = pxd.RenderSessionByIDEx( strSessionId, iWidth, iHeight, strFmt, iQuality, cPadColor, true /*iRotate*/, strCI);
      
      byte []abyImage = ri.abyImageData;
      // The cookie value joins the rendered dimensions with a bar, so a 640 by 480 result gives
      // "640|480".
      Cookie cookie = new Cookie( "PxImageSize", ""+ri.iWidth + "|" + ri.iHeight);
      resp.addCookie( cookie);
      // The content type follows the requested format. The Expires header after it is set
      // 86400*1000l*365 = 31,536,000,000 ms ahead; the long literal keeps that product from
      // overflowing the int limit of 2,147,483,647.
      resp.setContentType( getContentType( ctx, strFmt));
      /* One year cache */
      resp.addDateHeader( "Expires", System.currentTimeMillis() + 86400*1000l*365);
    


      // The whole image is written in one call after all headers and the cookie are set, because
      // headers cannot be added once the body starts.
      resp.getOutputStream().write( abyImage);
    }
    finally {
      con.close();
    }
  }

  /**
   * Convert a fraction string to a percent.
   */
  private static int getPercent( String strFraction) {
    // Float.parseFloat throws NumberFormatException on non-numeric text, which aborts the whole
    // journal expansion.
    float f = Float.parseFloat( strFraction);
    // Adding 0.5 before the int cast rounds non-negative values to the nearest percent: "0.25"
    // gives 25.5, then 25; "0.126" gives 13.1, then 13.
    return ((int)(f*100.0 + 0.5));
  }
  /**
   * Store the contents of the Jnl parameter as the 
   * current journal for this editing session.
   */
  private void setSessionJournal( ServletContext ctx, HttpServletRequest req, HttpServletResponse resp) throws java.lang.Throwable {
    ctx.log( "ImageEdit: " + req.getQueryString());
    String strJnl = req.getParameter( "Jnl"/*URL*/);
    if( null == strJnl) throw new Exception( "Jnl not specified");
    String strSessionId = req.getParameter( "SID"/*URL*/);
    if( null == strSessionId) throw new Exception( "SID not specified");

    Connection con = m_DBCF.getNewConnection();
    try {
      con.setAutoCommit( false);
      JPxDirect pxd = PxDirect.Create( ctx, con, null);
      String strXml = expandJournal( strJnl);
      ctx.log( "ImageEdit: XML journal=" + strXml );
      pxd.UpdateSessionJournal( strSessionId, strXml);
      // No body is written; 204 is set before the commit, and if the commit throws, the exception
      // still reaches service.
      resp.setStatus( HttpServletResponse.SC_NO_CONTENT);
      con.commit();
    }
    finally {
      con.close();
    }
  }
  public void service( HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
    // getSession() creates a session if none exists, so the catch block below always has a session
    // to store the error in.
    HttpSession session = req.getSession();
    try {

      // Command names are matched case-sensitively; anything else, including a missing Cmd, goes
      // to the error page.
      String strCmd = req.getParameter( "Cmd"/*URL*/);

      if( null == strCmd) throw new Exception( "Cmd parameter not specified");
      if( strCmd.equals( "GetEditedImage")) 
        getEditedImage( m_ctx, req, resp);
      else if( strCmd.equals( "GetImage")) {
        getImage( m_ctx, req, resp);
      }
      else if( strCmd.equals( "SetSessionJournal")) 
        setSessionJournal( m_ctx, req, resp);
      else if( strCmd.equals( "SaveSessionImage"))
        saveSessionImage( m_ctx, req, resp);
      else if( strCmd.equals( "GetRenderedImageInfo"))
        getRenderedImageInfo( m_ctx, req, resp);
      else
        throw new Exception( "Invalid Cmd: " + strCmd);
    }
    catch( java.lang.Throwable e) {
      // Every Throwable is caught, logged, stored in the session under
      // Globals.strErrorObjectPropName, and then followed by a redirect to the error page.
      m_ctx.log( "ImageEditServlet Error", e);
      session.setAttribute( Globals.strErrorObjectPropName, e);
      resp.sendRedirect( Globals.strErrorPage);
    }
  }

  /**
   * Perform any necessary authorization checking and then
   * forward the requested image to the image server.
   */
  private void getImage( ServletContext ctx, HttpServletRequest req, HttpServletResponse resp) throws java.lang.Throwable {
    User user;
    String strImageId = req.getParameter( "ID"/*URL*/);
    // Only ID is required here; the remaining parameters fall back as in getEditedImage.
    if( null == strImageId) throw new Exception( "ID not specified");
    int iWidth = getIntParameter( req, "width"/*URL*/);
    int iHeight = getIntParameter( req, "height"/*URL*/);
    Color cPadColor = null;
    String strPad = req.getParameter( "Pad"/*URL*/);
    if( null != strPad) cPadColor = Globals.getColor( strPad);

    String strFmt = req.getParameter( "Fmt"/*URL*/);
    if( null == strFmt) strFmt = "JPEG";
    int iQuality = 0;
    if( null != req.getParameter( "Q"/*URL*/)) iQuality = getIntParameter( req, "Q"/*URL*/);
    String strCI = req.getParameter( "CI"/*URL*/);
    Connection con = m_DBCF.getNewConnection();
    try {
      con.setAutoCommit( false);
      JPxDirect pxd = PxDirect.Create( ctx, con, null /*pUB*/);
      /* If the user does not own the folder, check whether the session grants access to it */
      HttpSession session = req.getSession();
      // user may be null for a visitor who is not logged in; access then rests on the session's
      // FID attribute alone.
      user = getUser( con, req, session);
      Image image = Image.getById( con, strImageId);
      if( null == image) {
        ctx.log( "ImageEditServlet.getImage - no image with id " + strImageId + " was found");
        // A missing image and a refused request both answer 204 with no body, so the client cannot
        // tell them apart.
        resp.setStatus( HttpServletResponse.SC_NO_CONTENT);
        return;
      }
      if( null == user || !user.ownsFolder( image.getFolderId())) {
        // The session attribute FID grants a non-owner access to exactly one folder, compared by
        // string equality with the image's folder ID.
        String strFID = (String)req.getSession().getAttribute( "FID"/*URL*/);
        if( null == strFID || !strFID.equals( image.getFolderId())) {
          ctx.log( "ImageEditServlet.getImage - user does not have access to image " + strImageId);
          resp.setStatus( HttpServletResponse.SC_NO_CONTENT);
          return;
        }
      }
      // The path joins the base-URL init parameter and the image's stored path with "/"; for
      // example, "/img" and "u1/a.jpg" give "/img/u1/a.jpg".
      String strImagePath = ctx.getInitParameter( Globals.strBaseUrlPropName) + "/" + image.getPath();

      // The path travels to ImageServer.psp as request attribute "I"; forward needs an uncommitted
      // response, and nothing has been written to it here.
      req.setAttribute( "I"/*URL*/, strImagePath);
      RequestDispatcher rd = ctx.getRequestDispatcher( "/ImageServer.psp");
      rd.forward( req, resp);

    }
    finally {
      con.close();
    }
  }
  private void saveSessionImage( ServletContext ctx, HttpServletRequest req, HttpServletResponse resp) throws java.lang.Throwable {
    ctx.log( "ImageEdit: " + req.getQueryString());
    String strSessionId = req.getParameter( "SID"/*URL*/);
    if( null == strSessionId) throw new Exception( "SID not specified");
    String strImageId = req.getParameter( "IID"/*URL*/);
    if( null == strImageId) throw new Exception( "IID not specified");
    String strFolderId = req.getParameter( "FID"/*URL*/);
    if( null == strFolderId) throw new Exception( "FID not specified");
    // getLocalUrl's result is checked before any database work, so a bad dest fails without
    // opening a connection.
    String strDest = getLocalUrl( req, req.getParameter( "dest"/*URL*/));
    if( null == strDest) throw new Exception( "dest not specified, or not on this site");


    Connection con = m_DBCF.getNewConnection();
    HttpSession session = req.getSession();
    try {
      con.setAutoCommit( false);
      // The inner try rolls the transaction back on any failure, including the file write, and
      // then rethrows it to service.
      try {
        User user = getUser( con, req, session);
        if( null == user) {
          // With no logged-in user, the request is redirected to login and nothing is rendered or
          // committed.
          resp.sendRedirect( Globals.strLoginPage);
        }
        else {
          JPxDirect pxd = PxDirect.Create( ctx, con, null);
          // The current session journal is rendered as JPEG, with -1 passed for width and height
          // and null for the pad color and CI.
          byte []abyImageData = pxd.RenderSessionByID( strSessionId,-1,-1,"JPEG", 0, null, true /*iRotate*/, null);

          // Folder and image are looked up through the user, so FID and IID must name one of this
          // user's folders and an image in it.
          Folder folder = user.getFolderWithId( strFolderId);
          Image image = folder.getImageWithId( strImageId);
          /* Create a name for the output file on disk by appending _1
          before the extension
          */
          String strImageName = image.getFileName();
          // "beach.jpg" becomes "beach_1.jpg" and "a.b.png" becomes "a.b_1.png"; because iDot must
          // be above 0, a name with no dot or only a leading dot is left unchanged.
          int iDot = strImageName.lastIndexOf( ".");
          if( iDot > 0)
            strImageName = strImageName.substring( 0, iDot) + "_1" + strImageName.substring( iDot);
          File userFile = folder.createImagefile( ctx.getInitParameter( Globals.strBaseDirPropName), strImageName);
          // userFile.getName() is used rather than strImageName, so the stored record matches the
          // file name createImagefile actually produced.
          strImageName = folder.getPath() + "/" + userFile.getName(); // Webapp-relative file specification
          FileOutputStream fos = new FileOutputStream( userFile);
          try {
            fos.write( abyImageData);
          }
          finally {
            fos.close();
          }
          // The new image record copies the original file name and caption of the source image.
          folder.createImage( strImageName, image.getOriginalFileName(), image.getCaption());

          // The folder update and the new image are committed together, and only after the file is
          // on disk.
          folder.update( user.getId());
          con.commit();
          resp.sendRedirect( strDest);
        }
      }        
      catch( java.lang.Throwable e) {
        con.rollback();
        throw e;
      }
    }
    finally {
      con.close();
    }
  }
  private String expandJournal( String strCompactJournal) throws Exception {
    // Item elements are appended inside a single Journal element; 500 is only the initial capacity
    // and the buffer grows as needed.
    StringBuffer strRet = new StringBuffer( 500);
    int i;
    int delim;

    strRet.append( "<Journal>");
    // A null journal is treated as empty and yields "<Journal></Journal>".
    if( null == strCompactJournal) strCompactJournal = "";
    // Each character is an opcode, and output items keep input order. Opcodes with arguments read
    // up to the next ';' and set i to it, so the loop's i++ resumes after it: "ap5;r" gives
    // autoFix, pixellate with CellSize 5, then rotateCW.
    for( i = 0; i < strCompactJournal.length(); i++) {
      switch( strCompactJournal.charAt( i)) {
        case 'a' : 
          /* AutoFix */
          strRet.append( "<JournalItem Type='autoFix'/>");
          break;       
        case 'p' : {
          /* Pixellate */
          delim = strCompactJournal.indexOf( ";", i);
          // indexOf from i returns either -1 or a value of at least i, so this test fails only
          // when no ';' follows.
          if( delim < i) throw new Exception( "Invalid pixelate specification in compact journal");
          // The argument is copied verbatim into the XML, with no number check.
          String strArg = strCompactJournal.substring( i+1,delim);
          i = delim;
          strRet.append( "<JournalItem Type='pixellate'><Units>1000</Units><CellSize>" + strArg + "</CellSize></JournalItem>");
          break; 
        }
        case 'c' : {
          /* Crop */
          delim = strCompactJournal.indexOf( ";", i);
          if( delim < i) throw new Exception( "Invalid crop specification in compact journal");
          String strCrop = strCompactJournal.substring( i+1,delim);
          i = delim;
          // Crop needs exactly four fractions (x, y, width, height), each turned into a percent:
          // "c0.1,0.2,0.5,0.5;" gives 10, 20, 50 and 50.
          String[] astrDims = Globals.splitString( strCrop, ",");
          if( 4 != astrDims.length) throw new Exception( "Invalid number of parameters in crop specification");
          /* JournalItem specifies width and height not a crop rectangle */
          strRet.append( "<JournalItem Type='crop'><XUnits>10000</XUnits><YUnits>10000</YUnits>" + 
              "<XPosition>" + getPercent( astrDims[0]) + "</XPosition>" + 
              "<YPosition>" + getPercent( astrDims[1]) + "</YPosition>" + 
              "<XSize>" + getPercent( astrDims[2]) + "</XSize>" + 
              "<YSize>" + getPercent( astrDims[3]) + "</YSize></JournalItem>");
          break; 
        }
        case 'h' : {
          /* Sharpen */
          delim = strCompactJournal.indexOf( ";", i);
          if( delim < i) throw new Exception( "Invalid sharpen specification in compact journal");
          String strArg = strCompactJournal.substring( i+1, delim);
          i = delim;
          strRet.append( "<JournalItem Type='sharpen'><Sharpness>" + strArg + "</Sharpness></JournalItem>");
          break;
        }
        case 'b' : {
          /* Blur */
          delim = strCompactJournal.indexOf( ";", i);
          if( delim < i) throw new Exception( "Invalid blur specification in compact journal");
          String strArg = strCompactJournal.substring( i+1, delim);
          i = delim;
          strRet.append( "<JournalItem Type='blur'><Blurness>" + strArg + "</Blurness></JournalItem>");
          break;
        }
        // Letter case matters: 'S' is posterize but 's' is sepia, and the same split holds for
        // p/P, f/F and g/G.
        case 'S' : {
          /* Posterize */
          delim = strCompactJournal.indexOf( ";", i);
          if( delim < i) throw new Exception( "Invalid posterize specification in compact journal");
          String strArg = strCompactJournal.substring( i+1, delim);
          i = delim;
          strRet.append( "<JournalItem Type='posterize'><PosterValue>" + strArg + "</PosterValue></JournalItem>");
          break;
        }
        case 't' : {
          /* Tone adjustment */
          delim = strCompactJournal.indexOf( ";", i);
          if( delim < i) throw new Exception( "Invalid tone specification in compact journal");
          String strArg = strCompactJournal.substring( i+1,delim);
          i = delim;
          // Tone takes brightness then contrast, both passed through unchanged.
          String[] astrArg = Globals.splitString( strArg, ",");
          if( 2 != astrArg.length) throw new Exception( "Invalid number of parameters in tone specification");
          strRet.append( "<JournalItem Type='toneAdjust'><Brightness>" + astrArg[0] + "</Brightness>" +
            "<Contrast>" + astrArg[1] + "</Contrast></JournalItem>");
          break; 
        }
    
        case 'F' : {
          delim = strCompactJournal.indexOf( ";", i);
          if( delim < i) throw new Exception( "Invalid autoFix2 specification in compact journal");
          String strArg = strCompactJournal.substring( i+1, delim);
          i = delim;
          String[] astrArg = Globals.splitString( strArg, ",");
          // autoFix2 takes clipping then range, both passed through unchanged.
          if( 2 != astrArg.length) throw new Exception( "Invalid number of parameters in autoFix2 specification");
          strRet.append( "<JournalItem Type='autoFix2'><Clipping>" + astrArg[0] + "</Clipping>" +
            "<Range>" + astrArg[1] + "</Range></JournalItem>");
          break;      
        }
        case 'R' : {
          delim = strCompactJournal.indexOf( ";", i);
          if( delim < i) throw new Exception( "Invalid red-eye specification in compact journal");
          String strCrop = strCompactJournal.substring( i+1, delim);
          i = delim;
          // Red-eye takes an x,y point as fractions: "R0.5,0.25;" gives positions 50 and 25.
          String[] astrDims = Globals.splitString( strCrop, ",");
          if( 2 != astrDims.length) throw new Exception( "Invalid number of parameters in red-eye specification");
          strRet.append( "<JournalItem Type='redEye'><XUnits>10000</XUnits><YUnits>10000</YUnits>" + 
            "<XPosition>" + getPercent( astrDims[0]) + "</XPosition>" + 
            "<YPosition>" + getPercent( astrDims[1]) + "</YPosition></JournalItem>");
          break; 
        }
        case 'M' : {
          delim = strCompactJournal.indexOf( ";", i);
          if( delim < i) throw new Exception( "Invalid marker specification in compact journal");
          String strMarker = strCompactJournal.substring( i+1, delim);
          i = delim;
          // The marker name is passed through as is, up to the ';'.
          strRet.append( "<JournalItem Type='marker'><MarkerName>" + strMarker + "</MarkerName></JournalItem>");
          break;      
        }
        case 'G' : {
          delim = strCompactJournal.indexOf( ";", i);
          if( delim < i) throw new Exception( "Invalid cooledges specification in compact journal");
          String strEdge = strCompactJournal.substring( i+1, delim);
          i = delim;
          strRet.append( "<JournalItem Type='cooledges'><EdgesName>" + strEdge + "</EdgesName></JournalItem>");
          break; 
        }
        case 'P' : {
          delim = strCompactJournal.indexOf( ";", i);
          if( delim < i) throw new Exception( "Invalid template specification in compact journal");
          String strArg = strCompactJournal.substring( i+1, delim);
          i = delim;
          String[] astrArg = Globals.splitString( strArg, ",");
          // Template takes name, zoom factor, x and y; only x and y are converted to percents.
          if( astrArg.length != 4) throw new Exception( "Invalid number of parameters in template specification");
          strRet.append( "<JournalItem Type='template'>" +
            "<TemplateName>" + astrArg[0] + "</TemplateName>" +
            "<ZoomFactor>" + astrArg[1] + "</ZoomFactor>" +
            "<XUnits>10000</XUnits>" +
            "<YUnits>10000</YUnits>" +
            "<XPosition>" + getPercent( astrArg[2]) + "</XPosition>" +
            "<YPosition>" + getPercent( astrArg[3]) + "</YPosition></JournalItem>");
          break; 
        }
        
        // This opcode and those below it through 'l' take no argument and no ';', so the next
        // character is read at once.
        case 'E' : 
          strRet.append( "<JournalItem Type='emboss'/>");  
          break; 
        case 'm' : 
          strRet.append( "<JournalItem Type='mirror'/>");  
          break; 
        case 'f' : 
          strRet.append( "<JournalItem Type='flip'/>");  
          break; 
        case 'i' : 
          strRet.append( "<JournalItem Type='invert'/>");  
          break; 
        case 's' : 
          strRet.append( "<JournalItem Type='sepia'/>");  
          break; 
        case 'o' : 
          strRet.append( "<JournalItem Type='cartoon'/>");  
          break; 
        case 'g' : 
          strRet.append( "<JournalItem Type='convertGray'/>");  
          break;  
        case 'r' : 
          strRet.append( "<JournalItem Type='rotateCW'/>");  
          break; 
        case 'l' : 
          strRet.append( "<JournalItem Type='rotateCCW'/>");  
          break; 
        case 'X' : {
          /* Texture */
          delim = strCompactJournal.indexOf( ";", i);
          if( delim < i) throw new Exception( "Invalid texture specification in compact journal");
          String strArg = strCompactJournal.substring( i+1,delim);
          i = delim;
          String[] astrArg = Globals.splitString( strArg, ",");
          // Texture takes a name and a surface value, both passed through unchanged.
          if( 2 != astrArg.length) throw new Exception( "Invalid number of parameters in texture specification");
          strRet.append( "<JournalItem Type='texture'><TextureName>" + astrArg[0] + "</TextureName>" + 
              "<Surface>" + astrArg[1] + "</Surface></JournalItem>");
          break; 
        }
        // Unrecognized characters, including a stray ';' or ',', are skipped without error.
        default:
          break;
      }
    }
    strRet.append( "</Journal>");
    return new String( strRet);
  }
  /**
   * Forward the path of the specified image to the image server.
   */
  private void getRenderedImageInfo( ServletContext ctx, HttpServletRequest req, HttpServletResponse resp) throws java.lang.Throwable {
    ctx.log( "ImageEdit: " + req.getQueryString());
    String strImageId = req.getParameter( "ID"/*URL*/);
    if( null == strImageId) throw new Exception( "ID not specified");

    // Auto-commit is left unchanged because this handler only reads.
    Connection con = m_DBCF.getNewConnection();
    HttpSession session = req.getSession();
    try {
      Image image = Image.getById( con, strImageId);
      /* As for GetImage: the folder's owner, or a session that was granted the folder */
      User user = getUser( con, req, session);
      // The null-image test comes first, so getFolderId is never called on null. Otherwise the
      // request is refused unless the user owns the folder or the session FID equals its ID;
      // equals returns false when that attribute is absent.
      if( null == image || ((null == user || !user.ownsFolder( image.getFolderId())) && !image.getFolderId().equals( session.getAttribute( "FID"/*URL*/)))) {
        ctx.log( "ImageEditServlet.getRenderedImageInfo - no image with id " + strImageId + " for this user");
        resp.setStatus( HttpServletResponse.SC_NO_CONTENT);
        return;
      }
      // The path is built as in getImage and handed over the same way.
      String strImagePath = ctx.getInitParameter( Globals.strBaseUrlPropName) + "/" + image.getPath();

      req.setAttribute( "I", strImagePath);
      RequestDispatcher rd = ctx.getRequestDispatcher( "/ImageServer.psp");
      rd.forward( req, resp);

    }
    finally {
      con.close();
    }
  }
}
