package SelveVik;

class StringDecodingFrame
  extends CharsetColumnBase
{
  public StringDecodingFrame( CharsetSpec a_Charpack )
  {
    super( a_Charpack );
  }

  public StringDecodingFrame( StringDecodingFrame a_Source ) throws Exception
  {
    super( a_Source );
  }

  @Override
  protected RowBase.Column createEmpty()
  {
    // An empty column is an integer zero, not an empty string.
    return new IntColumn( 0 );
  }

  @Override
  protected RowBase.Column duplicate( boolean a_IncludeData ) throws Exception
  {
    return new StringDecodingFrame( this );
  }

  @Override
  protected Object decodeValue( byte[] a_Bin, int a_Offset, int a_Code )
  {
    // The first 8 bytes of the code are not text; for example a code of 20 decodes 12 bytes.
    a_Code -= 8;
    return new String( a_Bin, a_Offset, a_Code, charset );
  }
}
