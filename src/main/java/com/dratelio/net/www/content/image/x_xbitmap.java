/*
 * Returns a new URLImageSource built on the given connection, so an X bitmap response's content is
 * handed back as an image source.
 */
package com.dratelio.net.www.content.image;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

import sun.awt.image.URLImageSource;

public class x_xbitmap
extends ContentHandler
{

    public Object getContent(URLConnection urlconnection)
        throws IOException
    {
        return new URLImageSource(urlconnection);
    }
}
