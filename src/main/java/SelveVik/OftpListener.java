/*
 * Listener extending ProxyEventListener with write callbacks, each of which receives one piece of
 * output: a record, value, row, list, count, blob, metadata set, raw byte array or tag. The
 * callbacks pass names, values, types, paths, codes, sizes, flag arrays or value arrays, depending
 * on the kind of output.
 */
package SelveVik;

public interface OftpListener extends ProxyEventListener
{
    public void writeRecord(String name, String value, String type, String path, String label, int count, String status, String[] values, String message, int mode);

    public void writeValue(int code, String text);

    public void writeRow(int code, String name, String value, String type, String path, String label, int count, String status, long size, String message, boolean[] flags);

    public void writeList(int code, String[] values, String name, String value, String type, String path);

    public void writeCount(String name, int count);

    public void writeBlob(int code, String name, String value, String type, String path, String label, long size, byte[] data);

    public void writeMeta(String name, String value, String type, String path, boolean[] flags, String[] values, boolean[] options, int[] numbers, String[] labels);

    public void writeBytes(int code, byte[] data, int length, String text);

    /**
     * Like the other members it is public, since interface methods are implicitly public.
     */
    void writeTag(int code, String name, String value);
}
