/*
 * Splits a header line into column names on spaces and semicolons. parseValues then matches the
 * tokens of a value line to those columns by position to pick out the file name, time and size.
 */
package SelveVik;

import java.util.StringTokenizer;
import java.util.Vector;

class FileListing
{
    private String[] columns;
    private String line;
    private boolean complete;
    private long fileSize;
    private String fileTime;
    private String fileName;
    
    FileListing(final String line) {
        this.columns = null;
        this.line = null;
        this.complete = false;
        this.fileSize = 0L;
        this.fileTime = "";
        this.fileName = "";
        this.setLine(line);
    }
    
    public String getLine() {
        return this.line;
    }
    
    public void setLine(final String line) {
        final Vector<String> vector = new Vector<String>();
        // Every space or semicolon is a delimiter, and runs of them produce no empty names.
        final StringTokenizer stringTokenizer = new StringTokenizer(line, " ;");
        while (stringTokenizer.hasMoreTokens()) {
            vector.add(stringTokenizer.nextToken().trim());
        }
        this.columns = vector.toArray(new String[0]);
        this.line = line;
    }
    
    public boolean isComplete() {
        return this.complete;
    }
    
    public long getFileSize() {
        return this.fileSize;
    }
    
    public String getFileTime() {
        return this.fileTime;
    }
    
    public String getFileName() {
        return this.fileName;
    }
    
    /**
     * Example: header filesize;filename with values 512 a.txt gives size 512 and name a.txt.
     * Column names match without regard to case, unknown names are skipped and extra tokens are
     * ignored. Several filetime columns are joined with a space. Values are not reset first, so a
     * second call appends to fileTime. A non-numeric filesize token throws NumberFormatException.
     */
    public void parseValues(final String s) {
        final StringTokenizer stringTokenizer = new StringTokenizer(s, " ;");
        for (int i = 0; i < this.columns.length; ++i) {
            if (!stringTokenizer.hasMoreTokens()) {
                break;
            }
            final String nextToken = stringTokenizer.nextToken();
            final String s2 = this.columns[i];
            if (s2.equalsIgnoreCase("filename")) {
                this.fileName = nextToken;
            }
            else if (s2.equalsIgnoreCase("filetime")) {
                if (this.fileTime.length() > 0) {
                    this.fileTime += " ";
                }
                this.fileTime += nextToken;
            }
            else if (s2.equalsIgnoreCase("filesize")) {
                this.fileSize = Long.parseLong(nextToken);
            }
        }
    }
}
