package SelveVik;

import java.io.OutputStream;

/**
 * An archive entry with the file system details of the file it stands for (times, owner,
 * permissions, flags) and, for zip archives, its encryption and compression settings.
 */
public class FileSystemEntry extends ArchiveEntry implements Cloneable {
	private String name = "";
	private OutputStream target;
	private long createdTime;
	private long accessedTime;
	private String owner = "";
	private String group = "";
	private String permissions = "";
	private String linkTarget = "";
	private byte[] data = new byte[0];
	private boolean directory;
	private boolean hidden;
	private boolean readOnly;
	private boolean symbolicLink;
	private boolean archive;
	private int type;
	private String selectedPath = "";
	private String filter = "";
	private int depth;
	private int sortOrder;
	private String encoding = "";
	// Zip: the password to use, and the one the entry was stored with ("" when not encrypted).
	private String password = "";
	private String encryption = "";
	private boolean aesGenerateUniqueKeys;
	private int aesStrength;
	private long crc;
	private boolean inArchive;
	private boolean dataDescriptor;
	// -1: the archive's compression level.
	private int compressionLevel = -1;
	private byte[] salt = new byte[0];
	private String fileHash = "";

	public FileSystemEntry() {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = (name == null) ? "" : name;
	}

	// The name inside the archive and the file on disk, under the names the archivers use.
	public String getArchivePath() {
		return getCompressedName();
	}

	public void setArchivePath(String path) {
		setCompressedName(path);
	}

	public String getLocalPath() {
		return getPath();
	}

	public void setLocalPath(String path) {
		setPath(path);
	}

	public String getFileName() {
		return getCompressedName();
	}

	public String getEntryName() {
		return getCompressedName();
	}

	public String getTargetPath() {
		return getPath();
	}

	/** A stream to extract the entry to instead of its file, or null. */
	public OutputStream getTarget() {
		return target;
	}

	public void setTarget(OutputStream target) {
		this.target = target;
	}

	public long getLastModified() {
		return getModifiedTime();
	}

	public void setLastModified(long time) {
		setModifiedTime(time);
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long time) {
		this.createdTime = time;
	}

	public long getAccessedTime() {
		return accessedTime;
	}

	public void setAccessedTime(long time) {
		this.accessedTime = time;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public String getLinkTarget() {
		return linkTarget;
	}

	public void setLinkTarget(String linkTarget) {
		this.linkTarget = linkTarget;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = (data == null) ? new byte[0] : data;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean value) {
		this.directory = value;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean value) {
		this.hidden = value;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean value) {
		this.readOnly = value;
	}

	public boolean isSymbolicLink() {
		return symbolicLink;
	}

	public void setSymbolicLink(boolean value) {
		this.symbolicLink = value;
	}

	public boolean isArchive() {
		return archive;
	}

	public void setArchive(boolean value) {
		this.archive = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSelectedPath() {
		return selectedPath;
	}

	public void setSelectedPath(String path) {
		this.selectedPath = path;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int order) {
		this.sortOrder = order;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = (password == null) ? "" : password;
	}

	public String getEncryption() {
		return encryption;
	}

	public void setEncryption(String encryption) {
		this.encryption = (encryption == null) ? "" : encryption;
	}

	public boolean isEncrypted() {
		return encryption.length() > 0 || aesStrength > 0;
	}

	public boolean isAesGenerateUniqueKeys() {
		return aesGenerateUniqueKeys;
	}

	public void setAesGenerateUniqueKeys(boolean value) {
		this.aesGenerateUniqueKeys = value;
	}

	/** AES key strength of a WinZip AES entry (1, 2, 3 for 128, 192, 256 bits), 0 for none. */
	public int getAesStrength() {
		return aesStrength;
	}

	public void setAesStrength(int strength) {
		this.aesStrength = strength;
	}

	public long getCrc() {
		return crc;
	}

	public void setCrc(long crc) {
		this.crc = crc;
	}

	/** True for an entry read from an existing archive. */
	public boolean isInArchive() {
		return inArchive;
	}

	public void setInArchive(boolean value) {
		this.inArchive = value;
	}

	public boolean isDataDescriptor() {
		return dataDescriptor;
	}

	public void setDataDescriptor(boolean value) {
		this.dataDescriptor = value;
	}

	public int getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(int level) {
		this.compressionLevel = level;
	}

	public byte[] getSalt() {
		return salt;
	}

	public void setSalt(byte[] salt) {
		this.salt = (salt == null) ? new byte[0] : salt;
	}

	public String getFileHash() {
		return fileHash;
	}

	public void setFileHash(String hash) {
		this.fileHash = (hash == null) ? "" : hash;
	}

	public long getPackedSize() {
		return getCompressedSize();
	}

	public int getFlags() {
		return getAttributes();
	}
}
