/*
 * Runs the plug-in in a separate JVM and acts as the browser at the other end of a loopback
 * socket, writing tab-separated commands and collecting every line the plug-in writes back. One
 * plug-in process is started before all tests and shared by them, so tests use distinct applet ids
 * and match what they hear by id. One test starts its own process to watch it exit. The Probe
 * applet, loaded by the plug-in from the test classes directory, reports parameters, sizes,
 * context answers and permission checks through showStatus; these arrive as status lines the tests
 * compare word for word.
 */
package com.dratelio.applet;

import static java.lang.ProcessBuilder.Redirect.INHERIT;
import static org.junit.Assert.*;

import com.torbenix.qtawt.QtTestSupport;
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.*;
import java.io.*;
import java.lang.management.ManagementFactory;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.*;

/** The test plays the browser: it starts the plug-in as the browser does and drives it over the link. */
public class PluginAppletTest {
    /**
     * HOME becomes the plug-in's user.home, where plugin.properties is written; CLASSES is the
     * code base of the test pages and receives the test images.
     */
    static final File HOME = new File("target/plugin-home"), CLASSES = new File("target/test-classes");
    /**
     * BASE ends in a slash, as the URI of a directory does, so PAGE lies inside it and its code
     * base is BASE itself.
     */
    static final String BASE = CLASSES.getAbsoluteFile().toURI().toString(), PAGE = BASE + "page.html", PROBE = Probe.class.getName();
    static Browser browser;

    /** The applet of these tests: it tells the browser what it sees, through showStatus. */
    public static class Probe extends Applet {
        /**
         * Static, so it counts inits per loaded copy of the class: a fresh class loader starts
         * again at 1, which is how the tests tell a new loader from a reused one.
         */
        static int inits;
        public void init() {
            setBackground(Color.red);
            // A fail parameter makes init throw with its value as the message, which the browser
            // hears as a failed line.
            if (getParameter("fail") != null) throw new IllegalStateException(getParameter("fail"));
            showStatus("init " + ++inits + " " + getParameter("name") + " " + getCodeBase() + " " + getDocumentBase());
        }
        public void start() {
            // Concatenating with an empty string turns a missing act into the text null; the
            // viewer test expects "null showing true".
            String act = "" + getParameter("act"), r = act;
            // p is the panel that holds the applet and f what holds that panel; the size action
            // reports both widths.
            Component p = getParent(), f = p.getParent();
            try {
                if (act.equals("context")) {
                    getAppletContext().showDocument(new URL(getDocumentBase(), "next.html"), "_blank");
                    // Reports whether OTHER and FAR are found by name, how many applets the
                    // context lists, and whether two getImage calls return one cached image.
                    r += " " + (getAppletContext().getApplet("OTHER") != null) + " " + (getAppletContext().getApplet("FAR") != null) + " " + Collections.list(getAppletContext().getApplets()).size()
                        + " " + (getImage(getCodeBase(), "red.gif") == getImage(getCodeBase(), "red.gif"));
                    // resize goes through the stub's appletResize; the width read right after
                    // shows what the applet's own size is then.
                    resize(10, 10);
                    r += " " + getWidth();
                } else if (act.equals("size")) {
                    r += " " + getWidth() + "x" + getHeight() + " " + p.getWidth() + " " + f.getWidth() + " " + getParameter("height");
                } else if (act.equals("props")) {
                    r += " " + System.getProperty("browser.version") + " " + System.getProperty("browser.vendor").equals("cmdline");
                    // A file read and a socket connect must both be refused; denied answers true
                    // only for a SecurityException.
                    r += " " + denied(() -> new FileInputStream("/etc/hostname")) + " " + denied(() -> new Socket("127.0.0.1", 9));
                } else if (act.equals("images")) {
                    for (String n : new String[] { "red.gif", "red.jpg", "red.xbm" }) {
                        // The cast needs an image content handler for each of the three formats,
                        // which the images test also checks in the class-load log.
                        Image i = createImage((ImageProducer) new URL(getCodeBase(), n).openConnection().getContent());
                        MediaTracker t = new MediaTracker(this);
                        t.addImage(i, 0);
                        // Waits up to 5 seconds per image, so that getWidth gives the decoded
                        // width, 6, rather than -1.
                        t.waitForAll(5000);
                        r += " " + i.getWidth(null);
                    }
                }
            } catch (Exception e) {
                // Failures are appended to the status instead of leaving start, so the test sees
                // the exception text.
                r += " " + e;
            }
            showStatus(r + " showing " + isShowing());
        }
        interface Act { Object run() throws Exception; }
        /**
         * Any exception other than SecurityException propagates out of denied.
         */
        static boolean denied(Act a) throws Exception {
            try {
                a.run();
                return false;
            } catch (SecurityException e) {
                return true;
            }
        }
    }

    /** The browser's side of the link: the plug-in it started and the lines it heard. */
    static class Browser implements Closeable {
        final Process plugin;
        final Socket link;
        final PrintWriter out;
        /**
         * Filled by the reader thread and read by test threads, hence copy-on-write; hear removes
         * the lines it returns.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        Browser(String... options) throws Exception {
            // A free loopback port with a backlog of one; the port is passed to the plug-in in
            // hexadecimal, and accept waits at most 20 seconds for it to connect.
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                plugin = java(options, PluginApplet.class.getName(), Integer.toHexString(server.getLocalPort())).redirectOutput(INHERIT).start();
                server.setSoTimeout(20000);
                link = server.accept();
            }
            out = new PrintWriter(new OutputStreamWriter(link.getOutputStream(), "UTF-8"), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), "UTF-8"));
            // Collects each line until the plug-in closes its end.
            new Thread(() -> in.lines().forEach(heard::add)).start();
        }

        void send(Object... fields) {
            StringJoiner j = new StringJoiner("\t");
            // Each field's backslashes are doubled, the fields are joined with tabs, and println
            // on the autoflush writer sends the command at once.
            for (Object f : fields) j.add(f.toString().replace("\\", "\\\\"));
            out.println(j);
        }

        /** Creates an applet of the page window (0: a window of its own) from NAME VALUE pairs. */
        void create(int id, long window, String url, String... atts) {
            // Example: create(1, 0, PAGE, "code", PROBE) sends create, 1, 0, the page URL, code
            // and the class name as six tab-separated fields.
            List<Object> l = new ArrayList<>(List.of("create", id, window, url));
            l.addAll(List.of(atts));
            send(l.toArray());
        }

        /** Waits for a line that starts with the words given, takes it and returns it. */
        String hear(String start) throws Exception {
            BooleanSupplier said = () -> heard.stream().anyMatch(l -> l.startsWith(start));
            // waitFor is tried twice, giving a slow plug-in a second interval before the assertion
            // fails with everything heard so far.
            assertTrue(start + " in " + heard, QtTestSupport.waitFor(said) || QtTestSupport.waitFor(said));
            // Only the first match is taken and removed, so repeated calls with one start consume
            // successive lines.
            String l = heard.stream().filter(s -> s.startsWith(start)).findFirst().get();
            heard.remove(l);
            return l;
        }

        /** Closes the link: the plug-in exits. */
        public void close() throws IOException {
            // Only the output half is shut: the plug-in reads end of stream while its last lines
            // can still arrive.
            link.shutdownOutput();
        }
    }

    /** Starts a JVM as the browser starts the plug-in: the project's JVM options, the classes. */
    static ProcessBuilder java(String[] options, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        // Passes on the test JVM's options, leaving out agent options.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-") && !a.startsWith("-agent")).forEach(cmd::add);
        cmd.addAll(Arrays.asList(options));
        // Only target/classes is on the class path, so Probe, a test class, is reachable only
        // through the applet class loader at the code base.
        cmd.addAll(List.of("-Duser.home=" + HOME.getAbsolutePath(), "-cp", "target/classes"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectError(INHERIT);
    }

    @BeforeClass
    public static void startPlugin() throws Exception {
        QtTestSupport.start();
        HOME.mkdirs();
        Files.writeString(new File(HOME, "plugin.properties").toPath(), "browser.version=9\n");
        // A 6 by 4 image in GIF and JPEG plus an XBM of the same size; the images test expects
        // width 6 for all three.
        BufferedImage red = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(red, "gif", new File(CLASSES, "red.gif"));
        ImageIO.write(red, "jpg", new File(CLASSES, "red.jpg"));
        Files.writeString(new File(CLASSES, "red.xbm").toPath(), "#define r_width 6\n#define r_height 4\nstatic char r_bits[] = {0x0,0x0,0x0,0x0};\n");
        // The shared plug-in: browser.vendor comes from its command line, and its class loading is
        // logged to the file the images test searches.
        browser = new Browser("-Dcom.dratelio.opera.plugin=true", "-Dbrowser.vendor=cmdline", "-Xlog:class+load:file=target/plugin-classes.txt");
    }

    @AfterClass
    public static void stopPlugin() throws Exception {
        browser.close();
        browser.plugin.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void thePluginServesTheLinkUntilItClosesThenExits() throws Exception {
        // A process of its own, so closing its link leaves the shared plug-in running.
        Browser b = new Browser("-Dcom.dratelio.opera.plugin=true");
        b.create(1, 0, PAGE, "code", PROBE);
        b.hear("started\t1");
        b.close();
        assertTrue(QtTestSupport.waitFor(() -> !b.plugin.isAlive()));
        // Exit value 0 shows that closing the link led to a normal shutdown.
        assertEquals(0, b.plugin.exitValue());
    }

    @Test
    public void anAppletIsEmbeddedInThePageAndStartedOrFails() throws Exception {
        Frame page = new Frame("page " + System.nanoTime());
        page.setBounds(100, 100, 300, 200);
        page.setVisible(true);
        QtTestSupport.idle();
        // xdotool finds the X window of the page frame by its title, which the nanoTime suffix
        // keeps unique.
        String window = QtTestSupport.run("xdotool", "search", "--name", page.getTitle()).trim();
        browser.heard.clear();
        // A nonzero window id embeds the applet, 120 by 60, into the page frame.
        browser.create(21, Long.parseLong(window), PAGE, "code", PROBE, "width", "120", "height", "60");
        assertEquals("halt", browser.hear("halt"));
        assertEquals("resume", browser.hear("resume"));
        browser.hear("started\t21");
        QtTestSupport.idle();
        File shot = File.createTempFile("page", ".png");
        QtTestSupport.run("import", "-window", window, shot.getPath());
        // Samples the screenshot of the page window at 60,30, which must show the red background
        // Probe sets in init.
        assertEquals(Color.red.getRGB(), ImageIO.read(shot).getRGB(60, 30));
        browser.create(22, 0, PAGE, "code", "Missing");
        // A failure line carries the id, the exception class and its message.
        assertEquals("failed\t22\tjava.lang.ClassNotFoundException\tMissing", browser.hear("failed\t22"));
        browser.create(23, 0, PAGE, "code", PROBE, "fail", "no init");
        assertEquals("failed\t23\tjava.lang.IllegalStateException\tno init", browser.hear("failed\t23"));
        browser.heard.clear();
        browser.send("terminate", 21);
        browser.hear("resume");
        page.dispose();
    }

    @Test
    public void reshapeRestartAndTerminateReachTheApplet() throws Exception {
        browser.create(31, 0, PAGE, "code", PROBE, "act", "size");
        // The second word is the init count; after the restart it must be one higher, so the
        // restart reuses the loaded class.
        int n = Integer.parseInt(browser.hear("status\t31\tinit").split(" ")[1]);
        browser.hear("status\t31\tsize");
        // The reshape comes first, so the re-created applet starts at 150x90.
        browser.send("reshape", 31, 150, 90);
        browser.send("restart", 31);
        browser.hear("status\t31\tapplet destroyed");
        browser.hear("status\t31\tinit " + (n + 1));
        assertTrue(browser.hear("status\t31\tsize").startsWith("status\t31\tsize 150x90"));
        browser.send("stop", 31);
        browser.send("restart", 31);
        browser.hear("status\t31\tinit 1 ");  // stopped, then started again by a new class loader
        browser.send("terminate", 31);
        browser.create(32, 0, PAGE, "code", PROBE);
        browser.hear("status\t32\tinit 1 ");  // a new class loader: the old one was flushed
    }

    @Test
    public void theAppletContextServesTheApplet() throws Exception {
        browser.create(41, 0, BASE + "context.html", "code", PROBE, "name", "Other");
        browser.hear("started\t41");
        // Created before 42, so both neighbours exist when 42 asks its context for them.
        browser.create(43, 0, BASE + "context.html", "code", PROBE, "name", "Far", "codebase", "file://localhost" + CLASSES.getAbsolutePath() + "/");
        browser.hear("started\t43");  // the same page, another host: hidden from 42
        browser.create(42, 0, BASE + "context.html", "code", PROBE, "act", "context", "width", "100", "height", "50");
        assertEquals("document\t42\t" + BASE.replace("file:/", "file:///") + "next.html\t_blank", browser.hear("document\t42"));
        assertEquals("status\t42\tcontext true false 2 true 100 showing true", browser.hear("status\t42\tcontext"));
        // Runs in the test JVM's own AppletResourceLoader, not in the plug-in.
        Image red = AppletResourceLoader.getImage(new URL(BASE + "red.gif"));
        AppletResourceLoader.flushImages();
        assertNotSame(red, AppletResourceLoader.getImage(new URL(BASE + "red.gif")));  // read again after a flush
    }

    @Test
    public void propertiesAreLayeredAndAppletsRunUnderAppletSecurity() throws Exception {
        browser.create(51, 0, PAGE, "code", PROBE, "act", "props");
        // Expected: version 9 from plugin.properties, a vendor that is not cmdline, and both
        // accesses denied.
        assertEquals("status\t51\tprops 9 false true true showing true", browser.hear("status\t51\tprops"));
    }

    @Test(timeout = 30000)
    public void theStandaloneViewerShowsAnApplet() throws Exception {
        Process viewer = java(new String[0], AppletViewer.class.getName(), PAGE, "code=" + PROBE, "width=120", "height=60").start();
        BufferedReader out = new BufferedReader(new InputStreamReader(viewer.getInputStream()));
        List<String> lines = new ArrayList<>();
        // Probe's start reports before the panel prints "applet started", so its line is among
        // those collected.
        for (String l; (l = out.readLine()) != null && !l.equals("applet started"); ) lines.add(l);
        // Ends the viewer process once the start line has been read.
        viewer.destroyForcibly();
        assertTrue(lines.toString(), lines.contains("null showing true"));
    }

    @Test
    public void imageContentHandlersGiveImageSources() throws Exception {
        browser.create(71, 0, PAGE, "code", PROBE, "act", "images");
        assertEquals("status\t71\timages 6 6 6 showing true", browser.hear("status\t71\timages"));
        String loaded = Files.readString(new File("target/plugin-classes.txt").toPath());
        // Each handler class name is followed by a space in the log, so longer names do not match.
        for (String h : new String[] { "gif", "jpeg", "x_xbitmap" })
            assertTrue(h, loaded.contains("com.dratelio.net.www.content.image." + h + " "));
    }

    @Test
    public void attributeNamesAreTrimmedAndLowerCasedAndTheLastOneCounts() throws Exception {
        // and a document URL with backslashes is mended (fixupUrl)
        browser.create(81, 0, "file:" + CLASSES.getAbsolutePath().replace('/', '\\') + "\\page.html", " CODE ", PROBE, "Name", "first", " NAME", "last");
        // Cuts away everything up to the count, leaving name, code base and document base.
        assertEquals("init last " + BASE + " " + PAGE, browser.hear("status\t81\tinit").replaceFirst(".*init \\d+", "init"));
    }

    @Test
    public void theCodeBaseIsTheCodebaseAttributeOrTheDocumentsDirectory() throws Exception {
        // A codebase given without its trailing slash still yields BASE as the code base.
        browser.create(82, 0, "file:/nowhere/page.html", "code", PROBE, "codebase", BASE.substring(0, BASE.length() - 1));
        assertEquals("init null " + BASE + " file:/nowhere/page.html", browser.hear("status\t82\tinit").replaceFirst(".*init \\d+", "init"));
        browser.create(83, 0, BASE + "sub/page.html", "code", PROBE);
        // With no codebase the code base is the document's directory sub/, where Probe is not
        // found; the loader made for it stays cached.
        assertEquals("failed\t83\tjava.lang.ClassNotFoundException\t" + PROBE, browser.hear("failed\t83"));
        new File(CLASSES, "sub").mkdir();
        // Packs the com tree of the test classes into sub/probe.jar.
        QtTestSupport.run(System.getProperty("java.home") + "/bin/jar", "cf", CLASSES + "/sub/probe.jar", "-C", CLASSES.getPath(), "com");
        browser.create(85, 0, BASE + "sub/page.html", "code", PROBE, "archive", "probe.jar");  // on the loader 83 made
        browser.hear("started\t85");
    }

    @Test
    public void widthAndHeightComeFromTheFrameWhenMissingOrNotNumbers() throws Exception {
        // A width that is not a number.
        browser.create(84, 0, PAGE, "code", PROBE, "act", "size", "width", "wide");
        String[] size = browser.hear("status\t84\tsize").split(" ");
        // Split on spaces, the status gives the panel width at index 2 and the frame width at 3,
        // which must be equal; the height parameter at 4, supplied by the plug-in, must be a
        // number.
        assertEquals(size[3], size[2]);
        assertTrue(size[4].matches("\\d+"));
    }
}
