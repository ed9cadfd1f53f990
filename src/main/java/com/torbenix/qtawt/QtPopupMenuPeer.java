/*
 * Peer for a popup menu; widget creation, showing and the label are handled by native calls.
 */
package com.torbenix.qtawt;

import java.awt.Event;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.peer.PopupMenuPeer;

class QtPopupMenuPeer extends QtMenuPeer implements PopupMenuPeer
{


native void makeWidget(QtPeerBase parent);

QtPopupMenuPeer(Toolkit toolkit, PopupMenu target)
{
    super(toolkit, target);
}



public native void show(Event e);


public native void setLabel(String label);
}
