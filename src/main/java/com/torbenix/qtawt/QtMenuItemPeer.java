/*
 * Peer for one menu item. It builds the native item, then copies the enabled state and label from
 * the AWT item. It posts an action event when the native side reports activation. The font set
 * last is kept so that refreshWidget can skip resending an unchanged font.
 */
package com.torbenix.qtawt;

import java.awt.Font;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.peer.MenuItemPeer;

class QtMenuItemPeer extends QtMenuComponentPeer implements MenuItemPeer
{

private int id = -1;
private long parentWidget = 0;
private long item = 0;


protected native void nativeSetLabel(String label, long item);

private Font font = null;

public void setFont(Font font)
{
  super.setFont(font);
  this.font = font;
}

native void setFont(String name, int size, boolean bold, boolean italic);

QtMenuItemPeer(Toolkit toolkit, MenuItem target)
{
    super(toolkit, target);
}

public native void setEnabled(boolean b);

public void setLabel(String label)
{

  // Menu bar entries show no shortcut text
  if (!(getParentPeer() instanceof QtMenuBarPeer)) {
    MenuShortcut menuShortcut = ((MenuItem) target).getShortcut();

    if (menuShortcut != null) {
      // For the label "Open", the native label becomes "Open", then a tab, then the shortcut's
      // text inside "( " and " )".
      label += ("\t( " + menuShortcut.toString() + " )");
    }
  }

  nativeSetLabel(label, item);
}

public void enable()
{
    setEnabled(true);
}

public void disable()
{
    setEnabled(false);
}

void initWidget(Object target)
{
  super.initWidget(target);
  MenuItem menuItem = (MenuItem) target;
  setEnabled(menuItem.isEnabled());

  setLabel(menuItem.getLabel());
}

native void makeWidget(QtPeerBase parent);

protected void postActionEvent(int item)
{
	MenuItem menuItem=(MenuItem)target;
	QtToolkit.postEvent(target,new ActionEvent(menuItem,ActionEvent.ACTION_PERFORMED,menuItem.getActionCommand()));
}


void refreshWidget(MenuItem item)
{
  Font font = item.getFont();

  // Fonts are compared by reference, so an equal but distinct Font object is still sent again.
  if (font != this.font) {
    setFont(font);
  }
}
}
