/*
 * Maps the placeholder prefixes %APPDATA% and %PROGRAMFILES% at the start of a path to directories
 * for the running platform. resolvePath builds its table of prefixes and roots under a static lock
 * on its first call with a non-empty path. It then matches a prefix without regard to case and
 * joins the rest of the path onto the mapped root. defaultAppDataDir and programFilesDir supply
 * the roots from environment variables or the user.home property.
 */
package SelveVik;

import java.io.File;
import java.util.ArrayList;

public class AppDataPaths {
	private static Object lock = new Object();
	private static ArrayList<PathPrefixMapping> rootMappings = null;

	/**
	 * Returns the default application data path for the running OS.
	 */
	public static String defaultAppDataDir() {
		String platform = StringUtil.getRuntimeInfo();

		// Windows reads the AppData variable, Unix uses user.home plus /.config, and Mac, a null
		// platform or any unrecognized one use user.home plus /Library/Application Support.
		if (platform != null) {
			if (platform.equals("Windows")) {
				return getEnvOrDefault("AppData", null);
			} else if (platform.equals("Mac")) {
				return StringUtil.getSystemProperty("user.home", "") +
					"/Library/Application Support";
			} else if (platform.equals("Unix")) {
				return StringUtil.getSystemProperty("user.home", "") +
					"/.config";
			}
		}

		return StringUtil.getSystemProperty("user.home", "") +
			"/Library/Application Support";
	}

	/** Resolves the common application data paths. */
	public static String resolvePath(String path) {
		if (StringUtil.isEmpty(path)) {
			return path;
		}

		synchronized (lock) {
			// The table is filled once, so the roots are captured on the first call and later
			// environment changes are not seen.
			if (rootMappings == null) {
				rootMappings = new ArrayList<PathPrefixMapping>();
				rootMappings.add(new PathPrefixMapping("%APPDATA%", defaultAppDataDir()));
				rootMappings.add(new PathPrefixMapping("%PROGRAMFILES%", programFilesDir()));
			}
		}

		path = StringUtil.normalizeSeparators(path);
		String upperPath = path.toUpperCase();

		for (PathPrefixMapping p : rootMappings) {
			// Only the upper-cased copy is compared, so "%appdata%/x" matches too, but the
			// remainder is cut from the original path. Example: with root "C:\Data\",
			// "%AppData%/Foo/a.txt" gives "C:\Data" plus the separator plus "Foo/a.txt".
			if (upperPath.startsWith(p.first)) {
				String s = path.substring(p.first.length());
				if (s.length() > 0) {
					// A prefix followed by a non-separator, such as "%APPDATA%X", is not treated
					// as a placeholder and the path is returned unchanged.
					if (!(s.charAt(0) == '/' || s.charAt(0) == '\\')) {
						return path;
					}

					s = s.substring(1);
				}

				String rootPath = p.second;

				// An empty or null root leaves just the remainder after the separator.
				if (StringUtil.isEmpty(rootPath)) {
					return s;
				}

				return stripTrailingSeparator(rootPath) + File.separator + s;
			}
		}

		return path;
	}

	private static String programFilesDir() {
		return getEnvOrDefault("PROGRAMFILES", null);
	}

	private static String stripTrailingSeparator(String path) {
		if (path.endsWith("/") || path.endsWith("\\")) {
			path = path.substring(0, path.length() - 1);
		}

		return path;
	}

	/**
	 * def is returned only when getenv throws; an unset variable gives getenv's null.
	 */
	private static String getEnvOrDefault(String name, String def) {
		String r;

		try {
			r = System.getenv(name);
		} catch (Exception ignored) {
			r = def;
		}

		return r;
	}
}
