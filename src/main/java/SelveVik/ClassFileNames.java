/*
 * Turns a slash- or backslash-separated file path into a dotted package name and a class name,
 * rewriting dots, colons and hyphens in each segment to underscores through sanitizeName;
 * subclasses supply the buffer that toString returns.
 */
package SelveVik;

import java.util.Vector;

public abstract class ClassFileNames {
  protected StringBuffer buffer;

  @Override
  public String toString() {
    return buffer.toString();
  }

  protected static String sanitizeName(String name) {
    String filteredName = name;

    // Convert dots, colons and hyphens to underscores.
    filteredName = StringUtil.replace(filteredName, ".", "_");
    filteredName = StringUtil.replace(filteredName, ":", "_");
    filteredName = StringUtil.replace(filteredName, "-", "_");

    return filteredName;
  }

  public static String getPackageName(String filename) {
    return buildPackageName(filename, false);
  }

  public static String buildPackageName(String filename, boolean addProviderNamespace) {
    String[] path = StringUtil.split(StringUtil.replace(filename, "/", "\\"), true, "\\");
    Vector nsBuilder = new Vector();

    if (addProviderNamespace) {
      nsBuilder.add("acmeapp");
    }
    else {
      nsBuilder.add("acmeapp");
    }

    // The last segment is the file itself and is left out. A '..' drops the segment added before
    // it, even the fixed root, and a '~' is skipped, so 'a/b/../c-d/F.x' gives the root followed
    // by a.c_d.
    for (int i = 0; i < path.length - 1; i++) {
      if (path[i].equals("..")) {
        if (nsBuilder.size() > 0) {
          nsBuilder.setSize(nsBuilder.size() - 1);
        }
      }
      else if (!path[i].equals("~")) {
        nsBuilder.add(sanitizeName(path[i]));
      }
    }

    return StringUtil.join(".", (String[])nsBuilder.toArray(new String[nsBuilder.size()]));
  }

  public static String getClassName(String filename) throws CodedException2 {
    filename = StringUtil.replace(filename, "/", "\\");

    String[] path = StringUtil.split(filename, true, "\\");

    if (path.length <= 0) {
      throw new CodedException2("", "Cannot get class name from filename: " + filename);
    }

    // The file segment keeps its extension in sanitized form, so 'dir/My.File' gives My_File.
    return sanitizeName(path[path.length - 1]);
  }
}
