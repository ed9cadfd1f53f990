/*
 * Shows real AWT widgets through the Qt toolkit, drives them with xdotool clicks, drags and keys,
 * and then checks the events they report and the state they are left in. Each test builds its
 * widgets, calls show to put them in a 400x300 frame, acts on them and records events as strings
 * in seen. The After method disposes the frame. Events arrive on other threads, so seen is a
 * CopyOnWriteArrayList and counts are checked through waitFor.
 */
package com.torbenix.qtawt;

import static com.torbenix.qtawt.QtTestSupport.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;

public class WidgetTest {
    static {
        start();
    }

    /**
     * Set by show and disposed after each test.
     */
    private Frame frame;
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Records "<item> <stateChange>", where the state change is ItemEvent.SELECTED (1) or
     * DESELECTED (2). For a List the item is the row index, which gives strings such as "5 1".
     */
    private final ItemListener items = e -> seen.add(e.getItem() + " " + e.getStateChange());

    /**
     * The frame sits at screen (100, 100). The closing idle lets Qt map the window and the event
     * thread lay it out before a test reads sizes or screen locations.
     */
    private void show(LayoutManager layout, Component... children) throws Exception {
        frame = new Frame("Widgets");
        frame.setLayout(layout);
        for (Component c : children) frame.add(c);
        frame.setBounds(100, 100, 400, 300);
        frame.setVisible(true);
        idle();
    }

    @After
    public void dispose() throws Exception {
        frame.dispose();
        idle();
    }

    private static void drag(Component c, int x, int y, int toY) throws Exception {
        Point p = c.getLocationOnScreen();
        // Button 1 is pressed at (x, y) and released at (x, toY). --sync makes each move wait
        // until the pointer has arrived, so the press and the release land where asked.
        run("xdotool", "mousemove", "--sync", "" + (p.x + x), "" + (p.y + y), "mousedown", "1");
        run("xdotool", "mousemove", "--sync", "" + (p.x + x), "" + (p.y + toY), "mouseup", "1");
        idle();
    }

    @Test
    public void checkboxTogglesAndRadioButtonsFollowTheirGroup() throws Exception {
        CheckboxGroup g = new CheckboxGroup(), other = new CheckboxGroup();
        Checkbox check = new Checkbox("Check"), a = new Checkbox("A", g, false), b = new Checkbox("B", g, false);
        Checkbox x = new Checkbox("X", other, true);
        for (Checkbox c : new Checkbox[] {check, a, b, x}) c.addItemListener(items);
        show(new FlowLayout(), check, a, b, x);
        click(check);
        click(a);
        click(b);
        click(a);
        // check has no group, so a click toggles it on. a and b share g, so clicking b turns a
        // off, and clicking a turns b off, without any DESELECTED event. That gives four SELECTED
        // events, and x, alone in its group, stays on.
        assertTrue(waitFor(() -> seen.size() == 4));
        assertEquals("[Check 1, A 1, B 1, A 1]", seen.toString());
        assertTrue(check.getState() && a.getState() && !b.getState() && x.getState());
        check.setCheckboxGroup(g);  // now a radio button: a second click leaves it on
        click(check);
        // The second click, 8 pixels from the left edge, hits the indicator. It must neither turn
        // check off nor add an event, so idle runs again after the fifth event before the list is
        // compared.
        click(check, 8, check.getHeight() / 2, 1);
        assertTrue(waitFor(() -> seen.size() == 5));
        idle();
        assertEquals("[Check 1, A 1, B 1, A 1, Check 1]", seen.toString());
        assertTrue(check.getState() && !a.getState() && x.getState());
    }

    @Test
    public void choicePickReportsTheItem() throws Exception {
        Choice ch = new Choice();
        for (String s : new String[] {"red", "green", "blue"}) ch.add(s);
        ch.addItemListener(items);
        show(new FlowLayout(), ch);
        Dimension size = ch.getSize();
        ch.add("a much longer colour");
        idle();
        // A shown Choice keeps the size its layout gave it even after a longer item is added; only
        // its preferred size grows.
        assertEquals("AWT's size, not the items'", size, ch.getSize());
        assertTrue(ch.getPreferredSize().width > size.width);
        // After these three calls the items are green, black and blue, with black selected. Down
        // then Return picks blue at index 2.
        ch.remove("red");
        ch.insert("black", 1);
        ch.select("black");
        click(ch);
        key("key", "Down");
        key("key", "Return");
        assertTrue(waitFor(() -> seen.size() == 1));
        assertEquals("[blue 1]", seen.toString());
        assertEquals(2, ch.getSelectedIndex());
    }

    @Test
    public void choiceRemoveAllLeavesNoItem() throws Exception {
        Choice ch = new Choice();
        for (String s : new String[] {"a", "b", "c", "d"}) ch.add(s);
        ch.addItemListener(items);
        show(new FlowLayout(), ch);
        // removeAll on a shown Choice must leave no old items behind, so the popup holds only
        // "only", and the pick reports it.
        ch.removeAll();
        ch.add("only");
        click(ch);
        key("key", "Down");
        key("key", "Return");
        assertTrue(waitFor(() -> seen.size() == 1));
        assertEquals("[only 1]", seen.toString());
    }

    private static void clickRow(java.awt.List l, int row) throws Exception {
        // Clicks the vertical middle of visible row `row`, taking the height as split evenly over
        // getRows() rows. With height 80 and 4 rows, row 2 gives y = 80 * 5 / 8 = 50.
        click(l, 10, l.getHeight() * (2 * row + 1) / (2 * l.getRows()), 1);
    }

    @Test
    public void listSelectsScrollsAndReportsDoubleClick() throws Exception {
        java.awt.List l = new java.awt.List(4);
        for (String s : new String[] {"a", "b", "c", "d", "e", "f", "g"}) l.add(s);
        l.addItemListener(items);
        l.addActionListener(e -> seen.add("action " + e.getActionCommand()));
        show(new FlowLayout(), l);
        clickRow(l, 2);
        assertTrue(waitFor(() -> seen.size() == 1));
        assertEquals(2, l.getSelectedIndex());
        // Removing a leaves b to g at indices 0 to 5. makeVisible(5) scrolls so that indices 2 to
        // 5 show, which puts g in visible row 3. The click selects it, and the double click then
        // reports g's action.
        l.remove(0);
        l.makeVisible(5);
        idle();
        clickRow(l, 3);
        run("xdotool", "click", "--repeat", "2", "--delay", "80", "1");
        assertTrue(waitFor(() -> seen.contains("action g")));
        // The first event is still the earlier click on c at index 2.
        assertEquals("2 1", seen.get(0));
        assertTrue(seen.contains("5 1"));
        assertEquals(5, l.getSelectedIndex());
        l.removeAll();
        assertEquals(0, l.getSelectedIndexes().length);
    }

    @Test
    public void multipleModeListReportsEachSelectionAndDeselection() throws Exception {
        java.awt.List l = new java.awt.List(4, true);
        for (String s : new String[] {"a", "b", "c", "d"}) l.add(s);
        l.addItemListener(items);
        show(new FlowLayout(), l);
        clickRow(l, 1);
        clickRow(l, 3);
        clickRow(l, 1);
        assertTrue(waitFor(() -> seen.size() == 3));
        // In multiple mode each click toggles its row, so the third click deselects row 1 (state
        // 2) and leaves only index 3 selected.
        assertEquals("[1 1, 3 1, 1 2]", seen.toString());
        assertArrayEquals(new int[] {3}, l.getSelectedIndexes());
    }

    /**
     * Records the adjustment type constant and the new value.
     */
    private final AdjustmentListener adjustments = e -> seen.add(e.getAdjustmentType() + " " + e.getValue());

    @Test
    public void scrollbarArrowStepsTheValue() throws Exception {
        Scrollbar sb = new Scrollbar(Scrollbar.VERTICAL, 0, 10, 0, 100);
        sb.addAdjustmentListener(adjustments);
        show(new BorderLayout(), sb);
        // Four pixels above the bottom edge is the down arrow; one unit increment moves the value
        // from 0 to 1.
        click(sb, sb.getWidth() / 2, sb.getHeight() - 4, 1);
        assertTrue(waitFor(() -> seen.size() == 1));
        assertEquals("[" + AdjustmentEvent.UNIT_INCREMENT + " 1]", seen.toString());
        assertEquals(1, sb.getValue());
    }

    @Test
    public void scrollbarDragTracksAndTrackClickPagesByTheBlockIncrement() throws Exception {
        Scrollbar sb = new Scrollbar(Scrollbar.VERTICAL, 0, 10, 0, 100);
        sb.setBlockIncrement(7);
        sb.addAdjustmentListener(adjustments);
        show(new BorderLayout(), sb);
        // The preferred width is taken as the length of an arrow button. The drag grabs the thumb
        // 3 pixels below the top arrow, where it sits at value 0, and pulls it 60 pixels down.
        int w = sb.getWidth(), arrow = sb.getPreferredSize().width;
        drag(sb, w / 2, arrow + 3, arrow + 63);
        assertTrue(waitFor(() -> !seen.isEmpty()));
        int value = sb.getValue();
        assertTrue(value > 10);
        // A drag reports TRACK events, and the last one carries the final value.
        assertEquals(AdjustmentEvent.TRACK + " " + value, seen.get(seen.size() - 1));
        seen.clear();
        // Just above the bottom arrow, below the thumb, lies the track. A click there pages by the
        // block increment, 7, from the value the drag left.
        click(sb, w / 2, sb.getHeight() - arrow - 4, 1);
        assertTrue(waitFor(() -> seen.size() == 1));
        assertEquals("[" + AdjustmentEvent.BLOCK_INCREMENT + " " + (value + 7) + "]", seen.toString());
    }

    @Test
    public void scrollPaneScrollsItsChild() throws Exception {
        ScrollPane sp = new ScrollPane(), empty = new ScrollPane();
        Canvas big = new Canvas();
        big.setPreferredSize(new Dimension(800, 600));
        sp.add(big);
        show(new GridLayout(1, 2), sp, empty);
        Insets in = sp.getInsets();
        // The 800x600 child overflows its half-frame cell, so both bars show, on the right and
        // bottom insets. The right inset exceeds the left by the vertical bar's width.
        assertTrue(in.right > in.left && in.bottom > in.top);
        assertEquals(sp.getVScrollbarWidth(), in.right - in.left);
        Point at = sp.getLocationOnScreen();
        // This targets the middle of the vertical bar, 4 pixels above the horizontal bar, which is
        // its down arrow. Here a step of 10 is expected, against the step of 1 checked for the
        // pane filled after showing.
        click(sp, sp.getWidth() - in.right / 2 - 1, sp.getHeight() - in.bottom - 4, 1);
        assertTrue(waitFor(() -> sp.getScrollPosition().y == 10));
        // The child's top is the pane's top plus the top inset, minus the scroll position.
        assertEquals(at.y + in.top - 10, big.getLocationOnScreen().y);
        sp.setScrollPosition(30, 40);
        idle();
        assertEquals(new Point(at.x + in.left - 30, at.y + in.top - 40), big.getLocationOnScreen());
        // a child added to a shown pane keeps its size, and the arrows scroll by AWT's increment (1)
        Canvas later = new Canvas();
        later.setSize(300, 400);
        empty.add(later);
        empty.validate();
        idle();
        assertEquals(new Dimension(300, 400), later.getSize());
        // This reuses sp's insets, which takes empty to show the same bars once its 300x400 child
        // overflows the cell.
        click(empty, empty.getWidth() - in.right / 2 - 1, empty.getHeight() - in.bottom - 4, 1);
        assertTrue(waitFor(() -> empty.getScrollPosition().y == 1));
    }

    @Test
    public void textFieldTakesTypingCaretSelectionAndEnter() throws Exception {
        TextField tf = new TextField(20), fixed = new TextField("fixed", 10);
        fixed.setEditable(false);
        tf.addTextListener(e -> seen.add("text"));
        tf.addActionListener(e -> seen.add("action " + e.getActionCommand()));
        show(new FlowLayout(), tf, fixed);
        // The field with 20 columns must come out wider than the one with 10.
        assertTrue(tf.getWidth() > fixed.getWidth());
        click(tf);
        type("hello");
        assertEquals("hello", tf.getText());
        assertTrue(seen.contains("text"));
        tf.setCaretPosition(2);
        assertEquals(2, tf.getCaretPosition());
        // Caret at 2 in "hello": typing X gives "heXllo". select(1, 3) then selects "eX", and
        // typing Y replaces it, giving "hYllo".
        type("X");
        tf.select(1, 3);
        assertEquals("eX", tf.getSelectedText());
        type("Y");
        assertEquals("hYllo", tf.getText());
        key("key", "Return");
        assertTrue(waitFor(() -> seen.contains("action hYllo")));
        // Typing into the read-only field must leave its text as it was.
        click(fixed);
        type("z");
        assertEquals("fixed", fixed.getText());
    }

    @Test
    public void echoCharHidesTheTextAndNoneShowsIt() throws Exception {
        TextField secret = new TextField("abc", 8), stars = new TextField("***", 8);
        secret.setEchoChar('*');
        Button focus = new Button("focus");
        show(new FlowLayout(), focus, secret, stars);
        // Focus goes to the button, so neither field draws a caret that would make the captures
        // differ.
        focus.requestFocus();
        idle();
        // "abc" echoed as '*' must look the same as the literal "***". After '\0' the real text
        // shows, while getText returns "abc" throughout.
        assertTrue(same(capture(secret), capture(stars)));
        secret.setEchoChar('\0');
        idle();
        assertFalse(same(capture(secret), capture(stars)));
        assertEquals("abc", secret.getText());
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        // Compares pixel by pixel, skipping a 3-pixel border. Both fields have 8 columns, so the
        // captures are taken to be the same size.
        for (int y = 3; y < a.getHeight() - 3; y++)  // inside the frame
            for (int x = 3; x < a.getWidth() - 3; x++)
                if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
        return true;
    }

    @Test
    public void textComponentsWithoutRowsOrColumnsGetQtsSizesInATightLayout() throws Exception {
        TextArea a = new TextArea(), b = new TextArea();
        TextField tf = new TextField();
        show(new GridBagLayout(), a, b, tf);  // too narrow for what they prefer: each gets its minimum size
        for (Component c : new Component[] {a, b, tf})
            assertTrue(c.getSize().toString(), c.getWidth() > 0 && c.getHeight() > 0);
    }

    @Test
    public void textAreaTakesTypingAndProgramChangesWithItsScrollbars() throws Exception {
        TextArea ta = new TextArea("", 5, 20, TextArea.SCROLLBARS_VERTICAL_ONLY);
        ta.addTextListener(e -> seen.add("text"));
        show(new FlowLayout(), ta);
        // Neither the constructor's empty text nor showing the area may fire a text event.
        assertTrue("no text event for the program's setup", seen.isEmpty());
        click(ta);
        type("ab");
        key("key", "Return");
        type("cd");
        assertEquals("ab\ncd", ta.getText());
        assertTrue(waitFor(() -> !seen.isEmpty()));
        idle();
        seen.clear();
        // ">ab\ncd" becomes ">X\ncd" when "ab" at 1..3 is replaced, then "new". Each of the three
        // program changes fires one text event.
        ta.insert(">", 0);
        ta.replaceRange("X", 1, 3);
        assertEquals(">X\ncd", ta.getText());
        ta.setText("new");
        assertEquals("new", ta.getText());
        assertTrue(waitFor(() -> seen.size() == 3));
        BufferedImage img = capture(ta);
        int white = Color.white.getRGB(), w = img.getWidth(), h = img.getHeight();
        // Eight pixels from the right edge lies inside the vertical bar. Five pixels above the
        // bottom must be white, because SCROLLBARS_VERTICAL_ONLY shows no horizontal bar.
        assertNotEquals("vertical bar", white, img.getRGB(w - 8, h / 2));
        assertEquals("no horizontal bar", white, img.getRGB(w / 3, h - 5));
    }
}
