/*
 * Peer for a plain panel whose widget is made by native code.
 */
package com.torbenix.qtawt;

import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.peer.PanelPeer;

class QtPanelPeer extends QtContainerPeer implements PanelPeer
{

QtPanelPeer(Toolkit toolkit, Panel target)
{
    super(toolkit, target);
}

native void makeWidget(QtPeerBase parent);


void initWidget(Object target)
{

  Panel panel = (Panel) target;

  // Each unset color is filled with the system window color on both the panel and the peer before
  // the superclass initializes the widget, so that it finds the colors set.
  if (panel.getBackground() == null) {
    panel.setBackground(SystemColor.window);
    setBackground(SystemColor.window);
  }

  if (panel.getForeground() == null) {
    panel.setForeground(SystemColor.windowText);
    setForeground(SystemColor.windowText);
  }

  super.initWidget(target);
}
}
