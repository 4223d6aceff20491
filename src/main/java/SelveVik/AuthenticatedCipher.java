/*
 * Runs a ChaCha20 engine and a Poly1305 MAC together over one message and produces or checks its
 * tag. initialize or reinitialize only stores the key, nonce, aad and expected tag. The first
 * processChunk after that keys both engines from a 64-byte ChaCha20 block, feeds the aad padded to
 * 16 bytes, and then feeds each chunk to both engines. processRange finishes the message: it pads
 * the data, appends the aad and data lengths, finalizes the MAC, and then either stores the tag or
 * compares it with the expected one. The state field steps 0, 1, 2 and goes back to 0 after each
 * finished segment.
 */
package SelveVik;

public class AuthenticatedCipher {

    private ChaCha20Engine authenticator = new ChaCha20Engine();
    private Poly1305        macEngine     = new Poly1305();
    // 当前编码阶段,默认为0
    private int              state              = 0;
    /**
     * Running byte count of every chunk fed since the engines were last keyed; it sets the final
     * zero padding and the data length block.
     */
    private long             dataLength         = 0;
    private boolean          encrypting         = true;
    private byte[]          tag                = new byte[16];
    /**
     * Number of tag bits copied out of the MAC when encrypting; the default of 128 bits gives 16
     * bytes.
     */
    private int              tagBits            = 16 * 8;
    private byte[]       aad                = null;
    private byte[]       iv                 = null;
    private byte[]        key                = null;
    private long             initialCounter     = 0;
    /**
     * reset does not clear this, so a value set with setKeyBits carries over from one message to
     * the next.
     */
    private int              keyBits            = 0;
    private boolean          noPadding          = false;

    public AuthenticatedCipher()
    {
        reset();
    }

    /**
     * Returns every field except keyBits to its constructed default and always returns 0.
     */
    public int reset()
    {
        authenticator.reset();
        macEngine.reset();
        state = 0;
        dataLength = 0;
        encrypting = true;
        tag = new byte[16];
        tagBits = 16 * 8;
        aad = null;
        iv = null;
        key = null;
        initialCounter = 0;
        noPadding = false;
        return 0;
    }

    /**
     * 获取验证信息(tag)
     * @return
     */
    public byte[] getTag()
    {
        return tag;
    }

    public void setTag(byte[] b)
    {
        tag = b;
    }

    /**
     * Set whether padding is disabled.
     * @param b
     */
    public void setNoPadding(boolean b)
    {
        noPadding = b;
    }

    /**
     * 设置加密密码位数
     * @param i
     */
    public void setKeyBits(int i)
    {
        keyBits = i;
    }

    /**
     * 初始化运算
     * @param key 密钥
     * @param iv 随机数
     * @param aad 数据包头
     * @param tag 检测位
     * @param tagBits 检测位宽度
     * @param initialCounter_ 起始块数
     * @param encrypting 是否加密
     */
    public void initialize(byte[] key, byte[] iv, byte[] aad, byte[] tag, int tagBits, long initialCounter_, boolean encrypting)
    {this.key = key;
        // Only stores the parameters. The engines are keyed lazily by the first processChunk,
        // which reads these fields, so they must be set before any encrypt, decrypt or
        // processRange call.
        this.iv = iv;
        this.aad = aad;
        this.tag = tag;
        this.tagBits = tagBits;
        this.initialCounter = initialCounter_;
        this.encrypting = encrypting;
        macEngine.clear();
    }

    public void reinitialize(byte[] iv, byte[] aad, byte[] tag, int tagBits)
    {this.iv = iv;
        // Keeps the key, counter and key bits, and zeroes dataLength and state so the next chunk
        // rekeys both engines with the new nonce.
        this.aad = aad;
        this.tag = tag;
        this.tagBits = tagBits;
        authenticator.reset();
        macEngine.reset();
        dataLength = 0;
        state = 0;
    }

    /**
     * 加密字符
     * @param plainData
     * @return
     * @throws Exception
     */
    public byte[] encrypt(byte[] plainData) throws Exception {
        byte[] rc = processChunk(plainData, true);
        // The direction flag is set after the chunk is processed, so a following processRange
        // finishes in the direction of the latest encrypt or decrypt call.
        encrypting = true;
        return rc;
    }

    /**
     * 解密字符
     * @param cipherData
     * @return
     * @throws Exception
     */
    public byte[] decrypt(byte[] cipherData) throws Exception {
        byte[] rc = processChunk(cipherData, false);
        encrypting = false;
        return rc;
    }

    /**
     * Finishes with the stored tag and the current direction flag; on a fresh instance encrypting
     * is true.
     */
    public byte[] processRange(byte[] data, int inOff, int len) throws Exception
    {return processSegment(data, inOff, len, tag, encrypting);
    }

    /**
     * 完成必要的初始化设置
     * @param key
     * @param iv
     * @param initialCounter
     * @throws Exception
     */
    private void initEngine(byte[] key, byte[] iv, long initialCounter, int keyBits) throws Exception {

        /*
         * 初始化特殊的chacha20，生成的第一块数据，作为poly1305密钥来使用，
         * 其他剩下数据，与实际需要加密的数据进行异或运算，用在下一个域运算
         */
        //分配地址
        byte[] zeros = new byte[64];
        // 初始化计算原始数据
        authenticator.initialize(key, iv, initialCounter, keyBits);
        // 执行运算
        authenticator.update(zeros);
        // 设置poly1305key
        macEngine.setKey(zeros);

        // The 64-byte zero block run through the engine above is handed to the MAC as its key.
        // dataLength and state restart here so that the counts cover only the current message.
        dataLength = 0;
        state = 0;
    }

    /**
     * 主要是处理aad跟之后的密码混乱ek的。
     * @param aadData
     */
    private void absorbAad(byte[] aadData)
    {
        // For a 20-byte aad, 20 % 16 = 4, so 12 zero bytes follow; a 32-byte aad needs none. aad
        // must be non-null here because its length is read.
        int  lastBlockAad =  aadData.length % 16;
        // 按Poly1305规则，对该aad数据进行校验hash
        macEngine.update(aadData, 0, aadData.length);
        // 未对齐16字节时补充0
        if (lastBlockAad > 0 && !noPadding)
        {
            byte[] padding= new byte[16 - lastBlockAad];
            macEngine.update(padding, 0, padding.length);
        }
        state = 1;
    }

    /**
     * 如果加密则按 xor+poly1305顺序，
     * 如果解密则按 poly1305+xor顺序
     * @param srcData
     * @param encrypted
     * @return
     * @throws Exception
     */
    private byte[] processChunk(byte[] srcData, boolean encrypted) throws Exception
    {
        // 自动从aad，密文
        if (state != 2) {
            // Any state other than 2, including the 0 left by a finished segment, rekeys from the
            // stored key, nonce and counter and feeds the aad again before any data.
            initEngine(key, iv, initialCounter, keyBits);
            absorbAad(aad);
        }
        if (state == 1) {
            state = 2;
        }
        // 二次检查编码的段编号
        if (state != 2) {
            throw new CertificateParseException("Invalid arguments.");
        }
        if (srcData == null) {
            // A null chunk is treated as empty, so it still moves the state to 2 and lets a
            // following processRange finish the message.
            srcData = new byte[]{};
        }
        dataLength += srcData.length;
        // Encrypting feeds the ChaCha20 engine first and the MAC second; decrypting reverses that
        // order. The array returned is the same srcData reference that both engines received.
        if (encrypted)
        {
            authenticator.update(srcData);
            macEngine.update(srcData, 0, srcData.length);
        }
        else
        {
            macEngine.update(srcData, 0, srcData.length);
            authenticator.update(srcData);
        }
        return srcData;
    }


    /**
     * 处理一段数据
     * @param data 被加密/解密数据
     * @param inOff 起始偏移位置
     * @param len 数据长度
     * @param tag 解密时用于校验的tag
     * @param encrypted  加密或解密
     * @return
     */
    private byte[] processSegment(byte[] data, int inOff, int len, byte[] tag, boolean encrypted) throws Exception {
        // 2.1 检查边界
        if (inOff + len > data.length) {
            // For a 10-byte array, inOff 4 with len 7 reaches 11 > 10 and throws here.
            throw new Exception("Offset and length combination goes beyond bounds of array.");
        }
        Object stopper = null;

        // The requested range is copied into a fresh array, and that copy is what processChunk
        // feeds and returns.
        byte[] out;
        byte[] entry;
        // 2.2 分配内存
        entry = new byte[ len];
        // 2.3 取出密码/密文
        System.arraycopy(data, inOff, entry, 0, len);
        // 2.5 解码
        out = this.processChunk(entry, encrypted);

        if (state != 2) {
            throw new CertificateParseException( "Invalid arguments");
        }

        if (!noPadding) {
            byte[] b = new byte[8];;
            // After 37 data bytes, 37 % 16 = 5, so 11 zero bytes are fed, followed by the 8-byte
            // aad length and the 8-byte data length. With noPadding set, all of this is skipped
            // and the MAC is finished at once.
            int  lastBlockData =  (int)(dataLength  % 16);
            // 按Poly1305规则将处理数据补充到指定位数
            if (lastBlockData > 0)
            {
                byte[] padding= new byte[16 - lastBlockData];
                macEngine.update(padding, 0, padding.length);
            }

            // 按指定格式,将最后的验证信息按标准补全
            writeLengthBlock(b, aad.length);
            macEngine.update(b, 0, b.length);
            writeLengthBlock(b, dataLength);
            macEngine.update(b, 0, b.length);
        }
        macEngine.finish();
        if (encrypted) {
            // If no tag array was supplied, one is allocated. The first tagBits / 8 bytes of the
            // MAC output are then copied into it, 16 bytes at the default 128 bits.
            if (this.tag == null) {
                this.tag = new byte[(tagBits / 8)];
            }
            System.arraycopy(macEngine.getTag(), 0, this.tag, 0, tagBits / 8);
        } else {
            // Decryption needs a non-empty expected tag. StringUtil.bytesEqual compares it with
            // the MAC output, and a mismatch throws ProtocolException 2001.
            if (tag == null || tag.length == 0) {
                throw new CertificateParseException("tag not exists.");
            }
            if (!StringUtil.bytesEqual(tag, macEngine.getTag())) {
                throw new ProtocolException(2001, "Failed to decrypt: invalid cipher/tag.");
            }

        }
        // Returning state to 0 makes the next chunk rekey the engines and absorb the aad again.
        state = 0;
        return out;

    }

    // 将长度按小端序写成8个字节
    private static void writeLengthBlock(byte[] buffer, long value)
    {
        // 取高32位
        int negativeLength = (int)(value >> 32);
        if (buffer == null || buffer.length < 8)
        {
            buffer = new byte[8];
        }
        // 写入低32位
        for (int i=0;i<4;i++)
        {
            // For the value 300 the bytes written are 2C 01 00 00 00 00 00 00. The low 32 bits go
            // in bytes 0 to 3 and the high 32 bits in bytes 4 to 7, least significant first.
            buffer[i] = (byte)(int)(value >> (8 * i));
        }
        // 写入高32位
        for (int i=0;i<4;i++)
        {
            buffer[4+i] = (byte)(negativeLength >> (8 * i));
        }
    }
}
