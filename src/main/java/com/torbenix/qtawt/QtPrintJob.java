/*
 * Print job backed by a native printer, which the constructor sets up under the job title. setup
 * shows the print dialog on the Qt thread and blocks until the answer comes back. getGraphics
 * hands out one QtPrintGraphics per page, disposing the previous page's graphics first and
 * numbering pages from 1 upward. end disposes the current graphics before it releases the native
 * printer.
 */
package com.torbenix.qtawt;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.util.Properties;

public class QtPrintJob extends PrintJob
{

private QtGraphics m_graphics = null;
private Toolkit m_toolkit;
private Frame m_frame;
private String m_title;
private int m_pagenr;
private boolean m_doPrint;
long qprinter;

public QtPrintJob(Toolkit toolkit, Frame frame, String jobTitle, Properties jobProperties)
{
  m_toolkit = toolkit;
  m_frame = frame;
  m_title = jobTitle;
  m_pagenr = 1;

  initNativePrinter(jobTitle);
}

private native int getDestination();
private native String getFileName();
private native int getOrientation();
private native int getFromPage();
private native int getToPage();
private native int getMinPage();
private native int getMaxPage();
private native int getOrigin();

private native void applyDefaultSelection(int which);
private native void applyDestination(int destination);
private native void applyFileName(String filename);
private native void applyOrientation(int orientation);
private native void applyFromPage(int from_page);
private native void applyToPage(int to_page);
private native void applyMinPage(int min_page);
private native void applyMaxPage(int max_page);
private native void applyOrigin(int origin);

public native Dimension getPageDimension();
public native int getPageResolution();
public native boolean lastPageFirst();

native void nativeDestroy();	

native void initNativePrinter(String jobTitle);

public void end()
{
  // The page graphics are disposed before the native printer is released.
  if (m_graphics != null) {
    m_graphics.dispose();
    m_graphics = null;
  }
  nativeDestroy();
}

public void finalize()
{
  end();

  nativeDestroy();
}

public Graphics getGraphics()
{
  if (m_graphics != null) {
    m_graphics.dispose();
    m_graphics = null;
  }

  // The post-increment gives the first call page 1, the second page 2, and so on.
  m_graphics = new QtPrintGraphics(m_toolkit, qprinter, this, m_pagenr++);

  return m_graphics;
}

public void dialogClosed(boolean doPrint)
{
  // Stores the answer that setup returns once its wait ends.
  m_doPrint = doPrint;
  notify();
}

public synchronized boolean setup()
{
	
  // Preset to true before the dialog runs; the runnable then stores the dialog's answer.
  m_doPrint = true;
  // Show the print dialog on the Qt thread and wait until it is closed
  QtToolkit.runOnQtAWTThread(new Runnable() {
    public void run()
    {
      boolean doPrint;
      // With no frame the dialog gets a null peer; otherwise it gets the frame's peer.
      if (m_frame == null)
        doPrint = setupPrintJob((QtFramePeer)null);
      else
        doPrint = setupPrintJob((QtFramePeer)sun.awt.AWTAccessor.getComponentAccessor().getPeer(m_frame));
      m_doPrint = doPrint;
    }
  }, this);

  // Blocks until dialogClosed notifies; an interrupt ends the wait, and false is returned, as the
  // user has confirmed nothing.
  synchronized (this) {
    try {
      wait();
    } catch (InterruptedException e) {
      e.printStackTrace();
      m_doPrint = false;
    }
  }

  return m_doPrint;
}

native boolean setupPrintJob(QtFramePeer peer);

}
