/*
 * Supplies the applet's parameters, code base and size from the attribute table that
 * PluginApplet.createApplet builds, and reports exceptions and first activation back to the
 * enclosing PluginApplet. The code base is the codebase attribute resolved against the document
 * URL; failing that, the document's directory, and failing that, the document URL itself.
 * getAppletContext, the size fallbacks and both notification hooks read or cast getParent(), so
 * the panel must sit inside a PluginApplet.
 */
package com.dratelio.applet;

import java.applet.AppletContext;
import java.awt.FontMetrics;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * PluginAppletPanel - internal to the plugin applet
 */
class PluginAppletPanel extends AppletPanel {
	URL documentURL;
	URL baseURL;
	Hashtable atts;
	FontMetrics metrics;
	boolean notified = false;

	PluginAppletPanel(URL documentURL, Hashtable atts) {
		this.documentURL = documentURL;
		this.atts = atts;
		
		String codeBase = getParameter("codebase");
		if (codeBase != null) {
			if (!codeBase.endsWith("/")) {
				codeBase += "/";
			}
			try {
				baseURL = new URL(documentURL, codeBase);
			}
			catch (MalformedURLException e) {
			}
		}

		if (baseURL == null) {
			String file = documentURL.getFile();
			int k = file.lastIndexOf('/');
			if ((k >= 0) && (k < file.length() - 1)) {
				try {
					baseURL = new URL(documentURL, file.substring(0, k+1));
				}
				catch (MalformedURLException e) {
				}
			}
		}
		if (baseURL == null) {
			baseURL = documentURL;
		}
	}

    public AppletContext getAppletContext() {
    	return (AppletContext)getParent();
    }

	public String getCode() {
		return getParameter("code");
	}

	public URL getCodeBase() {
		return baseURL;
	}

	public URL getDocumentBase() {
		return documentURL;
	}

	/**
	 * A missing height comes from getParameter's parent-size default, and a non-numeric value such
	 * as 50% falls back to the parent's current height.
	 */
	public int getHeight() {
		String str = getParameter("height");
		int h = 0;
		if (str != null) {
			try {
				h = Integer.valueOf(str).intValue();
			}
			catch (NumberFormatException e) {
				h = getParent().getSize().height;
			}
		}
		return h;
	}

	public String getJarFiles() {	// <APPLET archive=""> parameter
		return getParameter("archive");
	}

	/**
	 * Keys are trimmed and lower-cased, matching how createApplet stored them. A missing width or
	 * height defaults to the parent's current size and is cached in atts, so later calls keep that
	 * first value even after a resize.
	 */
	public String getParameter(String name) {
		String key = name.trim().toLowerCase();
		String value = (String)atts.get(key);

		if (value == null) {
			if (key.equals("width")) {
				value = Integer.toString(getParent().getSize().width);
				atts.put(key, value);	// remember previous lookup
			}
			else if (key.equals("height")) {
				value = Integer.toString(getParent().getSize().height);
				atts.put(key, value);	// remember previous lookup
			}
		}

		return value;
	}

	public String getSerializedObject() {
		return getParameter("object");
	}

	public int getWidth() {
		String str = getParameter("width");
		int w = 0;
		if (str != null) {
			try {
				w = Integer.valueOf(str).intValue();
			}
			catch (NumberFormatException e) {
				w = getParent().getSize().width;
			}
		}
		return w;
	}

	/**
	 * The parent is told first so the failure reaches native code before the default handling.
	 */
	protected void showAppletException(Throwable t) {
		((PluginApplet)getParent()).failApplet(t);
		super.showAppletException(t);
	}

	protected void showAppletStatus(String status) {
		// notified makes appletStarted run only once, on the first status shown while the applet
		// is active.
		if (!notified && isActive()) {
			notified = true;
			((PluginApplet)getParent()).appletStarted();
		}
		super.showAppletStatus(status);
	}
}
