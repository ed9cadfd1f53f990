/*
 * Peer for a scroll pane whose native scroll area shows the pane's first child. Scroll positions
 * are mirrored both ways: setScrollPosition and setValue move both the AWT pane and the native
 * area, while native slider moves set the AWT adjustables. Unit increments are sent to the native
 * side when the widget is initialized with a child and each time a child is added.
 */
package com.torbenix.qtawt;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.event.ContainerEvent;
import java.awt.peer.ScrollPanePeer;

class QtScrollPanePeer extends QtContainerPeer implements ScrollPanePeer
{
native void makeWidget(QtPeerBase parent);




QtScrollPanePeer(Toolkit toolkit, ScrollPane target)
{
    super(toolkit, target);
}

public native void nativeSetScrollPosition(int x, int y);

void initWidget(Object target)
{
  super.initWidget(target);
  ScrollPane sp = (ScrollPane)target;

  // With no child yet, the scroll position and increments are left alone; postContainerEvent sends
  // the increments when a child arrives.
  if(sp.getComponentCount()<=0)
    return;

  Point p = sp.getScrollPosition();
  nativeSetScrollPosition(p.x, p.y);

  // Both adjustables get a unit increment of 10, and the native side then receives them.
  sp.getVAdjustable().setUnitIncrement(10);
  sp.getHAdjustable().setUnitIncrement(10);

  setUnitIncrement(sp.getVAdjustable(),
  sp.getVAdjustable().getUnitIncrement());
  setUnitIncrement(sp.getHAdjustable(),
  sp.getHAdjustable().getUnitIncrement());
}


public void setScrollPosition(int x, int y)
{
  ((ScrollPane) target).setScrollPosition(x, y);
  nativeSetScrollPosition(x, y);
}


public void childResized(int width, int height)
{

}

public native void addChild(QtComponentPeer peer);

public native int getHScrollbarHeight();

public native int getVScrollbarWidth();

private native void nativeSetUnitIncrement(boolean isVert, int value);

public void setUnitIncrement(Adjustable adj, int value)
{
  nativeSetUnitIncrement(adj.getOrientation() == Adjustable.VERTICAL,
						value);
}
public void setValue(Adjustable adj, int value)
{
  Component comp;
  Point p = null;

  comp = getScrollChild();

  // Negating the child's location gives the current offset on the other axis. With the child at
  // (-30, -40), a vertical value of 100 scrolls to (30, 100).
  p = comp.getLocation();

  if (adj.getOrientation() == Adjustable.VERTICAL) {
    setScrollPosition(-p.x, value);
  } else {
    setScrollPosition(value, -p.y);
  }

}
private Component getScrollChild()
  {
    ScrollPane sp = ((ScrollPane) target);

    // A pane with no child throws NullPointerException, so setValue fails in that case.
    if (sp.getComponentCount() > 0)
      return sp.getComponent(0);
    else
      throw new NullPointerException("child is null");
  }
protected void postAdjustmentEvent(int value, int sliders_position,
                                   boolean horizontal)
  {
    ScrollPane sp;
    Adjustable ad;

    sp = (ScrollPane) target;
    if (horizontal) {
      ad = sp.getHAdjustable();
    } else {
      ad = sp.getVAdjustable();
    }

    // The AWT adjustable on the reported axis takes the slider position.
    ad.setValue(sliders_position);
  }
protected void postContainerEvent(int newID,QtComponentPeer qtpeer)
  {
    super.postContainerEvent(newID, qtpeer);

    // Only added components are attached to the native scroll area; other container events just go
    // to the superclass. The child's widget takes the child's bounds first: the scroll area shows it.
    // The arrows then scroll by the increments the adjustables report.
    if (newID == ContainerEvent.COMPONENT_ADDED) {
      Rectangle b = ((Component)qtpeer.target).getBounds();
      qtpeer.setBounds(b.x, b.y, b.width, b.height);
      addChild(qtpeer);
      ScrollPane sp = (ScrollPane)target;
      setUnitIncrement(sp.getVAdjustable(), sp.getVAdjustable().getUnitIncrement());
      setUnitIncrement(sp.getHAdjustable(), sp.getHAdjustable().getUnitIncrement());
    }
  }


public native Insets getInsets();

}
