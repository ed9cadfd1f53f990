/*
 * Peer for a scrollbar. The widget is made by native code and loaded with the Scrollbar's
 * increments and range. Native slider moves update the Scrollbar and post an
 * ADJUSTMENT_VALUE_CHANGED event carrying the native adjustment type. Foreground changes are
 * ignored.
 */
package com.torbenix.qtawt;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.peer.ScrollbarPeer;

class QtScrollbarPeer
  extends QtComponentPeer
  implements ScrollbarPeer
{
native void makeWidget(QtPeerBase parent);
public native void setValues(int value, int visible, int minimum, int maximum);
public native void setLineIncrement(int inc);
public native void setPageIncrement(int inc);


   QtScrollbarPeer(Toolkit qtkit, Scrollbar scrollb)
     {
       super(qtkit, scrollb);
	     // An inherited background is replaced with the system scrollbar color at construction.
	     if(this.isBackgroundInherited())
			{
			scrollb.setBackground(SystemColor.scrollbar);
		  }
     }

  public Dimension getPreferredSize(){return getQtPreferredSize();}
  public Dimension getMinimumSize()  {return getQtMinimumSize();}
  public void setForeground(Color color) {}
  void setBG(int rgb) {  super.setColor(23,rgb); }


void initWidget(Object target)
  {
  super.initWidget(target);
  // Color slot 7 gets the system window color after the superclass setup.
  super.setColor(7,SystemColor.window.getRGB());

  Scrollbar sb = (Scrollbar)target;

  setLineIncrement(sb.getUnitIncrement());
  setPageIncrement(sb.getBlockIncrement());

  setValues (sb.getValue(),
                              sb.getVisibleAmount(),
                              sb.getMinimum(),
                              sb.getMaximum());
  }

  protected void postAdjustmentEvent(int type, int val, boolean isHoriz)
    {
       ((Scrollbar)target).setValue(val);

       AdjustmentEvent event =
	 new AdjustmentEvent((Adjustable)target,
			     AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
			     type,
			     val);

      QtToolkit.postEvent(target,event);
    }
}
