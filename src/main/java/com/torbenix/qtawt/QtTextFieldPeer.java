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

    public Dimension minimumSize(int i) {
        return getMinimumSize(i);
    }

    public Dimension preferredSize(int i) {
        return getPreferredSize(i);
    }

    /**
     * After the base setup, copy the TextField's echo character into the native widget so a field
     * created with an echo character masks its text from the start.
     */
    void initWidget(Object obj) {
        super.initWidget(obj);
        TextField textfield = (TextField) obj;
        setEchoChar(textfield.getEchoChar());
    }

    native void makeWidget(QtPeerBase parent);

    public native Dimension getMinimumSize(int i);

    public Dimension getPreferredSize(){
        return getQtPreferredSize();
    }

    public native Dimension getPreferredSize(int i);

    public native void setEditable(boolean flag);

    public void setEchoCharacter(char c) {
        setEchoChar(c);
    }

    public native void setEchoChar(char c);

    protected void postActionEvent(int i) {
        TextField textfield = (TextField) target;
        // 1001 is ActionEvent.ACTION_PERFORMED; the action command is the field's text at the
        // moment the event is posted.
        QtToolkit.postEvent(target, new ActionEvent(textfield,
                1001, textfield.getText()));
    }

 }
