package com.torbenix.qtawt.image;

import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.util.Enumeration;

/** 
 * An image whose pixels are delivered by an image producer to a QtImageConsumer.
 * It cannot be drawn into.
 */
public class QtOnScreenImage extends QtImage
{
	private java.awt.image.ImageProducer producer;
	private QtImageConsumer consumer;
	/**
	 * Blocks a second production while one runs. Cleared on error, abort or STATICIMAGEDONE.
	 */
	private boolean producing;
	
	private long lastUpdate = 0;
	private int lastX=0;
	private int lastY=0;

	public QtOnScreenImage(java.awt.image.ImageProducer src,Toolkit toolkit) 
	{
		super(toolkit);
		producer=src;
		// One consumer per image, reused by every production.
		consumer = new QtImageConsumer(this,toolkit);
	}

	/**
	 * Flushes the image state and the native resources of the consumer.
	 */
	public void flush() 
	{
		super.flush();
		consumer.flush();
	}

	/**
	 * This method always returns null.
	 */
	public Graphics getGraphics() {
		return null;
	}

	/**
	 * Gets the height of this image.
	 * @param o an image observer. 
	 * @return an integer value representing this image's height. 
	 */
	public int getHeight(java.awt.image.ImageObserver o) 
	{
		// When the height is unknown, this registers o and starts production. It returns -1 unless
		// the producer delivers the size during that call.
		return isReady(o,ImageObserver.HEIGHT) ? consumer.getHeight() : -1;
	}

	/**
	 * Returns a QPixmap pointer for this image. If
	 * the image is still being downloaded or refreshed after
	 * a resize etc, the image size may not be as requested
	 */
	public long getQPixmap(int width, int height)
	{
		// Source -1 means the whole image. The size can differ from the request while pixels are
		// still arriving.
		return consumer.getQPixmap(-1, -1, -1, -1, width, height);
	}

	public long getQPixmap(int srcx, int srcy, int srcwidth, int srcheight, int dstwidth, int dstheight)
	{
		return consumer.getQPixmap(srcx, srcy, srcwidth, srcheight, dstwidth, dstheight);
	}

	/**
	 * There is no buffered pixmap for this image, so 0 is returned.
	 */
	public long getQPixmapFast()
	{
		// Callers getting 0 must use getQPixmap instead.
		return 0;
	}
 	
	/**
	 * Returns an object that produces the pixels for the image.
	 * This method is called by the image filtering classes and by
	 * methods that perform image conversion and scaling.
	 * @return an object that produces the pixels for this image. 
	 */
	public java.awt.image.ImageProducer getSource() 
	{
		return producer;
	}
	
	/**
	 * Gets the width of this image.
	 * @param o an image observer. 
	 * @return an integer value representing this image's width. 
	 */
	public int getWidth(java.awt.image.ImageObserver o) 
	{
		return isReady(o,ImageObserver.WIDTH) ? consumer.getWidth() : -1;
	}

	/**
	 * Sent to the ImageConsumer when the ImageProducer has finished
	 * delivering all the pixels in the image. See imageUpdate in
	 * java.awt.image.ImageObserver for a list of flags 
	 */
	public void imageComplete(int status)
	{
		// An unknown status leaves info 0, so observers are called with no flags.
		int info = 0;

		switch (status)
		{
			case ImageConsumer.IMAGEERROR:
				info = ImageObserver.ERROR;
				producing = false;
				break;
			case ImageConsumer.IMAGEABORTED:
				info = ImageObserver.ABORT;
				producing = false;
				break;
			// producing stays true, so later startProduction calls start nothing.
			case ImageConsumer.SINGLEFRAMEDONE:
				info = ImageObserver.FRAMEBITS;
				break;
			case ImageConsumer.STATICIMAGEDONE:
				info = ImageObserver.ALLBITS;
				producing = false;
				break;
		}
		// Let the image observers know what is happening
		setReady(info);
		
	}

	/**
	 * Returns true if the image is being produced
	 */
	public boolean isProducing()
	{
		return producing;
	}

	/**
	 * Checks to see if the requested information is ready.
	 * An ImageObserver will be added if one is provided and
	 * image production will be started. If isReady is true, then the requested information is available to be queried.
	 * @param observer the ImageObserver to add. 
	 * @param flag the ImageObserver flags to check such as HEIGHT, WIDTH etc. 
	 * @return true the requested flag(s) is reporting complete.
	 */
	private boolean isReady(java.awt.image.ImageObserver observer, int flag)
	{
		boolean ready = isReady(flag);
		if (ready || isReady(ImageObserver.ERROR)) return ready;
		// Checked again because some producers deliver during startProduction.
		addObserver(observer,true);
		return isReady(flag);
	}

	/**
	 * Sent when the pixels are available in a rectangle. (line by line)
	 */
	public void setPixels(int x, int y, int w, int h)
	{
		// The reported size reaches back to the previous origin. For example, lastY 4 with y 5 and
		// h 1 gives th = 1+5-4 = 2.
		int tw = w + x - lastX;	
		int th = h + y - lastY;

		lastX = x;
		lastY = y;

		// An observer whose imageUpdate returns false is removed.
		for (Enumeration e = new java.util.Vector(observers).elements(); e.hasMoreElements(); )
		{
			ImageObserver o = (ImageObserver)e.nextElement();
			if (!o.imageUpdate(this, ImageObserver.SOMEBITS, x, y, tw, th))
			{
				observers.removeElement(o);
			}
		}
	}

	protected void startProduction() 
	{
		// Called from addObserver with load set. Runs at most one production at a time.
		if (!producing)
		{
			producing = true;
			producer.startProduction(consumer);
		}
	}	
}
