/*
 * Frame that lives inside an existing native window identified by an int handle. The constructor
 * stores the handle and then installs the peer from QtToolkit.createEmbeddedFrame; the peer reads
 * the handle through getHandle when it makes its widget.
 */
package com.torbenix.qtawt;

import java.awt.Toolkit;

import sun.awt.EmbeddedFrame;

public class QtEmbeddedFrame extends EmbeddedFrame {

    protected int handle;

    public QtEmbeddedFrame() {
        this(0);
    }

    public QtEmbeddedFrame(int handle) {
        // The handle has to be stored before the peer is created.
        this.handle = handle;
        setPeer(((QtToolkit)Toolkit.getDefaultToolkit()).createEmbeddedFrame(this));
    }

    public void registerAccelerator(java.awt.AWTKeyStroke stroke) {
    }

    public void unregisterAccelerator(java.awt.AWTKeyStroke stroke) {
    }

    public int getHandle() {
        return handle;
    }

}
