package com.cj.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in: a replacement for the outside JPEG encoder that the tags stream their response with.
 * It hands the encoding to the JDK's own JPEG writer (javax.imageio) and splits the finished
 * baseline file into headers, entropy-coded data and the end-of-image marker.
 */
public class JpegEncoder {

	private byte[] jpeg;
	// end of the start-of-scan header
	private int scanStart;

	/**
	 * Encodes the image now; nothing is written until the Write calls, each given its stream.
	 * @param image the image to encode
	 * @param quality 0 to 100
	 * @param out not used here
	 */
	public JpegEncoder(Image image, int quality, OutputStream out) throws IOException {
		BufferedImage rgb = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		rgb.getGraphics().drawImage(image, 0, 0, null);

		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality/100f);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(buffer);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(rgb, null, null), param);
		ios.close();
		writer.dispose();
		this.jpeg = buffer.toByteArray();

		// walk the marker segments after SOI (FFD8) up to and including SOS (FFDA)
		int pos = 2;
		while (true) {
			int marker = jpeg[pos+1] & 0xFF;
			int length = ((jpeg[pos+2] & 0xFF) << 8) | (jpeg[pos+3] & 0xFF);
			pos += 2 + length;
			if (marker==0xDA) {
				break;
			}
		}
		this.scanStart = pos;
	}

	public void WriteHeaders(OutputStream out) throws IOException {
		out.write(jpeg, 0, scanStart);
	}

	public void WriteCompressedData(OutputStream out) throws IOException {
		// the writer ends the file with EOI (FFD9)
		out.write(jpeg, scanStart, jpeg.length - 2 - scanStart);
	}

	public void WriteEOI(OutputStream out) throws IOException {
		out.write(0xFF);
		out.write(0xD9);
	}
}
