/*
 * Peer for a menu, which is itself a menu item. Its widget is the item widget plus a native menu
 * created under the same parent. Item removal and separators go straight to native code.
 */
package com.torbenix.qtawt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.peer.MenuPeer;

class QtMenuPeer extends QtMenuItemPeer implements MenuPeer
{

public QtMenuPeer(Toolkit toolkit, Menu menu)
{
    super(toolkit, menu);
}

public void addItem(MenuItem item)
{
}


public native void delItem(int index);


public native void addSeparator();


void makeWidget(QtPeerBase parent)
{
    super.makeWidget(parent);
    newMenu(parent);
}

private native void newMenu(QtPeerBase parent);

private void refreshWidgets()
{
  Menu menu = (Menu) target;

  // Walks the items from last to first and skips any item that has no peer yet.
  for (int i = menu.getItemCount() - 1; i >= 0; i--) {
    MenuItem item = menu.getItem(i);

    QtMenuItemPeer peer = (QtMenuItemPeer) sun.awt.AWTAccessor.getMenuComponentAccessor().getPeer(item);

    if (peer != null) {
      peer.refreshWidget(item);
    }
  }
}

}
