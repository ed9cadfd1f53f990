/*
 * Common base of the peers here. It holds the toolkit, the AWT target and a native widget handle.
 * create builds the widget under the parent peer and then initializes it from the target.
 */
package com.torbenix.qtawt;

import java.awt.Toolkit;

abstract class QtPeerBase
{
	Toolkit toolkit;

	Object target;

	int widget;

	QtPeerBase(Toolkit toolkit, Object target)
	{
		this.toolkit = toolkit;
		this.target = target;
	}

	final void create(Object target)
	{
		// The order matters: initWidget in subclasses sends state to the widget, which must
		// already exist.
		makeWidget(getParentPeer());
		initWidget(target);
	}


	QtPeerBase getParentPeer()
	{
		return null;
	}

	abstract void makeWidget(QtPeerBase parent);

	void initWidget(Object target)
	{
	}

	protected void finalize()
	{
		dispose();
	}

	public native void dispose();


	protected void postActionEvent(int id) {
	}

	protected void postAdjustmentEvent(int type, int value, boolean horizontal)
	{
	}

	protected void postItemEvent(int id, int index, int stateChange)
	{
	}

	protected void postTextEvent()
	{
	}
}
