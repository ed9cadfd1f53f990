/*
 * Frame peer whose widget is built inside the QtEmbeddedFrame's native handle rather than under a
 * parent peer. print draws nothing.
 */
package com.torbenix.qtawt;

import java.awt.Graphics;
import java.awt.Toolkit;

class QtEmbeddedFramePeer extends QtFramePeer {

    QtEmbeddedFramePeer(Toolkit tk, QtEmbeddedFrame target) {
        super(tk, target);
    }

    private native void makeWidget(int handle);

    void makeWidget(QtPeerBase parent) {
        makeWidget(((QtEmbeddedFrame)target).getHandle());
    }

    public void print(Graphics g) {
    }

}
