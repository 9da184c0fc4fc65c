/*
 * Resolves the program's work directory from the WORK_PATH environment variable, falling back to
 * user.dir.
 */
package pac1.Bean;

public class Config
{
  // The program's work directory: WORK_PATH, or the current directory when it is unset
  public static String getWorkPath()
  {
    String workPath = System.getenv("WORK_PATH");
    return (workPath == null || workPath.isEmpty()) ? System.getProperty("user.dir") : workPath;
  }
}
