package SelveVik;

class TarHeader {
    public String name;
    public long uid;
    public long gid;
    public long size;
    public long mtime;
    public byte[] buffer;
    public String linkName = "";
    public String userName = "";

    public boolean isDirectory = false;
    public boolean isSymlink = false;

    /**
     * The header buffer is 8 bytes long and starts out holding the default mode digits.
     */
    public TarHeader() {
        this.buffer = new byte[8];

        // default mode "644" as ASCII octal digits
        byte[] mode = new byte[3];
        mode[0] = 54;
        mode[1] = 52;
        mode[2] = 52;
        setHeader(mode);
    }

    /**
     * Copies the given bytes into the header buffer through the tar field helper.
     */
    void setHeader(byte[] buffer) {
        TarUtil.copyField(buffer, this.buffer);
    }

    // sets the lowest bit of every non-zero permission digit
    void normalizeFields() {
        // Each digit is ASCII '0' plus a value; OR-ing in 1 turns, for example, '6' into '7' and
        // '4' into '5'. Zero digits stay unchanged.
        if (this.buffer[4] - 48 > 0) {
            this.buffer[4] = ((byte) (48 + ((this.buffer[4] - 48 | 0x1))));
        }
        if (this.buffer[5] - 48 > 0) {
            this.buffer[5] = ((byte) (48 + ((this.buffer[5] - 48 | 0x1))));
        }
        if (this.buffer[6] - 48 > 0)
            this.buffer[6] = ((byte) (48 + ((this.buffer[6] - 48 | 0x1))));
    }
}
