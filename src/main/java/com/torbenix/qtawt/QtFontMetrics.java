/*
 * FontMetrics whose measurements come from a native font that the constructor sets up from the
 * Font's name, size, bold and italic. A char range is measured by first turning it into a String.
 */
package com.torbenix.qtawt;

import java.awt.Font;
import java.awt.FontMetrics;

public class QtFontMetrics extends FontMetrics {

    Font font;
    long qFontMetrics;
    
    public QtFontMetrics(Font font) {
        super(font);
        setFont(font.getName(), font.getSize(), font.isBold(), font.isItalic());
    }

    public native int charWidth(char c);

    native int charsWidth(String s);

    public int charsWidth(char[] data, int off, int len) {
        return charsWidth(new String(data, off, len));
    }

    public native int getAscent();

    public native int getDescent();

    public native int getLeading();

    public native int getMaxAdvance();

    native void setFont(String name, int size, boolean bold, boolean italic);
}
