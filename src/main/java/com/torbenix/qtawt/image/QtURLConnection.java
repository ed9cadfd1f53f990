package com.torbenix.qtawt.image;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class is a convenience class for user to transfer their own resource over this URL connection.
 */
public class QtURLConnection extends URLConnection
{
	/**
	 * Stores the data of the resource.
	 */
	private byte[] data;

	/**
	 * Stores the offset of the resource in the array.
	 */
	private int offset;

	/**
	 * Stores the length of the resource.
	 */
	private int count;

	/**
	 * Stores the reference to the url and stores data and offset and length.
	 * @param url reference to the url.
	 * @param data the resource.
	 * @param offset offset in the array of the resource.
	 * @param count length of the resource.
	 */
	public QtURLConnection(URL url, byte[] data, int offset, int count)
	{
		// The array is kept, not copied, so later changes to it are seen by new streams.
		super(url);
		this.data = data;
		this.offset = offset;
		this.count = count;
	}

	/**
	 * Connect. With our object we don't need to connect explicitly.
	 */
	public void connect() 
	{
	}

	/**
	 * Traverses the data from the resource and tries to guess from there the type.
	 * @return type of the resource.
	 */
	public String getContentType()
	{
		try
		{
			// A fresh stream is used each call, so every guess starts at offset. The result is
			// null when the type is not recognised.
			return guessContentTypeFromStream(new ByteArrayInputStream(data, offset, count));
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a input stream for the resource.
	 * @return inputstream to the resource.
	 */
	public InputStream getInputStream()
	{
		// Each call gives a new stream over the same count bytes, starting at offset.
		return new ByteArrayInputStream(data, offset, count);
	}

}
