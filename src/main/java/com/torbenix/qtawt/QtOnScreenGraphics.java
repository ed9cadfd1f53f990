/*
 * Graphics for drawing onto a component's native widget, with the native context taken from the
 * peer. Copies made by create share the component.
 */
package com.torbenix.qtawt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;

class QtOnScreenGraphics extends QtGraphics
{

  private Component component;

  protected int getBackgroundRGB()
  {

    // Here clearRectBackground comes before the component's background, the reverse of the
    // off-screen order. Alpha is masked off either way.
    return ((clearRectBackground != null)
      ? clearRectBackground.getRGB()
      : component.getBackground().getRGB()) & 0x00ffffff;
  }

private static native int init(QtComponentPeer peer);

public QtOnScreenGraphics(Toolkit toolkit, Component comp,
			 QtComponentPeer peer)
  {
    super(toolkit, init(peer));
    component = comp;
  }

  private QtOnScreenGraphics(QtOnScreenGraphics graphics)
  {
    super(graphics);
    component = graphics.component;
  }

  public Graphics create()
  {
    return new QtOnScreenGraphics(this);
  }
}
