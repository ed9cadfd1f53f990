/*
 * Font peer that holds only a font name and style. It passes a null target to QtPeerBase and has
 * no widget to make.
 */
package com.torbenix.qtawt;

import java.awt.Toolkit;
import java.awt.peer.FontPeer;

class QtFontPeer extends QtPeerBase implements FontPeer {

    private String name;
    private int style;

    QtFontPeer(String name, int style, Toolkit toolkit) {
        super(toolkit, null);
        this.name = name;
        this.style = style;
    }

    public void makeWidget(QtPeerBase parent) {
        // a font has no widget
    }
}
