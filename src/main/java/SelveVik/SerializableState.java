package SelveVik;

/**
 * <p>Title: SerializableState</p>
 * <p>Description:This class contains the algorithm that is used
 * to compute the byte array data.</p>
 */

class SerializableState{
    /**
     * Algorithm that is used to compute the data field
     */
    public AsnAlgorithmIdentifier state;
    /**
     * Serialized state
     */
    public byte[] data;

    public SerializableState(){
        state = new AsnAlgorithmIdentifier();
        data = CryptoConfigBase.EMPTY_BYTES;
    }

    /**
     * Reads a sequence of the algorithm identifier followed by an octet string; order must match
     * encode.
     */
    public void decode(AsnParser a_parser){
        a_parser.readSequenceStart();
        state.decode(a_parser);
        data = a_parser.readOctetString();
        a_parser.readSequenceEnd();
    }

    /**
     * Encodes state in to the packet writer
     */
    public void encode(DerWriter a_pw){
        a_pw.startSequence();
        state.encode(a_pw);
        a_pw.writeOctetString(data);
        a_pw.endSequence();
    }

    @Override
    public boolean equals(Object o) {
        boolean similar = false;
        if(!(o instanceof SerializableState))
            return similar;
        SerializableState s = (SerializableState)o;
        similar = s.state.algorithm.equals(state.algorithm) && StringUtil.bytesEqual(s.data,data);
        return similar;
    }

}
