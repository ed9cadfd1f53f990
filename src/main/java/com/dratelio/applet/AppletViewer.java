package com.dratelio.applet;

import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * AppletViewer - a standalone applet window: a PluginApplet on window handle emb (0: a window
 * of its own) without a browser, so its status goes to a stream.
 */
public class AppletViewer extends PluginApplet {
	private PrintStream statusOut;

	// prefix is not used
	public AppletViewer(int emb, int prefix, URL doc, Hashtable atts, PrintStream statusOut,
			AppletViewerFactory factory) {
		super(emb, doc, atts, 0);
		this.statusOut = statusOut;
		if (factory.getBaseMenuBar() != null) {
			setMenuBar(factory.getBaseMenuBar());
		}
	}

	// The applet starts within the superclass constructor, before statusOut is set.
	public void showStatus(String status) {
		(statusOut != null ? statusOut : System.out).println(status);
	}

	/** Arguments: the document URL, then the applet's attributes as name=value. */
	public static void main(String[] args) {
		Hashtable atts = new Hashtable();
		for (int i = 1; i < args.length; i++) {
			int k = args[i].indexOf('=');
			if (k > 0) {
				atts.put(args[i].substring(0, k).trim().toLowerCase(), args[i].substring(k + 1));
			}
		}
		try {
			new StdAppletViewerFactory().createAppletViewer(0, 0, new URL(args[0]), atts);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
}
