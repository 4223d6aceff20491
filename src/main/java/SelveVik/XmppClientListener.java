/*
 * Declares callbacks for emitting structured output. beginGroup and endGroup bracket nested
 * content, and the write methods emit text, named values, records, segments, entries, binary data,
 * raw content, tagged nodes, options and byte totals, several of them at a given depth. Boolean
 * arrays carry grouped flags, and flush is a separate call of its own.
 */
package SelveVik;

public interface XmppClientListener {
    void beginGroup(int depth);
    void writeText(int depth, String text);
    void writeNamed(String key, int depth, String text);
    void writeLine(int depth, String text);
    void writeFlagged(int depth, String key, String value, boolean flag);
    void writeBlock(int depth, String key);
    void writeDescribed(String key, String altKey, String title, String altTitle, boolean[] states);
    void writeRecord(String key, String altKey, String title, String altTitle, int depth, String text, String version, String buildDate, String modifyDate, String license);
    void writeSegment(int kind, String handleId);
    void writeEntry(String key, String value, String description, int count, String state);
    void endGroup();
    void writeBinary(byte[] data, String type, String name, String charsetName, boolean[] states);
    void writeRaw(String content);
    void writeTagged(int typeCode, String qualifiedName, String name, String prefix, String namespace, String[] attributes,
            String value, long length, boolean[] parsed);
    void writeOption(String key, String value, boolean[] format);
    void flush();
    void writeBytes(int optionCount, String partCountLabel, String partsLabel, long totalBytes, int flushInterval,
            byte[] flush, boolean[] format);
}
