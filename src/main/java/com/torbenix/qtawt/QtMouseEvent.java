/*
 * Mouse event that also carries two native handles, one for the Qt event and one for the widget it
 * came from. On finalization the handles are zeroed before they are passed to native dispose, so
 * the getters return 0 after that.
 */
package com.torbenix.qtawt;

import java.awt.Component;
import java.awt.event.MouseEvent;

class QtMouseEvent extends MouseEvent
{
	private int event;
	private int widget;

	QtMouseEvent( Component component , int id, long  when, int  modifiers, int x, int y, int clickCount, boolean popupTrigger, int qt_event,int qtWidget )
	  {
		super (component , id, when, modifiers, x, y, clickCount, popupTrigger );
		event = qt_event;
		widget = qtWidget;
	  }

	private native void dispose (int qt_event, int qt_widget);

	protected synchronized  void finalize()
	{
		int e = event;
		int w = widget;

		event = 0;
		widget = 0;
		dispose(e,w);
	}

	int getEvent()
	{
		return event;
	}

	int getWidget()
	{
		return widget;
	}
}
