package SelveVik;

import java.io.IOException;

/**
 * Interface for a filesystem resource provider.
 *
 */
public interface ResourceProvider extends ResourceStore {
    /**
     * Returns file entries inside provider.
     * @param provider provider identifier
     * @param folder relative folder identifier
     * @param mask filter mask
     * @return file entries inside provider.
     */
    public FileListEntry[] listEntries(String provider, String folder, String mask) throws IOException, CodedException2;

    /**
     * Returns true if provider has entry with relative path.
     * @param provider provider identifier
     * @param fileID relative path of file
     * @return true if provider has entry with relative path.
     */
    public boolean hasEntry(String provider, String fileID) throws IOException, CodedException2;

    /**
     * Reads entry with a relative path.
     * @param provider provider identifier
     * @param fileID relative path of file
     * @return the content of the entry.
     */
    public String readEntry(String provider, String fileID) throws IOException, CodedException2;

    /**
     * Returns the parent directory of the given path.
     */
    public String getParentDirName(String path) throws IOException,  CodedException2;
}
