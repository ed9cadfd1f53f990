/*
 * Loads and draws images through the Qt-backed toolkit: off-screen images drawn whole, scaled and
 * in part; PNG, GIF and JPEG read from files, URLs and bytes; the Qt image producers; and index
 * and direct colour models with transparency. load collects the ImageObserver flags reported while
 * prepareImage runs. drawn paints an image onto a white off-screen image from GraphicsTest.image,
 * so its pixels can be read back and compared with check.
 */
package com.torbenix.qtawt;

import static com.torbenix.qtawt.GraphicsTest.*;
import static org.junit.Assert.*;

import com.torbenix.qtawt.image.*;
import java.awt.*;
import java.awt.image.*;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

public class ImageTest {
    static {
        QtTestSupport.start();
    }

    Frame frame = new Frame();
    Toolkit tk = Toolkit.getDefaultToolkit();

    @After
    public void close() {
        frame.dispose();
    }

    /** Loads an image, and returns the flags its observer was told. */
    int load(Image img) throws Exception {
        int[] flags = {0};
        // Flags from every call are ORed together, and returning true keeps the observer receiving
        // updates.
        ImageObserver o = (i, f, x, y, w, h) -> {
            flags[0] |= f;
            return true;
        };
        tk.prepareImage(img, -1, -1, o);
        // The result of waitFor is ignored, so a load that never finishes returns whatever flags
        // have arrived.
        QtTestSupport.waitFor(() -> (flags[0] & (ImageObserver.ALLBITS | ImageObserver.ERROR)) != 0);
        return flags[0];
    }

    /** The pixels of an image drawn on white at its own size. */
    int[][] drawn(Image img, int w, int h) throws Exception {
        Image off = image(frame, w, h, Color.white);
        // With a null observer, drawImage returns true only when the image is already complete, so
        // drawn needs a loaded image.
        assertTrue(off.getGraphics().drawImage(img, 0, 0, null));
        return pixels(off, w, h);
    }

    static byte[] encode(BufferedImage b, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(b, format, out);
        return out.toByteArray();
    }

    @Test
    public void offScreenImageDrawnOnScreenWholeScaledInPartAndReadBack() throws Exception {
        Image img = image(frame, 20, 10, Color.red);
        Graphics g = img.getGraphics();
        g.setColor(Color.blue);
        g.fillRect(10, 0, 10, 10);
        Canvas c = new Canvas() {
            public void paint(Graphics g) {
                g.drawImage(img, 0, 0, this);
                // Scaled to 10x5 at x=30: red at 30..34, blue at 35..39, and white from row 5
                // down.
                g.drawImage(img, 30, 0, 10, 5, this);
                // Source columns 5..14 map to destination 50..59: red at 50..54, blue at 55..59.
                g.drawImage(img, 50, 0, 60, 10, 5, 0, 15, 10, this);
                // The red top-left 10x5 part is doubled into 70..89 by 0..9.
                g.drawImage(img, 70, 0, 90, 10, 0, 0, 10, 5, this);
            }
        };
        c.setBackground(Color.white);
        frame.add(c);
        frame.setBounds(50, 50, 200, 100);
        frame.setVisible(true);
        // (89,4) comes from the last drawImage, so red there means the whole paint has shown.
        assertTrue(QtTestSupport.waitFor(() -> screen(c, 89, 4) == R));
        check(pixels(QtTestSupport.capture(c), 100, 10), 0, 4, R, 19, 4, B, 20, 4, W, 34, 4, R, 35, 4, B, 40, 4, W, 34, 5, W,
            54, 4, R, 55, 4, B, 60, 4, W, 70, 9, R, 89, 4, R, 90, 4, W);
        // The off-screen image keeps its own pixels after being drawn on screen.
        check(pixels(img, 20, 10), 9, 9, R, 10, 0, B);
    }

    @Test
    public void getImageAndCreateImageLoadPngGifJpegFromFilesUrlsAndBytes() throws Exception {
        BufferedImage b = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 8; y++)
                b.setRGB(x, y, x < 8 ? R : B);
        for (String format : new String[] {"png", "gif", "jpg"}) {
            File f = File.createTempFile("qtawt", "." + format);
            f.deleteOnExit();
            ImageIO.write(b, format, f);
            // The same encoding is loaded by path, by file URL and from bytes.
            for (Image img : new Image[] {tk.getImage(f.getPath()), tk.getImage(f.toURI().toURL()), tk.createImage(encode(b, format))}) {
                int all = ImageObserver.WIDTH | ImageObserver.HEIGHT | ImageObserver.SOMEBITS | ImageObserver.ALLBITS;
                assertEquals(format, all, load(img) & (all | ImageObserver.ERROR));
                // Once the image is loaded, prepareImage returns true at once, and checkImage
                // reports every flag but SOMEBITS.
                assertTrue(tk.prepareImage(img, -1, -1, null));
                assertEquals(all & ~ImageObserver.SOMEBITS, tk.checkImage(img, -1, -1, null) & all);
                int[][] p = drawn(img, 16, 8);
                // Keeping only the top four bits of each channel lets JPEG's lossy colours pass:
                // (2,4) must be red and (13,4) blue.
                assertTrue(format, (p[4][2] & 0xf0f0f0) == 0xf00000 && (p[4][13] & 0xf0f0f0) == 0xf0);
            }
        }
    }

    @Test
    public void qtDecodersGiveTheSamePixels() throws Exception {
        BufferedImage b = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same noisy pixels on each run.
        Random r = new Random(5);
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 32; y++)
                b.setRGB(x, y, r.nextInt());
        byte[] png = encode(b, "png"), jpeg = encode(b, "jpg"), shifted = new byte[png.length + 3], junk = new byte[3000];
        // The PNG starts three bytes in, so the byte-array producer must honour its offset.
        System.arraycopy(png, 0, shifted, 3, png.length);
        File f = File.createTempFile("qtawt", ".png");
        f.deleteOnExit();
        java.nio.file.Files.write(f.toPath(), png);
        URL url = new URL("http://localhost/x.png");
        java.awt.image.ImageProducer[] producers = {new QtFileImageProducer(f.getPath()), new QtByteArrayImageProducer(shifted, 3, png.length),
            new QtUrlImageProducer(new QtURLConnection(url, png, 0, png.length)), new QtUrlImageProducer(new QtURLConnection(url, jpeg, 0, jpeg.length))};
        for (java.awt.image.ImageProducer producer : producers) {
            Image img = tk.createImage(producer);
            assertEquals(ImageObserver.ALLBITS, load(img) & (ImageObserver.ALLBITS | ImageObserver.ERROR));
            int[][] p = drawn(img, 48, 32), expect = pixels(b, 48, 32);
            // JPEG is lossy, so the last producer is checked only by the green of its bottom-right
            // pixel, which must be within 80.
            if (producer != producers[3])
                assertArrayEquals(expect, p);
            assertTrue(Math.abs((p[31][47] >> 8 & 255) - (expect[31][47] >> 8 & 255)) < 80);
        }
        // 3000 zero bytes decode to ERROR, and so does the 8-byte PNG header on its own.
        assertEquals(ImageObserver.ERROR, load(tk.createImage(new QtByteArrayImageProducer(junk, 0, 3000))) & ImageObserver.ERROR);
        assertEquals(ImageObserver.ERROR, load(tk.createImage(new QtByteArrayImageProducer(png, 0, 8))) & ImageObserver.ERROR);  // the header alone
        load(tk.createImage(new QtUrlImageProducer(f.toURI().toURL().openConnection())));
        QtTestSupport.idle();
        // After a load through a file URL connection, the process's open descriptors in /proc no
        // longer list the file.
        assertFalse("the file is closed", QtTestSupport.run("ls", "-l", "/proc/" + ProcessHandle.current().pid() + "/fd").contains(f.getPath()));
        java.awt.image.ImageProducer p = new QtByteArrayImageProducer(png, 0, png.length);
        p.addConsumer(new PixelGrabber(p, 0, 0, 48, 32, new int[48 * 32], 0, 48));  // leaves the producer when complete
        // A second consumer on the same producer must still receive every pixel.
        assertTrue("the next consumer completes too", new PixelGrabber(p, 0, 0, 48, 32, new int[48 * 32], 0, 48).grabPixels(5000));
        assertEquals(ImageObserver.ERROR, load(tk.createImage(new QtUrlImageProducer(new QtURLConnection(url, junk, 0, 3000)))) & ImageObserver.ERROR);
    }

    @Test
    public void indexAndDirectPixelsKeepTransparencyAndMinusOneKeepsTheAspect() throws Exception {
        // Index 0 is black and transparent, 1 is red and 2 is green.
        IndexColorModel icm = new IndexColorModel(8, 3, new byte[] {0, -1, 0}, new byte[] {0, 0, -1}, new byte[] {0, 0, 0}, 0);
        int[] rgb565 = {0, 0xf800, 0x07e0, 0xf800, 0xf800, 0x07e0, 0xf800, 0}, argb = new int[8];
        // The same layout in ARGB: red and green become opaque, and zero stays fully transparent.
        for (int i = 0; i < 8; i++)
            argb[i] = rgb565[i] == 0 ? 0 : rgb565[i] == 0xf800 ? 0xffff0000 : 0xff00ff00;
        Image[] imgs = {tk.createImage(new MemoryImageSource(4, 2, icm, new byte[] {0, 1, 2, 1, 1, 2, 1, 0}, 0, 4)),
            tk.createImage(new MemoryImageSource(4, 2, icm, new int[] {0, 1, 2, 1, 1, 2, 1, 0}, 0, 4)),
            tk.createImage(new MemoryImageSource(4, 2, new DirectColorModel(16, 0xf800, 0x07e0, 0x001f), rgb565, 0, 4)),
            tk.createImage(new MemoryImageSource(4, 2, argb, 0, 4))};
        for (int i = 0; i < imgs.length; i++) {
            load(imgs[i]);
            Image off = image(frame, 40, 10, Color.white);
            Graphics g = off.getGraphics();
            // Drawn once at full size over yellow, and once 8 wide with height -1, which keeps the
            // 2:1 aspect and gives 8x4.
            g.drawImage(imgs[i], 0, 0, Color.yellow, null);
            g.drawImage(imgs[i], 10, 0, 8, -1, null);
            // transparent pixels show the background colour (the 565 model has no alpha: black)
            int none = i == 2 ? 0 : 0xffff00;
            // (10,0) is the transparent corner of the scaled copy, over white. (12,3) maps to
            // source (1,1), which is green. Row 4 lies below the four scaled rows.
            check(pixels(off, 40, 10), 0, 0, none, 1, 0, R, 1, 1, 0xff00, 10, 0, i == 2 ? 0 : W, 12, 3, 0xff00, 12, 4, W);
        }
        frame.setBackground(Color.yellow);
        // img is an unpainted 40x10 image of the frame, whose background is now yellow.
        Image off = image(frame, 30, 10, Color.white), img = frame.createImage(40, 10);
        // Width -1 with height 5 keeps the 4:1 aspect and gives 20x5, so the yellow ends at column
        // 19 and row 4.
        off.getGraphics().drawImage(img, 0, 0, -1, 5, null);
        check(pixels(off, 30, 10), 19, 4, 0xffff00, 19, 5, W, 20, 4, W);
    }
}
