/*
 * Dialog peer that adds the Dialog's resizable flag and title to the window setup in initWidget.
 * Geometry changes are allowed even when the dialog cannot be resized.
 */
package com.torbenix.qtawt;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.peer.DialogPeer;

class QtDialogPeer extends QtWindowPeer implements DialogPeer {

    QtDialogPeer(Toolkit tk, Dialog target) {
        super(tk, target);
    }

    void initWidget(Object target) {
        super.initWidget(target);
        Dialog dialog = (Dialog)target;
        setResizable(dialog.isResizable());
        setTitle(dialog.getTitle());
    }

    native void makeWidget(QtPeerBase parent);
    
    /**
     * A non-resizable dialog is made resizable only for the geometry call and then fixed again, so
     * that setBounds can still change its size.
     */
    void setGeometry(int x, int y, int width, int height, boolean useStdSize) {
        if(((Dialog)target).isResizable())
            super.setGeometry(x, y, width, height, useStdSize);
        else {
            setResizable(true);
            super.setGeometry(x, y, width, height, useStdSize);
            setResizable(false);
        }
    }

    public native void setResizable(boolean b);

    public native void setTitle(String title);

    public void blockWindows(java.util.List<java.awt.Window> windows) { }
}
