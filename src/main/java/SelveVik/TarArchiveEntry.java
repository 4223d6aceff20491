package SelveVik;

/**
 * An entry of a tar archive: besides the archive entry data, the mode field of its header and the
 * target of a symbolic or hard link.
 */
class TarArchiveEntry extends ArchiveEntry {
	// null until a header was read: the writer then keeps the header's default mode.
	private byte[] modeBytes = null;
	private String symlinkTarget = "";
	private String hardLinkTarget = "";

	public TarArchiveEntry() {
	}

	/** The 8-byte mode field of the header (octal digits, NUL ended). */
	public byte[] getModeBytes() {
		return modeBytes;
	}

	public void setModeBytes(byte[] mode) {
		this.modeBytes = mode;
	}

	public String getSymlinkTarget() {
		return symlinkTarget;
	}

	public void setSymlinkTarget(String target) {
		this.symlinkTarget = (target == null) ? "" : target;
	}

	public String getHardLinkTarget() {
		return hardLinkTarget;
	}

	public void setHardLinkTarget(String target) {
		this.hardLinkTarget = (target == null) ? "" : target;
	}

	/** The owner, group and other permission digits of the mode, for example "644". */
	public String getPermissions() {
		int mode = 0;
		for (byte b : (modeBytes == null) ? new byte[0] : modeBytes) {
			if (b >= '0' && b <= '7') {
				mode = (mode << 3) | (b - '0');
			} else if (b != ' ' || mode != 0) {
				if (b == 0 || b == ' ') {
					break;
				}
			}
		}
		String digits = Integer.toOctalString(mode & 0777);
		while (digits.length() < 3) {
			digits = "0" + digits;
		}
		return digits;
	}
}
