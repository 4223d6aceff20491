/*
 * Runs a coder's input through a byte filter chosen by method id and writes the result to the
 * first output stream. initCipher picks X86Filter or DeltaFilter, and when not decrypting it first
 * writes iv, which setData sets, into the filter. pump then reads into a 128 KB buffer and lets
 * the filter process the bytes. It writes those the filter reports done and moves the unprocessed
 * tail to the front of the buffer for the next pass.
 */
package SelveVik;

class SevenZipFilterCoder
        extends CoderBase {
    private byte[] buffer;
    private boolean limited;
    private long limit;
    private long written;
    private byte[] iv = new byte[0];
    private ByteStream cipher = null;
    private boolean decrypting = false;

    public SevenZipFilterCoder(boolean isDecrypting, LzmaHeader desc) {
        super(desc);
        buffer = new byte[128 * 1024];
        decrypting = isDecrypting;
    }

    private void reset() {
        written = 0L;
        limited = false;
        // pump calls this first, and it relies on initCipher having set cipher.
        cipher.close();
    }

    private void initCipher() {
        long mid = getCoderInfo().methodId;

        if (mid == 50528515L) {
            cipher = new X86Filter();
        } else if (mid == 3L) {
            cipher = new DeltaFilter();
        }
        if (!decrypting && (cipher != null)) {
            cipher.write(iv);
        }
    }

    @Override
    public void encode()
            throws ProviderException {
        initCipher();
        // A limit of 0 means there is no cap on the bytes written.
        pump(0L);
    }

    private void writeChunk(SeekableOutput dst, int sz) {
        if (limited) {
            long rem = limit - written;

            if (sz > rem) {
                // Trims the chunk so that written never goes past limit; for example, with limit
                // 100, written 90 and sz 32, only 10 bytes are written.
                sz = (int) rem;
            }
        }
        writeBytes(dst, buffer, 0, sz);
        written += sz;
    }

    private void writeBytes(SeekableOutput dst, byte[] buffer, int offset, int sz) {
        dst.write(buffer, offset, sz);
    }

    private void pump(long limit) {
        reset();
        int cnt = 0;

        limited = limit != 0L;
        if (limited) {
            this.limit = limit;
        }
        while (true) {
            if ((limited) && (written >= this.limit)) {
                return;
            }
            int rd = props.getItem(0).read(buffer, cnt, buffer.length - cnt);

            if (rd < 0) {
                rd = 0;
            }
            rd += cnt;

            // cnt is the number of leading bytes the filter finished. If it exceeds rd, the buffer
            // is extended before a second pass.
            cnt = cipher.read(buffer, rd, decrypting);
            if (cnt > rd) {
                // Zero-pad up to the size the cipher asks for.
                for (; rd < cnt; rd++) {
                    buffer[rd] = 0;
                }
                cnt = cipher.read(buffer, rd, decrypting);
            }

            SeekableOutput so = streams.getRow(0);

            // A cnt of 0 means the filter finished nothing, so any bytes still held are written
            // unchanged and the loop ends; rd 0 means the input is exhausted.
            if (cnt == 0) {
                if (rd == 0) {
                    break;
                }
                writeChunk(so, rd);
                break;
            }
            writeChunk(so, cnt);

            int i = 0;

            // Moves bytes cnt..rd-1 to the front; for example, with rd 10 and cnt 8, two bytes are
            // kept and the next read fills from index 2.
            for (int j = cnt; j < rd; i++) {
                buffer[i] = buffer[j];
                j++;
            }
            cnt = i;
        }
    }

    @Override
    public void setData(byte[] data) {
        iv = data;
    }
}
