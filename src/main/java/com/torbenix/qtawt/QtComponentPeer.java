/*
 * Backs an AWT Component with a native Qt widget: AWT requests for bounds, colours, font, cursor,
 * visibility and focus go to native methods, and the private and protected callbacks turn widget
 * changes and input into AWT events posted with QtToolkit.postEvent. PAINT and UPDATE events come
 * back through handleEvent, which paints the target with fresh on-screen graphics clipped to the
 * event's rectangle. Qt mouse and key events that no listener consumed are passed back to the
 * native widget on the Qt AWT thread. The nativeCall flag, shared by the show and hide callbacks
 * and setBounds, keeps a change that came from the widget from being sent back to it. lastDrag
 * carries drag state from press through drag to release.
 */
package com.torbenix.qtawt;

import com.torbenix.qtawt.image.QtOffScreenImage;

import java.awt.AWTEvent;
import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.peer.ComponentPeer;
import java.awt.peer.LightweightPeer;

abstract class QtComponentPeer extends QtPeerBase implements ComponentPeer {

    /**
     * Set while componentHidden or componentShown is applying a widget change to the Component.
     * While it is true, setBounds skips setGeometry and a nested show or hide callback does
     * nothing. It is volatile so that a write on one thread is seen by another.
     */
    private volatile boolean nativeCall = false;
    /**
     * Component the cursor was last over during a drag. MOUSE_PRESSED sets it to the target and
     * MOUSE_RELEASED clears it. During MOUSE_DRAGGED it is replaced whenever the cursor reaches
     * another component, so that component pairs get matching EXITED and ENTERED events.
     */
    private Component lastDrag;

    QtComponentPeer(Toolkit tk, Component target) {
        super(tk, target);
    }

    public int checkImage(Image image, int width, int height, ImageObserver observer) {
        return toolkit.checkImage(image, width, height, observer);
    }

    /**
     * Applies a hidden widget to the Component, and only when the Component is valid. The flag is
     * cleared afterwards so that later setBounds calls reach the widget again.
     */
    private void componentHidden(){
        if(!nativeCall){
            nativeCall = true;
            if(((Component)target).isValid())
                ((Component)target).setVisible(false);
            nativeCall = false;
        }
    }

    /**
     * Updates the Component's location first, then posts COMPONENT_MOVED, so listeners see the new
     * position. A location the Component already has is the widget following it: JDK 17's reshape
     * has posted that event.
     */
    private void componentMoved(int x, int y){
        Component c = (Component)target;
        if (c.getX() == x && c.getY() == y) return;
        moveTarget((Component)target, x, y);
        QtToolkit.postEvent(target, new ComponentEvent((Component)target, ComponentEvent.COMPONENT_MOVED));
    }

    /**
     * Follows the same rule as componentMoved, for size. It returns early when the Component
     * already measures w by h. Otherwise it resizes the Component natively before posting
     * COMPONENT_RESIZED, so a listener that reads getWidth or getHeight sees the new values.
     */
    private void componentResized(int w, int h){
        Component c = (Component)target;
        if (c.getWidth() == w && c.getHeight() == h) return;
        resizeTarget((Component)target, w, h);
        QtToolkit.postEvent(target, new ComponentEvent((Component)target, ComponentEvent.COMPONENT_RESIZED));
    }

    /**
     * Counterpart of componentHidden: it shows a valid Component under the same nativeCall guard.
     */
    private void componentShown(){
        if(!nativeCall){
            nativeCall = true;
            if(((Component)target).isValid())
                ((Component)target).setVisible(true);
            nativeCall = false;
        }
    }

    public Image createImage(int width, int height) {
        // Non-positive sizes are raised to 1, so createImage(0, -5) yields a 1x1 off-screen image
        // rather than failing.
        if (width <= 0) width = 1;
        if (height <= 0) height = 1;
        return new QtOffScreenImage(toolkit, (Component)target, width, height);
    }

    public Image createImage(ImageProducer producer) {
        return toolkit.createImage(producer);
    }

    public void disable() {
        setEnabled(false);
    }

    public void enable() {
        setEnabled(true);
    }

    public ColorModel getColorModel() {
        // A new model on each call, with red, green and blue in bits 16-23, 8-15 and 0-7 and alpha
        // in the top byte. This is the ARGB layout of Color.getRGB.
        return new DirectColorModel(32, 0x00FF0000, 0x0000ff00, 0x000000ff, 0xff000000);
    }

    /**
     * Finds the component under pnt, where pnt is given in topLevel's coordinates. If topLevel
     * contains the point, it is returned. Otherwise the point is shifted into each parent's
     * coordinates in turn until an ancestor contains it. The method then descends with
     * getComponentAt, subtracting each hit child's location, until it reaches a non-container or a
     * container that returns itself. It returns null when no ancestor contains the point. pnt is
     * changed in place and ends in the coordinates of the component found. Example: target at (50,
     * 30), point (-10, 5), parent coordinates (40, 35); a sibling at (0, 20) is hit, giving (40,
     * 15).
     */
    private Component getComponentRelative(Component topLevel, Point pnt){
        Component inThis = topLevel;
        Component reallyIn;
        Point parentOffset;
        Container parent = null;
        if(inThis.contains(pnt))
            return inThis;
        while((parent = inThis.getParent()) != null){
            parentOffset = inThis.getLocation();
            pnt.translate(parentOffset.x, parentOffset.y);
            if (parent.contains(pnt)) {
                reallyIn = parent;
                while(parent != null){
                    reallyIn = parent.getComponentAt(pnt);
                    if(reallyIn == parent)
                        break;
                    parentOffset = reallyIn.getLocation();
                    pnt.translate(-parentOffset.x, -parentOffset.y);
                    if(reallyIn instanceof Container)
                        parent = (Container)reallyIn;
                    else
                        break;
                }
                return reallyIn;
            }
            else
                inThis = parent;
        }
        return null;
    }

    public FontMetrics getFontMetrics(Font font) {
        // Each call makes a new QtFontMetrics, so its measurements come from the native font it
        // sets up.
        return new QtFontMetrics(font);
    }

    /**
     * Each call returns a new on-screen Graphics preset to the component's foreground and font.
     * The caller disposes it, as handleEvent and repaintNow do.
     */
    public Graphics getGraphics() {
        Graphics g = new QtOnScreenGraphics(toolkit, (Component)target, this);
        g.setColor(((Component)target).getForeground());
        g.setFont(((Component)target).getFont());
        return g;
    }

    public native Point getLocationOnScreen();

    public Dimension getMinimumSize() {
        // The current size serves as the minimum and, through getPreferredSize, as the preferred
        // size too. A layout manager therefore keeps whatever size the component already has.
        return ((Component)target).getSize();
    }

    /**
     * Climbs past ancestors with lightweight peers, which have no native window of their own, to
     * the nearest heavyweight peer. It returns null for a component with no parent.
     */
    QtPeerBase getParentPeer() {
        Component c = (Component)target;
        c = c.getParent();
        if (c == null) return null;
        while (sun.awt.AWTAccessor.getComponentAccessor().getPeer(c) instanceof LightweightPeer)
            c = c.getParent();
        return (QtPeerBase)sun.awt.AWTAccessor.getComponentAccessor().getPeer(c);
    }

    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    native Dimension getQtMinimumSize();

    native Dimension getQtPreferredSize();

    public Toolkit getToolkit() {
        return toolkit;
    }

    /**
     * Runs the AWT side of events dispatched to the component. PAINT calls paint and UPDATE calls
     * update. Only events built as QtMouseEvent or QtKeyEvent, and not consumed by a listener, are
     * sent back to the native side.
     */
    public void handleEvent(final AWTEvent evt) {
        int id = evt.getID();
        if ((id == PaintEvent.PAINT) || (id == PaintEvent.UPDATE)) {
            Graphics g = getGraphics();
            Rectangle r = ((PaintEvent)evt).getUpdateRect();
            g.setClip(r);
            if (id == PaintEvent.PAINT)
                ((Component)target).paint(g);
            else
                ((Component)target).update(g);
            g.dispose();
        }
        else if ((id >= MouseEvent.MOUSE_CLICKED) && (id <= MouseEvent.MOUSE_DRAGGED) &&
                (evt instanceof QtMouseEvent)) {
            final QtMouseEvent mouseEvent = (QtMouseEvent)evt;
            if(!mouseEvent.isConsumed())
                QtToolkit.runOnQtAWTThread(new Runnable(){
                   public void run(){
                       handleMouseEvent(mouseEvent.getEvent(), mouseEvent.getWidget());
                   }
                }, null);
        }
        else if (((id == KeyEvent.KEY_PRESSED) ||
                (id == KeyEvent.KEY_RELEASED) ||
                (id == KeyEvent.KEY_TYPED))&&
                (evt instanceof QtKeyEvent)) {
            final QtKeyEvent keyEvent = (QtKeyEvent)evt;
            final int qtEvent = keyEvent.getEvent();
            // A zero Qt event has nothing to send back; postKeyEvent builds one of these for the
            // KEY_PRESSED of a printable key. Skipping it means each Qt key event is returned at
            // most once.
            if((!keyEvent.isConsumed()) && (qtEvent != 0))
                QtToolkit.runOnQtAWTThread(new Runnable(){
                   public void run(){
                       int keyCode = 0;
                       char keyChar = (char)0;
                       int modifiers = 0;
                       // Key code, char and modifiers are read only when wasChanged() is true.
                       // Otherwise zeros are sent and the native side works from the original Qt
                       // event alone.
                       boolean wasChanged = keyEvent.wasChanged();
                       if(wasChanged){
                           keyCode = keyEvent.getKeyCode();
                           keyChar = keyEvent.getKeyChar();
                           modifiers = keyEvent.getModifiers();
                       }
                       handleKeyEvent(wasChanged, keyCode, keyChar, modifiers,
                               qtEvent, keyEvent.getWidget());
                   }
                }, null);
        }
    }

    private native void handleKeyEvent(boolean wasChanged, int keyCode, char keyChar, int modifiers,
            int qtEvent, int widget);

    private native void handleMouseEvent(int evt, int widget);

    public void hide() {
        setVisible(false);
    }

    /**
     * Brings a newly made widget in line with its Component. It first sets the stacking order
     * among siblings, then bounds, colours unless inherited, cursor, enabled state, font, and
     * finally visibility.
     */
    void initWidget(Object target) {
        Component comp = (Component)target;
        Container parent = comp.getParent();
        if (parent != null) {
            Component[] componentList = parent.getComponents();
            int index;

            // If target is not found, index ends at the list length, and the backward walk starts
            // from the last sibling.
            for (index = 0;index < componentList.length;++index) {
                if (componentList[index] == target)
                    break;
            }

            // Walk backward through the preceding siblings and stop at the
            // first heavyweight peer this widget could be stacked under.
            while (--index >= 0) {
                Component c = componentList[index];
                if (c == null)
                    continue;

                ComponentPeer p = sun.awt.AWTAccessor.getComponentAccessor().getPeer(c);
                // When stackUnder returns false, the walk goes on to earlier siblings. The first
                // heavyweight sibling that accepts the call ends it. If no sibling accepts, no
                // stacking is applied.
                if ((p != null) && !(p instanceof LightweightPeer) && stackUnder(p))
                    break;
            }
        }
        Rectangle bound = comp.getBounds();
        setBounds(bound.x, bound.y, bound.width, bound.height);
        // Colours are pushed only when the native widget does not already inherit them.
        if (!isBackgroundInherited()) {
            setBackground(comp.getBackground());
        }
        if (!isForegroundInherited()) {
            setForeground(comp.getForeground());
        }
        setCursor(comp.getCursor());
        setEnabled(comp.isEnabled());
        setFont(comp.getFont());
        setVisible(comp.isVisible());
    }

    native boolean isBackgroundInherited();

    public boolean isDoubleBuffered() {
        return false;
    }

    public native boolean isFocusTraversable();

    native boolean isForegroundInherited();

    public Dimension minimumSize() {
        return getMinimumSize();
    }

    private native void moveTarget(Component c, int x, int y);

    native void nativeSetVisible(boolean b);

    /**
     * g must be a QtGraphics; any other Graphics makes the cast throw ClassCastException. print
     * uses the same path.
     */
    public void paint(Graphics g) {
        ((QtGraphics)g).paint(widget);
    }

    /**
     * Only Adjustable targets get an event; horizontal is not used.
     */
    protected void postAdjustmentEvent(int type, int value, boolean horizontal) {
        if (target instanceof Adjustable)
            QtToolkit.postEvent(target, new AdjustmentEvent((Adjustable)target,
                    AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, type, value));
    }

    protected void postContainerEvent(int id, QtComponentPeer child) {
    }

    /**
     * Builds a plain MouseEvent with click count 0 and no popup trigger. postMouseEvent passes
     * (-1, -1) for EXITED, and for ENTERED the point translated into the entered component.
     */
    private void postEnterExit(Component eTarget, int id, long when, int modifiers, int x, int y) {
        QtToolkit.postEvent(eTarget, new MouseEvent(eTarget, id, when, modifiers, x, y, 0, false));
    }

    protected void postFocusEvent(int id, boolean temporary) {
        QtToolkit.postEvent(target, new FocusEvent((Component)target, id, temporary));
    }

    protected void postItemEvent(int id, int index, int stateChange) {
        // An event is posted only for ItemSelectable targets. Its item is null, so the change is
        // carried only by id and stateChange.
        if (target instanceof ItemSelectable)
            QtToolkit.postEvent(target, new ItemEvent((ItemSelectable)target,
                    id, null, stateChange));
    }

    /**
     * A press with a printable char posts KEY_PRESSED and then KEY_TYPED, both with the same
     * timestamp. A press with char '\0' posts only KEY_PRESSED, which carries the Qt event and
     * widget; a printable press hands them on with KEY_TYPED. A release posts a single KEY_RELEASED.
     */
    private void postKeyEvent(boolean postPress,
            long timestamp,
            int keyCode,
            char keyChar,
            int modifiers,
            int qtEvent,
            int qtWidget) {
        Component c = (Component)target;

        QtKeyEvent ev;
        if (postPress) {
            int pressEvent = 0;
            int pressWidget = 0;

            if (keyChar == '\0') { // special character
                pressEvent = qtEvent;
                pressWidget = qtWidget;
            }

            // key pressed event
            ev = new QtKeyEvent(c, KeyEvent.KEY_PRESSED, timestamp, keyCode,
                    keyChar, modifiers, pressEvent, pressWidget);

            // Example: pressing 'a' posts KEY_PRESSED with Qt event 0, then KEY_TYPED with key
            // code 0, which is VK_UNDEFINED, carrying the Qt event. Pressing an arrow key, whose
            // char is '\0', posts a single KEY_PRESSED that carries it.
            if (keyChar != '\0') {
                // post the key pressed event first
                QtToolkit.postEvent(c, ev);

                // change key event to typed event
                ev = new QtKeyEvent(c, KeyEvent.KEY_TYPED, timestamp, 0, keyChar, modifiers,
                        qtEvent, qtWidget);
            }
        }
        else {
            ev = new QtKeyEvent(c, KeyEvent.KEY_RELEASED, timestamp, keyCode, keyChar,
                    modifiers, qtEvent, qtWidget);
        }
        QtToolkit.postEvent(c, ev);
    }

    /**
     * Updates the drag tracking first, then always posts a QtMouseEvent to this peer's component
     * with the original coordinates and Qt event. Only MOUSE_DRAGGED can add EXITED and ENTERED
     * events, which are posted ahead of the drag event itself.
     */
    protected void postMouseEvent(int postedID, long timestamp, int modifiers,
            int x, int y, int clickCount, boolean popupTrigger, int qtEvent, int qtWidget) {
        if (postedID == MouseEvent.MOUSE_PRESSED) {
            lastDrag = (Component)target;
        }
        if (postedID == MouseEvent.MOUSE_RELEASED) {
            lastDrag = null;
        }
        if (postedID == MouseEvent.MOUSE_DRAGGED) {
            // track the component under the cursor while dragging
            Component c = (Component)target;
            Point point = new Point(x, y);
            // getComponentRelative translates point in place, so afterwards it holds the
            // coordinates inside real that the ENTERED event uses.
            Component real = getComponentRelative(c, point);

            // Nothing is posted while the cursor stays over the same component. A null result,
            // meaning outside every ancestor, still posts EXITED to the previous component.
            if (real != lastDrag) {
                if (lastDrag != null)
                    postEnterExit(lastDrag, MouseEvent.MOUSE_EXITED, timestamp,
                            modifiers, -1, -1);
                lastDrag = real;
                if (lastDrag != null)
                    postEnterExit(lastDrag, MouseEvent.MOUSE_ENTERED, timestamp,
                            modifiers, point.x, point.y);
            }
        }
        QtMouseEvent ev = new QtMouseEvent((Component)target, postedID, timestamp, modifiers,
                x, y, clickCount, popupTrigger, qtEvent, qtWidget);
        QtToolkit.postEvent(target, ev);
    }

    protected void postPaintEvent(int x, int y, int w, int h, boolean paintEvent) {
        // paintEvent selects PAINT, which handleEvent answers with paint(g), or UPDATE, which it
        // answers with update(g). Both are clipped to the rectangle x, y, w, h.
        if (paintEvent)
            QtToolkit.postEvent(target, new PaintEvent((Component)target, PaintEvent.PAINT, new Rectangle(x, y, w, h)));
        else
            QtToolkit.postEvent(target, new PaintEvent((Component)target, PaintEvent.UPDATE, new Rectangle(x, y, w, h)));
    }

    protected void postWindowEvent(int id) {
    }

    public Dimension preferredSize() {
        return getPreferredSize();
    }

    public boolean prepareImage(Image img, int width, int height, ImageObserver ob) {
        return toolkit.prepareImage(img, width, height, ob);
    }

    public void print(Graphics g) {
        paint(g);
    }

    public void repaint(long tm, int x, int y, int w, int h) {
        // A positive delay tm hands the area to QtRepaintThread.repainter. A delay of zero or less
        // posts an UPDATE event at once, which handleEvent turns into update(g) clipped to the
        // area.
        if (tm > 0L)
            QtRepaintThread.repainter.notify(this, tm, x, y, w, h);
        else
            QtToolkit.postEvent(target, new PaintEvent((Component)target, PaintEvent.UPDATE, new Rectangle(x, y, w, h)));
    }

    /**
     * Paints the whole component at once on the calling thread with an unclipped Graphics, which
     * is disposed afterwards.
     */
    private void repaintNow() {
        Component comp = (Component)target;
        Graphics g = getGraphics();
        comp.paint(g);
        g.dispose();
    }

    public native void requestFocus();

    public void reshape(int x, int y, int w, int h) {
        setBounds(x, y, w, h);
    }

    private native void resizeTarget(Component c, int w, int h);

    // 7 is the native colour role used for the background
    void setBG(int rgb) {
        setColor(7, rgb);
    }

    public void setBackground(Color c) {
        // A null colour is ignored, leaving the widget's current colour in place.
        if (c != null)
            setBG(c.getRGB());
    }

    public void setBounds(int x, int y, int width, int height)  {
        // While nativeCall is set, the widget already has the bounds the callback is applying, so
        // no geometry is sent back.
        if(!nativeCall)
            setGeometry(x, y, width, height, false);
    }

    final native void setColor(int role, int rgb);

    public native void setCursor(Cursor cursor);

    public native void setEnabled(boolean b);

    native void setFG(int rgb);

    public void setFont(Font f) {
        // Splits the Font into name, point size and bold and italic flags for the native call. A
        // null font is ignored.
        if (f != null)
            setFont(f.getName(), f.getSize(), f.isBold(), f.isItalic());
    }

    private native void setFont(String name, int size, boolean bold, boolean italic);

    public void setForeground(Color c) {
        if (c != null)
            setFG(c.getRGB());
    }

    native void setGeometry(int x, int y, int width, int height, boolean useStdSize);

    public void setVisible(boolean visible) {
        nativeSetVisible(visible);
        // The Component's current cursor is applied again on each show, so a cursor set while the
        // widget was hidden takes effect.
        if (visible && (target instanceof Component))
            setCursor(((Component)target).getCursor());
    }

    public void show() {
        setVisible(true);
    }

    private native boolean stackUnder(ComponentPeer p);

    // JDK 17's members, routed to the existing ones; the rest answer unsupported
    public void setBounds(int x, int y, int width, int height, int op) {
        setBounds(x, y, width, height);
    }
    /**
     * Reuses the native stacking that initWidget uses; the boolean result is dropped.
     */
    public void setZOrder(ComponentPeer above) {
        stackUnder(above);
    }
    public void updateCursorImmediately() {
        setCursor(((Component)target).getCursor());
    }
    /**
     * Issues the native focus request and reports true whatever happens. The lightweight child,
     * the temporary flag, the time and the cause are not used.
     */
    public boolean requestFocus(Component lightweightChild, boolean temporary,
            boolean focusedWindowChangeAllowed, long time, FocusEvent.Cause cause) {
        requestFocus();
        return true;
    }
    /**
     * Focusability is whatever the native widget reports for focus traversal.
     */
    public boolean isFocusable() { return isFocusTraversable(); }
    public boolean isObscured() { return false; }
    public boolean canDetermineObscurity() { return false; }
    public void coalescePaintEvent(PaintEvent e) { }
    public java.awt.image.VolatileImage createVolatileImage(int width, int height) { return null; }
    public java.awt.GraphicsConfiguration getGraphicsConfiguration() { return null; }
    public boolean handlesWheelScrolling() { return false; }
    public void createBuffers(int n, java.awt.BufferCapabilities caps) { }
    public Image getBackBuffer() { return null; }
    public void flip(int x1, int y1, int x2, int y2, java.awt.BufferCapabilities.FlipContents f) { }
    public void destroyBuffers() { }
    public void reparent(java.awt.peer.ContainerPeer p) { }
    public boolean isReparentSupported() { return false; }
    public void layout() { }
    public void applyShape(sun.java2d.pipe.Region shape) { }
    public boolean updateGraphicsData(java.awt.GraphicsConfiguration gc) { return false; }
}
