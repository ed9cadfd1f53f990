/*
 * Prints indented, filtered trace lines to standard output, configured once from system properties
 * when the class loads. The Dbg property is a list whose first character is its separator, and
 * toArray splits it into substring patterns. START, END, QT and POSTPONED print only when match
 * accepts the message, while KD_DEBUG and NYI always print. START prints and then deepens the
 * shared depth, and END shallows it and then prints, so paired calls line up at the same indent.
 * DISABLE and ENABLE switch all filtered output off and on at run time.
 */
package com.torbenix.qtawt;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class Dbg
{
  public static final boolean ON = false;
  public static final boolean DEBUG_NATIVE = false;

  /**
   * Nesting level shared by every caller; the indent is depth % 10 * 2 spaces, so depth 13 gives 6
   * spaces.
   */
  static int depth = 0;
  private static final String[] EMPTY_STRING_ARRAY = new String[0];
  private static final boolean dbgThread;
  private static final String[] dbgMatches;
  private static final int dbgBits;
  /**
   * Checked first in match; while it is false no filtered line is printed, whatever the patterns.
   */
  private static boolean allowDebug = true;


  public static void DISABLE()
  {
    allowDebug = false;
  }

  /**
   * Enables debug output.
   * @see #START(String)
   */
  public static void ENABLE()
  {
    allowDebug = true;
  }

  /**
   * Clamped so that extra END calls leave the depth at zero rather than negative.
   */
  public static void END(String pStr)
  {
    depth--;
    if (depth < 0) depth = 0;
    show("<<<", pStr);
  }

  static void KD_DEBUG(String pStr)
  {
      System.out.println("KD: " + pStr);
  }

  public static void NYI(String pStr)
  {
      System.out.println("NYI: The method " + pStr + " is not yet implemented");
  }

  public static void POSTPONED(String pStr)
  {
    show("!!!", pStr);
  }

  public static void QT(String pStr)
  {
    show("QT", pStr);
  }

  /**
   * Outputs <code>pStr</code> as the start of a method. To show
   * an ending to the method, call <code>END</code>.
   * The depth is reset to 0 once it exceeds 100.
   * @param pStr A message describing the beginning of a section
   * @see #END(String)
   */
  public static void START(String pStr)
  {
    show(">>>", pStr);
    depth++;
    if (depth > 100) depth = 0;
  }

  /**
   * Reads an integer system property inside a privileged block, falling back to pDefaultValue when
   * it is absent or not a number.
   */
  private static Integer getInteger(final String pPropertyName,
                                    final int pDefaultValue)
  {
      return (Integer)
          AccessController.doPrivileged
          (
              new PrivilegedAction()
              {
                  private final String propertyName = pPropertyName;
                  private final int defaultValue = pDefaultValue;

                  public Object run()
                  {
                      return Integer.getInteger(propertyName, defaultValue);
                  }
              }
              );
  }

  /**
   * Tries the exact name, then its lower-case form, then pDefaultValue, so Dbg.Thread is also
   * found as dbg.thread.
   */
  private static String getProperty(final String pPropertyName,
                                    final String pDefaultValue)
  {
      return (String)
          AccessController.doPrivileged
          (
              new PrivilegedAction()
              {
                  private final String propertyName  = pPropertyName;
                  private final String defaultValue = pDefaultValue;

                  public Object run()
                  {
                      String result = System.getProperty(propertyName);
                      if (result == null)
                          result = System.getProperty(propertyName.toLowerCase());
                      if (result == null)
                          result = defaultValue;
                      return result;
                  }
              }
              );
  }

  /**
   * Every pattern is tried in order and the last one found in pStr decides. With {"Qt",
   * "!QtButton"}, the message "QtButtonPeer" is rejected and "QtChoicePeer" is accepted. With no
   * patterns, nothing matches.
   */
  private static boolean match(String pStr)
  {
      if (pStr == null || !allowDebug)
          return false;
      
      boolean result = false;
      
      for (int i = 0; i< dbgMatches.length; i++)
      {
          String s = dbgMatches[i];
          boolean negative = false;
          // A leading '!' makes a matching pattern reject the message instead of accepting it.
          if (s.length() > 0 && s.charAt(0) == '!')
          {
              negative = true;
              s = s.substring(1);
          }
          
          if (pStr.indexOf(s) >= 0)
              result = !negative;
      }
      
      return result;
  }

  private static void show(int pIndent, String pHeader, String pStr)
  {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < pIndent; i++)
      result.append(' ');
    result.append(pHeader);
    result.append(' ');
    result.append(pStr);
    show(new String(result));
  }

  /**
   * Prefixes the current thread's name in parentheses when the Dbg.Thread property was non-empty
   * at load time.
   */
  private static void show(String pStr)
  {
    if (dbgThread)
      pStr = "(" + Thread.currentThread().getName() + ") " + pStr;
    System.out.println(pStr);
  }

  private static void show(String pHeader, String pStr)
  {
    if (match(pStr))
      show(depth % 10 * 2, pHeader, pStr);
  }

  /**
   * Splits on the string's own first character: "/a/b" gives {"a", "b"} and "/a/" gives {"a", ""}.
   * Null gives null, and a string shorter than two characters gives an empty array.
   */
  public static String[] toArray(String pStr)
  {
    if (pStr == null) return null;
    int length = pStr.length();
      if (length < 2) return EMPTY_STRING_ARRAY;
      char separator = pStr.charAt(0);
      int count = 1;
      int pos = 1;
      // This first pass only counts fields so the array can be sized exactly; the second pass
      // fills it.
      while (pos < length)
      {
        int newPos = pStr.indexOf(separator, pos);
        if (newPos == -1)
          pos = length;
        else {
          pos = newPos+1;
          count++;
        }
      }
      String[] result = new String[count];
      int i = 0;
      pos = 1;
      while (pos < length)
      {
        int newPos = pStr.indexOf(separator, pos);
        if (newPos == -1)
          newPos = length;
        result[i] = pStr.substring(pos, newPos);
        i++;
        pos = newPos+1;
        // A separator in the last position ends the loop, so the trailing empty field must be
        // stored here.
        if (newPos == length-1)
          result[i] = "";
    }
      return result;
    }

     static {
         System.out.println("*** Dbg.java");
         dbgThread = getProperty("Dbg.Thread", "").length() > 0;
         if (dbgThread)
             System.out.println("   (with threads)");
         // default is empty
         dbgMatches = toArray(getProperty("Dbg", ""));
         // With no patterns match always fails, so only KD_DEBUG and NYI print beyond these
         // load-time lines.
         if (dbgMatches.length > 0) {
             System.out.println("dbgMatches = {");
             for (int i=0; i<dbgMatches.length; i++) {
                 System.out.println("  '" + dbgMatches[i] + "'");
             }
             System.out.println("}");
         }
         // Read from Dbg.Bits, defaulting to 0, and printed in hex.
         dbgBits = getInteger("Dbg.Bits", 0).intValue();
         System.out.println("dbgBits = 0x" + Integer.toHexString(dbgBits));
         System.out.println("Dbg.java ***");
     }
}
