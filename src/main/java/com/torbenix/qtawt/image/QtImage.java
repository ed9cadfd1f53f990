package com.torbenix.qtawt.image;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * Qt version of an image class by derivating from AWT image. It stores all the attribs as usually, e.g. observers, 
 * availInfo, props, but implements all necessary to get a functioning image operating by it self.
 */
public abstract class QtImage extends Image
{
	/**
	 * An observer is dropped once its imageUpdate returns false.
	 */
	protected Vector observers = new Vector();
	/**
	 * A bit mask of ImageObserver flags. 0 means nothing is known yet.
	 */
	protected int availInfo = 0;
	private Hashtable props;

	protected QtImage(Toolkit _toolkit)
	{

	}

	/**
	 * Adds an Image Observer to the image.
	 *  @param o the image observer to be added. 
	 *  @param load if this parameter is true, start loading. 
	 */
	public void addObserver(ImageObserver o,boolean load)
	{
		// A null observer is not stored, but load still starts production.
		if (o != null && !observers.contains(o))
			observers.addElement(o);

		if (load)
			startProduction();
	}

	/**
	 * Resets the status information and clears the properties of this image.
	 */
	public void flush()
	{
		availInfo = 0;
		if (props != null)
			props.clear();
	}

	/**
	 * Determines the height of the image. 
	 * @param o an image observer. Gets passed to imageUpdate with information on the image conversion.
	 * @return an integer indicating the height of the image if the height is known, else -1. 
	 */
	public abstract int getHeight(ImageObserver o);

	/**
	 * Use this method to get a property of this image by name.
	 * @param name of the property to get. 
	 * @param o an image observer. Not used. 
	 * @return the value of the named property, UndefinedProperty if it is not set, or null if no properties are available.
	 */
	public Object getProperty(String name,ImageObserver o)
	{
		if (props != null) {
			Object val = props.get(name);
			// An unset name gives UndefinedProperty. Null is returned only when no property table
			// was set at all.
			if (val == null) return Image.UndefinedProperty;
			else return val;
		}
		return null;
	}
	
	/**
	 * Returns the QPixmap pointer for this image.
	 * @param width desired width of the pixmap on the screen
	 * @param height desired height of the pixmap on the screen
	 * @return pixmap pointer for this image.
	 */
	public abstract long getQPixmap(int width, int height);

	/**
	 * Returns the QPixmap pointer for this image.
	 * @param srcx desired x coordinate of the subimage
	 * @param srcy desired y coordinate of the subimage
	 * @param srcwidth desired width of the subimage
	 * @param srcheight desired height of the subimage
	 * @param dstwidth desired width of the pixmap on the screen
	 * @param dstheight desired height of the pixmap on the screen
	 * @return pixmap pointer for this image.
	 */
	public abstract long getQPixmap(int srcx, int srcy, int srcwidth, int srcheight, int dstwidth, int dstheight);
	
	/**
	 * This is a low level function for getting the saved QPixmap. Use with caution.
	 * Unlike getQPixmap() it just returns the pointer for the current, buffered image.
	 */
	public abstract long getQPixmapFast();

	/**
	 * Gets the width of this image.
	 * @param o an image observer. 
	 * @return an integer value representing this image's width.
	 */
	public abstract int getWidth(ImageObserver o);

	/**
	 * Returns the status of the image loading operation.
	 */
	public int getStatusInfo()
	{
		return availInfo;
	}

	/**
	 * Returns true if any of the given status flags is set.
	 */
	public boolean isReady(int info)
	{
		// Any, not all: isReady(WIDTH|HEIGHT) is true when only WIDTH is set.
		return (availInfo & info) != 0;
	}
	
	/**
	 * Removes an image observer from the image.
	 */
	public void removeObserver(ImageObserver o)
	{
		if (observers.contains(o))
			observers.removeElement(o);
	}
	
	/**
	 * Package private. QtImageConsumer forwards the producer's properties here.
	 */
	void setProperties(Hashtable props)
	{
		this.props=props;
	}
	
	/**
	 * Sets the status of the image loading operation and notifies the observers.
	 */
	public void setReady(int info)
	{
		int i=0;
		// Flags accumulate. Observers are told only the bits added by this call, not the whole of
		// availInfo.
		availInfo |= info;
				
		// The index moves on only when the observer is kept, because removing one shifts the later
		// ones down.
		while (i < observers.size()) {
			ImageObserver observer = (ImageObserver)observers.elementAt(i);
			// The size passed is what the subclass reports now. For QtOnScreenImage it is -1 while
			// still unknown.
			if (!observer.imageUpdate(this, info, 0, 0, getWidth(null), getHeight(null)))
				observers.removeElementAt(i);
			else i++;
		}
	}

	/**
	 * Starts the image production. Does nothing by default.
	 */
	protected void startProduction()
	{
	}
	
	/**
	 * Unsets specific status from the image.
	 */
	public void unsetReady(int info)
	{
		// Clears only the given bits and notifies no one.
		availInfo &= ~info;
	}
}
