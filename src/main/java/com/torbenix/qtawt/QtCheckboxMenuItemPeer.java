/*
 * Checkbox menu item peer that builds an ordinary menu item, marks it checkable, and copies the
 * target's state into it on initialisation.
 */
package com.torbenix.qtawt;

class QtCheckboxMenuItemPeer
    extends QtMenuItemPeer
    implements java.awt.peer.CheckboxMenuItemPeer {

  QtCheckboxMenuItemPeer(java.awt.Toolkit toolkit, java.awt.CheckboxMenuItem target) {
    super(toolkit, target);
  }
  void initWidget(Object target) {
    super.initWidget(target);
    java.awt.CheckboxMenuItem m = (java.awt.CheckboxMenuItem)target;
    setState(m.getState());
  }
  void makeWidget(QtPeerBase parent) {
    super.makeWidget(parent);
    setCheckable(parent);
  }
  /**
   * The target's state is updated before the ItemEvent is posted, so listeners read the new state.
   */
  protected void postItemEvent(int id, int index, int stateChange) {
    java.awt.CheckboxMenuItem target = (java.awt.CheckboxMenuItem)this.target;
    target.setState(stateChange == java.awt.event.ItemEvent.SELECTED);
    QtToolkit.postEvent(this.target, new java.awt.event.ItemEvent(target,
				       id,
				       target.getLabel(), 
				       stateChange));

  }
  private native void setCheckable(QtPeerBase parent);
  public native void setState(boolean state);

}
