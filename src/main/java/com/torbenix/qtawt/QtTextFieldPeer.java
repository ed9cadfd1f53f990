/*
 * Connects an AWT TextField to a native Qt text widget. The constructor and initWidget pass setup
 * on to QtTextComponentPeer, and initWidget then copies the field's echo character to the widget.
 * Column-based size queries and echo changes are native, and the older-named methods forward to
 * their newer equivalents. An action is reported by posting an ACTION_PERFORMED event through
 * QtToolkit.postEvent.
 */
package com.torbenix.qtawt;

import java.awt.Dimension;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.peer.TextFieldPeer;

class QtTextFieldPeer extends QtTextComponentPeer implements TextFieldPeer {

    public QtTextFieldPeer(Toolkit toolkit, TextField textfield) {
        super(toolkit, textfield);
    }

    public Dimension minimumSize(int columns) {
        return getMinimumSize(columns);
    }

    public Dimension preferredSize(int columns) {
        return getPreferredSize(columns);
    }

    void initWidget(Object obj) {
        super.initWidget(obj);
        TextField textfield = (TextField) obj;
        // Runs after the superclass setup so that a masked field starts masked.
        setEchoChar(textfield.getEchoChar());
    }

    native void makeWidget(QtPeerBase parent);

    public native Dimension getMinimumSize(int columns);

    public Dimension getPreferredSize(){
        return getQtPreferredSize();
    }

    public native Dimension getPreferredSize(int columns);

    public native void setEditable(boolean editable);

    public void setEchoCharacter(char c) {
        setEchoChar(c);
    }

    public native void setEchoChar(char c);

    /**
     * Whatever id is passed, the event is always ACTION_PERFORMED with the field itself as its
     * source.
     */
    protected void postActionEvent(int id) {
        TextField textfield = (TextField) target;
        // The action command is the field's text at the moment the event is posted.
        QtToolkit.postEvent(target, new ActionEvent(textfield,
                ActionEvent.ACTION_PERFORMED, textfield.getText()));
    }

 }
