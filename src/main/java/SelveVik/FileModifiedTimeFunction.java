/*
 * Implements FILEMODIFIEDTIME(path). The argument is converted to text and canonicalised, and the
 * file's last-modified time is returned as local time.
 */
package SelveVik;

import java.io.File;

/**
 * Returns the last modified time of the given file.
 */
public class FileModifiedTimeFunction extends SqlFunction {

	public FileModifiedTimeFunction() {
		super("FILEMODIFIEDTIME", 93, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);

		String filePath = this.calendar.toText(args[0], (String) null);
		// A null or empty path fails here, and the error then shows an empty URI.
		if (StringUtil.isEmpty(filePath)) {
			throw SqlFunctionMessages.newException("Function", "The URI is invalid '{0}'.", new Object[] { "" });
		}
		String fileName = StringUtil.toCanonicalPath(filePath);

		File file = null;
		try {
			file = new File(fileName);
		} catch (Exception e) {
			throw SqlFunctionMessages.newException("Function", "The URI is invalid '{0}'.", new Object[] { fileName });
		}

		// Directories and missing paths fall through to the same invalid-URI error as a bad path.
		if ((file != null) && (StringUtil.fileExists(file)) && (file.isFile()))
			return DateTime.fromUnixMillis(file.lastModified(), false).toLocal();
		throw SqlFunctionMessages.newException("Function", "The URI is invalid '{0}'.", new Object[] { fileName });
	}
}
