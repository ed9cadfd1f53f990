/*
 * Checks that loading the Qt AWT makes QtToolkit the default toolkit and that work handed to it
 * runs on the thread named QtAWTThread. It also checks that the screen size, resolution and system
 * colours agree with what xdpyinfo and Qt's default palette report.
 */
package com.torbenix.qtawt;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.Toolkit;
import org.junit.Test;

public class ToolkitTest {
    static {
        QtTestSupport.start();
    }

    @Test
    public void loadAWTMakesQtTheToolkitAndRunsOnItsThread() throws Exception {
        assertTrue(Toolkit.getDefaultToolkit() instanceof QtToolkit);
        final Thread[] ranOn = new Thread[1];
        Object notify = new Object();
        // The lock is taken before the task is handed over, so a notify on this object cannot slip
        // in before wait begins. The wait gives up after five seconds, which leaves ranOn[0] null.
        synchronized (notify) {
            QtToolkit.runOnQtAWTThread(() -> ranOn[0] = Thread.currentThread(), notify);
            notify.wait(5000);
        }
        assertEquals("QtAWTThread", ranOn[0].getName());
    }

    @Test
    public void screenAndSystemColoursComeFromQt() throws Exception {
        String info = QtTestSupport.run("xdpyinfo");
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        assertTrue(info, info.contains("dimensions:    " + d.width + "x" + d.height + " pixels"));
        int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
        assertTrue(dpi + " " + info, info.contains("resolution:    " + dpi + "x" + dpi));
        // Qt's default palette: a light window with dark text
        assertTrue(SystemColor.window.getGreen() > 200);
        assertTrue(SystemColor.windowText.getGreen() < 60);
        assertNotEquals(SystemColor.window.getRGB(), SystemColor.textHighlight.getRGB());
    }
}
