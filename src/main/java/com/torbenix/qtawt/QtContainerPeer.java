package com.torbenix.qtawt;

import java.awt.Container;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.peer.ContainerPeer;

/**
 * Container peer with zero insets; its validation hooks do nothing.
 */
class QtContainerPeer extends QtComponentPeer implements ContainerPeer {

    QtContainerPeer(Toolkit tk, Container target) {
        super(tk, target);
    }

    public void beginValidate() {
    }

    public void endValidate() {
    }

    public void beginLayout() {
    }

    public void endLayout() {
    }

    public Insets getInsets() {
        return new Insets(0, 0, 0, 0);
    }

    public Insets insets() {
        return getInsets();
    }

    native void makeWidget(QtPeerBase parent);

    /**
     * Called when a child's widget is made in this container's. JDK 17's Container posts the
     * COMPONENT_ADDED and COMPONENT_REMOVED events itself, so nothing more is posted here.
     */
    protected void postContainerEvent(int id, QtComponentPeer child) {
    }
}
