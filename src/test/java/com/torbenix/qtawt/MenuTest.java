/*
 * Opens AWT menus through real input sent with xdotool and checks what they do and draw. show
 * builds the File menu on a new menu bar and shows the frame; open clicks the File title, then
 * types keys. A test therefore adds its items before show and calls open afterwards. Listeners
 * record into seen, which is polled with waitFor. Captures of the frame or canvas are scanned by
 * textRuns for columns of text.
 */
package com.torbenix.qtawt;

import static com.torbenix.qtawt.QtTestSupport.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

public class MenuTest {
    static {
        start();
    }

    Frame frame = new Frame("qtawt menus");
    Menu file = new Menu("File");
    List<String> seen = new ArrayList<>();

    @After
    public void close() throws Exception {
        run("xdotool", "mousemove", "1270", "1010");
        frame.dispose();
    }

    /** A frame with the File menu on its menu bar, shown. */
    void show(MenuItem... items) throws Exception {
        for (MenuItem i : items)
            file.add(i);
        MenuBar bar = new MenuBar();
        bar.add(file);
        frame.setMenuBar(bar);
        frame.setSize(300, 200);
        frame.setVisible(true);
        idle();
    }

    /** Opens the File menu with a click on the menu bar, then presses the keys. */
    void open(String... keys) throws Exception {
        Point p = frame.getLocationOnScreen();
        // An AWT frame's top inset includes its menu bar, so 9 pixels above the inset's bottom and
        // 18 in from the left lands on the File title.
        run("xdotool", "mousemove", "" + (p.x + 18), "" + (p.y + frame.getInsets().top - 9), "click", "1");
        idle();
        if (keys.length > 0) {
            // The 100 ms delay spaces the keys so each one is handled before the next.
            List<String> cmd = new ArrayList<>(List.of("xdotool", "key", "--delay", "100"));
            cmd.addAll(List.of(keys));
            run(cmd.toArray(new String[0]));
            idle();
        }
    }

    @Test
    public void menuBarItemsCheckboxItemsSeparatorsAndRemovalWork() throws Exception {
        MenuItem open = new MenuItem("Open"), disabled = new MenuItem("Disabled"), removed = new MenuItem("Removed");
        CheckboxMenuItem wrap = new CheckboxMenuItem("Wrap");
        disabled.setEnabled(false);
        open.addActionListener(e -> seen.add(e.getActionCommand()));
        disabled.addActionListener(e -> seen.add("disabled"));
        removed.addActionListener(e -> seen.add("removed"));
        wrap.addItemListener(e -> seen.add(e.getStateChange() + " " + wrap.getState()));
        file.add(open);
        file.add(disabled);
        file.addSeparator();
        show(wrap, removed);
        assertEquals("the bar set before the show keeps the frame's size", 200, frame.getHeight());
        file.remove(removed);
        // The first Down highlights Open, the first item.
        open("Down", "Return");
        assertTrue(waitFor(() -> seen.size() == 1));
        // the disabled item and the separator are passed over; the removed item is gone
        open("Down", "Down", "Return");
        open("Down", "Down", "Return");
        // With Removed gone, the third Down wraps from Wrap back to Open.
        open("Down", "Down", "Down", "Return");
        assertTrue(waitFor(() -> seen.size() == 4));
        assertEquals(List.of("Open", "1 true", "2 false", "Open"), seen);
    }

    /** The columns of dark (text) pixels in a row band of the menu, as runs [from, to]. */
    static List<int[]> textRuns(BufferedImage img, int y0, int y1) {
        List<int[]> runs = new ArrayList<>();
        for (int x = 0; x < img.getWidth(); x++) {
            boolean dark = false;
            // A column counts as dark if any pixel in rows y0 to y1-1 has a blue channel under
            // 100.
            for (int y = y0; y < y1 && !dark; y++)
                dark = (img.getRGB(x, y) & 0xff) < 100;
            if (!dark) continue;
            // Dark columns less than 20 apart join one run, so the letters of a label form a
            // single run.
            if (!runs.isEmpty() && x - runs.get(runs.size() - 1)[1] < 20) runs.get(runs.size() - 1)[1] = x;
            else runs.add(new int[] {x, x});
        }
        return runs;
    }

    @Test
    public void aShortcutShowsInItsColumnBesideTheLabel() throws Exception {
        show(new MenuItem("Open", new MenuShortcut(KeyEvent.VK_O)), new MenuItem("Wrap"));
        open();
        BufferedImage img = capture(frame);
        // the first item's band holds its label and, apart, "( Ctrl+O )"; the second only its label
        List<int[]> first = textRuns(img, 2, 20);
        assertEquals(2, first.size());
        // A gap of more than 40 pixels separates the label from its shortcut.
        assertTrue(first.get(1)[0] - first.get(0)[1] > 40);
        assertEquals(1, textRuns(img, 24, 42).size());
        key("key", "Escape");
    }

    @Test
    public void aMenusItemsTakeItsNewFont() throws Exception {
        show(new MenuItem("Open"));
        // The font is set after show, so the peer must pick it up.
        file.setFont(new Font("Dialog", Font.PLAIN, 40));
        open();
        BufferedImage img = capture(frame);
        key("key", "Escape");
        // the label, 40 pixels high now, reaches well below the small font's row
        assertTrue(textRuns(img, 35, 50).size() > 0);
    }

    @Test
    public void aPopupMenuOpensAtThePointAndItsItemsWork() throws Exception {
        PopupMenu popup = new PopupMenu("Edit");
        MenuItem cut = new MenuItem("Cut");
        cut.addActionListener(e -> seen.add(e.getActionCommand()));
        popup.add(cut);
        Canvas canvas = new Canvas();
        canvas.setBackground(Color.green);
        canvas.add(popup);
        canvas.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // The menu opens where the button went down, in canvas coordinates.
                if (e.isPopupTrigger()) popup.show(canvas, e.getX(), e.getY());
            }
        });
        frame.add(canvas);
        show();
        Point p = canvas.getLocationOnScreen();
        // Button 3 goes down at (60,50) inside the canvas, which the mouse listener takes as the
        // popup trigger.
        run("xdotool", "mousemove", "--sync", "" + (p.x + 60), "" + (p.y + 50), "mousedown", "3");
        idle();
        run("xdotool", "mouseup", "3");
        BufferedImage img = capture(canvas);
        // Above and left of the point the canvas stays green; below and right, the popup covers
        // it.
        assertEquals(0x00ff00, img.getRGB(55, 45) & 0xffffff);
        assertNotEquals(0x00ff00, img.getRGB(65, 55) & 0xffffff);
        // Down highlights Cut, and Return chooses it.
        key("key", "Down", "Return");
        assertTrue(waitFor(() -> seen.equals(List.of("Cut"))));
    }
}
