package com.torbenix.qtawt.image;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/** 
 * This is a simple image producer, it downloads the image in the background and converts it to a QPixmap.
 * @see QtStreamProducer
 */
public class QtUrlImageProducer extends QtStreamProducer
{
	/**
	 * The URLconnection for downloading.
	 */
	private URLConnection urlc;
	
	/**
	 * The inputstream which we get from the urlconnection.
	 */
	private InputStream stream;

	/**
	 * The stored buffer which will be updated every time when we fetching from the urlconnection.
	 */
	private byte[] bytes;
	
	/**
	 * Constructor for setting the connection and stores the connection. And makes a buffer for the downloading.
	 * @param url connection to the image
	 */
	public QtUrlImageProducer(URLConnection url) 
	{
		super();
		urlc = url;
		// A fixed 1024-byte chunk buffer, reused for every read.
		bytes = new byte[1024];
	}

	/**
	 * Implementation of the Runnable run function.
	 * Sets the color model of the consumers, then reads from the input stream of the connection
	 * and calls the native function convertImage for making the QImage.
	 */
	public void run()
	{
		for (int i = 0; i < consumers.size(); i++) 
		{
			((ImageConsumer)consumers.elementAt(i)).setColorModel(ColorModel.getRGBdefault());
		}
		init();
		int ch;
		try 
		{
			// Opened on the production thread, so connection delays do not block the caller of
			// startProduction.
			stream = urlc.getInputStream();
			// Only the ch bytes read this time are converted. The same buffer is then refilled by
			// the next read.
			while ((ch = stream.read(bytes)) != -1) 
			{
				convertImage(bytes,ch);
			}
		} 
		catch (IOException ie) 
		{
			System.err.println("IOException");
			// On a read failure every consumer receives IMAGEERROR.
			imageComplete(ImageConsumer.IMAGEERROR);
		}
		finally
		{
			try
			{
				if (stream != null) stream.close();
			}
			catch (IOException ie)
			{
			}
		}
	}
}
