/*
 * Peer for lightweight components, which only supplies the native widget construction on top of
 * the base component peer.
 */
package com.torbenix.qtawt;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.peer.LightweightPeer;

class QtLightweightPeer extends QtComponentPeer implements LightweightPeer {


    QtLightweightPeer(Toolkit toolkit, Component target)
    {
        super(toolkit, target);
    }

    native void makeWidget(QtPeerBase parent);

}
