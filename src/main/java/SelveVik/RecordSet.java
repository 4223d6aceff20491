/*
 * Holds an ordered list of Payload entries framed by a single element opened with the version
 * value (49 by default). readFrom replaces the list with entries parsed until no children remain,
 * and writeTo and toBytes serialize it in list order. Entries are built by writing into the
 * DerWriter that beginEntry returns and then calling endEntry; only one entry can be open at a
 * time.
 */
package SelveVik;

import java.util.Vector;

class RecordSet {
    private Vector<Payload> entries = new Vector<Payload>();

    public int version = 49;
    private DerWriter currentWriter = null;
    private Payload currentEntry = null;

    public RecordSet() {
        this(49);
    }

    public RecordSet(int version) {
        this.version = version;
    }

    public void readFrom(AsnParser parser) {
        entries.clear();

        parser.beginElement(this.version);

        while (parser.hasMoreChildren()) {
            Payload entry = new Payload();
            entry.read(parser);
            entries.add(entry);
        }

        parser.endElement();
    }

    public void writeTo(DerWriter writer) {
        writer.beginElement(this.version);

        for (int i = 0; i < entries.size(); i++)
            entries.get(i).write(writer);

        writer.endElement();
    }

    public Payload findEntry(String name) {
        for (int i = 0, size = entries.size(); i < size; i++) {
            Payload entry = entries.get(i);

            // Linear scan: when names repeat, the earliest entry is returned, and null is returned
            // when nothing matches.
            if (entry.ctype.equals(name))
                return entry;
        }

        return null;
    }

    public boolean hasEntry(String name) {
        return findEntry(name) != null;
    }

    public void copyFrom(RecordSet other) {
        this.version = other.version;
        this.entries.clear();
        // Only references are added, so both sets then share the same Payload objects; an entry
        // opened with beginEntry is not carried over.
        this.entries.addAll(other.entries);
    }

    // Starts a new entry whose content is written to the returned writer;
    // endEntry adds it to this set.
    public DerWriter beginEntry(String name) {
        // Calling this again before endEntry discards the earlier unfinished entry.
        currentEntry = new Payload();
        currentEntry.ctype = name;
        currentWriter = new DerWriter();
        return currentWriter;
    }

    public void endEntry() {
        // Without a preceding beginEntry this does nothing; otherwise the writer's bytes become
        // one chunk of the entry, and the entry is appended at the end.
        if (currentWriter == null || currentEntry == null)
            return;

        currentEntry.chunks.add(currentWriter.toByteArray());
        entries.add(currentEntry);

        currentWriter = null;
        currentEntry = null;
    }

    public byte[] toBytes() {
        DerWriter pw = new DerWriter();
        this.writeTo(pw);
        return pw.toByteArray();
    }
}
