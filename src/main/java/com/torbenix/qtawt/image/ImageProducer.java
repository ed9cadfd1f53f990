package com.torbenix.qtawt.image;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Vector;

/** 
 * Base class for the Qt image producers.
 * It implements java.awt.image.ImageProducer and additionally Runnable, so that the image production
 * runs in a separate thread.
 */
public abstract class ImageProducer implements java.awt.image.ImageProducer, Runnable
{
	/** 
	 * The vector containing the image consumers.
	 */
	protected Vector consumers = new Vector();

	/**
	 * Adds an ImageConsumer to the list of consumers interested in data for this image. 
	 * @param ic the ImageConsumer to be added.
	 */
	public void addConsumer (ImageConsumer ic)
	{
		// A consumer is stored once, so adding it twice does not make it receive each callback
		// twice.
		if (!isConsumer(ic))
			consumers.addElement(ic);
	}

	/**
	 * Informs all ImageConsumers for this image that the ImageProducer has reached the specified status.
	 * @param status the status of image loading: ImageConsumer.IMAGEERROR, ImageConsumer.STATICIMAGEDONE, ImageConsumer.SINGLEFRAMEDONE, or ImageConsumer.IMAGEABORTED 
	 */
	protected void imageComplete (int status)
	{
		// Status goes to every registered consumer in the order they were added, also when one
		// removes itself in its callback.
		Object[] ics = consumers.toArray();
		for (int i=0; i<ics.length; ++i) {
			((ImageConsumer)ics[i]).imageComplete(status);
		}
	} 

	/**
	 * Determines if the specified ImageConsumer is currently on the list of ImageConsumers interested in data for this image.
	 * @param ic the ImageConsumer. 
	 * @return true if the specified ImageConsumer requested this image; false otherwise. 
	 */
	public boolean isConsumer(ImageConsumer ic)
	{
		return consumers.contains(ic);
	} 

	/**
	 * Removes an ImageConsumer from the list of consumers interested in data for this image. 
	 * @param ic the ImageConsumer to be removed from the list. 
	 */
	public void removeConsumer (ImageConsumer ic)
	{
		consumers.removeElement(ic);
	}

	/**
	 * Requests that a given ImageConsumer have the image data delivered one more time in top-down, left-right order. The ImageConsumer is added to the list of consumers.
	 * @param ic the ImageConsumer requesting the resend.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
		// A resend starts a full new production. Every registered consumer gets the data again,
		// not only ic.
		startProduction(ic);
	}
	
	/**
	 * Run method. This method is run in a separate thread and produces the image.
	 */
	public abstract void run();
	
	/**
	 * Used for calling ImageConsumer.setDimensions for the stored consumers.
	 */
	private void setDimensions(int width, int height)
	{
		for (int i = 0; i < consumers.size(); i++)
		{
			((ImageConsumer)consumers.elementAt(i)).setDimensions(width,height);
		}
	}
	
	/*
	 * Used for calling ImageConsumer.setPixels for the stored consumers.
	 */
	private void setPixels(int x, int y, int w, int h, int pixels[])
	{
		// Pixels use the default RGB model with offset 0 and scan w, so the array must hold w*h
		// ints, one row after another.
		for (int i = 0; i < consumers.size(); i++)
		{
			((ImageConsumer)consumers.elementAt(i)).setPixels(x,y,w,h,ColorModel.getRGBdefault(), pixels, 0, w);
		}
	}
	
	/**
	 * Adds consumer to the vector, and starts the thread.
	 * @param ic the consumer which would like to download.
	 */
	public void startProduction(ImageConsumer ic)
	{
		addConsumer(ic);
		System.err.println("startProduction");
		// Each call starts a new thread over this same object, so calls for several consumers can
		// run run() at the same time.
		Thread thread = new Thread(this);
		thread.start();
		System.err.println("Thread started!");
	}	
}
