/*
 * clone builds a fresh ZipArchiverEntry and copies the listed properties through their setters
 * rather than calling super.clone; the data goes through StringUtil.copy, other values are handed
 * over as the getters return them.
 */
package SelveVik;

public class ZipArchiverEntry extends FileSystemEntry {
	@Override
	public Object clone() throws CloneNotSupportedException {
		// A property added to FileSystemEntry is not carried over unless it is set here too.
		ZipArchiverEntry result = new ZipArchiverEntry();
		result.setName(getName());
		result.setPath(getPath());

		result.setSize(getSize());
		result.setModifiedTime(getModifiedTime());
		result.setCreatedTime(getCreatedTime());

		result.setAccessedTime(getAccessedTime());
		result.setAttributes(getAttributes());
		result.setOwner(getOwner());
		result.setData(StringUtil.copy(getData()));
		result.setGroup(getGroup());

		result.setPermissions(getPermissions());
		result.setLinkTarget(getLinkTarget());

		result.setDirectory(isDirectory());
		result.setHidden(isHidden());
		result.setReadOnly(isReadOnly());
		result.setSymbolicLink(isSymbolicLink());
		result.setArchive(isArchive());
		return result;
	}
}
