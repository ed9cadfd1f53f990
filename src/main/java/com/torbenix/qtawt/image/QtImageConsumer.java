package com.torbenix.qtawt.image;

import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/** it implements ImageConsumer for the image download in a background thread (ImageProducer)
 * for using with an QtOnScreenImage object, and stores the pixels in a native QImage,
 * from which a pixmap is created on request.
 */
public class QtImageConsumer implements ImageConsumer
{
	/**
	 * Native handles. 0 means none exists.
	 */
	private long qImage = 0;
	private long qPixmap = 0;
	
	private int width;
	private int height;
	private int depth;
	private boolean alpha;

	private QtOnScreenImage image;

	/**
	 * True whenever qPixmap no longer matches qImage. Set after each pixel write or completion,
	 * cleared when the pixmap is rebuilt.
	 */
	private boolean dirty = true;
	
	private int lastSrcX = 0;
	private int lastSrcY = 0;
	private int lastSrcHeight = 0;
	private int lastSrcWidth = 0;
	private int lastDstHeight = 0;
	private int lastDstWidth = 0;

	private Toolkit toolkit;

	/**
	 * Used when no color model arrived before the first pixels.
	 */
	private static final int DEFAULT_DEPTH = 32;

	public QtImageConsumer(QtOnScreenImage image, Toolkit toolkit)
	{
		this.width = -1;
		this.height = -1;
		this.depth = -1;
		this.alpha = false;
		this.image = image;
		this.toolkit = toolkit;
	}

	/**
	 * Creates the native image on the first setPixels. Returns false while the dimensions are
	 * unknown or not positive; the pixels of that call are then dropped.
	 */
	private boolean createImage()
	{
		boolean success = true;
		// Native calls on qImage and qPixmap are made while holding the toolkit lock.
		synchronized(toolkit)
		{	
			// use the default depth if no color model was set
			if (depth == -1)
			{
				depth = DEFAULT_DEPTH;
			} 

			if (width<=0 || height<=0) 
			{
				success = false;
			} else // dimensions on width and height set
			{
				// release the old image and pixmap
				nativeFlush(toolkit,qImage, qPixmap);
				dirty = true;

				// create a new image
				qImage = qPixmap = 0;
				// Handles are zeroed first so the native call never gets the released image.
				qImage = nativeSetDimensions(toolkit,qImage, width, height, depth, alpha);

				// Width and height are reported to observers only once the native image exists.
				image.setReady(ImageObserver.HEIGHT | ImageObserver.WIDTH);
			}
		}
		return success;
	}

	private native long createPixmap(Toolkit toolkit, long pixmap, long qimage, int srcX, int srcY, int srcWidth, int srcHeight, int dstWidth, int dstHeight);

	/**
	 * Releases native handles that flush did not release.
	 */
	public void finalize()
	{
		if ((qImage != 0) || (qPixmap != 0))
		{
			nativeFlush(toolkit,qImage, qPixmap);
		}
	}


	private native void finish(Toolkit toolkit,long qImage);

	/**
	 * Releases the native image and pixmap and resets the state.
	 */
	public void flush()
	{
		synchronized(toolkit)
		{
			nativeFlush(toolkit,qImage, qPixmap);
			dirty = true;
			lastSrcX = lastSrcY = lastSrcHeight = lastSrcWidth = lastDstHeight = lastDstWidth = 0;
			// -1 means unknown, so the next setDimensions is accepted again.
			width = height = depth = -1;
			alpha = false;
			qImage = qPixmap = 0;
		}
	}

	/*
	 * Returns the height of the image
	 */
	public int getHeight()
	{
		return height;
	}

	/*
	 * Returns the pixmap for the requested area. If the QImage doesn't exist
	 * yet then 0 is returned
	 */
	public long getQPixmap(int srcX, int srcY, int srcWidth, int srcHeight, int dstWidth, int dstHeight)
	{
		// Nothing can be drawn until the first pixels have created the image.
		if (qImage == 0) return 0;

		// A negative destination size keeps the aspect ratio. For example, a 200x100 image with
		// dstWidth 50 and dstHeight -1 gives 100*50/200 = 25. Both negative gives the native size.
		// width and height are positive here because qImage exists.
		if (dstHeight < 0)
		{
			if (dstWidth < 0)
			{
				dstWidth = width;
				dstHeight = height;
			}
			else dstHeight = height * dstWidth / width; 
		}
		else if (dstWidth < 0)
		{
			dstWidth = width * dstHeight / height;
		}
		
		// recreate the pixmap only if the image or the requested area changed
		if ((dirty) || 
			(lastSrcX != srcX) || (lastSrcY != srcY) || (lastSrcWidth != srcWidth) || (lastSrcHeight != srcHeight) ||
			(lastDstWidth != dstWidth) || (lastDstHeight != dstHeight))
		{
			// The old pixmap handle is passed so the native side can reuse or replace it.
			qPixmap = createPixmap(toolkit,qPixmap, qImage, srcX, srcY, srcWidth, srcHeight, dstWidth, dstHeight);
			lastSrcX = srcX;
			lastSrcY = srcY;
			lastSrcWidth = srcWidth;
			lastSrcHeight = srcHeight;
			lastDstWidth = dstWidth;
			lastDstHeight = dstHeight;
			
			dirty = false;
		}

		return qPixmap;
	}


	/*
	 * Returns the width of the image
	 */
	public int getWidth()
	{
		return width;
	}

	/*
	 * Called when the ImageProducer has finished delivering all the pixels in the image
	 */
	public void imageComplete(int status)
	{
		int info;
		boolean finishnow;

		// Only SINGLEFRAMEDONE leaves production open for more frames. Every other status finishes
		// the image.
		switch (status)
		{
			case ImageConsumer.IMAGEERROR:
				info = ImageObserver.ERROR;
				finishnow = true;
				break;
			case ImageConsumer.IMAGEABORTED:
				info = ImageObserver.ERROR | ImageObserver.ABORT;
				finishnow = true;
				break;
			case ImageConsumer.SINGLEFRAMEDONE:
				info = ImageObserver.FRAMEBITS;
				finishnow = false;
				break;
			case ImageConsumer.STATICIMAGEDONE:
				info = ImageObserver.ALLBITS;
				finishnow = true;
				break;
			default:
				info = 0;
				finishnow = true;
				break;
		}

		// Set for every status, so the next getQPixmap rebuilds the pixmap.
		dirty  = true;

		if (finishnow)
		{
			synchronized(toolkit)
			{
				finish(toolkit,qImage);
			}
		}
		
		// Tell QtImage what happened
		image.setReady(info);
		image.imageComplete(status);

		if (finishnow) image.getSource().removeConsumer(this);
	}

	private native void nativeFlush(Toolkit toolkit, long img, long pixmap);

	/**
	 * Sets the pixel dimension of the image
	 */
	public native long nativeSetDimensions(Toolkit toolkit, long img, int width, int height, int depth, boolean alpha);

	/**
	 * Sets the ColorModel used for most of the pixels
	 */
	public void setColorModel(ColorModel model)
	{
		if (model instanceof IndexColorModel)
		{
			// depth is floor(log2(mapSize)). For example, 256 gives 8, 16 gives 4, 2 gives 1, and
			// 100 gives 6.
			int mapSize = ((IndexColorModel)model).getMapSize();
			depth = 0;
			while ((mapSize >>= 1) > 0)
			{
				++ depth;
			}
		}
		else  depth = 32;
	}

	/**
	 * Sets the pixel dimension of the image
	 */
	public void setDimensions(int width, int height)
	{
		// The first dimensions win. A later, different size is only logged.
		if (this.width == -1 && this.height == -1)
		{
			this.width = width;
			this.height= height;
		} else if (this.width != width || this.height != height)
		{
			System.err.println("setDimensions invoked twice, prev values = ("+this.width+","+this.height+") new values=("+width+","+height+")");
		}
	}

	/**
	 * Shove the pixels into the native image
	 */	
	private native void setDirectColorPixels(Toolkit toolkit,DirectColorModel model, long img, int[] rgb, int x, int y, int w, int h, int off, int scan);

	/**
	 * The hints are ignored.
	 */
	public void setHints(int hints)
	{
	}

	private native void setIndexColorPixels(Toolkit toolkit, IndexColorModel model, long img, byte[] rgb, int x, int y, int w, int h, int off, int scan, int transparency);

	/**
	 * Shove the pixels into the cache
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte rgb[], int off, int scan)
	{
		synchronized(toolkit)
		{	
			// check if we already have a qimg
			if (qImage != 0 || createImage())
			{
				if (!(model instanceof IndexColorModel))
				{
					// Sized like rgb because the converted values keep the source off and scan
					// positions.
					int pixels[] = new int[rgb.length];
					int n = 0;
					for (int j = 0; j < h; ++ j)
					{
						n = off + j * scan;
						for (int i = 0; i < w; ++ i)
						{
							// Masking with 255 keeps byte values 128..255 from turning negative.
							pixels[n] = model.getRGB(rgb[n] & 255);
							++ n;
						}
					}			
					setDirectColorPixels(toolkit,(DirectColorModel)ColorModel.getRGBdefault(), qImage, pixels, x, y, w, h, off, scan);
				}
				else
				{
					int transparentPixel = ((IndexColorModel)model).getTransparentPixel();
					setIndexColorPixels(toolkit,(IndexColorModel)model, qImage, rgb, x, y, w, h, off, scan, transparentPixel);
				}
				image.unsetReady(ImageObserver.FRAMEBITS);
	 			image.setPixels(x, y, w, h);
				dirty = true;
			}
		}
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, int rgb[], int off, int scan)
	{
		synchronized(toolkit)
		{	
			if (qImage != 0 || createImage())
			{
				boolean isDirectColorModel			=	model instanceof DirectColorModel;
				boolean samePixelFormatAsQImage 	=	false;
				if (isDirectColorModel) 
				{ 
					// The fast path is taken only for an ARGB 8888 layout, which matches the
					// default RGB model, so the ints are passed unchanged.
					samePixelFormatAsQImage =	((((DirectColorModel)model).getAlphaMask() == 0xff000000) &&
													((((DirectColorModel)model).getRedMask() == 0xff0000)) &&
													((((DirectColorModel)model).getGreenMask() == 0xff00)) &&
													((((DirectColorModel)model).getBlueMask() == 0xff)));
				}
				
				if (model instanceof DirectColorModel && samePixelFormatAsQImage)
				{					
					setDirectColorPixels(toolkit,(DirectColorModel)model, qImage, rgb, x, y, w, h, off, scan);
				}
				else
				{
					// convert the pixels to the default RGB color model
					int pixels[] = new int[h * w];

					// -1 means the model has no transparent index.
					int transparent = -1;
					int index = 0;
					int src = 0;

					if (model instanceof IndexColorModel)
					{
						transparent = ((IndexColorModel)model).getTransparentPixel();
					}
					if (transparent >= 0)
					{
						for (int j = 0; j < h; ++ j)
						{
							src = off + j * scan;
							for (int i = 0; i < w; ++ i, ++ src)
							{
								// transparent pixels become fully transparent
								int pixel;
								// The transparent index becomes 0, with every channel and alpha
								// zero.
								if ((pixel = rgb[src]) == transparent) pixels[index ++] = 0;
								else pixels[index ++] = model.getRGB(pixel) ;
							}
						}
					}
					else
					{
						for (int j = 0; j < h; ++ j)
						{
							src = off + j * scan;
							for (int i = 0; i < w; ++ i, ++ src)
							{
								pixels[index ++] = model.getRGB(rgb[src]);
							}
						}
					}
					// The converted buffer is packed, so offset is 0 and scan is w.
					setDirectColorPixels(toolkit,(DirectColorModel)ColorModel.getRGBdefault(), qImage, pixels, x, y, w, h, 0, w);
				}
				
				// New pixels mean the current frame is no longer complete.
				image.unsetReady(ImageObserver.FRAMEBITS);
	 			image.setPixels(x, y, w, h);
				dirty = true;
			}
		}
	}
		
	/**
	 * Sets the property list of the image
	 */
	public void setProperties(Hashtable props)
	{
		image.setProperties(props);
	}
	
}
