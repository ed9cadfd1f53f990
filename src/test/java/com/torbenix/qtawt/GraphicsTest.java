/*
 * Drives the Qt-backed AWT through real windows and off-screen images: shapes, XOR, clips, copies
 * of a Graphics, font metrics, cursors and the window icon are drawn or set, then checked pixel by
 * pixel. Off-screen results are read back through a PixelGrabber into [y][x] arrays of 24-bit RGB
 * and compared with check. On-screen results come from QtTestSupport.capture and are polled with
 * waitFor. The static helpers image, pixels, check and screen are also used by ImageTest through a
 * static import.
 */
package com.torbenix.qtawt;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.image.PixelGrabber;
import org.junit.After;
import org.junit.Test;

public class GraphicsTest {
    static {
        QtTestSupport.start();
    }

    /**
     * White, red and blue as 24-bit RGB, matching the alpha-stripped values that pixels and screen
     * return.
     */
    static final int W = 0xffffff, R = 0xff0000, B = 0xff;
    Frame frame = new Frame("qtawt graphics");

    @After
    public void close() {
        frame.dispose();
    }

    /** An off-screen image of a frame with a peer, in one colour. */
    static Image image(Frame f, int w, int h, Color c) {
        // A component that is not displayable gives no off-screen image, so the peer is made
        // first; the fill then sets every pixel to a known colour.
        f.addNotify();
        Image img = f.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        return img;
    }

    /** The RGB pixels of an image, read through its ImageProducer. */
    static int[][] pixels(Image img, int w, int h) throws Exception {
        PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, true);
        assertTrue(pg.grabPixels(5000));
        int[] p = (int[]) pg.getPixels();
        int[][] r = new int[h][w];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                r[y][x] = p[y * w + x] & 0xffffff;
        return r;
    }

    /** Checks pixels given as x, y, rgb triples. */
    static void check(int[][] p, int... xyc) {
        for (int i = 0; i < xyc.length; i += 3)
            assertEquals(xyc[i] + "," + xyc[i + 1], xyc[i + 2], p[xyc[i + 1]][xyc[i]]);
    }

    static int screen(Component c, int x, int y) {
        try {
            // -1 is never a 24-bit colour, so a failed capture only makes a waitFor poll again.
            return QtTestSupport.capture(c).getRGB(x, y) & 0xffffff;
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void canvasPaintShowsInItsWindowRepaintRedrawsAndPaintAllRendersIt() throws Exception {
        // A one-element array lets the anonymous paint see the colour changed later.
        Color[] colour = {Color.red};
        Canvas c = new Canvas() {
            public void paint(Graphics g) {
                g.setColor(colour[0]);
                g.fillRect(5, 5, 30, 20);
            }
        };
        frame.add(c);
        frame.setBounds(50, 50, 200, 150);
        frame.setVisible(true);
        // (10,10) lies inside the fill covering 5..34 by 5..24, so red there means paint reached
        // the screen.
        assertTrue(QtTestSupport.waitFor(() -> screen(c, 10, 10) == R));
        colour[0] = Color.blue;
        c.repaint();
        // (34,24) is the fill's last pixel; blue there shows the whole rectangle was redrawn after
        // repaint.
        assertTrue(QtTestSupport.waitFor(() -> screen(c, 34, 24) == B));
        Image img = c.createImage(60, 40);
        c.paintAll(img.getGraphics());
        assertEquals(B, pixels(img, 60, 40)[10][10]);
        int[] paints = {0};
        Frame own = new Frame() {
            public void paint(Graphics g) { paints[0]++; g.setColor(Color.red); g.fillRect(0, 0, 50, 50); }
        };
        own.setLayout(null);
        Canvas inOwn = new Canvas() {
            public void paint(Graphics g) { paints[0]++; g.fillRect(0, 0, 20, 20); }
        };
        inOwn.setBounds(60, 40, 20, 20);
        own.add(inOwn);
        own.setBounds(300, 50, 100, 100);
        own.setVisible(true);
        assertTrue("a frame's own drawing shows", QtTestSupport.waitFor(() -> screen(own, 20, 20) == R));
        // The wait gives any repaint loop time to run up the count. A drawing frame and one canvas
        // should paint only a few times, so fewer than 10 calls shows the painting settles.
        Thread.sleep(1000);
        assertTrue("a drawing frame and its canvas are painted once, not without end: " + paints[0], paints[0] < 10);
        own.dispose();
    }

    @Test
    public void primitivesXorClipTranslateAndCopyArea() throws Exception {
        // clearRect below fills with this yellow background, giving 0xffff00 at (53,23).
        frame.setBackground(Color.yellow);
        Image img = image(frame, 60, 40, Color.white);
        Graphics g = img.getGraphics();
        g.setColor(Color.black);
        g.drawRect(2, 2, 5, 3);
        g.fillRect(10, 2, 5, 3);
        g.drawLine(20, 2, 24, 2);
        g.fillOval(30, 2, 10, 10);
        g.drawPolygon(new int[] {42, 52, 42}, new int[] {2, 2, 12}, 3);
        g.fillArc(2, 20, 16, 16, 0, 90);
        g.clearRect(50, 20, 4, 4);
        // XOR over white makes a pixel dst ^ red ^ white: black (12,2) becomes 0x00ffff, and white
        // (17,2) becomes red.
        g.setXORMode(Color.white);
        g.setColor(Color.red);
        g.fillRect(10, 2, 10, 1);
        g.setPaintMode();
        // Copies 10..14 by 2..4, XOR result included, six rows down, so (12,8) is 0x00ffff and
        // (14,10) is black.
        g.copyArea(10, 2, 5, 3, 0, 6);
        Shape clip = g.getClip();
        g.setClip(0, 0, 1, 1);
        g.setClip(clip);
        g.fillRect(55, 30, 3, 3);
        // drawRect covers w+1 x h+1, fillRect w x h, a line both ends; XOR gives dst ^ red ^ white; the copied area;
        // no clip once the saved null is set again
        check(pixels(img, 60, 40), 7, 5, 0, 7, 6, W, 4, 3, W, 14, 4, 0, 14, 5, W, 24, 2, 0, 25, 2, W, 35, 7, 0, 31, 2, W, 50, 2, 0,
            44, 4, W, 15, 22, 0, 15, 30, W, 53, 23, 0xffff00, 12, 2, 0x00ffff, 17, 2, R, 12, 8, 0x00ffff, 14, 10, 0,
            57, 32, R);
    }

    @Test
    public void copiesShareOnePainterWithoutMixingState() throws Exception {
        frame.setBackground(Color.yellow);
        Image img = image(frame, 40, 20, Color.white);
        // The steps below check that the colour, translation and clip set on h never reach g.
        Graphics g = img.getGraphics(), h = g.create();
        h.setColor(Color.red);
        h.translate(10, 5);
        // After the translation this clip covers image pixels 10..13 by 5..8, so the 20x20 red
        // fill stays inside that square.
        h.setClip(0, 0, 4, 4);
        g.setColor(Color.blue);
        h.fillRect(0, 0, 20, 20);
        g.fillRect(0, 0, 2, 2);
        h.clipRect(2, 2, 10, 10);
        // The new clip is the intersection of (0,0,4,4) and (2,2,10,10), in h's translated space.
        assertEquals(new Rectangle(2, 2, 2, 2), h.getClipBounds());
        h.setColor(Color.green);
        h.fillRect(0, 0, 20, 20);
        g.fillRect(30, 10, 2, 2);
        g.create().clearRect(36, 0, 2, 2);  // with the component's background
        // Green lands only at 12..13 by 7..8, and red stays at (10,5) and (11,6). g's fill at
        // (31,11) ignores h's translation and clip.
        check(pixels(img, 40, 20), 0, 0, B, 10, 5, R, 11, 6, R, 12, 7, 0xff00, 13, 8, 0xff00, 14, 9, W, 31, 11, B, 36, 0, 0xffff00);
    }

    @Test
    public void fontMetricsMatchTheTextQtDraws() throws Exception {
        Image img = image(frame, 200, 60, Color.white);
        Graphics g = img.getGraphics();
        g.setColor(Color.black);
        g.setFont(new Font("Monospaced", Font.BOLD, 20));
        g.drawString("MMMMM", 10, 40);
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth("MMMMM"), left = 200, right = 0, top = 60, bottom = 0;
        int[][] p = pixels(img, 200, 60);
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 200; x++)
                if (p[y][x] != 0xffffff) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
        // In a monospaced font, five Ms advance exactly five character widths.
        assertEquals(5 * fm.charWidth('M'), w);
        // The ink must start after x=10 and end inside the last M's cell.
        assertTrue(left + " " + right + " " + w, left >= 10 && right < 10 + w && right > 10 + w - fm.charWidth('M'));
        // With the baseline at 40, the top of the ink must lie between the ascent line and half
        // the ascent.
        assertTrue(top + " " + fm.getAscent(), top >= 40 - fm.getAscent() && top < 40 - fm.getAscent() / 2);
        // M has no descender, so its ink stays above the baseline while the font still reports a
        // positive descent.
        assertTrue(bottom + " " + fm.getDescent(), bottom < 40 && fm.getDescent() > 0);
        assertTrue(fm.getMaxAdvance() >= fm.charWidth('M') && fm.getLeading() >= 0);
    }

    @Test
    public void cursorsChangeAndTheFrameShowsItsIcon() throws Exception {
        Canvas c = new Canvas();
        frame.add(c);
        frame.setBounds(50, 50, 120, 80);
        Image icon = image(frame, 16, 16, Color.red);
        frame.setIconImage(icon);
        frame.setVisible(true);
        QtTestSupport.idle();
        QtTestSupport.run("xdotool", "mousemove", "100", "100");
        // The default cursor, kept so the change to the hand cursor can be seen.
        String arrow = cursor();
        c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        assertTrue(QtTestSupport.waitFor(() -> !cursor().equals(arrow)));
        c.setCursor(Toolkit.getDefaultToolkit().createCustomCursor(icon, new Point(3, 4), "red"));
        // The custom cursor is the 16x16 red icon with hotspot (3,4), which cursor() prints as
        // width, height and hotspot.
        assertTrue(QtTestSupport.waitFor(() -> cursor().equals("[16, 16, 3, 4]\n")));
        String prop = QtTestSupport.run("xprop", "-name", "qtawt graphics", "-notype", "32c", "_NET_WM_ICON");
        // _NET_WM_ICON holds the width and height, then the pixels as ARGB cardinals, here opaque
        // red.
        assertTrue(prop, prop.contains("16, 16, 4294901760, 4294901760"));
    }

    /** The pointer's cursor: width, height and hotspot, from the X server. */
    static String cursor() {
        try {
            // The script reads the cursor image through Xlib and XFixes and prints the four fields
            // after its position. The return types are set so the display and image pointers are
            // not cut down to ints.
            return QtTestSupport.run("python3", "-c", "import ctypes as c\nx=c.CDLL('libX11.so.6');f=c.CDLL('libXfixes.so.3')\n"
                + "x.XOpenDisplay.restype=c.c_void_p\nf.XFixesGetCursorImage.restype=c.POINTER(c.c_ushort*6)\n"
                + "print(list(f.XFixesGetCursorImage(c.c_void_p(x.XOpenDisplay(None))).contents[2:]))");
        } catch (Exception e) {
            // The exception's text never equals a cursor list, so a waitFor on one times out
            // instead of the test throwing.
            return e.toString();
        }
    }
}
