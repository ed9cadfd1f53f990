/*
 * Base for menu peers: it finds its parent peer through the AWT menu hierarchy and, once the
 * widget exists, copies the target's font into it. Subclasses supply the native setter that takes
 * the font as name, size, bold and italic.
 */
package com.torbenix.qtawt;

import java.awt.Font;
import java.awt.MenuComponent;
import java.awt.MenuContainer;
import java.awt.Toolkit;
import java.awt.peer.MenuComponentPeer;

abstract class QtMenuComponentPeer extends QtPeerBase implements MenuComponentPeer
{

QtMenuComponentPeer(Toolkit toolkit, MenuComponent target)
{
    super(toolkit, target);
}

QtPeerBase getParentPeer()
{
  MenuContainer menuContainer = ((MenuComponent) target).getParent();

  // A parent that is not a menu component, or no parent at all, gives null.
  if (menuContainer instanceof MenuComponent) {
    return (QtPeerBase) sun.awt.AWTAccessor.getMenuComponentAccessor().getPeer((MenuComponent) menuContainer);
  } else {
    return null;
  }
}

void initWidget(Object target)
{
  super.initWidget(target);
  Font font = ((MenuComponent) target).getFont();

  if (font != null) {
    setFont(font);
  }
}


public void setFont(Font font)
{
  setFont(font.getName(), font.getSize(), font.isBold(), font.isItalic());
}

abstract void setFont(String name, int size, boolean bold, boolean italic);

}
