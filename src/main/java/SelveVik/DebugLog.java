/*
 * Static debug hook: log prints the name and formatted arguments to standard output when enabled
 * is set, and forwards the raw arguments to sink when one is present.
 */
package SelveVik;

public class DebugLog {
  private static boolean enabled = false;
  private static EventHandler sink;

  public static void log(String name, Object[] args) {
    if (enabled) {
      System.out.println(String.format("%1$-30s, %2$s", name, formatArgs(args)));
    }

    if (sink != null) {
      sink.handle(name, args);
    }
  }

  public static String formatArgs(Object[] args) {
    if (args == null) {
      return "null";
    } else {
      // Joins the elements with ", " inside brackets: {1, "a"} gives "[1, a]", an empty array
      // gives "[]" and null gives "null".
      int last = args.length - 1;
      if (last == -1) {
        return "[]";
      } else {
        StringBuilder builder = new StringBuilder();
        builder.append('[');

        int index = 0;
        while(true) {
          builder.append(args[index]);
          if (index == last) {
            return builder.append(']').toString();
          }

          builder.append(", ");
          ++index;
        }
      }
    }
  }

}
