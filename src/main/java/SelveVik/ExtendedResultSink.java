package SelveVik;

/**
 * Callbacks for transfer progress, listings, commands and server certificate checks.
 */
public interface ExtendedResultSink {

    public void onStartTransfer(int i);

    public void onError(int i, String string);

    public void onConfirm(int i, int j, boolean[] bs);

    public void onHeader(String s, String string);

    public void onCommand(int i, String s1, String s2);

    public void onListEntry(int i, String s, String s1, long l, String s2,
            String s3, String s4);

    public void onProgress(int i, long l, long l1, int j);

    public void onServerAuthentication(byte bs[], String file, String file1,
            String fileContents, boolean bs1[]);

    public void onLog(String s);

    public void onEndTransfer(int status);

    public void onTransfer(int stdout, long bytes, int off, byte[] s);
}
