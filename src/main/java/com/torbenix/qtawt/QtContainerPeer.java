package com.torbenix.qtawt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.MenuComponent;
import java.awt.Toolkit;
import java.awt.event.ContainerEvent;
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
     * Menu components are never reported as container children.
     */
    protected void postContainerEvent(int id, QtComponentPeer child) {
        if (child.target instanceof MenuComponent) return;
        QtToolkit.postEvent(target, new ContainerEvent((Container)target, id, (Component)child.target));
    }
}
