/*
 * Encodes and decodes a tagged structure in a fixed order: a version integer, a version-dependent
 * field, a random field, an optional context-tagged session id, cipher suites, compression, and
 * optional context-tagged extensions. decodeContent can be called again and again on growing
 * input. Each sub-field keeps its own done flag, the method returns the current position as soon
 * as one is incomplete, and the next call resumes at the first unfinished field. The byte found at
 * the session id and extensions positions decides whether each is decoded or treated as absent,
 * and decoded ones are also parsed into RecordSet blocks. writeTo writes the same order, using
 * those blocks where the fields are not in use.
 */
package SelveVik;

class HandshakeMessage extends Asn1Object {

    IntegerValue                    versionHeader    = new IntegerValue();

    TwoPartSequence       legacyVersionField      = new TwoPartSequence();

    WideDigest                                 modernVersionField           = new WideDigest();

    PkixAlgorithmIdentifier                              randomField           = new PkixAlgorithmIdentifier();

    BerSetOfAttributes                                 sessionIdField  = new BerSetOfAttributes();


    /**
     * The signature algorithm identifier.
     */
    PkixAlgorithmIdentifier               cipherSuitesField    = new PkixAlgorithmIdentifier();
    // 支持压缩方案
    ByteArrayWriter                                    compressionField  = new ByteArrayWriter();

    BerSetOfAttributes                                    extensionsField         = new BerSetOfAttributes();

    /**
     * Static, so it applies to all instances. When true, versions other than 1 and 3 are rejected;
     * when false, they are decoded with the version-1 layout.
     */
    public static boolean strictVersionCheck                    = true;

    // 解析后的 sessionId 数据
    public RecordSet                  sessionIdBlock        = null;
    // 解析后的扩展数据
    public RecordSet                  extensionsBlock        = null;

    /**
     * Set once the byte at the optional position has been inspected, so a resumed decode does not
     * read it again at a later offset.
     */
    private boolean                  sessionIdFlagParsed    = false;
    private boolean                  extensionFlagParsed        = false;

    public HandshakeMessage()
    {
        this.expectedTag = 48;
        // Both optional fields start as not in use; decodeContent turns each on only if its tag
        // byte is found.
        sessionIdField.setPrimitive(false);
        extensionsField.setPrimitive(false);
        sessionIdField.expectedTag = 160;
        extensionsField.expectedTag = 161;
    }


    @Override
    public void writeTo(BerBuffer parser)throws ProtocolException
    {
        Asn1Parser r = new Asn1Parser();
        versionHeader.writeTo(r);
        // Version 1 writes the legacy field and version 3 the modern one with tag 128; any other
        // value writes neither.
        if (versionHeader.decodedValue == 1) {
            legacyVersionField.writeTo(r);
        } else {
            if (versionHeader.decodedValue == 3) {

                modernVersionField.expectedTag = 128;
                modernVersionField.writeTo(r);
            }
        }

        randomField.writeTo(r);
        
        if (sessionIdField.isPrimitive()) {
        	sessionIdField.setExpectedTag(160);
            sessionIdField.writeTo(r);
        } else {
            if (sessionIdBlock != null) {
                r.writeBytes(sessionIdBlock.toBytes());
            }
        }

        cipherSuitesField.writeTo(r);

        compressionField.writeTo(r);

        if (extensionsField.isPrimitive()) {
        	extensionsField.setExpectedTag(161);
        	extensionsField.writeTo(r);
        } else {
            if (extensionsBlock != null) {
                r.writeBytes(extensionsBlock.toBytes());
            }
        }
        r.setTagNo(expectedTag);
        parser.writeResult(r.buildResult());
    }

    @Override
    protected int decodeContent(byte[] data, int startPos) {
        int endPos = startPos;

        // 解析版本
        if (!versionHeader.done) {
            endPos = versionHeader.decode(data, endPos);
            if (!versionHeader.done) {
                return endPos;
            }
        }
        // 识别报文
        if (versionHeader.decodedValue == 1) {
            if (!legacyVersionField.done) {
                endPos = legacyVersionField.decode(data, endPos);
                if (!legacyVersionField.done) {
                    return endPos;
                }
            }
        } else if (versionHeader.decodedValue == 3) {
            if (!modernVersionField.done) {
                endPos = modernVersionField.decode(data, endPos);
                if (!modernVersionField.done) {
                    return endPos;
                }
            }
        } else {
            if (HandshakeMessage.strictVersionCheck) {
                throw new ProtocolException(446, "not supported version number");
            } else {
                if (!legacyVersionField.done) {
                    endPos = legacyVersionField.decode(data, endPos);
                    if (!legacyVersionField.done) {
                        return endPos;
                    }
                }
            }
        }



        // 解析随机数seed
        if (!randomField.done) {
            endPos = randomField.decode(data, endPos);
            if (!randomField.done) {
                return endPos;
            }
        }


        // 解析session
        if (!sessionIdFlagParsed) {
            // If the input ends right after the random field, decoding pauses before the session
            // id byte is checked, because that byte is not yet available.
            if (endPos < data.length) {
                parseSessionIdFlag(data, endPos);
            } else {
                return endPos;
            }
        }
        if (sessionIdField.isPrimitive() && !sessionIdField.done) {
        	endPos = sessionIdField.decode(data, endPos);
            if (!sessionIdField.done) {
                return endPos;
            }
        }



        // 解析用户加密顺序
        if (!cipherSuitesField.done) {
            endPos = cipherSuitesField.decode(data, endPos);
            if (!cipherSuitesField.done) {
                return endPos;
            }
        }



        // 解析可压缩算法
        if (!compressionField.done) {
            endPos = compressionField.decode(data, endPos);
            if (!compressionField.done) {
                return endPos;
            }
        }



        // Extensions are looked for only if bytes remain after compression; with none left, the
        // message ends without them.
        if (endPos < data.length) {
            // 解析拓展部分的Tag
            if (!extensionFlagParsed) {
                parseExtensionFlag(data, endPos);
            }
            if (extensionsField.isPrimitive() && !extensionsField.done) {
            	endPos = extensionsField.decode(data, endPos);
                if (!extensionsField.done) {
                    return endPos;
                }
            }
        }

        // 跳过延申的部分
        endPos = skipEndOfContents(data, endPos);
        // 初始化本地session
        if (sessionIdField.isPrimitive() && sessionIdField.done) {
            // Each block is built only once; later calls keep the existing RecordSet.
            if (sessionIdBlock == null) {
                sessionIdBlock = new RecordSet(160);
                AsnParser p = new AsnParser(sessionIdField.getEncoded());
                sessionIdBlock.readFrom(p);
            }
        }
        // 初始化本地扩展
        if (extensionsField.isPrimitive() && extensionsField.done) {
            if (extensionsBlock == null) {
                extensionsBlock = new RecordSet(161);
                AsnParser p = new AsnParser(extensionsField.getEncoded());
                extensionsBlock.readFrom(p);
            }
        }

        return endPos;
    }

    protected void parseSessionIdFlag(byte[] data, int startPos)
    {
        // 检查标签是否为160
        if (unsignedByte(data, startPos) == 160)
        {
            // Only an exact 160 byte turns the session id field on; any other byte means it is
            // absent.
            sessionIdField.setPrimitive(true);
        }else{
            sessionIdField.setPrimitive(false);
        }
        sessionIdFlagParsed = true;
    }

    protected void parseExtensionFlag(byte[] data, int startPos)
    {
        // 检查标签的0xa0位是否都已置位
        if ((unsignedByte(data, startPos) & 0xa0) == 160) {
            // The mask accepts any byte that has both 0xA0 bits set, so 161 and 0xE1 both count,
            // while 0x80 does not.
            extensionsField.setPrimitive(true);
        }else{
            extensionsField.setPrimitive(false);
        }
        extensionFlagParsed = true;
    }




}

;
