package SelveVik;

class PathJoiner {
    /**
     * The file path under the given directory (see HashtableUtil.joinPath).
     */
    public static String join(String directory, String fileName) {
        return HashtableUtil.joinPath(directory, fileName);
    }
}
