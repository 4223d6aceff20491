/*
 * Reads a 7z archive's header database into the public folders, files and packInfos lists, with
 * readDatabase as the entry point. readHeader checks the fixed 32-byte start header, locates the
 * next header by offset or by scanning the file tail, verifies its CRC and installs it as an
 * in-memory buffer. Every later parse step pulls bytes through readByte, which drains that buffer
 * before falling back to the input stream, so buffer, bufferPos and bufferLimit are shared by all
 * readers and must only change through setBuffer or readByte. An encoded header is unpacked by
 * readEncodedHeader through setupCoders and decodeFolder, and the decoded bytes replace the buffer
 * before parsing goes on.
 */
package SelveVik;

import java.io.IOException;

/**
 * The 7z file header decoder.
 */
class SevenZipReader {

    /** The input stream. */
    private SeekableInput input;
    /** Buffered header data, read before the input stream. */
    private byte[] buffer;
    /** Read position and limit in the buffered header data. */
    private int bufferPos, bufferLimit;
    /** Password text. */
    private String password;

    /** Details about every folder. */
    public ResultList folders;
    /** Details about every file. */
    public StreamStatsList files;
    /** Details about every pack stream. */
    public PacketRangeList packInfos;
    /** True if the file header was encoded. */
    public boolean encodedHeader;
    /** True if the encoded header is encrypted. */
    public boolean headerEncrypted;

    /**
     * Compared byte for byte with the first six bytes of the start header; any mismatch makes
     * readHeader throw.
     */
    private byte[] signature = new byte[] {'7', 'z', (byte) 0xBC,  (byte) 0xAF,  (byte) 0x27,  (byte) 0x1C};

    /**
     * Copied from the two bytes after the signature; they are only recorded, never checked.
     */
    private byte majorVersion;
    private byte minorVersion;

    /**
     * Constructor.
     *
     * @param input the input stream that contains the 7z file.
     * @param password the 7z file password, or <code>null</code> if there
     * is no password.
     */
    public SevenZipReader(SeekableInput input, String password) {
        // The lists start empty and are filled by readDatabase.
        folders = new ResultList();
        files = new StreamStatsList();
        packInfos = new PacketRangeList();

        encodedHeader = false;
        headerEncrypted = false;

        // With no buffer, readByte reads straight from input until readHeader installs the next
        // header.
        buffer = null;
        bufferPos = 0;
        bufferLimit = 0;

        this.password = password;
        this.input = input;
    }

    /**
     * Closes the stream that was read as input.
     */
    public void close() {
        // An IOException from the stream is rethrown wrapped in ProviderException.
        try {
            input.close();
        } catch (IOException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Changes the stream used to access the 7z file.
     *
     * @param input the new stream to use.
     */
    public void setInput(SeekableInput input) {
        // Only the stream is swapped; any buffered header bytes and the parsed lists stay as they
        // are.
        this.input = input;
    }

    /**
     * Runs one folder's coder chain over the pack streams described by packSizes, reading from
     * input and writing decoded bytes to output; a new CoderGraph is made for each call and reset
     * once execute returns.
     */
    public static void decodeFolder(ExecutionStats folderInfo, PacketRangeList packSizes,
            String password, SeekableInput input, SeekableOutput output) {
        CoderGraph decoderStream = new CoderGraph();
        decoderStream.setPassword(password);
        decoderStream.dispose();
        decoderStream.execute(folderInfo, packSizes, input, output);
        decoderStream.reset();
    }

    /**
     * Rebuilds folderInfo.header with one coder per method entry, in entry order. Coders that use
     * no filter are added unchanged; the rest must receive a non-empty password, taken from
     * headerPassword when decoding the header or when there is no password store, and otherwise
     * from the store's key at folderIndex.
     */
    public static void setupCoders(ExecutionStats folderInfo, int folderIndex,
            KeyedByteStore memoryPasswords, boolean isHeader,
            String headerPassword) {
        // Cleared first so that a second call does not append a second set of coders.
        folderInfo.header.clear();

        for (int i = 0; i < folderInfo.entries.size(); i++) {
            LzmaHeader methodInfo = folderInfo.entries.getItem(i);
            CoderBase coder = CoderBase.createCoder(methodInfo, false);

            // A method that CoderBase cannot create stops the whole folder with error code 250.
            if (coder == null) {
                throw new ProviderException(250,
                                       "Unsupported method: " + methodInfo.codecName);
            }

            if (!coder.usesFilter()) {
                folderInfo.header.add(coder);
                continue;
            }

            String headerPasswordSafe = null;

            if (isHeader || memoryPasswords == null) {
                headerPasswordSafe = headerPassword;
            } else {
                headerPasswordSafe = memoryPasswords.keyAt(folderIndex);
            }

            // Both null and empty passwords fail here with code 105, before any coder receives
            // one.
            if (headerPasswordSafe == null || headerPasswordSafe.length() <= 0) {
                throw new ProviderException(105,
                        "A password is required, but was not supplied.");
            }

            coder.setName(headerPasswordSafe);

            // For AES coders on non-header folders with a store, the store maps each password to
            // an IV. The first folder that uses a password derives the key and saves getIv under
            // that password, and later folders with the same password reuse the saved value
            // through setIv instead of deriving again. Header decoding always derives.
            if (coder instanceof SevenZipAesCoder) {
                SevenZipAesCoder aes = (SevenZipAesCoder)coder;

                byte[] salt = null;

                if (!isHeader && memoryPasswords != null) {
                    salt = memoryPasswords.get(headerPasswordSafe);
                }

                if (salt == null || salt.length <= 0) {
                    try {
                        aes.deriveKey();
                    } catch (ProtocolException e) {
                        throw new ProviderException(e);
                    }
                    if (!isHeader && memoryPasswords != null) {
                        memoryPasswords.put(headerPasswordSafe, aes.getIv());
                    }
                } else {
                    aes.setIv(salt);
                }
            }

            folderInfo.header.add(coder);
        }
    }

    /**
     * CRC-32 over data[pos] to data[pos + len - 1]; the two-argument form covers the whole array.
     */
    private static int computeCrc(byte[] data, int pos, int len) {
        Crc32Checksum crc = new Crc32Checksum();
        crc.update(data, pos, len);
        return crc.getValue();
    }

    private static int computeCrc(byte[] data) {
        return computeCrc(data, 0, data.length);
    }

    /**
     * The start header is 32 bytes: signature 0-5, versions 6-7, start header CRC 8-11,
     * next-header offset 12-19, next-header size 20-27 and next-header CRC 28-31. The offset
     * counts from the end of these 32 bytes.
     */
    private void readHeader() {
        byte[] data = new byte[32];

        // No buffer is set yet, so these bytes come straight from input.
        int n = readBytes(data, 0, 32);

        if (n != 32) {
            throw new ProviderException("Stream length is too short");
        }

        int name;

        for (name = 0; name < signature.length; name++) {
            if (data[name] != signature[name]) {
                throw new ProviderException("Invalid signature");
            }
        }

        majorVersion = data[name];
        name++;

        minorVersion = data[name];
        name++;

        // All multi-byte fields are little-endian, and name advances by each field's width to
        // reach the next one.
        int crcFromArchive = readUInt32(data, name);
        name += 4;

        long nextHeaderOffset = readUInt64(data, name);
        name += 8;

        long nextHeaderSize = readUInt64(data, name);
        name += 8;

        int nextHeaderCrc = readUInt32(data, name);
        name += 4;

        int crc = 0;

        // All four fields are zero only when the start header was never filled in, so the next
        // header has to be found by scanning the end of the file.
        if (crcFromArchive == 0 && nextHeaderOffset == 0 &&
                nextHeaderSize == 0 && nextHeaderCrc == 0) {
            // The start header is empty. Look for the header near the end.
            try {
                // After the 32-byte read, len is the number of bytes that follow the start header.
                long len = input.getLength() - input.getPosition();

                // Read at most the last 500 bytes.
                byte[] tail;

                // The tail is min(len, 500) bytes; n records that size for the scan and the read.
                if (len < 500) {
                    tail = new byte[(int) len];
                    n = (int) len;
                } else {
                    tail = new byte[500];
                    n = 500;
                }

                // Search backwards for the 0x17 0x06 or 0x01 0x04 marker.
                int pos = n - 2;
                // The scan starts at n - 2 so that tail[pos + 1] stays inside the array; with n =
                // 500 the first pair checked is tail[498] and tail[499].
                input.seek(input.getLength() - n);
                input.readBytes(tail, 0, n);

                while (pos >= 0 &&
                        (tail[pos] != 0x17 || tail[pos + 1] != 0x06) &&
                        (tail[pos] != 0x01 || tail[pos + 1] != 0x04)) {
                    pos--;
                }

                // No marker was found. A 32-byte file returns with no buffer; input then sits at
                // its end, so readDatabase's first readId gives -1 and it returns.
                if (pos < 0) {
                    if (input.getLength() == 32) {
                        // a completely empty file
                        return;
                    }

                    throwInvalidFormat("Cannot find next header.");
                }

                // read header that begins at 'pos' and ends at end of file.
                nextHeaderSize = n - pos;
                // The header runs from pos to the end of the file. With len = 1000, n = 500 and
                // pos = 450, the size is 50 and the offset 950, so the seek below lands at 32 +
                // 950 = 982, which is the last 50 bytes of the 1032-byte file. The expected CRC is
                // taken from those same bytes.
                nextHeaderOffset = len - nextHeaderSize;
                nextHeaderCrc = computeCrc(tail, pos, (int) nextHeaderSize);
            } catch (IOException e) {
                throw new ProviderException(e);
            }
        } else {
            // Check the CRC of the start header fields.
            crc = computeCrc(data, 12, 20);

            // The start header CRC covers bytes 12-31: offset, size and next-header CRC.
            if (crc != crcFromArchive) {
                throwInvalidFormat("Header invalid");
            }
        }

        try {
            // The offset is relative to the end of the start header, so the 32 bytes are added
            // back.
            input.seek(data.length + nextHeaderOffset);
        } catch (IOException e) {
            throw new ProviderException(e);
        }

        // Java arrays are indexed by int, so a larger header cannot be held in one array.
        if (nextHeaderSize > Integer.MAX_VALUE) {
            throw new ProviderException("The header size is:"
                    + nextHeaderSize +
                    ",This version does not support huge array.");
        }

        // read the header
        data = new byte[(int) nextHeaderSize];
        // These bytes still come from input, because the buffer is set only after the CRC matches.
        readBytes(data, 0, (int) nextHeaderSize);
        // compare the CRC with what was expected
        crc = computeCrc(data);

        if (crc != nextHeaderCrc) {
            throwInvalidFormat("Next header invalid");
        }

        setBuffer(data, (int) nextHeaderSize);
    }

    // Sets the internal buffer.
    private void setBuffer(byte[] data, int len) {
        // Resets the read position so the next readByte returns data[0]; readByte clears the
        // buffer once len bytes are consumed.
        bufferPos = 0;
        bufferLimit = len;
        buffer = data;
    }

    /**
     * Parses the database by reading section ids in a fixed order. An id of -1 right after the
     * start header means there is nothing to parse. A first id of 1 marks a plain header; any
     * other first id is treated as an encoded header. Ids 2, 3 and 4 are optional and must appear
     * in that order, and the database ends either at id 0 or with a file list introduced by id 5.
     */
    public void readDatabase() throws ProviderException {
        readHeader();
        int section = readId();

        if (section == -1) {
            return;
        }

        ByteArrayList dataVector = new ByteArrayList();

        if (section != 1) {
            encodedHeader = true;
            // readEncodedHeader swaps the buffer for the decoded header bytes, and the readId that
            // follows consumes that header's own leading id. This leaves both branches at the same
            // point for the next readId.
            readEncodedHeader(32, 0, dataVector);
            readId();
        } else {
            encodedHeader = false;
            headerEncrypted = false;
        }

        section = readId();

        if (section == 2) {
            skipAdditionalInfo();
            section = readId();
        }

        if (section == 3) {
            readEncodedHeader(0, 0, dataVector);
            section = readId();
        }

        LongList unpackSizes = new LongList();
        BooleanList digestsDefined = new BooleanList();
        IntList digests = new IntList();
        LongList packSizes = new LongList();
        BooleanList packDigestsDefined = new BooleanList();
        IntList packDigests = new IntList();
        IntList numUnpackStreamsInFolders = new IntList();

        if (section == 4) {
            readStreamsInfo(dataVector, 0, packSizes, packDigestsDefined,
                            packDigests, folders, numUnpackStreamsInFolders,
                            unpackSizes, digestsDefined, digests);
            // Pack streams follow the 32-byte start header back to back. PacketRange.start holds
            // the running offset, end holds the stream's size and index its CRC, so sizes 100 and
            // 40 give starts 32 and 132.
            long packOffset = 32;

            for (int i = 0; i < packSizes.size(); i++) {
                PacketRange packInfo = new PacketRange();
                packInfo.start = packOffset;
                packInfo.end = packSizes.get(i);
                packInfo.index = packDigests.get(i);
                packOffset += packInfo.end;
                packInfos.add(packInfo);
            }

            // Give every folder its own pack streams.
            int packIndex = 0;

            // Folders take consecutive pack ranges: if folder 0 has two extents and folder 1 has
            // one, folder 0 gets ranges 0 and 1 and folder 1 gets range 2.
            for (int i = 0; i < folders.size(); i++) {
                ExecutionStats folder = folders.get(i);
                // count is the number of unpack streams that substreams info gave this folder, or
                // 1 by default.
                folder.count = numUnpackStreamsInFolders.get(i);
                folder.counters = new PacketRangeList();

                for (int k = 0; k < folder.extents.size(); k++) {
                    folder.counters.add(packInfos.getRange(packIndex + k));
                }

                packIndex += folder.extents.size();
            }

            section = readId();
        }

        IntList vector9 = new IntList();

        // Id 0 here ends a database that has no file list.
        if (section == 0) {
            return;
        }

        if (section != 5) {
            throwInvalidFormat();
        }

        // These ids are passed to readFilesInfo as its keepInfo list, which then gets 9 plus every
        // property id it decoded and kept.
        if (!packSizes.isEmpty()) {
            vector9.addInt(6);
        }

        if (!digests.isEmpty()) {
            vector9.addInt(10);
        }

        readFilesInfo(files, vector9, unpackSizes, digests, digestsDefined,
                dataVector);

        int fileIndex = 0;

        // Files are assigned to folders in order, and only files whose isActive is true count
        // toward a folder's count. With count 2 and files [active, inactive, active], the folder's
        // offsets become 0 and 2 and the inactive file is assigned to no folder. kind stores each
        // file's index.
        for (int i = 0; i < folders.size() && fileIndex < files.size(); i++) {
            ExecutionStats folderInfo = folders.get(i);
            int k = 0;

            while (k < folderInfo.count && fileIndex < files.size()) {
                StreamStats file = files.get(fileIndex);
                file.kind = fileIndex;
                file.acked = folderInfo.hasSpecialFlag();

                if (!file.isActive()) {
                    fileIndex++;
                    continue;
                }

                folderInfo.offsets.addInt(fileIndex);
                fileIndex++;
                k++;
            }
        }
    }

    /**
     * Reads ids until it reaches id 0.
     */
    private void skipAdditionalInfo() {
        while (true) {
            int id = readId();

            if (id == 0) {
                break;
            }

            skipData();
        }
    }

    /**
     * A leading byte selects where the following data comes from: zero keeps reading the current
     * bytes, and non-zero reads an index and switches the buffer to that dataVector entry.
     */
    private void readExternal(ByteArrayList dataVector) {
        boolean external = readByte() != 0;

        if (external) {
            int dataIndex = readInt();

            // Index 0 and any index at or past the list size are rejected, so the accepted range
            // is 1 to size - 1.
            if (dataIndex <= 0 || dataIndex >= dataVector.size()) {
                throwInvalidFormat("Read External part data error");
            }

            setBuffer(dataVector.get(dataIndex),
                dataVector.get(dataIndex).length);
        }
    }

    /**
     * Creates numFiles entries, then reads properties as (id, size, data) until id 0, and finally
     * hands out unpack sizes and CRCs to the files that have streams. The property loop consumes
     * ids 14-21, 24 and 25 by parsing them, and skips other ids by their size.
     */
    private void readFilesInfo(StreamStatsList files,
            IntList keepInfo, LongList unpackSizes, IntList digests,
            BooleanList digestsDefined, ByteArrayList dataVector) {
        files.clear();
        int numFiles = readInt();
        int i;

        for (i = 0; i < numFiles; i++) {
            files.add(new StreamStats());
        }

        // 9 is always the first id recorded in keepInfo, ahead of any property ids.
        keepInfo.addInt(9);

        BooleanList isEmptyStream = new BooleanList();
        // Every file counts as having a stream unless property 14 says otherwise.
        fillBits(isEmptyStream, numFiles, false);
        BooleanList isEmptyFile = new BooleanList();
        BooleanList isAnti = new BooleanList();
        int numEmptyStreams = 0;

        while (true) {
            int propertyId = readId();

            if (propertyId == 0) {
                break;
            }

            // The size is used only to skip properties the loop does not decode and to count the
            // zero bytes of id 25.
            long size = readNumber();
            boolean keepProperty = true;
            boolean handled = true;

            // Ids above 2^30 are never decoded; their data is skipped by size.
            if (propertyId > 1073741824) {
                handled = false;
            } else {
                switch (propertyId) {
                case 14:
                    // One bit per file marks empty streams; the number of set bits sizes
                    // isEmptyFile and isAnti. Ids 15 and 16 therefore read the right number of
                    // bits only when 14 comes before them.
                    readBits(numFiles, isEmptyStream);

                    for (i = 0; i < isEmptyStream.size(); i++) {
                        if (isEmptyStream.get(i)) {
                            numEmptyStreams++;
                        }
                    }

                    fillBits(isEmptyFile, numEmptyStreams, false);
                    fillBits(isAnti, numEmptyStreams, false);
                    break;

                case 15:
                    readBits(numEmptyStreams, isEmptyFile);
                    break;

                case 16:
                    readBits(numEmptyStreams, isAnti);
                    break;

                case 17: {
                    readExternal(dataVector);

                    for (i = 0; i < files.size(); i++) {
                        StreamStats file = files.get(i);
                        // Each file's name is read in file order as a zero-terminated string of
                        // 16-bit units, after the optional switch to an external buffer.
                        file.label = readString();
                    }

                    break;
                }

                case 18: {
                    LongList timesVector = new LongList();
                    // Missing times come back as 0 from readNumbers and are still converted
                    // through fromFileTime.
                    readNumbers(dataVector, timesVector, numFiles);

                    for (i = 0; i < numFiles; i++) {
                        StreamStats file = files.get(i);
                        file.finishedAt = StreamStats.fromFileTime(
                                timesVector.get(i));
                    }

                    break;
                }

                case 19: {
                    LongList timesVector = new LongList();
                    readNumbers(dataVector, timesVector, numFiles);

                    for (i = 0; i < numFiles; i++) {
                        StreamStats file = files.get(i);
                        file.startedAt = StreamStats.fromFileTime(
                                timesVector.get(i));
                    }

                    break;
                }

                case 20: {
                    LongList timesVector = new LongList();
                    readNumbers(dataVector, timesVector, numFiles);

                    for (i = 0; i < numFiles; i++) {
                        StreamStats file = files.get(i);
                        file.createdAt = StreamStats.fromFileTime(
                                timesVector.get(i));
                    }

                    break;
                }

                case 21: {
                    BooleanList timesDefined = new BooleanList();
                    // Each file with its bit set gets a 4-byte value in count and closed = true;
                    // other files get closed = false and keep their previous count.
                    readOptionalBits(files.size(), timesDefined);
                    readExternal(dataVector);

                    for (i = 0; i < numFiles; i++) {
                        StreamStats file = files.get(i);
                        file.closed = timesDefined.get(i);

                        if (file.closed) {
                            file.count = readUInt32Value();
                        }
                    }

                    break;
                }

                case 24: {
                    LongList timesVector = new LongList();
                    readNumbers(dataVector, timesVector, numFiles);

                    for (i = 0; i < numFiles; i++) {
                        StreamStats file = files.get(i);
                        // Unlike the other time properties, this value is stored without
                        // conversion.
                        file.lastSeen = timesVector.get(i);
                    }

                    break;
                }

                case 25:
                    // Every one of the size bytes must be zero, and the property is not added to
                    // keepInfo.
                    for (long n = 0; n < size; n++) {
                        if (readByte() != 0) {
                            throwInvalidFormat();
                        }
                    }

                    keepProperty = false;
                    break;

                default:

                    // Unknown property.
                    handled = false;
                    keepProperty = false;
                }
            }

            // Handled properties have already consumed their data while being parsed. Only
            // unhandled ones skip exactly size bytes, which keeps the next id aligned.
            if (handled) {
                if (keepProperty) {
                    keepInfo.addInt(propertyId);
                }

                continue;
            }

            skipBytes(size);
        }

        int emptyStreamCounter = 0;
        int emptyFileCounter = 0;
        int antiCounter = 0;

        for (i = 0; i < numEmptyStreams; i++) {
            if (isAnti.get(i)) {
                antiCounter++;
            }
        }

        // emptyStreamCounter counts the files that have streams and indexes unpackSizes, digests
        // and digestsDefined. With isEmptyStream [F, T, F], file 0 takes entry 0, file 1 uses
        // isEmptyFile[0] and isAnti[0], and file 2 takes entry 1.
        for (i = 0; i < numFiles; i++) {
            StreamStats file = files.get(i);
            boolean isAnti2 = false;

            if (!isEmptyStream.get(i)) {
                // File required.
                file.aborted = false;
                file.size = unpackSizes.get(emptyStreamCounter);
                file.retries = digests.get(emptyStreamCounter);
                file.sent = digestsDefined.get(emptyStreamCounter);
                emptyStreamCounter++;
            } else {
                // Directory or zero-length.
                file.aborted = !isEmptyFile.get(emptyFileCounter);
                isAnti2 = isAnti.get(emptyFileCounter);
                emptyFileCounter++;
                file.size = 0;
                file.sent = false;
            }
        }
    }

    private void throwInvalidFormat() throws ProviderException {
        throw new ProviderException("Format invalid");
    }

    private void throwInvalidFormat(String reason) throws ProviderException {
        throw new ProviderException("Format invalid:" + reason);
    }

    /**
     * Dispatches the pack (6), unpack (7) and substreams (8) sections until id 0. It returns the
     * data offset read by pack info, or 0 when no section 6 appears; baseOffset is only passed on.
     */
    private long readStreamsInfo(ByteArrayList dataVector, long baseOffset,
            LongList packSizes, BooleanList packDigestsDefined,
            IntList packDigests, ResultList folders,
            IntList numUnpackStreamsVector, LongList unpackSizes,
            BooleanList digestsDefined, IntList digests) throws ProviderException {
        long dataOffset = 0;

        while (true) {
            int sectionId = readId();

            // Ids above 2^30 and any id outside 0 and 6-8 stop the parse as invalid.
            if (sectionId > 1073741824) {
                throwInvalidFormat();
            }

            switch (sectionId) {
            case 6:
                dataOffset = readPackInfo(baseOffset, packSizes,
                                packDigestsDefined, packDigests);
                break;

            case 7:
                readUnpackInfo(dataVector, folders);
                break;

            case 8:
                readSubStreamsInfo(folders, numUnpackStreamsVector,
                    unpackSizes, digestsDefined, digests);
                break;

            case 0:
                return dataOffset;

            default:
                throwInvalidFormat();
            }
        }
    }

    private void readSubStreamsInfo(ResultList folders,
            IntList numUnpackStreamsVector, LongList unpackSizes, 
            BooleanList digestsDefined, IntList digests) {
        numUnpackStreamsVector.clear();

        int sectionId;

        // Id 13 reads one stream count per folder. The scan stops at 9 (sizes), 10 (CRCs) or 0
        // (end), and the stopping id decides what follows.
        while (true) {
            sectionId = readId();

            if (sectionId == 13) {
                for (int i = 0; i < folders.size(); i++) {
                    numUnpackStreamsVector.addInt(readInt());
                }
            } else {
                if (sectionId == 10 || sectionId == 9 || sectionId == 0) {
                    break;
                }

                skipData();
            }
        }

        // Without id 13, each folder is taken to hold exactly one stream.
        if (numUnpackStreamsVector.isEmpty()) {
            for (int i = 0; i < folders.size(); i++) {
                numUnpackStreamsVector.addInt(1);
            }
        }

        // A folder with n streams gets n - 1 explicit sizes, but only when id 9 was seen; the last
        // size is the folder's total minus their sum. A total of 100 with sizes 30 and 50 gives a
        // last size of 20. Folders with 0 streams add nothing.
        for (int i = 0; i < numUnpackStreamsVector.size(); i++) {
            int numUnpackStreams = numUnpackStreamsVector.get(i);

            if (numUnpackStreams != 0) {
                long sum = 0;

                for (int k = 1; k < numUnpackStreams; k++) {
                    if (sectionId == 9) {
                        long size = readNumber();
                        unpackSizes.add(size);
                        sum += size;
                    }
                }

                long folderUnpackSize = folders.get(i).findLastUnmatched() - sum;
                unpackSizes.add(folderUnpackSize);
            }
        }

        // Consumes the id after the size list so the CRC loop below starts on a fresh id.
        if (sectionId == 9) {
            sectionId = readId();
        }

        int numDigests2 = 0;
        int numDigestsTotal = 0;

        // numDigests2 counts only the streams whose CRC cannot be taken from their folder; a
        // single-stream folder with a known folder CRC adds nothing to it.
        for (int i = 0; i < folders.size(); i++) {
            int numUnpackStreams = numUnpackStreamsVector.get(i);

            if (numUnpackStreams != 1 || !folders.get(i).closed) {
                numDigests2 += numUnpackStreams;
            }

            numDigestsTotal += numUnpackStreams;
        }

        while (true) {
            if (sectionId == 10) {
                BooleanList folderDigestDefinitions = new BooleanList();
                IntList folderDigests = new IntList();
                readDigests(numDigests2, folderDigestDefinitions, folderDigests);
                int digestIndex2 = 0;

                for (int i = 0; i < folders.size(); i++) {
                    int numUnpackStreams = numUnpackStreamsVector.get(i);
                    ExecutionStats folder = folders.get(i);

                    // A single-stream folder with a known CRC reuses that CRC; all other streams
                    // take the next entries from the list just read, in folder order.
                    if (numUnpackStreams == 1 && folder.closed) {
                        digestsDefined.add(true);
                        digests.addInt(folder.depth);
                    } else {
                        for (int k = 0; k < numUnpackStreams; k++) {
                            digestsDefined.add(folderDigestDefinitions.get(digestIndex2));
                            digests.addInt(folderDigests.get(digestIndex2));
                            digestIndex2++;
                        }
                    }
                }
            } else {
                if (sectionId == 0) {
                    break;
                }

                skipData();
            }

            sectionId = readId();
        }

        // Without CRCs, every stream gets an undefined entry with value 0, so the lists still line
        // up one-to-one with the unpack sizes.
        if (digestsDefined.isEmpty()) {
            fillBits(digestsDefined, numDigestsTotal, false);
            digests.clear();

            for (int i = 0; i < numDigestsTotal; i++) {
                digests.addInt(0);
            }
        }
    }

    /**
     * Reads the data offset and the stream count, skips to id 9, then reads one size per pack
     * stream. An optional id-10 block gives CRCs; otherwise every stream gets an undefined CRC of
     * 0.
     */
    private long readPackInfo(long baseOffset, LongList packSizes,
            BooleanList packDigestDefinitions, IntList packDigests) {
        long dataOffset = readNumber();
        int numPackStreams = readInt();
        skipToId(9);

        packSizes.clear();

        for (int i = 0; i < numPackStreams; i++) {
            packSizes.add(readNumber());
        }

        while (true) {
            int sectionId = readId();

            if (sectionId == 0) {
                break;
            }

            if (sectionId == 10) {
                readDigests(numPackStreams, packDigestDefinitions, packDigests);
                continue;
            }

            skipData();
        }

        if (packDigestDefinitions.isEmpty()) {
            fillBits(packDigestDefinitions, numPackStreams, false);
            packDigests.clear();

            for (int i = 0; i < numPackStreams; i++) {
                packDigests.addInt(0);
            }
        }

        return dataOffset;
    }

    /**
     * Reads a defined-bit per item, then a 4-byte CRC for each defined item; undefined items get
     * 0, so digests always has numItems entries.
     */
    private void readDigests(int numItems, BooleanList digestDefinitions,
            IntList digests) {
        readOptionalBits(numItems, digestDefinitions);
        digests.clear();

        for (int i = 0; i < numItems; i++) {
            int crc = 0;

            if (digestDefinitions.get(i)) {
                crc = readUInt32Value();
            }

            digests.addInt(crc);
        }
    }

    /**
     * Reads the folder count and coder layouts, then after id 12 one size per coder output of each
     * folder (sumCounts). An optional id-10 block sets each folder's closed flag and CRC in depth.
     */
    private void readUnpackInfo(ByteArrayList dataVector,
            ResultList folders) {
        skipToId(11);
        int numFolders = readInt();
        readExternal(dataVector);

        folders.clear();

        int i;

        for (i = 0; i < numFolders; i++) {
            ExecutionStats folder = new ExecutionStats();
            folders.add(folder);
            readFolder(folder);
        }

        skipToId(12);

        for (i = 0; i < numFolders; i++) {
            ExecutionStats folder = folders.get(i);
            int numOutStreams = folder.sumCounts();

            for (int k = 0; k < numOutStreams; k++) {
                folder.lengths.add(readNumber());
            }
        }

        while (true) {
            int sectionId = readId();

            if (sectionId == 0) {
                break;
            }

            if (sectionId == 10) {
                BooleanList digestsDefined = new BooleanList();
                IntList digests = new IntList();
                readDigests(numFolders, digestsDefined, digests);

                for (i = 0; i < numFolders; i++) {
                    ExecutionStats folder = folders.get(
                            i);
                    folder.closed = digestsDefined.get(i);
                    folder.depth = digests.get(i);
                }

                continue;
            }

            skipData();
        }
    }

    /**
     * Parses the streams info that describes the packed header, reads the first pack stream from
     * input at startPos plus the data offset, and decodes folder 0 with the reader's password. It
     * checks the CRC and installs the decoded bytes as the new buffer.
     */
    private long readEncodedHeader(long startPos, long baseOffset,
            ByteArrayList dataVector) throws ProviderException {
        LongList packSizes = new LongList();
        BooleanList packDigestsVector = new BooleanList();
        IntList packDigests = new IntList();
        ResultList folders = new ResultList();
        IntList noUnpackStreamsVector = new IntList();

        LongList unpackSizesVector = new LongList();

        BooleanList digestsVector = new BooleanList();
        IntList digestsVector2 = new IntList();

        long dataOffset = readStreamsInfo(null, baseOffset, packSizes, packDigestsVector,
                packDigests, folders, noUnpackStreamsVector, unpackSizesVector,
                digestsVector, digestsVector2);

        // Only the first folder is decoded; any other folders in the list are not used.
        ExecutionStats folder = folders.get(0);
        PacketRangeList packDataInfos = new PacketRangeList();
        long packOffset = 0;

        // These ranges start at 0 because they index into the extracted bytes, not into the
        // archive file.
        for (int i = 0; i < packSizes.size(); i++) {
            PacketRange ps = new PacketRange();
            ps.start = packOffset;
            ps.end = packSizes.get(i);
            ps.index = packDigests.get(i);
            packOffset += ps.end;
            packDataInfos.add(ps);
        }

        // headerEncrypted is taken from the folder's hasSpecialFlag.
        headerEncrypted = folder.hasSpecialFlag();
        folder.count = 1;

        long unpackSize = packSizes.get(0);
        long inputLength;

        try {
            inputLength = input.getLength();
        } catch (IOException e) {
            throw new ProviderException(e);
        }

        // The first pack size must fit in an int array and be no larger than the file itself.
        if (unpackSize < 0 || unpackSize > Integer.MAX_VALUE
                || unpackSize > inputLength) {
            throwInvalidFormat("Pack size invalid");
        }

        byte[] unpackData = new byte[(int) unpackSize];
        // dataOffset is relative to startPos.
        SubRangeInputStream data = new SubRangeInputStream(input, startPos + dataOffset,
                unpackSize);
        // The packed bytes are copied into memory so the coders work from an in-memory
        // SeekableInput.
        data.read(unpackData, 0, unpackData.length);

        SeekableInput unpackDataIn = new SeekableInput(unpackData);

        // isHeader is true with no password store, so every filtering coder receives the reader's
        // password and AES keys are always derived.
        setupCoders(folder, 0, null, true, password);
        TempFileBuffer unpackDataOut = new TempFileBuffer("");
        decodeFolder(folder, packDataInfos, "", unpackDataIn,
                    unpackDataOut);
        byte[] headerData = unpackDataOut.getBuffer();

        // CRC check.
        if (folder.closed) {
            // The CRC covers getLength() bytes of the output and is checked only when the folder
            // has a known CRC.
            Crc32Checksum crc = new Crc32Checksum();
            crc.reset();
            crc.update(headerData, 0, (int) unpackDataOut.getLength());
            int digest = crc.getValue();

            if (digest != folder.depth) {
                throw new ProviderException(253,
                        "Decompressed header CRC failed.");
            }
        }

        setBuffer(headerData, headerData.length);
        return dataOffset;
    }

    /**
     * Reads numCoders coder records, then the bind pairs, and then the pack stream indexes for one
     * folder.
     */
    private void readFolder(ExecutionStats folder) {
        int numCoders = readInt();
        folder.entries.clear();
        int numInStreams = 0;
        int numOutStreams = 0;

        for (int i = 0; i < numCoders; i++) {
            // Low four bits give the method id length, 0x10 marks explicit stream counts, 0x20
            // marks a properties block, and 0x80 is rejected.
            int parms = readByte();
            int numCodecsAlt = parms & 0x0f;
            boolean isSimple = (parms & 0x10) == 0;
            boolean hasAttribs = (parms & 0x20) != 0;
            boolean hasAltMethods = (parms & 0x80) != 0;

            byte[] id = new byte[15];
            // readBytes stops at the 15-byte array, so at most 15 id bytes are consumed; lengths
            // above 8 are rejected afterwards.
            readBytes(id, 0, numCodecsAlt);

            if (numCodecsAlt > 8) {
                throwInvalidFormat();
            }

            long longId = 0;

            for (int j = 0; j < numCodecsAlt; j++) {
                // The id is big-endian, so the bytes 0x12 0x34 give 0x1234.
                longId = longId | (long) (id[numCodecsAlt - 1 - j] & 255) << (8 * j);
            }

            LzmaHeader methodInfo = LzmaHeader.forMethodId(longId);
            folder.entries.add(methodInfo);

            int numInStreams2;

            if (!isSimple) {
                methodInfo.numInStreams = readInt();
                methodInfo.numOutStreams = readInt();
            } else {
                methodInfo.numInStreams = 1;
                methodInfo.numOutStreams = 1;
            }

            if (hasAttribs) {
                numInStreams2 = readInt();
                methodInfo.properties = new byte[numInStreams2];
                readBytes(methodInfo.properties, 0, numInStreams2);
            }

            if (hasAltMethods) {
                throwInvalidFormat();
            }

            numInStreams += methodInfo.numInStreams;
            numOutStreams += methodInfo.numOutStreams;
        }

        // Each bind pair links streams inside the folder, and there is one fewer pair than output
        // streams. Two coders with one input and one output each give one pair and, below, 2 - 1 =
        // 1 pack stream.
        int numBindPairs = numOutStreams - 1;
        folder.index.clear();

        for (int i = 0; i < numBindPairs; i++) {
            Range wr = new Range();

            wr.start = readInt();
            wr.end = readInt();
            folder.index.add(wr);
        }

        if (numInStreams < numBindPairs) {
            throwInvalidFormat();
        }

        int numPackStreams = numInStreams - numBindPairs;
        folder.extents.clear();

        // With a single pack stream, its index is not stored, so it is the first input stream that
        // findIndexById cannot find among the bind pairs.
        if (numPackStreams == 1) {
            int i;

            // Use the first in stream that is not bound.
            for (i = 0; i < numInStreams; i++) {
                if (folder.findIndexById(i) < 0) {
                    folder.extents.addInt(i);
                    break;
                }
            }

            if (folder.extents.size() != 1) {
                throwInvalidFormat();
            }
        } else {
            for (int i = 0; i < numPackStreams; i++) {
                folder.extents.addInt(readInt());
            }
        }
    }

    private static void fillBits(BooleanList v,
        int numItems, boolean value) {
        v.clear();

        for (int i = 0; i < numItems; i++) {
            v.add(value);
        }
    }

    /**
     * Little-endian: bytes 0x34 0x12 give 0x1234.
     */
    private static int readUInt16(byte[] data, int pos) {
        int value = 0;

        for (int i = 0; i < 2; i++) {
            value |= (data[pos + i] & 255) << (8 * i);
        }

        return value;
    }

    /**
     * Little-endian: bytes 01 02 03 04 give 0x04030201.
     */
    private static int readUInt32(byte[] data, int pos) {
        int value = 0;

        for (int i = 0; i < 4; i++) {
            value |= (data[pos + i] & 255) << (8 * i);
        }

        return value;
    }

    /**
     * The low 32-bit word is read first and the high word is placed above it.
     */
    private static long readUInt64(byte[] data, int pos) {
        long low = readUInt32(data, pos);
        long high = readUInt32(data, pos + 4);

        return (high & 0xffffffff) << 32 | low & 0xffffffffL;
    }

    /**
     * Reads a defined-bit per item, the optional external switch, then 8 bytes per defined item;
     * undefined items get 0, so values grows by exactly num entries.
     */
    private void readNumbers(ByteArrayList dataVector,
            LongList values, int num) {
        BooleanList defined = new BooleanList();
        readOptionalBits(num, defined);
        readExternal(dataVector);

        for (int i = 0; i < num; i++) {
            long value = 0;

            if (defined.get(i)) {
                value = readUInt64Value();
            }

            values.add(value);
        }
    }

    /**
     * Bits are read most significant first, with a new byte every eight bits; the byte 0xA0 with
     * num = 3 gives true, false, true.
     */
    private void readBits(int num, BooleanList bits) {
        bits.clear();
        int data = 0;
        int mask = 0;

        for (int i = 0; i < num; i++) {
            if (mask == 0) {
                data = readByte();
                mask = 128;
            }

            bits.add((data & mask) != 0);
            mask >>= 1;
        }
    }

    /**
     * A non-zero leading byte means every item is defined and no bit field follows.
     */
    private void readOptionalBits(int num, BooleanList bits) {
        boolean allDefined = readByte() != 0;

        if (!allDefined) {
            readBits(num, bits);
            return;
        }

        bits.clear();

        for (int i = 0; i < num; i++) {
            bits.add(true);
        }
    }

    /**
     * Reads ids until one matches, consuming one extra byte after each id that doesn't; reaching
     * id 0 first means the expected section is missing.
     */
    private void skipToId(int id) {
        while (true) {
            int readId = readId();

            if (readId == id) {
                return;
            }

            if (readId == 0) {
                throwInvalidFormat();
            }

            // Skip one byte.
            readByte();
        }
    }

    private void skipData() {
        // Does not consume any data.
    }

    private void skipBytes(long n) {
        // skip n bytes.
        for (long i = 0; i < n; i++) {
            readByte();
        }
    }

    /**
     * Each 16-bit little-endian unit is appended as one char until a zero unit ends the string.
     */
    private String readString() {
        StringBuffer string = new StringBuffer();
        byte[] data = new byte[2];

        while (true) {
            readBytes(data, 0, 2);

            int c = readUInt16(data, 0);

            if (c == 0) {
                return string.toString();
            }

            string.append((char) c);
        }
    }

    /**
     * Returns -1 when neither the buffer nor the stream has bytes left; readDatabase treats that
     * as an empty database.
     */
    private int readId() {
        if (!hasMore()) {
            return -1;
        }

        // Section marker.
        return (int) readNumber();
    }

    /**
     * Truncates the variable-length number to its low 32 bits.
     */
    private int readInt() {
        return (int) readNumber();
    }

    /**
     * Each leading 1-bit of the first byte adds one little-endian byte, and the first byte's
     * remaining low bits become the top part. 0x05 gives 5; 0x81 followed by 0x02 reads 2, then
     * adds (0x81 & 0x3F) << 8 for 258.
     */
    private long readNumber() {
        // 64bit number format.
        int firstByte = readByte();
        int mask = 128;
        long value = 0;

        for (int i = 0; i < 8; i++) {
            if ((firstByte & mask) == 0) {
                long highPart = firstByte & (mask - 1);
                value += highPart << (8 * i);
                return value;
            }

            int b = readByte();
            value |= (long) b << (8 * i);
            mask >>= 1;
        }

        // Reached only when all eight bits of the first byte are set; the value is then the eight
        // following bytes.
        return value;
    }

    private int readUInt32Value() {
        byte[] data = new byte[4];
        readBytes(data, 0, 4);

        return readUInt32(data, 0);
    }

    private long readUInt64Value() {
        byte[] data = new byte[8];
        readBytes(data, 0, 8);

        return readUInt64(data, 0);
    }

    /**
     * Stops early rather than writing past the array, and returns how many bytes it stored.
     */
    private int readBytes(byte[] data, int pos, int len) throws ProviderException {
        int n = 0;

        for (int i = 0; i < len && pos + i < data.length; i++, n++) {
            data[pos + i] = (byte) readByte();
        }

        return n;
    }

    /**
     * Buffered bytes are served first. Once the position reaches bufferLimit or the array end, the
     * buffer is dropped and later calls read input.
     */
    private int readByte() throws ProviderException {
        if (buffer == null || buffer.length <= 0) {
            // read from the stream
            try {
                // The result is masked to 0-255, just as buffered bytes are.
                return input.read() & 0xff;
            } catch (IOException e) {
                throw new ProviderException(e);
            }
        }

        // read from the internal buffer
        byte n = buffer[bufferPos];
        bufferPos++;

        if (bufferPos >= buffer.length || bufferPos >= bufferLimit) {
            // no more data in the buffer
            // we'll read from the stream next
            buffer = null;
            bufferPos = 0;
            bufferLimit = 0;
        }

        return n & 0xff;
    }

    /**
     * With a buffer this compares against the array length; without one, an IOException from the
     * stream counts as no more data.
     */
    public boolean hasMore() {
        if (buffer == null || buffer.length <= 0) {
            try {
                return input.getPosition() < input.getLength();
            } catch (IOException e) {
                return false;
            }
        }

        return bufferPos < buffer.length;
    }
}
