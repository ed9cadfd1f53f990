package com.torbenix.qtawt;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.peer.WindowPeer;

class QtWindowPeer extends QtContainerPeer implements WindowPeer {

    private int physicalTop    = 0;
    private int warningLabel   = 0;

    /**
     * Colours are filled in only when unset, so colours the application already chose are kept.
     */
    QtWindowPeer(Toolkit toolkit,  Window window) {
        super(toolkit, window);


        if (window.getBackground() == null) {
            window.setBackground(SystemColor.window);
        }
        if (window.getForeground() == null) {
            window.setForeground(SystemColor.windowText);
        }

    }

    void initWidget(Object obj) {
        Window window = (Window) obj;

        // The font is set before base initialization so the native widget is built with a font.
        // When unset, it falls back to the toolkit's cached default.
        if (window.getFont() == null) {
            window.setFont(((QtToolkit)toolkit).getDefaultFont());
        }
        super.initWidget(obj);
        QtToolkit.windowCreated(obj, this);
    }

    native void makeWidget(QtPeerBase parent);

    native void nativeSetVisible(boolean flag);

    protected void postWindowEvent(int i) {
        QtToolkit.postEvent(target, new WindowEvent((Window)target, i));
    }

    void setGeometry(int i, int j, int k, int l, boolean flag) {
        // keep top-level windows clear of the screen's top-left corner
        if (!(this instanceof QtEmbeddedFramePeer)) {
            Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
            // A screen at least 400 px tall enforces x >= 4 and y >= 32; a smaller screen enforces
            // x >= 2 and y >= 16. On a 480 px screen, (0, 0) becomes (4, 32).
            if (dimension.height >= 400) {
                if(i < 4) {
                    i = 4;
                }
                if(j < 32) {
                    j = 32;
                }
            } else {
                if(i < 2) {
                    i = 2;
                }
                if(j < 16) {
                    j = 16;
                }
            }
        }

        // A nonzero warningLabel makes the window taller by the label's native height, so the
        // requested height remains for content.
        if (warningLabel != 0) {
            l += warningLabelHeight();
        }

        // Always passes true, whatever flag was given.
        super.setGeometry(i, j, k, l, true);
    }

    public native void toBack();

    public native void toFront();

    private native int warningLabelHeight();
    public native void dispose();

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
