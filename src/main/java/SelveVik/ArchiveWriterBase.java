package SelveVik;

import static java.io.File.separatorChar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The base class for archivers that write or extract entries.
 */

abstract class ArchiveWriterBase extends AbstractArchiver {
	
	/** The root path. */
	protected String rootPath = "";
	
	/** The entries. */
	protected Vector entries;
	
	/** The selection flags, one per entry. */
	protected boolean[] selected;
	
	/** The exclusion filters. */
	protected String destination = "";
	
	/** The excluded attribute flags. */
	protected int flags2 = 0;
	
	/** The extract files only. */
	private boolean extractFilesOnly = false;
	
	/** Whether subdirectories are recursed. */
	protected boolean recurse;
	
	/**
	 * Shared by every instance because the field is static.
	 */
	protected static int bufferSize2 = 256;

	/** Quiet mode. */
	protected boolean quiet;

	/**
	 * Instantiates a new archive writer base.
	 */
	public ArchiveWriterBase(Object builder) {
		super(builder);
		// Quiet mode is on from construction; reset() restores the same value.
		quiet = true;
		entries = new Vector();
		selected = new boolean[0];
		recurse = true;
	}

	/**
	 * Returns the entries.
	 *
	 * @return The entries.
	 */
	public Vector checkBusy() {
		return entries;
	}

	public Vector getEntries() {
		return entries;
	}

	@Override
	public void setArchiveName(String archiveName) throws ProtocolException {
		if (isBusy())
			throwError(125, "Component is busy.");

		try {
			// Cached offsets are cleared to -1 before a new archive is opened, so positions from
			// the previous archive are never reused.
			resetEntries();
			resetState();

			super.setArchiveName(archiveName);
		} catch (IOException ex) {
			handleException(ex);
		}
	}

	protected void resetEntries() throws IOException {
		for (int i = 0; i < entries.size(); ++i) {
			((ArchiveEntry) entries.elementAt(i)).setOffset(-1L);
			((ArchiveEntry) entries.elementAt(i)).setDataOffset(-1L);
		}
	}

	/**
	 * Sets the filters of the files to exclude. Separate multiple filters with a pipe (|).
	 *
	 * @param makeDirectories The exclusion filters.
	 */
	public void makeDirectories(String makeDirectories) throws ProtocolException {
		if (isBusy())
			throwError(125, "Component is busy.");

		destination = makeDirectories;
	}

	private void setExcludedAttributes(int newFlags) throws ProtocolException {
		if (isBusy())
			throwError(125, "Component is busy.");
		flags2 = newFlags;
	}

	private void parseFlags(String newFlags) throws ProtocolException {
		try {
			// A numeric value is taken as the mask itself; anything else falls through to the
			// letter form below.
			setExcludedAttributes(IntValue.parseValue(newFlags));
		} catch (Exception e) {
			int i = 0;
			// Letters can appear in any order and case, for example "rh" gives 0x01 | 0x02 = 0x03;
			// unknown letters are ignored.
			newFlags = newFlags.toUpperCase();
			if (newFlags.indexOf('H') != -1)
				i |= 0x02;
			if (newFlags.indexOf('S') != -1)
				i |= 0x04;
			if (newFlags.indexOf('A') != -1)
				i |= 0x20;
			if (newFlags.indexOf('R') != -1)
				i |= 0x01;
			setExcludedAttributes(i);
		}
	}

	public String getFlagsString() {
		// Letters come out in the fixed order H, S, A, R, so parseFlags reads the result back to
		// the same mask.
		String flagsString = "";
		if ((flags2 & 0x02) == 0x02)
			flagsString += "H";
		if ((flags2 & 0x04) == 0x04)
			flagsString += "S";
		if ((flags2 & 0x20) == 0x20)
			flagsString += "A";
		if ((flags2 & 0x01) == 0x01)
			flagsString += "R";
		return flagsString;
	}

	public boolean getExtractFilesOnly() {
		return extractFilesOnly;
	}

	public void setExtractFilesOnly(boolean extractFilesOnly) {
		this.extractFilesOnly = extractFilesOnly;
	}

	public void setQuiet(boolean quietMode) throws ProtocolException {
		quiet = quietMode;
	}

	public void setRecurse(boolean recurse) throws ProtocolException {
		if (isBusy())
			throwError(125, "Component is busy.");
		this.recurse = recurse;
	}

	/**
	 * Optional path that will be pre-pended to file names of the entries.
	 * <p/>&nbsp;<br/><b>Initial value:</b> "".
	 */
	public void setRootPath(String rootPath) throws ProtocolException {
		this.rootPath = toPlatformSeparators(rootPath);
		// Only a non-empty root gets a trailing separator, so that rootPath + name joins cleanly
		// while "" stays empty.
		if (!rootPath.equals("") && !endsWithSeparator(rootPath))
			this.rootPath += separatorChar;
	}

	public String getRootPath() {
		return rootPath;
	}

	@Override
	protected String getConfigValue(PropertyAccessor pa) throws ProtocolException {
		// A bare property reads the value; a property with a value writes it and returns "".
		if (pa.matchesName("excludedattributes")) {
			if (pa.isBare())
				return "" + getFlagsString();
			else
				parseFlags(pa.getValueString());
			return "";
		}
		if (pa.matchesName("GuiAvailable")) {
			if (pa.isBare())
				return "" + isSupported();
			else
				onStatus(pa.getBoolean());
			return "";
		}

		if (pa.matchesName("ExtractFilesOnly")) {
			if (pa.isBare())
				return "" + getExtractFilesOnly();
			else
				setExtractFilesOnly(pa.getBoolean());
			return "";
		}

		return super.getConfigValue(pa);
	}

	protected boolean writeEntry(String completeFilenameArg, String completeFilename, InputStream contents, long modifiedTime, int attributes, OutputStream destination) throws ProtocolException {
		String completeFilename2 = completeFilenameArg;

		if (!completeFilename2.equals("")) {
			// Paths on disk are built only when writing to files without a caller stream; stream
			// output keeps the bare entry name.
			if (writeToFile && destination == null) {
				// create directories if needed
				completeFilename2 = rootPath + completeFilename2;
				createParentDirectories(completeFilename2);

				// check target directory
				if (isLocalDirectory(completeFilename2)) {
					// A trailing "/" on the archive name marks a directory entry; for a directory
					// entry only the time stamp is set and no data is written.
					if (!completeFilename.endsWith("/"))
						throw new ProtocolException(112, "Can't write file " + completeFilename2
								+ ": a directory of that name already exists.");

					if (preserveModifiedTime)
						new File(completeFilename2).setLastModified(modifiedTime);

					return true;
				}
			}
		}

		try {
			return processStream(completeFilename2, completeFilename, contents, modifiedTime, attributes,
					false, destination);
		} catch (IOException ex) {
			handleException(ex);
			return false;
		}
	}

	protected abstract void isSimulable(int i) throws ProtocolException;

	/**
	 * Returns true if the entry at the given index is excluded.
	 *
	 * @param i index of the entry
	 */
	protected boolean initRuntime(int i) throws IOException {
		// An entry with no path, such as one fed from an InputStream, is never excluded by
		// attributes or filters.
		if (((ArchiveEntry) entries.elementAt(i)).getPath().equals(""))
			return false;

		// Any attribute bit that is also set in flags2 excludes the entry.
		if ((flags2 & ((ArchiveEntry) entries.elementAt(i)).getAttributes()) != 0)
			return true;

		// The archive itself is excluded by canonical path so it is never added into its own
		// output.
		if (!archiveName.equals("")) {
			// exclude archive name
			if ((new File(((ArchiveEntry) entries.elementAt(i)).getPath())).getCanonicalPath()
					.equals((new File(archiveName)).getCanonicalPath()))
				return true;
		}

		return matchesAny(((ArchiveEntry) entries.elementAt(i)).getPath(), destination, true);
	}

	/**
	 * Checks whether the file of an entry can be opened for reading.
	 *
	 * @param nameArg the file name
	 * @param i index of the entry
	 * @return True if the file could not be opened.
	 */
	protected boolean canReadEntry(String nameArg, int i) throws ProtocolException {
		String name = nameArg;

		// checking if file exists
		if (((ArchiveEntry) entries.elementAt(i)).getInputStream() != null) {
			// Stream entries have no file name to derive one from, so a compressed name is
			// required.
			if (((ArchiveEntry) entries.elementAt(i)).getCompressedName().length() == 0)
				throw new ProtocolException(124, "Must specify a compressed name when using the InputStream functionality.");
			return false; // don't check InputStreams
		}

		if (name.equals(""))
			return true;

		File tempFile = new File(name);
		if (tempFile.isDirectory())
			return false;

		try {
			// A shared lock from 0 to Long.MAX_VALUE covers the whole file, so any exclusive lock
			// held elsewhere shows up as a failure.
			if (checkForFileLocks) {
				FileInputStream fi = new FileInputStream(name);
				FileChannel fc = null;
				try {
					fc = fi.getChannel();
					java.nio.channels.FileLock lock = fc.tryLock(0L, Long.MAX_VALUE,
							true);
					if (lock == null)
						throw new IOException("File is locked.");
					lock.release();
				} finally {
					if (fc != null)
						fi.close();

					if (fi != null)
						fi.close();
				}
			} else
				new FileInputStream(name).close();
		} catch (IOException ex) {
			// Any open or lock failure is reported per entry and marks it unreadable instead of
			// aborting the run.
			reportEntryError("Could not open file for read.", 111, i, name);
			return true;
		}
		return false;
	}

	/**
	 * Sets up the selection flags and the expected byte total for the entries.
	 */
	protected boolean prepareEntries() throws IOException, ProtocolException {
		if (isBusy())
			throwError(125, "Component is busy.");

		resetState();

		/* calculate total from selected files */
		bytesProcessed = 0L;
		bytesExpected = 0L;

		// The array only grows; a longer array from an earlier run is kept and its tail entries
		// are ignored.
		if (selected.length < entries.size()) {
			selected = new boolean[entries.size()];
		}
		for (int i = 0; i < entries.size(); ++i) {
			// use the file name when no compressed name is set
			if (((ArchiveEntry) entries.elementAt(i)).getCompressedName()
					.equals(""))
				((ArchiveEntry) entries.elementAt(i)).setCompressedName(
						getFileName(((ArchiveEntry) entries.elementAt(i)).getPath()));

			// Here selected[i] holds the negation of initRuntime.
			selected[i] = !(initRuntime(i));

			if (selected[i]) {
				if (((ArchiveEntry) entries.elementAt(i)).getInputStream() != null) {
					// available() is used as the size estimate for stream entries.
					bytesExpected += ((ArchiveEntry) entries.elementAt(i)).getInputStream().available();
				} else
					bytesExpected += (((ArchiveEntry) entries.elementAt(i)).getSize());
			}
		}

		return true;
	}

	/**
	 * Set up the component for the output operation.
	 */
	@Override
	protected boolean prepareOutput() throws IOException, ProtocolException {
		if (isBusy())
			throwError(125, "Component is busy.");

		resetState();

		if (!super.prepareOutput())
			return false;

		return prepareEntries();
	}

	/**
	 * Initializes the archive.
	 */
	public abstract void initialize() throws ProtocolException;

	/**
	 * Processes all entries in the archive.
	 *
	 * @param selectionOn whether only the selected entries are processed
	 */
	private void processAllEntries(boolean selectionOn) throws ProtocolException {
		state = 3;
		for (int i = 0; i < entries.size() && !aborted; i++) {

			// The flag is a one-element array so the listener (sendFlags) can change it.
			boolean[] skip = new boolean[]{(selectionOn) ? !selected[i] : false};

			// With a root path set, outside streaming, entries whose path resolves outside the
			// root are skipped and reported.
			if (!StringUtil2.isEmpty(rootPath) && !streaming && !isInsideRoot(i)) {
				skip[0] = true;
				reportEntryError("File has relative path outside the root folder.", 136,
						i, ((ArchiveEntry) entries.elementAt(i)).getPath(), true);
			}

			sendFlags(i, skip);

			// The attribute mask is checked again after sendFlags, so entries that the listener
			// unskipped are still filtered.
			if (skip[0] || (((ArchiveEntry) entries.elementAt(i)).getAttributes() & flags2) != 0)
				continue;

			onEntry(i);

			String filename = ((ArchiveEntry) entries.elementAt(i)).getPath();
			try {
				// The path is cut to the bare file name only for this call; finally puts the full
				// path back even on error.
				if (getExtractFilesOnly())
					((ArchiveEntry) entries.elementAt(i)).setPath(
							getFileName(((ArchiveEntry) entries.elementAt(i)).getPath()));
				isSimulable(i);
			} catch (ProtocolException ex) {
				// State 1 is set while the error is reported and state 3 is restored after, so
				// processing continues with the next entry.
				state = 1;
				reportEntryError(ex.getMessage(), ex.getErrorCode(), i, ((ArchiveEntry) entries.elementAt(i)).getPath());
				state = 3;
			} finally {
				((ArchiveEntry) entries.elementAt(i)).setPath(filename);
			}

			setListenerEvent(i);
		}
		state = 1;
	}

	private boolean isInsideRoot(int i) {
		String filename = ((ArchiveEntry) entries.elementAt(i)).getPath();
		if (!StringUtil2.isEmpty(filename)) {
			filename = rootPath + filename;
			return isSubpath(rootPath, filename);
		}

		return true;
	}

	protected boolean isNameValid(int i) {
		String filename = ((ArchiveEntry) entries.elementAt(i)).getCompressedName();
		if (!StringUtil2.isEmpty(filename)) {
			// Prefixing "./" makes the name relative; names with ".." segments that resolve
			// outside "." fail.
			return isSubpath(".", "./" + filename);
		}

		return true;
	}

	public static boolean isWindows() {
		return BaseConnection2.isOsName("windows");
	}

	public static boolean isSubpath(String basePathStr, String subPathStr) {
		File basePath = new File(basePathStr);
		File subPath = new File(subPathStr);

		try {
			String base = basePath.getCanonicalPath();
			String sub = subPath.getCanonicalPath();
			// Windows paths are compared without case.
			if (isWindows()) {
				base = base.toLowerCase();
				sub = sub.toLowerCase();
			}
			if (sub.equals(base))
				return true;
			// Appending the separator keeps "/a/bc" from matching base "/a/b".
			if (!base.endsWith(File.separator))
				base += File.separator;
			if (sub.startsWith(base))
				return true;
		} catch (IOException ignore) {
		}

		// An IOException while resolving canonical paths counts as not inside.
		return false;
	}

	/**
	 * Called before an entry is processed. Does nothing by default.
	 *
	 * @param index the index of the entry being processed
	 */
	protected void onEntry(int index) throws ProtocolException {
	}

	/**
	 * Called before the entries are processed.
	 */
	protected abstract void startOperation() throws IOException, ProtocolException;

	/**
	 * Called after the entries are processed.
	 */
	protected abstract void finishOperation() throws IOException;

	private void runOperation(boolean selected, String searchString) throws ProtocolException {
		try {
			aborted = false;
			if (isBusy())
				throwError(125, "Component is busy.");

			// State 1 means ready; any other state runs initialize() first.
			if (state != 1)
				initialize();

			startOperation();

			/* calculate total from selected files */
			bytesProcessed = 0L;
			bytesExpected = 0L;

			if (selected) {
				if (this.selected.length < entries.size())
					this.selected = new boolean[entries.size()];

				for (int i = 0; i < entries.size(); ++i) {
					// An entry is selected when it matches the search filters and none of the
					// exclusion filters.
					this.selected[i] = (matchesAny(((ArchiveEntry) entries.elementAt(i)).getCompressedName(),
							searchString, false) && !matchesAny(((ArchiveEntry) entries.elementAt(i)).getCompressedName(),
							destination, false));

					if (this.selected[i])
						bytesExpected += (((ArchiveEntry) entries.elementAt(i)).getSize());
				}
			} else {
				for (int i = 0; i < entries.size(); ++i)
					bytesExpected += (((ArchiveEntry) entries.elementAt(i)).getSize());
			}

			processAllEntries(selected);

			finishOperation();
		} catch (Exception ex) {
			// On any failure the entry list and state are cleared before the error is handled.
			entries.clear();
			resetState();
			handleException(ex);
		}
	}

	/**
	 * Processes all the entries in the archive.
	 */
	public void processAll() throws ProtocolException {
		runOperation(false, "");
	}

	/**
	 * Processes the entries matching the selection filters.
	 *
	 * @param selector The selection filters. Separate multiple filters with a pipe (|).
	 *                 <p/>Ex.: Taxes*.xls | Profit*.csv <p/>
	 */
	public void extractSelected(String selector) throws ProtocolException {
		runOperation(true, selector);
	}

	/**
	 * Adds a file to the list of entries.
	 * <p/>Files whose canonical path is already in names are skipped.
	 */
	protected void addFile(String pathname, String fileName, Vector names, File file,
						   boolean isDirectory, boolean recurse) throws ProtocolException, IOException {

		if (file == null) {
			file = new File(pathname);
			isDirectory = file.isDirectory();
		}

		String canonicalFileName = file.getCanonicalPath();

		if (!archiveName.equals("") && canonicalFileName.equals(new File(archiveName).getCanonicalPath()))
			return;

		// Duplicate canonical paths are skipped, so overlapping patterns add each file once.
		if (names.contains(canonicalFileName))
			return;
		names.add(canonicalFileName);

		// A directory with an empty relative name, such as the top folder of a wildcard, is walked
		// but gets no entry of its own.
		if (!isDirectory || fileName.length() > 0) {
			addEntry();

			if (isDirectory && !endsWithSeparator(fileName))
				fileName = fileName + '/';

			((ArchiveEntry) entries.elementAt(entries.size() - 1)).setCompressedName(fileName);
			((ArchiveEntry) entries.elementAt(entries.size() - 1)).setPath(pathname);
			int attr = computeFileFlags(file, isDirectory);
			((ArchiveEntry) entries.elementAt(entries.size() - 1)).setAttributes((new IntValue(attr)).getValue());
		}
		if (isDirectory && recurse) {
			// list() returns null for unreadable folders; those are skipped silently.
			String[] list = file.getCanonicalFile().list();
			if (list == null)
				return;
			for (int i = 0; i < list.length; ++i)
				addFile(withSeparator(pathname) + list[i],
						withSeparator(fileName) + list[i], names, null, false, recurse);
		}
	}

	protected void addEntry() {
		entries.add(new ArchiveEntry());
	}

	private static String withSeparator(String dirname) {
		if (dirname.length() == 0)
			return "";

		char last = dirname.charAt(dirname.length() - 1);
		if (last == separatorChar || last == '/')
			return dirname;

		return dirname + separatorChar;
	}

	/**
	 * Recurses all files in a directory
	 *
	 * @param preMask file name filter pattern: e.g. "*.*", "*.exe"
	 * @param entry   directory to examine
	 * @param offset  the prefix for the relative names of the added entries
	 * @param names   the canonical absolute path names already added
	 */
	protected void addDirectory(String preMask, String entry, String offset, Vector names)
			throws ProtocolException, IOException {

		if (entry.equals(""))
			entry = ".";
		String[] list = (new File(entry)).getCanonicalFile().list();
		char last;
		if (list == null)
			return;
		for (int i = 0; i < list.length; ++i) {
			if (aborted)
				return;

			processEvents(0);

			String filename = entry;
			last = entry.charAt(entry.length() - 1);

			if (last != separatorChar && last != '/')
				filename += separatorChar;

			filename += list[i];
			File file = new File(filename);
			boolean isDirectory = file.isDirectory();

			if (isDirectory) {
				if (recurse) {
					if (pathMatches(list[i], preMask))
						addFile(filename, offset + list[i] + '/', names, file,
								isDirectory, false);
					addDirectory(preMask, filename,
							offset + (list[i]) + '/', names);
				}
			} else {
				if (pathMatches(list[i], preMask))
					addFile(filename, offset + list[i], names, file,
							isDirectory, false);
			}
		}
	}

	/**
	 * Add a single pattern.
	 */
	protected void addPattern(String pattern, Vector names) throws ProtocolException, IOException {
		if (!hasWildcard(pattern))
			addFile(unescapeBrackets(pattern), getFileName(unescapeBrackets(pattern)), names, null, false, recurse);
		else
			addDirectory(getFileName(pattern), getParentPath(pattern), "", names);
	}

	/**
	 * Get a vector of the canonical paths of all files in the 'entries' vector.
	 */
	private Vector getCanonicalPaths() throws IOException {
		Vector<String> result = new Vector<String>();
		for (int i = 0; i < entries.size(); ++i) {
			result.add((new File(((ArchiveEntry) entries.elementAt(i)).getPath())).getCanonicalPath());
		}
		return result;
	}

	/**
	 * Adds files to the list of entries.
	 *
	 * @param names The names of the files to add to the archive. May include wildcards. Filters are separated by pipe ('|') instances.<br/>Ex.: Taxes*.xls | Profit*.csv
	 * @throws ProtocolException
	 */
	public void addNames(String names) throws ProtocolException {
		if (isBusy())
			throwError(125, "Component is busy.");

		try {
			resetState();

			// Paths already in the list are seeded so repeated calls do not add the same file
			// again.
			Vector bnames = getCanonicalPaths();
			StringTokenizer st = new StringTokenizer(names, "|");
			while (st.hasMoreTokens() && !aborted) {
				addPattern(st.nextToken().trim(), bnames);
			}

			// An abort during adding drops everything, including earlier entries, through reset().
			if (aborted)
				reset();
		} catch (IOException ex) {
			handleException(ex);
		}
	}

	/**
	 * Closes the archive and sets properties to their default values.
	 */
	public void reset() throws ProtocolException {
		setArchiveName("");
		entries.clear();
		setExcludedAttributes(0);
		setDebugFlag(false);
		setStreaming(false);
		makeDirectories("");
		setRootPath("");
		setQuiet(true);
		setRecurse(true);
		setEncoding("");
		aborted = false;
	}

	@Override
	public void onCloseChanged(boolean v) {
		reset();
		super.onCloseChanged(v);
	}

	/**
	 * This function determines if at least one of the patterns is matched to filespec.
	 *
	 * <p/>Patterns may contain wildcards: [ ] ? *
	 * <p/>A pattern ending with a separator matches every path below that directory.
	 *
	 * @param filespec Path to use for matching.
	 * @param patterns Filter masks. Separate multiple filters with a pipe (|).
	 * @param checkSegments If True the directory parts are compared as canonical paths.
	 * @return True if at least one pattern matches.
	 */
	protected boolean matchesAny(String filespec, String patterns, boolean checkSegments) {
		StringTokenizer st = new StringTokenizer(patterns, "|");
		while (st.hasMoreTokens()) {
			String pattern = st.nextToken().trim();
			if (pattern.length() == 0)
				continue;

			if (checkSegments) {
				// Both sides are canonicalised by their directory part only, so a wildcard in the
				// file name survives.
				if (!getParentPath(pattern).equals("")) {
					try {
						String canonicalPath = (new File(getParentPath(pattern))).getCanonicalPath();
						if (!endsWithSeparator(canonicalPath))
							canonicalPath += separatorChar;
						pattern = canonicalPath + getFileName(pattern);
					} catch (IOException ex) {
						continue;
					}
				}
				if (!getParentPath(filespec).equals("")) {
					try {
						String canonicalPathFilespec = (new File(getParentPath(filespec))).getCanonicalPath();
						if (!endsWithSeparator(canonicalPathFilespec))
							canonicalPathFilespec += separatorChar;
						filespec = canonicalPathFilespec + getFileName(filespec);
					} catch (IOException ex) {
						continue;
					}
				}
			}

			if (pathEquals(filespec, pattern)) {
				return true;
			}

			// A pattern ending in a separator matches every path below it, and also the directory
			// itself written without a trailing separator.
			if (endsWithSeparator(pattern)) {
				if (pattern.length() <= filespec.length()) {
					if (pathEquals(filespec.substring(0, pattern.length()), pattern))
						return true;
				} else if (!endsWithSeparator(filespec)
						&& (pathEquals(filespec + "\\", pattern) || pathEquals(filespec + "/", pattern))) {
					return true;
				}
			}

			String pfn = getFileName(pattern);
			if (!pfn.equals(pattern)) { /* contains path */
				// The pattern applies in its own folder, or with recurse and a wildcard also in
				// subfolders beneath it.
				if (pathEquals(getParentPath(pattern), getParentPath(filespec)))
					;
				else if (recurse && pathStartsWith(getParentPath(filespec), getParentPath(pattern)) && hasWildcard(pattern))
					;
				else
					continue;

				String pfi = getFileName(filespec);
				if (pfi.length() > 0 && pathMatches(pfi, pfn))
					return true;
			} else {
				if (hasWildcard(pattern)) {
					String fn = getFileName(filespec);
					if (pathMatches(fn, pattern))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * This function determines if a candidate path equals another path.
	 * Both separators are treated alike.
	 *
	 * @param path1  Left path.
	 * @param path2  Right path.
	 * @return True if the paths are equal.
	 */
	protected boolean pathEquals(String path1, String path2) {
		path1 = path1.replace(separatorChar, '/');
		path2 = path2.replace(separatorChar, '/');

		// When the separator is not '/', comparison ignores case.
		if (!isFileSeparatorSlash()) {
			path1 = path1.toUpperCase();
			path2 = path2.toUpperCase();
		}

		return path1.equals(path2);
	}

	/**
	 * This function determines if a candidate path starts with another path.
	 *
	 * @param path    Left path.
	 * @param prefix  Right path.
	 * @return True if the path starts with prefix.
	 */
	protected boolean pathStartsWith(String path, String prefix) {
		if (!isFileSeparatorSlash()) {
			path = path.toUpperCase();
			prefix = prefix.toUpperCase();
		}

		return path.startsWith(prefix);
	}

	/**
	 * This function determines if a candidate path matches a path mask.
	 *
	 * <p/>Path mask may contain wildcards: * ? [ ]
	 *
	 * @param path     Candidate path, e.g. 'CurrentFile.dat'
	 * @param pathMask Path mask, e.g. '*.dat'
	 * @return True if the path matches the mask.
	 */
	protected boolean pathMatches(String path, String pathMask) {
		if (!isFileSeparatorSlash()) {
			path = path.toUpperCase();
			pathMask = pathMask.toUpperCase();
		}

		return WildcardMatcher.matches(path, pathMask);
	}

	/**
	 * Checks whether the text contains a wildcard: * (asterisk), ? (question mark) or an unescaped [.
	 *
	 * @param text   The value to examine.
	 * @return True if a wildcard is present.
	 */
	protected boolean hasWildcard(String text) {
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			if (ch == '?')
				return true;
			else if (ch == '*')
				return true;
			else if (ch == '[') {
				// "\[" is an escaped bracket, not a wildcard.
				if (i == 0 || text.charAt(i - 1) != '\\')
					return true;
			}
		}

		return false;
	}

	protected boolean isLocalDirectory(String path) {
		return (new File(path)).isDirectory();
	}

	protected boolean endsWithSeparator(String path) {
		if (path.length() == 0)
			return false;

		char lastChar = path.charAt(path.length() - 1);
		// Both separators count whatever the platform.
		return lastChar == '/' || lastChar == '\\';
	}

	@Override
	protected boolean isStreamSource() {
		return true;
	}
}
