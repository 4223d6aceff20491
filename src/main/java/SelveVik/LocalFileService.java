package SelveVik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

/**
 * Resource provider backed by the local file system.
 */
public class LocalFileService implements ResourceProvider {
    Context context;

    /**
     * Create a local file service.
     *
     * @param ec the context used to resolve local paths
     */
    public LocalFileService(Context ec) {
        context = ec;
    }

    /**
     * Return the file name of the resource.
     *
     * @param resourceName The name of the resource
     * @return The name of the resource
     */
    @Override
    public String resolve(String resourceName) {
        return new File(resolveLocalPath(resourceName)).getName();
    }

    /**
     * Retrieve input stream for the reading of the specified resource.
     *
     * @param resourceName The name of the resource to load
     * @param dotName      not used
     * @param validate     not used
     * @return The input stream
     */
    @Override
    public InputStream openInput(String resourceName, String dotName,
            boolean validate) throws IOException {
        File file = new File(resolveLocalPath(resourceName));
        return new FileInputStream(file);
    }

    /**
     * Retrieve output stream for the writing of the specified resource.
     *
     * @param resourceName The name of the resource to write
     * @param dotName      the mode; '+' appends, 'f' creates missing parent directories
     * @param isText       not used
     * @return The output stream
     */
    @Override
    public OutputStream openOutput(String resourceName, String dotName,
            boolean isText)
            throws IOException {
        String fileName = resolveLocalPath(resourceName);
        boolean append = false;
        // Any '+' anywhere in the mode string turns on append; without it an existing file is
        // truncated.
        if (dotName.indexOf('+') >= 0) {
            append = true;
        }
        // With 'f', parent directories are created first so the open below does not fail on a
        // missing folder. A mkdirs failure is ignored here and only shows up when the stream is
        // opened.
        if (dotName.indexOf('f') >= 0) {
            // A name with no separator has no parent part, so no directory is created for it.
            int pos = fileName.lastIndexOf(File.separatorChar);
            if (pos != -1) {
                String path = fileName.substring(0, pos);
                File dir = new File(path);
                dir.mkdirs();
            }
        }
        File file = new File(fileName);
        return new FileOutputStream(file, append);
    }

    /**
     * List entries of the resource specified in the pattern and optionally
     * type.
     *
     * @param resourceName The name of the resource to list entries of.
     * @param dotName The pattern used to find the entries.
     * @param dotExt the type use to filter the entries.
     * @return An array of entries, or null if the directory cannot be listed.
     */
    @Override
    public FileListEntry[] listEntries(String resourceName, String dotName,
            String dotExt)
            throws IOException, CodedException2 {
        File directory = new File(resolveLocalPath(resourceName));
        String files[] = null;

        // list all files or directories depending on the flag.
        if (dotExt.equals("file")) {
            // The 'file' and 'dir' types apply dotName as a filter, while 'all' and an empty type
            // list every entry unfiltered.
            files = directory.list(new WildcardFileFilter(dotName));
        } else if (dotExt.equals("dir")) {
            files = directory.list(new DirectoryFilter(dotName));
        } else if (dotExt.equals("all") || dotExt.equals("")) {
            files = directory.list();
        }

        // An unknown type leaves files null, as does a path that is not a listable directory; both
        // return null rather than an empty array.
        if (files == null) {
            return null;
        }

        // sort the files
        Arrays.sort(files);

        FileListEntry[] result = new FileListEntry[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new FileListEntry();
            result[i].name = files[i];
            // The path is resolved again for each entry, so the base name gets resolved once per
            // file listed.
            File f = new File(resolveLocalPath(resourceName), files[i]);
            result[i].lastModified = f.lastModified();
            result[i].path = f.getCanonicalPath();
            result[i].lastModifiedText = (new DateTime(new Date(f.lastModified()))).format("s");
            if (f.isFile()) {
                result[i].entryType = "file";
                // Only regular files get a size; a directory keeps size at its default.
                result[i].size = f.length();
            } else if (f.isDirectory()) {
                result[i].entryType = "dir";
            } else {
                result[i].entryType = "unknown";
            }
        }
        return result;
    }

    /**
     * Check if the resource with name "resourceName" exists.
     *
     * @param resourceName The name of the resource
     * @param entryName not used
     * @return true if such an resource name exists.
     */
    @Override
    public boolean hasEntry(String resourceName, String entryName)
            throws IOException, CodedException2 {
        File file = new File(resolveLocalPath(resourceName));
        return StringUtil.fileExists(file);
    }

    /**
     * Get the type of the resource with name "resourceName".
     *
     * @param resourceName The name of the resource
     * @param entryName not used
     * @return "file", "dir" or "unknown".
     */
    @Override
    public String readEntry(String resourceName, String entryName)
            throws IOException, CodedException2 {
        File directory = new File(resolveLocalPath(resourceName));
        if (directory.isFile()) {
            return "file";
        } else if (directory.isDirectory()) {
            return "dir";
        } else {
            return "unknown";
        }
    }

    /**
     * Resolve the parent directory path for the given resource name.
     *
     * @param resourceName The name of the resource to resolve the path for.
     * @return The absolute path of the parent directory, or the given name if there is none
     */
    @Override
    public String getParentDirName(String resourceName)
            throws IOException, CodedException2 {
        String parent = resourceName;
        File file = new File(resolveLocalPath(resourceName));
        if (file.getParentFile() != null) {
            // getAbsolutePath makes a relative parent absolute against the working directory. A
            // bare name with no parent is returned exactly as it was given, unresolved.
            parent = file.getParentFile().getAbsolutePath();
        }
        if (file.isFile()) {
        }
        return parent;
    }

    /**
     * Get the update date of the file.
     *
     * @param resourceName The path to retrieve the update date of.
     * @return The update date.
     */
    @Override
    public long getLength(String resourceName) throws CodedException2 {
        File file = new File(resolveLocalPath(resourceName));
        if (!StringUtil.fileExists(file)) {
            throw new FunctionException("file:FileService",
                    "The specified file does not exist.");
        }
        // This returns the modification time in epoch milliseconds, not a size, matching the
        // "update date" in the doc comment.
        return file.lastModified();
    }

    /**
     * Resolve the given resource name to a local file path.
     *
     * @param resourceName the resource name, optionally with a file:// prefix
     * @return the resolved path
     */
    public String resolveLocalPath(String resourceName) {
        String fileName = resourceName;
        boolean resolve = true;

        // on windows
        if (File.separator.equals("\\")) {
            resolve = false;
            if (resourceName.startsWith("file:///")) {
                fileName = resourceName.substring(8);
            } else if (resourceName.startsWith("file://")) {
                fileName = resourceName.substring(5);
            }
        } else // on unix
        {
            try {
                File f = new File(resourceName);
                // The canonical path is computed only as a check: when it succeeds the name is
                // used as given, and when it throws the name goes through ParsedUri.
                f.getCanonicalPath();
                resolve = false;
            } catch (Exception e) {
                // not a usable path, normalize it below
            }
        }
        if (resolve) {
            try {
                ParsedUri normalizer = new ParsedUri(resourceName);
                fileName = normalizer.getRawPath();
            } catch (Exception e) {
                // on errors proceed anyway
            }
        }
        // Every branch ends here, so the context always gets the last word on the final path.
        return NameUtil.resolvePath(context, fileName);
    }
}
