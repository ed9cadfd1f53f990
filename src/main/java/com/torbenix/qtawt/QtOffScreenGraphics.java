/*
 * Graphics that draws into a native off-screen target named by a widget handle. It starts with the
 * component's font and foreground, and native code sets its clip. Copies keep the component.
 */
package com.torbenix.qtawt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;

public class QtOffScreenGraphics extends QtGraphics {

private Component component = null;

protected int getBackgroundRGB()
{
	
	// The component's background comes before clearRectBackground. Alpha is masked off, so opaque
	// red 0xffff0000 gives 0x00ff0000. With neither set, 0 is returned.
	if (component != null) {
    return (component.getBackground().getRGB() & 0x00ffffff);
  }

  if (clearRectBackground != null) {
    return (clearRectBackground.getRGB() & 0x00ffffff);
  }

  return 0;
}

private native void nativeSetClip(long widget);

private static native int init(long widget);

public QtOffScreenGraphics(Toolkit toolkit, Component component,
			   long widget)
{
  super(toolkit, init(widget));
  this.component = component;
  setFont(component.getFont());
  setColor(component.getForeground());
  nativeSetClip(widget);
}

/**
 * A copy keeps the component, so it clears with the component's background as well.
 */
private QtOffScreenGraphics(QtOffScreenGraphics graphics)
{
  super(graphics);
  component = graphics.component;
}

public Graphics create()
{
  return new QtOffScreenGraphics(this);
}

}
