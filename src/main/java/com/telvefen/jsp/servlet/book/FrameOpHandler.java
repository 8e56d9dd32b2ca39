/*
 * Applies a batch of frame edits, read from the PxFrameOp cookie, to the print page parser held by
 * the session's current PageOpContext. The batch is then saved as the page's layout XML. The outer
 * service decodes the cookie and builds a FrameOp. FrameOp.service splits the batch and sends each
 * two-letter code to an on... method that edits the shared parser, keeping the frame touched last.
 * Afterwards it stores the XML, clears the page's cached print image, reports that frame in
 * PxFrameBase and PxFrameInfo cookies and returns the page image; a null op string skips only the
 * edits.
 */
package com.telvefen.jsp.servlet.book;

import com.telvefen.api.JPxDirect;
import com.telvefen.api.JPxPrintPageParser;
import com.telvefen.core.PxDirect;
import com.telvefen.core.PxEscStrUtils;
import com.telvefen.jsp.beans.schema.BookPage;
import com.telvefen.jsp.session.BookOpContext;
import com.telvefen.jsp.session.PageOpContext;
import com.telvefen.jsp.util.Globals;

import java.awt.Color;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

//------------------------------------------------------------------------------//
public
class	FrameOpHandler
	extends BookOpHandlerBase
{ private	static
	class	FrameOp
		extends BookOpHandlerBase.BookOperationBase
	{ public FrameOp( Connection		con
				,	ServletContext	ctx
				, HttpSession			sess
				, HttpServletRequest	req
				, HttpServletResponse resp
				, PageOpContext poc
				) throws Throwable
			{ super( con, ctx, sess, req, resp );
				m_poc = poc;

				// m_ppp is the same parser object the session PageOpContext holds, so edits made
				// here remain in the session after the request as well as being saved.
				m_ppp = m_poc.m_ppp;				// for convenience
				m_strBookPageId = m_poc.m_strBookPageId;
			}

		String						m_strBookPageId;
		JPxPrintPageParser	m_ppp;
		PageOpContext				m_poc;

		public int onSetFrameText
			( int iFrame, String strArg
			) throws Throwable
		{ if (strArg != null)
			{ m_ppp.AddTextToFrame( iFrame, strArg );
			}
			return iFrame;
		}

		public int onSetTextAttributesEx
			( int iFrame, String strArg
			) throws Throwable
		{ if (strArg != null)
			{ m_ppp.ChangeTextAttributesEx( iFrame, strArg );
			}
			return iFrame;
		}

		public void onChangeBackground( String strArg ) throws Throwable
		{ if (strArg != null)
			{ m_ppp.ChangeBackground( strArg );
			}
		}

		public void onRemoveContent() throws Throwable
		{ m_ppp.RemoveContent();
		}

		/**
		 * Returns GetFrameCount() - 1, the index of the last frame, not iFrame: a page holding 5
		 * frames after the add reports frame 4, and this happens even when strArg is null and
		 * nothing was added.
		 */
		public int onAddField
			( int iFrame, String strArg
			) throws Throwable
		{ if (strArg != null)
			{ m_ppp.AddPrintItem(iFrame, PxEscStrUtils.unEscape(strArg));
			}
			return m_ppp.GetFrameCount() - 1;
		}

		public int onSetTextAttributes
			( int iFrame, String strArg
			) throws Throwable
		{ if (strArg != null)
			{	String[]	astr			 = Globals.splitString( strArg, "," );
				String	strFontName = astr[0];
				int		iPointSize	= Integer.parseInt( astr[1] );
				Color		cTextColor	= Globals.getColor( astr[2] );

				m_ppp.ChangeTextAttributes( iFrame, strFontName, cTextColor, iPointSize );
			}
			return iFrame;
		}

		public int onSetFrameAttributes
			( int iFrame, String strArg
			) throws Throwable
		{ if (strArg != null)
			{	String[] astr = Globals.splitString( strArg, "," );

				m_ppp.ChangeFrameAttributes( iFrame, astr[0], PxEscStrUtils.unEscape( astr[1] ) );
			}
			return iFrame;
		}

		public int onMoveFrame
			( int iFrame, String strArg
			) throws Throwable
		{ if (strArg != null)
			{	String[] astrArgs = Globals.splitString( strArg, "," );

				// Four integers left,top,right,bottom, e.g. "10,20,110,220"; a non-numeric part
				// throws NumberFormatException and aborts the rest of the batch.
				int iLeft		= Integer.parseInt( astrArgs[0] );
				int iTop		= Integer.parseInt( astrArgs[1] );
				int iRight	= Integer.parseInt( astrArgs[2] );
				int iBottom	= Integer.parseInt( astrArgs[3] );

				m_ppp.MoveFrame( iFrame, iLeft, iTop, iRight, iBottom );
			}
			return iFrame;
		}

		public int onSetFrameImage
			( int iFrame, String strArg
			) throws Throwable
		{ if (strArg != null)
			{ m_ppp.AddImageToFrame( iFrame, PxEscStrUtils.unEscape(strArg) );
			}
			return iFrame;
		}

		public int onSetImageAttributes
			( int iFrame, String strArg
			) throws Throwable
		{ if (strArg != null)
			{		String[]		astr			= Globals.splitString( strArg, "," );
				int				iFeather	= Integer.parseInt( astr[1] );

				m_ppp.ChangeImageAttributes( iFrame, astr[0], iFeather );
			}
			return iFrame;
		}

		/**
		 * Magnify and reduce make the same RepositionImage call with zero offsets, differing only
		 * in the last argument, 110 here and 90 in onReduceImage, while onMoveImage passes 100
		 * with its offsets.
		 */
		public int onMagnifyImage( int iFrame ) throws Throwable
		{ m_ppp.RepositionImage( iFrame, 0, 0, 110 );
			return iFrame;
		}

		public int onReduceImage( int iFrame ) throws Throwable
		{ m_ppp.RepositionImage( iFrame, 0, 0, 90 );
			return iFrame;
		}

		public int onMoveImage
			( int iFrame, String strArg
			) throws Throwable
		{ if (strArg != null)
			{	String[] astr = Globals.splitString( strArg, "," );
				int 	dx = Integer.parseInt( astr[0] );
				int 	dy = Integer.parseInt( astr[1] );

				// A "0,0" move makes no parser call, though the frame is still reported as
				// modified.
				if ( dx != 0
				||	 dy != 0
				   )
					{ m_ppp.RepositionImage( iFrame, dx, dy, 100 );
					}
			}
			return iFrame;
		}

		public void onDeleteObject( int iFrame ) throws Throwable
		{ m_ppp.DeleteFrame( iFrame );
		}

		public void service( String strOp ) throws Throwable
		{		int iModifiedFrame = -1;		// none modified

			if (strOp != null)
			{ String[] astrOps = Globals.splitString( strOp, "\014" );

				// Ops are separated by the single character "\014" (form feed); each is a
				// two-letter code then "frame,argument", so "MF3,10,20,110,220" gives code MF,
				// frame 3 and argument "10,20,110,220".
				for (int iOp = 0; iOp < astrOps.length; iOp++)
				{ String	strThisOp = astrOps[ iOp ];

					{ String	strCode = strThisOp.substring( 0, 2 );

						// The limit of 2 keeps everything after the first comma as one argument
						// that can carry its own commas; with no argument strArg stays null, and
						// each handler that takes one then skips its edit.
						String[] astrArg = Globals.splitString( strThisOp.substring( 2 ), ",", 2 );
						int iFrame = -1;

						if (astrArg.length > 0)
						{ iFrame = Integer.parseInt( astrArg[ 0 ] );
						}
						String strArg = null;
						if (astrArg.length > 1)
						{ strArg = astrArg[ 1 ];
						}

						// iModifiedFrame keeps the value from the last op that returns a frame,
						// since CB, RC, DO and GC leave it unchanged; an unknown code throws
						// before anything is saved to the database.
						if ( 0 == strCode.compareTo( "GC" ) )
						{ // no change requested
						}
						else if ( 0 == strCode.compareTo( "CB" ) )
						{ onChangeBackground( strArg );
						}
						else if ( 0 == strCode.compareTo( "RC" ) )
						{ onRemoveContent();
						}
						else if ( 0 == strCode.compareTo( "SI" ) )
						{ iModifiedFrame = onSetFrameImage( iFrame, strArg );
						}
						else if ( 0 == strCode.compareTo( "ST" ) )
						{ iModifiedFrame = onSetFrameText( iFrame, strArg );
						}
						else if ( 0 == strCode.compareTo( "MI" ) )
						{ iModifiedFrame = onMagnifyImage( iFrame );
						}
						else if ( 0 == strCode.compareTo( "RI" ) )
						{ iModifiedFrame = onReduceImage( iFrame );
						}
						else if ( 0 == strCode.compareTo( "VI" ) )
						{ iModifiedFrame = onMoveImage( iFrame, strArg );
						}
						else if ( 0 == strCode.compareTo( "IA" ) )
						{ iModifiedFrame = onSetImageAttributes( iFrame, strArg );
						}
						else if ( 0 == strCode.compareTo( "FA" ) )
						{ iModifiedFrame = onSetFrameAttributes( iFrame, strArg );
						}
						else if ( 0 == strCode.compareTo( "TA" ) )
						{ iModifiedFrame = onSetTextAttributes( iFrame, strArg );
						}
						else if ( 0 == strCode.compareTo( "T2" ) )
						{ iModifiedFrame = onSetTextAttributesEx( iFrame, strArg );
						}
						else if ( 0 == strCode.compareTo( "MF" ) )
						{ iModifiedFrame = onMoveFrame( iFrame, strArg );
						}
						else if ( 0 == strCode.compareTo( "AF" ) )
						{ iModifiedFrame = onAddField( iFrame, strArg );
						}
						else if ( 0 == strCode.compareTo( "DO" ) )
						{ onDeleteObject( iFrame );
						}
						else
						{ throw new Exception( "Unrecognized FrameOp: " + strOp );
						}
					}
				}

			}
			{ String	strNewXML = m_ppp.GetXML();

        // Saved under the page id captured at construction, with the session user's UID or null
        // when m_sctx is null.
        BookPage	page = BookPage.getById( m_con, m_strBookPageId );
				page.setLayoutXml( strNewXML );
				page.update( (m_sctx == null) ? null : m_sctx.UID );

				// delete current cached image for this page
				JPxDirect pxd = PxDirect.Create( m_ctx, m_con, null );
				// Cleared after the save so the next render of this page comes from the new XML
				// rather than the cached image.
				pxd.ClearPrintPageCache( page.getId() );

				//------------------------------------------//
				// update frame info cookie

				if ( -1 != iModifiedFrame )
				{
					String strBaseInfo = m_poc.getFrameBaseString( iModifiedFrame );
					// PxFrameBase carries "index,baseinfo"; both cookies are URL-encoded since
					// plain cookie values cannot hold spaces, commas or semicolons.
					Cookie cookie = new Cookie( "PxFrameBase", URLEncoder.encode( iModifiedFrame + "," + strBaseInfo ) );
					m_resp.addCookie( cookie );

					String strFrameInfo = m_poc.getFrameInfoString( iModifiedFrame );

					Cookie cookieFrameInfo = new Cookie( "PxFrameInfo", URLEncoder.encode( strFrameInfo ) );
					m_resp.addCookie( cookieFrameInfo );
				}

				returnPageImage( m_strBookPageId, strNewXML );
			}
		}
	}

	public
	void	service
			( ServletContext		ctx
			, HttpServletRequest	req
			, HttpServletResponse resp
			, HttpSession			sess
			, Connection			con
			) throws Throwable
		{ //-------------------------------------------//
			// process PxFrameOp cookie

			String	strOp = cookieValue( req, "PxFrameOp" );
	
			if (strOp != null)
			{ // clear the cookie value here

				deleteCookie( resp, "PxFrameOp" );

				strOp = URLDecoder.decode( strOp );
			}
			ctx.log( "BookEditServlet.onFrameOp: " + strOp );

			// The session's BookOpContext supplies the current PageOpContext; without it the
			// request fails before any edit.
			BookOpContext	boc = (BookOpContext)sess.getAttribute( Globals.strContextAttrName );
			if (boc == null)
			{ throw new Exception( "No current book info found in session scope" );
			}

			FrameOp op = new FrameOp( con, ctx, sess, req, resp, boc.m_poc);
			op.service( strOp );
		}
}
