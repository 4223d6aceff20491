/*
 * Gives the JVM's temporary directory and joins a directory with a relative path, using the
 * platform separator.
 */
package SelveVik;

import java.io.File;

/**
 * Provides path-related helper methods.
 */
class PathUtils {
    public static String getTempDir() {
        return (System.getProperty("java.io.tmpdir"));
    }

    public static String joinPath(String dir, String path) {
        if (dir == null || dir.length() == 0)
            return (path);
        if (path == null || path.length() == 0)
            return (dir);
        // A path that starts with either slash counts as absolute and is returned unchanged.
        if (path.startsWith("\\") || path.startsWith("/"))
            return (path);
        String string1 = dir.replaceAll("\\\\", "/");
        String string2 = path.replaceAll("\\\\", "/");
        if (!string1.endsWith("/"))
            string1 += "/";
        string1 += string2;
        // Slashes become File.separator; its backslashes are doubled because replaceAll treats a
        // backslash in the replacement as an escape. Example: a\b and c become a/b/c, then a\b\c
        // on Windows.
        string1 = string1.replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\"));
        return (string1);
    }
}
