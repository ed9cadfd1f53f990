/*
 * Graphics for one printed page. The native context comes from a printer handle. The job and page
 * number pass to every copy made by create, so getPrintJob also works on copies.
 */
package com.torbenix.qtawt;

import java.awt.Graphics;
import java.awt.PrintGraphics;
import java.awt.PrintJob;
import java.awt.Toolkit;

public class QtPrintGraphics extends QtGraphics implements PrintGraphics
{

QtPrintJob m_printjob;
int m_pagenr;
long qprinter;

private static native int init(long qprinter);

public QtPrintGraphics(Toolkit toolkit, long qprinter, QtPrintJob parent, int pagenr)
{
  super(toolkit, init(qprinter));
  m_printjob = parent;
  m_pagenr = pagenr;
  this.qprinter = qprinter;
}

protected QtPrintGraphics(QtPrintGraphics graphics)
{
  super(graphics);
  m_printjob = graphics.m_printjob;
  m_pagenr = graphics.m_pagenr;
  qprinter = graphics.qprinter;
}

public Graphics create()
{
	return new QtPrintGraphics(this);
}

protected int getBackgroundRGB()
{
  // Only clearRectBackground is consulted here, with its alpha byte masked off.
  if (clearRectBackground != null) {
    return clearRectBackground.getRGB() & 0x00ffffff;
  }
  return 0xffffffff;
}

public PrintJob getPrintJob()
{
	return m_printjob;
}
}
