/*
 * Peer for a multi-line text area. The widget is made by native code, given its scrollbar policy
 * from the TextArea, and then set up by the text component base. Inserts and range replacements go
 * to native code, and each one posts a TEXT_VALUE_CHANGED event. The older AWT names insertText,
 * replaceText, preferredSize and minimumSize forward to the current ones.
 */
package com.torbenix.qtawt;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.peer.TextAreaPeer;

class QtTextAreaPeer extends QtTextComponentPeer implements TextAreaPeer
{
native void makeWidget(QtPeerBase parent);
public native Dimension getMinimumSize(int rows, int cols);
public native Dimension getPreferredSize(int rows, int cols);

QtTextAreaPeer(Toolkit toolkit, TextArea target)
{
    super(toolkit, target);
}

private native void nativeInsert(String text, int pos);
private native void nativeReplaceRange(String text, int start, int end);
private native void setScrollBarUse(boolean horizontal, boolean vertical);
public native void setEditable(boolean editable);

/**
 * Scrollbar use and color are set before super.initWidget, which then sets the editable flag, the
 * text and the caret.
 */
void initWidget(Object target)
  {
      super.setColor(7,SystemColor.window.getRGB());
      TextArea ta = (TextArea)target;

      int vis = ta.getScrollbarVisibility();

      // Horizontal bars are used for BOTH or HORIZONTAL_ONLY, and vertical bars for BOTH or
      // VERTICAL_ONLY; SCROLLBARS_NONE turns both off.
      setScrollBarUse(vis == TextArea.SCROLLBARS_BOTH ||
                      vis == TextArea.SCROLLBARS_HORIZONTAL_ONLY,
                      vis == TextArea.SCROLLBARS_BOTH ||
                      vis == TextArea.SCROLLBARS_VERTICAL_ONLY);

      super.initWidget(target);
  }

public void insert(String text, int pos) {
    nativeInsert(text, pos);
    // Posted without condition after the native edit.
    postTextEvent();
}

public void insertText(String txt, int pos) {
 insert(txt, pos);
}

public void replaceRange(String text, int start, int end) {
    nativeReplaceRange(text, start, end);
    postTextEvent();
}

public void replaceText(String text, int start, int end) {
    replaceRange(text, start, end);
}
public Dimension preferredSize(int rows, int cols)
  {
    return getPreferredSize(rows,cols);
  }

public Dimension minimumSize(int rows, int cols)
{
    return getMinimumSize(rows,cols);
}
public Dimension getPreferredSize()
{
  // The no-argument size comes from Qt, not from rows and columns.
  return getQtPreferredSize();
}

}
