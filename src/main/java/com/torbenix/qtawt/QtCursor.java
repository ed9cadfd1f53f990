/*
 * Cursor built from an Image and a hot spot. The constructor waits on a MediaTracker until the
 * image has loaded, then creates the native cursor from it; finalize releases it through destroy.
 */
package com.torbenix.qtawt;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

class QtCursor extends Cursor{
    private long qtcursor;
    private Toolkit toolkit;

    public QtCursor(Toolkit tk, Image image, int hotX, int hotY, String name){
        super(name);
        MediaTracker tracker = new MediaTracker(new Frame());
        tracker.addImage(image, 0);

        try{
            // If the thread is interrupted, the stack trace is printed and the cursor is created
            // anyway.
            tracker.waitForID(0);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        nativeCreate(tk, image, hotX, hotY, name);
    }

    private native void destroy(Toolkit tk);

    public void finalize(){
        destroy(toolkit);
    }

    private native void nativeCreate(Toolkit tk, Image image, int hotX, int hotY, String name);
}
