/*
 * Button peer whose sizes come from the native widget, whose label is copied over when the widget
 * is initialised, and which turns a qualifying mouse click into an ActionEvent.
 */
package com.torbenix.qtawt;

class QtButtonPeer
    extends QtComponentPeer
    implements java.awt.peer.ButtonPeer {

  QtButtonPeer(java.awt.Toolkit toolkit, java.awt.Button target) {
    super(toolkit, target);
    // A button with no background of its own is given the system control colour.
    if (isBackgroundInherited()) {
      target.setBackground(java.awt.SystemColor.control);
    }
  }

  public java.awt.Dimension getMinimumSize() {
    return getQtMinimumSize();
  }

  public java.awt.Dimension getPreferredSize() {
    return getQtPreferredSize();
  }

  public void handleEvent(java.awt.AWTEvent e) {
    if (e instanceof java.awt.event.MouseEvent) {
      java.awt.Button target = (java.awt.Button)this.target;
      java.awt.event.MouseEvent me = (java.awt.event.MouseEvent)e;
      int modifiers = me.getModifiers();
      // Only an unconsumed button-1 click on an enabled button posts an ActionEvent carrying its
      // action command; every event still reaches super.handleEvent.
      if ( ((me.getID() == java.awt.event.MouseEvent.MOUSE_CLICKED)) &&
	   !me.isConsumed() &&
	   (modifiers & java.awt.event.MouseEvent.BUTTON1_MASK) != 0 &&
	   target.isEnabled()) {
	QtToolkit.postEvent(this.target, 
			    new java.awt.event.ActionEvent((java.awt.Component)this.target,
							   java.awt.event.ActionEvent.ACTION_PERFORMED,
							   target.getActionCommand(),
							   modifiers));
      }
    }
    super.handleEvent(e);
  }

  void initWidget(Object target) {
    super.initWidget(target);
    java.awt.Button b = (java.awt.Button)target;
    setLabel(b.getLabel());
  }

  native void makeWidget(QtPeerBase parent);

  void setBG(int rgb) {
    super.setColor(17, rgb);
  }

  public native void setLabel(String label);

}
