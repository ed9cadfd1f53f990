/*
 * Hosts one applet panel inside a natively embedded frame and acts as that applet's AppletContext,
 * passing status text, page navigation and failures to native methods tagged with pcID.
 * createApplet turns the native attribute pairs into a table and builds the frame between
 * alterLock(false) and alterLock(true). The constructor then initialises the panel and calls
 * appletStart; appletStop and appletTerminate later stop the applet and release its resources. The
 * static appletPanels vector is shared by every instance, so getApplet and getApplets can find
 * sibling applets on the same document, and the last termination flushes the shared image and
 * audio caches. The static initialiser builds the plugin properties and installs a content handler
 * factory and a security manager before the toolkit loads.
 */
package com.dratelio.applet;

import com.torbenix.qtawt.QtEmbeddedFrame;
import com.torbenix.qtawt.QtToolkit;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import sun.applet.AppletEvent;
import sun.applet.AppletListener;
import sun.io.FileIO;
import sun.io.FileIOFactory;

/**
 * PluginApplet - applet context embedded in a Qt frame. Applets are created
 * through PluginApplet.createApplet(); state changes and errors are reported
 * back to the native side.
 */
public class PluginApplet extends QtEmbeddedFrame implements AppletContext {
	/**
	 * The single panel in this frame; it is also listed in appletPanels until appletTerminate
	 * removes it.
	 */
	PluginAppletPanel panel;
	/**
	 * Passed to every native callback; appletTerminate resets it to 0.
	 */
	private int pcID;
	/**
	 * Set by appletTerminate so that failApplet, showDocument and showStatus stop calling native
	 * code during shutdown.
	 */
	private boolean terminating = false;

	/**
	 * Live panels from all frames; getApplet and getApplets search it, and appletTerminate flushes
	 * the shared caches once it is empty.
	 */
	static Vector appletPanels = new java.util.Vector();

	private native static void appletFailed(Throwable t, int pcID);

	/**
	 * These point at plugin.properties under java.home/lib and under user.home; init loads the
	 * system file and then the user file, so user values override system ones.
	 */
	public static FileIO systemProperties;
	public static FileIO userProperties;
	static {
		String sep = FileIO.separator;
		systemProperties = FileIOFactory.newInstance(FileIOFactory.newInstance(System.getProperty("java.home")),
			"lib"+sep+"plugin.properties");
		userProperties = FileIOFactory.newInstance(FileIOFactory.newInstance(System.getProperty("user.home")),
			"plugin.properties");

		// init must follow the two assignments above, because it reads systemProperties and
		// userProperties.
		init();

		QtToolkit.loadAWT();
	}

	/**
	 * The panel is added before panel.init() and pack(), since PluginAppletPanel uses its parent
	 * as the AppletContext and as the fallback for width and height.
	 */
	public PluginApplet(int wid, URL documentURL, Hashtable atts, int pcID) {
		super(wid);
		
		this.pcID = pcID;
		panel = new PluginAppletPanel(documentURL, atts);
		appletPanels.addElement(panel);
		
		add(panel);
		panel.init();
		pack();
		setVisible(true);
		panel.addAppletListener(new AppletEventListener(this));
		appletStart();
	}

	class AppletEventListener implements AppletListener {
		PluginApplet appletFrame;
		
		AppletEventListener(PluginApplet af) {
			appletFrame = af;
		}

		/**
		 * Only event ID 51234 is handled: the applet is sized to the frame's current size and
		 * revalidated, and every other ID is ignored.
		 */
		public void appletStateChanged(AppletEvent e) {
			AppletPanel src = null;
			switch (e.getID()) {
				case 51234: // applet resize
					src = (AppletPanel)e.getSource();
					if (src != null) {
						src.getApplet().resize(appletFrame.getSize());
						src.getApplet().validate();
					}
					break;
			}
		}
	}

    /**
     * The applet component is resized only when it is non-null, so a reshape that arrives before
     * loading finishes still sizes the frame and the panel.
     */
    void appletReshaped(int w, int h) {
		setSize(w, h);
		panel.setSize(w, h);
		Component appletComp = panel.getApplet();
		if (appletComp != null) {
			appletComp.setSize(w, h);
		}
    }
	
	/**
	 * A live handler thread gets events 4 and 5 and then 2 and 3; this skips event 1, which
	 * appletStart sends first.
	 */
	void appletRestart() {
		// appletStop has ended the handler thread: a new one loads the applet again.
		if (!panel.getAppletHandlerThread().isAlive()) {
			panel.init();
			appletStart();
			return;
		}
		panel.sendEvent(4);
		panel.sendEvent(5);
		panel.sendEvent(2);
		panel.sendEvent(3);
	}

	void appletStart() {
		panel.sendEvent(1);
		panel.sendEvent(2);
		panel.sendEvent(3);
	}

	/**
	 * The panel calls this the first time it shows status while active; it moves the frame to the
	 * origin and notifies native code.
	 */
	void appletStarted() {
		setLocation(0,0);
		appletStartedInner(pcID);
	}
	private native void appletStartedInner(int pcID);
	
	/**
	 * After sending its events, this waits at most 5000 ms for the handler thread, and an
	 * interrupt just ends the wait early; the code base's class loader is flushed after the wait
	 * whether or not the thread has ended.
	 */
	void appletStop() {
		panel.sendEvent(4);
		panel.sendEvent(5);
		panel.sendEvent(0);
		panel.sendEvent(6);

		// Wait for termination of handler thread
		try {
			panel.getAppletHandlerThread().join(5000); 
		}
		catch (InterruptedException e) {
		}
		AppletPanel.flushClassLoader(panel.baseURL);
	}
	
	/**
	 * Any Throwable from stopping, unregistering or disposing is swallowed, so pcID is still
	 * cleared and alterLock(true) still runs.
	 */
	void appletTerminate() {
		terminating = true;
		alterLock(false);
		try {
			appletStop();
			appletPanels.removeElement(panel);
			// The shared image and audio caches are flushed only when no applet panel remains.
			if (appletPanels.size() == 0) {
				AppletResourceLoader.flushImages();
				AppletResourceLoader.flushAudioClips();
			}
			dispose();
		}
		catch (Throwable t) {
		}
		pcID = 0;
		alterLock(true);
	}

	// Functions used to halt and restart caller while an applet gets set up
	private native static void alterLock(boolean lockOrUnlock);

	/**
	 * Names are trimmed and lower-cased and values are trimmed; rows that are null or shorter than
	 * two entries are skipped, and a later duplicate name replaces an earlier one. Any Throwable,
	 * such as one from a malformed URL, is printed and null is returned, and alterLock(true) runs
	 * in both cases.
	 */
	public static PluginApplet createApplet(int embeddingHandle, String url, String[][] atts, int pcID) {
		PluginApplet applet = null;

		alterLock(false);
		try {
			Hashtable h = new Hashtable();
			url = fixupUrl(url);
			if (atts != null) {
				for (int i = 0; i < atts.length; ++i) {
					String p[] = atts[i];
					if (p != null && p.length > 1) {
						h.put(p[0].trim().toLowerCase(), p[1].trim());
					}
				}
			}
							
			applet = new PluginApplet(embeddingHandle, new URL(url), h, pcID);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		alterLock(true);
		return applet;
	}

	/**
	 * Suppressed while terminating, so exceptions raised by the shutdown itself are not reported
	 * to native code.
	 */
	void failApplet(Throwable t) {
		if (!terminating) {
			appletFailed(t, pcID);
		}
	}

	// Turns backslashes into slashes and normalizes file: URLs to the file:/// form
	private static String fixupUrl(String url) {
		String str = url.replace('\\', '/');
		
		if (str.startsWith("file:/") && !str.startsWith("///", 5)) {
			String prefix = "//";
			if (str.startsWith("//", 5)) {
				prefix = "/";
			}
			str = new StringBuffer(str).insert(5,prefix).toString();
		}
		
		return str;
	}
	
	/**
	 * Compares the name parameter case-insensitively among panels with the same document base,
	 * this one included. It returns the first match whose code-base host passes checkConnect from
	 * this applet's host; a refused match is skipped and the search continues, and null means no
	 * match. The cast requires the AppletSecurity that init installs.
	 */
	public Applet getApplet(String name) {
		AppletSecurity security = (AppletSecurity)System.getSecurityManager();
		name = name.toLowerCase();

		for (Enumeration e = appletPanels.elements() ; e.hasMoreElements() ; ) {
			AppletPanel other = (AppletPanel)e.nextElement();
			String param = other.getParameter("name");
			if (param != null) {
				param = param.toLowerCase();
			}
			if (name.equals(param) && other.getDocumentBase().equals(panel.getDocumentBase())) {
				try {
					security.checkConnect(panel.getCodeBase().getHost(), other.getCodeBase().getHost());
					return other.getApplet();
				} catch (SecurityException ex) {
				}
			}
		}

		return null;
	}

	/**
	 * Applies the same document-base and checkConnect filter as getApplet, without the name test.
	 */
	public Enumeration getApplets() {
		AppletSecurity security = (AppletSecurity)System.getSecurityManager();
		Vector targets = new Vector();

		for (Enumeration e = appletPanels.elements() ; e.hasMoreElements() ; ) {
			AppletPanel other = (AppletPanel)e.nextElement();
			if (other.getDocumentBase().equals(panel.getDocumentBase())) {
				try {
					security.checkConnect(panel.getCodeBase().getHost(), other.getCodeBase().getHost());
					targets.addElement(other.getApplet());
				} catch (SecurityException ex) {
				}
			}
		}

		return targets.elements();
	}

	public AudioClip getAudioClip(URL url) {
		return AppletResourceLoader.getAudioClip(url);
	}

	public Image getImage(URL url) {
		return AppletResourceLoader.getImage(url);
	}

	public static void init() {
		// Three layers: the hard-coded defaults in p sit over the system properties, and the two
		// plugin.properties files are loaded on top; a missing or unreadable file is ignored.
		Properties p = new Properties(System.getProperties());

		p.put("acl.read", "+");
		p.put("acl.read.default", "");
		p.put("acl.write", "+");
		p.put("acl.write.default", "");
		p.put("browser", "Opera");
		p.put("browser.version", "5.0");
		p.put("browser.vendor", "www.opera.com");
		p.put("package.restrict.definition.java", "true");
		p.put("package.restrict.definition.sun", "true");
		p.put("package.restrict.definition.netscape", "true");
		p.put("package.restrict.definition.com.insignia", "true");
		p.put("java.version.applet", "true");
		p.put("java.vendor.applet", "true");
		p.put("java.vendor.url.applet", "true");
		p.put("java.class.version.applet", "true");
		p.put("os.name.applet", "true");
		p.put("os.version.applet", "true");
		p.put("os.arch.applet", "true");
		p.put("file.separator.applet", "true");
		p.put("path.separator.applet", "true");
		p.put("line.separator.applet", "true");
		p.put("browser.applet", "true");
		p.put("browser.version.applet", "true");
		p.put("browser.vendor.applet", "true");
		p.put("java.content.handler.pkgs", "com.dratelio.net.www.content");

		Properties properties = new Properties(p);
		try {
			InputStream is = systemProperties.getInputStream();
			properties.load(new BufferedInputStream(is));
			is.close();
		} catch (Exception e) {
		}
		try {
			InputStream is = userProperties.getInputStream();
			properties.load(new BufferedInputStream(is));
			is.close();
		} catch (Exception e) {
		}

		// JDK 17 asks java.desktop's image handlers before those of java.content.handler.pkgs: a
		// factory asks the latter first.
		String handlers = properties.getProperty("java.content.handler.pkgs");
		java.net.URLConnection.setContentHandlerFactory(type -> {
			try {
				return (java.net.ContentHandler)Class.forName(handlers + "." + type.replace('/', '.').replace('-', '_')).getConstructor().newInstance();
			} catch (Exception e) {
				return null;
			}
		});

		System.setProperties(properties);
		System.setSecurityManager(new AppletSecurity());
	}

	private native static boolean initComms(int link);

	/**
	 * The last argument is parsed as a hexadecimal link, so "1f" gives 31; with no arguments or a
	 * zero link, main returns without setting up communication, and otherwise initComms runs and
	 * the VM exits with status 0.
	 */
	public static void main(String args[]) {
		if (args.length < 1) {
			return;
		}

		int link = Integer.parseInt(args[args.length-1], 16);
		if (link == 0) {
			return;
		}

		initComms(link);
		System.exit(0);
	}
	
	private native void showDocumentSend(String url, String target, int pcID);
	public void showDocument(URL url) {
		showDocument(url, "_top");
	}

	/**
	 * The URL is normalised by fixupUrl before it is sent, and the one-argument form uses the
	 * target _top.
	 */
	public void showDocument(URL url, String target) {
		String u = fixupUrl(url.toString());
		if (!terminating) {
			showDocumentSend(u, target, pcID);
		}
	}

	// AppletContext streams, kept per context
	private Hashtable streams = new Hashtable();
	public void setStream(String key, InputStream stream) {
		// A null stream removes the key, because Hashtable rejects null values.
		if (stream == null) streams.remove(key); else streams.put(key, stream);
	}
	public InputStream getStream(String key) {
		return (InputStream)streams.get(key);
	}
	public java.util.Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}

	private native void showStatusSend(String status, int pcID);
	public void showStatus(String status) {
		// A null status is dropped rather than passed to native code.
		if ((status != null) && !terminating) {
			showStatusSend(status, pcID);
		}
	}
}
