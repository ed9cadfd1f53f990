package com.dratelio.applet;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PrivilegedAction;

/**
 * AppletSecurity - the plug-in's security manager. Code loaded by an applet class loader keeps
 * only what its protection domain grants (its code base, plus the system policy); all other
 * code is trusted. A doPrivileged call ends the check at its caller.
 */
public class AppletSecurity extends SecurityManager {
	public AppletSecurity() {
		// Loads the classes used by checkPermission while no security manager is installed: a
		// class loaded during a check would be checked again, endlessly.
		checkPermission(new AllPermission());
	}

	public void checkPermission(final Permission perm) {
		final Class[] stack = getClassContext();
		// Run privileged, so that the checks made while reading class loaders and protection
		// domains stop at this frame.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				for (int i = 0; i < stack.length; i++) {
					if (stack[i] == AccessController.class) {
						while (i < stack.length && stack[i] == AccessController.class) {
							i++;
						}
						if (i < stack.length) {
							check(stack[i], perm);
						}
						break;
					}
					check(stack[i], perm);
				}
				return null;
			}
		});
	}

	// An applet may read a property that the plug-in's properties mark with "<name>.applet=true".
	public void checkPropertyAccess(final String key) {
		Object readable = AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return System.getProperties().getProperty(key + ".applet");
			}
		});
		if (!"true".equals(readable)) {
			super.checkPropertyAccess(key);
		}
	}

	// Package access is checked for the class that names the package, the first caller past the class
	// loaders: the plug-in's and the toolkit's classes (the system class loader's) may name any
	// package even while an applet calls them.
	public void checkPackageAccess(String pkg) {
		Class[] stack = getClassContext();
		int i = 1;
		while (i < stack.length && ClassLoader.class.isAssignableFrom(stack[i])) {
			i++;
		}
		if (i == stack.length || stack[i].getClassLoader() != ClassLoader.getSystemClassLoader()) {
			super.checkPackageAccess(pkg);
		}
	}

	// An applet reaches another applet only when both come from the same host.
	public void checkConnect(String fromHost, String toHost) {
		if (!fromHost.equalsIgnoreCase(toHost)) {
			throw new SecurityException("applets of " + fromHost + " may not reach those of " + toHost);
		}
	}

	private static void check(Class c, Permission perm) {
		if (c.getClassLoader() instanceof AppletPanel.AppletClassLoader && !c.getProtectionDomain().implies(perm)) {
			throw new AccessControlException("access denied " + perm, perm);
		}
	}
}
