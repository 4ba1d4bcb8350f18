package com.cj.image;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.io.Opener;
import ij.process.ImageProcessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/*
 * crop image
 *
 */
public class cropImage extends TagSupport {

	private PageContext pageContext;
	private Tag parent;
	
	// image params
	private String sourceFile = null;
	private String sourceUrl = null;
	private String targetFile = null;
	private Integer width = null;
	private Integer height = null;
	private Double angle = null;
	private boolean overwrite = true;
	/**
	 * A null x or y centres the crop on that axis.
	 */
	private Integer x = null;
	private Integer y = null;
	
	/**
	 * set x coordinate as x=[0..n]
	 * @param value
	 */
	public void setX(int value) {
		this.x = new Integer(value);
	}
	
	/**
	 * return x
	 * @return
	 */
	public int getX() {
		return this.x.intValue();
	}

	/**
	 * set y coordinate as y=[0..n]
	 * @param value
	 */
	public void setY(int value) {
		this.y = new Integer(value);
	}
	
	/**
	 * return y
	 * @return
	 */
	public int getY() {
		return this.y.intValue();
	}

	/**
	 * if set to false and target file exists do not apply image transformation
	 * because it already exists
	 * @param value
	 */
	public void setOverwrite(boolean value) {
		this.overwrite = value;
	}

	/**
	 * return overwrite
	 * @return
	 */
	public boolean getOverwrite() {
		return overwrite;
	}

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
	 * set target file, it can be absolute path or relative to application context path
	 * if target file is not set image will be displayed as a response from server.
	 * @param value
	 */
	public void setTargetFile(String value) {
		this.targetFile = value;
	}
	
	/**
	 * return target file
	 * @return
	 */
	public String getTargetFile() {
		return this.targetFile;
	}
	
	/**
	 * set width of the crop area, negative value means full image width
	 * @param value
	 */
	public void setWidth(int value) {
		this.width = new Integer(value);
	}
	
	/**
	 * return width
	 * @return
	 */
	public int getWidth() {
		return this.width.intValue();
	}
	
	/**
	 * set height of the crop area, negative value means full image height
	 * @param value
	 */
	public void setHeight(int value) {
		this.height = new Integer(value);
	}
	
	/**
	 * return height
	 * @return
	 */
	public int getHeight() {
		return this.height.intValue();
	}
	
	/**
	 * rotate image by given angle in degrees
	 * @param value
	 */
	public void setAngle(double value) {
		this.angle = new Double(value);
	}
	
	/**
	 * set angle in degrees using string instead of floating
	 * @param value
	 */
	public void setAngle(String value) {
		this.angle = new Double(value);
	}
	
	/**
	 * return rotation angle
	 * @return
	 */
	public double getAngle() {
		return this.angle.doubleValue();
	}
	
	/**
	 * This tag has no body; all the work is done in doEndTag.
	 */
	@Override
	public int doStartTag() throws JspException {
		return SKIP_BODY;
	}
	
	@Override
	public int doEndTag() throws JspException {
		// check params
		if ((this.sourceFile==null)&&(this.sourceUrl==null)) {
			throw new JspException("you have to set either sourceFile or sourceUrl");
		}
		// Both sizes are required. A negative one means the full size of the image on that side.
		if ((this.width==null)||(this.height==null)) {
			throw new JspException("crop: you have to set width and height");
		}

		// skip if target exists and must not be overwritten
		if ((this.targetFile!=null)&&(overwrite==false)) {
			// When overwrite is false and the target is already a readable file, nothing is opened
			// or cropped.
			File target = this.lookupFile(targetFile);
			if ((target!=null)&&(target.isFile())&&(target.canRead())) {
				// we have target file and we should not overwrite
				dropData();
				return EVAL_PAGE;
			}
		}
		
		// check source
		try {
			
			// URL sources get no pre-check; a failed load shows up as a null from openURL below.
			if (this.sourceFile!=null) {
			    // check files
			    File f = lookupFile(this.sourceFile);
			    if (f==null) {
			 	   throw new JspException("Could not open file "+ this.sourceFile +" . is null");
			    } else if (!f.isFile()) {
			 	   throw new JspException("Could not open file "+ this.sourceFile +" . not file");
			    } else if (!f.canRead()) {
			 	   throw new JspException("Could not open file "+ this.sourceFile +" . cannot read");
			 	   
			    }
			}

			// ok we can proceed:
			
			// open source file
			Opener oper = new Opener();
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

			ImageProcessor ipr = ip.getProcessor();

			// apply transforms
			if (angle!=null) {
				// Rotation runs first, so x, y and centring refer to the rotated image.
				ipr.rotate(angle);
			}
			
			// crop size
			int w = this.width;
			if (w<0) {
				w = ipr.getWidth();
			}
			int h = this.height;
			if (h<0) {
				h = ipr.getHeight();
			}

			int xStart = 0;
			int yStart = 0;

			if (this.x!=null) {
				xStart = this.getX();
			} else {
				// center on x
				xStart = (ipr.getWidth()-w)/2;
			}

			if (this.y!=null) {
				yStart = this.getY();
			} else {
				// center on y
				yStart = (ipr.getHeight()-h)/2;
			}
			
			// crop() copies only the area set here into a new processor.
			ipr.setRoi( xStart, yStart, w, h);
			
			ImageProcessor newone = ipr.crop();
			// Swap the cropped processor into the ImagePlus so that both the save and the stream
			// use the cropped image.
			ip.setProcessor(null,newone);
			
			if (targetFile!=null){
				// targetFile specified
				// so save image into target file ( no force)

				// TIP: we must traverse in order to
				// prevent do not exist directory exception
				String filename = getFullPath(targetFile);
				// Create the missing parent directories first; saving into a directory that does
				// not exist fails.
				traverse(filename);
				// The output is always JPEG, whatever extension the target name has.
				new FileSaver(ip).saveAsJpeg(filename);
				// release pointers to the image
				ipr = null;
				newone = null;
				oper = null;
				ip = null;
				dropData();
				return EVAL_PAGE;
			} else {
				// try to clear pending output
				
				oper = null;
				
				try {
					// Drop the buffered page text so that nothing comes before the image bytes.
					// Clearing throws once the buffer has been flushed, so errors are ignored.
					pageContext.getOut().clear();
					pageContext.getOut().clearBuffer();
				} catch (Exception ignore) {
					// do nothing
				}

				// targetFile not specified so print response as JPEG stream
				OutputStream st = pageContext.getResponse().getOutputStream();

				BufferedOutputStream bos = new BufferedOutputStream(st);

				// Quality 65. Headers, compressed data and the end marker must be written in this
				// order.
				JpegEncoder je = new JpegEncoder(ip.getImage(), 65, bos);
				

				je.WriteHeaders(bos);
				je.WriteCompressedData(bos);
				je.WriteEOI(bos);
				bos.close();

				st.flush();
				
				// help garbage collector
				ip = null;
				newone = null;
				oper = null;
				
				dropData();
				
				// SKIP_PAGE stops the rest of the page, so no markup follows the image bytes.
				return SKIP_PAGE;
			}

		} catch (Exception e) {
			// Every failure, including the JspExceptions above, is rewrapped with this message.
			throw new JspException("Could not proceed image "+ e.toString());
		}
	}

	@Override
	public void release() {
	    dropData();
	}

	/**
	 * Restores the field defaults, since the container may reuse this handler with only some
	 * attributes set.
	 */
	private void dropData() {
		// free resources
		this.sourceFile = null;
		this.sourceUrl = null;
		this.targetFile = null;
		this.width = null;
		this.height = null;
		this.angle = null;
		this.overwrite = true;
		this.x = null;
		this.y = null;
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
	 * A relative name resolves against the real path of the web application root. This method
	 * never returns null.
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

	/**
	 * Creates the parent directories one level at a time and stops at the first mkdir that fails.
	 */
	private void traverse(String filename) {
		// create missing parent directories of the file
		int i = filename.lastIndexOf("/");
		int j = filename.lastIndexOf("\\");

		if ((i>0)||(j>0)) {
			if (i>j) {
				j=i;
			}
			if (j==0) {
				return;
			}
			// there are some delimiters
			String path = filename.substring(0,j);

			// init stock tokenizer
			StringTokenizer st = new StringTokenizer(path,"/\\");

			if (!st.hasMoreTokens()) {
				return;
			}

			// instanciate first directory
			String s1 = st.nextToken();

			if (path.startsWith("/")) {
				s1 = "/"+s1;
			}
			
			String full = s1 + "/";

			try {
				File f = lookupFile(full);

				if (f.isDirectory()==false) {
					boolean ok = f.mkdir();
					if (ok==false) {
						return;
					}
				}
			} catch (Exception ex) {
				return;
			}

			// now traverse
			while (st.hasMoreTokens()) {
				String s = st.nextToken();

				full = full + s + "/";

				try {
					File f = lookupFile(full);
					if (f.isDirectory()==false) {
						boolean ok = f.mkdir();
						if (ok==false) {
							return;
						}
					}
				} catch (Exception ex) {
					return;
				}
			}
		}
	}
	
}
