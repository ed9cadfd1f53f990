package com.torbenix.qtawt.image;

/** 
 * This is a subclass of ImageProducer. It adds just few specifications for decoding streamed data from network or
 * from a user buffer. The data will be read from a given byte array and length.
 */	
public abstract class QtStreamProducer extends ImageProducer
{
	/** 
	 * Pointer to a decoder for the stream data.
	 */
	private long decoder = 0;

	/**
	 * Constructor of the ImageProducer.
	 */
 	QtStreamProducer()
 	{
	}

	/**
	 * Calls the native function convertImage.
	 *@param data array of bytes
 	*@param len the length of data needed to convert
 	*/
	protected native void convertImage(byte[] data, int len);

	/**
	 * Calls the necessary native function for the initialisation.
	 * This function will be called before convertImage.
	 */
	protected native void init();
}
