/*
 * Static helpers for a file service: they confine and normalize paths, fill or serialize FileEntry
 * attributes from local files, format timestamps, and build the binary entries sent as
 * BinaryPacketBuffer records. resolvePath relies on normalizePath and isPathOutside to keep
 * results inside a base directory. The entry builders all start from createEntry's header and then
 * append fields in a fixed order, so readers must consume them in that order. insertSorted keeps a
 * queue of such packets ordered by the int read at offset 1. Byte replacement is shared by
 * writeReplaced, which streams, and replaceBytes, which returns a new array.
 */
package SelveVik;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

public class FileUtils
{
    public static boolean isHidden(File file)
    {
        return file.isHidden();
    }

    /**
     * Treats filename as relative to path, canonicalizes both, and returns the canonical target,
     * throwing ProviderException 2001 if canonicalization fails or the target escapes path.
     */
    public static String resolvePath(String path, String filename)
    {
        // Remove leading '/' of the filename.
        String tmp = filename;
        // Only one leading separator is removed, so "/x" resolves to "x" under path rather than to
        // the root.
        if (isAbsolutePath(tmp))
            tmp = tmp.substring(1);

        // A path ending in ":" becomes e.g. "C:/", so the child is placed under that drive's root.
        if (path.endsWith(":")) path += "/";

        File file = new File(path, tmp);

        String target = null;
        try {
            target = file.getCanonicalPath();
            path = new File(path).getCanonicalPath();
        } catch (IOException ex) {
            tmp = "Could not get canonical path for\"" + filename + "\": " + ProviderException.describe(ex);
            throw new ProviderException(2001, tmp);
        }

        if (isPathOutside(target, path)) {
            tmp = "Specified path is invalid (\"" + filename + "\")";
            throw new ProviderException(2001, tmp);
        }

        return target;
    }

    /**
     * Compares lowercased, normalized forms, so the check ignores case. For base "/a/b", target
     * "/a/bc" starts with the base but has 'c' after it, so it counts as outside; "/a/b/c" has '/'
     * there and counts as inside; "/a/b" itself is inside.
     */
    public static boolean isPathOutside(String targetPath, String basePath)
    {
        targetPath = normalizePath(targetPath.toLowerCase());
        basePath = normalizePath(basePath.toLowerCase());

        if (targetPath.length() < basePath.length()) return true;

        if (! targetPath.startsWith(basePath)) return true;

        // The base path must end at a separator of the target path.
        return targetPath.length() > basePath.length() && ! basePath.endsWith("/")
            && targetPath.charAt(basePath.length()) != '/';
    }

    public static boolean isAbsolutePath(String filename)
    {
        return (filename.startsWith("/") || filename.startsWith("\\"));
    }

    public static boolean isExistingDirectory(String dirname)
    {
        File file = new File(dirname);
        return (file.exists() && file.isDirectory());
    }

    /**
     * With pathNormalized false an absolute path replaces dir; with it true the leading separator
     * is dropped and the path is appended, so "/x" under "/d" gives "/d/x". Only one trailing
     * separator of dir is removed.
     */
    static String joinPath(String dir, String path, boolean pathNormalized)
    {
        // If path is absolute and not normalized, then just return it.
        if (isAbsolutePath(path))
        {
            if (! pathNormalized) return path;
            // Must use relative path for joining.
            path = path.substring(1);
        }

        // Remove trailing path separator characters.
        if (dir.endsWith("/") || dir.endsWith("\\"))
            dir = dir.substring(0, dir.length() - 1);

        return dir + "/" + path;
    }

    /**
     * Each element is appended under the running result with pathNormalized set, so absolute
     * elements never restart from the root.
     */
    static String joinPaths(String dir, String path[])
    {
        for (int i = 0; i < path.length; i++)
            dir = joinPath(dir, path[i], true);
        return dir;
    }

    /**
     * Splits on both "/" and "\" and rebuilds with "/" separators. A "." segment is dropped and
     * ".." drops itself plus the nearest earlier kept segment, so segments a, ., b, .., c give
     * "/a/c". A ".." with nothing before it is simply dropped, so the result cannot climb above
     * "/".
     */
    static String normalizePath(String path)
    {
        String segments[] = StringUtil.tokenize(path, "/\\", false, false);
        for (int i = 0; i < segments.length; i++)
        {
            if (segments[i].equals("."))
            {
                segments[i] = null;
            }
            else if (segments[i].equals(".."))
            {
                // Remove the parent segment, if there is one.
                segments[i] = null;
                if (i > 0)
                {
                    for (int j = i - 1; j >= 0; j--)
                    {
                        if (segments[j] != null) {
                            segments[j] = null;
                            break;
                        }
                    }
                }
            }
        }
        return joinSegments(segments);
    }

    /**
     * Prefixes every kept segment with "/"; when all segments are null the result is "/".
     */
    static String joinSegments(String segments[])
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < segments.length; i++)
        {
            if (segments[i] != null)
            {
                sb.append("/");
                sb.append(segments[i]);
            }
        }
        if (sb.length() == 0) return "/";
        return sb.toString();
    }

    static String formatDate(long timestamp, String dateFormat, String dateFormat6)
    {
        return formatDateLocalized(timestamp, dateFormat, dateFormat6, false);
    }

    /**
     * The timestamp is milliseconds after the epoch. A non-empty dateFormat wins, then a non-empty
     * dateFormat6; otherwise a time from an earlier year than now shows its year and one from this
     * year or later shows the time of day. The flag picks formatGmt over format for every branch.
     */
    static String formatDateLocalized(long timestamp, String dateFormat, String dateFormat6, boolean localized)
    {
        DateUtil dt = new DateUtil();

        DateUtil ts = new DateUtil("1970-01-01 00:00:00Z").addMillis(timestamp);

        if (dateFormat.length() > 0)
        {
            if (localized) return ts.formatGmt(dateFormat);
            return ts.format(dateFormat);
        }

        if (dateFormat6 != null && dateFormat6.length() > 0)
        {
            if (localized) return ts.formatGmt(dateFormat6);
            return ts.format(dateFormat6);
        }

        if (ts.getYear() < dt.getYear())
        {
            if (localized) return ts.formatGmt("MMM dd  yyyy");
            return ts.format("MMM dd  yyyy");
        }

        if (localized) return ts.formatGmt("MMM dd HH:mm");
        return ts.format("MMM dd HH:mm");
    }

    static boolean fillAttributesByPath(String path, FileEntry attrs, int level, boolean unixStyle)
    {
        File file = new File(path);
        return fillAttributes(file, attrs, level, unixStyle);
    }

    /**
     * Hashes length bytes of the file starting at startOffset, reading at most 4096 bytes at a
     * time and never past the requested length. Once length reaches 0 the read asks for 0 bytes
     * and the loop ends; if the file ends first, the leftover length makes it throw
     * ProviderException 305.
     */
    static byte[] computeHash(String filename, long startOffset, long length, String method)
        throws Exception
    {
        CryptoFacade hash = new CryptoFacade();
        hash.initDigest(method);
        FileInputStream fis = new FileInputStream(filename);
        byte[] block = new byte[4096];
        fis.skip(startOffset);
        int n;
        while ((n = fis.read(block, 0, (int)Math.min(length, block.length))) > 0)
        {
            hash.updateDigestRange(block, 0, n, false);
            length -= n;
        }
        fis.close();

        if (length > 0)
            throw new ProviderException(305, "Failed to calculator hash.");

        // The final call with an empty array finishes the digest before its value is read.
        hash.updateDigest(new byte[0], true);

        return hash.getDigestValue();
    }

    /**
     * Returns false and leaves attrs unchanged when the file does not exist. A directory gets
     * format 2 and mode 0755; a file gets format 1, its size, and mode 0644 with the owner write
     * bit cleared if it cannot be written. When level is at most 3 the file-type bit is added as
     * well; for a read-only file that gives 0644 & ~0200 = 0444, then 0100444.
     */
    static boolean fillAttributes(File file, FileEntry attrs, int level, boolean unixStyle)
    {
        if (! file.exists()) return false;

        final int _0644  = 0x1A4;   // 0644 octal
        final int _0200  = 0x80;    // 0200 octal

        final int _040000 = 0x4000; // Directory.
        final int _0100000 = 0x8000; // Regular file.

        int permis = 0;
        if (file.isDirectory())
        {
            attrs.setFormat(2); // Directory.
            permis = 0755; // 0x1ed == 0755 octal
            if (level <= 3)
                permis |= _040000;
        }
        else
        {
            attrs.setFormat(1); // Regular file.
            permis = _0644;
            if (! file.canWrite()) permis &= (~_0200);
            if (level <= 3)
                permis |= _0100000;

            attrs.setSize(file.length());
        }
        attrs.setMode(permis);


        // All three times take the last-modified milliseconds, and the extra field holds the
        // sub-second part in nanoseconds: a time ending in 123 ms gives 123000000.
        long ts = file.lastModified();
        int nanos = (int) ((ts % 1000) * 1000000);
        attrs.setCtime(ts);
        attrs.setCtimeExtra(nanos);
        attrs.setAtime(ts);
        attrs.setAtimeExtra(nanos);
        attrs.setMtime(ts);
        attrs.setMtimeExtra(nanos);

        return true;
    }

    public static void setModificationTime(String path, FileEntry attributes)
    {
        File f = new File(path);
        // Runs only for a positive ctime; the extra field is divided by 1000000, which turns
        // nanoseconds into milliseconds before they are added.
        if (attributes.getCtime() > 0)
            f.setLastModified(attributes.getCtime() + (attributes.getCtimeExtra() / 1000000));
    }

    /**
     * Reads ";"-separated name=value pairs and ignores names it does not know. Each name maps to
     * the same FileEntry field that serializeAttributes writes under it, so serializing and then
     * parsing restores those fields.
     */
    public static void parseAttributes(FileEntry attrs, String attributeString)
    {
        String pairs[] = StringUtil.tokenize(attributeString, ";", true, false);
        for (int i = 0; i < pairs.length; i++)
        {
            ConfigSetting p4 = new ConfigSetting(pairs[i]);

            if (p4.matchesName("MIMEType"))
                attrs.setTag(p4.getValueString());
            else if (p4.matchesName("AllocationSize"))
                attrs.setChecksum(p4.getLong());
            else if (p4.matchesName("ATimeNS"))
                attrs.setMtimeExtra(p4.getInt());
            else if (p4.matchesName("MTimeNS"))
                attrs.setCtimeExtra(p4.getInt());
            else if (p4.matchesName("CreateTimeNS"))
                attrs.setAtimeExtra(p4.getInt());
            else if (p4.matchesName("TextHint"))
                attrs.setChecksumType(p4.getInt());
            else if (p4.matchesName("LinkCount"))
                attrs.setFileIndex(p4.getInt());
            else if (p4.matchesName("UntranslatedName"))
                attrs.setLabel(p4.getValueString());
        }
    }

    /**
     * Writes all eight fields in a fixed order with ";" after each but the last.
     */
    public static String serializeAttributes(FileEntry attrs)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("MIMEType").append("=").append(attrs.getTag()).append(";");
        sb.append("AllocationSize").append("=").append(attrs.getChecksum()).append(";");
        sb.append("ATimeNS").append("=").append(attrs.getMtimeExtra()).append(";");
        sb.append("MTimeNS").append("=").append(attrs.getCtimeExtra()).append(";");
        sb.append("CreateTimeNS").append("=").append(attrs.getAtimeExtra()).append(";");
        sb.append("TextHint").append("=").append(attrs.getChecksumType()).append(";");
        sb.append("LinkCount").append("=").append(attrs.getFileIndex()).append(";");
        sb.append("UntranslatedName").append("=").append(attrs.getLabel());
        return sb.toString();
    }

    /**
     * Maps status codes 0 to 31, except 4, to messages, and 25 and 26 share one message; any other
     * code, including 4 and negative values, gives "Server error.".
     */
    public static String errorMessage(int statusCode)
    {
        switch (statusCode)
        {
            case 0:  return "OK";
            case 1:  return "End of file reached.";
            case 2:  return "File does not exist.";
            case 3:  return "Permission denied.";
            case 5:  return "Bad message received.";
            case 6:  return "No connection.";
            case 7:  return "Connection lost";
            case 8:  return "Operation not supported.";

            case 9:
                return "The handle value was invalid.";
            case 10:
                return "The file path does not exist or is invalid.";
            case 11:
                return "File already exists.";
            case 12:
                return "The file is on read-only media, or the media is write protected.";
            case 13:
                return "The requested operation cannot be completed because there is no"+
                       "media available in the drive.";
            case 14:
                return "Out of space.";
            case 15:
                return "Quota exceeded.";
            case 16:
                return "The principal specified is unknown.";
            case 17:
                return "The file could not be opened because it is locked by another process.";
            case 18:
                return "The directory is not empty.";
            case 19:
                return "The specified file is not a directory.";
            case 20:
                return "The filename is not valid.";
            case 21:
                return "Too many symbolic links.";
            case 22:
                return "The file cannot be deleted.";
            case 23:
                return "One of the parameters was invalid.";
            case 24:
                return "The specified file is a directory.";
            case 25:
            case 26:
                return "The byte range could not be locked.";
            case 27:
                return "An operation was attempted on a file for which a delete operation is pending.";
            case 28:
                return "File is corrupt.";
            case 29:
                return "The specified owner is not valid.";
            case 30:
                return "The specified group is not valid.";
            case 31:
                return "The byte range lock could not be obtained.";

            default:
                break;
        }
        return "Server error.";
    }

    public static String toUnixSeparator(boolean unixStyle, String filename)
    {
        // Only a name that is exactly a single backslash becomes "/" in Unix style; any other name
        // is returned as given.
        return ((unixStyle && filename.equals("\\")) ? "/" : filename);
    }

    /**
     * In Unix style null parts count as empty, a relative path starting with "/" is returned
     * alone, and otherwise one "/" is placed between the two parts. Otherwise
     * HashtableUtil.joinPath joins them and every backslash in the result is replaced with
     * PathConstants.BACKSLASH_REPLACEMENT.
     */
    public static String combinePath(boolean unixStyle, String baseDir, String relativePath)
    {
        if (unixStyle)
        {
            // Sanity checks.
            if (baseDir == null) baseDir = "";
            if (relativePath == null) relativePath = "";

            // Absolute pathes.
            if (relativePath.startsWith("/"))
                return relativePath;

            if (baseDir.length() > 0 && ! baseDir.endsWith("/"))
                baseDir += "/";

            return baseDir + relativePath;
        }

        return HashtableUtil.joinPath(baseDir, relativePath).replaceAll("\\\\", PathConstants.BACKSLASH_REPLACEMENT);
    }

    /**
     * Returns false when either array is null or empty; otherwise returns the negation of
     * StringUtil.equalBytes on the two whole arrays.
     */
    public static boolean isBytesNotContained(byte seq[], byte pattern[])
    {
        if (seq == null || seq.length <= 0 || pattern == null || pattern.length <= 0)
            return false;
        return ! StringUtil.equalBytes(seq, pattern);
    }

    /**
     * Scans left to right and writes the replacement for each non-overlapping match. For seq
     * {1,2,3}, pattern {2} and replacement {9,9} it writes 1, 9, 9, 3.
     */
    public static void writeReplaced(OutputStream os, byte seq[], byte pattern[], byte replace2[])
        throws IOException
    {
        for (int i = 0; i < seq.length;)
        {
            // If rest of the sequence is smaller than the pattern
            // then pattern cannot be found, simply write out one byte
            // and continue.
            boolean found = true;
            if ((i + pattern.length) <= seq.length)
            {
                for (int k = 0; k < pattern.length; k++)
                {
                    found = (seq[i + k] == pattern[k]);
                    if (! found) break;
                }
            }
            else
                found = false;

            // If found then inject replacement, otherwise just
            // copy byte to output stream.
            if (found)
            {
                os.write(replace2);
                i += pattern.length;
            }
            else
            {
                os.write(seq, i, 1);
                i++;
            }
        }
    }

    /**
     * Scans the first len bytes and tracks in n how much each replacement changes the size. With
     * seq "aXb", len 3, pattern "X" and replacement "YY", n ends at 1 and the result is the 4
     * bytes "aYYb".
     */
    public static byte[] replaceBytes(byte seq[], byte pattern[], byte replacement[], int len)
        throws IOException
    {
        ByteBuilder bout = new ByteBuilder();

        int n = 0;
        for (int i = 0; i < len;)
        {
            // If rest of the sequence is smaller than the pattern
            // then pattern cannot be found, simply write out one byte
            // and continue.
            boolean found = true;
            if ((i + pattern.length) <= seq.length)
            {
                for (int k = 0; k < pattern.length; k++)
                {
                    found = (seq[i + k] == pattern[k]);
                    if (! found) break;
                }
            }
            else
                found = false;

            // If found then inject replacement, otherwise just
            // copy byte to output stream.
            if (found)
            {
                for (int k = 0; k < replacement.length; k++)
                    bout.appendByte(replacement[k]);
                n += replacement.length - pattern.length;
                i += pattern.length;
            }
            else
            {
                bout.appendByte(seq[i]);
                i++;
            }
        }


        // The built bytes already equal len + n in count, so the copy takes all of them.
        byte newSeq[] = new byte[len + n];
        System.arraycopy(bout.toBytes(), 0, newSeq, 0, newSeq.length);
        return newSeq;
    }

    /**
     * Keeps the list in ascending order of the priority int at offset 1, placing a new packet
     * after every packet whose priority is equal or lower, so equal priorities keep their arrival
     * order. With priorities [1,3,5] a new 3 goes to index 2, giving [1,3,3,5].
     */
    public static void insertSorted(BinaryPacketBuffer packet, Vector list)
    {
        if (list.size() == 0)
        {
            list.add(packet);
            return ;
        }

        int priority = packet.readIntAt(1);

        // Always at the end of the list.
        if (priority == 2)
        {
            list.add(packet);
            return ;
        }

        BinaryPacketBuffer last = (BinaryPacketBuffer) list.lastElement();
        int lastPriority = last.readIntAt(1);
        if (lastPriority <= priority)
        {
            // Append last.
            list.add(packet);
            return ;
        }

        // The scan starts one before the last element, because the last one has already been found
        // to be higher.
        for (int i = list.size() - 2; i >= 0; i--)
        {
            BinaryPacketBuffer curPacket = (BinaryPacketBuffer) list.get(i);
            int curPrioity = curPacket.readIntAt(1);
            if (curPrioity <= priority)
            {
                list.insertElementAt(packet, i + 1);
                return ;
            }
        }

        // Every existing packet is higher, so the new one becomes the head.
        list.insertElementAt(packet, 0);
    }

    /**
     * Creates a packet of the given subtype.
     */
    public static BinaryPacketBuffer createEntry(byte subType)
    {
        // The header is an int 0 and the subtype byte; every subtype except 1 gets a second int 0.
        BinaryPacketBuffer entry = new BinaryPacketBuffer();
        entry.appendInt(0);
        entry.writeByte(subType);
        if (subType != 1)
            entry.appendInt(0);
        return entry;
    }

    public static BinaryPacketBuffer createFileEntry(
            String baseDir,
            String filename,
            int type,
            long size,
            int version,
            int nameFormat,
            boolean isReadable,
            boolean unixSep,
            String unixSep2,
            String label3)
    {
        // A boolean becomes 1 or 0 here, so the branch for any other readability value is reached
        // only through buildFileEntry directly.
        return buildFileEntry(baseDir, filename, type, size, version, nameFormat,
            isReadable ? 1 : 0, unixSep, unixSep2, label3);
    }

    public static BinaryPacketBuffer buildFileEntry(
            String baseDir,
            String filename,
            int type,
            long size,
            int version,
            int nameFormat,
            int isReadable,
            boolean unixSep,
            String unixSep2,
            String label3)
    {
        // If filename and baseDir are given then concatenate the
        // two. However if filename already starts with the base path,
        // then do not concatenate.
        String tmp = filename;
        // A filename that already starts with this prefix is used unchanged; any other filename is
        // combined with baseDir.
        final String basePath = toUnixSeparator(unixSep, unixSep2);
        if (! tmp.startsWith(basePath))
            tmp = combinePath(unixSep, baseDir, filename);

        BinaryPacketBuffer entryBlock = createEntry((byte) 3);
        entryBlock.writeString(tmp, label3);

        int block2Mask = 0;
        // From version 5 on, most types write an extra int before the mask, while versions up to 4
        // write only the mask. Types 15 and unknown types write no extra int, and unknown types
        // leave the mask at 0.
        switch (type)
        {
            case 3:
                // Fall-through
            case 17:
                if (version >= 5)
                    entryBlock.appendInt(129);
                if (version <= 4)
                {
                    block2Mask = 1;
                }
                else // version >= 5
                {
                    block2Mask = 2;
                }

                break;

            case 4:
                // Fall-through
            case 14:
                // Fall-through
            case 18:
                // For a size above 0 the extra int is 258 | 4 = 262; for size 0 it stays 258.
                if (version >= 5)
                {
                    int mask = 258;

                    if (size > 0) mask |= 4;
                    entryBlock.appendInt(mask);
                }
                // In versions up to 4 the readability bits are added only for a size of 0: a
                // readable empty entry gets 2 | 8 | 0x10 = 0x1A.
                if (version <= 4)
                {
                    block2Mask = 2;
                    if (size == 0)
                    {
                        block2Mask |= 8;
                        if (isReadable == 1)
                            block2Mask |= 0x10;
                        else if (isReadable == 0)
                            block2Mask |= 0x20;
                    }
                } // version <= 4
                else
                {
                    // A readability value other than 1 or 0 gives mask 3.
                    if (isReadable == 1)
                        block2Mask = 1;
                    else if (isReadable == 0)
                        block2Mask = 0;
                    else
                        block2Mask = 3;
                }

                break;

            case 5:
                if (version >= 5)
                    entryBlock.appendInt(262);
                if (version <= 4)
                {
                    block2Mask = 14;
                }
                else
                {
                    block2Mask = 11;
                }
                break;

            case 12:
                if (version >= 5)
                    entryBlock.appendInt(258);
                block2Mask = 2;
                break;

            case 15:
                block2Mask = 1;
                break;

            default:
                break;
        } // switch (type)

        // Name format 1 adds 0x40 in version 4 and 0x20 from version 5 on; earlier versions add
        // nothing. A version 5 type 4 readable entry thus goes from 1 to 0x21.
        if (nameFormat == 1 && version >= 4)
        {
            if (version == 4)
                block2Mask |= 0x40;
            else
                block2Mask |= 0x20;
        }

        entryBlock.appendInt(block2Mask);

        // The file properties.
        FileAttributes fileBlock = new FileAttributes();
        fileBlock.setFormat(1);
        fileBlock.setFlags(0);
        fileBlock.writeTo(entryBlock, version);

        return entryBlock;
    }

    public static BinaryPacketBuffer createDataEntry(byte seqNo[], long len, int plusSyncByteCount)
    {
        // Subtype 5 carries a blob, a long length and an int count, in that order.
        BinaryPacketBuffer entryBlock = createEntry((byte) 5);
        entryBlock.writeBlob(seqNo);
        entryBlock.writeLong(len);
        entryBlock.appendInt(plusSyncByteCount);
        return entryBlock;
    }

    public static BinaryPacketBuffer createReplacedEntry (
            byte key[],
            long pos,
            byte data[],
            int offs,
            int len,
            int xlatByte1,
            byte pattern[],
            byte replacement[]) throws IOException
    {
        // Subtype 6 carries the key blob, then the position, then the length-prefixed data.
        BinaryPacketBuffer entryBlock = createEntry((byte) 6);

        entryBlock.writeBlob(key);
        entryBlock.writeLong(pos);

        // The replacement runs only when the flag is 1 and the whole data array, not just the
        // range, passes isBytesNotContained; the range is copied first so replaceBytes sees it
        // starting at 0.
        if (xlatByte1 == 1 && FileUtils.isBytesNotContained(data, pattern)) {
            final byte[] newSeq = FileUtils.replaceBytes(Arrays.copyOfRange(data, offs, offs + len), pattern, replacement, len);
            // The replaced array holds only the data range and starts at 0, so it is read from
            // 0.
            entryBlock.writeLengthPrefixed(newSeq, 0, newSeq.length);
        } else {
            entryBlock.writeLengthPrefixed(data, offs, len);
            // Copy of the data range; the copy is not used further.
            final byte[] tmpData = new byte[len];
            System.arraycopy(data, offs, tmpData, 0, tmpData.length);
        }


        return entryBlock;
    }

}
