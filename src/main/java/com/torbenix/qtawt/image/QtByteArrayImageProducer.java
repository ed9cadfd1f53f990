package com.torbenix.qtawt.image;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;

/** 
 * This is a simple image producer for converting a given byte array in the memory pointed with offset and 
 * length to a QPixmap.
 * @see QtStreamProducer
 */
public class QtByteArrayImageProducer extends QtStreamProducer implements Runnable
{
	/** 
	 * This array stores the data to be converted.
	 */
	private byte data[];

	/** 
	 * Constructor of this ImageProducer. Stores the data, copying it if an offset is given.
	 * @param data the byte array of the data to be converted.
	 * @param off the offset of the data to be converted.
	 * @param len the length of the data to be converted.
	 */
	public QtByteArrayImageProducer(byte data[], int off, int len)
	{
		// With off 0 and the array's full length the caller's array is kept as it is.
		if (off != 0 || len != data.length)
		{
			// Copies len bytes starting at off. For example, off 4 and len 10 copies data[4] to
			// data[13]. Throws if off+len is past the end of data.
			this.data = new byte[len];
			for(int i=0; i<len; i++)
				this.data[i] = data[i+off];
		}
		else this.data = data;
	}

	/**
	 * Implementation of the Runnable run function.
	 * Sets the color model of the consumers and converts the data.
	 */
	public void run()
	{
		for (int i = 0; i < consumers.size(); i++) 
		{
			((ImageConsumer)consumers.elementAt(i)).setColorModel(ColorModel.getRGBdefault());
		}
		// init must come before convertImage. The color model is set first so consumers know the
		// format before any pixels arrive.
		init();
		convertImage(data, data.length);
	}

}
