// Stand-in for the old runtime's sun.applet.AppletEvent, which JDK 17 lacks.
package sun.applet;

import java.util.EventObject;

public class AppletEvent extends EventObject {
	private int id;

	// The argument is accepted for the old signature; no caller reads it back.
	public AppletEvent(Object source, int id, Object argument) {
		super(source);
		this.id = id;
	}

	public int getID() {
		return id;
	}
}
