/*
 * Peer for MenuBar that creates the native widget and forwards a font as family, size, bold and
 * italic flags.
 */
package com.torbenix.qtawt;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.Toolkit;
import java.awt.peer.MenuBarPeer;

class QtMenuBarPeer extends QtMenuComponentPeer implements MenuBarPeer {

    private int helpMenuIndex = -1;

    QtMenuBarPeer(Toolkit toolkit, MenuBar target) {
        super(toolkit, target);
    }

    public void addHelpMenu(Menu m) {
    }

    public void addMenu(Menu m) {
    }

    public void delMenu(int index) {

    }

	native void makeWidget(QtPeerBase parent);

    public native void setFont(String family, int size, boolean bold, boolean italic);
}
