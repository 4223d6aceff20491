package SelveVik;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Event-driven parser for configuration files. The handler receives section starts and ends, keys and values as they are read.
 * 
 * Syntax: "[name]" starts a section, "key = value" sets a value up to the end of the line, "key = {" opens a nested group that "}"
 * closes, and lines starting with '#' are comments. Before the first section, "include FILE" and "includedir DIR" read other files in
 * place.
 */
public final class ConfigFileParser implements CharWriter {
    private int state;
    private ConfigParseHandler handler;
    private StreamTextDecoder lineBuffer; // decodes the input bytes and passes the characters to write()
    private StringBuffer token;
    /**
     * -1 means no section has started yet, so no end event is owed.
     */
    private int sectionCount;
    private boolean inVariable = false; // set while a '%{' variable reference is read inside a value
    private String currentTag = ""; // last key, shown in error messages

    private ArrayList<String> includeDirs; // directories searched for bare include file names

    /**
     * The handler receives all parse events; it may be null.
     */
    public ConfigFileParser(ConfigParseHandler handler) {
        this.handler = handler;
        lineBuffer = new StreamTextDecoder(1024, this);
        state = 0;
        sectionCount = -1;
        token = new StringBuffer(100);

    }

    public void addIncludeDir(String dirName) {
        if (includeDirs == null) {
            includeDirs = new ArrayList<String>();
        }
        includeDirs.add(dirName);
    }

    /**
     * Parses a file; its directory is added to the include directories.
     */
    public void parseFile(String filePd) throws Exception {
        String rootDir, path = filePd;

        File f1 = new File(path);

        if (!StringUtil.fileExists(f1) || !f1.isFile()) {
            throwFormatError("Unable to open the file '" + filePd + "'");
        }

        File f2 = new File(path).getCanonicalFile();
        rootDir = f2.getParent();
        if (rootDir != null && rootDir.length() > 0) {
            addIncludeDir(rootDir);
        }

        parseFileStream(path);
    }

    /**
     * Reads the whole stream, then flushes a pending value and closes the open section.
     * 
     * @throws Exception
     */
    public void parseStream(InputStream s) throws Exception {
        byte[] b = new byte[1024];
        int len = -1;
        while ((len = s.read(b)) > -1) {
            lineBuffer.decode(b, 0, len);
        }

        // A value at end of input without a final newline would otherwise be lost.
        if (token.length() > 0) {
            switch (state) {
            case 5:
                emitValue(token.toString());
                token.setLength(0);
                state = 2;
                break;
            default:
            }
        }

        // Closes the last section, which has no following "[" to close it.
        if (sectionCount > -1) {
            endSection();
        }
    }

    /**
     * Parses the named file and closes it afterwards.
     */
    public void parseFileStream(String filename) // file name + path
            throws Exception {
        FileInputStream stream = new FileInputStream(filename);
        try {
            parseStream(stream);

        } finally {
            stream.close();
        }
    }

    /**
     * Processes one character; the parser keeps its state between calls.
     */
    public void processChar(char ch) throws Exception {
        boolean newSection;

        switch (state) {
        case 0: // before the first section: a section, a comment or a command word
            if (isWhitespaceOrEol(ch)) break;

            if ('[' == ch) {
                state = 1;
                break;
            }

            if ('#' == ch) {
                state = 6;
                break;
            }

            token.append(ch);
            state = 8; // command word such as include
            break;

        case 1: // next characters belong to [section_name]
            if (']' == ch) { // end of section name
                // Every section but the first closes its predecessor, so starts and ends stay
                // paired.
                if (sectionCount > -1) endSection(); // close the previous section
                sectionCount++;
                startSection(token.toString()); // new section
                token.setLength(0);
                state = 2;
                break;
            }

            token.append(ch);
            break;

        case 2: // start of a line inside a section
            if (isWhitespaceOrEol(ch)) {
                break; // skip over all the whitespace
            }

            // Token is always empty in state 2, so '#' starts a comment at the beginning of any
            // line.
            if ('#' == ch && token.length() == 0) {
                state = 7; // comment line
                break;
            }

            if ('[' == ch) {
                state = 1; // next section
                break;
            }

            if ('}' == ch) {
                endSection();
                state = 2; // end of a group
                break;
            }

            token.append(ch);
            state = 3; // got first char of key
            break;

        case 3: // continue building key name
            // A key must be followed by "=" on the same line.
            if (isEol(ch)) throwFormatError("Invalid format. It expects no EOL in tag name.");

            if ('=' == ch) {
                emitKey(token.toString());
                token.setLength(0);
                state = 5;
                break;
            }

            if (isBlank(ch)) {
                emitKey(token.toString());
                token.setLength(0);
                state = 4;
                break;
            }

            token.append(ch);
            break;

        case 4: // skip over after-key whitespace up to '='
            if (isBlank(ch)) break;

            if ('=' == ch) {
                state = 5;
                break;
            }

            // Unreachable after throwFormatError, which always throws.
            throwFormatError("Invalid format. It expects a '=' but found '" + ch + "'. Tag is: " + currentTag);
            break;

        case 5: // value after '='
            if (isBlank(ch) && token.length() == 0) {
                break; // skip over all the whitespace, up to the first value character
            }

            if ('{' == ch) {
                newSection = true;
                // E.g. "a = x%{v}" keeps "%{v}" in the value instead of opening a group.
                if (token.length() > 0) { // a '{' right after '%' starts a variable reference, not a group
                    if ('%' == token.charAt(token.length() - 1)) {
                        newSection = false;
                        inVariable = true; // the matching '}' belongs to the value
                    }
                }
                if (newSection) { // group start
                    startSection(null);
                    state = 2;
                    break;
                }
            }

            // An unmatched "}" ends the group and drops any text already in the token.
            if ('}' == ch) {
                if (inVariable) { // end of the variable reference
                    token.append(ch);
                    inVariable = false; // turn off flag now.
                    break;
                } else { // end of a group
                    endSection();
                    state = 2;
                    break;
                }
            }

            if (isEol(ch)) {
                emitValue(token.toString());
                token.setLength(0);
                state = 2;
                break;
            }

            token.append(ch);
            break;

        case 6: // skip to EOL
            if (isEol(ch)) state = 0;
            break;

        case 7: // comment line inside a section
            if (isEol(ch)) state = 2;
            break;

        case 8: // command word; checks for include and includedir
            // Only the first blank ends the command word; the rest of the line becomes the
            // argument, blanks included.
            if (isBlank(ch)) {
                String tok = token.toString();
                token.setLength(0);
                if (tok.equalsIgnoreCase("includedir")) {
                    state = 10;
                    break;
                }
                if (tok.equalsIgnoreCase("include")) {
                    state = 9;
                    break;
                }

                // Goes to state 2, not 0, so the next lines are read as section lines.
                state = 11; // unknown command: skip the rest of the line
                break;
            }
            if (isEol(ch)) {
                throwFormatError("Invalid 'include' command. It expects a filename.");
            }
            token.append(ch);
            break;

        case 9: // keyword include
            if (isEol(ch)) {
                String fn = token.toString();
                token.setLength(0);
                includeFile(fn);
                state = 0;
                break;
            }
            token.append(ch);
            break;

        case 10: // keyword includedir
            if (isEol(ch)) {
                String dn = token.toString();
                token.setLength(0);
                includeDir(dn);
                state = 0;
                break;
            }
            token.append(ch);
            break;

        case 11: // skip up to EOL after an unknown command
            if (isEol(ch)) {
                state = 2;
            }
            break;

        default:
        }
    }

    /**
     * Feeds the characters from offset up to the index len to the parser.
     */
    @Override
    public void write(char[] buf, int offset, int len)
            throws Exception {
        if (buf != null) {
            // len is an end index, not a count: characters from offset up to len - 1 are
            // processed.
            for (int i = offset; i < len; i++) {
                processChar(buf[i]);
            }
        }
    }

    private void startSection(String name) {
        if (handler != null) {
            // A null name marks a group.
            handler.onSectionStart(name);
        }
    }

    private void endSection() {
        if (handler != null) {
            handler.onSectionEnd();
        }
    }

    private void emitKey(String name) {
        if (handler != null) {
            // currentTag is updated only when a handler is present.
            handler.onKey(name);
            currentTag = name; // set the current tag name here to avoid passing it as an argument around.
        }
    }

    private void emitValue(String value) {
        if (handler != null) {
            handler.onValue(value);
        }
    }

    /**
     * Parses the named file with a child parser; a bare file name is looked up in the include directories first.
     */
    private void includeFile(String name)
            throws Exception {
        File f1 = new File(name);
        String fileName = f1.getName();

        // Only a bare name is looked up; the first include directory holding it wins.
        if (StringUtil.isEmpty(f1.getParent()) && includeDirs != null) { // relative locations
            for (int i = 0; i < includeDirs.size(); i++) {
                File f2 = new File(StringUtil.resolvePath(includeDirs.get(i), fileName));
                if (StringUtil.fileExists(f2)) {
                    f1 = f2;
                    break;
                }
            }
        }

        // Missing files and directories are skipped silently.
        if (StringUtil.fileExists(f1) && !f1.isDirectory()) {
            try {
                ConfigFileParser parser2 = newChildParser();
                parser2.parseFileStream(f1.getPath());

            } finally {
                // Reset even if the child parse throws.
                state = 0;
            }
        }

    }

    /**
     * Includes every file of the given directory.
     */
    private void includeDir(String path)
            throws Exception {
        File f1 = new File(path);
        if (StringUtil.fileExists(f1) && f1.isDirectory()) {
            // list returns null on an I/O error; entries are included in the order the file system
            // returns them.
            String[] s1 = f1.list();
            if (s1 != null) {
                for (int i = 0; i < s1.length; i++) {
                    includeFile(new File(f1, s1[i]).getPath());
                }
            }
        }
    }

    private ConfigFileParser newChildParser() {
        ConfigFileParser parser2 = new ConfigFileParser(handler);
        // Shared list, so directories added while parsing a child are visible to the parent too.
        parser2.includeDirs = includeDirs;
        return parser2;
    }

    private static void throwFormatError(String msg) throws Exception {
        throw SqlExceptions.create(new ErrorDetails(msg));
    }

    private static boolean isWhitespaceOrEol(char ch) {
        return isBlank(ch) || isEol(ch);
    }

    private static boolean isBlank(char ch) {
        return ' ' == ch || '\t' == ch;
    }

    private static boolean isEol(char ch) {
        return '\r' == ch || '\n' == ch;
    }

}
