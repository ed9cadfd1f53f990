package com.torbenix.qtawt;

import java.awt.Font;
import java.awt.IllegalComponentStateException;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * We keep the "state" of the graphics object in this object. Each QtGraphics
 * holds a kind of mirror-state that corresponds, and the methods in the Graphics
 * work against that instead.
 */
final class QtGraphicsMaster {

    /**
     * Zero after finalize; setCurrentGraphics rejects a zero painter.
     */
    int qpainter;				// The pointer to the underlying painter

    private Font font = null;           	// The currently active font
    /**
     * rgbValue never yields -1 for a real colour, so it cannot clash with one.
     */
    private int xorRGB = -1;               	// -1 is considered "no xor"
    private int fgRGB = 0;                 	// the current foreground
    private Shape clipShape = null;     	// the clip set by the user
    private int xxform = 0;             	// translation x
    private int yxform = 0;                 // translation y

    QtGraphics last; 						// the Graphics that is currently activated

    QtGraphicsMaster(int qpainter) {
        this.qpainter = qpainter;
    }

    private native void addComplexClipBezierNative(int painter, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4);

    private native void addComplexClipPointNative(int painter, int x, int y);

	private native void dispose(int qpainter);

    private native void dontClipNative(int painter);

    private native void endComplexClipNative(int painter);

    protected void finalize() {
        // The painter is zeroed after release so that later activation fails instead of reaching a
        // released painter.
        dispose(qpainter);

        qpainter = 0;
    }

    /**
     * Will only update if the last active Graphics is the one passed to this method
     */
    void painterSetClip(QtGraphics g) {
		// Changes from an inactive Graphics are ignored here and applied when setCurrentGraphics
		// activates it.
		if (last != g) {
			return;
		}

        if (g.clipShape == null) {
			if (clipShape != null) {
				setShape(null);				// remove clip if any
				clipShape = null;
			}
        } else {
            final Rectangle r = (Rectangle) g.clipShape;

            if (clipShape != null) {
                Rectangle l = (Rectangle) clipShape;
                // If the shapes are identical we do not update.
                if (r.x == l.x && r.y == l.y && r.width == l.width && r.height == l.height) {
                    return;
                }
            }

            // Cached as a copy so later changes to the Graphics' rectangle cannot alter what the
            // master believes is set.
            Rectangle cl = new Rectangle(r);
            // set a copy of the rect.
            setShape(cl);
            clipShape = cl;
        }
    }

    void painterSetColor(QtGraphics g) {
		if (last != g) {
			return;
		}

        // Skips the native call when neither colour changed.
        if (g.getXorRGB() == xorRGB && g.getForegroundRGB() == fgRGB) {
            return;
        }

        xorRGB = g.getXorRGB();
        fgRGB = g.getForegroundRGB();

        setColorMode(qpainter, xorRGB, fgRGB);
    }

	void painterSetFont(QtGraphics g) {
		if (last != g) {
			return;
		}

		Font f = g.font;
		// A null font uses the toolkit default. The cached font becomes null, so the next non-null
		// font is always sent.
		if (f == null) {					// Remove the font in the native painter - use default instead
			if (font == null) {
				return;
			}
			font = null;
			f = ((QtToolkit)g.toolkit).getDefaultFont();
		} else {
			if (font != null && font.equals(f)) {
				return;
			}
			font = f;
		}
		setFont(qpainter, f.getName(), f.getSize(), f.isBold(), f.isItalic());
	}

    void painterSetTransformation(QtGraphics g) {
		if (last != g) {
			return;
		}

        if (g.xxform == xxform && g.yxform == yxform) {
            return;
        }

        xxform = g.xxform;
        yxform = g.yxform;
        translate(qpainter, xxform, yxform);
    }

    /**
     * This method refreshes the clip and does not check if it is the same.
     */
    private void refreshNativeClip(Shape shape) {
        setShape(shape);
    }

    private void refreshNativeColor(int newXor, int newFg) {
        setColorMode(qpainter, newXor, newFg);
    }

    private void refreshNativeFont(Font f) {
        if (f != null) {
            setFont(qpainter, f.getName(), f.getSize(), f.isBold(), f.isItalic());
        }
    }

    /**
     * Sends font, colour, clip and translation in that order, skipping none, even if unchanged.
     */
    void refreshNativePainter() {
        refreshNativeFont(font);
        refreshNativeColor(xorRGB, fgRGB);
        refreshNativeClip(clipShape);
        refreshNativeTransform(xxform, yxform);
    }

    private void refreshNativeTransform(int x, int y) {
        translate(qpainter, x, y);
    }

    private native void setClipNative(int painter, int x, int y, int width, int height);

    private native void setColorMode(int painter, int xormode, int rgb);

    /**
     * Set the "current" Graphics object, and activate its state. This should only be invoked if
     * we are using a new QtGraphics. This method is used in the case where another Graphics has been active,
     * and some state has been changed. Every front method in QtGraphics should therefore first look if
     * current and last are identical.
     */
    void setCurrentGraphics(final QtGraphics g) {
        if (qpainter == 0){
			throw new IllegalComponentStateException("Painter is dead");
		}
        // Must be set before the painterSet calls, since each returns early unless g is last.
        last = g;

        painterSetFont(g);
        painterSetColor(g);
        painterSetClip(g);
        painterSetTransformation(g);
    }

    private native void setFont(int painter, String name, int size, boolean bold, boolean italic);

    void setShape(Shape r) {
        // A null shape removes clipping; shapes other than Rectangle are ignored.
        if (r == null) {
            dontClipNative(qpainter);
        } else if (r instanceof Rectangle) {
            final Rectangle rect = (Rectangle) r;
            setClipNative(qpainter, rect.x, rect.y, rect.width, rect.height);
        }
	}

    private native void startComplexClipNative(int painter);

    private native void translate(int painter, int x, int y);

}
