/*
 * Exercises the Qt-backed AWT peers on a live X display: each test builds real windows, drives
 * them with xdotool and checks the result through window geometry, screen captures and the events
 * its listeners record. QtTestSupport is started once when the class loads. frame shows a window,
 * records it for disposal after the test and waits for the toolkit to go idle, so later checks see
 * a laid out and painted result. Listeners append to a copy-on-write list, because AWT delivers
 * events on its own thread while the test thread polls with waitFor.
 */
package com.torbenix.qtawt;

import static com.torbenix.qtawt.QtTestSupport.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;

public class ComponentTest {
    static {
        // Started in a static block, so the toolkit is up before any test makes a component.
        start();
    }

    /**
     * Every window a test opens, disposed after the test whether it passed or not.
     */
    private final List<Window> windows = new ArrayList<>();
    private final List<String> seen = new CopyOnWriteArrayList<>();

    private Frame frame(String title, Component... children) throws Exception {
        Frame f = new Frame(title);
        f.setLayout(new FlowLayout());
        for (Component c : children) f.add(c);
        // Every frame opens at 100,100 and 300 by 200, which the geometry and capture checks
        // depend on.
        f.setBounds(100, 100, 300, 200);
        f.setVisible(true);
        windows.add(f);
        idle();
        return f;
    }

    @After
    public void dispose() throws Exception {
        for (Window w : windows) w.dispose();
        idle();
    }

    @Test
    public void frameShowsAsAQtWindowAndClosingReachesItsListener() throws Exception {
        Frame f = frame("closing");
        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { seen.add("closing"); }
        });
        // The anchors make xdotool match the exact title only.
        String id = run("xdotool", "search", "--name", "^closing$").trim();
        // Keeps only the Position and Geometry lines of xdotool's report.
        assertEquals("Position: 100,100 (screen: 0)\n  Geometry: 300x200",
            run("xdotool", "getwindowgeometry", id).replaceAll("(?s).*?(Position.*?)\\s*$", "$1"));
        close("closing");
        assertTrue(waitFor(() -> seen.contains("closing")));
        // Closing only notifies the listener; nothing hides the frame, so it stays showing.
        assertTrue("stays open until the program hides it", f.isShowing());
    }

    @Test
    public void buttonClickPostsActionAndDisabledButtonTakesNone() throws Exception {
        Button on = new Button("On"), off = new Button("Off");
        off.setEnabled(false);
        on.addActionListener(e -> seen.add(e.getActionCommand()));
        off.addActionListener(e -> seen.add(e.getActionCommand()));
        // The disabled button listens for both actions and mouse presses, so any input reaching it
        // would add Off.
        off.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) { seen.add("Off"); }
        });
        frame("buttons", on, off);
        assertTrue(on.getWidth() > 10);
        click(on);
        click(off);
        assertTrue(waitFor(() -> seen.contains("On")));
        assertFalse(seen.contains("Off"));
    }

    @Test
    public void canvasSeesMouseKeysAndFocus() throws Exception {
        Canvas c = new Canvas() {
            public void paint(Graphics g) { seen.add("painted"); }
        };
        c.setPreferredSize(new Dimension(100, 80));
        c.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { seen.add("click " + e.getX() + "," + e.getY() + " " + e.getClickCount()); }
        });
        c.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) { seen.add("typed " + e.getKeyChar()); }
            public void keyPressed(KeyEvent e) { if (e.getKeyCode() == KeyEvent.VK_LEFT) seen.add("left"); }
        });
        c.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) { seen.add("focus"); }
        });
        frame("canvas", c);
        // Checked right after frame, whose idle let the first paint through.
        assertTrue("shown, it is painted", seen.contains("painted"));
        // Clicks once at 10,20 inside the canvas; the listener must see these same local
        // coordinates, and the canvas must take focus.
        click(c, 10, 20, 1);
        assertTrue(seen.toString(), waitFor(() -> seen.contains("focus") && seen.stream().anyMatch(s -> s.startsWith("click 10,20"))));
        type("ab");
        key("key", "Left");
        assertTrue(seen.toString(), waitFor(() -> seen.contains("typed a") && seen.contains("typed b") && seen.contains("left")));
    }

    @Test
    public void labelShowsTextAlignedAndColoured() throws Exception {
        // Right aligned in a 200-pixel red label, so the text must begin in the label's right
        // part.
        Label l = new Label("Hello", Label.RIGHT);
        l.setBackground(Color.red);
        l.setPreferredSize(new Dimension(200, 30));
        frame("label", l);
        l.setText("World");
        idle();
        java.awt.image.BufferedImage img = capture(l);
        // Pixel 2,2 lies clear of the text and must be the red background.
        assertEquals(0xff0000, img.getRGB(2, 2) & 0xffffff);
        int firstDark = -1;
        // Scans columns from the left for the first pixel whose red channel is below 0x80; the
        // background's red is 0xff, so only text qualifies, and it must start past x 120.
        for (int x = 0; x < img.getWidth() && firstDark < 0; x++)
            for (int y = 0; y < img.getHeight(); y++)
                if ((img.getRGB(x, y) >> 16 & 0xff) < 0x80) { firstDark = x; break; }
        assertTrue("right aligned text starts at " + firstDark, firstDark > 120);
    }

    @Test
    public void modalDialogBlocksItsShowUntilHidden() throws Exception {
        Frame f = frame("owner");
        Dialog d = new Dialog(f, "modal", true);
        d.setBounds(150, 150, 200, 100);
        windows.add(d);
        // Showing a modal dialog blocks, so it runs on a thread of its own that records its
        // return.
        new Thread(() -> { d.setVisible(true); seen.add("returned"); }).start();
        assertTrue(waitFor(d::isShowing));
        // --sync waits until the window appears, timeout caps the wait at 5 seconds, and an empty
        // answer means it was not found.
        assertFalse(run("timeout", "5", "xdotool", "search", "--sync", "--name", "^modal$").isEmpty());
        assertFalse(seen.contains("returned"));
        // Hiding it on the event thread must release the blocked setVisible.
        EventQueue.invokeAndWait(() -> d.setVisible(false));
        assertTrue(waitFor(() -> seen.contains("returned")));
    }

    @Test
    public void toFrontAndToBackRestackWindows() throws Exception {
        Frame a = frame("stack a"), b = frame("stack b");
        a.setBackground(Color.red);
        b.setBackground(Color.blue);
        // Both frames have the same bounds, so the captured point shows red while a is on top and
        // blue once b covers it.
        a.toFront();
        idle();
        assertEquals(0xff0000, capture(a).getRGB(150, 100) & 0xffffff);
        a.toBack();
        idle();
        assertEquals(0x0000ff, capture(a).getRGB(150, 100) & 0xffffff);
    }

    @Test
    public void windowsKeepClearOfTheScreenCorner() throws Exception {
        Frame f = frame("corner");
        // Asked for 0,0, the window must land at 4,32.
        f.setLocation(0, 0);
        idle();
        assertTrue(run("xdotool", "getwindowgeometry", run("xdotool", "search", "--name", "^corner$").trim()).contains("Position: 4,32"));
    }

    @Test
    public void panelHoldsLightweightsAndReportsContainerEvents() throws Exception {
        // Null layout, so the children keep the bounds set on them.
        Panel p = new Panel(null);
        p.addContainerListener(new ContainerAdapter() {
            public void componentAdded(ContainerEvent e) { seen.add("added " + e.getChild().getName()); }
        });
        // A lightweight that paints itself green inside the panel.
        Component light = new Component() {
            public void paint(Graphics g) { g.setColor(Color.green); g.fillRect(0, 0, getWidth(), getHeight()); }
        };
        light.setName("light");
        light.setBounds(10, 10, 40, 30);
        p.setPreferredSize(new Dimension(100, 80));
        Frame f = frame("panel", p);
        p.add(light);
        Button heavy = new Button("heavy");
        heavy.setName("heavy");
        p.add(heavy);
        p.validate();
        p.repaint();
        idle();
        // Container events arrive in the order of the adds.
        assertEquals(List.of("added light", "added heavy"), seen);
        assertEquals(new Insets(0, 0, 0, 0), f.getInsets());
        // 20,20 lies inside light's bounds, 10 to 50 by 10 to 40, and 60,60 outside them.
        assertEquals(0x00ff00, capture(p).getRGB(20, 20) & 0xffffff);
        assertNotEquals(0x00ff00, capture(p).getRGB(60, 60) & 0xffffff);
    }

    @Test
    public void componentsTakeColoursFontsSizesAndPlacesFromQt() throws Exception {
        Button small = new Button("Hi"), big = new Button("Hi");
        big.setFont(new Font("SansSerif", Font.BOLD, 30));
        Panel p = new Panel();
        p.setBackground(Color.yellow);
        p.add(small);
        Frame f = frame("sizes", p, big);
        // The 30-point bold font must make big's preferred height clearly taller.
        assertTrue(big.getPreferredSize().height > small.getPreferredSize().height + 10);
        assertEquals(0xffff00, capture(p).getRGB(1, 1) & 0xffffff);
        Point in = f.getLocationOnScreen();
        // A child's screen location is the frame's plus the child's position, which requires the
        // zero insets seen in the panel test.
        assertEquals(new Point(in.x + big.getX(), in.y + big.getY()), big.getLocationOnScreen());
        big.setEnabled(false);
        big.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The click gives small focus; shift+Tab must then move it to big, enabled again.
        click(small);
        assertTrue(waitFor(() -> small.isFocusOwner()));
        big.setEnabled(true);
        key("key", "shift+Tab");
        assertTrue(waitFor(() -> big.isFocusOwner()));
        ComponentListener bounds = new ComponentAdapter() {
            public void componentResized(ComponentEvent e) { seen.add("resized " + e.getComponent().getWidth()); }
            public void componentMoved(ComponentEvent e) { seen.add("moved " + e.getComponent().getX()); }
        };
        big.addComponentListener(bounds);
        f.addComponentListener(bounds);
        // One change made by the program, then one made by the window system through xdotool.
        big.setBounds(5, 5, 50, 40);
        run("xdotool", "windowsize", run("xdotool", "search", "--name", "^sizes$").trim(), "320", "220");
        idle();
        // setBounds changing both size and place gives big one resized and one moved event; the
        // external resize gives the frame one.
        assertEquals("one event a change", List.of("resized 50", "moved 5", "resized 320"), seen.subList(0, 3));
        assertEquals("the window system's change posts one", 1, java.util.Collections.frequency(seen, "resized 320"));
    }

    @Test
    public void clicksAreSynthesizedOnlyForPressAndReleaseOnOneWidget() throws Exception {
        Canvas c = new Canvas(), d = new Canvas();
        c.setPreferredSize(new Dimension(100, 80));
        d.setPreferredSize(new Dimension(100, 80));
        MouseListener l = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { seen.add("click " + e.getClickCount()); }
            public void mouseReleased(MouseEvent e) { seen.add("released"); }
            public void mouseEntered(MouseEvent e) { seen.add("entered " + (e.getComponent() == d)); }
            public void mouseExited(MouseEvent e) { seen.add("exited " + (e.getComponent() == d)); }
        };
        c.addMouseListener(l);
        d.addMouseListener(l);
        frame("clicks", c, d);
        Point p = c.getLocationOnScreen();
        // The pointer is put on c and the list cleared, so its entry into c is not recorded.
        run("xdotool", "mousemove", "" + (p.x + 5), "" + (p.y + 5));
        idle();
        seen.clear();
        // a drag on c, then one into d: no click, and one exit and entry
        run("xdotool", "mousedown", "1", "mousemove", "" + (p.x + 55), "" + (p.y + 5), "mouseup", "1");
        run("xdotool", "mousedown", "1", "mousemove", "" + (d.getLocationOnScreen().x + 5), "" + (p.y + 5), "mouseup", "1");
        idle();
        assertEquals(List.of("released", "exited false", "entered true", "released"), seen);
        // Two presses 80 ms apart on c must count as a click with count 2.
        run("xdotool", "mousemove", "" + (p.x + 5), "" + (p.y + 5), "click", "--repeat", "2", "--delay", "80", "1");
        assertTrue(seen.toString(), waitFor(() -> seen.contains("click 2")));
    }

    @Test
    public void onlyUnconsumedInputIsHandedBackToTheWidget() throws Exception {
        Button b = new Button("Press");
        b.setPreferredSize(new Dimension(120, 40));
        frame("handed back", b);
        Point p = b.getLocationOnScreen();
        String at = (p.x + 60) + " " + (p.y + 20);
        java.awt.image.BufferedImage up = capture(b);
        run(("xdotool mousemove " + at + " mousedown 1").split(" "));
        idle();
        // Unconsumed, the press reaches the Qt button, which draws itself pressed.
        assertFalse("the Qt button went down", same(up, capture(b)));
        run("xdotool", "mouseup", "1");
        idle();
        // Consuming the press in a Java listener must keep it from the Qt widget, so the button
        // looks as it did before.
        b.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) { e.consume(); }
        });
        run(("xdotool mousemove " + at + " mousedown 1").split(" "));
        idle();
        assertTrue("a consumed press stays in Java", same(up, capture(b)));
        run("xdotool", "mouseup", "1");
    }

    /**
     * Compares pixel by pixel over a's size, so b must be at least that large.
     */
    private static boolean same(java.awt.image.BufferedImage a, java.awt.image.BufferedImage b) {
        for (int x = 0; x < a.getWidth(); x++)
            for (int y = 0; y < a.getHeight(); y++)
                if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
        return true;
    }
}
