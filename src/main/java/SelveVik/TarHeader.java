package SelveVik;

class TarHeader {
    public String name;
    public long uid;
    public long gid;
    public long size;
    public long modTime;
    // The 8-byte mode field as it stands in the header: octal digits, then NUL.
    public byte[] mode;
    public String symlinkTarget = "";
    public String hardLinkTarget = "";
    public String userName = "";
    // Read side: a GNU long name entry ('L'), the header checksum and where the entry's data starts.
    public boolean isLongName = false;
    public long checksum;
    public long dataOffset;

    public boolean isDirectory = false;
    public boolean isSymlink = false;

    /**
     * The header buffer is 8 bytes long and starts out holding the default mode digits.
     */
    public TarHeader() {
        this.mode = new byte[8];

        // default mode "644" as ASCII octal digits
        byte[] digits = new byte[3];
        digits[0] = 54;
        digits[1] = 52;
        digits[2] = 52;
        setHeader(digits);
    }

    /**
     * Copies the given bytes into the header buffer through the tar field helper.
     */
    void setHeader(byte[] buffer) {
        TarUtil.copyField(buffer, this.mode);
    }

    // sets the lowest bit of every non-zero permission digit
    void normalizeFields() {
        // Each digit is ASCII '0' plus a value; OR-ing in 1 turns, for example, '6' into '7' and
        // '4' into '5'. Zero digits stay unchanged.
        if (this.mode[4] - 48 > 0) {
            this.mode[4] = ((byte) (48 + ((this.mode[4] - 48 | 0x1))));
        }
        if (this.mode[5] - 48 > 0) {
            this.mode[5] = ((byte) (48 + ((this.mode[5] - 48 | 0x1))));
        }
        if (this.mode[6] - 48 > 0)
            this.mode[6] = ((byte) (48 + ((this.mode[6] - 48 | 0x1))));
    }
}
