/*
 * Accumulates appended bytes and hands them back through nextChunk, cut at each occurrence of
 * delimiter or, when none lies within bufferSize bytes, in fixed-size pieces. position marks how
 * much has already been returned, and the consumed prefix is dropped when the buffer runs dry or a
 * search finds no delimiter.
 */
package SelveVik;

/**
 * 按分隔符切分缓冲的字节数据
 * <p>
 * flag 表示是否查找到token
 * <p>
 * 分隔记录
 */
class DelimitedBuffer {
    /**
     * An empty delimiter makes nextChunk return everything pending in one piece.
     */
    public byte[] delimiter = AbstractStore.EMPTY_BYTES;
    public int bufferSize = 2048;
    private ArrayUtil buffer = new ArrayUtil();
    /**
     * Offset of the first byte not yet returned.
     */
    private int position = 0;

    public boolean hasDelimiter() {
        return delimiter.length > 0;
    }

    /**
     * 追加数据
     *
     * @param bytes 数据
     */
    public void append(byte[] bytes) {
        buffer.append(bytes);
    }

    /**
     * 开始分隔
     *
     * @param gotToken 是否查找到token
     * @return 返回分隔数据
     */
    public byte[] nextChunk(boolean[] gotToken) {
        // Reset on every call so a stale true never accompanies a null or fixed-size result.
        gotToken[0] = false;
        // 剩余未读取的数据大小
        int r = buffer.length() - position;
        if (r == 0) {
            if (position > 0) {
                buffer.reset();
                position = 0;
            }
            return null;
        }
        // 如果没有分隔符,则复制一份
        if (delimiter.length == 0) {
            byte[] line = buffer.copyFrom(position);
            buffer.reset();
            position = 0;
            return line;
        }
        // 区块大小
        r = position + bufferSize;
        // 大于有效buffer
        if (r > buffer.length()) {
            // Fewer than bufferSize bytes remain, so the whole tail is searched; with no delimiter
            // the tail waits for more appends and null is returned.
            int p = buffer.indexOf(delimiter, position);
            // 未找到分隔符，压缩缓冲区并等待更多数据
            if (p < 0) {
                if (position > 0) {
                    buffer.removeRange(0, position);
                    position = 0;
                }
                return null;
            } else {
                gotToken[0] = true;
                byte[] line = StringUtil2.subArray(buffer.getBuffer(), position, p - position);
                // Steps past the delimiter so it is not part of the next chunk.
                position = p + delimiter.length;
                return line;
            }
        } else {
            int p = buffer.indexOf(delimiter,
                    position, r);
            if (p < 0) {
                // With no delimiter in the window, a full piece is returned without a token, e.g.
                // 5000 pending bytes give 2048, 2048, then null while the last 904 wait.
                byte[] line = StringUtil2.subArray(buffer.getBuffer(), position, bufferSize);
                position += bufferSize;
                return line;
            } else {
                gotToken[0] = true;
                byte[] line = StringUtil2.subArray(buffer.getBuffer(), position, p - position);
                position = p + delimiter.length;
                return line;
            }
        }
    }
}
