/*
 * String helpers: a literal, non-regex split, and a join that reverses it for the same delimiter.
 */
package pac1.Bean;

import java.util.ArrayList;

public class rptUtilsBean
{
  // Splits on the literal delimiter, keeping empty fields: "123|abc||bob" gives four
  public static String[] split(String str, String delim)
  {
    ArrayList<String> fields = new ArrayList<>();
    int start = 0;
    int end;
    while ((end = str.indexOf(delim, start)) >= 0)
    {
      fields.add(str.substring(start, end));
      start = end + delim.length();
    }
    // The text after the last delimiter is always added. So 'a|' gives 'a' and '', and a string
    // without the delimiter gives itself alone.
    fields.add(str.substring(start));
    return fields.toArray(new String[0]);
  }

  public static String strArrayToStr(String[] arr, String delim)
  {
    return String.join(delim, arr);
  }
}
