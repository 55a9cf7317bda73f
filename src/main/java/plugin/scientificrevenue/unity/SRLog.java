package plugin.scientificrevenue.unity;

import android.util.Log;

/**
 * The bridge's log: debug lines only while debug mode is on, errors always.
 */
public final class SRLog {
  private static boolean debug = false;

  private SRLog() {
  }

  public static void setDebug(boolean enabled) {
    debug = enabled;
  }

  public static void d(String tag, String msg) {
    if (debug) {
      Log.d(tag, msg);
    }
  }

  public static void e(String tag, String msg) {
    Log.e(tag, msg);
  }
}
