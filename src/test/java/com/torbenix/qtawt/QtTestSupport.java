package com.torbenix.qtawt;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

/** Starts the Qt AWT once for all tests, and gives them the user's input (xdotool) and the screen. */
public class QtTestSupport {
    static {
        QtToolkit.loadAWT();
    }

    public static void start() {
    }

    /** Runs a command to its end and returns its output. */
    public static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /** Lets the Qt thread and the event dispatch thread finish what is queued. */
    public static void idle() throws Exception {
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            toolkit().sync();
            EventQueue.invokeAndWait(() -> { });
        }
    }

    static QtToolkit toolkit() {
        return (QtToolkit) java.awt.Toolkit.getDefaultToolkit();
    }

    /** Waits up to five seconds for a condition. */
    public static boolean waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        return condition.getAsBoolean();
    }

    /** Clicks with the given button at (x, y) in the component. */
    public static void click(Component c, int x, int y, int button) throws Exception {
        Point p = c.getLocationOnScreen();
        run("xdotool", "mousemove", "" + (p.x + x), "" + (p.y + y), "click", "" + button);
        idle();
    }

    public static void click(Component c) throws Exception {
        click(c, c.getWidth() / 2, c.getHeight() / 2, 1);
    }

    /** Types text, or presses keys named as xdotool names them, in the focused window. */
    public static void type(String text) throws Exception {
        run("xdotool", "type", "--delay", "50", text);
        idle();
    }

    public static void key(String... keys) throws Exception {
        String[] cmd = new String[keys.length + 1];
        cmd[0] = "xdotool";
        System.arraycopy(keys, 0, cmd, 1, keys.length);
        run(cmd);
        idle();
    }

    /** Asks a window to close, as a window manager does when its user closes it (WM_DELETE_WINDOW). */
    public static void close(String title) throws Exception {
        String id = run("xdotool", "search", "--name", "^" + title + "$").trim().split("\\s+")[0];
        run("python3", "-c", String.join("\n",
            "import ctypes as c; x = c.CDLL('libX11.so.6'); x.XOpenDisplay.restype = c.c_void_p",
            "d = c.c_void_p(x.XOpenDisplay(None)); atom = lambda n: x.XInternAtom(d, n, 0)",
            "e = (c.c_long * 24)(); e[0] = 33; e[4] = " + id + "; e[5] = atom(b'WM_PROTOCOLS'); e[6] = 32",
            "e[7] = atom(b'WM_DELETE_WINDOW'); x.XSendEvent(d, c.c_ulong(" + id + "), 0, 0, e); x.XFlush(d)"));
        idle();
    }

    /** What the screen shows of the component now. */
    public static BufferedImage capture(Component c) throws Exception {
        Point p = c.getLocationOnScreen();
        File f = File.createTempFile("capture", ".png");
        run("import", "-window", "root", "-crop", c.getWidth() + "x" + c.getHeight() + "+" + p.x + "+" + p.y, f.getPath());
        BufferedImage img = ImageIO.read(f);
        f.delete();
        return img;
    }
}
