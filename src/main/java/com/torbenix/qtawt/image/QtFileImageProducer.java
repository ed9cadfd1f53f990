package com.torbenix.qtawt.image;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;

/** 
 * This is a simple image producer for converting a given image file into a QPixmap.
 */
public class QtFileImageProducer extends ImageProducer 
{
	/** 
	 * Name of the file.
	 */
	private String filename;
	
	/** 
	 * Constructor of the ImageProducer. Stores the parameter.
	 * @param filename name of the file of the image.
	 */
	public QtFileImageProducer(String filename)
	{
		this.filename = filename;	
	}

	/**
	 * Sets the color model of the consumers and starts the native production.
	 * @see #startProduction(String)
	 */
	public void run()
	{
		// Consumers get the default RGB color model before any pixels are delivered.
		for (int i = 0; i < consumers.size(); i++)
		{
			((ImageConsumer)consumers.elementAt(i)).setColorModel(ColorModel.getRGBdefault());
		}
		// This is the native String overload, not startProduction(ImageConsumer). It runs on the
		// production thread.
		startProduction(filename);
	}

	/**
	 * Calls the native function for starting the image production.
	 * @param s file name of the image as string.
	 */
	public native void startProduction(String s);
}
