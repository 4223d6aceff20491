package SelveVik;

/**
 * One entry of a directory listing (ResourceProvider.listEntries).
 */
public class FileListEntry {
	public String name;
	public String path;
	public long size;
	public long lastModified;
	public String entryType;
	public String lastModifiedText;
}
