/*
 * Base peer for text fields and areas. It keeps the text, caret and selection in the native widget
 * and posts TEXT_VALUE_CHANGED through the toolkit when the text is set. It gives an inherited
 * background the system text color. Event filtering, index lookup at a point and character bounds
 * return fixed values of -1, -1 and null, and no input method requests are offered.
 */
package com.torbenix.qtawt;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.event.TextEvent;
import java.awt.peer.TextComponentPeer;

abstract class QtTextComponentPeer extends QtComponentPeer
  implements TextComponentPeer
{



public native int getCaretPosition();


public void setText(String text)
  {
    // The widget text is set before the event is posted, so listeners see the new text.
    setWidgetText(text);
    postTextEvent();
  }

private native void setWidgetText(String text);
public native String getText();

public long filterEvents(long mask)
  {
    Dbg.POSTPONED("QtTextComponentPeer::filterEvents");
    return -1;
  }


/**
 * One native call serves both ends of the selection; returnStart picks the start offset or the end
 * offset.
 */
private native int getSelection(boolean returnStart);

public int getSelectionEnd()
  {
    return getSelection(false);
  }

public int getSelectionStart()
  {
    return getSelection(true);
  }

public native void select(int start, int end);

public abstract void setEditable(boolean editable);


public int getIndexAtPoint(int x, int y)
  {
    Dbg.POSTPONED("QtTextComponentPeer::getIndexAtPoint");
    return -1;
  }


public Rectangle getCharacterBounds(int index)
{
  Dbg.POSTPONED("QtTextComponentPeer::getCharacterBounds");
  return null;
}


public native void setCaretPosition(int value);

public Dimension getMinimumSize()
  {
    return getQtMinimumSize();
  }

public Dimension getPreferredSize()
  {
    return getQtPreferredSize();
  }

public java.awt.im.InputMethodRequests getInputMethodRequests()
  {
    return null;
  }


QtTextComponentPeer(Toolkit toolkit, TextComponent target)
  {
    super(toolkit, target);
    if(this.isBackgroundInherited())
    {
		  target.setBackground(SystemColor.text);
		}
  }

void setBG(int rgb) {
   super.setColor(12,rgb);
}

void initWidget(Object target)
  {
    super.initWidget(target);
    TextComponent tc = (TextComponent)target;
    // Copies the editable flag, the text and the caret from the AWT component into the new widget,
    // in that order: the caret needs the text.
    setEditable(tc.isEditable());
    // Uses setWidgetText rather than setText, so initialization posts no text event.
    setWidgetText(tc.getText());
    setCaretPosition(tc.getCaretPosition());
  }

protected void postTextEvent()
  {
   QtToolkit.postEvent(target,new TextEvent(target,TextEvent.TEXT_VALUE_CHANGED));
  }
}
