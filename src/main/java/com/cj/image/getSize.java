package com.cj.image;

import ij.ImagePlus;
import ij.io.Opener;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/*
 * store image width and height in page scope variables
 *
 */
public class getSize implements Tag {

	/**
	 * This class implements Tag directly, so it supplies every Tag method itself.
	 */
	private PageContext pageContext;
	private Tag parent;
	
	// image params
	private String sourceFile = null;
	private String sourceUrl = null;
	
	/**
	 * Both names must be set. getSizeVars declares them to the page as Integer variables.
	 */
	private String idWidth = null; // name of variable to place image width
	private String idHeight = null; // name of variable to place image height

	/**
	 * set source file, it can be absolute path or relative to application context path
	 * @param value full path of absolute or relative to application context path
	 */
	public void setSourceFile(String value) {
		this.sourceFile = value;
	}
	
	/**
	 * return source file
	 * @return
	 */
	public String getSourceFile() {
		return this.sourceFile;
	}

	/**
	 * if set source is loaded not from file but from url, absolute or relative to application context
	 * @param value
	 */
	public void setSourceUrl(String value) {
		this.sourceUrl = value;
	}
	
	/**
	 * return source url
	 * @return
	 */
	public String getSourceUrl() {
		return this.sourceUrl;
	}
	

	/**
	 * id under which result is stored
	 * @param name
	 */
	public void setIdWidth(String name) {
        this.idWidth = name;
    }
	
	/**
	 * return id of result
	 * @return
	 */
	public String getIdWidth() {
		return this.idWidth;
	}
	
	/**
	 * id under which result is stored
	 * @param name
	 */
	public void setIdHeight(String name) {
        this.idHeight = name;
    }
	
	/**
	 * return id of result
	 * @return
	 */
	public String getIdHeight() {
		return this.idHeight;
	}
	
	/**
	 * This tag has no body; all the work is done in doEndTag.
	 */
	public int doStartTag() throws JspException {
		return SKIP_BODY;
	}
	
	public int doEndTag() throws JspException {
		// check params
		if ((this.sourceFile==null)&&(this.sourceUrl==null)) {
			throw new JspException("you have to set either sourceFile or sourceUrl");
		}
		
		// check source
		try {
			
			// ok we can proceed:
			
			// open source file
			Opener oper = new Opener();
			// Unlike the converting tags, there is no file pre-check; a failed load surfaces as a
			// null image below.
			ImagePlus ip = null;
			if (this.sourceFile!=null) {
				// set up source file from local file system
				ip = oper.openImage( getFullPath(this.sourceFile) );
			} else {
				// set up source file from url
				ip = oper.openURL( getFullUrl(this.sourceUrl));
			}

			if (ip==null) {
				throw new JspException("Could not open file "+ this.sourceFile);
			}

			// The stored type must stay Integer to match the "java.lang.Integer" type declared in
			// getSizeVars.
			this.pageContext.setAttribute(this.idWidth, new Integer(ip.getWidth()), PageContext.PAGE_SCOPE);
			this.pageContext.setAttribute(this.idHeight, new Integer(ip.getHeight()), PageContext.PAGE_SCOPE);

			// dispose the image
			ip = null;
			
			return EVAL_PAGE;

		} catch (Exception e) {
			// Every failure, including the JspException above, is rewrapped with this message.
			throw new JspException("Could not proceed image "+ e.toString());
		}
	}

	/**
	 * Fields are cleared only here, not after each doEndTag.
	 */
	public void release() {
		this.sourceFile = null;
		this.sourceUrl = null;
		this.idWidth = null;
		this.idHeight = null;
	}

	public void setPageContext(PageContext pc) {
		this.pageContext = pc;
	}

	public void setParent(Tag p) {
	    this.parent = p;
	}

	public Tag getParent() {
		return this.parent;
	}
	
	/**
	 * Builds an absolute URL on this server for a relative one. A context prefix already in the url
	 * is not added twice, and port 80 is left out.
	 */
	private String getFullUrl(String url) {

		if ((url.startsWith("http:"))||(url.startsWith("http://"))||(url.startsWith("https:"))) {
			return url;
		}
		
		HttpServletRequest  request =
			(HttpServletRequest) pageContext.getRequest();
		
		// build server info
		
		// the local connector the request came in on, not the client's Host header
		String retStr = request.getScheme() + "://" + request.getLocalName();

		int port = request.getLocalPort();

		if( port != 80 ) {
			retStr += ":" + port;
		}

		String serverRoot = retStr + "/";
		String context = request.getContextPath();
		if (context==null) {
			context = "";
		} else {
			if (context.equals("/")) {
				context = "";
			} else {
				if (context.startsWith("/")) {
					context = context.substring(1);
				}
				// now context starts without leading "/"
				if ((context.length()>0)&&(context.endsWith("/"))) {
					context = context.substring(0,context.length()-1);
				}
			}
		}
		// now we have parsed the context string - it can be just empty or string without lead and trail "/"

		// parse url also
		if (url.startsWith("/")) {
			url = url.substring(1);
		}
		
		String p = "";
		if (context.length()==0) {
			p = serverRoot+url;
		} else {
			if (url.startsWith(context)) {
				p = serverRoot + url;
			} else {
				p = serverRoot + context + "/" + url;
			}
		}
		return p;
	}
	
	/**
	 * A relative name resolves against the web application root. This method never returns null.
	 */
	private File lookupFile(String name) {
		File test = new File(name);
		if (test.isAbsolute()) {
			return test;
		} else {
			// it maybe relative path to /
			String virtualPath = "/";
			ServletContext sc= pageContext.getServletContext();
			String fullpath = sc.getRealPath(virtualPath);

			test = new File(fullpath,name);

			return test;
		}
	}

	private String getFullPath(String path) {
		File test = lookupFile(path);
		if (test==null) {
		    return path;
		} else {
			String full = test.getAbsolutePath();
			if (full!=null) {
				return full;
			} else {
				return path;
			}
		}
	}
}
