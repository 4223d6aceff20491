package SelveVik;

interface RecordSink4 {

    void open(String path, boolean flag, int mode, FileEntry entry, int[] status);

    void getAttributes(String path, boolean flag, FileEntry entry, int[] status);

    void setAttributes(String path, FileEntry entry, int[] status);

    void remove(String path, int[] status);

    void readLink(String path, String target[], int[] status);

    void readDirectory(String path, int index, int count, FileEntry entry, String names[],
                   int[] status);

    void removeDirectory(String path, int[] status);

    int read(String handle, long offset, int length, byte[] buffer,
                     int[] status);

    void write(String handle, byte[] data, long offset, int[] status);

    void rename(String path, String newPath, int flags, int[] status);

    void close(String handle, int[] status);

    void send(PacketBuffer2 packet, boolean flag);
}
