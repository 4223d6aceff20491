/*
 * Loads classes by name from the file at a given path through ProxyClassLoader. findChildAt
 * returns a MethodLookup holding the loaded class. The path is checked only once, in the
 * constructor, and findChild never finds anything.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;

class FileClassSource implements ChildLookup
{
    private ProviderLogger resolver;
    private ClassLoader loader;

    public FileClassSource ( String jarLocalFile, ProviderLogger resolver )
        throws IOException
    {
        this.resolver = resolver;

        // A null, empty or nonexistent path throws the same IOException message.
        if (jarLocalFile == null ||
            jarLocalFile.length ( ) == 0)
        {
            throw new IOException ( "File does not exist." );
        }

        File file = new File ( jarLocalFile );

        if (!file.exists ( ))
        {
        	throw new IOException("File does not exist.");
        }

        try
        {
            this.loader = ProxyClassLoader.forPath(file.getCanonicalPath ( ));
        }
        catch (IOException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public ChildLookup findChild ( String entryName )
        throws CodedException2
    {
        return null;
    }

    /**
     * The options value is not used. A class the loader cannot find gives null instead of an
     * exception.
     */
    @Override
    public MethodLookup findChildAt ( String className, int options )
        throws CodedException2
    {
        MethodLookup lookup = new MethodLookup ( );

        try
        {
            lookup.targetClass = this.loader.loadClass ( className );

            return (lookup.targetClass != null) ? lookup : null;
        }
        catch (java.lang.ClassNotFoundException ex)
        {
            // not found
            return null;
        }
    }
}
