/*
 * Builds AppletViewer instances that write to System.out, supplies no base menu bar and reports
 * itself as standalone.
 */
package com.dratelio.applet;

import java.awt.MenuBar;
import java.net.URL;
import java.util.Hashtable;

class StdAppletViewerFactory implements AppletViewerFactory {

    public AppletViewer createAppletViewer(int emb,
					   int prefix,
					   URL doc,
					   Hashtable atts) {
	return new AppletViewer(emb, prefix, doc, atts, System.out, this);
    }

    public MenuBar getBaseMenuBar() {
	return null;
    }

    public boolean isStandalone() {
	return true;
    }
}
