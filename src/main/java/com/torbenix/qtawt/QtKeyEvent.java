/*
 * A KeyEvent that also carries two native handles, for the event and the widget, taken in at
 * construction. Each setter for the key char, key code or modifiers sets a flag, so wasChanged
 * reports that a listener altered the event. Finalization releases the native handles.
 */
package com.torbenix.qtawt;

import java.awt.Component;
import java.awt.event.KeyEvent;

class QtKeyEvent extends KeyEvent {

    private int event;
    private int widget;
    private boolean changed = false;

    QtKeyEvent(Component source, int id, long when, int keyCode, char keyChar, int modifiers, int e, int w) {
        // The superclass takes modifiers before keyCode, the reverse of this constructor's
        // parameter order.
        super(source, id, when, modifiers, keyCode, keyChar);

        event = e;
        widget = w;
    }

    private native void dispose(int e, int w);

    protected synchronized void finalize() {
        // The handles are copied and the fields zeroed before the native release, so the object no
        // longer holds them afterwards.
        int pointer = event;
        int widget = this.widget;
        event = 0;
        this.widget = 0;

        dispose(pointer, widget);
    }

    int getEvent() {
        return event;
    }

    int getWidget() {
        return widget;
    }

    public void setKeyChar(char ch) {
        changed = true;
        super.setKeyChar(ch);
    }

    public void setKeyCode(int keycode) {
        changed = true;
        super.setKeyCode(keycode);
    }

    public void setModifiers(int mods) {
        changed = true;
        super.setModifiers(mods);
    }

    boolean wasChanged() {
        return changed;
    }
}
