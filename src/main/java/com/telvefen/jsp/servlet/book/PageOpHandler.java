/*
 * Applies one page-level operation, read from the PxPageOp cookie, to the session's BookOpContext:
 * add, delete, next, previous, scroll by an offset, or change the current page's layout. Add,
 * delete and the three moves edit the page id list or current index and rebuild m_poc for the
 * resulting current page. Whatever the command, PageOp.service sends a PxPageInfo cookie and the
 * current page image, and the outer service stores the current index in the session as
 * BS_CurrPage. A missing cookie is treated as "GC", which only re-reports.
 */
package com.telvefen.jsp.servlet.book;

import com.telvefen.api.JPxPrintPageParser;
import com.telvefen.core.PxPrintPageParser;
import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.beans.schema.BookPage;
import com.telvefen.jsp.session.BookOpContext;
import com.telvefen.jsp.util.Globals;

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
class	PageOpHandler
	extends BookOpHandlerBase
{ private static
	class	PageOp
		extends BookOpHandlerBase.BookOperationBase
	{ public PageOp
				( Connection		con
				,	ServletContext	ctx
				, HttpSession			sess
				, HttpServletRequest	req
				, HttpServletResponse resp
				, BookOpContext		boc
				) throws Throwable
			{ super( con, ctx, sess, req, resp );
				m_boc = boc;
			}

		BookOpContext m_boc;

		private
		void	onAddPage( String strArg ) throws Throwable
		{ String[]		astr			= Globals.splitString( strArg, "," );
			String		strPageId	= astr[0];
			String		strLayoutId	= astr[1];

			String		strPageXML;

			if (strPageId.equals( "0" ))
			{ strPageXML = m_pxd.GetPrintLayoutXML( strLayoutId );
			}
			else
			{ BookPage page = BookPage.getById( m_con, strPageId );
				strPageXML = page.getLayoutXml();
				strLayoutId = page.getLayoutId();

				// clear the content of the copied page

				JPxPrintPageParser ppp = PxPrintPageParser.Create();
				ppp.Initialize( strPageXML );
				ppp.RemoveContent();
				strPageXML = ppp.GetXML();
			}

			// find the book

			Book book = Book.getById( m_con, m_boc.m_strBookId );

			BookPage page = book.createPage( strLayoutId, strPageXML );

			{ String[] astrIds = new String[ m_boc.m_astrBookPageIds.length + 1 ];

				// insert the new one after the current page

				int i;
				// The new id goes right after the current page: [A,B,C] at index 1 becomes
				// [A,B,N,C], and the index moves to 2 so the new page is current.
				for (i = 0; i <= m_boc.m_iCurrPageIndex; i++)
				{ astrIds[ i ] = m_boc.m_astrBookPageIds[ i ];
				}
				astrIds[ i++ ] = page.getId();
				for (; i < astrIds.length; i++)
				{ astrIds[ i ] = m_boc.m_astrBookPageIds[ i - 1 ];
				}

				// and replace the old id list

				m_boc.m_astrBookPageIds = astrIds;
				m_boc.m_iCurrPageIndex++;

				// point the PageContext at the new current page

				m_boc.m_poc = m_boc.getCurrentPageContext( m_con, m_pxd );
			}
		}

		private
		void	onChangeLayout( String strArg ) throws Throwable
		{ String strNewLayout = m_pxd.GetPrintLayoutXML( strArg );

			JPxPrintPageParser ppp = m_boc.m_poc.m_ppp;
			// Read before ChangeLayout so it can be put back when the new layout brings a null or
			// empty background.
			String strBackground = ppp.GetBackground();

			ppp.ChangeLayout( strNewLayout, false, true );
			ppp.ChangeLayoutId( strArg );

			String strNewBackground = ppp.GetBackground();
			if ( null == strNewBackground
			||		 0 == strNewBackground.length()
				 )
				{ // keep the old one
					ppp.ChangeBackground( strBackground );
				}

			// Unlike the other commands this edits the current parser in place and passes it to
			// updatePage instead of rebuilding m_poc.
			m_boc.m_poc.updatePage( m_con, m_pxd, m_sctx );
		}

		/**
		 * At the last page the index stays put, but m_poc is still rebuilt for that same page.
		 */
		private
		void	onNextPage( String strArg ) throws Throwable
		{ if (m_boc.m_iCurrPageIndex < m_boc.m_astrBookPageIds.length - 1)
			{ m_boc.m_iCurrPageIndex++;
			} 

			// point the PageContext at the new current page

			m_boc.m_poc = m_boc.getCurrentPageContext( m_con, m_pxd );
		}

		private
		void	onScrollPage( String strArg ) throws Throwable
		{ int iDelta = Integer.parseInt( strArg );

			// Clamped to the list: with 5 pages at index 3, a delta of +4 gives 7 and stops at 4,
			// while -10 stops at 0.
			int iNewPage = m_boc.m_iCurrPageIndex + iDelta;
			if ( iNewPage < 0 )
				{ iNewPage = 0;
				}
			else if ( iNewPage >= m_boc.m_astrBookPageIds.length )
				{ iNewPage = m_boc.m_astrBookPageIds.length - 1;
				}

			m_boc.m_iCurrPageIndex = iNewPage;

			// point the PageContext at the new current page

			m_boc.m_poc = m_boc.getCurrentPageContext( m_con, m_pxd );
		}

		private
		void	onPrevPage( String strArg ) throws Throwable
		{ if (m_boc.m_iCurrPageIndex != 0)
			{ m_boc.m_iCurrPageIndex--;
			} 

			// point the PageContext at the new current page

			m_boc.m_poc = m_boc.getCurrentPageContext( m_con, m_pxd );
		}

		private
		void	onDeletePage( String strArg ) throws Throwable
		{ if (m_boc.m_astrBookPageIds.length > 0)
			{ String strPageId = m_boc.m_astrBookPageIds[ m_boc.m_iCurrPageIndex ];

				{ String[] astrIds = new String[ m_boc.m_astrBookPageIds.length - 1 ];

					int i;
					// Removes the current id, so [A,B,C] at index 1 becomes [A,C]: the first loop
					// copies entries before the index, the second shifts later ones down by one.
					for (i = 0; i < m_boc.m_iCurrPageIndex; i++)
					{ astrIds[ i ] = m_boc.m_astrBookPageIds[ i ];
					}
					for (; i < astrIds.length; i++)
					{ astrIds[ i ] = m_boc.m_astrBookPageIds[ i + 1 ];
					}
					m_boc.m_astrBookPageIds = astrIds;
				}

        //----------------------------------------------//
				// just load the page bean, don't modify Book bean

				BookPage page = BookPage.getById( m_con, strPageId );
				page.delete();

				// Deleting the last entry leaves the index past the end, e.g. index 2 in a list
				// now of length 2, so it drops to 1.
				if (m_boc.m_iCurrPageIndex >= m_boc.m_astrBookPageIds.length)
				{ m_boc.m_iCurrPageIndex = m_boc.m_astrBookPageIds.length - 1;
				}

				// point the PageContext at the new current page

				m_boc.m_poc = m_boc.getCurrentPageContext( m_con, m_pxd );
			}
		}

		public void service( String strOp ) throws Throwable
		{		if (strOp != null)
			{ String	strCmd = strOp.substring( 0, 2 );
				String	strArg = strOp.substring( 2 );

				if ( 0 == strCmd.compareTo( "AP" ) )
				{ onAddPage( strArg );
				}
				else if ( 0 == strCmd.compareTo( "DP" ) )
				{ onDeletePage( strArg );
				}
				else if ( 0 == strCmd.compareTo( "PP" ) )
				{ onPrevPage( strArg );
				}
				else if ( 0 == strCmd.compareTo( "NP" ) )
				{ onNextPage( strArg );
				}
				else if ( 0 == strCmd.compareTo( "SP" ) )
				{ onScrollPage( strArg );
				}
				else if ( 0 == strCmd.compareTo( "CL" ) )
				{ onChangeLayout( strArg );
				}
				else if ( 0 == strCmd.compareTo( "GC" ) )
				{ // no change requested
				}
				else
				{ throw new Exception( "Unrecognized PageOp: " + strOp );
				}
			}

      //-------------------------------------//
			// return PageInfo cookie

			String strPageInfo = m_boc.getPageInfoString();
			// Sent for every command, GC included, so a request without an op still reports the
			// current page.
			Cookie cookie = new Cookie( "PxPageInfo", URLEncoder.encode( strPageInfo ) );
			m_resp.addCookie( cookie );

			returnPageImage( m_boc.m_poc.m_strBookPageId, m_boc.m_poc.m_ppp.GetXML() );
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
			// process PxPageOp cookie

			String	strOp = cookieValue( req, "PxPageOp" );

			if (strOp != null)
			{ // clear the cookie value here

				deleteCookie( resp, "PxPageOp" );

				strOp = URLDecoder.decode( strOp );
			}
			else
			{ strOp = "GC";
			}
			ctx.log( "BookEditServlet.onPageOp: " + strOp );

			BookOpContext	boc = (BookOpContext)sess.getAttribute( Globals.strContextAttrName );
			if (boc == null)
			{ throw new Exception( "No current book info found in session scope" );
			}

			// The index is copied to the session only after op.service, because add, delete and
			// the moves may change it.
			PageOp op = new PageOp( con, ctx, sess, req, resp, boc );
			op.service( strOp );

      //------------------------------------------------//
			// remember the current page index in the session

			sess.setAttribute( "BS_CurrPage", new Integer( boc.m_iCurrPageIndex ) );
		}
}
