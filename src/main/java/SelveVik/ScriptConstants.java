package SelveVik;

public class ScriptConstants extends ProviderBase
{
    /**
     * True when printed output goes to a local console: print then writes the text in the platform
     * charset instead of UTF-8 (OutputElement). Nothing in the driver sets it.
     */
    public static boolean localOutput = false;

    public ScriptConstants() throws CodedException2 {
        super();
    }

    /**
     * Each call returns a new LocalFileService bound to the given context.
     */
    public static ResourceProvider createResourceProvider(Context context) {
        return new LocalFileService(context);
    }

    /**
     * Creates a new <code>ScriptConstants</code> using the specified settings.
     *
     * @param dirPath       A <code>String</code>
     * @param cacheFilePath A <code>String</code>
     * @param cacheCharset  A <code>ClassResolver2</code>
     * @param cacheListSize An <code>int</code>
     * @throws CodedException2
     */
    public ScriptConstants(String dirPath, String cacheFilePath, ClassResolver2 cacheCharset, int cacheListSize) throws CodedException2 {
        // cacheCharset is passed straight to the base class.
        super(dirPath, cacheFilePath, cacheCharset, cacheListSize);
    }

    public static String resolve(String path) {
        // Always returns null for any path.
        return null;
    }

}
