// Stand-in for the old runtime's sun.applet.AppletListener, which JDK 17 lacks.
package sun.applet;

import java.util.EventListener;

public interface AppletListener extends EventListener {
	void appletStateChanged(AppletEvent e);
}
