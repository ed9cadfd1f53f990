package com.torbenix.qtawt;

/** 
 * A Qt Clipboard implementation. 
 */
class QtClipboard extends java.awt.datatransfer.Clipboard {

  private java.awt.Toolkit toolkit;

  /**
   * The QtClipboard constructor.
   * It associates a java.awt.Toolkit for use with the JNI calls.
   */
  public QtClipboard(String clipboardName, java.awt.Toolkit toolkit) {
    super(clipboardName);
    this.toolkit = toolkit;
  }

  /**
   * Returns this application's ID.
   */
  private native long applicationId(java.awt.Toolkit toolkit);

  /**
   * Return the contents of the paste from the system clipboard.
   */
  private native String clipboardText(java.awt.Toolkit toolkit);

  /** Returns an object representing the current contents of 
   * the system clipboard. */

  public synchronized java.awt.datatransfer.Transferable getContents(Object requestor) {
    // The system clipboard holding this application's ID marks a selection made here. In that case
    // the original Transferable kept by the base Clipboard is returned; any other text is wrapped
    // as a StringSelection.
    String clipboardText = clipboardText(toolkit);
    String applicationId = Long.toString(applicationId(toolkit));
    if (applicationId.equals(clipboardText)) {
      return super.getContents(requestor);
    } else {
      return new java.awt.datatransfer.StringSelection(clipboardText);
    }
  }

  /**
   * Echo the Transferrable as a String to the Qt clipboard.
   */
  private native void toSystemClipboard(java.awt.Toolkit toolkit, String clipboardText);

  /** Transfers the specified Transferable to this Clipboard,
   * and sets the owner of this Clipboard to be the specified object. */
  public synchronized void setContents(java.awt.datatransfer.Transferable contents, 
				       java.awt.datatransfer.ClipboardOwner owner) {
    // Text goes to the system clipboard. If reading it fails, the error is printed and the
    // application's ID goes there, as for non-text content, so getContents returns the local contents.
    if (contents.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor)) {
      try {
	String clipboardText = 
	  (String)contents.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor);
	toSystemClipboard(toolkit,clipboardText);
      } catch (Exception e) {
	e.printStackTrace();
	toSystemClipboard(toolkit,Long.toString(applicationId(toolkit)));
      }
    } else {
      // Non-text content: put this application's ID on the system clipboard
      // so that getContents can recognise its own selection.
      toSystemClipboard(toolkit,Long.toString(applicationId(toolkit)));
    }
    // Always set locally, so getContents can return the original object for non-text data.
    super.setContents(contents,owner);
  }

}
