package SelveVik;

import java.io.File;
import java.util.Date;
import java.util.Vector;

class PathUtil
{
    /**
     * Indexed by one octal digit 0 to 7; the two trailing entries are never reached, because
     * permissionsFromMode rejects digits above 7.
     */
    private static final String[] pString = {
        "---", "--x", "-w-", "-wx", "r--", "r-x", "rw-", "rwx",  "---", "--x"};

    /**
     * Fill the response with the list directory result, taking care of trailing wildcards (i.e. "5/line/*.*").
     * On error, replyCode and replyString are filled.
     */
    public static void listDirectory(
        final String localDirPath,
        final String vPath,
        final String command,
        final String lineSep,
        final String[] response, /* it will contain the list of files. */
        final FtpUserAccount rootFileSystemEntry,
        final int listRecentDaysConsideredNewFile,
        final int[] replyCode, /* reply code in case of error */
        final String[] replyString /* reply message in case of error */)
    {
        // The argument localDirPath path may be a real directory, or a real directory trailing with wildcard(such as "dir1/*.*").

        String dirPath = localDirPath;
        String betaDirPath = vPath;

        // Compare the local directory and virtural directory paths, checking if the local paths point a real file.
        int posCh = betaDirPath.lastIndexOf("/");
        String spec = ""; // empty spec means display all files and directories.

        String betaParentPath = "";
        String parentPath = "";
        if (posCh >= 0 && (command.equals("LIST") || command.equals("MLSD")))
        {
            betaParentPath = betaDirPath.substring(0, posCh);
            parentPath = dirPath.substring(0, dirPath.length() - (betaDirPath.length() - betaParentPath.length()));
            spec = betaDirPath.substring(posCh + 1);
            // A spec counts as a pattern only with '*', '?', or a '[' followed later by ']'.
            if (spec.contains("*") || spec.contains("?")
                || (spec.indexOf("[") >= 0 && spec.indexOf("]") > spec.indexOf("[")))
            {
                //有通配，看看没有通配的路径是否有效
                if (!new File(dirPath).exists() && new File(parentPath).exists())
                {
                    // The caller gave a pattern(i.e "5/line/*.*"), not a real directory.
                    dirPath = parentPath;
                    betaDirPath = betaParentPath;

                    if (dirPath.length() == 0)
                        dirPath = "/";
                    if (betaDirPath.length() == 0)
                        betaDirPath = "/";
                }
                else
                {
                    spec = ""; // the path is a full path.
                }
            }
            else
            {
                // Reset.
                spec = "";
            }
        }
        else
        {
            // Reset.
            spec = "";
        }

        File dirFile = new File(dirPath);

        if (!dirFile.exists())
        {
            replyCode[0] = 303;
            replyString[0] = "The directory \"" + dirPath + "\" does not exist.";
            return; // error
        }
        // MLST may describe a single file; every other command needs a directory.
        if (dirFile.isFile() && !command.equals("MLST"))
        {
            replyCode[0] = 303;
            replyString[0] = "The \"" + dirPath + "\" is a file, not a directory.";
            return; // error
        }

        StringBuffer outBuf = new StringBuffer();

        if (command.equals("MLST"))
        {
            // Modify 代表最后修改时间，Change 代表权限最后修改时间。
            String dateStr = new DateUtil(dirFile.lastModified()).formatGmt("yyyyMMddHHmmss");
            outBuf.append("250-Listing " + betaDirPath + lineSep);
            if (dirFile.isDirectory())
                outBuf.append(" type=dir;modify=" + dateStr + "; " + betaDirPath + lineSep);
            else
                outBuf.append(" type=file;size=" + dirFile.length() + ";modify=" + dateStr + "; " + betaDirPath + lineSep);
            outBuf.append("250 End");
            response[0] = outBuf.toString();
            return;
        }

        // listFiles can return null on an I/O error; that is reported as an error.
        File[] fileList = dirFile.listFiles();
        if (fileList == null)
        {
            replyCode[0] = 303;
            replyString[0] = "The directory \"" + dirPath + "\" cannot be listed.";
            return; // error
        }
        // NLST ignores the spec and lists every entry.
        if (command.equals("NLST"))
        {
            for (int i = 0; i < fileList.length; i++)
            {
                outBuf.append(fileList[i].getName());
                outBuf.append(lineSep);
            }
            response[0] = outBuf.toString();
            return;
        }
        if (command.equals("MLSD"))
        {
            for (int i = 0; i < fileList.length; i++)
            {
                // Check match with spec.
                if (spec.length() > 0)
                    if (!WildcardMatcher.matches(fileList[i].getName(), spec))
                        continue;

                outBuf.append("type=");
                if (fileList[i].isFile())
                {
                    outBuf.append("file;");
                    outBuf.append("size=" + fileList[i].length() + ";");
                }
                else
                    outBuf.append("dir;");

                // Modify 代表最后修改时间，Change 代表权限最后修改时间。
                outBuf.append("modify=");
                outBuf.append(new DateUtil(fileList[i].lastModified()).formatGmt("yyyyMMddHHmmss"));
                outBuf.append("; " + fileList[i].getName());

                outBuf.append(lineSep);
            }
            response[0] = outBuf.toString();
            return;
        }
        if (command.equals("LIST"))
        {
            // A negative day count keeps the 30-day default. For example, 7 days gives 7*86400000
            // = 604800000 ms.
            long listRecentMillisConsideredNewFile = 30L * 24L * 60L * 60L * 1000L; // 30 days
            if (listRecentDaysConsideredNewFile >= 0)
                listRecentMillisConsideredNewFile = (long) (listRecentDaysConsideredNewFile) * 24L * 60L * 60L * 1000L;

            Vector modeOfFiles = new Vector(); // permissions.
            Vector fileOwners = new Vector(); // owners or UIDs.
            Vector fileGroups = new Vector(); // groups or PIDs.
            Vector fileSizes = new Vector(); // file length.
            Vector fileDates = new Vector(); // create date(or modify date).
            Vector fileNames = new Vector(); // file names.

            FormattedBuffer sb = new FormattedBuffer();

            for (int i = 0; i < fileList.length; i++)
            {
                // Check match with spec.
                if (spec.length() > 0)
                    if (!WildcardMatcher.matches(fileList[i].getName(), spec))
                        continue;

                addEntryFields(fileList[i], rootFileSystemEntry, modeOfFiles, fileOwners, fileGroups);
                fileSizes.add(fileList[i].isFile() ? (fileList[i].length() + "") : "0"); // define size of file list.
                String fmtString = "MMM dd  yyyy";
                // 最近修改的文件显示时间为 12/31 13:30 格式，否则使用 12/31 2006 格式。
                if (System.currentTimeMillis() - fileList[i].lastModified() < listRecentMillisConsideredNewFile)
                    fmtString = "MMM dd HH:mm";
                DateUtil c = new DateUtil(fileList[i].lastModified());
                fileDates.add((c.formatGmt(fmtString)));
                fileNames.add((fileList[i].getName()));
            }

            // Parse all fields as a line for 'ls' command.
            int ownerMax = maxLength(fileOwners);
            int groupMax = maxLength(fileGroups);
            // Owner and group columns are padded to the widest value. For example, owners "ab" and
            // "root" give "%4s".
            String resFormat = "%s 1 %" + ownerMax + "s %" + groupMax + "s %20s %s %s" + lineSep;
            for (int i = 0; i < modeOfFiles.size(); i++)
            {
                sb.appendFormat(
                    resFormat,
                    new Object[]
                    {
                        (String) modeOfFiles.get(i),
                        (String) fileOwners.get(i),
                        (String) fileGroups.get(i),
                        (String) fileSizes.get(i),
                        (String) fileDates.get(i),
                        (String) fileNames.get(i), });
            }

            response[0] = sb.getText();
            return;
        }
    }

    /**
     * Convert DirEntry list to listing string to list directory.
     *
     * @param command
     *        a string such as LIST, NLST etc.
     * @param vPath
     *        the virtual path definition in the YAC.
     * @param lineSep
     *        Line separator for the listing string, such as "\r\n".
     * @param userEntry
     *        the user entry
     * @param fileList
     *        a flat list with six strings per entry: [fileName, fileSize, fileLastModifyTime(yyyyMMddHHmmss), isFile("true"/"false"), fsPermission, factsString]
     * @param listRecentDaysConsideredNewFile
     *        number of days to determine whether a file is old or new for example file modify dates(if smaller than listRecentDaysConsideredNewFile, then use HH:MM instead of YYYY).
     * @param session
     *        receives a warning for each entry that is skipped.
     * @return
     *        the listing string content
     */
    public static String formatListing(
        final String command,
        final String vPath,
        final String lineSep,
        final FtpUserAccount userEntry,
        final Vector fileList,
        final int listRecentDaysConsideredNewFile,
        final FtpSession session)
    {
        // fileList is flat, with six strings per entry; a size that is not a multiple of 6 runs
        // past the end.
        final int minFields = 6;

        // Compare the local directory and virtural directory paths, checking if the local paths point a real file.
        int posCh = vPath.lastIndexOf("/");
        String spec = ""; // empty spec means display all files and directories.

        // Unlike listDirectory, the parent path is not checked here; any wildcard in the last
        // segment becomes the filter.
        if (posCh >= 0 && (command.equals("LIST") || command.equals("MLSD")))
        {
            spec = vPath.substring(posCh + 1);
            if (spec.contains("*") || spec.contains("?")
                || (spec.indexOf("[") >= 0 && spec.indexOf("]") > spec.indexOf("[")))
            {
                // 有通配符
            }
            else
            {
                // Reset.
                spec = "";
            }
        }
        else
        {
            // Reset.
            spec = "";
        }

        StringBuffer outBuf = new StringBuffer();

        if (command.equals("MLST"))
        {
            String pathName = vPath;
            // MLST matches by the last path segment only, against the entry names.
            if (posCh >= 0)
                pathName = pathName.substring(posCh + 1);

            for( int i = 0; i < fileList.size(); i += minFields )
            {
                String fileName = (String) fileList.get(i);
                String sSize = (String) fileList.get(i + 1);
                String dateString = (String) fileList.get(i + 2);
                boolean isFile = "true".equals(((String) fileList.get(i + 3)).toLowerCase());

                if( !fileName.equals(pathName))
                    continue;

                // Modify 代表最后修改时间，Change 代表权限最后修改时间。
                String dateStr = dateString;
                outBuf.append("250-Listing " + vPath + lineSep);
                if( !isFile )
                    outBuf.append(" type=dir;modify=" + dateStr + "; " + vPath + lineSep);
                else
                    outBuf.append(
                        " type=file;size=" + sSize + ";modify=" + dateStr + "; " + vPath + lineSep);
                outBuf.append("250 End");
                return outBuf.toString();
            }

            // Returned when no entry name equals the last segment of vPath.
            return "550 File or directory not found.";
        }

        if (command.equals("NLST"))
        {
            // NLST ignores the spec and lists every entry.
            for( int i = 0; i < fileList.size(); i += minFields )
            {
                String fileName = (String) fileList.get(i);
                outBuf.append(fileName);
                outBuf.append(lineSep);
            }
            return outBuf.toString();
        }

        if (command.equals("MLSD"))
        {
            for( int i = 0; i < fileList.size(); i += minFields )
            {
                String fileName = (String) fileList.get(i);
                String sSize = (String) fileList.get(i + 1);
                String dateString = (String) fileList.get(i + 2);
                boolean isFile = "true".equals(((String) fileList.get(i + 3)).toLowerCase());

                // Check match with spec.
                if( spec.length() > 0 )
                    if( !WildcardMatcher.matches(fileName, spec))
                        continue;

                outBuf.append("type=");
                if( isFile )
                {
                    outBuf.append("file;");
                    outBuf.append("size=" + sSize + ";");
                }
                else
                    outBuf.append("dir;");

                // Modify 代表最后修改时间，Change 代表权限最后修改时间。
                outBuf.append("modify=");
                outBuf.append(dateString);
                outBuf.append("; " + fileName + lineSep);
            }
            return outBuf.toString();
        }

        if (command.equals("LIST"))
        {
            long listRecentMillisConsideredNewFile = 30L * 24L * 60L * 60L * 1000L; // 30 days
            if (listRecentDaysConsideredNewFile >= 0)
                listRecentMillisConsideredNewFile = (long) (listRecentDaysConsideredNewFile) * 24L * 60L * 60L * 1000L;

            Vector modeOfFiles = new Vector(); // permissions.
            Vector fileParas = new Vector(); // number of paras or number of nodes.
            Vector fileOwners = new Vector(); // owners or UIDs.
            Vector fileGroups = new Vector(); // groups or PIDs.
            Vector fileSizes = new Vector(); // file length.
            Vector fileDates = new Vector(); // create date(or modify date).
            Vector fileNames = new Vector(); // file names.

            FormattedBuffer sb = new FormattedBuffer();

            for (int i = 0; i < fileList.size(); i += minFields)
            {
                String fileName = (String) fileList.get(i);
                String sSize = (String) fileList.get(i + 1);
                String dateString = (String) fileList.get(i + 2);
                boolean isFile = "true".equals(((String) fileList.get(i + 3)).toLowerCase());
                // The fifth field is parsed as the permission mode, for example 755, even though
                // the variable is named for link counts.
                String nlinksString = (String) fileList.get(i + 4);
                String attrString = (String) fileList.get(i + 5);

                // parseNumber failing on non-numeric text is not caught here.
                int fsPermission = StringUtil2.parseNumber(nlinksString);
                String permString = permissionsFromMode(fsPermission);
                if (permString == null)
                {
                    session.logMessage(
                            202,
                            "The DirEntry \"" + fileName + "\" has an invalid permission value \"" + fsPermission + "\", ignore it.");
                    continue;
                }

                String fmtString = "MMM dd  yyyy";
                // 最近修改的文件显示时间为 12/31 13:30 格式，否则使用 12/31 2006 格式。
                DateUtil fileLastModified = parseModifiedTime(dateString);
                // Entries with a bad mode or a bad time are logged with code 202 and skipped, not
                // reported to the client.
                if (fileLastModified == null)
                {
                    session.logMessage(
                            202,
                            "The DirEntry \"" + fileName + "\" has an invalid modified time string \"" + dateString + "\", ignore it.");
                    continue;
                }

                // Check match with spec.
                if (spec.length() > 0)
                    if (!WildcardMatcher.matches(fileName, spec))
                        continue;

                // getOffsetMillis is compared against the current epoch time to choose between
                // time and year formats.
                if (System.currentTimeMillis() - (fileLastModified.getOffsetMillis())
                    < listRecentMillisConsideredNewFile)
                    fmtString = "MMM dd HH:mm";

                // Add entry fields, fileType, mode, UNIX.uid, fileLinks, or form attrString "type=file;size=272;modify=20070102190621;UNIX.uid=0;UNIX.gid=1;UNIX.mode=0100644;nlink=1".
                char[] fileType = new char[]
                { (isFile ? '-' : 'd') };
                int[] nlinks = new int[]
                { 1 };
                String[] uOwner = new String[]
                { userEntry.getName() };
                String[] uGroup = new String[]
                { userEntry.getDisplayName() };
                String[] linkName = new String[]
                { "" };
                // The defaults are a regular file or directory, 1 link, and the user's name and
                // display name; facts in attrString override them.
                parseFacts(attrString, fileType, nlinks, uOwner, uGroup, linkName);

                // Add entry fields, permissions, owners, groups.
                fileParas.add((nlinks[0]) + "");
                fileOwners.add((uOwner[0]));
                fileGroups.add((uGroup[0]));
                fileSizes.add((isFile ? sSize : "0"));
                modeOfFiles.add((fileType[0] + permString));
                // Symbolic links are shown in the ls style "name -> target".
                if (linkName[0].length() > 0)
                    fileName = fileName + " -> " + linkName[0];

                DateUtil c = fileLastModified;
                fileDates.add((c.format(fmtString)));
                fileNames.add((fileName));
            }

            // Parse all fields as a line for 'ls' command.
            int parasMax = maxLength(fileParas);
            int ownerMax = maxLength(fileOwners);
            int groupMax = maxLength(fileGroups);
            String resFormat =
                "%s %" + parasMax + "s %" + ownerMax + "s %" + groupMax + "s %20s %s %s" + lineSep;
            for (int i = 0; i < modeOfFiles.size(); i++)
            {
                sb.appendFormat(
                    resFormat,
                    new Object[]
                    {
                        (String) modeOfFiles.get(i),
                        (String) fileParas.get(i),
                        (String) fileOwners.get(i),
                        (String) fileGroups.get(i),
                        (String) fileSizes.get(i),
                        (String) fileDates.get(i),
                        (String) fileNames.get(i), });
            }

            return sb.getText();
        }
        else
            return "";
    }

    /**
     * 根据虚拟路径，从物理路径中定位物理路径。如果virtualPathConfig为空，返回空字符串。
     * @param rootPathString
     *        the root path string
     * @param virtualPathConfig
     *        the virtual path string configured in YAC
     * @param pathName
     *        the path the ftp client sent, such as "/subdir1/plan.doc"
     * @return
     *        the real path string such as "c:/dir1/dir2/plan.doc".
     */
    public static String resolveAgainstRoot(
        String rootPathString, String virtualPathConfig, String pathName)
    {
        // An empty config, or a path outside it, yields "", not a path.
        if (virtualPathConfig.length() > 0 && pathName.startsWith(virtualPathConfig))
        {
            String relativePath =
                pathName.substring(virtualPathConfig.length())
                    .trim();
            // One leading separator is dropped, so "/" alone maps to the root itself.
            if (relativePath.startsWith("/") || relativePath.startsWith("\\"))
            {
                if (relativePath.length() == 1)
                    relativePath = "";
                else
                    relativePath = relativePath.substring(1); // if relativePath=/subdir1/plan.doc, then result=subdir1/plan.doc
            }
            return PathJoiner.join(new File(rootPathString).getAbsolutePath(), relativePath);
        }
        else
            return "";
    }

    /**
     * Check if the given path name is in the definition and is a directory. If virtualRootPath is empty, then it is not checked any more.
     * @param virtualRootPath
     *        a virtual root directory path in yac, such as "/abc/"
     * @param virtualPathDefinition
     *        a virtual path definition string, such as "/abc/" or ""
     * @param subDirPath
     *        the virtual path given by a authenticated ftp client, such as "/abc/d1"
     * @return
     *        true if it is a owned directory.
     */
    public static boolean isDirectoryUnder(
        String virtualRootPath, String virtualPathDefinition, String subDirPath)
    {
        // The prefix test is plain string matching, so "/abc" also accepts "/abcd".
        if (!subDirPath.startsWith(virtualPathDefinition))
            return false;
        // With no root configured, any path under the definition counts as a directory.
        if (StringUtil2.isEmpty(virtualRootPath))
            return true; // the virtual path may be empty.

        String filePath = resolveAgainstRoot(virtualRootPath, virtualPathDefinition, subDirPath);
        return new File(filePath).isDirectory();
    }

    /**
     * Normalize a path.
     * A path starting with "/" is returned as is; otherwise it is appended to homePath
     * and its "." and ".." parts are resolved.
     * @param homePath
     *        the home path.
     * @param path
     *        the path.
     * @return
     *        the normalized path.
     */
    public static String normalizePath(String homePath, String path)
    {
        String returnPath = "";

        // Absolute paths are returned without resolving "." or "..".
        if (path.startsWith("/"))
            return path;
        String absPath;
        if (homePath.endsWith("/"))
            absPath = homePath + path;
        else
        {
            // It is a relative path.
            absPath = homePath + "/" + path;
        }

        // Process ".\" and "..\" in the path definition string.
        String[] nameArray = StringUtil2.split(absPath, "/", true, false);
        boolean replaced = false;
        for (int i = 0; i < nameArray.length; i++)
        {
            if (nameArray[i].equals(".")) // the same directory.
            {
                nameArray[i] = null;
                replaced = true;
            }
            else if (nameArray[i].equals("..")) // the parent directory.
            {
                // find its first previous non-".." directory.
                for (int j = i - 1; j >= 0; j--)
                {
                    if (nameArray[j] != null && !nameArray[j].equals(".."))
                    {
                        nameArray[i] = null;
                        nameArray[j] = null;
                        replaced = true;
                        break;
                    }
                }
            }
        }

        // Without "." or "..", the path, including any doubled slashes, is returned unchanged.
        if (!replaced) // no possibility of having '.' or '..' in the path name.
        {
            returnPath = absPath;
        }
        else // had processed ".\" and "..\"
        {
            StringBuffer sb = new StringBuffer();
            if (absPath.startsWith("/"))
                sb.append("/");
            for (int i = 0; i < nameArray.length; i++)
            {
                if (nameArray[i] != null)
                {
                    sb.append(nameArray[i]);
                    sb.append("/");
                }
            }
            returnPath = sb.toString();
            // A trailing slash is kept only if the input had one, or the result is the root.
            if (!absPath.endsWith("/") && !returnPath.equals("/"))
                returnPath = returnPath.substring(0, returnPath.length() - 1);
        }

        return returnPath;
    }

    /**
     * Set last modified time of specified file to dateString.
     * @param fullFileName
     *        the full local file name on disk.
     * @param dateString
     *        the date string in format of "yyyyMMddHHmmss[.sss]"
     * @param message
     *        will be filled with reason if returns false.
     * @return
     *        true if success.
     */
    public static boolean setFileTime(
        final String fullFileName, final String dateString, final String[] message)
    {
        File f = new File(fullFileName);
        if (!f.isFile())
        {
            message[0] = "The file \"" + fullFileName + "\" does not exist.";
            return false;
        }

        // Check parameter.
        if (dateString.length() != 14 && dateString.length() != 18)
        {
            message[0] =
                "Invalid time value \""
                    + dateString
                    + "\"; it should be in the format of '"
                    + "yyyyMMddHHmmss"
                    + "' or '"
                    + "yyyyMMddHHmmss.SSS"
                    + "'.";
            return false;
        }

        try
        {
            // Try .sss yyyyMMddHHmmss
            f.setLastModified(
                millisSince1970(
                    DateUtil.parseAnyOf(
                        dateString, new String[]
                        { "yyyyMMddHHmmss", "yyyyMMddHHmmss.SSS" }, false)));
        }
        catch (Exception ex)
        {
            message[0] = ProtocolException.describe(ex);
            return false;
        }

        return true;
    }

    /**
     * Create a new file name from the old one by inserting the first counter index that gives a not existing file.
     * @param oldFileName
     *        old file name
     * @param suffix
     *        receives the file suffix (including the dot), or "" if there is none.
     * @param index
     *        receives the counter index string.
     * @return
     *        the file which is not exist on the disk.
     */
    public static File uniqueFile(
        final String oldFileName, final String[] suffix, final String[] index)
    {
        String baseName = oldFileName;
        int i = 0;
        String suffixString = "";
        int posDot = oldFileName.lastIndexOf(".");
        if (posDot > 0)
        {
            baseName = oldFileName.substring(0, posDot);
            suffixString = oldFileName.substring(posDot);
        }

        while (new File(baseName + i + suffixString).exists())
        {
            i++;
        }
        suffix[0] = suffixString;
        index[0] = i + ("");

        return new File(baseName + i + suffixString);
    }

    // Depend on current time zone.
    public static long millisSince1970(Date date)
    {
        // This uses local-time midnight, so the result is shifted by the zone offset from true
        // epoch milliseconds. Date(70,0,1) is year 1970.
        Date origin = new Date(70, 0, 1); // Jan 1, 1970 in the local time zone.
        return date.getTime() - origin.getTime();
    }

    public static String permissionsFromMode(int fsPermission)
    {
        // Negative values are rejected here; the later >= 0 checks can never fail.
        if (fsPermission < 0)
            return null;
        // 转换成字符串，每一位十进制数字对应一组 rwx 权限。
        int others_fsPermission = fsPermission % 10;
        fsPermission = fsPermission / 10;
        int owner_fsPermission = fsPermission % 10;
        fsPermission = fsPermission / 10;
        int group_fsPermission = fsPermission % 10;
        fsPermission = fsPermission / 10;
        // 高位必须为 0
        int ignored_fsPermission = fsPermission;

        // Any value of 1000 or more, or any digit of 8 or 9, is rejected.
        if (ignored_fsPermission == 0
            && others_fsPermission >= 0
            && group_fsPermission >= 0
            && owner_fsPermission >= 0
            && others_fsPermission <= 7
            && group_fsPermission <= 7
            && owner_fsPermission <= 7)
        {
            // The digit for hundreds is emitted first, then tens, then ones.
            return pString[group_fsPermission] + pString[owner_fsPermission]
                + pString[others_fsPermission];
        }
        else
            return null;
    }

    /**
     * Convert date string such as 20070101200020 to DateUtil.
     * @param dateString
     *        the date string.
     * @return
     *        the parsed date, if null, invalid date string.
     */
    public static DateUtil parseModifiedTime(String dateString)
    {
        // Check format.
        if (dateString.length() != 14) // yyyyMMddHHmmss
            return null;
        // Only digits are accepted, so signs or spaces cannot reach the parser.
        for (int i = 0; i < dateString.length(); i++)
        {
            if (dateString.charAt(i) < '0' || dateString.charAt(i) > '9')
                return null;
        }

        try
        {
            return new DateUtil(dateString, "yyyyMMddHHmmss");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // Private////////////////////////////////////////////////////////////
    private static int maxLength(Vector v)
    {
        int maxLength = 0;
        for (int i = 0; i < v.size(); i++)
        {
            // Elements must be non-null; toString is called on each.
            if (v.get(i).toString().length() > maxLength)
                maxLength = v.get(i).toString().length();
        }
        return maxLength;
    }

    private static void addEntryFields(
        File node,
        FtpUserAccount userEntry,
        Vector modeOfFiles,
        Vector fileOwners,
        Vector fileGroups)
    {
        // LIST from disk uses the user's configured permission strings, not the file system's own.
        String permission =
            node.isFile() ? userEntry.getFilePermissions() : userEntry.getDirectoryPermissions();
        String owner = userEntry.getName();
        String group = userEntry.getDisplayName();
        modeOfFiles.add((permission));
        fileOwners.add((owner));
        fileGroups.add((group));
    }

    private static void parseFacts(
        String attrString,
        char[] fileType,
        int[] nlinks,
        String[] uOwner,
        String[] uGroup,
        String[] linkName)
    {
        // "type=file;size=272;modify=20070102190621;UNIX.uid=0;UNIX.gid=1;UNIX.mode=0100644;nlink=1"
        /* More fields
        type
        modify
        perm
        fileType
        nlink
        unique
        UNIX.mode
        unix.mode
        UNIX.uid
        UNIX.gid
        unix.uid
        unix.gid
        mediaType
        charset
        media-type
        lang
        UNIX.owner
        UNIX.group
        unix.owner
        unix.group
        size
        ostype
        unix.version
        unix.device
        unix.ownername
        unix.groupname
        ownername
        maxlinks
        linkname
        unix.link
        sizd
        */
        String[] factArray = StringUtil2.split(attrString, ";", true, false);
        // An explicit filetype fact overrides the 'l' derived from linkname.
        boolean hasLinkName = false;
        boolean hasFileType = false;
        for (int i = 0; i < factArray.length; i++)
        {
            String[] nameValue = StringUtil2.split(factArray[i], "=", true, false);
            // Facts without '=' or with an empty value are ignored; names are matched
            // case-insensitively.
            if (nameValue.length == 2 && nameValue[1].length() > 0)
            {
                String name = nameValue[0].toLowerCase();
                if (name.equals("filetype"))
                {
                    // A filetype value longer than one character is ignored but still blocks the
                    // 'l' default.
                    if (nameValue[1].length() == 1)
                        fileType[0] = nameValue[1].charAt(0);
                    hasFileType = true;
                }
                else if (name.equals("nlink"))
                {
                    try
                    {
                        // A non-numeric nlink leaves the default of 1.
                        nlinks[0] = StringUtil2.parseNumber(nameValue[1]);
                    }
                    catch (Exception ex)
                    {
                        // ignore! intentionally leave blank
                    }
                }
                else if (name.equals("owner"))
                    uOwner[0] = nameValue[1];
                else if (name.equals("ownergroup"))
                    uGroup[0] = nameValue[1];
                else if (name.equals("linkname"))
                {
                    linkName[0] = nameValue[1];
                    hasLinkName = true;
                }
            }
        }

        // If found linkName and no fileType defined, add 'l'.
        if (hasLinkName && !hasFileType)
            fileType[0] = 'l';
    }
}
