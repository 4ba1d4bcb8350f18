/*
 * Holds the settings of one conversion queued by a nested convertImage tag. At its end tag,
 * batchTag copies them onto a fresh convertImage and runs it. Width, height and angle are passed
 * on only when they are non-null, so the converter's own defaults apply otherwise.
 */
package com.cj.image;

/**
 * one conversion queued by a convertImage tag inside a batch tag
 */
public class ConversionRecord {

	private String sourceFile = null;
	private String sourceUrl = null;
	private String targetFile = null;
	/**
	 * Width, height and angle stay null ("not set") unless their setter is called.
	 */
	private Integer width = null;
	private Integer height = null;
	private Double angle = null;
	/**
	 * batchTag always copies this flag, so false is passed on even when the setter was never
	 * called.
	 */
	private boolean keepRatio = false;

	public void setSourceFile(String value) {
		this.sourceFile = value;
	}

	public String getSourceFile() {
		return this.sourceFile;
	}

	public void setSourceUrl(String value) {
		this.sourceUrl = value;
	}

	public String getSourceUrl() {
		return this.sourceUrl;
	}

	public void setTargetFile(String value) {
		this.targetFile = value;
	}

	public String getTargetFile() {
		return this.targetFile;
	}

	public void setWidth(Integer value) {
		this.width = value;
	}

	public Integer getWidth() {
		return this.width;
	}

	public void setHeight(Integer value) {
		this.height = value;
	}

	public Integer getHeight() {
		return this.height;
	}

	public void setAngle(Double value) {
		this.angle = value;
	}

	public Double getAngle() {
		return this.angle;
	}

	public void setKeepRatio(boolean value) {
		this.keepRatio = value;
	}

	public boolean getKeepRatio() {
		return this.keepRatio;
	}
}
