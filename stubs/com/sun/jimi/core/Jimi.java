/*
 * Stand-in for the Jimi image library, which is served nowhere: putImage hands on to javax.imageio.
 */
package com.sun.jimi.core;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class Jimi
{
	public static void putImage(String mime, Image image, OutputStream out) throws IOException
	{
		BufferedImage buf = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		buf.getGraphics().drawImage(image, 0, 0, null);
		if (!ImageIO.write(buf, mime.substring(mime.indexOf('/') + 1), out))
			throw new IOException("No writer for " + mime);
	}
}
