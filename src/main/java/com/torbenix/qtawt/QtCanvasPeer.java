/*
 * Canvas peer whose widget is built natively and which returns the offered graphics configuration
 * unchanged.
 */
package com.torbenix.qtawt;

class QtCanvasPeer extends QtComponentPeer implements java.awt.peer.CanvasPeer {

  QtCanvasPeer(java.awt.Toolkit toolkit, java.awt.Canvas target) {
    super(toolkit, target);
  }
  
  native void makeWidget(QtPeerBase parent);

  public java.awt.GraphicsConfiguration getAppropriateGraphicsConfiguration(java.awt.GraphicsConfiguration gc) {
    return gc;
  }

}
