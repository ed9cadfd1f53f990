/*
 * Checks how Dbg splits a property value on its own first character, and how it filters messages
 * against the patterns the build passes; System.out is captured to see what is printed.
 */
package com.torbenix.qtawt;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** The build runs the tests with -DDbg=,Qt,!QtList and -DDbg.Thread=yes. */
public class DbgTest {
    @Test
    public void toArraySplitsOnTheFirstCharacter() {
        // The first character, here a comma, is the separator. A trailing separator gives an empty
        // last element, and the separator alone gives no elements.
        assertArrayEquals(new String[] {"a", "b"}, Dbg.toArray(",a,b"));
        assertArrayEquals(new String[] {"a", ""}, Dbg.toArray(",a,"));
        assertArrayEquals(new String[0], Dbg.toArray(","));
        assertNull(Dbg.toArray(null));
    }

    @Test
    public void theLastContainedPatternDecidesWhatIsShown() {
        Dbg.ENABLE();
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try {
            // Under the build's patterns Qt and !QtList, only this message prints. The next
            // contains QtList, whose negation comes last; "other" matches neither; the one sent
            // while disabled is dropped.
            Dbg.QT("QtButton pressed");
            Dbg.QT("QtListPeer select");
            Dbg.QT("other");
            Dbg.DISABLE();
            Dbg.QT("QtButton hidden");
            Dbg.ENABLE();
        } finally {
            System.setOut(out);
        }
        String s = b.toString().trim();
        assertEquals("(" + Thread.currentThread().getName() + ") QT QtButton pressed", s);
    }
}
