/*
 * Holds one FTP account's name, password and directories, and turns its permission bit field into
 * boolean flags and ls-style permission strings. copy and clone build a field-by-field duplicate
 * that shares the parent server.
 */
package SelveVik;

/**
 * A user account of the FTP server (name, password, home directory); permissionBits packs type flags (directory, symbolic link) and write
 * flags for owner, group and other.
 */
public class FtpUserAccount
{
	private String name           = "";
	private String password       = "";
	private String homeDirectory  = "";
	private String path           = "";
	private String rootDirectory  = "";
	/**
	 * The default 0xFFFF sets every bit tested below, so an account made with the no-argument
	 * constructor reports directory, link and all write flags as true.
	 */
	private int permissionBits = 0xFFFF;
	private FtpServer parent         = null;

	public FtpUserAccount()
	{
	}

	public FtpUserAccount(String name,
	                  String password,
	                  String homeDirectory,
	                  String path,
	                  int permissions)
	{
		this.name = name;
		this.password = password;
		this.homeDirectory = homeDirectory;
		this.path = path;
		permissionBits = permissions;
		// This constructor always starts with an empty root directory; setRootDirectory has to be
		// called afterwards to give it one.
		rootDirectory = "";
	}

	public String getName()
	{
		return name;
	}

	public String getPassword()
	{
		return password;
	}

	public String getHomeDirectory()
	{
		return homeDirectory;
	}

	public String getPath()
	{
		// An empty path is reported as "/", so callers never get an empty path back.
		return StringUtil.isEmpty(path) ? "/" : path;
	}

	public String getRootDirectory()
	{
		return rootDirectory;
	}

	public String getDisplayName()
	{
		return name;
	}

	public void setHomeDirectory(String homeDirectory)
	{
		this.homeDirectory = homeDirectory;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setRootDirectory(String rootDirectory)
	{
		this.rootDirectory = rootDirectory;
	}

	public FtpUserAccount copy()
	{
		// The constructor clears rootDirectory, so it is copied separately afterwards; parent is
		// shared, not copied.
		FtpUserAccount copy = new FtpUserAccount(name, password, homeDirectory, path, permissionBits);
		copy.rootDirectory = rootDirectory;
		copy.parent = parent;
		return copy;
	}

	public boolean isDirectory()
	{
		return (permissionBits & 0x0001) == 0x0001;
	}

	public boolean isSymbolicLink()
	{
		return (permissionBits & 0x0002) == 0x0002;
	}

	public boolean isOwnerWritable()
	{
		return (permissionBits & 0x0100) == 0x0100;
	}

	public boolean isGroupWritable()
	{
		return (permissionBits & 0x0200) == 0x0200;
	}

	public boolean isOtherWritable()
	{
		return (permissionBits & 0x0400) == 0x0400;
	}

	public String getFilePermissions()
	{
		// Any one of the three write bits is enough: for example permissions 0x0200 give
		// -rw-r--r--, while 0 gives -r--r--r--.
		if (isOwnerWritable() || isOtherWritable() || isGroupWritable())
			return "-rw-r--r--";

		return "-r--r--r--";
	}

	public String getDirectoryPermissions()
	{
		// The directory or link bit picks the writable form: 0x0002 gives drwxr-xr-x, while 0x0100
		// alone gives dr-xr-xr-x.
		if (isDirectory() || isSymbolicLink())
			return "drwxr-xr-x";

		return "dr-xr-xr-x";
	}

	public void setParent(FtpServer parent)
	{
		this.parent = parent;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// This delegates to copy, which throws nothing, so CloneNotSupportedException is never
		// actually thrown.
		return copy();
	}
}
