/*
 * Connects an AWT Frame to a native top-level widget, building on the window peer. After the base
 * initialisation, initWidget pushes the frame's icon, menu bar, resizable flag and title to the
 * native side, in that order. Geometry changes add the native menu bar's height to the requested
 * height. setIconImage blocks until the image has loaded before passing it on.
 */
package com.torbenix.qtawt;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuBar;
import java.awt.Toolkit;
import java.awt.peer.FramePeer;

class QtFramePeer extends QtWindowPeer implements FramePeer {

    private int menuBar;
	private int layout;
    
    QtFramePeer(Toolkit t, Frame frame)
    {
        super(t, frame);
    }

	native void makeWidget(QtPeerBase parent);

    /**
     * The native menu bar is detached with a null peer while the widget still exists, and before
     * the base dispose runs.
     */
    public synchronized void dispose() {
        setMenuBar((QtMenuBarPeer)null);
		layout = 0;
        super.dispose();
    }

	private native void nativeSetIconImage(Image image);

	void initWidget(Object t) {
        super.initWidget(t);
        Frame f = (Frame)t;

        setIconImage(f.getIconImage());
        setMenuBar(f.getMenuBar());
        setResizable(f.isResizable());
        setTitle(f.getTitle());
    }

    private native int menuBarHeight();

    void setGeometry(int x, int y, int w, int h, boolean adjust) {
        // The native menu bar height is added to the requested height, so h = 300 with a 20-pixel
        // bar sets a height of 320.
        h += menuBarHeight();
        
        if (((Frame)target).isResizable()) {
            super.setGeometry(x, y, w, h, adjust);
        } else {
            // A non-resizable frame is made resizable for the duration of the geometry change.
            setResizable(true);
            super.setGeometry(x, y, w, h, adjust);
            setResizable(false);
        }
    }

    public void setIconImage(Image image) {
        // A null image is ignored, and the current native icon stays.
        if (image == null) {
			return;
		}

        MediaTracker t = new MediaTracker((Frame)target);
        t.addImage(image, 0);

        try {
            // Blocks the calling thread until image ID 0 has finished loading. If the thread is
            // interrupted, the trace is printed and the native icon is not set.
            t.waitForID(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        nativeSetIconImage(image);
    }

    private native void setMenuBar(QtMenuBarPeer mbp);

    /**
     * A null menu bar becomes a null peer, which detaches the native bar. A peer that is not a
     * QtMenuBarPeer fails on the cast.
     */
    public synchronized void setMenuBar(MenuBar mb) {
        QtMenuBarPeer mbp = null;
        if (mb != null)
            mbp = (QtMenuBarPeer) sun.awt.AWTAccessor.getMenuComponentAccessor().getPeer(mb);

        setMenuBar(mbp);
    }

    public synchronized native void setResizable(boolean b);

    public native void setTitle(String title);

    public void updateIconImages() {
        java.util.List<Image> icons = ((Frame)target).getIconImages();
        // Only the first of the frame's icons is used. An empty list gives null, so the icon is
        // left unchanged.
        setIconImage(icons.isEmpty() ? null : icons.get(0));
    }
    public void setState(int state) { }
    public int getState() { return Frame.NORMAL; }
    public void setMaximizedBounds(java.awt.Rectangle bounds) { }
    public void setBoundsPrivate(int x, int y, int width, int height) { setBounds(x, y, width, height); }
    public java.awt.Rectangle getBoundsPrivate() { return null; }
    public void emulateActivation(boolean activate) { }

}
