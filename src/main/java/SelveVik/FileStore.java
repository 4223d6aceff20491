/*
 * Reads an archive database through SevenZipReader and exposes its file records, folder decoding
 * and empty-file handling. open must run first, since every other method uses store, which stays
 * null until then.
 */
package SelveVik;

class FileStore {
    private SevenZipReader store = null;

    public FileStore() {
    }

    public void open(SeekableInput input, String password) {
        store = new SevenZipReader(input, password);
        store.readDatabase();
    }

    public int count() {
        return store.files.size();
    }

    public StreamStats getRecord(int fileIndex) {
        return store.files.get(fileIndex);
    }

    public void exportMatching(StreamSink sink, String password, SeekableInput input) {
        for (int i = 0; i < store.folders.size(); i++) {
            ExecutionStats folder = store.folders.get(i);
            boolean selected = false;

            // A folder is decoded whole if the sink has an option for any one of its offsets, and
            // the scan stops at the first match.
            for (int j = 0; j < folder.offsets.size(); j++) {
                if (sink.hasOption(folder.offsets.get(j))) {
                    selected = true;
                    break;
                }
            }

            if (selected) {
                SevenZipReader.setupCoders(folder, i, sink, false, "");
                SegmentedOutputStream output = new SegmentedOutputStream(folder, store.files, sink);
                SevenZipReader.decodeFolder(folder, folder.counters, password, input, output);
                output.close();
            }
        }
    }

    public void removeIfEmpty(StreamSink sink, int fileIndex) {
        StreamStats entry = getRecord(fileIndex);
        if (entry.isActive())
            throw new ProtocolException("The file is not empty:" + entry.label);

        // The emptiness check runs first, so an active record throws even when the sink holds no
        // option for it.
        if (!sink.hasOption(fileIndex))
            return;

        sink.openStream(fileIndex, entry.aborted);
        if (!entry.aborted)
            sink.write(fileIndex, new byte[0], 0, 0);

        // The option is reset to -1 only after the empty stream has been opened and written.
        sink.setOption(fileIndex, -1);
    }

    public void close() {
        store.close();
    }

    public void release(SeekableInput input) {
        store.setInput(input);
    }
}
