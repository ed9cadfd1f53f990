/*
 * Peer for List, backed by a native list widget. initWidget sets the selection mode, then adds
 * each item at its own index and reselects the items the Java list has selected. postActionEvent
 * and postItemEvent update the Java list's selection and queue the matching AWT event. The
 * constructor gives the target SystemColor.text as background when isBackgroundInherited holds.
 */
package com.torbenix.qtawt;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.List;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.peer.ListPeer;

class QtListPeer extends QtComponentPeer implements ListPeer {

    QtListPeer(Toolkit toolkit, List target) {
        super(toolkit, target);

        if (isBackgroundInherited()) {
            target.setBackground(SystemColor.text);
        }
    }

    public native void add(String what, int where);

    public void addItem(String what, int where) {
        add(what, where);
    }

    public void clear() {
        // clear delegates to the native removeAll.
        removeAll();
    }

    public native void delItems(int start, int end);

    public native void deselect(int index);

    public native Dimension getMinimumSize(int rows);

    public native Dimension getPreferredSize(int rows);

    public native int[] getSelectedIndexes();


    public Dimension minimumSize(int rows) {
        return getMinimumSize(rows);
    }

    protected void postActionEvent(int selected) {
        // The item is selected on the Java side first. The action command is the item's text, and
        // an index out of range fails in getItem.
        List c = (List)target;
        c.select(selected);

        AWTEvent evt = new ActionEvent(c, ActionEvent.ACTION_PERFORMED, c.getItem(selected));
        QtToolkit.postEvent(target, evt);
    }

    protected void postItemEvent(int id, int index, int state) {
        // Only SELECTED changes the Java list's selection. A DESELECTED event is posted without
        // touching it.
        List c = (List)target;
        // The item is the index boxed as an Integer.
        if (state == ItemEvent.SELECTED) c.select(index);

        AWTEvent evt = new ItemEvent(c, id, Integer.valueOf(index), state);
        QtToolkit.postEvent(target, evt);
    }

    public Dimension preferredSize(int rows) {
        return getPreferredSize(rows);
    }


    public native void removeAll();

	native void makeWidget(QtPeerBase parent);

	public native void select(int pos);

    /**
     * Sets the background colour of the native widget.
     */
    void setBG(int rgb) {
        super.setColor(12, rgb);
    }

    public native void setMultipleMode(boolean multipleSelections);

    public void setMultipleSelections(boolean multipleSelections) {
        setMultipleMode(multipleSelections);
    }

    void initWidget(Object t) {
        super.initWidget(t);
        List l = (List)t;

        setMultipleMode(l.isMultipleMode());
        // Each item is added before it is selected, so its index already exists natively, and the
        // items keep their order.
        for (int i = 0; i < l.getItemCount(); i++) {
            add(l.getItem(i), i);
            if (l.isIndexSelected(i)) {
                select(i);
            }
        }
    }

    public native void makeVisible(int i);

}
