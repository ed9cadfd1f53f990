/*
 * Peer for Label. After the base initialisation, it sends the label's alignment and then its text
 * to the native widget. The minimum and preferred sizes come from the native widget's own
 * measurements.
 */
package com.torbenix.qtawt;

import java.awt.Dimension;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.peer.LabelPeer;

class QtLabelPeer extends QtComponentPeer implements LabelPeer {


    QtLabelPeer(Toolkit toolkit, Label target)
    {
        super(toolkit, target);
    }

	native void makeWidget(QtPeerBase parent);

	public native void setAlignment(int alignment);

	public Dimension getMinimumSize() {
        return getQtMinimumSize();
    }

    public Dimension getPreferredSize() {
        return getQtPreferredSize();
    }

    void initWidget(Object t) {
        super.initWidget(t);
        Label l = (Label)t;

        setAlignment(l.getAlignment());
        setText(l.getText());
    }

    public native void setText(String text);

}
