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

/**
 * tag used to convert image
 */
public class convertImage extends TagSupport {

	/**
	 * These fields hide the ones inherited from TagSupport. The setPageContext and setParent
	 * overrides below fill only these, so all code in this class reads these copies.
	 */
	private PageContext pageContext;
	private Tag parent;
	
	// image params
	private String sourceFile = null;
	private String sourceUrl = null;
	private String targetFile = null;
	/**
	 * Width, height and angle are boxed so that null means "not set". dropData puts them back to
	 * null after every use.
	 */
	private Integer width = null;
	private Integer height = null;
	private Double angle = null;
	private boolean keepRatio = false;
	private boolean interpolate = false;
	private boolean overwrite = true;
	
	/**
	 * set interpolate=true|false : if set to true use interpolation to improve resize and rotate
	 * @param value
	 */
	public void setInterpolate(boolean value) {
		this.interpolate = value;
	}

	/**
	 * return interpolate
	 * @return
	 */
	public boolean getInterpolate() {
		return this.interpolate;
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
	 * set width to resize image, can use in conjunction with height or only width to keep aspect ratio
	 * @param value
	 */
	public void setWidth(int value) {
		// A negative value is accepted, and doEndTag then uses the source image's own width for
		// that side.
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
	 * set height to resize image, can use in conjunction with width or only height to keep aspect ratio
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
		// Text that is not a number makes new Double throw NumberFormatException while the
		// attribute is being set.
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
	 * if setKeepRatio(true) and width or height resize specified then image will keep its aspect ratio
	 * @param value
	 */
	public void setKeepRatio(boolean value) {
		this.keepRatio = value;
	}
	
	/**
	 * return value of keep ratio
	 * @return
	 */
	public boolean getKeepRatio() {
		return this.keepRatio;
	}
	
	@Override
	public int doStartTag() throws JspException {
		return SKIP_BODY;
	}
	
	/**
	 * The order of steps is: check the parameters, check overwrite, queue the job to an enclosing
	 * batch, or else convert now. Returns EVAL_PAGE when the image is written to a file and
	 * SKIP_PAGE when it is streamed as the response.
	 */
	@Override
	public int doEndTag() throws JspException {
		// check params
		if ((this.sourceFile==null)&&(this.sourceUrl==null)) {
			throw new JspException("you have to set either sourceFile or sourceUrl");
		}

		// if in the batch tag - then we have to process target files
		batchTag batch = (batchTag)findAncestorWithClass(this,batchTag.class);

		// skip if target exists and must not be overwritten
		if ((this.targetFile!=null)&&(overwrite==false)) {
			File target = this.lookupFile(targetFile);
			if ((target!=null)&&(target.isFile())&&(target.canRead())) {
				// we have target file and we should not overwrite
				dropData();
				return EVAL_PAGE;
			}
		}
		
		if (batch!=null) {
			// check the target file
			if (this.targetFile==null) {
				throw new JspException("convertImage: targetFile must be not null in the batch mode");
			}

			// add record to batch processing list
			ConversionRecord record = new ConversionRecord();
			
			record.setSourceFile(sourceFile);
			record.setSourceUrl(sourceUrl);
			record.setTargetFile(targetFile);
			record.setKeepRatio(keepRatio);

			// Values that were not set are left out of the record instead of being passed as null.
			if (width!=null) {
				record.setWidth(width);
			}
			if (height!=null) {
				record.setHeight(height);
			}
			if (angle!=null) {
				record.setAngle(angle);
			}
			
			batch.addRecord(record);
			dropData();

			return EVAL_PAGE;
		}
		
		// check source
		try {
			
			// URL sources get no pre-check here; a failed load shows up as a null from openURL
			// below.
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

			// apply transforms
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

			// This must be set before rotate and resize so that both of them interpolate.
			if (interpolate) {
				ipr.setInterpolate(true);
			}
			
			// Rotation runs before resizing, so the sizes read below for negative or keepRatio
			// values are taken after the rotation.
			if (angle!=null) {
				ipr.rotate(angle);
			}
			
			// resize image
			if ((width!=null)&&(height!=null)) {
				// When both sides are given, keepRatio is ignored.
				int w = width;
				if (w<0) {
					w = ipr.getWidth();
				}
				int h = height;
				if (h<0) {
					h = ipr.getHeight();
				}
				ip.setProcessor(null,ipr.resize(w,h));
			} else if (width!=null) {
				int w = width;
				if (w<0) {
					w = ipr.getWidth();
				}
				int h = ipr.getHeight();
				// Integer math, multiplied before dividing so the fraction is not lost early.
				// Example: 800x600 with width=400 gives h = 600*400/800 = 300. Without keepRatio
				// the height stays at 600 and the image is squeezed.
				if (keepRatio) {
					// maintain keep ratio
					h = h*w/ipr.getWidth();
				}
				ip.setProcessor(null,ipr.resize(w,h));
			} else if (height!=null) {
				int h = height;
				if (h<0) {
					h = ipr.getHeight();
				}
				int w = ipr.getWidth();
				// Example: 800x600 with height=300 gives w = 800*300/600 = 400, truncated toward
				// zero.
				if (keepRatio) {
					// maintain keep ratio
					w = w*h/ipr.getHeight();
				}
				ip.setProcessor(null,ipr.resize(w,h));
			}
			
			if (targetFile!=null){
				// targetFile specified
				// so save image into target file ( no force)
				FileSaver fs = new FileSaver(ip);

				// TIP: we must traverse in order to
				// prevent do not exist directory exception
				String filename = getFullPath(targetFile);
				// Create the missing parent directories first; saving into a directory that does
				// not exist fails.
				traverse(filename);
				// The output is always JPEG, whatever extension the target name has.
				fs.saveAsJpeg(filename);
				// release pointers to the image
				ipr = null;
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
				// Quality 65 applies only to the streamed response. Headers, compressed data and
				// the end marker must be written in this order.
				JpegEncoder je = new JpegEncoder(ip.getImage(), 65, bos);

				je.WriteHeaders(bos);
				je.WriteCompressedData(bos);
				je.WriteEOI(bos);
				bos.close();

				st.flush();
				
				// help garbage collector
				ip = null;
				oper = null;
				
				dropData();
				
				// SKIP_PAGE stops the rest of the page, so no markup is appended after the image
				// bytes.
				return SKIP_PAGE;
			}

		} catch (Exception e) {
			// Every failure, including the JspExceptions thrown above, is rewrapped with this
			// message.
			throw new JspException("Could not proceed image "+ e.toString());
		}
	}

	@Override
	public void release() {
	    dropData();
	}

	/**
	 * Restores the same defaults as the field initializers, so a reused handler starts clean.
	 */
	private void dropData() {
		// free resources
		this.sourceFile = null;
		this.sourceUrl = null;
		this.targetFile = null;
		this.width = null;
		this.height = null;
		this.angle = null;
		this.keepRatio = false;
		this.interpolate = false;
		this.overwrite = true;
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
	 * Creates each parent directory in turn. Example: "/var/www/img/a/b.jpg" tries /var/,
	 * /var/www/, /var/www/img/ and /var/www/img/a/. It stops silently at the first mkdir that
	 * fails.
	 */
	private void traverse(String filename) {
		// create missing parent directories of the file
		int i = filename.lastIndexOf("/");
		int j = filename.lastIndexOf("\\");

		// The last separator of either kind ends the directory part. A separator only at index 0
		// means there is nothing to create.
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
