/*
 * Choice peer that fills its native list from the target's items on initialisation and then
 * selects the target's current index. User selections are written back to the target before an
 * ItemEvent is posted.
 */
package com.torbenix.qtawt;

class QtChoicePeer
    extends QtComponentPeer
    implements java.awt.peer.ChoicePeer {

  /**
   * Static, so every choice peer uses the value from the latest constructor: 7 under the motif
   * style, 17 otherwise; setBG passes it to setColor.
   */
  private static int backgroundColorID;

  QtChoicePeer(java.awt.Toolkit toolkit, java.awt.Choice target) {
    super(toolkit, target);
    if ("motif".equals(QtToolkit.getQtStyle()))
      backgroundColorID = 7;
    else
      backgroundColorID = 17;
    // An inherited background is replaced with the system control colour only outside the motif
    // style.
    if (isBackgroundInherited() && backgroundColorID != 7) {
      target.setBackground(java.awt.SystemColor.control);
    }
  }

  public native void add(String item,int index);
  public void addItem(String item, int index) {
    add(item, index);
  }

  public java.awt.Dimension getMinimumSize() {
    return getQtMinimumSize();
  }

  public java.awt.Dimension getPreferredSize() {
    return getQtPreferredSize();
  }

  void initWidget(Object target) {
    super.initWidget(target);
    java.awt.Choice c = (java.awt.Choice)target;
    for (int i = 0; i < c.getItemCount(); i++) {
      add(c.getItem(i), i);
    }
    select(c.getSelectedIndex());
  }

  native void makeWidget(QtPeerBase parent);

  protected void postItemEvent(int id, int index, int stateChange) {
    java.awt.Choice target = (java.awt.Choice)this.target;
    target.select(index);
    QtToolkit.postEvent(this.target, new java.awt.event.ItemEvent(target,
				       id,
				       target.getItem(index), 
				       stateChange));
  }
  public native void remove(int i);
  public void removeAll() {
    // Removes from the last index down, for example 2, 1, 0 for three items, so each index is
    // still valid when it is removed.
    for (int i = ((java.awt.Choice)target).getItemCount()-1; i >= 0; i--) {
      remove(i);
    }
  }
  public native void select(int i);

  void setBG(int rgb) {
    super.setColor(backgroundColorID, rgb);
  }

}
