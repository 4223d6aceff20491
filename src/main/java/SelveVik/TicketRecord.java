package SelveVik;

class TicketRecord
{
  public int version = 0;
  public byte[] sessionId = AbstractStore.EMPTY_BYTES;
  public byte[] payload = AbstractStore.EMPTY_BYTES;
  public int timestamp = 0;
  public byte kind = 0;
  public TlsExtensionList extensions = new TlsExtensionList();

  public void decode( byte[] a_bytes, int[] a_pos )
  {
    // The reader is built over the bytes from a_pos[0] on, so its positions are relative; the
    // final offset is added back to a_pos[0].
    BinaryPacketBuffer _reader = new BinaryPacketBuffer( a_bytes, a_pos[0], a_bytes.length - a_pos[0] );
    version = _reader.readUInt16();
    sessionId = _reader.readBytes( 32 );
    // The payload length is a single byte read before the payload itself.
    payload = _reader.readBytes( _reader.readByte() );
    timestamp = _reader.readUInt16();
    kind = _reader.readByte();
    // Extensions are optional and read only when at least two bytes remain after the fixed fields.
    if ( _reader.remaining() >= 2 )
      extensions.readFrom( _reader );
    a_pos[0] += _reader.getPosition();
  }

  public byte[] encode()
  {
    BinaryPacketBuffer _writer = new BinaryPacketBuffer();
    _writer.writeUInt16( version );
    _writer.writeBytes( sessionId );
    // A null or empty payload is written as a zero length with no bytes, which decode reads back
    // as an empty payload.
    if ( ( payload != null ) && ( payload.length > 0 ) )
    {
      _writer.writeByte( payload.length );
      _writer.writeBytes( payload );
    }
    else
      _writer.writeByte( 0 );
    _writer.writeUInt16( timestamp );
    _writer.writeByte( kind );
    _writer.writeBytes( extensions.encode() );
    return _writer.toByteArray();
  }

  public boolean hasExtension( int a_code )
  {
    return extensions.contains( a_code );
  }

  public int getLifetime()
  {
    TlsExtension _e = extensions.find( 43 );
    // With no extension 43, the record's own version is returned instead.
    return _e == null ? version : _e.getSelectedVersion();
  }

  public int getMaxAge()
  {
    TlsExtension _e = extensions.find( 41 );
    // Returns -1 when extension 41 is absent.
    return _e == null ? -1 : _e.readFirstInt();
  }

  public int getPriority()
  {
    // Extensions 51 and 44 are read the same way: -1, null or an empty array when absent.
    TlsExtension _e = extensions.find( 51 );
    return _e == null ? -1 : _e.readSelectedIndex();
  }

  public ByteSlot getKeyInfo()
  {
    TlsExtension _e = extensions.find( 51 );
    return _e == null ? null : _e.readKeyShareEntry();
  }

  public byte[] getData()
  {
    TlsExtension _e = extensions.find( 44 );
    return _e == null ? AbstractStore.EMPTY_BYTES : _e.readCookie();
  }
}
