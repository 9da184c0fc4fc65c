/*
 * Starts an external program and collects its standard output line by line. Failures are reported
 * through Log.errorLog instead of being thrown.
 */
package pac1.Bean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

public class GitExec
{
  // Runs cmd with args as its arguments, no shell between; the lines of its standard output, or null when it can't start or fails
  public Vector<String> executeCommand(String cmd, String... args)
  {
    Vector<String> output = new Vector<>();
    try
    {
      ProcessBuilder pb = new ProcessBuilder(cmd);
      // Each argument is passed as one word, so spaces or quotes inside it are neither split nor
      // interpreted.
      pb.command().addAll(Arrays.asList(args));
      // Stderr goes to this JVM's own stderr rather than to a pipe, so a command that writes much
      // error text cannot block on an unread error stream.
      pb.redirectError(ProcessBuilder.Redirect.INHERIT);
      Process process = pb.start();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
      {
        String line;
        while ((line = reader.readLine()) != null)
          output.add(line);
      }
      // Waiting only after stdout reaches end of stream keeps the child from stalling on a full
      // output pipe. When the exit code is non-zero, the lines already read are dropped.
      int exitCode = process.waitFor();
      if (exitCode != 0)
      {
        Log.errorLog("GitExec", "executeCommand", "", "", pb.command() + " exited with " + exitCode);
        return null;
      }
    }
    catch (Exception e)
    {
      Log.errorLog("GitExec", "executeCommand", "", "", "Cannot run " + cmd + " " + Arrays.toString(args) + ": " + e);
      return null;
    }
    return output;
  }
}
