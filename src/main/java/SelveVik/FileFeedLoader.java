package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Column action that loads a feed from a file.
 */ 
public class FileFeedLoader implements ColumnAction
{
    /**
     * Text appended to the base path.
     */
    private String suffix = "";

    /**
     * Handler that parses the feed content.
     */
    private FeedHandler loader = null;

    /**
     * Path of the feed file, optionally prefixed with file://.
     */
    private String basePath = "";

    public FileFeedLoader(String basePath) 
    {
        this.basePath = basePath;
    }

    /**
     * Reads the feed file and passes its content to the feed handler.
     */
    @Override
    public void apply(Context context, boolean containerLevelExpression) throws CodedException2
    {
        String path = basePath + suffix;
        InputStream stream = null;

        try
        {
            byte[] buffer = new byte[2048];
            int offset = 0;
      
            String location = path;
            if (path.startsWith("file://"))
            {
                location = path.substring(7);
            }
      
            location = RsbUtils.resolvePath(context, location);

            stream = new FileInputStream(location);
            loader = new FeedHandler(context);

            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int kilobytes;
            while ((kilobytes = stream.read(buffer)) != -1)
            {
                // The whole file is collected first, so multi-byte characters are decoded intact.
                content.write(buffer, 0, kilobytes);
            }
            byte[] allBytes = content.toByteArray();
            loader.parseString(ByteStringUtils.bytesToStringRange(allBytes, 0, allBytes.length));

            String error = loader.getError();
            if (error != null)
            {
                // A parse error found by the handler is raised only after the whole file has been
                // read.
                throw new CodedException2(loader.getError(), loader.getErrorMessage());
            }
        }
        catch (IOException ioex)
        {
            throw new CodedException2("rsb:call", "The feed file " + path 
                + " could not be read because " 
                + "of the following error. " 
                + CryptoException.messageOf(ioex));
        }
        finally
        {
      	    try 
            { 
                if (stream != null)
                {
                    stream.close(); 
                } 
            } 
            catch (IOException e) 
            {
                // Ignore.
            }
        }
    }
}
