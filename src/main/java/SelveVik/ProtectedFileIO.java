/*
 * Reads and writes text files at one of three protection levels: 0 (salt encoded), 1 (key
 * encrypted) and 2 (plain). Protected files begin with the eight-byte MAGIC_HEADER. openOutput
 * writes that header in plain bytes and then wraps the file stream in an encrypting stream.
 * openInput detects the header with isRsbFile, skips past it and wraps the rest of the stream with
 * the same salt or key. The text helpers chain openInput or openOutput into readString or
 * writeString, which close the stream when they finish. Failures are converted to CodedException2
 * through ErrorFactory with the RSB category.
 */
package SelveVik;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Provides helper methods for reading and writing files that may be protected 
 * by the file encoding settings (either by required encryption or by
 * salt encoding).
 */
public class ProtectedFileIO 
{
    /**
     * The header is read in a loop because a single read may return fewer bytes than requested.
     */
    public static boolean isRsbFile(String fileName) throws CodedException2
    {
        InputStream input = null;
        try
        {
            input = new FileInputStream(fileName);
            byte[] header = new byte [MAGIC_HEADER.length];
            for (int offset = 0; offset < MAGIC_HEADER.length;)
            {
                int count;
                try
                {
                    count = input.read(header, offset, header.length - offset);
                }
                catch (Exception ioe)
                {
                    throw ErrorFactory.createFromException(ioe, ErrorCategory.RSB);
                }
                // A file shorter than the header, e.g. 5 bytes, hits end of stream here and is
                // reported as not protected instead of failing.
                if (count <= 0) return false;
                offset += count;
            }
            for (int i = 0, len = header.length; i < len; ++i)
            {
                if (MAGIC_HEADER[i] != header[i]) return false;
            }
            return true;
        }
        catch (Exception ioe)
        {
            throw ErrorFactory.createFromException(ioe, ErrorCategory.RSB);
        }
        finally
        {
            // Close failures are ignored so that they cannot replace the result or the exception
            // already produced.
            if (input != null) try { input.close(); } catch (Exception ee) {}
        }
    }
    
    /**
     * Expects a stream positioned at the start of the file; the header bytes are skipped without
     * being compared, because openInput has already checked them.
     */
    private static InputStream wrapInput(InputStream input, EncryptionSettings encoding, int level)
    throws CodedException2 
    {
        // levels 0 and 1 are protected and start with the magic header
        if (level != 2)
        {
            try
            {
                input.skip(MAGIC_HEADER.length);
            }
            catch (Exception ioe)
            {
                throw ErrorFactory.createFromException(ioe, ErrorCategory.RSB);
            }
        }

        switch (level)
        {
            case 0: // salt encoded
                return new EncryptingInputStream(input, encoding.salt);
            case 1: // key encrypted
                return new EncryptingInputStream(input, encoding.key);
            case 2: // public
                return new BufferedInputStream(input);
            default:
                // Reached when a protected file is opened with a level other than 0, 1 or 2, e.g.
                // 5.
                throw ErrorFactory.create(ErrorCategory.RSB, "Invalid file protection level");
        }
    }

    /**
     * The header goes to the raw stream before any wrapping, so it stays unencrypted and isRsbFile
     * can recognise it later.
     */
    private static OutputStream wrapOutput(OutputStream output, EncryptionSettings encoding, int level)
    throws CodedException2 
    {
        // levels 0 and 1 are protected and start with the magic header
        if (level != 2)
        {
            try
            {
                output.write(MAGIC_HEADER, 0, MAGIC_HEADER.length);
            }
            catch (Exception ioe)
            {
                throw ErrorFactory.createFromException(ioe, ErrorCategory.RSB);
            }
        }

        switch (level)
        {
            case 0: // salt encoded
                return new CbcEncryptingOutputStream(output, encoding.salt);
            case 1: // key encrypted
                return new CbcEncryptingOutputStream(output, encoding.key);
            case 2: // public
                return new BufferedOutputStream(output);
            default:
                throw ErrorFactory.create(ErrorCategory.RSB, "Invalid file protection level");
        }
    }

    /**
     * Reads the stream to its end in 8192-char chunks; a null charset means the platform default.
     * Closing the reader also closes input, so the caller hands over ownership of the stream.
     */
    public static String readString(InputStream input, String charset)
    throws CodedException2 
    {
        StringBuilder sb = new java.lang.StringBuilder();
        char[] buffer = new char [8192];
        InputStreamReader reader = null;
        try
        {
            if (charset == null) 
                reader = new InputStreamReader(input);
            else reader = new InputStreamReader(input, charset);

            int count;
            while ((count = reader.read(buffer, 0, buffer.length)) != -1)
            {
                sb.append(buffer, 0, count);
            }
        }
        catch (Exception ex)
        {
            throw ErrorFactory.createFromException(ex, ErrorCategory.RSB);
        }
        finally
        {
            // Close errors are ignored here because the whole content has already been read.
            try { if (reader != null) reader.close(); } catch (IOException ioe) {}
        }
        return sb.toString();
    }

    /**
     * Closing the writer flushes its buffered characters and closes output. Unlike in readString,
     * a close failure is rethrown, because written text may not have reached the stream.
     */
    public static void writeString(OutputStream output, String value, String charset)
    throws CodedException2 
    {
        OutputStreamWriter writer = null;
        try
        {
            if (charset == null) 
                writer = new OutputStreamWriter(output);
            else writer = new OutputStreamWriter(output, charset);
            writer.write(value);
        }
        catch (Exception ex)
        {
            throw ErrorFactory.createFromException(ex, ErrorCategory.RSB);
        }
        finally
        {
            try { if (writer != null) writer.close(); } catch (IOException ioe) { throw ErrorFactory.createFromException(ioe, ErrorCategory.RSB); }
        }
    }

    /**
     * Decides the effective level. Disabled encoding forces level 2. A file without the header is
     * always read as plain, e.g. level 1 on a plain file becomes 2. A file with the header under
     * level 2 is rejected.
     */
    public static InputStream openInput(EncryptionSettings fileEncoding, String path, int level) 
    throws CodedException2 
    {
        try
        {
            if (!fileEncoding.enabled) 
                level = 2;

            // Paths are lowercased both here and in openOutput, so a file written there is found
            // here under the same name.
            path = StringUtil.toLower(path);

            // The header check uses the lowercased path, the same file that is opened below.
            if (isRsbFile(path)) // determine what we are reading
            {
                // This also applies when encoding is disabled, since level was forced to 2 above,
                // so a protected file cannot be read while encryption is off.
                if (level == 2)
                    throw ErrorFactory.create(ErrorCategory.RSB, "Cannot read protected file in public mode");
            }
            else 
                level = 2;
            
            FileInputStream file; 
            try
            {
                file = new FileInputStream(path);
            }
            catch (Exception ioe)
            {
                String errmsg = StringUtil.getMessage(ioe);
                throw ErrorFactory.create(ErrorCategory.RSB, "Unable to open file for read: " + errmsg);
            }

            return wrapInput(file, fileEncoding, level);
        }
        catch (Exception ex)
        {
            // Every failure, including the ErrorFactory errors created above, is passed through
            // createFromException.
            throw ErrorFactory.createFromException(ex, ErrorCategory.RSB);
        }
    }

    public static OutputStream openOutput(
        EncryptionSettings fileEncoding, String path, int level, boolean append)
    throws CodedException2 
    {
        try
        {
            // The check uses the requested level before disabled encoding lowers it, so appending
            // at level 0 fails even when encryption is off.
            if (append && level != 2)
                throw ErrorFactory.create(ErrorCategory.RSB, "Cannot append to protected files");
            if (!fileEncoding.enabled) 
                level = 2;
            
            path = StringUtil.toLower(path);
            
            // The file is opened (and truncated unless appending) before wrapOutput writes the
            // header to it.
            FileOutputStream file = new FileOutputStream(path, append);

            return wrapOutput(file, fileEncoding, level);
        }
        catch (Exception ex)
        {
            throw ErrorFactory.createFromException(ex, ErrorCategory.RSB);
        }
    }

    public static String readText(EncryptionSettings fileEncoding, String path, int level, String charset)
    throws CodedException2
    {
        // The opened stream is closed by readString once it has been read.
        return readString(openInput(fileEncoding, path, level), charset);
    }
    
    public static void writeTextFull(EncryptionSettings fileEncoding, String text, String path, 
                                     int level, boolean append, String charset, boolean addLineEnd)
    throws CodedException2
    {
        // The separator is added only when appending. It is the system line.separator property,
        // with "\r\n" passed as the fallback.
        if (addLineEnd && append) text += StringUtil.getSystemProperty("line.separator", "\r\n"); 
        writeString(openOutput(fileEncoding, path, level, append), text, charset);
    }

    public static void writeTextEncoded(EncryptionSettings fileEncoding, String text, String path, int level, boolean append, String charset)
    throws CodedException2
    {
        // Same as writeTextFull, with addLineEnd always true.
        writeTextFull(fileEncoding, text, path, level, append, charset, true);
    }

    public static void writeTextUtf8(EncryptionSettings fileEncoding, String text, String path, int level, boolean append)
    throws CodedException2
    {
        writeTextFull(fileEncoding, text, path, level, append, "utf-8", true);
    }

    public static String readTextDefault(EncryptionSettings fileEncoding, String path, int level)
    throws CodedException2
    {
        // A null charset makes readString use the platform default.
        return readText(fileEncoding, path, level, null);
    }

    public static void writeTextUtf8Raw(EncryptionSettings fileEncoding, String text, String path, int level, boolean append)
    throws CodedException2
    {
        // Goes through writeTextEncoded with "utf-8", so a line end is added on append, the same
        // as in writeTextUtf8.
        writeTextEncoded(fileEncoding, text, path, level, append, "utf-8");
    }

    // The names the token store, the view writer and the licence activator use.
    public static String readEncrypted(EncryptionSettings fileEncoding, String path, int level)
    throws CodedException2
    {
        return readTextDefault(fileEncoding, path, level);
    }

    public static void writeEncrypted(EncryptionSettings fileEncoding, String text, String path, int level, boolean append)
    throws CodedException2
    {
        // Behaves the same as writeFile and writeTextUtf8.
        writeTextUtf8(fileEncoding, text, path, level, append);
    }

    public static void writeFile(EncryptionSettings fileEncoding, String text, String path, int level, boolean append)
    throws CodedException2
    {
        writeTextUtf8(fileEncoding, text, path, level, append);
    }

    /* -- Members -- */

    public static final byte[] MAGIC_HEADER = { 
        0x00, 0x52, 0x53, 0x42, 0x45, 0x4e, 0x43, 0x00 };
                
    private static final Object LOCK = new Object();
}
