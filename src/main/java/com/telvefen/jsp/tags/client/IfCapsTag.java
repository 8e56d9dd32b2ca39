package com.telvefen.jsp.tags.client;

import java.util.Properties;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

//--------------------------------------------------------------------------
// implements <client:ifcaps> tag
public class IfCapsTag extends BodyTagSupport {
	// supports both boolean and string tests:
	private String m_strTest;
	// accept a string as a boolean expression:
	public void setTest(String test){
		// Either setter may fill the test. The boolean one stores "true" or "false", which
		// evalExpression treats as literals.
		m_strTest = test;
		}
	// accept a boolean value:
	public void setTest(boolean test){
		m_strTest = String.valueOf(test);
		}
	/**
	 * @see javax.servlet.jsp.tagext.BodyTag#doAfterBody
	 */
	public int doAfterBody() throws JspException {
		try {
			getBodyContent().writeOut(getPreviousOut());
			} // end try block
		catch (Throwable x){
			throw new JspException(x.toString());
			}
		// return just like an include would:
		return (SKIP_BODY);
		}
	// override doStartTag to ensure control properties:
	public int doStartTag() throws JspException {
		try {
			// ensure control properties:
			ControlInit.init(pageContext.getServletContext());
			} // end start tag try block
		catch (Throwable e){
			throw new JspException("Unable to initialize control support: " + e.toString());
			}
		// A null test makes evalExpression throw, and the catch turns that into a JspException.
		if (evalExpression(m_strTest))
			return EVAL_BODY_BUFFERED;
		else
			return SKIP_BODY;
		}
	// evaluate the supplied expression:
	boolean evalExpression(String expr) throws JspException {
		// get client caps:
		Properties caps = (Properties)pageContext.findAttribute("com.telvefen.jsp.client-caps");
		if (caps == null)
			throw new JspException("<client:ifcaps> : No client Capabilities stashed in session scope!");
		ServletRequest req = pageContext.getRequest();
		String strForce = req.getParameter("ForceHtml");
		// ForceHtml "1" forces HTML here, as it does in ControlTag.
		boolean bForceHtml = strForce != null && strForce.equals("1");
		// loop around on successive subexpressions:
		do {
			try {
				// extract the bit to the left of the next | (if present):
				int orMark = expr.indexOf('|');
				String thisExpr;
				// Terms are split on '|' and OR-ed together from left to right, and the first true
				// term wins.
				if (-1 != orMark)
					thisExpr = expr.substring(0, orMark);
				else
					thisExpr = expr;
				// invert result if ! is present:
				boolean not = thisExpr.startsWith("!");
				// Only a single leading "!" negates a term.
				if (not)
					thisExpr = thisExpr.substring(1);
				// if forcehtml and is has.., return false (or true if not):
				if (thisExpr.startsWith("has") && bForceHtml)
					return not;
				// get caps expr (if present):
				Object capsExpr = caps.get(thisExpr);
				// if caps expr is non-null, overwrite the left clause:
				if (capsExpr != null)
					thisExpr = capsExpr.toString();
				// handle true and false as special values:
				if ((thisExpr.equalsIgnoreCase("true") && !not)
						|| (thisExpr.equalsIgnoreCase("false") && not)){
					return true;
					}
				// try to convert the resulting expression to an integer. If it
				// is an integer, do a boolean evaluation based on that
				try {
					// After the caps lookup a term counts as true if it is a nonzero integer, e.g.
					// "2" is true and "0" is false, with "!" flipping the result.
					int num = Integer.parseInt(thisExpr);
					if ((num != 0 && !not) || (num == 0 && not))
						return true;
					} // end int expr inner block
				// on failure, fall through and continue checking:
				catch (NumberFormatException e){}
				// if no more expressions, return false. If the expression
				// wasn't precisely the whole thing, simplify and continue,
				// taking out the portion that we just tested:
				if (expr == null || -1 == orMark)
					return false;
				// dump testet bit:
				expr = expr.substring(orMark + 1);
				} // end outter try block
			catch (Exception e){
				// A non-integer term that is not a caps key is simply false.
				throw new JspException(e.toString());
				}
			} while (expr.length() > 0);
		// no more expressions, so fail:
		return false;
		}
	} // end IfCaps Tag
