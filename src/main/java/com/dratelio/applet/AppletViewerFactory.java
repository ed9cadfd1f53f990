package com.dratelio.applet;

import java.awt.MenuBar;
import java.net.URL;
import java.util.Hashtable;

/**
 * AppletViewerFactory - makes the viewer windows of standalone applets.
 */
public interface AppletViewerFactory {
	AppletViewer createAppletViewer(int emb, int prefix, URL doc, Hashtable atts);

	MenuBar getBaseMenuBar();

	boolean isStandalone();
}
