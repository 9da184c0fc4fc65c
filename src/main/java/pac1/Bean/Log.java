/*
 * Writes timestamped ERROR and DEBUG lines to standard error in the form 'time LEVEL Class.method:
 * msg'. The two middle String parameters of the public methods are accepted but never printed.
 */
package pac1.Bean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log
{
  public static void errorLog(String className, String method, String a, String b, String msg)
  {
    log("ERROR", className, method, msg);
  }

  public static void debugLogAlways(String className, String method, String a, String b, String msg)
  {
    log("DEBUG", className, method, msg);
  }

  private static void log(String level, String className, String method, String msg)
  {
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    System.err.println(time + " " + level + " " + className + "." + method + ": " + msg);
  }
}
