package com.torbenix.qtawt;

import static com.torbenix.qtawt.QtTestSupport.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.datatransfer.*;
import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

public class DialogTest {
    static {
        start();
    }

    // The owner stays hidden: a shown owner, deactivated after the dialog is activated, would take Java's focus
    // from the dialog (the toolkit posts its WINDOW_LOST_FOCUS last)
    Frame frame = new Frame("qtawt dialogs");

    @After
    public void close() throws Exception {
        run("xdotool", "mousemove", "1270", "1010");
        frame.dispose();
    }

    /** Shows the dialog (show() blocks: on a thread of its own) and gives it the focus, as a window manager does. */
    static Thread open(Runnable show, String title) throws Exception {
        Thread t = new Thread(show);
        t.start();
        run("xdotool", "search", "--sync", "--onlyvisible", "--name", "^" + title + "$", "windowfocus");
        idle();
        return t;
    }

    /** Clicks at (x, y) in the dialog; negative coordinates count from its right or bottom edge. */
    static void press(Dialog d, int x, int y, int clicks) throws Exception {
        Point p = d.getLocationOnScreen();
        run("xdotool", "mousemove", "" + (p.x + (x < 0 ? d.getWidth() + x : x)), "" + (p.y + (y < 0 ? d.getHeight() + y : y)),
            "click", "--repeat", "" + clicks, "--delay", "80", "1");
        idle();
    }

    @Test
    public void aFileDialogTakesAPathGoesUpEntersDirectoriesAndReturnsThePick() throws Exception {
        File dir = Files.createTempDirectory("qtawt").toFile();
        new File(dir, "sub").mkdir();
        for (String name : new String[] {"a.txt", "b.png", "sub/inner.txt"})
            new File(dir, name).createNewFile();
        FileDialog fd = new FileDialog(frame, "qtawt pick", FileDialog.LOAD);
        fd.setDirectory(dir.getPath());
        fd.setFilenameFilter((d, n) -> n.endsWith(".txt"));
        Thread t = open(() -> fd.setVisible(true), "qtawt pick");
        press(fd, 200, 22, 1);   // the path
        key("key", "ctrl+a");
        type(dir + "/sub");
        key("key", "Return");
        // up again: the list shows a.txt and sub, b.png is filtered out
        press(fd, 51, 22, 1);    // Up
        press(fd, 56, 80, 2);    // the list's second row: sub
        press(fd, 56, 53, 2);    // its first row: inner.txt
        t.join(5000);
        assertEquals(dir + "/sub/", fd.getDirectory());
        assertEquals("inner.txt", fd.getFile());
    }

    @Test
    public void aFileDialogStartsInTheWorkingDirectoryRefusesFilteredNamesAndCancels() throws Exception {
        FileDialog fd = new FileDialog(frame, "qtawt save", FileDialog.SAVE);
        fd.setFilenameFilter((d, n) -> !n.endsWith(".png"));
        Thread t = open(() -> fd.setVisible(true), "qtawt save");
        press(fd, 66, -22, 1);   // the file name
        type("b.png");
        key("key", "Return");
        type(" new.txt ");
        key("key", "Return");
        t.join(5000);
        assertEquals(System.getProperty("user.dir") + File.separator, fd.getDirectory());
        assertEquals("new.txt", fd.getFile());
        t = open(() -> fd.setVisible(true), "qtawt save");
        press(fd, -51, -22, 1);  // Cancel
        t.join(5000);
        assertNull(fd.getDirectory());
        assertNull(fd.getFile());
        t = open(() -> fd.setVisible(true), "qtawt save");
        fd.setVisible(false);    // the program hides it
        t.join(5000);
        assertFalse(t.isAlive());
    }

    static String text(Clipboard c) {
        try {
            return (String) c.getContents(null).getTransferData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void clipboardTextIsSharedWithOtherProgramsAndOwnContentsComeBack() throws Exception {
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        c.setContents(new StringSelection("from qtawt"), null);
        assertEquals("from qtawt", run("xclip", "-o", "-selection", "clipboard"));
        Process x = new ProcessBuilder("xclip", "-i", "-selection", "clipboard").redirectOutput(Redirect.DISCARD)
            .redirectError(Redirect.DISCARD).start();
        x.getOutputStream().write("from xclip".getBytes());
        x.getOutputStream().close();
        x.waitFor();
        assertTrue(waitFor(() -> "from xclip".equals(text(c))));
        Transferable own = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[0]; }
            public boolean isDataFlavorSupported(DataFlavor f) { return false; }
            public Object getTransferData(DataFlavor f) { return null; }
        };
        c.setContents(own, null);
        assertSame(own, c.getContents(null));
    }

    /** Asks for a print job; the user answers Qt's print dialog with keys, or text after a '+'. */
    PrintJob printJob(String... input) throws Exception {
        PrintJob[] job = {null};
        Thread t = open(() -> job[0] = Toolkit.getDefaultToolkit().getPrintJob(frame, "qtawt", null), "Print");
        for (String s : input)
            if (s.startsWith("+")) type(s.substring(1));
            else key("key", s);
        t.join(5000);
        return job[0];
    }

    /** Whether the page, rendered from the PDF, shows the colour (red and blue, near enough) somewhere. */
    static boolean shows(File pdf, int page, Color colour) throws Exception {
        File png = new File(pdf.getPath() + page + ".png");
        run("pdftoppm", "-r", "20", "-png", "-singlefile", "-f", "" + page, "-l", "" + page, pdf.getPath(), pdf.getPath() + page);
        java.awt.image.BufferedImage img = ImageIO.read(png);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if (new Color(img.getRGB(x, y)).getRed() / 16 == colour.getRed() / 16
                    && new Color(img.getRGB(x, y)).getBlue() / 16 == colour.getBlue() / 16) return true;
        return false;
    }

    @Test
    public void printingAsksQtsDialogAndWritesAPdfPageForEachPageGraphicsInTurn() throws Exception {
        assertNull(printJob("Escape"));
        File pdf = new File(Files.createTempDirectory("qtawt").toFile(), "out.pdf");
        PrintJob job = printJob("alt+f", "ctrl+a", "+" + pdf, "Return");
        assertNotNull(job);
        Graphics g = job.getGraphics();
        g.setColor(Color.red);
        g.fillRect(10, 10, 100, 100);
        g = job.getGraphics();
        g.setColor(Color.blue);
        g.fillRect(10, 10, 100, 100);
        job.end();
        assertTrue(run("pdfinfo", pdf.getPath()).matches("(?s).*Pages: +2\n.*"));
        assertTrue(shows(pdf, 1, Color.red) && !shows(pdf, 1, Color.blue));
        assertTrue(shows(pdf, 2, Color.blue) && !shows(pdf, 2, Color.red));
    }
}
