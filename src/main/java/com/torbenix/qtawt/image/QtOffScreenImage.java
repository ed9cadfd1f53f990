package com.torbenix.qtawt.image;

import com.torbenix.qtawt.QtOffScreenGraphics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.util.Vector;

/** 
 * An off screen image backed by a native pixmap, which can be drawn into and
 * which produces its own pixels.
 */
public class QtOffScreenImage extends QtImage implements java.awt.image.ImageProducer
{
	private long qpixmap;
	private long tmpPix = 0;
	private Toolkit toolkit;
	private Component component;

	private int width;
	private int height;

	private Vector consumers;

	public QtOffScreenImage(Toolkit _toolkit, Component _component, int _width, int _height)
	{
		super(_toolkit);

		Color c = _component.getBackground();
		// The background is passed as 0x00RRGGBB. Masking keeps it non-negative, so -1 can stand
		// for no background.
		qpixmap = init(_toolkit, c == null ? -1: (c.getRGB() & 0x00ffffff), _width, _height);
		toolkit = _toolkit;
		width= _width;
		height = _height;
		component = _component;
		consumers = new Vector();

		// The pixmap is complete as soon as it is built, so size queries never wait.
		setReady(ImageObserver.ALLBITS);
	}

	public void addConsumer(ImageConsumer ic) 
	{
		// Null is ignored, and a consumer is stored only once.
		if (ic != null && !consumers.contains(ic))
			consumers.addElement(ic);
	}

	private native long createPixmap(Toolkit toolkit, int srcX, int srcY, int srcWidth, int srcHeight, int dstWidth, int dstHeight, long _qpixmap, long _tmpPix);

	protected native void dispose(Toolkit toolkit, long _qpixmap, long _tmpPix);


	/**
	 * Defined here to stop QtImage.flush from being called.
	 */
	public void flush()
	{
	}

	public void finalize()
	{
		// Both pixmaps are released together. qpixmap is zeroed so a second call does nothing.
		if (qpixmap != 0) {
			dispose(toolkit, qpixmap, tmpPix);
			qpixmap = 0;
		}
	}

	public Graphics getGraphics()
	{
		// Drawing goes into the same pixmap that getQPixmapFast returns.
		return new QtOffScreenGraphics(toolkit, component, qpixmap);
	}

	public int getHeight(ImageObserver io) 
	{
		return height;
	}

	public long getQPixmap(int width, int height)
	{
		// The same aspect rule as QtImageConsumer. For example, a 400x300 image asked for width
		// 200 and height -1 gives 300*200/400 = 150.
		if (height < 0)
		{
			if (width < 0)
			{
				width = this.width;
				height = this.height;
			}
			else height = this.height * width / this.width;
		}
		else if (width < 0)
		{
			width = this.width * height / this.height;
		}

		// no scaling needed
		if (width == this.width && height == this.height)
			return qpixmap;

		// Source -1 means the whole pixmap. tmpPix is passed back so the native side can reuse it.
		// The result is shared until the next scaled request.
		tmpPix = createPixmap(toolkit, -1, -1, -1, -1, width, height, qpixmap, tmpPix);
		return tmpPix;
	}

	public long getQPixmap(int srcx, int srcy, int srcwidth, int srcheight, int dstwidth, int dstheight)
	{
		// Always goes through the native call, even when no scaling is needed.
		tmpPix = createPixmap(toolkit, srcx, srcy, srcwidth, srcheight, dstwidth, dstheight, qpixmap, tmpPix);
		return tmpPix;
	}

	/**
	 * This just returns the current, bufferred pixmap without
	 * scaling, clipping etc
	 */
	public long getQPixmapFast()
	{
		return qpixmap;
	}

	public java.awt.image.ImageProducer getSource()
	{
		return this;
	}

	public int getWidth(ImageObserver io) 
	{
		return width;
	}

	protected native long init(Toolkit toolkit, int color, int width, int height);
	
	/** Determines if the specified ImageConsumer is on the list of ImageConsumers currently interested in data for this image.
	 @param ic the ImageConsumer.
	 @return true if the ImageConsumer is on the list; false otherwise.
	 */
	public boolean isConsumer(ImageConsumer ic)
	{
		return consumers.contains(ic);
	}

	private native int[] pixels(Toolkit toolkit, long qpixmap);

	/** Removes an ImageConsumer from the list of consumers
	 interested in data for this image.
	 @param ic the image consumer on the list to remove.
	 */
	public void removeConsumer (ImageConsumer ic)
	{
		if (consumers.contains(ic))
			consumers.removeElement(ic);
	}

	/** Requests that a given ImageConsumer have the image data
	 delivered one more time, in top down, left to right order.
	 @param ic the image consumer to call back with the pixels.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
		startProduction(ic);
	}

	/** Adds an ImageConsumer to the list of ImageConsumers interested in data for this image, and immediately starts delivery of the image data through the ImageConsumer interface.
	 @param ic the ImageConsumer to add.
	 */
	public void startProduction(ImageConsumer ic)
	{
		addConsumer(ic);

		// Every registered consumer, not only ic, gets the dimensions and pixels again.
		for (int i = 0; i < consumers.size(); i++)
		{
			((ImageConsumer)consumers.elementAt(i)).setDimensions(width, height);
		}

		// Read as rows of width ints, so row h starts at h*width.
		int [] pix = pixels(toolkit, qpixmap);

		// One row per call, so scan 0 is never used to step to a second row.
		for(int h = 0; h < height; ++h)
			for (int i = 0; i < consumers.size(); i++)
			{
				((ImageConsumer)consumers.elementAt(i)).setPixels(0, h, width, 1, ColorModel.getRGBdefault(), pix, h*width, 0);
			}

		// SINGLEFRAMEDONE does not finish a QtImageConsumer or remove it, so it can be sent later
		// drawing again.
		for (int i = 0; i < consumers.size(); i++)
		{
			((ImageConsumer)consumers.elementAt(i)).imageComplete(ImageConsumer.SINGLEFRAMEDONE);
		}
	}
}
