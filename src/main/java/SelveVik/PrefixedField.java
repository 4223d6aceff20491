package SelveVik;

/**
 * Field that wraps a single delegate field. When encoding, the delegate's
 * encoding is written under this field's tag.
 */
class PrefixedField extends Asn1Object
{
	public PrefixedField( )
	{
		super( );
		// With no tag given, the field defaults to tag 0xa0.
		expectedTag = 0xa0;
	}// end PrefixedField

	public PrefixedField( int tag )
	{
		super( );
		expectedTag = tag;
	}// end PrefixedField

	@Override
	public void writeTo( BerBuffer statement ) throws ProtocolException
	{
		BerBuffer val = new BerBuffer( );
		delegate.writeTo( val );
		// The delegate is encoded into its own buffer first, because its full length is only known
		// after encoding and the wrap needs that length.
		val.setTagNo( expectedTag );
		statement.writeResult( val.buildResult( ) );
	}// end encode

	/** @param data
	 *            Data to decode the field from.
	 * @param start
	 *            Index of the data to start decoding at.
	 * @return
	 *         Index at which the value being decoded ends.
	 * @throws ProtocolException */
	@Override
	public int decode( byte[ ] data, int start ) throws ProtocolException
	{
		int offs = start;
		// Decoding may be resumed across calls; once done, further calls consume nothing and
		// return the start index unchanged.
		if( done )
		{
			return( offs );
		}// end if(done)
		// The header of this field is read before the delegate, so the delegate's offset begins
		// after our tag.
		offs = super.decode( data, offs );

		if( delegate == null )
		{
			// With no delegate supplied, a generic field decodes the inner value.
			delegate = new AsnDecoder( );
		}// end if(delegate == null)

		offs = delegate.decode( data, offs );
		// The inner value is incomplete; return the offset reached so a later call can resume from
		// it.
		if( !delegate.done )
		{
			return( offs );
		}// end if(!delegate.done)
		return( skipEndOfContents( data, offs ) );
	}// end decode

	/** @param data
	 *            Data to decode the field from.
	 * @param start
	 *            Index of the data to start decoding at.
	 * @param delegate
	 *            Delegate to use when none is set yet.
	 * @return
	 *         Index at which the value being decoded ends.
	 * @throws ProtocolException */
	public int parseWith( byte[ ] data, int start, AsnDecoder delegate ) throws ProtocolException
	{
		int offs = start;
		offs = super.decode( data, offs );

		// A delegate already set from an earlier partial call wins over the argument, so resumed
		// decoding keeps its state.
		if( this.delegate == null )
		{
			this.delegate = delegate;
		}// end if(this.delegate == null)

		// A delegate that already finished is not decoded again; only this field's end is
		// processed.
		if( !this.delegate.done )
		{
			offs = this.delegate.decode( data, offs );
			if( !this.delegate.done )
			{
				return( offs );
			}// end if(!this.delegate.done)
		}// end if(!this.delegate.done)

		return( skipEndOfContents( data, offs ) );
	}// end decodeWith

	@Override
	protected int decodeContent( byte[ ] data, int start )
	{
		// The content is the delegate's encoding, so nothing is read here.
		int offs = start;
		return( offs );
	}// end decodeContent

	AsnDecoder delegate = null;
}// end PrefixedField
