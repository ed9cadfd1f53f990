/*
 * Peer for a top-level AWT Window backed by a native widget. The constructor fills in a missing
 * background and foreground with system colours, and initWidget fills in a missing font from the
 * toolkit default before the superclass setup runs. Once set up, the window is registered with
 * QtToolkit.windowCreated. setGeometry moves the window away from the screen's top-left corner and
 * adds the warning label's height before passing the bounds on. Most WindowPeer update requests
 * are empty methods.
 */
package com.torbenix.qtawt;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.peer.WindowPeer;

class QtWindowPeer extends QtContainerPeer implements WindowPeer {

    private int physicalTop    = 0;
    /**
     * When this is nonzero, setGeometry adds the native warning label's height to the requested
     * height.
     */
    private int warningLabel   = 0;

    QtWindowPeer(Toolkit toolkit,  Window window) {
        super(toolkit, window);


        // Only missing colours are filled in, so colours the application set itself are kept.
        if (window.getBackground() == null) {
            window.setBackground(SystemColor.window);
        }
        if (window.getForeground() == null) {
            window.setForeground(SystemColor.windowText);
        }

    }

    void initWidget(Object target) {
        Window window = (Window) target;

        // The font is assigned before super.initWidget, so the window already has one when the
        // superclass setup runs.
        if (window.getFont() == null) {
            window.setFont(((QtToolkit)toolkit).getDefaultFont());
        }
        super.initWidget(target);
        // Registration comes after the widget is set up.
        QtToolkit.windowCreated(target, this);
    }

    native void makeWidget(QtPeerBase parent);

    native void nativeSetVisible(boolean visible);

    protected void postWindowEvent(int id) {
        QtToolkit.postEvent(target, new WindowEvent((Window)target, id));
    }

    void setGeometry(int x, int y, int width, int height, boolean useStdSize) {
        // keep top-level windows clear of the screen's top-left corner
        if (!(this instanceof QtEmbeddedFramePeer)) {
            Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
            // On a screen 600 pixels tall, a request at (0, 10) becomes (4, 32). On a screen 300
            // pixels tall, the same request becomes (2, 16). Positions already past these minimums
            // are left unchanged.
            if (dimension.height >= 400) {
                if(x < 4) {
                    x = 4;
                }
                if(y < 32) {
                    y = 32;
                }
            } else {
                if(x < 2) {
                    x = 2;
                }
                if(y < 16) {
                    y = 16;
                }
            }
        }

        if (warningLabel != 0) {
            // If the native call returned 20, a requested height of 200 would become 220.
            height += warningLabelHeight();
        }

        // Always passes true, whatever useStdSize was given.
        super.setGeometry(x, y, width, height, true);
    }

    public native void toBack();

    public native void toFront();

    private native int warningLabelHeight();
    public native void dispose();

    /**
     * These requests are accepted but have no effect on the native window.
     */
    public void updateIconImages() { }
    public void updateAlwaysOnTopState() { }
    public void updateFocusableWindowState() { }
    public void setModalBlocked(java.awt.Dialog d, boolean blocked) { }
    public void updateMinimumSize() { }
    public void setOpacity(float opacity) { }
    public void setOpaque(boolean opaque) { }
    public void updateWindow() { }
    public void repositionSecurityWarning() { }
}
