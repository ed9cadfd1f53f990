/*
 * An AWT toolkit whose peers, screen queries and event thread are backed by the native library
 * evmawt. The static block loads that library and then initializes the native IDs, and the
 * constructor does native setup before building a QtAWTThread. Each peer factory builds its Qt
 * peer with this toolkit and the AWT target, calls create on it, and returns it. Events go onto
 * the event queue of their target's AppContext through SunToolkit. The clipboard and default font
 * are made on first use and then reused, and keyboard focus is tracked only in plain Java fields.
 */
package com.torbenix.qtawt;

import com.torbenix.qtawt.image.QtImage;
import com.torbenix.qtawt.image.QtOnScreenImage;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.PrintJob;
import java.awt.ScrollPane;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.peer.ButtonPeer;
import java.awt.peer.CanvasPeer;
import java.awt.peer.CheckboxMenuItemPeer;
import java.awt.peer.CheckboxPeer;
import java.awt.peer.ChoicePeer;
import java.awt.peer.DialogPeer;
import java.awt.peer.FileDialogPeer;
import java.awt.peer.FontPeer;
import java.awt.peer.FramePeer;
import java.awt.peer.LabelPeer;
import java.awt.peer.ListPeer;
import java.awt.peer.MenuBarPeer;
import java.awt.peer.MenuItemPeer;
import java.awt.peer.MenuPeer;
import java.awt.peer.PanelPeer;
import java.awt.peer.PopupMenuPeer;
import java.awt.peer.ScrollPanePeer;
import java.awt.peer.ScrollbarPeer;
import java.awt.peer.TextAreaPeer;
import java.awt.peer.TextFieldPeer;
import java.awt.peer.WindowPeer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Properties;

import sun.awt.SunToolkit;
import java.awt.im.spi.InputMethod;

public
class QtToolkit extends SunToolkit
{
    /**
     * Set on the first getSystemClipboard call that passes the permission check, and returned by
     * every later call.
     */
    private Clipboard theSystemClipboard = null;

    private Hashtable imagesLoaded      = new Hashtable();
    /**
     * Filled lazily by getDefaultFont.
     */
    private Font defaultFont;

    static {
        // The library has to load before initIDs, which is itself native. Its boolean comes from a
        // system property that defaults to "false", and Boolean.parseBoolean gives true only for
        // "true" in any letter case.
        System.loadLibrary("evmawt");
        initIDs(Boolean.parseBoolean(System.getProperty("com.dratelio.opera.plugin", "false")));
    }

    public QtToolkit() {
        // Native defaults are set up before the QtAWTThread is built; the thread object is not
        // kept in any field.
        initDefault();
        new QtAWTThread(this, getQtStyle());
    }
    public int checkImage(Image image, int width, int height, ImageObserver observer)
    {
        // A null image yields 0, meaning no status flags are set. Any image that is not a QtImage
        // throws ClassCastException at the cast.
        if(image != null)
        {
            ((QtImage)image).addObserver(observer, false);
            return ((QtImage)image).getStatusInfo();
        }
        return 0;
    }

    native public void beep();

    /**
     * Every peer factory in this class that builds a peer follows the same two steps: construct
     * the peer, then call create on it with the same target, and return the peer only after that
     * call.
     */
    public ButtonPeer createButton(Button button) {
        QtButtonPeer btp = new QtButtonPeer(this, button);
        btp.create(button);
        return btp;
    }

    // add a canvas
    public CanvasPeer createCanvas(Canvas canvas) {
        QtCanvasPeer canvp = new QtCanvasPeer(this, canvas);
        canvp.create(canvas);
        return canvp;
    }

    public CheckboxPeer createCheckbox(Checkbox checkbox) {
        QtCheckboxPeer cbckp = new QtCheckboxPeer(this, checkbox);
        cbckp.create(checkbox);
        return cbckp;
    }

    public CheckboxMenuItemPeer createCheckboxMenuItem(CheckboxMenuItem checkboxmenuitem) {
        QtCheckboxMenuItemPeer cbmip = new QtCheckboxMenuItemPeer(this, checkboxmenuitem);
        cbmip.create(checkboxmenuitem);
        return cbmip;
    }

    public ChoicePeer createChoice(Choice choice) {
        QtChoicePeer cp = new QtChoicePeer(this, choice);
        cp.create(choice);
        return cp;
    }

    public Cursor createCustomCursor(Image image, Point hotSpot, String name)
        throws IndexOutOfBoundsException
    {
        // A null hotSpot throws NullPointerException.
        return new QtCursor(this, image, hotSpot.x, hotSpot.y, name);
    }

    public DialogPeer createDialog(Dialog dialog) {
        QtDialogPeer dp = new QtDialogPeer(this, dialog);
        dp.create(dialog);
        return dp;
    }

    /**
     * Unlike the other factories, this one returns the concrete peer type rather than an AWT peer
     * interface.
     */
    public QtEmbeddedFramePeer createEmbeddedFrame(QtEmbeddedFrame frame) {
        QtEmbeddedFramePeer cp = new QtEmbeddedFramePeer(this, frame);
        cp.create(frame);
        return cp;
    }

    public FileDialogPeer createFileDialog(FileDialog filedialog) {
        QtFileDialogPeer fdp = new QtFileDialogPeer(this, filedialog);
        fdp.create(filedialog);
        return fdp;
    }

    public FramePeer createFrame(Frame frame) {
        QtFramePeer fp = new QtFramePeer(this, frame);
        fp.create(frame);
        return fp;
    }

    /**
     * The only image type that prepareImage tests for readiness.
     */
    public Image createImage(ImageProducer imageproducer) {
        return new QtOnScreenImage(imageproducer, this);
    }

    public LabelPeer createLabel(Label label) {
        QtLabelPeer lp = new QtLabelPeer(this, label);
        lp.create(label);
        return lp;
    }

    public ListPeer createList(List list) {
        QtListPeer lp = new QtListPeer(this, list);
        lp.create(list);
        return lp;
    }

    public MenuPeer createMenu(Menu menu) {
        QtMenuPeer mp = new QtMenuPeer(this, menu);
        mp.create(menu);
        return mp;
    }

    public MenuBarPeer createMenuBar(MenuBar menubar) {
        QtMenuBarPeer mp = new QtMenuBarPeer(this, menubar);
        mp.create(menubar);

        return mp;
    }

    public MenuItemPeer createMenuItem(MenuItem menuitem) {
        QtMenuItemPeer mip = new QtMenuItemPeer(this, menuitem);
        mip.create(menuitem);
        return mip;
    }

    public PanelPeer createPanel(Panel panel) {
        QtPanelPeer panelp = new QtPanelPeer(this, panel);
        panelp.create(panel);
        return panelp;
    }

    public PopupMenuPeer createPopupMenu(PopupMenu popupmenu) {
        QtPopupMenuPeer pmp = new QtPopupMenuPeer(this, popupmenu);
        pmp.create(popupmenu);
        return pmp;
    }

    public ScrollPanePeer createScrollPane(ScrollPane scrollpane) {
        QtScrollPanePeer spp = new QtScrollPanePeer(this, scrollpane);
        spp.create(scrollpane); return spp; }

    public ScrollbarPeer createScrollbar(Scrollbar scrollbar) {
        QtScrollbarPeer sbp = new QtScrollbarPeer(this, scrollbar);
        sbp.create(scrollbar);
        return sbp;
    }

    public TextAreaPeer createTextArea(TextArea textarea) {
        QtTextAreaPeer tap = new QtTextAreaPeer(this, textarea);
        tap.create(textarea);
        return tap;
    }

    public TextFieldPeer createTextField(TextField textfield) {
        QtTextFieldPeer tf = new QtTextFieldPeer(this, textfield);
        tf.create(textfield);
        return tf;
    }

    public WindowPeer createWindow(Window window) {
        QtWindowPeer wp = new QtWindowPeer(this, window);
        wp.create(window);
        return wp;
    }

    private native void deinit();

    // run a runnable, then notify notifyObj if given
    static void execActiveEvent(Runnable target, Object notifyObj) {
        // The target runs and notify is called inside one lock on notifyObj. A thread that holds
        // that lock while it hands the work off and then waits on notifyObj cannot miss the
        // wake-up, because this block cannot start until wait has released the lock. notify wakes
        // only one waiter.
        if (notifyObj != null) {
            synchronized (notifyObj) {
                target.run();
                notifyObj.notify();
            }
        } else {
            target.run();
        }
    }

    public void finalize() {
        // Native teardown runs when the toolkit is finalized.
        deinit();
    }

    public ColorModel getColorModel()
    {
        // Uses 8 bits per channel in ARGB order, so the pixel 0x80FF0000 decodes to red 255, green
        // 0, blue 0 and alpha 128.
        return
            new DirectColorModel(
                32,
                0x00ff0000,     // Red
                0x0000ff00,     // Green
                0x000000ff,     // Blue
                0xff000000      // Alpha
            );
    }


    /**
     * On first call this creates an 11-point plain SansSerif font, and every later call returns
     * that same instance. QtWindowPeer uses it for windows that have no font.
     */
    Font getDefaultFont()
    {
        if (defaultFont == null) {
            defaultFont = new Font("SansSerif", Font.PLAIN, 11);
        }

        return defaultFont;
    }

    public String[] getFontList()
    {
        // A new array is built on each call, so a caller that changes it affects no other caller.
        return new String[] {
		"Dialog", "SansSerif", "Serif", "Monospaced", "DialogInput"
	};
    }

    public FontMetrics getFontMetrics(Font font) {
        return new QtFontMetrics(font);
    }

    public FontPeer getFontPeer(String name, int style) {
	return new QtFontPeer(name, style, this);
    }

    public InputMethod getInputMethodAdapter() {
        // Returning null means no input method adapter is available.
        return null;
    }
    public PrintJob getPrintJob(Frame frame, String jobTitle, Properties properties)
    {
        // When a security manager denies print access, its SecurityException propagates and no job
        // is created.
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkPrintJobAccess();
        }

        QtPrintJob pj = new QtPrintJob(this, frame, jobTitle, properties);
        // A job whose setup fails is ended at once, and the caller receives null in its place.
        if (pj.setup()) {
            return pj;
        } else {
            pj.end();
            return null;
        }
    }

    public static String getQtStyle() {
        // The property is read inside doPrivileged, so the read runs with this class's permissions
        // rather than those of every caller. An unset property gives "platinum".
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return System.getProperty("com.torbenix.qtawt.style", "platinum");
                }
            });
    }

    public int getScreenHeight() {
        // Each call to this method or getScreenWidth makes its own native getScreenSize call.
        return getScreenSize().height;
    }

    public native int getScreenResolution();

    public native Dimension getScreenSize();

    public int getScreenWidth() {
        return getScreenSize().width;
    }

    public Clipboard getSystemClipboard() {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            // The permission check comes before the lazy creation, so a denied caller never causes
            // the clipboard to be built.
            security.checkPermission(new java.awt.AWTPermission("accessClipboard"));
        }
        if (theSystemClipboard == null) {
            theSystemClipboard = new QtClipboard("System", this);
        }
        return theSystemClipboard;
    }

    private native void initDefault();
    private static native void initIDs(boolean opera);

    /**
     * Sets AWT's private static toolkit field through reflection. The swap is made only when the
     * current value is not already a QtToolkit, so later calls keep the first instance. Locking on
     * Toolkit.class uses the same monitor that Toolkit's static synchronized methods hold.
     * Reflection failures are rethrown as AWTError carrying the exception's text.
     */
    public static void loadAWT() {
        try {
            java.lang.reflect.Field f = java.awt.Toolkit.class.getDeclaredField("toolkit");
            f.setAccessible(true);
            synchronized (java.awt.Toolkit.class) {
                if (!(f.get(null) instanceof QtToolkit)) f.set(null, new QtToolkit());
            }
        } catch (ReflectiveOperationException e) {
            throw new java.awt.AWTError(e.toString());
        }
    }

    public native void loadSystemColors(int[] rgb);

    /**
     * The event goes to the queue of the first argument's AppContext.
     */
    public static void postEvent(Object o, AWTEvent obj) {
        SunToolkit.postEvent(targetToAppContext(o), obj);
    }

    public boolean prepareImage(Image image, int width, int height,
                                ImageObserver observer)
    {
        // A null image or any image of another type fails this test and counts as prepared
        // straight away.
        if (image instanceof QtOnScreenImage) {
            // When the image is not yet complete, the observer is registered and false is
            // returned. Here addObserver gets true, whereas checkImage passes false.
            if (((QtImage) image).isReady(ImageObserver.ALLBITS)) {
                return true;
            } else {
                ((QtImage)image).addObserver(observer, true);
                return false;
            }
        } else {
            return true;
        }
    }

    static native void runOnQtAWTThread(Runnable target, Object notifyObj);

    public native void sync();

    // AWT's shutdown counts the windows with peers; the native dispose tells it of their end
    static void windowCreated(Object window, Object peer) {
        targetCreatedPeer(window, peer);
    }

    // JDK 17's members: what Qt has no counterpart for answers unsupported
    public java.awt.peer.LightweightPeer createComponent(java.awt.Component c) {
        // Lightweight components also get a created peer, following the same steps as the other
        // factories.
        QtLightweightPeer lp = new QtLightweightPeer(this, c);
        lp.create(c);
        return lp;
    }
    /**
     * Trays, the desktop, the taskbar, lightweight frames and input-method mapping are all
     * reported as absent, either with null or with false.
     */
    public FramePeer createLightweightFrame(sun.awt.LightweightFrame f) { return null; }
    public java.awt.peer.TrayIconPeer createTrayIcon(java.awt.TrayIcon t) { return null; }
    public java.awt.peer.SystemTrayPeer createSystemTray(java.awt.SystemTray t) { return null; }
    public boolean isTraySupported() { return false; }
    public boolean isDesktopSupported() { return false; }
    public boolean isTaskbarSupported() { return false; }
    /**
     * Flushes through the native sync, then always returns false.
     */
    protected boolean syncNativeQueue(long timeout) { sync(); return false; }
    /**
     * Window grabs have no effect.
     */
    public void grab(Window w) { }
    public void ungrab(Window w) { }
    /**
     * Every modality type except TOOLKIT_MODAL is accepted. For modal exclusion, only NO_EXCLUDE
     * is accepted.
     */
    public boolean isModalityTypeSupported(Dialog.ModalityType t) { return t != Dialog.ModalityType.TOOLKIT_MODAL; }
    public boolean isModalExclusionTypeSupported(Dialog.ModalExclusionType t) { return t == Dialog.ModalExclusionType.NO_EXCLUDE; }
    public java.util.Map<java.awt.font.TextAttribute, ?> mapInputMethodHighlight(java.awt.im.InputMethodHighlight h) { return null; }
    public java.awt.im.spi.InputMethodDescriptor getInputMethodAdapterDescriptor() { return null; }

    /**
     * Keeps the focused window and the focus owner in two fields without any native call.
     * clearGlobalFocusOwner resets only the owner and leaves the focused window in place.
     */
    private final java.awt.peer.KeyboardFocusManagerPeer focusPeer = new java.awt.peer.KeyboardFocusManagerPeer() {
        private Window window;
        private java.awt.Component owner;
        public void setCurrentFocusedWindow(Window w) { window = w; }
        public Window getCurrentFocusedWindow() { return window; }
        public void setCurrentFocusOwner(java.awt.Component c) { owner = c; }
        public java.awt.Component getCurrentFocusOwner() { return owner; }
        public void clearGlobalFocusOwner(Window w) { owner = null; }
    };
    /**
     * Returns the same focus peer instance on every call.
     */
    public java.awt.peer.KeyboardFocusManagerPeer getKeyboardFocusManagerPeer() { return focusPeer; }
}
