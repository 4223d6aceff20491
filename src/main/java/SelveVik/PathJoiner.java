package SelveVik;

class PathJoiner {
    /**
     * The file path under the given directory (see HashtableUtil.joinPath).
     */
    public static String lookup(String key, String defaultValue) {
        return HashtableUtil.joinPath(key, defaultValue);
    }
}
