package oracle.jms;

/**
 * Trace output. Silent unless the system property oracle.jms.traceLevel is set: a call prints when
 * its level is at or below that value.
 */
class AQjmsOracleDebug
{
  private static final int level = Integer.getInteger("oracle.jms.traceLevel", 0).intValue();

  static void trace(int lvl, String where, String msg)
  {
    if (lvl <= level)
      println(where + ": " + msg);
  }

  static void traceEx(int lvl, String where, Exception ex)
  {
    if (lvl <= level)
    {
      println(where + ": " + ex);
      ex.printStackTrace(System.err);
    }
  }

  static void println(String msg)
  {
    if (level > 0)
      System.err.println("[oracle.jms] " + msg);
  }
}
