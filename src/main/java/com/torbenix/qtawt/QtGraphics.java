/*
 * Implements Graphics by sending each drawing call to a native painter, which every copy made with
 * the protected constructor shares through one QtGraphicsMaster. Each instance keeps its own
 * colour, XOR colour, font, clip and translation. Before each native draw, getQJavaPainter makes
 * the master activate this instance and push whichever of its settings differ from the master's
 * cache. Setters change the local state and then ask the master to push it, which takes effect
 * only while this instance is the master's last one. Otherwise the change is applied at the next
 * activation. Every native call runs while holding the toolkit lock. Subclasses supply the
 * background colour used by clearRect.
 */
package com.torbenix.qtawt;

import com.torbenix.qtawt.image.QtImage;
import com.torbenix.qtawt.image.QtOnScreenImage;

import java.awt.AWTError;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 * The mechanism for handling state changes in the underlying Graphics object is this:
 * Each object has a reference to a graphics master, which holds the real painter.
 * Each QtGraphics object has a reference to the master.
 * Each QtGraphics holds it's own state.
 * In front of each main method there is a check, and changes of state are propagated to the master.
 */
public abstract class QtGraphics extends Graphics {

    private static int nextId = 0;
    private int id;

    Toolkit toolkit;					// Used as the lock around native painting calls.

    /**
     * A copy shares the master, and so the native painter, with g. The clip rectangle is
     * duplicated, so clip changes on one copy do not alter the other. A clip that is not a
     * Rectangle throws AWTError.
     */
    protected QtGraphics(QtGraphics g) {
        toolkit = g.toolkit;
        master = g.master;
        foreground = g.foreground;
        clearRectBackground = g.clearRectBackground;
        xorColor = g.xorColor;
        font = g.font;

        if (g.clipShape == null) {
            clipShape = null;
        } else {
            if (g.clipShape instanceof Rectangle) {
                clipShape = new Rectangle((Rectangle) g.clipShape);
            } else {
                throw new AWTError("Nonrectangular clipshapes not supported");
            }
        }

        xxform = g.xxform;
        yxform = g.yxform;
    }

    /**
     * The constructor. A new master is created for the given native painter.
     * @param toolkit
     * @param painter
     */
    public QtGraphics(Toolkit toolkit, int painter) {
        // A fresh instance starts with a black foreground, no XOR colour, no background, no font,
        // no clip and zero translation.
        this.toolkit = toolkit;
        master = new QtGraphicsMaster(painter);
    }

    public void clearRect(int x, int y, int width, int height) {
        // The background RGB is passed with each call, because the master's colour state holds
        // only the foreground and XOR values.
        int rgb = getBackgroundRGB();
        synchronized (toolkit) {
            clearRect(getQJavaPainter(), x, y, width, height, rgb);
        }
    }

    private native void clearRect(int painter, int x, int y, int width, int height, int rgb);

    public void clipRect(int x, int y, int width, int height) {
        // intersection with old clip
        Rectangle r = new Rectangle(x, y, width, height);
        Shape clip = getClip();
        if (clip != null) {
            // For example, an old clip of (0,0,100,100) and a request of (50,50,100,100) give a
            // clip of (50,50,50,50). With no old clip, the request is used as it is.
            r = clip.getBounds().intersection(r);
        }
        setClip(r);
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        synchronized (toolkit) {
            // The translation is added to x and y here, and dx and dy are passed on unchanged as
            // offsets.
            copyArea(getQJavaPainter(), x + xxform, y + yxform, width, height, dx, dy);
        }
    }

    private native void copyArea(int painter, int x, int y, int width, int height, int dx, int dy);

    public synchronized void dispose() {
        // Only the reference is dropped. The master's finalizer releases the native painter once
        // it is collected. After this, getQJavaPainter returns 0.
        master = null;
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        synchronized (toolkit) {
            // The CLOSE mode draws the outline. fillArc uses the same native call with FILL.
            drawArc(getQJavaPainter(), QtGraphics.CLOSE, x, y, width, height, startAngle, arcAngle);
        }
    }

    private native void drawArc(int painter, int mode, int x, int y, int width, int height, int startAngle, int arcAngle);

    public void drawBytes(byte[] data, int offset, int length, int x, int y) {
        // @todo: optimize
        drawString(new String(data, offset, length), x, y);
    }

    public void drawChars(char[] data, int offset, int length, int x, int y) {
        // @todo: optimize
        drawString(new String(data, offset, length), x, y);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        // A null image draws nothing and reports completion. Any other image must be a QtImage, or
        // the cast fails.
        if (img == null) {
            return true;
        }

        final QtImage qtimg = (QtImage) img;
        // The result is the readiness taken before drawing. A partly loaded image is still drawn.
        boolean finished = qtimg.isReady(ImageObserver.FRAMEBITS | ImageObserver.ALLBITS);

		if (!finished) {
			// Only on-screen images get the observer registered. Other images that are not ready
			// are drawn without one.
			if (qtimg instanceof QtOnScreenImage) {
				qtimg.addObserver(observer, true);
			}
		}

        // The second corner is outside: dx1 = 0, dx2 = 10 gives a width of 10.
        int dstHeight = dy2 - dy1;
        int dstWidth = dx2 - dx1;
        int srcHeight = sy2 - sy1;
        int srcWidth = sx2 - sx1;

        synchronized (toolkit) {
            // Because of short-circuiting, qPixmap is read only when the sizes match. A value of 0
            // falls back to the scaled path.
            long qPixmap;
            // Unscaled copies are drawn directly from the source pixmap.
            if (dstWidth == srcWidth && dstHeight == srcHeight && (qPixmap = qtimg.getQPixmapFast()) != 0) {
                // rgbValue gives -1 for a null bgcolor.
                drawPixmapPartial(getQJavaPainter(), qPixmap, dx1, dy1, sx1, sy1, srcWidth, srcHeight, rgbValue(bgcolor));
            } else {
                // The source rectangle is scaled to the destination size into a pixmap, which is
                // then drawn at (dx1, dy1).
                final long pixmap = qtimg.getQPixmap(sx1, sy1, srcWidth, srcHeight, dstWidth, dstHeight);
                drawPixmapImage(getQJavaPainter(), pixmap, dx1, dy1, rgbValue(bgcolor));
            }
        }

        return finished;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        if (img == null) return true;

        final QtImage qtimg = (QtImage) img;
        boolean finished = qtimg.isReady(ImageObserver.FRAMEBITS | ImageObserver.ALLBITS);

		if (!finished) {
			if (qtimg instanceof QtOnScreenImage) {
				qtimg.addObserver(observer, true);
			}
		}

        synchronized (toolkit) {
            // The width and height go to getQPixmap unchanged. The unsized overloads below pass -1
            // for both.
            final long pixmap = qtimg.getQPixmap(width, height);
            drawPixmapImage(getQJavaPainter(), pixmap, x, y, rgbValue(bgcolor));
        }

        return finished;
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return drawImage(img, x, y, width, height, null, observer);
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return drawImage(img, x, y, -1, -1, bgcolor, observer);
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return drawImage(img, x, y, -1, -1, null, observer);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        synchronized (toolkit) {
            drawLine(getQJavaPainter(), x1, y1, x2, y2);
        }
    }

    private native void drawLine(int painter, int x1, int y1, int x2, int y2);

    public void drawOval(int x, int y, int width, int height) {
        synchronized (toolkit) {
            drawOval(getQJavaPainter(), QtGraphics.CLOSE, x, y, width, height);
        }
    }

    private native void drawOval(int painter, int mode, int x, int y, int width, int height);

    private native void drawPixmapImage(int painter, long pixmap, int x, int y, int rgb);

    private native void drawPixmapPartial(int painter, long pixmap, int x, int y, int originX, int originY, int w, int h, int rgb);

    public void drawPolygon(int xPoints[], int yPoints[], int nPoints) {
        synchronized (toolkit) {
            // A polygon uses the polyline call in CLOSE mode, so the last point joins the first.
            // drawPolyline passes OPEN and fillPolygon passes FILL.
            drawPolyline(getQJavaPainter(), QtGraphics.CLOSE, xPoints, yPoints, nPoints);
        }
    }

    private native void drawPolyline(int painter, int mode, int xPoints[], int yPoints[], int nPoints);

    public void drawPolyline(int xPoints[], int yPoints[], int nPoints) {
        synchronized (toolkit) {
            drawPolyline(getQJavaPainter(), QtGraphics.OPEN, xPoints, yPoints, nPoints);
        }
    }

    public void drawRect(int x, int y, int width, int height) {
        synchronized (toolkit) {
            drawRect(getQJavaPainter(), QtGraphics.CLOSE, x, y, width, height);
        }
    }

    private native void drawRect(int painter, int mode, int x, int y, int width, int height);

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        synchronized (toolkit) {
            drawRoundRect(getQJavaPainter(), QtGraphics.CLOSE, x, y, width, height, arcWidth, arcHeight);
        }
    }

    private native void drawRoundRect(int painter, int mode, int x, int y, int width, int height, int arcWidth, int arcHeight);

    private native void drawString(int painter, String text, int x, int y);

    public void drawString(String text, float x, float y) {
        // The casts truncate toward zero, so 10.9 becomes 10 and -0.5 becomes 0.
        drawString(text, (int) x, (int) y);
    }

    public void drawString(java.text.AttributedCharacterIterator it, int x, int y) {
        // Only the characters from first() up to DONE are kept. All attributes are dropped.
        StringBuffer text = new StringBuffer();
        for (char c = it.first(); c != java.text.CharacterIterator.DONE; c = it.next())
            text.append(c);
        drawString(text.toString(), x, y);
    }

    public void drawString(String text, int x, int y) {
        synchronized (toolkit) {
            drawString(getQJavaPainter(), text, x, y);
        }
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        synchronized (toolkit) {
            drawArc(getQJavaPainter(), QtGraphics.FILL, x, y, width, height, startAngle, arcAngle);
        }
    }

    public void fillOval(int x, int y, int width, int height) {
        synchronized (toolkit) {
            drawOval(getQJavaPainter(), QtGraphics.FILL, x, y, width, height);
        }
    }

    public void fillPolygon(int xPoints[], int yPoints[], int nPoints) {
        synchronized (toolkit) {
            drawPolyline(getQJavaPainter(), QtGraphics.FILL, xPoints, yPoints, nPoints);
        }
    }

    public void fillRect(int x, int y, int width, int height) {
        synchronized (toolkit) {
            drawRect(getQJavaPainter(), QtGraphics.FILL, x, y, width, height);
        }
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        synchronized (toolkit) {
            drawRoundRect(getQJavaPainter(), QtGraphics.FILL, x, y, width, height, arcWidth, arcHeight);
        }
    }

    public void finalize() {
        // Finalization only drops the master reference.
        dispose();
    }

    public Color getBackground() {
        // This is null until setBackground is called.
        return clearRectBackground;
    }

    protected abstract int getBackgroundRGB();

    public Shape getClip() {
		if (clipShape == null) {
            return null;
        }
		// The clip is stored in translated coordinates, so the translation is taken off here.
		// After translate(10,20), setClip(0,0,50,50) stores (10,20,50,50), and this returns
		// (0,0,50,50) as a new Rectangle.
		Rectangle r = new Rectangle((Rectangle)clipShape);
		r.translate(-xxform, -yxform);
        return r;
    }

    public Rectangle getClipBounds() {
        Shape shape = getClip();
        if (shape != null) {
            return shape.getBounds();
        }

        return null;
    }

    public Rectangle getClipRect() {
        return getClipBounds();
    }

    public Color getColor() {
        return foreground;
    }

    // font
    public Font getFont() {
        return font;
    }

    public FontMetrics getFontMetrics() {
        return getFontMetrics(font);
    }

    public FontMetrics getFontMetrics(Font f) {
        // A new metrics object is made on each call, even when the font is null.
        return new QtFontMetrics(f);
    }

    int getForegroundRGB() {
        // The master reads this value when deciding whether the native colour mode has changed.
        return rgbValue(foreground);

    }

    /**
     * Calling this call will result in the underlying QPainter getting the real color mode.
     */
    private int getQJavaPainter() {
        // The field is read once into a local, so a concurrent dispose cannot null it between the
        // check and its use. Activation throws IllegalComponentStateException once the native
        // painter is 0.
        QtGraphicsMaster master = this.master;
        if (master == null) {
            return 0;
        }

        if (master.last != this) {
            master.setCurrentGraphics(this);

        }
        return master.qpainter;
    }

    int getXorRGB() {
        return rgbValue(xorColor);
    }

    public void paint(int paintState) {
        // A paintState of 0 is skipped, and any other value is passed through unchanged.
        if (paintState == 0) return;

        synchronized (toolkit) {
            paint(getQJavaPainter(), paintState);
        }
    }

    private native void paint(int painter, int paintState);

    /**
     * This should be called when the widget is reconstructed on windowing system level and the
     * painter object has been destroyed (when the widget is hidden, for instance)
     */
    private void refreshNativePainter() {
        // Pushes the master's cached font, colour, clip and translation to the native painter
        // again, without checking whether they changed.
        master.refreshNativePainter();
    }

    private static int rgbValue(Color c) {
        if (c == null) return -1;
        // Alpha is masked off, so Color(255,0,0,128) gives 0xff0000. The null case gives -1, which
        // no masked value can equal; the master treats -1 as no XOR.
        return c.getRGB() & 0xffffff;

    }

    public void setBackground(Color color) {
        // The master's colour check compares only the XOR and foreground values, so a background
        // change alone sends nothing to the native painter.
        clearRectBackground = color;
        synchronized (toolkit) {
            master.painterSetColor(this);
        }
    }

    public void setClip(int x, int y, int width, int height) {
        setClip(new Rectangle(x, y, width, height));
    }

    public void setClip(Shape clip) {
        // A non-Rectangle clip fails on the cast. The stored rectangle is shifted by the
        // translation, the inverse of getClip. A null clip removes the clip.
        Rectangle r = clip == null ? null : new Rectangle((Rectangle)clip);
        if (r != null) r.translate(xxform, yxform);
        clipShape = r;

        synchronized (toolkit) {
            master.painterSetClip(this);
        }
    }

    public void setColor(Color c) {
        // A null colour keeps the current foreground, but the push still runs.
        if (c != null) {
            foreground = c;
        }
        synchronized (toolkit) {
            master.painterSetColor(this);
        }
    }

    public void setFont(Font font) {
        // A null font, or one equal to the current font, changes nothing and sends nothing.
        if (font != null && !font.equals(this.font)) {
            this.font = font;
            synchronized (toolkit) {
                master.painterSetFont(this);
            }
        }
    }

    public void setPaintMode() {
        // With a null XOR colour, rgbValue gives -1, which the master treats as paint mode.
        xorColor = null;
        synchronized (toolkit) {
            master.painterSetColor(this);
        }
    }

    public void setXORMode(Color c) {
        if (c == null) {
            // A null XOR colour falls back to the current foreground.
            c = foreground;
        }

        xorColor = c;
        synchronized (toolkit) {
            master.painterSetColor(this);
        }
    }

    public void translate(int x, int y) {
        // Translations accumulate, so translate(5,5) twice gives an offset of (10,10).
        xxform += x;
        yxform += y;
        synchronized (toolkit) {
            master.painterSetTransformation(this);
            // XXX optimization potential, we do not need to change the clip, just fix the rects...
            master.painterSetClip(this);
        }
    }

    /**
     * These are the native drawing modes: OPEN draws an unclosed outline, CLOSE a closed outline,
     * and FILL a filled shape.
     */
    private static final int OPEN = 0;

    private static final int CLOSE = 1;

    private static final int FILL = 2;

    /**
     * These fields are package-private so that the master can read this instance's state directly
     * when activating it.
     */
    Color foreground = Color.black;
    Color clearRectBackground = null;
    Color xorColor = null;
    Font font;
    Shape clipShape;
    /**
     * This is shared by every copy made from the same original, and is null after dispose.
     */
    private QtGraphicsMaster master;


    /**
     * These cannot be used as a base for the transformations, as we cannot know where the clip has been
     * set. However, they can be subtracted from the Shapes created in getClip() and subtracted to the
     * appropriate cooordinates in setClip.
     */
    int xxform = 0;
    int yxform = 0;

}
