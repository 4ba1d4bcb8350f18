package com.cj.image;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/*
 * batch of conversions: nested convertImage tags queue their records here,
 * and they are carried out at the end tag
 *
 */
public class batchTag extends BodyTagSupport {

	private List<ConversionRecord> records = new ArrayList<ConversionRecord>();

	/**
	 * called by the nested convertImage tags
	 * @param record
	 */
	public void addRecord(ConversionRecord record) {
		this.records.add(record);
	}

	/**
	 * The body is evaluated straight into the page, so the nested tags run and queue their records.
	 */
	@Override
	public int doStartTag() throws JspException {
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Carries out the queued conversions in the order queued, each through convertImage's own code.
	 */
	@Override
	public int doEndTag() throws JspException {
		try {
			for (ConversionRecord record : this.records) {
				convertImage convert = new convertImage();
				convert.setPageContext(pageContext);
				convert.setSourceFile(record.getSourceFile());
				convert.setSourceUrl(record.getSourceUrl());
				convert.setTargetFile(record.getTargetFile());
				convert.setKeepRatio(record.getKeepRatio());
				if (record.getWidth()!=null) {
					convert.setWidth(record.getWidth());
				}
				if (record.getHeight()!=null) {
					convert.setHeight(record.getHeight());
				}
				if (record.getAngle()!=null) {
					convert.setAngle(record.getAngle());
				}
				convert.doEndTag();
			}
		} finally {
			this.records.clear();
		}
		return EVAL_PAGE;
	}

	@Override
	public void release() {
		this.records.clear();
		super.release();
	}
}
