/*
 * Checkbox peer that builds a radio-style widget when the target belongs to a group and a plain
 * one otherwise, copying its label and then its state on initialisation. Changes come back through
 * postItemEvent, which updates the target before posting an ItemEvent.
 */
package com.torbenix.qtawt;

class QtCheckboxPeer
    extends QtComponentPeer
    implements java.awt.peer.CheckboxPeer {

  /**
   * Kind recorded when the widget was made; setCheckboxGroup compares it with the target's current
   * group.
   */
  private boolean isRadio;

  QtCheckboxPeer(java.awt.Toolkit toolkit, java.awt.Checkbox target) {
    super(toolkit, target);
  }

  public java.awt.Dimension getMinimumSize() {
    return getQtMinimumSize();
  }

  public java.awt.Dimension getPreferredSize() {
    return getQtPreferredSize();
  }

  void initWidget(Object target) {
    super.initWidget(target);
    java.awt.Checkbox b = (java.awt.Checkbox)target;
    setLabel(b.getLabel());
    setState(b.getState());
  }

  private native void makeNativeWidget(QtPeerBase parent, boolean isRadio);
  void makeWidget(QtPeerBase parent) {
    isRadio = ((java.awt.Checkbox)this.target).getCheckboxGroup() != null;
    makeNativeWidget(parent, isRadio);
  }

  protected void postItemEvent(int id, int index, int stateChange) {
    java.awt.Checkbox target = (java.awt.Checkbox)this.target;
    target.setState(stateChange == java.awt.event.ItemEvent.SELECTED);
    QtToolkit.postEvent(this.target, new java.awt.event.ItemEvent(target,id, target.getLabel(), stateChange));
  }
  public void setCheckboxGroup(java.awt.CheckboxGroup g) {
    // Changing from a radio button to a checkbox or vice versa
    // requires destruction and recreation
    if (isRadio == (((java.awt.Checkbox)target).getCheckboxGroup() != null)) return;
    // The old widget is disposed and a new one of the right kind created while the toolkit lock is
    // held.
    synchronized(toolkit) {
      dispose();
      create(target);
    }
  }
  public native void setLabel(String label);
  public native void setState(boolean state);

}
