/*
 * Hosts a single applet in a layout-free AWT panel and drives its life cycle from one thread of
 * its own. sendEvent queues event numbers under the events monitor, and run takes them off in
 * order, loading the applet on the first and calling its life-cycle methods on the rest.
 * Subclasses supply the code name, archives and serialized-object name, which load hands to a
 * class loader shared by every panel with the same code base. Events queue up until init starts
 * the thread, and any exception drops the applet, so that later events other than load are
 * skipped.
 */
package com.dratelio.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Panel;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.applet.AppletEvent;
import sun.applet.AppletListener;

/**
 * AppletPanel - hosts one applet. Events sent with sendEvent() are handled in order on the
 * panel's own thread: 1 load, 2 init, 3 start, 4 stop, 5 destroy, 0 dispose, 6 quit.
 */
public abstract class AppletPanel extends Panel implements AppletStub, Runnable {
	/** Class loaders of applets; AppletSecurity restricts the code they load. */
	static class AppletClassLoader extends URLClassLoader {
		AppletClassLoader(URL[] urls) {
			super(urls);
		}

		/**
		 * Widened to package scope so getClassLoader can append archives to a loader already in
		 * the table.
		 */
		protected void addURL(URL url) {
			super.addURL(url);
		}
	}

	// One loader per code base, kept until flushClassLoader
	private static Hashtable classLoaders = new Hashtable();

	/**
	 * Pending event numbers, filled by sendEvent on any thread and drained by run; the vector is
	 * also the monitor both sides wait and notify on.
	 */
	private Vector events = new Vector();
	private Vector listeners = new Vector();
	private Thread handler;
	private Applet applet;
	/**
	 * Written by the handler thread and read through isActive from other threads, hence volatile.
	 */
	private volatile boolean active = false;

	public abstract String getCode();
	public abstract String getJarFiles();
	public abstract String getSerializedObject();

	public AppletPanel() {
		// No layout: the applet is sized explicitly, here and by PluginApplet.
		setLayout(null);
	}

	public void init() {
		handler = new Thread(this, "applet " + getCode());
		handler.start();
	}

	public Thread getAppletHandlerThread() {
		return handler;
	}

	public Applet getApplet() {
		return applet;
	}

	public boolean isActive() {
		return active;
	}

	public Dimension getPreferredSize() {
		return new Dimension(getWidth(), getHeight());
	}

	public void addAppletListener(AppletListener l) {
		listeners.addElement(l);
	}

	public void appletResize(int width, int height) {
		// Does not resize the applet; the requested size only goes to each listener, on the
		// caller's thread, in the order they were added.
		AppletEvent e = new AppletEvent(this, 51234, new Dimension(width, height));
		for (int i = 0; i < listeners.size(); i++) {
			((AppletListener)listeners.elementAt(i)).appletStateChanged(e);
		}
	}

	public void sendEvent(int id) {
		synchronized (events) {
			events.addElement(Integer.valueOf(id));
			events.notifyAll();
		}
	}

	public static synchronized void flushClassLoader(URL codeBase) {
		// Later getClassLoader calls for this code base build a fresh loader, so applets loaded
		// afterwards get new copies of their classes and static fields.
		classLoaders.remove(codeBase.toString());
	}

	// Keyed by the URL's text, since URL.equals may resolve host names
	static synchronized ClassLoader getClassLoader(URL codeBase, String jars) throws MalformedURLException {
		AppletClassLoader loader = (AppletClassLoader)classLoaders.get(codeBase.toString());
		if (loader == null) {
			loader = new AppletClassLoader(new URL[] { codeBase });
			classLoaders.put(codeBase.toString(), loader);
		}
		// Each applet's own archives join the loader, whichever applet made it
		if (jars != null) {
			// Archive names are comma separated and trimmed, then resolved against the code base,
			// so "a.jar, lib/b.jar" adds two URLs below the code base.
			for (StringTokenizer t = new StringTokenizer(jars, ","); t.hasMoreTokens(); ) {
				loader.addURL(new URL(codeBase, t.nextToken().trim()));
			}
		}
		return loader;
	}

	public void run() {
		for (;;) {
			int id;
			synchronized (events) {
				while (events.isEmpty()) {
					try {
						// The loop guards against spurious wakeups; an interrupt ends the thread
						// with the rest of the queue unhandled.
						events.wait();
					}
					catch (InterruptedException e) {
						return;
					}
				}
				id = ((Integer)events.remove(0)).intValue();
			}
			// Quit ends the loop at once, leaving any events still queued unhandled.
			if (id == 6) {	// quit
				return;
			}
			// Without an applet (none loaded yet, or it failed) only load is handled.
			if (applet == null && id != 1) {
				continue;
			}
			try {
				// Numbers outside 0 to 6 match no case and are ignored.
				switch (id) {
					case 1:
						load();
						showAppletStatus("applet loaded");
						break;
					case 2:
						applet.init();
						showAppletStatus("applet initialized");
						break;
					case 3:
						active = true;
						applet.start();
						showAppletStatus("applet started");
						break;
					case 4:
						active = false;
						applet.stop();
						showAppletStatus("applet stopped");
						break;
					case 5:
						applet.destroy();
						showAppletStatus("applet destroyed");
						break;
					case 0:
						// The reference is kept, so later events still reach the removed applet.
						remove(applet);
						showAppletStatus("applet disposed");
						break;
				}
			}
			catch (Throwable t) {
				// Any failure, including errors thrown by the applet's own methods, removes the
				// applet and nulls it, then reports the throwable.
				active = false;
				if (applet != null) {
					remove(applet);
					applet = null;
				}
				showAppletException(t);
			}
		}
	}

	private void load() throws Exception {
		final ClassLoader loader = getClassLoader(getCodeBase(), getJarFiles());
		String code = getCode();
		Applet a;
		// The serialized form is used only when code is null; a code name always wins.
		if (code == null && getSerializedObject() != null) {
			ObjectInputStream in = new ObjectInputStream(loader.getResourceAsStream(getSerializedObject())) {
				protected Class resolveClass(ObjectStreamClass c) throws IOException, ClassNotFoundException {
					// Resolves the stream's classes through the applet loader, not the default
					// lookup.
					return Class.forName(c.getName(), false, loader);
				}
			};
			try {
				a = (Applet)in.readObject();
			}
			finally {
				in.close();
			}
		}
		else {
			if (code.endsWith(".class")) {
				// Example: "pkg/Probe.class" loses its 6-character suffix and becomes pkg.Probe on
				// the next line.
				code = code.substring(0, code.length() - 6);
			}
			a = (Applet)loader.loadClass(code.replace('/', '.')).newInstance();
		}
		applet = a;
		// The stub is set during load, before event 2 calls init, so parameters and context are
		// reachable from init on.
		a.setStub(this);
		add(a);
		// Without a layout manager the applet is sized by hand to the panel's current size.
		a.setSize(getWidth(), getHeight());
		validate();
	}

	protected void showAppletStatus(String status) {
		AppletContext context = getAppletContext();
		if (context != null) {
			context.showStatus(status);
		}
	}

	protected void showAppletException(Throwable t) {
		t.printStackTrace();
		showAppletStatus(t.toString());
	}
}
