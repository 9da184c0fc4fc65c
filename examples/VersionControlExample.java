/*
 * Applies each field=value argument after the first to a new VersionControlDTO through its String
 * setter. It then reflectively calls the VersionControlUtility method named by the first argument
 * and prints the result as JSON.
 */
import org.json.simple.JSONValue;

import pac1.Bean.versionControl.VersionControlDTO;
import pac1.Bean.versionControl.VersionControlUtility;

// Usage: java -cp "target/classes:target/dependency/*" examples/VersionControlExample.java METHOD field=value ...
// Fills a VersionControlDTO through its setters, calls METHOD of VersionControlUtility and prints the answer as JSON.
public class VersionControlExample
{
  public static void main(String[] args) throws Exception
  {
    VersionControlDTO dto = new VersionControlDTO();
    for (int i = 1; i < args.length; i++)
    {
      String field = args[i].substring(0, args[i].indexOf('='));
      // 'userName=bob' becomes setUserName("bob"); the value is everything after the first '='.
      String setter = "set" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
      VersionControlDTO.class.getMethod(setter, String.class).invoke(dto, args[i].substring(field.length() + 1));
    }
    Object answer = VersionControlUtility.class.getMethod(args[0], VersionControlDTO.class).invoke(new VersionControlUtility(), dto);
    System.out.println(JSONValue.toJSONString(answer));
  }
}
